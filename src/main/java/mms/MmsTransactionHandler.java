/*
 * Drives one client's MMS traffic for voice notes. It sends outbox records oldest first, fetches
 * each notified incoming message, stores it as a vnote and acknowledges it. Two step trackers hold
 * the progress. sendState steps the retrieve-and-acknowledge pipeline that processNext advances,
 * and retrieveState steps outbox sending that sendOldestOutgoing advances. The base class reports
 * PDU results through notifyClient and completion codes through notifyStateChange, and the
 * handlers then either continue at once or arm dispatcher timers that onEvent maps back to
 * processNext, sendOldestOutgoing or handleStorageLimit. startUp must run first; activate then
 * waits for the first network unblock before kicking either side.
 */
package mms;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.config2.FeatureFlags;
import app.config2.Switches;
import device.Clock;
import app.events.EventListener;
import app.events.EventManager;
import app.events.NumberConverter;
import app.http.StringUtil;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.mms.MmsClient;
import app.mms.NotificationStore;
import app.mms.ResponseTypes;
import app.mms.ResponseTypes.AddressInfo;
import app.mms.ResponseTypes.ConfigResponse;
import app.mms.ResponseTypes.ContactInfo;
import app.mms.ResponseTypes.DeviceInfo;
import app.mms.ResponseTypes.ExtendedResponse;
import app.mms.ResponseTypes.PairInfo;
import app.mms.ResponseTypes.ProfileInfo;
import app.mms.ResponseTypes.RangeInfo;
import app.mms.ResponseTypes.ResponseListWrapper;
import app.mms.ResponseTypes.SubscriberInfo2;
import app.recipients.RecipientInfo;
import app.telephony.ChainedException;
import app.telephony.CounterHolder;
import app.vtr.VttService;
import com.lanrerex.app.vnotes.AutoExportDialog;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.file.CM_File;
import com.albebex.vvm.R;
import device.IntHolder;
import media.format.MimeTypes;
import media.format.QcpConverter;
import metrics.VvmAnalytics;
import netstate.NetworkMonitor;
import push.SmsPushService;
import base.BaseVnoteHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Manage the MMS Transaction.
 */
public class MmsTransactionHandler extends MmsClient implements
		EventListener {

	/**
	 * Singleton set in startUp. It delivers broadcast network and push events as well as this
	 * handler's own timers and events, which onEvent tells apart by checking whom == this.
	 */
	private EventManager dispatcher;
	/**
	 * Non-null only when Switches.enabledFlag is on. When null, handleRetrieveConf skips VTT
	 * detection and checks for multiline notifications instead.
	 */
	protected VttService vttService;
	/**
	 * Sends plain SMS for mobile-originated notices in delivery responses and for off-network
	 * resends.
	 */
	private SmsPushService smsNotifier;
	/**
	 * Set by the first unblock event whose param3 is 1 and never cleared here. activate kicks
	 * sending and retrieval only if it is already true.
	 */
	private boolean netUnblocked;
	/**
	 * Set only by activate; both network retry paths do nothing until it is true.
	 */
	protected boolean started;

	/**
	 * Provides the seconds used as ack ids and for the outbox age check in handleSendCompletion.
	 */
	private Clock clock;
	/**
	 * True while UI event 112 with value 1 (overflow raised) is showing. acquireOverflow,
	 * handleRetrieveError and handleRetrieveFailure set it; releaseOverflow and an idle
	 * processNext clear it, so the raise is not repeated.
	 */
	private boolean overflowNotified;

	/**
	 * Pdu id saved alongside pendingNotification so that processNext can replay handleRetrieveConf
	 * with the same id.
	 */
	protected int pendingPduId = 0;
	// Out-timestamp of the outbox record prepareOutboxSend marked, 0 for none.
	protected int sendTimestamp = 0;
	/**
	 * Copy of a retrieve confirmation parked while storage is checked in step 13. While it is
	 * non-null, processNext replays it instead of taking new work; releasePendingNotification
	 * clears it.
	 */
	protected ExtendedResponse pendingNotification = null;

	/**
	 * A sender equal to this, ignoring case, gets no ack in notifyHighNotification; a null on
	 * either side always lets the ack through.
	 */
	protected String lastAddress = null;

	/**
	 * Ring of four delivery responses kept for deferred off-network resends. rememberRecipient
	 * writes a slot and posts its index as event 2949124, so a slot is overwritten four calls
	 * later.
	 */
	private ResponseListWrapper[] recentMessages = new ResponseListWrapper[4];
	/**
	 * Next ring slot to write; it wraps from 3 back to 0.
	 */
	private int recentIndex = 0;

	/**
	 * 10 × 1024 × 1024 = 10,485,760 bytes. processNext rejects any active notification whose
	 * msgInfo.timestamp, used there as the message size, is above this.
	 */
	private static final int MAX_MESSAGE_BYTES = 10 * 1024 * 1024;
	/**
	 * Log channel for every DebugLog call in the class except the backup-scheduling line, which
	 * uses channel 6.
	 */
	private static final int kDebugSlot = 28;

	/**
	 * Only helper objects are created here. Singletons, tracker states and the notification store
	 * are set in startUp, so startUp must run before anything touches dispatcher, clock or
	 * msgInfo.
	 */
	public MmsTransactionHandler() {
		vttService = null;
		logFormatter = new VnoteLogFactory();
		retrieveAck = new RetrieveAck();
		sendState = new StateTracker();
		retrieveState = new StateTracker();
	}

	/**
	 * Notification store that acknowledges incoming notifications.
	 */
	protected class MmsTransactionListener extends NotificationStore {

		/**
		 * Returns the outer getNotifyId, so a subclass that overrides that method changes the id
		 * this store reports.
		 */
		@Override
		public short getDbId() {
			return MmsTransactionHandler.this.getNotifyId();
		}

		/**
		 * The store's slot is whatever the outer getErrorCode returns.
		 */
		@Override
		public int getSlot() {
			return MmsTransactionHandler.this.getErrorCode();
		}

		/**
		 * Queues an ack with status 129, stamped with the current time in seconds, for the sender.
		 * If retrieval is idle in step 1, processNext runs at once and sends it; in any other step
		 * the ack waits until processNext next runs, because acks rank second in its priority
		 * order.
		 */
		@Override
		public void notifyHighNotification(String from) {
			if (retrieveAck != null) {
				if ((lastAddress == null || from == null)
						|| !(lastAddress.equalsIgnoreCase(from))) {
					retrieveAck.storeAck((int) clock.getCurrentTimeSeconds(), 129, from);

					if (1 == sendState.getStep()) {
						MmsTransactionHandler.this.processNext();
					}
				}
			}
		}

		/**
		 * Loads the stored active notification. startUp calls it once, right after the store is
		 * installed as msgInfo, so the forced-ack check that follows sees the loaded state.
		 */
		public final void startListening() {
			loadActive();
		}

	}

	/**
	 * Three string settings at slot 0 hold message keys for the overflow logic: 12800 holds the
	 * GUID of the last stored message (written by storeMessageKey), and 12801 and 12802 are read
	 * here only. resetState removes all three.
	 */
	private String readUpperBound() {
		return settings.getString(12802, 0);
	}

	/**
	 * Called from handleRetrieveConf with every retrieved GUID, so the key compared in the
	 * overflow checks always tracks the newest retrieval.
	 */
	private void storeMessageKey(String key) {
		settings.putString(12800, 0, key);
	}

	/**
	 * Resend an offnetwork message through the SMS Push service.
	 * 
	 * @param pResponse
	 */
	private void sendOffnetworkSms(ResponseListWrapper pResponse) {
		// Two recipient lists are pulled from the response with different flag sets, and the loops
		// below send each of them the same body.
		List<String> mdns = pResponse.collectValues(false, true, false);
		List<String> emails = pResponse.collectValues(false, false, true);

		// msgType is hex text, so "80007" parses to 524295, the code handleRetrieveConf labels
		// AvatarVideo. For that type the record is looked up by its transaction id and only its
		// video file is checked; the SMS branch is not taken. A null or non-hex msgType makes
		// parseInt throw.
		if (Integer.parseInt(pResponse.msgType, 16) == 524295) {
			VnoteRecord vRcd = loadMessageById(pResponse.transactionId);

			// get the video file path
			File videoFile = new File(vRcd.getFileName());
			// A missing video file is logged and the method returns without side effects.
			if (!videoFile.exists()) {
				DebugLog.logError(kDebugSlot, "Video file %s does not exist",
						videoFile.getPath());
				return;
			}
		} else {
			// The body comes from one of two string resources, each filled with the sender name
			// and a URL. The audio URL wins when both are set; handleDeliveryResponse and
			// rememberRecipient usually clear one of them beforehand.
			StringBuilder msgBody = new StringBuilder();
			String MDN = VnoteHelper.getVoicemailNumber();
			String senderName = VnoteManager.getFromNameOrDefault(MDN);

			String smsMessageFormat = "";
			if (!TextUtils.isEmpty(pResponse.vsmsAudioUrl)) {
				smsMessageFormat = VnoteManager.getAppContext().getString(
						R.string.offnetwork_sms_vsms_message_format);
				msgBody.append(String.format(smsMessageFormat, senderName,
						pResponse.vsmsAudioUrl));
			} else if (!TextUtils.isEmpty(pResponse.videoUrl)) {
				smsMessageFormat = VnoteManager.getAppContext().getString(
						R.string.offnetwork_sms_avatar_message_format);
				msgBody.append(String.format(smsMessageFormat, senderName,
						pResponse.videoUrl));
			}

			// send the sms to the mdns
			for (String adMdn : mdns) {
				// Every address gets an identical body, and email addresses also go through
				// sendSms.
				smsNotifier.sendSms(adMdn, msgBody.toString());
			}

			// emails
			for (String adMail : emails) {
				smsNotifier.sendSms(adMail, msgBody.toString());
			}
		}
	}

	private String readMessageKey() {
		return settings.getString(12800, 0);
	}

	private String readAlternateKey() {
		return settings.getString(12801, 0);
	}

	/**
	 * This method compares a keys length followed by its lexicographic
	 * representation.
	 * 
	 * @param key1
	 * @param key2
	 * @return
	 */
	protected int compareByLengthThenValue(String key1, String key2) {
		// Null sorts before any non-null key and two nulls are equal. Otherwise the shorter key is
		// smaller, and only equal lengths fall back to String.compareTo; for example "99" vs "100"
		// gives -1 by length. For decimal keys without leading zeros this is numeric order.
		if (key1 == null && key2 == null) {
			return 0;
		} else if (key1 == null) {
			return -1;
		} else if (key2 == null) {
			return 1;
		}

		int length1 = key1.length();
		int length2 = key2.length();

		if (length1 < length2) {
			return -1;
		} else if (length1 > length2) {
			return 1;
		}

		return key1.compareTo(key2);
	}

	/**
	 * Start up the MMS Subsystem
	 * 
	 * @param firstRun
	 *            true if this is the first execution of the MMS Subsystem.
	 */
	public void startUp(boolean firstRun) {
		// The base class initializes first, because the steps below read settings and register
		// with retryTimer.
		super.initialize();

		dispatcher = EventManager.getInstance();

		if (Switches.enabledFlag)
			vttService = VttService.getInstance();

		smsNotifier = SmsPushService.getInstance();
		clock = Clock.getInstance();

		netUnblocked = false;
		started = false;

		// A zero sendTimestamp means no outbox record is marked by prepareOutboxSend, and a zero
		// stoppedSendReqId means no send was stopped.
		sendReqId = 0;
		sendTimestamp = 0;
		stoppedSendReqId = 0;
		overflowNotified = false;

		// Registering with the dispatcher is how onEvent receives the network and push events it
		// handles.
		dispatcher.registerListener(2949120, this);

		// The store must be assigned to msgInfo before startListening runs, because the forced-ack
		// check below and every later method read it through msgInfo.
		MmsTransactionListener listener = new MmsTransactionListener();
		msgInfo = listener;
		listener.startListening();

		retrieveAck.bindAck((short) 24730);

		// Both trackers receive their starting values before retryTimer can deliver any callback.
		sendState.setState(0);
		retrieveState.setState(1);

		// Results for getClientId() (0 here) are routed back to this object through retryTimer.
		retryTimer.registerClient(this, getClientId());

		// On a first run, with coreFeature on, setting 12814 equal to 1 and setting 12801 (default
		// 1) equal to 0, and with no active notification or queued ack, an ack with status 252 and
		// id "0" is queued. The first processNext then sends it.
		if (FeatureFlags.coreFeature
				&& settings.getInt(12814, 0, 0) == 1
				&& settings.getInt(12801, 0, 1) == 0
				&& !msgInfo.hasActive()
				&& !retrieveAck.hasAck()
				&& firstRun) {
			DebugLog.logDebug(kDebugSlot,
					"VANIME-385: CM_VnotesMms.Initialize()");
			DebugLog.logDebug(kDebugSlot, "CM+VNM force ack");
			retrieveAck.storeAck(0, 252, "0");
		}
		// Leftover conversion files and the parked overflow files from a previous run are removed;
		// pendingNotification starts null, so nothing can replay them.
		QcpConverter.deleteEvrcTemp();
		QcpConverter.deleteQcpTemp();

		// Clean up overflow references.
		CM_File.getInstance().delete("VN-OVERFLOW");
		CM_File.getInstance().delete("VN-OVERFLOW2");
	}

	/**
	 * Returns the notification id.
	 * 
	 * @return
	 */
	protected short getNotifyId() {
		// Constant id that the notification store reports through getDbId.
		return 24729;
	}

	/**
	 * Method to export the files of a sent message
	 * 
	 * @param key
	 *            the message type
	 */
	protected void exportInboxMessage(int key) {
		// Folder 1 is the outbox, the folder sendOldestOutgoing and deleteOutboxEntry work on. The
		// outbox head's storage usage for key is computed, and a positive result becomes a
		// folder-2 entry followed by UI event 100.
		VoicemailService vmsvc = VoicemailService.getInstance();

		IntHolder rc = new IntHolder();
		// The caller is expected to have a non-empty outbox whose lookup succeeds.
		DebugLog.assertCondition(vmsvc.countVnotesInDir(1, rc) > 0);
		DebugLog.assertCondition(rc.value == 0);

		int recordId = vmsvc.getFirstVnoteIdInDir(1, rc);

		int sequence = 0;

		// If the head lookup succeeded but the service refuses a new vnote, nothing is exported.
		if ((rc.value == 0) && !vmsvc.canAcceptVnote()) {
			return;
		}

		if (rc.value == 0) {
			// The usage returned for the head record and key is passed as the first argument to
			// createVnoteEntry with folder 2, and it also goes out as data in UI event 100.
			sequence += vmsvc.getStorageUsage(recordId, rc, key);

			if (sequence > 0) {
				MessageEntry src = vmsvc.createVnoteEntry(sequence, 2, rc);

				if (rc.value == 0) {
					// When the inbox lives on the SD card, each internal attachment of the new
					// entry's folder is moved into the backup directory under a name built from
					// the entry and its file type. mkdirs runs first so the move has a target.
					boolean vnoteFileInbox = AutoExportDialog.isInboxOnSdcard();

					if (vnoteFileInbox) {
						String inboxDir = VnoteHelper.getBackupFilesDir();

						new File(inboxDir).mkdirs();

						List<VnoteHelper.VNoteAttachment> vatts = VnotesDbUtils
								.getInternalMimeEntries(src.getFolderId());

						for (VnoteHelper.VNoteAttachment vatt : vatts) {
							String suppliedName = vatt.fileName;

							if (vnoteFileInbox) {
								suppliedName = VnoteHelper.buildFileNameFromEntry(
										src, vatt.fileType);
							}

							VnoteHelper.moveVnoteFile(vatt, inboxDir, inboxDir,
									suppliedName);
						}
					}
					// The UI event is raised whether or not any files were moved.
					vmsvc.sendUiEventWithData(100, 2L, sequence, src, false);
				}
			}
		}
	}

	/**
	 * Method to process/handle MMS Storage limits
	 * 
	 * @param neededSpace
	 *            number of bytes needed to save the message
	 */
	protected void handleStorageLimit(long neededSpace) {
		// Called only from step 13. Out of space, or folders at the message limit, moves to step 4
		// with UI event 106. retryIfWaiting resumes from that step; otherwise retrieval continues.
		DebugLog.assertCondition(sendState.getStep() == 13);
		// Worked example: needing 3,000,000 bytes with a limit of 1,000,000 logs out-of-space and
		// sends UI event 106 with the 2,000,000-byte shortfall. With enough space and vnotes
		// disabled, processNext replays pendingNotification and handleRetrieveConf stores it
		// directly.
		IntHolder rc = new IntHolder();
		long limit = VoicemailService.getInstance().getFreeSpaceAfterCushion(
				true, rc);
		if (neededSpace > limit) {
			// Out of space is logged when the needed space is greater than
			// the free space.
			VvmAnalytics.logOutOfSpace(neededSpace, limit);
			sendState.advance(4);

			VoicemailService.getInstance().sendUiEventFlagged(106, 11L,
					neededSpace - limit, true);
		} else {
			// Enough space but vnotes enabled still parks in step 4. The analytics value here is
			// setting 12802 read as an int, defaulting to Integer.MAX_VALUE.
			if (VoicemailService.getInstance().isVnoteEnabled()) {
				VvmAnalytics.logFoldersFull(settings.getInt(12802, 0, Integer.MAX_VALUE));
				sendState.advance(4);
				VoicemailService.getInstance().sendUiEventFlagged(106, 11L,
						0L, true);
			} else {
				processNext();
			}
		}
	}

	/**
	 * Method that handles MMS ack
	 * 
	 * @param pduId
	 * @param callInfo
	 */
	protected void handleReportAck(int pduId, ContactInfo callInfo) {
	}

	/**
	 * Method that handles send ack
	 * 
	 * @param pduId
	 *            the pduId
	 * @param info
	 *            info a DeviceInfo param
	 */
	protected void handleSendAck(int pduId, DeviceInfo info) {
		// While retrieveTask reports 401, send acks are dropped; the log line marks this as
		// waiting for a password.
		if (retrieveTask.getErrorCode() == 401) {
			DebugLog.logDebug(kDebugSlot, "CM+VNM waiting pwd");
			return;
		}

		if (sendState.getStep() == 1) {
			// In idle step 1, an ack whose alert carries a retry time waits in step 3. Otherwise retrieval starts at once.
			if (info.alertChanged) {
				sendState.advance(3);
			} else {
				processNext();
			}
		} else {
			// Outside idle, a retry is forced unless the alert changed while retrieval is already
			// waiting in step 3 or 6. retryRetrieve only acts in those two steps, so in any other
			// step this ends in its warning log.
			boolean canRetry = (sendState.getStep() == 3 || sendState
					.getStep() == 6) ? true : false;

			if (!info.alertChanged || !canRetry) {
				retryRetrieve(false);
			}
		}
	}

	/**
	 * Method that handles a send response.
	 * 
	 * @param pduId
	 * @param respWrapper
	 */
	protected void handleDeliveryResponse(int pduId,
			ResponseListWrapper respWrapper) {
		// The EVRC temp file that sendOldestOutgoing may have produced is removed once any
		// delivery response arrives.
		QcpConverter.deleteEvrcTemp();

		// Status 128 takes the completed-send path: an optional SMS notice, the off-network
		// delivery choice, exports, then removal of the outbox head and the next send. 194 and 228
		// are treated as fatal. Other statuses only reach the retrieval kick at the end.
		if (respWrapper.responseStatus == 128) {
			DebugLog.assertCondition(respWrapper.messageId != null);

			String smsNotifyDestination;
			// An SMS with moSmsContent goes out whenever the response names a destination,
			// regardless of any preference.
			if ((smsNotifyDestination = respWrapper.moSmsTo) != null) {
				smsNotifier.sendSms(smsNotifyDestination, respWrapper.moSmsContent);
			}
			Context context = VnoteManager.getAppContext();
			// This first read uses the avatar delivery preference. It is what prefValue holds at
			// the final check unless one of the branches below reads it again.
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(VnoteManager.getAppContext());
			// default to always allow.
			String prefValue = preferences.getString(
					"preference_sms_delivery",
					context.getString(R.string.id_sms_delivery_always_allow));

			// Only the URL matching the message type is kept. "80005" drops videoUrl, and "80003"
			// or "80007" drop vsmsAudioUrl; any other type drops both. Integer.toHexString
			// produces lowercase digits and compareTo is exact, so an uppercase type falls into
			// the drop-both case.
			if (respWrapper.msgType != null
					&& !TextUtils.isEmpty(respWrapper.msgType)) {
				String msgType = String.valueOf(respWrapper.msgType);

				if (msgType.compareTo(Integer.toHexString(524293)) == 0) {
					respWrapper.videoUrl = null;
				} else if (msgType.compareTo(Integer.toHexString(524291)) == 0) {
					respWrapper.vsmsAudioUrl = null;
				} else if (msgType.compareTo(Integer.toHexString(524295)) == 0) {
					respWrapper.vsmsAudioUrl = null;
				} else {
					respWrapper.videoUrl = null;
					respWrapper.vsmsAudioUrl = null;
				}

			}

			// The branch order matters. After the clearing above, a non-empty videoUrl always
			// takes this avatar-preference branch, so the voice-SMS branch below is reached only
			// through vsmsAudioUrl. Because || short-circuits, parseInt runs only when videoUrl is
			// empty.
			if (respWrapper.isValid()
					&& (!TextUtils.isEmpty(respWrapper.videoUrl) || (Integer
							.parseInt(respWrapper.msgType, 16) == 524295))) {
				prefValue = preferences.getString("preference_sms_delivery",
						context.getString(R.string.id_sms_delivery_always_allow));
				// The stored preference may be a code ("0", "1", "2") or text: the ids that the app
				// stores and defaults to for always-allow and never-allow, and the option text for
				// always-ask, which has no id. A value matching none of them sends nothing and
				// raises no UI event.
				boolean AlwaysAsk = (prefValue
						.equals("1") || prefValue
						.equalsIgnoreCase(context
								.getString(R.string.avatar_settings_preference_messages_sms_delivery_always_ask))) ? true
						: false;
				boolean AlwaysAllow = (prefValue
						.equals("0") || prefValue
						.equalsIgnoreCase(context
								.getString(R.string.id_sms_delivery_always_allow))) ? true
						: false;
				boolean NeverAllow = (prefValue
						.equals("2") || prefValue
						.equalsIgnoreCase(context
								.getString(R.string.id_sms_delivery_never_allow))) ? true
						: false;

				// Always-ask hands the response to the UI (event 145) for a decision, always-allow
				// resends immediately by SMS, and never-allow raises event 149.
				if (AlwaysAsk) {
					VoicemailService.getInstance().sendUiEventWithData(
							145, 0L, 0L, respWrapper, true);
				} else if (AlwaysAllow) {
					sendOffnetworkSms(respWrapper);
				} else if (NeverAllow) {
					VoicemailService.getInstance().sendUiEventWithData(
							149, 0L, 0L, respWrapper, true);
				}
			} else if (respWrapper.isValid()
					&& (!TextUtils.isEmpty(respWrapper.vsmsAudioUrl)
							|| !TextUtils.isEmpty(respWrapper.videoUrl) || (Integer
								.parseInt(respWrapper.msgType, 16) == 524295))) {

				// The voice SMS choice has its own preference key, and its default is the voice
				// SMS always-allow summary text rather than the avatar id.
				prefValue = preferences.getString(
						"preference_voicesms_sms_delivery",
						context.getString(R.string.voicesms_settings_preference_messages_sms_delivery_summary_always_allow));
				boolean AlwaysAsk = (prefValue
						.equals("1") || prefValue
						.equalsIgnoreCase(context
								.getString(R.string.voicesms_settings_preference_messages_sms_delivery_summary_always_ask))) ? true
						: false;
				boolean AlwaysAllow = (prefValue
						.equals("0") || prefValue
						.equalsIgnoreCase(context
								.getString(R.string.voicesms_settings_preference_messages_sms_delivery_summary_always_allow))) ? true
						: false;
				boolean NeverAllow = (prefValue
						.equals("2") || prefValue
						.equalsIgnoreCase(context
								.getString(R.string.voicesms_settings_preference_messages_sms_delivery_summary_never_allow))) ? true
						: false;

				// Same three outcomes as the avatar branch, except that never-allow raises UI
				// event 148 instead of 149.
				if (AlwaysAsk) {
					VoicemailService.getInstance().sendUiEventWithData(
							145, 0L, 0L, respWrapper, true);
				} else if (AlwaysAllow) {
					sendOffnetworkSms(respWrapper);
				} else if (NeverAllow) {
					VoicemailService.getInstance().sendUiEventWithData(
							148, 0L, 0L, respWrapper, true);
				}

			} else if (!respWrapper.isValid()
					&& !respWrapper.hasItems()) {
				// A response that is neither valid nor has items is exported here, and the check
				// below does not export it again.
				exportInboxMessage(8);
			}
			// The local names are kept as written. hasItems alone, or isValid together with
			// prefValue not equal to the avatar never-allow id, triggers the export. prefValue is
			// whichever preference was read last: avatar, voice SMS, or the initial avatar read.
			boolean isBlacklistedRec = respWrapper.hasItems();
			boolean isOfnetRecipient = respWrapper.isValid();

			// After the exports, the outbox head is deleted without an error UI event and
			// sendOldestOutgoing moves on to the next record.
			if (isBlacklistedRec
					|| ((isOfnetRecipient) && !prefValue
							.equalsIgnoreCase(context
									.getString(R.string.id_sms_delivery_never_allow)))) {

				exportInboxMessage(8);
				// && binds tighter than ||. The recipient is removed only when the response is
				// valid and either a video URL is paired with avatar never-allow or an audio URL
				// is paired with voice SMS never-allow.
				if (respWrapper.isValid()
						&& (!TextUtils.isEmpty(respWrapper.videoUrl)
								&& prefValue
										.equalsIgnoreCase(context
												.getString(R.string.id_sms_delivery_never_allow)) || !TextUtils
									.isEmpty(respWrapper.vsmsAudioUrl)
							&& prefValue
									.equalsIgnoreCase(context
											.getString(R.string.voicesms_settings_preference_messages_sms_delivery_summary_never_allow)))) {
					VnoteHelper.removeRecipient(
							VnoteManager.getAppContext(),
							respWrapper.joinValues(true), isBlacklistedRec);
				}
			}

			// message has been sent, delete it
			deleteOutboxEntry(0);

			// continue sending the next outgoing message, if any
			sendOldestOutgoing();
		} else if (respWrapper.responseStatus == 194
				|| respWrapper.responseStatus == 228) {
			// fatal error for send request
			clearMessageSubject();

			// On a fatal status the head record's URI has already been cleared, so when
			// sendOldestOutgoing picks the same undeleted record it takes the full send-request
			// path instead of a forward. Both task states are reset first, and the return skips
			// the retrieval kick.
			retrieveTask.reset();
			sendTask.reset();

			sendOldestOutgoing();
			return;
		}

		// Delay next retrieval by 1 second
		if (sendState.getStep() == 3
				|| sendState.getStep() == 6) {
			DebugLog.logDebug(kDebugSlot, "CM+VNM send ok - kick retrv");

			// Remove any outstanding timers.
			dispatcher.removeTimers(2949122, this);

			// Post a new timer to retrieve next
			dispatcher.postTimerSeconds(2949122, 1, this, 0, 0);
		}

	}

	/**
	 * Method to handle reply report
	 * 
	 * @param pduId
	 *            the pdu id
	 * @param respWrapper
	 *            an AddressInfo param
	 */
	protected void handleReadReportResponse(int pduId, AddressInfo respWrapper) {
	}

	/**
	 * Method to process the retrieved conformation
	 * 
	 * @param pduId
	 *            the pdu id
	 * @param retrEntry
	 *            the ExtendedResponse
	 */
	protected void handleRetrieveConf(int pduId, ExtendedResponse retrEntry) {
		// Either parks the confirmation for a storage check or writes its parts to files and
		// creates a folder-3 vnote, then queues an ack. It always ends by handing control back to
		// processNext, directly or through the step-13 event.
		DebugLog.assertCondition(retrEntry.messageId != null);

		int status = retrEntry.retrieveStatus;
		DebugLog.assertCondition(status == 0 || status == 128);

		MessageEntry entry = new MessageEntry();
		long[] entryTimeStamps = entry.getTimestamps();
		entryTimeStamps[1] = retrEntry.date;
		// When dateCreated is 0, the creation timestamp falls back to the delivery date.
		entryTimeStamps[0] = retrEntry.dateCreated != 0 ? (long) retrEntry.dateCreated
				: (long) retrEntry.date;
		entry.setFolderId(3);

		int messageKey;
		Map<String, String> values = new HashMap<String, String>();
		// The vnote type set below is 0 for text and unknown messages, 8 for avatar, 64 for avatar
		// video and 256 for voice SMS. sendOldestOutgoing reads these back through getVnoteType:
		// 256 becomes 524293 and 64 becomes 524295.
		switch (retrEntry.msgType) {
		case 524289:
			values.put("MESSAGE_TYPE", "Text");
			VvmAnalytics.logEventWithParams(
					"INCOMING_MESSAGE_RECEIVED", values);
			messageKey = 0;
			break;
		case 524291:
			messageKey = 8;
			values.put("MESSAGE_TYPE", "Avatar");
			VvmAnalytics.logEventWithParams(
					"INCOMING_MESSAGE_RECEIVED", values);
			break;
		case 524295:
			messageKey = 64;
			values.put("MESSAGE_TYPE", "AvatarVideo");
			VvmAnalytics.logEventWithParams(
					"INCOMING_MESSAGE_RECEIVED", values);
			break;
		case 524293:
			messageKey = 256;
			values.put("MESSAGE_TYPE", "Vsms");
			VvmAnalytics.logEventWithParams(
					"INCOMING_MESSAGE_RECEIVED", values);
			break;
		// For other types the label is chosen only for analytics, from the first part's content
		// type.
		default:
			if(null != retrEntry.parts && retrEntry.parts.length > 0){
				if(BaseVnoteHelper.isVoice(MimeTypes.toLegacyType(retrEntry.parts[0].contentType))){
					values.put("MESSAGE_TYPE", "Voice");
				}else if(BaseVnoteHelper.isTranscription(MimeTypes.toLegacyType(retrEntry.parts[0].contentType))){
					values.put("MESSAGE_TYPE", "Transcription");
				} else {
					values.put("MESSAGE_TYPE", "Unknown_" + retrEntry.parts[0].contentType);
				}
			} else {
				values.put("MESSAGE_TYPE", "Unknown");
			}
			VvmAnalytics.logEventWithParams(
					"INCOMING_MESSAGE_RECEIVED", values);
			messageKey = 0;
			break;
		}

		// flags are set for all message types
		entry.setStatusFlags(retrEntry.flags);

		entry.setVnoteType(messageKey);

		String srcName = retrEntry.fromName;
		if (StringUtil.isNotEmpty(srcName))
			entry.setSenderName(srcName);

		String senderAddress = retrEntry.from;
		if (senderAddress != null) {
			// An '@' after the first character makes the sender an email address; no '@', or one
			// at index 0, makes it an MDN.
			if (senderAddress.indexOf('@') > 0) {
				entry.setSenderEmail(retrEntry.from);
			} else {
				entry.setSenderMdn(retrEntry.from);
			}
		}

		String addressStr = retrEntry.to;
		if (addressStr != null) {
			entry.setRecipients(addressStr);

			if (VnoteManager.vvmMultilineEnabled) {
				int endMDNIndex;
				// only the first recipient is used as the line address
				String recipientAddress;
				// Only the text before the first comma counts as the line address, so "A,B" uses
				// "A".
				if ((endMDNIndex = retrEntry.to.indexOf(',')) == -1) {
					recipientAddress = retrEntry.to;
				} else {
					recipientAddress = retrEntry.to.substring(0,
							endMDNIndex);
				}

				Vector<RecipientInfo> lines = VoicemailService.getInstance()
						.getLines();
				boolean lineFound = false;
				if (null != lines) {
					for (int i = 0, n = lines.size(); i < n; i++) {
						RecipientInfo info = lines.get(i);
						// Matching is exact and case-sensitive. A first recipient that matches no
						// configured line address is added as a new voicemail line.
						if (info.getAddress().equals(recipientAddress)) {
							lineFound = true;
							break;
						}
					}
				}

				// If line is not configured yet then add it
				if (!lineFound) {
					VoicemailService.getInstance().addVoicemailLine(
							recipientAddress);
				}
			}// end Multiline check
		}

		// A display name is derived only when the message carried no fromName, and it is applied
		// only when it is non-empty.
		if (TextUtils.isEmpty(entry.getSenderName())) {
			String senderDisplayName = VnoteManager.getSenderDisplayName(
					entry.getSenderName(), entry.getSenderMdn(),
					entry.getSenderEmail());
			if (senderDisplayName != null && !senderDisplayName.isEmpty()) {
				entry.setSenderName(senderDisplayName);
			}
		}

		// The summary falls back to retrieveText when there is no subject; if both are null, no
		// summary is set.
		String subject = retrEntry.subject;
		if (subject != null) {
			entry.setSummary(subject);
		} else {
			String altSubject = retrEntry.retrieveText;
			if (altSubject != null)
				entry.setSummary(altSubject);
		}

		PairInfo[] pairInfo = retrEntry.history;
		if (pairInfo != null) {
			// Only the first history pair supplies the previous sender.
			entry.setPreviousSender(pairInfo[0].address);
		}

		entry.setGuid(retrEntry.messageId);
		// The GUID stored here is the message key that the overflow checks compare against the
		// other two keys.
		storeMessageKey(entry.getGuid());

		String replyToStr = retrEntry.inReplyTo;
		if (replyToStr != null) {
			entry.setInReplyToGuid(replyToStr);
		}

		// The stored subject is msgInfo.subject, the same value processNext passes to
		// sendGetRequest.
		entry.setSubject(msgInfo.subject);

		String s = retrEntry.vttId;
		boolean isVttMessage = false;
		// A vttId marks a VTT message, which never waits for storage.
		if (s != null) {
			entry.setVttGuid(s);
			entry.setGuid(retrEntry.messageId);
			isVttMessage = true;
		}

		boolean isVttNotification = false;
		// VTT notifications are recognized by a fixed email prefix or MDN, and only while
		// vttService exists.
		if (vttService != null
				&& (((entry.getSenderEmail() != null) && entry
						.getSenderEmail().regionMatches(true, 0,
								"vtt_notifications@", 0, 18)) || ((entry
						.getSenderMdn() != null) && entry.getSenderMdn()
						.regionMatches(true, 0, "+15555550114", 0, 12)))) {
			isVttNotification = true;
		}

		// VTT traffic, or folders under the message limit, skips the storage wait and is stored
		// directly.
		if (!isVttMessage && !isVttNotification
				&& VoicemailService.getInstance().isVnoteEnabled()) {

			// Only the first arrival is copied. On replay processNext passes pendingNotification
			// itself, so the references match and no second copy is made.
			if (pendingNotification != retrEntry) {
				pendingNotification = retryTimer.copyPdu(retrEntry);
			}

			pendingPduId = pduId;

			// Parked part files are renamed to fixed overflow names so they survive the wait.
			// processNext rewrites the parked parts' names to match, and on replay the names are
			// already equal, so no rename happens.
			if (("VN-OVERFLOW".compareToIgnoreCase(
					retrEntry.parts[0].fileName) != 0)
					&& 0 != CM_File.getInstance().rename(retrEntry.parts[0].fileName,
							"VN-OVERFLOW")) {

				DebugLog.assertWithMessage(false,
						"CM+VNM unable to rename to overflow");
				DebugLog.logError(kDebugSlot,
						"CM+VNM unable to rename to overflow");
			}

			// A second part gets its own overflow name; confirmations with more than two parts
			// have no overflow name for the extra parts.
			if (retrEntry.parts.length > 1
					&& "VN-OVERFLOW2".compareToIgnoreCase(
							retrEntry.parts[1].fileName) != 0
					&& 0 != CM_File.getInstance().rename(retrEntry.parts[1].fileName,
							"VN-OVERFLOW2")) {

				DebugLog.assertWithMessage(false,
						"CM+VNM unable to rename to overflow2");
				DebugLog.logError(kDebugSlot,
						"CM+VNM unable to rename to overflow2");
			}

			// Step 13 posts the size in msgInfo.timestamp as param2, which onEvent passes to
			// handleStorageLimit.
			sendState.advance(13);
			dispatcher.postEvent(2949123, this,
					msgInfo.timestamp, 0);
			return;
		}

		// Every status except 255 removes the matching notification entries from the store.
		if (retrEntry.retrieveStatus != 255) {
			msgInfo.deleteMatching();
		}

		DebugLog.assertCondition(retrEntry.partCount == 1
				|| retrEntry.partCount == 2);
		DebugLog.assertCondition(retrEntry.parts != null);
		DebugLog.assertCondition(retrEntry.parts[0].contentType != 0);
		DebugLog.assertCondition(retrEntry.parts[0].size != 0);
		DebugLog.assertCondition(retrEntry.parts[0].fileName != null);
		IntHolder returnVal = new IntHolder();
		String fileName;

		if (retrEntry.partCount != 0 && retrEntry.parts != null) {

			// EVRC parts are converted to QCP before storing. The converted name, type and size
			// are used only if a name comes back with a non-zero size; otherwise the original part
			// is kept.
			if (retrEntry.parts[0].contentType == 131073
					|| retrEntry.parts[0].contentType == 131074) {

				CounterHolder counterHolderSize = new CounterHolder(
						retrEntry.parts[0].size);
				CounterHolder counterHolderMime = new CounterHolder(
						retrEntry.parts[0].contentType);

				String newFileName = QcpConverter.convertEvrcToQcp(
						retrEntry.parts[0].fileName, counterHolderMime,
						counterHolderSize);
				if (newFileName != null && counterHolderSize.count != 0) {
					retrEntry.parts[0].contentType = counterHolderMime.count;
					retrEntry.parts[0].size = counterHolderSize.count;
					retrEntry.parts[0].fileName = newFileName;
				}
			}

			entry.setFileType(MimeTypes.toLegacyType(retrEntry.parts[0].contentType));
			entry.setFileSize(retrEntry.parts[0].size);

			// An SD-card inbox names files from the entry, while internal storage takes the next
			// internal name. If naming fails, the message is dropped: an ack with status 129 is
			// queued, the notification and parked copy are released, and processing continues.
			try {
				if (AutoExportDialog.isInboxOnSdcard()) {
					fileName = VnoteHelper.buildFileNameFromEntry(entry,
							entry.getFileType());
				} else {
					fileName = VoicemailService.getInstance()
							.getNextInternalFileName(entry.getFileType(), returnVal);
				}
			} catch (ChainedException e) {
				e.printStackTrace();
				retrieveAck.storeAck(msgInfo.msgId, 129, msgInfo.recipient);
				msgInfo.deleteActive();
				releasePendingNotification();
				processNext();
				return;
			}

			entry.setFileName(fileName);

			if (retrEntry.parts.length == 1) {
				int firstMimeType = retrEntry.parts[0].contentType;
			}

			// Each part is renamed to its own target file and recorded as an attachment with the
			// duration measured from that file. The next target name is produced only when another
			// part follows.
			int i = 0;
			ArrayList<VnoteRecord.Attachment> attachments = new ArrayList<VnoteRecord.Attachment>();
			CM_File files = CM_File.getInstance();
			while (i < retrEntry.parts.length) {
				int renameResult = files.rename(retrEntry.parts[i].fileName,
						fileName);

				if (0 != renameResult) {
					DebugLog.logError(kDebugSlot,
							"CM+VNM unable to rename "
									+ retrEntry.parts[i].fileName + " to "
									+ fileName);
				}

				long type = MimeTypes.toLegacyType(retrEntry.parts[i].contentType);
				long duration = VnoteHelper.getMediaDuration(fileName, type);
				int length = retrEntry.parts[i].size;

				attachments.add(new VnoteRecord().new Attachment(duration,
						type, length, fileName));

				// The pre-increment both advances the index and tests whether a later part exists;
				// the else branch ends the loop after the last part.
				if (++i < retrEntry.parts.length) {
					try {
						if (AutoExportDialog.isInboxOnSdcard()) {
							fileName = VnoteHelper.buildFileNameFromEntry(
									entry, MimeTypes.toLegacyType(retrEntry.parts[i].contentType));
						} else {
							fileName = VoicemailService.getInstance()
									.getNextInternalFileName(
											MimeTypes.toLegacyType(retrEntry.parts[i].contentType),
											returnVal);
						}
					} catch (ChainedException e) {
						e.printStackTrace();
						retrieveAck.storeAck(msgInfo.msgId, 129,
								msgInfo.recipient);
						msgInfo.deleteActive();
						releasePendingNotification();
						processNext();
						return;
					}

				} else {
					break;
				}
			}

			// The entry's duration is measured from the first part's file, because
			// entry.getFileName still holds that first name.
			entry.setDuration(VnoteHelper.getMediaDuration(entry.getFileName(),
					entry.getFileType()));

			entry.setAttachments(attachments);

		} else {
			DebugLog.logError(kDebugSlot, "CM+VNM no msg info");
		}

		// The ack is queued before routing, so whichever path ends in processNext sends it next,
		// once pendingNotification has been cleared.
		retrieveAck.storeAck(msgInfo.msgId, 129, msgInfo.recipient);

		// VTT notifications go to the VTT service and are never stored as vnotes. One fixed sender
		// MDN is rewritten into a trial-expiry sender with an empty MDN.
		if (vttService != null) {
			if (isVttNotification) {
				DebugLog.logDebug(kDebugSlot,
						"Bridging async VTT notification from: "
								+ entry.getSenderEmail() + " to VTT service");
				forwardToVttService(entry);
				msgInfo.deleteActive();
				releasePendingNotification();
				processNext();
				return;
			} else if (entry.getSenderMdn() != null) {
				if (entry.getSenderMdn().regionMatches(true, 0,
						"+15555550112", 0, 12)) {
					// Two days till expiry
					entry.setSenderEmail("vtt_expiry_notice@notices.example");
					entry.setSenderName("Trial expires in 2 days");
					entry.setSenderMdn("");
				}
			}
		} else {
			// Without a VTT service, multiline notifications from a fixed email prefix or MDN are
			// parsed as server parameter files and not stored.
			if (VnoteManager.vvmMultilineEnabled
					&& ((entry.getSenderEmail() != null
							&& entry.getSenderEmail().regionMatches(true,
									0, "vvm_multiline_notifications@", 0, 28)) || ((entry
							.getSenderMdn() != null) && entry
							.getSenderMdn().regionMatches(true, 0,
									"+15555550115", 0, 12)))) {

				DebugLog.logDebug(kDebugSlot,
						"Bridging async VVM Multiline notification from: "
								+ entry.getSenderEmail()
								+ " to VVM Multiline service");
				forwardToVvmMultiline(entry);
				msgInfo.deleteActive();
				releasePendingNotification();
				processNext();
				return;
			}
		}

		// Only the first part's file is deleted when createVnote fails; a backup is scheduled
		// either way.
		VoicemailService.getInstance().createVnote(
				entry.getFolderId(), entry, returnVal);

		// Schedule a backup after the record is inserted.
		DebugLog.logDebug(6, "Scheduling Backup from OnGotMRetrieveConf");
		VnoteManager.getInstance().scheduleBackup();
		if (returnVal.value != 0) {
			// If we could not add to the inbox, remove the file
			CM_File.getInstance().delete(entry.getFileName());
		}

		// The order matters: processNext must see pendingNotification as null, or it would replay
		// this same confirmation.
		msgInfo.deleteActive();
		releasePendingNotification();
		processNext();
	}

	/**
	 * Release the overflow notification
	 */
	protected void releaseOverflow() {
		// Clears the raised overflow when the alternate key is above the message key and at least
		// the upper bound. Example: alternate "120", message "99", bound "120" gives 1 > 0 and 0
		// >= 0, so event 112 is sent with 0.
		if (overflowNotified) {
			String abortKey = readAlternateKey();
			String threshold = readUpperBound();
			String msgKey = readMessageKey();

			if (compareByLengthThenValue(abortKey, msgKey) > 0
					&& compareByLengthThenValue(abortKey, threshold) >= 0) {
				VoicemailService.getInstance().sendUiEventFlagged(112, 0L,
						0L, true);
				overflowNotified = false;
			}
		}
	}

	/**
	 * Acquire Overflow. Activate pending notifications
	 */
	protected void acquireOverflow() {
		// Raises overflow only while a notification is active and the upper bound is above both
		// other keys. Example: bound "1000", message "999", alternate "500" sends event 112 with
		// 1.
		if (!overflowNotified) {
			String abortKey = readAlternateKey();
			String threshold = readUpperBound();
			String msgKey = readMessageKey();

			if (msgInfo.hasActive() && compareByLengthThenValue(threshold, msgKey) > 0
					&& compareByLengthThenValue(threshold, abortKey) > 0) {
				VoicemailService.getInstance().sendUiEventFlagged(112, 1L,
						0L, true);
				overflowNotified = true;
			}
		}
	}

	/**
	 * Monitor network connectivity. Process Send and retrieval for any
	 * potential missed or waiting actions
	 */
	protected void retryOnNetworkConnectivity() {
		// Trackers still in step 0 are kicked first. Then, only when sendTask's error code is 30,
		// whichever side is waiting on a timer drops that timer and runs at once.
		if (started) {
			if (retrieveState.getStep() == 0)
				sendOldestOutgoing();
			if (sendState.getStep() == 0)
				processNext();

			if (sendTask.getErrorCode() == 30) {
				if (retrieveState.getStep() == 3) {
					DebugLog.logDebug(kDebugSlot,
							"CM+VNM net-connectivity retry send");

					// Remove any outstanding timers.
					dispatcher.removeTimers(2949121, this);

					sendOldestOutgoing();
				}

				if (sendState.getStep() == 3
						|| sendState.getStep() == 6) {
					DebugLog.logDebug(kDebugSlot,
							"CM+VNM net-connectivity retry recv");

					// Remove any outstanding timers.
					dispatcher.removeTimers(2949122, this);

					processNext();
				}
			}
		}
	}

	/**
	 * Monitor network unblock. Process Send and retrieval for any potential
	 * missed or waiting actions
	 * 
	 * @param reason
	 *            Network unblock identifier
	 * @param networkType
	 *            Network unblock identifier
	 */
	protected void retryOnNetworkUnblock(int reason, int networkType) {
		// Unlike the connectivity path, each waiting side is retried only if
		// NetworkMonitor.shouldRetry accepts that side's own task error code for this unblock
		// reason and network type.
		if (started) {
			if (retrieveState.getStep() == 0)
				sendOldestOutgoing();
			if (sendState.getStep() == 0)
				processNext();

			if (retrieveState.getStep() == 3
					&& NetworkMonitor.getInstance().shouldRetry(
							ResponseTypes.codeValues[getClientId()], sendTask.getErrorCode(),
							reason, networkType)) {
				DebugLog.logDebug(kDebugSlot, "CM+VNM net-unblk retry send");

				// Remove any outstanding timers.
				dispatcher.removeTimers(2949121, this);

				sendOldestOutgoing();
			}

			if ((sendState.getStep() == 3 || sendState
					.getStep() == 6)
					&& NetworkMonitor.getInstance().shouldRetry(
							ResponseTypes.codeValues[getClientId()],
							retrieveTask.getErrorCode(), reason, networkType)) {
				DebugLog.logDebug(kDebugSlot, "CM+VNM net-unblk retry recv");

				// Remove any outstanding timers.
				dispatcher.removeTimers(2949122, this);

				processNext();
			}
		}
	}

	/**
	 * Reroute AsyncNotification to VttService. Handles VTT Messages
	 * asynchronously
	 * 
	 * @param entry
	 *            A vnote message entry
	 */
	protected void forwardToVttService(MessageEntry entry) {
		// Only attachments of file type 1 or 2 are handed to the service as XML, and each is
		// deleted after onXmlReceived. Attachments of other types are logged and left on disk.
		if (null == vttService) {
			DebugLog.logError(kDebugSlot,
					"Processing VTT Async Notification m_pVttService is null");
		} else {
			DebugLog.assertCondition(entry.getAttachments() != null);

			List<VnoteRecord.Attachment> entryFiles = entry.getAttachments();

			if (null != entryFiles) {
				for (VnoteRecord.Attachment pFileSpec : entryFiles) {
					if (pFileSpec.getFileType() != 2L
							&& pFileSpec.getFileType() != 1L) {
						DebugLog.logError(kDebugSlot,
								"Processing VTT Async Notification file type is not text or xml. File type: "
										+ pFileSpec.getFileType());
						continue;
					}
					String pFileName = pFileSpec.getFileName();

					DebugLog.logDebug(kDebugSlot,
							"Processing VTT Async Notification msg, xml file name ="
									+ pFileName);
					vttService.onXmlReceived(pFileName, 0);
					CM_File.getInstance().delete(pFileName);
				}
			} else {
				DebugLog.logError(kDebugSlot,
						"Processing VTT Async Notification entryFiles is null");
			}
		}
	}

	/**
	 * Hands a VVM Multiline notification to the voicemail service.
	 */
	protected boolean forwardToVvmMultiline(MessageEntry entry) {
		// Only the entry's main file is considered. It returns true after parsing and deleting a
		// type 1 or 2 file, and false otherwise, leaving the file in place.
		DebugLog.assertCondition(entry.getFileName() != null);

		if (entry.getFileType() != 2L
				&& entry.getFileType() != 1L) {
			DebugLog.logError(kDebugSlot,
					"VVM Multiline file type is not text/xml. File type: "
							+ entry.getFileType());
		}

		if (entry.getFileType() == 2L
				|| entry.getFileType() == 1L) {
			String pFileName = entry.getFileName();
			DebugLog.logDebug(kDebugSlot,
					"Processing VVM Multiline Async Notification msg, xml file name ="
							+ pFileName);
			VoicemailService.getInstance().parseServerParamFile(pFileName);
			CM_File.getInstance().delete(pFileName);
			return true;
		} else {
			DebugLog.logDebug(kDebugSlot,
					"*** VVM Multiline Async Notification msg not processed.");
		}
		return false;
	}

	/**
	 * Move timer to next action. Start Processing MMS.
	 */
	protected void processNext() {
		// Leaving a wait step cancels its timer. A 400, 403 or 404 from the retrieve task also
		// removes setting 12812.
		if (sendState.getStep() == 3
				|| sendState.getStep() == 6) {
			dispatcher.removeTimers(2949122, this);

			// The error codes are read before the step changes, so they still belong to the
			// attempt that just waited.
			int status = retrieveTask.getErrorCode();
			if ((status == 400)
					|| (status == 403)
					|| (status == 404))
			{
				settings.removeInt(12812, 0, true);
			}
		}

		// Priority order: a parked confirmation first, then a queued ack, then the active
		// notification; with none of these, the pipeline goes idle.
		if (pendingNotification != null) {
			ExtendedResponse notification = pendingNotification;

			// The parked parts' files were renamed to these overflow names in handleRetrieveConf,
			// so the replay reads them from there.
			notification.parts[0].fileName = "VN-OVERFLOW";
			if (notification.parts.length > 1) {
				notification.parts[1].fileName = "VN-OVERFLOW2";
			}

			handleRetrieveConf(pendingPduId, notification);
			return;
		}

		// First check to see if there's a pending MmUdiNotifyRespInd to
		// send
		if (retrieveAck.hasAck()) {
			sendState.advance(5);
			sendNotifyResponse();
			return;
		}

		// Going idle always withdraws the overflow event, whether or not it was raised.
		if (!msgInfo.hasActive()) {
			sendState.advance(1);
			// release overflow
			VoicemailService.getInstance().sendUiEventFlagged(112, 0L, 0L,
					true);
			overflowNotified = false;
		} else {
			IntHolder rc = new IntHolder();

			// Example: a size of 12,000,000 bytes exceeds 10,485,760, so the message is refused
			// with an ack of status 255, the notification is deleted, and an immediate 2949122
			// event lets processNext send that ack.
			if (msgInfo.timestamp > MAX_MESSAGE_BYTES) {
				DebugLog.logError(kDebugSlot, "CM+VNM n-ind msg size "
						+ msgInfo.timestamp);
				sendState.advance(12);
				retrieveAck.storeAck(msgInfo.msgId, 255, msgInfo.recipient);
				retrieveTask.reset();
				msgInfo.deleteActive();
				dispatcher.postEvent(2949122, this, 0, 0);
			}

			else if (msgInfo.timestamp > VoicemailService.getInstance()
					.getFreeSpaceAfterCushion(true, rc)) {
				// A size above the free space after the cushion goes to handleStorageLimit through
				// the step-13 event, with the size as param2.
				sendState.advance(13);
				dispatcher.postEvent(2949123, this,
						msgInfo.timestamp, 0);
			} else {
				// Step 2 means a get request is in flight; its confirmation comes back through
				// notifyClient as message type 3.
				sendState.advance(2);

				TimedEvent.post(new VnoteLogFactory.RetrieveNameLog(msgInfo.subject));
				int bResult = retryTimer.sendGetRequest(msgInfo.subject,
						msgInfo.recipient, getClientId());

				DebugLog.assertWithMessage(bResult == 0,
						"kMmsSuccess == Send_GetRequest");
			}

		}
	}

	/**
	 * Retry any pending network connections
	 * 
	 * @param error
	 *            The attempt to be retried.
	 */
	protected void handleConnectionFailure(int error) {
		// Each side is handled on its own. A waiting side whose task calls the error retryable
		// runs at once; an in-flight side (send step 2, retrieval step 2 or 5) schedules a retry
		// through its task.
		TimedEvent.post(new VnoteLogFactory.RetryErrorLog(error));

		if (retrieveState.getStep() == 3
				&& sendTask.isRetryableError(error)) {
			// Remove any outstanding timers.
			dispatcher.removeTimers(2949121, this);

			sendOldestOutgoing();
		} else if (retrieveState.getStep() == 2)
			sendTask.scheduleRetry(error, 2);

		if ((sendState.getStep() == 3 || sendState.getStep() == 6)
				&& retrieveTask.isRetryableError(error)) {
			// Remove any outstanding timers.
			dispatcher.removeTimers(2949122, this);

			processNext();
		} else if (sendState.getStep() == 2
				|| sendState.getStep() == 5)
			retrieveTask.scheduleRetry(error, 2);

	}

	/**
	 * Retries a pending retrieval
	 */
	public void retryRetrieve(boolean onlyNonOp) {
		TimedEvent.post(new VnoteLogFactory.RetryRetrieveLog(onlyNonOp, sendState.getStep(),
				retrieveTask.getErrorCode()));
		if (sendState.getStep() != 2
				&& sendState.getStep() != 3
				&& sendState.getStep() != 5) {
			sendState.getStep();
		}

		// Only the two timed wait steps can be cut short. The retrieval log is marked after
		// processNext, and sendNotifyResponse attaches it to the next ack when receiveLogEnabled
		// is set.
		if (sendState.getStep() != 3
				&& sendState.getStep() != 6) {
			DebugLog.logWarn(kDebugSlot,
					"CM+VNM not retreiving in RetryRetrieve due to state %d",
					sendState.getStep());
			return;
		}

		// Remove any outstanding timers.
		dispatcher.removeTimers(2949122, this);

		processNext();

		if (receiveLogEnabled && onlyNonOp) {
			retrieveTask.markLog();
		}

	}

	public void onRetrieveStatus(int count) {

	}

	/**
	 * Resumes a pending send
	 */
	public void resumeSending() {
		// Acts only while sending waits in step 3. Setting unusedFlag makes the next failed send
		// raise UI event 104 even when the tracker would not allow a retry.
		TimedEvent.post(new VnoteLogFactory.RetrySendLog(true, retrieveState.getStep(),
				sendTask.getErrorCode()));

		if (retrieveState.getStep() != 2) {
			retrieveState.getStep();
		}
		if (retrieveState.getStep() == 3) {
			// Remove any outstanding timers.
			dispatcher.removeTimers(2949121, this);

			unusedFlag = true;
			sendOldestOutgoing();
		}

	}

	/**
	 * Method for handling retrieval errors
	 * 
	 * @param errCode
	 * @param seconds
	 */
	protected void handleRetrieveError(int errCode, int seconds) {
		// Called for completion state 4. A negative code raises UI event 109 and continues, and 0
		// continues. A positive code is the number of seconds to wait in step 6; for example, 30
		// re-runs processNext after 30 seconds.
		if (sendState.getStep() == 6) {
			dispatcher.removeTimers(2949122, this);
		}

		if (errCode < 0) {
			VoicemailService.getInstance()
					.sendUiEvent(109, retrieveTask.getErrorCode(), 0L);

			processNext();
			return;
		} else if (errCode == 0) {
			processNext();
			return;
		}

		else {
			sendState.advance(6);
		}

		// Post an event to run again, after the requested time.
		dispatcher.postTimerSeconds(2949122, errCode, this, 0, 0);

		// The overflow raise also needs a non-zero seconds value, and either the message key at or
		// above the alternate key or the upper bound above it.
		if (!overflowNotified
				&& (seconds != 0)
				&& (compareByLengthThenValue(readMessageKey(), readAlternateKey()) >= 0 || compareByLengthThenValue(
						readUpperBound(), readAlternateKey()) > 0)) {
			// Notify our users that overflow is happening
			VoicemailService.getInstance().sendUiEventFlagged(112, 1L, 0L,
					true);
			overflowNotified = true;
		}

	}

	/**
	 * Method for handling a retrieval failure
	 * 
	 * @param error
	 * @param seconds
	 */
	protected void handleRetrieveFailure(int error, int seconds) {
		// Same handling as handleRetrieveError, except that positive codes wait in step 3 and only
		// a step-3 timer is cancelled first.
		if (sendState.getStep() == 3) {
			dispatcher.removeTimers(2949122, this);
		}

		if (error < 0) {
			VoicemailService.getInstance()
					.sendUiEvent(109, retrieveTask.getErrorCode(), 0L);

			processNext();
			return;
		} else if (error == 0) {
			processNext();
			return;
		}

		else {
			sendState.advance(3);
		}

		// Post an event to run again, after the requested time.
		dispatcher.postTimerSeconds(2949122, error, this, 0, 0);

		if (!overflowNotified
				&& (seconds != 0)
				&& (compareByLengthThenValue(readMessageKey(), readAlternateKey()) >= 0 || compareByLengthThenValue(
						readUpperBound(), readAlternateKey()) > 0)) {
			// Notify our users that overflow is happening
			VoicemailService.getInstance().sendUiEventFlagged(112, 1L, 0L,
					true);
			overflowNotified = true;
		}

	}

	/**
	 * Method to handle the send completion
	 * 
	 * @param errCode
	 * @param flags
	 */
	protected void handleSendCompletion(int errCode, int flags) {
		// A negative code deletes the outbox head with flags as the error code shown in UI event
		// 107, and 0 moves on. A positive code is the seconds before sending is retried.
		if (retrieveState.getStep() == 3) {
			dispatcher.removeTimers(2949121, this);
		}

		if (errCode < 0) {
			deleteOutboxEntry(flags);
			sendOldestOutgoing();
			return;
		} else if (errCode == 0) {
			sendOldestOutgoing();
			return;
		}

		// Set our send state to wait on this time.
		retrieveState.advance(3);

		// Post an event to send again, after the requested time.
		dispatcher.postTimerSeconds(2949121, errCode, this, 0, 0);

		// Has this send operation been retried before?
		if (unusedFlag || sendTask.getTracker().canRetry()) {
			// When a retry is allowed and flags are set, UI event 104 is raised and the age check
			// below is skipped.
			unusedFlag = false;
			if (flags != 0) {
				// Notify our users that send errors are happening
				VoicemailService.getInstance().sendUiEvent(104, flags, 0L);
				return;
			}
		}
		// sendReqId holds the head record's out timestamp, so this is its age in seconds. For
		// example, 100,000 minus 10,000 gives 90,000, which is at least the default limit of
		// 86,400 from setting 12809; ages above 1,073,741,824 are ignored.
		long ageSecs = (clock.getCurrentTimeSeconds() - sendReqId);
		if (ageSecs >= settings.getInt(12809, 0, 86400)
				&& ageSecs <= 1073741824L) {
			IntHolder rc = new IntHolder();
			IntHolder recordId = new IntHolder();

			if (VoicemailService.getInstance()
					.countVnotesInDir(1, rc) > 0
					&& rc.value == 0) {
				recordId.value = VoicemailService.getInstance()
						.getFirstVnoteIdInDir(1, rc);
				if (rc.value == 0) {
					// Get the vNote store...
					VnoteRecord vnItem = VoicemailService.getInstance()
							.getVnoteStore(recordId.value, 1, rc);

					// Bit 0x10000 marks a record that has already been reported, so UI event 105
					// is raised at most once per record.
					if ((vnItem.getStatusFlags() & 0x10000L) == 0L) {
						vnItem.addStatus(65536L, rc);

						VoicemailService.getInstance().sendUiEvent(105,
								sendTask.getErrorCode(), ageSecs);
					}
				}

			}
		}

	}

	/**
	 * Method for selecting and sending oldest outgoing message
	 */
	protected void sendOldestOutgoing() {
		// Leaving the send wait cancels its timer. A 400, 403 or 404 from the send task also
		// removes setting 12812.
		if (retrieveState.getStep() == 3) {
			dispatcher.removeTimers(2949121, this);

			int status = sendTask.getErrorCode();
			if (status == 400
					|| status == 403
					|| status == 404)
			{
				settings.removeInt(12812, 0, true);
			}
		}

		// Grab the oldest entry in the outbox.
		IntHolder rc = new IntHolder();
		IntHolder vnoteId = new IntHolder();
		VoicemailService service = VoicemailService.getInstance();

		// An empty outbox, or a failed count, makes sending idle in step 1; onSendRequested leaves
		// that step only through a new request.
		if (service.countVnotesInDir(1, rc) == 0 || rc.value != 0) {
			// if outdir doesnt exist or is empty
			retrieveState.advance(1);

		} else {
			// handle actual send
			vnoteId.value = service.getFirstVnoteIdInDir(1, rc);

			if (rc.value != 0) {
				DebugLog.logError(kDebugSlot, " err ret oldest v fr obox");
			} else {
				VnoteRecord vnItem = new VnoteRecord();
				vnItem.queryVnote(vnoteId.value, rc);

				if (rc.value == 0) {
					// Log a possible problem...
					if (vnItem.getTimestamps()[0] == 0) {
						DebugLog.logError(kDebugSlot,
								" TIMESTAMP_OUT is not set");
					}

					// The out timestamp doubles as the send request id and, formatted by
					// NumberConverter, as the transaction id.
					sendReqId = (int) vnItem.getTimestamps()[0];

					// A record marked by prepareOutboxSend is not sent. Step 9 records it as
					// stopped until discardOutboxItem clears the mark and restarts sending.
					if (sendReqId == sendTimestamp) {
						retrieveState.advance(9);
						stoppedSendReqId = sendReqId;
						return;
					}

					retrieveState.advance(2);

					// Send it out.
					TimedEvent.post(
							new VnoteLogFactory.SendDetailLog(vnoteId.value, sendReqId,
									vnItem.getUri()));

					// What kind of message do we have here?
					String msgKey = NumberConverter.formatInt(sendReqId, true,
							0, true);
					int bResult;
					// A non-empty URI sends a forward request that points at stored content; an
					// empty URI builds a full send request with every attachment.
					if (!vnItem.getUri().equals("")) {

						DebugLog.assertCondition(vnItem
								.getTimestamps()[1] != 0);
						DebugLog.assertCondition(vnItem.getPreviousSender() != null);

						ProfileInfo pInfo = new ProfileInfo();

						// Fill out the structure.
						pInfo.transactionId = msgKey;
						pInfo.date = (int) vnItem.getTimestamps()[0];
						// Only the two status bits in 0x2100 are carried into the request flags.
						pInfo.flags = (int) (vnItem.getStatusFlags() & 0x2100);
						pInfo.from = settings.getString(0, 0);
						pInfo.fromName = vnItem.getSenderName();

						// Recipients are MDNs followed by emails, joined by a comma only when both
						// lists are present.
						StringBuilder rcpts = new StringBuilder();
						boolean hasRcpt = false;

						// Add mdns to the string.
						if (vnItem.getRecipientMdns() != null
								&& vnItem.getRecipientMdns().length() != 0) {
							rcpts.append(vnItem.getRecipientMdns());
							hasRcpt = true;
						}

						// Add emails to the string.
						if (vnItem.getRecipientEmails() != null
								&& vnItem.getRecipientEmails().length() != 0) {
							if (hasRcpt)
								rcpts.append(',');
							rcpts.append(vnItem.getRecipientEmails());
						}
						pInfo.to = rcpts.toString();
						pInfo.contentLocation = vnItem.getUri();

						// Any attachment of file type 23 makes the request the avatar type;
						// otherwise vnote type 256 makes it the voice SMS type.
						for (VnoteRecord.Attachment attachment : vnItem.getAttachments()) {
							if (attachment.getFileType() == 23L) {
								pInfo.msgType = 524291;
								break;
							}
						}

						if (pInfo.msgType != 524291) {
							if (vnItem.getVnoteType() == 256) {
								pInfo.msgType = 524293;
							}
						}

						bResult = retryTimer.sendForwardRequest(pInfo,
								getClientId());

						DebugLog.assertWithMessage(bResult == 0,
								"kMmsSuccess == Send_MForwardReq");
						// Handle others.
					} else {

						// The full request carries the subject, in-reply-to GUID, previous sender
						// and each attachment.
						ConfigResponse cfgResponse = new ConfigResponse();

						cfgResponse.transactionId = msgKey;
						cfgResponse.date = (int) vnItem
								.getTimestamps()[0];
						cfgResponse.flags = (int) (vnItem.getStatusFlags() & 0x2100);
						cfgResponse.from = settings.getString(0, 0);
						cfgResponse.fromName = vnItem.getSenderName();

						StringBuilder rcpts = new StringBuilder();
						boolean hasRcpt = false;

						// Add mdns to the string.
						if (vnItem.getRecipientMdns() != null
								&& vnItem.getRecipientMdns().length() != 0) {
							rcpts.append(vnItem.getRecipientMdns());
							hasRcpt = true;
						}

						// Add emails to the string.
						if (vnItem.getRecipientEmails() != null
								&& vnItem.getRecipientEmails().length() != 0) {
							if (hasRcpt)
								rcpts.append(',');
							rcpts.append(vnItem.getRecipientEmails());
						}
						cfgResponse.to = rcpts.toString();
						// For one fixed recipient address, the transaction id is built from the
						// timestamp plus one.
						if (cfgResponse.to
								.equals("activate@carrier.example")) {
							cfgResponse.transactionId = NumberConverter.formatInt(
									(int) vnItem.getTimestamps()[0] + 1,
									true, 0, true);
						}
						cfgResponse.subject = vnItem.getSubject();
						cfgResponse.inReplyTo = !"".equals(vnItem.getInReplyToGuid()) ? vnItem
								.getInReplyToGuid() : null;

						// Add the in-reply-to if we've got it
						PairInfo pInfo = new PairInfo();
						// A non-empty previous sender becomes a single pair that carries the
						// second timestamp.
						if (vnItem.getPreviousSender() != null
								&& !vnItem.getPreviousSender().equals("")) {
							cfgResponse.pairCount = 1;
							cfgResponse.pairs = new PairInfo[1];

							pInfo.index = 1;

							pInfo.date = (int) vnItem.getTimestamps()[1];
							pInfo.address = vnItem.getPreviousSender();
							cfgResponse.pairs[0] = pInfo;
						}

						// Attach the entry(s)
						cfgResponse.partCount = vnItem.getAttachments().size();
						// The parts array is sized from the attachment count, and pos fills it in
						// attachment order.
						cfgResponse.parts = new RangeInfo[cfgResponse.partCount];

						int pos = 0;

						for (VnoteRecord.Attachment attachment : vnItem.getAttachments()) {
							RangeInfo rangeInfo = new RangeInfo();

							rangeInfo.contentType = MimeTypes
									.fromLegacyType((int) attachment.getFileType());
							rangeInfo.size = (int) attachment.getFileSize();
							rangeInfo.fileName = attachment.getFileName();

							// QCP parts are converted back to EVRC, the reverse of the retrieval
							// conversion. The converted values are used only if a name comes back
							// with a non-zero size.
							if (rangeInfo.contentType == 131084
									|| rangeInfo.contentType == 131085) {

								CounterHolder counterHolderSize = new CounterHolder(
										rangeInfo.size);
								CounterHolder counterHolderMime = new CounterHolder(
										rangeInfo.contentType);

								String newFileName = QcpConverter
										.convertQcpToEvrc(rangeInfo.fileName,
												counterHolderMime,
												counterHolderSize);
								if (newFileName != null
										&& counterHolderSize.count != 0) {
									rangeInfo.contentType = counterHolderMime.count;
									rangeInfo.size = counterHolderSize.count;
									rangeInfo.fileName = newFileName;
								}
							} else if (rangeInfo.contentType == 524291) {
								// Set cfgResponse message type to Avatar if one
								// of the attachements is Avatar
								cfgResponse.msgType = 524291;
							}

							// The type is re-evaluated for each part. An avatar part keeps its
							// type, type 256 gives voice SMS otherwise, and vnote type 64 always
							// wins as 524295.
							if (cfgResponse.msgType != 524291) {
								if (vnItem.getVnoteType() == 256) {
									cfgResponse.msgType = 524293;
								}
							}

							if (vnItem.getVnoteType() == 64) {
								cfgResponse.msgType = 524295;
							}

							cfgResponse.parts[pos++] = rangeInfo;
						}// end message entries

						bResult = retryTimer.sendMessageRequest(cfgResponse,
								getClientId());

						DebugLog.assertWithMessage(
								bResult == 0,
								String.format(
										"Send_MSendReq returned %d sending to %s",
										Integer.valueOf(bResult), cfgResponse.to));
					}

					// A non-zero result from either request is passed to sendTask.startSend as an
					// immediate failure.
					if (bResult != 0) {
						sendTask.startSend(bResult, 0, 0);
					}
				}
			}
		}
	}

	/**
	 * Method for starting the MMS Subsystem
	 */
	public void activate() {
		// Must follow startUp and run only once. Before the first network unblock nothing is
		// kicked here, and retryOnNetworkUnblock starts both sides later from step 0.
		DebugLog.assertCondition(!started);
		DebugLog.assertCondition(sendState.getStep() == 0);
		DebugLog.assertCondition(retrieveState.getStep() == 0);

		TimedEvent.post(new VnoteLogFactory.StartServiceLog());

		started = true;

		if (netUnblocked) {
			sendOldestOutgoing();
			processNext();
		}

	}

	/**
	 * Method for resetting the state of the MMS Subsystem
	 */
	@Override
	protected void resetState() {
		// The loops drain every queued ack and notification. An in-flight ack post (step 5) or get
		// (step 2) is stopped and moved to step 8 or 7, with a 2949122 event posted so processNext
		// resumes.
		super.resetState();

		// Discard any old ack
		while (retrieveAck.hasAck()) {
			// Only the first ack can be in flight; after the step changes to 8, later acks are
			// just dropped.
			if (sendState.getStep() == 5) {
				retryTimer.stopPost(retrieveAck.ackMessageId, getClientId());

				sendState.advance(8);
				dispatcher.postEvent(2949122, this, 0, 0);
			}

			DebugLog.logWarn(kDebugSlot, "CM+VNM del ack " + retrieveAck.ackStatus
					+ " " + retrieveAck.ackMessageId);

			retrieveAck.clearAck();
		}

		// As with acks, the step change to 7 means only the first active notification stops a get.
		while (msgInfo.hasActive()) {
			if (sendState.getStep() == 2) {
				retryTimer.stopGet(msgInfo.subject, getClientId());

				sendState.advance(7);
				dispatcher.postEvent(2949122, this, 0, 0);
			}

			DebugLog.logWarn(kDebugSlot, "CM+VNM del n " + msgInfo.timestamp + " "
					+ msgInfo.flags + " " + msgInfo.recipient + " "
					+ msgInfo.subject);
			msgInfo.deleteActive();
		}

		// Remove wait timer events.
		if (sendState.getStep() == 3
				|| sendState.getStep() == 6)
			dispatcher.removeTimers(2949122, this);

		// Steps 11 and 12 have a pending 2949122 event rather than a timer, and step 13 has a
		// pending 2949123 event, so the matching queue is cleared.
		if (sendState.getStep() == 11
				|| sendState.getStep() == 12)
			dispatcher.removeEvents(2949122, this);

		if (sendState.getStep() == 13)
			dispatcher.removeEvents(2949123, this);

		// Steps 7 and 8 keep their posted event and step 0 stays untouched; every other step
		// becomes idle.
		if (sendState.getStep() != 7
				&& sendState.getStep() != 8
				&& sendState.getStep() != 0) {
			sendState.advance(1);
		}

		// The three overflow keys are cleared, so later comparisons see them as removed values.
		settings.removeString(12802, 0, false);
		settings.removeString(12801, 0, false);
		settings.removeString(12800, 0, false);
	}

	/**
	 * Method for handling a request for sending
	 */
	public void onSendRequested() {
		// A new outbox item starts sending only when sending is idle; otherwise the running send
		// reaches it in turn.
		if (retrieveState.getStep() == 1) {
			sendOldestOutgoing();
		}

	}

	/**
	 * Method for deleting a specific outbox item
	 * 
	 * @param id
	 * @return
	 */
	public int discardOutboxItem(int id) {
		// Returns the store's error code if the record cannot be read, and 4 if the record is not
		// the one marked by prepareOutboxSend. Otherwise the mark is cleared, and if that record
		// had stopped sending (step 9), sending restarts.
		IntHolder rc = new IntHolder();
		VoicemailService.getInstance().getVnoteStore(id, 1, rc);
		int result = rc.value;
		if (result != 0)
			return result;

		MessageEntry entry = VoicemailService.getInstance().createVnoteEntry(
				id, 1, rc);

		if (entry.getTimestamps()[0] == 0) {
			DebugLog.logError(kDebugSlot, " TIMESTAMP_OUT is not set");
		}

		if (entry.getTimestamps()[0] != sendTimestamp) {
			return 4;
		}

		sendTimestamp = 0;

		if (entry.getTimestamps()[0] == stoppedSendReqId) {
			DebugLog.assertCondition(retrieveState.getStep() == 9);

			DebugLog.assertCondition(sendReqId == stoppedSendReqId);

			stoppedSendReqId = 0;

			sendOldestOutgoing();
		}

		return 0;
	}

	@Override
	protected int getClientId() {
		// Client id 0 selects this client's push codes in onEvent and its entry in
		// ResponseTypes.codeValues.
		return 0;
	}

	/**
	 * Method for preparing the oldest outgoing msg
	 * 
	 * @param index
	 * @param sendIt
	 * @return
	 */
	public int prepareOutboxSend(int index, boolean sendIt) {
		// Marks the record by its out timestamp so that sendOldestOutgoing will not start it. Only
		// when the record is the current send does anything else happen: an in-flight post is
		// stopped into step 9, and with sendIt the task is reset and step 10 posts an immediate
		// send event.
		IntHolder rc = new IntHolder(), recordId = new IntHolder();
		recordId.value = index;

		VoicemailService service = VoicemailService.getInstance();

		MessageEntry entry = service.createVnoteEntry(recordId.value, 1, rc);
		if (rc.value != 0)
			return 4;

		if (0 == entry.getTimestamps()[0]) {
			DebugLog.logError(kDebugSlot, " TIMESTAMP_OUT is not set");
		}

		sendTimestamp = (int) entry.getTimestamps()[0];

		if (sendReqId == sendTimestamp) {
			String key;

			if (retrieveState.getStep() == 2) {
				key = NumberConverter.formatInt(sendReqId, true, 0, true);
				rc.value = retryTimer.stopPost(key, getClientId());

				DebugLog.assertCondition(rc.value == 0);

				retrieveState.advance(9);
				stoppedSendReqId = sendReqId;
			}

			if (sendIt) {
				sendTask.reset();

				if (retrieveState.getStep() == 3) {
					dispatcher.removeTimers(2949121, this);
				}

				retrieveState.advance(10);
				dispatcher.postEvent(2949121, this, 0, 0);
			}

		}

		return 0;
	}

	@Override
	public void onEvent(int eventId, int param1, Object whom, int param2,
			int param3) {

		// Events 13 and 12 are broadcasts for connectivity and network unblock; param2 and param3
		// of an unblock are the reason and the network type.
		if (eventId == 13) {
			// Handle connection events here, globally.
			retryOnNetworkConnectivity();
		} else if (eventId == 12) {
			// Only an unblock with param3 equal to 1 sets netUnblocked, but every unblock runs the
			// retry logic.
			if (param3 == 1 && !netUnblocked) {
				netUnblocked = true;

				DebugLog.logDebug(kDebugSlot, "CM+VNM 1st net unblk");
			}

			// Handle network unblock events here, globally.
			retryOnNetworkUnblock(param2, param3);
		} else if (eventId == 53) {
			// Push events with param2 equal to 2 are matched on the low 16 bits of param3. Client
			// id plus 4928 is treated as a password push and becomes connection failure 401, and
			// client id plus 4896 resets all state.
			if (param2 == 2 && (param3 & 0xFFFF) == getClientId() + 4928) {
				DebugLog.logDebug(kDebugSlot, "CM+VNM get SMS push for password");
				handleConnectionFailure(401);
			} else if (param2 == 2 && (param3 & 0xFFFF) == getClientId() + 4896) {
				resetState();
			} else if (param2 == 2 && param3 == 1536) {
				// A push refresh queues an ack stamped with the current time only while nothing is
				// active or queued, setting 12865 equals 1 and the outbox is empty.
				IntHolder rc = new IntHolder();
				if (!msgInfo.hasActive()
						&& !retrieveAck.hasAck()
						&& settings.getInt(12865, 0, 0) == 1
						&& VoicemailService.getInstance().countVnotesInDir(1, rc) == 0) {

					DebugLog.logDebug(kDebugSlot, "CM+VNM force ack for push refresh");
					retrieveAck.storeAck((int) clock.getCurrentTimeSeconds(), 129, "0");
					processNext();
				}
			} else if (param2 == 2 && (param3 & 0xFFFF) == 12801) {
				releaseOverflow();
			} else if (param2 == 2 && (param3 & 0xFFFF) == 12802) {
				acquireOverflow();
			}
		}

		// The handler's own timers and events carry whom == this: 2949121 sends, 2949122
		// retrieves, 2949123 checks storage with the size, and 2949124 resends the ring slot given
		// in param2.
		if (whom == this) {
			switch (eventId) {
			case 2949121:
				sendOldestOutgoing();
				break;
			case 2949122:
				processNext();
				break;
			case 2949123:
				handleStorageLimit(param2);
				break;
			case 2949124:
				// The index is bounds-checked because it arrives as an event parameter.
				if (param2 >= 0 && param2 < recentMessages.length) {
					sendOffnetworkSms(recentMessages[param2]);
				}
				break;

			} // switch eventId
		} // whom == this
	}// onEvent

	@Override
	protected int getMessageSlot(int index) {
		// Message slots are offset by 12816 from the given index.
		return index + 12816;
	}

	@Override
	protected void notifyClient(int slot, int msgType, Object data) {

		// slot is the pdu id. Types 1 and 6 both carry delivery responses, 7 marks a finished
		// retrieval with no data, and 8 and 9 are ignored.
		switch (msgType) {
		case 2:
			handleSendAck(slot, (DeviceInfo) data);
			break;

		case 4:
			handleReportAck(slot, (ContactInfo) data);
			break;

		case 1:
		case 6:
			handleDeliveryResponse(slot, (ResponseListWrapper) data);
			break;

		case 5:
			handleReadReportResponse(slot, (AddressInfo) data);
			break;

		case 3:
			handleRetrieveConf(slot, (ExtendedResponse) data);
			break;

		case 7:
			DebugLog.assertCondition(data == null);
			finishRetrieve(slot);
			break;

		case 8:
		case 9:
			break;

		default:
			DebugLog.assertCondition(false);
		}
	}

	protected VnoteRecord loadMessageById(String recordKey) {
		// The key is read as hex, for example "1a2b" becomes 6699, and is then matched against the
		// out timestamp, the same value sendOldestOutgoing uses as the transaction id. A key that
		// is not hex makes Integer.decode throw.
		int convertedId = Integer.decode("0x" + recordKey);
		IntHolder rc = new IntHolder();
		int recordId = VoicemailService.getInstance().findVnoteIdByTimestamp(
				convertedId, rc);
		VnoteRecord vRcd = new VnoteRecord();
		vRcd.queryVnote(recordId, rc);
		return vRcd;
	}

	/**
	 * Method for storing the recipient of an avatar message for resend
	 * 
	 * @param responseWrapper
	 * @param recipient
	 * @param onnet
	 *            set boolean to true if resending avatar message else false for
	 *            vsms
	 */
	public void rememberRecipient(ResponseListWrapper responseWrapper,
			String recipient, boolean onnet) {

		// Keeps only one URL so that sendOffnetworkSms picks the matching message format: the
		// video URL for on-net and the audio URL otherwise.
		if (onnet) {
			responseWrapper.videoUrl = recipient;
			responseWrapper.vsmsAudioUrl = null;
		} else {
			responseWrapper.vsmsAudioUrl = recipient;
			responseWrapper.videoUrl = null;
		}
		// The slot index travels in the event, and the handler reads the slot when the event
		// fires. Example: a call at index 3 posts 3 and wraps the index to 0.
		recentMessages[recentIndex] = responseWrapper;
		dispatcher.postEvent(2949124, this, recentIndex, 0);
		if (++recentIndex >= 4) {
			recentIndex = 0;
		}
	}

	@Override
	protected void notifyStateChange(int slot, int newState, int whom) {
		// States 0 and 1 complete a send, 2 and 3 end a retrieval attempt, and 4 reports a
		// retrieval error. slot carries the code or wait seconds, and whom carries the flags or
		// seconds argument.
		switch (newState) {
		case 0:
		case 1:
			handleSendCompletion(slot, whom);
			break;
		case 2:
		case 3:
			handleRetrieveFailure(slot, whom);
			break;
		case 4:
			handleRetrieveError(slot, whom);
			break;
		default:
			DebugLog.assertCondition(false);
		}
	}

	/**
	 * Runs in step 5 from processNext and builds the notify response from the queued ack's message
	 * id, ack id and status. A non-zero result is handed to retrieveTask.startRetrieve as an
	 * immediate failure.
	 */
	protected void sendNotifyResponse() {
		SubscriberInfo2 info = new SubscriberInfo2();

		info.transactionId = retrieveAck.ackMessageId;
		info.dateNotified = retrieveAck.ackId;
		info.status = retrieveAck.ackStatus;

		if (receiveLogEnabled) {
			info.retrievalLog = retrieveTask.readLog();
		}

		TimedEvent.post(new VnoteLogFactory.AckRetrieveLog(info.transactionId));

		int bResult = retryTimer.sendNotifyRespInd(info, getClientId());

		DebugLog.assertWithMessage(bResult == 0,
				"kMmsSuccess == Send_MNotifyRespInd");

		if (bResult != 0) {
			retrieveTask.startRetrieve(bResult, 0, 4);
		}
	}

	/**
	 * Method for releasing a pending notification
	 */
	protected void releasePendingNotification() {
		// The parked copy goes back to retryTimer for cleanup, and clearing the field stops
		// processNext from replaying it.
		if (pendingNotification != null) {
			ExtendedResponse retrEntry;

			retrEntry = pendingNotification;

			retryTimer.cleanupRetrieveConf(retrEntry);

			pendingNotification = null;
		}
	}

	/**
	 * Method for deleting an outbox item
	 * 
	 * @param errCode
	 */
	protected void deleteOutboxEntry(int errCode) {
		// A non-zero code first raises UI event 107 with that code; 0 deletes silently.
		if (0 != errCode) {
			VoicemailService.getInstance().sendUiEvent(107, errCode, 0L);
		}

		IntHolder rc = new IntHolder();
		IntHolder outboxEntry = new IntHolder();

		// Only the outbox head is deleted, which is the record sendOldestOutgoing sent. UI event
		// 101 then reports its id.
		if (VoicemailService.getInstance().countVnotesInDir(1, rc) <= 0
				|| rc.value != 0) {
			DebugLog.logError(kDebugSlot, "Outbox is empty");
			return;
		}

		outboxEntry.value = VoicemailService.getInstance()
				.getFirstVnoteIdInDir(1, rc);

		if (rc.value != 0) {
			return;
		}

		VoicemailService.getInstance()
				.getVnoteStore(outboxEntry.value, 1, rc)
				.deleteVnote(false, rc);

		if (rc.value != 0) {
			DebugLog.logError(kDebugSlot, "Error del outbox");
			return;
		}

		VoicemailService.getInstance()
				.sendUiEventFlagged(101, 1L, outboxEntry.value, true);
	}

	/**
	 * Method for handling a finished retrieval
	 * 
	 * @param theError
	 */
	protected void finishRetrieve(int theError) {
		DebugLog.assertCondition(theError == 0);

		// A finished retrieval moves on to the next piece of work.
		processNext();

	}

	/**
	 * Method to retry a waiting operation
	 */
	public void retryIfWaiting() {
		// Only the storage wait in step 4 resumes. processNext then replays any parked
		// confirmation or re-checks the active notification's size.
		if (sendState.getStep() == 4) {
			processNext();
		}
	}

	/**
	 * Clears the uri of the first outbox record
	 */
	protected void clearMessageSubject() {
		// Get the record at the front of the queue
		IntHolder rc = new IntHolder();
		// Emptying the head record's URI makes the next sendOldestOutgoing send a full request
		// instead of a forward.
		int recordId = VoicemailService.getInstance().getFirstVnoteIdInDir(
				1, rc);
		if (rc.value == 0) {
			VnoteRecord vnItem = VoicemailService.getInstance().getVnoteStore(
					recordId, 1, rc);

			if (rc.value == 0) {
				vnItem.setUri("");
				vnItem.updateRows(rc);

				TimedEvent.post(new VnoteLogFactory.FwLog(recordId, sendReqId, vnItem.getUri()));
			}
		}
	}

}// end MMS Transaction Class
