/*
 * Abstract MMS client core that turns incoming protocol events into actions on two retry tasks,
 * one for sending and one for retrieving and acknowledging. handleEvent dispatches by event type
 * to handlers that check the steps of sendState and retrieveState, update the notification store
 * and the persisted retrieve acknowledgement, and then either notify the client or pass a status
 * to SendTask or RetrieveTask. Each task asks its EventTable to keep or replace its RetryTracker
 * according to the error category, and its onRetryDelay override reports results through
 * notifyStateChange. Optional log files collect short timestamped entries. Subclasses supply the
 * client id, the configuration slot mapping and both callbacks, and must assign sendState,
 * retrieveState, msgInfo and retrieveAck before events arrive, since the handlers dereference them
 * unchecked.
 */
package app.mms;

import app.config4.ConfigManager;
import app.db.ItemStore;
import app.http.ConnectionRetry;
import app.http.RetryPolicy;
import app.http.RetryTracker;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.telephony.ByteBufferHolder;
import app.telephony.CounterHolder;
import app.telephony.IntHolder;
import app.telephony.RandomAccessFileHolder;
import device.Clock;
import app.events.NumberConverter;
import com.lanrerex.integration.file.CM_File;
import netstate.NetworkMonitor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class MmsClient {

	/**
	 * Its step gates the receive path: handlers test steps 1, 2, 3, 6, 7 and 8 to ignore a
	 * retrieve or ack event or to choose which retrieve mode resumes.
	 */
	protected StateTracker sendState;
	/**
	 * Step 3 lets a queue update resume the send tracker; steps 9 and 10 are expected when a
	 * stopped request's confirmation arrives.
	 */
	protected StateTracker retrieveState;
	/**
	 * Id of the outstanding send; handleSendReq requires it to be nonzero and compares it with
	 * stoppedSendReqId and with the parsed transaction id.
	 */
	protected int sendReqId;
	/**
	 * Stays null unless initialize runs with sendLogEnabled set; every use checks for null.
	 */
	private LogFile sendLog;
	private LogFile receiveLog;
	protected int pendingReqId;
	/**
	 * For client 0, a send confirmation carrying this id is dropped.
	 */
	protected int stoppedSendReqId;
	protected boolean unusedFlag;
	protected NotificationStore msgInfo;
	protected RetrieveAck retrieveAck;

	/**
	 * Adds a send-tagged entry with id 80 to the receive log, but only at sendState step 2 while
	 * the retry timer reports pending work.
	 */
	public void flushSendLog() {
		if (receiveLogEnabled && sendState.getStep() == 2
				&& retryTimer.getPendingCount() > 0 && receiveLog != null) {
			receiveLog.appendFlush();
		}
	}

	/**
	 * The id is written with the R tag, or as an M marker when it is 0.
	 */
	public void flushReceiveLog(int id) {
		if (receiveLogEnabled && sendState.getStep() == 2 && receiveLog != null) {
			receiveLog.appendRetrieve(id);
		}
	}

	/**
	 * state selects which log record advance posts; step is the value the handlers test.
	 */
	public class StateTracker {
		private int state;
		private int step;
		public final String[] names = new String[]{"startup", "empty", "active", "pending retry",
				"in-q full", "ack active", "ack pending retry", "cleared active *",
				"cleared ack active *", "<stopped>", "<deleting *>", "<skipping expired *>",
				"skipping too big *", "checking space *", "out-q busy *"};

		/**
		 * A new state restarts at step 0.
		 */
		public void setState(int newState) {
			state = newState;
			step = 0;
		}

		/**
		 * Posts a record of the old and new step before storing the new one; a state other than 0
		 * or 1 trips the assertion but the step is still updated.
		 */
		public void advance(int nextStep) {
			if (state == 0) {
				TimedEvent.post(logFormatter.buildConfirm(getClientId(), step, nextStep));
			} else if (state == 1) {
				TimedEvent.post(logFormatter.buildReset(getClientId(), step, nextStep));
			} else {
				DebugLog.assertCondition(false);
			}
			step = nextStep;
		}

		public int getStep() {
			return step;
		}
	}

	/**
	 * Mirrors the first item of one ItemStore record; ackBytes being non-null is what hasAck
	 * reports.
	 */
	public class RetrieveAck {
		public int ackId;
		public int ackStatus;
		public String ackMessageId;
		protected ItemStore store;
		protected byte[] ackBytes;
		protected short ackRecord;

		/**
		 * Precondition: nothing is cached. An empty record leaves the fields cleared. The item
		 * layout is int id, int status, then a UTF string; if decoding fails, ackBytes stays set
		 * with partly filled fields.
		 */
		protected final void loadAck() {
			DebugLog.assertCondition(this.ackBytes == null);
			if (this.store.getItemCount(this.ackRecord) == 0) {
				return;
			}
			IntHolder holder = new IntHolder(0);
			boolean found = this.store.indexToId(this.ackRecord, 0, holder);
			short itemId = (short) holder.value;
			DebugLog.assertCondition(found);
			ByteBufferHolder byteBufferHolder = new ByteBufferHolder();
			DebugLog.assertCondition(this.store.loadItemById(this.ackRecord, itemId,
					byteBufferHolder));
			this.ackBytes = byteBufferHolder.data;
			DebugLog.assertCondition(this.ackBytes != null);
			try {
				ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(this.ackBytes);
				DataInputStream dataInputStream = new DataInputStream(arrayInputStream);
				this.ackId = dataInputStream.readInt();
				this.ackStatus = dataInputStream.readInt();
				this.ackMessageId = dataInputStream.readUTF();
			} catch (IOException e) {
				DebugLog.logError(33, "Error reading retrieve ack from database." + e);
			}
		}

		/**
		 * Writes the same layout loadAck reads: id 5, status 253 and message id "abc" give 4 + 4 +
		 * 2 + 3 = 13 bytes, the 2 being writeUTF's length prefix. bytesOut, when given, receives
		 * the stored bytes.
		 */
		public final void saveAck(int id, int status, String messageId, byte[][] bytesOut) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			try {
				dos.writeInt(id);
				dos.writeInt(status);
				dos.writeUTF(messageId);
				dos.flush();
			} catch (IOException e) {
				DebugLog.logError(33, "Add Ret Ack Exception: " + e.toString());
			}
			byte[] b = os.toByteArray();
			IntHolder holder = new IntHolder();
			boolean added = this.store.addItemData(this.ackRecord, holder, b, b.length, null, null,
					null);
			DebugLog.assertCondition(added);
			if (!added) {
				DebugLog.logError(33, "Error adding ack for " + messageId + " to DB");
			}
			if (bytesOut != null) {
				bytesOut[0] = b;
			}
		}

		/**
		 * The item is always stored, but the cache is filled only when no ack is loaded, so an ack
		 * already held stays current and the new one waits in the store.
		 */
		public final void storeAck(int id, int status, String messageId) {
			byte[][] b = new byte[1][];
			saveAck(id, status, messageId, b);
			if (this.ackBytes == null) {
				this.ackBytes = b[0];
				this.ackId = id;
				this.ackStatus = status;
				this.ackMessageId = messageId;
			}
		}

		/**
		 * Deletes the item at index 0 and reloads, so any ack still in the record becomes current;
		 * requires an ack to be loaded.
		 */
		public final void clearAck() {
			DebugLog.assertCondition(this.ackBytes != null);
			this.ackBytes = null;
			this.ackId = 0;
			this.ackStatus = 0;
			this.ackMessageId = null;
			IntHolder holder = new IntHolder(0);
			boolean found = this.store.indexToId(this.ackRecord, 0, holder);
			short itemId = (short) holder.value;
			DebugLog.assertCondition(found);
			DebugLog.assertCondition(this.store.deleteItemById(this.ackRecord, itemId));
			loadAck();
		}

		public final boolean hasAck() {
			return this.ackBytes != null;
		}

		/**
		 * Binds to record s and loads its first ack. The receive log is enabled only while a
		 * notification is active and no ack waits, and it then gets a P entry.
		 */
		public final void bindAck(short s) {
			this.store = ItemStore.getInstance();
			this.ackId = 0;
			this.ackStatus = 0;
			this.ackMessageId = null;
			this.ackBytes = null;
			this.ackRecord = s;
			loadAck();
			if (receiveLog != null) {
				receiveLog.setEnabled(msgInfo.hasActive() && !hasAck());
				receiveLog.appendStop();
			}
		}

		/**
		 * Case-insensitive; false when no ack is loaded.
		 */
		public final boolean matchesMessage(String messageId) {
			boolean result = false;
			if (this.ackMessageId != null) {
				result = this.ackMessageId.equalsIgnoreCase(messageId);
			}
			return result;
		}
	}

	/**
	 * Tracker created with status 0 and tagged with the request id that started it.
	 */
	protected class SendEvent extends RetryTracker {
		private int eventId;

		public SendEvent(int eid, RetryTracker.SchemeTable schemes, int schemeIndex) {
			super(0, schemes, false, schemeIndex);
			this.eventId = eid;
		}

		/**
		 * With no error recorded, the request id serves as the error, so a send tagged 192 reports
		 * 192. The assertion expects at most one of the two to be set.
		 */
		@Override
		public int getLastError() {
			DebugLog.assertCondition(lastError == 0 || eventId == 0);
			if (lastError != 0) {
				return lastError;
			}
			return eventId;
		}
	}

	/**
	 * Builds 8 schemes of 6 ints, reading each from settings with retryTable as the default;
	 * scheme 2, for example, reads template indices 12 to 17 through getMessageSlot.
	 */
	protected class EventTable extends RetryPolicy {
		public EventTable() {
			this.schemes = new RetryTracker.SchemeTable[8];
			for (int i = 0; i < 8; i++) {
				int[] params = new int[6];
				int curBase = i * 6;
				for (int j = 0; j < 3; j++) {
					int pos = j * 2;
					int templateIdx = curBase + pos;
					params[pos] = settings.getInt(getMessageSlot(templateIdx), 0, retryTable[templateIdx]);
					int nextIdx = templateIdx + 1;
					params[pos + 1] = settings.getInt(getMessageSlot(nextIdx), 0, retryTable[nextIdx]);
				}
				this.schemes[i] = new RetryTracker.SchemeTable(params);
			}
		}

		/**
		 * Returns null unless at least 7 schemes exist. The base policy decides first; otherwise
		 * 70 and 1100 use scheme 1, the 1000 to 1003, 1101 and 1102 group uses scheme 0, 1203 uses
		 * scheme 6, and any other status trips the assertion and falls back to scheme 1.
		 */
		@Override
		protected RetryTracker selectRetryScheme(int status) {
			RetryTracker result = null;
			if (this.schemes != null && this.schemes.length >= 7) {
				RetryTracker superResult = super.selectRetryScheme(status);
				if (superResult != null) {
					result = superResult;
				} else {
					switch (status) {
						case 70:
						case 1100:
							result = new RetryTracker(status, this.schemes[1], false, 1);
							break;
						case 1000:
						case 1001:
						case 1002:
						case 1003:
						case 1101:
						case 1102:
							result = new RetryTracker(status, this.schemes[0], false, 0);
							break;
						case 1203:
							result = new RetryTracker(status, this.schemes[6], false, 6);
							break;
						default:
							DebugLog.assertCondition(false);
							result = new RetryTracker(status, this.schemes[1], false, 1);
							break;
					}
				}
			}
			return result;
		}

		/**
		 * Request ids 192 to 195 use scheme 1; any other id, 0 included, uses scheme 0.
		 */
		protected RetryTracker createSendEvent(int sendReqId) {
			RetryTracker result;
			switch (sendReqId) {
				case 192:
				case 193:
				case 194:
				case 195:
					result = new SendEvent(sendReqId, schemes[1], 1);
					break;
				default:
					result = new SendEvent(sendReqId, schemes[0], 0);
					break;
			}
			return result;
		}

		/**
		 * Unlike createSendEvent, 195 falls to scheme 0 here.
		 */
		protected RetryTracker createRetrieveEvent(int sendReqId) {
			RetryTracker result;
			switch (sendReqId) {
				case 192:
				case 193:
				case 194:
					result = new SendEvent(sendReqId, schemes[1], 1);
					break;
				default:
					result = new SendEvent(sendReqId, schemes[0], 0);
					break;
			}
			return result;
		}

		/**
		 * Expects at most one of status and sendReqId to be nonzero. classifyError groups errors;
		 * when both groups are 0, the raw codes are compared instead, so with existing error 1001
		 * and new status 1002 the tracker is kept only if its retry status is nonzero. A reused
		 * SendEvent must carry the same request id; if that id is nonzero it is returned
		 * untouched. Otherwise a nonzero status picks a scheme, and a zero status builds a send
		 * event for type 1 or a retrieve event for type 3.
		 */
		public RetryTracker resolveEvent(RetryTracker existing, int status, int sendReqId, int type) {
			DebugLog.assertCondition(status == 0 || sendReqId == 0);
			int oldCategory = 0;
			if (existing != null) {
				oldCategory = classifyError(existing.lastError);
			}
			int newCategory = classifyError(status);
			if (oldCategory == 0 && newCategory == 0) {
				if (existing != null) {
					oldCategory = existing.lastError;
				} else {
					oldCategory = 0;
				}
				newCategory = status;
			}
			// Reuse the current tracker when the error stays in the same category
			if (existing != null && existing.getRetryStatus() != -1
					&& (oldCategory == newCategory || existing.getRetryStatus() != 0)) {
				boolean isSendEvent = existing instanceof SendEvent;
				if (!isSendEvent || ((SendEvent) existing).eventId == sendReqId) {
					if (isSendEvent && ((SendEvent) existing).eventId != 0) {
						return existing;
					}
					existing.setLastError(status);
					return existing;
				}
			}
			if (status != 0) {
				return selectRetryScheme(status);
			}
			DebugLog.assertCondition(type == 1 || type == 3);
			if (type == 1) {
				return createSendEvent(sendReqId);
			}
			return createRetrieveEvent(sendReqId);
		}
	}

	public class SendTask extends ConnectionRetry {
		public SendTask() {
			this.policy = new EventTable();
		}

		/**
		 * errorCode holds the request type, 0 or 1, and is passed on to notifyStateChange. The
		 * posted record uses the outer sendReqId, not the parameter.
		 */
		public void startSend(int status, int sendReqId, int type) {
			DebugLog.assertCondition(type == 0 || type == 1);
			this.errorCode = type;
			this.tracker = ((EventTable) this.policy).resolveEvent(this.tracker, status, sendReqId,
					type);
			if (sendLog != null) {
				sendLog.append((long) tracker.getLastError(), false, false);
			}
			TimedEvent.post(logFormatter.buildCancel(getClientId(), status,
					tracker.getRetryCount(), MmsClient.this.sendReqId));
			tracker.doNext(this);
		}

		/**
		 * A negative status ends the attempt: the last error is read before reset, and then the
		 * client is told.
		 */
		@Override
		public void onRetryDelay(int status) {
			if (status < 0) {
				int lastError = this.tracker.getLastError();
				sendTask.reset();
				notifyStateChange(status, errorCode, lastError);
				return;
			}
			TimedEvent.post(logFormatter.buildPing(getClientId(), status));
			notifyStateChange(status, errorCode, tracker.getLastError());
		}
	}

	public class RetrieveTask extends ConnectionRetry {
		public RetrieveTask() {
			this.policy = new EventTable();
		}

		public void markLog() {
			if (receiveLog != null) {
				// Enabled only while a notification is active and no ack is pending.
				receiveLog.setEnabled(msgInfo.hasActive() && !retrieveAck.hasAck());
				receiveLog.appendMarker();
			}
		}

		/**
		 * Returns an empty string without a log; readText can yield null for an empty or
		 * unreadable file.
		 */
		public String readLog() {
			String str;
			if (receiveLog != null) {
				str = receiveLog.readText();
			} else {
				str = "";
			}
			return str;
		}

		/**
		 * Type 2 retries a transport failure, type 3 a retrieve status passed as sendReqId, and
		 * type 4 a failed acknowledgement; the posted record differs for each.
		 */
		public void startRetrieve(int status, int sendReqId, int type) {
			DebugLog.assertCondition(type == 2 || type == 3 || type == 4);
			this.errorCode = type;
			this.tracker = ((EventTable) this.policy).resolveEvent(this.tracker, status, sendReqId,
					type);
			if (receiveLog != null) {
				receiveLog.append((long) tracker.getLastError(), false, false);
			}
			if (errorCode == 2) {
				TimedEvent.post(logFormatter.buildSubmit(getClientId(), status, 254,
						tracker.getRetryCount(), msgInfo.subject));
			} else if (errorCode == 3) {
				TimedEvent.post(logFormatter.buildSubmit(getClientId(), sendReqId, 253,
						tracker.getRetryCount(), msgInfo.subject));
			} else {
				TimedEvent.post(logFormatter.buildRegister(getClientId(), status,
						tracker.getRetryCount(), retrieveAck.ackMessageId != null ? retrieveAck.ackMessageId : "null"));
			}
			tracker.doNext(this);
		}

		/**
		 * On a final failure, the failed transaction is stored as an ack with status 254 or 253,
		 * the task is reset, the active notice is deleted and the client is told; the last error
		 * is reported only while the tracker can still retry.
		 */
		public void onRetrieveFailed(int status) {
			DebugLog.assertCondition(errorCode == 2 || errorCode == 3);
			int failStatus;
			if (errorCode == 2) {
				failStatus = 254;
			} else {
				failStatus = 253;
			}
			DebugLog.logInfo(33, "CM+MMS%d retrieve fail %d %d %s", getClientId(),
					failStatus, tracker.getRetryCount(), msgInfo.subject);
			if (status < 0) {
				int lastError = tracker.canRetry() ? tracker.getLastError() : 0;
				retrieveAck.storeAck(msgInfo.msgId, failStatus, msgInfo.recipient);
				retrieveTask.reset();
				msgInfo.deleteActive();
				notifyStateChange(status, errorCode, lastError);
				return;
			}
			TimedEvent.post(logFormatter.buildSync(getClientId(), status));
			notifyStateChange(status, errorCode, tracker.canRetry() ? tracker.getLastError() : 0);
		}

		/**
		 * On a final failure, the log is deleted and the current ack is dropped, which loads the
		 * next stored ack if there is one.
		 */
		public void onRetrieveDone(int status) {
			DebugLog.assertCondition(errorCode == 4);
			if (status < 0) {
				if (receiveLog != null) {
					receiveLog.clear();
				}
				int lastError = tracker.canRetry() ? tracker.getLastError() : 0;
				retrieveTask.reset();
				retrieveAck.clearAck();
				notifyStateChange(status, errorCode, lastError);
				return;
			}
			TimedEvent.post(logFormatter.buildFetch(getClientId(), status));
			notifyStateChange(status, errorCode, tracker.canRetry() ? tracker.getLastError() : 0);
		}

		@Override
		public void onRetryDelay(int status) {
			if (errorCode == 4) {
				onRetrieveDone(status);
				return;
			}
			onRetrieveFailed(status);
		}
	}

	/**
	 * A transaction already stored or acknowledged is forwarded without a new notice; otherwise a
	 * notice is created with no expiry (Integer.MAX_VALUE, logged as 15). Both paths notify the
	 * client.
	 */
	void handleSendRequest(int status, int step, ResponseTypes.DeviceInfo info) {
		TimedEvent.post(logFormatter.buildSearch(getClientId(), status, info.sender));
		DebugLog.assertCondition(status == 0);
		DebugLog.assertCondition(true);
		DebugLog.assertCondition(info.sender != null);
		DebugLog.assertCondition(info.key != null);
		// The sender is the notification's transaction id (MmsService saves it as such) and the key
		// the location to get. A transaction already stored, or already acknowledged, is
		// forwarded without creating a second notice.
		if (msgInfo.hasNotification(info.sender) || retrieveAck.matchesMessage(info.sender)) {
			TimedEvent.post(logFormatter.buildLookup(getClientId(), status, info.sender));
			notifyClient(status, step, info);
		} else {
			int now = (int) Clock.getInstance().getCurrentTimeSeconds();
			int expiryTime;
			if (info.expiry != 0) {
				DebugLog.assertCondition(false);
				expiryTime = info.expiry;
			} else {
				expiryTime = Integer.MAX_VALUE;
			}
			TimedEvent.post(logFormatter.buildUpdate(getClientId(), status, now, info.messageSize,
					expiryTime == Integer.MAX_VALUE ? 15 : expiryTime, info.sender, info.key));
			msgInfo.createNotice(now, info.messageSize, expiryTime, info.sender, info.key);
			notifyClient(status, step, info);
		}
	}

	/**
	 * For client 0, confirmations for a stopped request or with status 80 are dropped. A null
	 * response retries with the transport status. Response status 128 ends both tasks and notifies
	 * the client. For client 0, statuses 194 and 228 go straight to the client; any other status
	 * starts a type 1 send retry keyed by that status, so 192 to 195 select scheme 1.
	 */
	void handleSendReq(int status, int step, ResponseTypes.ResponseListWrapper response) {
		TimedEvent.post(logFormatter.buildToggle(getClientId(), status, response != null,
				response != null ? response.responseStatus : 0, sendReqId));
		DebugLog.assertCondition(sendReqId != 0);
		if (getClientId() == 0) {
			if (sendReqId == stoppedSendReqId) {
				DebugLog.assertCondition(retrieveState.getStep() == 9
						|| retrieveState.getStep() == 10);
				DebugLog.logInfo(33, "SendReqId 0 ");
				return;
			}
			if (status == 80) {
				DebugLog.logInfo(33, "SendReqId %d, StoppedSendReqId %d", sendReqId, stoppedSendReqId);
				return;
			}
		}
		if (response == null) {
			sendTask.startSend(status, 0, 0);
			return;
		}
		DebugLog.assertCondition(status == 0);
		String transactionId = response.transactionId;
		if (transactionId != null && transactionId.length() > 0) {
			DebugLog.assertCondition(NumberConverter.parseInt(response.transactionId, true) == sendReqId);
		}
		if (response.responseStatus == 128) {
			retrieveTask.reset();
			sendTask.reset();
			notifyClient(status, step, response);
		} else if (getClientId() != 0
				|| (response.responseStatus != 194
				&& response.responseStatus != 228)) {
			sendTask.startSend(0, response.responseStatus, 1);
		} else {
			notifyClient(status, step, response);
		}
	}

	void handleRetrieveConf(int status, int step, ResponseTypes.ExtendedResponse response) {
		// These substitutes only feed the log record; the response is checked again below.
		String loggedTransactionId = response != null ? response.transactionId : "null";
		byte retrieveStatus = response != null ? (byte) response.retrieveStatus : (byte) 0;
		String messageId;
		if (response == null || (messageId = response.messageId) == null) {
			messageId = "0";
		}
		TimedEvent.post(logFormatter.buildNotify(getClientId(), status, loggedTransactionId, retrieveStatus, messageId));
		// Confirmations at step 7 are ignored.
		if (sendState.getStep() == 7) {
			DebugLog.logInfo(33, "CM+MMS%d ignored r-cnf", getClientId());
			return;
		}
		DebugLog.assertCondition(msgInfo.hasActive());
		if (receiveLog != null) {
			receiveLog.setEnabled(msgInfo.hasActive() && !retrieveAck.hasAck());
		}
		if (response == null) {
			retrieveTask.startRetrieve(status, 0, 2);
			return;
		}
		DebugLog.assertCondition(status == 0);
		String transactionId = response.transactionId;
		DebugLog.assertCondition(transactionId != null ? transactionId.equalsIgnoreCase(msgInfo.recipient) : true);
		if (response.messageId != null) {
			DebugLog.logDebug(33, "Vnotes Rx : In RetrieveConfMessage. pMRetrieveConf.pcMessageID = " + response.messageId);
			if (receiveLog != null) {
				receiveLog.appendSendEnd();
			}
			retrieveTask.reset();
			sendTask.reset();
			notifyClient(status, step, response);
			return;
		}
		DebugLog.logDebug(33, "Vnotes Rx : In RetrieveConfMessage. pcMessageID = NULL eRetrieveStatus = 0x%X", response.retrieveStatus);
		// Status 255 keeps the matching notices; any other status deletes them before the type 3
		// retry.
		if (response.retrieveStatus != 255) {
			msgInfo.deleteMatching();
		}
		retrieveTask.startRetrieve(0, response.retrieveStatus, 3);
	}

	/**
	 * A record without a delivery time gets the current time. Both tasks get the update; the send
	 * tracker resumes with type 0 only at retrieveState step 3, and the retrieve tracker resumes
	 * with type 2 at sendState steps 1 and 3 or with type 4 at step 6.
	 */
	void handleQueueEvent(int status, int sendReqId, ResponseTypes.ServerRecord record) {
		if (record == null) {
			DebugLog.assertCondition(false);
			return;
		}
		if (record.deliveryTime == 0) {
			record.deliveryTime = (int) Clock.getCurrentTimeSeconds();
		}
		DebugLog.logInfo(33, "CM+MMS%d Q %s( %d, %d ) %d %d", getClientId(), record.queueId,
				record.deliveryTime, record.pushType, record.state, record.delay);
		sendTask.updateRetry(status, record.pushType, record.deliveryTime, record.state, record.delay);
		RetryTracker tracker = sendTask.getTracker();
		if (tracker != null && retrieveState.getStep() == 3) {
			sendTask.errorCode = 0;
			tracker.doNext(sendTask);
		}
		retrieveTask.updateRetry(status, record.pushType, record.deliveryTime, record.state, record.delay);
		RetryTracker tracker2 = retrieveTask.getTracker();
		if (tracker2 != null) {
			if (sendState.getStep() == 1) {
				retrieveTask.errorCode = 2;
				tracker2.doNext(retrieveTask);
				return;
			}
			if (sendState.getStep() == 3) {
				retrieveTask.errorCode = 2;
				tracker2.doNext(retrieveTask);
				return;
			}
			if (sendState.getStep() == 6) {
				retrieveTask.errorCode = 4;
				tracker2.doNext(retrieveTask);
			}
		}
	}

	/**
	 * Holds comma-separated entries in the file at path; readText caches the content and disables
	 * writing.
	 */
	protected class LogFile {
		String cachedText;
		boolean enabled;
		CM_File fileHandle;
		String path;

		public LogFile(String name) {
			path = name;
		}

		public void appendMarker() {
			writeEntry(0L, false, false, true);
		}

		public void appendFlush() {
			append(80L, false, true);
		}

		public void appendRetrieve(int id) {
			writeEntry((long) id, false, false, true);
		}

		public void appendStop() {
			append(0L, true, false);
		}

		public void appendSendEnd() {
			append(0L, false, true);
		}

		protected void append(long id, boolean isPending, boolean isSend) {
			writeEntry(id, isPending, isSend, false);
		}

		/**
		 * Writes only with a path and logging enabled. Entry forms: with a positive id,
		 * networkId_[R_]id:; with id 0, P:, networkId_S: or networkId_M:, by flag; each ends with
		 * the time in uppercase hex seconds. Network 3, retrieve id 42 and time 1000 give
		 * ",3_R_42:3E8" in a file that already holds data.
		 */
		protected void writeEntry(long id, boolean isPending, boolean isSend, boolean isRetrieve) {
			if (path != null && enabled) {
				RandomAccessFileHolder fileHolder = new RandomAccessFileHolder();
				if (fileHandle == null) {
					fileHandle = CM_File.getInstance();
				}
				int openResult = fileHandle.open(path, fileHolder);
				int result;
				if (openResult == 0) {
					CounterHolder counterHolder = new CounterHolder();
					result = fileHandle.getSize(fileHolder, counterHolder);
					if (result == 0) {
						int count = counterHolder.count;
						// A file holding 1 to 999 bytes is repositioned before the write.
						if (count > 0 && count < 1000) {
							result = fileHandle.seek(fileHolder, 0, 1);
						}
					}
					// Entries are appended only while the file holds fewer than 1000 bytes
					if (result == 0 && counterHolder.count < 1000) {
						StringBuilder builder = new StringBuilder();
						if (counterHolder.count > 0) {
							builder.append(",");
						}
						int currentNetworkId = NetworkMonitor.getInstance().getNetworkId();
						if (id > 0L) {
							builder.append(currentNetworkId);
							builder.append("_");
							if (isRetrieve) {
								builder.append("R");
								builder.append("_");
							}
							builder.append(id);
							builder.append(":");
						} else if (isPending) {
							builder.append("P");
							builder.append(":");
						} else if (isSend) {
							builder.append(currentNetworkId);
							builder.append("_");
							builder.append("S");
							builder.append(":");
						} else if (isRetrieve && id == 0L) {
							builder.append(currentNetworkId);
							builder.append("_");
							builder.append("M");
							builder.append(":");
						}
						String entryString = builder.append(Long.toHexString(Clock.getInstance().getCurrentTimeSeconds()).toUpperCase()).toString();
						// Reuses the holder as the byte count to write; the entry is ASCII only,
						// so its length equals its byte count.
						counterHolder.count = entryString.length();
						result = fileHandle.write(fileHolder, entryString.getBytes(), counterHolder);
					}
				} else {
					result = 0;
				}
				// An open failure skips the write but still trips the assertion.
				if (openResult != 0 || fileHandle.close(fileHolder) != 0 || result != 0) {
					DebugLog.assertCondition(false);
				}
			}
		}

		/**
		 * Deletes the file and disables writing until setEnabled(true).
		 */
		public void clear() {
			if (path == null) {
				return;
			}
			if (cachedText != null) {
				cachedText = null;
			}
			enabled = false;
			if (fileHandle == null) {
				fileHandle = CM_File.getInstance();
			}
			fileHandle.delete(path);
		}

		/**
		 * Reading disables further writes. An empty file returns null, and any open, read or close
		 * failure drops the cache.
		 */
		public String readText() {
			if (path == null) {
				return "";
			}
			if (cachedText != null) {
				return cachedText;
			}
			enabled = false;
			RandomAccessFileHolder fileHolder = new RandomAccessFileHolder();
			if (fileHandle == null) {
				fileHandle = CM_File.getInstance();
			}
			int openResult = fileHandle.open(path, fileHolder);
			int result;
			if (openResult == 0) {
				CounterHolder counter = new CounterHolder();
				result = fileHandle.getSize(fileHolder, counter);
				if (result == 0) {
					int size = counter.count;
					if (size > 0) {
						byte[] buffer = new byte[size];
						result = fileHandle.readAll(fileHolder, buffer, counter);
						cachedText = new String(buffer);
					}
				}
			} else {
				result = 0;
			}
			if (openResult != 0
					|| fileHandle.close(fileHolder) != 0
					|| result != 0) {
				DebugLog.assertCondition(false);
				if (cachedText != null) {
					cachedText = null;
				}
			}
			return cachedText;
		}

		/**
		 * Disabling drops the handle; writeEntry and clear fetch it again when needed.
		 */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
			if (enabled) {
				fileHandle = CM_File.getInstance();
				return;
			}
			fileHandle = null;
		}
	}

	protected abstract int getClientId();

	/**
	 * Maps a retry-table index to the configuration key EventTable reads.
	 */
	protected abstract int getMessageSlot(int pref);

	protected abstract void notifyClient(int status, int type, Object data);

	protected abstract void notifyStateChange(int status, int requestType, int lastError);

	protected RetrieveTask retrieveTask;
	protected SendTask sendTask;
	protected RequestFactory logFormatter;
	protected ConfigManager settings;
	protected boolean sendLogEnabled;
	protected boolean receiveLogEnabled;
	protected MmsService retryTimer;

	/**
	 * settings must be set before the tasks, because each EventTable reads it and calls the
	 * subclass's getMessageSlot during this constructor, before any subclass fields are
	 * initialized.
	 */
	public MmsClient() {
		sendLogEnabled = false;
		receiveLogEnabled = true;
		settings = ConfigManager.getInstance();
		retryTimer = MmsService.getInstance();
		retrieveTask = new RetrieveTask();
		sendTask = new SendTask();
	}

	/**
	 * Per-client configuration key: client 2 gives 4962.
	 */
	protected int getErrorCode() {
		return getClientId() + 4960;
	}

	/**
	 * Types 1 and 6 are both send confirmations; 4 and 5 go straight to the client; 8 and 9 are
	 * ignored.
	 */
	protected void handleEvent(int status, int type, Object data) {
		switch (type) {
			case 1:
			case 6:
				handleSendReq(status, type, (ResponseTypes.ResponseListWrapper) data);
				return;
			case 2:
				handleSendRequest(status, type, (ResponseTypes.DeviceInfo) data);
				return;
			case 3:
				DebugLog.logInfo(33, "Vnotes Rx : Calling RetrieveConfMessage");
				handleRetrieveConf(status, type, (ResponseTypes.ExtendedResponse) data);
				return;
			case 4:
				notifyClient(status, type, (ResponseTypes.ContactInfo) data);
				return;
			case 5:
				notifyClient(status, type, (ResponseTypes.AddressInfo) data);
				return;
			case 7:
				DebugLog.assertCondition(data == null);
				handleAck(status, type);
				return;
			case 8:
			case 9:
				break;
			case 10:
				handleQueueEvent(status, type, (ResponseTypes.ServerRecord) data);
				break;
			default:
				DebugLog.assertCondition(false);
				return;
		}
	}

	/**
	 * Ignored at sendState step 8 or when no ack waits. A failure status retries as type 4;
	 * success deletes the log, resets both tasks, drops the ack and notifies the client with no
	 * data.
	 */
	void handleAck(int status, int step) {
		TimedEvent.post(logFormatter.buildQuery(getClientId(), status));
		if (sendState.getStep() == 8) {
			DebugLog.logInfo(33, "CM+MMS%d ignored ack-done", getClientId());
			return;
		}
		if (!retrieveAck.hasAck()) {
			DebugLog.logInfo(33, "CM+MMS%d no retrievalAck", getClientId());
			return;
		}
		if (status != 0) {
			retrieveTask.startRetrieve(status, 0, 4);
			return;
		}
		if (receiveLog != null) {
			receiveLog.clear();
		}
		sendTask.reset();
		retrieveTask.reset();
		retrieveAck.clearAck();
		notifyClient(status, step, null);
	}

	protected void initialize() {
		// An out-of-range client id is logged and then clamped: with 3 codes, client 5 uses index
		// 2 as its file prefix.
		int safeIndex = Math.min(getClientId(), ResponseTypes.codes.length - 1);
		if (getClientId() > ResponseTypes.codes.length - 1) {
			DebugLog.logError(26, "IMmsClient.Initialize MMS_CLIENT() is " + getClientId());
			new Exception("IMmsClient.Initialize error").printStackTrace();
		}
		if (sendLogEnabled) {
			sendLog = new LogFile(ResponseTypes.codes[safeIndex] + "SFLOG");
		}
		if (receiveLogEnabled) {
			receiveLog = new LogFile(ResponseTypes.codes[safeIndex] + "RFLOG");
		}
	}

	/**
	 * Zeroes the per-client setting; unless sendState is at step 1, it also deletes the receive
	 * log and resets the retrieve task.
	 */
	protected void resetState() {
		settings.putInt(getErrorCode(), 0, 0);
		if (sendState.getStep() == 1) {
			return;
		}
		if (receiveLog != null) {
			receiveLog.clear();
		}
		retrieveTask.reset();
	}
}
