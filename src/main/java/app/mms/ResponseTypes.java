/*
 * Groups plain data holders for response fields, a small table of codes and a wrapper that moves
 * through JSON. Many of the holders extend the empty Response2 base, some of them through
 * BaseResponse, whose Gson annotations map message and code to the short keys a and b.
 * ResponseListWrapper is the only class with behavior. fromJson builds it from a JSON string,
 * parseResponseList fills its nested list from a separate JSON string, and toJson writes it back.
 * Its query helpers read that nested list and return only when the list is absent or empty.
 */
package app.mms;

import app.logging.DebugLog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Response data types; {@link ResponseListWrapper} is read from and written to JSON.
 */
public class ResponseTypes {

    /** Status codes an acknowledgement carries besides the PDU's own (HTTP's, by their names). */
    public static final class AckStatus {
        /**
         * 417 is the standard HTTP Expectation Failed status code.
         */
        public static final int HTTP_STATUS_EXPECT_FAILED = 417;
    }


    /**
     * A plain holder of fields with no behavior. Nothing in this class reads or fills it, and
     * without annotations Gson would use the field names as JSON keys.
     */
    public static class SubscriberInfo2 extends Response2 {
        public String transactionId;
        public int dateNotified;
        public String retrievalLog;
        public int reportAllowed;

        public String subscriberId;
        public int plan;
        public int status;
        public int flags;
        public int count;
    }

    public static class DetailInfo extends Response2 {
        public String id;
        public int type;
        public int status;
        public int flags;
        public String name;
        public String title;
        public String text;
        public String note;
        public String source;
        public int start;
        public int end;
        public int count;
        public int size;
        public int priority;
        public String tag;
        public int version;
    }

    public static class PairInfo {
        public int index;
        public int date;
        public String address;

        public int key;
        public int value;
        public String label;
    }

    public static class DeviceInfo extends Response2 {
        public int timestamp;
        public String sender;
        public String queueId;
        public String key;
        public boolean alertChanged;
        public String detailText;
        public String extraText;
        public String noteText;
        public int expiry;
        public int messageSize;

        public String serial;
        public String imei;
        public String model;
        public String name;
        public int type;
        public int state;
        public String os;
        public String owner;
        public boolean active;
    }

    public static class RangeInfo {
        public int contentType;
        public int size;
        public String fileName;

        public int start;
        public int end;
        public String label;
    }

    public static class ContactInfo extends Response2 {
        public String queueId;
        public String detailText;
        public String extraText;

        public String name;
        public String phone;
        public String email;
    }

    public static class Limits{
        /**
         * The field is static but not final, so 128 is only its starting value and any code may
         * reassign it for the whole process.
         */
        public static int maxLength = 128;
    }

    /**
     * Inherits message and code, which Gson maps to keys a and b, and keeps its own fields under
     * their plain names.
     */
    public static class ExtendedResponse extends BaseResponse {
        public String transactionId;
        public int mmsVersion;
        public String messageId;
        public int date;
        public int dateCreated;
        public String from;
        public String fromName;
        public int historyCount;
        public PairInfo[] history;
        public String tmoObjectId;
        public String to;
        public String cc;
        public String subject;
        public int messageClass;
        public int deliveryReport;
        public int readReport;
        public int replyCharging;
        public int replyChargingDeadline;
        public int replyChargingSize;
        public String replyChargingId;
        public String inReplyTo;
        public int retrieveStatus;
        public String retrieveText;
        public int contentType;
        public String vttId;
        public int msgType;
        public int partCount;
        public RangeInfo[] parts;

        public int weight;
        public RangeInfo[] ranges;
        public int priority;
        public String caption;
        public String hint;
        public int order;
        public int level;
        public int depth;
        public String title;
        public String footer;
        public int width;
        public PairInfo[] pairs;
        public String keyName;
        public String valueName;
        public String owner;
        public int height;
        public int timeout;
        public int retries;
        public int rangeOffset;
        public int rangeTotal;
        public int mode;
        public int flags;
        public String group;
        public String tag;
        public int port;
        public String url;
        public int kind;
        public String path;
    }

    public static class EntryInfo extends Response2 {
        public String label;
        public int type;
        public String value;
        public int index;
        public int count;
    }

    /**
     * Paired by position with codes: index 0 holds value 1 and letter V, and index 3 holds value 4
     * and letter M. The codes array, unlike this one, is not final and can be reassigned.
     */
    public static final int[] codeValues = {1, 2, 3, 4};
    public static String[] codes = {"V", "D", "N", "M"};

    /**
     * Tests an index, not a value. With four entries it accepts 0 through 3, so 0 passes and 4
     * fails even though 4 is one of the stored values. Call it before indexing codeValues or
     * codes.
     */
    public static boolean isValidCode(int code) {
        return code >= 0 && code < codeValues.length;
    }

    public static class ProfileInfo extends Response2 {
        public String transactionId;
        public int msgType;
        public String from;
        public String fromName;
        public String to;
        public String cc;
        public String bcc;
        public String contentLocation;
        public int date;
        public int dateCreated;
        public int expiry;
        public int deliveryTime;
        public int deliveryReport;
        public int readReport;
        public int reportAllowed;
        public int priority;
        public int flags;
    }

    public static class ServerRecord extends Response2 {
        public String queueId;
        public int pushType;
        public int deliveryTime;
        public int delay;
        public int state;
    }

    /**
     * An empty abstract base that gives its subclasses a common type and adds no fields.
     */
    public abstract static class Response2 {
    }

    /**
     * Gson reads and writes message under key a and code under key b. Subclasses inherit these
     * keys, so no subclass field may reuse a or b, because Gson rejects a class whose hierarchy
     * declares the same JSON name twice.
     */
    public static class BaseResponse extends Response2 {
        @SerializedName("a")
        public String message;
        @SerializedName("b")
        public int code;
    }

    public static class ConfigResponse {
        public String transactionId;
        public int msgType;
        public String from;
        public String fromName;
        public String to;
        public String cc;
        public String bcc;
        public String subject;
        public int messageClass;
        public int date;
        public int dateCreated;
        public int expiry;
        public int deliveryTime;
        public int senderVisibility;
        public int deliveryReport;
        public int readReport;
        public int replyCharging;
        public int replyChargingDeadline;
        public int replyChargingSize;
        public String replyChargingId;
        public String inReplyTo;
        public int pairCount;
        public int partCount;
        public RangeInfo[] parts;

        public RangeInfo[] ranges;
        public String password;
        public int level;
        public int retries;
        public int interval;
        public String name;
        public String token;
        public int min;
        public PairInfo[] pairs;
        public String realm;
        public String path;
        public String user;
        public String suffix;
        public int max;
        public int step;
        public int mode;
        public int timeout;
        public int port;
        public int index;
        public int version;
        public int count;
        public int weight;
        public int priority;
        public String prefix;
        public String host;
        public int limit;
        public int flags;
    }

    public static class AddressInfo extends Response2 {
        public String queueId;
        public String detailText;
        public String extraText;
        public String noteText;

        public String street;
        public String city;
        public String region;
        public String postalCode;
    }

    /**
     * Gson maps it with the inherited keys a and b, the short keys c through l for the annotated
     * fields below, and plain field names for the unannotated fields such as responseStatus.
     */
    public static class ResponseListWrapper extends BaseResponse {
        public int responseStatus;
        public String responseText;
        public String transactionId;
        public int mmsVersion;
        public String messageId;
        public String moSmsTo;
        public String moSmsContent;
        public String videoUrl;
        public String videoPosterUrl;
        public String vsmsAudioUrl;
        public String msgType;


        /**
         * Declares no fields, so no item carries any data into or out of JSON.
         */
        public class ResponseItem {
        }

        public class ResponseList {
            /**
             * The items array sits under key a inside the list object. This a belongs to the
             * nested object and does not clash with the a of BaseResponse one level up.
             */
            @SerializedName("a")
            public ResponseItem[] items;
        }

        @SerializedName("c")
        public int count;
        @SerializedName("d")
        public String type;
        @SerializedName("e")
        public String value;
        @SerializedName("f")
        public String detail;
        @SerializedName("g")
        public String info;
        @SerializedName("h")
        public String tag;
        @SerializedName("i")
        public String name;
        @SerializedName("j")
        public String key;
        @SerializedName("k")
        public String label;
        /**
         * The nested list is written under key l. It stays null until fromJson finds an l object
         * or parseResponseList succeeds, and every query helper below first checks it and its
         * items for null.
         */
        @SerializedName("l")
        public ResponseList responseList;

        /**
         * Builds a new Gson on each call. Malformed JSON is logged and yields null instead of an
         * exception, so callers must check for null. A null input also gives null, because Gson
         * returns null for it.
         */
        public static ResponseListWrapper fromJson(String jsonString) {
            // Deserialize the JSON string into a ResponseListWrapper object
            Gson gson = new Gson();
            ResponseListWrapper wrapper = null;

            try {
                wrapper = gson.fromJson(jsonString, ResponseListWrapper.class);
            } catch (JsonSyntaxException e) {
                DebugLog.logError(33, "Exception in fromJson " + e.getMessage());
            }

            return wrapper;
        }

        /**
         * Expects JSON for the list object itself, with items under a, and not a whole wrapper. On
         * malformed input the error is logged and responseList keeps its earlier value, because
         * the assignment never happens.
         */
        public void parseResponseList(String jsonString) {
            final Gson gson = new Gson();
            try {
                this.responseList = gson.fromJson(jsonString, ResponseList.class);
            } catch (JsonSyntaxException e) {
                DebugLog.logError(33, "Exception in parseResponseListJson " + e.getMessage());
            }
        }


        /**
         * Serializes the whole wrapper, including the inherited message and code. Gson leaves out
         * null fields by default, so an unset responseList produces no l key.
         */
        public String toJson() {
            // Serialize the ResponseListWrapper object into a JSON string
            Gson gson = new Gson();
            return gson.toJson(this);
        }

        /**
         * Returns false whenever responseList, its items array or its entries are missing. No path
         * in it returns true.
         */
        public boolean isValid() {
            if (this.responseList != null && this.responseList.items != null && this.responseList.items.length > 0) {
                ResponseItem item = this.responseList.items[0];
                // A non-empty item list is not supported
                throw null;
            }
            return false;
        }

        /**
         * Makes the same checks as isValid, so an absent or empty list gives false.
         */
        public boolean hasItems() {
            if (this.responseList != null && this.responseList.items != null && this.responseList.items.length > 0) {
                ResponseItem item = this.responseList.items[0];
                // A non-empty item list is not supported
                throw null;
            }
            return false;
        }

        /**
         * When the list is absent or empty the builder is never appended to, so the result is an
         * empty string.
         */
        public String joinValues(boolean ignoreCase) {
            StringBuilder builder = new StringBuilder();

            if (this.responseList != null && this.responseList.items != null && this.responseList.items.length > 0) {
                ResponseItem item = this.responseList.items[0];
                // A non-empty item list is not supported
                throw null;
            }

            String result = builder.toString();
            result.replaceAll(",$", "");

            return result;
        }

        /**
         * Returns a new, empty list when the list is absent or empty. The caller owns that list
         * and may add to it.
         */
        public List<String> collectValues(boolean includeDuplicates, boolean ignoreNull, boolean isEmail) {
            List<String> values = new ArrayList<>();

            if (this.responseList != null && this.responseList.items != null && this.responseList.items.length > 0) {
                ResponseItem item = this.responseList.items[0];
                // A non-empty item list is not supported
                throw null;
            }

            return values;
        }
    }
}
