package app.text;

public class MessageStrings {
    
    private static final String[] table = {
            
            "" };

    /**
     * Look up a string.
     * 
     * @param id the ID to look up
     * @return the string for this id
     */
    public static String lookup(long id) {
        return StringDecoder2.decode(id, table);
    }
}
