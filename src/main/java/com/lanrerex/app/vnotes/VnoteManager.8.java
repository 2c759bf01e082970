package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;
import androidx.work.Data;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import app.config2.Switches;
import device.IntHolder;
import dialogs.DialogHelper;
import app.logging.DebugLog;
import manager.BaseManager;
import app.media.SoundUtils;
import metrics.VvmAnalytics;
import mms.ServiceEventListener;
import mms.VnoteQueries;
import mms.VoicemailService;
import app.net.StatusListener;
import app.net.UpgradeManager;
import app.permission.PermissionHelper;
import app.permission.ProviderUris;
import permission.WorkScheduler;
import app.recipients.AddressCallback;
import app.recipients.DialogDismissListener;
import app.recipients.NoOpHelper;
import app.recipients.RecentRecipients;
import app.recipients.RecipientInfo;
import app.recipients.TaskDescriptionFactory;
import app.telephony.StateStore;
import text.TextHelper;
import theme.ThemeColors;
import app.log2.VvmLog;
import app.vtr.VttService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class VnoteManager extends BaseManager implements
        ServiceEventListener,
        ProviderUris, BaseColumns, StatusListener,
        UpgradeManager.CompletionCallback, UpgradeManager.ResultCallback, DialogHelper.Callback {

    private static String feedbackEmail;
    private static StateStore settingsStore;
    private static Handler mainHandler;
    private static Handler backgroundHandler;
    private static Handler backgroundUploadHandler;
    public static boolean enabled;
    private static VnoteManager instance;
    private static CM_App app;
    private static long lastContactsChangeTime;
    private static boolean batchDeleteAlarmSet;
    private static Object lock;
    private static String cachedLocale;

    private RecentRecipients contactsSync;
    private Vector<StatusListener> contentListeners;
    private Vector<UpgradeManager.CompletionCallback> countListeners;
    private Vector<UpgradeManager.ResultCallback> errorListeners;
    private boolean dirty;
    private boolean firstRun;
    private int activityType;
    private Vector<DialogDismissListener> folders;
    private AddressCallback accountInfo2;
    private boolean isSyncing = false;
    private boolean hasNetworkError = false;
    private ContactsObserver contactsObserver = null;
    private Activity currentActivity = null;
    private Handler uiHandler = null;
    private boolean backupScheduled = false;
    private boolean adsChecked = false;
    private int batchDeletePending = 0;
    private String batchIntervalSeconds = "";
    private String statusText = "";
    private boolean refreshPending = false;
    private boolean upgradePending = false;
    private boolean restorePending = false;
    MoveManager moveManager = new MoveManager();
    private Vector<RecipientInfo> filters = null;
    private boolean paused = false;
    private int folderId;
    private boolean contactsEnabled;
    private QueryOptions queryOptions;
    private boolean started;
    private Handler workerHandler;
    private Handler timerHandler;
    private int lastTimeState;

    /**
     * Runs one queued list action off the main thread. arg1 picks the action, arg2 is the folder
     * and obj is an ArrayList of arguments. Every branch, including unknown actions, ends with a
     * message sync request.
     */
    private class MessageTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... objs) {
            Message message = (Message)objs[0];
            ArrayList data = (ArrayList)message.obj;
            int whichFolder = message.arg2;
            switch (message.arg1) {
                case 1:
                    ArrayList readMessages = (ArrayList) data.get(0);
                    VnoteHelper.markAsRead(app.getApplicationContext(), readMessages, whichFolder);
                    requestMessageSync();
                    break;

                // data: 0 = list of ids, 1 = list of urls
                case 2:
                    ArrayList ids = (ArrayList) data.get(0);
                    ArrayList urls = (ArrayList) data.get(1);

                    VnoteHelper.updateRecordStatuses(VnoteManager.getAppContext(), ids, urls, whichFolder);

                    requestMessageSync();
                    break;

                // Reads indexes 0, 2 and 3, so the list needs at least four entries. Index 2 must
                // be a String and index 3 an Integer, or the casts throw.
                case 3:
                    ArrayList requestedIds = (ArrayList) data.get(0);
                    int unsentRecords = VnoteHelper.countUnsentRecords(
                            app.getApplicationContext(),
                            requestedIds,
                            whichFolder,
                            (Integer) data.get(3));

                    VvmAnalytics.logPermaSaveToggled((String) data.get(2), unsentRecords, (Integer) data.get(3));

                    requestMessageSync();
                    break;

                default:
                    requestMessageSync();
                    break;
            }

            return null;
        }
    }

    /**
     * Creates the listener vectors. Until this has run they are null, and the add and remove
     * listener methods then do nothing.
     */
    private class InitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            CM_App.getInstance().registerDateAndMediaReceivers();

            contentListeners = new Vector<>();
            countListeners = new Vector<>();
            errorListeners = new Vector<>();
            folders = new Vector<>();
            feedbackEmail = "voicemail-feedback@support.example";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            // With readAgain false these defaults are applied only once. setDefaultValues never
            // overwrites a value that is already stored.
            PreferenceManager.setDefaultValues(app, R.xml.vnote_preferences, false);
            if (Switches.secondaryFlag || Switches.enabledFlag) {
                PreferenceManager.setDefaultValues(app, R.xml.vnotes_preferences_notification_settings, true);
            } else {
                PreferenceManager.setDefaultValues(app, R.xml.vnotes_preferences_notification_settings_vvm, true);
                // On this branch a stored mode of 2 is turned into 1.
                if (getVttNotificationMode(app) == 2) {
                    setVttNotificationMode(app, 1);
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            // The MWI preference is forced off on every start, whatever was stored before.
            editor.putBoolean("preference_vnotes_mwi", false);
            editor.commit();
            firstRun = isShowContactPictures(app);
            adsChecked = hasDataConsent(app);
            lastTimeState = getTimeFormatPreference();

            // if the app is already granted contacts permissions, register the observer
            if (PermissionHelper.hasContactsPermission(VnoteManager.getAppContext())) {
                registerContactsObserver();
            }
            VnoteHelper.createNomediaFiles();

            return null;
        }
    }

    /**
     * Reacts only to the batch delete action and ignores any other intent sent to it.
     */
    static final class BatchDeleteReceiver extends BroadcastReceiver {
        public BatchDeleteReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if( "com.lanrerex.app.vnotes.intent.action.BATCH_DELETE_VNOTE_MESSAGE".equals( intent.getAction() ) ) {
                sendBatchDeleteAlarm();
            }
        }
    }

    static final class BackgroundUploadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Ignored while the background upload handler is null.
            if( "com.lanrerex.app.vnotes.intent.action.BACKGROUND_UPLOAD_TIMER".equals(intent.getAction()) && backgroundUploadHandler != null ) {
                // Drops any queued message 4 first, so each timer firing leaves at most one upload
                // request waiting.
                if(backgroundUploadHandler.hasMessages(4)){
                    backgroundUploadHandler.removeMessages(4);
                }

                DebugLog.logInfo(6, "Background Upload timer fired");
                Message message = backgroundUploadHandler.obtainMessage();
                message.what = 4;
                message.arg1 = 0;
                message.arg2 = 0;
                backgroundUploadHandler.sendMessage(message);
            }
        }
    }

    static final class AirplaneModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.AIRPLANE_MODE".equals(intent.getAction() ) ) {
                VoicemailService.getInstance().sendUiEventWithData(178, 0L, 0L, null, true);
            }
        }
    }

    /**
     * Returns the stored theme. On first use it picks one, and once it corrects older stored
     * values.
     */
    public int resolveTheme() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        int theme = prefs.getInt("preference_theme", -1);
        SharedPreferences.Editor editor = prefs.edit();

        // No stored theme. Uses the device theme mode if that is enabled, otherwise 1.
        if (theme < 0) {
            int newTheme;
            if (isDeviceThemeEnabled()) {
                newTheme = getThemeMode();
            } else {
                newTheme = 1;
            }
            editor.putInt("preference_theme", newTheme);
            editor.putBoolean("correct_preference_theme_set", true);
            editor.putBoolean("preference_use_device_theme", isDeviceThemeEnabled());
            return newTheme;
        }

        boolean deviceOSThemePrefSet = prefs.contains("preference_use_device_theme");
        // theme set to an incorrect value so re-set pref for 'theme'
        if (!prefs.getBoolean("correct_preference_theme_set", false) && !deviceOSThemePrefSet) {
            int correctedTheme;
            // Maps older values 0 to 1 and 1 to 2, and keeps any other value. For example a stored
            // 0 comes back as 1, which the log names THEME_LIGHT.
            if (theme == 0) {
                correctedTheme = 1;
            } else if (theme == 1) {
                correctedTheme = 2;
            } else {
                correctedTheme = theme;
            }

            DebugLog.logError(6,
                    "Detected incorrect PREFERENCE_THEME value (%s) in shared pref. Re-setting " +
                            "PREFERENCE_THEME to %s and PREFERENCE_USE_DEVICE_THEME to %s",
                    theme, (correctedTheme == 2 ? "THEME_DARK" : "THEME_LIGHT") + " (" + correctedTheme + ")",
                    correctedTheme == 0 ? "true" : "false");

            editor.putInt("preference_theme", correctedTheme);
            editor.putBoolean("preference_use_device_theme", (correctedTheme == 0));
            theme = correctedTheme;
        }
        editor.putBoolean("correct_preference_theme_set", true);
        editor.commit();

        return theme;
    }

    public void registerContactsObserver() {
        // Nothing is registered while no observer object exists. Descendant URIs are watched too.
        if (contactsObserver != null) {
            app.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_VCARD_URI, true, contactsObserver);
        }
    }

    /**
     * Inserts the record into folder scope with flags ORed into its status, then one attachment
     * row per part. Failures are reported as 11 in operationResult.
     */
    public void insertVnotes(int scope, VnoteHelper.VnoteRecord vnote, Vector<VnoteHelper.VNoteAttachment> parts, Vector<Integer> nodes, int flags, IntHolder operationResult) {
        ContentResolver resolver = app.getContentResolver();

        vnote.dirId = scope;
        vnote.status |= flags;

        ContentValues vnoteInfo = VnoteHelper.recordValues(vnote);
        Uri ret = resolver.insert(ProviderUris.vnotes, vnoteInfo);
        // If the insert failed, bail now...this keeps us from crashing
        // on the following ret.getPathSegments().get(1) call below
        if (ret.compareTo(ProviderUris.providerRoot) != 0 && nodes != null) {
            int vid = Integer.parseInt((String) ret.getPathSegments().get(1));
            // Part i is paired with nodes.elementAt(i), so nodes must have at least as many
            // entries as parts.
            int count = parts.size();
            for (int i = 0; i < count; i++) {
                VnoteHelper.VNoteAttachment repart = parts.elementAt(i);
                String fileName;
                if (StorageSettings.isInboxOnSdcard()) {
                    fileName = VnoteHelper.buildRecordFileName(vnote, repart.id);
                } else {
                    fileName = VnoteHelper.buildVnoteId(repart.id, nodes.elementAt(i).intValue());
                }
                if (!TextHelper.isBlank(fileName)) {
                    // welcome and getting started keys are left as is, they are the key for the database
                    if (!VnoteHelper.isWelcomeMessageKey(new String[]{repart.fileName})
                            && !VnoteHelper.isGettingStartedMessageKey(new String[]{repart.fileName})) {
                        // copy vnote from sd card to internal storage
                        copyFromSdcard(repart.fileName, fileName);
                        // change the fileName to the internal storage + name
                        repart.fileName = fileName;
                    }

                    ContentValues fileInfo = VnoteHelper.fileValues(repart, vid);
                    // If an attachment row fails, the copied file and the new record are removed
                    // before returning 11, so no half-inserted vnote is left behind.
                    if (resolver.insert(ProviderUris.vnotesMimeInbox, fileInfo).compareTo(ProviderUris.providerRoot) == 0) {
                        String root = VnoteHelper.getVnoteStorageDir();
                        File victim = new File(root + "/" + fileName);
                        victim.delete();
                        VnoteHelper.deleteVnoteWithId(getAppContext(), vid, scope);
                        DebugLog.logError(6, "VNOTES PROVIDER - Insert Vnote Failed! ");
                        operationResult.value = 11;
                        return;
                    }
                } else {
                    // An empty file name sets 11 but does not stop the loop, so the remaining
                    // parts are still inserted.
                    DebugLog.logError(6, "VNOTES PROVIDER - Insert Vnote Failed! FileName is empty");
                    operationResult.value = 11;
                }
            }

            // Only folder 3 opens the new record after a successful insert.
            if (scope == 3 && vid != -1) {
                VnoteHelper.openInboxRecord(resolver, vid);
            }
            return;
        }
        DebugLog.logError(6, "VNOTES PROVIDER - Insert Inbox Vnote Failed! ");
        operationResult.value = 11;
    }

    public void setDataConsent(boolean dataConsent, Context context, boolean sendToServer) {
        // A null context changes nothing, including the refreshing state. Otherwise the static
        // instance must already exist.
        if (context != null) {
            instance.setRefreshing(dataConsent);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("preference_data_consent", dataConsent);
            editor.commit();
            if (sendToServer) {
                sendDataConsentStatus(dataConsent);
            }
        }
    }

    public void setAllowAutoUpdate(boolean allow) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("preference_allow_auto_update", allow);
        editor.commit();
    }

    public void setClientUpgradedAutomatic(boolean upgraded) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("preference_client_upgraded_automatic", upgraded);
        editor.commit();
    }

    public String getVttSubErrorCode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        return prefs.getString("preference_vtt_sub_dop_error_code", "");
    }

    public String getVttSubResponseCode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        return prefs.getString("preference_vtt_sub_response_code", "");
    }

    public boolean isShowVttSubError() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        return prefs.getBoolean("preference_show_vtt_sub_error", false);
    }

    public boolean isShowUnsubEndOfMonth() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        return prefs.getBoolean("preference_show_unsub_end_of_month", false);
    }

    public void setShowUnsubEndOfMonth(boolean show) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("preference_show_unsub_end_of_month", show);
        editor.commit();
    }

    public boolean isClientUpgradedAutomatic() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        return prefs.getBoolean("preference_client_upgraded_automatic", false);
    }

    public Vector<RecipientInfo> getVnotes() {
        return filters;
    }

    public QueryOptions getQueryOptions() {
        return queryOptions;
    }

    public int getBatchDeletePending() {
        return batchDeletePending;
    }

    /**
     * Loads one non-deleted, non-intro vnote. The join gives one row per part, so the header comes
     * from the first row and every row adds a part. No rows or a null cursor sets result 4.
     */
    public void queryVnote(int vnoteId, VnoteHelper.VnoteRecord record, Vector<VnoteHelper.VNoteAttachment> parts, IntHolder operationResult) {
        ContentResolver resolver = app.getContentResolver();
        String query = VnoteQueries.getExcludeIntroClause();

        Cursor vnotes = resolver.query(ProviderUris.vnotesMimeJoinExternal, VnoteHelper.ALL_COLUMNS, "_id="+vnoteId+" AND _id=record_id AND is_deleted=0 AND "+query, null, null );
        if( vnotes != null ) {
            boolean first = true;

            DatabaseUtils.dumpCursorToString(vnotes);
            if (vnotes.moveToFirst()) {
                do {
                    if (first) {
                        VnoteHelper.loadRecord(vnotes, record);
                        first = false;
                    }

                    VnoteHelper.VNoteAttachment vnote = new VnoteHelper.VNoteAttachment();
                    VnoteHelper.populateRecord(vnotes, vnote);
                    parts.add(vnote);

                } while (vnotes.moveToNext());
            } else {
                operationResult.value = 4;
            }

            vnotes.close();
        } else {
            operationResult.value = 4;
        }
    }

    public void setCurrentActivity( Activity activity, int type ) {
        DebugLog.logDebug(6, "setCurrentActivity: setting current activity '%s' type %d", activity, type);
        this.currentActivity = activity;
        this.activityType = type;

        updateTaskDescription();
    }

    /**
     * Sets the switches that depend on the carrier brand.
     */
    public void configureCarrier() {
        // Brand names are compared in lower case. An unknown brand leaves carrierType unchanged,
        // while enabledFlag and alternateFlag are always set.
        String carrier = getCarrierBrand().toLowerCase();
        Switches.enabledFlag = true;
        Switches.alternateFlag = false;
        switch (carrier) {
            case "sprint":
            case "sprpre":
                Switches.carrierType = 2;
                break;
            case "virgin":
                Switches.carrierType = 5;
                break;
            case "boost":
                Switches.carrierType = 4;
                break;
            default:
                break;
        }
    }

    /**
     * Returns the description of the first plan whose status is 0, in Spanish when the locale is
     * Spanish. Returns an empty string when no plan qualifies.
     */
    public String getDefaultNumber() {
        Vector<AttachmentFiles.SubscriptionPlan> plans = AttachmentFiles.getPlans();
        for (int i = 0; i < plans.size(); i++) {
            AttachmentFiles.SubscriptionPlan plan = plans.get(i);
            if (plan.planStatus == 0) {
                if (isSpanishLocale()) {
                    return plan.spanishDescription;
                }
                return plan.description;
            }
        }

        return "";
    }

    public void updateTaskDescription() {

        Activity activity = getCurrentActivity();

        if ( activity != null ) {
            // From P onward the description is built by the factory with the round launcher icon.
            // Older versions get the label and color with no icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                NoOpHelper.noOp();
                activity.setTaskDescription(TaskDescriptionFactory.createTaskDescription(getAppContext().getString(R.string.app_name), R.mipmap.dish_neutral_ic_launcher_round, ThemeColors.getPrimaryColor(getAppContext())));
            }
            else {
                activity.setTaskDescription(new ActivityManager.TaskDescription(getAppContext().getString(R.string.app_name), null, ThemeColors.getPrimaryColor(getAppContext())));
            }
        }
    }

    public void onNoop() {
    }

    /**
     * Post a notification about our progress to our listeners. Safe to call from
     * non-UI threads.
     * @param status the message to post about our progress
     */
    public void notifyProgress( final int status ) {
        // A mainThreadId of 0 is treated as the main thread. Off that thread the status travels in
        // arg1 through uiHandler. If uiHandler is null, nothing is delivered.
        if ( CM_App.mainThreadId != 0L && Thread.currentThread().getId() != CM_App.mainThreadId ) {
            // non-UI
            Handler handler = this.uiHandler;
            if (handler != null) {
                Message message = handler.obtainMessage();
                message.arg1 = status;
                this.uiHandler.sendMessage(message);
                return;
            }
        } else if (this.folders != null) {
            // UI
            for (int i = 0; i < this.folders.size(); ++i) {
                if (this.folders.get(i) != null) {
                    this.folders.get(i).onDismissed(status);
                }
            }
        }
    }

    public void addProgressListener(DialogDismissListener listener) {
        // Listeners are compared by identity and added only once. Nothing is kept while the vector
        // is still null.
        if (listener != null && folders != null) {
            int size = folders.size();
            for (int i = 0; i < size; i++) {
                if (folders.get(i) == listener) {
                    return;
                }
            }

            folders.add(listener);
        }
    }

    /**
     * Removes only the first identical entry.
     */
    public void removeStateListener(UpgradeManager.CompletionCallback listener) {
        if (listener != null && countListeners != null) {
            int size = countListeners.size();
            for (int i = 0; i < size; i++) {
                if (countListeners.get(i) == listener) {
                    countListeners.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Remove a listener for move results.
     * @param listener an object implementing the UpgradeManager.ResultCallback interface
     */
    public void removeMoveListener( UpgradeManager.ResultCallback listener ) {
        if ( listener != null && errorListeners != null ) {
            int i;
            int size = errorListeners.size();
            for ( i=0; i<size; i++ ) {
                if( errorListeners.get( i ) == listener ) {
                    errorListeners.remove( i );
                    break;
                }
            }
        }
    }

    public int attachToManager() {
        return UpgradeManager.getInstance().finishCheck( this );
    }

    public void setStatusListener(AddressCallback listener) {
        this.accountInfo2 = listener;
    }

    public void saveBatchTimer(long endTime) {

        // Does nothing while a batch delete is pending or when endTime is 0.
        if( batchDeletePending != 0 || endTime == 0L ) {
            return;
        }

        // 30 days unless an interval in seconds is configured
        long addTime= 1000L * 60*60*24*30;
        if (!TextUtils.isEmpty(batchIntervalSeconds)) {
            addTime = 1000L * Long.parseLong(batchIntervalSeconds);
        }

        endTime += addTime;

        String val = Long.toString(endTime);

        // Stored as a decimal string of epoch milliseconds.
        settingsStore.putString(14343,0,val);

        DebugLog.logInfo(6,"Save batch timer val = "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(endTime))+"==>"+val);

        // set the timer now
        scheduleBatchDeleteAlarm( endTime );
    }

    public boolean cancelScheduledBackup() {
        VvmLog.debug("cancelScheduledBackupTask: canceling backup alarm");
        AlarmManager alarm = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
        Intent pendingIntent = createBackupIntent();
        pendingIntent.setPackage(app.getPackageName());
        // FLAG_NO_CREATE returns null when no matching alarm exists. Request code 100 and the
        // intent must equal the ones used when scheduling, or the alarm is not found.
        PendingIntent sender = PendingIntent.getBroadcast(getAppContext(), 100, pendingIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        if (sender != null && alarm != null)
            alarm.cancel(sender);
        else
            VvmLog.debug("cancelScheduledBackupTask: backup alarm not found");
        // Returns whether a backup was scheduled before this call, and always leaves it
        // unscheduled.
        boolean backupCancelled = backupScheduled;
        backupScheduled = false;
        return backupCancelled;
    }

    /**
     * Watches the contacts provider and broadcasts contact updates.
     */
    class ContactsObserver extends ContentObserver {

        public ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() { return true; }

        @Override
        public void onChange(boolean selfChange) {

            DebugLog.logDebug(6, "Contacts onChange()");

            // Caches are cleared and recipients refreshed on every change, even when the broadcast
            // below is skipped.
            VnoteHelper.clearCaches();

            if (contactsSync != null) {
                contactsSync.refreshRecipients();
            }

            long now = SystemClock.elapsedRealtime();
            // Sends event 171 at most once per 1000 ms of elapsed realtime, so a burst of contact
            // edits sends one update.
            if (now > lastContactsChangeTime + 1000L) {
                lastContactsChangeTime = now;
                DebugLog.logDebug(6, "Found new change time "+lastContactsChangeTime);

                DebugLog.logDebug(6, "sending CONTACTS_UPDATED");
                VoicemailService.getInstance().sendUiEventWithData(171,0L, 0L, null, true);
            }
        }
    }

    static final class QueryOptions {
        public int limit;
        public int count;
        public String filter;

        public QueryOptions() {
            // No practical cap on results by default, with 50 per batch and an empty filter.
            limit = Integer.MAX_VALUE;
            count = 50;
            filter = "";
        }
    }

    /**
     * Moves vnotes between folders, one at a time.
     */
    class MoveManager {
        int sourceDir;
        int vnoteId;
        int targetDir;
        VnoteHelper.VnoteRecord header;
        Vector<VnoteHelper.VNoteAttachment> vnoteParts;
        private HashMap<Integer, Integer> pendingMoves;
        private int totalMoves;
        int busy = 0;
        private int currentSourceDir = -1;
        private int currentTargetDir = -1;

        private void abortMove(int fromDir, int toDir, IntHolder operationResult) {
            busy = 0;
            postMoveTask(fromDir, toDir, operationResult);
        }

        /**
         * Reports the result of a move to the UI callback.
         *
         * @param fromDir source folder
         * @param toDir target folder
         * @param result result of the operation
         */
        private void postMoveTask(int fromDir, int toDir, IntHolder result) {
            VttService.getInstance().invokeUiCallback(138, fromDir, toDir, result, true );
        }

        /**
         * Starts moving a single vnote to another folder and requests the file names
         * for its parts.
         *
         * @param fromDir source folder
         * @param vnote ID of the vnote to act on
         * @param toDir target folder
         */
        private void startMove(int fromDir, int vnote, int toDir) {

            DebugLog.logDebug(58, "Starting move of vnote " + vnote + " from " + fromDir + " to " + toDir);
            IntHolder operationResult = new IntHolder();
            // A second move while one is running is refused with 27. The running move keeps its
            // state.
            if (busy != 0) {
                operationResult.value = 27;
                postMoveTask(fromDir, toDir, operationResult);
                DebugLog.logError(6, "Attempted to move message when previous task is not done.");
                return;
            }
            busy = 1;

            sourceDir = fromDir;
            vnoteId = vnote;
            targetDir = toDir;

            vnoteParts = new Vector<VnoteHelper.VNoteAttachment>();
            header = new VnoteHelper.VnoteRecord();

            queryVnote(vnote, header, vnoteParts, operationResult);
            int dup = VnoteHelper.findDuplicateVnoteId(getAppContext(), header, toDir);
            // A duplicate already in the target folder ends the move. With no out timestamp the
            // source copy is deleted.
            if (dup != 0) {
                if (header.outTimestamp == 0L) {
                    boolean result = VnoteHelper.deleteMovedVnote(getAppContext(), vnote, fromDir, toDir);
                    DebugLog.logError(61,"VNOTES PROVIDER - Deleting duplicate welcome message "
                            + header.id + " from dirid " + fromDir + (result?" succeeded":" failed"));
                    abortMove(fromDir, toDir, operationResult);
                } else {
                    DebugLog.logError(6,"VNOTES PROVIDER - Duplicated Vnote: id " + vnote + " in dirid " + fromDir + " is a dup of id" + dup + " in dirid " + toDir);
                    operationResult.value = 1;
                    // Sets 1 to report the duplicate. Leaving the source in place lets the caller
                    // see why the move stopped.
                    abortMove(fromDir, toDir, operationResult);
                }

            } else if ( operationResult.value != 0) {
                abortMove(fromDir, toDir, operationResult);

                DebugLog.logError(58, "Error moving vnote " + vnote + " from " + currentSourceDir + " to " + currentTargetDir);

            } else {

                // The move continues when event 139 delivers the node list for these parts.
                Data input = new Data.Builder()
                        .putString("Action", "com.lanrerex.app.vnotes.REQVNOTEFILENAME")
                        .putInt("Data1", vnoteParts.size())
                        .build();

                WorkScheduler.getInstance().enqueueWork(input);
            }

        }

        /**
         * @return true if we have any pending move operations still taking place
         */
        public boolean hasPendingMoves() { return this.pendingMoves != null && pendingMoves.size() > 0; }

        public boolean onTaskComplete(int eventType, long responseCode, long url, Object data) {
            IntHolder operationResult = new IntHolder();

            switch (eventType) {
                case 138:
                    if (this.pendingMoves != null)
                    {
                        if (this.pendingMoves.size() > 0) {
                            // "First" is whatever the HashMap iterator yields first, so batch
                            // order is not the order of insertion.
                            Integer completeVid = this.pendingMoves.entrySet().stream().findFirst().get().getKey();
                            DebugLog.logDebug(58, "Completed move of vnote " + completeVid + " from " + currentSourceDir + " to " + currentTargetDir);
                            pendingMoves.remove(completeVid);
                        }

                        if (this.pendingMoves.size() > 0) {
                            // Reports moves done out of total. For example, 5 moves with 2 left
                            // posts 3 of 5.
                            postStatus(this.totalMoves - this.pendingMoves.size(), this.totalMoves);
                            Map.Entry<Integer, Integer> entry = this.pendingMoves.entrySet().stream().findFirst().get();

                            Integer vnoteId = entry.getKey();
                            currentSourceDir = entry.getValue();

                            // The next move keeps the batch target but uses that vnote's own
                            // source folder.
                            startMove(currentSourceDir, vnoteId, currentTargetDir);
                        } else
                        {
                            SoundUtils.playTone(2, 0L);
                            postStatus(this.totalMoves, this.totalMoves);
                            pendingMoves = null;
                            totalMoves = -1;
                            currentSourceDir = -1;
                            currentTargetDir = -1;
                        }

                        return true;
                    }
                    // Without a batch in progress, event 138 is not handled here and false is
                    // returned.
                    break;

                case 139:
                    Vector<Integer> nodes = (Vector<Integer>)data;

                    // insert the vnote in its new directory
                    insertVnotes(targetDir, this.header, vnoteParts, nodes, 3145728, operationResult);

                    if (operationResult.value != 0) {
                        DebugLog.logError(58, "Error moving vnote " + vnoteId + " from " + currentSourceDir + " to " + currentTargetDir);
                    }
                    else {
                        // The source copy is deleted only after the insert into the target
                        // succeeded.
                        VnoteHelper.deleteMovedVnote(VnoteManager.getAppContext(), vnoteId, sourceDir, targetDir);
                    }

                    // Force list refresh when move complete
                    VnoteManager.getVnoteCache(targetDir).refresh(null);

                    // busy is cleared before event 138 is posted, because handling that event may
                    // start the next move straight away.
                    busy = 0;
                    postMoveTask(sourceDir, targetDir, operationResult);

                    return true;
            }

            return false;
        }

        /**
         * Moves every vnote of the map (vnote id to source folder) to the target folder,
         * one after the other.
         *
         * @param vnoteMap vnote ids mapped to their source folders
         * @param targetDir target folder
         */
        void startBatchMove(HashMap<Integer, Integer> vnoteMap, int targetDir) {
            // Clears any stale busy state so the first move is not refused.
            this.busy = 0;

            // The caller's map is kept, not copied, and entries are removed from it as moves
            // complete.
            this.pendingMoves = vnoteMap;
            this.totalMoves = vnoteMap.size();
            currentTargetDir = targetDir;

            if (this.pendingMoves.size() > 0) {
                Map.Entry<Integer, Integer> entry = vnoteMap.entrySet().stream().findFirst().get();

                Integer vnoteId = entry.getKey();
                Integer sourceDir = entry.getValue();
                currentSourceDir = sourceDir;
                startMove(sourceDir, vnoteId, currentTargetDir);
            } else {
                // An empty map resets to idle without posting any result or status.
                this.pendingMoves = null;
                this.totalMoves = -1;
                currentSourceDir = -1;
                currentTargetDir = -1;
            }
        }
    }
}
