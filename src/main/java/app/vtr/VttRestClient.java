/*
 * Builds, queues and dispatches the vtt REST requests, and routes their replies into VttService.
 * The queue methods add one request per operation number and skip it if one with that number is
 * already queued, then call retrySend. startRequest later takes the request, applies the HTTP 409
 * and 401 gates, and calls a builder. The builder forms the resource path from the mdn and
 * settings and hands it to engine under the same operation number. dispatchRequest gets the
 * outcome, checks the mdn for subscription operations, and passes successes to handleResponse. On
 * failure it sets the 409 block, disables retries on 401, or retries the current request.
 */
package app.vtr;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.config4.ConfigManager;
import app.http.PhoneNumberHelper;
import app.http.StringUtil;
import app.http.transaction.RequestTypes;
import app.http.transaction.RestService;
import app.http.transaction.RetrySender;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.telephony.CounterHolder;
import app.telephony.RandomAccessFileHolder;
import com.lanrerex.app.receiver.SM_FrequencyReceiver;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.CM_App;
import com.dallenia.utils.ProvisioningStepTracker;
import metrics.VvmAnalytics;

public class VttRestClient extends RetrySender{
    /**
     * Static and starting at 0. When positive, setRegistrationId sends a generated id built from
     * it and increments it. At 0 or below, the stored registration id is used.
     */
    static int registrationCounter;

    /**
     * Assigned in init. Almost every builder and handleResponse dereference it, so init has to run
     * before any request is started.
     */
    protected VttService vttStore;
    /**
     * Refreshed by every builder just before its request goes to the engine. For operations 2, 3
     * and 4, dispatchRequest compares it with the current number to drop replies for a number that
     * has since changed, and sets it to null when they differ.
     */
    protected String mdn = null;
    /**
     * Captured in startRequest before each send. On a 401, retries are disabled only if this is
     * null or still equals the saved subscriber. A 401 for a request sent under a different
     * subscriber therefore does not stop the queue.
     */
    protected String lastSubscriberKey = null;
    /**
     * When true and the unsubscribe plan code (setting 13936) is 25, queueUnsubscribe runs the
     * delayed opt-out sequence instead of queuing operation 4.
     */
    private boolean delayedOptOutPending = false;

    /**
     * Carries per-request arguments beyond the operation number. startRequest casts to this type
     * for operations 13, 14, 16, 17, 19 and 20, so those requests must be queued as RequestData,
     * as the queue methods here do.
     */
    protected class RequestData extends RetrySender.SendRequest {
        protected boolean consent;
        protected String event;
        protected String source;
        protected int planCode;
        protected boolean optIn;
        protected String subscriberInfo;
        protected String rateData;

        /**
         * event and source start as null, so an ad opt-in request queued without them puts the
         * text "null" into its query. rateData and subscriberInfo start empty, and optIn starts
         * true.
         */
        protected RequestData() {
            super();
            consent = false;
            event = null;
            source = null;
            planCode = 0;
            optIn = true;
            subscriberInfo = "";
            rateData = "";
        }
    }

    /**
     * The session is opened before the VttService instance is fetched. Both must be in place
     * before the first request is started.
     */
    public void init() {
        super.initSession(null);
        vttStore = VttService.getInstance();
    }

    @Override
    protected int getProtocolIndex() {
        // Every engine call in this class passes this index.
        return 0;
    }

    @Override
    protected int getBaseMsgId() {
        return 3866624;
    }

    @Override
    public void startRequest(RetrySender.SendRequest request) {
        int opType = request.operation;
        boolean isRegistrationID = false;
        if (opType == 19) {
            isRegistrationID = true;
        }

        // Operation 19 is exempt from the 409 block. For any other operation the whole queue is
        // cleared and currentRequest nulled without calling sendNext, so nothing further is sent
        // from here.
        if (SM_FrequencyReceiver.isHttp409Blocked(VnoteManager.getAppContext()) && !isRegistrationID) {
            DebugLog.logError(49, "SMF: Device has received an HTTP 409. " + "Vtt APIs are not allowed.");
            sendQueue.clear();
            sendQueue.currentRequest = null;
            return;
        }

        // Only the subscription status request may be sent while unauthorized
        if (opType != 2 && !isRegistrationID
            && sendQueue.isRetryEnabled() == false) {
            DebugLog.logDebug(49,
                    "CM_VttRestClient->send_operation(): "
                    + "Queued the Send Request as the request is returned with 401 error");
            // The request is answered with a 401 result, then completed and the next one started.
            // Queued requests therefore drain one by one instead of waiting while unauthorized.
            sendQueue.forwardResult(401, 0);
            sendQueue.changeState(4);
            sendNext();
            return;
        }

        opType = request.operation;
        // Recorded before sending so that dispatchRequest can tell whether a later 401 belongs to
        // the subscriber that is still saved.
        lastSubscriberKey = getSavedSubscriber();
        // Builders that decide not to send set state 4 and call sendNext themselves. Otherwise the
        // queue would remain in this state with nothing on the wire.
        sendQueue.changeState(2);

        switch (opType) {
            case 1:
                getVmsInfo();
                break;
            case 2:
                getSubscription();
                break;
            case 3:
                sendSubscription();
                break;
            case 4:
                unsubscribe();
                break;
            case 5:
                // The greeting file name and audio type are read from settings 14082 and 13904 at
                // send time, not from the request object.
                postGreeting(settings.getString(14082, 0),
                             settings.getInt(13904, 0, 0));
                break;
            case 6:
                getMiniService();
                break;
            case 10:
                getPlans();
                break;
            case 11:
                getPreferences();
                break;
            case 12:
                sendPreferences();
                break;
            case 13:
                postConsent((RequestData)request);
                break;
            case 20:
                postRateUs((RequestData)request);
                break;
            case 16:
                optInOut((RequestData)request);
                break;
            case 14:
                getAdOptInStatus((RequestData)request);
                break;
            case 17:
                sendSubscriberInfo((RequestData)request);
                break;
            case 19:
                setRegistrationId((RequestData)request);
                break;
            case 18:
                getSmfInfo();
                break;
            default:
                DebugLog.logError(49, "unknown vtt rest client operation: %d", opType);
                break;
        }
    }

    protected void getVmsInfo() {
        // Every builder re-reads the number here, so mdn always holds the number used by the
        // latest request sent.
        mdn = new String(getMdn());
        DebugLog.logDebug(49, "get vms info for mdn=" + mdn);

        // The request is only sent while activationInfo is blank. Once the store holds a value,
        // nothing is queued here.
        if (!StringUtil.isBlank(vttStore.activationInfo)) {
            sendQueue.changeState(4);
            sendNext();
            return;
        }

        // For mdn "2125550100" the resource is "2125550100/vms/". The reply comes back as
        // operation 1 and goes to onXmlReceived.
        String resource = mdn + "/vms/";
        DebugLog.logDebug(49, "get vms info resource=" + resource);
        engine.queueGet(getProtocolIndex(), 1, resource, null);
    }

    /**
     * Sends GET "<mdn>/plans/" as operation 10. handleResponse passes the reply to onXmlReceived
     * with operation 10.
     */
    protected void getPlans() {
        mdn = new String(getMdn());
        DebugLog.logDebug(49, "get plans list for mdn=" + mdn);

        String resource = mdn + "/plans/";
        DebugLog.logDebug(49, "get plans info resource=" + resource);
        engine.queueGet(getProtocolIndex(), 10, resource, null);
    }

    /**
     * Sends GET "<mdn>/preferences/" as operation 11. Its reply is parsed through onXmlReceived
     * like the plans reply.
     */
    protected void getPreferences() {
        mdn = new String(getMdn());
        DebugLog.logDebug(49, "internal get preferences for mdn=" + mdn);

        String resource = mdn + "/preferences/";
        DebugLog.logDebug(49, "get preferences resource=" + resource);
        engine.queueGet(getProtocolIndex(), 11, resource, null);
    }

    /**
     * Unlike the other GETs, the resource is the fixed text "getSMFInfo" with no mdn.
     * dispatchRequest does not compare mdn for operation 18.
     */
    protected void getSmfInfo() {
        mdn = new String(getMdn());
        DebugLog.logDebug(49, "getSMFInfo status for mdn=" + mdn);
        engine.queueGet(getProtocolIndex(), 18, "getSMFInfo", null);
    }

    /**
     * The lang query uses the device language directly, not getLanguage. The provisioning step is
     * marked not done here and completed by dispatchRequest on a success reply.
     */
    protected void getSubscription() {
        mdn = new String(getMdn());
        String lang = CM_App.getDeviceLanguage();

        DebugLog.logDebug(49, "get subscription status for mdn=" + mdn);

        String resource = mdn + "/subscription" + "?lang=" + lang;
        DebugLog.logDebug(49, "Get  subscription resource=" + resource);

        ProvisioningStepTracker.getInstance().setV2tStep(
                ProvisioningStepTracker.V2TProvisioningStep.GET_SUBSCRIPTION_INFO,
                false, "Sending request");
        engine.queueGet(getProtocolIndex(), 2,
                        resource, null);
    }

    /**
     * The plan code comes from setting 13936, defaulting to 0. For plan 25 the POST to
     * "<mdn>/unsubscribe/" carries the body "planCode=25".
     */
    protected void unsubscribe() {
        mdn = new String(getMdn());
        DebugLog.logDebug(49, "unsub for mdn=" + mdn);

        int planCode = settings.getInt(13936, 0, 0);
        String resource = mdn + "/unsubscribe/";
        String body = "planCode=" + planCode;

        DebugLog.logDebug(49, "Delete  subscription resource=" + resource);
        DebugLog.logDebug(49, "Delete  subscription body=" + body);
        engine.queuePostData(getProtocolIndex(), 4,
                        resource, null, body.getBytes());
    }

    protected void getMiniService() {
        mdn = new String(getMdn());
        DebugLog.logDebug(49, "get mini svc for mdn=" + mdn);

        // The service code comes from setting 17. The resource does not include the mdn.
        String svCode = settings.getStringOr(17, 0, null);
        String resource = "service" + "/" + svCode + "/";
        DebugLog.logDebug(49, "Get mini service resource=" + resource);
        engine.queueGet(getProtocolIndex(), 6,
                        resource, null);
    }

    /**
     * Needs a pinsight id in setting 14386. When it is unset (default "unknown", compared ignoring
     * case), the request is completed without sending.
     */
    protected void getAdOptInStatus(RequestData request) {
        mdn = new String(getMdn());
        DebugLog.logDebug(49, "event name = " + request.event);
        String adSupport = getAdSupportFlag();
        int retryCount = ConfigManager.getInstance().getInt(14339, 0, 0);
        String pinSightId = settings.getStringOr(14386, 0, "unknown");
        if (pinSightId.equalsIgnoreCase("unknown")) {
            DebugLog.logInfo(49, "Unknown Pinsight ID");
            sendQueue.changeState(4);
            sendNext();
            return;
        }
        DebugLog.logDebug(6, "PinSightID: In VttRestClient. Sending ID to Server...");
        DebugLog.logDebug(49, "PinSight ID =" + pinSightId);
        String resource;

        // The ad_support parameter is added only on the branch where the flag from
        // getAdSupportFlag is "1". Otherwise the query goes straight from plan_code to
        // pinsight_id.
        if (adSupport == "1") {
            resource = "adoptin/pmstatus" + "?event=" + request.event + "&source=" + request.source
                       + "&plan_code=" + request.planCode + "&ad_support=" + adSupport + "&pinsight_id="
                       + pinSightId;
        } else {
            resource = "adoptin/pmstatus" + "?event=" + request.event + "&source=" + request.source
                       + "&plan_code=" + request.planCode + "&pinsight_id=" + pinSightId;
        }
        // Only a retry count of 1 to 5 from ConfigManager key 14339 is appended. For example,
        // event "launch", source "app", plan 25, id "abc", no ad flag and retry 2 give
        // "adoptin/pmstatus?event=launch&source=app&plan_code=25&pinsight_id=abc&retry_count=2".
        if (retryCount > 0 && retryCount <= 5) {
            resource = resource + "&retry_count=" + retryCount;
        }
        DebugLog.logDebug(49, "Get  Ad optin status =" + resource);
        engine.queueGet(getProtocolIndex(), 14, resource, null);
    }

    /**
     * Opens the file only to read its size and closes it again before building the request. If the
     * open call returns non-zero, the request is completed and false is returned. An empty file is
     * also completed without sending, yet returns true.
     */
    protected boolean postGreeting(String filename, int audioType) {
        com.lanrerex.integration.file.CM_File fileMgr = null;
        mdn = new String(getMdn());
        DebugLog.logDebug(49, "post greeting for mdn=" + mdn);
        RandomAccessFileHolder fileHandle = new RandomAccessFileHolder();
        CounterHolder fileSize = new CounterHolder();

        fileMgr = com.lanrerex.integration.file.CM_File.getInstance();

        if (fileMgr.open(filename, fileHandle) != 0) {
            sendQueue.changeState(4);
            sendNext();
            return false;
        }
        else {
            fileMgr.getSize(fileHandle, fileSize);
            DebugLog.logDebug(49, "AudioFilename: " + filename + "File size: " + fileSize.count);
            fileMgr.close(fileHandle);
        }

        RequestTypes.MimeParts mimeParts = new RequestTypes.MimeParts();
        mimeParts.size = fileSize.count;
        mimeParts.filename = filename;

        // Audio type 1 selects the "greet" part type, and any other value selects "unavail".
        mimeParts.type = (audioType == 1)? "greet": "unavail";

        mimeParts.names = new String[] { "type", "greeting", "filename" };
        mimeParts.contentTypes = new String[] { "text/plain", "audio/amr" };
        mimeParts.encodings = new String[] { "8bit", "binary" };
        mimeParts.charsets = new String[] { "US-ASCII", "ISO-8859-1" };

        if (fileSize.count > 0) {
            // Here the mdn follows "subscription/" rather than leading the path as in the other
            // builders.
            String resource = "subscription" + "/" + mdn + "/";
            DebugLog.logDebug(49, "post greeting resrouce=" + resource);
            engine.queuePost(getProtocolIndex(), 5,
                             resource, mimeParts, null);
        } else {
            sendQueue.changeState(4);
            sendNext();
        }
        return true;
    }

    /**
     * Posts rateData unchanged as the body to "<mdn>/feedback/". With the default, the body is
     * empty.
     */
    protected void postRateUs(RequestData request) {
        mdn = new String(getMdn());
        DebugLog.logDebug(49, "internal post rate us for mdn=" + mdn);

        String resource = mdn + "/feedback/";
        String data = request.rateData;

        DebugLog.logDebug(49, "post rate us resource=" + resource);
        DebugLog.logDebug(49, "post rate us data=" + data);

        engine.queuePostData(getProtocolIndex(), 20,
                             resource, null, data.getBytes());
    }

    protected void postConsent(RequestData request) {
        mdn = new String(getMdn());
        DebugLog.logDebug(49, "sending updated rating for mdn=" + mdn);
        String resource = mdn + "/consent/";
        // The body is "eula=true" or "eula=false", following request.consent.
        String data = "eula" + "=" + (request.consent ? "true" : "false");

        DebugLog.logDebug(49, "post consent url=" + resource);
        DebugLog.logDebug(49, "post consent body=" + data);
        engine.queuePostData(getProtocolIndex(), 13,
                             resource, null, data.getBytes());
    }

    /**
     * Flags the preferences as changed before sending. The request object goes to the engine, and
     * handleResponse for operation 16 casts its requestObject back to RequestData to read optIn.
     */
    protected void optInOut(RequestData request) {
        mdn = new String(getMdn());
        DebugLog.logDebug(49, "internal Optin/out for mdn=" + mdn);

        vttStore.setPreferencesChanged(true);

        String resource;
        String apiMsg;

        resource = mdn + "/";
        // Path and body use the same word. optIn true gives "<mdn>/enableRetrial/" with body
        // "enableRetrial", and false gives "<mdn>/disableRetrial/" with body "disableRetrial".
        if (request.optIn) {
            apiMsg = "enableRetrial";
            resource += "enableRetrial";
        }
        else {
            apiMsg = "disableRetrial";
            resource += "disableRetrial";
        }
        resource += "/";
        DebugLog.logDebug(49, "OptIn/OptOut resource=" + resource);

        engine.queuePostData(getProtocolIndex(), 16,
                             resource, request, apiMsg.getBytes());
    }

    /**
     * Builds the body from current VttService values and settings at send time. The changed flag
     * set here is cleared in handleResponse only when no further operation 12 is queued.
     */
    protected void sendPreferences() {
        mdn = new String(getMdn());
        DebugLog.logDebug(49, "internal sending preferences for mdn=" + mdn);

        vttStore.setPreferencesChanged(true);

        String number = vttStore.getPhoneNumber();
        String email = vttStore.getEmail();
        int archiveMode = settings.getInt(13888, 0, 0);
        String lang = getLanguage();
        int nSMF = settings.getInt(13927, 0, 0);
        String data = "";

        String resource = mdn + "/preferences/";
        DebugLog.logDebug(49, "set preferences resource=" + resource);

        // For example, a blank email, number "2125550100", archive mode 1, language "en" and
        // smsForward 0 give "email=2125550100&archiveMode=1&lang=en&smsForward=0". A blank number
        // gives a literal quoted pair, email="".
        data += (StringUtil.isBlank(email))? "" : ("fromName" + "=" + email + "&");
        data += (StringUtil.isBlank(number))? ("email" + "=" + "\"\"&") : ("email" + "="
                 + number + "&");
        data += ("archiveMode" + "=" + archiveMode + "&");
        data += ("lang" + "=" + lang + "&");
        data += ("smsForward" + "=" + nSMF);

        DebugLog.logDebug(49, "set preferences body=" + data);
        engine.queuePostData(getProtocolIndex(), 12,
                             resource, null, data.getBytes());
    }

    private void sendSubscriberInfo(RequestData request) {
        mdn = new String(getMdn());
        DebugLog.logDebug(49, "sending subscriberinfo for mdn=" + mdn);

        // Posts to "<mdn>/subscriberInfo/" with a null body.
        String resource = mdn + "/subscriberInfo/";
        DebugLog.logDebug(49, "put subsriberinfo =" + resource);
        engine.queuePostData(getProtocolIndex(), 17,
                             resource, null, null);
    }

    protected void setRegistrationId(RequestData request) {
        mdn = new String(getMdn());
        DebugLog.logDebug(49, "mdn=" + mdn);

        String registrationId;
        // A positive counter produces generated test ids instead of the stored one
        if (registrationCounter > 0) {
            // With counter 3 the id is "1111111111-3", and the next call sends "1111111111-4".
            registrationId = "1111111111-" + registrationCounter++;
        } else {
            registrationId = ConfigManager.getInstance().getStringOr(1536, 0, "");
        }
        DebugLog.logDebug(49, "RegistrationId = " + registrationId);

        // The id is sent as the raw body bytes to "<mdn>/setFCMRegId/".
        String resource = mdn + "/";
        resource += "setFCMRegId";
        resource += "/";
        DebugLog.logDebug(49, "setRegistrationId resource = " + resource);
        engine.queuePostData(getProtocolIndex(), 19,
                             resource, request, registrationId.getBytes());
    }

    /** The transcription language the subscriber chose (VttService keeps it), else the device's. */
    private String getLanguage() {
        String lang = vttStore.getLanguage();
        return StringUtil.isBlank(lang) ? CM_App.getDeviceLanguage() : lang;
    }

    protected void sendSubscription() {
        mdn = new String(getMdn());
        DebugLog.logDebug(49, "sending subscription for mdn=" + mdn);

        // Every value is read from settings at send time. Plan code -1 means nothing to subscribe,
        // and dispatchRequest writes -1 back after any reply to operation 3.
        String name = settings.getStringOr(14084, 0, "");
        String number = settings.getStringOr(14083, 0, "");
        int planCode = settings.getInt(13940, 0, -1);
        int archiveMode = settings.getInt(13888, 0, 0);
        String lang = getLanguage();
        int purchaseException = settings.getInt(13942, 0, 0);
        String startDate = settings.getStringOr(14402, 0, "");
        int nSMF = settings.getInt(13927, 0, 0);

        if (planCode != -1) {
            String resource = mdn + "/subscribe/";
            String data = "";
            // For example, number "2125550100", a blank name, plan 25, archive mode 0, smsForward
            // 1 and language "en" give
            // "fromName=2125550100&planCode=25&archiveMode=0&smsForward=1&lang=en".
            data += (StringUtil.isBlank(number)) ? "" : "fromName" + "=" + number + "&";
            data += (StringUtil.isBlank(name)) ? "" : "email" + "=" + name + "&";
            data += "planCode" + "=" + planCode + "&" + "archiveMode" + "=" + archiveMode + "&";
            data += "smsForward" + "=" + nSMF + "&";
            data += "lang" + "=" + lang;


            // Only a purchase exception value of 1 appends "&purchaseException=noFunds" and the
            // start date from setting 14402. The start date is appended even when it is empty.
            if (purchaseException == 1) {
                data += "&purchaseException=noFunds";
                data += "&startDate=" + startDate;
            }
            DebugLog.logDebug(49, "SMF: put subscription resource=" + resource);
            DebugLog.logDebug(49, "SMF: put subscription body=" + data);
            engine.queuePostData(getProtocolIndex(), 3,
                                 resource, null, data.getBytes());
        } else {
            // Ends the request without sending so the queue moves on.
            DebugLog.logError(49, "InternalSubscribeRequest nPlanCode is %d", planCode);
            sendQueue.changeState(4);
            sendNext();
        }
    }

    /**
     * At most one operation 16 is queued. A call made while one is pending is dropped, so the
     * optIn value already queued is the one sent.
     */
    public void queueOptIn(boolean optIn) {
        if (sendQueue.hasOperation(16)) {
            return;
        }

        RequestData request = new RequestData();
        request.operation = 16;
        request.optIn = optIn;
        sendQueue.add(request);
        retrySend();
    }

    /**
     * Same single-entry rule as queueOptIn. A pending consent request keeps its original value.
     */
    public void queueConsent(boolean consent) {
        if (sendQueue.hasOperation(13)) {
            return;
        }

        RequestData request = new RequestData();
        request.operation = 13;
        request.consent = consent;
        sendQueue.add(request);
        retrySend();
    }

    /**
     * Returns true whether or not a new request was added. The timed event is posted only when a
     * request is created.
     */
    public boolean queueGreeting(String audioFile, int greetingType) {
        if (sendQueue.hasOperation(5)) {
            return true;
        }
        TimedEvent.post(new CommandFactory.PostGreeting());
        sendQueue.createRequest(5);
        retrySend();

        return true;
    }

    /**
     * The timed event and the request are created only when no operation 10 is pending.
     */
    public void queueGetPlans() {
        if (sendQueue.hasOperation(10)) {
            return;
        }
        TimedEvent.post(new CommandFactory.GetPlansInfo());
        sendQueue.createRequest(10);
        retrySend();
    }

    public void queueGetPreferences() {
        DebugLog.logDebug(49, "Get preferences for mdn=" + getMdn());
        if (sendQueue.hasOperation(11)) {
            return;
        }
        TimedEvent.post(new CommandFactory.GetPreferences());
        sendQueue.createRequest(11);
        retrySend();
    }

    /**
     * The body is built from current state when the request is sent, so a dropped duplicate still
     * sends the latest preferences.
     */
    public void queueSetPreferences(FeatureSetting settings) {
        DebugLog.logDebug(49, "set preferences for mdn=" + getMdn());
        if (sendQueue.hasOperation(12)) {
            return;
        }
        sendQueue.createRequest(12);
        retrySend();
    }

    public void queueSubscriberInfo(String subscriberInfo) {
        if (sendQueue.hasOperation(17)) {
            return;
        }
        RequestData request = new RequestData();
        request.operation = 17;
        request.subscriberInfo = subscriberInfo;
        sendQueue.add(request);

        retrySend();
    }

    public void queueSubscribe(int subscriptionStatus, int accountExceptionType) {
        // A pending unsubscribe is removed first, so the most recent of subscribe and unsubscribe
        // is the one that stays queued.
        sendQueue.removeOperation(4);
        if (sendQueue.hasOperation(3)) {
            return;
        }
        TimedEvent.post(new CommandFactory.Subscribe());
        sendQueue.createRequest(3);
        retrySend();
    }

    public void queueUnsubscribe() {
        int planCode = settings.getInt(13936, 0, 0);
        // With plan 25 and the pending flag set, the delayed opt-out runs instead, and the queue
        // is not touched.
        if (planCode == 25 && delayedOptOutPending) {
            scheduleDelayedOptOut(planCode);
            return;
        }
        // Mirrors queueSubscribe: a pending subscribe is removed before an unsubscribe is queued.
        sendQueue.removeOperation(3);
        if (sendQueue.hasOperation(4)) {
            return;
        }
        TimedEvent.post(new CommandFactory.DeleteSubscription());

        sendQueue.createRequest(4);
        retrySend();
    }

    public void queueGetSubscription() {
        if (sendQueue.hasOperation(2)) {
            return;
        }
        // The provisioning step is reported only when a new request is actually queued.
        ProvisioningStepTracker.getInstance().setV2tStep(
            ProvisioningStepTracker.V2TProvisioningStep.GET_SUBSCRIPTION_INFO,
            false, "Adding request to queue");
        TimedEvent.post(new CommandFactory.GetSubStatus());
        sendQueue.createRequest(2);
        retrySend();
    }

    public void queueAdOptInStatus(String event, int planCode, String source) {
        DebugLog.logDebug(6, "PinSightID: In VttRestClient: "
                          + "GetAdOptInStatusRequest(). Checking if there is already optin request in Q");
        if (sendQueue.hasOperation(14)) {
            // if the previous one is possible duplicate  ad status request,
            // break if here
            return;
        }
        DebugLog.logDebug(6, "PinSightID: In VttRestClient: GetAdOptInStatusRequest()");
        // event, planCode and source travel in the request and are read back by getAdOptInStatus
        // at send time.
        RequestData request = new RequestData();
        request.operation = 14;
        request.event = event;
        request.planCode = planCode;
        request.source = source;
        sendQueue.add(request);
        retrySend();
    }

    public void queueRegistrationId() {
        if (sendQueue.hasOperation(19)) {
            return;
        }
        // Setting 14404 is cleared when a new registration request is queued, and handleResponse
        // sets it to 1 on success. It therefore reads 0 from queuing until the post succeeds.
        settings.putInt(14404, 0, 0);

        SendRequest request = new RequestData();
        request.operation = 19;
        sendQueue.add(request);
        retrySend();
    }

    /**
     * Lets the queue go on with the next pre-activation fetch once a subscription reply is in.
     */
    public void continuePreActivation() {
        // Adds nothing to the queue. It only restarts sending of what is already queued.
        retrySend();
    }

    public void queueSmfInfo() {
        if (sendQueue.hasOperation(18)) {
            return;
        }
        TimedEvent.post(new CommandFactory.GetSmfInfo());
        sendQueue.createRequest(18);
        retrySend();
    }

    /**
     * result is the cacheKey of the transaction event that dispatchRequest passes in, and most
     * cases hand it to onXmlReceived with the operation number. The cases for operations 13, 20
     * and the default call result.length(), so result must be non-null there.
     */
    protected void handleResponse(int operation, String result, int resultSize,
                                  Object requestObject) {
        switch (operation) {
            case 1:
                DebugLog.logDebug(49, "vtt got vms info");
                vttStore.onXmlReceived(result, operation);
                break;
            case 10:
                vttStore.onXmlReceived(result, operation);
                break;
            case 11:
                vttStore.onXmlReceived(result, operation);
                break;
            case 2:
                DebugLog.logDebug(49, "get vtt subscription");
                DebugLog.assertCondition(result != null);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
                // The pending flag is cleared with commit, which writes synchronously, before the
                // reply is parsed and the language is checked.
                preferences.edit().putBoolean("preference_vtt_client_upgraded_get_subscription_pending", false).commit();

                vttStore.onXmlReceived(result, operation);
                CM_App.checkVttLanguage();
                break;
            case 18:
                DebugLog.logDebug(49, "get SMF Info");
                DebugLog.assertCondition(result != null);
                vttStore.onXmlReceived(result, operation);
                break;

            case 3:
                DebugLog.logDebug(49, "vtt subscription success");
                vttStore.onXmlReceived(result, operation);
                break;

            case 13:
                DebugLog.logDebug(49, "Post data consent =" + operation + " returned OK, "
                                  + "content length=" + result.length());
                break;

            case 20:
                DebugLog.logDebug(49, "Post rate us =" + operation + " returned OK, "
                                  + "content length=" + result.length());
                break;

            case 4:
                vttStore.onXmlReceived(result, operation);
                break;
            case 5:
                DebugLog.logDebug(49, "Post Greeting successful.");
                // The local greeting file is removed only after the server accepted it. A failed
                // post therefore leaves it in place for a retry.
                vttStore.deleteGreetingFile();
                break;
            case 12:
                // When several preference posts were queued back to back, only the reply to the
                // last one clears the changed flag and is parsed.
                if (!hasRequest(12)) {
                    vttStore.setPreferencesChanged(false);
                    vttStore.onXmlReceived(result, operation);
                }
                DebugLog.logDebug(49, "Set preferences successful.");
                break;
            case 16:
                if (requestObject != null) {
                    RequestData request = (RequestData)requestObject;
                    vttStore.onOptOutSuccess(request.optIn);
                }
                break;
            case 14:
                vttStore.onXmlReceived(result, operation);
                break;
            case 15:
                vttStore.onXmlReceived(result, operation);
                break;
            case 6:
                DebugLog.logDebug(49, "vtt got minimum service info");
                break;
            case 19:
                DebugLog.logDebug(49, "Rest Operation: "
                                  + "iPostRegistrationIdChange -- 200 OK");
                // Setting 14404 is set to 1 here to record the successful post.
                // queueRegistrationId cleared it to 0.
                settings.putInt(14404, 0, 1);
                break;
            case 17:
                DebugLog.logDebug(49, "Rest Operation: "
                                  + "iPostSubscriberInfo -- 200 OK");
                break;
            case 7:
                vttStore.onDeactivateRequest();
                break;
            case 8:
                vttStore.onFreeTrialStart();
                break;
            default: {
                DebugLog.logError(49, "Unexpected Rest Operation="
                                  + operation + " returned content length=" + result.length());
                break;
            }
        }
    }

    @Override
    public void dispatchRequest(
        int msgId, int opType, RestService.TransactionEvent transactionEvent,
        int eStatus) {

        // msgIdMatch starts true and is set false only when a subscription reply's mdn no longer
        // matches.
        boolean msgIdMatch = true;
        boolean compareMDN = false;
        String currentMDN = getMdn();

        switch (msgId) {
        case 3801094: // request succeeded
            if (opType == 2) {
                ProvisioningStepTracker.getInstance().setV2tStep(ProvisioningStepTracker.V2TProvisioningStep.GET_SUBSCRIPTION_INFO, true, "Received success response");
                ProvisioningStepTracker.getInstance().setV2tStep(ProvisioningStepTracker.V2TProvisioningStep.RECEIVE_SUBSCRIPTION_PLANS, false, "Parsing response");
                ProvisioningStepTracker.getInstance().setV2tStep(ProvisioningStepTracker.V2TProvisioningStep.RECEIVE_SUBSCRIPTION_STATUS, false, "Parsing response");
            }

            // Only subscription status, subscribe and unsubscribe replies are tied to the mdn they
            // were built for. For example, a request built for "2125550100" whose reply arrives
            // after the number became "2125550199" is not handled, and mdn is set to null.
            if ((opType == 2)
                || (opType == 3)
                || (opType == 4)) {
                compareMDN = true;
            }

            if ((compareMDN == true) && (mdn != null) && (currentMDN != null)
                && (mdn.compareToIgnoreCase(currentMDN) != 0)) {
                // This is the old request for different mdn
                mdn = null;
                msgIdMatch = false;
                DebugLog.logDebug(49, "vtt mdn does not match for op %d", opType);
            }

            if (msgIdMatch) {
                handleResponse(opType, transactionEvent.cacheKey, eStatus, transactionEvent.transactionId);
            }

            // Runs whether or not the reply was handled. The plan code is reset so the same
            // subscription is not sent again by a later sendSubscription.
            if (opType == 3) {
                settings.putInt(13940, 0, -1);
            }

            // Completing the request and starting the next one happens for every success,
            // including replies dropped for an mdn mismatch.
            sendQueue.changeState(4);
            sendNext();
            break;
        case 3801095: // request failed
            if (opType == 2) {
                ProvisioningStepTracker.getInstance().setV2tStep(ProvisioningStepTracker.V2TProvisioningStep.GET_SUBSCRIPTION_INFO, false, "Received error response " + eStatus);
            }

            if (eStatus == 1) {
                //
                // Ignore status code 1.
                //
                break;
            }

            // Sets the persistent block that startRequest checks and clears the queue without
            // retrying. After this, only operation 19 can pass startRequest.
            if (eStatus == 409) {
                DebugLog.logError(49, "HTTP409: HTTP 409 is received from Server. "
                                  + "Will shutdown all communications");
                SM_FrequencyReceiver.setHttp409Blocked(VnoteManager.getAppContext());
                sendQueue.changeState(4);
                sendQueue.clear();
                return;
            } else if (eStatus == 401) {
                // A 401 disables retries only when the subscriber saved now is the one the request
                // was sent under, or none was recorded. Either way, the 401 then falls through to
                // the retry of the current request below.
                if (lastSubscriberKey == null || lastSubscriberKey.equals(getSavedSubscriber())) {
                    sendQueue.setRetryEnabled(false);
                }
            } else {
                // For other failures, a failed subscribe is logged to analytics and a failed
                // subscription status is reported to VttService with the status code.
                if (opType == 3) {
                    VvmAnalytics.logEvent("VVM_SUBSCRIBE_FAILED_NETWORK");
                }
                if (opType == 2) {
                    vttStore.dispatchCallback(
                        134,
                        eStatus, 0L);
                }
            }

            // The current request retries with the failure status. If none is tracked, the queue
            // is completed and moved on instead.
            RetrySender.RequestRetry currentReqItem = sendQueue.currentRequest;
            if (currentReqItem != null) {
                currentReqItem.startRetry(eStatus, 0, 0);
            } else {
                DebugLog.logError(49, "CurrentReqItem is null, opType "
                                  + opType + " eStatus " + eStatus);
                // Simply complete pending and wait for new request
                sendQueue.changeState(4);
                sendNext();
            }
            break;
        default:
            break;
        }

    }

    protected String getMdn() {
        // The number goes into the request path as its national digits, as VttService and the
        // MDN header take it; if setting 0 is unset, the empty string is passed on.
        String name = settings.getStringOr(0, 0, "");
        return PhoneNumberHelper.getInstance().getNationalNumber(name);
    }

    /**
     * Returns null when setting 6208 is unset. dispatchRequest treats a null key as matching on a
     * 401.
     */
    protected String getSavedSubscriber() {
        return settings.getStringOr(6208, 0, null);
    }

    /**
     * Inverts the stored flag: "1" returns "0", "0" returns "1", and blank or any other value
     * returns "".
     */
    protected String getAdSupportFlag() {
        String adSupportFlag = settings.getStringOr(16384, 0, "");
        if (!StringUtil.isBlank(adSupportFlag)) {
            if (adSupportFlag.equals("1")) {
                return "0";
            } else if (adSupportFlag.equals("0")) {
                return "1";
            }
        }
        return "";
    }

    /**
     * Feeds the given file name to onXmlReceived as operation 3, the same route as a subscribe
     * reply, and resets the subscribe plan code to -1 as dispatchRequest does after operation 3.
     */
    private void logOptOutResult(int planCode, String fileName, String scenario) {
        DebugLog.logDebug(49, "AdOptOut: Simulation " + scenario + " Success");
        this.vttStore.onXmlReceived(fileName, 3);
        this.settings.putInt(13940, 0, -1);
    }

    /**
     * Runs on its own thread so queueUnsubscribe returns at once. The first result is applied
     * immediately and the second 30 seconds later. An exception or interrupt during the wait ends
     * the thread before the second result.
     */
    public void scheduleDelayedOptOut(final int planCode) {
        new Thread() {
            @Override
            public void run() {
                try {
                    VttRestClient.this.logOptOutResult(planCode, "adoptoutdelayedoptout.xml", "InPlan25_DelayedOptOut");
                    Thread.sleep(30000);
                    VttRestClient.this.logOptOutResult(planCode, "adoptoutoptedout.xml", "InPlan25_optedoutput");
                } catch (Exception e) {
                    e.getLocalizedMessage();
                }
            }
        }.start();
    }

}
