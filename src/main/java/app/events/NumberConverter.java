/*
 * Turns int and long values into decimal or uppercase hex text with optional zero padding, and
 * reads leading decimal or hex digits back into numbers. formatInt widens to long and defers to
 * formatLong; both parseInt forms truncate the result of parseLong to 32 bits.
 */
package app.events;

import app.logging.DebugLog;

public final class NumberConverter {

    public static String formatInt(int value,
                                   boolean isUnsigned, int minDigits,
                                   boolean isHex) {
        long n = value;
        // Unsigned and hex read the int as 32 bits, so -1 becomes 4294967295.
        if (isUnsigned || isHex)
            n = n & 0xFFFFFFFFl;
        return formatLong(n, isUnsigned, minDigits, isHex);
    }

    public static String formatLong(long value,
                                   boolean isUnsigned, int minDigits,
                                   boolean isHex) {
        byte buffer[] = new byte[32];
        int endPos, nextPos;
        int negative = 0;
        int digit;
        int count = 0;
        int base;

        // minDigits must stay below 28 so padding and a sign fit in the 32-byte buffer.
        DebugLog.assertCondition(!(minDigits >= buffer.length - 4));

        endPos = nextPos = buffer.length;

        if (isHex) {
            base = 16;
            // hex output does not negate; negative values print as two's complement
        }
        else if (isUnsigned || (value >= 0)) {
            base = 10;
        }
        else {
            base = 10;
            // Negating Long.MIN_VALUE leaves it unchanged, but the unsigned division below reads
            // it as 2^63, so its digits still come out right.
            value = -value;
            negative = 1;
        }

        // Digits are written from the end of the buffer backwards, least significant first, and at
        // least one digit is produced, so zero prints as '0'.
        do {
            digit = (byte) Long.remainderUnsigned(value, base);
            value = Long.divideUnsigned(value, base);

            if (digit < 10)
                digit += '0';
            else
                digit += 'A' - 10;

            buffer[--nextPos] = (byte) digit;
            ++count;
        } while (!(value == 0));

        if (minDigits > 0) {
            // The sign counts toward minDigits: formatLong(-42, false, 5, false) pads '42' to
            // '0042' and returns '-0042'.
            if (negative != 0)
                minDigits--;

            while (!(count >= minDigits)) {
                buffer[--nextPos] = '0';
                ++count;
            }
        }

        if (negative != 0)
            buffer[--nextPos] = '-';

        return new String(buffer, nextPos, endPos - nextPos);
    }

    public static int parseInt(String text) {
        return (int) parseLong(text, false);
    }

    public static int parseInt(String text, boolean hexadecimal) {
        return (int) parseLong(text, hexadecimal);
    }

    /**
     * Accumulates digits until the end, a NUL char or the first other char; there is no sign
     * handling, overflow wraps, and empty text gives 0. Example: hex '1aZ' gives 26, decimal
     * '12ab' gives 12.
     */
    public static long parseLong(String text, boolean hexadecimal) {
        long value = 0;

        DebugLog.assertCondition(text != null);

        if (hexadecimal) {
            for (int i = 0; i < text.length(); ) {
                char c = text.charAt(i++);
                if (c == 0) {
                    break;
                }
                if ('0' <= c && c <= '9')
                    value = (value << 4) + c - '0';
                else if ('A' <= c && c <= 'F')
                    value = (value << 4) + c - 'A' + 10;
                else if ('a' <= c && c <= 'f')
                    value = (value << 4) + c - 'a' + 10;
                else
                    break;
            }

        } else {
            for (int i = 0; i < text.length(); ) {
                char c = text.charAt(i++);
                if (c == 0) {
                    break;
                }
                if ('0' <= c && c <= '9')
                    value = value * 10 + c - '0';
                else
                    break;
            }
        }

        return value;
    }
}
