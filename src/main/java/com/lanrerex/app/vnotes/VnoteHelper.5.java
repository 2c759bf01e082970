package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import attachment.AttachmentInfo;
import base.VnoteHelperBase;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import app.config2.FeatureFlags;
import app.config2.Switches;
import app.http.ContactValidator;
import device.IntHolder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import model.VnoteInfo;
import mms.VnoteLogFactory;
import notification.VoicemailNotifier;
import app.permission.ProviderUris;
import app.audio2.BrandTheme;
import app.vtr.XmlResponseParser;

/**
 * All members are static and no instance state is kept, so callers pass in the context they need.
 */
public class VnoteHelper extends VnoteHelperBase {

	/**
	 * Plain holder for one vnote row; recordValues copies every field except id into values keyed
	 * by column name.
	 */
	public static class VnoteRecord {
		int id;
		int dirId;
		String senderName;
		String senderMdn;
		String senderEmail;
		String subject;
		String recipientMdns;
		String recipientEmails;
		String previousSender;
		String guid;
		String inReplyToGuid;
		String inReplyToName;
		String uri;
		int status;
		long outTimestamp;
		long sentTimestamp;
		long recvTimestamp;
		long readTimestamp;
		long replTimestamp;
		long fwdTimestamp;
		String forwardToGuid;
		String txtSummary;
		String vnoteType;
		int permaSave;
		int importance;
		String importanceNote;
	}

	public static class VNoteAttachment extends AttachmentInfo {
	}

	public static class ShareTarget {
		public ResolveInfo resolveInfo;
		// 1 = audio only, 2 = text only, 3 = audio and text
		public int targetType;

		ShareTarget(ResolveInfo resolveInfo, int targetType) {
			this.resolveInfo = resolveInfo;
			this.targetType = targetType;
		}
	}

	/**
	 * Keys are column names; recordId ties the attachment row to its vnote record.
	 */
	public static ContentValues attachmentValues(VNoteAttachment attachment, int recordId) {
		ContentValues map = new ContentValues();
		map.put("record_id", recordId);
		map.put("file_type", attachment.fileType);
		map.put("file_order", attachment.fileOrder);
		map.put("filename_only", attachment.filenameOnly);
		map.put("file_size", attachment.fileSize);
		map.put("duration", attachment.duration);
		map.put("transcribe_rate", attachment.transcribeRate);
		map.put("mime_guid", attachment.mimeGuid);
		return map;
	}

	/**
	 * Each result is type 1. One package is always left out. When excludeForm is true or the flag
	 * is off, the in-app form is not added.
	 */
	public static List<ShareTarget> getAudioShareTargets(Context context, boolean excludeForm) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("audio/amr");
		List<ResolveInfo> audioTargets = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (FeatureFlags.vnoteToFormEnabled && !excludeForm) {
			ResolveInfo formInfo = pm.resolveActivity(new Intent().setClass(context, CM_VnoteToForm.class),
					PackageManager.MATCH_DEFAULT_ONLY);
			if (formInfo != null) {
				audioTargets.add(formInfo);
			}
		}
		List<ShareTarget> targets = new ArrayList<>();
		int size = audioTargets.size();
		for (int i = 0; i < size; i++) {
			if (!"com.facebook.katana".equals(audioTargets.get(i).activityInfo.packageName)) {
				targets.add(new ShareTarget(audioTargets.get(i), 1));
			}
		}
		return targets;
	}

	/**
	 * Turns a duration such as "P1.5D" or "P2M" into readable text
	 * ("1 day 12 hours", "2 months"); returns null if nothing could be formatted.
	 */
	public static String formatDuration(String duration) {
		String result = null;
		if (duration == null) {
			DebugLog.logInfo(Log.ERROR, "duration is null");
			return null;
		}
		StringBuffer sb = new StringBuffer(duration);
		if (duration.startsWith("P", 0)) {
			int minutes;
			int hours;
			int days;
			int months;
			// Only a leading "P" with a trailing "D" or "M" is understood; anything else gives all
			// counts zero and a null result.
			if (duration.endsWith("D")) {
				sb.deleteCharAt(0);
				sb.deleteCharAt(sb.indexOf("D"));
				hours = 0;
				minutes = 0;
				try {
					double value = Double.parseDouble(sb.toString());
					// A whole value is kept as days alone, so "P2D" gives "2 days ".
					if (Math.floor(value) == value) {
						days = (int) value;
						hours = 0;
						minutes = 0;
					} else {
						// "P1.5D": 1.5 * 24 = 36 hours with no minutes left; 36 hours then folds
						// into 1 day 12 hours.
						double totalHours = value * 24.0;
						hours = (int) totalHours;
						// Minutes are truncated, not rounded: "P0.01D" is 0.24 hours, which is
						// 14.4 minutes, giving "14 minutes".
						minutes = (int) ((totalHours - hours) * 60.0);
						if (hours >= 24) {
							days = hours / 24;
							hours = days > 0 ? hours - days * 24 : hours;
						} else {
							days = 0;
						}
					}
					months = 0;
				} catch (NumberFormatException e) {
					DebugLog.logInfo(Log.ERROR, sb.toString() + " not a valid duration");
					days = 0;
					months = 0;
				}
			} else if (duration.endsWith("M")) {
				sb.deleteCharAt(0);
				sb.deleteCharAt(sb.indexOf("M"));
				days = 0;
				hours = 0;
				try {
					double value = Double.parseDouble(sb.toString());
					if (Math.floor(value) == value) {
						months = (int) value;
						days = 0;
						hours = 0;
					} else {
						// A month counts as 30 days here: "P1.5M" is 45 days and 0 hours, which
						// folds into 1 month 15 days.
						double totalDays = value * 30.0;
						days = (int) totalDays;
						hours = (int) ((totalDays - days) * 24.0);
						if (days >= 30) {
							months = days / 30;
							days = months > 0 ? days - months * 30 : days;
						} else {
							months = 0;
						}
					}
					minutes = 0;
				} catch (NumberFormatException e) {
					DebugLog.logInfo(Log.ERROR, sb.toString() + " not a valid duration");
					months = 0;
					minutes = 0;
				}
			} else {
				months = 0;
				days = 0;
				hours = 0;
				minutes = 0;
			}
			// Every unit but minutes is written with a trailing space, so the result can end in a
			// space, e.g. "2 months ".
			sb.delete(0, sb.length());
			if (months == 1) {
				sb.append(Integer.toString(months) + " month ");
			} else if (months > 1) {
				sb.append(Integer.toString(months) + " months ");
			}
			if (days == 1) {
				sb.append(Integer.toString(days) + " day ");
			} else if (days > 1) {
				sb.append(Integer.toString(days) + " days ");
			}
			if (hours == 1) {
				sb.append(hours + " hour ");
			} else if (hours > 1) {
				sb.append(hours + " hours ");
			}
			if (minutes == 1) {
				sb.append(minutes + " minute");
			} else if (minutes > 1) {
				sb.append(minutes + " minutes");
			}
			// Zero or negative counts append nothing; an empty buffer returns null, not an empty
			// string.
			if (sb.length() > 0) {
				result = sb.toString();
			}
		} else {
			DebugLog.logInfo(Log.ERROR, "Invalid duration");
		}
		return result;
	}

	// Bit 2 of the status marks a vnote as read
	public static boolean isRead(long status) {
		return (status & 2L) == 2L;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Marks vnotes as read and removes them from the notification
	/////////////////////////////////////////////////////////////////////////////////
	public static synchronized void markAsRead(final Context context, final ArrayList<Integer> vnoteIdList, final int dirId) {
		// Static synchronized locks the class, so two markAsRead calls cannot interleave their
		// status reads and bulk update.
		VnoteCache vnoteCache = VnoteManager.getVnoteCache(dirId);
		// The caller's list is sorted in place. Statuses are fetched for this order and read back
		// by the same index i, so the sort must stay before getRecordStatuses.
		Collections.sort(vnoteIdList);

		long[] statuses = getRecordStatuses(context, vnoteIdList, dirId);

		ContentValues map = new ContentValues();

		for (int i = 0; i < vnoteIdList.size(); i++) {
			final int vnoteId = vnoteIdList.get(i);
			// log user action
			TimedEvent.post(new VnoteLogFactory.SetReadDirLog(true, vnoteId, dirId));

			// Update status only if needed
			long status = statuses[i];
			// Already-read vnotes are left out of the update, but their read action is still
			// logged above.
			if (!isRead(status)) {
				// The read time is stored in seconds.
				Long now = Long.valueOf(System.currentTimeMillis() / 1000);
				// setup the update mask
				String id_key = String.format("%s--%d", "_id", map.size() / 3);
				String status_key = String.format("%s--%d", "status", map.size() / 3);
				String read_ts_key = String.format("%s--%d", "read_timestamp", map.size() / 3);
				map.put(id_key, vnoteId);
				// OR-ing keeps every other flag while setting the read bit.
				map.put(status_key, status | 2L);
				map.put(read_ts_key, now);
			}
		}

		// If every vnote was already read, nothing is written and no notification changes; only
		// onNoop runs.
		if (map.size() > 0) {
			//run the bulkupdate
			ContentResolver resolver = context.getContentResolver();
			int count = resolver.update(ProviderUris.vnotesBulkUpdate, map, null, null);
			// Cache, notifications and unread counts change only when the provider reports at
			// least one updated row. They are then applied to every queued vnote, whatever the
			// count.
			if (count > 0) {
				for (int i = 0; i < (map.size() / 3); i++) {
					String id_key = String.format("%s--%d", "_id", i);
					String status_key = String.format("%s--%d", "status", i);
					String read_ts_key = String.format("%s--%d", "read_timestamp", i);
					int vnoteId = map.getAsInteger(id_key);

					// Update the status/timestamp for the cached vnote as well
					CachedVnoteInfo cachedInfo = vnoteCache.getItemById(vnoteId);
					if (cachedInfo != null) {
						long[] ts = cachedInfo.getTimestamps();
						cachedInfo.setFlags(map.getAsLong(status_key).longValue());
						// Slot 3 of the cached timestamps takes the read time, matching the
						// read_timestamp column.
						ts[3] = map.getAsLong(read_ts_key).longValue();
						cachedInfo.setTimestamps(ts);
					}
					VoicemailNotifier.getInstance().removeNotification(vnoteId);
					VnoteManager.getInstance().decrementUnreadCountForMessage(vnoteId, false);
					TimedEvent.post(new VnoteLogFactory.SetReadLog(0));
				}
			}
		}
		// Runs on every call, whether or not anything changed.
		VnoteManager.getInstance().onNoop();
	}

	/**
	 * The id field is not copied; every other field maps to a column of the same name in snake
	 * case.
	 */
	public static ContentValues recordValues(VnoteRecord r) {
		ContentValues map = new ContentValues();
		map.put("dir_id", r.dirId);
		map.put("sender_name", r.senderName);
		map.put("sender_mdn", r.senderMdn);
		map.put("sender_email", r.senderEmail);
		map.put("recipient_mdns", r.recipientMdns);
		map.put("recipient_emails", r.recipientEmails);
		map.put("guid", r.guid);
		map.put("in_reply_to_guid", r.inReplyToGuid);
		map.put("in_reply_to_name", r.inReplyToName);

		map.put("status", r.status);

		map.put("out_timestamp", r.outTimestamp);
		map.put("sent_timestamp", r.sentTimestamp);
		map.put("recv_timestamp", r.recvTimestamp);
		map.put("read_timestamp", r.readTimestamp);
		map.put("repl_timestamp", r.replTimestamp);
		map.put("fwd_timestamp", r.fwdTimestamp);
		map.put("forward_to_guid", r.forwardToGuid);
		map.put("txt_summary", r.txtSummary);

		map.put("subject", r.subject);
		map.put("previous_sender", r.previousSender);
		map.put("uri", r.uri);

		map.put("vnote_type", r.vnoteType);
		map.put("perma_save", r.permaSave);
		map.put("importance", r.importance);
		map.put("importance_note", r.importanceNote);
		return map;
	}

	/**
	 * Lists the share targets for audio and for plain text; a target that
	 * takes both is listed once with type 3.
	 */
	public static List<ShareTarget> getShareTargetsWithText(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("audio/amr");
		List<ResolveInfo> audioTargets = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (FeatureFlags.vnoteToFormEnabled) {
			ResolveInfo formInfo = pm.resolveActivity(new Intent().setClass(context, CM_VnoteToForm.class),
					PackageManager.MATCH_DEFAULT_ONLY);
			if (formInfo != null) {
				audioTargets.add(formInfo);
			}
		}
		// The same intent is reused with only the type switched.
		intent.setType("text/plain");
		List<ResolveInfo> textTargets = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		List<ShareTarget> targets = new ArrayList<>();
		int size = audioTargets.size();
		for (int i = 0; i < size; i++) {
			ResolveInfo info = audioTargets.get(i);
			// This package is dropped from audio and text results alike.
			if (!"com.facebook.katana".equals(info.activityInfo.packageName)) {
				boolean matched = false;
				int textCount = textTargets.size();
				// Matching is by package name only. The matched text entry is removed so that
				// package is not listed again as type 2; a second text activity from the same
				// package stays in the list.
				for (int j = 0; j < textCount; j++) {
					if (info.activityInfo.packageName.equals(textTargets.get(j).activityInfo.packageName)) {
						textTargets.remove(j);
						targets.add(new ShareTarget(audioTargets.get(i), 3));
						matched = true;
						break;
					}
				}
				if (!matched) {
					targets.add(new ShareTarget(audioTargets.get(i), 1));
				}
			}
		}
		// Text-only targets follow all audio targets, in query order.
		int textCount = textTargets.size();
		for (int i = 0; i < textCount; i++) {
			if (!"com.facebook.katana".equals(textTargets.get(i).activityInfo.packageName)) {
				targets.add(new ShareTarget(textTargets.get(i), 2));
			}
		}
		return targets;
	}

	/**
	 * Returns a comma-delimited string of recipients
	 * from the unique recipient TNs or Email addresses
	 */
	public static String getRecipientNames(Cursor c) {
		// Columns 1 and 9 must hold recipient numbers and emails, and both must be non-null, since
		// isEmpty is called on each.
		String phones = c.getString(1);
		String emails = c.getString(9);

		if (phones.isEmpty() && emails.isEmpty()) {
			return "";
		}

		Vector<String> recipients = CM_VnoteOutbox.splitRecipients(phones, emails);

		// Each recipient is shown as its normalized name, else as a formatted global number, else
		// as given; the last ", " is cut off.
		if (recipients.size() > 1) {
			String selection = "";
			for (String s : recipients) {
				String name = VnoteHelper.normalizeRecipient(s);
				if (!TextUtils.isEmpty(name)) {
					selection += name + ", ";
				} else {
					if( ContactValidator.isGlobalNumber(s)){
						selection += VnoteHelper.formatGlobalNumber(s) + ", ";
					}else {
						selection += s + ", ";
					}
				}
			}
			if (selection.indexOf(", ") > -1) {
				selection = selection.substring(0, selection.lastIndexOf(", "));
			}
			return selection;
		}

		// A single recipient returns normalizeRecipient's result without the number fallbacks used
		// above.
		String vvm = recipients.get(0);
		return VnoteHelper.normalizeRecipient(vvm);
	}

	/**
	 * A read-only mount also counts, so true does not mean files can be written.
	 */
	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * commit writes synchronously before returning; the matching getter defaults to false.
	 */
	public static void setRequestExternalStorage(Context context, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("preference_request_external_storage", value);
		editor.commit();
	}

	/**
	 * Inserts a new row in the vnotes table for forwarding a vnote,
	 * updates it from the original vnote, adds its MIME row and sends the draft.
	 *
	 * @param rowId      The row_id of the VNOTE record
	 * @param box_type   VNOTE messages box type
	 * @param recipients String containing recipients in CSV String
	 * @param sender     Sender's MDN or subscribers E_mail/Extension
	 */
	public static void forwardVoicemail(final int rowId, final int box_type, final String recipients, final String sender) {
		Cursor cursor = null;

		final IntHolder outNewRow = new IntHolder();
		ContentValues map = new ContentValues();

		// The quota check comes before the insert, so no draft row is created when none may be
		// sent.
		if (!VnoteHelper.hasRemainingQuota()) {
			DebugLog.logError(Log.ERROR, "Vnote can not create");
			return;
		}

		//Inserting data into VNOTES_TABLE
		int newRow = insertVnote(CM_App.getInstance().getApplicationContext(), sender,
				recipients, "", "",
				"",
				0, outNewRow, 48);

		// A zero row id is treated as a failed insert.
		if (newRow == 0) {
			DebugLog.logError(Log.ERROR, "row could not be generated");
			return;
		}

		// Cursor reads below use these positions, e.g. index 4 is guid and 9 is file_order, so the
		// order must not change.
		String[] fields = {"sender_email", "sender_mdn", "uri", "sent_timestamp", "guid", "duration", "file_size", "file_type", "filename_only", "file_order"};

		cursor = queryVnote(CM_App.getInstance().getApplicationContext(), box_type, rowId, fields);

		if (cursor == null) {
			DebugLog.logError(Log.ERROR, "no vnote entry found to forward");
			return;
		}

		if (cursor.moveToFirst()) {

			String sender_email = cursor.getString(0);
			String senderMdn = cursor.getString(1);

			String prev_sender;

			// The MDN is preferred over the email as previous sender; with neither, an empty
			// string is stored.
			if (senderMdn != null && senderMdn.length() > 0) {
				prev_sender = senderMdn;
			} else if (sender_email != null && sender_email.length() > 0) {
				prev_sender = sender_email;
			} else {
				prev_sender = "";
			}

			String vnote_uri = cursor.getString(2);
			String changedMsgID = cursor.getString(4);

			long sent_timestamp = cursor.getLong(3);
			int vnote_size = cursor.getInt(6);
			int vnote_length = cursor.getInt(5);
			int vnote_type = cursor.getInt(7);
			String vnote_filename_only = cursor.getString(8);
			int vnote_file_order = cursor.getInt(9);

			cursor.close();

			map.put("previous_sender", prev_sender);         //previous sender of the vnote
			map.put("uri", vnote_uri);
			map.put("sent_timestamp", sent_timestamp);
			// The original guid is stored as forward_to_guid on the new row.
			map.put("forward_to_guid", changedMsgID);
			map.put("sender_name", sender);
			map.put("recipient_emails", recipients);    //recipients to forward to

			// The new row starts mostly empty and is filled here from the original before its MIME
			// row is added and the draft is sent.
			updateVnoteById(CM_App.getInstance().getApplicationContext(), newRow, map);

			//Inserting data into VNOTES_MIME_TABLE
			if (box_type != 5) {
				if (!updateVnoteMime(CM_App.getInstance().getApplicationContext(), 0,
						newRow, vnote_filename_only, vnote_type, vnote_length, vnote_size,
						vnote_file_order)) {
					DebugLog.logError(Log.ERROR, "MIME row could not be generated");
					return;
				}
			}

			sendVnoteDraft(CM_App.getInstance().getApplicationContext(), newRow, "ForwardVoicemail");
		}
	}

	/**
	 * Returns the provider of the first transcription block, or "" when there is no response,
	 * block list or block.
	 */
	public static String getContactName(XmlResponseParser.XmlResponse response) {

		String transcribed = "";

		if (response != null && response.blocks != null) {

			XmlResponseParser.Transcription block = XmlResponseParser.firstBlock(response);

			if (block != null) {
				transcribed = block.provider;
			}
		}

		return transcribed;
	}

	public static boolean isRequestExternalStorage(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("preference_request_external_storage", false);
	}

	public static boolean isSpecialVnote(final int vnoteType) {
		return (isPrimarySpecialType(vnoteType) || isSecondarySpecialType(vnoteType));
	}

	public static void setRequestLocation(Context context, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("preference_request_location", value);
		editor.commit();
	}

	/**
	 * Row id in at least four upper-case hex digits: 42 gives "VN-002A" and 70000 gives
	 * "VN-11170", followed by the type's extension.
	 */
	public static String buildVnoteId(final long vnoteType, final int rowId) {
		StringBuffer sb = new StringBuffer(String.format("VN-%04X", rowId));
		sb.append(fileExtensionForType(vnoteType));
		return sb.toString();
	}

	/**
	 * Text of the highest-confidence message in the first block, or "" when any step yields
	 * nothing.
	 */
	public static String getContactDisplayName(XmlResponseParser.XmlResponse response) {
		String displayText = "";
		if (response != null && response.blocks != null) {

			XmlResponseParser.Transcription block = XmlResponseParser.firstBlock(response);

			XmlResponseParser.TranscriptionMessage displayMsg = null;
			if (block != null) {
				displayMsg = XmlResponseParser.selectHighestConfidence(block.messages);
			}

			if (displayMsg != null) {
				displayText = displayMsg.text;
			}

		}
		return displayText;
	}

	public static boolean isRequestLocation(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_request_location", false);
	}

	public static boolean isActivationSender(final String sender) {

		DebugLog.logInfo(Log.ERROR, "VANIME-385:: CM_VnoteApp:: isVoicemailActivationMessage()");

		// Exact, case-sensitive match; null or empty gives false.
		return !TextUtils.isEmpty(sender) && sender.equals("activate@vvm.carrier.example");
	}

	public static void setShowFoldersWillBeDeletedDialog(Context context, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("preference_show_folders_will_be_deleted_dialog", value);
		editor.commit();
	}

	/**
	 * Build an audio file name based on the pattern:
	 *
	 * <sender>.<timestamp>.<uri><extension>
	 *
	 * @param record    - open vnote record
	 * @param vnoteType - vnote type that selects the file extension to append
	 * @return fileName the audio file name
	 */
	public static String buildRecordFileName(final VnoteRecord record, final long vnoteType) {

		// A zero sent time falls back to the received time.
		long ts2 = record.sentTimestamp;
		if (ts2 == 0) {
			ts2 = record.recvTimestamp;
		}

		final long ts1 = ts2;

		return VnoteHelper.buildFileName(record.senderMdn, record.dirId, ts1, record.uri, vnoteType);
	}

	/**
	 * A null bundle gives "null". Every entry, including the last, ends in ", ", and null values
	 * print as 'null'.
	 */
	public static String bundleToString(final Bundle b) {
		StringBuilder s = new StringBuilder();
		if (b != null) {
			for (String k : b.keySet()) {
				Object v = b.get(k);
				String val = v != null ? v.toString() : null;
				s.append(String.format("Key: '%s', Value: '%s', ", k, val));
			}
		} else {
			s.append("null");
		}
		return s.toString();
	}

	/**
	 * Only 0 maps to the mobile icon; any other value shows landline.
	 */
	public static int getLineTypeIcon(int lineType) {
		if (lineType == 0) {
			return R.drawable.ic_linetype_mobile;
		} else {
			return R.drawable.ic_linetype_landline;
		}
	}

	// Some lifecycle states count as active outright; others depend on the trial or value plan
	public static boolean isSubscriptionActive() {

		final int state = VnoteManager.getCachedSubscription().getVttLifecycleState();
		boolean isActive;
		switch (state) {
			case 6:
			case 9:
			case 10:
				isActive = true;
				break;
			case 4:
			case 11:
				final SubscriptionManager2 sm2 = VnoteManager.getCachedSubscription();
				boolean onFreeTrial = false;
				boolean onValuePlan = false;
				if (sm2 != null) {
					onFreeTrial = sm2.isOnFreeTrial();
					onValuePlan = sm2.isOnValuePlan();
				}
				isActive = onFreeTrial || onValuePlan;
				break;
			default:
				isActive = false;
				break;
		}
		return isActive;
	}

	private static void setShowUnsubscribeDialog(Activity activity, boolean wasUnsubscriptionSMSreceived) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
		sharedPrefsEdit.putBoolean("preference_show_unsubscribe_dialog", wasUnsubscriptionSMSreceived);
		sharedPrefsEdit.commit();
	}

	public static String buildFileName(String sender, int dirId, long timestamp, String uri, long vnoteType) {
		// Characters other than letters, digits, '+', '.' and '-' become '_', and dots in the uri
		// become '_'. Sender "+1 23", time 12345 and uri "a.b" give "+1_23.12345.a_b" plus the
		// extension. Sender and uri must be non-null.
		String safeSender = sender.replaceAll("[^a-zA-Z0-9\\+.-]", "_");
		String safeUri = uri.replace('.', '_');
		return new StringBuffer(String.format("%s.%s.%s", safeSender, Long.valueOf(timestamp), safeUri))
				.append(fileExtensionForType(vnoteType)).toString();
	}

	public static Bitmap toCircleBitmap(Bitmap myBitmap) {
		int w = myBitmap.getWidth();
		int h = myBitmap.getHeight();
		int w2 = Math.min(w, h);
		// Crops the center square of the shorter side, so the result is square.
		Bitmap originalBitmap = ThumbnailUtils.extractThumbnail(myBitmap, w2, w2);

		Bitmap tcb = Bitmap.createBitmap(originalBitmap.getWidth(),originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tcb);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, 174, 174);
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.RED);
		canvas.drawOval(rectF, paint);

		paint.setColor(Color.BLUE);
		// SRC_IN keeps bitmap pixels only where the oval was drawn, leaving the rest transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(originalBitmap, rect, rect, paint);
		originalBitmap.recycle();

		return tcb;
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int height, int width) {

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		Matrix matrix = new Matrix();
		// Each axis is scaled separately to exactly width x height, so the aspect ratio is not
		// kept: 200x100 to 100x100 scales x by 0.5 and y by 1. Note the height-then-width
		// parameter order.
		matrix.postScale(((float) width) / w, ((float) height) / h);
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
	}

	public static void openAboutForm(final Activity activity) {
		//launch voicemail about form
		Intent intent = new Intent(activity, CM_VnoteAboutForm.class);
		activity.startActivity(intent);
		// Must follow startActivity directly to apply to this transition.
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * setTheme affects only views inflated after it, so this must run before the content view is
	 * set.
	 */
	public static void applyTheme(final Context context) {
		if (Switches.logEnabled) {
			if (VnoteManager.getInstance() == null) {
				DebugLog.logError(Log.ERROR, "setTheme: CM_VnoteApp instance is null");
				return; // cannot proceed without an instance
			}
			final int themeSetting = VnoteManager.getInstance().resolveTheme();
			// 1 picks light styles and 2 dark ones; any other value leaves the context theme
			// unchanged.
			if (themeSetting == 1) {
				// Without phone-state permission the start style is used, whatever the carrier or
				// brand colors.
				if (!VnoteHelper.hasPhoneStatePermission(context)) {
					DebugLog.logDebug(Log.ERROR, "set theme StartAppTheme_Light");
					context.setTheme(R.style.StartAppTheme_Light);
				} else if (!BrandTheme.hasCustomColors()) {
					if (CM_App.isMagentaCarrier(context)) {
						DebugLog.logDebug(Log.ERROR, "set theme Dish_AppTheme_Light");
						context.setTheme(R.style.Dish_AppTheme_Light);
					}else if (CM_App.isOrangeCarrier(context)) {
                        DebugLog.logDebug(Log.ERROR, "set theme Dish_AppTheme_Light");
                        context.setTheme(R.style.Dish_AppTheme_Light);
                    }else if (CM_App.isRedCarrier(context)) {
                        DebugLog.logDebug(Log.ERROR, "set theme Dish_AppTheme_Light");
                        context.setTheme(R.style.Dish_AppTheme_Light);
                    } else {
						DebugLog.logDebug(Log.ERROR, "set theme AppTheme_Light");
						context.setTheme(R.style.AppTheme_Light);
					}
				} else {
					DebugLog.logDebug(Log.ERROR, "set theme BrandAppTheme_Light");
					context.setTheme(BrandTheme.getLightThemeRes());
				}

			} else if (themeSetting == 2) {
				if (!VnoteHelper.hasPhoneStatePermission(context)) {
					DebugLog.logDebug(Log.ERROR, "set theme StartAppTheme_Dark");
					context.setTheme(R.style.StartAppTheme_Dark);
				} else if (!BrandTheme.hasCustomColors()) {
					if (CM_App.isMagentaCarrier(context)) {
                        DebugLog.logDebug(Log.ERROR, "set theme Dish_AppTheme_Dark");
                        context.setTheme(R.style.Dish_AppTheme_Dark);
                    }else if (CM_App.isOrangeCarrier(context)) {
                        DebugLog.logDebug(Log.ERROR, "set theme Dish_AppTheme_Dark");
                        context.setTheme(R.style.Dish_AppTheme_Dark);
                    }else if (CM_App.isRedCarrier(context)) {
                        DebugLog.logDebug(Log.ERROR, "set theme Dish_AppTheme_Dark");
                        context.setTheme(R.style.Dish_AppTheme_Dark);
                    } else {
						DebugLog.logDebug(Log.ERROR, "set theme AppTheme_Dark");
						context.setTheme(R.style.AppTheme_Dark);
					}
				} else {
					DebugLog.logDebug(Log.ERROR, "set theme BrandAppTheme_Dark");
					context.setTheme(BrandTheme.getDarkThemeRes());
				}
			}
		}
	}

	/**
	 * Build an audio file name based on the pattern:
	 *
	 * <sender>.<timestamp>.<uri><extension>
	 *
	 * @param entry     - cached vnote entry
	 * @param vnoteType - vnote type that selects the file extension to append
	 * @return fileName the audio file name
	 */
	public static String buildFileNameFromEntry(final VnoteInfo entry, final long vnoteType) {

		if (entry.getTimestamps()[1] == 0) {
			long recvTimestamp = entry.getTimestamps()[2];
		}

		return VnoteHelper.buildFileName(entry.getSender(), entry.getDirId(), entry.getTimestamps()[1],
				entry.getSenderName(), vnoteType);
	}
}
