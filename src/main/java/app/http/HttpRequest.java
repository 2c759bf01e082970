/*
 * Runs one HTTP exchange as a state machine driven by callbacks from an HttpThread connection, by
 * EventManager timers and events, and by NetworkStatus. A caller calls start, then adds headers,
 * body segments or a multipart preamble, and calls setPriority. A zero network status opens the
 * connection. The open, connect, send and read callbacks then step the state from PREOPEN through
 * the send states to RECV_PEND and on to the close states. deliverResponse passes each received
 * chunk, or one collected body, to the TransferChannel, and a reference count decides when release
 * tears down the connection, timers and buffers.
 */
package app.http;

import app.config4.ConfigManager;
import app.events.EventListener;
import app.events.EventManager;
import app.events.NumberConverter;
import app.logging.DebugLog;
import app.telephony.StateStore;
import app.telephony.StatusListener;
import app.telephony.TransferChannel;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.integration.app.CM_App;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import netstate.NetworkStatus;

public class HttpRequest implements AuthListener, EventListener,StatusListener {
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int HEAD = 2;
    private static final int PUT = 3;
    private static final int DELETE = 4;
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
    private static final String HOST_HEADER = "Host";
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String CONTENT_LENGTH_HEADER = "Content-Length";
    private static final String CONNECTION_HEADER = "Connection";
    private static final String CLOSE_VALUE = "Close";
    private static final int LOG_HTTP = 12;
    private static final int EVENT_GROUP = 786432;
    /**
     * STATE_TIMEOUT and STATE_BUFFER are event ids, not request states. The first is posted as a
     * timer and the second as an immediate event, and onEvent routes both back to this object.
     */
    private static final int STATE_TIMEOUT = 786434;
    /**
     * A byte cap on responseBuffer: deliverResponse skips any chunk that would bring the collected
     * body to 65520 bytes or more.
     */
    private static final int STATE_READ_SIZE = 65520;
    /**
     * isFinished, isClosed, hasResponse, isReceiving and isSending compare request states by
     * number, so the order matters: PREOPEN 1, OPEN_PEND 2, SEND_INIT 3, SEND_PEND 4, SEND_BODY 5,
     * SEND_DONE 6, RECV_HDRS 7, RECV_PEND 8, CLOSE_PEND 9, CLOSE_MORE 10, CLOSED 11, with UNUSED 0
     * below the range.
     */
    private static final int STATE_OPEN_PEND = 2;
    private static final int STATE_CLOSE_MORE = 10;
    private static final int STATE_CLOSE_PEND = 9;
    private static final int STATE_RECV_PEND = 8;
    private static final int STATE_CLOSED = 11;
    private static final int STATE_SEND_BODY = 5;
    private static final int STATE_SEND_PEND = 4;
    private static final int STATE_PREOPEN = 1;
    private static final int STATE_SEND_DONE = 6;
    private static final int STATE_BUFFER = 786433;
    private static final int HTTP_OK = 200;
    private static final int HTTP_MOVED_PERM = 301;
    private static final int HTTP_NOT_MODIFIED = 304;
    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_MOVED_TEMP = 302;
    private static final int STATE_UNUSED = 0;
    private static final int STATE_SEND_INIT = 3;
    private static final int STATE_RECV_HDRS = 7;
    private static final String EMPTY = "";
    private static final int DEFAULT_TCP_TIMEOUT = 60;
    private static final String LINE_SEPARATOR = "\r\n";
    private static final String BOUNDARY = "V2ymHFg03ehbqgZCaKO6jy";
    private static final String BOUNDARY_PREFIX = "--";
    private static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition: ";
    private static final String CONTENT_TRANSFER_ENCODING_HEADER = "Content-Transfer-Encoding: ";
    private static final String QUOTE = "\"";
    private static final String AVATAR_ID = "avatar_id";
    private static final String BACKGROUND_IMAGE = "background_image";
    private static final String GREETING = "greeting";
    private static final String AVATAR_POSITION = "avatar_position";
    /**
     * Static, so every HttpRequest instance runs its connection callbacks and release under the
     * same monitor.
     */
    private static final Object LOCK = new Object();
    int state;
    HttpThread connection;
    int method;
    int flags;
    String url;
    int timeout;
    int retryCount;
    int errorCount;
    int sentCount;
    /**
     * The declared request body size from setContentLength. sendBody compares totalSent with it to
     * decide whether more segments are due, and POST and PUT pass it to queueRequest.
     */
    int contentLength;
    /**
     * Length of the current body segment held in requestBody; bodySent is the offset already
     * written from it.
     */
    int bodyLength;
    byte[] requestBody;
    int bodySent;
    /**
     * Sum of all segment lengths passed to setBody, counted when each segment is handed over, not
     * when it is written.
     */
    int totalSent;
    Hashtable<String, String> headers;
    boolean paused;
    int priority;
    StateStore prefs;
    EventManager network;
    TransferChannel callback;
    /**
     * Non-null only for a GET whose expectedLength was 0 at header time. deliverResponse then
     * collects the body here and calls the callback once with the whole content instead of once
     * per chunk.
     */
    ByteArrayOutputStream responseBuffer;
    boolean suspended;
    NetworkStatus networkStatus;
    /**
     * Response headers taken from onMessage; getHeader looks them up by lower-cased name.
     */
    Hashtable<String,String> responseHeaders;
    AuthListener.Event response;
    protected int statusCode;
    String contentType;
    /**
     * Response bytes the callback has consumed so far.
     */
    int bytesRead;
    /**
     * Expected response body length from Content-Length, or Integer.MAX_VALUE when the header is
     * absent. readBody and deliverResponse rewrite it when the stream ends, a read fails or a
     * non-200 status ends delivery.
     */
    int expectedLength;
    /**
     * Starts at 1 for the owner. deliverResponse and the SEND_DONE path of onCancel add one around
     * their callbacks, and release subtracts one, tearing down only at zero.
     */
    int refCount;
    /**
     * Holds received bytes between readBody and deliverResponse; release sets it to null.
     */
    ByteBuffer2 buffer;
    private String password = null;
    private String username = null;
    private DigestAuthenticator challenge = null;
    private AuthHandler context;
    /**
     * Public results of setMultipartBody: the encoded part headers and values, and the closing
     * boundary line. The Content-Length it sets is btLength plus the lengths of both.
     */
    public byte[] multipartBody = null;
    public String multipartEnd=null;
    /**
     * True only during a setMultipartBody call whose four field names match the avatar layout;
     * buildMultipartPart reads it to choose the part headers.
     */
    private boolean inMultipart=false;

    /**
     * The EventManager registration happens here, so timer and buffer events can arrive from
     * construction on; release undoes it.
     */
    public HttpRequest(AuthHandler context, TransferChannel cb) {
        this.context = context;
        this.callback = cb;
        this.state = STATE_UNUSED;
        this.responseBuffer = null;
        this.suspended = false;
        this.networkStatus = new NetworkStatus();
        this.connection = null;
        this.refCount = 1;
        this.prefs = ConfigManager.getInstance();
        this.network = EventManager.getInstance();
        this.buffer = new ByteBuffer2();
        this.network.registerListener(EVENT_GROUP, this);
        this.headers = new Hashtable<String, String>();
        this.responseHeaders = null;
    }

    private boolean setHostHeader(String url) {

        if (url.length() == 0) {
            return false;
        }
        String host;
        if (url.startsWith("http://") && url.indexOf('/', 7) > 0) {
            host = url.substring(7, url.indexOf('/', 7));

        } else if (url.startsWith("https://") && url.indexOf('/', 8) > 0) {

            host = url.substring(8, url.indexOf('/', 8));
        } else {
            return false;
        }

        setHeader(HOST_HEADER, host);

        return true;
    }

    /**
     * Re-arms the STATE_TIMEOUT timer with the fixed 60-second default; it is used while waiting
     * for the response after sending.
     */
    private void startDefaultTimer() {
        this.network.removeTimers(STATE_TIMEOUT, this);
        this.network.postTimerSeconds(STATE_TIMEOUT, getDefaultTimeout(), this, 0, 0);
    }

    /**
     * Re-arms the same timer with the per-request timeout from start or setTimeout. Both timer
     * starters remove any pending STATE_TIMEOUT timer for this object before posting a new one.
     */
    private void startReadTimer() {
        this.network.removeTimers(STATE_TIMEOUT, this);
        this.network.postTimerSeconds(STATE_TIMEOUT, this.timeout, this, 0, 0);
    }

    private void cancelTimer() {

        this.network.removeTimers(STATE_TIMEOUT, this);
    }

    /**
     * The value comes from VnoteManager's cached string or, failing that, its builder. If both are
     * null, only a debug line is logged and no User-Agent header is set.
     */
    private void setUserAgent(String userAgent, boolean skip_versions) {
        String ua = VnoteManager.getCachedLocale();
        if (ua == null) {
            ua = VnoteManager.buildUserAgent();
        }

        if (ua != null) {
            setHeader(USER_AGENT_HEADER, ua);
            return;
        } else {
            DebugLog.logDebug(LOG_HTTP, "ua cannot NULL");
        }
    }

    /**
     * When a product is configured (preference key 12), it appends the product, then -brand (key
     * 24) and /version (key 13) when present, then a space. It then appends " CM-Lib/" with the
     * build variant, then the platform. With product P, brand B, version 1 and platform X, the
     * result is "P-B/1  CM-Lib/<variant> X", with two spaces before CM-Lib.
     */
    public static String buildUserAgent(String platform, boolean skip_versions) {

        StateStore prefs = ConfigManager.getInstance();
        StringBuilder userAgent = new StringBuilder();

        String product = prefs.getStringOr(12, 0, null);
        if (product != null && product.length() > 0) {
            userAgent.append(product);

            String brand = prefs.getStringOr(24, 0, null);
            if (brand != null && brand.length() > 0) {
                userAgent.append('-');
                userAgent.append(brand);
            }

            String version = prefs.getStringOr(13, 0, null);
            if (version != null && version.length() > 0) {
                userAgent.append('/');
                userAgent.append(version);
            }
            userAgent.append(' ');
        }

        userAgent.append(" CM-Lib/");

        userAgent.append(CM_App.getBuildVariant());

        if (platform != null) {
            userAgent.append(' ');
            userAgent.append(platform);

        }

        return userAgent.toString();
    }

    /**
     * Maps the method constant to its request-line name for logs and digest authentication. An
     * unknown value trips the assertion and yields an empty string.
     */
    private String methodName(int method) {
        switch (method) {

            case GET:
                return "GET";
            case HEAD:
                return "HEAD";
            case POST:
                return "POST";
            case PUT:
                return "PUT";
            case DELETE:
                return "DELETE";
        }
        DebugLog.assertCondition(false);
        return "";
    }

    /**
     * Reads Content-Type and Content-Length from the response headers. A present length is parsed
     * with a fallback of 0. An absent one becomes Integer.MAX_VALUE, which readBody treats as
     * reading until the stream ends. It always returns true.
     */
    private boolean parseResponseHeaders() {

        this.contentType = getHeader(CONTENT_TYPE_HEADER);
        if (this.contentType != null) {
            DebugLog.logDebug(LOG_HTTP, "CM+HT resp c-typ " + this.contentType);
        } else {
            DebugLog.logDebug(LOG_HTTP, "CM+HT no resp c-typ");
        }

        String contentLength = getHeader(CONTENT_LENGTH_HEADER);
        if (contentLength != null) {
            this.expectedLength = StringUtil.parseIntOr(contentLength, 0);
            DebugLog.logDebug(LOG_HTTP, "CM+HT resp c-len " + this.expectedLength);
        } else {
            this.expectedLength = 2147483647;
            DebugLog.logWarn(LOG_HTTP, "CM+HT no resp c-len");
        }

        return true;
    }

    /**
     * Writes as much of the current segment as the connection accepts, starting at bodySent. It
     * acts only in SEND_BODY, so calls from onCancel or onSendComplete after the state has moved
     * on do nothing.
     */
    private void sendBody() {
        if (this.state != STATE_SEND_BODY) {
            return;
        }

        // With no body left, the request is complete: the state switches to RECV_HDRS (state 7)
        // and the connection is asked for the response.
        if (this.requestBody == null || this.bodyLength == 0) {
            setState(7);
            this.connection.requestBody();
            startDefaultTimer();
            return;
        }

        DebugLog.assertCondition((this.bodySent <= this.bodyLength));

        int sent = this.connection.postData(this.requestBody, this.bodySent, this.bodyLength - this.bodySent);

        // Zero means the write would block: the per-request timer guards the wait, and a later
        // onCancel calls sendBody again. A negative value ends the request with status 40, and
        // callers that see CLOSED then deliver.
        if (sent == 0) {
            startReadTimer();
            DebugLog.logDebug(LOG_HTTP, "CM+HT send wouldblock");
        } else if (sent < 0) {
            DebugLog.logError(LOG_HTTP, "CM+HT Post err ");
            this.statusCode = 40;
            setState(11);
            return;
        } else {
            cancelTimer();
        }

        this.bodySent += sent;

        DebugLog.assertCondition(((this.bodySent <= this.bodyLength)));

        // The segment is finished. With contentLength 1000, a first setBody of 400 ends here with
        // totalSent 400 < 1000, so the segment is dropped and the state becomes SEND_DONE until
        // the next setBody. After a second segment of 600, totalSent equals 1000 and the request
        // moves on to reading headers.
        if (this.bodySent == this.bodyLength) {
            this.bodySent = 0;

            if (this.totalSent < this.contentLength) {
                this.requestBody = null;
                this.bodyLength = 0;
                setState(STATE_SEND_DONE);
            } else {
                setState(STATE_RECV_HDRS);
                this.connection.requestBody();
                startDefaultTimer();
                return;
            }
        }

        // Reached after a partial write and after entering SEND_DONE; it tells the connection that
        // this round of sending is over.
        this.connection.signalSendComplete();
    }


    /**
     * isFinished (CLOSE_MORE, CLOSED or UNUSED) means no more data will be delivered. isClosed
     * also includes CLOSE_PEND, where reading is over but buffered bytes may still go to the
     * callback.
     */
    public boolean isFinished() {
        return this.state >= STATE_CLOSE_MORE || this.state < STATE_PREOPEN;
    }

    public boolean hasResponse() {
        return this.state >= STATE_RECV_PEND;
    }

    public boolean isReceiving() {
        return this.state >= STATE_RECV_HDRS;
    }

    public boolean isClosed() {
        return this.state >= STATE_CLOSE_PEND || this.state < STATE_PREOPEN;
    }

    public boolean isSending() {
        return this.state >= STATE_SEND_PEND && this.state <= STATE_SEND_DONE;
    }

    /**
     * In RECV_PEND or CLOSE_PEND, it takes the buffer's readable bytes, clipped to expectedLength.
     * It either appends them to responseBuffer or passes them to TransferChannel.transfer, whose
     * return value is the number of bytes taken. bytesRead grows by that amount, and reaching
     * expectedLength moves the state to CLOSE_MORE. Bytes not taken move to the front of the
     * buffer, and a STATE_BUFFER event schedules another call.
     */
    protected void deliverResponse() {

        if (this.state == STATE_UNUSED) {
            return;
        } else if (!hasResponse()) {

            DebugLog.assertCondition(false);
            return;
        }

        // Holds a reference while the callback runs. The release at the end drops it, and tears
        // everything down if other releases have brought the count down meanwhile.
        this.refCount++;


        int offset = 0;
        int length = 0;

        if (this.state == STATE_RECV_PEND
                || this.state == STATE_CLOSE_PEND) {


            length = this.buffer.readableCount();

            if (length != 0) {

                offset = this.buffer.readPos;

                // Clips the chunk at the declared end. With expectedLength 1000, bytesRead 900 and
                // 150 readable bytes, the state becomes CLOSE_PEND, 50 extra bytes are logged and
                // only 100 are passed on. A zero expectedLength skips this check.
                if (((bytesRead + length) >= this.expectedLength) && this.expectedLength > 0) {
                    setState(STATE_CLOSE_PEND);
                    if ((bytesRead + length) > this.expectedLength) {

                        DebugLog.logError(LOG_HTTP, "CM+HT got extra bytes" + (bytesRead + length - this.expectedLength));
                        length = this.expectedLength - bytesRead;
                    }
                }

                if (this.responseBuffer != null) {
                    // A chunk that would reach the 65520-byte cap is skipped whole and logged, yet
                    // it still counts as consumed, because consumed stays equal to length.
                    if ((this.responseBuffer.size() + length) >= STATE_READ_SIZE) {

                        DebugLog.logError(LOG_HTTP, "CM+HT resp c too big, ig " + length + " bytes");
                    } else {

                        // After the copy, the source bytes in the shared buffer are zeroed.
                        this.responseBuffer.write(this.buffer.data, offset, length);

                        for (int i = 0; i < length; i++) {
                            this.buffer.data[offset + i] = 0;
                        }
                        DebugLog.logDebug(LOG_HTTP, "CM+HT app " + length + " bytes to simple resp c");

                    }
                }
            }
        }

        int consumed = length;
        // Any status other than 200 makes this chunk the last one: expectedLength becomes the
        // bytes read so far plus this chunk, so bytesRead can reach it in this call.
        if (this.statusCode != HTTP_OK) {
            this.expectedLength = length + bytesRead;

            if (this.statusCode == 30 ||
                    this.statusCode == 31 ||
                    this.statusCode == 40 ||
                    this.statusCode == 41 ||
                    this.statusCode == 42 ||
                    this.statusCode == 43) {

                // For these failure codes, a NetworkStatus that reports no connection replaces the
                // code with 8. Once release has cleared networkStatus, the code is left unchanged.
                if (this.networkStatus != null && !this.networkStatus.isConnected()) {
                    DebugLog.logError(LOG_HTTP, "CM+HT no network connected. Changing response status from %d to %d(HTTP_NET_NO_COVERAGE)",
                            this.statusCode, 8);
                    this.statusCode = 8;
                }
            }

        }
        // Streaming mode: each chunk goes to the callback together with the total expected length,
        // and the return value says how many bytes it accepted.
        if (this.callback != null && this.responseBuffer == null) {
            DebugLog.logDebug(LOG_HTTP, "CM+HT >cb " + this.statusCode + " " + length + " " + this.expectedLength
                    + " " + (this.contentType == null ? "null" : this.contentType));

            consumed = this.callback.transfer(this.statusCode, this.contentType == null ? null : this.contentType, this.expectedLength, this.buffer.data, offset, length);

            DebugLog.logDebug(LOG_HTTP, "CM+HT <cb " + consumed);
        }
        // Counting happens only in the reading states. Error and redirect paths that jump straight
        // to CLOSED or CLOSE_MORE deliver with length 0 and leave bytesRead unchanged.
        if (this.state == STATE_RECV_PEND
                || this.state == STATE_CLOSE_PEND) {

            this.bytesRead += consumed;

            if (this.expectedLength >= 0) {
                DebugLog.assertCondition(this.bytesRead <= this.expectedLength);
                if (this.bytesRead == this.expectedLength) {
                    setState(STATE_CLOSE_MORE);
                }
            }
        }


        // Collected mode delivers once, after the request is finished, with the whole body, or
        // with null data when nothing was collected. A mismatch with the header length is only
        // logged.
        if (this.callback != null && this.responseBuffer != null && isFinished()) {
            int size = this.responseBuffer.size();

            if (this.expectedLength != size) {
                DebugLog.logError(LOG_HTTP, "CM+HT ig hdr c-len " + this.expectedLength);
            }


            DebugLog.logDebug(LOG_HTTP, "CM+HT >cb " + this.statusCode
                    + " " + size + " " + (this.contentType != null ? this.contentType : "null"));

            consumed = this.callback.transfer(this.statusCode, this.contentType != null ? this.contentType : null, size, size > 0 ? this.responseBuffer.toByteArray() : null, 0, size);

            DebugLog.logDebug(LOG_HTTP, "CM+HT <cb " + consumed);
        }


        if (isClosed()) {
            cancelTimer();
        }


        // clear resets both positions to 0, so the loop below moves the unconsumed tail to the
        // start of the array. Copying forward works because each destination index is lower than
        // its source index.
        this.buffer.clear();

        // Move bytes the callback did not consume to the start of the buffer
        length -= consumed;
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                this.buffer.data[this.buffer.writePos++] = this.buffer.data[offset + consumed++];
            }
            // The posted event comes back through onEvent and onBufferReady, which gives the
            // callback another chance at the remaining bytes outside this call.
            this.network.postEvent(STATE_BUFFER, this, 0, 0);
        }


        AppWorker.wakeup();

        // Drops the reference taken above; this can end in full teardown and state UNUSED.
        release();
    }

    /**
     * Stored for onProgress, which applies the credentials when the connection opens.
     */
    public void setCredentials(DigestAuthenticator challenge, String username, String password) {
        this.challenge = challenge;
        this.username = username;
        this.password = password;
    }

    /**
     * Builds an authenticator from the WWW-Authenticate header of a 401 or 200 response. It
     * returns null when the header is absent or when acceptChallenge rejects it.
     */
    public DigestAuthenticator parseChallenge() {

        DebugLog.assertCondition(this.state >= STATE_RECV_PEND);
        DebugLog.assertCondition(statusCode == HTTP_UNAUTHORIZED || statusCode == HTTP_OK);

        String s = getHeader(WWW_AUTHENTICATE_HEADER);

        if (s == null) {
            if (statusCode == HTTP_UNAUTHORIZED) {
                DebugLog.logError(LOG_HTTP, "CM+HT no chal in " + statusCode);
            } else {
                DebugLog.logDebug(LOG_HTTP, "CM+HT no chal in " + statusCode);
            }
            return null;
        }
        DigestAuthenticator challenge = new DigestAuthenticator();
        if (!challenge.acceptChallenge(s, statusCode)) {
            return null;
        }
        return challenge;
    }

    /**
     * Runs from the STATE_BUFFER event posted by deliverResponse, and delivers only when leftover
     * bytes remain and the request has not finished.
     */
    public void onBufferReady() {
        if (!isFinished()) {
            DebugLog.assertCondition((this.state == STATE_RECV_PEND
                    || this.state == STATE_CLOSE_PEND));

            if (this.buffer.readableCount() > 0) {
                deliverResponse();
            }
        }
    }


    /**
     * Fired by the STATE_TIMEOUT timer. The status records where the request stalled: 8 when a
     * network change suspended it, 31 while opening, 52 in SEND_INIT, 42 while sending the body
     * and 43 otherwise. The request then closes and delivers.
     */
    protected void onTimeout() {

        if (isFinished()) {
            DebugLog.logError(LOG_HTTP, "CM+HT timeout " + this.state);
            return;
        }

        DebugLog.logError(LOG_HTTP, "CM+HT timeout");
        if (this.suspended) {
            this.statusCode = 8;
        } else {
            if (this.state == STATE_OPEN_PEND) {

                this.statusCode = 31;
            } else if (this.state == STATE_SEND_INIT) {
                this.statusCode = 52;
            } else if (this.state == STATE_SEND_BODY) {
                this.statusCode = 42;
            } else {
                this.statusCode = 43;
            }
        }


        setState(STATE_CLOSED);
        deliverResponse();
    }

    /**
     * Drops one reference. The NetworkStatus registration is removed on every call, before the
     * count is checked. At zero, the connection is shut down and this object's events, timers and
     * listener registration are removed. The buffers and body are then dropped and the state
     * returns to UNUSED. A call on an UNUSED request only does the NetworkStatus step.
     */
    public void release() {
        synchronized (LOCK) {
            if (this.networkStatus != null) {
                this.networkStatus.unregister();
                this.networkStatus = null;
            }
            if (this.state == STATE_UNUSED) {
                return;
            } else {
                DebugLog.assertCondition((this.refCount > 0));

                this.refCount--;

                if (this.refCount > 0) {

                    return;
                }


                if (this.connection != null) {
                    try {
                        this.connection.shutdown();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }

                if (this.network != null) {
                    this.network.removeEventsFor(this);
                    this.network.removeTimersFor(this);
                    this.network.unregisterListener(EVENT_GROUP, this);
                }

                this.buffer = null;


                if (this.responseBuffer != null) {
                    this.responseBuffer = null;
                }

                this.requestBody = null;
            }
        }
        // Reached only when the count hit zero, because the early returns inside the synchronized
        // block leave the method.
        setState(STATE_UNUSED);

    }

    /**
     * Registers this request as a listener with NetworkStatus at the given priority. It must run
     * before the first release, because release sets networkStatus to null.
     */
    public void setPriority(int priority) {

        this.priority = priority;
        this.networkStatus.register(this, priority);
    }

    /**
     * The connection's signal that a send round has finished. Outside the receive states it
     * expects SEND_DONE with the next segment already supplied by setBody, and it resumes sending
     * that segment.
     */
    public void onSendComplete() {

        if (!isReceiving()) {
            DebugLog.assertCondition((this.state == STATE_SEND_DONE));
            DebugLog.assertCondition((this.totalSent <= this.contentLength));

            setState(STATE_SEND_BODY);
            DebugLog.assertCondition((this.bodySent == 0));
            sendBody();
            if (this.state == STATE_CLOSED) {
                deliverResponse();
            }
        }
    }

    /**
     * Allowed only in PREOPEN. When a paused request reaches SEND_DONE, onCancel closes the
     * callback.
     */
    public void setPaused(boolean state) {


        DebugLog.assertCondition((this.state == STATE_PREOPEN));
        this.paused = state;
    }

    void setState(int state) {

        this.state = state;
    }


    /**
     * Seconds. Values of zero or below keep the current timeout, which start sets to 60.
     */
    public void setTimeout(int tcp) {

        DebugLog.assertCondition((this.state == STATE_PREOPEN));

        if (tcp > 0) {
            this.timeout = tcp;
        }
    }


    /**
     * Builds one part's headers: the boundary line and a Content-Disposition line. When fileType
     * is given, it adds a Content-Type line (with charset when set), an optional
     * Content-Transfer-Encoding line and the blank line that ends the headers. In the avatar
     * layout, avatar_id, background_image and avatar_position get plain field dispositions,
     * greeting gets a filename and any other name gets none. Outside that layout, a non-blank
     * avatarData is appended as the part's value.
     */
    StringBuffer buildMultipartPart(String boundary, String filename, String param, String fileType, String charSet, String encoding, String avatarData) {

        StringBuffer str = new StringBuffer(EMPTY);


        str.append(BOUNDARY_PREFIX).append(boundary).append(LINE_SEPARATOR);


        if (!inMultipart) {
            if (!StringUtil.isBlank(filename) && !StringUtil.isBlank(fileType)) {


                str.append(CONTENT_DISPOSITION_HEADER)
                        .append("form-data; name=\"")
                        .append(param + QUOTE)
                        .append("; filename=\"" + filename + QUOTE)
                        .append(LINE_SEPARATOR);
            } else {

                str.append(CONTENT_DISPOSITION_HEADER)
                        .append("form-data; name=\"")
                        .append(param)
                        .append(QUOTE)
                        .append(LINE_SEPARATOR);
            }
        } else if (param.equals(AVATAR_ID) || param.equals(BACKGROUND_IMAGE)||param.equals(AVATAR_POSITION)) {
            str.append(CONTENT_DISPOSITION_HEADER)
                    .append("form-data; name=\"")
                    .append(param)
                    .append(QUOTE)
                    .append(LINE_SEPARATOR);
        } else if (param.equals(GREETING)) {
            str.append(CONTENT_DISPOSITION_HEADER)
                    .append("form-data; name=\"")
                    .append(param + QUOTE)
                    .append("; filename=\"" + filename + QUOTE)
                    .append(LINE_SEPARATOR);
        }


        if (!StringUtil.isBlank(fileType)) {

            if (!StringUtil.isBlank(charSet)) {
                str.append(CONTENT_TYPE_HEADER)
                        .append(": ")
                        .append(fileType)
                        .append(";")
                        .append(" charset=")
                        .append(charSet)
                        .append(LINE_SEPARATOR);
            } else {
                str.append(CONTENT_TYPE_HEADER)
                        .append(": ")
                        .append(fileType)
                        .append(LINE_SEPARATOR);
            }

            if (encoding != null && encoding.length() > 0) {
                str.append(CONTENT_TRANSFER_ENCODING_HEADER)
                        .append(encoding)
                        .append(LINE_SEPARATOR)
                        .append(LINE_SEPARATOR);
            } else {

                str.append(LINE_SEPARATOR)
                        .append(LINE_SEPARATOR);
            }
        }
        if (!inMultipart && !StringUtil.isBlank(avatarData) && (!avatarData.equals(EMPTY) || !avatarData.equals(null))) {
            str.append(avatarData);
        }


        return str;
    }

    public String getBoundary() {
        return BOUNDARY;
    }

    public int getDefaultTimeout() {
        return DEFAULT_TCP_TIMEOUT;
    }

    /**
     * The network-status answer. Raw statuses 1 to 6 go to the context's onError. Otherwise the
     * mapped code decides: 2 or 9 suspends the request until onError reports success, any other
     * non-zero code closes it, and 0 opens the connection.
     */
    @Override
    public void onStatus(int status) {

        DebugLog.assertCondition(this.connection == null);

        if (status > 0 && status < 7) {

            this.context.onError(mapStatus(status));
            return;
        }

        // Raw 3 and 4 were forwarded above, so only raw 10 (mapped to 9) reaches the suspend
        // branch here.
        int mapped = mapStatus(status);


        if (mapped != 0) {

            if (mapped == 2 || mapped == 9) {
                DebugLog.logDebug(LOG_HTTP, "OnMakeNetGranted: suspending reason " + mapped);
                this.suspended = true;
                return;
            }
            DebugLog.logDebug(LOG_HTTP, "CM+HT blocked " + status);
            this.statusCode = mapped;
            setState(STATE_CLOSED);
            deliverResponse();
            return;
        }
        // Both branches open the connection the same way; only an UNUSED request first asks the
        // context to handle it. The HttpThread gets the 60-second default and the per-request
        // timeout, both in milliseconds, and the read timer guards the open.
        if (this.state == STATE_UNUSED) {

            this.context.handleRequest(this);
            DebugLog.assertCondition((this.totalSent <= this.contentLength));
            setState(STATE_OPEN_PEND);

            this.connection = new HttpThread(this.url, this.method, getDefaultTimeout() * 1000,
                    this.timeout * 1000, this);
            this.connection.start();
            startReadTimer();
            return;

        } else {
            setState(STATE_OPEN_PEND);

            this.connection = new HttpThread(this.url, this.method, getDefaultTimeout() * 1000,
                    this.timeout * 1000, this);
            this.connection.start();
            startReadTimer();
            return;
        }
    }

    /**
     * The connection's signal that data can be read. A request still in a send state moves to
     * RECV_HDRS first. In RECV_HDRS it asks for the response headers. In RECV_PEND it reads into
     * the buffer, delivers when closed or when data is present, and signals the end of the read
     * round unless the request closed.
     */
    @Override
    public void onStart() {
        synchronized (LOCK) {
            if (this.connection == null || isClosed()) {
                return;
            }

            if (isSending()) {
                setState(STATE_RECV_HDRS);
            }

            DebugLog.assertCondition((this.state == STATE_RECV_HDRS || this.state == STATE_RECV_PEND));

            if (this.state == STATE_RECV_HDRS) {
                this.connection.requestBody();
                startDefaultTimer();
                return;
            }

            readBody();

            if (this.state == STATE_UNUSED) {
                return;
            }
            DebugLog.assertCondition((this.state == STATE_RECV_HDRS || this.state == STATE_RECV_PEND ||
                    this.state == STATE_CLOSE_PEND || this.state == STATE_CLOSE_MORE || this.state == STATE_CLOSED));
            if (isClosed() || this.buffer.readableCount() > 0) {
                deliverResponse();
            }

            if (isClosed()) {
                return;
            }

            this.connection.signalReadComplete();
        }
    }

    /**
     * Response headers have arrived. An empty header map ends the request with status 44. 301,
     * 302, 304 and 401 are delivered at once without a body, as is a zero-length response without
     * a responseBuffer. Any other response enters RECV_PEND and starts reading.
     */
    @Override
    public void onMessage(AuthListener.Event response) {
        synchronized (LOCK) {
            if (this.connection == null || isFinished()) {
                return;
            }

            cancelTimer();

            this.response = response;
            this.statusCode = response.code;
            this.responseHeaders = response.params;

            if (responseHeaders == null || responseHeaders.isEmpty() || !parseResponseHeaders()) {

                this.statusCode = 44;
                setState(STATE_CLOSED);
                deliverResponse();
                return;
            }

            // A GET with an expectedLength of 0 collects its body in responseBuffer and keeps
            // reading instead of closing at once, so the callback gets the body in one piece.
            if (this.expectedLength == 0 && this.method == GET) {

                this.responseBuffer = new ByteArrayOutputStream();
            }


            if (this.expectedLength == 0 && this.responseBuffer == null
                    || (this.statusCode == HTTP_MOVED_PERM || this.statusCode == HTTP_UNAUTHORIZED || this.statusCode == HTTP_NOT_MODIFIED || this.statusCode == HTTP_MOVED_TEMP)) {

                setState(STATE_CLOSE_MORE);
                deliverResponse();
                return;
            }


            setState(STATE_RECV_PEND);
            this.buffer.clear();

            readBody();

            if (isClosed() || this.buffer.readableCount() > 0) {
                deliverResponse();
            }

        }
    }

    /**
     * The result of opening the connection. A non-zero status closes the request with that code.
     * On success it sets the Host header, adds Authorization when credentials were stored, enters
     * SEND_PEND, issues the request by method and arms the 60-second timer.
     */
    @Override
    public void onProgress(int status) {
        synchronized (LOCK) {
            if (this.connection == null || isFinished()) {
                return;
            }

            DebugLog.assertCondition((this.state == STATE_OPEN_PEND));

            if (status != 0) {
                DebugLog.logError(LOG_HTTP, "CM+HT open cb err " + status);

                this.statusCode = status;

                setState(STATE_CLOSED);

                deliverResponse();
                return;
            }

            DebugLog.logDebug(LOG_HTTP, "CM+HT URL " + methodName(this.method) + " " + this.url + " headers: " + this.headers);

            if (!setHostHeader(this.url)) {

                DebugLog.logDebug(LOG_HTTP, "CM+HT bad url:" + this.url);
                this.statusCode = 10;
                setState(STATE_CLOSED);
                deliverResponse();
                return;
            }

            if (this.challenge != null) {

                applyAuth(this.challenge, this.username, this.password);
            }


            setState(STATE_SEND_PEND);

            // GET, DELETE and POST/PUT use different connection calls, and only POST and PUT pass
            // contentLength. Other methods are only logged.
            switch (this.method) {
                case GET:
                    this.connection.startConnect(this.headers);
                    break;
                case POST:
                case PUT:
                    this.connection.queueRequest(this.headers, this.contentLength);
                    break;
                case DELETE:
                    this.connection.startReceive(this.headers);
                    break;
                default:
                    DebugLog.logError(46, "Unimplemented Http method: " + this.method);
                    break;
            }

            startDefaultTimer();
        }
    }

    /**
     * A network-change report, translated by mapStatus. 2 and 9 (raw 3, 4 or 10) suspend the
     * transfer once and arm the read timer. 8 (raw 11 or any unlisted value) closes the request
     * only if NetworkStatus reports no connection. 0 resumes a suspended request, reusing the
     * connection or opening a new one. Every other code closes the request with that code.
     */
    @Override
    public void onError(int status) {

        status = mapStatus(status);


        switch (status) {

            case 2:
            case 9:

                if (!this.suspended) {

                    DebugLog.logDebug(LOG_HTTP, "OnNetChange: suspending reason " + status);
                    this.suspended = true;
                    startReadTimer();

                    this.connection.suspendTransfer();
                }
                break;

            case 8:

                if (this.networkStatus != null && !this.networkStatus.isConnected()) {
                    this.statusCode = status;
                    setState(STATE_CLOSED);
                    deliverResponse();
                }
                break;
            case 0:

                if (this.suspended) {
                    this.suspended = false;

                    if (this.state == STATE_UNUSED) {
                        DebugLog.logDebug(LOG_HTTP, "OnNetChange: HTTP_SUCCESS while suspended calling setHttpRequest");
                        this.context.handleRequest(this);
                        DebugLog.assertCondition((this.totalSent <= this.contentLength));

                    }

                    setState(STATE_OPEN_PEND);

                    if (this.connection == null) {
                        this.connection = new HttpThread(this.url, this.method, getDefaultTimeout() * 1000,
                                this.timeout * 1000, this);
                        this.connection.start();
                    } else {
                        this.connection.resumeTransfer();
                    }
                    startReadTimer();
                }
                break;

            default:

                this.statusCode = status;
                setState(STATE_CLOSED);
                deliverResponse();
                break;

        }
    }

    /**
     * Events for the whole EVENT_GROUP arrive here, so each one is acted on only when its target
     * is this request.
     */
    @Override
    public void onEvent(int event, int tag, Object target, int param1, int param2) {
        switch (event) {

            case STATE_TIMEOUT:

                if (target == this) {
                    onTimeout();
                }
                break;

            case STATE_BUFFER:

                if (target == this) {
                    onBufferReady();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Clears the connection, so callbacks that check for a null connection ignore anything later.
     * onError's resume path then opens a fresh connection.
     */
    @Override
    public void onComplete() {
        this.connection = null;
    }

    /**
     * A connection failure. In SEND_BODY, a code below 44 is recorded but the request still moves
     * on to read the response headers; otherwise it closes and delivers.
     */
    @Override
    public void onFailure(int status) {
        synchronized (LOCK) {
            if (this.connection == null || isFinished()) {
                return;
            }

            DebugLog.assertCondition((this.state > STATE_PREOPEN));

            DebugLog.logDebug(LOG_HTTP, "CM+HT netchg cb " + status);

            this.statusCode = status;

            if (this.state == STATE_SEND_BODY && status < 44) {

                setState(STATE_RECV_HDRS);

                this.connection.requestBody();
                startDefaultTimer();
                return;
            }
            setState(STATE_CLOSED);
            deliverResponse();
        }
    }

    /**
     * The result of sending the request line and headers. 200 goes straight to reading headers,
     * and 0 means the body may now be written. 301, 302, 304 and 401 record the code and read the
     * response headers, and any other code closes the request. Delivery happens here only in
     * CLOSE_MORE or CLOSED, which includes a failed body write.
     */
    @Override
    public void onRetry(int status) {
        synchronized (LOCK) {
            if (this.connection == null || isFinished()) {
                return;
            }

            DebugLog.assertCondition((this.state == STATE_RECV_HDRS || this.state == STATE_SEND_PEND));

            if (status == HTTP_OK) {

                setState(STATE_RECV_HDRS);
                this.connection.requestBody();
                startDefaultTimer();
                return;
            }

            if (status == 0) {

                setState(STATE_SEND_BODY);
                sendBody();
            } else {

                if (status == HTTP_MOVED_PERM || status == HTTP_UNAUTHORIZED) {
                    DebugLog.logDebug(LOG_HTTP, "CM+HT conn cb err " + status);
                } else {

                    DebugLog.logError(LOG_HTTP, "CM+HT conn cb err " + status);
                }

                this.statusCode = status;

                if (status == HTTP_MOVED_PERM || status == HTTP_UNAUTHORIZED ||
                        status == HTTP_NOT_MODIFIED || status == HTTP_MOVED_TEMP) {

                    setState(STATE_RECV_HDRS);
                    this.connection.requestBody();
                    startDefaultTimer();
                    return;
                } else {
                    setState(STATE_CLOSED);
                }
            }

            if (this.state >= STATE_CLOSE_MORE) {
                deliverResponse();
            }

        }
    }

    /**
     * The connection's signal to continue. In SEND_BODY it retries a write that would block. In
     * RECV_HDRS it asks for the response again.
     */
    @Override
    public void onCancel() {
        synchronized (LOCK) {
            if (this.connection == null || isClosed()) {
                return;
            }

            switch (this.state) {

                case STATE_SEND_BODY:

                    sendBody();
                    if (this.state == STATE_CLOSED) {
                        deliverResponse();
                    }
                    break;

                case STATE_SEND_DONE:

                    DebugLog.assertCondition(this.paused);

                    DebugLog.logDebug(LOG_HTTP, "CM+HT continue cb");

                    // The extra reference pairs with the release below, so the count is unchanged,
                    // but release still drops the NetworkStatus registration.
                    this.refCount++;
                    if (this.paused) {
                        this.callback.close();
                        AppWorker.wakeup();
                    }
                    release();
                    break;
                case STATE_RECV_HDRS:

                    this.connection.requestBody();
                    startDefaultTimer();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Sets Content-Length and, when given, Content-Type. It also stores the size that sendBody
     * compares with totalSent to know when the last segment has gone.
     */
    public void setContentLength(int size, String type) {

        setHeader(CONTENT_LENGTH_HEADER, NumberConverter.formatInt(size, true, 0, false));

        if (type != null) {
            setHeader(CONTENT_TYPE_HEADER, type);
        }
        this.contentLength = size;

        DebugLog.logDebug(LOG_HTTP, "CM+HT req c " + this.contentLength + " " + type);
    }

    /**
     * Hands over the next body segment, allowed in PREOPEN or in SEND_DONE between segments, after
     * sendBody has let go of the previous one. The array is kept by reference until it has been
     * written.
     */
    public void setBody(byte[] data, int length) {

        DebugLog.assertCondition(((this.state == STATE_PREOPEN) || (this.state == STATE_SEND_DONE)));
        DebugLog.assertCondition(data != null);

        DebugLog.assertCondition((length > 0));
        DebugLog.assertCondition((this.requestBody == null));
        DebugLog.assertCondition((this.bodyLength == 0));

        this.requestBody = data;
        this.bodyLength = length;
        this.totalSent += length;

        DebugLog.logDebug(LOG_HTTP, "CM+HT req c-seg " + this.bodyLength);
    }

    /**
     * Builds the multipart text that comes before the file bytes, and sets Content-Length and a
     * multipart Content-Type with the boundary. The field names avatar_id, background_image,
     * greeting, avatar_position in that order select the avatar layout. There, avatarData is split
     * on '*', and its pieces become the values of the parts named by the first, second and fourth
     * names. Otherwise there are two parts: a text value (avatarData or altText), then the file
     * part's headers.
     */
    public void setMultipartBody(String fileName, String altText, int btLength, String[] fieldName, String[] fileType, String[] encoding, String[] charSet, String avatarData) {


        if (fieldName != null && fieldName.length == 4 && fieldName[0].equals(AVATAR_ID) && fieldName[1].equals(BACKGROUND_IMAGE) && fieldName[2].equals(GREETING)&&fieldName[3].equals(AVATAR_POSITION)) {
            inMultipart = true;
        }


        StringBuffer strb = buildMultipartPart(getBoundary(), null, fieldName[0], fileType[0], charSet[0], encoding[0], avatarData);


        String[] multiPartAvatarData = null;
        if(avatarData!=null && avatarData.length()>0)
            multiPartAvatarData = avatarData.split("\\*");

        // Outside the avatar layout, buildMultipartPart already wrote a non-blank avatarData as
        // the first value, so only the line end is added; otherwise altText is the value.
        if (!inMultipart) {
            if (!StringUtil.isBlank(avatarData)) {
                strb.append(LINE_SEPARATOR);
            } else {
                strb.append(altText);
                strb.append(LINE_SEPARATOR);
            }
        } else {
            if (multiPartAvatarData != null && multiPartAvatarData.length > 1) {
                strb.append(multiPartAvatarData[0]);
                strb.append(LINE_SEPARATOR);
            } else
                DebugLog.logError(52, "CM_HttpRequest: avatar data (" + fieldName[0] + " for URL - FB publishing) missing.");
        }


        if (!inMultipart) {

            // charSet[1] is used only when the array has a second entry; fieldName, fileType and
            // encoding always need at least two.
            if (charSet.length > 1) {
                strb.append(buildMultipartPart(getBoundary(), fileName, fieldName[1], fileType[1], charSet[1], encoding[1], null));
            } else {
                strb.append(buildMultipartPart(getBoundary(), fileName, fieldName[1], fileType[1], null, encoding[1], null));
            }
        } else {

            strb.append(buildMultipartPart(getBoundary(), fileName, fieldName[1], fileType[1], charSet[1], encoding[1], null));

            if (multiPartAvatarData != null && multiPartAvatarData.length > 1) {
                strb.append(multiPartAvatarData[1]);
                strb.append(LINE_SEPARATOR);
            } else
                DebugLog.logError(52, "CM_HttpRequest: avatar data (" + fieldName[1] + " for URL - FB publishing) missing.");

            // avatar_position (index 3) is written before greeting (index 2), so greeting is the
            // last part and its headers close the preamble.
            strb.append(buildMultipartPart(getBoundary(), fileName, fieldName[3], fileType[3], charSet[3], encoding[3], null));
            if (multiPartAvatarData != null && multiPartAvatarData.length > 2) {
                strb.append(multiPartAvatarData[2]);
                strb.append(LINE_SEPARATOR);
            } else
                DebugLog.logError(52, "CM_HttpRequest: avatar data (" + fieldName[3] + " for URL - FB publishing) missing.");

            strb.append(buildMultipartPart(getBoundary(), fileName, fieldName[2], fileType[2], charSet[2], encoding[2], null));

            // Drops the last two characters of the built text, then resets inMultipart for the
            // next call.
            strb.deleteCharAt(strb.length() - 1);
            strb.deleteCharAt(strb.length() - 1);

            inMultipart = false;

        }
        // The length covers three pieces sent in order: this preamble, btLength file bytes and the
        // closing boundary line.
        multipartEnd = LINE_SEPARATOR + BOUNDARY_PREFIX + getBoundary() + BOUNDARY_PREFIX + LINE_SEPARATOR;
        multipartBody = strb.toString().getBytes();
        int boundaryLen = multipartBody.length + multipartEnd.length();

        setContentLength((btLength + boundaryLen), "multipart/form-data; boundary=" + getBoundary());

    }

    /**
     * Request headers are kept in a Hashtable, so a repeated key replaces the earlier value, and a
     * null key or value throws.
     */
    public void setHeader(String key, String val) {
        this.headers.put(key, val);
    }

    /**
     * Allowed only in PREOPEN; entries are merged in and replace existing keys.
     */
    public void setHeaders(Hashtable<String, String> headers) {

        DebugLog.assertCondition((this.state == STATE_PREOPEN));
        DebugLog.assertCondition((headers != null));

        this.headers.putAll(headers);
    }


    /**
     * Called from onProgress in OPEN_PEND with the stored credentials. A digest challenge signs
     * with the method name and the full URL; other schemes get only the user and password. The
     * result replaces any existing Authorization header.
     */
    public void applyAuth(DigestAuthenticator auth, String user, String password) {

        if (auth == null) {
            return;
        }
        DebugLog.assertCondition((user != null && user.length() > 0));
        DebugLog.assertCondition((password != null && password.length() > 0));
        DebugLog.assertCondition((this.state == STATE_OPEN_PEND));

        String authString;
        if (auth.isDigest()) {
            authString = auth.getAuthorization(user, password, methodName(this.method), this.url);
        } else {
            authString = auth.getAuthorization(user, password, null, null);
        }

        setHeader(AUTHORIZATION_HEADER, authString);
    }

    // Translates a network status code into the request's status code
    int mapStatus(int status) {

        // For example, raw 10 gives 9, raw 11 gives 8, raw 1, 2, 5 and 12 all give 3, and any
        // unlisted value, negative ones included, gives 8.
        switch (status) {

            case 0:
                return 0;
            case 1:
            case 2:
                return 3;
            case 3:
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 4;
            case 7:
                return 5;
            case 8:
                return 6;
            case 9:
                return 7;
            case 10:
                return 9;
            case 11:
                return 8;
            case 12:
                return 3;
            default:
                return 8;
        }
    }

    /**
     * Keys are lower-cased before lookup, so the response map must be keyed in lower case. It
     * returns null before any response and for a null key.
     */
    public String getHeader(String key) {

        if (this.responseHeaders == null || key == null) {
            return null;
        }

        return this.responseHeaders.get(key.toLowerCase());
    }

    public Hashtable<String, String> getHeaders() {
        return this.responseHeaders;
    }


    /**
     * Reads from the connection into the buffer's free space, limited to what Content-Length still
     * allows. With expectedLength 5000, bytesRead 4000 and 200 unread bytes, at most 800 bytes are
     * requested even if 10240 are free. A limit of 0 means the body is complete, and the state
     * becomes CLOSE_PEND.
     */
    public void readBody() {

        if (this.buffer.writableCount() <= 0) {
            return;
        }

        int offset = this.buffer.writableCount();

        if (this.expectedLength > 0) {
            int remaining = this.expectedLength - this.bytesRead - this.buffer.readableCount();

            DebugLog.assertCondition((remaining >= 0));

            if (remaining < offset) {
                offset = remaining;
            }
            if (offset == 0) {
                setState(STATE_CLOSE_PEND);
                return;
            }
        }

        // A positive result is the number of bytes read; 0 means the read would block, -2 means
        // end of stream, and any other negative value is an error.
        int read = this.connection.readInto(this.buffer.data, this.buffer.writePos, offset);

        if (read > 0) {

            this.buffer.writePos += read;


            cancelTimer();
        } else if (read == 0) {

            startReadTimer();
            DebugLog.logDebug(LOG_HTTP, "CM+HT recv wouldblock");
        } else if (read == -2) {

            cancelTimer();

            // Without a Content-Length the body ends here, so the total becomes what was consumed
            // plus what is still buffered.
            if (this.expectedLength == 2147483647) {

                this.expectedLength = this.bytesRead + this.buffer.readableCount();
                DebugLog.logDebug(LOG_HTTP, "CM+HT http done recv no c-len ");
            }
            setState(STATE_CLOSE_PEND);
            return;
        } else {

            cancelTimer();

            // On a read error, the rest of the buffer is marked as written and counted in
            // expectedLength, so deliverResponse passes it on and the totals can meet at
            // CLOSE_MORE.
            this.expectedLength = this.bytesRead + this.buffer.readableCount() + this.buffer.writableCount();

            this.buffer.writePos += this.buffer.writableCount();


            DebugLog.logError(LOG_HTTP, "CM+HT http recv err ");
            setState(STATE_CLOSE_PEND);
            return;
        }


        // Only a read that returned data or would block reaches this signal; the end-of-body and
        // end-of-stream paths return earlier.
        this.connection.signalReadComplete();
    }

    /**
     * Prepares an UNUSED request. It enters PREOPEN and allocates the receive buffer with a size
     * from preferences (default 10240 bytes). It then resets the counters and sets the timeout to
     * 60 seconds and the User-Agent. It always returns 0, and headers, body and timeout can be set
     * while PREOPEN lasts.
     */
    public int start(int method, int flags, String url, String platform, boolean skip_versions) {
        DebugLog.assertCondition((this.state == STATE_UNUSED));

        DebugLog.logDebug(LOG_HTTP, "CM+HT " + method + " " + flags);

        setState(STATE_PREOPEN);
        int size = this.prefs.getInt(5120, 0, 10240);
        DebugLog.assertCondition(size > 0);
        this.buffer.allocate(size);
        this.method = method;
        this.flags = flags;

        this.url = url;
        this.totalSent = 0;
        this.bodyLength = 0;
        this.contentLength = 0;
        this.bytesRead = 0;
        this.expectedLength = 0;
        this.bodySent = 0;
        this.timeout = getDefaultTimeout();
        this.retryCount = 0;
        this.errorCount = 0;
        this.sentCount = 0;


        // Any flags value of 272 or more adds the Connection: Close header.
        if (flags >= 272) {
            setHeader(CONNECTION_HEADER, CLOSE_VALUE);
        }

        setUserAgent(platform, skip_versions);
        return 0;
    }

    /**
     * A linear buffer: bytes from readPos to writePos are unread, and bytes from writePos to
     * capacity are free. There is no wrap-around, so space comes back only through clear and the
     * compaction in deliverResponse.
     */
    public class ByteBuffer2 {

        protected byte[] data;
        protected int capacity;

        public int readPos;
        public int writePos;

        /**
         * Replaces any earlier array, so its previous contents are lost.
         */
        public void allocate(int maxSize) {
            DebugLog.assertCondition(maxSize > 0);
            this.data = new byte[maxSize];
            this.capacity = maxSize;
            clear();
        }

        public void clear() {
            this.readPos = 0;
            this.writePos = 0;
        }

        public int writableCount() {
            return this.capacity - this.writePos;
        }

        public int readableCount() {
            return this.writePos - this.readPos;
        }
    }

}
