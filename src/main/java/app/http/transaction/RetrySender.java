/*
 * Keeps an ordered queue of REST requests for one protocol and sends them one at a time, putting a
 * failed request back at the front as pending and resending it after a retry delay, a network
 * event or a credential update. onEvent is the entry point for core events and timers; it leads to
 * retryOne, which clears the pending mark and calls sendOne, which hands the chosen request to the
 * subclass's startRequest. Retry delays come from a per-request SchemeTable built from settings,
 * flowing through startRetry and onRetryDelay into scheduleSend. initSession must run before any
 * queue state change.
 */
package app.http.transaction;

import app.config4.ConfigManager;
import app.events.EventListener;
import app.events.EventManager;
import app.http.ConnectionRetry;
import app.http.RetryPolicy;
import app.http.RetryTracker;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.vtr.CommandFactory;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.worker.AppWorker;
import com.dallenia.utils.ProvisioningStepTracker;
import netstate.NetworkMonitor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public abstract class RetrySender
    implements
    EventListener {
    protected boolean started;
    /**
     * Timer ids come from getBaseMsgId while fields initialise, before any subclass constructor
     * body runs, so a subclass must return its base id without relying on its own fields. The
     * retry timer carries the SendRequest to resend as its object argument.
     */
    protected final int retryTimerMsg = getBaseMsgId() + 1;
    /**
     * Fires 60 seconds after a credential update arrives while some 401 request has already
     * retried more than once; it then resends every 401 request.
     */
    protected final int sms401TimerMsg = getBaseMsgId() + 2;
    /**
     * Set by the first event 12 with msgCode 1 and cleared only by initSession; resume sends at
     * once only when it is set.
     */
    protected boolean netUnblocked;
    protected EventFactory eventFactory;
    protected RestService engine = null;
    protected SendQueue sendQueue = null;
    protected RestService.RequestQueue engineSession = null;
    protected HttpTransaction tracker = null;
    protected boolean paused = false;
    protected ConfigManager settings = ConfigManager.getInstance();
    protected EventManager prefs = EventManager.getInstance();

    /**
     * initSession must still run after construction, because changeState asserts unless the queue
     * phase is 1.
     */
    public RetrySender() {
        sendQueue = new SendQueue();
        eventFactory = new CommandFactory();
        tracker = new HttpTransaction();
        engine = RestService.getInstance();
        engineSession = engine.new RequestQueue();
    }

    public abstract void startRequest(SendRequest sendRequest);

    /**
     * The delay is in seconds, since scheduleSend passes it to postTimerSeconds.
     */
    private void sendAfterDelay(int dwDelay, int errorCode) {
        scheduleSend(dwDelay);
    }


    /**
     * For three config ids, taken from the low 16 bits of msgCode, copies the string stored under
     * that id into two other ids and returns true; any other id only logs the full code in hex and
     * returns false. A missing stored value is read as null, and that null is what gets written.
     */
    private boolean savePasswordForConfig(int msgCode) {
        int configId = msgCode & 0xffff;
        String sPass = null;
        if (configId == 6217) {
            // combinedAvatarAndVSSAPIs
            sPass = settings.getStringOr(6217, 0, sPass);
            settings.putString(6212, 0, sPass, false);
            settings.putString(6213, 0, sPass, false);
            DebugLog.logDebug(28, "CM+VTT saved password for combinedAvatarAndVSSAPIs");
            return true;
        } else if (configId == 6223) {
            // combinedVttAndVSSAPIs
            sPass = settings.getStringOr(6223, 0, sPass);
            settings.putString(6208, 0, sPass, false);
            settings.putString(6213, 0, sPass, false);
            DebugLog.logDebug(28, "CM+VTT saved password for combinedVttAndVSSAPIs");
            return true;
        } else if (configId == 6222) {
            // combinedVttAndAvatarAPIs
            sPass = settings.getStringOr(6222, 0, sPass);
            settings.putString(6208, 0, sPass, false);
            settings.putString(6212, 0, sPass, false);
            DebugLog.logDebug(28, "CM+VTT saved password for combinedVttAndAvatarAPIs");
            return true;
        } else {
            DebugLog.logDebug(28, "CM+VTT Did not save password for CFG 0x%X", msgCode);
        }
        return false;
    }

    protected abstract int getProtocolIndex();

    protected abstract int getBaseMsgId();

    /**
     * Resets the start and unblock flags and puts the queue in phase 1 with state 0 (startup),
     * then registers for this sender's base event id and with the engine under the protocol index.
     */
    protected void initSession(Hashtable<String, String> headers) {
        netUnblocked = false;
        started = false;
        sendQueue.setPhase(1);
        prefs.registerListener(getBaseMsgId(), this);
        engine.registerClient(this, getProtocolIndex());
        tracker.init(getProtocolIndex(), headers);
    }

    /**
     * Runs on event 13. A queue still in state 0 is started with sendNext; then the first pending
     * request is resent, and only when its last error code is 30.
     */
    protected void retryOnNetConnectivity() {
        if (started) {
            if (sendQueue.getQueueState() == 0) {
                sendNext();
            }

            SendRequest sendRequest = sendQueue.getFirstPending();

            if (sendRequest != null &&
                sendRequest.getErrorCode() == 30) {
                DebugLog.logDebug(50, "CM+VTT net-connectivity retry send");
                retryOne(sendRequest);
            }
        }
    }

    /**
     * Runs on event 12. The first pending request is resent only when NetworkMonitor reports that
     * its error code is unblocked for this protocol's type id and the event's type and code.
     */
    protected void retryOnNetUnblock(int msgType, int msgCode) {
        if (started) {
            if (sendQueue.getQueueState() == 0) {
                sendNext();
            }

            SendRequest sendRequest = sendQueue.getFirstPending();

            if (sendRequest != null &&
                (NetworkMonitor.getInstance().isUnblockedFor(
                    RequestTypes.typeIds[getProtocolIndex()],
                    sendRequest.getErrorCode(), msgType, msgCode))) {
                DebugLog.logDebug(28, "CM+VTT net-unblk retry send");
                retryOne(sendRequest);
            }
        }
    }

    public void onStateChanged(int sipReg) {
    }

    // EventListener
    @Override
    public void onEvent(int coreMsg, int arg1, Object arg2, int msgType, int msgCode) {
        switch (coreMsg) {
            default: {
                break;
            }
            case 13:
                retryOnNetConnectivity();
                break;
            case 12:
                // Only msgCode 1 marks the network as unblocked, and only the first such event
                // logs it; retryOnNetUnblock runs for every event 12.
                if (msgCode == 1 && !netUnblocked) {
                    netUnblocked = true;
                    DebugLog.logDebug(50, "CM+VTT 1st net unblk");
                }
                retryOnNetUnblock(msgType, msgCode);
                break;
            case 53:
                int iProviderIndex = getProtocolIndex();
                // For msgType 2, savePasswordForConfig is evaluated first and always runs, copying
                // the password as a side effect; the protocol's own id, its index plus 6208, is
                // checked only when that returns false. Example: protocol index 2 matches low bits
                // of 6210.
                if ((msgType == 2 &&
                    ((savePasswordForConfig(msgCode) ||
                        (msgCode & 0xffff) == iProviderIndex + 6208)))) {
                    // getPendingByOperation filters on error code, so this scans the pending
                    // requests that failed with 401 for one whose tracker has retried more than
                    // once.
                    Iterator<SendRequest> failures = sendQueue.getPendingByOperation(401).iterator();
                    SendRequest retriedRequest = null;
                    while (failures.hasNext()) {
                        SendRequest sendRequest = failures.next();
                        if (sendRequest != null && sendRequest.getTracker() != null && sendRequest.getTracker().retryCount > 1) {
                            retriedRequest = sendRequest;
                            break;
                        }
                    }
                    // When no 401 request has retried more than once, all of them are resent now;
                    // otherwise the resend waits for the 60-second sms401 timer, which replaces
                    // any timer already set.
                    if (retriedRequest == null) {
                        sendQueue.setRetryEnabled(true);
                        retryRequestsFor(401);
                    } else {
                        DebugLog.logDebug(50, "CM+VTT received SMS with PWD, starting SMS401Delay timer.");
                        prefs.removeTimers(sms401TimerMsg, null);
                        prefs.postTimerSeconds(sms401TimerMsg, 60, null, 0, 0);
                    }
                    break;
                }
                // Other events reach onRetryTimeout with the low 16 bits of msgCode: for msgType 2
                // always, and for msgType 1 only when those bits equal 0x3211.
                if (msgType == 2) {
                    onRetryTimeout(msgCode & 0xffff);
                } else if (msgType == 1) {
                    int errCode = msgCode & 0xffff;
                    if (errCode == 0x3211) onRetryTimeout(errCode);
                }
                break;
        }

        // Timer messages are matched after the switch. The retry timer resends its request only
        // while it is still queued, so a timer for a request that was removed, or taken out as the
        // current request, does nothing.
        if (coreMsg == retryTimerMsg) {
            if (sendQueue.contains(arg2)) retryOne((SendRequest) arg2);
        } else if (coreMsg == sms401TimerMsg) {
            DebugLog.logDebug(50, "CM+VTT handling SMS401Delay timer");
            sendQueue.setRetryEnabled(true);
            retryRequestsFor(401);
        }
    }

    /**
     * Maps a retry-table position to its settings id: position 0 becomes 6160, and position 47,
     * the last of the 48 values SchemeTable reads, becomes 6207.
     */
    protected int toRestCode(int httpCode) {
        return httpCode + 6160;
    }

    /**
     * Posts a RetryOnError event, then resends every pending request whose isRetryableError
     * accepts the code. getAllPending returns a new list, so sendOne removing a request from the
     * queue during the loop does not disturb the iteration.
     */
    protected void retryRequestsFor(int error) {
        TimedEvent.post(new CommandFactory.RetryOnError(error));

        for (SendRequest sendRequest : sendQueue.getAllPending()) {
            if (sendRequest != null &&
                sendRequest.isRetryableError(error)) {
                DebugLog.logDebug(50, "CM+VTR retrying op %d retrycount %d",
                    sendRequest.operation, sendRequest.getTracker() != null ?
                        sendRequest.getTracker().getRetryCount() : -1);
                retryOne(sendRequest);
            }
        }
    }

    /**
     * A null argument selects the first pending request, and the retry event, timer cancel and
     * cache clear then apply to that request.
     */
    protected void retryOne(SendRequest sendRequest) {
        SendRequest retryRequest = sendRequest;
        if (retryRequest == null) {
            retryRequest = sendQueue.getFirstPending();
        }

        if (retryRequest != null) {
            TimedEvent.post(
                new CommandFactory.Retry(sendQueue.getQueueState(), retryRequest.operation, retryRequest.getErrorCode()));
            // Cancels any scheduled retry timer for this request, so an early resend is not
            // repeated when that timer fires.
            prefs.removeTimers(retryTimerMsg, retryRequest);

            // Errors 400, 403 and 404 clear the settings cache before the resend; 401 re-enables
            // retries on the queue.
            if (retryRequest.getErrorCode() == 400 ||
                retryRequest.getErrorCode() == 403 ||
                retryRequest.getErrorCode() == 404) {

                settings.clearCache();
            }

            if (retryRequest.getErrorCode() == 401) {
                sendQueue.setRetryEnabled(true);
            }

            // This must come before sendOne: while every queued request is pending, getQueueState
            // reports 3 and sendOne sends nothing. Clearing the flag also lets getFirstNonPending
            // pick this request.
            retryRequest.pending = false;

            // the given request (possibly null) is passed on; sendOne then picks the first non-pending one
            sendOne(sendRequest);
        } else {
            DebugLog.logError(50, "RetryOne no request to retry");
        }
    }

    /**
     * Puts the in-flight request back at the front as pending and sets state 4. A delay of zero or
     * less resends at once; otherwise a timer carrying the request is set, and sendNext lets other
     * non-pending requests go meanwhile. If the failed request is the only one queued,
     * getQueueState reports 3 and nothing is sent until the timer fires.
     */
    protected void scheduleSend(int dwDelay) {
        SendRequest sendRequest = sendQueue.moveCurrentToPending();

        sendQueue.changeState(4);

        if (dwDelay <= 0) {
            DebugLog.logError(50, "ScheduleSend calling RetryOne, dwDelay = " + dwDelay);
            retryOne(sendRequest);
        } else {
            DebugLog.logDebug(50, "ScheduleSend posting retry delay of " + dwDelay);
            prefs.removeTimers(retryTimerMsg, sendRequest);
            prefs.postTimerSeconds(retryTimerMsg, dwDelay, sendRequest, 0, 0);
            sendNext();
        }
    }

    protected void sendNext() {
        sendOne(null);
    }

    /**
     * Sends at most one request. An empty queue sets state 1; states 2 and 3, or a request already
     * in flight, send nothing; when not provisioned, nothing is sent and the provisioning step is
     * marked failed. Otherwise the given request, or the first non-pending one, becomes
     * currentRequest and leaves the queue until moveCurrentToPending puts it back.
     */
    protected void sendOne(SendRequest sendRequest) {
        if (sendQueue.size() == 0) {
            DebugLog.logDebug(50, "SendOne: m_SendRequestQ is empty. pendingItem '%s'", sendRequest);
            sendQueue.changeState(1);
        } else {
            int requestQState = sendQueue.getQueueState();
            if ((requestQState == 3) || (requestQState == 2)) {
                DebugLog.logDebug(50, "SendOne: called when requestQState %s",
                    requestQState == 3 ? "kPendingRetry" : "kActive");
            } else if (sendQueue.currentRequest != null) {
                DebugLog.logError(50, "SendOne: m_CurrentReqItem not null." +
                    " m_CurrentReqItem.iOperation is currently %d requestQState %d",
                    sendQueue.currentRequest.operation, requestQState);
            } else if (!VnoteManager.isProvisioned()) {
                SendRequest firstNonPendingItem = sendQueue.getFirstNonPending();
                DebugLog.logError(50,
                    "SendOne: Not sending REST request" + (firstNonPendingItem != null ? ("(" +
                        firstNonPendingItem.operation + ")") : " ") + " when not provisioned");

                ProvisioningStepTracker provisioningStepTracker =
                    ProvisioningStepTracker.getInstance();

                provisioningStepTracker.setV2tStep(
                    ProvisioningStepTracker.V2TProvisioningStep.GET_SUBSCRIPTION_INFO,
                    false,
                    "Not handling request when MM1 not provisioned");
            } else {

                if (sendRequest == null) {
                    sendRequest = sendQueue.getFirstNonPending();
                }
                if (sendRequest != null) {
                    sendQueue.currentRequest = sendRequest;

                    sendQueue.removeElement(sendRequest);

                    startRequest(sendRequest);

                    AppWorker.wakeup();
                } else {
                    DebugLog.logError(50, "firstNonPendingItem returned null");
                }
            }
        }
    }

    /**
     * Asserts it has not already started. It sends at once only if a network unblock was already
     * seen; otherwise a later event 12 or 13 finds state 0 and starts sending.
     */
    public void resume() {
        DebugLog.assertCondition(!started);
        TimedEvent.post(new CommandFactory.StartService());
        started = true;
        if (netUnblocked) {
            sendNext();
        }
    }

    public abstract void dispatchRequest(int service, int operation, RestService.TransactionEvent transaction, int required);

    public void onRetryTimeout(int msgCode) { }

    /**
     * Only queued requests are scanned, so an operation currently in flight as currentRequest is
     * not found.
     */
    protected boolean hasRequest(int property) {
        int offset = sendQueue.size();

        for (int i = 0; i < offset; ++i) {
            SendRequest sendRequest = (SendRequest) sendQueue.elementAt(i);

            if (sendRequest.operation == property) {
                return true;
            }
        }

        return false;
    }

    protected void retrySend() {
        sendNext();
    }

    /**
     * Requests waiting to be sent, with failed ones reinserted at the front and marked pending.
     * The stored state indexes stateNames, from 0 for startup to 4 for stopped, but getQueueState
     * reports 3 instead whenever every queued request is pending.
     */
    public class SendQueue extends Vector<SendRequest> {
        private int state;
        private int phase;
        public final String[] stateNames = {"startup", "empty", "active", "pending retry", "<stopped>"};
        public SendRequest currentRequest = null;
        private boolean retryEnabled = true;

        public void setRetryEnabled(boolean flag) {
            retryEnabled = flag;
        }

        public SendRequest createRequest(int operation) {
            SendRequest sendRequest = new SendRequest();
            sendRequest.operation = operation;
            return addRequest(sendRequest);
        }

        public SendRequest addRequest(SendRequest request) {
            add(request);
            return request;
        }

        public boolean hasOperation(int operation) {
            return findOperation(operation) != null;
        }

        /**
         * Setting a phase always resets the state to 0 without posting a state-change event.
         */
        public void setPhase(int phase) {
            this.phase = phase;
            state = 0;
        }

        /**
         * Removes every request with this operation, stepping the index back after each removal so
         * the element shifted into place is checked. Example: operations [5, 5, 7] with operation
         * 5 leave [7]. A queue left empty moves to state 1.
         */
        public void removeOperation(int operation) {
            int len = size();

            for (int i = 0; i < len; ++i) {
                SendRequest sendRequest = get(i);
                if (sendRequest.operation == operation) {
                    remove(i);
                    --i;
                    --len;
                }
            }

            if (size() == 0) {
                changeState(1);
            }
        }

        /**
         * Posts an event with the old and new state only in phase 1; in any other phase it
         * asserts, but the state is still updated. State 4 also drops the in-flight request.
         */
        public void changeState(int newState) {
            if (phase == 1) {
                TimedEvent.post(eventFactory.createRetryEvent(getProtocolIndex(), state, newState));
            } else {
                DebugLog.assertCondition(false);
            }
            state = newState;

            if (newState == 4) {
                currentRequest = null;
            }
        }

        /**
         * Returns the request that was in flight, now pending at index 0, or null when there was
         * none; inserting at the front makes getFirstPending return the most recent failure.
         */
        public SendRequest moveCurrentToPending() {
            SendRequest sendRequest = currentRequest;
            if (sendRequest != null) {
                DebugLog.logDebug(50, "Setting request op %d as pending due to error %d",
                    sendRequest.operation, currentRequest.getErrorCode());
                currentRequest.pending = true;
                add(0, currentRequest);
                sendRequest = currentRequest;
                currentRequest = null;
            }
            return sendRequest;
        }

        /**
         * Passes the result to the in-flight request's scheduleRetry, then requeues that request
         * as pending; with nothing in flight it does nothing.
         */
        public void forwardResult(int errorCode, int held) {
            ConnectionRetry request = currentRequest;
            if (request != null) {
                request.scheduleRetry(errorCode, held);
                moveCurrentToPending();
            }
        }

        /**
         * Example: two queued requests that are both pending give 3 whatever the stored state; an
         * empty queue, or one with any non-pending request, gives the stored state.
         */
        public int getQueueState() {
            int cnt = size();

            boolean pendingList = cnt > 0;
            for (int i = 0; i < cnt; ++i) {
                SendRequest sendRequest = get(i);
                if (sendRequest.pending == false) {
                    pendingList = false;
                    break;
                }
            }

            if (pendingList) {
                return 3;
            } else {
                return state;
            }
        }

        public SendRequest getFirstNonPending() {
            int cnt = size();

            for (int i = 0; i < cnt; ++i) {
                SendRequest sendRequest = get(i);

                if (sendRequest.pending == false) {
                    return sendRequest;
                }
            }

            return null;
        }

        public SendRequest getFirstPending() {
            int cnt = size();

            for (int i = 0; i < cnt; ++i) {
                SendRequest sendRequest = get(i);

                if (sendRequest.pending) {
                    return sendRequest;
                }
            }

            return null;
        }


        public java.util.List<SendRequest> getAllPending() {
            return getPendingByOperation(-1);
        }

        /**
         * Matches each pending request's last error code, not its operation; op -1 returns every
         * pending request, in queue order, in a new list.
         */
        public java.util.List<SendRequest> getPendingByOperation(int op) {
            java.util.List<SendRequest> rc = new ArrayList<>();
            Enumeration<SendRequest> e = elements();

            while (e.hasMoreElements()) {
                SendRequest sendRequest = e.nextElement();
                if (sendRequest.pending && (sendRequest.getErrorCode() == op || op == -1))
                    rc.add(sendRequest);
            }

            return rc;
        }

        public SendRequest findOperation(int operation) {
            Enumeration<SendRequest> e = elements();

            while (e.hasMoreElements()) {
                SendRequest sendRequest = e.nextElement();

                if (sendRequest.operation == operation) {
                    return sendRequest;
                }
            }

            return null;
        }

        public boolean isRetryEnabled() {
            return retryEnabled;
        }
    }

    /**
     * The enclosing class reads and writes the private pending flag directly; it is set by
     * moveCurrentToPending and cleared by retryOne.
     */
    public class SendRequest extends RequestRetry {
        public int operation;
        private boolean pending = false;

        public SendRequest() {
        }
    }

    /**
     * getLastError falls back to backoffKey when no error is recorded; the assertion requires that
     * at most one of the two is non-zero.
     */
    protected class BackoffScheme extends RetryTracker {
        private int backoffKey;

        protected BackoffScheme() {
            super(0, null, false, 0);
        }

        @Override
        public int getLastError() {
            DebugLog.assertCondition(this.lastError == 0 ||
                (backoffKey == 0));

            return this.lastError != 0 ? this.lastError : backoffKey;
        }
    }

    /**
     * Builds 8 schemes of 6 values each from settings, with each value falling back to retryTable
     * at the same position.
     */
    protected class SchemeTable extends RetryPolicy {

        public SchemeTable() {
            schemes = new RetryTracker.SchemeTable[8];

            for (int i = 0; i < 8; ++i) {
                int schemeTable[] = new int[6];

                // Values are filled in pairs: scheme i, pair j reads positions i*6+2j and the next
                // one. Example: scheme 2, pair 1 reads positions 14 and 15, which are settings ids
                // 6174 and 6175.
                int offset = i * 6;

                for (int j = 0; j < 3; ++j) {
                    int size = j * 2;
                    int pos = offset + size;

                    schemeTable[size] =
                        settings.getInt(toRestCode(pos), 0,
                            retryTable[pos]);
                    schemeTable[(size + 1)] =
                        settings.getInt(toRestCode(pos + 1), 0, retryTable[
                            (pos + 1)]);
                }

                schemes[i] = new RetryTracker.SchemeTable(schemeTable);
            }
        }

        @Override
        protected RetryTracker selectRetryScheme(int errorCode) {
            if ((schemes == null) || (schemes.length < 7)) {
                return null;
            }
            RetryTracker result = super.selectRetryScheme(errorCode);
            if (result != null) {
                return result;
            }
            switch (errorCode) {
                default:
                    DebugLog.assertCondition(false);
                    break;
                case 1205:
                    result = new RetryTracker(errorCode, schemes[6], false, 6);
                    break;
                case 1203:
                    result = new RetryTracker(errorCode, schemes[0], false, 0);
            }

            return result;
        }

        /**
         * Keeps the running tracker when its status is not -1 and either the error classes match
         * or its status is not 0, unless it is a BackoffScheme whose backoffKey differs from
         * deferMs. Raw codes are compared instead when both errors classify as 0. A kept tracker
         * that is not a BackoffScheme, or has key 0, also records the new error. Otherwise a
         * non-zero code selects a fresh scheme and 0 gives null.
         */
        public RetryTracker selectScheme(RetryTracker scheduled, int retryScheme, int deferMs, int scheduleType) {
            // retryScheme and deferMs may not both be non-zero.
            DebugLog.assertCondition((retryScheme == 0) ||
                (deferMs == 0));

            int existingClass = scheduled != null ? classifyError(scheduled.lastError) : 0;
            int candidateClass = classifyError(retryScheme);

            if ((existingClass == 0) && (candidateClass == 0)) {
                existingClass = (scheduled != null ? scheduled.lastError : 0);
                candidateClass = retryScheme;
            }

            if ((scheduled != null) &&
                (scheduled.getRetryStatus() != -1) &&
                ((existingClass == candidateClass) ||
                (scheduled.getRetryStatus() != 0))) {

                if ((!(scheduled instanceof BackoffScheme)) ||
                    (((BackoffScheme) scheduled).backoffKey == deferMs)) {
                    if ((!(scheduled instanceof BackoffScheme)) ||
                        (((BackoffScheme) scheduled).backoffKey == 0)) {
                        scheduled.setLastError(retryScheme);
                        return scheduled;
                    }

                    return scheduled;
                }

            }

            if (retryScheme != 0) {
                return selectRetryScheme(retryScheme);
            }
            return null;
        }
    }

    /**
     * Each request gets its own SchemeTable, so creating a request reads all 48 retry values from
     * settings.
     */
    public class RequestRetry extends ConnectionRetry {
        public RequestRetry() {
            this.policy = new SchemeTable();
        }

        /**
         * suppressReason must be 0; it is stored as errorCode and also passed to selectScheme.
         * When a tracker is chosen, an event with its retry count is posted before doNext runs
         * with this request; without a tracker only an error is logged.
         */
        public void startRetry(int retryScheme, int deferMs, int suppressReason) {
            DebugLog.assertCondition(suppressReason == 0);
            this.errorCode = suppressReason;
            this.tracker = ((SchemeTable) this.policy).selectScheme(this.tracker, retryScheme, deferMs, suppressReason);
            if (this.tracker != null) {
                TimedEvent.post(eventFactory.createEvent(getProtocolIndex(), retryScheme, this.tracker.getRetryCount()));
                this.tracker.doNext(this);

            } else {
                DebugLog.logError(50, "Retry scheme is null");
            }
        }

        @Override
        public void onRetryDelay(int dwDelay) {
            if (dwDelay < 0) {
                DebugLog.logError(50, "CM_RestVttTracker.Retry: dwDelay = " + dwDelay + " setting dwDelay to 180");
                sendAfterDelay(180, this.errorCode);
            } else {
                TimedEvent.post(eventFactory.createTimerEvent(getProtocolIndex(), dwDelay));
                sendAfterDelay(dwDelay, this.errorCode);
            }
        }
    }
}
