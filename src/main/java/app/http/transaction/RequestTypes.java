/*
 * Per-client-type tables indexed 0 to 6: request priorities and Q-ID header codes, plus a holder
 * for multipart upload fields.
 */
package app.http.transaction;

public class RequestTypes {
    public static final int[] typeIds = {8, 1, 4, 0, 9, 10, 11};
    public static String[] typeCodes = {"T", "V", "M", "", "T", "T", "R"};

    public static boolean isValid(int type) {
        return type >= 0 && type < 7;
    }

    /**
     * HttpTransaction passes these fields to HttpRequest.setMultipartBody.
     */
    public static class MimeParts {
        public String type;
        public int size;
        public String filename;
        public String[] names;
        public String[] contentTypes;
        public String[] encodings;
        public String[] charsets;
        public String h;
    }
}
