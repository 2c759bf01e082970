/*
 * Builds a 128-entry table for ASCII characters: hexadecimal digits map to their values 0 to 15,
 * '.' maps to -4 and every other character to -1; the hex parser reads it to classify characters.
 */
package app.numparse;

@SuppressWarnings("Range")
abstract class DigitTable {
    static final byte[] hexDigitValues;

    static {
        hexDigitValues = new byte[128];
        for (char c = 0; c < hexDigitValues.length; c++) {
            hexDigitValues[c] = -1;
        }
        for (char c = '0'; c <= '9'; c++) {
            hexDigitValues[c] = (byte)(c - '0');
        }
        for (char c = 'A'; c <= 'F'; c++) {
            hexDigitValues[c] = (byte)(c + 10 - 'A');
        }
        for (char c = 'a'; c <= 'f'; c++) {
            hexDigitValues[c] = (byte)(c + 10 - 'a');
        }
        for (int c = '.'; c <= '.'; c++) {
            hexDigitValues[c] = (byte)-4;
        }
    }
}
