package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import com.albebex.vvm.R;
import com.dallenia.common.utils.StorageUtils;
import com.dallenia.common.utils.ThreadUtils;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import base.BaseVnoteHelper;
import app.config4.ConfigManager;
import contacts.ContactLookup;
import app.config2.FeatureFlags;
import folders.FolderIdProvider;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import metrics.VvmAnalytics;
import mms.VnoteLogFactory;
import mms.VnotesDbUtils;
import notification.VoicemailNotifier;
import app.permission.PermissionHelper;
import app.permission.ProviderUris;
import app.recipients.RecipientInfo;
import app.recipients.SourceHolder;
import app.http.ContactValidator;
import app.http.PhoneNumberHelper;

public class VnoteHelper extends BaseVnoteHelper
{
    public static final String[] VNOTES_BASE_COLUMNS = {"_id", "dir_id", "is_deleted", "status", "out_timestamp", "sender_name"};
    private static Lock LOCK = new ReentrantLock();
    private static int sCounter;
    
    static {
        sCounter = 0;
    }
    
    public static class VnoteRecord
    {
        int id;
        int dirId;
        String senderName;
        String senderAddress;
        String subject;
        String guid;
        String inReplyToGuid;
        String inReplyToName;
        String inReplyToAddress;
        String forwardToGuid;
        String recipientEmails;
        String importanceNote;
        String recipientNames;
        int importance;
        long outTimestamp;
        long displayTimestamp;
        long callbackTimestamp;
        long ancestorTimestamp;
        long readTimestamp;
        long receivedTimestamp;
        String contentType;
        String filePath;
        String transcript;
        int permaSave;
        int duration;
        String extras;
    }

    public interface FileCountCallback
    {
        void onCountsReady(Map<Integer, Integer> map);
    }
    private static boolean isLegacyCarrier(final Context context) {
        final String carrier = ConfigManager.getInstance().getConfigValue(17, 0, null);
        return "sprint".equals(carrier) || "sprpre".equals(carrier);
    }
    public static void shareCsv(final Activity activity, final String s) {
        try {
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.TEXT", s);
            intent.setType("text/csv");
            // With no app to handle the share, a notice is shown instead of the exception
            // escaping.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_compose)));
        }
        catch (ActivityNotFoundException ex) {
            showNotice(activity, activity.getString(R.string.noemail_intent));
        }
    }
    public static void emptyFolderSeven(final Context context) {
        // After the provider empties the folder, its message types are refreshed so listings
        // match.
        context.getContentResolver().delete(Uri.withAppendedPath(ProviderUris.vnotesEmptyDirectory, Integer.toString(7)), null, null);
        refreshMessageTypes(7, 7);
    }
    /**
     * Counts the vnotes of a folder, activation messages included.
     */
    public static int countVnotesInDir(final Context context, final int n, final boolean b) {
        return countFolderVnotes(context, n, b, true);
    }
    /**
     * Checks if the app is debuggable.
     * @param context context
     * @return true if this app is debuggable
     */
    public static boolean isAppDebuggable(final Context context) {
        int flags = 0x0;
        final PackageManager packageManager = context.getPackageManager();
        try {
            flags = packageManager.getApplicationInfo(context.getPackageName(), flags).flags;
            // 0x2 is ApplicationInfo.FLAG_DEBUGGABLE. A package that cannot be found leaves flags
            // at 0 and gives false.
            final int flags2 = 0x2 & flags;
            flags = flags2;
        }
        catch (PackageManager.NameNotFoundException ex) {}
        return flags != 0;
    }
    public static void setDeleteCustomFoldersPending(final boolean b) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean("preference_delete_custom_folders_pending", b);
        // commit() writes synchronously, and the stored flag is read back by
        // checkPendingCustomFolderDeletion.
        edit.commit();
    }
    public static void emptyFolderSix(final Context context) {
        context.getContentResolver().delete(Uri.withAppendedPath(ProviderUris.vnotesEmptyDirectory, Integer.toString(6)), null, null);
        refreshMessageTypes(6, 6);
    }
    public static int countFolderVnotes(final Context context, final int n, final boolean b, final boolean b2) {
        // The cached count is used unless a refresh is forced or the folder is the inbox
        if (!b && n != 3 && VnoteManager.getVnoteCache(n).size() >= 0) {
            return VnoteManager.getVnoteCache(n).size();
        }
        // This lock serialises folder counts with the global-limit check, which takes the same
        // lock with tryLock and falls back to a stale total while a count runs here.
        VnoteHelper.LOCK.lock();
        try {
            TimedEvent.post(new VnoteLogFactory.GetDirCountLog(n));
            int n2 = 0;
            int n3 = 29;
            final Uri uri = isExternalDirectory(n) ? ProviderUris.vnotesMimeJoinExternal : ProviderUris.vnotesMimeJoin;
            final String excludeIntroClause = VnotesDbUtils.getExcludeIntroClause();
            final String excludedFileTypesClause = VnotesDbUtils.getExcludedFileTypesClause();
            String s;
            // Folder 6 counts every row except is_deleted=2, so rows with other non-zero deletion
            // values still count. All other folders count only is_deleted=0.
            if (n == 6) {
                s = new String("dir_id=" + n + " AND is_deleted!=2 AND " + excludeIntroClause + " AND " + excludedFileTypesClause + " AND " + "_id" + "=" + "record_id");
            }
            else {
                s = new String("dir_id=" + n + " AND " + "is_deleted" + "=" + 0 + " AND " + excludeIntroClause + " AND " + excludedFileTypesClause + " AND " + "_id" + "=" + "record_id");
            }
            String s2;
            // Unless activation messages are wanted, rows addressed to either activation address
            // are dropped. ifnull turns a null recipient into '' so those rows still pass, because
            // a plain != against NULL is never true in SQL.
            if (!b2) {
                s2 = s + " AND " + "ifnull(" + "recipient_emails" + ", '') != '" + "activate@vvm.carrier.example" + "'";
                s2 = s2 + " AND " + "ifnull(" + "recipient_emails" + ", '') != '" + "activate@vendor.example" + "'";
            }
            else {
                s2 = s;
            }
            VnoteManager.getInstance();
            final String sortOrder = CM_VnoteLazyLoadForm.sortOrder(VnoteManager.getSortOrder());
            final Cursor query = context.getContentResolver().query(uri, VNOTES_BASE_COLUMNS, s2, null, sortOrder);
            if (query != null) {
                // n3 stays 29 when the provider returns no cursor and becomes 0 once the query
                // ran. It is logged together with the count.
                n2 = query.getCount();
                n3 = 0;
            }
            if (query != null) {
                query.close();
            }
            TimedEvent.post(new VnoteLogFactory.GetDirCountEnterLog(n2, n3));
            return n2;
        }
        finally {
            VnoteHelper.LOCK.unlock();
        }
    }
    public static void checkPendingCustomFolderDeletion() {
        final boolean deleteCustomFoldersPending = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).getBoolean("preference_delete_custom_folders_pending", false);
        DebugLog.logDebug(6, "isDeleteCustomFoldersPending()=" + deleteCustomFoldersPending);
        // Custom folders are removed and their messages moved to the inbox only while the pending
        // flag is set.
        if (deleteCustomFoldersPending) {
            DebugLog.logDebug(6, "preference_delete_custom_folders_pending > invoking deleteCustomFoldersAndMoveMessagesToInbox()");
            VnoteHelper.deleteCustomFoldersAndMoveToInbox();
        }
    }
    public static void setDeleteOptionMapped(final Context context, final boolean b) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean("delete_option_mapped", b);
        edit.commit();
    }
    public static int[] intPair(final int n, final int n2) {
        return new int[] { n, n2 };
    }

    public static int lineCount() {
        final Vector<RecipientInfo> recipientInfoList = VnoteManager.getInstance().getVnotes();
        if (recipientInfoList != null) {
            return recipientInfoList.size();
        }
        return 0;
    }
    public static boolean hasEnoughStorage() {
        final StatFs statFs = new StatFs(StorageUtils.getExternalStorageDir().getPath());
        // Both factors are long, so large volumes do not overflow. For example, 4096-byte blocks ×
        // 100 free blocks = 409600 bytes, which is under 500000, so false.
        final long availableBytes = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
        DebugLog.logDebug(6, "Bytes avail: " + availableBytes);
        return availableBytes >= 500000L;
    }
    public static void setRequestGetAccounts(final Context context, final boolean b) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean("preference_request_get_accounts", b);
        edit.commit();
    }
    public static int countMatchingVnotes(final Context context, final VnoteHelper.VnoteRecord vi, final int i) {
        Cursor cursor;
        // With neither a sender address nor an out timestamp, matching falls back to the sender
        // name. The result is the first column of the first row, or 0 when there is no cursor or
        // no row.
        if (TextUtils.isEmpty(vi.senderAddress) && vi.outTimestamp == 0) {
            cursor = VnoteHelper.querySenderVnotes(context, i, vi.senderName);
        }
        else {
            cursor = VnoteHelper.queryVnoteByRecord(context, i, VnoteHelper.isExternalDirectory(i), vi);
        }
        int int1 = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int1 = cursor.getInt(0);
            }
            cursor.close();
        }
        return int1;
    }

    /**
     * Unread means bit 0x2 is clear. Unlike countFolderVnotes, the excluded-file-types clause is
     * not applied here.
     */
    public static int getUnreadInboxCount(final Context context) {
        int count = 0;
        final String[] escvnotes_COLUMNS = {"_id", "status", "dir_id", "is_deleted"};
        final ContentResolver resolver = context.getContentResolver();
        final String s = "(" + "status" + " & " + "2" + " == 0 ) AND " + "dir_id" + "=" + 3 + " AND " + "is_deleted" + "=" + 0 + " AND " + VnotesDbUtils.getExcludeIntroClause();
        DebugLog.logDebug(6, "getNumberOfUnreadInboxMessages query start");
        final Cursor query = resolver.query(ProviderUris.vnotes, escvnotes_COLUMNS, s, null, null);
        if (query != null) {
            count = query.getCount();
            query.close();
        }
        return count;
    }
    /**
     * Folder 5 and every id from 100 up are read and written through the external URIs.
     */
    public static boolean isExternalDirectory(final int n) {
        return n == 5 || n >= 100;
    }
    public static void setHandleAllPermissions(final Context context, final boolean b) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean("preference_handle_all_permissions", b);
        edit.commit();
    }
    public static String formatAddress(final String s) {
        return PhoneNumberHelper.getInstance().formatNumber(s);
    }
    /**
     * Counts the non-deleted vnotes of folder 5 and the custom folders, plus those of folders 3, 6 and 7.
     */
    public static int countAllFolderVnotes(final Context context) {
        final String excludeIntroClause = VnotesDbUtils.getExcludeIntroClause();
        final String excludedFileTypesClause = VnotesDbUtils.getExcludedFileTypesClause();
        final Uri uri = ProviderUris.vnotesMimeJoinExternal;
        final ArrayList<Integer> folderIds = FolderIdProvider.getFolderIds();
        String str2;
        // Custom folder ids are joined into one IN list. For example, ids 101 and 102 give "dir_id
        // IN (101,102)". With no ids, only folder 5 is matched.
        if (folderIds.size() > 0) {
            String str = "" + Integer.toString(folderIds.get(0).intValue());
            for (int i = 1; i < folderIds.size(); ++i) {
                str = str + "," + Integer.toString(folderIds.get(i).intValue());
            }
            str2 = "_id=record_id AND " + excludedFileTypesClause + " AND " + excludeIntroClause + " AND (dir_id=5 OR dir_id IN (" + str + ")) AND is_deleted=0";
        }
        else {
            str2 = "_id=record_id AND " + excludedFileTypesClause + " AND " + excludeIntroClause + " AND dir_id=5 AND is_deleted=0";
        }
        VnoteManager.getInstance();
        final String sortOrder = CM_VnoteLazyLoadForm.sortOrder(VnoteManager.getSortOrder());
        int count = 0;
        ContentResolver resolver = context.getContentResolver();
        String[] escvnotes_BASE_COLUMNS = VnoteHelper.VNOTES_BASE_COLUMNS;
        // External and internal folders sit behind different URIs, so two queries are run and
        // their row counts added.
        Cursor cursor = resolver.query(uri, escvnotes_BASE_COLUMNS, str2, null, sortOrder);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        final Uri vnotesMimeJoin = ProviderUris.vnotesMimeJoin;
        // These are the same deletion rules as countFolderVnotes: folder 6 keeps all but
        // is_deleted=2, while folders 3 and 7 need is_deleted=0.
        final String string = new StringBuilder().append("_id=record_id AND ").append(excludedFileTypesClause).append(" AND ").append(excludeIntroClause).toString() + " AND ((dir_id=6 AND is_deleted!=2)" + " OR (_id=" + "record_id" + " AND dir_id=3 AND " + "is_deleted" + "=" + 0 + " AND " + excludeIntroClause + ")" + " OR (_id=" + "record_id" + " AND dir_id=7 AND " + "is_deleted" + "=" + 0 + " AND " + excludeIntroClause + "))";
        Cursor cursor2 = context.getContentResolver().query(vnotesMimeJoin, escvnotes_BASE_COLUMNS, string, null, sortOrder);
        if (cursor2 != null) {
            count += cursor2.getCount();
            cursor2.close();
        }
        return count;
    }
    public static boolean isMainDirectory(final int n) {
        return 3 == n || 2 == n || 7 == n || 6 == n;
    }
    public static void setImportanceEnabled(final Context context, final boolean b) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean("preference_importance_enabled", b);
        edit.commit();
    }
    public static String buildUiId(final int i, final int n) {
        // The id is written in upper-case hex. For example, i=255 gives "UI-FF" followed by the
        // extension for type n.
        return new StringBuffer("UI-" + Integer.toHexString(i).toUpperCase()).append(VnoteHelper.fileExtensionForType(n)).toString();
    }
    /**
     * Returns null for a null or empty address, without READ_CONTACTS, or when nothing matches. If
     * array is given, array[0] receives the cached count or the contact flags. Only found contacts
     * are cached in the string map, so a miss is looked up again on every call.
     */
    public static ContactLookup.ContactInfo resolveContact(final String s, final int[] array) {
        final ContactLookup instance = ContactLookup.getInstance();
        final ContactLookup.ContactInfo contactInfo = new ContactLookup.ContactInfo();
        if (s != null && s.length() >= 1) {
            Label_0097: {
                if (PermissionHelper.hasPermission(VnoteManager.getAppContext(), "android.permission.READ_CONTACTS")) {
                    final SourceHolder sourceHolder = (SourceHolder)VnoteManager.getStringMap().get(s);
                    if (sourceHolder != null) {
                        if (array != null) {
                            array[0] = sourceHolder.getCount();
                        }
                        return sourceHolder.getSource();
                    }
                    boolean success;
                    String key;
                    // Addresses that are not valid emails and email addresses are looked up with
                    // different arguments.
                    if (!ContactValidator.isValidEmail(s)) {
                        DebugLog.logVerbose(6, "getPbEntryFromAddress: Looking up " + s + " in phonebook");
                        instance.lookupContact(s, 30, contactInfo);
                        success = contactInfo.found;
                        key = null;
                        if (success) {
                            key = s;
                            success = true;
                        }
                        else {
                            success = false;
                        }
                    }
                    else if (s.equalsIgnoreCase("voicemail-feedback@vendor.example")) {
                        success = false;
                        key = null;
                    }
                    else {
                        DebugLog.logVerbose(6, "Looking up " + s + " in phonebook");
                        instance.lookupContact(s, 8, contactInfo);
                        success = contactInfo.found;
                        key = null;
                        if (success) {
                            success = true;
                            key = s;
                        }
                        else {
                            success = false;
                        }
                    }
                    if (success) {
                        DebugLog.logVerbose(6, "Contact was found.");
                        if (array != null) {
                            array[0] = contactInfo.flags;
                        }
                        final SourceHolder value = new SourceHolder(contactInfo);
                        VnoteManager.getStringMap().put(s, value);
                        VnoteManager.getStringMap().put(key, value);
                        return contactInfo;
                    }
                    break Label_0097;
                }
                DebugLog.logDebug(6, "Contacts permission denied, returning null");
                return null;
            }
            DebugLog.logVerbose(6, "Contact was not found.");
        }
        return null;
    }
    public static boolean isNumberVnotesOverGlobalLimit(final Context context) {
        final int configInt = ConfigManager.getInstance().getConfigInt(12802, 0, Integer.MAX_VALUE);
        // tryLock keeps this check from waiting behind a running folder count. When the lock is
        // busy, the total from the last successful call is used instead, which is 0 until one
        // succeeds.
        if (VnoteHelper.LOCK.tryLock()) {
            boolean n;
            try {
                // The fresh total is stored so that later calls which cannot get the lock compare
                // against it.
                VnoteHelper.sCounter = countAllFolderVnotes(context);
                int sCounter = VnoteHelper.sCounter;
                n = (sCounter >= configInt);
                DebugLog.logDebug(6, "isNumberVnotesOverGlobalLimit got DB lock, returning " + n + ", lastNumberVnotesFromAllFolders " + VnoteHelper.sCounter);
                return n;
            }
            finally {
                VnoteHelper.LOCK.unlock();
            }
        }
        final int sCounter = VnoteHelper.sCounter;
        boolean n = (sCounter >= configInt);
        DebugLog.logDebug(6, "isNumberVnotesOverGlobalLimit could not get DB lock, returning " + n + ", " + "lastNumberVnotesFromAllFolders" + " " + VnoteHelper.sCounter + ", " + VnoteHelper.LOCK.toString());
        return n;
    }
    public static synchronized void setImportanceWithId(final Context context, final int recordId, final int n, final int i, String s) {
        if (s == null) {
            s = "";
        }
        DebugLog.logDebug(6, "setImportanceWithId recordId=" + recordId);
        DebugLog.logDebug(6, "setImportanceWithId dirId=" + n);
        DebugLog.logDebug(6, "setImportanceWithId importance=" + i);
        DebugLog.logDebug(6, "setImportanceWithId importanceNote=" + s);
        final VnoteCache vnoteCache = VnoteManager.getVnoteCache(n);
        final CachedVnoteInfo itemById = vnoteCache.getItemById(recordId);
        int currentImportance;
        String currentNote;
        if (itemById != null) {
            currentImportance = itemById.getImportance();
            currentNote = itemById.getImportanceNote();
        }
        else {
            final Cursor vnote = vnoteCache.queryVnote(context, recordId, new String[] { "importance", "importance_note" });
            if (vnote == null) {
                DebugLog.logDebug(6, "setImportanceWithId cursor is null, exiting");
                return;
            }
            if (!vnote.moveToFirst()) {
                vnote.close();
                DebugLog.logDebug(6, "setImportanceWithId cursor.moveToFirst is false, exiting");
                return;
            }
            currentImportance = vnote.getInt(0);
            currentNote = vnote.getString(1);
            vnote.close();
        }
        // Nothing is written when importance and note both match. The null note became "" above,
        // so a stored null note never matches and gets rewritten as "".
        if (currentImportance == i && s.equals(currentNote)) {
            DebugLog.logDebug(6, "setImportanceWithId same data, no update required exiting");
            return;
        }
        // Only a cached item is updated here. An uncached record gets just the row write below.
        if (itemById != null) {
            itemById.setImportance(i);
            itemById.setImportanceNote(s);
            DebugLog.logDebug(6, "setImportanceWithId CachedVnoteinfo update ended");
        }
        final ContentValues contentValues = new ContentValues();
        final ContentResolver contentResolver = context.getContentResolver();
        contentValues.put("importance", Integer.valueOf(i));
        contentValues.put("importance_note", s);
        DebugLog.logDebug(6, "setImportanceWithId DB update started");
        if (isExternalDirectory(n)) {
            contentResolver.update(Uri.withAppendedPath(ProviderUris.vnotesExternal, String.valueOf(recordId)), contentValues, null, null);
            DebugLog.logDebug(6, "setImportanceWithId (external) DB update ended");
        }
        else {
            contentResolver.update(Uri.withAppendedPath(ProviderUris.vnotes, String.valueOf(recordId)), contentValues, null, null);
            DebugLog.logDebug(6, "setImportanceWithId DB update ended");
        }
        // The event fires for any change made while the note is non-empty, even if only the
        // importance changed.
        if (!s.isEmpty()) {
            VvmAnalytics.logEvent("VVM_NOTE_SAVED");
        }
    }

    public static String getAddressFromLineType(final int n, final boolean b) {
        final Vector<RecipientInfo> vnotes = VnoteManager.getInstance().getVnotes();
        // 99999 and -1 are treated as no line and give "". An index outside the list is caught
        // below and also gives "".
        if (vnotes != null && VnoteManager.addressEnabled && n != 99999 && n != -1) {
            try {
                if (b) {
                    return VnoteHelper.formatAddress(vnotes.get(n).getAddress());
                }
                return vnotes.get(n).getAddress();
            }
            catch (Exception ex) {
                DebugLog.logError(6, "Exception in getAddressFromLineType: " + ex);
                return "";
            }
        }
        return "";
    }
    /**
     * Looks up the contact for the given address and passes it to {@link #getValidAddress}.
     *
     * @param address address to look up
     * @return the result of {@link #getValidAddress}, or null for a null address
     */
    public static String lookupValidAddress(final String address) {
        if (address == null) {
            return null;
        }
        return getValidAddress(resolveContact(address, null));
    }
    private static boolean isFirstLine(final int n) {
        return n == 0;
    }

    public static void setLatestLanguage(final Context context, final String s) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putString("latest_language", s);
        edit.commit();
    }
    public static void countVnotesAsync(final Context context, final FileCountCallback fileCountCallback) {
        // The callback runs on the executor thread, not the main thread. Each count forces a
        // database query and includes activation messages.
        ThreadUtils.runOnNewExecutor(new Runnable() {
            @Override
            public void run() {
                final Map<Integer, Integer> counts = new HashMap<>();
                counts.put(3, countFolderVnotes(context, 3, true, true));
                counts.put(5, countFolderVnotes(context, 5, true, true));
                counts.put(6, countFolderVnotes(context, 6, true, true));
                counts.put(7, countFolderVnotes(context, 7, true, true));
                // Folder 2 is counted only when this flag is set.
                if (FeatureFlags.testOff) {
                    counts.put(2, countFolderVnotes(context, 2, true, true));
                }
                fileCountCallback.onCountsReady(counts);
            }
        });
    }

    public static File getExternalParentDir(final Context context) {
        final File externalDir = getExternalDir(context, "");
        if (externalDir != null) {
            return externalDir.getParentFile();
        }
        return null;
    }
    /**
     * Returns whether the top activity of the running task is the system's GrantPermissionsActivity.
     */
    public static boolean isGrantPermissionsActivityOnTop(final Context context) {
        final ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");
        if (activityManager != null) {
            // Only the top task is asked for. Since Android 5.0 getRunningTasks reports only the
            // caller's own tasks.
            final List<ActivityManager.RunningTaskInfo> running = activityManager.getRunningTasks(1);
            if (running != null && running.size() > 0) {
                final ActivityManager.RunningTaskInfo taskInfo = running.get(0);
                if (taskInfo != null) {
                    final ComponentName topActivity = taskInfo.topActivity;
                    if (topActivity != null && topActivity.getClassName() != null && topActivity.getClassName().endsWith("GrantPermissionsActivity")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Returns the number of batch results, which is 0 when the batch throws. The cache is still
     * updated for every id whatever the batch outcome.
     */
    public static int setPermaSaveWithId(final Context context, final ArrayList<Integer> list, final int n, final int permaSave) {
        final ContentResolver contentResolver = context.getContentResolver();
        DebugLog.logDebug(6, "setPermaSaveWithId recordIds=" + list.toString());
        DebugLog.logDebug(6, "setPermaSaveWithId dirId=" + n);
        DebugLog.logDebug(6, "setPermaSaveWithId permaSave=" + permaSave);
        final ContentValues contentValues = new ContentValues();
        contentValues.put("perma_save", Integer.valueOf(permaSave));
        final ArrayList<ContentProviderOperation> list2 = new ArrayList<ContentProviderOperation>();
        for (int i = 0; i < list.size(); ++i) {
            Uri uri;
            // All ids use the URI family of folder n, so every record in the list must belong to
            // that folder.
            if (VnoteHelper.isExternalDirectory(n)) {
                uri = Uri.withAppendedPath(ProviderUris.vnotesExternal, Integer.toString((int)list.get(i)));
            }
            else {
                uri = Uri.withAppendedPath(ProviderUris.vnotes, Integer.toString((int)list.get(i)));
            }
            list2.add(ContentProviderOperation.newUpdate(uri).withSelection(Integer.toString((int)list.get(i)), null).withValues(contentValues).build());
        }
        ContentProviderResult[] applyBatch = null;
        try {
            applyBatch = contentResolver.applyBatch("com.dallenia.provider", list2);
        }
        catch (RemoteException ex2) {
            ex2.printStackTrace();
        }catch (OperationApplicationException ex) {
            ex.printStackTrace();
        }
        finally {
            DebugLog.logDebug(6, "setPermaSaveWithId DB update ended");
        }
        final VnoteCache vnoteCache = VnoteManager.getVnoteCache(n);
        for (final int i2 : list) {
            final CachedVnoteInfo itemById = vnoteCache.getItemById(i2);
            if (itemById != null) {
                itemById.setPermaSave(permaSave);
            }
        }
        DebugLog.logDebug(6, "setPermaSaveWithId results " + ((applyBatch != null) ? applyBatch.length : 0));
        int n2;
        if (applyBatch != null) {
            n2 = applyBatch.length;
        }
        else {
            n2 = 0;
        }
        return n2;
    }
    /**
     * Collapses three flags into one code: 3 when the second and third are set,
     * 2 for the second alone, 1 for the third alone, and 0 otherwise or when the first is off.
     */
    public static int selectionCode(final boolean b, final boolean b2, final boolean b3) {
        if (b) {
            if (b2 && b3) {
                return 3;
            }
            if (b2) {
                return 2;
            }
            if (b3) {
                return 1;
            }
        }
        return 0;
    }
    /**
     * Below API 28, this falls back to ActivityThread by reflection. Any reflection failure is
     * rethrown unchecked.
     */
    public static String currentProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return android.os.Process.myProcessName();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        } else {
            try {
                return (String) Class.forName("android.app.ActivityThread")
                        .getDeclaredMethod("currentProcessName")
                        .invoke(null);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }
    public static boolean isSingleGranted(final String[] permissions, final int[] grantResults) {
        return permissions != null && permissions.length == 1 && grantResults[0] == 1;
    }
    /**
     * n is the record id and n2 the folder id. Being static synchronized, this shares the class
     * lock with setImportanceWithId, so their read-then-write steps on cache and row never
     * interleave.
     */
    public static synchronized void setReadWithId(final Context context, final int n, final int n2) {
        TimedEvent.post(new VnoteLogFactory.SetReadDirLog(true, n, n2));
        final VnoteCache vnoteCache = VnoteManager.getVnoteCache(n2);
        final CachedVnoteInfo itemById = vnoteCache.getItemById(n);
        long status;
        if (itemById != null) {
            status = (int) itemById.getStatus();
        }
        else {
            // A record missing from the cache is read from the database. No cursor or no row ends
            // the call with a failure log and no write.
            final Cursor vnote = vnoteCache.queryVnote(context, n, new String[] { "status" });
            if (vnote == null) {
                TimedEvent.post(new VnoteLogFactory.SetReadLog(4));
                return;
            }
            if (!vnote.moveToFirst()) {
                vnote.close();
                TimedEvent.post(new VnoteLogFactory.SetReadLog(29));
                return;
            }
            status = vnote.getInt(0);
            vnote.close();
        }
        if (isRead(status)) {
            VnoteManager.getInstance().onNoop();
            return;
        }
        final ContentValues contentValues = new ContentValues();
        final ContentResolver contentResolver = context.getContentResolver();
        // read_timestamp is stored in seconds, not milliseconds.
        final long epochSecond = System.currentTimeMillis() / 1000L;
        final Long value = epochSecond;
        // Bit 0x2 marks a vnote as read, and the unread query in getUnreadInboxCount tests the
        // same bit. For example, status 5 becomes 7, with the other bits kept.
        final long n3 = status | 0x2L;
        contentValues.put("status", n3);
        contentValues.put("read_timestamp", value);
        DebugLog.logDebug(6, "setReadWithId update started");
        if (isExternalDirectory(n2)) {
            contentResolver.update(Uri.withAppendedPath(ProviderUris.vnotesExternal, String.valueOf(n)), contentValues, null, null);
            DebugLog.logDebug(6, "setReadWithId update ended");
            if (itemById != null) {
                final long[] timestamps = itemById.getTimestamps();
                itemById.setStatus(n3);
                // Index 3 of the cached timestamps mirrors the read_timestamp column and must get
                // the same seconds value.
                timestamps[3] = epochSecond;
                itemById.setTimestamps(timestamps);
            }
        }
        else {
            contentResolver.update(Uri.withAppendedPath(ProviderUris.vnotes, String.valueOf(n)), contentValues, null, null);
            DebugLog.logDebug(6, "setReadWithId update ended");
            if (itemById != null) {
                final long[] timestamps2 = itemById.getTimestamps();
                itemById.setStatus(n3);
                timestamps2[3] = epochSecond;
                itemById.setTimestamps(timestamps2);
            }
            // Only non-external folders clear the notification and lower the unread count.
            // External folders just get the row and cache written.
            VoicemailNotifier.getInstance().removeNotification(n);
            VnoteManager.getInstance().decrementUnreadCountForMessage(n, false);
        }
        TimedEvent.post(new VnoteLogFactory.SetReadLog(0));
        VnoteManager.getInstance().onNoop();
    }
}
