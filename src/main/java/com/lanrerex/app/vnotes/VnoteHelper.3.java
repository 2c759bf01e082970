package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import androidx.core.app.ActivityCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import app.attachment.AttachmentBase;
import app.base.BaseVnoteHelper;
import app.color.ColorResolver;
import app.config4.ConfigManager;
import app.folders.FolderIdProvider;
import app.http.CalendarDate;
import app.http.ContactValidator;
import app.http.PhoneNumberHelper;
import app.http.StringUtil;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.provider.VnotesProvider;
import app.recipients.DialogQueue;
import app.vtr.XmlResponseParser;
import com.lanrerex.app.worker.DefaultWorker;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import contacts.ContactLookup;
import device.IntHolder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import metrics.VvmAnalytics;
import mms.VnoteLogFactory;
import mms.VnotesDbUtils;
import notification.VoicemailNotifier;

/**
 * Static helpers for replying to, deleting, dating and moving vnotes, and for launching dialogs,
 * calls and feedback email. Most methods report failure through return codes or booleans rather
 * than exceptions.
 */
public class VnoteHelper extends BaseVnoteHelper {
    /**
     * Returns 4 for a missing activity, a bad id or an unreadable row, 5 when quota is exhausted,
     * 2 when there is no sender address or replies are disallowed, 3 when the stored folder cannot
     * be replied from, and 1 once the record form is started.
     */
    public static synchronized int replyToVnoteWithId(int vnoteid, int replyType, boolean replyAll, Activity context) {
        int returnVal;

        if (context == null) {
            DebugLog.logError(6, "replyToVnoteWithId - no activity");
            return 4;
        }
        // Both 0 and -1 are rejected as ids before any query runs.
        if (vnoteid == 0 || vnoteid == -1) {
            DebugLog.logError(6, "replyToVnoteWithId - bad ID:" + vnoteid);
            return 4;
        } else if (!hasRemainingQuota()) {
            return 5;
        }
        StringBuilder recipBuilder = new StringBuilder();

        Cursor vnote = null;

        // Reply-all reads two extra columns, so indexes 5 and 6 below exist only when replyAll is
        // true. The column order here fixes the getInt and getString indexes used after
        // moveToFirst.
        if (replyAll) {
            String[] columns;
            columns = new String[]{"status", "dir_id", "guid", "sender_mdn",
                    "sender_email", "recipient_mdns",
                    "recipient_emails"};

            if (isSpecialFolder(replyType)) {
                vnote = VnoteManager.getVnoteCache(replyType).queryCachedVnote(context,
                        vnoteid, columns);
            } else {
                vnote = queryVnote(context, replyType, vnoteid, columns);
            }

        } else {
            String[] columns = {"status", "dir_id", "guid",
                    "sender_mdn", "sender_email"};

            if (isSpecialFolder(replyType)) {
                vnote = VnoteManager.getVnoteCache(replyType).queryCachedVnote(context,
                        vnoteid, columns);
            } else {
                vnote = queryVnote(context, replyType, vnoteid, columns);
            }
        }
        if (vnote == null) {
            DebugLog.logError(6, "replyToVnoteWithId - empty cursor ");
            return 4;
        }

        String senderMdn = null;
        String senderEmail = null;
        String recipientMdns = null;
        String recipientEmails = null;
        int status;
        String guid;
        if (vnote.moveToFirst()) {
            status = vnote.getInt(0);
            // replyType is overwritten with the stored dir_id, so the folder check further down
            // uses the message's own folder, not the caller's value.
            replyType = vnote.getInt(1);
            guid = vnote.getString(2);
            senderMdn = vnote.getString(3);

            senderEmail = vnote.getString(4);
            if (replyAll) {
                recipientMdns = vnote.getString(5);

                recipientEmails = vnote.getString(6);
            }
            // The cursor is closed on both branches before any early return that follows.
            vnote.close();
        } else {
            vnote.close();
            return 4;
        }

        String recipAddr = null;

        if ((senderMdn != null) && (senderMdn.length() > 0)) {
            // recipBuilder is still empty here, so this yields the sender number alone. The sender
            // email is used only when there is no number.
            recipAddr = recipBuilder.toString().concat(senderMdn);
        } else {
            if ((senderEmail != null) && (senderEmail.length() > 0)) {
                recipAddr = recipBuilder.toString().concat(senderEmail);
            } else {
                DebugLog.logError(6, "Error: No sender address found");
                return 2;
            }
        }

        // In reply-all, a non-empty email list replaces the recipient chosen so far, even when the
        // number list was also non-empty.
        if (replyAll) {
            if (!TextUtils.isEmpty(recipientMdns)) {
                if (!TextUtils.isEmpty(senderMdn)) {
                    // Each replace drops the sender's entry together with one adjacent comma, so
                    // the sender is not sent a copy of its own message.
                    recipientMdns = StringUtil.replaceAll(recipientMdns, senderMdn + ",", "");
                    recipientMdns = StringUtil.replaceAll(recipientMdns, "," + senderMdn, "");
                }
                recipAddr = recipientMdns;
            }
            if (!TextUtils.isEmpty(recipientEmails)) {
                if (!TextUtils.isEmpty(senderEmail)) {
                    recipientEmails = StringUtil.replaceAll(recipientEmails, senderEmail + ",", "");
                    recipientEmails = StringUtil.replaceAll(recipientEmails, "," + senderEmail, "");
                }
                recipAddr = recipientEmails;
            }
            // The user's own voicemail number is removed only in reply-all. The comparison is by
            // number, so formatting differences do not stop the match.
            String vmbxAddr = getVoicemailNumber();
            if ((!TextUtils.isEmpty(recipAddr)) && (!TextUtils.isEmpty(vmbxAddr))) {
                recipAddr = removeAddressFromList(recipAddr, vmbxAddr);
            }
        }
        // Every address is rebuilt with global numbers normalized. For example, "a,b" becomes
        // "a,b," and the trailing comma is trimmed below. An empty list yields "".
        StringTokenizer addressListTok = new StringTokenizer(recipAddr, ",");
        String tempAddress = "";

        while (addressListTok.hasMoreTokens()) {
            String addrStr = addressListTok.nextToken();

            if (ContactValidator.isGlobalNumber(addrStr)) {
                addrStr = normalizeGlobalNumber(addrStr);
            }
            tempAddress = tempAddress.concat(addrStr + ",");
        }

        if (tempAddress.length() > 0) {
            tempAddress = tempAddress.substring(0, tempAddress.length() - 1);
        }

        // 0x40 is the DONT_REPLY status flag
        if (((status & 0x40L) > 0L)) {
            returnVal = 2;
            DebugLog.logDebug(6, "replyToVnoteWithId - vnote[" + vnoteid + "] has DONT_REPLY flag set");
            return returnVal;
        }
        // Only dir 3, 6, 7 or a special folder can be replied to.
        if ((replyType != 3) && (!isSpecialFolder(replyType)) && (replyType != 6)&& (replyType != 7)) {
            DebugLog.logError(6, "replyToVnoteWithId - vnote[" + vnoteid + "] is not an inbox vnote");
            return 3;
        }
        if (replyAll) {
            // The reply-all form gets the sender as reply_to_name and the full list as recipients.
            // A single reply passes the normalized sender as reply_to_name.
            Intent intent = new Intent(context, CM_VnoteRecordForm.class);

            intent.putExtra("record_form_display_mode", 100);
            intent.putExtra("reply_vnoteid", vnoteid);
            intent.putExtra("reply_to_guid", guid);
            if ((senderMdn != null) && (senderMdn.length() > 0)) {
                intent.putExtra("reply_to_name", senderMdn);
            } else {
                if ((senderEmail != null) && (senderEmail.length() > 0)) {
                    intent.putExtra("reply_to_name", senderEmail);
                }
            }
            intent.putExtra("recipients", tempAddress);
            intent.putExtra("auto_record", false);
            context.startActivityForResult(intent, 0);
            context.overridePendingTransition(17432576, 17432577);
        } else {
            Intent intent = new Intent(context, CM_VnoteRecordForm.class);

            intent.putExtra("record_form_display_mode", 100);
            intent.putExtra("reply_vnoteid", vnoteid);
            intent.putExtra("reply_to_guid", guid);
            intent.putExtra("reply_to_name", tempAddress);
            intent.putExtra("auto_record", false);
            context.startActivityForResult(intent, 0);
            context.overridePendingTransition(17432576, 17432577);
        }
        return 1;
    }

    /**
     * True only when the first entry is exactly the getting-started key. A null or empty array
     * gives false.
     */
    public static boolean isGettingStartedMessageKey(String[] fileTypes) {
        if ((fileTypes != null) && (fileTypes.length != 0)) {
            String key = fileTypes[0];

            if ((key != null) && (key.equals("AVATAR_GETTING_STARTED_MESSAGE_KEY"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing response, block or message counts as "en". The highest-confidence message's
     * language code is compared to the encoded Spanish id, ignoring case.
     */
    public static boolean isSpanishLocale(XmlResponseParser.XmlResponse transcriptResponse) {
        String retStr;

        if ((transcriptResponse != null) && (transcriptResponse.blocks != null)) {
            XmlResponseParser.Transcription trans = XmlResponseParser.firstBlock(transcriptResponse);
            XmlResponseParser.TranscriptionMessage message;
            if (trans != null) {
                message = XmlResponseParser.selectHighestConfidence(trans.messages);
            } else {
                message = null;
            }
            if (message != null) {
                retStr = message.languageCode;
            } else {
                retStr = "en";
            }
        } else {
            retStr = "en";
        }
        CM_App.getAppController();
        String spanishId = VnoteManager.getAppContext().getString(R.string.id_encoded_spanish);

        if (retStr.equalsIgnoreCase(spanishId)) {
            return true;
        }
        return false;
    }

    /**
     * Bit 0x08 must be set and bit 0x20 clear. For example, flags 0x08 give true and 0x28 give
     * false.
     */
    public static boolean isAutoSendFlagSet(String[] fileTypes) {
        if (fileTypes != null) {
            int flag = getFileTypeFlags(fileTypes);

            return ((flag & 8) != 0) && ((flag & 0x20) == 0);
        }
        return false;
    }

    /**
     * Bit 0x40 must be set and bit 0x20 clear. Bit 0x20 overrides it here in the same way as for
     * auto-send.
     */
    public static boolean isDontReplyFlagSet(String[] fileTypes) {
        if (fileTypes != null) {
            int flag = getFileTypeFlags(fileTypes);

            return ((flag & 0x40) != 0) && ((flag & 0x20) == 0);
        }
        return false;
    }

    /**
     * A contact name is preferred. Otherwise a global number is normalized, and anything else is
     * returned unchanged.
     */
    public static String normalizeRecipient(String recipNum) {
        ContactLookup.ContactInfo contact = resolveContact(recipNum, null);
        if ((contact != null) && (!TextUtils.isEmpty(contact.displayName))) {
            return contact.displayName;
        }
        if (ContactValidator.isGlobalNumber(recipNum)) {
            return normalizeGlobalNumber(recipNum);
        }
        return recipNum;
    }

    public static boolean isWelcomeMessageKey(String[] fileTypes) {
        if ((fileTypes != null) && (fileTypes.length != 0)) {
            String key = fileTypes[0];

            if ((key != null) && (key.equals("AVATAR_WELCOME_MESSAGE_KEY"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every entry that matches as a number is removed, not just the first. If all entries match,
     * "" is returned.
     */
    public static String removeAddressFromList(String originalAddressList, String addressToRemove) {
        String[] addressArr = originalAddressList.split(",");
        Object addressList = new ArrayList(Arrays.asList(addressArr));
        ListIterator listIt = ((List) addressList).listIterator();

        while (listIt.hasNext()) {
            String address = (String)listIt.next();

            if (PhoneNumberHelper.getInstance().isSameNumber(address, addressToRemove)) {
                listIt.remove();
            }
        }
        String removedAddressList = TextUtils.join(",", (Iterable) addressList);

        return removedAddressList;
    }

    /**
     * Rows arrive newest first, so the first one that qualifies is the latest. Returns 0 when none
     * qualifies.
     */
    public static long findLatestAmrVnoteTimestamp() {
        List msgs = VnotesDbUtils.getVnotesWhere(null, "recv_timestamp DESC");
        boolean isTts = VnoteManager.getCachedSubscription().isTextTranscriptionEnabled();
        Iterator msgIterator = msgs.iterator();

        while (msgIterator.hasNext()) {
            VnoteRecord vnote = (VnoteRecord) msgIterator.next();

            // A row needs receive and sent times and a sender number before its attachments are
            // checked.
            if ((vnote.recvTimestamp != 0L) && (!TextUtils.isEmpty(vnote.senderMdn)) && (vnote.sentTimestamp != 0L)) {
                boolean hasAmr = false;
                boolean hasTxt = false;

                Iterator attIterator = VnotesDbUtils.getInternalMimeEntries(vnote.id).iterator();
                while (attIterator.hasNext()) {
                    VNoteAttachment att = (VNoteAttachment)attIterator.next();
                    if (TextUtils.isEmpty(att.fileName))
                        continue;
                    if (att.fileName.toLowerCase().endsWith(".amr")) {
                        hasAmr = true;
                        continue;
                    }
                    // With transcription enabled, a row qualifies only when it has both an .amr
                    // file and a .txt file. Extensions are matched regardless of case.
                    if ((isTts) && (att.fileName.toLowerCase().endsWith(".txt"))) {
                        hasTxt = true;
                    }
                }
                if ((hasAmr) && ((!isTts) || (hasTxt))) {
                    return vnote.recvTimestamp;
                }
            }
        }
        return 0L;
    }

    public static boolean deleteVnoteWithId(Context context, int id, int dirId) {
        // isNoDeleteFolder picks the no-delete URI, but a special folder takes precedence over it.
        boolean toTrash = isNoDeleteFolder(dirId);

        TimedEvent.post(new VnoteLogFactory.DeleteCallLog(id, dirId, null));
        ContentResolver resolver = context.getContentResolver();
        Cursor vnote;
        if (dirId == 1) {
            vnote = queryVnote(context, dirId, id, new String[]{"recipient_emails"});

            int rowsDelete = 0;

            // rowsDelete acts as a flag here. It is set when the recipient email matches one of
            // the two activation addresses.
            if (vnote != null) {
                if ((vnote.moveToFirst()) && (vnote.getString(0) != null) && ((vnote.getString(0).equalsIgnoreCase("activate@voicemail.example")) || (vnote.getString(0).equalsIgnoreCase("activate@greetings.example")))) {
                    rowsDelete = 1;
                }
                vnote.close();
            }
            Vector<Integer> fileTypes = getFileTypesForVnote(context, id, dirId);
            if (fileTypes != null)
            {
                boolean emailMsg = containsInteger(fileTypes, 1);
                // Such an activation message whose only file type is 1 is reported as deleted
                // without removing any row.
                if ((rowsDelete != 0) && (fileTypes.size() == 1) && (emailMsg)) {
                    TimedEvent.post(new VnoteLogFactory.DeleteEnterLog(true));
                    return true;
                }
            }
        }
        int rowsDeleted = 0;
        DebugLog.logDebug(6, "deleteVnoteWithId delete query started");
        if (isSpecialFolder(dirId)) {
            Uri delUri = Uri.withAppendedPath(VnotesProvider.vnotesExternal, String.valueOf(id));
            rowsDeleted = resolver.delete(delUri, null, null);
            if (rowsDeleted > 0) {
                // The space-freed report is queued only for special folders, and only when a row
                // was actually removed.
                enqueueSpaceFreedReport();
            }
        } else if (toTrash) {
            Uri delUri = Uri.withAppendedPath(VnotesProvider.vnotesNoDeleteFolder, String.valueOf(id));
            rowsDeleted = resolver.delete(delUri, null, null);
        } else {
            Uri delUri = Uri.withAppendedPath(VnotesProvider.vnotes, String.valueOf(id));
            rowsDeleted = resolver.delete(delUri, null, null);
        }
        DebugLog.logDebug(6, "deleteVnoteWithId delete query ended");
        // Zero rows counts as failure, and caches and notifications are left untouched.
        if (rowsDeleted < 1) {
            DebugLog.logWarn(6, "VNDelete, ID " + id + " not found");
            TimedEvent.post(new VnoteLogFactory.DeleteEnterLog(false));
            return false;
        }
        if (!isSpecialFolder(dirId)) {
            // Notifications are removed only outside dirs 1 and 2 and outside special folders.
            if (dirId != 1 && dirId != 2)
                VoicemailNotifier.getInstance().removeNotification(id);
        }
        if ((dirId != 0) && (dirId != 1) && (dirId != 2) && (!isSpecialFolder(dirId))) {
            VnoteManager.getInstance().setDirty(false);
        }
        TimedEvent.post(new VnoteLogFactory.DeleteEnterLog(true));
        VnoteManager.getInstance().onNoop();
        // The cache entry is evicted only after a successful delete.
        VnoteManager.getVnoteCache(dirId).evictVnote(id);
        return true;
    }

    public static boolean deleteMovedVnote(Context context, int id, int dirIDOld, int dirIDNew) {
        // Moves involving dir 0, 1 or 2 on either side are refused with false before anything is
        // logged or deleted.
        if ((1 == dirIDOld) || (2 == dirIDOld) || (0 == dirIDOld) || (1 == dirIDNew) || ((2 == dirIDNew) || (0 == dirIDNew))) {
            return false;
        }
        TimedEvent.post(new VnoteLogFactory.DeleteCallLog(id, dirIDOld, null));
        ContentResolver resolver = context.getContentResolver();

        // Both folder ids are passed to the provider as selection arguments with a null selection.
        String[] whereArgs = {Integer.toString(dirIDOld), Integer.toString(dirIDNew)};
        int rowsDeleted = 0;

        DebugLog.logDebug(6, "deleteVnoteWithIdAfterMovedToAnotherDB delete query started");
        if (isSpecialFolder(dirIDOld)) {
            Uri delUri = Uri.withAppendedPath(VnotesProvider.vnotesExternal, String.valueOf(id));
            rowsDeleted = resolver.delete(delUri, null, whereArgs);
        } else {
            Uri delUri = Uri.withAppendedPath(VnotesProvider.vnotesNoDeleteFolder, String.valueOf(id));
            rowsDeleted = resolver.delete(delUri, null, whereArgs);
        }
        DebugLog.logDebug(6, "deleteVnoteWithIdAfterMovedToAnotherDB delete query ended");
        if (rowsDeleted < 1) {
            DebugLog.logWarn(6, "VNDelete, ID " + id + " not found");
            TimedEvent.post(new VnoteLogFactory.DeleteEnterLog(false));
            return false;
        }
        if (!isSpecialFolder(dirIDOld)) {
            VoicemailNotifier.getInstance().removeNotification(id);
            VnoteManager.getInstance().setDirty(false);
        }
        TimedEvent.post(new VnoteLogFactory.DeleteEnterLog(true));
        VnoteManager.getInstance().onNoop();
        return true;
    }

    /**
     * Returns the provider's row count. A batch from dir 0 goes to the no-delete URI, and special
     * folders take precedence over it.
     */
    public static int deleteVnotes(Context context, int dirId, List<Integer> ids) {
        ContentResolver resolver = context.getContentResolver();
        String idList = StringUtil.joinIds(ids);
        TimedEvent.post(new VnoteLogFactory.DeleteCallLog(0, dirId, idList));
        VnoteManager.getInstance().onVnotesDeleting();
        boolean fromDirZero = dirId == 0;
        DebugLog.logDebug(6, "deleteVnotes delete started");
        int rowsDeleted;
        if (isSpecialFolder(dirId)) {
            rowsDeleted = resolver.delete(Uri.withAppendedPath(VnotesProvider.vnotesExternalBatch, idList), null, null);
        } else if (fromDirZero) {
            rowsDeleted = resolver.delete(Uri.withAppendedPath(VnotesProvider.vnotesNoDeleteFolderBatch, idList), null, null);
        } else {
            rowsDeleted = resolver.delete(Uri.withAppendedPath(VnotesProvider.vnotesBatch, idList), null, null);
        }
        DebugLog.logDebug(6, "deleteVnotes delete ended");
        if (rowsDeleted > 0) {
            if (dirId == 3) {
                updateFolderVnotes(context, dirId, true);
                // Only the first rowsDeleted entries of ids are marked deleted and have their
                // notifications removed, so rowsDeleted must not exceed ids.size().
                for (int i = 0; i < rowsDeleted; i++) {
                    int vnoteId = ids.get(i).intValue();
                    VnoteManager.getInstance().markVnoteDeleted(vnoteId, true);
                    VoicemailNotifier.getInstance().removeNotification(vnoteId);
                }
            } else {
                updateFolderVnotes(context, dirId, true);
            }
            VnoteManager.getInstance().setDirty(false);
        }
        // Message types are refreshed and a success is logged even when no row was deleted.
        refreshMessageTypes(dirId, 6);
        TimedEvent.post(new VnoteLogFactory.DeleteEnterLog(true));
        VnoteManager.getInstance().onNoop();
        return rowsDeleted;
    }

    /**
     * The clone keeps the same calendar type and time zone. Fields used: 6 is day of year, 1 is
     * year, 2 is month (0 is January), and 5 is day of month.
     */
    public static String getRelativeDateLabel(long timeStamp, int shortMonthYear, int formatFlags) {
        Calendar todayCal = Calendar.getInstance();
        String relativeDate;

        Calendar tdCal = (Calendar)todayCal.clone();

        todayCal.setTime(new Date());
        tdCal.setTime(new Date(timeStamp));
        // Today returns "". The yesterday label is produced only for Dec 31 seen on Jan 1 of the
        // next year. Other earlier days in the same year use shortMonthYear.
        if ((todayCal.get(6) == tdCal.get(6)) && (todayCal.get(1) == tdCal.get(1))) {
            relativeDate = "";
        } else {
            if ((todayCal.get(1) == tdCal.get(1) + 1) && (todayCal.get(2) == 0) && (todayCal.get(5) == 1) && (tdCal.get(2) == 11) && (tdCal.get(5) == 31)) {
                relativeDate = VnoteManager.getAppContext().getString(R.string.yesterday);
            } else {
                // Dates in another year are always formatted with 1 in place of shortMonthYear.
                if (todayCal.get(1) != tdCal.get(1)) {
                    relativeDate = CalendarDate.formatDateShort(timeStamp, 1, formatFlags);
                } else {
                    relativeDate = CalendarDate.formatDateShort(timeStamp, shortMonthYear, formatFlags);
                }
            }
        }
        return relativeDate;
    }

    /**
     * Same date rules as getRelativeDateLabel. labelKind stays 1 for "" and for yesterday, and
     * becomes 0 when a formatted date is returned.
     */
    public static String formatDateLabel(long timeStamp, int shortMonthYear, int formatFlags, IntHolder labelKind) {
        String relativeDate;
        if (labelKind != null) {
            labelKind.value = 1;
        }
        Calendar todayCal = Calendar.getInstance();
        Calendar tdCal = (Calendar)todayCal.clone();

        todayCal.setTime(new Date());
        tdCal.setTime(new Date(timeStamp));
        if ((todayCal.get(6) == tdCal.get(6)) && (todayCal.get(1) == tdCal.get(1))) {
            relativeDate = "";
        } else {
            if ((todayCal.get(1) == tdCal.get(1) + 1) && (todayCal.get(2) == 0) && (todayCal.get(5) == 1) && (tdCal.get(2) == 11) && (tdCal.get(5) == 31)) {
                VnoteManager.getInstance();
                relativeDate = VnoteManager.getAppContext().getString(R.string.yesterday);
            } else {
                if (todayCal.get(1) != tdCal.get(1)) {
                    relativeDate = CalendarDate.formatDate(timeStamp, 1, formatFlags);
                    if (labelKind != null) {
                        labelKind.value = 0;
                    }
                } else {
                    relativeDate = CalendarDate.formatDate(timeStamp, shortMonthYear, formatFlags);
                    if (labelKind != null) {
                        labelKind.value = 0;
                    }
                }
            }
        }
        return relativeDate;
    }

    private static boolean isSupportedCarrier() {
        String carrier = ConfigManager.getInstance().getStringValue(17, 0, null);

        // Only the "sprint" comparison ignores case. The other carrier values must match exactly.
        return ("sprint".equalsIgnoreCase(carrier)) || ("boost".equals(carrier)) || ("virgin".equals(carrier)) || (("sprpre".equals(carrier)));
    }

    /**
     * Returns false during a voice call, for a null address, or when no app can take the intent.
     * In that last case a notice is shown.
     */
    public static boolean sendFeedbackEmail(String feedbackAdd, boolean isGeneralFeedback, Activity parentActivity) {
        boolean retVal = false;

        if (VnoteManager.isInVoiceCall())
        {
            return false;
        }
        if (feedbackAdd != null) {
            try {
                String subject = null;
                String msgBody = null;
                String[] mailTo = {
                        feedbackAdd
                };
                Intent emailIntent = new Intent("android.intent.action.SEND");

                emailIntent.putExtra("android.intent.extra.EMAIL", mailTo);
                // Subject and body are added only for general feedback. The subject includes the
                // voicemail number when one is available.
                if (isGeneralFeedback) {
                    String vmbxMdn = normalizeGlobalNumber(getVoicemailNumber());
                    if (!TextUtils.isEmpty(vmbxMdn))
                        subject = String.format(parentActivity.getString (R.string.voicemail_mdn_feedback), CM_App.getAppVersion(), VnoteManager.getCapitalizedName(), vmbxMdn);
                    else {
                        subject = String.format(parentActivity.getString(R.string.voicemail_feedback), CM_App.getAppVersion(), VnoteManager.getCapitalizedName());
                    }
                    msgBody = String.format(parentActivity.getString(R.string.feedback_sent_from_device), Build.MODEL.replaceAll(" ", ""));
                    emailIntent.putExtra("android.intent.extra.SUBJECT", subject);
                    emailIntent.putExtra("android.intent.extra.TEXT", msgBody);
                }
                // The message/rfc822 type limits the chooser to apps that handle email.
                emailIntent.setType("message/rfc822");
                parentActivity.startActivity(Intent.createChooser(emailIntent, parentActivity.getString(R.string.menu_compose)));
                retVal = true;
            } catch (ActivityNotFoundException e) {
                showNotice(parentActivity, parentActivity.getString(R.string.noemail_intent));
            }
        }
        return retVal;
    }

    public static void showVoicemailSetupDialog(DialogQueue dialogQueue, Activity activity) {
        // Nothing happens unless an activity is given and the subscription error flag is set.
        if ((activity == null) || (!VnoteManager.getInstance().isShowVttSubError())) {
            return;
        }
        if (StringUtil.isBlank(VnoteManager.getInstance().getSetupNumber())) {
            VvmAnalytics.logSubscribeFailedBilling(VnoteManager.getInstance().getVttSubResponseCode(), VnoteManager.getInstance().getVttSubErrorCode());

            if (dialogQueue != null) {
                dialogQueue.removeDialog(311);
                dialogQueue.showDialog(311);
            } else {
                // removeDialog discards the managed dialog, so showDialog builds it again instead
                // of reusing old content.
                activity.removeDialog(311);
                activity.showDialog(311);
            }
        } else if (dialogQueue != null) {
            dialogQueue.showDialog(352);
        } else {
            activity.showDialog(352);
        }
        // The pending flag and the unsubscribe-confirm state are cleared after either dialog is
        // shown.
        VnoteManager.getInstance().setVoicemailSetupPending(false);
        VnoteManager.setShowVttConfirmUnsub(0);
    }

    public static void dialNumber(String number, Activity activity, int requestCode) {
        if ((activity == null) || (VnoteManager.isInVoiceCall()) || (number == null)) {
            return;
        }
        // Without CALL_PHONE, permission is requested with code 6 and no call is placed on this
        // invocation.
        if (ColorResolver.checkPermission(activity, "android.permission.CALL_PHONE") != 0) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CALL_PHONE"}, 6);
        } else if (requestCode > 0) {
            activity.startActivityForResult(new Intent("android.intent.action.CALL").setData(Uri.parse("tel:" + number)), requestCode);
        } else {
            activity.startActivity(new Intent("android.intent.action.CALL").setData(Uri.parse("tel:" + number)));
        }
    }

    public static void showPendingDialog(Activity activity)
    {
        int id = VnoteManager.getInstance().getPendingDialogId(false);
        // -1 means no dialog is pending.
        if (id != -1) {
            SubscriptionDialogs.setPlanListFlag(false);
            activity.showDialog(id);
        }
    }

    public static int countVnotesInDir(Context context, int dirId) {
        return countVnotes(context, dirId, false, true);
    }

    // Adds the id to the group of the contact name resolved from the first address, else from the second
    private static void addIdToGroup(Map<String, IdGroup> groups, long id, String address, String altAddress) {
        ContactLookup.ContactInfo contact = resolveContact(address, null);
        if (contact != null) {
            String name = contact.displayName;
            IdGroup group = groups.get(name);
            if (group != null) {
                group.appendId(id);
            } else {
                group = new IdGroup(name, id);
            }
            groups.put(name, group);
            return;
        }
        ContactLookup.ContactInfo altContact = resolveContact(altAddress, null);
        if (altContact != null) {
            String name = altContact.displayName;
            IdGroup group = groups.get(name);
            if (group != null) {
                group.appendId(id);
            } else {
                group = new IdGroup(name, id);
            }
            groups.put(name, group);
        }
    }

    /**
     * Returns null unless the info is a real contact with a non-empty name.
     */
    public static String getContactDisplayName(ContactLookup.ContactInfo contact) {
        if (contact != null && contact.isContact) {
            String name = contact.displayName;
            if (name != null && name.length() > 0) {
                return contact.displayName;
            }
        }
        return null;
    }

    /**
     * Removes only the first match. Returning right after remove also keeps the for-each loop from
     * continuing over a modified Vector.
     */
    public static boolean removeRecipient(Vector<CM_VnoteRecipient> recipients, CM_VnoteRecipient recipient) {
        for (CM_VnoteRecipient existing : recipients) {
            // type 1 addresses are phone numbers and are compared as numbers
            if (existing.getAddressType() == 1) {
                if (PhoneNumberHelper.getInstance().isSameNumber(existing.getAddress(), recipient.getAddress())) {
                    recipients.remove(existing);
                    return true;
                }
                continue;
            }
            if (existing.getAddress().equals(recipient.getAddress())) {
                recipients.remove(existing);
                return true;
            }
        }
        return false;
    }

    public static class VNoteAttachment extends AttachmentBase {
    }

    public static class VnoteRecord {
        int id;
        int dirId;
        String senderName;
        String senderMdn;
        String senderEmail;
        String recipientMdns;
        String recipientEmails;
        String subject;
        String uri;
        String guid;
        String inReplyToGuid;
        String importanceNote;
        String txtSummary;
        int status;
        long outTimestamp;
        long sentTimestamp;
        long recvTimestamp;
        long readTimestamp;
        long replTimestamp;
        long fwdTimestamp;
        String forwardToGuid;
        String inReplyToName;
        String previousSender;
        int importance;
        int permaSave;
        String archiveFolder;
    }

    /**
     * Formats 1 and 2 share text/plain. Unlisted formats return null.
     */
    public static String mimeTypeForFormat(int format) {
        switch (format) {
            case 1:
                return "text/plain";
            case 2:
                return "text/plain";
            case 18:
                return "audio/amr";
            case 19:
                return "audio/amr-wb";
            case 13:
            case 14:
            case 15:
            case 16:
            case 21:
            case 22:
                return "audio/vnd.qcelp";
        }
        return null;
    }

    /**
     * Queues one asynchronous move per folder into dir 3, so messages are still in place when this
     * method returns.
     */
    public static void moveFolderVnotesToInbox() {
        Context context = VnoteManager.getAppContext();
        int folderCount = FolderManager.getInstance().getFolders().size();
        String logMsg = "deleteCustomFoldersAndMoveMessagesToInbox()" + " folderCount=" + folderCount;
        DebugLog.logDebug(6, logMsg);

        // The custom-folder flag is set whenever any folder exists.
        if (folderCount > 0) {
            setCustomFolderFlag(true);
        } else if (folderCount == 0) {
            setCustomFolderFlag(false);
        }

        int currentFolder = 0;

        for (FolderIdProvider folder : FolderManager.getInstance().getFolders()) {
            // current_folder counts from 1. For example, three folders send 1, 2 and 3, each with
            // folder_count 3.
            currentFolder++;
            int folderId = folder.id;
            int count = countVnotesInDir(context, folderId);
            // A folder is skipped only when its count is negative, so empty folders still get a
            // move request.
            if (count >= 0) {
                Data moveData = new Data.Builder()
                        .putString("Action", "com.lanrerex.app.vnotes.action.MOVE_VNOTES")
                        .putInt("from_dir_id", folderId)
                        .putInt("to_dir_id", 3)
                        .putInt("folder_count", folderCount)
                        .putInt("current_folder", currentFolder)
                        .build();
                WorkRequest moveRequest = new OneTimeWorkRequest.Builder(DefaultWorker.class)
                        .setInputData(moveData).build();

                WorkManager.getInstance(context).enqueue(moveRequest);
            }
        }
    }

    public static void queueDefaultWorkerRequest(String action) {
        DebugLog.logDebug(67, "queueDefaultWorkerRequest: queueing " + action);
        Data actionData = new Data.Builder()
                .putString("Action", action)
                .build();

        // Tagging with the action lets the request be found or cancelled by that name.
        WorkRequest actionRequest = new OneTimeWorkRequest.Builder(DefaultWorker.class)
                .setInputData(actionData)
                .addTag(action)
                .build();

        WorkManager.getInstance(
                CM_App.getInstance().getApplicationContext()).enqueue(actionRequest);
    }

    public static int deleteFolderMovingVnotes(FolderIdProvider folder, int dirToId) {
        int count = 0;
        Context context = VnoteManager.getAppContext();

        int dirFromId = folder.id;
        // A move is queued only when this count is positive.
        count = updateFolderVnotes(context, dirFromId, true);
        if (count > 0) {
            Data moveInputData = new Data.Builder()
                    .putString("Action", "com.lanrerex.app.vnotes.action.MOVE_VNOTES")
                    .putInt("from_dir_id", dirFromId)
                    .putInt("to_dir_id", dirToId)
                    .build();

            WorkRequest moveRequest = new OneTimeWorkRequest.Builder(DefaultWorker.class)
                    .setInputData(moveInputData).build();

            WorkManager.getInstance(context).enqueue(moveRequest);
        }

        // The folder is deleted right away, before the queued move has run. Returns the count from
        // updateFolderVnotes.
        FolderManager.getInstance().deleteFolder(folder);
        return count;
    }
}
