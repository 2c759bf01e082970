/*
 * Turns the abstract build calls inherited from RequestFactory into DMM-specific TimedEvent
 * objects whose only behaviour is writing one formatted line to DebugLog. Each build method
 * creates a new event from its arguments and returns it. Some arguments land in fields with
 * different names. No state is shared between events or between calls. Every nested event class
 * keeps its inputs in public fields, writes its own constant into the inherited id in the
 * constructor, and in run() formats those fields after a "CM+DMM<qid>" prefix, passing 26 as the
 * first DebugLog argument.
 */
package app.dmm;

import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.mms.RequestFactory;

// Builds the DMM client's log events; each event carries its event id and logs its fields when run.
public class DmmMessageFactory extends RequestFactory {

    /**
     * The code argument is stored in AckDone's flags field and printed in decimal, so
     * buildQuery(4, 9) logs "CM+DMM4 ack-done( 9 )".
     */
    @Override public TimedEvent buildQuery(int qid, int code) {
        return new AckDone(qid, code);
    }

    /**
     * All seven arguments pass straight through in the same order, and the resulting event logs at
     * info level rather than debug.
     */
    @Override public TimedEvent buildUpdate(int qid, int flags, int queue, int mask, int offset, String status, String data) {
        return new NIndication(qid, flags, queue, mask, offset, status, data);
    }

    /**
     * The returned event logs at error level and prints a null label as upper-case "NULL", unlike
     * the lower-case "null" used by the other events.
     */
    @Override public TimedEvent buildLookup(int qid, int flags, String label) {
       return new DupNIndication(qid, flags, label);
    }

    /**
     * Arguments shift into differently named fields: q1 becomes handle, q2 becomes flags, params
     * becomes AckFail.q1. For example, buildRegister(1, 2, 3, null) logs "CM+DMM1 Ack fail 2 3
     * null".
     */
    @Override public TimedEvent buildRegister(int q1, int q2, int params, String status) {
        return new AckFail(q1, q2, params, status);
    }

    /**
     * Mapping is q1 to handle, q2 to flags, qq2 to q and flags to code, so the flags argument is
     * printed in the code position.
     */
    @Override public TimedEvent buildSubmit(int q1, int q2, int qq2, int flags, String status) {
        return new RetrieveFail(q1, q2, qq2, flags, status);
    }

    /**
     * The flags argument ends up in SendFail.dir and prints in hex, so buildCancel(1, 2, 3, 16)
     * logs "CM+DMM1 send fail 2 3 10".
     */
    @Override public TimedEvent buildCancel(int q1, int q2, int q3, int flags) {
        return new SendFail(q1, q2, q3, flags);
    }

    /**
     * The label reaches the format call without the null substitution the other string-carrying
     * events apply.
     */
    @Override public TimedEvent buildSearch(int qid, int flags, String label) {
        return new NIndication2(qid, flags, label);
    }

    /**
     * reason is stored as q and printed in decimal, while offset is stored as code and printed in
     * hex.
     */
    @Override public TimedEvent buildToggle(int qid, int flags, boolean active, int reason, int offset) {
        return new PConfirm(qid, flags, active, reason, offset);
    }

    /**
     * status is stored as label and query as qq, and each is replaced by "null" when absent.
     * reason is stored as code.
     */
    @Override public TimedEvent buildNotify(int qid, int flags, String status, int reason, String query) {
        return new RConfirm(qid, flags, status, reason, query);
    }

    /**
     * flags becomes the queue field and status the code field, so buildConfirm(5, 1, 2) logs
     * "CM+DMM5 retrieve q 1 -> 2".
     */
    @Override public TimedEvent buildConfirm(int qid, int flags, int status) {
        return new RetrieveQueue(qid, flags, status);
    }

    /**
     * q1 becomes handle, q2 becomes queue and flags becomes code, so the line reads "send q <q2>
     * -> <flags>".
     */
    @Override public TimedEvent buildReset(int q1, int q2, int flags) {
        return new SendQueue(q1, q2, flags);
    }

    @Override public TimedEvent buildFetch(int qid, int param) {
        return new RetrieveAck(qid, param);
    }

    /**
     * The feature value is stored as param and printed as a number of seconds ("Retrieve in %d
     * sec").
     */
    @Override public TimedEvent buildSync(int qid, int feature) {
        return new RetrieveIn(qid, feature);
    }

    /**
     * polls is printed as a number of seconds ("send in %d sec").
     */
    @Override public TimedEvent buildPing(int qid, int polls) {
        return new SendIn(qid, polls);
    }

    /**
     * No build method in this class returns this event; it is only obtained through its
     * constructor.
     */
    public static class Retrieve extends TimedEvent {
        public int qid;
        public String label;

        public Retrieve(int qid, String label) {
            // Every constructor in this file writes a different constant into the inherited id
            // field, so a new event class should pick a constant not already used here.
            this.id = 0x30444338;
            this.qid = qid;
            this.label = label;
        }

        @Override public void run() {
            DebugLog.logDebug(26, "CM+DMM%d retrieve %s", qid, label != null ? label : "null");
        }
    }

    public static class AckRetrieve extends TimedEvent {
        public int qid;
        public String label;

        public AckRetrieve(int qid, String label) {
            this.id = 0x30444337;
            this.qid = qid;
            this.label = label;
        }

        @Override public void run() {
            DebugLog.logInfo(26, "CM+DMM%d ack retrieve %s", qid, label != null ? label : "null");
        }
    }

    public static class Send extends TimedEvent {
        public int qid;
        public int code;

        public Send(int qid, int code) {
            this.id = 0x30444336;
            this.qid = qid;
            this.code = code;
        }

        @Override public void run() {
            // code is formatted with %x, so a code of 255 appears as "ff" in the log line.
            DebugLog.logDebug(26, "CM+DMM%d send %x", qid, code);
        }
    }

    public static class AckDone extends TimedEvent {
        public int qid;
        public int flags;

        public AckDone(int qid, int flags) {
            this.id = 0x30444445;
            this.qid = qid;
            this.flags = flags;
        }

        @Override public void run() {
            // Both fields print in decimal inside the parentheses, and there is no string field,
            // so no null handling is needed.
            DebugLog.logDebug(26, "CM+DMM%d ack-done( %d )", qid, flags);
        }
    }

    public static class RConfirm extends TimedEvent {
        public int qid;
        public int flags;
        public String label;
        public int code;
        public String qq;

        public RConfirm(int qid, int flags, String label, int code, String qq) {
            this.id = 0x30444444;
            this.qid = qid;
            this.flags = flags;
            this.label = label;
            this.code = code;
            this.qq = qq;
        }

        @Override public void run() {
            // Both string fields get their own null check because either can be absent
            // independently.
            DebugLog.logDebug(26, "CM+DMM%d r-cnf( %d, %s ) %d %s", qid, flags, (label != null ? label : "null"),
                    code, (qq != null ? qq : "null"));
        }
    }

    public static class PConfirm extends TimedEvent {
        public int qid;
        public int flags;
        public boolean active;
        public int q;
        public int code;

        public PConfirm(int qid, int flags, boolean active, int q, int code) {
            this.id = 0x30444339;
            this.qid = qid;
            this.flags = flags;
            this.active = active;
            this.q = q;
            this.code = code;
        }

        @Override public void run() {
            // active prints as true or false through %b, and code prints in hex, so PConfirm(1, 0,
            // true, 3, 26) logs "CM+DMM1 p-cnf( 0, true ) 3 1a".
            DebugLog.logDebug(26, "CM+DMM%d p-cnf( %d, %b ) %d %x", qid, flags, active, q, code);
        }
    }

    public static class NIndication extends TimedEvent {
        public int qid;
        public int flags;
        public int queue;
        public int mask;
        public int offset;
        public String status;
        public String data;

        public NIndication(int qid, int flags, int queue, int mask, int offset, String status, String data) {
            this.id = 0x30444443;
            this.qid = qid;
            this.flags = flags;
            this.queue = queue;
            this.mask = mask;
            this.offset = offset;
            this.status = status;
            this.data = data;
        }

        @Override public void run() {
            // queue and offset print in hex while flags and mask print in decimal; for example
            // queue 16 and offset 32 appear as "10" and "20".
            DebugLog.logInfo(26, "CM+DMM%d n-ind %d %x %d %x %s %s", qid, flags, queue, mask, offset,
                    (status != null ? status : "null"),
                    (data != null ? data : "null"));
        }
    }

    public static class DupNIndication extends TimedEvent {
        public int qid;
        public int flags;
        public String label;

        public DupNIndication(int qid, int flags, String label) {
            this.id = 0x30444442;
            this.qid = qid;
            this.flags = flags;
            this.label = label;
        }

        @Override public void run() {
            // Unlike the other events, this one is written at error level.
            DebugLog.logError(26, "CM+DMM%d dup %d n-ind %s", qid, flags, (label != null ? label : "NULL" ));
        }
    }

    public static class NIndication2 extends TimedEvent {
        public int qid;
        public int flags;
        public String label;

        public NIndication2(int qid, int flags, String label) {
            this.id = 0x30444441;
            this.qid = qid;
            this.flags = flags;
            this.label = label;
        }

        @Override public void run() {
            // label is passed directly, without the null guard used elsewhere.
            DebugLog.logDebug(26, "CM+DMM%d n-ind( %d, %s )", qid, flags, label);
        }
    }


    public static class StartService extends TimedEvent {
        public int qid;

        public StartService(int qid) {
            this.id = 0x30444335;
            this.qid = qid;
        }

        @Override public void run() {
            // Only the qid is logged, so this is the shortest line this class produces.
            DebugLog.logDebug(26, "CM+DMM%d start service", qid);
        }
    }


    public static class RetryIfLastError extends TimedEvent {
        public int qid;
        public int err;

        public RetryIfLastError(int qid, int err) {
            this.id = 0x30444447;
            this.qid = qid;
            this.err = err;
        }

        @Override public void run() {
            // err is printed in decimal after the words "last err".
            DebugLog.logDebug(26, "CM+DMM%d retry if last err %d", qid, err);
        }
    }

    public static class RetrieveFail extends TimedEvent {
        /**
         * handle holds the constructor's qid parameter. From here down, the classes name that
         * field handle instead of qid.
         */
        public int handle;
        public int flags;
        public int q;
        public int code;
        public String status;

        public RetrieveFail(int qid, int flags, int q, int code, String status) {
            id = 0x3044444B;
            this.handle = qid;
            this.flags = flags;
            this.q = q;
            this.code = code;
            this.status = status;
        }

        @Override public void run() {
            // status is replaced by "null" when absent, and the remaining values print in decimal
            // in the order flags, q, code.
            DebugLog.logDebug(26, "CM+DMM%d retrieve fail (%d, %d) %d %s", handle, flags, q, code, status != null ? status : "null");
        }
    }

    public static class AckFail extends TimedEvent {
        public int handle;
        public int flags;
        public int q1;
        public String status;

        public AckFail(int qid, int flags, int q1, String status) {
            id = 0x30444449;
            this.handle = qid;
            this.flags = flags;
            this.q1 = q1;
            this.status = status;
        }

        @Override public void run() {
            // flags and q1 print in decimal before the status text.
            DebugLog.logDebug(26, "CM+DMM%d Ack fail %d %d %s", handle, flags, q1, status != null ? status : "null");
        }
    }

    public static class SendFail extends TimedEvent {
        public int handle;
        public int queue;
        public int code;
        public int dir;

        public SendFail(int qid, int queue, int code, int dir) {
            id = 0x3044444D;
            this.handle = qid;
            this.queue = queue;
            this.code = code;
            this.dir = dir;
        }

        @Override public void run() {
            // Only dir prints in hex, and queue and code stay decimal.
            DebugLog.logDebug(26, "CM+DMM%d send fail %d %d %x", handle, queue, code, dir);
        }
    }

    public static class RetrieveIn extends TimedEvent {
        public int handle;
        public int param;

        public RetrieveIn(int qid, int param) {
            id = 0x3044444C;
            this.handle = qid;
            this.param = param;
        }

        @Override public void run() {
            // param is presented in the log as seconds.
            DebugLog.logDebug(26, "CM+DMM%d Retrieve in %d sec", handle, param);
        }
    }

    public static class SendIn extends TimedEvent {
        public int handle;
        public int polls;

        public SendIn(int qid, int polls) {
            id = 0x3044444E;
            this.handle = qid;
            this.polls = polls;
        }

        @Override public void run() {
            DebugLog.logDebug(26, "CM+DMM%d send in %d sec", handle, polls);
        }
    }

    public static class RetryRetrieve extends TimedEvent {
        public int handle;
        /**
         * always prints as true or false through %b, and params is the value shown after "err".
         */
        public boolean always;
        public int q;
        public int params;

        public RetryRetrieve(int qid, boolean always, int q, int params) {
            id = 0x30444450;
            this.handle = qid;
            this.always = always;
            this.q = q;
            this.params = params;
        }

        @Override public void run() {
            // For example, RetryRetrieve(2, false, 1, 7) logs "CM+DMM2 RetryRetrieve false 1, err
            // 7".
            DebugLog.logDebug(26, "CM+DMM%d RetryRetrieve %b %d, err %d", handle, always, q, params);
        }
    }

    public static class RetrieveAck extends TimedEvent {
        public int handle;
        public int param;

        public RetrieveAck(int qid, int param) {
            id = 0x3044444A;
            this.handle = qid;
            this.param = param;
        }

        @Override public void run() {
            // param is logged as a number of seconds, so buildFetch(3, 30) logs "CM+DMM3
            // RetrieveAck in 30 sec".
            DebugLog.logDebug(26, "CM+DMM%d RetrieveAck in %d sec", handle, param);
        }
    }

    public static class SendQueue extends TimedEvent {
        public int handle;
        public int queue;
        public int code;

        public SendQueue(int qid, int queue, int code) {
            id = 0x30444333;
            this.handle = qid;
            this.queue = queue;
            this.code = code;
        }

        @Override public void run() {
            // Reads as a move from queue to code, so SendQueue(3, 1, 2) logs "CM+DMM3 send q 1 ->
            // 2".
            DebugLog.logDebug(26, "CM+DMM%d send q %d -> %d", handle, queue, code);
        }
    }

    public static class RetrieveQueue extends TimedEvent {
        public int handle;
        public int queue;
        public int code;

        public RetrieveQueue(int qid, int queue, int code) {
            id = 0x30444332;
            this.handle = qid;
            this.queue = queue;
            this.code = code;
        }

        @Override public void run() {
            // Same layout as SendQueue with "retrieve" in place of "send", so the two can be told
            // apart in the log only by that word and their ids.
            DebugLog.logDebug(26, "CM+DMM%d retrieve q %d -> %d", handle, queue, code);
        }
    }
}
