/*
 * Runs a single-instance MMS request pipeline. Callers register clients in four slots and submit
 * GET or encoded POST requests, which are sent one at a time from a FIFO request queue, with
 * finishTransaction chaining to the next. Responses arrive in segments through receiveConfSegment,
 * which keeps per-message state in ReceiveState across calls, decodes headers and multipart
 * bodies, and writes each body part to its own file. Decoded results, push texts and retry notices
 * become entries in an EventQueue; a posted event returns through onEvent, which hands the head
 * entry to the matching client and then removes and cleans it up. Transaction ids are recorded
 * with a server id in a three-slot preference ring.
 */
package app.mms;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.config2.Switches;
import app.config4.ConfigManager;
import app.events.CommandHandler;
import app.events.EventListener;
import app.events.EventManager;
import app.events.KeySequence;
import app.events.NumberConverter;
import app.http.StringUtil;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import push.DelayedMessage;
import push.PushPayload;
import push.SmsRecord;
import app.telephony.BooleanHolder;
import app.telephony.CounterHolder;
import app.telephony.RandomAccessFileHolder;
import app.telephony.StateStore;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.file.CM_File;
import com.dallenia.utils.ProvisioningStepTracker;
import device.Clock;
import device.ValueHolder;
import metrics.VvmAnalytics;

import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Singleton that queues MMS/VVM requests, hands them to the transport and
 * decodes the responses for the registered clients.
 */
public class MmsService extends ResponseTypes
implements EventListener
{
    /**
     * Lazily created by getInstance, which is the only method that assigns it and does so under
     * the class lock.
     */
    protected static MmsService inst;

    private StateStore stateStore = null;

    private EventManager eventManager = null;
    /**
     * Read as a gate by beginNextTransaction, stopGet and stopPost: a nonzero value stops a new
     * transaction from starting and makes the stop methods only dequeue. init sets it to 0.
     */
    protected int pendingCount; // number of pending transactions in progress.

    public final String vvmServerId;
    /**
     * Indexed by client code. registerClient fills a slot once, and notifyClient also finds a slot
     * by matching a queue id against codes[i] at the same index.
     */
    protected MmsClient[] clients = new MmsClient[4];
    private WspDataReader decoder = null;               // decoder -- converts bytes parsed from the network to MMS objects
    private MmsPduEncoder encoder = null;               // encoder -- converts MMS objects to bytes to send over the network
    protected MmsTransportBase transport = null;
    /**
     * Non-null only while a response message is being received. It is created on the message's
     * first segment and cleared after the last segment or by completeRequest; finishReceive
     * asserts it is null.
     */
    protected ReceiveState receiveState = null;
    /**
     * Set by beginNextTransaction only for POSTs that carry file parts. fillSendBuffer reads it,
     * and finishTransaction closes its open file and clears it.
     */
    protected SegmentSender segmentSender = null;
    /**
     * Events are appended by the receive and push paths and removed only from the head, so
     * notifyClient always works on the oldest undelivered event.
     */
    protected EventQueue eventQueue = null;
    /**
     * The head element is the transaction in progress and is removed by finishTransaction unless
     * it is being retried. A new request starts immediately only when it becomes the sole element.
     */
    protected RequestQueue requestQueue = null;
    protected UrlListener urlListener = null;
    protected CM_File fileStore = null;
    private Vector<String> pendingIds = null;

    private final String transListPointerKey;
    private final String transListIndex0Key;
    private final String transListIndex1Key;
    private final String transListIndex2Key;

    /**
     * Only fixes the server id and preference key names. Queues, transport and coders stay null
     * until init runs, which getInstance does right after construction.
     */
    public MmsService()
    {
        vvmServerId = "VVM";
        transListPointerKey = "TRANS_LIST_POINTER";
        transListIndex0Key = "TRANS_LIST_INDEX_0";
        transListIndex1Key = "TRANS_LIST_INDEX_1";
        transListIndex2Key = "TRANS_LIST_INDEX_2";
    }

    /**
     * Converts a parsed push record into a type 2 event. When the record has a body, the body
     * becomes the queue id and prefixes the key: body "Q1" with sender "555" gives queueId "Q1"
     * and key "Q1.555". Without a body the queue id is empty and the key is the bare sender.
     * Posting 851970 afterwards makes onEvent deliver the queued event through notifyClient.
     */
    private void dispatchMessage(PushPayload payload, boolean alertChanged)
    {
        // The cast requires callers to pass an SmsRecord, as receiveIndText does.
        SmsRecord sms = (SmsRecord) payload;
        String key = sms.getSender();
        String queueId;
        if(StringUtil.isNotEmpty(sms.getBody()))
        {
            key = sms.getBody() + "." + key;
            queueId = sms.getBody();
        }
        else
            queueId = "";

        // Messages for queue id codes[2] are discarded when Switches.primaryFlag is off, before
        // any event is created.
        if(!Switches.primaryFlag && queueId.equals(codes[2]))
        {
            DebugLog.logError(33,"Dropping message for QueueId:%s",queueId);
            return;
        }

        DeviceInfo pInfo = new DeviceInfo();

        pInfo.timestamp = (int) sms.getTimestamp();
        pInfo.sender = sms.getSender();
        pInfo.queueId = queueId;
        pInfo.key = key;
        pInfo.alertChanged = alertChanged;

        // The event must be queued before the post, because the 851970 handler reads the queue
        // head.
        eventQueue.addEvent(2, pInfo);
        eventManager.postEvent(851970, null, 0, 0);
    }

    /**
     * Gets current instance of MMS Service
     *
     * @return MmsService reference
     */
    static public synchronized MmsService getInstance()
    {
        DebugLog.logDebug(33,"CM_MmsService.getInstance on thread id "+Thread.currentThread().getId());
        // Synchronized on the class, so concurrent first calls create exactly one instance, and
        // init completes before any caller gets the reference.
        if(null == inst)
        {
            DebugLog.logDebug(33,"Creating MmsService instance");
            inst = new MmsService();
            inst.init();                                      // initialize internals.
        }
        return inst;
    }

    /**
     * Shorthand for finishTransaction(false): drops the head request and starts the next one.
     */
    public void completeTransaction()
    {
        finishTransaction(false);
    }

    /**
     * Ends a transaction
     *
     * @param retry when true the request stays at the head of the queue
     */
    public void finishTransaction(boolean retry)
    {
        DebugLog.logDebug(33, "Enter TransactionDone");
        // Holding the queue lock covers both the transaction-id peek for the done message and the
        // head removal, so both refer to the same request. A request must be at the head when this
        // runs, as the assertion states.
        synchronized(requestQueue)                                  // sync on queue
        {
            DebugLog.assertCondition(requestQueue.size() > 0);

            TimedEvent.post(new TransactionDoneMessage(retry, requestQueue.peekTransactionId()));

            // With retry the head stays in place, so beginNextTransaction below sends the same
            // request again.
            if(!retry)
                requestQueue.removeElementAt(0);                // remove head element
        }

        // A part file left open by an unfinished upload is closed before the sender is dropped, so
        // the next transaction starts with no open part file.
        if(segmentSender != null)
        {
            if(segmentSender.open)
                fileStore.close(segmentSender.fileHandle);
            segmentSender = null;
        }
        // Runs outside the lock. It does nothing when the queue is empty or pendingCount is
        // nonzero.
        beginNextTransaction();                                 // start next one -- if any
    }

    /**
     * Checks bits 4 to 6 of the version byte. 0x92 gives (0x10 >> 4) = 1 and passes, while 0xA0
     * gives 2 and fails. Both parsers call it only for a nonzero version.
     */
    boolean isVersionSupported(int version)
    {
        return ((version & 0x70) >> 4) == 0x01;
    }

    /**
     * Wraps a DelayedMessage in a type 10 ServerRecord event and posts 851970 with the given
     * status. notifyClient always forwards a type 10 payload, so the client receives the record
     * even when the status is nonzero. An empty or null message text becomes an empty queue id.
     */
    public void sendResponse(int status, int type, PushPayload payload)
    {
        DelayedMessage msg = (DelayedMessage) payload;
        String push_idStr = StringUtil.isNotEmpty(msg.getText()) ? msg.getText() : "";
        ServerRecord pInfo = new ServerRecord();
        pInfo.deliveryTime = msg.getDeliveryTime();
        pInfo.state = msg.getState();
        pInfo.delay = msg.getDelay();
        pInfo.queueId = push_idStr;
        pInfo.pushType = type;
        eventQueue.addEvent(10, pInfo);
        eventManager.postEvent(851970, null, status, 0);
    }

    /**
     * Writes serverIdStr followed by transIdStr into slot 0, 1 or 2, chosen by the stored pointer,
     * then advances the pointer 0→1→2→0, so the fourth call overwrites the first slot. For "VVM"
     * and "T42" the slot holds "VVMT42", which getServerIdForTransaction later splits by taking
     * the first three characters. An unexpected pointer value writes slot 0 and resets the pointer
     * to 1.
     */
    public void saveTransactionId(String transIdStr, String serverIdStr)
    {
        // Stores serverId + transId in a ring of three preference slots.
        VnoteManager.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
        SharedPreferences.Editor edit = prefs.edit();

        int pointer = prefs.getInt("TRANS_LIST_POINTER", 0);

        String index = "TRANS_LIST_INDEX_0";
        int nextPointer = 0;

        if (pointer == 0) // 1st item
        {
            nextPointer = 1;
            index = "TRANS_LIST_INDEX_0";
        }
        else if (pointer == 1) // 2nd item
        {
            nextPointer = 2;
            index = "TRANS_LIST_INDEX_1";
        }
        else if (pointer == 2) // 3rd and last item
        {
            nextPointer = 0;
            index = "TRANS_LIST_INDEX_2";
        }
        else // any other pointer value falls back to the 1st item
        {
            nextPointer = 1;
        }

        edit.putString(index, serverIdStr + transIdStr);
        edit.putInt("TRANS_LIST_POINTER", nextPointer);
        // The slot and the pointer go in one edit, and commit writes them synchronously before
        // returning.
        edit.commit();

    }


    /**
     * Returns the head request's transaction id, or null when the queue is empty. A GET queued
     * with a null id also yields null.
     */
    public String getCurrentTransactionId()
    {
        if (requestQueue.size() > 0)
        {
            Request head = (Request) requestQueue.firstElement();
            return head.transactionId;
        }
        else {
            DebugLog.logDebug(33,"null transID because of empty m_RequestQ");
            return null;
        }
    }


    /**
     * Searches slots 0, 1 and 2 in that order for a stored value containing transIdStr and returns
     * that value's first three characters. Because the match is a substring test, the first slot
     * whose text includes the id wins. Returns null when no slot matches.
     */
    public String getServerIdForTransaction(String transIdStr)
    {
        String serverId = null;

        VnoteManager.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
        String transactionList0 = prefs.getString("TRANS_LIST_INDEX_0", "");
        String transactionList1 = prefs.getString("TRANS_LIST_INDEX_1", "");
        String transactionList2 = prefs.getString("TRANS_LIST_INDEX_2", "");

        if(transactionList0.contains(transIdStr) == true )
        {
            // Three characters is the length of the "VVM" server id that the send paths store in
            // front of the transaction id.
            serverId = transactionList0.substring (0,3);
        }
        else if(transactionList1.contains(transIdStr) == true)
        {
            serverId = transactionList1.substring (0,3);
        }
        else if(transactionList2.contains(transIdStr) == true)
        {
            serverId = transactionList2.substring (0,3);
        }
        else
        {
            // not found: the caller falls back to the VVM server
            serverId = null;
        }
        DebugLog.logDebug(33, "Get serverID: %s by TransactionID:  %s", serverId, transIdStr);
        return serverId;
    }


    /**
     * Starts the head request unless one is already pending or the queue is empty. Send methods
     * call it only when their request made the queue size one, and finishTransaction calls it
     * after removing the previous head, so requests run one at a time in FIFO order.
     */
    public void beginNextTransaction()
    {
        DebugLog.logDebug(33, "Entering BeginNextTransaction");

        MmsTransportBase currentTransport = null;

        if (pendingCount > 0 || requestQueue.size() == 0)
        {
            if (requestQueue.size() == 0)
            {
                DebugLog.logDebug(33, "No more request - return");
            }
            return;
        }

        Request pHead = (Request) requestQueue.firstElement();
        String serverId = getServerIdForTransaction(pHead.transactionId);

        // Both branches select the same transport; the server id only changes the log message.
        if (serverId != null && serverId.equals("VVM")) // for vvm
        {
            currentTransport = transport;
            DebugLog.logDebug(33, "serverID is VVM, select VVM server");
        }
        else // no server ID was stored for this transaction
        {
            currentTransport = transport;
            DebugLog.logDebug(33, "invalid serverID, select VVM as default");
        }

        // The switch below only logs the direction: types 2, 3 and 4 are logged as inbound and all
        // others as outbound, with no effect on how the request is sent.
        DebugLog.logDebug(33, "pHead.eResponseType=%d", pHead.responseType);

        // Determine the sendReq type
        switch (pHead.responseType)
        {
            case 2:
            case 3:
            case 4:
                DebugLog.logDebug(33, "for inbound message");
                break;

            default:
                DebugLog.logDebug(33, "for outbound message");
        }

        // A non-empty uri marks a GET built by addGet; otherwise the request carries an encoded
        // PDU built by addPost.
        if (pHead.uri != null && pHead.uri.length() > 0)
        {
            // Send Get request
            DebugLog.logDebug(33, "transport SendGetRequest with pHead.pcUri=%s", pHead.uri);
            currentTransport.startSend(pHead.uri, pHead.clientIndex);
        }
        else
        {
            DebugLog.logDebug(33, "transport SendPostRequest");
            // Only the encoded header bytes are in data. dataOffset holds the total length
            // including file parts, as passed to addPost by the send methods.
            currentTransport.startSendPdu(pHead.data, pHead.dataLength, pHead.dataOffset, pHead.clientIndex);
            // Requests without file parts end here. With parts, a SegmentSender is created so that
            // later fillSendBuffer calls can stream each part file after the header.
            if (pHead.parts == null)
                return;

            // Start sending file segments
            segmentSender = new SegmentSender(pHead.parts, pHead.partCount);
        }
    }

    /**
     * Delivers one result to a client. With fromQueue set, the type and payload come from the head
     * event, and the payload is passed only for type 10 or a zero status; otherwise the client
     * gets null. A null client is resolved by reading the queue id from the payload and matching
     * it against codes[0..3]. With fromQueue set, the head event is removed and cleaned up only
     * after the client's handleEvent call.
     */
    public void notifyClient(MmsClient client, int status, int type, boolean fromQueue)
    {
        Response2 param;
        if(fromQueue)
        {
            DebugLog.assertCondition(eventQueue.size() > 0);
            Event event = (Event) eventQueue.firstElement();
            DebugLog.assertCondition(event.payload != null);
            type = event.type;
            // Example: a type 2 event with status 1002 delivers null, while a type 10 event with
            // status 1002 still delivers its ServerRecord.
            param = (type == 10) ? event.payload : status == 0 ? event.payload : null;
        }
        else
            param = null;
        // Resolving a client requires a payload, so a null client works only for events whose
        // payload is passed on.
        if(null == client)                                        // fill with a clients[] element.
        {
            String id = null;
            DebugLog.assertCondition((param != null));
            // Each supported payload type keeps its queue id in a different class. Any other type
            // logs an error and leaves the client unresolved.
            switch(type)
            {
                case 2:
                    id = ((DeviceInfo) param).queueId;
                    break;
                case 10:
                    id = ((ServerRecord) param).queueId;
                    break;
                case 4:
                    id = ((ContactInfo) param).queueId;
                    break;
                case 5:
                    id = ((AddressInfo) param).queueId;
                    break;
                default:
                    DebugLog.logError(33, "CM+MMS unk push " + type);
                    break;
            }

            if(id != null)
            {
                for(int i = 0; i < 4; ++i)
                {
                    if(id.equals(codes[i]))                   // match ID?
                    {
                        client = clients[i];
                        break;
                    }
                }
                // An unregistered slot leaves client null, so the event is only removed below and
                // is not handed to anyone.
                if(null == client)
                    DebugLog.logError(33, "CM+MMS cl '" + id + "' not reg");
            }
        }

        if(client != null)
            client.handleEvent(status, type, param);
        if(fromQueue)
            eventQueue.dispatchNext();
    }

    /**
     * Builds a deep copy. Each non-null string becomes a new String object, and the history and
     * parts arrays are rebuilt element by element, so changing the copy's arrays leaves the source
     * untouched. The history copy follows history.length rather than historyCount, and parts
     * follows parts.length rather than partCount. Scalar fields are copied as they are.
     */
    public ExtendedResponse copyPdu(ExtendedResponse pr)
    {
        ExtendedResponse mr = new ExtendedResponse();
        mr.transactionId = pr.transactionId == null ? null : new String(pr.transactionId);
        mr.mmsVersion = pr.mmsVersion;
        mr.messageId = pr.messageId == null ? null : new String(pr.messageId);
        mr.date = pr.date;
        mr.dateCreated = pr.dateCreated;
        mr.flags = pr.flags;
        mr.from = pr.from == null ? null : new String(pr.from);
        mr.fromName = pr.fromName == null ? null : new String(pr.fromName);
        mr.historyCount = pr.historyCount;
        mr.history = null;
        mr.tmoObjectId = pr.tmoObjectId;

        if(pr.history != null)
        {
            mr.history = new PairInfo[pr.history.length];
            for(int i = 0; i < pr.history.length; i++)
            {
                mr.history[i] = new PairInfo();
                mr.history[i].index = pr.history[i].index;
                mr.history[i].date = pr.history[i].date;

                mr.history[i].address = pr.history[i].address == null ? null : new String(pr.history[i].address);
            }
        }
        mr.to = (pr.to == null) ? null : new String(pr.to);
        mr.cc = (pr.cc == null) ? null : new String(pr.cc);
        mr.subject = (pr.subject == null) ? null : new String(pr.subject);
        mr.messageClass = pr.messageClass;
        mr.priority = pr.priority;
        mr.deliveryReport = pr.deliveryReport;
        mr.readReport = pr.readReport;
        mr.replyCharging = pr.replyCharging;
        mr.replyChargingDeadline = pr.replyChargingDeadline;
        mr.replyChargingSize = pr.replyChargingSize;
        mr.replyChargingId = (pr.replyChargingId == null) ? null : new String(pr.replyChargingId);
        mr.inReplyTo = (pr.inReplyTo == null) ? null : new String(pr.inReplyTo);
        mr.retrieveStatus = pr.retrieveStatus;
        mr.retrieveText = (pr.retrieveText == null) ? null : new String(pr.retrieveText);
        mr.contentType = pr.contentType;
        mr.msgType = pr.msgType;
        mr.vttId = (pr.vttId == null) ? null : new String(pr.vttId);
        mr.partCount = pr.partCount;
        mr.parts = null;
        if(pr.parts != null)
        {
            mr.parts = new RangeInfo[pr.parts.length];
            for(int i = 0; i < pr.parts.length; ++i)
            {
                mr.parts[i] = new RangeInfo();
                mr.parts[i].contentType = pr.parts[i].contentType;
                mr.parts[i].size = pr.parts[i].size;
                mr.parts[i].fileName = pr.parts[i].fileName == null ? null : new String(pr.parts[i].fileName);
            }
        }
        return mr;
    }

    /**
     * Empty hook that every cleanup path calls with each string of a payload. As written it does
     * nothing, so cleanup's only visible effect is the part-file deletion in cleanupRetrieveConf.
     */
    protected void noteString(String text)
    {
    }

    /**
     * Handles the three event ids this service posts. 851969 only discards the head event. 851970
     * delivers the head event to the client given in data, or to the one resolved from the payload
     * when data is null. 851971 notifies the given client directly with no payload. Other ids are
     * ignored.
     */
    @Override
    public void onEvent(int eventId, int param, Object data, int status, int type)
    {
        switch(eventId)
        {
            case 851969:
                eventQueue.dispatchNext();
                break;
            case 851970:
                notifyClient((MmsClient) data, status, 0, true);
                break;
            case 851971:
                notifyClient((MmsClient) data, status, type, false);
                break;
        }
    }

    /**
     * Runs the string hook on a retrieve result and deletes the file of each finished part. It
     * loops to historyCount and partCount, so history and parts must hold at least that many
     * entries. Delete results 0 and 2 pass silently; any other code is only logged.
     */
    public void cleanupRetrieveConf(ExtendedResponse pMRetrieveConf)
    {
        noteString(pMRetrieveConf.transactionId);
        noteString(pMRetrieveConf.messageId);
        noteString(pMRetrieveConf.from);
        noteString(pMRetrieveConf.fromName);
        for(int i = 0; i < pMRetrieveConf.historyCount; ++i)
        {
            noteString(pMRetrieveConf.history[i].address);
        }
        noteString(pMRetrieveConf.to);
        noteString(pMRetrieveConf.cc);
        noteString(pMRetrieveConf.subject);
        noteString(pMRetrieveConf.replyChargingId);
        noteString(pMRetrieveConf.inReplyTo);
        noteString(pMRetrieveConf.retrieveText);
        for(int i = 0; i < pMRetrieveConf.partCount; ++i)
        {
            BooleanHolder bp = new BooleanHolder();
            // fileExists returns a status and reports presence through bp. Deletion needs both a
            // zero status and a true flag.
            if(fileStore.fileExists(pMRetrieveConf.parts[i].fileName, bp) == 0 && bp.flag)
            {
                int ern = fileStore.delete(pMRetrieveConf.parts[i].fileName);
                if(ern != 2 && ern != 0)
                    DebugLog.logWarn(33, "CM+MMS file err " + ern + " delete " + pMRetrieveConf.parts[i].fileName);
            }
        }
    }

    public int getPendingCount()
    {
        return pendingCount;
    }

    /**
     * Accepts a key starting with '8' whose second character gives an index below 4, and removes
     * the stored string at key ch + 4848. For example, "82" has ch 50 and index 2, and removes key
     * 4898. The result is what UrlListener.matches returns.
     */
    protected final boolean handleTriggerUrl(String url)
    {
        if(url.charAt(0) != '8') return false;
        if(url.length() < 2) return false;

        int ch = url.charAt(1);
        int index = ch - '0';
        if(index < 4)
        {
            DebugLog.logInfo(33, "CM+MMq rm URL " + index);
            stateStore.removeString(ch + 4848, 0);
            return true;
        }
        return false;
    }


    /**
     * Wires the service once, from getInstance. stateStore, eventManager and fileStore are fetched
     * first because later steps use them; clearTempFiles deletes through fileStore. The listener
     * registration, coders, transport and queues are all in place before the UrlListener attaches
     * and makes handleTriggerUrl reachable.
     */
    protected void init()
    {
        stateStore = ConfigManager.getInstance();
        eventManager = EventManager.getInstance();
        fileStore = CM_File.getInstance();

        pendingCount = 0;

        eventManager.registerListener(851968, this);    // register as event listener

        decoder = new WspDataReader();                           // initialize the decoder.
        encoder = new MmsPduEncoder();                           // initialize the encoder

        transport = new ProvisionedMmsTransport();

        eventQueue = new EventQueue();
        requestQueue = new RequestQueue();
        DebugLog.logDebug(33,"Creating m_RequestQ = new RequestQ()");

        pendingIds = new Vector<String>();

        decoder.resetEncodingState();                   // reset
        encoder.initFileManager();
        transport.init();
        // Deletes any files named MM-TMP, MM-1 and MM-2 before the first receive writes new ones.
        eventQueue.clearTempFiles();
        requestQueue.reset();
        urlListener = new UrlListener();                // fill with new listener
        urlListener.attach(this);
    }

    /**
     * Decodes a post-style confirmation into the ResponseListWrapper held by ReceiveState. pduType
     * is 1 for message type 0x81 and 6 for 0x8A. getPdu returns the same object for every segment,
     * so fields read in earlier segments persist. After the final segment the PDU is queued, and
     * errorCode becomes 1002, 1000 or 1001 for an unsupported version, a missing field, or a
     * failed or leftover parse, checked in that order.
     */
    void parsePostConf(int pduType)
    {
        DebugLog.logInfo(33, "Vnotes Rx : In MMSService -> Parse_MPostConf().");

        ResponseListWrapper pSendConf = (ResponseListWrapper) receiveState.getPdu(pduType);

        // Each header starts with one byte. Values with bit 7 set are coded fields, values 0x20
        // and above without it start a text header name, and anything lower goes to skipToEnd.
        while(decoder.hasRemaining())
        {
            int e = decoder.readUnsignedByte();
            if((e & 0x80) != 0)
            {
                // switch on WKV
                switch(e)
                {
                    case 0x92:
                        pSendConf.responseStatus = decoder.readTokenValue();
                        break;
                    case 0x93:
                        pSendConf.responseText = decoder.readStringValue();
                        break;
                    case 0x98:
                        pSendConf.transactionId = decoder.readString();
                        break;
                    case 0x8D:
                        pSendConf.mmsVersion = decoder.readTokenValue();
                        break;
                    case 0x8B:
                        pSendConf.messageId = decoder.readString();
                        break;
                    default:
                        // Unknown coded headers are passed to skipRemainder instead of ending the
                        // loop.
                        decoder.skipRemainder();
                        break;
                }
            }
            else if(e > 0x1F)
            {
                // switch on other number header
                if(decoder.matchesStringAhead("mo-sms-to"))
                    pSendConf.moSmsTo = decoder.readString();
                else if(decoder.matchesStringAhead("mo-sms-content"))
                    pSendConf.moSmsContent = decoder.readString();
                else if(decoder.matchesStringAhead("responseList"))
                {
                    pSendConf.parseResponseList(decoder.readString());
                }
                else if(decoder.matchesStringAhead("videourl"))
                {
                    pSendConf.videoUrl = decoder.readString();
                }
                else if(decoder.matchesStringAhead("videoposterurl"))
                {
                    pSendConf.videoPosterUrl = decoder.readString();
                }
                else if(decoder.matchesStringAhead("vsmsaudiourl"))
                {
                    pSendConf.vsmsAudioUrl = decoder.readString();
                }
                else if(decoder.matchesStringAhead("msg-type"))
                {
                    pSendConf.msgType = decoder.readString();
                }
                else
                {
                    // Well, we have to read the header if cant parse it
                    decoder.skipTextField();
                    decoder.skipRest();
                }
            }
            else
            {                                           // loop skipping junk
                decoder.skipToEnd();
            }
            decoder.checkSkipState();
        }

        // all data received: queue the PDU and validate it
        if(receiveState.remainingBytes <= 0)
        {
            // remainingBytes was already reduced by this segment in receiveConfSegment, so zero or
            // less means this was the final segment. The PDU is queued before validation, so it is
            // in the queue for cleanup even with an error; notifyClient passes it to the client
            // only when the status is zero.
            eventQueue.addEvent(pduType, pSendConf);

            if((pSendConf.mmsVersion != 0) && (!isVersionSupported(pSendConf.mmsVersion)))
            {
                DebugLog.logError(33, "CM+MMS p-conf vers unsupported");
                receiveState.errorCode = 1002;
            }
            else if((pSendConf.transactionId == null) || (pSendConf.mmsVersion == 0) || (pSendConf.responseStatus == 0) || (pSendConf.responseStatus == 0x80 && pSendConf.messageId == null))
            {
                // A zero version or status counts as missing. A status of 0x80 also requires a
                // message id, so 0x80 without one fails here with 1000, while any other nonzero
                // status needs no message id.
                DebugLog.logError(33, "CM+MMS p-conf field missing");
                receiveState.errorCode = 1000;
            }
            else if(decoder.isFailed() || decoder.remainingAfterMark() != 0)
            {
                DebugLog.logError(33, "CM+MMS p-conf parse err");
                receiveState.errorCode = 1001;
            }
        }
    }

    /**
     * Decodes a retrieve confirmation across segments into the ExtendedResponse from ReceiveState.
     * Headers are read until the content type header sets contentType; the body that follows is a
     * series of multipart entries. Each entry's lengths and content type are read once and kept in
     * ReceiveState. Its data is written to the temp file until remaining reaches zero, so an entry
     * can span any number of segments. Each finished entry is renamed to a numbered file.
     */
    void parseRetrieveConf()
    {
        DebugLog.logInfo(33, "Vnotes Rx : In MMSService -> Parse_MRetrieveConf().");

        ExtendedResponse pMRetrieveConf = (ExtendedResponse) receiveState.getPdu(3);

        // The loop ends as soon as contentType becomes nonzero, because the content type header is
        // treated as the last header before the body.
        while(decoder.hasRemaining() && (pMRetrieveConf.contentType == 0))
        {
            int nShortInt = decoder.readUnsignedByte();

            if((nShortInt & 0x80) != 0)
            {
                switch(nShortInt)                               //the number that was returned from the network.
                {
                    case 0x8D:
                        pMRetrieveConf.mmsVersion = decoder.readTokenValue();
                        DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.eMMSVersion = " + pMRetrieveConf.mmsVersion);
                        break;
                    case 0x8B:
                        pMRetrieveConf.messageId = decoder.readString();
                        DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.pcMessageID = " + pMRetrieveConf.messageId);
                        break;
                    case 0x98:
                        pMRetrieveConf.transactionId = decoder.readString();
                        DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.pcTransactionID = " + pMRetrieveConf.transactionId);
                        break;
                    case 0x82:
                        // appendAddress receives the value built so far and its result replaces
                        // it, so To and Cc headers can occur more than once.
                        pMRetrieveConf.cc = decoder.appendAddress(pMRetrieveConf.cc);
                        DebugLog.logInfo(33, "pMRetrieveConf.pcCc = " + pMRetrieveConf.cc);
                        break;
                    case 0x85:
                        pMRetrieveConf.date = decoder.readIntegerValue();
                        DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.dwDate = " + pMRetrieveConf.date);
                        break;
                    case 0x97:
                        pMRetrieveConf.to = decoder.appendAddress(pMRetrieveConf.to);
                        DebugLog.logInfo(33, "pMRetrieveConf.pcTo = " + pMRetrieveConf.to);
                        break;
                    case 0x89:
                        // readStringSafe returns the address and puts any display name into ref. A
                        // later from-name text header cannot override that name because of the
                        // fromName == null check.
                        ValueHolder<String> ref = new ValueHolder<String>(null);
                        pMRetrieveConf.from = decoder.readStringSafe(ref);
                        pMRetrieveConf.fromName = (String) ref.value;
                        DebugLog.logInfo(33, "pMRetrieveConf.pcFrom = " + pMRetrieveConf.from + " & pMRetrieveConf.pcFromName = " + pMRetrieveConf.fromName);
                        break;
                    case 0x96:
                        pMRetrieveConf.subject = decoder.readStringValue();
                        DebugLog.logInfo(33, "pMRetrieveConf.pcSubject = " + pMRetrieveConf.subject);
                        break;
                    case 0xA0:
                        // Both history headers pass the current count in a holder; the returned
                        // array and the updated count are copied back.
                        ValueHolder<Integer> ref1 = new ValueHolder<Integer>(pMRetrieveConf.historyCount);
                        pMRetrieveConf.history = decoder.addStringEntry(pMRetrieveConf.history, ref1);
                        pMRetrieveConf.historyCount = (Integer) ref1.value;
                        DebugLog.logInfo(33, "pMRetrieveConf.dwHistoryCount (Previously SentBy) = " + pMRetrieveConf.historyCount);
                        break;
                    case 0xA1:
                        ValueHolder<Integer> ref2 = new ValueHolder<Integer>(pMRetrieveConf.historyCount);
                        pMRetrieveConf.history = decoder.addIntEntry(pMRetrieveConf.history, ref2);
                        pMRetrieveConf.historyCount = (Integer) ref2.value;
                        DebugLog.logInfo(33, "pMRetrieveConf.dwHistoryCount (Previously SentDate) = " + pMRetrieveConf.historyCount);
                        break;
                    case 0x84:
                        pMRetrieveConf.contentType = decoder.readTokenValue();
                        // A content type other than 163 only trips the assertion. The value is
                        // kept either way and ends the header loop. sendMessageRequest writes 163
                        // as the content type of its own requests.
                        DebugLog.assertCondition(pMRetrieveConf.contentType == 163);
                        DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.eContentType = " + pMRetrieveConf.contentType);
                        break;
                    case 0x90:
                        pMRetrieveConf.readReport = decoder.readTokenValue();
                        DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.eReadReport = " + pMRetrieveConf.readReport);
                        break;
                    case 0x86:
                        pMRetrieveConf.deliveryReport = decoder.readTokenValue();
                        DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.eDeliveryReport = " + pMRetrieveConf.deliveryReport);
                        break;
                    case 0x8F:
                        pMRetrieveConf.priority = decoder.readTokenValue();
                        DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.ePriority = " + pMRetrieveConf.priority);
                        break;
                    case 0x9A:
                        pMRetrieveConf.retrieveText = decoder.readStringValue();
                        DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.pcRetrieveText = " + pMRetrieveConf.retrieveText);
                        break;
                    case 0x9F:
                        pMRetrieveConf.replyChargingSize = decoder.readIntegerValue();
                        DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.dwReplyChargingSize = " + pMRetrieveConf.replyChargingSize);
                        break;
                    case 0x9E:
                        pMRetrieveConf.replyChargingId = decoder.readString();
                        DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.pcReplyChargingID = " + pMRetrieveConf.replyChargingId);
                        break;
                    case 0x9D:
                        pMRetrieveConf.replyChargingDeadline = decoder.readIntValue();
                        DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.dwReplyChargingDeadline = " + pMRetrieveConf.replyChargingDeadline);
                        break;
                    case 0x9C:
                        pMRetrieveConf.replyCharging = decoder.readTokenValue();
                        DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.eReplyCharging = " + pMRetrieveConf.replyCharging);
                        break;
                    case 0x8A:
                        pMRetrieveConf.messageClass = decoder.readTokenByte();
                        DebugLog.logInfo(33, "pMRetrieveConf.eMessageClass = " + pMRetrieveConf.messageClass);
                        break;
                    case 0x99:
                        pMRetrieveConf.retrieveStatus = decoder.readTokenValue();
                        DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.eRetrieveStatus = 0x%X", pMRetrieveConf.retrieveStatus);
                        break;
                    default:
                        decoder.skipRemainder();
                        break;
                }
            }
            else if(nShortInt > 0x1F)
            {
                if(decoder.matchesStringAhead("date-created"))
                {
                    pMRetrieveConf.dateCreated = decoder.readCharsetCode();
                    DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.dwDateCreated = " + pMRetrieveConf.dateCreated);
                }
                else if(decoder.matchesStringAhead("flags"))
                {
                    pMRetrieveConf.flags = decoder.readCharsetCode();
                    DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.dwFlags = " + pMRetrieveConf.flags);
                }
                else if(decoder.matchesStringAhead("from-name") && pMRetrieveConf.fromName == null)
                {
                    // Used only when the from header supplied no display name; otherwise the
                    // header falls through to the skip branch below.
                    pMRetrieveConf.fromName = decoder.readString();
                    DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.pcFromName = " + pMRetrieveConf.fromName);
                }
                else if(decoder.matchesStringAhead("in-reply-to"))
                {
                    pMRetrieveConf.inReplyTo = decoder.readString();
                    DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.pcInReplyTo = " + pMRetrieveConf.inReplyTo);
                }
                else if(decoder.matchesStringAhead("x-vtt-id"))
                {
                    pMRetrieveConf.vttId = decoder.readString();
                    DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.pcVttId = " + pMRetrieveConf.vttId);
                }
                else if(decoder.matchesStringAhead("msg-type"))
                {
                    pMRetrieveConf.msgType = decoder.readCharsetCode();
                    DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.eMsgType = " + pMRetrieveConf.msgType);
                }
                else if(decoder.matchesStringAhead("tmo-objectid"))
                {
                    pMRetrieveConf.tmoObjectId = decoder.readString();
                    DebugLog.logInfo(33, "Vnotes Rx : pMRetrieveConf.pcTmoObjectId = " + pMRetrieveConf.tmoObjectId);
                }
                else
                {
                    // Well, we have to read the header if cant parse it
                    decoder.skipTextField();
                    decoder.skipRest();
                }
            }
            else
            {
                decoder.skipToEnd();
                DebugLog.logInfo(33, "Vnotes Rx : The header field name is illegal.");
            }
            decoder.checkSkipState();
        }

        // Read the field name of the first part in the body
        if((decoder.hasRemaining()) && (receiveState.pendingField == -1))
        {
            // pendingField starts at -1, so this read happens once per message, even when the
            // header loop finished in an earlier segment.
            receiveState.pendingField = decoder.readLengthOrError();
            decoder.checkSkipState();
        }

        // Read MIME Multipart data
        while(decoder.hasRemaining())
        {
            // receiveState.index counts entries started and partCount counts entries finished, so
            // equality means no entry is in progress and a new slot is needed. Example: after two
            // finished entries both are 2; the array grows to three slots and index becomes 3
            // until the third entry completes.
            int nNonTextCount = pMRetrieveConf.partCount;
            if(receiveState.index == nNonTextCount)                // this may not be 0 when this is called.
            {
                // The array grows by exactly one slot per entry, and earlier entries are carried
                // over.
                if(pMRetrieveConf.parts == null)
                {
                    DebugLog.assertCondition((nNonTextCount == 0));
                    pMRetrieveConf.parts = new RangeInfo[1];
                }
                else
                {
                    RangeInfo mp[] = new RangeInfo[nNonTextCount + 1];
                    for(int i = 0; i < nNonTextCount; ++i)
                        mp[i] = pMRetrieveConf.parts[i];
                    pMRetrieveConf.parts = mp;
                }
                pMRetrieveConf.parts[nNonTextCount] = new RangeInfo();
                receiveState.index++;
            }

            // headerLength, size and contentType are each read only while still zero, so an entry
            // header split across segments resumes where it stopped. closeTempFile resets
            // remaining and headerLength so the next entry reads fresh values.
            if(receiveState.headerLength == 0)
            {
                receiveState.headerLength = decoder.readMpHeaderLength();
                decoder.checkSkipState();
            }
            if(decoder.hasRemaining() && pMRetrieveConf.parts[nNonTextCount].size == 0)
            {
                pMRetrieveConf.parts[nNonTextCount].size = decoder.readDataLength();
                decoder.checkSkipState();
                receiveState.remaining = pMRetrieveConf.parts[nNonTextCount].size;
            }
            if(decoder.hasRemaining() && pMRetrieveConf.parts[nNonTextCount].contentType == 0)
            {
                pMRetrieveConf.parts[nNonTextCount].contentType = decoder.readTokenOrKnownId(receiveState.headerLength);
                // A part with content type 0x80002 is relabelled 0x80003 when the message's
                // msg-type is 0x80003.
                if((pMRetrieveConf.parts[nNonTextCount].contentType == 0x80002) && (pMRetrieveConf.msgType == 0x80003))
                    pMRetrieveConf.parts[nNonTextCount].contentType = 0x80003;
                decoder.checkSkipState();
            }

            // write the part data to a temporary file
            if(decoder.hasRemaining())
            {
                DebugLog.assertCondition(receiveState.remaining != 0);

                // readBytes is asked for the bytes still owed to this entry and reports the number
                // it returned through r. That number can be smaller when the segment ends, and it
                // is both written to the file and subtracted from remaining.
                int nRemaining = receiveState.remaining;
                ValueHolder<Integer> r = new ValueHolder<Integer>(nRemaining);
                byte[] bp = decoder.readBytes(r);
                int ncEncode = (Integer) r.value;
                decoder.checkSkipState();

                CounterHolder cp = new CounterHolder(ncEncode);
                receiveState.writeTempFile(bp, cp);
                receiveState.remaining -= ncEncode;

                if(receiveState.remaining == 0)
                {
                    pMRetrieveConf.partCount++;
                    receiveState.closeTempFile();
                    DebugLog.assertCondition(pMRetrieveConf.partCount <= 65535);

                    // Files are named from the finished-entry count in hexadecimal, so the first
                    // entry becomes MM-1 and the tenth MM-a. Data goes to MM-TMP first and is
                    // renamed only when the entry is complete, so numbered files are created only
                    // for whole entries.
                    pMRetrieveConf.parts[nNonTextCount].fileName = String.format("MM-%x", pMRetrieveConf.partCount);
                    receiveState.renameTempFile(pMRetrieveConf.parts[nNonTextCount].fileName);
                }
            }
        }

        // Same final-segment test as in parsePostConf. The PDU is queued before validation, so
        // cleanupRetrieveConf still deletes its part files when there is an error.
        if(receiveState.remainingBytes <= 0)
        {
            eventQueue.addEvent(3, pMRetrieveConf);

            if((pMRetrieveConf.mmsVersion != 0) && (!isVersionSupported(pMRetrieveConf.mmsVersion)))
            {
                DebugLog.logError(33, "CM+MMS r-conf vers unsupported");
                receiveState.errorCode = 1002;
            }
            else if((pMRetrieveConf.mmsVersion == 0) || (pMRetrieveConf.date == 0) || (pMRetrieveConf.contentType == 0))
            {
                DebugLog.logError(33, "CM+MMS r-conf field missing");
                receiveState.errorCode = 1000;
            }
            else if(decoder.isFailed() || decoder.remainingAfterMark() > 0 || pMRetrieveConf.partCount != receiveState.index)
            {
                // index larger than partCount means an entry was started but its data did not
                // fully arrive, which is reported as 1001.
                DebugLog.logError(33, "CM+MMS r-conf parse err");
                receiveState.errorCode = 1001;
            }
        }
    }

    /**
     * Completes a request whose response carries no PDU. Response types 7, 8 and 9 finish with
     * status 0 and any other type with 1003; either way the client is notified directly and the
     * head request is removed. No ReceiveState may exist when this runs.
     */
    public void finishReceive()
    {
        int nErrorCode = 0;

        DebugLog.assertCondition(requestQueue.size() > 0);
        Request pHead = (Request) requestQueue.firstElement();
        DebugLog.assertCondition(isValidCode(pHead.clientIndex));
        DebugLog.assertCondition((receiveState == null));

        TimedEvent.post(new AckMessage(pHead.responseType));

        switch(pHead.responseType)
        {
            case 7:
            case 8:
            case 9:
                break;

            default:                                        // log error.
                DebugLog.logError(33, "CM+MMS no pdu for recv type " + pHead.responseType);
                nErrorCode = 1003;
                break;
        }


        eventManager.postEvent(851971, clients[pHead.clientIndex], nErrorCode, pHead.responseType);
        completeTransaction();
    }

    /**
     * Feeds one received segment to the decoder and returns how many of its bytes were consumed.
     * ncTotal is the size of the whole message; ReceiveState is created on the first call and
     * counts remainingBytes down. Bytes the decoder could not use are left out of the return value
     * and added back to remainingBytes, so they have to be presented again with the next segment.
     * Example: total 1000 and a 600-byte segment with 20 bytes unparsed give remainingBytes 420
     * and a return of 580.
     */
    public int receiveConfSegment(byte[] pacSegment, int ncOffset, int ncSegment, int ncTotal)
    {
        DebugLog.logInfo(33, "Vnotes Rx : In MMSService -> Receive_ConfSegment().");

        int nConsumedBytes = ncSegment;
        DebugLog.assertCondition(pacSegment != null);
        DebugLog.assertCondition(ncOffset <= ncSegment);
        DebugLog.assertCondition(ncTotal > 0);
        DebugLog.assertCondition(requestQueue.size() > 0);
        Request pHead = (Request) requestQueue.firstElement();
        DebugLog.assertCondition(isValidCode(pHead.clientIndex));

        TimedEvent.post(new ConfSegStartMessage(ncSegment, ncTotal));

        DebugLog.logInfo(33, "Vnotes Rx : Set m_MmsDecoder with the new values.");

        decoder.resetBuffer(pacSegment, ncOffset, ncSegment);

        // One ReceiveState spans all segments of a message and is cleared after the last one, so
        // each new message starts with fresh state.
        if(receiveState == null)
            receiveState = new ReceiveState(ncTotal); // total size of the message

        DebugLog.assertCondition(ncSegment <= ncTotal);

        // remainingBytes still equals the total only before any segment has been subtracted, which
        // identifies the first segment.
        if(receiveState.remainingBytes == ncTotal)    // first segment of the message
        {
            // The first header must be token 140, the field sendMessageRequest writes first as
            // X-Mms-Message-Type, and its value selects the parser below. Any other first header
            // sets messageType to 0 and errorCode to 1002.
            int nMmsMsgType = decoder.readTokenValue();
            if(140 == nMmsMsgType)
            {
                receiveState.messageType = decoder.readTokenValue();

                decoder.checkSkipState();

                if(!decoder.hasMarkedData())
                {
                    // The message type must fit the request's response type, as checked by
                    // canAcceptPduType. A mismatch zeroes messageType so that no parser runs, and
                    // records 1002.
                    if(!receiveState.canAcceptPduType(pHead.responseType))
                    {
                        DebugLog.logError(33, "CM+MMS msg type 0x%02x for recv type %d", receiveState.messageType, pHead.responseType);

                        receiveState.messageType = 0;
                        receiveState.errorCode = 1002;
                        decoder.mark();
                    }
                }
            }
            else
            {
                DebugLog.logError(33, "CM+MMS bad msg type header field name");
                receiveState.messageType = 0;
                receiveState.errorCode = 1002;
                decoder.mark();
            }
        }
        else
        {
            // For later segments, the failure flag saved after the previous segment is restored
            // into the decoder. An earlier error or failure also marks the decoder again before
            // parsing.
            decoder.setFailed(receiveState.flagged);
            if(receiveState.errorCode != 0 || receiveState.flagged)
                decoder.mark();
        }

        // Subtracting before parsing is what lets the parsers treat remainingBytes <= 0 as the
        // final segment.
        receiveState.remainingBytes -= ncSegment;

        // 0x81, 0x84 and 0x8A are 129, 132 and 138, the values canAcceptPduType accepts for
        // response types 1, 3 and 6. A messageType zeroed by an error reaches the default branch,
        // and nothing is parsed.
        switch(receiveState.messageType)
        {
            case 0x81:
                parsePostConf(1);
                break;
            case 0x84:
                parseRetrieveConf();
                break;
            case 0x8A:
                parsePostConf(6);
                break;
            default:
                DebugLog.assertCondition((receiveState.pdu != null));             // the pdu should be valid
                DebugLog.assertCondition((receiveState.messageType != 0));        // and there should be something valid in there
                break;
        }

        // Not the final segment: remainingAfterMark is the unparsed tail. The decoder's failure
        // state is saved so the next segment can restore it.
        if(receiveState.remainingBytes > 0)
        {
            // Still more data available
            int nErcb = decoder.remainingAfterMark();
            nConsumedBytes -= nErcb;
            receiveState.remainingBytes += nErcb;
            receiveState.flagged = decoder.isFailed();
        }
        else
        {
            // got all the data -- post events, etc.
            if(receiveState.pdu == null)  //Error case
            {
                // The PDU is null only when the message type was rejected, so that error goes
                // straight to the client. Otherwise the PDU queued by the parser is delivered
                // through the event queue, with errorCode as the status.
                DebugLog.assertCondition((receiveState.errorCode == 1002));
                eventManager.postEvent(851971, clients[pHead.clientIndex], receiveState.errorCode, pHead.responseType);
            }
            else
            {
                // Message type 129 on a flagged request is the confirmation of the activation send
                // built by sendMessageRequest. The provisioning tracker and analytics are told
                // whether it succeeded, and on success the send time is stored under
                // activate_vnote_sent_time.
                if(receiveState.messageType == 129 && pHead.flagged)
                {
                    DebugLog.logDebug(0x0000003F,"Calling sendProvisionedEventTo10xApps");
                    VnoteManager.sendProvisionedToAll();
                    if(receiveState.errorCode == 0)
                    {
                        VnoteManager.getInstance();
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
                        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                        prefsEditor.putLong("activate_vnote_sent_time", System.currentTimeMillis()).commit();
                        ProvisioningStepTracker.getInstance().onSendActivateVnoteResult(true, receiveState.errorCode,false);
                        VvmAnalytics.setProvisionStatus("ProvisionVnoteSent");
                    }
                    else
                    {
                        VvmAnalytics.setProvisionStatus("ProvisionActVnoteError"+receiveState.errorCode);
                        ProvisioningStepTracker.getInstance().onSendActivateVnoteResult(false,receiveState.errorCode,false);
                    }
                }
                eventManager.postEvent(851970, clients[pHead.clientIndex], receiveState.errorCode, 0);
            }
            // Clearing the state makes the next call start a new message and satisfies the null
            // assertion in finishReceive.
            receiveState = null;
        }

        TimedEvent.post(new ConfSegEndMessage(nConsumedBytes));

        return nConsumedBytes;
    }

    /**
     * Handles a push text that SmsRecord.parse accepts. The record is queued for its client. When
     * flag 1 is set, a type 2 DelayedMessage is also sent with status 0, the current time, the
     * body, validUntil from value 1, and retryTime from value 2, which defaults to 1 when flag 2
     * is absent. Text that does not parse is ignored.
     */
    public void receiveIndText(String pcText, String serverId)
    {
        DebugLog.logDebug(33, "Entering Receive_IndText() with server ID: " + serverId);

        PushPayload push_id = null;

        try
        {
            // getBytes uses the platform default charset and the bytes are then decoded as UTF-8.
            // If that throws, the original string is kept.
            byte[] temp = pcText.getBytes();

            pcText = new String(temp, "utf-8");

        }
        catch(Exception e)
        {
            DebugLog.logDebug(33, "Cannot convert String to utf-8! using def encoding:" + e);
        }

        boolean alert_change_log = false;
        TimedEvent.post(new Utf8TextMessage(pcText));

        push_id = SmsRecord.parse(pcText);
        if(push_id != null)
        {
            SmsRecord ps = (SmsRecord) push_id;
            int retryTime = 1;
            alert_change_log = ps.hasFlag(1);

            // The sender value is stored as the transaction id, so a later lookup of an id that
            // the stored text contains returns this serverId.
            saveTransactionId(ps.getSender(), serverId);// save transid for each request
            dispatchMessage(push_id, alert_change_log);

            if(alert_change_log == true)
            {
                int validUntil = (int) ps.getValue(1);

                if(ps.hasFlag(2))
                {
                    retryTime = (int) ps.getValue(2);
                }
                sendResponse(0, 2, new DelayedMessage((int) Clock.getCurrentTimeSeconds(), ps.getBody(), validUntil, retryTime));
            }
        }
    }

    /**
     * Turns a retry-after value into a delay in seconds. An all-digit value is used directly, so
     * "120" gives 120. Any other value is parsed as a date in the default locale's date-time
     * format and converted to seconds from now. Only a positive delay is sent, as a type 1
     * response whose DelayedMessage carries pushIdStr and the delay; zero, a past date or an
     * unparsable value is logged and dropped.
     */
    public void handleRetryAfter(int status, String pushIdStr, String retValue)
    {
        if(!StringUtil.isNotEmpty(retValue))
        {
            DebugLog.logError(33,"invalid retry-after");
            return;
        }
        // -1 remains when the date cannot be parsed, and the sec > 0 check below rejects it.
        int sec = -1;
        if(StringUtil.isDigits(retValue))
            sec = NumberConverter.parseInt(retValue,false);
        else
        {
            try
            {
                DateFormat formatter = DateFormat.getDateTimeInstance();
                Date date = formatter.parse(retValue);
                if(date != null)
                    sec = (int) (date.getTime()/1000 - Clock.getCurrentTimeSeconds());
            }
            catch(Exception e)
            {
                DebugLog.logError(33,"invalid retry-after "+retValue);
            }
        }
        if(sec > 0)
        {
            DelayedMessage msg = new DelayedMessage(0, pushIdStr);
            msg.setDelay(sec);
            sendResponse(status, 1, msg);
        }
        else
        {
            DebugLog.logError(33,"CM+MMS ignore delay %d",sec);
        }
    }


    /**
     * Uses the same UTF-8 re-decoding as receiveIndText. Text that DelayedMessage.parse accepts is
     * sent to the client as a type 2 response with status 0; anything else is dropped.
     */
    public void receiveText(String pcText)
    {
        try
        {
            byte[] temp = pcText.getBytes();
            pcText = new String(temp, "utf-8");

        }
        catch(Exception e)
        {
            DebugLog.logDebug(33, "Cannot convert String to utf-8! using def encoding:" + e);

        }

        DebugLog.logDebug(33,"text in utf-8["+ pcText+"]");

        PushPayload push_id = DelayedMessage.parse(pcText);

        if(push_id != null)
            sendResponse(0, 2, push_id);
    }

    /**
     * Ends the head request after a transport failure. A retrieve request that will be retried
     * asks the client's retrieveTask to schedule the retry. If nothing was received, the client is
     * told directly unless retrying. If a PDU was partly decoded, it is queued and then either
     * delivered with nError as the status or, when retrying, discarded. finishTransaction(retry)
     * follows in every case, keeping the request at the head when retrying.
     */
    public void completeRequest(int nError, boolean retry)
    {
        // Requires either a retry or a positive error code; a plain success goes through
        // completeTransaction instead.
        DebugLog.assertCondition((retry || (nError > 0)));
        Request pHead = null;

        DebugLog.assertCondition(requestQueue.size() > 0);
        pHead = (Request) requestQueue.firstElement();
        DebugLog.assertCondition(isValidCode(pHead.clientIndex));

        TimedEvent.post(new TransactionFailMessage(nError, retry, requestQueue.peekTransactionId()));

        if(pHead.flagged)
        {
            ProvisioningStepTracker.getInstance().onSendActivateVnoteResult(false,nError,retry);
        }

        if(retry && (pHead.responseType == 3))
        {
            clients[pHead.clientIndex].retrieveTask.scheduleRetry(nError, 2);
        }

        // No ReceiveState means no response segment arrived, so there is no temp file to close.
        if(receiveState == null)                                // if nothing was received
        {
            if(!retry)
            {
                eventManager.postEvent(851971, clients[pHead.clientIndex], nError, pHead.responseType);
            }

            finishTransaction(retry);
            return;
        }

        if(receiveState.pdu == null)
        {                                                 // nothing was decoded yet
            if(!retry)
            {
                eventManager.postEvent(851971, clients[pHead.clientIndex], nError, pHead.responseType);
            }
        }
        else
        {
            eventQueue.addEvent(receiveState.pduType, receiveState.pdu);

            // When retrying, 851969 is posted instead; its handler removes the head event without
            // notifying any client.
            if(!retry)
            {
                eventManager.postEvent(851970, clients[pHead.clientIndex], nError, 0);
            }
            else
                eventManager.postEvent(851969, null, 0, 0);
        }
        // The temp file is closed and the state dropped before finishTransaction, so the retried
        // or next request starts receiving with a fresh ReceiveState.
        receiveState.closeTempFile();
        receiveState = null;
        finishTransaction(retry);
    }

    /**
     * Claims slot clientIndex for client. Returns 1200 for a null client or an invalid index, 1201
     * when the slot is already taken, and 0 on success. A filled slot is never replaced.
     */
    public int registerClient(MmsClient client, int clientIndex)
    {
        if(null == client || !isValidCode(clientIndex) || clients[clientIndex] != null)
        {
            DebugLog.logError(33, (client != null && isValidCode(clientIndex)) ? "MMS reg dup" : "MMS reg bad param");
            return ((client != null && isValidCode(clientIndex)) ? 1201 : 1200);
        }
        clients[clientIndex] = client;
        return 0;
    }

    /**
     * Queues a retrieve GET (response type 3) for a registered client. It starts at once only when
     * it is the only request in the queue; otherwise it waits for earlier requests to finish.
     * Returns 1200 or 1202 on bad input and 0 once queued.
     */
    public int sendGetRequest(String uri, String transactionId, int client)
    {
        if(null == uri || !isValidCode(client))
        {
            DebugLog.logError(33, "CM+MMS getreq bad param");
            return 1200;
        }

        if(clients[client] == null)
        {
            DebugLog.logError(33, "CM+MMS getreq cl not reg");
            return 1202;
        }

        TimedEvent.post(new QueryGetMessage(uri));

        DebugLog.logDebug(33, "CM+MMS " + pendingCount + " " + requestQueue.peekTransactionId());
        int nSize = 0;
        int ern = 0;
        requestQueue.addGet(uri, transactionId, client);

        if((nSize = requestQueue.size()) == 1)
            beginNextTransaction();
        else if(nSize > 1)
        {
            DebugLog.logError(33, "m_RequestQ has %d reqtest items", nSize);
        }

        return ern;
    }

    /**
     * Encodes a forward request into a buffer sized exactly by sizeOfSendReq, so every field
     * written below must be one that sizeOfSendReq counted. A transaction id, a from address, at
     * least one of to, cc or bcc, and a content location are required; otherwise it returns 1000.
     * The request is recorded under the VVM server id and queued with response type 6 and no file
     * parts.
     */
    public int sendForwardRequest(ProfileInfo forwardReqInfo, int client)
    {
        int ern = 0;
        int nEncPduSize = 0;
        int nSize = 0;

        if(forwardReqInfo == null || !isValidCode(client))
        {
            DebugLog.logError(33, "CM+MMS mforwardreq bad param");
            return 1200;
        }

        if(clients[client] == null)
        {
            DebugLog.logError(33, "CM+MMS mforwardreq cl not reg");
            return 1202;
        }

        if((forwardReqInfo.transactionId == null) ||
                (forwardReqInfo.from == null) ||
                ((forwardReqInfo.to == null) && (forwardReqInfo.cc == null) && (forwardReqInfo.bcc == null)) ||
                (forwardReqInfo.contentLocation == null))
        {
            DebugLog.logError(33, "CM+MMS mforwardreq field missing");
            return 1000;
        }
        else
        {
            nEncPduSize = encoder.sizeOfSendReq(forwardReqInfo);
            byte[] data = new byte[nEncPduSize];

            encoder.initBuffer(data, nEncPduSize);  // heap buffer size nEncPduSize
            // As in every send method, the 140 message-type pair is written first, matching the
            // first header that receiveConfSegment checks on incoming messages.
            encoder.putWellKnownPair(140, 137);
            encoder.putTextField(152, forwardReqInfo.transactionId);

            encoder.putMmsVersion();

            encoder.putByteAndLong(133, forwardReqInfo.date);

            encoder.putNamedHex("date-created", forwardReqInfo.dateCreated);
            encoder.putNamedHex("flags", forwardReqInfo.flags);
            encoder.putToAddress(forwardReqInfo.from);
            encoder.putNamedString("from-name", forwardReqInfo.fromName);
            encoder.putAddressList(151, forwardReqInfo.to);
            encoder.putAddressList(130, forwardReqInfo.cc);
            encoder.putAddressList(129, forwardReqInfo.bcc);
            encoder.putLongIntegerField(136, forwardReqInfo.expiry);
            encoder.putLongIntegerField(135, forwardReqInfo.deliveryTime);
            encoder.putWellKnownPair(145, forwardReqInfo.reportAllowed);
            encoder.putWellKnownPair(134, forwardReqInfo.deliveryReport);
            encoder.putWellKnownPair(144, forwardReqInfo.readReport);

            encoder.putTextField(0x83, forwardReqInfo.contentLocation);
            // msg-type is written only when nonzero, as in sendMessageRequest.
            if(forwardReqInfo.msgType != 0)
                encoder.putNamedHex("msg-type", forwardReqInfo.msgType);

            TimedEvent.post(new QueryForwardReqMessage(nEncPduSize, forwardReqInfo.transactionId));

            DebugLog.logInfo(33, "CM+MMS %d %s", pendingCount, requestQueue.peekTransactionId());

            saveTransactionId(forwardReqInfo.transactionId, "VVM");

            requestQueue.addPost(data, nEncPduSize, nEncPduSize, forwardReqInfo.transactionId, null, 0, 6, client);

            if((nSize = requestQueue.size()) == 1)
                beginNextTransaction();
            else if(nSize > 1)
            {
                DebugLog.logError(33, "m_RequestQ has %d reqtest items", nSize);
            }
        }
        return ern;
    }

    /**
     * Encodes a notify response with response type 7, which expects no PDU back; finishReceive
     * completes such requests with status 0. Only the transaction id is required. Unlike the other
     * send methods it does not record a server id itself.
     */
    public int sendNotifyRespInd(SubscriberInfo2 subscriberInfo2, int client)
    {
        int ern = 0;
        int nSize = 0;
        int nEncPduSize = 0;


        if(subscriberInfo2 == null || !isValidCode(client))
        {
            DebugLog.logError(33, "CM+MMS mnotifyrespind bad param");
            return 1200;
        }

        if(clients[client] == null)
        {
            DebugLog.logError(33, "CM+MMS mnotifyrespind cl not reg");
            return 1202;
        }

        if(subscriberInfo2.transactionId == null)
        {
            DebugLog.logError(33, "CM+MMS mnotifyrespind field missing");
            return 1000;
        }
        else
        {
            nEncPduSize = encoder.sizeOfNotifyRespInd(subscriberInfo2);
            byte[] data = new byte[nEncPduSize];

            encoder.initBuffer(data, nEncPduSize);        // heap buffer size nEncPduSize
            encoder.putWellKnownPair(140, 131);
            encoder.putTextField(0x98, subscriberInfo2.transactionId);        //TransactionID

            encoder.putMmsVersion();
            encoder.putNamedHex("date-notified", subscriberInfo2.dateNotified);
            encoder.putNamedString("retrieval-log", subscriberInfo2.retrievalLog);
            encoder.putWellKnownPair(0x95, subscriberInfo2.status);
            encoder.putWellKnownPair(0x91, subscriberInfo2.reportAllowed);

            TimedEvent.post(new QueryNotifyRespIndMessage(nEncPduSize, subscriberInfo2.transactionId));

            DebugLog.logInfo(33, "CM+MMS %d %s", pendingCount, requestQueue.peekTransactionId());

            requestQueue.addPost(data, nEncPduSize, nEncPduSize, subscriberInfo2.transactionId, null, 0, 7, client);

            if((nSize = requestQueue.size()) == 1)
                beginNextTransaction();
            else if(nSize > 1)
            {
                DebugLog.logError(33, "m_RequestQ has %d reqtest items", nSize);
            }
        }
        return ern;
    }

    /**
     * Builds a send request whose encoded buffer holds only the headers and the part count. The
     * parts stay in their files and are streamed later by SegmentSender. The queued total length
     * adds nPartsSize from sizeOfEntries. A request to the activation address is flagged, which
     * ties its confirmation and failures to the provisioning tracker. Returns 1200, 1202, 1203 or
     * 1000 for invalid input.
     */
    public int sendMessageRequest(ConfigResponse configPdu, final int client)
    {
        int nError = 0;
        int nSize = 0;
        int nEncPduSize = 0;
        int nPartsSize = 0;

        DebugLog.logDebug(33, "At beginning of Send_MSendReq with eClient=%d", client);

        // configPdu is read here before any validation, so it must not be null.
        if("activate@carrier.example".equals(configPdu.to))
        {
            ProvisioningStepTracker.getInstance().setMm1Step(ProvisioningStepTracker.ProvisioningStep.SEND_ACTIVATE_VNOTE, false, "Preparing to add activate vnote to queue");
        }

        DebugLog.logDebug(33, "pcTo=%s, pcTransactionID=%s", configPdu.to, configPdu.transactionId);


        if(!isValidCode(client))
        {
            DebugLog.logError(33, "CM+MMS msendreq bad param");
            return 1200;
        }

        if(clients[client] == null)
        {
            DebugLog.logError(33, "CM+MMS msendreq cl not reg");
            return 1202;
        }

        if(configPdu.from == null)
        {
            DebugLog.logError(33, "CM+MMS msendreq from field missing");
            return 1203;
        }


        // Because && binds tighter than ||, this fails when the transaction id is missing or when
        // all three recipient lists are missing.
        if((configPdu.transactionId == null) ||
                (configPdu.to == null) && (configPdu.cc == null) && (configPdu.bcc == null))
        {
            DebugLog.logError(33, "CM+MMS msendreq field missing");
            return 1000;
        }
        else
        {
            DebugLog.logDebug(33, "VVM transport selected - should NOT happen!");
            saveTransactionId(configPdu.transactionId, "VVM");

            // The buffer size adds the encoded size of the part count to the header size, matching
            // the putUintVarValue call at the end.
            nEncPduSize = encoder.sizeOfRetrieveConf(configPdu) + encoder.sizeOfInteger(configPdu.partCount);

            byte[] data = new byte[nEncPduSize];
            encoder.initBuffer(data, nEncPduSize);      // heap buffer size nEncPduSize

            encoder.putWellKnownPair(140, 128);                                         // X-Mms-Message-Type
            encoder.putTextField(152, configPdu.transactionId);                       // X-Mms-Transaction-Id:
            encoder.putMmsVersion();                                                    // X-Mms-Version
            encoder.putByteAndLong(133, configPdu.date);                                // Date:
            encoder.putNamedHex("date-created", configPdu.dateCreated);
            encoder.putNamedHex("flags", configPdu.flags);
            encoder.putToAddress(configPdu.from);                                       // From:
            encoder.putNamedString("from-name", configPdu.fromName);
            encoder.putAddressPairs(configPdu.pairs, configPdu.pairCount);
            encoder.putAddressList(151, configPdu.to);                                  // To:
            encoder.putAddressList(130, configPdu.cc);                                  // Cc:
            encoder.putAddressList(129, configPdu.bcc);                                 // Bcc:
            encoder.putTextField(150, configPdu.subject);                             // Subject:
            encoder.putWellKnownPair(138, configPdu.messageClass);                      // X-Mms-Message-Class:
            encoder.putLongIntegerField(136, configPdu.expiry);                         // X-Mms-Expiry:
            encoder.putLongIntegerField(135, configPdu.deliveryTime);                   // X-Mms-Delivery-Time:
            encoder.putWellKnownPair(143, configPdu.priority);                          // X-Mms-Priority:
            encoder.putWellKnownPair(148, configPdu.senderVisibility);                  // X-Mms-Sender-Visibility:
            encoder.putWellKnownPair(134, configPdu.deliveryReport);                    // X-Mms-Delivery-Report:
            encoder.putWellKnownPair(144, configPdu.readReport);                        // X-Mms-Read-Report:
            encoder.putWellKnownPair(156, configPdu.replyCharging);                     // X-Mms-Reply-Charging:
            encoder.putLongIntegerField(157, configPdu.replyChargingDeadline);          // X-Mms-Reply-Charging-Deadline:
            encoder.putByteAndLong(159, configPdu.replyChargingSize);                   // X-Mms-Reply-Charging-Size:
            encoder.putTextField(158, configPdu.replyChargingId);                     // X-Mms-Reply-Charging-ID:
            encoder.putNamedString("in-reply-to", configPdu.inReplyTo);

            if(configPdu.msgType != 0)
            {
                encoder.putNamedHex("msg-type", configPdu.msgType);
            }

            encoder.putWellKnownPair(132, 163);                                         // Content-Type:
            encoder.putUintVarValue(configPdu.partCount);                               // number of parts

            nPartsSize = encoder.sizeOfEntries(configPdu.parts, configPdu.partCount);
            TimedEvent.post(new QuerySendReqMessage(nEncPduSize, nPartsSize, configPdu.transactionId));

            Request pTail;

            DebugLog.logInfo(33, "CM+MMS %d %s", pendingCount, requestQueue.peekTransactionId());

            // nEncPduSize is the number of encoded bytes and nEncPduSize + nPartsSize the total
            // length; addPost stores them as dataLength and dataOffset.
            pTail = requestQueue.addPost(data, nEncPduSize, nEncPduSize + nPartsSize, configPdu.transactionId, configPdu.parts, configPdu.partCount, 1, client);
            pTail.flagged = "activate@carrier.example".equals(configPdu.to);

            if(pTail.flagged)
            {
                ProvisioningStepTracker.getInstance().onActivateVnoteQueued();
            }

            if((nSize = requestQueue.size()) == 1)
                beginNextTransaction();
            else if(nSize > 1)
            {
                DebugLog.logError(33, "m_RequestQ has %d request items", nSize);
            }
        }
        return nError;
    }

    /**
     * Sends the next chunk of the current part. The chunk limit comes from state store key 4867
     * and defaults to 10240 bytes, and the first chunk of each part also carries its entry header.
     * Example: with limit 10240, a 30-byte header and a 25000-byte part, the first buffer holds 30
     * + 10210 bytes, the second 10240 data bytes, and the third the remaining 4550, after which
     * advance moves to the next part.
     */
    public void fillSendBuffer(MmsTransportBase transport)
    {
        DebugLog.assertCondition((null != segmentSender));
        DebugLog.assertCondition(segmentSender.currentPart != null);

        segmentSender.clearBuffer();

        int ncAllowed = stateStore.getInt(4867, 0, 10 * 1024);
        int ncHeader;

        if(!segmentSender.open)
        {                                                   // part not open yet: open it and reserve room for its header
            DebugLog.assertCondition((0 == segmentSender.offset));

            // openCurrentPart fails when the part file is already open. The client's sendTask then
            // schedules a retry with 1101, and the transport gets the error instead of data.
            if(!segmentSender.openCurrentPart())
            {
                Request pHead = (Request) requestQueue.firstElement();
                DebugLog.assertCondition(isValidCode(pHead.clientIndex));
                clients[pHead.clientIndex].sendTask.scheduleRetry(1101, 2);
                transport.onError(1101);
                return;
            }

            // Header room is reserved only when the part is first opened; later chunks of the same
            // part carry data only.
            ncHeader = encoder.sizeOfEntry(segmentSender.currentPart);
            DebugLog.assertCondition(ncHeader <= ncAllowed);
        }
        else
            ncHeader = 0;

        int ncChunk = segmentSender.currentPart.size - segmentSender.offset;
        int ncTotal = ncHeader + ncChunk;

        // Trim the chunk to the buffer limit, or shrink the buffer to what is needed.
        if(ncTotal > ncAllowed)
            ncChunk -= ncTotal - ncAllowed;
        else
            ncAllowed = ncTotal;

        //
        //  Fill it with the buffer.
        //
        DebugLog.assertCondition(ncAllowed != 0);
        byte[] pcBuffer = new byte[ncAllowed];

        encoder.initBuffer(pcBuffer, ncAllowed);
        segmentSender.buffer = pcBuffer;

        if(ncHeader != 0)
            encoder.putEntry(segmentSender.currentPart);

        // When putFileContent fails, the transport gets 1101 and the offset is left unchanged.
        if(!encoder.putFileContent(segmentSender.fileHandle, ncChunk))
        {
            transport.onError(1101);
            return;
        }

        transport.sendData(pcBuffer, ncAllowed);
        // If finishTransaction ran during sendData and cleared segmentSender, the offset is not
        // advanced.
        if(segmentSender != null)
            segmentSender.advance(ncChunk);
    }

    /**
     * Cancels a GET by uri for one client. If that GET is the head request and nothing is pending,
     * the transport's onError is called with 80. Otherwise the first queued GET of that client
     * whose uri matches, ignoring case, is removed. Returns 1200 for a null or empty uri and 0
     * otherwise, including when the queue is empty.
     */
    public int stopGet(String pUrl, int client)
    {
        int error = 0;
        if(pUrl == null || pUrl.equals(""))
        {
            DebugLog.logError(33, "mms stop get bad para");
            error = 1200;        // bad param
        }
        else
        {
            DebugLog.logDebug(33, "MMS try stop get " + pUrl);
            if(requestQueue.size() <= 0)
                return 0;

            MmsTransportBase s = null;
            String serverId = getServerIdForTransaction(((Request) requestQueue.firstElement()).transactionId);
            // Both branches select the same transport; only the log differs.
            if(serverId != null && serverId.equals("VVM"))
            {
                s = transport;
                DebugLog.logDebug(33, "serverID is VVM, select VVM server");
            }
            else
            {
                s = transport;
                DebugLog.logDebug(33, "invalid serverID, select VVM as default");
            }

            // The active head request is not removed here; it is ended through the transport's
            // onError instead.
            if(pendingCount == 0 && ((Request) requestQueue.firstElement()).clientIndex == client
                    && ((Request) requestQueue.firstElement()).uri != null && ((Request) requestQueue.firstElement()).uri.equals(pUrl))
            {
                s.onError(80);
            }
            else
                requestQueue.removeGet(pUrl, client);
        }
        return error;
    }

    /**
     * Cancels a POST by transaction id, the same way stopGet cancels a GET. If the head request
     * has exactly that id and nothing is pending, it is failed through the transport with 80.
     * Otherwise removePost drops the first queued POST of that client whose id matches, ignoring
     * case.
     */
    public int stopPost(String pUrl, int client)
    {
        int error = 0;

        if(null == pUrl || pUrl.equals(""))
        {
            DebugLog.logError(33, "mms stop post bad para");
            error = 1200;        // bad param
        }
        else
        {
            TimedEvent.post(new TryStopPostMessage(pUrl));
            if(requestQueue.size() <= 0)
                return 0;

            if(pendingCount == 0 && ((Request) requestQueue.firstElement()).clientIndex == client
                    && ((Request) requestQueue.firstElement()).transactionId != null && ((Request) requestQueue.firstElement()).transactionId.equals(pUrl))
            {
                MmsTransportBase s = null;
                String serverId = getServerIdForTransaction(((Request) requestQueue.firstElement()).transactionId);
                if(serverId != null && serverId.equals("VVM"))
                {
                    s = transport;
                    DebugLog.logDebug(33, "serverID is VVM, select VVM server");
                }
                else
                {
                    s = transport;
                    DebugLog.logDebug(33, "invalid serverID, select VVM as default");
                }
                s.onError(80);
            }
            else
                requestQueue.removePost(pUrl, client);
        }
        return error;
    }

    /**
     * Connects handleTriggerUrl to the key sequence handler in slot 2; matches passes each key
     * straight to the owning service.
     */
    protected class UrlListener
            implements CommandHandler
    {
        protected MmsService owner;

        @Override
        public boolean matches(String key)
        {
            return owner.handleTriggerUrl(key);
        }

        /**
         * owner is set before setHandler, so matches never sees a null owner once registered.
         */
        public final void attach(MmsService service)
        {
            this.owner = service;
            KeySequence.getInstance().setHandler(this, 2);
        }
    }

    /**
     * FIFO of decoded results waiting for delivery. addEvent appends. dispatchNext removes the
     * head and passes its strings to the noteString hook according to the payload type; type 3
     * also deletes the retrieved part files. Types 1 and 6 both carry a ResponseListWrapper.
     */
    protected class EventQueue extends Vector<Event>
    {
        public void addEvent(int type, Response2 payload)
        {
            // A null payload is rejected because notifyClient reads the payload when resolving a
            // client.
            DebugLog.assertCondition(payload != null);    // standard assert
            Event event = new Event();
            event.type = type;
            event.payload = payload;
            add(event);  // adds the element to the current event queue.
        }

        public void dispatchType4(ContactInfo contact)
        {
            noteString(contact.queueId);
            noteString(contact.detailText);
            noteString(contact.extraText);
        }

        public void dispatchType2(DeviceInfo pRep)
        {
            noteString(pRep.sender);
            noteString(pRep.queueId);
            noteString(pRep.detailText);
            noteString(pRep.extraText);
            noteString(pRep.noteText);
            noteString(pRep.key);
        }

        public void dispatchType6(ResponseListWrapper send)
        {
            noteString(send.transactionId);
            noteString(send.responseText);
            noteString(send.messageId);
            noteString(send.moSmsTo);
            noteString(send.moSmsContent);
            noteString(send.videoUrl);
            noteString(send.videoPosterUrl);
            noteString(send.vsmsAudioUrl);
            noteString(send.msgType);
        }

        public void dispatchType5(AddressInfo addrInfo)
        {
            noteString(addrInfo.queueId);
            noteString(addrInfo.detailText);
            noteString(addrInfo.extraText);
            noteString(addrInfo.noteText);
        }

        public void dispatchType3(ExtendedResponse pMRetrieveConf)
        {
            cleanupRetrieveConf(pMRetrieveConf);
        }

        public void dispatchType10(ServerRecord pi)
        {
            noteString(pi.queueId);
        }


        /**
         * Deletes the temp file and the first two numbered part files by fixed name; part files
         * numbered above 2 are not included.
         */
        public void clearTempFiles()
        {
            fileStore.delete("MM-TMP");
            fileStore.delete("MM-1");
            fileStore.delete("MM-2");
        }

        /**
         * Does nothing on an empty queue. Otherwise the head is removed first and then cleaned up
         * by its type; an unknown type trips the assertion and is dropped.
         */
        public void dispatchNext()
        {
            if(isEmpty())
                return;

            Event event = remove(0);

            switch(event.type)
            {
                case 2:
                    dispatchType2((DeviceInfo) event.payload);
                    break;
                case 3:
                    dispatchType3((ExtendedResponse) event.payload);
                    break;
                case 4:
                    dispatchType4((ContactInfo) event.payload);
                    break;
                case 5:
                    dispatchType5((AddressInfo) event.payload);
                    break;
                case 1:
                case 6:
                    dispatchType6((ResponseListWrapper) event.payload);
                    break;
                case 10:
                    dispatchType10((ServerRecord) event.payload);
                    break;
                default:
                    DebugLog.assertCondition((false));
                    break;
            }
        }
    }

    /**
     * Per-message receive state kept across segments. It holds the PDU being filled, the message
     * type and error code, the bytes left in the message (remainingBytes) and in the current entry
     * (remaining), the count of entries started (index), the current entry's header length, and
     * the temp file handle. flagged carries the decoder's failure state from one segment to the
     * next.
     */
    protected class ReceiveState
    {
        protected CM_File fileStore;

        public BaseResponse pdu;
        protected boolean tempOpen;
        protected RandomAccessFileHolder tempName;

        public int messageType;
        public int errorCode;
        /**
         * Counts down from the total message size by each segment and back up by bytes returned
         * unparsed.
         */
        public int remainingBytes;
        public int remaining;
        public int index;
        public int headerLength;
        public int pduType;
        /**
         * Stays -1 until parseRetrieveConf has read the body's first field.
         */
        public int pendingField;
        public boolean flagged;

        public ReceiveState(int pdu_size)
        {
            fileStore = CM_File.getInstance();
            pdu = null;
            tempOpen = false;
            tempName = new RandomAccessFileHolder();
            messageType = 0;
            errorCode = 0;
            remaining = 0;
            index = 0;
            headerLength = 0;
            pduType = 0;

            remainingBytes = pdu_size;
            pendingField = -1;              // no pending field yet
            flagged = false;
        }

        /**
         * Creates the PDU on first use for the given type and returns the same object on every
         * later call, which is how fields survive across segments; later calls must pass the same
         * type. Type 1 expects message type 129, type 6 expects 138 and type 3 expects 132. Any
         * other type returns null.
         */
        public BaseResponse getPdu(int type)
        {
            DebugLog.logInfo(33, "Vnotes Rx : In MMSService -> GetPdu().");

            if(null != pdu)
            {
                DebugLog.assertCondition((type == pduType));
                DebugLog.logInfo(33, "Vnotes Rx : In MMSService -> GetPdu(). m_pPdu is not NULL. Returning");
                return pdu;
            }

            pduType = type;

            switch(type)
            {
                default:
                    DebugLog.assertCondition((false));
                    return null;
                case 1:
                    DebugLog.assertCondition((messageType == 129));
                    pdu = new ResponseListWrapper();
                    break;
                case 6:
                    DebugLog.assertCondition((messageType == 138));
                    pdu = new ResponseListWrapper();
                    break;
                case 3:
                    DebugLog.assertCondition((messageType == 132));
                    pdu = new ExtendedResponse();
                    DebugLog.logInfo(33, "Vnotes Rx : In MMSService -> GetPdu(). m_pPdu object is created.");
                    break;
            }
            return pdu;
        }

        /**
         * Decides whether the received message type fits the request: type 1 needs 129, 6 needs
         * 138 and 3 needs 132. Types 7, 8 and 9 accept nothing, because those requests expect no
         * PDU. It must run before any PDU is created.
         */
        public boolean canAcceptPduType(int type)
        {
            DebugLog.assertCondition((pdu == null));
            DebugLog.assertCondition((pduType == 0));

            switch(type)
            {
                default:
                    DebugLog.assertCondition((false));
                    return false;
                case 1:
                    return (messageType == 129);
                case 7:
                case 8:
                case 9:
                    return false;
                case 6:
                    return (messageType == 138);
                case 3:
                    return (messageType == 132);
            }
        }

        /**
         * Must be called after closeTempFile. A failed rename is only logged, which leaves the
         * data in MM-TMP.
         */
        public void renameTempFile(String fileName)
        {
            DebugLog.assertCondition((!tempOpen));                // ensure false.
            int ercp = fileStore.rename("MM-TMP", fileName);
            if(ercp != 0)
            {
                DebugLog.logError(33, "CM+MMS file err " + ercp + " rename temp");
            }
        }

        /**
         * Besides closing the file, resets remaining and headerLength so the next entry's header
         * is read anew. When no file is open it only does the resets.
         */
        public void closeTempFile()
        {
            if(tempOpen)
            {
                int ercp = fileStore.close(tempName);
                DebugLog.assertCondition((ercp == 0));
                tempOpen = false;
            }

            remaining = 0;
            headerLength = 0;
        }

        /**
         * Opens MM-TMP on the first write and writes each chunk to it. Once errorCode is set,
         * later writes are skipped so the first error is kept. A file status of 7 maps to 1100;
         * other failures map to 1101 on open and 1102 on write.
         */
        public void writeTempFile(byte[] pcData, CounterHolder ncData)
        {
            int ercp = 0;

            if(0 == errorCode)                        // don't overwrite an earlier error
            {
                if(!tempOpen)
                {
                    ercp = fileStore.open("MM-TMP", tempName);
                    if(ercp == 0)
                        tempOpen = true;
                    else
                    {
                        DebugLog.logError(33, "CM+MMS file err " + ercp + " open temp");
                        errorCode = (ercp == 7) ? 1100 : 1101;
                        return;
                    }
                }
                ercp = fileStore.write(tempName, pcData, ncData);
                if(ercp != 0)
                {
                    DebugLog.logError(33, "CM+MMS file err " + ercp + " write temp");
                    errorCode = (ercp == 7) ? 1100 : 1102;
                }
            }
        }
    }

    /**
     * Walks the request's part list for fillSendBuffer. It holds the open file of the current part
     * and the number of bytes of that part already sent. currentPart becomes null once every part
     * has been sent.
     */
    protected class SegmentSender
    {
        protected CM_File fileStore;
        protected RangeInfo[] parts;
        protected int partIndex;
        protected int partCount;
        public byte[] buffer;
        public boolean open;
        public RandomAccessFileHolder fileHandle;
        public RangeInfo currentPart;
        public int offset;

        /**
         * Starts at the first part with no file open; at least one part is required.
         */
        public SegmentSender(RangeInfo[] part, int count)
        {
            DebugLog.assertCondition((part != null));
            DebugLog.assertCondition((count > 0));

            fileStore = CM_File.getInstance();

            parts = part;
            partIndex = 0;
            partCount = count;
            buffer = null;

            open = false;
            fileHandle = new RandomAccessFileHolder();
            currentPart = parts[partIndex];
            offset = 0;
        }

        public void clearBuffer()
        {
            if(buffer != null)
                buffer = null;
        }

        /**
         * Opens the current part's file and checks that its size matches the part size. Returns
         * false only when the open reports status 8, which is logged as already open. fileExists
         * and getSize run as arguments to assertCondition, and np is filled only by getSize, so
         * these calls cannot be dropped together with the assertions.
         */
        public boolean openCurrentPart()
        {
            DebugLog.assertCondition((currentPart.fileName.length() > 0));
            int ercp = 0;

            BooleanHolder bp = new BooleanHolder();

            DebugLog.assertCondition((0  == fileStore.fileExists(currentPart.fileName, bp)) && bp.flag);
            ercp = fileStore.open(currentPart.fileName, fileHandle);
            if(ercp == 8)
            {
                DebugLog.logWarn(33, "CM+MMS " + currentPart.fileName + " already open");
                return false;
            }

            DebugLog.assertCondition(ercp == 0);

            open = true;

            CounterHolder np = new CounterHolder();

            DebugLog.assertCondition((fileStore.getSize(fileHandle, np) == 0));
            DebugLog.assertCondition(np.count == currentPart.size);   // file size should match the part size

            return true;
        }

        /**
         * Moves the offset by the bytes just sent. When the part is complete, the offset returns
         * to 0, the next part becomes current (or null after the last one), and the part file is
         * closed.
         */
        public void advance(int i)
        {
            offset += i;
            DebugLog.assertCondition((offset <= currentPart.size));              // shouldn't exceed the part size

            if(offset == currentPart.size)
            {                                           // part finished: move to the next one
                offset = 0;
                // The increment here and the file close below run inside assertCondition's
                // argument, so they happen on every call; removing these assertions would skip
                // them.
                DebugLog.assertCondition((++partIndex <= partCount));

                if(partIndex == partCount)
                    currentPart = null;
                else
                    currentPart = parts[partIndex];
                DebugLog.assertCondition((open));
                DebugLog.assertCondition((fileStore.close(fileHandle) == 0));
                open = false;
            }
        }
    }

    /**
     * Pending requests in FIFO order, with the active one at the head. GETs get response type 3,
     * and POSTs the type their caller passes.
     */
    protected class RequestQueue extends Vector<Request>
    {
        public void addGet(String uri, String transacId, int client)
        {
            DebugLog.assertCondition((uri != null));
            DebugLog.logDebug(33, "AddGet with pcUri: %s and pcTransactionID: %s ", uri, transacId);
            Request pReq = new Request();
            pReq.uri = uri;
            pReq.transactionId = transacId;
            pReq.responseType = 3;
            pReq.clientIndex = client;
            add(pReq);
        }

        /**
         * count is the encoded length and totalLength the full body length including parts, stored
         * as dataLength and dataOffset. A null id leaves transactionId unset, and partTotal is
         * stored only when parts are given.
         */
        public Request addPost(byte[] data, int count, int totalLength, String id, RangeInfo[] part, int partTotal, int responseType, int client)
        {
            DebugLog.assertCondition((data != null));
            DebugLog.assertCondition((count != 0));
            DebugLog.assertCondition((totalLength != 0));
            DebugLog.logDebug(33, "AddPost with pcTransactionID=%s eResponseType=%d", id, responseType);
            Request pReq = new Request();
            pReq.data = data;
            pReq.dataLength = count;
            pReq.dataOffset = totalLength;
            if(id != null)
                pReq.transactionId = id;        // only set the transaction id if it's there.
            if(part != null)
            {
                DebugLog.assertCondition((partTotal != 0));
                pReq.parts = part;
                pReq.partCount = partTotal;
            }
            pReq.responseType = responseType;
            pReq.clientIndex = client;
            add(pReq);
            return pReq;
        }

        /**
         * Returns a label for logs and event messages: "empty" for an empty queue, the head's uri
         * for a GET, its transaction id for a POST, or "null" when neither is set.
         */
        public String peekTransactionId()
        {
            if(isEmpty())
                return "empty";

            Request pHead = (Request) get(0);        // get the head of the queue

            if(pHead.uri != null && pHead.uri.length() > 0)
                return pHead.uri;
            if(pHead.transactionId != null)
                return pHead.transactionId;
            return "null";
        }

        /**
         * Leaves the queue unchanged; init calls it on a queue that was just created.
         */
        public void reset()
        {
        }


        /**
         * Removes only the first request of that client whose uri matches ignoring case, and
         * returns immediately after it, so removing by index inside the loop cannot skip elements.
         * Nothing happens when nothing matches.
         */
        public void removeGet(String pcUri, int eClient)
        {
            DebugLog.logDebug(33, "RemoveGet with pcUri=%s eClient=%d", pcUri, eClient);
            int nQSize = size();

            Request pCur = null;
            for(int i = 0; i < nQSize; ++i)
            {
                pCur = (Request) get(i);
                if(pCur.clientIndex == eClient)
                    if(pCur.uri != null && pCur.uri.equalsIgnoreCase(pcUri))
                    {
                        remove(i);
                        return;
                    }
            }
        }


        /**
         * Same as removeGet, but matches the transaction id instead of the uri.
         */
        public void removePost(String pcTransIdStr, int eClient)
        {
            DebugLog.logDebug(33, "RemovePost with pcTransactionID=%s eClient=%d", pcTransIdStr, eClient);
            int nQSize = size();
            Request pCur = null;

            for(int i = 0; i < nQSize; ++i)
            {
                pCur = (Request) get(i);
                if(pCur.clientIndex == eClient)
                {
                    if(pCur.transactionId != null && pCur.transactionId.equalsIgnoreCase(pcTransIdStr))
                    {
                        remove(i);
                        return;
                    }
                }
            }
        }

    }

    /**
     * dataLength is the encoded buffer size and dataOffset the total length including file parts.
     * flagged marks the activation send request.
     */
    protected class Request                                // internal representation of a real request
    {
        String uri;
        byte[] data;
        int dataLength;
        int dataOffset;
        String transactionId;
        RangeInfo[] parts;
        int partCount;
        int responseType;
        int clientIndex;
        boolean flagged;
    }

    /**
     * One queued result. notifyClient and dispatchNext use type to decide how to cast payload.
     */
    protected class Event
    {
        int type;  // response or request-id
        Response2 payload;
    }
}
