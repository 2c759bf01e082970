package app.http.transaction;

public class RequestTypes {
    public static final int[] typeIds = {8, 1, 4, 0, 9, 10, 11};
    public static String[] typeCodes = {"T", "V", "M", "", "T", "T", "R"};

    public static boolean isValid(int type) {
        return type >= 0 && type < 7;
    }

    public static class MimeParts {
        public String a;
        public int size;
        public String path;
        public String[] d;
        public String[] e;
        public String[] f;
        public String[] g;
        public String h;
    }
}
