/*
 * Queues HTTP requests for each registered client and drives them through that client's tracker,
 * storing each response body in a file and reporting results through the event bus. Callers first
 * register a RetrySender under a client id, then queue GET or POST work. Each queue is that
 * sender's engineSession, and only its first entry is ever started. receiveChunk, uploadChunk and
 * finishTransaction act on that head entry as response bytes arrive, as multipart bodies are sent,
 * or when a request fails. Completion events come back through onEvent, which hands results to the
 * client and moves the queue on through endTransaction and beginNextTransaction.
 */
package app.http.transaction;

import android.text.TextUtils;

import app.config4.ConfigManager;
import app.events.CommandHandler;
import app.events.EventListener;
import app.events.EventManager;
import app.events.KeySequence;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.telephony.BooleanHolder;
import app.telephony.CounterHolder;
import app.telephony.RandomAccessFileHolder;
import com.lanrerex.integration.file.CM_File;

import java.util.Hashtable;
import java.util.Vector;

public class RestService extends RequestTypes
                implements EventListener
{
    /**
     * Single shared instance. It is stored before initialize runs on the first getInstance call.
     */
    protected static RestService instance;
    private EventManager eventBus;
    /**
     * Registered senders indexed by client id. There are seven slots, and registerClient fills
     * each slot at most once.
     */
    protected RetrySender[] clients;
    protected CM_File fileStore;
    /**
     * Gate checked by beginNextTransaction: while it is positive, no request starts. This class
     * only sets it, to zero, in initialize.
     */
    protected int activeCount;
    protected ServiceCallback callback;
    /**
     * Upload state for the multipart POST in progress. It is created when such a request starts
     * and cleared by endTransaction, and uploadChunk asserts that it is set.
     */
    protected ActiveUpload multipart;
    /**
     * Number of file bytes sent per uploadChunk call. It is read from configuration, with a
     * default of 51200, each time a new upload file is opened.
     */
    protected int chunkSize;
    private final String defaultContentType;
    
    /**
     * Tracks reading one MIME part's file from the file store: whether the file is open, its
     * handle, and how many bytes have been sent. offset runs from 0 up to request.size, and
     * reaching size closes the file and drops the request.
     */
    protected class ActiveUpload
    {
        public MimeParts request;
        protected CM_File fileStore;
        public byte[] buffer;
        public boolean opened;
        public RandomAccessFileHolder handle;
        public int offset;

        public ActiveUpload(MimeParts request)
        {
            DebugLog.assertCondition(request != null);
            this.request = request;
            this.fileStore = CM_File.getInstance();
            this.buffer = null;
            this.opened = false;
            this.handle = new RandomAccessFileHolder();
            this.offset = 0;
        }

        /**
         * Drops the previous chunk so it is not kept while the next buffer is allocated.
         */
        public void releaseBuffer()
        {
            if (this.buffer != null) {
                this.buffer = null;
            }
        }

        /**
         * Opens request.filename and asserts that its size matches the size recorded in the
         * request. It returns false and leaves opened unset when the store reports result 8, which
         * the warning treats as the file being already open. Other failures only trip assertions.
         */
        public boolean open()
        {
            int fileResult;

            DebugLog.assertCondition(this.request.filename.length() > 0);
            BooleanHolder exists = new BooleanHolder();
            fileResult = this.fileStore.fileExists(this.request.filename, exists);
            DebugLog.assertCondition(fileResult == 0 && exists.flag);
            fileResult = this.fileStore.open(this.request.filename, this.handle);
            if (fileResult == 8) {
                DebugLog.logWarn(33, "CM+MMS " + this.request.filename + " already open");
                return false;
            }
            DebugLog.assertCondition(fileResult == 0);
            this.opened = true;

            CounterHolder size = new CounterHolder();
            fileResult = this.fileStore.getSize(this.handle, size);
            DebugLog.assertCondition(fileResult == 0);
            DebugLog.assertCondition(size.count == this.request.size);

            return true;
        }

        /**
         * Moves offset forward by the file bytes just sent. Example: with size 120000 and chunks
         * of 51200, offset goes to 51200, then 102400, then 120000. That equals size, so offset
         * resets to 0, request becomes null and the file is closed.
         */
        public void advance(int byteCount)
        {
            this.offset += byteCount;
            DebugLog.assertCondition(this.offset <= this.request.size);
            if (this.offset == this.request.size) {
                this.offset = 0;
                this.request = null;
                DebugLog.assertCondition(this.opened);
                int fileResult = this.fileStore.close(this.handle);
                DebugLog.assertCondition(fileResult == 0);
                this.opened = false;
            }
        }
    }

    /**
     * Command handler installed under key 7 of the key sequence. Each command it sees goes to
     * removeQueuedUrl, whose result says whether the command was handled.
     */
    protected class ServiceCallback implements CommandHandler
    {
        protected RestService service;

        /**
         * Must run before matches, because matches dereferences service.
         */
        public final void register(RestService service)
        {
            this.service = service;
            KeySequence.getInstance().setHandler(this, 7);
        }

        @Override
        public boolean matches(String cmd)
        {
            return this.service.removeQueuedUrl(cmd);
        }
    }

    /**
     * One queued request. bytesSent counts response bytes received and is reset to 0 when the
     * transaction ends or retries. cacheKey and fileHandle are filled in when the first response
     * chunk arrives.
     */
    protected class Transaction
    {
        int method;
        String url;
        byte[] body;
        Object transactionId;
        MimeParts multipart;
        int clientId;
        int operation;
        String cacheKey;
        RandomAccessFileHolder fileHandle;
        int bytesSent;
        Hashtable<String, String> headers;
    }
    
    /**
     * FIFO of transactions for one client. Element 0 is the request in progress or next to start,
     * and endTransaction removes it only when not retrying.
     */
    public class RequestQueue extends Vector<Transaction>
    {
        public Transaction enqueue(int method, String url, int clientId, int operation, final Object transactionId, final byte[] body)
        {
            return addTransaction(method, url, clientId, operation, transactionId, body, (MimeParts)null, (Hashtable<String, String>)null);
        }

        public Transaction enqueueWithCallback(int method, String url, int clientId, int operation, final Object transaction_id, final byte[] body, final MimeParts mimeParts)
        {
            return addTransaction(method, url, clientId, operation, transaction_id, body, mimeParts, (Hashtable<String, String>) null);
        }

        /**
         * Builds a transaction with no cache file and zero bytes received, and appends it at the
         * tail. The other enqueue methods call this one, passing null for the parts they do not
         * take.
         */
        public Transaction addTransaction(int method, String url, int clientId, int operation, final Object transaction_id, final byte[] body, final MimeParts mimeParts, final Hashtable<String, String> headers)
        {
            DebugLog.assertCondition(url != null);

            Transaction txn = new Transaction();
            txn.method = method;
            txn.url = url;
            txn.clientId = clientId;
            txn.operation = operation;
            txn.body = body;
            txn.transactionId = transaction_id;
            txn.multipart = mimeParts;
            txn.cacheKey = null;
            txn.fileHandle = null;
            txn.bytesSent = 0;
            txn.headers = headers;
            this.add(txn);
            return txn;
        }

        public Transaction enqueueWithHeaders(int method, String url, int clientId, int operation, final Object transactionId, final byte[] body, final Hashtable<String, String> headers)
        {
            return addTransaction(method, url, clientId, operation, transactionId, body, (MimeParts) null, headers);
        }

        /**
         * Produces a one-line log summary of the head request: method code, URL and operation,
         * plus the transaction id when set. It returns empty for an empty queue and null when the
         * head has no URL.
         */
        public String describeFirst()
        {
            if (this.isEmpty())
                return "empty";

            Transaction txn = this.get(0);
            if (txn.url == null || txn.url.length() <= 0)
                return "null";

            String str = "" + txn.method + " " + txn.url + " op=" + txn.operation;
            if (txn.transactionId != null) {
                str += "txn_id=" + txn.transactionId.toString();
            }
            return str;
        }
    }

    /**
     * Payload posted on the event bus when a transaction finishes. contentType and headers are
     * filled only for the success event in receiveChunk.
     */
    public class TransactionEvent
    {
        public int clientId;
        public String cacheKey;
        public Object transactionId;
        public String contentType;
        public Hashtable<String, String> headers;
    }

    /**
     * Creates and initializes the singleton on first use; later calls return the same object.
     */
    public static RestService getInstance()
    {
        if (RestService.instance == null) {
            DebugLog.logDebug(50, "Creating CM_RestService instance");
            (RestService.instance = new RestService()).initialize();
        }
        return RestService.instance;
    }

    /**
     * Sets defaults only. The event bus, file store and command handler are wired by initialize,
     * which getInstance calls.
     */
    public RestService()
    {
        this.eventBus = null;
        this.clients = new RetrySender[7];
        this.multipart = null;
        this.defaultContentType = "text/plain";
    }

    /**
     * Registers this object as a listener under id 3801088 and installs the command handler.
     * activeCount starts at zero so that requests can start.
     */
    protected void initialize()
    {
        this.eventBus = EventManager.getInstance();
        this.fileStore = CM_File.getInstance();
        this.activeCount = 0;
        this.eventBus.registerListener(3801088, this);
        this.callback = new ServiceCallback();
        this.callback.register(this);
    }

    /**
     * Returns 0 on success, 1200 for a null sender or a client id that RequestTypes rejects, and
     * 1201 if the slot is taken. An existing registration is never replaced.
     */
    public int registerClient(final RetrySender retrySender, final int clientId)
    {
        if (retrySender == null || !RequestTypes.isValid(clientId)) {
            DebugLog.logError(50, "Rest reg bad param");
            return 1200;
        }
        if (this.clients[clientId] != null) {
            DebugLog.logError(50, "Rest reg dup");
            return 1201;
        }
        this.clients[clientId] = retrySender;
        return 0;
    }

    public int queueGet(int clientId, int operation, String url, Object transaction_id)
    {
        return queueGetWithHeaders(clientId, operation, url, transaction_id, null);
    }

    /**
     * Appends a GET (method 0) and starts it at once only when it is now the sole entry, that is,
     * when the queue was empty. Otherwise it waits until endTransaction reaches it. Returns 1200
     * for a null URL or invalid id, and 1202 when the client is not registered.
     */
    public int queueGetWithHeaders(int clientId, int operation, String url, Object transaction_id, Hashtable<String, String> headers)
    {
        if (url == null || !RequestTypes.isValid(clientId)) {
            DebugLog.logError(50, "CM+RS getreq bad param");
            return 1200;
        }
        if (this.clients[clientId] == null) {
            DebugLog.logError(50, "CM+RS getreq cl not reg");
            return 1202;
        }
        TimedEvent.post(new QueryEvent(url));
        DebugLog.logDebug(50, "CM+RS " + this.activeCount + " " + this.clients[clientId].engineSession.describeFirst());
        this.clients[clientId].engineSession.enqueueWithHeaders(0, url, clientId, operation, transaction_id, null, headers);
        if (this.clients[clientId].engineSession.size() == 1) {
            beginNextTransaction(clientId);
        }
        return 0;
    }

    /**
     * Queues a POST (method 1) with MIME parts and no raw body; the parts are sent later through
     * uploadChunk. It uses the same return codes and start rule as queueGetWithHeaders.
     */
    public int queuePost(int clientId, int operation, String url, MimeParts mime, Object transactionId)
    {
        if (url == null || !RequestTypes.isValid(clientId)) {
            DebugLog.logError(50, "CM+RS post req bad param");
            return 1200;
        }
        if (this.clients[clientId] == null) {
            DebugLog.logError(50, "CM+RS post req cl not reg");
            return 1202;
        }
        this.clients[clientId].engineSession.enqueueWithCallback(1, url, clientId, operation, transactionId, null, mime);
        if (this.clients[clientId].engineSession.size() == 1) {
            beginNextTransaction(clientId);
        }
        return 0;
    }

    /**
     * Queues a POST with a raw body and no parts. A null body is accepted, and only the logging
     * event is skipped for it.
     */
    public int queuePostData(int clientId, int operation, String url, Object transactionId, byte[] body)
    {
        if (url == null || !RequestTypes.isValid(clientId)) {
            DebugLog.logError(50, "CM+RS post req bad param");
            return 1200;
        }
        if (this.clients[clientId] == null) {
            DebugLog.logError(50, "CM+RS post req cl not reg");
            return 1202;
        }
        if (body != null) {
            TimedEvent.post(new PostReqEvent(url, body.length, null));
        }
        DebugLog.logInfo(50, "CM+RS %d %s", this.activeCount, this.clients[clientId].engineSession.describeFirst());
        this.clients[clientId].engineSession.enqueue(1, url, clientId, operation, transactionId, body);
        if (this.clients[clientId].engineSession.size() == 1) {
            beginNextTransaction(clientId);
        }
        return 0;
    }


    /**
     * Handles commands of the form 8 followed by a digit 0 to 6 by removing a config string and
     * reporting the command as handled; any other command returns false. Example: for "83", code
     * is 51 and index is 3, so the removed key is 51 + 6128 = 6179.
     */
    protected final boolean removeQueuedUrl(String url)
    {
        char c = url.charAt(0);
        if (c != '8') {
            return false;
        }
        boolean b;
        if (url.length() < 2) {
            b = false;
        }
        else {
            int code = url.charAt(1);
            int index = code - '0';
            if (index >= 0 && index < 7) {
                DebugLog.logInfo(50, "CM+RS q rm URL " + index);

                // the config key is derived from the raw character code, not the digit value
                ConfigManager.getInstance().removeString(code + 6128, 0);
                b = true;
            }
            else {
                b = false;
            }
        }
        return b;
    }

    /**
     * Starts the head transaction of a client's queue through its tracker, choosing the call by
     * method: 0 GET, 1 POST with or without parts, 3 PUT, 4 startHead. It does nothing when
     * activeCount is positive or the queue is empty. If the tracker refuses to start, the entry
     * stays at the head and this method only logs.
     */
    public void beginNextTransaction(int clientId)
    {
        if (this.clients[clientId] == null) {
            DebugLog.logError(50, "CM+BeginNextTransaction invalid client " + clientId);
            return;
        }
        DebugLog.logDebug(50, "RequestQ size = " + this.clients[clientId].engineSession.size());
        if (this.activeCount > 0 || this.clients[clientId].engineSession.size() == 0) {
            return;
        }
        Transaction txn = this.clients[clientId].engineSession.firstElement();
        switch (txn.method) {
            case 0: {
                if (!this.clients[clientId].tracker.startGet(txn.url, txn.clientId, txn.headers)) {
                    DebugLog.logError(50, "CM+RS GET request failed");
                    return;
                }
                return;
            }
            case 1: {
                MimeParts mimeParts = txn.multipart;
                if (mimeParts != null) {
                    if (!this.clients[clientId].tracker.startPostParts(txn.url, txn.body, mimeParts, txn.clientId, txn.headers)) {
                        DebugLog.logError(50, "CM+RS multipart post request failed");
                        return;
                    }
                    // Upload state is created only after the tracker accepts the request, so
                    // uploadChunk sees it for this head transaction.
                    this.multipart = new ActiveUpload(txn.multipart);
                }
                else {
                    if (!this.clients[clientId].tracker.startPost(txn.url, txn.body, txn.clientId, txn.headers)) {
                        DebugLog.logInfo(50, "CM+RS post request failed on op " + txn.operation);
                        return;
                    }

                }
                break;
            }
            case 3: {
                if (!this.clients[clientId].tracker.startPut(txn.url, txn.body, txn.clientId, txn.headers)) {
                    DebugLog.logError(50, "CM+RS put request failed");
                    return;
                }
                break;
            }
            case 4: {
                if (!this.clients[clientId].tracker.startHead(txn.url, txn.clientId, txn.headers)) {
                    DebugLog.logError(50, "CM+RS DELETE request failed");
                    return;
                }
                break;
            }
            // An unknown method is dropped from the queue through endTransaction, which then tries
            // the next request.
            default: {
                DebugLog.logInfo(50, "CM+RS incorrect operation " + txn.operation);
                endTransaction(clientId, false);
                break;
            }
        }
    }

    public void finishTransaction(final int clientId, final int code, final boolean reset)
    {
        this.finishTransactionWithLocation(clientId, code, reset, null);
    }

    /**
     * Ends the head transaction early. Without reset, it posts event 3801095 with the
     * transaction's ids and code, and the entry is then removed. With reset, the entry stays at
     * the head for another attempt: a 302 with a non-empty redirectUrl replaces its URL first, and
     * the client is told the code through onStateChanged. In both cases endTransaction then
     * restarts the head or starts the next request.
     */
    public void finishTransactionWithLocation(int clientId, int code, boolean reset, String redirectUrl)
    {
        if (this.clients[clientId] == null) {
            DebugLog.logError(50, "CM+TransactionFailed invalid client " + clientId);
            return;
        }
        // A reset may carry any code, but a plain failure must have a positive code.
        DebugLog.assertCondition(reset || code > 0);
        DebugLog.assertCondition(this.clients[clientId].engineSession.size() > 0);
        TimedEvent.post(new TransactionFailedEvent(code, reset, this.clients[clientId].engineSession.describeFirst()));
        Transaction txn = this.clients[clientId].engineSession.firstElement();
        if (!reset) {
            TransactionEvent data = new TransactionEvent();
            data.clientId = txn.clientId;
            data.cacheKey = txn.cacheKey;
            data.transactionId = txn.transactionId;
            this.eventBus.postEvent(3801095, data, txn.operation, code);
        }
        else {
            if (code == 302 && !TextUtils.isEmpty(redirectUrl)) {
                txn.url = redirectUrl;
            }
            this.clients[txn.clientId].onStateChanged(code);
        }
        endTransaction(clientId, reset);
    }

    /**
     * Writes one chunk of response body for the head transaction into a per-client cache file, and
     * returns the byte count reported to the tracker. The body is complete when the running total
     * equals offset: for example, with offset 3000 and chunks of 1000, only the third call
     * completes. Completion closes the file and posts success event 3801094 with the cache key,
     * content type and response headers. A file error closes the file, reports 1205, fails the
     * transaction and returns 0.
     */
    public int receiveChunk(int clientId, byte[] data, int dataOffset, int length, int offset, String contentType)
    {
        int firstChunk = 1;

        if (this.clients[clientId] == null) {
            DebugLog.logError(50, "CM+RS invalid client " + clientId);
            return 0;
        }
        DebugLog.assertCondition(this.clients[clientId].engineSession.size() > 0);
        Transaction tx = this.clients[clientId].engineSession.firstElement();
        int networkError = 0;
        DebugLog.assertCondition(RequestTypes.isValid(tx.clientId));
        TimedEvent.post(new RcvOkEvent(length, offset));
        // firstChunk stays 1 only when no bytes have been counted yet and length is not negative.
        if (!(tx.bytesSent == 0 && length >= 0)) {
            firstChunk = 0;
        }
        tx.bytesSent += length;
        int status = (tx.bytesSent == offset) ? 1 : 0;
        if (firstChunk != 0) {
            String prefix;
            if (tx.clientId == 4) {
                prefix = "AVATAR";
            }
            else {
                prefix = "REST";
            }
            // The key depends only on the client id, so client 4 gives AVATAR4 and client 2 gives
            // REST2. Each new response for a client replaces the file from the previous one.
            tx.cacheKey = new String(prefix + Long.toString(tx.clientId));

            BooleanHolder exists = new BooleanHolder();
            int fileResult = this.fileStore.fileExists(tx.cacheKey, exists);
            DebugLog.assertCondition(fileResult == 0);
            if (exists.flag) {
                this.fileStore.delete(tx.cacheKey);
            }

            tx.fileHandle = new RandomAccessFileHolder();
            fileResult = this.fileStore.open(tx.cacheKey, tx.fileHandle);

            if (fileResult != 0) {
                DebugLog.logError(50, "REST recv file open error: " + fileResult + " client: " + tx.clientId);
                // An open failure forces completion with an error, so the transaction ends on this
                // call.
                status = 1;
                networkError = 1;
            }
        }

        if (data != null && length > 0) {
            CounterHolder size = new CounterHolder(length);
            int fileResult = this.fileStore.writeBytes(tx.fileHandle, data, dataOffset, size);
            if (fileResult != 0) {
                DebugLog.logError(50, "REST recv file write error: " + fileResult + " client: " + tx.clientId);
                status = 1;
                networkError = 1;
            }
        }

        TimedEvent.post(new RcvOkAckEvent(length));

        int resultCount = length;

        // On error the tracker is told that zero bytes were taken.
        if (status != 0 && networkError != 0)
            resultCount = 0;

        this.clients[clientId].tracker.onBytesTransferred(offset, resultCount);

        if (status != 0) {
            if (tx.fileHandle != null) {
                this.fileStore.close(tx.fileHandle);
            }

            if (networkError != 0) {
                this.clients[clientId].tracker.onError(1205);
                this.finishTransaction(clientId, 1205, false);
                return 0;
            }

            TransactionEvent event = new TransactionEvent();
            event.clientId = tx.clientId;
            event.cacheKey = tx.cacheKey;
            event.transactionId = tx.transactionId;

            event.contentType = contentType;
            event.headers = this.clients[clientId].tracker.getResponseHeaders();

            eventBus.postEvent(3801094, event, tx.operation, 0);
        }

        return resultCount;
    }

    /**
     * Sends the next piece of the current multipart file through the tracker. The first call for a
     * file reads the chunk size and opens the file. While more than chunkSize bytes remain, each
     * call sends exactly chunkSize bytes; the last piece is the remaining bytes followed by the
     * tracker's body as a trailer. Example: size 120000, chunk 51200 and a 40-byte trailer send
     * 51200, then 51200, then 17600 + 40 = 17640 bytes.
     */
    public void uploadChunk(int clientId)
    {
        DebugLog.assertCondition(this.multipart != null);
        DebugLog.assertCondition(this.multipart.request != null);

        this.multipart.releaseBuffer();

        if (!this.multipart.opened) {
            ConfigManager config = ConfigManager.getInstance();
            this.chunkSize = config.getInt(6147, 0, 51200);
            DebugLog.assertCondition(this.multipart.offset == 0);
            // If the file cannot be opened, the tracker gets error 1205 and nothing is sent. The
            // head transaction is read only for an assertion.
            if (!this.multipart.open()) {
                Transaction txn = this.clients[clientId].engineSession.firstElement();
                DebugLog.assertCondition(RequestTypes.isValid(txn.clientId));
                this.clients[clientId].tracker.onError(1205);
                return;
            }
        }

        int requestSize = this.multipart.request.size - this.multipart.offset;
        int fileSize;
        byte[] trailer = null;
        if (requestSize > this.chunkSize) {
            requestSize = this.chunkSize;
            fileSize = this.chunkSize;
        }
        else {
            // last chunk: append the multipart trailer after the remaining file bytes
            trailer = this.clients[clientId].tracker.getBody();
            fileSize = requestSize + trailer.length;
        }

        this.multipart.buffer = new byte[fileSize];

        CounterHolder bytesRead = new CounterHolder();
        bytesRead.count = requestSize;
        // Reads requestSize file bytes into the front of the buffer, leaving the tail free for the
        // trailer.
        int result = this.fileStore.readAll(this.multipart.handle, this.multipart.buffer, bytesRead);
        DebugLog.assertCondition(result == 0);

        if (trailer != null) {
            System.arraycopy(trailer, 0, this.multipart.buffer, requestSize, trailer.length);
        }

        this.clients[clientId].tracker.sendBody(this.multipart.buffer, fileSize);

        // advance gets only the file bytes, not the trailer, so offset reaches exactly the file
        // size on the last piece.
        if (this.multipart != null)
            this.multipart.advance(requestSize);
    }


    /**
     * Closes the head transaction's cache file, clears its byte count and drops any upload state.
     * It then removes the head unless retry is set, and calls beginNextTransaction. With retry,
     * the same head starts again.
     */
    public void endTransaction(int clientId, boolean retry)
    {
        if (this.clients[clientId] == null) {
            DebugLog.logError(50, "CM+TransactionDone invalid client " + clientId);
            return;
        }
        DebugLog.assertCondition(this.clients[clientId].engineSession.size() > 0);
        TimedEvent.post(new TransactionDoneEvent(retry, this.clients[clientId].engineSession.describeFirst()));
        Transaction txn = this.clients[clientId].engineSession.firstElement();
        // Resetting the count means a retried request treats its next chunk as the first and
        // reopens the cache file.
        txn.bytesSent = 0;
        if (txn.fileHandle != null) {
            this.fileStore.close(txn.fileHandle);
        }
        if (!retry) {
            this.clients[clientId].engineSession.removeElementAt(0);
        }

        if (this.multipart != null) {
            if (this.multipart.opened) {
                this.fileStore.close(this.multipart.handle);
            }
            this.multipart = null;
        }
        beginNextTransaction(clientId);
    }

    /**
     * Handles the completion events this class posts. A success (3801094) goes to the client, and
     * then the head is removed and the next request started. A failure (3801095) is only passed
     * on, because finishTransactionWithLocation already calls endTransaction itself.
     */
    @Override
    public void onEvent(int id, int value, Object o, int type, int code)
    {
        TransactionEvent data;

        switch (id) {
            case 3801094: {
                data = (TransactionEvent)o;
                this.clients[data.clientId].dispatchRequest(3801094, type, data, code);
                endTransaction(data.clientId, false);
                break;
            }
            case 3801095: {
                data = (TransactionEvent)o;
                this.clients[data.clientId].dispatchRequest(3801095, type, data, code);
                break;
            }
        }
    }
}
