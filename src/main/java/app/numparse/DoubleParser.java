/*
 * Parses text into a double with a new DoubleBitsScanner per call, turning the scanner's -1
 * rejection result into a NumberFormatException.
 */
package app.numparse;

public class DoubleParser {

    public static double parseDouble(CharSequence str)
            throws NumberFormatException
    {
        return parseDoubleRange(str, 0, str.length());
    }

    public static double parseDoubleRange(CharSequence str, int from, int to)
            throws NumberFormatException
    {
        // The scanner takes a start and a length, so the exclusive end is converted here.
        long bits = new DoubleBitsScanner().parseNumber(str, from, to - from);
        if (bits == -1) {
            throw new NumberFormatException("Illegal input");
        } else {
            return Double.longBitsToDouble(bits);
        }
    }
}
