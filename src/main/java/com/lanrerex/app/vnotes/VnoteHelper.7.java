package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lanrerex.app.activities.SM_VnoteLazyLoadActivity;
import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.app.worker.DefaultWorker;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import app.analytics.FirebaseEvents;
import attachment.BaseAttachment;
import base.BaseVnoteHelper;
import app.http.ContactValidator;
import mms.VnoteLogFactory;
import mms.VnotesDbUtils;
import app.log2.VvmLog;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import metrics.VvmAnalytics;
import app.permission.ProviderUris;
import app.permission.ToastBottomSheet;
import app.recipients.RecipientInfo;
import app.vtr.XmlResponseParser;
import device.IntHolder;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class VnoteHelper extends BaseVnoteHelper
{
    /**
     * Projection for the list-cache queries in updateListAdapters; the cache index is built from
     * exactly these columns.
     */
    public static final String[] BASE_COLUMNS =
    {
        "_id",
        "dir_id",
        "is_deleted",
        "status",
        "out_timestamp",
        "sender_name"
    };

    /**
     * Plain holder for one vnotes row, filled by loadRecord; fields stay package-private.
     */
    public static class VnoteRecord
    {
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
        String archiveFolder;
        int    status;
        long   outTimestamp;
        long   sentTimestamp;
        long   recvTimestamp;
        long   readTimestamp;
        long   replTimestamp;
        long   fwdTimestamp;
        String forwardToGuid;
        String txtSummary;
        int    permaSave;
        int importance;
        String importanceNote;
    }

    /**
     * The cursor must already sit on a row. The text columns read through getStringOrDefault come
     * back as "" instead of null.
     */
    public static void loadRecord(Cursor cursor, VnoteRecord record)
    {
        record.id = cursor.getInt(cursor.getColumnIndex("_id"));
        record.dirId = cursor.getInt(cursor.getColumnIndex("dir_id"));
        record.senderName = getStringOrDefault(cursor, "sender_name", "");
        record.senderMdn = getStringOrDefault(cursor, "sender_mdn", "");
        record.senderEmail = getStringOrDefault(cursor, "sender_email", "");
        record.subject = getStringOrDefault(cursor, "subject", "");
        record.recipientMdns = getStringOrDefault(cursor, "recipient_mdns", "");
        record.recipientEmails = getStringOrDefault(cursor, "recipient_emails", "");
        record.previousSender = getStringOrDefault(cursor, "previous_sender", "");
        record.guid = getStringOrDefault(cursor, "guid", "");
        record.inReplyToGuid = getStringOrDefault(cursor, "in_reply_to_guid", "");
        record.inReplyToName = getStringOrDefault(cursor, "in_reply_to_name", "");
        record.uri = getStringOrDefault(cursor, "uri", "");
        record.status = cursor.getInt(cursor.getColumnIndex("status"));
        record.outTimestamp = cursor.getLong(cursor.getColumnIndex("out_timestamp"));
        record.sentTimestamp = cursor.getLong(cursor.getColumnIndex("sent_timestamp"));
        record.recvTimestamp = cursor.getLong(cursor.getColumnIndex("recv_timestamp"));
        record.readTimestamp = cursor.getLong(cursor.getColumnIndex("read_timestamp"));
        record.replTimestamp = cursor.getLong(cursor.getColumnIndex("repl_timestamp"));
        record.fwdTimestamp = cursor.getLong(cursor.getColumnIndex("fwd_timestamp"));
        // These three text columns are read directly, so unlike the fields above they can be null.
        record.forwardToGuid = cursor.getString(cursor.getColumnIndex("forward_to_guid"));
        record.txtSummary = cursor.getString(cursor.getColumnIndex("txt_summary"));
        record.permaSave = cursor.getInt(cursor.getColumnIndex("perma_save"));
        record.importance = cursor.getInt(cursor.getColumnIndex("importance"));
        record.importanceNote = cursor.getString(cursor.getColumnIndex("importance_note"));
    }

    /**
     * Share option.
     *
     */
    public static class ShareTarget
    {
        /** Activity that handles the share. */
        public ResolveInfo resolveInfo;

        /** Share target type. */
        public int targetType;

        /**
         * Constructor.
         *
         * @param resolveInfo Activity that handles the share.
         * @param targetType Share target type.
         */
        ShareTarget(ResolveInfo resolveInfo, int targetType)
        {
            this.resolveInfo = resolveInfo;
            this.targetType = targetType;
        }
    }

    /**
     * Custom attachment details.
     *
     */
    public static class VNoteAttachment extends BaseAttachment
    {
    }
    /**
     * Maps a stored file_type code to a file-name extension. The long is narrowed to int before
     * the switch, and any unlisted code gives "".
     */
    private static String fileExtensionForType(long fileType)
    {
        switch ((int) fileType)
        {
            case 23:
            {
                return ".ADF";
            }
            case 18:
            {
                return ".AMR";
            }
            // Same letters as code 18 but lower case; callers get the case exactly as returned
            // here.
            case 29:
            {
                return ".amr";
            }
            case 19:
            {
                return ".AWB";
            }
            case 11:
            {
                return ".EVF";
            }
            case 12:
            {
                return ".EVH";
            }
            case 20:
            {
                return ".MP3";
            }
            case 21:
            {
                // Codes 21 and 22 share one extension, as do codes 1 and 2 below.
                return ".QCP";
            }
            case 22:
            {
                return ".QCP";
            }
            case 1:
            case 2:
            {
                return ".TXT";
            }
            case 28:
            {
                return ".VTA";
            }
            case 24:
            {
                return ".mp4";
            }
            // An unknown type gives an empty extension, not an error, so the file name is left
            // without a suffix.
            default:
            {
                return "";
            }
        }
    }

    /**
     * Returns defaultValue only when the column's value is SQL NULL; an empty string is returned
     * as it is.
     */
    private static String getStringOrDefault(Cursor cursor, String columnName, String defaultValue)
    {
        if (cursor.getString(cursor.getColumnIndex(columnName)) != null) {
            return cursor.getString(cursor.getColumnIndex(columnName));
        } else {
            return defaultValue;
        }
    }

    /**
     * Asks DefaultWorker to run the FILE_SPACE_FREED action in the background.
     */
    public static void enqueueSpaceFreedReport()
    {
        DebugLog.logDebug(67, "ReportSpaceFreed: enqueueUniqueWork SERVICE_FILE_SPACE_FREED");
        Data data = new Data.Builder().putString(
                "Action", "com.lanrerex.app.vnotes.FILE_SPACE_FREED").build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DefaultWorker.class)
                .setInputData(data).addTag("com.lanrerex.app.vnotes.FILE_SPACE_FREED").build();
        // With KEEP, a call made while work of this name is still pending or running is dropped.
        // Repeated calls therefore collapse into one report.
        WorkManager.getInstance(CM_App.getInstance().getApplicationContext()).enqueueUniqueWork(
                "com.lanrerex.app.vnotes.FILE_SPACE_FREED", ExistingWorkPolicy.KEEP, workRequest);
    }

    /**
     * getExternalFilesDir returns null when shared storage is not available, so callers must
     * handle a null File.
     */
    public static File getExternalDir(Context context, String type) {
        return context.getExternalFilesDir(type);
    }

    /**
     * Plan codes: 2 when the menu offers Subscribe, 1 when it offers the trial, 0 otherwise.
     */
    public static int getPlanType()
    {
        // the plan type follows the label offered by the Subscribe menu
        int menuLabel = getSubscribeMenuLabel();

        if (menuLabel == R.string.menu_subscribe)
        {
            return 2;
        }
        else if (menuLabel == R.string.menu_trial)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    public static void startPreferencesForm(Activity parentActivity)
    {
        Intent intent = new Intent(parentActivity, CM_VnotePreferencesForm.class);
        parentActivity.startActivity(intent);
        parentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }



    public static void showNotice(Context context, String str)
    {
        ToastBottomSheet.getInstance().showMessage(context, str);
    }



    /**
     * activityId is both the display mode extra and the request code, so onActivityResult sees the
     * same value.
     */
    public static void startRecordForm(Activity parentActivity, int activityId, int greetingType)
    {
        Intent intent = new Intent(parentActivity, CM_VnoteRecordForm.class);

        intent.putExtra("record_form_display_mode", activityId);

        // The greeting type is only sent for mode 200; other modes ignore greetingType.
        if (activityId == 200)
        {
            intent.putExtra("record_greeting_type", greetingType);
        }

        parentActivity.startActivityForResult(intent, activityId);
    }

    public static void showJoinedNotice(Context context, String beginning, String end)
    {
        ToastBottomSheet.getInstance().showMessage(context, beginning + "\n" + end);
    }



    /**
     * Counts notes in dir 1 against the inbox limit, where a limit of 0 means unlimited.
     */
    public static boolean hasRemainingQuota()
    {
        VnoteManager manager = VnoteManager.getInstance();
        int inboxCount = countVnotesInDir(VnoteManager.getAppContext(), 1);

        // For example, a limit of 50 with 49 notes gives true and with 50 gives false; a limit of
        // 0 is always true.
        return ( (manager.getQueryOptions().inboxLimit == 0) ||
                (inboxCount < manager.getQueryOptions().inboxLimit));
    }



    /**
     * Returns one name per MIME row, in cursor order, or null when the query fails or finds no
     * rows.
     */
    private static String[] loadFilenames(Context c, int vnid)
    {
        String fileNames[] = null;

        Cursor fileTypeCursor = queryMimeByRecordId(c, vnid, new String[] { "filename_only" });
        if(fileTypeCursor != null)
        {
            //move cursor to the beginning
            if (fileTypeCursor.moveToFirst())
            {
                //determine number of files for this VNote
                int fileCount = fileTypeCursor.getCount();

                //prepare array to store file names
                fileNames = new String[fileCount];
                String fileName  = "";
                int p = 0;
                do
                {
                    fileName = fileTypeCursor.getString(fileTypeCursor.getColumnIndex("filename_only"));
                    fileNames[p++] = fileName;

                }while (fileTypeCursor.moveToNext());
            }

            fileTypeCursor.close();
        }
        else
        {
            DebugLog.logError(6, "VnoteSend - filetype not found: " + vnid);
            TimedEvent.post(new VnoteLogFactory.SendEnterLog(false));
        }
        return fileNames;
    }

    /**
     * Builds the progress text for operations 3, 4, 5 and 14; any other operation gives null.
     */
    public static String getDialogMessage(Activity parentActivity, int operation)
    {
        String message = null;

        switch (operation)
        {
            case 3:
            {
                message = parentActivity.getString(R.string.dialog_message_activating_free_trial);
            }
            break;

            case 4:
            {
                message = String.format(parentActivity.getString(R.string.dialog_activating_value_plans),
                                            VnoteManager.getCachedSubscription().getPlanNameById(
                                            VnoteManager.getCachedSubscription().getPendingPlanCode()));
            }
            break;

            case 5:
            {
                // Stays "" when there is no subscriber info, so the format still gets an argument.
                String planName = "";

                if (SubscriptionManager2.getSubscriberInfo().subscriberInfo != null)
                {
                    planName = SubscriptionManager2.getSubscriberInfo().subscriberInfo.getPlanName();
                }

                message = String.format(parentActivity.getString(R.string.dialog_message_deactivating_monthly), planName);
            }
            break;

            case 14:
            {
                message =  parentActivity.getString(R.string.dialog_message_deactivating_free_trial);
            }
            break;
        }

        return message;
    }

    /**
     * A null activity is ignored. Global numbers are normalized before the SMS URI is built.
     */
    public static void openSmsComposer(String phoneNum, Activity parentActivity)
    {
        if (parentActivity == null) {
            return;
        }
        String numberToCompose = phoneNum;
        if (!TextUtils.isEmpty(phoneNum) && ContactValidator.isGlobalNumber(phoneNum)) {
            numberToCompose = normalizeNumber(phoneNum);
        }
        // Commas in a recipient list become semicolons, the separator used between recipients in
        // an sms: URI.
        final String uri = numberToCompose.replace(",", ";");

        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", uri, null));
        // Checking resolveActivity first means a device with no SMS app gets a log entry and
        // analytics event instead of an ActivityNotFoundException.
        if (intent.resolveActivity(parentActivity.getPackageManager()) == null) {
            VvmLog.error("No package found to handle %s", intent.getData());
            FirebaseEvents.logActivityNotResolved(intent.getData());
        } else {
            parentActivity.startActivity(intent);
        }
    }

    /**
     * Shows the message as a long toast, or in the bottom sheet otherwise.
     */
    public static void notifyUser(Context context, String message, boolean showToast) {
        if (showToast) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            showNotice(context, message);
        }
    }

    /**
     * Creates an empty draft-style row and returns its new id, or 0 on failure with
     * resultCodeHolder set to 11.
     */
    public static int insertVnote(Context context,
                                  String contactName,
                                  String messageGuid,
                                  String number,
                                  String replyToGuid,
                                  String replyToName,
                                  int dirId,
                                  IntHolder resultCodeHolder,
                                  int phoneOrFs) {
        TimedEvent.post(new VnoteLogFactory.CreateCallLog(contactName,
                number, messageGuid, replyToGuid, dirId));
        ContentResolver resolver = context.getContentResolver();
        // Seconds, not milliseconds, since the epoch.
        Long tsLong = System.currentTimeMillis() / 1000;
        ContentValues content = new ContentValues();
        {
            content.put("dir_id", dirId);
            content.put("sender_name", contactName);
            content.put("recipient_mdns", number);
            // The guid is the creation second as text, so two inserts in the same second get the
            // same guid.
            content.put("guid", tsLong.toString());
            content.put("in_reply_to_guid", replyToGuid);
            content.put("in_reply_to_name", replyToName);
            content.put("status", 0);
            content.put("sent_timestamp", 0);
            content.put("recv_timestamp", 0);
            content.put("read_timestamp", 0);
            content.put("repl_timestamp", 0);
            content.put("fwd_timestamp", 0);
            content.put("forward_to_guid", 0);
            content.put("subject", "");
            content.put("uri", "");
            content.put("previous_sender", "");
            content.put("vnote_type", phoneOrFs);
        }
        Uri uri;
        Uri uriFailure;
        Uri uriExternalFailure = ProviderUris.providerRootAlt;
        Uri uriInternalFailure = ProviderUris.providerRoot;
        DebugLog.logDebug(6, "VnoteCreate insert started");
        // Special dirs live in the external provider, which has its own failure root URI.
        if (isSpecialVnote(dirId))
        {
            uri = resolver.insert(ProviderUris.vnotesExternal, content);
            uriFailure = uriExternalFailure;
        }
        else
        {
            uri = resolver.insert(ProviderUris.vnotes, content);
            uriFailure = uriInternalFailure;
        }
        DebugLog.logDebug(6, "VnoteCreate insert ended");

        // a failed insert returns the provider root uri
        if (uri.compareTo(uriFailure) == 0)
        {
            // A failed insert is signalled by the provider root URI rather than by null.
            DebugLog.logError(6, "VNOTES PROVIDER - Insert Vnotes Failed! ");
            resultCodeHolder.value = 11;
            TimedEvent.post(new VnoteLogFactory.CreateResultLog(0, resultCodeHolder.value));
            return 0;
        }

        // get the vnote-id from the uri returned from the insert
        String vnoteId = uri.getPathSegments().get(1);
        DebugLog.logDebug(6, "VNOTES PROVIDER - Insert Vnotes Successful - ID = " + vnoteId);
        // On success resultCodeHolder is left as the caller set it and is only logged.
        int voiceNoteId = Integer.parseInt(vnoteId);
        TimedEvent.post(new VnoteLogFactory.CreateResultLog(voiceNoteId, resultCodeHolder.value));
        return voiceNoteId;
    }

    /**
     * Returns the file_type of every MIME row for the note, or null when the query fails or
     * returns no rows. The third argument only selects the provider through isSpecialVnote.
     */
    public static Vector<Integer> getFileTypesForVnote(Context c, int vnid, int contactId) {
        Vector<Integer> fileTypes = null;

        DebugLog.logDebug(6, "getFileTypesFromVnoteWithId Query started for id: " + vnid + " dir: " + contactId);
        Cursor cursor;
        if (isSpecialVnote(contactId))
        {
            cursor = c.getContentResolver().
                query(ContentUris.withAppendedId(ProviderUris.vnotesMimeExternal, vnid), null, null, null, null);
        }
        else
        {
            cursor = c.getContentResolver().
                query(ContentUris.withAppendedId(ProviderUris.vnotesMime, vnid), null, null, null, null);
        }
        DebugLog.logDebug(6, "getFileTypesFromVnoteWithId Query finished");
        if(cursor != null)
        {
            int index = cursor.getColumnIndex("file_type");
            //move cursor to the beginning
            if (cursor.moveToFirst())
            {
                //prepare array to store file types
                fileTypes = new Vector<Integer>();

                do
                {
                    int fileType = cursor.getInt(index);
                    fileTypes.add(new Integer(fileType));
                }while (cursor.moveToNext());
            }

            cursor.close();
        }
        return fileTypes;
    }

    /**
     * Lists plain-text ACTION_SEND handlers that carry CATEGORY_DEFAULT, as MATCH_DEFAULT_ONLY
     * requires.
     */
    public static List<ShareTarget> getShareTargets(Context context)
    {
        PackageManager pm = context.getPackageManager();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Gather the candidate share targets
        List<ResolveInfo> infos = pm.queryIntentActivities(shareIntent,
                                                           PackageManager.MATCH_DEFAULT_ONLY);

        // Manufacture the list of targets we care about
        List<ShareTarget> targets = new ArrayList<ShareTarget>();

        int nTargets = infos.size();
        for (int i = 0; i < nTargets; ++i) {
            //Facebook is left out
            if (!"com.facebook.katana".equals(infos.get(i).activityInfo.packageName)) {
                // Every target kept here gets type 2; only the one package checked above is
                // skipped.
                targets.add(new ShareTarget(infos.get(i), 2));
            }
        }
        return targets;
    }

    /**
     * Position -1 is white. Other positions cycle through green, red and blue, modulo
     * VnoteManager.maxRetries, which must not be 0.
     */
    public static int getColorForPosition(int position)
    {
        int color;
        if (position == -1)
        {
            color = Color.WHITE;
        }
        else
        {
            // With maxRetries 3, position 4 gives 1, which is red. A negative position other than
            // -1 leaves a negative remainder and falls to blue.
            switch (position % VnoteManager.maxRetries)
            {
                case 0:
                {
                    color = Color.GREEN;
                    break;
                }
                case 1:
                {
                    color = Color.RED;
                    break;
                }
                default:
                {
                    color = Color.BLUE;
                    break;
                }
            }
        }

        return color;
    }

    public static void startSavedForm(Activity parentActivity)
    {
        Intent intent = new Intent(parentActivity, CM_VnoteSaved.class);
        parentActivity.startActivity(intent);
        parentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }



    /**
     * Opens the SMS app with the text prefilled and no recipient, so the user picks one there.
     */
    public static void sendSmsWithBody(Activity parentActivity, String text)
    {
        try
        {
            // An empty scheme-specific part leaves the recipient field blank.
            Uri uri = Uri.fromParts("sms", "", null);
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
            smsIntent.putExtra("sms_body", text);
            parentActivity.startActivity(smsIntent);
        }
        catch (ActivityNotFoundException ex)
        {
            showNotice(parentActivity, parentActivity.getString(R.string.nosms_intent));
        }
    }

    /**
     * Rebuilds the action cache from scratch for the selected dir.
     */
    public static void loadRecipientMap(Context context)
    {
        // Cleared first, so entries from a previous dir or selection do not survive.
        clearCache();

        Map<String, IdGroup> map = VnoteManager.getActionCache();

        Uri vNotesUri = ProviderUris.vnotesMimeJoin;
        if (isSpecialVnote(VnoteManager.getInstance().getSelectedDir()))
        {
            vNotesUri = ProviderUris.vnotesMimeJoinExternal;
        }

        // The column numbers used below depend on the order of EXTENDED_PROJECTION.
        Cursor cursor = context.getContentResolver().
            query(vNotesUri,
                  SM_VnoteLazyLoadActivity.EXTENDED_PROJECTION,
                  VnoteManager.getInstance().getSelection(),
                  null,
                  null);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                // record ID
                int vnoteId = cursor.getInt(0);

                // Outside dirs 1 and 2 the note is keyed by its sender (columns 4 and 5). In dirs
                // 1 and 2 it is keyed by each of its recipients.
                if ((VnoteManager.getInstance().getSelectedDir() != 1) &&
                    (VnoteManager.getInstance().getSelectedDir() != 2))
                {
                    // sender MDN
                    String mdn = cursor.getString(4);
                    String email = cursor.getString(5);

                    // add to joined table
                    addDurationForSender(map, vnoteId, mdn, email);

                }
                else
                {
                    String mdn;
                    StringTokenizer tokenizer;

                    // Column 1 holds the comma-separated MDN list and column 9 the email list;
                    // each entry is added on its own.
                    mdn = cursor.getString(1);

                    if (mdn != null)
                    {
                        tokenizer =
                            new StringTokenizer (mdn, ",");

                        // StringTokenizer skips empty tokens, so "a,,b" adds only a and b.
                        while (tokenizer.hasMoreTokens())
                        {
                            // add to joined table
                            addDurationForSender(map, vnoteId, tokenizer.nextToken(), null);
                        }
                    }

                    String email;

                    email = cursor.getString(9);

                    if (email != null)
                    {
                        tokenizer =
                            new StringTokenizer (email, ",");

                        while (tokenizer.hasMoreTokens())
                        {
                            // add to joined table
                            addDurationForSender(map, vnoteId, null, tokenizer.nextToken());
                        }
                    }
                }
            }

            cursor.close();
        }
    }

    public static void startHelpForm(Activity parentActivity)
    {
        //Don't show Help forms in Voice Call mode
        if ( VnoteManager.isInVoiceCall() )
        {
            return;
        }
        // Analytics Event
        VvmAnalytics.logEvent("MENU_HELP");
        Intent intent = new Intent(parentActivity, SM_WebHelpForm.class);
        parentActivity.startActivity(intent);
        parentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static boolean sendDraft(Context context, int vnoteId, String shareTo)
    {
        return sendDraft(context, vnoteId, shareTo, 0);
    }

    /**
     * Returns the first email recipient if there is one, otherwise the first MDN, otherwise "". A
     * column missing from the projection is skipped.
     */
    public static String getFirstRecipient (Cursor cursor)
    {
        int mdnId = -1;
        int emailId = -1;
        if (cursor == null)
        {
            return "";
        }


        mdnId = cursor.getColumnIndex("recipient_mdns");
        emailId = cursor.getColumnIndex("recipient_emails");

        String recipient = "";
        StringTokenizer tokenizer;

        // Emails are checked before MDNs, so a note with both gives the email.
        if (emailId != -1)
        {
            recipient = cursor.getString(emailId);
            if ((recipient != null) && (recipient.length() > 0))
            {
                tokenizer = new StringTokenizer(recipient, ",");

                if (tokenizer.hasMoreTokens())
                {
                    return tokenizer.nextToken();
                }
            }
        }

        if (mdnId != -1)
        {
            recipient = cursor.getString(mdnId);
            if ((recipient != null) && (recipient.length() > 0))
            {
                tokenizer = new StringTokenizer(recipient, ",");

                if (tokenizer.hasMoreTokens())
                {
                    return tokenizer.nextToken();
                }
            }
        }

        return "";
    }

    /**
     * Moves a draft (dir 0) into dir 1 with an out timestamp and wakes the worker. replyReal 0
     * logs shareTo as the send channel; any other value logs it as the reply channel.
     */
    public static boolean sendDraft(Context context, int vnoteId, String shareTo, int replyReal)
    {
        TimedEvent.post(new VnoteLogFactory.SendCallLog(vnoteId));

        // moves the draft to the send dir
        ContentValues vnoteContentValues = new ContentValues();

        // get the existing vnote from the database
        Long timestamp = System.currentTimeMillis()/1000;
        // These stay "" if the query returns no row.
        String recipients = "",
               recipientEmails = "";

        Cursor cursor = queryVnote(context,
                        0, vnoteId,
                        new String[]{"dir_id",
                                     "recipient_mdns",
                                     "recipient_emails"});

        if(cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // only drafts (dir 0) may be sent
                boolean sendInProcess = false;
                // Only dir 0 may be sent; any other dir returns false before anything is updated.
                int vnoteDir = cursor.getInt(0);
                if(vnoteDir != 0)
                {
                    DebugLog.logError(6, "VnoteSend - attempted to send a non-draft vnote" + vnoteId +
                                      ", " + vnoteDir);
                    sendInProcess = true;
                }

                if (sendInProcess)
                {
                    cursor.close();
                    TimedEvent.post(new VnoteLogFactory.SendEnterLog(false));
                    return false;
                }
              recipients = cursor.getString(1);
              recipientEmails = cursor.getString(2);
            }



            cursor.close();
        }
        else
        {
            DebugLog.logError(6, "VnoteSend - draft not found: " + vnoteId);
            TimedEvent.post(new VnoteLogFactory.SendEnterLog(false));
            return false;
        }

        loadFilenames(context, vnoteId);

        //update vnotes dir
        vnoteContentValues.put("dir_id", 1);

        // Seconds since the epoch, the same unit as the guid in insertVnote.
        vnoteContentValues.put("out_timestamp", timestamp);

        // Everything after this depends on the row update succeeding; a failed update returns
        // false with no analytics and no wakeup.
        boolean status = updateVnoteById(context, vnoteId, vnoteContentValues);

        if (status == true)
        {
            // Marks dir 1 dirty so its list is refreshed.
            updateDirtyState(context, 1, true);
            int recipientCount = 0;

            if (recipients != null) {
                // For example, "a,b" with "c" in the emails gives a count of 3.
                String[] tokens = recipients.split(",");
                recipientCount += tokens.length;
            }
            if (recipientEmails != null) {
                String[] tokens = recipientEmails.split(",");
                recipientCount += tokens.length;
            }
            // The event is logged whenever either list is non-null.
            if (recipients != null || recipientEmails != null) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("VVM_RECIPIENT_COUNT",
                        Integer.toString(recipientCount));
                if (replyReal == 0) {
                    params.put("VVM_SENT_BY",
                            shareTo);
                } else {
                    params.put("VVM_REPLY_VIA",
                            shareTo);
                }
                VvmAnalytics.logEventWithParams("VVM_MSG_SENT",
                        params);
            }
            // Wakes the worker only after the note is in dir 1, so it finds the note there.
            AppWorker.wakeup();
        }

        TimedEvent.post(new VnoteLogFactory.SendEnterLog(status));
        return status;
    }

    public static boolean shouldRequestAccounts(Context context)
    {
        // The default is false when the preference was never written.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean requestAccounts = settings.getBoolean("preference_request_get_accounts", false);

        return requestAccounts;
    }

    public static boolean shouldHandleAllPermissions(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the other flags here, this one defaults to true.
        return settings.getBoolean("preference_handle_all_permissions", true);
    }

    public static boolean isLocationToastEnabled(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showLocationToast = settings.getBoolean(
                                                "preference_toast_location",
                                                false);
        return showLocationToast;
    }

    public static void startSentForm(Activity parentActivity)
    {
        Intent intent = new Intent(parentActivity, CM_VnoteSent.class);
        parentActivity.startActivity(intent);
        parentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * dirs must hold at least two entries, because dirs[1] is always read. Returns true if any dir
     * had a cache to update.
     */
    public static boolean updateListAdapters(int[] dirs)
    {
        Context context = VnoteManager.getAppContext();
        Uri dbUri = null;
        boolean updateSuccessful = false;

        // when the first two dirs are the same only that one is refreshed
        int maxSize = (dirs[0] == dirs[1]) ? 1 : dirs.length;

        for (int i = 0; i < maxSize; i++)
        {
            if (isSpecialVnote(dirs[i]))
            {
                dbUri = ProviderUris.vnotesExternal;
            }
            else
            {
                dbUri = ProviderUris.vnotes;
            }

            // don't filter out the INTRO
            String where;
            // Dir 6 keeps every row except is_deleted=2 and does not exclude the intro. Other dirs
            // show only undeleted rows without the intro.
            if (dirs[i] == 6)
            {
                where = new String("dir_id=" + dirs[i] + " AND is_deleted!=2");
            }
            else
            {
                where = new String("dir_id=" + dirs[i] + " AND is_deleted=0 AND " +
                        VnotesDbUtils.getExcludeIntroClause());
            }

            // Uses the same sort as the list form, so cache positions match what is displayed.
            String orderBy = CM_VnoteLazyLoadForm.sortOrder(VnoteManager.getInstance().getSortOrder());

            Cursor cursor = context.getContentResolver().
                                                    query(dbUri,
                                                          BASE_COLUMNS,
                                                          where,
                                                          null,
                                                          orderBy);

            if (cursor != null)
            {
                // The count is read and discarded. A null cursor is still passed to updateIndex
                // below.
                cursor.getCount();
            }

            VnoteCache cache = VnoteManager.getVnoteCache(dirs[i]);

            // A dir without a cache is skipped without marking failure.
            if (cache != null)
            {
                cache.updateIndex(cursor);
                updateSuccessful = true;
            }

            if (cursor != null)
            {
                cursor.close();
            }
        }

        return updateSuccessful;
    }

    /**
     * paymentUrl must already contain a query string, since the source is appended with "&". Any
     * activity not listed here is tagged as inbox.
     */
    public static String appendPaymentSource(Activity activity, String paymentUrl)
    {
        if (activity instanceof CM_VnoteInbox)
        {
            return paymentUrl + "&source=v2tpayment://inbox";
        }
        else if (activity instanceof CM_VnotePlaybackForm)
        {
            return paymentUrl + "&source=v2tpayment://playback";
        }
        else if (activity instanceof CM_VnoteSettingsForm)
        {
            return paymentUrl + "&source=v2tpayment://settings";
        }
        else
        {
            return paymentUrl + "&source=v2tpayment://inbox";
        }
    }

    public static void startSettingsForm(Activity parentActivity)
    {
        //Don't show Settings forms in Voice Call mode
        if ( VnoteManager.isInVoiceCall() )
        {
            return;
        }
        Intent intent = new Intent(parentActivity, CM_VnoteSettingsForm.class);
        parentActivity.startActivity(intent);
        parentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Does nothing while recipient names are off. An empty display name is replaced with the line
     * label for that position.
     */
    public static void refreshVnoteAt(int position)
    {
        if (VnoteManager.recipientNamesEnabled == false)
        {
            return;
        }
        Context context = VnoteManager.getInstance().getAppContext();

        RecipientInfo info = (RecipientInfo) VnoteManager.getInstance().getVnotes().get(position);
        String name = info.getDisplayName();
        if (TextUtils.isEmpty(name))
        {
            info.setDisplayName(getLineLabel(context, position));
        }
        else
        {
            info.setDisplayName(name);
        }
    }

    /**
     * Returns the HTML text of the highest-confidence message in the first transcription block, or
     * "" when there is none.
     */
    public static String resolveDisplayName(XmlResponseParser.XmlResponse response)
    {
        XmlResponseParser.TranscriptionMessage bestMessage = null;

        XmlResponseParser.Transcription transcription = XmlResponseParser.firstBlock(response);
        if (transcription != null) {
            bestMessage = XmlResponseParser.selectHighestConfidence(transcription.messages);

        }
        String subject;
        if (bestMessage != null) {
            subject = bestMessage.textHtml;
        } else {
            subject = "";
        }
        return subject;
    }

    public interface FileCountCallback {
        void onCountsReady(Map<Integer, Integer> map);
    }

    /**
     * Each constant carries the numeric code held in value; the codes run from 1 to 8.
     */
    public enum MessageType {

        WELCOMEVOCEMAIL_MESSAGE_TYPE(1),
        ACTIVATION_MESSAGE_TYPE(2),
        REGULARVOICEMAIL_MESSAGE_TYPE(3),
        TRIALEXPIRATION_MESSAGE_TYPE(4),
        AVATAR_GETTING_STARTED_MESSAGE_TYPE(5),
        AVATAR_WELCOMEVOCEMAIL_MESSAGE_TYPE(6),
        AVATAR_VOICEMAIL_MESSAGE_TYPE(7),
        AVATAR_VIDEO_MESSAGE_TYPE(8);
        public int value;

        MessageType(int value) {
            this.value = value;
        }
    }
}
