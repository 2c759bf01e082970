package app.text;

/**
 * String table decoder.
 * 
 */
public class StringDecoder2 {

    private static long nextState(int offset, String[] table, long state) {
        // We need to perturb the state each time, in order to get string
        // length and characters
        state = Scrambler.mix(state);
        return (long) table[offset / 8191].charAt(offset % 8191) << 32 ^ state;
    }

    /**
     * Decode a string.
     * 
     * @param code
     *            the ID to look up
     * @param table
     *            the string table holding the encoded data
     * @return the string for this id
     */
    public static String decode(long code, String[] table) {
        long state = Scrambler.hash(code & 0xFFFFFFFFL);

        state = Scrambler.mix(state);
        long mixed = Scrambler.mix(state);

        int offset = (int) ((code >>> 32 ^ state >>> 32 & 0xFFFFL) ^ mixed >>> 16 & 0xFFFF0000L);

        // extract the string length from the first state
        state = nextState(offset, table, mixed);

        int len = (int) (state >>> 32 & 0xFFFFL);

        // extract the characters from successive states
        char[] c = new char[len];

        for (int k = 0; k < len; k++) {
            state = nextState(offset + k + 1, table, state);
            c[k] = (char) (state >>> 32 & 0xFFFFL);
        }

        return new String(c);
    }
}
