/*
 * Supplies the event objects EventFactory asks for and defines this module's timed events: each
 * nested class stores an id in the inherited id field when built, and its run() only writes one
 * log line through DebugLog. The three factory overrides ignore their type argument and return a
 * send-failed, send-queued or send-later event, passing the ids or delay straight through.
 */
package app.vtr;

import app.http.transaction.EventFactory;
import app.logging.DebugLog;
import app.logging.TimedEvent;

public class CommandFactory extends EventFactory {
    @Override
    public TimedEvent createEvent(int type, int fromId, int toId) {
        return new SendFailed(fromId, toId);
    }

    @Override
    public TimedEvent createRetryEvent(int type, int fromId, int toId) {
        return new SendQueued(fromId, toId);
    }

    @Override
    public TimedEvent createTimerEvent(int type, int delaySeconds) {
        return new SendLater(delaySeconds);
    }

    /**
     * Apart from GetSmfInfo, each event class sets one constant id in its constructor, so all
     * instances of a class share an id and differ only in their fields.
     */
    public static class DeleteSubscription extends TimedEvent {
        public DeleteSubscription() {
            this.id = 810961995;
        }

        @Override
        public void run() {
            // The first argument 49 is shared by every event here except UiCallback, which passes
            // 28.
            DebugLog.logDebug(49, "CM+VTR Del subscription");
        }
    }

    public static class GetPlansInfo extends TimedEvent {
        public GetPlansInfo() {
            this.id = 810961994;
        }

        @Override
        public void run() {
            DebugLog.logDebug(49, "CM+VTR getplansinfo");
        }
    }

    public static class GetPreferences extends TimedEvent {
        public GetPreferences() {
            this.id = 810962004;
        }

        @Override
        public void run() {
            DebugLog.logDebug(49, "CM+VTR getpreferences");
        }
    }

    public static class GetSmfInfo extends TimedEvent {
        public GetSmfInfo() {
            // id taken from the object's identity hash instead of a fixed code
            this.id = super.hashCode();
        }

        @Override
        public void run() {
            // Logs through logInfo, as GetSubStatus does, while the other events use logDebug.
            DebugLog.logInfo(49, "CM+VTR getSMFInfo");
        }
    }

    public static class GetSubStatus extends TimedEvent {
        public GetSubStatus() {
            this.id = 810961992;
        }

        @Override
        public void run() {
            DebugLog.logInfo(49, "CM+VTR getsubstatus");
        }
    }

    public static class PostGreeting extends TimedEvent {
        public PostGreeting() {
            this.id = 810961996;
        }

        @Override
        public void run() {
            DebugLog.logDebug(49, "CM+VTR post greeting");
        }
    }

    public static class Retry extends TimedEvent {
        public int attempt;
        public int errorCode;
        public int operation;

        /**
         * Parameters come as attempt, operation, errorCode, so e.g. Retry(1, 5, 404) logs Retry 1,
         * op 5 err 404; swapping the last two would mislabel them.
         */
        public Retry(int attempt, int operation, int errorCode) {
            this.id = 810962003;
            this.operation = operation;
            this.attempt = attempt;
            this.errorCode = errorCode;
        }

        @Override
        public void run() {
            // The three values are passed separately to fill the %d placeholders in order, not
            // concatenated.
            DebugLog.logDebug(49, "CM+VTR Retry %d, op %d err %d", this.attempt, this.operation, this.errorCode);
        }
    }

    public static class RetryOnError extends TimedEvent {
        public int lastError;

        public RetryOnError(int lastError) {
            this.id = 810961999;
            this.lastError = lastError;
        }

        @Override
        public void run() {
            // Concatenates the error into the message, e.g. lastError -1 gives retry if last err
            // -1.
            DebugLog.logDebug(49, "CM+VTR retry if last err " + this.lastError);
        }
    }

    public static class Subscribe extends TimedEvent {
        public Subscribe() {
            this.id = 810961991;
        }

        @Override
        public void run() {
            DebugLog.logDebug(49, "CM+VTR subscribe");
        }
    }

    /**
     * Carries a callback code and two long values; unlike the other events its message uses the
     * CM+VNS tag and its first log argument is 28.
     */
    public static class UiCallback extends TimedEvent {
        public int callbackCode;
        public long firstValue;
        public long secondValue;

        public UiCallback(int callbackCode, long firstValue, long secondValue) {
            this.id = 810962009;
            this.callbackCode = callbackCode;
            this.firstValue = firstValue;
            this.secondValue = secondValue;
        }

        @Override
        public void run() {
            DebugLog.logDebug(28, "CM+VNS ui cb!( " + this.callbackCode + ", " + this.firstValue + ", " + this.secondValue + " )");
        }
    }

    /**
     * Paired with VttOpenStart: the two log >VttOpen() and <VttOpen() and have consecutive ids.
     */
    public static class VttOpenEnd extends TimedEvent {
        public VttOpenEnd() {
            this.id = 810962006;
        }

        @Override
        public void run() {
            DebugLog.logDebug(49, "CM+VTR <VttOpen()");
        }
    }

    public static class VttOpenStart extends TimedEvent {
        public VttOpenStart() {
            this.id = 810962005;
        }

        @Override
        public void run() {
            DebugLog.logDebug(49, "CM+VTR >VttOpen()");
        }
    }

    public static class SendFailed extends TimedEvent {
        public int fromId;
        public int toId;

        public SendFailed(int fromId, int toId) {
            this.id = 810962000;
            this.fromId = fromId;
            this.toId = toId;
        }

        @Override
        public void run() {
            DebugLog.logDebug(49, "CM+VTR send fail %d %d", this.fromId, this.toId);
        }
    }

    /**
     * Built by createRetryEvent; logs its ids in from -> to order.
     */
    public static class SendQueued extends TimedEvent {
        public int fromId;
        public int toId;

        public SendQueued(int fromId, int toId) {
            this.id = 810962001;
            this.fromId = fromId;
            this.toId = toId;
        }

        @Override
        public void run() {
            DebugLog.logDebug(49, "CM+VTR send q %d -> %d", this.fromId, this.toId);
        }
    }

    /**
     * Built by createTimerEvent; delaySeconds is stored as given with no range check, so zero or
     * negative values are logged as they are.
     */
    public static class SendLater extends TimedEvent {
        public int delaySeconds;

        public SendLater(int delaySeconds) {
            this.id = 810962002;
            this.delaySeconds = delaySeconds;
        }

        @Override
        public void run() {
            DebugLog.logDebug(49, "CM+VTR send in %d sec", this.delaySeconds);
        }
    }

    public static class StartService extends TimedEvent {
        public StartService() {
            this.id = 810961989;
        }

        @Override
        public void run() {
            DebugLog.logDebug(49, "CM+VTR start service");
        }
    }
}
