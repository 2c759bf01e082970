/*
 * Runs one REST HTTP transaction at a time for a client type (0 to 6) and routes the results to
 * RestService. A startGet, startPost, startPostParts, startPut or startHead call stores the
 * method, path, body and headers, sets inTransaction and posts event 3932161 to itself. onEvent
 * then calls startRequest, which creates the HttpRequest with this object as both callbacks. The
 * request calls back into handleRequest to build the URL, headers, credentials and body. It then
 * calls transfer with each status and block of data. releaseRequest clears the per-request state,
 * so init must run first and a new start call must wait until the previous transaction is
 * released.
 */
package app.http.transaction;

import android.text.TextUtils;

import app.config4.ConfigManager;
import device.Clock;
import app.events.EventListener;
import app.events.EventManager;
import app.http.AuthHandler;
import app.http.DigestAuthenticator;
import app.http.HttpRequest;
import app.http.PhoneNumberHelper;
import app.http.StringUtil;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.telephony.TransferChannel;
import com.lanrerex.app.vnotes.VnoteManager;
import util.codec.Base64Encoder;

import java.util.Hashtable;

/**
 * The 7 DigestAuthenticator slots are one per client type, which matches the range
 * RequestTypes.isValid accepts; each slot is keyed by clientType.
 */
public class HttpTransaction  extends AuthHandler implements TransferChannel, EventListener {
    private ConfigManager prefs;
    private EventManager messenger;
    private RestService responder;
    private Clock clock;
    private String path;
    private HttpRequest connection;
    private int clientType;
    private boolean inTransaction;
    private int requestMethod;
    private byte[] body;
    private int pendingBodyLength;
    private RequestTypes.MimeParts multipart;
    private int transferredBytes;
    private boolean timedOut;
    /**
     * Slot stays null until a saved session loads in init or a challenge arrives in transfer, and
     * handleRequest adds credentials only when it is non-null.
     */
    private DigestAuthenticator[] sessions = new DigestAuthenticator[7];
    Hashtable<String, String> extraHeaders = null;
    Hashtable<String, String> requestHeaders = null;
    /**
     * Set when the path is already an absolute URL, so a 301 answer to a followed redirect does
     * not rewrite the stored base URL again.
     */
    private boolean redirected = false;

    private void startRequest() {
        // Path is null if the transaction was released between posting the start event and
        // handling it; the client is then told with status 10.
        if (path == null) {
            releaseRequest();
            responder.finishTransaction(clientType, 10, false);
            return;
        }
        DebugLog.assertCondition(connection == null);
        // This object serves as both callbacks, so the request later calls handleRequest and
        // transfer here.
        connection = new HttpRequest(this, this);
        TimedEvent.post(new AskNetEvent());
        connection.setPriority(RequestTypes.typeIds[clientType]);
    }

    // Derives the password from the key by encoding it twice, capped at 64 characters.
    private String makePasswordKey(String phoneNumber) {
        if (phoneNumber == null) {
            DebugLog.logWarn(50, "CM+RST no pwd key");
            return null;
        }

        // Size check runs before encoding: the Base64 length of the input, then of that result,
        // must stay under 64. Example: a 10-character key gives (12/3)*4 = 16, then (18/3)*4 = 24,
        // so it is accepted. A 36-character key gives 48, then 64, so null is returned.
        int nLengthOK = (phoneNumber.length() + 2) / 3 * 4;
        if (phoneNumber.length() == 0) {
            DebugLog.logWarn(50, "CM+RST empty pwd key");
            return null;
        }

        int nBufSize = ((nLengthOK + 2) / 3) * 4;
        int nMaxBufSize = 64;

        if (nMaxBufSize <= nBufSize) {
            DebugLog.logError(50, "CM+RST pwd key too big");
            return null;
        }

        byte[] firstPass = Base64Encoder.encode(phoneNumber.getBytes());
        byte[] secondPass = Base64Encoder.encode(firstPass);
        String encoded = new String(secondPass);

        if (encoded.length() > 64) {
            return encoded.substring(0, 64);
        } else {
            return encoded;
        }
    }

    /**
     * Clears everything tied to the current request so the start methods' asserts (no path, body
     * or multipart, not in transaction) hold for the next call; it also drops any pending start
     * event for this object.
     */
    private void releaseRequest() {
        DebugLog.logDebug(50, "Release Http request");
        if (connection != null) {
            connection.release();
            connection = null;
        }
        DebugLog.logDebug(50, "NetTransactionDone: \'%s\' m_bInTransaction %s", new Object[]{path, inTransaction});
        path = null;
        body = null;
        multipart = null;
        // transferredBytes is reset here so onBytesTransferred counts from zero for the next
        // upload.
        transferredBytes = 0;
        messenger.removeEvents(3932161, this);
        inTransaction = false;
        TimedEvent.post(new DoneNetEvent());
    }

    @Override
    public int transfer(int statusCode, String statusMessage, int contentLength, byte[] buffer, int off, int len) {
        TimedEvent.post(new CallbackEvent(statusCode, len, contentLength, statusMessage));
        DebugLog.assertCondition(statusCode != 60);

        boolean needRedirect = true;
        String extras = null;
        // Statuses 30 and 31 record when they were first seen under key 6145. If they keep
        // occurring for longer than key 6146 (default 43200 seconds), the stored base URL for this
        // client is dropped. Example: the first 30 arrives at 1000 and is stored; a later 30 at
        // 50000 gives a difference of 49000, which is over 43200, so both values are removed. Any
        // other status clears the timestamp.
        if (statusCode == 30 || statusCode == 31) {
            int hasValidTime = prefs.getInt(6145, 0, 0);
            int now = (int) clock.getCurrentTimeSeconds();

            if (hasValidTime > 0) {
                int diff = now - hasValidTime;
                int maxDiff = prefs.getInt(6146, 0, 43200);
                if (diff > maxDiff) {
                    prefs.removeInt(6145, 0);
                    prefs.removeString((clientType + 6176), 0);
                }
            } else {
                prefs.putInt(6145, 0, now);
            }
        } else {
            prefs.removeInt(6145, 0);
        }

        String retryAfter;
        // Redirect range (300 to 307) and 503 end the transaction here. Only a first 301 and a 302
        // with an absolute Location can ask the responder to redirect.
        if (statusCode == 503 || (statusCode >= 300 && statusCode <= 307)) {
            retryAfter = connection.getHeader("Retry-After");
            DebugLog.logDebug(50, "CM+RST  RetryAfter " + (retryAfter != null ? retryAfter : "null"));
            if (statusCode == 301 && !redirected) {
                String location = connection.getHeader("Location");
                TimedEvent.post(new RedirectEvent(location));
                if (location != null && location.indexOf(this.path) >= 0) {
                    String urlScheme = location.substring(0, location.indexOf(this.path));
                    int stripLocation;
                    String newUrl;
                    if (clientType != 4 && clientType != 5) {
                        if (clientType == 6 && (stripLocation = urlScheme.indexOf("/voice2text")) > 0) {
                            newUrl = urlScheme.substring(0, stripLocation + 1) + "msgs/";
                            DebugLog.logDebug(50, "Resync: Stripping /voice2text adding msgs/ to URL");
                            urlScheme = newUrl;
                        }
                    } else {
                        stripLocation = urlScheme.indexOf("/voice2text");
                        if (stripLocation > 0) {
                            newUrl = urlScheme.substring(0, stripLocation + 1);
                            DebugLog.logDebug(50, "PSS: Stripping /voice2text from URL");
                            urlScheme = newUrl;
                        }
                    }

                    String oldUrl = prefs.getStringOr((clientType + 6176), 0, "");
                    boolean changed = !urlScheme.equals(oldUrl);
                    // The last argument is true only when the base actually changed.
                    prefs.putString((clientType + 6176), 0, urlScheme, changed);
                }
                // Whether the responder follows the 301 depends on the Retry-After header through
                // StringUtil.isNotEmpty.
                needRedirect = !StringUtil.isNotEmpty(retryAfter);
            } else if (statusCode == 302) {
                String redirectUrl = connection.getHeader("Location");
                if (!TextUtils.isEmpty(redirectUrl) && (redirectUrl.startsWith("http://") || redirectUrl
                        .startsWith("https://"))) {
                    TimedEvent.post(new RedirectEvent(redirectUrl));
                    // The absolute URL is handed to the responder as the location to use next.
                    extras = redirectUrl;
                } else {
                    DebugLog.logError(50, "Got HTTP_FOUND response with invalid Location: " + redirectUrl);
                    needRedirect = false;
                }
            } else {
                needRedirect = false;
            }

            releaseRequest();
            responder.finishTransactionWithLocation(clientType, statusCode, needRedirect, extras);
            return len;
        } else if (statusCode == 42) {
            DebugLog.assertCondition(!timedOut);
            releaseRequest();
            timedOut = true;
            DebugLog.logWarn(50, "CM+RST handle sending timeout");
            startGet(RequestTypes.typeCodes[clientType], clientType, requestHeaders);
            return len;
        } else {
            // A digest challenge may come with a 401 or a 200. It is saved per client under key
            // clientType + 33. A stale challenge reports -1 and sets the stale flag for the
            // responder.
            if (statusCode == 401 || statusCode == 200) {
                DigestAuthenticator auth = connection.parseChallenge();
                int authStatus = statusCode;
                boolean stale = false;
                if (auth != null) {
                    sessions[clientType] = auth;
                    auth.save((clientType + 33));
                    if (sessions[clientType].isStale()) {
                        stale = true;
                        authStatus = -1;
                    }
                }

                if (statusCode == 401) {
                    releaseRequest();
                    int result = authStatus;
                    // After a timeout retry, a non-stale 401 is reported as 42 so the caller still
                    // sees the original timeout.
                    if (timedOut) {
                        timedOut = false;
                        if (!stale) {
                            result = 42;
                        }
                    }

                    responder.finishTransaction(clientType, result, stale);
                    return len;
                }
            }

            if (statusCode == 500) {
                DebugLog.logError(50, "server error");
                releaseRequest();
                if (timedOut) {
                    timedOut = false;
                }

                responder.finishTransaction(clientType, statusCode, false);
                return len;
            } else if (statusCode < 400 || statusCode > 417) {
                boolean good = statusCode == 200 || statusCode == 201
                        || statusCode == 204;
                if (statusCode >= 60 && good) {
                    // When the timeout retry succeeds, the responder gets 42 rather than the
                    // success status, and the data is not passed on.
                    if (timedOut) {
                        releaseRequest();
                        timedOut = false;
                        DebugLog.logWarn(50, "CM+RST handle sending timeout, get " + statusCode);
                        responder.finishTransaction(clientType, 42, false);
                        return len;
                    } else {
                        if (statusCode != 200 && statusCode > 204) {
                            releaseRequest();
                            DebugLog.logError(50, "Other http error status: " + statusCode);
                            responder.finishTransaction(clientType, statusCode, false);
                            return len;
                        } else {
                            // The responder's return value becomes the byte count consumed for
                            // this block.
                            return responder.receiveChunk(clientType, buffer, off, len, contentLength, statusMessage);
                        }
                    }
                } else {
                    releaseRequest();
                    if (timedOut) {
                        timedOut = false;
                    }

                    // Status 1 releases the request without notifying the responder.
                    if (statusCode != 1) {
                        responder.finishTransaction(clientType, statusCode, false);
                    }

                    return len;
                }
            } else {
                // 400 to 417 are reported unchanged after release.
                releaseRequest();
                if (timedOut) {
                    timedOut = false;
                }

                responder.finishTransaction(clientType, statusCode, false);
                return len;
            }
        }
    }

    @Override
    public void close() {
        responder.uploadChunk(clientType);
    }

    @Override
    public void onError(int reason) {
        failRequest(reason, false);
    }

    @Override
    public boolean handleRequest(HttpRequest request) {
        redirected = false;
        // The per-client base from a 301 takes priority. Without one, types 0 and 6 use key 6144
        // or the locator URL, and other types keep an empty base. A locator base suppresses digest
        // credentials.
        String base = prefs.getStringOr((clientType + 6176), 0, "");
        boolean isLocator = false;
        if (base.equals("")) {
            if (clientType != 0) {
                if (clientType != 6) {
                    DebugLog.logError(46, "Unhandled eClient type: " + clientType);
                } else {
                    base = prefs.getStringOr(6144, 0, VnoteManager.getVnoteRestLocatorUrl());
                }
            } else {
                base = prefs.getStringOr(6144, 0, VnoteManager.getVnoteRestLocatorUrl());
            }

            if (base.contains("/locator")) {
                isLocator = true;
            }
        }

        String url;
        if (path.indexOf("http://") == -1 && path.indexOf("https://") == -1) {
            if (!base.endsWith("/")) {
                base = base + "/";
            }

            url = base + path;
        } else {
            isLocator = false;
            url = path;
            redirected = true;
        }

        // requestMethod is 0 for GET, 1 for POST, 3 for PUT and 4 for HEAD; the event logs 'g'
        // only for GET and 'p' for every other method.
        TimedEvent.post(new StartEvent((requestMethod == 0 ? 'g' : 'p'), url));
        int status = connection.start(requestMethod, 272, url, null, false);
        if (status != 0) {
            DebugLog.logError(46, "REST http init fail " + status);
            releaseRequest();
            responder.finishTransaction(clientType, status, false);
            return false;
        } else {
            String mdn = prefs.getStringOr(0, 0, "");
            String meid = prefs.getStringOr(18, 0, "");
            String msid = prefs.getStringOr(15, 0, "");
            String carrier = prefs.getStringOr(17, 0, "Sprint");
            String carrierId = prefs.getStringOr(28, 0, "");
            String email = prefs.getStringOr(4, 1, "");
            String nai1 = prefs.getStringOr(4, 1, "") + "@" + prefs.getStringOr(6, 1, "");
            String esn = prefs.getStringOr(14, 0, "");
            String externalSubscriberId = prefs.getStringOr(14393, 0, "");
            String id = prefs.getStringOr(1536, 0, "");

            connection.setHeader("Carrier", carrier);
            connection.setHeader("ESN", esn);
            connection.setHeader("MEID", meid);
            connection.setHeader("MSID", msid);
            if (!StringUtil.isBlank(email)) {
                connection.setHeader("NAI-1", nai1);
            }

            connection.setHeader("SM-REST", "1");
            if (!StringUtil.isBlank(RequestTypes.typeCodes[clientType])) {
                connection.setHeader("Q-ID", RequestTypes.typeCodes[clientType]);
            }

            // Type 5 sends the MDN exactly as stored; other types send the number's national form.
            if (clientType == 5) {
                connection.setHeader("MDN", mdn);
            } else {
                connection.setHeader("MDN", PhoneNumberHelper.getInstance().getNationalNumber(mdn));
            }

            if (!StringUtil.isBlank(carrierId)) {
                connection.setHeader("CarrierID", carrierId);
            }

            if (!StringUtil.isBlank(id)) {
                DebugLog.logDebug(50, "Adding header REGISTRATION-ID");
                connection.setHeader("REGISTRATION-ID", id);
            }

            connection.setHeader("MESSAGE-TYPE", VnoteManager.isThisAppPreloaded() ? "SMS" : "FCM");
            connection.setHeader("APP-TYPE", VnoteManager.isThisAppPreloaded() ? "Preload" : "OTT");
            if (!StringUtil.isBlank(externalSubscriberId)) {
                connection.setHeader("EXT-SUBSCRIBER-ID", externalSubscriberId);
            } else {
                DebugLog.logDebug(50, "SMF: EXT-SUBSCRIBER-ID is NOT included in the header as it is empty");
            }

            // The password key comes from a per-type config entry: 6212 for type 4, 6213 for type
            // 5, 6208 for type 0, and clientType + 6208 otherwise (6214 for type 6). No
            // credentials are set if the key is missing, empty or too long.
            if (sessions[clientType] != null && !isLocator && mdn != null) {
                String password;
                if (clientType == 4) {
                    password = makePasswordKey(prefs.getStringOr(6212, 0, null));
                } else if (clientType == 5) {
                    password = makePasswordKey(prefs.getStringOr(6213, 0, null));
                } else if (clientType == 0) {
                    password = makePasswordKey(prefs.getStringOr(6208, 0, null));
                } else {
                    password = makePasswordKey(prefs.getStringOr((clientType + 6208), 0, null));
                }

                if (password != null) {
                    connection.setCredentials(sessions[clientType], mdn, password);
                } else {
                    DebugLog.logDebug(50, "SMF: Password is NULL!!");
                }
            }

            // Per-request headers are applied before the instance-wide headers given to init.
            if (requestHeaders != null) {
                connection.setHeaders(requestHeaders);
            }

            if (extraHeaders != null) {
                connection.setHeaders(extraHeaders);
            }

            boolean sendFragments = false;
            int bodylength = body != null ? body.length : 0;
            // A plain body takes precedence over multipart. Type 6 sends JSON and the others send
            // form-urlencoded.
            if (bodylength > 0) {
                if (clientType == 6) {
                    connection.setContentLength(bodylength, "application/json");
                } else {
                    connection.setContentLength(bodylength, "application/x-www-form-urlencoded");
                }

                connection.setBody(body, bodylength);
            } else if (multipart != null) {
                connection.setMultipartBody(multipart.filename,
                        multipart.type,
                        multipart.size,
                        multipart.names,
                        multipart.contentTypes,
                        multipart.encodings,
                        multipart.charsets,
                        multipart.h);
                if (connection.multipartBody.length > 0) {
                    connection.setBody(connection.multipartBody, connection.multipartBody.length);
                }

                sendFragments = true;
            }

            connection.setPaused(sendFragments);
            // Timeout comes from key 4864 and defaults to 30.
            connection.setTimeout(prefs.getInt(4864, 0, 30));
            return true;
        }
    }

    /**
     * Does nothing unless a transaction is open, so a second error after release is not reported
     * twice.
     */
    public void failRequest(int statusCode, boolean requestAuth) {
        if (inTransaction) {
            releaseRequest();
            responder.finishTransaction(clientType, statusCode, requestAuth);
        }
    }

    @Override
    public void onEvent(int message, int aParam1, Object aParam2, int status, int aParam4) {
        // Instances share the event manager, so the posted object and client type are both checked
        // to start only this transaction.
        if (message == 3932161 && aParam2 == this && status == clientType) {
            startRequest();
        }
    }

    /**
     * Feeds one chunk to the paused connection and tells it the chunk is ready; a request must be
     * open.
     */
    public void sendBody(byte[] data, int chunkSize) {
        DebugLog.assertCondition(data != null);
        DebugLog.assertCondition(chunkSize > 0);
        DebugLog.assertCondition(connection != null);
        connection.setBody(data, chunkSize);
        connection.onSendComplete();
    }

    /**
     * HEAD is method 4 and carries no body. The request starts asynchronously once the posted
     * event is handled.
     */
    public boolean startHead(String url, int type, Hashtable<String, String> headers) {
        clientType = type;
        requestMethod = 4;
        path = url;
        body = null;
        multipart = null;
        requestHeaders = headers;
        inTransaction = true;
        messenger.postEvent(3932161, this, type, 0);
        return true;
    }

    /**
     * Also used by the timeout retry in transfer. The body field is left as it is, so a GET
     * normally follows a released transaction where body is already null.
     */
    public boolean startGet(String url, int type, Hashtable<String, String> headers) {
        DebugLog.logDebug(50, "Get: \'%s\' m_bInTransaction %s", new Object[]{url, inTransaction});
        DebugLog.assertCondition(url != null);
        DebugLog.assertCondition(RequestTypes.isValid(type));
        DebugLog.assertCondition(!inTransaction);
        DebugLog.assertCondition(this.path == null);
        TimedEvent.post(new GetRequestEvent(type, url));
        clientType = type;
        requestMethod = 0;
        path = url;
        multipart = null;
        requestHeaders = headers;
        inTransaction = true;
        messenger.postEvent(3932161, this, type, 0);
        return true;
    }

    /**
     * Returns null once the request has been released.
     */
    public Hashtable<String, String> getResponseHeaders() {
        return connection != null ? connection.getHeaders() : null;
    }

    /**
     * Must run before any start call: it binds the singletons, stores headers added to every
     * request, and restores the saved digest session for this type from key type + 33. A failed
     * load leaves no session until a challenge arrives.
     */
    public void init(int type, Hashtable<String, String> headers) {
        prefs = ConfigManager.getInstance();
        messenger = EventManager.getInstance();
        responder = RestService.getInstance();
        clock = Clock.getInstance();
        clientType = type;
        extraHeaders = headers;
        inTransaction = false;
        path = null;
        connection = null;
        body = null;
        pendingBodyLength = 0;
        multipart = null;
        timedOut = false;
        transferredBytes = 0;
        messenger.registerListener(3932160, this);

        sessions[clientType] = new DigestAuthenticator();
        if (!sessions[clientType].load(clientType + 33)) {
            sessions[clientType] = null;
        }
    }

    /**
     * Sends content as a single body; a null or empty content sends no body.
     */
    public boolean startPost(String url, byte[] content, int type, Hashtable<String, String> headers) {
        DebugLog.logDebug(50, "Post: \'%s\' m_bInTransaction %s", new Object[]{url, inTransaction});
        DebugLog.assertCondition(url != null);
        DebugLog.assertCondition(RequestTypes.isValid(type));
        DebugLog.assertCondition(!inTransaction);
        DebugLog.assertCondition(path == null);
        DebugLog.assertCondition(body == null);
        DebugLog.assertCondition(multipart == null);
        if (content != null) {
            TimedEvent.post(new PostRequestEvent(type, content.length));
        }

        clientType = type;
        requestMethod = 1;
        path = url;
        body = content;
        multipart = null;
        requestHeaders = headers;
        inTransaction = true;
        messenger.postEvent(3932161, this, type, 0);
        return true;
    }

    /**
     * Either content or a multipart description is required. If both are given, handleRequest
     * sends only the content.
     */
    public boolean startPostParts(String url, byte[] content, RequestTypes.MimeParts boundary, int type, Hashtable<String, String> headers) {
        DebugLog.logDebug(50, "Post: \'%s\' m_bInTransaction %s", new Object[]{url, inTransaction});
        DebugLog.assertCondition(url != null);
        DebugLog.assertCondition(content != null || boundary != null);
        DebugLog.assertCondition(RequestTypes.isValid(type));
        DebugLog.assertCondition(!inTransaction);
        DebugLog.assertCondition(path == null);
        DebugLog.assertCondition(body == null);
        DebugLog.assertCondition(multipart == null);
        if (content != null) {
            TimedEvent.post(new PostRequestEvent(type, content.length));
        }

        if (boundary != null) {
            TimedEvent.post(new PostRequestEvent(type, boundary.size, boundary.filename, boundary.type));
        }
        clientType = type;
        requestMethod = 1;
        path = url;
        multipart = boundary;
        body = content;
        requestHeaders = headers;
        inTransaction = true;
        messenger.postEvent(3932161, this, type, 0);
        return true;
    }

    /**
     * PUT is method 3 and sends content as a single body.
     */
    public boolean startPut(String url, byte[] content, int type, Hashtable<String, String> headers) {
        clientType = type;
        path = url;
        requestMethod = 3;
        body = content;
        multipart = null;
        requestHeaders = headers;
        inTransaction = true;
        messenger.postEvent(3932161, this, type, 0);
        return true;
    }

    /**
     * Adds up the sent bytes across callbacks and releases the request when the total reaches
     * bytesToSend. Example: three 100-byte sends against 300 release after the third.
     */
    public void onBytesTransferred(int bytesToSend, int bytesSent) {
        transferredBytes += bytesSent;
        if (transferredBytes == bytesToSend) {
            releaseRequest();
        }

    }

    /**
     * Reads the multipart closing text from the live request, so a request must be open.
     */
    public byte[] getBody() {
        return connection.multipartEnd.getBytes();
    }
}
