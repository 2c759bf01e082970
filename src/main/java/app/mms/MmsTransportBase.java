/*
 * Drives one HTTP request at a time between the MMS service and the network, and turns each HTTP
 * outcome into a completion call on that service. A request is armed by startSend, a GET of a
 * relative URL, or by startSendPdu, a POST of a PDU; either one marks the transport active and
 * asks the subclass to signal a start. start then creates the HttpRequest, handleRequest builds
 * the URL, headers and body, and transfer receives each status and body chunk. The ending paths
 * call resetSession before reporting to MmsService. Per-slot server URLs and digest authenticators
 * persist across requests, and push messages enter through handle.
 */
package app.mms;

import app.config4.ConfigManager;
import device.Clock;
import app.events.EventListener;
import app.events.EventManager;
import app.http.AuthHandler;
import app.http.DigestAuthenticator;
import app.http.HttpRequest;
import app.http.StringUtil;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.smf.ApiFrequencyTracker;
import app.telephony.TransferChannel;
import com.lanrerex.app.receiver.SM_FrequencyReceiver;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.billing.SM_SMFErrorWrapper;
import metrics.VvmAnalytics;
import push.PushHandler;
import push.PushMessage;
import push.SmsPushService;
import util.codec.Base64Encoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class MmsTransportBase extends AuthHandler
    implements PushHandler, TransferChannel, EventListener
{
    /**
     * Cap on the derived password; keys whose double Base64 form would reach it are refused before
     * encoding.
     */
    private static final int PW_HASH_MAX_LEN = 64;
    
    Clock clock;
    ConfigManager settings;
    MmsService mmsSession;
    HttpRequest httpSession;
    /**
     * 0 for a GET built from requestUrl, 1 for a POST of pdu; set by startSend or startSendPdu.
     */
    int requestType;
    /**
     * Index into the ResponseTypes tables, the per-slot settings 4896+slot and 4928+slot, and
     * sessions.
     */
    int slot;
    /**
     * Set while a retry started by a sending-timeout status is in flight; resetSession leaves it
     * alone, so each branch of transfer clears it itself.
     */
    boolean awaitingResponse;
    byte[] pdu;
    /**
     * Bytes of pdu placed in the first POST body; payloadTotal is the full content length, so a
     * smaller payloadSize leaves the request paused for sendData.
     */
    int payloadSize;
    int payloadTotal;
    /**
     * Response body bytes consumed so far, compared with contentLength to detect the end of the
     * body.
     */
    int bytesReceived;
    /**
     * True from startSend or startSendPdu until resetSession; abort does nothing while it is
     * false.
     */
    boolean active;
    String requestUrl;
    EventManager eventBus;
    
    public enum TransportType
    {
        VVM_TRANS;
    }
    
    protected TransportType transportType;
    /**
     * One digest authenticator per slot, filled in init from storage and in transfer from a 401
     * challenge; a null entry means no credentials are sent for that slot.
     */
    DigestAuthenticator sessions[] = new DigestAuthenticator[4];

    protected MmsTransportBase() {
    }

    /**
     * Returns null for a missing, empty or oversized key, otherwise the Base64 encoding of the
     * Base64 encoding of its bytes.
     */
    private String derivePassword(String rawPassword) {
        String hashString = null;
        
        if( null == rawPassword ) {
            DebugLog.logWarn(33, "CM+MMT no pwd key");
            return hashString;
        }
        
        if( rawPassword.length() == 0 ) {
            DebugLog.logWarn(33, "CM+MMT empty pwd key");
            return hashString;
        }
        
        // Reject keys whose double Base64 encoding would reach the maximum length
        if (PW_HASH_MAX_LEN <= ((rawPassword.length() + 2) / 3 * 4 + 2) / 3 * 4) {
            // Base64 of n bytes is (n+2)/3*4 characters: a 33-character key gives 44 then 60 and
            // passes, while a 34-character key gives 48 then 64 and ends here.
            DebugLog.logError(33, "CM+MMT pwd key too big");
            return hashString;
        }
        
        byte[] hash_0 = Base64Encoder.encode(rawPassword.getBytes());
        byte[] hash_1 = Base64Encoder.encode( hash_0 );
        String hashedPw = new String( hash_1 );
        // The length check above works on characters, so this cap still matters when getBytes
        // yields more bytes than the key has characters.
        if( hashedPw.length() > PW_HASH_MAX_LEN ) {
            hashedPw = hashedPw.substring( 0, PW_HASH_MAX_LEN );
        }
        
        return hashedPw;
    }
    
    
    /**
     * Releases the HTTP request and clears the URL, PDU and byte counters so the empty-state
     * checks of startSend and startSendPdu pass again; awaitingResponse is left for the caller.
     */
    private void resetSession() {
        if (this.httpSession != null) {
            this.httpSession.release();
            this.httpSession = null;
        }
        this.requestUrl = null;
        this.pdu = null;
        this.payloadTotal = 0;
        this.payloadSize = 0;
        this.bytesReceived = 0;
        // Lets the subclass drop a queued start signal so a request torn down here is not started
        // again by a late event.
        this.clearEventState();
        this.active = false;
        TimedEvent.post(new DoneWithNetMessage());
    }
    
    /**
     * Logs an INCOMING_SMS_DROPPED analytics event whose failure detail is either the fixed
     * error-state marker or the list of SMF methods whose frequency tracker reports a failure.
     */
    private void reportDroppedSms() {
        Map<String, String> eventDetails = new HashMap<String, String>();
        eventDetails.put("SMS_DROPPED_CAUSE", "NOT_PROVISIONED");
        
        if (SM_FrequencyReceiver.isInErrorState(VnoteManager.getAppContext())) {
            eventDetails.put("FAILED_DOP_OPERATION", "409_OR_4200_ERROR_STATE");
        } else {
            StringBuffer failedSmf = new StringBuffer();
            for (SM_SMFErrorWrapper.SmfMethod method : SM_SMFErrorWrapper.SmfMethod.values()) {
                if (!StringUtil.isBlank(method.getFrequencyProviderKey()) &&
                        ApiFrequencyTracker.getInstance(VnoteManager.getAppContext(),
                                method.getFrequencyProviderKey()).hasFailed()) {
                    long lastExercised = ApiFrequencyTracker.getInstance(VnoteManager.getAppContext(),
                            method.getFrequencyProviderKey()).getLastExercisedTime();
                    // Each entry is the method name and the time of its last run followed by a
                    // comma and space, e.g. A:10:15:02.004, B:10:15:03.120, and the substring
                    // below removes the final two separator characters.
                    failedSmf.append(
                            method.toString() + ":" + new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(lastExercised)) + ", ");
                }
            }
            String failedOp = failedSmf.toString();
            if (!StringUtil.isBlank(failedOp)) {
                eventDetails.put("FAILED_DOP_OPERATION", failedOp.substring(0, failedOp.length() - 2));
            }
        }
        VvmAnalytics.logEventWithParams("INCOMING_SMS_DROPPED", eventDetails);
    }
    
    @Override
    public int transfer(final int status, final String contentType, final int contentLength, final byte[] pdu, final int payloadOffset, final int payloadChunkSize) {
        // The callback is logged before the null-session check, so it is posted even for a request
        // already torn down.
        TimedEvent.post(new CallbackMessage(status, payloadChunkSize, contentLength, contentType));
        
        // Returned to the HTTP layer as the number of bytes consumed; only an MMS body chunk
        // passed to receiveConfSegment can change it.
        int payloadSizeCopy = payloadChunkSize;
        
        DebugLog.assertCondition( status != 60 );
        // A request that was already reset has no session, so its late callbacks are acknowledged
        // without effect.
        if( this.httpSession == null ) {
            return payloadSizeCopy;
        }
        
        // Track how long statuses 30/31 persist; past the limit drop the stored server URL
        if( status == 30 || status == 31 ) {
            // Setting 4865 holds the time in seconds when 30 or 31 was first seen, and 4866 is the
            // allowed span, 43200 by default.
            int timerVal = this.settings.getInt(4865, 0, 0);
            int val = (int)this.clock.getCurrentTimeSeconds();
            
            if( timerVal > 0 ) {
                // Example: first seen at 1000 and seen again at 44201 gives 43201 > 43200, so the
                // timer and the slot's stored URL are removed and handleRequest falls back to
                // defaultUrl.
                if( val - timerVal > this.settings.getInt(4866, 0, 43200) ) {
                    this.settings.removeInt(4865, 0);
                    this.removeSetting( 4896 + this.slot );
                }
            }
            else {
                this.settings.putInt(4865, 0, val);
            }
        } else {
            // Any other status ends the streak, so the span restarts at the next 30 or 31.
            this.settings.removeInt(4865, 0);
        }
        
        // 503 and 3xx: redirect and/or retry later
        if (status == 503 || (status >= 300 && status <= 307)) {
            String retryString = this.httpSession.getHeader("Retry-After");
            DebugLog.logDebug(33, "CM+MMT  RetryAfter " + ( retryString != null ? retryString : "null" ) );

            String redirectUrl;
            boolean mayRetryLater;
            
            // Only 301 is persisted; the other redirect codes and 503 end the request without
            // storing a URL.
            if( status == 301 ) {
                redirectUrl = this.httpSession.getHeader("Location");
                TimedEvent.post(new RedirectMessage(redirectUrl));
                
                if( redirectUrl != null ) {
                    if( this.requestType == 0 ) {
                        redirectUrl = redirectUrl.substring(0, redirectUrl.lastIndexOf("/") + 1);
                    }
                    
                    String setting_it = this.readSetting(4896 + this.slot);
                    // The last argument is true only when the slot already had a non-empty stored
                    // URL.
                    this.writeSetting(4896 + this.slot, redirectUrl, !setting_it.equals("") );
                }
                
                // A 301 without Retry-After is reported as retryable at once; with Retry-After the
                // delay is left to handleRetryAfter.
                mayRetryLater = !StringUtil.isNotEmpty(retryString);
            } else {
                mayRetryLater = false;
            }

            // Resetting first means any request the service arms during completeRequest passes the
            // empty-state checks of startSend and startSendPdu.
            this.resetSession();
            
            if (this.awaitingResponse) {
                this.awaitingResponse = false;
            }

            this.mmsSession.completeRequest(status, mayRetryLater);
            
            if (StringUtil.isNotEmpty(retryString)) {
                this.mmsSession.handleRetryAfter(status, ResponseTypes.codes[this.slot], retryString);
            }
            
            return payloadSizeCopy;
        }
        
        // A sending timeout is retried once as a GET of the slot's code; awaitingResponse marks
        // that retry, a second timeout trips the assertion, and the retry's outcome is mapped by
        // the branches below.
        if (status == 42) {
            DebugLog.assertCondition( !this.awaitingResponse );
            
            // resetSession must come first because startSend asserts that the transport is
            // inactive and has no URL.
            this.resetSession();
            this.awaitingResponse = true;
            
            DebugLog.logWarn(33, "CM+MMT handle sending timeout");
            
            this.startSend(ResponseTypes.codes[this.slot], this.slot);
            
            return payloadSizeCopy;
        }
        
        if (status == 401) {
            // The parsed challenge is kept per slot so that the next handleRequest can answer it
            // with credentials.
            this.sessions[this.slot] = this.httpSession.parseChallenge();
            
            int finalStatus = 42;
            int authStatus = status;
            boolean canResume = true;
            
            // Only a stale challenge allows resumption, reported as status -1; a fresh challenge
            // or none at all is final.
            if( this.sessions[this.slot] != null ) {
                this.sessions[this.slot].save(this.slot);
                
                if( this.sessions[this.slot].isStale() ) {
                    authStatus = -1;
                }
                else {
                    canResume = false;
                }
            }
            else {
                canResume = false;
            }
            
            this.resetSession();
            
            // Outcomes: a first attempt gives (-1, true) when stale and (401, false) otherwise;
            // during a timeout retry it gives (-1, true) when stale and (42, false) otherwise.
            if( this.awaitingResponse ) {
                this.awaitingResponse = false;
                if( canResume ) {
                    finalStatus = authStatus;
                }
            }
            else {
                finalStatus = authStatus;
            }
            
            this.mmsSession.completeRequest(finalStatus, canResume);
            
            return payloadSizeCopy;
        }
        
        // Remaining statuses of 60 and above are treated as HTTP responses that may carry a body.
        if (status >= 60) {
            // A response that arrives for the timeout retry is discarded, and the original request
            // is reported as timed out with 42.
            if (this.awaitingResponse) {
                this.resetSession();
                this.awaitingResponse = false;
                DebugLog.logWarn(33, "CM+MMT handle sending timeout, get " + status);
                this.mmsSession.completeRequest(42, false);
                return payloadSizeCopy;
            }
            
            boolean isSuccess = status == 200;
            boolean isMultimediaMsg = contentType != null && contentType.equalsIgnoreCase("application/vnd.wap.mms-message");
            
            // Only a 200 with the MMS content type is passed on, and the service's return value is
            // what counts toward bytesReceived; other bodies are counted at full chunk size and
            // dropped.
            if( pdu != null && payloadChunkSize > 0 ) {
                DebugLog.assertCondition( contentLength > 0 );
                
                if( isSuccess && isMultimediaMsg ) {
                    DebugLog.logInfo(33, "Vnotes Rx : In MMSTrasnport -> Calling MmsService::Receive_CongSegment().");
                    DebugLog.logInfo(33, "Vnotes Rx : transportType (VOICEMAIL_TRANS, AVATAR_TRANS, VOICESMS_TRANS) = " + this.transportType);
                    payloadSizeCopy = this.mmsSession.receiveConfSegment(pdu,
                        payloadOffset, payloadChunkSize, contentLength);
                } else {
                    DebugLog.logWarn(33, "CM+MMT ignoring http resp content:");
                    DebugLog.logWarn(33, "CM+MMT   type " + ( contentType == null ? "null" : contentType ));
                    DebugLog.logWarn(33, "CM+MMT   seg size " + payloadSizeCopy );
                }

                this.bytesReceived += payloadSizeCopy;
            }

            DebugLog.assertCondition( this.bytesReceived <= contentLength );

            // Completion fires on the exact total, so a 200 with contentLength 0 finishes on its
            // first callback.
            if( this.bytesReceived == contentLength ) {
                // The MMS-Ind header must be read before resetSession, which releases httpSession.
                final String daisyChainInd = httpSession.getHeader("MMS-Ind");
                if (daisyChainInd != null){
                    // Handle daisy-chained Notification inside the HTTP Response
                    String daisyChainTransID = mmsSession.getCurrentTransactionId();
                    String daisyChainServerID = mmsSession.getServerIdForTransaction(daisyChainTransID);
                    DebugLog.logDebug(33, "Received response with daisy-chain MMS-Ind " +
                                                                     daisyChainInd + " transID " +
                                                                     daisyChainTransID + " serverID " +
                                                                     daisyChainServerID);
                    mmsSession.receiveIndText(daisyChainInd, daisyChainServerID);
                }

                this.resetSession();

                // Outcome order: an empty 200 calls finishReceive, a non-200 status is reported as
                // is, a 200 of another content type becomes 70, and a complete MMS body completes
                // the transaction.
                if( contentLength == 0 && isSuccess ) {
                    this.mmsSession.finishReceive();
                    
                    return payloadSizeCopy;
                }
                
                if( !isSuccess ) {
                    this.mmsSession.completeRequest(status, false);
                    
                    return payloadSizeCopy;
                }
                
                if( !isMultimediaMsg ) {
                    this.mmsSession.completeRequest(70, false);
                    
                    return payloadSizeCopy;
                }
                
                this.mmsSession.completeTransaction();
            }
            
            return payloadSizeCopy;
        }
        
        // Below 60 the status comes without payload; status 1 ends the request without a
        // completion call, and any other value is reported to the service.
        DebugLog.assertCondition( status > 0 );
        DebugLog.assertCondition( payloadOffset == 0 && payloadChunkSize == 0 );
        
        this.resetSession();
        if (this.awaitingResponse) {
            this.awaitingResponse = false;
        }
        
        if( status != 1 ) {
            this.mmsSession.completeRequest(status, false);
        }
        
        return payloadSizeCopy;
    }
    
    @Override
    public void close() {
        this.mmsSession.fillSendBuffer(this);
    }
    
    @Override
    public void onError(final int errorCode) {
        // The active request ends as not resumable; when nothing is active the error is ignored.
        this.abort(errorCode, false);
    }
    
    @Override
    public boolean handleRequest(final HttpRequest httpRequest) {
        // Uses the slot's stored URL when there is one, else defaultUrl; only the stored-URL path
        // may send digest credentials.
        String base = this.readSetting(4896 + this.slot);
        boolean useProvisionUrl = false;
        
        if (base.equals("")) {
            base = defaultUrl();
            useProvisionUrl = true;
        }
        
        if (this.requestType == 0) {
            if (!base.endsWith("/")) {
                base += "/";
            }
            base += this.requestUrl;
        }
        
        TimedEvent.post(new StartMessage(this.requestType == 0 ? 'g' : 'p', base));
        final int openError = this.httpSession.start(this.requestType, 272, base, null, false);
        
        // On open failure the request is reset, and the error code itself is reported as the
        // status.
        if (openError != 0) {
            DebugLog.logError(33, "CM+MMT http init fail " + openError);
            this.resetSession();
            this.mmsSession.completeRequest(openError, false);
            return false;
        }

        final String mdn = this.settings.getStringOr(0, 0, "");
        final String meid = this.settings.getStringOr(18, 0, "");
        final String msid = this.settings.getStringOr(15, 0, "");
        final String carrier = this.settings.getStringOr(17, 0, "Generic");
        final String carrierId = this.settings.getStringOr(28, 0, "");

        final String naiPrefix = this.settings.getStringOr(4, 1, "");
        // NAI is prefix@domain taken from two settings, and it is sent only when the prefix is not
        // blank.
        final String nai = this.settings.getStringOr(4, 1, "") + "@" + this.settings.getStringOr(6, 1, "");
        final String esn = this.settings.getStringOr(14, 0, "");
        final String extSubId = this.settings.getStringOr(14393, 0, "");
        final String registrationId = this.settings.getStringOr(1536, 0, "");
        DebugLog.logDebug(33, "MDN: " + mdn);
        DebugLog.logDebug(33, "NAI: " + nai);
        DebugLog.logDebug(33, "ESN: " + esn);
        DebugLog.logDebug(33, "naiPrefix: " + naiPrefix);
        DebugLog.logDebug(33, "extSubId: " + extSubId);
        DebugLog.logDebug(33, "regID: " + registrationId);

        this.httpSession.setHeader("Carrier", carrier);
        this.httpSession.setHeader("ESN", esn);
        this.httpSession.setHeader("MEID", meid);
        this.httpSession.setHeader("MSID", msid);
        if (!StringUtil.isBlank(naiPrefix)) {
            this.httpSession.setHeader("NAI-1", nai);
        }
        this.httpSession.setHeader("MDN", mdn);
        this.httpSession.setHeader("CM-MMS", "1");
        this.httpSession.setHeader("Q-ID", ResponseTypes.codes[this.slot]);
        if (!StringUtil.isBlank(carrierId)) {
            this.httpSession.setHeader("CarrierID", carrierId);
        }
        this.httpSession.setHeader("EXT-SUBSCRIBER-ID", extSubId);
        if (!StringUtil.isBlank(registrationId)) {
            DebugLog.logDebug(33, "Adding header REGISTRATION-ID: " + registrationId);
            this.httpSession.setHeader("REGISTRATION-ID", registrationId);
        }
        this.httpSession.setHeader("MESSAGE-TYPE", VnoteManager.isThisAppPreloaded() ? "SMS" : "FCM");
        this.httpSession.setHeader("APP-TYPE", VnoteManager.isThisAppPreloaded() ? "Preload" : "OTT");
        
        // Credentials need a saved authenticator for the slot and the stored URL; the password
        // comes from setting 4928+slot through derivePassword, and a null result sends the request
        // without them.
        if (this.sessions[this.slot] != null && !useProvisionUrl && mdn != null) {
            final String szPassword = this.derivePassword(this.settings.getStringOr(this.slot + 4928, 0, null));
            if (szPassword != null) {
                this.httpSession.setCredentials(this.sessions[this.slot], mdn, szPassword);
                DebugLog.logDebug(33, "CM+MMT get szPassword");
            } else {
                DebugLog.logDebug(33, "CM+MMT no szPassword");
            }
        }

        boolean isMoreDataToPost = false;

        if (this.requestType == 1) {
            // The content length announces the full payloadTotal while the body carries only the
            // first payloadSize bytes, e.g. 1000 of 3000, and the session then stays paused until
            // sendData supplies more.
            this.httpSession.setContentLength(this.payloadTotal, "application/vnd.wap.mms-message");
            this.httpSession.setBody(this.pdu, this.payloadSize);
            
            DebugLog.assertCondition( this.payloadSize <= this.payloadTotal );

            if (this.payloadSize < this.payloadTotal) {
                isMoreDataToPost = true;
            }
        }
        
        this.httpSession.setPaused(isMoreDataToPost);
        this.httpSession.setTimeout(this.settings.getInt(4864, 0, 30));
        return true;
    }
    
    /**
     * keepSession is passed on as the resumable flag of completeRequest; abort does nothing unless
     * a request is active, so a second call has no effect.
     */
    public void abort(final int errorCode, final boolean keepSession) {
        if (this.active) {
            this.resetSession();
            this.mmsSession.completeRequest(errorCode, keepSession);
        }
    }
    
    public void start() {
        // GET URLs must be relative because handleRequest prefixes the base; one that contains
        // http anywhere is refused with status 10.
        if (this.requestType == 0 && this.requestUrl.indexOf("http") != -1) {
            this.resetSession();
            this.mmsSession.completeRequest(10, false);
            return;
        }
        
        boolean noActiveSession = this.httpSession == null;
        
        DebugLog.assertCondition( noActiveSession );
        // The transport is passed as both handler arguments, so the HTTP layer calls handleRequest
        // and transfer back on this object.
        this.httpSession = new HttpRequest(this, this);
        TimedEvent.post(new AskForNetMessage());
        this.httpSession.setPriority(ResponseTypes.codeValues[this.slot]);
    }
    
    /**
     * Supplies a further body chunk to a POST that handleRequest left paused, and resumes sending.
     */
    public void sendData(final byte[] pdu, final int payloadSize) {
        DebugLog.assertCondition( pdu != null );
        DebugLog.assertCondition( payloadSize > 0 );
        DebugLog.assertCondition( this.httpSession != null);
        
        TimedEvent.post( new ContinuePostMessage(payloadSize ));
        this.httpSession.setBody(pdu, payloadSize);
        this.httpSession.onSendComplete();
    }
    
    @Override
    public int handle(final PushMessage pushMsg) {
        
        if (!VnoteManager.isProvisioned()) {
            DebugLog.logDebug(33, "Skipping the push notification in mms handler since the device is not provisioned yet...");
            this.reportDroppedSms();
            this.savePendingPush(pushMsg);
            return 0;
        }
        
        if (pushMsg.getAppId().equals("MMS")) {
            // MMS pushes are accepted only by the VVM transport and are passed on with VVM as the
            // server ID.
            if (this.transportType != TransportType.VVM_TRANS) {
                return 0;
            }
            DebugLog.logDebug(33, "VVM transport selected for incoming push message");
            this.mmsSession.receiveIndText(pushMsg.getPayload(), "VVM");
            return 1;
        } else if (pushMsg.getAppId().equals("SCH")) {
            this.mmsSession.receiveText(pushMsg.getPayload());
            return 1;
        } else {
            return 0;
        }
    }
    
    /**
     * Must run before any request: it fetches the singletons the other methods use, clears state,
     * and subscribes to events and then to pushes.
     */
    public void init() {
        this.settings = ConfigManager.getInstance();
        this.eventBus = EventManager.getInstance();
        this.mmsSession = MmsService.getInstance();
        this.clock = Clock.getInstance();
        
        this.awaitingResponse = false;
        this.active = false;
        this.payloadTotal = 0;
        this.payloadSize = 0;
        this.bytesReceived = 0;
        this.registerListener();
        
        // Slots 0 to 3 that have a stored server URL reload their authenticator; a failed load
        // leaves the slot without credentials.
        for (int i = 0; i < 4; ++i) {
            final String str = this.readSetting(i + 4896);
            
            if (str != null && !str.equals("")) {
                this.sessions[i] = new DigestAuthenticator();
                
                if (!this.sessions[i].load(i)) {
                    this.sessions[i] = null;
                }
            }
        }

        SmsPushService.getInstance().addHandler(this);
    }
    
    /**
     * Arms a GET and requires an idle transport with no URL; the request starts only when the
     * subclass's start signal leads to start().
     */
    public void startSend(final String requestUrl, final int slot) {
        DebugLog.assertCondition( requestUrl != null );
        DebugLog.assertCondition( ResponseTypes.isValidCode(slot) );
        DebugLog.assertCondition( !this.active );
        DebugLog.assertCondition( this.requestUrl == null );
        
        TimedEvent.post(new GetMessage(slot, requestUrl));
        
        this.requestType = 0;
        this.requestUrl = requestUrl;
        this.slot = slot;
        this.active = true;
        
        this.notifyRequestStarted();
    }

    /**
     * Arms a POST in which numOfBytes is the first chunk and numOfPasses the total content length,
     * so 1000 and 3000 leave 2000 bytes for sendData.
     */
    public void startSendPdu(final byte[] array, final int numOfBytes, final int numOfPasses, final int slot) {
        DebugLog.assertCondition( array != null );
        DebugLog.assertCondition( numOfBytes > 0 );
        DebugLog.assertCondition( numOfPasses > 0 );
        DebugLog.assertCondition( ResponseTypes.isValidCode(slot) );
        DebugLog.assertCondition( !this.active );
        DebugLog.assertCondition( this.pdu == null );
        DebugLog.assertCondition( this.payloadSize == 0 );
        DebugLog.assertCondition( this.payloadTotal == 0 );
        
        TimedEvent.post(new PostMessage(slot, numOfBytes, numOfPasses));
        this.requestType = 1;
        this.pdu = array;
        this.payloadSize = numOfBytes;
        this.payloadTotal = numOfPasses;
        this.slot = slot;
        this.active = true;
        
        this.notifyRequestStarted();
    }
    
    /**
     * Subclass hooks: event subscription, clearing the queued start signal, the fallback URL, the
     * start signal, string settings storage, and keeping a push that arrived before provisioning.
     */
    protected abstract void registerListener();
    
    protected abstract void clearEventState();
    
    protected abstract String defaultUrl();
    
    protected abstract void notifyRequestStarted();
    
    protected abstract String readSetting(final int settingId);
    
    protected abstract void removeSetting(final int settingId);
    
    protected abstract void writeSetting(final int settingId, final String value, final Boolean otaOnly);
    
    protected abstract void savePendingPush(final PushMessage pushMsg);
    
}
