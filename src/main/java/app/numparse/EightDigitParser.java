package app.numparse;

class EightDigitParser {

    /**
     * Parses eight digit characters packed four per long, 16 bits per character,
     * the first character in the low bits of lo. Returns -1 if any character is not '0'..'9'.
     */
    public static int eightDigitsValue(long lo, long hi) {
        // Subtracting '0' per lane leaves digit values 0 to 9; a lane below '0' borrows and sets
        // high bits.
        long x = lo - 0x0030_0030_0030_0030L;
        long y = hi - 0x0030_0030_0030_0030L;

        // any lane outside '0'..'9' leaves a bit set outside its low seven bits
        if (((lo + 0x0046_0046_0046_0046L | x | (hi + 0x0046_0046_0046_0046L | y)) & ~0x007F_007F_007F_007FL) != 0L) {
            return -1;
        }

        // weights 1000, 100, 10 and 1 per lane gather the four-digit value in the top 16 bits
        long multiplier = 0x03E8_0064_000A_0001L;
        // "12345678" gives 1234 from lo and 5678 from hi, so the result is 1234 * 10000 + 5678.
        return (int) (y * multiplier >>> 48) + (int) (x * multiplier >>> 48) * 10000;
    }
}
