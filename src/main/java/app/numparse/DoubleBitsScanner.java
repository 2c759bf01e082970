/*
 * Supplies the double-precision side of the number scanner: the bit patterns for NaN and both
 * infinities, and the final conversion of a scanned significand and exponent into the raw bits of
 * a double. Both conversions go through DoubleConversions first and fall back to
 * Double.parseDouble on the original text when that result is NaN.
 */
package app.numparse;

final class DoubleBitsScanner extends NumberScanner {

    public DoubleBitsScanner() { }

    @Override
    long nanBits() {
        return Double.doubleToRawLongBits(Double.NaN);
    }

    @Override
    long negativeInfinityBits() {
        return Double.doubleToRawLongBits(Double.NEGATIVE_INFINITY);
    }

    @Override
    long positiveInfinityBits() {
        return Double.doubleToRawLongBits(Double.POSITIVE_INFINITY);
    }

    @Override
    long toDoubleDecimal(CharSequence str,
                         int from,
                         int to,
                         boolean isNegative,
                         long significand13,
                         int exponent,
                         boolean truncated,
                         int truncatedDigits) {
        double result  = DoubleConversions.fromDecimal(
                isNegative,
                significand13,
                exponent,
                truncated,
                truncatedDigits);
        // A NaN from fromDecimal is never returned as is; the scanned text is parsed again by
        // Double.parseDouble, whose result is what gets encoded.
        if (Double.isNaN(result)) {
            result = Double.parseDouble(str.subSequence(from, to).toString());
        }
        return Double.doubleToRawLongBits(result);
    }

    @Override
    long toDoubleHex(CharSequence str,
                     int i,
                     int from,
                     boolean isNegative,
                     long significand,
                     int exponent,
                     boolean truncated,
                     int truncatedDigits)
    {
        double result  = DoubleConversions.fromHex(
                isNegative,
                significand,
                exponent,
                truncated,
                truncatedDigits);
        if (Double.isNaN(result)) {
            // The scanner passes its from and to here as i and from, so this substring is the
            // whole scanned range, sign and "0x" prefix included.
            result = Double.parseDouble(str.subSequence(i, from).toString());
        }
        return Double.doubleToRawLongBits(result);
    }
}
