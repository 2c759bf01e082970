/*
 * Runs two step machines for one client slot. The outgoing path, tracked in retrieveState, sends a
 * message request built either from a stored file or from records read from device. The incoming
 * path, tracked in sendState, fetches pending notifications, acknowledges them and queues their
 * parts. Timers and events 327681, 327682 and 327683, posted to the shared EventManager with this
 * instance as source, come back through onEvent and re-enter sendMessage, advanceRecv or
 * onWaitTimeout. Base-client results arrive through notifyClient and notifyStateChange, which
 * either move on at once or arm a retry timer. initialize must run before start, and nothing is
 * sent until start has set active.
 */
package app.dmm;

import app.db.ItemStore;
import device.Clock;
import app.events.EventListener;
import app.events.EventManager;
import app.events.NumberConverter;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.mms.MmsClient;
import app.mms.NotificationStore;
import app.mms.ResponseTypes;
import app.vnote.files.VnoteFiles;
import com.lanrerex.integration.file.CM_File;
import device.ValueHolder;
import netstate.NetworkMonitor;
import sms.SmsMessage2;
import sms.SmsSender;

import java.io.FileOutputStream;
import java.io.IOException;

public class DmMms extends MmsClient implements EventListener
{

	// class variables
	protected static int instanceCount;
	/**
	 * Per-instance client ids; adding 4896 or 4928 to an id gives the send and recv keys that
	 * onEvent matches for event 53.
	 */
	protected static final int[] clientIds = new int[] { 2, 3, 4 };

	// instance variables
	protected boolean active;
	protected EventManager transport;
	protected Clock clock;
	protected DmfTransfer settings2;
	protected RecordStore device;
	protected DmService store;
	protected SmsSender codec;
	protected int clientIndex;
	protected int accountId;
	protected boolean started;
	/**
	 * Indexed by accountId in sendFromFile, so that path needs accountId in 0..2.
	 */
	protected final String[] addresses = { "activate@carrier.example", "", "" };

	/**
	 * Recipient of every report-based request built in sendMessage.
	 */
	protected final String defaultAddress;

	public DmMms(){
		
		defaultAddress = "dm@vendor.example";
		logFormatter = new DmmMessageFactory();
		retrieveAck = new RetrieveAck();
		retrieveState = new SlotQueue();
		sendState = new SlotQueue();
	}


	/**
	 * Handles the outcome of an outgoing request. A negative flags value clears stored data for
	 * code and then sends the next request. Zero sends the next request without clearing. A
	 * positive value parks the path in step 3 and arms timer 327681 for that many seconds; onEvent
	 * turns the timer into sendMessage.
	 */
	protected final void continueSend(int flags, int code) {
		// Any earlier retry timer is cancelled first, so at most one timer 327681 is pending.
		if (retrieveState.getStep() == 3) {
			transport.removeTimers(327681, this);
		}

		if (flags < 0) {
			clearStore(code);
			sendMessage();
		} else if (flags == 0) {
			sendMessage();
		} else {
			retrieveState.advance(3);
			transport.postTimerSeconds(327681,
					flags, this, 0, 0);

			// device.flush runs only when unusedFlag is set or the tracker allows a retry, and
			// only for a nonzero code; clearing unusedFlag lets the flag case fire just once until
			// the flag is set again.
			if (unusedFlag || sendTask.getTracker().canRetry()) {
				unusedFlag = false;
				if (code != 0) {
					device.flush(code);
				}
			}
		}
	}

	@Override
	public void onEvent(int eventType, int window, Object source, int code,
			int window2) {
		// Type 12 is a network unblock. Type 53 compares the low 16 bits of window2 with this
		// client's keys: for client id 2, the value 4930 calls handleSendResult(401) and 4898
		// calls resetState.
		switch (eventType) {
		case 12:
			// started is set only by the first unblock whose status is 1; start consults it.
			if (window2 == 1
					&& !started) {
				started = true;
				DebugLog.logInfo(26,
						"CM+DMM%d 1st net-unblk", clientIds[clientIndex]);
			}
			onNetUnblocked(code, window2);
			break;

		case 53:
			if (code == 2
					&& (window2 & 0xFFFF) == clientIds[clientIndex] + 4928) {
				handleSendResult(401);
			} else if (code == 2
					&& (window2 & 0xFFFF) == clientIds[clientIndex] + 4896) {
				resetState();
			}
			break;

		// Case 13 falls through to default, but the inner switch has no case for 13, so only
		// retryPending has an effect.
		case 13:
			retryPending();
		default:
			// Timer and event types are acted on only when this instance posted them, because
			// other instances use the same ids.
			if (source == this) {
				switch (eventType) {
				case 327681:
					sendMessage();
					break;
				case 327682:
					advanceRecv();
					break;
				case 327683:
					onWaitTimeout(code);
					break;
				}
			}
			break;
		}
	}

	/**
	 * Incoming counterpart of continueSend. Negative and zero flags both continue at once, and
	 * positive flags park the path in step 6 behind timer 327682.
	 */
	protected final void continueRecv(int flags, int code) {
		if (sendState.getStep() == 6) {
			transport.removeTimers(327682, this);
		}

		if (flags < 0) {
			advanceRecv();
		} else if (flags == 0) {
			advanceRecv();
		} else {
			sendState.advance(6);

			transport.postTimerSeconds(327682,
					flags, this, 0, 0);
		}
	}

	/**
	 * Has no effect until start has set active. Idle paths (step 0) are kicked. A path waiting on
	 * a retry timer (outgoing step 3, incoming steps 3 or 6) retries now if NetworkMonitor judges
	 * the last error code worth retrying; its timer is removed first so it cannot fire a second
	 * attempt.
	 */
	protected final void onNetUnblocked(int netConnId, int connStatus) {
		if (active) {
			if (retrieveState.getStep() == 0) {
				sendMessage();
			}
			if (sendState.getStep() == 0) {
				advanceRecv();
			}
			if (retrieveState.getStep() == 3) {
				if (NetworkMonitor.getInstance().shouldRetry(
						ResponseTypes.codeValues[clientIds[clientIndex]],
						sendTask.getErrorCode(), netConnId, connStatus)) {
					DebugLog.logInfo(26,
							"CM+DMM%d net-unblk retry send",
							clientIds[clientIndex]);
					transport.removeTimers(327681, this);
					sendMessage();
				}
			}
			if (sendState.getStep() == 3
					|| sendState.getStep() == 6) {
				if (NetworkMonitor.getInstance().shouldRetry(
						ResponseTypes.codeValues[clientIds[clientIndex]],
						retrieveTask.getErrorCode(), netConnId, connStatus)) {
					DebugLog.logInfo(26,
							"CM+DMM%d net-unblk retry recv",
							clientIds[clientIndex]);
					transport.removeTimers(327682, this);
					advanceRecv();
				}
			}
		}
	}

	/**
	 * Restarts the outgoing path only from step 1 (no records) or step 14 (device ready and
	 * checkFirst), the two steps in which sendMessage stops without arming anything.
	 */
	public final void kickSend() {
		if (retrieveState.getStep() == 1
				|| retrieveState.getStep() == 14) {
			sendMessage();
		}
	}

	/**
	 * Called from initialize. It acts only when the setting at accountId + 5536 is nonzero: it
	 * zeroes the send, recv and error keys, deletes the item types used by getMsgKey and bindAck,
	 * removes the stored file if the slot is active, and clears the slot flags.
	 */
	protected final void resetState2() {
		if (settings.getInt(accountId + 5536, 0, 0) != 0) {
			DebugLog.logInfo(26,
					"CM+DMM%d reset", clientIds[clientIndex]);
			settings.putInt(getSendKey(), 0, 0, false);
			settings.putInt(getRecvKey(), 0, 0, false);
			settings.putInt(getErrorCode(), 0, 0, false);

			ItemStore itemStore = ItemStore.getInstance();
			itemStore.deleteType((short) (clientIndex + 4144));
			itemStore.deleteType((short) (clientIndex + 4160));

			DmService.SlotTable slot = store.getSlotTable();

			if (slot.isSlotActive(accountId)) {
				// A failed delete is swallowed, so the slot flags below are still cleared.
				try {
					CM_File.getInstance().delete(getStoreFileName());
				} catch (Exception e) {
				}
			}
			slot.setSlotFlags(accountId, 0);
		}
	}

	/**
	 * Step 4 is where onWaitTimeout parks when the pending message did not fit; this resumes the
	 * incoming path.
	 */
	public final void checkIdle() {
		if (sendState.getStep() == 4) {
			advanceRecv();
		}
	}

	/**
	 * Central step of the incoming path. A stored ack is handled before any notification. After
	 * that an active notification is checked for expiry, then for size against peekStatus, then
	 * against readStatus and completion. Any notification that fails these checks is sent to the
	 * wait event.
	 */
	protected final void advanceRecv() {
		// Leaving a retry wait cancels its timer. Last retrieve errors 400, 403 or 404 also remove
		// setting 12812.
		if (sendState.getStep() == 3 || sendState.getStep() == 6) {
			transport.removeTimers(327682, this);
			int retrieve = retrieveTask.getErrorCode();
			if (retrieve == 400
					|| retrieve == 403
					|| retrieve == 404) {
				settings.removeInt(12812, 0, true);
			}
		}

		// Step 5 covers the response post. Its completion comes back through notifyClient type 7
		// to onAckComplete, which calls this method again.
		if (retrieveAck.hasAck()) {
			sendState.advance(5);
			sendPending();
			return;
		}

		// Step 1 is idle. notifyHighNotification or onPendingIndication restarts the path from
		// here.
		if (!msgInfo.hasActive()) {
			sendState.advance(1);
			return;
		}

		// msgInfo.flags holds an expiry in seconds. An expired notification is acked, dropped, and
		// event 327682 is posted to handle the next one.
		if (clock.getCurrentTimeSeconds() > msgInfo.flags) {
			DebugLog.assertCondition(false);
			DebugLog.logWarn(26,
					"CM+DMM%d exp n-ind %s", clientIds[clientIndex],
					msgInfo.subject);
			sendState.advance(11);
			retrieveAck.storeAck(msgInfo.msgId, ResponseTypes.AckStatus.HTTP_STATUS_EXPECT_FAILED,
					msgInfo.recipient);
			retrieveTask.reset();
			msgInfo.deleteActive();
			transport.postEvent(327682, this, 0, 0);
			return;
		}

		// timestamp is used as the message size here. For example, a size of 5000 with peekStatus
		// 4000 acks with status 255 and drops the notification.
		if (msgInfo.timestamp > settings2.peekStatus()) {
			DebugLog.logError(26,
					"CM+DMM%d n-ind msg size %d", clientIds[clientIndex],
					msgInfo.timestamp);
			sendState.advance(12);
			retrieveAck.storeAck(msgInfo.msgId, 255,
					msgInfo.recipient);
			retrieveTask.reset();
			msgInfo.deleteActive();
			transport.postEvent(327682, this, 0, 0);
			return;
		}

		// A message that fits in readStatus while the session is not complete is fetched in step
		// 2. A nonzero return from sendGetRequest means the request was not issued, so
		// retrieveTask starts from that result.
		if (msgInfo.timestamp <= settings2.readStatus()
				&& !settings2.isComplete()) {
			sendState.advance(2);
			TimedEvent.post(new DmmMessageFactory.Retrieve(
					clientIds[clientIndex], msgInfo.subject));
			int result = retryTimer.sendGetRequest(
					msgInfo.subject, msgInfo.recipient, clientIds[clientIndex]);
			DebugLog.assertWithMessage(result == 0,
					"kMmsSuccess == Send_GetRequest");
			if (result != 0) {
				retrieveTask.startRetrieve(result, 0, 2);
			}
			return;
		}

		// Step 13 passes the size on event 327683, and onWaitTimeout checks it again.
		sendState.advance(13);
		transport.postEvent(327683, this, msgInfo.timestamp, 0);
	}

	/**
	 * For each path: if it waits on a retry timer and the code is retryable, it retries now with
	 * the timer cancelled; if its request is in flight (outgoing step 2, incoming step 2 or 5), a
	 * retry is scheduled for that code.
	 */
	protected final void handleSendResult(int code) {
		TimedEvent.post(new DmmMessageFactory.RetryIfLastError(
				clientIds[clientIndex], code));

		if (retrieveState.getStep() == 3
				&& sendTask.isRetryableError(code)) {
			transport.removeTimers(327681, this);
			sendMessage();
		} else if (retrieveState.getStep() == 2) {
			sendTask.scheduleRetry(code, 2);
		}
		
		if ((sendState.getStep() == 3 || sendState.getStep() == 6)
				&& retrieveTask.isRetryableError(code)) {
			transport.removeTimers(327682, this);
			advanceRecv();
		} else if (sendState.getStep() == 2
				|| sendState.getStep() == 5) {
			retrieveTask.scheduleRetry(code, 2);
		}
	}

	/**
	 * Acts only while incoming waits in step 3 or 6. It moves on at once, and on success it marks
	 * the retrieval log when logging is enabled.
	 */
	public final void onRecvResult(boolean success) {
		TimedEvent.post(new DmmMessageFactory.RetryRetrieve(clientIds[clientIndex], success, sendState
				.getStep(), retrieveTask.getErrorCode()));

		if (sendState.getStep() != 2 && sendState.getStep() != 3
				&& sendState.getStep() != 5) {
			sendState.getStep();
		}

		if (sendState.getStep() == 3 || sendState.getStep() == 6) {
			transport.removeTimers(327682, this);
			advanceRecv();
			if (receiveLogEnabled && success) {
				retrieveTask.markLog();
			}
		}
	}

	/**
	 * Like continueRecv, but a positive flags value parks the path in step 3, and only step 3 has
	 * its timer removed first.
	 */
	protected final void handleRecvResult(int flags, int code) {
		if (sendState.getStep() == 3) {
			transport.removeTimers(327682, this);
		}

		if (flags < 0) {
			advanceRecv();
		} else if (flags == 0) {
			advanceRecv();
		} else {
			sendState.advance(3);
			transport.postTimerSeconds(327682,
					flags, this, 0, 0);
		}
	}

	/**
	 * Offsets the code by 5392; for example, code 1 gives 5393.
	 */
	@Override
	protected final int getMessageSlot(int code) {
		return code + 5392;
	}

	/**
	 * For client id 3 this gives 4931, the same value that event 53 matches before calling
	 * handleSendResult.
	 */
	protected int getRecvKey() {
		return clientIds[clientIndex] + 4928;
	}

	@Override
	protected final int getClientId() {
		return clientIds[clientIndex];
	}

	/**
	 * For client id 2 this gives 4898, the value that event 53 matches to call resetState.
	 */
	protected int getSendKey() {
		return clientIds[clientIndex] + 4896;
	}
	
	/**
	 * Outgoing path for an active slot. It takes the request id from the slot table, writes a
	 * fixed body to the store file and sends one part that names that file to
	 * addresses[accountId].
	 */
	protected void sendFromFile() {
		if (!RecordStoreBase.isValidMode(accountId)) {
			DebugLog.assertCondition(false);
		} else {
			sendReqId = store.getSlotTable().getSlotValue(accountId);
			// A request id equal to pendingReqId is not sent again. It parks in step 9 and is
			// remembered in stoppedSendReqId.
			if (sendReqId == pendingReqId) {
				retrieveState.advance(9);
				stoppedSendReqId = sendReqId;
			} else {
				retrieveState.advance(2);
				DebugLog.logInfo(26,
						"CM+DMM%d send %d", clientIds[clientIndex], sendReqId);
				String num = NumberConverter
						.formatInt(sendReqId, true, 0, true);
				ResponseTypes.ConfigResponse msg = new ResponseTypes.ConfigResponse();
				msg.transactionId = num;
				msg.from = settings.getString(0, 0);
				msg.to = addresses[accountId];
				msg.partCount = 1;
				// The part size is the length of these same bytes, so the size and the file
				// content agree.
				byte[] dataStr = "This is a dm provisioning message".getBytes();
				int dataStrLen = dataStr.length;
				FileOutputStream os = null;
				// The success path sets os to null after closing, so the finally block closes the
				// stream only when write or close threw.
				try {
					os = VnoteFiles.openVnoteFileOutput(getStoreFileName());
					os.write(dataStr);
					os.close();
					os = null;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
						}
					}
				}
				ResponseTypes.RangeInfo[] ranges = new ResponseTypes.RangeInfo[1];
				ranges[0] = new ResponseTypes.RangeInfo();
				ranges[0].contentType = 524289;
				ranges[0].size = dataStrLen;
				ranges[0].fileName = getStoreFileName();
				msg.parts = ranges;
				// A nonzero result means the request was not accepted; startSend hands that result
				// to the send task.
				int result = retryTimer.sendMessageRequest(msg,
						clientIds[clientIndex]);
				DebugLog.assertCondition(result == 0);
				if (result != 0) {
					sendTask.startSend(result, 0, 0);
				}
			}
		}
	}

	/**
	 * Routes by event type, and each cast assumes the result type that goes with that type. Types
	 * 8 and 9 are ignored, and any other unknown type hits the assert.
	 */
	@Override
	protected void notifyClient(int messageId, int eventType, Object result) {
		switch (eventType) {
		case 1:
		case 6:
			handleStatus(messageId, (ResponseTypes.ResponseListWrapper) result);
			break;

		case 4:
			handleAlert(messageId, (ResponseTypes.AddressInfo) result);
			break;

		case 7:
			DebugLog.assertCondition(result == null);
			onAckComplete(messageId);
			break;

		case 8:
		case 9:
			break;

		case 3:
			handleNotification(messageId, (ResponseTypes.ExtendedResponse) result);
			break;

		case 2:
			onPendingIndication(messageId, (ResponseTypes.DeviceInfo) result);
			break;
		case 5:
			onSetup(messageId, (ResponseTypes.ContactInfo) result);
			break;
		default:
			DebugLog.assertCondition(false);
			break;
		}
	}

	/**
	 * messageId arrives as flags and bytesCount as code. Types 2 and 3 go to handleRecvResult,
	 * type 4 to continueRecv, and types 0 and 1 to continueSend.
	 */
	@Override
	protected void notifyStateChange(int messageId, int eventType, int bytesCount) {
		switch (eventType) {
		case 2:
			handleRecvResult(messageId, bytesCount);
			break;
		case 3:
			handleRecvResult(messageId, bytesCount);
			break;
		case 4:
			continueRecv(messageId, bytesCount);
			break;
		case 0:
			continueSend(messageId, bytesCount);
			break;
		case 1:
			continueSend(messageId, bytesCount);
			break;
		default:
			DebugLog.assertCondition(false);
			break;
		}
	}

	protected void onSetup(int flags, ResponseTypes.ContactInfo info) {

	}

	/**
	 * While the last retrieve error is 401 nothing happens. An idle incoming path is advanced;
	 * otherwise the indication counts as a failed receive.
	 */
	protected void onPendingIndication(int flags, ResponseTypes.DeviceInfo info) {
		if (retrieveTask.getErrorCode() == 401) {
			DebugLog.logDebug(26,
					"CM+DMM%d waiting pwd", clientIds[clientIndex]);
		} else if (sendState.getStep() == 1) {
			advanceRecv(); 
		} else {
			onRecvResult(false); 
		}
	}

	/**
	 * Same kicks as onNetUnblocked, but waiting paths retry only when the last send error is 30,
	 * and NetworkMonitor is not consulted.
	 */
	protected void retryPending() {
		if (active) {
			if (retrieveState.getStep() == 0) {
				sendMessage();
			}
			if (sendState.getStep() == 0) {
				advanceRecv();
			}
			if (sendTask.getErrorCode() == 30) {
				if (retrieveState.getStep() == 3) {
					DebugLog.logInfo(26,
							"CM+DMM%d net-unblk retry send",
							clientIds[clientIndex]);
					transport.removeTimers(327681, this);
					sendMessage();
				}
				if (sendState.getStep() == 3
						|| sendState.getStep() == 6) {
					DebugLog.logInfo(26,
							"CM+DMM%d net-unblk retry recv",
							clientIds[clientIndex]);
					transport.removeTimers(327682, this);
					advanceRecv();
				}
			}
		}
	}

	protected void handleStatus(int messageId,
			ResponseTypes.ResponseListWrapper response) {
		// Status 128 completes the outgoing request. An optional SMS is sent, the stored data is
		// cleared, an active slot gets flags 2, and the next request is sent.
		if (response.responseStatus == 128) {
			DebugLog.assertCondition(response.messageId != null);
			if (response.moSmsTo != null) {
				SmsMessage2 msg = new SmsMessage2();
				msg.add(response.moSmsTo);
				msg.setBody(response.moSmsContent);
				codec.sendSms(msg);
			}
			DmService.SlotTable slotTable = store.getSlotTable();
			// Slot activity is read before clearStore, which branches on the same test, so both
			// sides see the same answer.
			boolean active = slotTable.isSlotActive(accountId);
			if (!active) {
				device.reportTotals();
			}
			clearStore(messageId);
			if (active) {
				slotTable.setSlotFlags(accountId, 2);
			}
			sendMessage();
		}

		// The send succeeded, so an incoming path that waits on a retry timer is re-armed to fire
		// after 1 second.
		if (sendState.getStep() != 3
				&& sendState.getStep() != 6) {
		} else {
			DebugLog.logInfo(26,
					"CM+DMM%d send ok - kick retrv",
					clientIds[clientIndex]);
			transport.removeTimers(327682, this);
			transport.postTimerSeconds(327682, 1, this,
					0, 0);
		}
	}

	protected void handleAlert(int length, ResponseTypes.AddressInfo addrInfo) {

	}

	/**
	 * Reads a retrieved message: part 0 of type 65539 and an optional part 1 of type 65538, the
	 * same types sendMessage builds. It queues their file names, acks with status 129 and
	 * continues the incoming path.
	 */
	protected void handleNotification(int messageId, ResponseTypes.ExtendedResponse response) {
		// Matching entries are deleted unless retrieveStatus is 255.
		if (response.retrieveStatus != 255) {
			msgInfo.deleteMatching();
		}

		DebugLog.assertCondition(response.messageId != null);
		int code = response.retrieveStatus;
		DebugLog.assertCondition(code == 0
				|| code == 128);
		DebugLog.assertCondition(response.partCount != 0);
		DebugLog.assertCondition(response.partCount < 3);
		DebugLog.assertCondition(response.parts != null);
		if (response.parts != null && response.parts.length != 0
				&& response.partCount != 0) {
			DebugLog.assertCondition(response.parts[0].contentType == 65539);
			DebugLog.assertCondition(response.parts[0].size != 0);

			String messageClass = response.parts[0].fileName;
			DebugLog.assertCondition(messageClass != null
					&& messageClass.length() != 0);

			if (response.partCount == 2) {
				DebugLog.assertCondition(response.parts[1].contentType == 65538);
				DebugLog.assertCondition(response.parts[1].size != 0);
				String messageType = response.parts[1].fileName;
				DebugLog.assertCondition(messageType != null
						&& messageType.length() != 0);
			}
		}
		// A part count of 1 queues one file name and 2 queues both. A count of 0 or 3 and up, or
		// missing parts, queues nothing, but the notification is still acked and removed below.
		if (response.partCount == 0 || response.parts == null
				|| response.partCount >= 3) {
			DebugLog.logError(26,
					"CM+DMM%d bad msg info", clientIds[clientIndex]);
		} else if (response.partCount == 1) {
			store.queueEntry(response.parts[0].fileName, null, accountId);
		} else {
			store.queueEntry(response.parts[0].fileName,
					response.parts[1].fileName, accountId);
		}

		retrieveAck.storeAck(msgInfo.msgId,
				129, msgInfo.recipient);
		msgInfo.deleteActive();
		advanceRecv();
	}

	/**
	 * flags is the size carried by event 327683. If it still exceeds readStatus or the session is
	 * complete, the path parks in step 4 until checkIdle.
	 */
	protected final void onWaitTimeout(int flags) {
		DebugLog.assertCondition(sendState.getStep() == 13);
		if (flags > settings2.readStatus() || settings2.isComplete()) {
			sendState.advance(4);
			return;
		}

		advanceRecv();
	}

	/**
	 * Drains stored acks and notifications. A post in flight (step 5) or a get in flight (step 2)
	 * is stopped and moved to step 8 or 7, and event 327682 is posted so that advanceRecv runs
	 * again. Pending timers or events for the current step are then removed.
	 */
	@Override
	protected void resetState() {
		super.resetState();
		while (retrieveAck.hasAck()) {
			if (sendState.getStep() == 5) {
				retryTimer.stopPost(retrieveAck.ackMessageId, clientIds[clientIndex]);
				sendState.advance(8);
				transport.postEvent(327682, this, 0, 0);
			}
			DebugLog.logWarn(26,
					"CM+DMM%d del ack %x %s", clientIds[clientIndex],
					(byte) retrieveAck.ackStatus, retrieveAck.ackMessageId);
			retrieveAck.clearAck();
		}

		while (msgInfo.hasActive()) {
			if (sendState.getStep() == 2) {
				retryTimer.stopGet(msgInfo.subject, clientIds[clientIndex]);
				sendState.advance(7);
				transport.postEvent(327682, this, 0, 0);
			}
			DebugLog.logWarn(26,
					"CM+DMM%d del n %d %x %s %s",
					clientIds[clientIndex], msgInfo.timestamp, msgInfo.flags,
					msgInfo.recipient, msgInfo.subject);
			msgInfo.deleteActive();
		}
		if (sendState.getStep() == 3
				|| sendState.getStep() == 6) {
			transport.removeTimers(327682, this);
		}
		if (sendState.getStep() == 11
				|| sendState.getStep() == 12) {
			transport.removeEvents(327682, this);
		}
		if (sendState.getStep() == 13) {
			transport.removeEvents(327683, this);
		}
		// Steps 7 and 8 keep their event pending and step 0 has not started, so only the other
		// steps are forced to idle.
		if (sendState.getStep() == 7
				|| sendState.getStep() == 8
				|| sendState.getStep() == 0) {
		} else {
			sendState.advance(1);
		}
	}

	/**
	 * Central step of the outgoing path. It cancels a retry wait, then picks the file path, idle,
	 * ready-wait or a report-based request, in that order.
	 */
	protected final void sendMessage() {
		if (retrieveState.getStep() == 3) {
			transport.removeTimers(327681, this);
			int sendStep = sendTask.getErrorCode();
			if (sendStep == 400
					|| sendStep == 403
					|| sendStep == 404) {
				settings.removeInt(12812, 0, true);
			}
		}

		if (store.getSlotTable().isSlotActive(accountId)) {
			sendFromFile();
			return;
		}

		// Step 1 means there are no records; kickSend restarts from here.
		if (device.getCount() == 0) {
			retrieveState
					.advance(1);
			return;
		}

		// Step 14 waits for kickSend.
		if (device.isReady() && device.checkFirst()) {
			retrieveState.advance(14);
			return;
		}

		// The holders act as out parameters for readRecordInfo; reqId starts from the current
		// sendReqId.
		ValueHolder<String> sender = new ValueHolder<String>(null);
		ValueHolder<String> reciepent = new ValueHolder<String>(
				null);
		ValueHolder<Integer> sendSize = new ValueHolder<Integer>(
				0);
		ValueHolder<Integer> recipientSize = new ValueHolder<Integer>(
				0);
		ValueHolder<Integer> reqId = new ValueHolder<Integer>(sendReqId);

		device.readRecordInfo(sender, reciepent, sendSize, recipientSize, reqId);

		// The first record string and size become part 0, and the second, optional pair becomes
		// part 1.
		String recipientStr = sender.value;
		String senderStr = reciepent.value;
		int recipientSz = sendSize.value;
		int senderSz = recipientSize.value;
		sendReqId = reqId.value;

		DebugLog.assertCondition((recipientStr != null)
				&& (recipientStr.length() != 0)
				&& (recipientSz != 0));
		DebugLog.assertCondition((senderStr != null)
				&& (senderStr.length() != 0) ? senderSz != 0
				: senderSz == 0);
		DebugLog.assertCondition(sendReqId != 0);
		// As in sendFromFile, a request id equal to pendingReqId is parked in step 9 instead of
		// being sent.
		if (sendReqId == pendingReqId) {
			retrieveState.advance(9);
			stoppedSendReqId = sendReqId;
		} else {
			retrieveState.advance(2);
			TimedEvent.post(new DmmMessageFactory.Send(clientIds[clientIndex],
					sendReqId));
			String num = NumberConverter
					.formatInt(sendReqId, true, 0, true);
			ResponseTypes.ConfigResponse msg = new ResponseTypes.ConfigResponse();
			msg.transactionId = num;
			msg.from = settings.getString(0, 0);
			msg.to = defaultAddress;
			// The count is 2 only for a non-empty second string. ranges[1] is filled whenever that
			// string is non-null, so an empty string gives a count of 1 with a second entry still
			// present.
			msg.partCount = ((senderStr != null) && (senderStr.length() != 0)) ? 2
					: 1;
			ResponseTypes.RangeInfo[] ranges = new ResponseTypes.RangeInfo[2];

			ranges[0] = new ResponseTypes.RangeInfo();
			ranges[0].contentType = 65539;
			ranges[0].size = recipientSz;
			ranges[0].fileName = recipientStr;
			if (senderStr != null) {
				ranges[1] = new ResponseTypes.RangeInfo();
				ranges[1].contentType = 65538;
				ranges[1].size = senderSz;
				ranges[1].fileName = senderStr;
			}
			msg.parts = ranges;
			int result = retryTimer.sendMessageRequest(msg,
					clientIds[clientIndex]);
			DebugLog.assertCondition(result == 0);
			if (result != 0) {
				sendTask.startSend(result, 0, 0);
			}
		}
	}

	/**
	 * clientIndex + 4144: for example, 4145 for the second instance. InboundHandler uses it as its
	 * db id, and resetState2 deletes that type.
	 */
	protected short getMsgKey() {
		return (short) (clientIndex + 4144);
	}

	/**
	 * For example, accountId 1 gives "DM-PRO-1".
	 */
	protected String getStoreFileName() {
		return new String("DM-PRO-" + accountId);
	}

	/**
	 * An active slot only loses its file. Otherwise the report is dispatched for a nonzero code
	 * and then reset.
	 */
	protected final void clearStore(int code) {
		if (store.getSlotTable().isSlotActive(accountId)) {
			try {
				CM_File.getInstance().delete(getStoreFileName());
			} catch (Exception e) {
			}
		} else {
			DebugLog.assertCondition(device.getCount() != 0);
			if (code != 0) {
				device.dispatch(code, true);
			}
			device.reset();
		}
	}

	/**
	 * Builds the notify response from the stored ack and adds the retrieval log when logging is
	 * enabled. A nonzero send result starts the retrieve task with that result.
	 */
	protected final void sendPending() {
		RetrieveAck queue = retrieveAck;
		ResponseTypes.SubscriberInfo2 req = new ResponseTypes.SubscriberInfo2();
		req.transactionId = queue.ackMessageId;
		req.dateNotified = queue.ackId;
		req.status = queue.ackStatus;
		if (receiveLogEnabled) {
			req.retrievalLog = retrieveTask.readLog();
		}
		TimedEvent.post(new DmmMessageFactory.AckRetrieve(clientIds[clientIndex], retrieveAck.ackMessageId));
		int result = retryTimer.sendNotifyRespInd(req, clientIds[clientIndex]);
		DebugLog.assertCondition(result == 0);
		if (result != 0) {
			retrieveTask.startRetrieve(result, 0, 4);
		}
	}

	/**
	 * Completion of the response post. Calling advanceRecv lets the next ack or notification
	 * proceed.
	 */
	protected void onAckComplete(int code) {
		DebugLog.assertCondition(code == 0);
		advanceRecv();
	}

	/**
	 * Marks the client active. Both paths are kicked only if a network unblock has already set
	 * started; otherwise onNetUnblocked kicks them later.
	 */
	public final void start() {
		DebugLog.assertCondition(!active);
		DebugLog.assertCondition(sendState.getStep() == 0);
		DebugLog.assertCondition(retrieveState.getStep() == 0);
		TimedEvent.post(new DmmMessageFactory.StartService(clientIds[clientIndex]));
		active = true;
		if (started) {
			sendMessage();
			advanceRecv();
		}
	}
	
	/**
	 * Order matters: store and clientIndex are set before super.initialize, settings2 and device
	 * before resetState2 uses them, and msgInfo is created before open loads it. The step machines
	 * are assigned their slots last.
	 */
	public final void initialize(DmService store, int accountId) {
		DebugLog.assertCondition(instanceCount < clientIds.length - 1);
		this.store = store;
		this.clientIndex = DmMms.instanceCount++;
        if (clientIndex >= clientIds.length) {
             DebugLog.logError(26, "CM_DmMms.Initialize m_iDmMms is >= MmsClientMap.length " + this.clientIndex);
             (new Exception("CM_DmMms.Initialize error")).printStackTrace();
        }
		this.accountId = accountId;
		super.initialize();
		transport = EventManager.getInstance();
		codec = SmsSender.getInstance();
		clock = Clock.getInstance();
		settings2 = store.getSession(accountId);
		device = store.getReport(accountId);
		started = false;
		active = false;
		sendReqId = 0;
		pendingReqId = 0;
		stoppedSendReqId = 0;
		resetState2();
		transport.registerListener(
				327680,
				this);
		msgInfo = new InboundHandler();
		retryTimer.registerClient(this, clientIds[clientIndex]);
		((InboundHandler) msgInfo).open();
		retrieveAck.bindAck((short) (clientIndex + 4160));
		((SlotQueue) sendState).setSlot(clientIndex, 0);
		((SlotQueue) retrieveState).setSlot(clientIndex,
				1);
	}
	
	/**
	 * Ties the notification store to this client's db id and error-code slot.
	 */
	protected class InboundHandler extends NotificationStore {

		@Override
		public short getDbId() {
			return DmMms.this.getMsgKey();
		}

		@Override
		public int getSlot() {
			return DmMms.this.getErrorCode();
		}

		/**
		 * Stores an ack whose id is the current time in seconds, with status 0x81 (129, the same
		 * value handleNotification uses). The incoming path is kicked only when idle in step 1;
		 * otherwise the next advanceRecv sends the ack first.
		 */
		@Override
		public void notifyHighNotification(String sMsgID) {
			if (DmMms.this.retrieveAck != null) {
				DmMms.this.retrieveAck.storeAck((int)DmMms.this.clock.getCurrentTimeSeconds(), 0x81, sMsgID);
			
				if (1 == DmMms.this.sendState.getStep()) {
					DmMms.this.advanceRecv();
				} 
			}
		}
		
		public final void open() {
			loadActive();
		}
	}

	protected class SlotQueue extends MmsClient.StateTracker {
		protected int slotIndex;

		protected SlotQueue() {
			super();
		}

		/**
		 * step is passed to setState before the slot index is recorded.
		 */
		public final void setSlot(int value, int step) {
			setState(step);
			slotIndex = value;
		}
	}
}
