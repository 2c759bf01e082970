/*
 * Defines one small log record type per CM+VN, CM+VNM, CM+VNS or Media message, each a TimedEvent
 * subclass. Each constructor writes a fixed constant into the inherited id field and copies its
 * arguments into fields. Each run() reads those fields and makes a single DebugLog call. The
 * RequestFactory overrides at the end ignore clientId and wrap their other arguments in one of
 * these records. Constructing a record writes nothing; output happens only when its run()
 * executes. Most records replace a null string with placeholder text before formatting, but the
 * placeholder differs between records and one record passes its string through unchanged.
 */
package mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.mms.RequestFactory;

/**
 * Keeps no state of its own, and each factory override returns a freshly built record, so two
 * calls with the same arguments give two distinct events.
 */
public class VnoteLogFactory extends RequestFactory {
    /**
     * Record returned by buildQuery that carries only ackId. Its run() writes one debug line.
     */
    public static class AckDoneLog extends TimedEvent {
        public int ackId;

        public AckDoneLog(int ackId) {
            // Each record class here assigns a different constant to id, and new record types
            // should keep that distinct. The id is set before the payload fields are copied, and
            // nothing in this class reads it back.
            this.id = 810962002;
            this.ackId = ackId;
        }

        /**
         * The line is produced only when run() is invoked. It reads the public field at that
         * moment, so changing ackId after construction changes what is printed.
         */
        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VNM ack-done( %d )", Integer.valueOf(this.ackId));
        }
    }

    /**
     * Record returned by buildRegister that carries a message id, an ack code and an optional
     * detail text.
     */
    public static class AckFailLog extends TimedEvent {
        public int ackCode;
        public String detail;
        public int msgId;

        /**
         * Parameters come in the order msgId, ackCode, detail, which is the same order run()
         * prints them.
         */
        public AckFailLog(int msgId, int ackCode, String detail) {
            this.id = 810962006;
            this.msgId = msgId;
            this.ackCode = ackCode;
            this.detail = detail;
        }

        @Override
        public void run() {
            // A null detail is printed as the literal text null, so the %s placeholder always gets
            // a string. For example, msgId 4, ackCode 2 and a null detail give CM+VNM Ack fail 4 2
            // null.
            String str = this.detail;
            DebugLog.logDebug(28, "CM+VNM Ack fail %d %d %s", Integer.valueOf(this.msgId), Integer.valueOf(this.ackCode), str != null ? str : "null");
        }
    }

    /**
     * Logs a single name through logInfo rather than logDebug. No factory method in this class
     * returns it, so it has to be constructed directly.
     */
    public static class AckRetrieveLog extends TimedEvent {
        public String name;

        public AckRetrieveLog(String name) {
            this.id = 810961995;
            this.name = name;
        }

        @Override
        public void run() {
            String str = this.name;
            DebugLog.logInfo(28, "CM+VNM ack retrieve %s", str != null ? str : "null");
        }
    }

    /**
     * The constructor takes the four strings before type, but run() prints type first. Argument
     * order and log order therefore differ.
     */
    public static class CreateCallLog extends TimedEvent {
        public String extra;
        public int type;
        public String name;
        public String number;
        public String date;

        public CreateCallLog(String name, String number, String date, String extra, int type) {
            this.id = 810959177;
            this.name = name;
            this.number = number;
            this.date = date;
            this.extra = extra;
            this.type = type;
        }

        @Override
        public void run() {
            // Name, number and date are each checked and replaced on their own, so any mix of
            // missing values still fills all five placeholders. For example, type 1 with only
            // number null gives CM+VN >Create( 1, name, null, date, extra ).
            String str = this.name;
            if (str == null) {
                str = "null";
            }
            String str2 = this.number;
            if (str2 == null) {
                str2 = "null";
            }
            String str3 = this.date;
            if (str3 == null) {
                str3 = "null";
            }
            String str4 = this.extra;
            DebugLog.logDebug(28, "CM+VN >Create( %d, %s, %s, %s, %s )", Integer.valueOf(this.type), str, str2, str3, str4 != null ? str4 : "null");
        }
    }

    /**
     * Similar to CreateCallLog but also carries requestId. Its message has no > or < marker, and
     * it prints requestId and type in decimal ahead of the four strings.
     */
    public static class CreateLog extends TimedEvent {
        public int requestId;
        public String extra;
        public String name;
        public String number;
        public String date;
        public int type;

        /**
         * Unlike CreateCallLog, requestId and type come first here, matching the order run()
         * prints them.
         */
        public CreateLog(int requestId, int type, String name, String number, String date, String extra) {
            this.id = 810960469;
            this.requestId = requestId;
            this.type = type;
            this.name = name;
            this.number = number;
            this.date = date;
            this.extra = extra;
        }

        @Override
        public void run() {
            String str = this.name;
            if (str == null) {
                str = "null";
            }
            String str2 = this.number;
            if (str2 == null) {
                str2 = "null";
            }
            String str3 = this.date;
            if (str3 == null) {
                str3 = "null";
            }
            String str4 = this.extra;
            DebugLog.logDebug(28, "CM+VN Create( %d, %d, %s, %s, %s, %s )", Integer.valueOf(this.requestId), Integer.valueOf(this.type), str, str2, str3, str4 != null ? str4 : "null");
        }
    }

    /**
     * The > side of create is CreateCallLog; this record carries the resulting vnoteId and an int
     * result.
     */
    public static class CreateResultLog extends TimedEvent {
        public int vnoteId;
        public int result;

        public CreateResultLog(int vnoteId, int result) {
            this.id = 810959178;
            this.vnoteId = vnoteId;
            this.result = result;
        }

        /**
         * vnoteId goes through %x and result through %d. In Formatter style, vnoteId 255 and
         * result 0 read vnoteId: ff, result: 0.
         */
        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <Create() vnoteId: %x, result: %d", Integer.valueOf(this.vnoteId), Integer.valueOf(this.result));
        }
    }

    /**
     * Logs one of two message shapes, depending on whether a name was supplied.
     */
    public static class DeleteCallLog extends TimedEvent {
        public int index;
        public String name;
        public int vnoteId;

        public DeleteCallLog(int vnoteId, int index, String name) {
            this.id = 810959179;
            this.vnoteId = vnoteId;
            this.index = index;
            this.name = name;
        }

        @Override
        public void run() {
            // A present name takes the place of vnoteId in the message; vnoteId is shown only when
            // name is null. For example, index 2 with name a gives CM+VN >Delete( 2, a ), and
            // index 2 with a null name and vnoteId 16 gives CM+VN >Delete( 2, 16 ).
            String str = this.name;
            if (str != null) {
                DebugLog.logDebug(28, "CM+VN >Delete( %d, %s )", Integer.valueOf(this.index), str);
            } else {
                // Here vnoteId is printed with %d, while the other records that carry vnoteId use
                // %x. The same id 16 therefore reads 16 here and 10 elsewhere.
                DebugLog.logDebug(28, "CM+VN >Delete( %d, %d )", Integer.valueOf(this.index), Integer.valueOf(this.vnoteId));
            }
        }
    }

    /**
     * The < counterpart of DeleteCallLog's > line, carrying a single boolean printed as true or
     * false.
     */
    public static class DeleteEnterLog extends TimedEvent {
        public boolean flag;

        public DeleteEnterLog(boolean flag) {
            this.id = 810959180;
            this.flag = flag;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <Delete() %b", Boolean.valueOf(this.flag));
        }
    }

    /**
     * A delete record with no marker that puts the id in hex, the force flag and an int result on
     * one line. For example, 31, true, 0 gives Delete( 1f, true ) 0.
     */
    public static class DeleteLog extends TimedEvent {
        public int vnoteId;
        public boolean force;
        public int result;

        public DeleteLog(int vnoteId, boolean force, int result) {
            this.id = 810960470;
            this.vnoteId = vnoteId;
            this.force = force;
            this.result = result;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN Delete( %x, %b ) %d", Integer.valueOf(this.vnoteId), Boolean.valueOf(this.force), Integer.valueOf(this.result));
        }
    }

    /**
     * Same three-value layout as SendDetailLog but tagged fw/s. Both msgId and flags are printed
     * in hex.
     */
    public static class FwLog extends TimedEvent {
        public int flags;
        public int msgId;
        public String path;

        public FwLog(int msgId, int flags, String path) {
            this.id = 810961993;
            this.msgId = msgId;
            this.flags = flags;
            this.path = path;
        }

        @Override
        public void run() {
            String str = this.path;
            DebugLog.logDebug(28, "CM+VNM fw/s %x %x %s", Integer.valueOf(this.msgId), Integer.valueOf(this.flags), str != null ? str : "null");
        }
    }

    /**
     * Record returned by buildLookup. It is the only record here written through logError.
     */
    public static class DupNIndLog extends TimedEvent {
        public int msgId;
        public String sender;

        public DupNIndLog(int msgId, String sender) {
            this.id = 810961999;
            this.msgId = msgId;
            this.sender = sender;
        }

        @Override
        public void run() {
            // A null sender is printed as uppercase NULL, not the lowercase null used elsewhere,
            // so searches for missing values need to match both spellings.
            String str = this.sender;
            DebugLog.logError(28, "CM+VNM dup %d n-ind %s", Integer.valueOf(this.msgId), str != null ? str : "NULL");
        }
    }

    /**
     * Written with logVerbose; the only other record that uses logVerbose is GetDirCountLog.
     */
    public static class GetDirCountEnterLog extends TimedEvent {
        public int count;
        public int direction;

        /**
         * The constructor takes count before direction, and run() prints them in that same order
         * as two decimals.
         */
        public GetDirCountEnterLog(int count, int direction) {
            this.id = 810959174;
            this.count = count;
            this.direction = direction;
        }

        @Override
        public void run() {
            DebugLog.logVerbose(28, "CM+VN <GetDirCount() %d, %d", Integer.valueOf(this.count), Integer.valueOf(this.direction));
        }
    }

    /**
     * The > side of the directory count pair, carrying only the direction.
     */
    public static class GetDirCountLog extends TimedEvent {
        public int direction;

        public GetDirCountLog(int direction) {
            this.id = 810959173;
            this.direction = direction;
        }

        @Override
        public void run() {
            DebugLog.logVerbose(28, "CM+VN >GetDirCount( %d )", Integer.valueOf(this.direction));
        }
    }

    /**
     * The < side of GetInfo, with an int result printed in decimal.
     */
    public static class GetInfoEnterLog extends TimedEvent {
        public int result;

        public GetInfoEnterLog(int result) {
            this.id = 810959186;
            this.result = result;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <GetInfo() %d", Integer.valueOf(this.result));
        }
    }

    /**
     * The constructor takes vnoteId and then direction. vnoteId is printed in hex and direction in
     * decimal, so 26 and 1 give >GetInfo( 1a ), dir 1.
     */
    public static class GetInfoLog extends TimedEvent {
        public int direction;
        public int vnoteId;

        public GetInfoLog(int vnoteId, int direction) {
            this.id = 810959185;
            this.vnoteId = vnoteId;
            this.direction = direction;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN >GetInfo( %x ), dir %d", Integer.valueOf(this.vnoteId), Integer.valueOf(this.direction));
        }
    }

    /**
     * The > side of GetText, carrying a file name. A null name is printed as null.
     */
    public static class GetTextFileLog extends TimedEvent {
        public String fileName;

        public GetTextFileLog(String fileName) {
            this.id = 810959445;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            String str = this.fileName;
            if (str == null) {
                str = "null";
            }
            DebugLog.logDebug(28, "CM+VN >GetText( filename %s )", str);
        }
    }

    /**
     * The < side of GetText, carrying a single boolean.
     */
    public static class GetTextLog extends TimedEvent {
        public boolean flag;

        public GetTextLog(boolean flag) {
            this.id = 810959446;
            this.flag = flag;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <GetText() %b", Boolean.valueOf(this.flag));
        }
    }

    /**
     * Record built by buildUpdate. It is the widest record here, with six values written in one
     * info line.
     */
    public static class NIndDetailLog extends TimedEvent {
        public int flags;
        public int index;
        public String recipient;
        public String sender;
        public int state;
        public int msgId;

        /**
         * Constructor order msgId, flags, index, state, sender, recipient matches the print order,
         * so run() does no reordering.
         */
        public NIndDetailLog(int msgId, int flags, int index, int state, String sender, String recipient) {
            this.id = 810962000;
            this.msgId = msgId;
            this.flags = flags;
            this.index = index;
            this.state = state;
            this.sender = sender;
            this.recipient = recipient;
        }

        @Override
        public void run() {
            // flags and state go through %x, while msgId and index use %d. For example, msgId 7,
            // flags 16, index 0 and state 3 print as 7 10 0 3 before the two names, and a null
            // sender or recipient becomes null.
            String str = this.sender;
            if (str == null) {
                str = "null";
            }
            String str3 = this.recipient;
            DebugLog.logInfo(28, "CM+VNM n-ind %d %x %d %x %s %s", Integer.valueOf(this.msgId), Integer.valueOf(this.flags), Integer.valueOf(this.index), Integer.valueOf(this.state), str, str3 != null ? str3 : "null");
        }
    }

    /**
     * Record returned by buildSearch, carrying a message id and a sender.
     */
    public static class NIndLog extends TimedEvent {
        public int msgId;
        public String sender;

        public NIndLog(int msgId, String sender) {
            this.id = 810961998;
            this.msgId = msgId;
            this.sender = sender;
        }

        @Override
        public void run() {
            // Unlike its neighbours, this passes sender to DebugLog unchanged, with no null
            // substitution, so DebugLog decides how a null sender appears.
            DebugLog.logDebug(28, "CM+VNM n-ind( %d, %s )", Integer.valueOf(this.msgId), this.sender);
        }
    }

    /**
     * Record returned by buildToggle. The ok flag is printed with %b, status in decimal and flags
     * in hex, so 5, true, 200, 255 gives p-cnf( 5, true ) 200 ff.
     */
    public static class PCnfLog extends TimedEvent {
        public int flags;
        public int msgId;
        public boolean ok;
        public int status;

        public PCnfLog(int msgId, boolean ok, int status, int flags) {
            this.id = 810961997;
            this.msgId = msgId;
            this.ok = ok;
            this.status = status;
            this.flags = flags;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VNM p-cnf( %d, %b ) %d %x", Integer.valueOf(this.msgId), Boolean.valueOf(this.ok), Integer.valueOf(this.status), Integer.valueOf(this.flags));
        }
    }

    /**
     * A Media record with no fields. It uses logInfo with first argument 23, not the 28 used by
     * the CM+VN lines.
     */
    public static class PlaybackHaltMediaLog extends TimedEvent {
        public PlaybackHaltMediaLog() {
            this.id = 810961236;
        }

        @Override
        public void run() {
            DebugLog.logInfo(23, "Media PlaybackHalt()");
        }
    }

    /**
     * The > side of PlaybackPause, with no payload; PlaybackPauseLog carries the boolean for the <
     * side.
     */
    public static class PlaybackPauseCallLog extends TimedEvent {
        public PlaybackPauseCallLog() {
            this.id = 810959435;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN >PlaybackPause()");
        }
    }

    public static class PlaybackPauseLog extends TimedEvent {
        public boolean flag;

        public PlaybackPauseLog(boolean flag) {
            this.id = 810959436;
            this.flag = flag;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <PlaybackPause() %b", Boolean.valueOf(this.flag));
        }
    }

    /**
     * The message has two spaces after Media, as does PlaybackStartMediaLog. A filter that matches
     * Media followed by a single space and then the call name will not find these lines.
     */
    public static class PlaybackPauseMediaLog extends TimedEvent {
        public PlaybackPauseMediaLog() {
            this.id = 810961234;
        }

        @Override
        public void run() {
            DebugLog.logInfo(23, "Media  PlaybackPause()");
        }
    }

    /**
     * The > side of PlaybackResume, with no payload.
     */
    public static class PlaybackResumeCallLog extends TimedEvent {
        public PlaybackResumeCallLog() {
            this.id = 810959437;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN >PlaybackResume()");
        }
    }

    /**
     * The < side of PlaybackResume, carrying one boolean.
     */
    public static class PlaybackResumeLog extends TimedEvent {
        public boolean flag;

        public PlaybackResumeLog(boolean flag) {
            this.id = 810959438;
            this.flag = flag;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <PlaybackResume() %b", Boolean.valueOf(this.flag));
        }
    }

    /**
     * Constructor order is flag then text, but run() prints text first.
     */
    public static class PlaybackSkipLog extends TimedEvent {
        public boolean flag;
        public String text;

        public PlaybackSkipLog(boolean flag, String text) {
            this.id = 810959440;
            this.flag = flag;
            this.text = text;
        }

        @Override
        public void run() {
            // A null text becomes an empty string rather than null. For example, null and false
            // give CM+VN <PlaybackSkip() , false.
            String str = this.text;
            if (str == null) {
                str = "";
            }
            DebugLog.logDebug(28, "CM+VN <PlaybackSkip() %s, %b", str, Boolean.valueOf(this.flag));
        }
    }

    public static class PlaybackSkipMediaLog extends TimedEvent {
        /**
         * This field is package-private, unlike most fields here, so only code in the mms package
         * can read or change it after construction.
         */
        int skipCount;

        public PlaybackSkipMediaLog(int skipCount) {
            this.id = 810961235;
            this.skipCount = skipCount;
        }

        @Override
        public void run() {
            DebugLog.logInfo(23, "Media PlaybackSkip(%d)", Integer.valueOf(this.skipCount));
        }
    }

    /**
     * Also uses package-private fields. It shares the <PlaybackSkip text with PlaybackSkipLog, so
     * the two are told apart by their arguments: two decimals here, a string and a boolean there.
     */
    public static class PlaybackSkipPosLog extends TimedEvent {
        int from;
        int to;

        public PlaybackSkipPosLog(int from, int to) {
            this.id = 810959439;
            this.from = from;
            this.to = to;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <PlaybackSkip(%d, %d)", Integer.valueOf(this.from), Integer.valueOf(this.to));
        }
    }

    /**
     * The > side of PlaybackStart, with no payload; the matching < line is PlaybackStartLog.
     */
    public static class PlaybackStartCallLog extends TimedEvent {
        public PlaybackStartCallLog() {
            this.id = 810959433;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN >PlaybackStart()");
        }
    }

    public static class PlaybackStartLog extends TimedEvent {
        public boolean flag;

        public PlaybackStartLog(boolean flag) {
            this.id = 810959434;
            this.flag = flag;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <PlaybackStart() %b", Boolean.valueOf(this.flag));
        }
    }

    /**
     * A Media record written at info level with first argument 23, like the other playback Media
     * records.
     */
    public static class PlaybackStartMediaLog extends TimedEvent {
        public PlaybackStartMediaLog() {
            this.id = 810961233;
        }

        @Override
        public void run() {
            DebugLog.logInfo(23, "Media  PlaybackStart()");
        }
    }

    /**
     * The < side of PlaybackStatus. Its message has no parentheses, unlike the other < lines.
     */
    public static class PlaybackStatusEnterLog extends TimedEvent {
        public PlaybackStatusEnterLog() {
            this.id = 810959442;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <PlaybackStatus");
        }
    }

    public static class PlaybackStatusLog extends TimedEvent {
        public int position;
        public int status;

        /**
         * Takes status and then position, and both are printed in hex. For example, 1 and 4096
         * give >PlaybackStatus( 1, 1000 ).
         */
        public PlaybackStatusLog(int status, int position) {
            this.id = 810959441;
            this.status = status;
            this.position = position;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN >PlaybackStatus( %x, %x )", Integer.valueOf(this.status), Integer.valueOf(this.position));
        }
    }

    /**
     * The > side of PlaybackStop, with no payload; PlaybackStopLog carries the boolean for the <
     * side.
     */
    public static class PlaybackStopCallLog extends TimedEvent {
        public PlaybackStopCallLog() {
            this.id = 810959443;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN >PlaybackStop()");
        }
    }

    public static class PlaybackStopLog extends TimedEvent {
        public boolean flag;

        public PlaybackStopLog(boolean flag) {
            this.id = 810959444;
            this.flag = flag;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <PlaybackStop() %b", Boolean.valueOf(this.flag));
        }
    }

    /**
     * Two booleans, printed with %b in constructor order.
     */
    public static class ProvisionAutoLog extends TimedEvent {
        public boolean auto;
        public boolean provisioning;

        public ProvisionAutoLog(boolean auto, boolean provisioning) {
            this.id = 810959447;
            this.auto = auto;
            this.provisioning = provisioning;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN >Provision(auto %b, provisioning %b )", Boolean.valueOf(this.auto), Boolean.valueOf(this.provisioning));
        }
    }

    /**
     * The < side of Provision, with mode printed in decimal.
     */
    public static class ProvisionLog extends TimedEvent {
        public int mode;

        public ProvisionLog(int mode) {
            this.id = 810959448;
            this.mode = mode;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <Provision() %d", Integer.valueOf(this.mode));
        }
    }

    /**
     * Record returned by buildNotify. Name and detail are replaced by null independently, so for
     * example 3, null, 0, ok gives r-cnf( 3, null ) 0 ok.
     */
    public static class RCnfLog extends TimedEvent {
        public String detail;
        public int msgId;
        public String name;
        public int status;

        public RCnfLog(int msgId, String name, int status, String detail) {
            this.id = 810962001;
            this.msgId = msgId;
            this.name = name;
            this.status = status;
            this.detail = detail;
        }

        @Override
        public void run() {
            String str = this.name;
            String str3 = this.detail;
            DebugLog.logDebug(28, "CM+VNM r-cnf( %d, %s ) %d %s", Integer.valueOf(this.msgId), str != null ? str : "null", Integer.valueOf(this.status), str3 != null ? str3 : "null");
        }
    }

    /**
     * The > side of RecordStart, with no payload; RecordStartLog carries the boolean.
     */
    public static class RecordStartCallLog extends TimedEvent {
        public RecordStartCallLog() {
            this.id = 810959427;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN >RecordStart()");
        }
    }

    public static class RecordStartLog extends TimedEvent {
        public boolean flag;

        public RecordStartLog(boolean flag) {
            this.id = 810959428;
            this.flag = flag;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <RecordStart() %b", Boolean.valueOf(this.flag));
        }
    }

    /**
     * Unlike the playback Media records, this record and RecordStopMediaLog log through logDebug
     * with first argument 28.
     */
    public static class RecordStartMediaLog extends TimedEvent {
        public RecordStartMediaLog() {
            this.id = 810961230;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "Media RecordStart()");
        }
    }

    /**
     * The < side of RecordStatus, with no payload; its message keeps the empty parentheses that
     * PlaybackStatusEnterLog omits.
     */
    public static class RecordStatusEnterLog extends TimedEvent {
        public RecordStatusEnterLog() {
            this.id = 810959430;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <RecordStatus()");
        }
    }

    public static class RecordStatusLog extends TimedEvent {
        public int duration;
        public int status;

        /**
         * Takes status and then duration, and both are printed in hex. For example, a duration of
         * 60 appears as 3c.
         */
        public RecordStatusLog(int status, int duration) {
            this.id = 810959429;
            this.status = status;
            this.duration = duration;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN >RecordStatus( %x, %x )", Integer.valueOf(this.status), Integer.valueOf(this.duration));
        }
    }

    /**
     * The > side of RecordStop, with no payload.
     */
    public static class RecordStopCallLog extends TimedEvent {
        public RecordStopCallLog() {
            this.id = 810959431;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN >RecordStop()");
        }
    }

    /**
     * Written at info level with first argument 23, like the playback Media records.
     */
    public static class RecordStopCompleteLog extends TimedEvent {
        public RecordStopCompleteLog() {
            this.id = 810961232;
        }

        @Override
        public void run() {
            DebugLog.logInfo(23, "Media Recorder Stop Complete...");
        }
    }

    public static class RecordStopLog extends TimedEvent {
        public boolean flag;

        public RecordStopLog(boolean flag) {
            this.id = 810959432;
            this.flag = flag;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <RecordStop() %b", Boolean.valueOf(this.flag));
        }
    }

    public static class RecordStopMediaLog extends TimedEvent {
        public RecordStopMediaLog() {
            this.id = 810961231;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "Media RecordStop()");
        }
    }

    /**
     * Record returned by buildSubmit. All three ints are printed in decimal, and a null detail
     * becomes null.
     */
    public static class RetrieveFailLog extends TimedEvent {
        public int dirId;
        public String detail;
        public int errorCode;
        public int msgId;

        public RetrieveFailLog(int msgId, int dirId, int errorCode, String detail) {
            this.id = 810962008;
            this.msgId = msgId;
            this.dirId = dirId;
            this.errorCode = errorCode;
            this.detail = detail;
        }

        @Override
        public void run() {
            String str = this.detail;
            DebugLog.logDebug(28, "CM+VNM retrieve fail (%d, %d) %d %s", Integer.valueOf(this.msgId), Integer.valueOf(this.dirId), Integer.valueOf(this.errorCode), str != null ? str : "null");
        }
    }

    /**
     * Carries only a name and writes it through logDebug, whereas AckRetrieveLog logs its name at
     * info level.
     */
    public static class RetrieveNameLog extends TimedEvent {
        public String name;

        public RetrieveNameLog(String name) {
            this.id = 810961996;
            this.name = name;
        }

        @Override
        public void run() {
            String str = this.name;
            DebugLog.logDebug(28, "CM+VNM retrieve %s", str != null ? str : "null");
        }
    }

    /**
     * Builds its text by string concatenation instead of placeholders. For example, lastError -5
     * yields CM+VNM retry if last err -5.
     */
    public static class RetryErrorLog extends TimedEvent {
        public int lastError;

        public RetryErrorLog(int lastError) {
            this.id = 810962004;
            this.lastError = lastError;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VNM retry if last err " + this.lastError);
        }
    }

    /**
     * Takes retry, count and error, and run() prints them in that order. For example, true, 2, 7
     * gives RetryRetrieve true 2, err 7.
     */
    public static class RetryRetrieveLog extends TimedEvent {
        public int count;
        public int error;
        public boolean retry;

        public RetryRetrieveLog(boolean retry, int count, int error) {
            this.id = 810961969;
            this.retry = retry;
            this.count = count;
            this.error = error;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VNM RetryRetrieve %b %d, err %d", Boolean.valueOf(this.retry), Integer.valueOf(this.count), Integer.valueOf(this.error));
        }
    }

    /**
     * Record returned by buildPing. Its text reads RetrieveAck in N sec.
     */
    public static class RetrieveAckDelayLogAlt extends TimedEvent {

        public int delaySeconds;

        public RetrieveAckDelayLogAlt(int delaySeconds) {
            this.id = 810962007;
            this.delaySeconds = delaySeconds;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VNM RetrieveAck in %d sec", Integer.valueOf(this.delaySeconds));
        }
    }

    /**
     * Record returned by buildFetch. Its text reads send in N sec, so log searches should go by
     * that text rather than by the class name.
     */
    public static class RetrieveAckDelayLog extends TimedEvent {
        public int delaySeconds;

        public RetrieveAckDelayLog(int delaySeconds) {
            this.id = 810961968;
            this.delaySeconds = delaySeconds;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VNM send in %d sec", Integer.valueOf(this.delaySeconds));
        }
    }

    /**
     * Record returned by buildSync. Its text reads Retrieve in N sec.
     */
    public static class RetrieveDelayLog extends TimedEvent {

        public int delaySeconds;

        public RetrieveDelayLog(int delaySeconds) {
            this.id = 810962009;
            this.delaySeconds = delaySeconds;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VNM Retrieve in %d sec", Integer.valueOf(this.delaySeconds));
        }
    }

    /**
     * Record returned by buildConfirm. It prints the two queue numbers as from -> to, so 1 and 2
     * give retrieve q 1 -> 2.
     */
    public static class RetrieveQueuedLog extends TimedEvent {
        public int fromQueue;
        public int toQueue;

        public RetrieveQueuedLog(int fromQueue, int toQueue) {
            this.id = 810961989;
            this.fromQueue = fromQueue;
            this.toQueue = toQueue;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VNM retrieve q %d -> %d", Integer.valueOf(this.fromQueue), Integer.valueOf(this.toQueue));
        }
    }

    /**
     * The > side of RetrySend, with no payload; RetrySendEnterLog writes the < side.
     */
    public static class RetrySendCallLog extends TimedEvent {
        public RetrySendCallLog() {
            this.id = 810959152;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN >RetrySend()");
        }
    }

    public static class RetrySendEnterLog extends TimedEvent {
        public RetrySendEnterLog() {
            this.id = 810959153;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <RetrySend()");
        }
    }

    /**
     * Same retry, count and error shape as RetryRetrieveLog, but with the RetrySend tag, no comma
     * before last err and a trailing space.
     */
    public static class RetrySendLog extends TimedEvent {
        public int lastError;
        public boolean retry;
        public int count;

        public RetrySendLog(boolean retry, int count, int lastError) {
            this.id = 810961991;
            this.retry = retry;
            this.count = count;
            this.lastError = lastError;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VNM RetrySend %b %d last err %d ", Boolean.valueOf(this.retry), Integer.valueOf(this.count), Integer.valueOf(this.lastError));
        }
    }

    /**
     * The > side of Send, with vnoteId printed in hex.
     */
    public static class SendCallLog extends TimedEvent {
        public int vnoteId;

        public SendCallLog(int vnoteId) {
            this.id = 810959181;
            this.vnoteId = vnoteId;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN >Send( %x )", Integer.valueOf(this.vnoteId));
        }
    }

    /**
     * Same layout as FwLog but tagged send. msgId and flags are both printed in hex.
     */
    public static class SendDetailLog extends TimedEvent {
        public int flags;
        public String detail;
        public int msgId;

        public SendDetailLog(int msgId, int flags, String detail) {
            this.id = 810961994;
            this.msgId = msgId;
            this.flags = flags;
            this.detail = detail;
        }

        @Override
        public void run() {
            String str = this.detail;
            DebugLog.logDebug(28, "CM+VNM send %x %x %s", Integer.valueOf(this.msgId), Integer.valueOf(this.flags), str != null ? str : "null");
        }
    }

    /**
     * The < side of Send, carrying one boolean.
     */
    public static class SendEnterLog extends TimedEvent {
        public boolean flag;

        public SendEnterLog(boolean flag) {
            this.id = 810959182;
            this.flag = flag;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <Send() %b", Boolean.valueOf(this.flag));
        }
    }

    /**
     * Record returned by buildCancel. errorCode is printed in hex, while sendId and retries are
     * decimal.
     */
    public static class SendFailLog extends TimedEvent {
        public int errorCode;
        public int retries;
        public int sendId;

        public SendFailLog(int sendId, int retries, int errorCode) {
            this.id = 810962010;
            this.sendId = sendId;
            this.retries = retries;
            this.errorCode = errorCode;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VNM send fail %d %d %x", Integer.valueOf(this.sendId), Integer.valueOf(this.retries), Integer.valueOf(this.errorCode));
        }
    }

    /**
     * Record returned by buildReset. It uses the same from -> to layout as RetrieveQueuedLog,
     * tagged send q.
     */
    public static class SendQueuedLog extends TimedEvent {
        public int fromQueue;
        public int toQueue;

        public SendQueuedLog(int fromQueue, int toQueue) {
            this.id = 810961990;
            this.fromQueue = fromQueue;
            this.toQueue = toQueue;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VNM send q %d -> %d", Integer.valueOf(this.fromQueue), Integer.valueOf(this.toQueue));
        }
    }

    public static class SetReadDirLog extends TimedEvent {
        public boolean read;
        public int vnoteId;
        public int direction;

        /**
         * Constructor order read, vnoteId, direction matches the print order. vnoteId is hex and
         * direction is decimal.
         */
        public SetReadDirLog(boolean read, int vnoteId, int direction) {
            this.id = 810959449;
            this.read = read;
            this.vnoteId = vnoteId;
            this.direction = direction;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN >SetRead( %b ), %x, dir %d", Boolean.valueOf(this.read), Integer.valueOf(this.vnoteId), Integer.valueOf(this.direction));
        }
    }

    /**
     * The < side of SetRead, with an int result in decimal.
     */
    public static class SetReadLog extends TimedEvent {
        public int result;

        public SetReadLog(int result) {
            this.id = 810959450;
            this.result = result;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <SetRead(), %d", Integer.valueOf(this.result));
        }
    }

    /**
     * The > side of SetSafe. vnoteId is printed in hex and direction in decimal.
     */
    public static class SetSafeDirLog extends TimedEvent {
        public int direction;
        public int vnoteId;

        public SetSafeDirLog(int vnoteId, int direction) {
            this.id = 810959160;
            this.vnoteId = vnoteId;
            this.direction = direction;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN >SetSafe( %x ), dir %d", Integer.valueOf(this.vnoteId), Integer.valueOf(this.direction));
        }
    }

    /**
     * The < side of SetSafe, with level in decimal.
     */
    public static class SetSafeLog extends TimedEvent {
        public int level;

        public SetSafeLog(int level) {
            this.id = 810959161;
            this.level = level;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <SetSafe() %d", Integer.valueOf(this.level));
        }
    }

    /**
     * The < side of SetSenderName, carrying an int result; the > side with the name text is
     * SetSenderNameTextLog.
     */
    public static class SetSenderNameLog extends TimedEvent {
        public int result;

        public SetSenderNameLog(int result) {
            this.id = 810959190;
            this.result = result;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <SetSenderName() %d", Integer.valueOf(this.result));
        }
    }

    /**
     * The > side of SetSenderName. A null name is printed as null.
     */
    public static class SetSenderNameTextLog extends TimedEvent {
        public String name;

        public SetSenderNameTextLog(String name) {
            this.id = 810959189;
            this.name = name;
        }

        @Override
        public void run() {
            String str = this.name;
            DebugLog.logDebug(28, "CM+VN >SetSenderName(%s) ", str != null ? str : "null");
        }
    }

    /**
     * Record with no fields that marks the start of the service in the CM+VNM log.
     */
    public static class StartServiceLog extends TimedEvent {
        public StartServiceLog() {
            this.id = 810961992;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VNM start service");
        }
    }

    /**
     * The > side of TryRetrieve, with no payload; TryRetrieveEnterLog is the < side.
     */
    public static class TryRetrieveCallLog extends TimedEvent {
        public TryRetrieveCallLog() {
            this.id = 810959425;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN >TryRetrieve()");
        }
    }

    public static class TryRetrieveEnterLog extends TimedEvent {
        public TryRetrieveEnterLog() {
            this.id = 810959426;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <TryRetrieve()");
        }
    }

    /**
     * Carries an int code and two longs, tagged CM+VNS rather than CM+VN.
     */
    public static class UiCallbackLog extends TimedEvent {
        public int code;
        public long first;
        public long second;

        public UiCallbackLog(int code, long first, long second) {
            this.id = 810959667;
            this.code = code;
            this.first = first;
            this.second = second;
        }

        @Override
        public void run() {
            // Concatenation prints the long values in decimal. For example, code 3, first 10 and
            // second 20 give CM+VNS ui cb!( 3, 10, 20 ).
            DebugLog.logDebug(28, "CM+VNS ui cb!( " + this.code + ", " + this.first + ", " + this.second + " )");
        }
    }

    /**
     * The > side of VnotesOpen, with no payload; VnotesOpenEnterLog is the < side.
     */
    public static class VnotesOpenCallLog extends TimedEvent {
        public VnotesOpenCallLog() {
            this.id = 810959169;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN >VnotesOpen()");
        }
    }

    public static class VnotesOpenEnterLog extends TimedEvent {
        public VnotesOpenEnterLog() {
            this.id = 810959170;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VN <VnotesOpen()");
        }
    }

    /**
     * Record with no fields, tagged CM+VNS like UiCallbackLog.
     */
    public static class WelcomeLog extends TimedEvent {
        public WelcomeLog() {
            this.id = 810959668;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VNS begin welc vn");
        }
    }

    /**
     * clientId is accepted but unused. fromQueue and toQueue pass through in order to
     * RetrieveQueuedLog.
     */
    @Override
    public TimedEvent buildConfirm(int clientId, int fromQueue, int toQueue) {
        return new RetrieveQueuedLog(fromQueue, toQueue);
    }

    /**
     * clientId is unused. The delay goes into a record whose text reads send in N sec.
     */
    @Override
    public TimedEvent buildFetch(int clientId, int delaySeconds) {
        return new RetrieveAckDelayLog(delaySeconds);
    }

    /**
     * clientId is unused. The result is the only record that logs through logError.
     */
    @Override
    public TimedEvent buildLookup(int clientId, int msgId, String sender) {
        return new DupNIndLog(msgId, sender);
    }

    /**
     * clientId is unused. All four remaining arguments pass through in the same order.
     */
    @Override
    public TimedEvent buildNotify(int clientId, int msgId, String name, int status, String detail) {
        return new RCnfLog(msgId, name, status, detail);
    }

    /**
     * clientId is unused. The delay goes into a record whose text reads RetrieveAck in N sec.
     */
    @Override
    public TimedEvent buildPing(int clientId, int delaySeconds) {
        return new RetrieveAckDelayLogAlt(delaySeconds);
    }

    /**
     * clientId is unused. Only ackId reaches the record.
     */
    @Override
    public TimedEvent buildQuery(int clientId, int ackId) {
        return new AckDoneLog(ackId);
    }

    /**
     * clientId is unused. msgId, ackCode and detail pass through unchanged.
     */
    @Override
    public TimedEvent buildRegister(int clientId, int msgId, int ackCode, String detail) {
        return new AckFailLog(msgId, ackCode, detail);
    }

    /**
     * clientId is unused. The queue pair goes to the send q record rather than the retrieve q one.
     */
    @Override
    public TimedEvent buildReset(int clientId, int fromQueue, int toQueue) {
        return new SendQueuedLog(fromQueue, toQueue);
    }

    /**
     * clientId is unused. This sender is printed without null substitution, unlike buildLookup's.
     */
    @Override
    public TimedEvent buildSearch(int clientId, int msgId, String sender) {
        return new NIndLog(msgId, sender);
    }

    /**
     * clientId is unused. sendId, retries and errorCode keep their order, and errorCode is later
     * printed in hex.
     */
    @Override
    public TimedEvent buildCancel(int clientId, int sendId, int retries, int errorCode) {
        return new SendFailLog(sendId, retries, errorCode);
    }

    /**
     * clientId is unused. All four remaining values pass straight into RetrieveFailLog.
     */
    @Override
    public TimedEvent buildSubmit(int clientId, int msgId, int dirId, int errorCode, String detail) {
        return new RetrieveFailLog(msgId, dirId, errorCode, detail);
    }

    /**
     * clientId is unused. The delay goes into a record whose text reads Retrieve in N sec.
     */
    @Override
    public TimedEvent buildSync(int clientId, int delaySeconds) {
        return new RetrieveDelayLog(delaySeconds);
    }

    /**
     * clientId is unused. msgId, ok, status and flags pass through in order.
     */
    @Override
    public TimedEvent buildToggle(int clientId, int msgId, boolean ok, int status, int flags) {
        return new PCnfLog(msgId, ok, status, flags);
    }

    /**
     * clientId is unused. The six remaining arguments keep their order in NIndDetailLog.
     */
    @Override // app.mms.RequestFactory
    public TimedEvent buildUpdate(int clientId, int msgId, int flags, int index, int state, String sender, String recipient) {
        return new NIndDetailLog(msgId, flags, index, state, sender, recipient);
    }
}
