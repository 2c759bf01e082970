/*
 * Bit-mixing helpers used by the string decoder.
 */
package app.text;

/**
 * Scrambler used by string decoder.
 * 
 */
public class Scrambler {

    public static long mix(long start) {
        // Splits the low 32 bits into two 16-bit halves; the higher bits of start are ignored.
        short a = (short) (start & 0xFFFF);
        short b = (short) (start >>> 16 & 0xFFFF);

        short sum = (short) (rotate((short) (a + b), 9) + a);

        b ^= a;
        a = (short) (rotate(a, 13) ^ b ^ b << 5);

        // Packs the mixed halves back into a long.
        return (rotate(b, 10) | (long) sum << 16) << 16 | a;
    }

    private static short rotate(short x, int n) {
        return (short) (x << n | x >>> (32 - n));
    }

    public static long hash(long x) {
        x = (x ^ (x >>> 33)) * 7109453100751455733L;
        x = (x ^ (x >>> 28)) * -3808689974395783757L;
        // Keeps only the upper 32 bits of the product.
        x = (x >>> 32);

        return x;
    }
}
