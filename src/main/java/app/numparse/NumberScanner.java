package app.numparse;

abstract class NumberScanner extends DigitTable {
    private boolean isDigit(char c) {
        return '0' <= c && c <= '9';
    }

    /**
     * start is the first digit after the sign or after a consumed leading zero; from and to stay
     * the full range so the subclass can reparse the text. Example "12.5": significand becomes
     * 125, the point is at index 2, scanning ends at 4, so exponent = 2 - 4 + 1 = -1, meaning
     * 125e-1.
     */
    private long parseDecimal(
            CharSequence str,
            int start,
            int from,
            int to,
            boolean isNegative,
            boolean isSignificantSigned)
    {
        long significand = 0;
        int exponent = 0;
        int expNumber = 0;
        int significantDigits = 0;
        int decimalPoint = -1;
        boolean malformed = false;
        char ch = 0;
        int i = start;

        while (i < to && (isDigit(ch = str.charAt(i)) || ch == '.')) {
            if (ch == '.') {
                // A second point does not stop the scan; it only marks the input as malformed so
                // it is rejected later.
                malformed |= decimalPoint >= 0;
                decimalPoint = i;
                // consume the fraction eight digits at a time while possible
                while (i < to - 8) {
                    int parsed = parseEightDigits(str, i + 1);
                    if (parsed < 0) {
                        break;
                    } else {
                        // Long inputs can exceed the range of long here; that value is discarded
                        // and rebuilt below whenever there are more than 19 digits.
                        significand = 100000000L * significand + parsed;
                        i += 8;
                    }
                }
            } else {
                significand = 10 * significand + ch - '0';
            }
            i++;
        }
        int digitsEnd = i;

        // With no point, every scanned character is a digit and the exponent stays 0; otherwise
        // the point is excluded and each fraction digit lowers the exponent by one.
        if (decimalPoint < 0) {
            significantDigits = i - start;
            decimalPoint = i;
        } else {
            significantDigits = i - start - 1;
            exponent = decimalPoint - i + 1;
        }

        boolean hasExponent = ch == 'e' || ch == 'E';
        if (hasExponent) {
            // After 'e' an optional sign may follow, but at least one digit is required; a missing
            // digit sets malformed, and the char 0 used at the end of the range is not a digit.
            ch = ++i < to ? str.charAt(i) : 0;
            boolean expNegative = ch == '-';
            if (expNegative || ch == '+') {
                ch = ++i < to ? str.charAt(i) : 0;
            }
            malformed |= !isDigit(ch);
            // all exponent digits are consumed, but the value stops growing at 1024
            do {
                // Growth stops once the value reaches 1024, while the remaining digits are still
                // consumed. Example "1e99999": 9, 99, 999, 9999, then the last digit is skipped,
                // leaving 9999.
                if (expNumber < 1024) {
                    expNumber = 10 * expNumber + ch - '0';
                }
                ch = ++i < to ? str.charAt(i) : 0;
            } while (isDigit(ch));
            if (expNegative) {
                expNumber = -expNumber;
            }
            exponent += expNumber;
        }

        // One trailing d, D, f or F is accepted, as in Java literals.
        if (i < to && (ch == 'd' || ch == 'D' || ch == 'f' || ch == 'F')) {
            ++i;
        }

        i = skipWhitespace(str, i, to);

        // Rejects malformed points or exponents, leftover non-whitespace, and input with no digits
        // such as "."; a consumed leading zero counts as a digit, so "0" and "0." pass.
        if (malformed || i < to || (!isSignificantSigned && significantDigits == 0)) {
            return -1;
        }

        boolean truncated = false;
        int truncatedDigits = 0;
        // The digits are scanned again, keeping them until the unsigned significand reaches 10^18,
        // so at most 19 digits are kept. Example: a 20-digit integer keeps its first 19 digits and
        // stops at index 19, giving truncatedDigits = 0 + 20 - 19 + 0 = 1. The exponent passed on
        // is left unchanged; truncatedDigits holds the adjusted power of ten.
        if (significantDigits > 19) {
            int excessDigits = 0;
            significand = 0;
            for (i = start; i < digitsEnd; ++i) {
                ch = str.charAt(i);
                if (ch == '.') {
                    ++excessDigits;
                } else {
                    if (Long.compareUnsigned(significand,1_000_000_000_000_000_000L) >= 0) {
                        truncated = i < digitsEnd;
                        break;
                    }
                    significand = 10 * significand + ch - '0';
                }
            }
            truncatedDigits = excessDigits + decimalPoint - i + expNumber;
        }

        return toDoubleDecimal(
                str, from, to,
                isNegative, significand, exponent,
                truncated, truncatedDigits);
    }

    /**
     * start is just past "0x". Each hex digit adds four bits, each fraction digit lowers the
     * binary exponent by 4, and a p exponent is required. Example "0x1.8p1": number 0x18 = 24,
     * exponent -4 + 1 = -3, and 24 * 2^-3 = 3.
     */
    private long parseHex(
            CharSequence str,
            int start,
            int from,
            int to,
            boolean isNegative)
    {
        long number = 0;
        int digits = 0;
        int exponent = 0;
        int expNumber = 0;
        boolean malformed = false;
        int decimalPoint = -1;
        char ch = 0;
        int i = start;

        while (i < to) {
            ch = str.charAt(i);
            // Characters above 127 lie outside the table and end the digit run, like any other
            // non-digit.
            byte digit = ch > 127 ? -1 : hexDigitValues[ch];
            if (digit >= 0) {
                number = number << 4 | digit;
            } else if (digit == -4) {
                malformed |= decimalPoint >= 0;
                decimalPoint = i;
            } else {
                break;
            }
            i++;
        }
        int digitsEnd = i;

        if (decimalPoint < 0) {
            digits = i - start;
            decimalPoint = i;
        } else {
            digits = i - start - 1;
            exponent = Math.min(decimalPoint - i + 1, 1024) * 4;
        }

        boolean hasExponent = ch == 'p' || ch == 'P';
        if (hasExponent) {
            ch = ++i < to ? str.charAt(i) : 0;
            boolean expNegative = ch == '-';
            if (expNegative || ch == '+') {
                ch = ++i < to ? str.charAt(i) : 0;
            }
            malformed |= !isDigit(ch);
            // all exponent digits are consumed, but the value stops growing at 1024
            do {
                if (expNumber < 1024) {
                    expNumber = 10 * expNumber + ch - '0';
                }
                ch = ++i < to ? str.charAt(i) : 0;
            } while (isDigit(ch));
            if (expNegative) {
                expNumber = -expNumber;
            }
            exponent += expNumber;
        }

        if (i < to && (ch == 'd' || ch == 'D' || ch == 'f' || ch == 'F')) {
            ++i;
        }

        i = skipWhitespace(str, i, to);

        // Unlike decimal, the hex form is rejected without digits or without a p exponent, so
        // "0x1.8" yields -1.
        if (malformed || i < to || digits == 0 || !hasExponent) {
            return -1;
        }

        boolean truncated = false;
        int excessDigits = 0;
        // Above 16 hex digits the number is rebuilt from the start with the same unsigned
        // threshold as the decimal path, and any remaining digits are dropped.
        if (digits > 16) {
            number = 0;
            for (i = start; i < digitsEnd; ++i) {
                ch = str.charAt(i);
                byte digit = ch > 127 ? -1 : hexDigitValues[ch];
                if (digit < 0) {
                    ++excessDigits;
                } else {
                    if (Long.compareUnsigned(number,1_000_000_000_000_000_000L) >= 0) {
                        truncated = i < digitsEnd;
                        break;
                    }
                    number = number << 4 | digit;
                }
            }
        }
        // Computed for every accepted hex input, not only when digits were dropped.
        int truncatedDigits = excessDigits + decimalPoint - i + expNumber;

        return toDoubleHex(
                str, from, to,
                isNegative, number, exponent,
                truncated, truncatedDigits);
    }

    /**
     * Only the exact, case-sensitive word "Infinity" followed by nothing but whitespace is
     * accepted; the bounds test checks that all eight characters fit within the range.
     */
    private long parseInfinity(
            CharSequence str,
            int i,
            int to,
            boolean isNegative)
    {
        if (i + 7 < to &&
                str.charAt(i) == 'I' &&
                str.charAt(i + 1) == 'n' &&
                str.charAt(i + 2) == 'f' &&
                str.charAt(i + 3) == 'i' &&
                str.charAt(i + 4) == 'n' &&
                str.charAt(i + 5) == 'i' &&
                str.charAt(i + 6) == 't' &&
                str.charAt(i + 7) == 'y' &&
                skipWhitespace(str, i + 8, to) == to) {
            return isNegative ? negativeInfinityBits() : positiveInfinityBits();
        }
        return -1;
    }

    /**
     * The caller calls this only when the character at i is 'N', so only the following "aN" and
     * the trailing whitespace are checked.
     */
    private long parseNaN(
            CharSequence str,
            int i,
            int to) {
        if (i + 2 < to &&
                str.charAt(i + 1) == 'a' &&
                str.charAt(i + 2) == 'N' &&
                skipWhitespace(str, i + 3, to) == to) {
            return nanBits();
        }
        return -1;
    }

    /**
     * Every character at or below the space character counts as whitespace, control characters
     * included.
     */
    private int skipWhitespace(CharSequence str, int i, int to) {
        char ch;
        while (i < to && (ch = str.charAt(i)) <= ' ') {
            i++;
        }
        return i;
    }

    /**
     * Packs eight characters as 16-bit lanes, the first in the lowest bits, in the layout
     * eightDigitsValue expects; the caller ensures that i + 7 is still inside the range.
     */
    private int parseEightDigits(CharSequence str, int i) {
        long chunk1 = str.charAt(i) |
                (long)str.charAt(i + 1) << 16 |
                (long)str.charAt(i + 2) << 32 |
                (long)str.charAt(i + 3) << 48;

        long chunk2 = str.charAt(i + 4) |
                (long)str.charAt(i + 5) << 16 |
                (long)str.charAt(i + 6) << 32 |
                (long)str.charAt(i + 7) << 48;

        return EightDigitParser.
                eightDigitsValue(chunk1, chunk2);
    }

    public long parseNumber(
            @SuppressWarnings("Range") CharSequence str,
            int from,
            int length)
    {
        int to = from + length;
        // A negative start or an end past the sequence gives -1 instead of an index exception.
        if (from < 0 || to > str.length()) {
            return -1;
        } else {
            char ch;
            int i = from;
            i = skipWhitespace(str, i, to);
            boolean isNegative = false;
            boolean isSignificantSigned = false;
            // An empty or all-whitespace range is rejected.
            if (i == to) {
                return -1;
            }
            if ((ch = str.charAt(i)) == '-') {
                isNegative = true;
            }
            if (isNegative || ch == '+'){
                ch = ++i < to ? str.charAt(i) : 0;
                // A sign with nothing after it is rejected.
                if (ch == 0) {
                    return -1;
                }
            }

            // Digits, '.', signs and 'e' are excluded here because they sort below 'I'; any other
            // character at or above 'I' except 'N' goes to parseInfinity, which rejects anything
            // but "Infinity".
            if (ch >= 'I') {
                if (ch == 'N') {
                    return parseNaN(str, i, to);
                }
                return parseInfinity(str, i, to, isNegative);
            }

            // A leading zero is consumed here so that the next character can be tested for 'x' or
            // 'X'; the flag then lets parseDecimal accept an input whose only digit was that zero.
            if (ch == '0') {
                isSignificantSigned = true;
            }

            if (isSignificantSigned) {
                ch = ++i < to ? str.charAt(i) : 0;
                if (ch == 'x' || ch == 'X') {
                    return parseHex(str, i + 1, from, to, isNegative);
                }
            }

            return parseDecimal(str, i, from, to, isNegative, isSignificantSigned);
        }
    }

    /**
     * Hooks return raw bit patterns; the subclass chooses the floating-point width and the
     * conversion method.
     */
    abstract long toDoubleDecimal(CharSequence str,
                                  int from,
                                  int to,
                                  boolean isNegative,
                                  long significand,
                                  int exponent,
                                  boolean truncated,
                                  int truncatedDigits);

    abstract long toDoubleHex(CharSequence str,
                              int i,
                              int from,
                              boolean isNegative,
                              long significand,
                              int exponent,
                              boolean truncated,
                              int truncatedDigits);

    abstract long negativeInfinityBits();

    abstract long positiveInfinityBits();

    abstract long nanBits();

}
