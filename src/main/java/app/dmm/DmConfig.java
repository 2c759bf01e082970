/*
 * Shared slot constants: path prefixes indexed by slot with a closing null entry, the 0 to 3 slot
 * range check, and the Payload record handed to sync handlers.
 */
package app.dmm;

public class DmConfig
{
    public static final String[] paths;
    
    public static boolean isValidSlot(final int n) {
        return n >= 0 && n < 4;
    }
    
    static {
        paths = new String[] { "ab/", "contacts/", "nab/", "vn/", null };
    }
    
    public static class Payload
    {
        public String key;
        public int status;
        public int length;
        public byte[] data;
    }
}
