package mms;

import app.http.PhoneNumberHelper;
import app.http.transaction.RestService;
import app.http.transaction.RetrySender;
import app.logging.DebugLog;

/**
 * The REST resync client (client type 6, "R"): posts the resync request that
 * WorkMessageHandler builds ({"objectIdList": [...]}) and reports the HTTP result to the UI as
 * event 169 (param1 the status, param2 1 when the toast is to be shown).
 */
public class DmStore extends RetrySender {

    private static final int OP_RESYNC = 1;

    protected class ResyncRequest extends RetrySender.SendRequest {
        protected String payload;
        protected boolean showToast;
    }

    public DmStore() {
        super();
        initSession(null);
    }

    @Override
    protected int getProtocolIndex() {
        return 6;
    }

    @Override
    protected int getBaseMsgId() {
        return 3997696;
    }

    /**
     * Queues the resync request; it goes out once the queue is released.
     */
    public void updateOption(String payload, boolean showToast) {
        ResyncRequest request = new ResyncRequest();
        request.operation = OP_RESYNC;
        request.payload = payload;
        request.showToast = showToast;
        sendQueue.add(request);
        retrySend();
    }

    /**
     * Lets the queued requests go out (the service has started).
     */
    public void release() {
        if (!started) {
            resume();
        }
    }

    @Override
    public void startRequest(RetrySender.SendRequest request) {
        ResyncRequest resync = (ResyncRequest) request;
        String mdn = PhoneNumberHelper.getInstance().getNationalNumber(settings.getStringOr(0, 0, ""));
        sendQueue.changeState(2);
        DebugLog.logDebug(50, "Resync: posting " + resync.payload);
        engine.queuePostData(getProtocolIndex(), OP_RESYNC, mdn + "/resync/", resync,
                resync.payload.getBytes());
    }

    @Override
    public void dispatchRequest(int msgId, int operation, RestService.TransactionEvent transaction,
            int status) {
        if (msgId == 3801095 && status == 1) {
            return;
        }
        boolean showToast = transaction.transactionId instanceof ResyncRequest
                && ((ResyncRequest) transaction.transactionId).showToast;
        int result = msgId == 3801094 ? 200 : status;
        DebugLog.logDebug(50, "Resync: result " + result);
        VoicemailService.getInstance().sendUiEventWithData(169, result, showToast ? 1L : 0L, null, true);
        sendQueue.changeState(4);
        sendNext();
    }
}
