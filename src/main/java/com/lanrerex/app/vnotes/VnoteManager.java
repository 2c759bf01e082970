/*
 * Coordinates the voicemail (vnote) client for the whole process. The constructor registers itself
 * as the static instance, loads preferences and config settings, creates main-looper handlers and
 * broadcast receivers, and starts InitTask, which finishes setup on a background thread; the
 * static helpers then reach the application through getAppContext. Service events come in through
 * onServiceEvent, which moves them to the main thread and updates folder caches, subscription and
 * lifecycle state, per-line unread counts and notifications. It then offers each event to the
 * registered listeners until one consumes it. Upgrade callbacks take the same main-thread route
 * through their own handlers before reaching their listener vectors. Batch deletion runs from a
 * timestamp saved in config 14343, through an alarm broadcast, a handler message and a
 * low-priority thread, and MoveManager moves vnotes between folders one at a time through work
 * requests.
 */
package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import androidx.work.Data;
import com.lanrerex.app.base.BaseManager;
import app.config2.Switches;
import app.config4.ConfigManager;
import device.Clock;
import app.http.ConfigCrypto;
import app.logging.DebugLog;
import app.media.AudioRouteManager;
import app.net.StatusListener;
import app.net.UpgradeManager;
import app.net.UpgradeManager2;
import app.permission.ProviderUris;
import app.permission.WorkMessageHandler;
import com.lanrerex.app.receiver.SM_FrequencyReceiver;
import app.recipients.AddressCallback;
import app.recipients.DialogDismissListener;
import app.recipients.RecentRecipients;
import app.recipients.RecipientInfo;
import app.recipients.SourceHolder;
import app.smf.ApiFrequencyTracker;
import app.telephony.StateStore;
import app.vtr.PlanEntry;
import app.vtr.VttService;
import app.dmm.DmService;
import app.events.StartupManager;
import app.vtr.VttSubscription;
import com.lanrerex.billing.SM_SMFErrorWrapper;
import device.SmfErrorChecks;
import com.lanrerex.integration.app.CM_App;
import metrics.VvmAnalytics;
import mms.ServiceEventListener;
import mms.VoicemailService;
import notification.VoicemailNotifier;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import com.lanrerex.app.activities.SM_InboxDialogActivity;
import com.albebex.vvm.R;
import app.device2.DopProvisioner;
import com.lanrerex.app.receiver.SM_ConnectivityReceiver;
import app.http.StringUtil;
import mms.MessageEntry;
import remoteconfig.RemoteConfigManager;
import app.smf.SubscriberPrefs;
import app.vtr.VttPlan;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.view.KeyEvent;
import androidx.core.app.NotificationCompat;
import contacts.ContactLookup;
import ui.dialog.AlertDialog2;
import app.http.ContactValidator;
import mms.VnoteInfo;
import notification.NotificationChannels;
import app.permission.PermissionHelper;
import app.audio2.BrandTheme;
import android.Manifest;
import android.app.AlarmManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.provider.Settings;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import com.lanrerex.app.activities.SM_VnoteLazyLoadActivity;
import app.config2.FeatureFlags;
import configdata.RemoteConfigData;
import java.util.Locale;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.VvmOverrideProperties;
import mms.PlanCatalog;
import android.content.res.TypedArray;
import com.lanrerex.app.activities.SM_CustomNewFolderActivity;
import com.dallenia.common.utils.PreferenceStore;
import installer.InstallerService;
import app.log2.VvmLog;
import app.recipients.StyleableIds;
import upgrade.InstallerConnection;
import com.lanrerex.app.worker.SMFWorker;
import com.dallenia.utils.ProvisioningStepTracker;
import java.util.Iterator;
import app.mms.ResponseTypes;
import app.vtr.ApiFrequency;
import app.vtr.FeatureSetting;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import device.IntHolder;
import app.media.SoundUtils;
import mms.VnotesDbUtils;
import app.recipients.NoOpHelper;
import app.recipients.TaskDescriptionFactory;
import java.util.ArrayList;

public class VnoteManager extends BaseManager implements ServiceEventListener, ProviderUris, BaseColumns,
        StatusListener, UpgradeManager.CompletionCallback, UpgradeManager.ResultCallback, InstallerService.Listener {


    /**
     * Watches the contacts provider so cached sender names follow contact edits.
     * registerContactsObserver registers it on the vCard URI with descendants included. Callbacks
     * run on the Handler passed in, which the constructor creates on the thread that builds
     * VnoteManager.
     */
    class ContactsObserver extends ContentObserver {
        public ContactsObserver(Handler handler) {
            super(handler);
        }

        /**
         * Returning true means changes this process makes to contacts also reach onChange, not
         * only changes made by other apps.
         */
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            DebugLog.logDebug(6, "Contacts onChange()");
            // The caches and the recipient list are refreshed on every change. Only the UI event
            // below is throttled, so names stay current even when the event is held back.
            VnoteHelper.clearCaches();
            if (VnoteManager.this.contactsSync != null) {
                VnoteManager.this.contactsSync.refreshRecipients();
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Throttles the CONTACTS_UPDATED UI event (171) to at most one per second of elapsed
            // realtime. For example, with the last mark at 5000 ms, a change at 5800 only clears
            // caches, and a change at 6001 sends the event and moves the mark to 6001. The mark is
            // static, so every observer instance shares the same window.
            if (elapsedRealtime > VnoteManager.lastContactsChangeTime + 1000) {
                VnoteManager.lastContactsChangeTime = elapsedRealtime;
                DebugLog.logDebug(6, "Found new change time " + VnoteManager.lastContactsChangeTime);
                DebugLog.logDebug(6, "sending CONTACTS_UPDATED");
                VoicemailService.getInstance().sendUiEventWithData(171, 0, 0, null, true);
            }
        }
    }

    /**
     * Holds the limit, count and filter that service event 116 stores. Until that event arrives
     * the defaults apply: limit Integer.MAX_VALUE, 50 entries and an empty filter.
     */
    static final class QueryOptions {
        public int limit = Integer.MAX_VALUE;
        public int count = 50;
        public String filter = "";
    }

    /**
     * Receives the batch-delete alarm set by scheduleBatchDeleteAlarm and passes it to
     * sendBatchDeleteAlarm, which moves the work onto batchDeleteHandler's looper. Broadcasts with
     * any other action are ignored.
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

    /**
     * Turns the background-upload timer broadcast into message 4 on backgroundUploadHandler, whose
     * handler runs syncNoop on the looper it was created on.
     */
    static final class BackgroundUploadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Nothing happens until the constructor has created backgroundUploadHandler. A
            // broadcast arriving earlier is dropped, not queued.
            if( "com.lanrerex.app.vnotes.intent.action.BACKGROUND_UPLOAD_TIMER".equals(intent.getAction()) && backgroundUploadHandler != null ) {
                // Removing a message 4 that is still queued collapses repeated timer firings into
                // one pending message.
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

    /**
     * Forwards every airplane-mode broadcast as UI event 178 through VoicemailService. The new
     * on/off state in the intent extras is not read here.
     */
    static final class AirplaneModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.AIRPLANE_MODE".equals(intent.getAction())) {
                VoicemailService.getInstance().sendUiEventWithData(178, 0, 0, null, true);
            }
        }
    }

    public static String voicemailTempDir = "vvm/temp";

    public static int maxRetries = 3;

    /**
     * ServiceEventListeners that onServiceEvent offers each event to, in registration order, after
     * its own handling. The constructor creates the vector, so addListener and removeListener do
     * nothing before then.
     */
    private static Vector<ServiceEventListener> listeners = null;

    private static String feedbackEmail = null;

    /**
     * The ConfigManager instance, set in the constructor. Batch-timer methods and
     * getVoicemailNumber read it, and getVoicemailNumber checks it for null because it can run
     * before construction.
     */
    private static StateStore settingsStore;

    /**
     * The three static handlers are created in the constructor on the constructing thread's
     * looper. They are static so the static receivers and sendBatchDeleteAlarm can post to them
     * without an instance.
     */
    private static Handler batchDeleteHandler = null;

    private static Handler batchHandler = null;

    private static Handler backgroundUploadHandler = null;

    /**
     * Both build flags are computed once, at class initialization, from Switches.retryLimit and
     * are exact complements. For example, retryLimit 3 makes isVvmBuild true and isNotVvmBuild
     * false. Changing Switches.retryLimit later does not update them.
     */
    public static boolean isNotVvmBuild = (Switches.retryLimit != 3);

    public static boolean isVvmBuild = (Switches.retryLimit == 3);

    /**
     * Set by the constructor. getInstance returns null until CM_App has built the controller;
     * ensureInitialized covers callers that might run earlier.
     */
    private static VnoteManager instance = null;

    /**
     * Application context for all static helpers. It is assigned by the constructor,
     * setApplication, initialize and startServices, whichever runs first.
     */
    private static CM_App app = null;

    /**
     * Lazy cache for isCarrierActive: -1 means not yet computed, 1 active, 0 not active. Once set,
     * it stays for the life of the process.
     */
    private static int carrierState = -1;

    /**
     * Status of the last subscription info event (128), starting at 0. onPinSightIdReceived,
     * configuration event 142 and logStatus compare it against 3, 6 and 7.
     */
    private static int lastErrorCode = 0;

    /**
     * Elapsed-realtime milliseconds of the last CONTACTS_UPDATED event sent; ContactsObserver uses
     * it for its one-second throttle.
     */
    private static long lastContactsChangeTime = 0;

    /**
     * Fetched lazily by isInVoiceCall on first use and reused afterwards.
     */
    private static TelephonyManager telephonyManager = null;

    /**
     * Set when scheduleBatchDeleteAlarm arms the alarm. Cleared when cancelBatchDeleteTimer
     * cancels it, when the constructor starts, and when startBatchTimer's thread finishes a purge.
     */
    private static boolean batchDeleteAlarmSet = false;

    /**
     * Serialises arming and cancelling the batch-delete alarm and starting the purge thread. The
     * purge thread's own work runs outside the lock.
     */
    private static final Object alarmLock = new Object();

    private static Object lock = new Object();

    /**
     * Cached subscription model shared by the static helpers. getCachedSubscription creates it on
     * first use, and the constructor triggers that early.
     */
    private static SubscriptionManager2 accountInfo = null;

    private static boolean configFlag = false;

    /**
     * Tracked dialogs keyed by an id. dismissAllDialogs also cancels the notification with that
     * same id. A ConcurrentHashMap lets the map be iterated while other code changes it.
     */
    private static ConcurrentHashMap<Integer, Dialog> activeDialogs = null;

    /**
     * The three static caches are handed out by getStringMap, getActionCache and getBitmapCache.
     * They are plain HashMaps with no locking in this class, so callers share them as they are.
     */
    private static final Map<String, SourceHolder> providerCache = new HashMap<>();

    private static final Map<String, IdGroup> actionCache = new HashMap<>();

    /**
     * SoftReference values let the garbage collector drop bitmaps under memory pressure.
     * applyTheme clears the whole map so images built for the old theme are loaded again.
     */
    private static final Map<String, SoftReference<Bitmap>> bitmapCache = new HashMap<>();

    /**
     * One VnoteCache per standard folder id 0 to 7, created lazily by getVnoteCache.
     */
    private static final VnoteCache[] cachedSenderArray = new VnoteCache[8];

    /**
     * One VnoteCache per custom folder id 100 to 104, created lazily by getVnoteCache.
     * clearAllCachedSenderNames walks both this map and the array.
     */
    private static final Map<Integer, VnoteCache> cachedSenderMap = new HashMap();

    private static String cachedPrefA = "";

    private static String cachedPrefB = "";

    private static String cachedPrefC = "";

    /**
     * Action of the ordered broadcast that sendSimulateMigratedEvent sends to the other package's
     * migration receiver.
     */
    private static String simulateMigratedAction = "com.dallenia.intent.action.SIMULATE_MIGRATED";

    /**
     * Holds the last string built by buildUserAgent. It is null until buildUserAgent first runs,
     * which is why isLgLs997Device checks for null.
     */
    private static String cachedLocale = null;

    /**
     * ContactsObserver refreshes its recipients only while this is non-null.
     */
    private RecentRecipients contactsSync;

    /**
     * Listener vectors for upgrade status, completion and result callbacks. InitTask creates them
     * on a background thread, so add and remove calls made before it runs do nothing.
     */
    private Vector<StatusListener> contentListeners;

    private Vector<UpgradeManager.CompletionCallback> countListeners;

    private Vector<UpgradeManager.ResultCallback> errorListeners;

    private boolean stateFlag;

    private UpgradeManager2 frequencyProvider;

    private boolean contactsEnabled;

    private boolean firstRun;

    /**
     * Screen type passed to setCurrentActivity together with the activity.
     */
    private int activityType;

    /**
     * Folder id last passed to setFolderSelection; getFolderSelection returns it.
     */
    private int expectedLines;

    /**
     * Selection clause chosen by setFolderSelection; getSelection returns it.
     */
    private String fromName;

    /**
     * Progress listeners that notifyProgress calls on the main thread; addProgressListener and
     * removeDialogDismissListener manage them.
     */
    private Vector<DialogDismissListener> dismissListeners;

    /**
     * setTranscriptionLanguage tells this callback the new language on every non-empty call.
     */
    private AddressCallback statusListener;

    /**
     * Set by service event 126 once the vnote service reports it is initialized.
     */
    private boolean isSetupDone = false;

    private boolean isSyncing = false;

    private boolean vttDebugEnabled = false;

    private static boolean launchReported = false;

    private ContactsObserver contactsObserver = null;

    /**
     * Screen set by setCurrentActivity. Events that would show dialogs or toasts check it, and
     * fall back to pending state or notifications while it is null.
     */
    private Activity currentActivity = null;

    private Handler uiHandler = null;

    /**
     * Set by scheduleBackup; cancelScheduledBackup returns its value and clears it.
     */
    private boolean backupScheduled = false;

    /**
     * In-memory data-consent flag. InitTask loads it from preference_data_consent, setDataConsent
     * and setRefreshing update it, and isDataConsentGiven returns it.
     */
    private boolean adsChecked = false;

    /**
     * Delete-message option from preference_inbox_delete_message. Loading keeps only 2; any other
     * stored value becomes 0. Batch-delete timers are armed or restored only while it is 0.
     */
    private int batchDeletePending = 0;

    /**
     * Batch-delete interval in seconds from config 14342. An empty string means the 30-day default
     * in startBatchTimer and saveBatchTimer.
     */
    private String batchIntervalSeconds = "";

    private String transcriptionLanguage = "";

    /**
     * Together with smsDialogArgs, holds an off-network SMS delivery dialog that event 145 could
     * not show because no screen was open. getPendingSmsDialogArgs hands the arguments out while
     * this flag is set.
     */
    private boolean hasNetworkError = false;

    private Bundle smsDialogArgs = null;

    private boolean hasPendingUpgrade = false;

    private boolean pendingFlag = false;

    /**
     * Runs folder moves. Service events 138 and 139 are forwarded to it from onServiceEvent.
     */
    MoveManager dispatcher = new MoveManager();

    private Bundle extras = null;

    /**
     * Per-line recipient entries carrying unread counts. Their index order matches the
     * comma-separated addresses saved under preference_inbox_filter_line_addr and the names under
     * preference_inbox_filter_line_name.
     */
    private Vector<RecipientInfo> filters = null;

    private Thread workerThread = null;

    /**
     * Gate for insertLineEntry and processPendingVnotes: both return at once while it is false.
     */
    private boolean isReady = false;

    /**
     * Provisioning state returned by getProvisionState. The constructor starts it at 3, and events
     * 100, 113 and 120 change it.
     */
    private int folderId;

    private boolean isDirty;

    private QueryOptions queryOptions;

    /**
     * Address used for send failures. Event 119 refreshes it from config 20736 and persists it
     * under preference_send_fail_addr.
     */
    private String sendFailAddress;

    /**
     * Taken from UpgradeManager.isUpgradeAvailable at construction and changed by setDirty. While
     * it is true, showWhatIsVoicemailDialog writes nothing.
     */
    private boolean dirty;

    /**
     * intHandler, mainHandler and backgroundHandler relay onUpgradeStatus, onUpgradeComplete and
     * onUpgradeResult to the main thread. Each callback re-posts itself through its handler when
     * it is called from another thread.
     */
    private Handler intHandler;

    private static Handler mainHandler;

    private static Handler backgroundHandler;

    /**
     * 1 when the system clock is set to 24-hour, 0 for 12-hour or when the setting is unreadable,
     * as getTimeFormatPreference reports.
     */
    private int lastTimeState;

    /**
     * Builds the process singleton; it must run before any static helper that uses app or
     * instance. Order matters here: instance and app are assigned first so later calls in the
     * constructor can reach them, the config store loads the carrier name before configureCarrier
     * reads the brand, and the handlers exist before the receivers that post to them are
     * registered.
     */
    public VnoteManager(CM_App app) {
        DebugLog.logInfo(6, "VnoteApp create start");
        long startTime = Clock.nowMillis();
        instance = this;
        this.app = app;
        // Creates the app's voicemail directory tree. mkdirs returns false without throwing when
        // the directories already exist.
        new File(VnoteHelper.getSmvvmDir()).mkdirs();
        VvmAnalytics.initIfNeeded(this.app);
        listeners = new Vector<>();
        settingsStore = ConfigManager.getInstance();
        settingsStore.readCarrierName();
        VvmAnalytics.setCarrierProperty();
        VvmAnalytics.setLaunchModeProperty();
        configureCarrier();
        refreshDisplayAds();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.app);
        // Auto-update is switched off when installing through the installer path is not supported
        // on this device.
        if (!UpgradeManager.isInstallSupported()) {
            setAllowAutoUpdate(false);
        }
        // The contacts-request flag is cleared on every start.
        defaultSharedPreferences.edit().putBoolean("preference_request_contacts", false).commit();
        // Removes an APK left over from an earlier upgrade download.
        UpgradeManager.deleteDownloadedApk();
        this.folderId = 3;
        this.isDirty = false;
        this.queryOptions = new QueryOptions();
        AudioRouteManager.getInstance().onIdle();
        activeDialogs = new ConcurrentHashMap<>();
        // Loads the cached subscription model, then fills the subscriber info: its id comes from
        // the decrypted stored sender name, and smsForward is true only when config 13927 reads 1.
        accountInfo = getCachedSubscription();
        SubscriptionManager2.SubscriberInfo2 subscriber = SubscriptionManager2.getSubscriberInfo();
        subscriber.subscriberId = getFromName();
        subscriber.smsForward = ConfigManager.getInstance().getInt(13927, 0, 0) == 1;
        batchDeleteAlarmSet = false;
        // Any stored delete option other than 2 is normalised to 0 and written back; for example a
        // stored "1" becomes "0". Integer.parseInt throws if the stored value is not numeric.
        this.batchDeletePending = Integer.parseInt(defaultSharedPreferences.getString("preference_inbox_delete_message", Integer.toString(0)));
        if (this.batchDeletePending != 2) {
            this.batchDeletePending = 0;
            defaultSharedPreferences.edit().putString("preference_inbox_delete_message", Integer.toString(this.batchDeletePending)).commit();
        }
        this.sendFailAddress = defaultSharedPreferences.getString("preference_send_fail_addr", "sendfailure@");
        this.transcriptionLanguage = defaultSharedPreferences.getString("preference_transcription_language", "");
        dirty = UpgradeManager.getInstance().isUpgradeAvailable();
        // Line filters exist only in VVM builds. Otherwise filters stays null and the unread-count
        // methods skip their work.
        if (isVvmBuild) {
            if (this.isSetupDone) {
                this.filters = VoicemailService.getInstance().getLines();
                refreshSharedLines();
            } else {
                this.filters = new Vector<>();
                // Rebuilds the lines from the saved comma-separated addresses, in saved order,
                // with positions 0, 1, 2 and so on. insertLineEntry returns at once while isReady
                // is false.
                String lineAddresses = defaultSharedPreferences.getString("preference_inbox_filter_line_addr", null);
                if (lineAddresses != null) {
                    StringTokenizer tokenizer = new StringTokenizer(lineAddresses, ",");
                    int i = 0;
                    while (tokenizer.hasMoreTokens()) {
                        insertLineEntry(i, tokenizer.nextToken(), false);
                        i++;
                    }
                }
            }
        }
        // Each handler here dispatches a single message code and ignores any other: 1 updates the
        // lists, 2 starts the batch-delete purge, 4 runs the background-upload step.
        batchHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    VnoteManager.this.handleIntArray((int[]) message.obj);
                }
            }
        };
        batchDeleteHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 2) {
                    VnoteManager.this.startBatchTimer();
                }
            }
        };
        backgroundUploadHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 4) {
                    VnoteManager.this.syncNoop();
                }
            }
        };
        // Upgrade relays. Message 0 carries the UpgradeInfo in obj and the status in arg1; the
        // completion and result relays read only arg1, whatever their what code.
        this.intHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 0) {
                    VnoteManager.this.onUpgradeStatus((UpgradeManager.UpgradeInfo) message.obj, message.arg1);
                }
            }
        };
        this.mainHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                VnoteManager.this.onUpgradeComplete(message.arg1);
            }
        };
        this.backgroundHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                VnoteManager.this.onUpgradeResult(message.arg1);
            }
        };
        // The observer is registered later, by InitTask or registerContactsObserver, and only once
        // contacts permission is granted.
        this.contactsObserver = new ContactsObserver(new Handler());
        this.lastTimeState = getTimeFormatPreference();
        DebugLog.logInfo(6, "VnoteApp created in " + (Clock.nowMillis() - startTime) + "ms.");
        // Setup continues on an AsyncTask. When the constructor returns, the listener vectors,
        // default preference values and the contacts observer may not exist yet.
        new InitTask().execute(new Void[0]);
        this.batchIntervalSeconds = settingsStore.getStringOr(14342, 0, "");
        // From API 34 a receiver registered at runtime must say whether it is exported. These are
        // registered as not exported, so only this app and the system can deliver to them.
        if (Build.VERSION.SDK_INT >= 34) {
            this.app.registerReceiver(new BatchDeleteReceiver(), new IntentFilter("com.lanrerex.app.vnotes.intent.action.BATCH_DELETE_VNOTE_MESSAGE"), Context.RECEIVER_NOT_EXPORTED);
            this.app.registerReceiver(new BackgroundUploadReceiver(), new IntentFilter("com.lanrerex.app.vnotes.intent.action.BACKGROUND_UPLOAD_TIMER"), Context.RECEIVER_NOT_EXPORTED);
            this.app.registerReceiver(new AirplaneModeReceiver(), new IntentFilter("android.intent.action.AIRPLANE_MODE"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.app.registerReceiver(new BatchDeleteReceiver(), new IntentFilter("com.lanrerex.app.vnotes.intent.action.BATCH_DELETE_VNOTE_MESSAGE"));
            this.app.registerReceiver(new BackgroundUploadReceiver(), new IntentFilter("com.lanrerex.app.vnotes.intent.action.BACKGROUND_UPLOAD_TIMER"));
            this.app.registerReceiver(new AirplaneModeReceiver(), new IntentFilter("android.intent.action.AIRPLANE_MODE"));
        }
        // When both feature switches are off and the flag is unset or true, it is written
        // explicitly as true.
        if (!Switches.secondaryFlag && !Switches.enabledFlag && PreferenceManager.getDefaultSharedPreferences(this.app).getBoolean("preference_vvm_show_what_is_voicemail", true)) {
            setPreferenceBoolean("preference_vvm_show_what_is_voicemail", true);
        }
        // An empty saved language falls back to the device default from getDefaultMainLocale.
        // setTranscriptionLanguage then persists it and stores its code when one is known.
        if (TextUtils.isEmpty(this.transcriptionLanguage)) {
            this.transcriptionLanguage = getDefaultMainLocale();
        }
        setTranscriptionLanguage(this.transcriptionLanguage);
        // Fills the cached user-agent string at start-up so later readers find it set.
        buildUserAgent();
    }

    /**
     * Asks ActivityManager about this process. Importance 100 is IMPORTANCE_FOREGROUND and 200 is
     * IMPORTANCE_VISIBLE, so a visible screen without focus also counts as foreground.
     */
    public static boolean isInForeground() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        int importance = appProcessInfo.importance;
        boolean isForeground = (importance == 100 || importance == 200);
        DebugLog.logDebug(6, "IsVoicemailActivityInForeGround: " + isForeground + " appProcessInfo.importance==" + appProcessInfo.importance);
        return isForeground;
    }

    /**
     * Clears cached vnote lists. -1 clears the custom folders 100 to 104; an id below 105 clears
     * that one folder; larger ids are only logged. Any other negative id reaches getVnoteCache,
     * which returns null, so nothing is cleared.
     */
    public static void clearFolderCache(int folderId) {
        if (folderId == -1) {
            for (int i = 100; i < 105; i++) {
                VnoteCache cache = getVnoteCache(i);
                if (cache != null) {
                    cache.clear();
                }
            }
        } else if (folderId < 105) {
            VnoteCache cache2 = getVnoteCache(folderId);
            if (cache2 != null) {
                cache2.clear();
            }
        } else {
            DebugLog.logError(6, "clearCustomFoldersCache folder id " + folderId);
        }
    }

    /**
     * The sort order is stored as a string preference and read as 0 when unset. parseInt throws if
     * a non-numeric value was stored.
     */
    public static int getSortOrder() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("preference_inbox_sort_order", Integer.toString(0)));
    }

    /**
     * Records the upgrade version the user chose not to be prompted about again.
     * showUpgradeDialogIfNeeded compares newer server versions against it.
     */
    public static void setDismissedUpgradeVersion(Context context, String version) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString("preference_dontshow_upgrade_version", version);
        edit.commit();
    }

    /**
     * Sets every line's unread count to 0 so that processPendingVnotes can recount them from the
     * provider.
     */
    private void resetFilters() {
        if (isVvmBuild && this.filters != null) {
            int size = this.filters.size();
            for (int i = 0; i < size; i++) {
                this.filters.get(i).setCount(0);
            }
        }
    }

    /**
     * Stores the sender name encrypted by ConfigCrypto; getFromNameOrDefault decrypts it again.
     * commit writes synchronously before returning.
     */
    public static void setFromNameEncrypted(String fromName) {
        String encrypted = ConfigCrypto.encrypt(fromName);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        edit.putString("preference_from_name_encrypted", encrypted);
        edit.commit();
    }

    /**
     * Posts UI callback 144 with two progress numbers. MoveManager passes moves done and total,
     * for example 2 and 5 after the second of five moves completes.
     */
    public static void postStatus(int state, int data) {
        VttService.getInstance().invokeUiCallback(144, state, data, null, true);
    }

    /**
     * Returns the installed versionCode of a package, or -1 when the package is missing or the
     * lookup throws. Flags 0 ask for no extra package data. migrateSubscription compares the
     * result with 655891.
     */
    public static int getInstalledAppVersionCode(String packageName, Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                DebugLog.logDebug(6, "getInstalledAppVersionCode found '%s' with versionCode %d versionName %s", packageName, packageInfo.versionCode, packageInfo.versionName);
                return packageInfo.versionCode;
            }
            DebugLog.logError(6, "getInstalledAppVersionCode packageInfo is NULL");
            return -1;
        } catch (Exception e) {
            DebugLog.logError(6, "getInstalledAppVersionCode failed to find " + packageName + ": " + e.getMessage());
            return -1;
        }
    }

    /**
     * Mirrors shouldShowPvvmUi into VnoteHelper's stored flag. Event 128 calls it after each
     * subscription info update.
     */
    public static void updateAutoUpdateState() {
        if (shouldShowPvvmUi()) {
            VnoteHelper.setPvvmUiShown(getAppContext(), true);
        } else {
            VnoteHelper.setPvvmUiShown(getAppContext(), false);
        }
    }

    /**
     * Copies src to dst through FileChannel.transferTo and returns dst, or null on any IOException
     * such as a missing source or an unwritable target. Opening the output stream creates dst or
     * truncates it, and try-with-resources closes both streams even on failure.
     */
    public static File copyFile(File src, File dst) {
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dst)) {
            FileChannel inChannel = fis.getChannel();
            FileChannel outChannel = fos.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            return dst;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Same lookup as getInstalledAppVersionCode, returning versionName, or null when the package
     * is missing or the lookup fails.
     */
    public static String getInstalledAppVersionName(String packageName, Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                return packageInfo.versionName;
            }
            DebugLog.logError(6, "getInstalledAppVersion packageInfo is NULL");
            return null;
        } catch (Exception e) {
            DebugLog.logError(6, "getInstalledAppVersion failed to find " + packageName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Runs one batch-delete purge on a new thread, then schedules the next, and only while the
     * delete option is 0. alarmLock covers only starting the thread, not the thread's work.
     */
    private void startBatchTimer() {
        if (this.batchDeletePending != 0) {
            return;
        }
        synchronized (alarmLock) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Lowest thread priority (1), so the purge competes as little as possible with
                    // UI work.
                    Thread.currentThread().setPriority(1);
                    long delay;
                    // The delete age is batchIntervalSeconds in seconds, otherwise 2592000000 ms,
                    // which is 30 days. For example "86400" gives 86400000 ms. parseInt throws on
                    // a non-numeric setting.
                    if (!TextUtils.isEmpty(VnoteManager.this.batchIntervalSeconds)) {
                        delay = Integer.parseInt(VnoteManager.this.batchIntervalSeconds) * 1000L;
                    } else {
                        delay = 2592000000L;
                    }
                    // Both folders 6 and 7 are purged with the same age. The saved timer in config
                    // 14343 is then cleared, and scheduleAlarmBatch arms a new alarm from the
                    // oldest remaining message.
                    VoicemailService.getInstance().batchDeleteVnotes(delay, 6);
                    VoicemailService.getInstance().batchDeleteVnotes(delay, 7);
                    VnoteManager.batchDeleteAlarmSet = false;
                    VnoteManager.settingsStore.putString(14343, 0, "");
                    VnoteManager.this.scheduleAlarmBatch();
                }
            }.start();
        }
    }

    /**
     * Enqueues a subscribe request with data as the plan code and no language.
     */
    public static void notifyWithFlagTrue(int data) {
        sendVttSubscriptionRequest(null, data, "", true);
    }

    /**
     * Copies a file from the SD-card voicemail directory into internal vnote storage and returns
     * its file Uri. It returns null for an empty name, and also when the copy fails: Uri.fromFile
     * throws on a null file, and the catch below turns that into null.
     */
    public static Uri copyFromSdcard(String sourceName, String destName) {
        if (TextUtils.isEmpty(sourceName)) {
            return null;
        }
        try {
            String sdcardDir = VnoteHelper.getSdCardSmvvmPath();
            return Uri.fromFile(copyFile(new File(sdcardDir + "/" + sourceName), new File(VnoteHelper.getVnoteStorageDir() + "/" + destName)));
        } catch (Exception e) {
            DebugLog.logError(6, "copyFromSdcard " + sourceName + " to " + destName + " failed with exception: " + e.getMessage());
            return null;
        }
    }

    public static VnoteManager getInstance() {
        return instance;
    }

    /**
     * For callers that can run before CM_App has started the controller: starts it, so
     * getInstance and getAppContext are set afterwards.
     */
    public static synchronized void ensureInitialized() {
        if (instance == null) {
            CM_App.getInstance().startCmApp();
        }
    }

    /**
     * Re-arms the batch delete after power-up from the timestamp saveBatchTimer stored. A time
     * already passed runs the purge at once through sendBatchDeleteAlarm; a future time arms the
     * alarm. A blank value does nothing, and a corrupted one makes parseLong throw.
     */
    private void restoreBatchTimer() {
        String stringValue = settingsStore.getString(14343, 0);
        DebugLog.logInfo(6, "Read saved batch timer val at power up = " + stringValue);
        if (!StringUtil.isBlank(stringValue)) {
            long newTimeStamp = Long.parseLong(stringValue);
            DebugLog.logInfo(6, "Read saved batch timer = " + newTimeStamp);
            if (newTimeStamp <= System.currentTimeMillis()) {
                sendBatchDeleteAlarm();
            } else {
                scheduleBatchDeleteAlarm(newTimeStamp);
            }
        }
    }

    /**
     * Cancels notification -14, the one showInAppUpgradeNotification posts.
     */
    public static void removeInAppUpgradeNotification() {
        DebugLog.logDebug(66, "InAppUpdate: removing in app upgrade notification");
        VoicemailNotifier.cancelNotification(-14);
    }

    public static void setSortOrder(int sortOrder) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        edit.putString("preference_inbox_sort_order", Integer.toString(sortOrder));
        edit.commit();
    }

    /**
     * Enqueues an unsubscribe request with data as the plan code and no language.
     */
    public static void notifyWithFlagFalse(int data) {
        sendVttSubscriptionRequest(null, data, "", false);
    }

    /**
     * Reverse of copyFromSdcard: copies from internal vnote storage to the SD-card directory.
     * Returns null for an empty name or a failed copy.
     */
    public static Uri copyToSdcard(String sourceName, String destName) {
        if (TextUtils.isEmpty(sourceName)) {
            return null;
        }
        File dstFile = copyFile(new File(VnoteHelper.getVnoteStorageDir() + "/" + sourceName), new File(VnoteHelper.getSdCardSmvvmPath() + "/" + destName));
        if (dstFile != null) {
            return Uri.fromFile(dstFile);
        }
        return null;
    }

    /**
     * Returns a persistent 32-character hex id: a random UUID with its four dashes removed (36 - 4
     * = 32 characters). It is created on the first call and stored under instance_id for later
     * calls.
     */
    public static String getOrCreateInstanceId() {
        String savedId = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("instance_id", "");
        if (TextUtils.isEmpty(savedId)) {
            savedId = UUID.randomUUID().toString().replaceAll("-", "");
            PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putString("instance_id", savedId).commit();
        }
        return savedId;
    }

    /**
     * Logs each error to analytics first. It then schedules the SMF frequency receiver when error
     * 4200 is present and nothing is scheduled yet; otherwise it marks the failing method's API as
     * failed in its frequency tracker. A 4200 error with the receiver already scheduled therefore
     * takes the tracker branch.
     */
    private void handleSmfError(SM_SMFErrorWrapper errorWrapper) {
        logDopErrors(errorWrapper);
        if (SmfErrorChecks.containsError4200(errorWrapper.getErrorList()) && !SM_FrequencyReceiver.isScheduled(getAppContext())) {
            SM_FrequencyReceiver.schedule(getAppContext());
        } else if (!StringUtil.isBlank(errorWrapper.getSmfMethod().getFrequencyProviderKey())) {
            ApiFrequencyTracker.getInstance(getAppContext(), errorWrapper.getSmfMethod().getFrequencyProviderKey()).setFailed(true);
        }
    }

    /**
     * Cancels notification -3, the upgrade notification that showUpgradeNotification posts.
     */
    public static void clearNotificationThree() {
        VoicemailNotifier.cancelNotification(-3);
    }

    /**
     * Passes prebuilt Data carrying the plan name, so sendVttSubscriptionRequest sends it
     * unchanged; its subscribe flag then only chooses the log line.
     */
    public static void unsubscribeVtt(int data, String planName) {
        sendVttSubscriptionRequest(new Data.Builder().putString("Action", "com.lanrerex.app.vnotes.VTTUNSUBSCRIBEREQUEST").putString("planame", planName).build(), data, "", false);
    }

    /**
     * Builds the user agent and caches it. For example, config 12 "S", 24 "P" and 13 "B" in a
     * preloaded app give "S-P/B CM-Lib/<variant>/<package>". The package and brand parts, and the
     * trailing space, are added only when config 12 is non-empty.
     */
    public static String buildUserAgent() {
        String storeId;
        String packageId;
        String brand;
        StateStore settings = ConfigManager.getInstance();
        StringBuilder sb = new StringBuilder();
        storeId = settings.getStringOr(12, 0, null);

        if (storeId != null && storeId.length() > 0) {
            sb.append(storeId);

            packageId = settings.getStringOr(24, 0, null);
            if (packageId != null && packageId.length() > 0) {
                sb.append('-');
                sb.append(packageId);
            }

            brand = settings.getStringOr(13, 0, null);
            if (brand != null && brand.length() > 0) {
                sb.append('/');
                sb.append(brand);
            }

            sb.append(' ');
        }

        sb.append(isThisAppPreloaded() ? "CM-Lib/" : "VVM-BYOD/");
        sb.append(CM_App.getBuildVariant());
        sb.append("/" + getAppContext().getPackageName());
        cachedLocale = sb.toString();
        return cachedLocale;
    }

    /**
     * Config setting 17, or "" when unset; getCapitalizedName builds on it.
     */
    public static String getSavedSubscriberInfo() {
        return ConfigManager.getInstance().getStringOr(17, 0, "");
    }

    /**
     * A method that succeeded clears the failed mark on its API's frequency tracker; methods
     * without a frequency key are ignored.
     */
    private void setFrequencyState(SM_SMFErrorWrapper.SmfMethod smfMethod) {
        if (!StringUtil.isBlank(smfMethod.getFrequencyProviderKey())) {
            ApiFrequencyTracker.getInstance(getAppContext(), smfMethod.getFrequencyProviderKey()).setFailed(false);
        }
    }

    public static void setLastGaiTime(long lastGaiTime) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        edit.putLong("preference_last_GAI_time", lastGaiTime);
        edit.commit();
    }

    /**
     * checkConfirmUnsubscribed stores 1 to 5 here to pick the confirm-unsubscribe dialog, and
     * updateVttUiState resets it to 0.
     */
    public static void setShowVttConfirmUnsub(int showConfirmUnsubscribe) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
        edit.putInt("preference_show_vtt_confirm_unsub", showConfirmUnsubscribe);
        edit.commit();
    }

    /**
     * Defaults to true when the user never changed it.
     */
    public static boolean isAutoUpdateAllowed() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("preference_allow_auto_update", true);
    }

    /**
     * Persists a subscription response's error details so a screen can show them later, and only
     * when a response code is present. All five values go out in one commit, so readers never see
     * half of them.
     */
    private void handleVttSubscriptionError(VttSubscription vttSubscription) {
        if (vttSubscription != null && !TextUtils.isEmpty(vttSubscription.responseCode)) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
            edit.putBoolean("preference_show_vtt_sub_error", true);
            edit.putString("preference_vtt_sub_response_code", vttSubscription.responseCode);
            edit.putString("preference_vtt_sub_dop_error_code", vttSubscription.errorCode);
            edit.putString("preference_vtt_alt_billing_open_url", vttSubscription.openUrl);
            edit.putInt("preference_vtt_alt_billing_open_url_type", vttSubscription.openUrlType);
            edit.commit();
            DebugLog.logInfo(6, "handleVTTSubscriptionError  response code: " + vttSubscription.responseCode + " Error code :" + vttSubscription.errorCode);
        }
    }

    public static void setLastSubscriberId(String subscriberId) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        edit.putString("preference_last_subscriber_id", subscriberId);
        edit.commit();
    }

    /**
     * Stores "1" or "0" in config 14388 when isSent is true, otherwise in 12803. isOptionEnabled
     * reads the same two settings, with "1" as the default.
     */
    public static void setBooleanFlag(boolean val, boolean isSent) {
        String strval = val ? "1" : "0";
        if (isSent) {
            ConfigManager.getInstance().putString(14388, 0, strval, false);
        } else {
            ConfigManager.getInstance().putString(12803, 0, strval, false);
        }
    }

    /**
     * Matches planName against each supported-language entry's label or description; the first
     * match's code wins, and "" means no match. setTranscriptionLanguage uses it to turn a
     * displayed language into its code. planName must not be null.
     */
    public static String getPlanName(String planName) {
        Vector<PlanEntry> planEntries = getCachedSubscription().getSubscriptionItemList();
        int size = planEntries.size();
        for (int i = 0; i < size; i++) {
            PlanEntry planEntry = planEntries.get(i);
            if (planName.equals(planEntry.label) || planName.equals(planEntry.description)) {
                return planEntry.code;
            }
        }
        return "";
    }

    /**
     * Runs on batchHandler's looper as message 1. When VnoteHelper reports the list adapters
     * changed, UI callback 167 goes out once per int; for example [3, 5] sends two callbacks.
     */
    private void handleIntArray(int[] intArray) {
        if (VnoteHelper.updateListAdapters(intArray)) {
            for (int i : intArray) {
                VttService.getInstance().invokeUiCallback(167, i, 0, null, true);
            }
        }
    }


	/**
	 * startServices sets this flag; refreshSharedLines and the two filter-saving methods do
	 * nothing until then.
	 */
	public static boolean initialized;                                                             // to mark if the engine is initialized

    /**
     * Recounts the unread vnotes of every line, then refreshes each line's vnote list by index.
     */
    private void refreshSharedLines() {
        if (initialized) {
        	
        	processPendingVnotes();
        
        	for(int i = 0; i < filters.size(); i++) {
                VnoteHelper.refreshVnoteAt(i);
            }
        	
        }
    }

	/**
	 * Written under the key exactly as spelled, which isDeviceDefunct reads back.
	 */
	private void setDeviceDefunctPrevState(boolean defunctPreviousState) {		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("prefernce_device_defunct_as_prev_state", defunctPreviousState);
		editor.commit();
	}

    /**
     * Allows at most one user resync per 60 s, using the stored last-resync time. For example,
     * last at 1000000 ms and now 1050000 gives 50000 ms, so the request is refused; at 1060001 it
     * is accepted and the time is saved before the work is enqueued. resetUserResyncTime sets the
     * time back to 0 after some failures so the next request passes.
     */
    public static boolean requestUserResync(String host, boolean showFullsyncToast) {
    	boolean result;
    	
        long lastResyncTime = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getLong("last_user_resync_time_ms", 0);

        long currentTime = System.currentTimeMillis();
        long deltaTime = currentTime - lastResyncTime;

        // resync requests are allowed at most once a minute
        if (deltaTime > 60000L) {
        	DebugLog.logDebug(6, "Making user resync request");
        	// save the new last-resync-time	
        	PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putLong("last_user_resync_time_ms", currentTime).commit();
        	// launch the resync work request
        	Data data = new Data.Builder()
            		.putString("Action", "com.lanrerex.app.vnotes.RESYNC_VVM_MESSAGES")
            		.putString("Data1", host)
            		.putBoolean("show_toast", showFullsyncToast)
            		.build();

        	WorkMessageHandler.getInstance().enqueueWork(data);
        	result = true;
        } else {
            DebugLog.logDebug(6, "Not making user resync request. Last sync " + deltaTime + "ms ago");
            result = false;
        }
    	
        return result;
    }

	 /**
	  * Saves the joined line names; nothing is written before startServices or for an empty
	  * string.
	  */
	 private void saveInboxFilterLineName(String filterLineName) {
			if (initialized && !TextUtils.isEmpty(filterLineName)) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
				SharedPreferences.Editor editor = preferences.edit();
		        editor.putString("preference_inbox_filter_line_name", filterLineName);
				editor.commit();
			}
		}

	/**
	 * remember who a pending processing message is from
	 * 
	 * @param from the sender of the pending message
	 */
	private void setPendingMessage(String from)
	{
		fromName = from;
	}

	// the selection of the folder chosen through setFolderSelection
	public String getSelection()
	{
		return fromName;
	}

	
	/**
	 * Stores whether the push-triggered optional upgrade is shown, along with the don't-show
	 * choice. Choosing don't-show also records the current server version from config 1285 as
	 * dismissed.
	 */
	public static void setPushBasedOptionalUpgrade(Context context, boolean isVisible, boolean dontShowSelection){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("preference_show_push_based_optional_upgrade", isVisible);
        editor.putBoolean("preference_dontshow_upgrade_selection", dontShowSelection);
		editor.commit();
		
		if(dontShowSelection){
			String propScript = ConfigManager.getInstance().getStringOr(1285, 0, "");
			setDismissedUpgradeVersion(app, propScript);
		}
	}

	/**
	 * Saves the joined addresses together with the current number of lines; nothing is written
	 * before startServices or for an empty string.
	 */
	private void saveInboxFilterLineAddress(String address) {
		if (initialized && !TextUtils.isEmpty(address)) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
			SharedPreferences.Editor editor = preferences.edit();
	        editor.putString("preference_inbox_filter_line_addr", address);
	        editor.putInt("preference_num_shared_lines", filters.size());
			editor.commit();
		}
	}

	
	/**
	 * Same as setPushBasedOptionalUpgrade, but for the optional upgrade that is not
	 * push-triggered.
	 */
	public static void setOptionalUpgradePreference(Context context, boolean isVisible, boolean dontShowSelection){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("preference_show_optional_upgrade", isVisible);
        editor.putBoolean("preference_dontshow_upgrade_selection", dontShowSelection);
		editor.commit();
		
		if(dontShowSelection){
			String propScript = ConfigManager.getInstance().getStringOr(1285, 0, "");
			setDismissedUpgradeVersion(app, propScript);
		}
	}

	/**
	 * Runs when service event 126 reports the service initialized. After an upgrade it marks
	 * config 14340 and requests subscription status unless the device still needs activation; it
	 * also resets config 14339 and may force a DOP status check. Without an upgrade it retries a
	 * status request an earlier upgrade left pending, once the device is ready for use.
	 */
	public static void doPostUpgradeProcessing () {

		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(app);
		if (preference.getBoolean("preference_vtt_client_upgraded", false))
		{
			DebugLog.logDebug(6,"doPostUpgradeProcessing: upgrade");

			ConfigManager.getInstance().putInt(14340, 0, 1, false);
			
			if (DopProvisioner.needsActivation(getAppContext()))
			{
			    // Device is not an active device.  Do not issue the getVttSubscriptionStatus request.
				DebugLog.logDebug(6,"SMF: Device is not an active device.  Suppressing getSubscrition() call.");
				// The upgrade flag stays set on this path, so later calls repeat this branch until
				// activation is no longer needed.
				setUpdateBasedSubscriptionPending(true);
			}
			else
			{
				//reset post upgrade flag to false
				setPreferenceBoolean("preference_vtt_client_upgraded", false);
				DebugLog.logDebug(6,"SMF - Client upgraded. Issuing getVttSubscriptionStatus call");
				// The pending flag makes the non-upgrade branch retry the request on later starts.
				preference.edit().putBoolean("preference_vtt_client_upgraded_get_subscription_pending", true).commit();
				requestSubscriptionStatus();
			}
			DebugLog.logDebug(6,"AdOptin - Upgrade use case and resetting Target Ad flow trigger retry counter");
			ConfigManager.getInstance().putInt(14339, 0, 0, false);

			//SMF: Evaluate if we should force DOP calls on upgrade
			String subId = SubscriberPrefs.getDopSubscriberId(app);
			// A DOP check is forced when the customer id is missing or the DOP subscriber id is
			// empty or 12 characters or fewer. For example a 10-digit id forces it and a
			// 13-character id does not.
			if (TextUtils.isEmpty(SubscriberPrefs.getCustomerId(app)) || TextUtils.isEmpty(subId) || subId.length() <= 12) {
				DebugLog.logDebug(6,"SMF: Forcing DOP call, client is upgraded and subscriberId is "+subId);
				// Zeroing the last-exercised time makes the DOP status API count as due, so the
				// triggered action runs instead of being throttled.
				ApiFrequencyTracker.getInstance(getAppContext(), "CHECK_DOP_STATUS_API").setLastExercisedTime(0L);
				SubscriberPrefs.setSubscriberStatus(app, com.dallenia.common.dish.SubscriberInfo.SubscriberStatus.SUBSCRIBER_STATUS_UNKNOWN);
				SM_FrequencyReceiver.triggerAction(getAppContext(), "com.lanrerex.app.vnotes.intent.action.CHECK_DOP_STATUS_API");
			}


		}
		else
		{
		    // not an upgrade case, check if a subscription status request is still pending
			boolean waitingForGetSubscriptionRequest = preference.getBoolean("preference_vtt_client_upgraded_get_subscription_pending", false);
			
			DebugLog.logDebug(6,"doPostUpgradeProcessing: not an upgrade shouldGetSupscription " + waitingForGetSubscriptionRequest);
			
			if (waitingForGetSubscriptionRequest)
			{
				if (isReadyForUse()) {
									
					requestSubscriptionStatus();
				}
			}
		}
	}

	/**
	 * Upper-cases the first letter of config 17: "abc" gives "Abc". Null and values of 0 or 1
	 * character are returned unchanged.
	 */
	public static String getCapitalizedName() {
		String subName = getSavedSubscriberInfo();
		return (subName == null || subName.length() <= 1)? subName : subName.substring(0,1).toUpperCase() + subName.substring(1);
	}

	/**
	 * Preloaded means the package carries FLAG_SYSTEM, as apps in the system image do.
	 */
	public static boolean isThisAppPreloaded() {
		Context context = getAppContext();
		return isAppPreloaded(context.getPackageName(), context);
	}

	public static boolean isPreloaded(Context context) {
		return isAppPreloaded(context.getPackageName(), context);
	}

	/**
	 * Returns false when the package is missing, which is logged at debug level, or when the
	 * lookup fails for any other reason, which is logged as an error.
	 */
	public static boolean isAppPreloaded(String packageName, Context context) {

		boolean result = false;

		try {

			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			if(pi != null && pi.applicationInfo != null) {

				ApplicationInfo ai = pi.applicationInfo;
				result = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			} else
				DebugLog.logError(6,"isAppPreloaded packageInfo or applicationInfo is NULL");
		}
		catch(PackageManager.NameNotFoundException nfe) {
			DebugLog.logDebug(6,"isAppPreloaded: '" + packageName + "' not found");
		}
		catch(Exception e) {
			DebugLog.logError(6,"isAppPreloaded failed " + e.getMessage());
		}

		return result;
	}

	/**
	 * Returns ApplicationInfo.enabled as the package manager reports it; false when the package is
	 * missing or the lookup fails.
	 */
	public static boolean isAppEnabled(String packageName, Context context) {

		boolean result = false;

		try {

			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			if(pi != null && pi.applicationInfo != null)
				result = pi.applicationInfo.enabled;
			else
				DebugLog.logError(6,"isAppEnabled packageInfo" + ((pi == null)? " is NULL" : ".applicationInfo is NULL"));
		}
		catch(PackageManager.NameNotFoundException nfe) {
			DebugLog.logDebug(6,"isAppEnabled: '" + packageName + "' not found");
		}
		catch(Exception e) {
			DebugLog.logError(6,"isAppEnabled failed " + e.getMessage());
		}

		return result;
	}

	/**
	 * True whenever the package manager returns info for the package; false when it is missing or
	 * the lookup fails.
	 */
	public static boolean isAppInstalled(String packageName, Context context) {

		boolean result = false;

		try {

			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			if(pi != null) {
				result = true;
			}else
				DebugLog.logError(6,"isAppInstalled packageInfo is NULL");
		}
		catch(PackageManager.NameNotFoundException nfe) {
			DebugLog.logDebug(6,"isAppInstalled: '" + packageName + "' not found");
		}
		catch(Exception e) {
			DebugLog.logError(6,"isAppInstalled failed " + e.getMessage());
		}

		return result;
	}

	/**
	 * Picks the plural text for quantity, then fills two int arguments. Quantity 0 yields "" text,
	 * so the result is also "".
	 */
	public static String formatWithTwoArgs(Context context, int rid, int quantity, int arg1, int arg2) {
		String text = getQuantityString(context, rid, quantity);
		return String.format(text, arg1, arg2);
	}

	/**
	 * The quantity both picks the plural form and fills it; for example 3 with "%d messages" gives
	 * "3 messages". 0 gives "".
	 */
	public static String formatWithSingleArg(Context context, int rid, int quantity) {
		String text = getQuantityString(context, rid, quantity);
		return String.format(text, quantity);
	}

	public static void setDisplayAdState(Context context, int state) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("preference_display_ad_state", state);
		editor.commit();
	}

	/**
	 * Defaults to 1. overrideDisplayAds treats state 3 as the user's choice to turn ads off.
	 */
	public static int getDisplayAdState(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getInt("preference_display_ad_state", 1);
	}

	/**
	 * Defaults to true, unlike the push-based flag below, which defaults to false.
	 */
	public static boolean isOptionalUpgradeShown(Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("preference_show_optional_upgrade", true);
	}

	
	public static boolean isPushBasedOptionalUpgradeShown(Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("preference_show_push_based_optional_upgrade", false);
	}

	
	public static boolean isRegistrationComplete(){		
		return RemoteConfigManager.isAdsEnabled();
	}

	/**
	 * Sets status bit 0x40000 on the stored vnote row so hasFlag and wasNotified report it as
	 * notified. The update goes to the vnote's URI built from its record id, and a null entry is
	 * ignored.
	 */
	private static void updateNotificationStatus(MessageEntry entry, Context context) {

		if(entry == null) {
			return;
		}

		int id = entry.getRecordId();
		long status = entry.getStatusFlags();

		ContentValues values = new ContentValues();
		ContentResolver resolver = context.getContentResolver();
		Uri uri = null;

		// set the notification flag in the stored status
		status |= 0x40000L;
		values.put("status", Long.valueOf(status));
		DebugLog.logDebug(6,"setNotification user update is started");
		uri = Uri.withAppendedPath(vnotes, String.valueOf(id));
		resolver.update(uri, values, null, null);
		DebugLog.logDebug(6,"setNotification user update is ended");
	}

    
    /**
     * Runs inline when already on the main thread, otherwise posts to it. When posted, the
     * runnable runs only after the current main-thread work, and after this call has returned.
     */
    public static void runOnMainThread(Runnable runnable) {
    	
    	if(Looper.myLooper() != Looper.getMainLooper())
    		postToMainThread(runnable);
    	else
    		runnable.run();
    }

    
	/**
	 * Reads the key as spelled in setOptionalUpgradePromptLastShown; 0 means never shown.
	 */
	private long getOptionalUpgradePromptLastShown() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
		return preferences.getLong("preference_optional_auto_upgrade_prmopt_last_shown", 0);
	}

	
	public static void setOptionalUpgradePromptLastShown(long lastShownVal) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("preference_optional_auto_upgrade_prmopt_last_shown", lastShownVal);
		editor.commit();
	}

	
    /**
     * Chooses between changing the optional-upgrade preference and posting the upgrade
     * notification. With auto-update off, the interval since the last prompt decides whether the
     * don't-show state applies. In that state only a server version newer than the dismissed one
     * re-enables the optional upgrade, and then only with installer support.
     */
    private void showUpgradeDialogIfNeeded(boolean hasServerVersion, int[] upgradeServerVersion){
        // Check if user has selected Don't show this Prompt again
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        boolean dontShowUpgradeSelection = preferences.getBoolean("preference_dontshow_upgrade_selection", false);
        
        if(!SM_InboxDialogActivity.isForceUpgradeDenied() && !isPushBasedOptionalUpgradeShown(getAppContext())){    	        
        	getInstance();
        	//check if time since last Optional Upgrade prompt has elapsed when the user is not in Auto-Update Mode
	    	if(!PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("preference_allow_auto_update", true)){
	        	Calendar cal = Calendar.getInstance();
				long	promptLastShown = this.getOptionalUpgradePromptLastShown();
				
				long timeDiff = cal.getTimeInMillis() - promptLastShown;
				// A last-shown time of 0 means the prompt was never shown, so it is always
				// allowed.
				if(promptLastShown != 0 && !this.hasAutoUpdatePromptIntervalElapsed(timeDiff)){
					
					DebugLog.logDebug(6,"It is not yet time to show Auto Update Prompt.");
					dontShowUpgradeSelection = true;
				} else {
					dontShowUpgradeSelection = false;
				}
	    	}  
        }
        
        String dismissedUpgradeVersion = getDontShowUpgradeVersion(app);
       
        
        if (dontShowUpgradeSelection) {
        	boolean isUpgradeVer = UpgradeManager.isNewerVersion(upgradeServerVersion, UpgradeManager.getInstance().parseVersion(dismissedUpgradeVersion));
        	
        	if (UpgradeManager.isInstallSupported()) {

                if (isUpgradeVer) {
                	setOptionalUpgradePreference(app, true, false);
                }
                
            } else {
        	
            	// Without installer support the optional upgrade is hidden, whatever the version.
            	setOptionalUpgradePreference(app, false, false);
            }
            
        } else {
        	// Not suppressed: the optional-upgrade flag follows hasServerVersion, and the
        	// notification is posted with it as the alert argument.
        	setOptionalUpgradePreference(app, hasServerVersion, false);
        	
        	showUpgradeNotification(hasServerVersion, app);
        }
        
    }

    
    /**
     * Version code of the companion voicemail package, or -1 when it is absent.
     */
    public static int getSprintVvmInstalledVersion(Context context) {
        return getInstalledAppVersionCode("com.sprint.vvm", context);
    }

    public static String getSprintVvmVersion(Context context) {
        return getInstalledAppVersionName("com.sprint.vvm", context);
    }

    public static boolean isSprintVvmInstalled(Context context) {
        return isAppInstalled("com.sprint.vvm", context);
    }

    
    /**
     * Checks for the vnotes package by its package name.
     */
    public static boolean isVnotesInstalled(Context context) {
        return isAppInstalled("com.lanrerex.app.vnotes", context);
    }

    
    /**
     * Defaults to true; InitTask copies it into firstRun.
     */
    public static boolean isShowContactPictures(Context context) {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("preference_show_contact_pictures", true);
    }

    
    /**
     * Maps a DOP error code to dialog text. 4001 has its own plain string. 4002 and 4003 are
     * parsed as HTML so their markup renders. Every other code, listed or not, gives the generic
     * format with the code filled in.
     */
    private Spanned buildErrorMessage(String errorCode) {

		String buildMessage;

		switch (errorCode)
		{
			case "500" :
				buildMessage = String.format(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_generic_format), errorCode);
				return new SpannableString(buildMessage);
			case "4000" :
				buildMessage = String.format(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_generic_format), errorCode);
				return new SpannableString(buildMessage);
			case "4001" :
				return new SpannableString(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_4001));
			case "4002" :
				return Html.fromHtml(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_4002), 0);
			case "4003" :
				return Html.fromHtml(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_4003), 0);
			case "4010" :
				buildMessage = String.format(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_generic_format), errorCode);
				return new SpannableString(buildMessage);
			case "4012" :
				buildMessage = String.format(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_generic_format), errorCode);
				return new SpannableString(buildMessage);
			case "5000" :
				buildMessage = String.format(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_generic_format), errorCode);
				return new SpannableString(buildMessage);
			default:
				buildMessage = String.format(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_generic_format), errorCode);
				return new SpannableString(buildMessage);
		}
	}

    
    
    /**
     * Shows the activation notice once per pending alert, and only when
     * preference_show_vtt_prov_alert is set. Lifecycle states 6 and 9 clear that flag after
     * handling it; any other state leaves it set for a later call.
     */
    public static void showActivationToastIfNeeded(Context context){

    	SubscriptionManager2.SubscriberInfo2 info = SubscriptionManager2.getSubscriberInfo();
		if(info != null){

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
			boolean showAlert = preferences.getBoolean("preference_show_vtt_prov_alert", false);

			if(showAlert){
				SharedPreferences.Editor editor = preferences.edit();

				int vttLifecycleState = getCachedSubscription().getVttLifecycleState();

				switch (vttLifecycleState) {

					case 6:
					    {
							// State 6 chooses the message by plan: the free-trial text, a value
							// plan (status 2) with its formatted duration, plan 25, or the generic
							// activated text. The notice is shown only with no stored DOP error
							// and outside a free trial.
							boolean isFreeTrial = getCachedSubscription().isOnFreeTrial();
							String message;
							if (!isFreeTrial) {
							
								SubscriptionManager2.SubscriptionPlan activePlan = info.currentPlan;
								
								if (activePlan != null && activePlan.planStatus == 2) {
									
									Object[] messageArguments = {VnoteHelper.formatDuration(activePlan.price)};
									message = String.format(app.getString(R.string.toast_message_activated_value_plan_subscription), messageArguments);
									
								} else if (activePlan != null && activePlan.planId == 25) {
									
									message = context.getString(R.string.toast_message_activated_ad_optout_subscription);
								} else {
									message = context.getString(R.string.toast_message_activated_subscription);
								}
								
							} else {
						
								message = context.getString(R.string.toast_message_activated_freetrial);
							}
							String errorCodeStr = VnoteManager.getInstance().getVttSubErrorCode();
							int errorCodeStr_int;
							if (!TextUtils.isEmpty(errorCodeStr)){
								// parseInt throws if the stored DOP error code is not numeric.
								errorCodeStr_int = Integer.parseInt(errorCodeStr);
								DebugLog.logInfo(6, "errorCodeStr = " + errorCodeStr);
							} else {
								errorCodeStr_int = -1;
							}
							if (errorCodeStr_int == -1 && !isFreeTrial) {
								VnoteHelper.showJoinedNotice(app, isFreeTrial ? context.getString(R.string.toast_title_activated_freetrial) : app.getString(R.string.toast_title_activated_subscription), message);
								SubscriptionManager2.SubscriptionPlan currentPlan = info.currentPlan;
								if (currentPlan != null) {
									int planId = currentPlan.planId;
								}
							} else {
								SubscriptionManager2.SubscriptionPlan currentPlan = info.currentPlan;
								if (currentPlan != null) {
									int planId = currentPlan.planId;
								}
							}
						
							editor.putBoolean("preference_show_vtt_prov_alert", false);
							editor.commit();
						
							break;
					    }

					case 9:

					    {
							// State 9 names the active plan in the trial-ending message.
							// processSubscriptionStatus sets that state from a delayed opt-in.
							SubscriptionManager2.SubscriptionPlan currPlan = SubscriptionManager2.getSubscriberInfo().activePlan;
							Object[] messageArgs = new Object[1];
							messageArgs[0] = currPlan.getDisplayName();
							String message = String.format(context.getString(R.string.toast_message_activated_subscription_trial_ends), messageArgs);
							VnoteHelper.showJoinedNotice(app, app.getString(R.string.toast_title_activated_subscription), message);
							editor.putBoolean("preference_show_vtt_prov_alert", false);
							editor.commit();
							break;					    
					    }

					default:
						break;
				}
				
			}
		}
	
	
    }

    
    /**
     * Mode 2 lets event 120 notify on summary updates. InitTask lowers 2 to 1 in the VVM
     * notification variant.
     */
    public static void setVttNotificationMode(Context context, int mode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("preference_vtt_notification_mode", mode);
        editor.commit();
    }

	/**
	 * Enqueues a subscribe or unsubscribe work request. Without caller data it builds one: Action
	 * chosen by subscribe, Data1 the plan code, String2 the language. Caller data is sent
	 * unchanged, so subscribe then only chooses which log line is written.
	 */
	private static void sendVttSubscriptionRequest(Data data, int planCode, String transcriptionLanguage, boolean subscribe){
		
		String action = null;

		SubscriptionManager2 subscriptionManager = getCachedSubscription();
		if(data == null){
			String subscriberName = getCapitalizedName();
			if (subscribe) {
				action = "com.lanrerex.app.vnotes.VTTSUBSCRIBEREQUEST";
			} else {
				action = "com.lanrerex.app.vnotes.VTTUNSUBSCRIBEREQUEST";
			}
			data = new Data.Builder()
	          		.putString("Action" , action)
	          		.putInt("Data1", planCode)
	          		.putString("String2", transcriptionLanguage)
	          		.build();	
		}	
		
		if (subscribe){
			int currnetPlanCode = -1;
			DebugLog.logInfo(6, "Sending vtt subscribe request for plancode " + planCode + " with current status " + SubscriptionManager2.getSubscriberInfo().status + 
					" current plancode " + (subscriptionManager.getCurrentPlan()!=null ? subscriptionManager.getCurrentPlan().planId : currnetPlanCode) + 
					" isFreeTrial " + subscriptionManager.isOnFreeTrial());
			WorkMessageHandler.getInstance().enqueueWork(data);
			if (subscriptionManager.getCurrentPlan()!=null && subscriptionManager.getCurrentPlan().planId != -1){
				currnetPlanCode = subscriptionManager.getCurrentPlan().planId;
			}
			
		} else {
			
			WorkMessageHandler.getInstance().enqueueWork(data);
		}
	};

	/**
	 * Arms the batch-delete broadcast alarm at an absolute wall-clock time. Request code 0 with
	 * FLAG_UPDATE_CURRENT gives a PendingIntent equal to the one cancelBatchDeleteTimer builds, so
	 * each call replaces the previous alarm and a cancel finds it.
	 */
	private static void scheduleBatchDeleteAlarm(long triggerTime) {
		synchronized (alarmLock) {
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			DebugLog.logInfo(6, "Alarm batch time is set to = " + format.format(new Date(triggerTime)));
			
			Intent intent = new Intent("com.lanrerex.app.vnotes.intent.action.BATCH_DELETE_VNOTE_MESSAGE");
			intent.setPackage(app.getPackageName());

			PendingIntent sender = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			
			scheduleAlarm(triggerTime, sender, "com.lanrerex.app.vnotes.intent.action.BATCH_DELETE_VNOTE_MESSAGE");
			batchDeleteAlarmSet = true;
		}
	}

	/**
	 * Resends the stored preferences with a new archive mode, which travels in the errorCode field
	 * of the subscriber info.
	 */
	public static void sendAutoForwardPreferencesWithArchiveMode(int archiveMode){
		if(Switches.enabledFlag) {
		SubscriptionManager2.SubscriberInfo2 info = SubscriptionManager2.getSubscriberInfo();
		sendAutoForwardPreferences(info.subscriberName, archiveMode, info.subscriberId, info.errorMessage, info.smsForward);
    }
	}

	/**
	 * Sends a new auto-forward address. When resetPreferences is set and the billing feature is
	 * on, the MDN-change reset flag is set first.
	 */
	public static void sendAutoForwardPreferencesIfEnabled(String autoForwardAddr, boolean resetPreferences) {
		if(Switches.enabledFlag) {
		SubscriptionManager2.SubscriberInfo2 info = SubscriptionManager2.getSubscriberInfo();
		
		if (resetPreferences && RemoteConfigManager.isBillingFeatureEnabled()) {			
			setAutoForwardSettingsReset(true);
		}
		
		sendAutoForwardPreferences(autoForwardAddr, info.errorCode, info.subscriberId, info.errorMessage, info.smsForward);
	}
	}

	/**
	 * Updates the in-memory subscriber info, then enqueues SETSUBSCRIBERPREFERENCE. The fields map
	 * as follows: subscriberName holds the auto-forward address, errorCode the archive mode,
	 * subscriberId the user name, errorMessage the language. A null argument, or -1 for the mode,
	 * keeps the stored field, yet the request still carries the raw argument.
	 */
	public static void sendAutoForwardPreferences(String autoForwardEmail, int archiveMode, String userName, String language, boolean smsForward){

if(Switches.enabledFlag) {

	SubscriptionManager2.SubscriberInfo2 subscriberInfo;

		subscriberInfo = SubscriptionManager2.getSubscriberInfo();
		
		if (subscriberInfo != null)
		{
			if (autoForwardEmail != null)
				subscriberInfo.subscriberName = autoForwardEmail;
			if (archiveMode != -1)
				subscriberInfo.errorCode = archiveMode;
			if (userName != null)
				subscriberInfo.subscriberId = userName;
			if (language != null)
				subscriberInfo.errorMessage = language;
			// smsForward has no keep value and always overwrites the stored flag.
			subscriberInfo.smsForward = smsForward;
		}


		DebugLog.logDebug(6,"sendAutoForwardPreferencesToService: Queueing work request to set preferences:");
		DebugLog.logDebug(6,"sendAutoForwardPreferencesToService: autoforward email = " + autoForwardEmail);
		DebugLog.logDebug(6,"sendAutoForwardPreferencesToService: archive mode = " + archiveMode);
		DebugLog.logDebug(6,"sendAutoForwardPreferencesToService: userName = " + userName);
		DebugLog.logDebug(6,"sendAutoForwardPreferencesToService: language = " + language);
		DebugLog.logDebug(6,"sendAutoForwardPreferencesToService: smsForward = " + smsForward);

		Data data = new Data.Builder()
			.putString("Action" , "com.lanrerex.app.vnotes.SETSUBSCRIBERPREFERENCE")
			.putString("String1", autoForwardEmail)
			.putLong("Long", archiveMode)
			.putString("String2", userName)
			.putString("String3", language)
			.putBoolean("Boolean", smsForward)
			.build();

		WorkMessageHandler.getInstance().enqueueWork(data);
	
		// A non-null address marks the change as user-initiated; event 129 checks that flag when
		// the server reports an empty address.
		if (autoForwardEmail != null) {
			setAutoForwardPrompted(true);
		}
	}
	}

	
	public static boolean isAutoForwardResetDueToMdnChange(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
		return preferences.getBoolean("auto_forward_to_email_settings_reset_due_to_mdn_change", false);
	}

    /**
     * doPostUpgradeProcessing sets this while the device still needs activation.
     * isSubscriptionPending reads the same key.
     */
    public static void setUpdateBasedSubscriptionPending(boolean vttUpdatePending){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = preferences.edit(); 
        editor.putBoolean("update_based_subscription_pending", vttUpdatePending);
        editor.commit();

    }

    public static boolean isUpdateBasedSubscriptionPending() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("update_based_subscription_pending", false);
    }

    /**
     * Set once VVM_LAUNCH has been logged, for the life of the process.
     */
    public static boolean isLaunchReported() {
        return launchReported;
    }

    public static void setLaunchReported(boolean reported) {
        launchReported = reported;
    }

    
    /**
     * Converts a server plan into the cached plan model, and null into null. The field names do
     * not line up: price takes the duration, planId the plan code, planCode the transcription
     * mode, renewalPrice the price, and planStatus the plan type.
     */
    private SubscriptionManager2.SubscriptionPlan toPlanState(final VttPlan vttPlan) {
        if (vttPlan != null) {

            SubscriptionManager2.SubscriptionPlan planState = new SubscriptionManager2.SubscriptionPlan();
            planState.price = vttPlan.duration;
            planState.planId = vttPlan.planCode;
            planState.name = vttPlan.planName;
            planState.planCode = vttPlan.transcriptionMode;
            planState.renewalPrice = vttPlan.price;
            planState.planStatus = vttPlan.planType;
            planState.description = vttPlan.planLabel;
            // The Spanish description and the ads label fall back to the English label and name
            // when the server sends none.
            if (!TextUtils.isEmpty(vttPlan.planDetail)){ 
            	planState.spanishDescription = vttPlan.planDetail;
            }else
            	planState.spanishDescription = vttPlan.planLabel;
            
            if (!TextUtils.isEmpty(vttPlan.planNameEs))
            	planState.adsLabel = vttPlan.planNameEs;
            else
            	planState.adsLabel = vttPlan.planName;
            if (!TextUtils.isEmpty(vttPlan.getSocCode())){
            	planState.setShortName(vttPlan.getSocCode());
            }
            // Every converted plan is marked selected. The category and detail are copied only
            // when non-blank.
            planState.setSelected(true);
            
            //check if the base plan's status category has been sent
            if(!StringUtil.isBlank(vttPlan.getPurchaseException())){
            	planState.setCategory(vttPlan.getPurchaseException());
            }
            
            //check if the base plan's activation date has been sent
            if(!StringUtil.isBlank(vttPlan.getStartDate())){                
                planState.setDetail(vttPlan.getStartDate());
            }
            
            return planState;
        } else{
            return null;
        }

    }

    // returns the label of the entry with the given key, or an empty string if there is none
    public static String getEntryLabel(String key) {
        if (key != null) {
            Vector<PlanEntry> entries = getCachedSubscription().getSubscriptionItemList();
            int size = entries.size();
            for (int i = 0; i < size; i++) {
                // The first entry with a matching key wins, and the label set is picked by
                // isSpanishLocale().
                PlanEntry entry = entries.get(i);
                if (key.equals(entry.code)) {
                    if (isSpanishLocale()) {
                        return entry.description;
                    }
                    return entry.label;
                }
            }
        }
        return "";
    }

    // only possible when the app has carrier privileges
    public static boolean setVoicemailNumber(String number) {
        if (((TelephonyManager) getAppContext().getSystemService("phone")).hasCarrierPrivileges()) {
            // The mailbox label is fixed. The result is whether the telephony service accepted the
            // number.
            return ((TelephonyManager) getAppContext().getSystemService("phone")).setVoiceMailNumber("Example Mailbox", number);
        }
        return false;
    }

    /**
     * Gates all per-line unread counting; it is false by default, so those methods do nothing
     * until it is set.
     */
    public static boolean enabled = false;


    /**
     * Reads one of four upgrade flags chosen by the selector value 2, 3, 4 or 5; any other value
     * gives false.
     */
    public static boolean isClientUpgraded(byte param) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        switch (param) {
            case 3:
                return preferences.getBoolean("preference_client_upgraded_status_for_pss_sync", false);


            case 2:
                return preferences.getBoolean("preference_client_upgraded_status_for_vsms_featureids", false);

            case 4:
                return preferences.getBoolean("preference_client_upgraded_status_for_pinsightid", false);

            case 5:
                return preferences.getBoolean("preference_client_upgraded_status_for_adoptoutmrcexp", false);
        }
        return false;
    }

    /**
     * Posts message 2 to batchDeleteHandler, removing any queued one first, so a burst of alarms
     * starts one purge. Nothing happens before the constructor has created the handler.
     */
    private static void sendBatchDeleteAlarm() {
        if (batchDeleteHandler != null) {
            if (batchDeleteHandler.hasMessages(2)) {
                batchDeleteHandler.removeMessages(2);
            }

            DebugLog.logInfo(6, "Alarm batch timer fired");

            Message message = batchDeleteHandler.obtainMessage();
            message.what = 2;
            message.arg1 = 0;
            message.arg2 = 0;
            batchDeleteHandler.sendMessage(message);
        }
    }

    public static int getVnotesVersionCode(Context context) {
        return getInstalledAppVersionCode("com.lanrerex.app.vnotes", context);
    }

    /**
     * Returns "" for quantity 0 or a null context, so the zero case never reaches the plural
     * resources.
     */
    public static String getQuantityString(Context context, int resId, int quantity) {
        return quantity != 0 && context != null ? context.getResources().getQuantityText(resId, quantity).toString() : "";
    }

    /**
     * From API 29 it reports the user's data-roaming setting (isDataRoamingEnabled), not whether
     * the device is roaming now. Earlier versions, or no context, return true.
     */
    public static boolean isDataRoaming() {
        if ((Build.VERSION.SDK_INT >= 29) && (getAppContext() != null)) {
            TelephonyManager man = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            return man.isDataRoamingEnabled();
        }
        return true;
    }

    /**
     * Sends one analytics event per error and builds "code:method:" pairs. For example, errors
     * 4200 and 500 on method M give "4200:M:500:M:". While not provisioned, that string without
     * its last colon, cut to 35 characters, becomes the provision-status property.
     */
    private void logDopErrors(SM_SMFErrorWrapper wrapper) {
        StringBuilder sb = new StringBuilder();
        for (SM_SMFErrorWrapper.SmfError e : wrapper.getErrorList().getErrors()) {
            DebugLog.logInfo(6, "Logging the DOP error to Firebase for the method: "
                    + wrapper.getMethodName() + ", with an error code: " + e.getCode() + ".");
            Map<String, String> params = new HashMap<>();
            params.put("ERROR_CODE", Integer.toString(e.getCode()));
            params.put("ERROR_MESSAGE", e.getMessage());
            params.put("METHOD_NAME", wrapper.getMethodName());
            VvmAnalytics.logEventWithParams("VVM_DOP_ERROR", params);
            sb.append(Integer.toString(e.getCode()) + ":");
            sb.append(wrapper.getMethodName() + ":");
        }
        if (!isProvisioned()) {
            VvmAnalytics.setProvisionStatus(sb.substring(0, Math.min(sb.length() - 1, 35)));
        }
    }

    public static void setPreferenceBoolean(String key, boolean value)
    {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static String getVnotesVersionName(Context context) {
        return getInstalledAppVersionName("com.lanrerex.app.vnotes", context);
    }

    /**
     * Sends the consent only when the enabled switch is on; the value goes in the Boolean field of
     * the work data.
     */
    private static void sendDataConsentStatus(boolean isGranted) {
         if (Switches.enabledFlag) {
            String action = "com.lanrerex.app.vnotes.SENDDATACONSENT";
            Data inputData = new Data.Builder()
                    .putString("Action", action)
                    .putBoolean("Boolean", isGranted).build();
            WorkMessageHandler enqueuer = WorkMessageHandler.getInstance();
            enqueuer.enqueueWork(inputData);
        }
    }

    /**
     * True only without an SD-card inbox, on a free trial or plan type 14, and in lifecycle state
     * 5, 6, 9, 10 or 12. The ad-supported plan flag is only logged.
     */
    public static boolean shouldShowPvvmUi() {
        int state = getCachedSubscription().getVttLifecycleState();
        boolean planType14 = getCachedSubscription().isCurrentPlanType14();
        boolean planType25 = getCachedSubscription().isCurrentPlanAdSupported();
        boolean freeTrial = getCachedSubscription().isOnFreeTrial();
        boolean showPvvmUiFeatures = false;
        if (!AutoExportDialog.isInboxOnSdcard()) {
            if (freeTrial || planType14) {
                if ((state == 6) || (state == 9) || (state == 10) || (state == 12) || (state == 5)) {
                    showPvvmUiFeatures = true;
                }
            }
        }
        DebugLog.logDebug(6,
                "shouldShowPVVMUIfeatures: showCustomFolders %s activationState %d isPremiumPlan14 %s isAdOptoutPlan25 %s isFreeTrial %s", showPvvmUiFeatures, state, planType14, planType25, freeTrial);
        return showPvvmUiFeatures;
    }

    public static boolean isFlavorFlagSet() {
        return configFlag;
    }

    /**
     * Searches the cached user-agent string, building it first when it is still null.
     */
    public static boolean isLgLs997Device() {
        if (cachedLocale == null) {
            buildUserAgent();
        }
        if (cachedLocale.contains("LG-LS997")) {
            return true;
        }
        return false;
    }

    /**
     * Acts only for type 25. updateWithBackoff true sends an unsubscribe request and false a
     * subscribe, both with 25 as the plan code.
     */
    public static void setNotificationFlag(int notificationType, boolean updateWithBackoff) {
        if (notificationType == 25) {
            if (updateWithBackoff) {
                sendVttSubscriptionRequest(null, notificationType, "", false);
            } else {
                sendVttSubscriptionRequest(null, notificationType, "", true);
            }
        }
    }

    /**
     * Returns a dialog explaining the auto-forward conflict that event 129 flagged, or null when
     * none is flagged. OK and Back both clear the flag. The key listener consumes only Search, so
     * Back still closes the dialog.
     */
    public static AlertDialog2 buildAutoForwardConflictDialog(Context context) {
        if (isAutoForwardConflictFound()) {
            return new AlertDialog2.Builder(context)
                    .setTitle(com.albebex.vvm.R.string.preference_clear_autofwd_email_address_confirm)
                    .setMessage(com.albebex.vvm.R.string.preference_clear_autofwd_email_address_conflict_prompt)
                    .setPositiveButton(com.albebex.vvm.R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setAutoForwardConflict(false);
                            dialog.dismiss();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                setAutoForwardConflict(false);
                            }
                            return (keyCode == KeyEvent.KEYCODE_SEARCH);
                        }
                    })
                    .create();
        }
        return null;
    }

    public static Context getAppContext() {
        return app;
    }

    /**
     * Explicit broadcast to SM_FrequencyReceiver. scheduleBackup and cancelScheduledBackup build
     * this same intent with request code 100, so their PendingIntents match.
     */
    private Intent createBackupIntent() {
        final Intent intent = new Intent(getAppContext(), SM_FrequencyReceiver.class);
        intent.setAction("com.lanrerex.app.vnotes.intent.action.START_BACKUP");
        return intent;
    }

    /**
     * Resends the preferences with a new auto-forward address and the stored mode, user name and
     * language.
     */
    public static void sendArchiveEmail(String email) {
         if (Switches.enabledFlag) {
            final SubscriptionManager2.SubscriberInfo2 subscriberInfo = SubscriptionManager2.getSubscriberInfo();
            sendAutoForwardPreferences(email, subscriberInfo.errorCode, subscriberInfo.subscriberId, subscriberInfo.errorMessage, subscriberInfo.smsForward);
        }
    }

    /**
     * Only while isSyncing: posts silent status notification -5 with the last status, trial flags
     * and number of plans.
     */
    private void logStatus() {
        if (isSyncing)
        {
            int numPlans = 0;
            if (SubscriptionManager2.getPlans() != null)
                numPlans = SubscriptionManager2.getPlans().size();

            postStatusNotification(-5, android.R.drawable.stat_notify_voicemail, new String("status="+lastErrorCode + " hasTrial=" + getCachedSubscription().hasFreePlan()), new String(" inTrial=" + getCachedSubscription().isOnFreeTrial() + " numPlans="+ numPlans));
        }
    }

    /**
     * Asks an installed older voicemail app whether it has migrated. The companion package is
     * checked first, and the vnotes package only when the companion is absent. A version code of
     * at least 655891 and an enabled app are needed; every other outcome is only recorded as an
     * analytics migration-state property.
     */
    public static void migrateSubscription(Context context, boolean isAppStartup) {
        if (isSprintVvmInstalled(context)) {
            if(getSprintVvmInstalledVersion(context) >= 655891) {
                if (isAppEnabled("com.sprint.vvm", context))
                    sendMigrationStatusQuery("com.sprint.vvm", context, isAppStartup);
                else
                    VvmAnalytics.setMigrationStateProperty("Disabled_Byod");
            } else
                VvmAnalytics.setMigrationStateProperty("VersionLess10_0_2_19_Byod");
        } else if (isVnotesInstalled(context)) {
            if (getVnotesVersionCode(context) >= 655891) {
                if (isAppEnabled("com.lanrerex.app.vnotes", context))
                    sendMigrationStatusQuery("com.lanrerex.app.vnotes", context, isAppStartup);
                else
                    VvmAnalytics.setMigrationStateProperty("Disabled_Preload");
            } else
                VvmAnalytics.setMigrationStateProperty("VersionLess10_0_2_19_Preload");
        } else
            VvmAnalytics.setMigrationStateProperty("NotInstalled");
    }


    /**
     * A mandatory upgrade passes userdata 1, which makes notification -14 non-clearable in
     * postNotification.
     */
    public static void showInAppUpgradeNotification(boolean isMandatory, Context context) {
        DebugLog.logDebug(66, "InAppUpdate: showing in app upgrade notification mandatory %b", isMandatory);
        String contentTitle = context.getString(com.albebex.vvm.R.string.notification_title_upgrade);
        String contentText = context.getString(com.albebex.vvm.R.string.notification_message_upgrade);
        VvmAnalytics.logUpgradeNotificationShown();
        VnoteManager.getInstance().postNotificationOnChannel("VVM_Silent_notif_channel", -14, com.albebex.vvm.R.drawable.ic_notification, contentTitle, contentText, isMandatory ? 1L : 0L);
    }



    /**
     * Returns the first timestamp above 0; for example [0, -1, 1700, 1800] gives 1700. Null, empty
     * or all non-positive arrays give 0.
     */
    public static long firstPositive(long[] timestamps) {
        if (timestamps != null) {
            for (int i=0; i<timestamps.length; i++) {
                long stamp = timestamps[i];
                if (stamp > 0) {
                    return stamp;
                }
            }
        }
        return 0;
    }

    /**
     * Tests the same notified bit that updateNotificationStatus sets and wasNotified reads.
     */
    public static boolean hasFlag(MessageEntry vnote) {
        return 0L < (vnote.getStatusFlags() & 0x40000L);
    }

    /**
     * Sends an ordered broadcast to pkgName's migration receiver; receivers must hold the
     * migration permission. The final receiver here reads the result extras and code. Result 1
     * means migrated and starts auto-provisioning, 0 means not migrated, and any other code is
     * recorded as Unknown, including RESULT_OK (-1) when nobody changed it.
     */
    private static void sendMigrationStatusQuery(String pkgName, Context context, boolean isAppstartup) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkgName, "com.dallenia.migration.SM_MigrationEventReceiver"));
        intent.setAction("com.dallenia.intent.action.IS_MIGRATED");

        context.sendOrderedBroadcast(intent, "com.dallenia.permission.10x.MIGRATION",
                new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context receiverContext, Intent resultIntent) {
                        // getResultExtras(true) creates an empty Bundle when the receiver set
                        // none, so the lookups below return their defaults.
                        Bundle extras = getResultExtras(true);

                        final String subStatus = extras.getString("SubscriptionStatus", "");
                        DebugLog.logDebug(63, "10.x app subscription status is: " + subStatus);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preference_10x_migration_subscription_status", subStatus).commit();

                        final int migrationState = getResultCode();
                        String migrationStateStr = "unknown";
                        switch (migrationState) {
                            case 0:
                                migrationStateStr = "not migrated";
                                break;
                            case 1:
                                migrationStateStr = "migrated";
                                break;
                        }
                        DebugLog.logDebug(63, "10.x app migration status is: " + migrationStateStr);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("preference_10x_migration_state",  migrationState).commit();

                        String flavor;
                        if ("com.lanrerex.app.vnotes".equals(pkgName)) {
                            flavor = "Preload";
                        } else if ("com.sprint.vvm".equals(pkgName)) {
                            flavor = "Byod";
                        } else {
                            flavor = "Unknown";
                        }

                        if (migrationState == 1) {
                            VvmAnalytics.setMigrationStateProperty("Migrated_" + flavor);
                            onMigrated10x();
                        } else if (migrationState == 0) {
                            VvmAnalytics.setMigrationStateProperty("NotMigrated_" + flavor);
                        } else {
                            VvmAnalytics.setMigrationStateProperty("Unknown_" + migrationState);
                        }
                    }
                }, null, Activity.RESULT_OK, null, null);
    }

    /**
     * The auto-forward address is kept in subscriberName; "" when no subscriber info exists.
     */
    public static String getArchiveEmail() {
         final SubscriptionManager2.SubscriberInfo2 subscriberInfo = SubscriptionManager2.getSubscriberInfo();
        if( subscriberInfo != null ) {
            return subscriberInfo.subscriberName;
        }else{
            DebugLog.logWarn(6, "Could not get archive email preference");
            return "";
        }
    }

    private boolean isDeviceDefunct() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("prefernce_device_defunct_as_prev_state", false);
    }

    /**
     * The value goes into the language position of sendAutoForwardPreferences, which is the
     * errorMessage field.
     */
    public static void sendArchiveAddress(String emailId) {
        if (Switches.enabledFlag) {
            final SubscriptionManager2.SubscriberInfo2 subscriberInfo = SubscriptionManager2.getSubscriberInfo();
            sendAutoForwardPreferences(subscriberInfo.subscriberName, subscriberInfo.errorCode, subscriberInfo.subscriberId, emailId, subscriberInfo.smsForward);
        }
    }

    /**
     * The archive mode is kept in errorCode; 0 when no subscriber info exists.
     */
    public static int getArchiveMode() {
        final SubscriptionManager2.SubscriberInfo2 subscriberInfo = SubscriptionManager2.getSubscriberInfo();
        if( subscriberInfo != null ) {
            return subscriberInfo.errorCode;
        }else{
            DebugLog.logWarn(6, "Could not get archive mode preference");
            return 0;
        }
    }




    /**
     * Resolution order: expiry notices give "". Then a contact name is looked up by the formatted
     * address, or by the raw address only when the formatted one is empty. Then the given display
     * name is used. Last comes the raw address: "unknown@" senders become the unknown-sender
     * string and global numbers are formatted.
     */
    public static String getSenderDisplayName(String displayName, String senderAddress, String senderAddressNoFormatting) {
        if (VnoteHelper.isVttExpiryNotice(senderAddressNoFormatting)) {
            return "";
        }

        String addressResult = null;

        final Context context = getAppContext();

        boolean unknownSenderFlag = false;

        if (!TextUtils.isEmpty(senderAddress)) {
            final ContactLookup.ContactInfo info = VnoteHelper.resolveContact(senderAddress, null);
            if (info != null) {
                addressResult = VnoteHelper.getContactDisplayName(info);
            }
        } else if (!TextUtils.isEmpty(senderAddressNoFormatting)) {
            final ContactLookup.ContactInfo info = VnoteHelper.resolveContact(senderAddressNoFormatting, null);
            if (info != null) {
                addressResult = VnoteHelper.getContactDisplayName(info);
            }

            if (senderAddressNoFormatting.startsWith("unknown@")) {
                unknownSenderFlag = true;
            }
        }

        if (TextUtils.isEmpty(addressResult)) {
            if (!TextUtils.isEmpty(displayName)) {
                return displayName;
            }

            String addressPart = (senderAddressNoFormatting != null) && (senderAddressNoFormatting.length() != 0) ?
                    senderAddressNoFormatting :
                    (!TextUtils.isEmpty(senderAddress)) ? senderAddress : "";

            if (unknownSenderFlag) {
                addressResult = context.getString(com.albebex.vvm.R.string.unknown_sender);
            } else if (ContactValidator.isGlobalNumber(addressPart)) {
                addressResult = VnoteHelper.formatAddress(addressPart);
            } else {
                addressResult = addressPart;
            }
        }

        return (addressResult != null) ? addressResult : "";
    }

    /**
     * Provisioned means config 12812 holds 0. The default is -1, so an unset value reads as not
     * provisioned.
     */
    public static boolean isProvisioned() {
        final boolean result;
        final boolean needsProvisioning = (ConfigManager.getInstance().getInt(12812, 0, -1) == 0);
        if (needsProvisioning){
            result = true;
        } else{
            result = false;
        }
        DebugLog.logDebug(6, "isProvisioned() == " + result);
        return result;
    }

    private static boolean isAutoForwardConflictFound() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("auto_forward_to_email_conflict_found", false);
    }

    public static boolean isShowTranscriptions(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_show_transcriptions", true);
    }

    /**
     * Ready means provisioned, not waiting for activation, and not blocked by the frequency
     * receiver.
     */
    public static boolean isReadyForUse()
    {
        return isProvisioned() && !DopProvisioner.needsActivation(getAppContext()) && !SM_FrequencyReceiver.isServiceBlocked(getAppContext());
    }

    /**
     * Only preloaded builds with ads enabled send the privacy status; other builds log and skip
     * it.
     */
    public static void sendPrivacyOptInStatus(String contactSettings, String personalizedAdSettings) {
        if (isThisAppPreloaded()) {
        		if (RemoteConfigManager.isAdsEnabled()) {
        			String action = "com.lanrerex.app.vnotes.VTTPRIVACYOPTINSTATUS";
        			Data inputData = new Data.Builder()
        					.putString("Action", action)
        					.putString("String1", contactSettings)
        					.putString("String2", personalizedAdSettings)
        					.build();
        			WorkMessageHandler enqueuer = WorkMessageHandler.getInstance();
        			enqueuer.enqueueWork(inputData);
        		}
        		
        } else {
            DebugLog.logDebug(6,"BYOD flavor. No need to send pmstatus call");
        }  	
    }

    /**
     * Uses the sound channel and posts under messageId itself.
     */
    private void postNotification(int messageId, int icon, CharSequence title, CharSequence message, long userdata) {
        postNotification("VVM_Sound_based_notif_channel", messageId, icon, title, message, userdata, -1);
    }

    private void postNotification(int messageId, int icon, CharSequence title, CharSequence message) {
        postNotification(messageId, icon, title, message, 0L);
    }

    /**
     * Status notifications go out on the silent channel.
     */
    private void postStatusNotification(int messageId, int icon, CharSequence title, CharSequence message) {
        postNotification("VVM_Silent_notif_channel", messageId, icon, title, message, 0L, -1);
    }

    /**
     * Builds and posts a notification whose tap target depends on messageId: -14, -10, -9, -8, -5,
     * -4 and -3 open the inbox, -6 opens playback of the vnote in userdata, and -2 dials
     * voicemail. Any other id gets no content intent and is not posted. notifyId -1 posts under
     * messageId.
     */
    private void postNotification(String channel, int messageId, int icon, CharSequence title, CharSequence message, long userdata, int notifyId) {
        long when = System.currentTimeMillis();

        DebugLog.logInfo(6, new Date(when).toLocaleString());

        // set notification message
        NotificationCompat.Builder builder = NotificationChannels.getNotificationBuilder(app, channel);
        builder.setSmallIcon(icon);
        int primaryColor = BrandTheme.getPrimaryColor(app.getBaseContext());
        builder.setColor(primaryColor);
        builder.setAutoCancel(false);
        builder.setContentText(message);
        builder.setContentTitle(title);
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        Notification notification = builder.build();

        PendingIntent contentIntent = null;
        String phoneNo = "";
        Intent intent;
        switch (messageId) {
            case -14:
                if (message != null && message != "") {
                    Html.fromHtml(message.toString());
                }
                // associate notification with CM_VnoteInbox
                intent = new Intent(app, CM_VnoteInbox.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code messageId keeps different notifications' PendingIntents apart, and
                // FLAG_CANCEL_CURRENT replaces an older one that has the same code.
                contentIntent = PendingIntent.getActivity(app, messageId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

                // For -14, userdata 1 (a mandatory upgrade) makes the notification non-clearable.
                if (userdata == 1) {
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                }
                break;

            case -10:
                intent = new Intent(app, CM_VnoteInbox.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                contentIntent = PendingIntent.getActivity(app, messageId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                break;

            case -9:
            case -8:
                // associate notification with CM_VnoteInbox
                intent = new Intent(app, CM_VnoteInbox.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                contentIntent = PendingIntent.getActivity(app, messageId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                break;

            case -6:
                // associate notification with VnotePlaybackForm
                intent = new Intent(app, CM_VnotePlaybackForm.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // userdata carries the vnote id, narrowed from long to int.
                intent.putExtra("vnoteid", (int)userdata);
                intent.putExtra("vnotedir", 3);
                contentIntent = PendingIntent.getActivity(app, messageId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                break;

            case -5:
            case -4:
                intent = new Intent(app, CM_VnoteInbox.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                contentIntent = PendingIntent.getActivity(app, messageId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                notification.flags |= Notification.FLAG_NO_CLEAR;
                break;

            case -3:
                if (message != null && message != "") {
                    Html.fromHtml(message.toString());
                }
                intent = new Intent(app, CM_VnoteInbox.class);
                intent.setAction("com.sprint.action.UPGRADE_CHECK");
                // For -3, userdata 0 sets the no-prompt extra and makes the notification
                // non-clearable; userdata 1 does neither.
                intent.putExtra("com.sprint.ce.updater.EXTRA_NO_PROMPT", (userdata == 0));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                contentIntent = PendingIntent.getActivity(app, messageId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                // an optional upgrade can't be swiped away
                if (userdata == 0) {
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                }
                break;

            case -2:
                // The number to dial is the telephony voicemail number when CALL_PHONE is granted,
                // else VnoteHelper's number. The voicemail: URI is used when neither is a valid
                // global number.
                if (ContextCompat.checkSelfPermission(getAppContext(), android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    phoneNo = getVoicemailNumber2();
                }
                if (!ContactValidator.isGlobalNumber(phoneNo)) {
                    phoneNo = VnoteHelper.getVoicemailNumber();
                }

                Intent dialIntent;

                if (phoneNo != null && ContactValidator.isGlobalNumber(phoneNo)) {
                    dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNo));
                } else {
                    dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("voicemail:"));
                }

                contentIntent = PendingIntent.getActivity(app, messageId, dialIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notification.flags |= Notification.FLAG_NO_CLEAR;
                break;

            default:
                break;
        }

        if (contentIntent == null) {
            DebugLog.logWarn(6, "content Intent is null ");
            return;
        }

        notification.contentIntent = contentIntent;

        notification.defaults |= 0x20;
        NotificationManager notifyMgr = (NotificationManager) (app.getSystemService(Context.NOTIFICATION_SERVICE));

        // Repeated posts with the same id replace the shown notification instead of adding
        // another.
        final int notifyMessageId = (notifyId == -1) ? messageId : notifyId;

        // send out the notification
        notifyMgr.notify(notifyMessageId, notification);

    }

    /**
     * Translates between an entry's two forms. In a Spanish locale, a label matching an entry's
     * label returns its description; otherwise, one matching the description returns the label.
     * Anything else is returned unchanged.
     */
    public static String translateLabel(String englishLabel) {
        Vector<PlanEntry> plans = getCachedSubscription().getSubscriptionItemList();
        String label = "";
        int count = plans.size();

        for (int i = 0; i < count; i++) {
            PlanEntry plan = plans.get(i);

            if (englishLabel.equals(plan.label)) {
                if (VnoteManager.isSpanishLocale()) {
                    label = plan.description;
                    return label;
                }
            } else if (englishLabel.equals(plan.description) && !VnoteManager.isSpanishLocale()) {
                label = plan.label;
                return label;
            }
        }
        return englishLabel;
    }

    /**
     * Set by startTrialsOutOfFutureWork and cleared when event 129 reports the retrial result.
     */
    public static boolean isRetrialSendInProgress() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean(
                "preference_retrialpref_send_in_progress", false);
    }

    /**
     * Sends an ordered PROVISIONED broadcast to the other package's migration receiver; the final
     * receiver only logs the result code.
     */
    private static void sendProvisionedEvent(final String packageName) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, "com.dallenia.migration.SM_MigrationEventReceiver"));
        intent.setAction("com.dallenia.intent.action.PROVISIONED");

        DebugLog.logDebug(63, "Sending com.dallenia.intent.action.PROVISIONED to " + intent.getComponent().getPackageName());
        getAppContext().sendOrderedBroadcast(intent, "com.dallenia.permission.10x.MIGRATION",
                new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context inContext, Intent inIntent) {
                        int resultCode = getResultCode();
                        DebugLog.logDebug(63, "Response to com.dallenia.intent.action.PROVISIONED from " + intent.getComponent().getPackageName() + " " + resultCode);
                    }
                }, null, Activity.RESULT_OK, null, null);
    }

    public static String getGettingStartedUrl() {
        if (isSpanishLocale()) {
            return "http://videos.example/es/gettingstarted";
        } else {
            return "http://videos.example/gettingstarted";
        }
    }

    /**
     * Returns the index-th comma-separated line name; for example "Mobile,Work" with index 1 gives
     * "Work". Null when nothing is stored or there are fewer names, because nextToken then throws
     * and the exception is caught. StringTokenizer skips empty names between commas, which shifts
     * the later indexes.
     */
    private String getFilterLineName(int index) {
        String filterLineName = null;
        String lines = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("preference_inbox_filter_line_name", null);
        if(lines != null)
        {
            StringTokenizer tokenizer = new StringTokenizer(lines, ",");
            try
            {
                int count = 0;
                while(count < index){
                    tokenizer.nextToken();
                    count++;
                }
                filterLineName =  tokenizer.nextToken();
            }
            catch (Exception e)
            {
                // fewer names than the requested index
            }
        }

        return filterLineName;
    }

    /**
     * Computed once: config profile index 2 means active. The result is cached in carrierState for
     * the rest of the process.
     */
    public static boolean isCarrierActive(){
        boolean result;
        switch (carrierState){
            case -1:
                if(ConfigManager.getInstance().getProfileIndex()==2){
                    carrierState = 1;
                    result = true;
                } else{
                    carrierState=0;
                    result = false;
                }
                break;

            default:
                result= (carrierState > 0);
                break;
        }
        return result;
    }

    /**
     * Only the first installed of the two packages is told, the companion package taking
     * precedence.
     */
    public static void sendProvisionedToAll() {
        if (isSprintVvmInstalled(getAppContext())) {
            sendSimulateMigratedEvent("com.sprint.vvm");
        } else if (isVnotesInstalled(getAppContext())) {
            sendSimulateMigratedEvent("com.lanrerex.app.vnotes");
        }
    }

    public static String getWelcomeVideoUrl() {
        if (isSpanishLocale()) {
            return "http://videos.example/es/welcomevideo";
        } else {
            return "http://videos.example/welcomevideo";
        }
    }

    /**
     * Reads the same key as isUpdateBasedSubscriptionPending.
     */
    public static boolean isSubscriptionPending() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("update_based_subscription_pending", false);
    }

    /**
     * Without the migration permission it sends PROVISIONED directly. With it, SIMULATE_MIGRATED
     * goes first and PROVISIONED follows from its result receiver, so the two always arrive in
     * that order.
     */
    private static void sendSimulateMigratedEvent(String pkgName) {
        if(!PermissionHelper.hasPermission(getAppContext(), "com.dallenia.permission.10x.MIGRATION")) {
            DebugLog.logDebug(63,"Permission to send event not granted: com.dallenia.permission.10x.MIGRATION");
            sendProvisionedEvent(pkgName);
        } else {
            final Intent simulateIntent = new Intent();
            simulateIntent.setComponent(new ComponentName(pkgName, "com.dallenia.migration.SM_MigrationEventReceiver"));
            simulateIntent.setAction(simulateMigratedAction);

            getAppContext().sendOrderedBroadcast(simulateIntent, "com.dallenia.permission.10x.MIGRATION",
                    new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context inContext, Intent inIntent) {
                            DebugLog.logDebug(63,"SIMULATE_MIGRATED_ACTION result is " + getResultCode() + " for " + simulateIntent.getComponent().getPackageName());
                            sendProvisionedEvent(pkgName);
                        }
                    }, null, Activity.RESULT_OK, null, null);
        }
    }

    /**
     * Config 17 when it is not blank, otherwise the operator name from ConfigManager.
     */
    public static String getVoicemailNumber(){

        if(null != settingsStore && !StringUtil.isBlank(settingsStore.getString(17,0))){
            return settingsStore.getString(17,0);
        }
        return ConfigManager.getOperatorName(getAppContext());
    }

  private static String lastLocaleValue;

  private static String debugCounterValue;

  private static String ringtoneUriValue;

  /**
   * Off-hook counts as in a call. From API 31 the per-subscription call state needs
   * READ_PHONE_STATE; without it the state is -1, which counts as not in a call.
   */
  public static boolean isInVoiceCall() {
    if (telephonyManager == null) {
      telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }
    if (telephonyManager != null) {
      int state;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
          state = telephonyManager.getCallStateForSubscription();
        } else {
          state = -1;
        }
      } else {
        state = telephonyManager.getCallState();
      }
      boolean isInCall = state == TelephonyManager.CALL_STATE_OFFHOOK;
      DebugLog.logInfo(6, "User in voice call: " + state);
      return isInCall;
    }
    DebugLog.logInfo(6, "telephonyManager was not created");
    return false;
  }

  /**
   * Marks the retrial send as in progress before enqueueing, so screens see the flag while the
   * request runs; event 129 clears it.
   */
  public static void startTrialsOutOfFutureWork(boolean isInFuture) {
    setRetrialSendInProgress(true);
    Data workManagerData = new Data.Builder()
            .putString("Action", "com.lanrerex.app.vnotes.VTTOUTOFFUTUREFREETRIALS")
            .putBoolean("Boolean", isInFuture)
            .build();
    WorkMessageHandler.getInstance().enqueueWork(workManagerData);
  }

  public static Map<String, SourceHolder> getStringMap() {
    return providerCache;
  }

  /**
   * True only while config 12812 is unset (its -100 default comes back) and an activation send
   * time above 0 has been stored.
   */
  public static boolean wasActivationSent() {
    if (ConfigManager.getInstance().getInt(12812, 0, -100) == -100) {
      getInstance();
      long activateSentTime = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext())
          .getLong("activate_vnote_sent_time", -1L);
      if (activateSentTime > 0L) {
        return true;
      }
    }
    return false;
  }

  /**
   * millisToWait is an absolute wall-clock time, as the log's subtraction shows. From API 31 exact
   * alarms need the exact-alarm permission, and without it an inexact alarm is set. Earlier
   * versions use setExactAndAllowWhileIdle, which also fires in Doze. Returns false only for a
   * null PendingIntent.
   */
  public static boolean scheduleAlarm(long millisToWait, PendingIntent p, String message) {
    if (p != null) {
      AlarmManager am = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (canUseExactAlarms()) {
          DebugLog.logDebug(6, "Scheduling exact alarm: %s in %d ms", message, millisToWait - System.currentTimeMillis());
          am.setExact(AlarmManager.RTC_WAKEUP, millisToWait, p);
          return true;
        }
        DebugLog.logDebug(6, "Scheduling inexact alarm: %s in %d ms", message, millisToWait - System.currentTimeMillis());
        am.set(AlarmManager.RTC_WAKEUP, millisToWait, p);
        return true;
      }
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millisToWait, p);
      return true;
    }
    return false;
  }

  public static Map<String, SoftReference<Bitmap>> getBitmapCache() {
    return bitmapCache;
  }

  public static String getCachedLocale() {
    return cachedLocale;
  }

  /**
   * Joins the line addresses with commas; for example lines "A" and "B" give "A,B". Returns null
   * for a null or empty vector. The count comes from the argument and the entries from filters,
   * and every caller passes filters.
   */
  private String joinFirstValues(Vector<RecipientInfo> recipients) {
    String result = null;
    if (recipients != null) {
      for (int i = 0; i < recipients.size(); i++) {
        if (i == 0) {
          result = filters.get(i).getAddress();
        } else {
          result = result.concat("," + filters.get(i).getAddress());
        }
      }
    }
    return result;
  }

  public static void setApplication(CM_App application) {
    app = application;
  }

  public static Map<String, IdGroup> getActionCache() {
    return actionCache;
  }

  /**
   * Written by setAutoForwardPrompted; event 129 checks it when the server reports an empty
   * address.
   */
  private static boolean isUserInitiatedAutoForward() {
    return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("user_initiated_auto_forward_to_email_settings_change", false);
  }

  /**
   * Same as joinFirstValues, joining the line display names.
   */
  private String joinSecondValues(Vector<RecipientInfo> recipients) {
    String result = null;
    if (recipients != null) {
      for (int i = 0; i < recipients.size(); i++) {
        if (i == 0) {
          result = filters.get(i).getDisplayName();
        } else {
          result = result.concat("," + filters.get(i).getDisplayName());
        }
      }
    }
    return result;
  }

  /**
   * UI callback 143, posted after each MessageTask action.
   */
  private void requestMessageSync() {
    VttService.getInstance().invokeUiCallback(143, 0L, 0L, null, true);
  }

  public static void setConfigFlag(boolean configFlag) {
    VnoteManager.configFlag = configFlag;
  }

  /**
   * Removes only the first entry identical to listener (==), not one that is merely equal.
   */
  public static void removeListener(ServiceEventListener listener) {
    if (null != listener) {
      if (null != listeners) {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
          ServiceEventListener privateListener = listeners.get(i);
          if (privateListener == listener) {
            listeners.remove(i);
            break;
          }
        }
      }
    }
  }

  private void insertLineEntry(int pos, String address, boolean shouldRefresh) {
    if (!isReady) return;
    int matchingIndex = VnoteHelper.findMatchingIndex(address);
    if (-1 == matchingIndex) {
      String lineName = getFilterLineName(pos);
      if (TextUtils.isEmpty(lineName)) {
        if (0 == pos) {
          lineName = app.getString(R.string.mobile);
        } else {
          lineName = app.getString(R.string.line) + " " + pos;
        }
      }

      filters.insertElementAt(new RecipientInfo(address, lineName),
          pos);
      if (shouldRefresh) {
        refreshSenderNames();
      }
    }
  }

  /**
   * Returns the analytics name of the current plan's subscription status, or "Unknown" when there
   * is no plan.
   */
  public static String getFormattedSubscriberNumber() {
    SubscriptionManager2.SubscriberInfo2 subscriberInfo2 = SubscriptionManager2.getSubscriberInfo();
    if (subscriberInfo2 != null && subscriberInfo2.currentPlan != null) {
      return VvmAnalytics.getSubscriptionStatusName(subscriberInfo2.currentPlan.planId, subscriberInfo2.status, subscriberInfo2.currentPlan.planStatus);
    } else {
      return "Unknown";
    }
  }

  private static void setAutoForwardConflict(boolean autoForwardConflict) {
    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
    settings.putBoolean("auto_forward_to_email_conflict_found", autoForwardConflict);
    settings.commit();
  }

  /**
   * Defaults to 2, the mode in which event 120 notifies on summary updates.
   */
  public static int getVttNotificationMode(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getInt("preference_vtt_notification_mode", 2);
  }

  /**
   * Copies, then deletes the source only after a successful copy. Returns false when the source is
   * missing or the copy fails.
   */
  public static boolean moveFileIfExists(String srcLocation, String dstLocation) {

    File src = new File(srcLocation);
    if(!src.exists())
      return false;

    File dst = new File(dstLocation);
    if(copyFile(src, dst) != null) {
      new File(srcLocation).delete();
      return true;
    }
    return false;
  }

  public static void setAutoForwardSettingsReset(boolean autoForwardSettingsReset) {
    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
    settings.putBoolean("auto_forward_to_email_settings_reset_due_to_mdn_change", autoForwardSettingsReset);
    settings.commit();
  }

  /**
   * Persists the theme and marks it as stored in the current scheme for resolveTheme. It then logs
   * the change, drops the cached bitmaps and recreates the activity so resources load again.
   * MODE_NIGHT_YES logs as dark; every other mode logs as light.
   */
  private void applyTheme(int themeMode, Activity activity) {
    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
    DebugLog.logDebug(6, "Switching to "+ (themeMode == AppCompatDelegate.MODE_NIGHT_YES ? "dark" : "light") + " theme...");
    settings.putInt("preference_theme", themeMode);
    settings.putBoolean("correct_preference_theme_set", true);
    settings.commit();
    VvmAnalytics.logEvent(themeMode == AppCompatDelegate.MODE_NIGHT_YES ? "VVM_APPLY_DARK_THEME" : "VVM_APPLY_LIGHT_THEME");
    getBitmapCache().clear(); // clear the bitmap cache to load proper theme-resource
    activity.recreate();
  }

  public static boolean hasDataConsent(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_data_consent", false);
  }

  /**
   * An unset setting defaults to "1", so the option counts as enabled until setBooleanFlag stores
   * "0".
   */
  public static boolean isOptionEnabled(boolean dataConsent) {
    String configValue = dataConsent ? ConfigManager.getInstance().getStringOr(14388, 0, "1")
        : ConfigManager.getInstance().getStringOr(12803, 0, "1");
    return configValue.equals("1");
  }

  /**
   * Display ads are turned on for every stored state except 3, which leaves preference_display_ads
   * as it is.
   */
  private void overrideDisplayAds() {
    int displayAdsState = getDisplayAdState(app);
    if (displayAdsState != 3) {
      DebugLog.logDebug(6, "Override display ad based on OPTED_IN STATUS " + displayAdsState);
      setDisplayAds(app, true);
    } else {
      DebugLog.logDebug(6, "user selected to turn off ads ,state: " + displayAdsState);
    }
  }

  /**
   * True below API 31, with no context, or with no AlarmManager; otherwise the system's
   * exact-alarm permission decides.
   */
  public static boolean canUseExactAlarms() {
    Context context = getAppContext();
    if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      if (alarmManager != null) {
        return alarmManager.canScheduleExactAlarms();
      }
    }
    return true;
  }

  /**
   * 0 for a 12-hour setting, 1 for any other readable value, and 0 when the setting is missing,
   * because getInt then throws SettingNotFoundException.
   */
  private int getTimeFormatPreference() {
    try {
      if (android.provider.Settings.System.getInt(app.getContentResolver(), android.provider.Settings.System.TIME_12_24) == 12) return 0;
      return 1;
    } catch (Exception ex) {
      return 0;
    }
  }

  /**
   * The older app reported migration, so provisioning starts automatically.
   */
  public static void onMigrated10x() {
    DebugLog.logDebug(63, "on10xMigrated");
    VoicemailService.getInstance().autoProvision();
  }

  private void processPendingVnotes() {
    // Increment the unread count for every inbox message whose status bit 2 is clear
    if (!isReady) return;
    resetFilters();
    // Reads unheard inbox rows, sorted as folder 3, taking column 0 as the vnote id.
    // incrementUnreadCountForMessage then looks each id up again to find its recipients.
    Cursor cur = app.getContentResolver()
        .query(ProviderUris.vnotesMimeJoin, SM_VnoteLazyLoadActivity.EXTENDED_PROJECTION, CM_VnoteInbox.INBOX_QUERY + " AND (status & 2 == 0 )", null, SM_VnoteLazyLoadActivity.getSortOrder(3));
    if (cur != null) {
      if (cur.moveToFirst()) {
        do {
          int id = cur.getInt(0);

          incrementUnreadCountForMessage(id);
        } while (cur.moveToNext());
      }
      cur.close();
    }
  }

  public static boolean isChatbotOnboardingEnabled() {
    return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_chatbot_onboarding_enable", true);
  }

  public static void cancelAlarm(PendingIntent operation) {
    if (null == operation) {
      return;
    }
    AlarmManager am = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
    am.cancel(operation);
  }

  /**
   * Maps the device language to a supported-language label. When the server's entries are not
   * loaded yet, the language string resources decide between Spanish and English.
   */
  public static String getDefaultMainLocale() {
    String systemLanguage = Locale.getDefault().getLanguage();
    String localeToUse = getEntryLabel(systemLanguage);

    // Currently, the supported language string is not set yet, fall back to the hard-coded comparison approach
    if (localeToUse.equals("")) {
      DebugLog.logInfo(6, "getDefaultMainLocale: The supported lang not yet available, fall back to hard coded comparison");
      if (systemLanguage.equalsIgnoreCase(app.getString(R.string.id_encoded_spanish))) {
        localeToUse = app.getString(R.string.id_language_spanish);
      } else {
        localeToUse = app.getString(R.string.id_language_english);
      }
    }

    return localeToUse;
  }

  /**
   * Stores the argument exactly as passed under the onboarding-enable key;
   * isChatbotOnboardingEnabled reads it with default true.
   */
  public static void setChatbotOnboardingEnabled(boolean doNotShow) {
    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
    settings.putBoolean("preference_chatbot_onboarding_enable", doNotShow);
    settings.commit();
  }

  private static void setRetrialSendInProgress(boolean retrialSendInProgress) {
    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
    settings.putBoolean("preference_retrialpref_send_in_progress", retrialSendInProgress);
    settings.commit();
  }

  public static int getShowVttConfirmUnsub() {
    return PreferenceManager.getDefaultSharedPreferences(app).getInt("preference_show_vtt_confirm_unsub", 0);
  }

  /**
   * Builds a PendingIntent equal to scheduleBatchDeleteAlarm's (same action, package and request
   * code 0), so AlarmManager.cancel removes that alarm.
   */
  public static void cancelBatchDeleteTimer() {
    synchronized (alarmLock) {
      DebugLog.logInfo(6, "ACTION_BATCH_TIMER_DELETE : Alarm canceled");
      Intent intent = new Intent();
      intent.setAction("com.lanrerex.app.vnotes.intent.action.BATCH_DELETE_VNOTE_MESSAGE");
      intent.setPackage(app.getPackageName());
      PendingIntent mDeleteAlarmSender = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
      cancelAlarm(mDeleteAlarmSender);
      batchDeleteAlarmSet = false;
    }
  }

  /**
   * Any status other than 401, 200, 0 or -1 resets the last resync time; for example 500 lets the
   * next requestUserResync go through at once.
   */
  public static void resetUserResyncTime(long statusCode) {
    if ((statusCode != 401L) && (statusCode != 200L)
        && (statusCode != 0L) && (statusCode != -1L)) {
      SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
      settings.putLong("last_user_resync_time_ms", 0L);
      settings.commit();
    }
  }

  /**
   * Turns a lifecycle state into pending dialog flags, using the mode stored by
   * setVttProvisionPendingToPreference. Every case that acts resets that mode to 1. After the
   * switch, showWhatIsVoicemailDialog always runs.
   */
  private void updateVttUiState(int vttUiState) {
    SubscriptionManager2.SubscriberInfo2 subscriberInfo = SubscriptionManager2.getSubscriberInfo();
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    switch (vttUiState) {
      case 2:
      case 7: {
        // States 2 and 7: an activated paid or free plan, while mode 5 or 14 is pending, cancels
        // the activation toast and the auto-forward dialog.
        if (SubscriptionManager2.getPlans().size() != 0) {
          boolean activated = subscriberInfo.currentPlan != null ? SubscriptionManager2.isCurrentPlanPaidOrFree() : false;
          int retrialMode = settings.getInt("preference_vtt_prov_pending_mode", 1);
          if (activated && (retrialMode == 5 || retrialMode == 14)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("preference_show_vtt_prov_alert", false);
            editor.putBoolean("preference_show_auto_forward_dialog", false);
            editor.putInt("preference_vtt_prov_pending_mode", 1);
            editor.commit();
            DebugLog.logInfo(6, "activated subscription Toast disabled: UI state :" + vttUiState);
          }
        }
        break;
      }

      case 6: {
        SubscriptionManager2.SubscriptionPlan currentPlan = subscriberInfo.currentPlan;
        int showVttProvAlertMode = settings.getInt("preference_vtt_prov_pending_mode", 1);
        // State 6 after mode 3 or 4 arms the activation toast. It also arms the auto-forward
        // dialog unless the plan is 25 or an archive mode is already set, and clears the
        // unsubscribe flags.
        if (currentPlan != null && (showVttProvAlertMode == 4 || showVttProvAlertMode == 3)) {
          SharedPreferences.Editor editor = settings.edit();
          editor.putBoolean("preference_show_vtt_prov_alert", true);
          if (currentPlan.planId != 25 && getArchiveMode() == 0) {
            editor.putBoolean("preference_show_auto_forward_dialog", true);
          }
          editor.putInt("preference_vtt_prov_pending_mode", 1);
          editor.putInt("preference_show_vtt_confirm_unsub", 0);
          editor.putBoolean("preference_show_unsub_end_of_month", false);
          editor.commit();
          DebugLog.logInfo(6, "Activated Trial/subscription Toast enabled: UI state :" + vttUiState);
        }
        break;
      }

      case 10: {
        SubscriptionManager2.SubscriptionPlan currentPlan = subscriberInfo.currentPlan;
        // State 10 after mode 5 arms the end-of-month unsubscribe dialog instead of the activation
        // toast.
        boolean fromDelayedDialog = settings.getInt("preference_vtt_prov_pending_mode", 1) == 5;
        if (currentPlan != null && fromDelayedDialog) {
          SharedPreferences.Editor editor = settings.edit();
          editor.putBoolean("preference_show_unsub_end_of_month", true);
          editor.putInt("preference_vtt_prov_pending_mode", 1);
          editor.putBoolean("preference_show_vtt_prov_alert", false);
          editor.putBoolean("preference_show_auto_forward_dialog", false);
          editor.commit();
          DebugLog.logInfo(6, "Delayed Unsubscribed dialog is enabled: ");
        }
        break;
      }

      case 9: {
        SubscriptionManager2.SubscriptionPlan currentPlan = subscriberInfo.currentPlan;
        // State 9 after mode 4 arms the activation toast and clears the unsubscribe flags, without
        // the auto-forward dialog.
        boolean fromEndOfMonthDialog = settings.getInt("preference_vtt_prov_pending_mode", 1) == 4;
        if (currentPlan != null && fromEndOfMonthDialog) {
          SharedPreferences.Editor editor = settings.edit();
          editor.putBoolean("preference_show_vtt_prov_alert", true);
          editor.putInt("preference_vtt_prov_pending_mode", 1);
          editor.putInt("preference_show_vtt_confirm_unsub", 0);
          editor.putBoolean("preference_show_unsub_end_of_month", false);
          editor.commit();
          DebugLog.logInfo(6, "Activated Trial/subscription Toast enabled: UI state :" + vttUiState);
        }

        break;
      }

      default:
        break;
    }

    showWhatIsVoicemailDialog();
  }

  // Returns the extension of the filename, case-sensitive
  public static String getFileExtension(final String filename) {
    if (filename == null) {
      return "";
    }

    // The result includes the dot: "a.b.mp3" gives ".mp3" and "a." gives ".". Dots in directory
    // parts of a path also count.
    final int index = filename.lastIndexOf(".");

    if (index == -1) {
      return "";
    } else {
      return filename.substring(index);
    }
  }

  /** The app's theme: 1 light, 2 dark. */
  public int getThemeMode() {
    return resolveTheme();
  }

  /** The device's theme, as the night bit of its configuration gives it: 1 light, 2 dark. */
  public int getDeviceThemeMode (){
    int mode = AppCompatDelegate.MODE_NIGHT_NO;
    if((getAppContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
      mode = AppCompatDelegate.MODE_NIGHT_YES;
    return mode;
  }

  /**
   * Returns the lazily created cache for a folder: ids 0 to 7 from the array, 100 to 104 from the
   * map. Ids from 105 up get a new, unstored cache on every call, so changes to it are not kept.
   * Every other id gives null.
   */
  public static VnoteCache getVnoteCache(int nDirId) {
    if ((nDirId >= 0 && nDirId < 8) ||
        (nDirId >= 100)) {
      if (nDirId >= 100) {
        if (nDirId >= 105) {
          DebugLog.logError(6, "getVnoteCache invalid folder id " + nDirId);
          return new VnoteCache(nDirId);
        }
        Map<Integer,VnoteCache> extGroups = cachedSenderMap;
        if (!extGroups.containsKey(nDirId)) {
          extGroups.put(nDirId, new VnoteCache(nDirId));
        }
        return extGroups.get(nDirId);
      } else {
        VnoteCache[] folderGroups = cachedSenderArray;
        if (folderGroups[nDirId] == null) {
          folderGroups[nDirId] = new VnoteCache(nDirId);
        }
        return folderGroups[nDirId];
      }
    } else {
      DebugLog.logError(6, "getVnoteCache invalid index " + nDirId);
      return null;
    }
  }

  /**
   * Always posts to a new main-looper Handler, even when called on the main thread.
   */
  public static void postDelayedRunnable(Runnable r, long delayedTime) {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(r, delayedTime);
  }

  /**
   * Writes the same flag that isClientUpgraded(5) reads.
   */
  public static void setAdOptOutStatus(boolean isOptedOut) {
    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
    settings.putBoolean("preference_client_upgraded_status_for_adoptoutmrcexp", isOptedOut);
    settings.commit();
    DebugLog.logDebug(28, "Upgrade: setClientUpgradeStatusForAdOptOutMRCExperience. Status = " + isOptedOut);
  }

  /**
   * A vnote re-read from the provider replaces its cached entry, if it is cached.
   */
  public void updateVnote(MessageEntry vnote) {
    updateVnoteCache(vnote, vnote.getFolderId(), 120);
  }

  /**
   * Event 100 prepends a new vnote; 111 replaces or adds its item; 120 updates the summary and
   * appends the new file name, for example keys [a, b] plus c give [a, b, c]. Other event ids do
   * nothing, and 120 ignores vnotes that are not cached.
   */
  private void updateVnoteCache(MessageEntry vnote, int nDirId, int eventId) {
    VnoteCache cache = getVnoteCache(nDirId);
    if (cache == null) {
      DebugLog.logError(6, "updateVnoteCache no cache for nDirId " + nDirId);
      return;
    }
    if (eventId == 100) {
      CachedVnoteInfo info = new CachedVnoteInfo();
      VnoteCache.fillCacheItem(getAppContext(), vnote, info);
      cache.prependVnote(vnote.getRecordId(), info);
    } else if (eventId == 111) {
      CachedVnoteInfo info = new CachedVnoteInfo();
      VnoteCache.fillCacheItem(getAppContext(), vnote, info);
      cache.putItem(vnote.getRecordId(), info);
    } else if (eventId == 120) {
      CachedVnoteInfo info = cache.getItemById(vnote.getRecordId());
      if (info != null) {
        DebugLog.logInfo(6, "updateVnoteCache: getFilenameOnly " + vnote.getFileName());
        info.setSummary(vnote.getSummary());
        String[] vnoteKeys = info.getFileNames();
        if (vnoteKeys == null) {
          DebugLog.logError(6, "updateVnoteCache: getVnoteFilenames returned null for vnoteId " + info.getVnoteId());
          return;
        }
        String[] mp3List = new String[vnoteKeys.length + 1];
        for (int i = 0; i < vnoteKeys.length; i++) {
          mp3List[i] = vnoteKeys[i];
        }
        // Append the new file name
        mp3List[vnoteKeys.length] = vnote.getFileName();
        info.setMessageKeys(mp3List);
      }
    }
  }

  public static boolean isDisplayAdsEnabled(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_display_ads", false);
  }

  /**
   * Needs phone-state permission. Partner SIMs and other SIMs read separate remote-config fields,
   * each falling back to its built-in default when empty. Returns "" without permission or without
   * remote config.
   */
  public static String getVnoteMmsLocatorUrl() {
    if (!PermissionHelper.hasPhoneStatePermission(CM_App.getInstance())) {
      DebugLog.logError(6, "getVnoteMMSLocatorUrl cannot determine MMS url without phone permissions.");
      return "";
    }
    RemoteConfigData ads = RemoteConfigManager.getVvmAdsConfig();
    if (ads != null) {
      if (CM_App.isPartnerSim(CM_App.getInstance())) {
        if (TextUtils.isEmpty(ads.tmoMm1LocatorUrl)) {
          DebugLog.logWarn(6, "getVnoteMMSLocatorUrl tmo_mm1_locator_url is empty, returning default %s", "https://locator-b.example/locator/");
          return "https://locator-b.example/locator/";
        } else {
          return ads.tmoMm1LocatorUrl;
        }
      } else if (TextUtils.isEmpty(ads.dishMm1LocatorUrl)) {
        DebugLog.logWarn(6, "getVnoteMMSLocatorUrl dish_mm1_locator_url is empty, returning default %s", "https://locator-a.example/locator/");
        return "https://locator-a.example/locator/";
      } else {
        return ads.dishMm1LocatorUrl;
      }
    }
    DebugLog.logError(6, "getVnoteMMSLocatorUrl DishFlavorSettings not found");
    return "";
  }

  /**
   * Saves the greeting and the delay in config 14082 and 13904 before enqueueing, so both are
   * stored even if the work runs later.
   */
  public static void scheduleVttPostGreet(String carrierGreeting, int nDelayMs) {
    ConfigManager cm = ConfigManager.getInstance();
    cm.putString(14082, 0, carrierGreeting);
    cm.putInt(13904, 0, nDelayMs, false);

    // Build the necessary entries into the data bundle for this work request.
    Data workManagerData = new Data.Builder()
            .putString("Action", "com.lanrerex.app.vnotes.VTTPOSTGREET")
            .putLong("Long", nDelayMs).putString("String1", carrierGreeting).build();
    WorkMessageHandler.getInstance().enqueueWork(workManagerData);
  }

  public static void setBooleanPreference(String key, boolean value) {
    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
    edit.putBoolean(key, value);
    edit.commit();
  }

  /**
   * Acts only for statuses 3, 6 and 7 once plans are loaded. It clears the pending plan code, then
   * picks 4 for a pending code, 2 with a free plan, else 7, and updates the UI flags for that
   * state.
   */
  private void updateVttLifecycleState(SubscriptionManager2.SubscriberInfo2 subscriberInfo) {
    if (SubscriptionManager2.getPlans().size() == 0) return;

    int status = subscriberInfo.status;
    DebugLog.logInfo(6, "updateVttLifeCycleState VttSubscriberInfo status %d", status);

    int newState = 7;
    if ((status != 3) &&
        (status != 6) &&
        (status != 7)) {
      return;
    }

    getCachedSubscription().setPendingPlanCode(0);
    boolean hasFreePlan = getCachedSubscription().hasFreePlan();
    int pendingPlanCode = getCachedSubscription().getPendingPlanCode();
    int oldState = getCachedSubscription().getVttLifecycleState();
    if (pendingPlanCode > 0) {
      newState = 4;
    } else if (hasFreePlan) {
      newState = 2;
    }
    DebugLog.logInfo(6, "updateVttLifeCycleState from %d to %d", oldState, newState);
    getCachedSubscription().setVttLifecycleState(newState);
    updateVttUiState(newState);
  }

  private void refreshDisplayAds() {
    overrideDisplayAds();
  }

  /**
   * CM_App.setAdOptOut's message 9000: opting out of ads turns display ads off, opting back in
   * applies the stored display-ad state again.
   */
  public void onAdOptOutChanged(boolean optedOut) {
    if (optedOut) {
      setDisplayAds(app, false);
    } else {
      refreshDisplayAds();
    }
  }

  /**
   * Only logs. It checks provisioning, the trial switch, a stored migration status, a lifecycle
   * state other than 1 and at least one paid plan, then whether the stored status is one of three
   * known plan names. No state changes.
   */
  public static void check10xMigratedSubscription() {
    if (isProvisioned()) {
      if (FeatureFlags.trialOff) {
        if (!PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).contains("preference_10x_migration_subscription_status")) {
          DebugLog.logDebug(6, "check10xMigratedSubscriptionstatus: subscriptionStatus10x not found");
          return;
        }

        int cachedVttLifecycleState = VnoteManager.getCachedSubscription().getVttLifecycleState();
        int cachedNumberOfVttPaidPlans = VnoteManager.getCachedSubscription().getPlanCount(true);
        if (cachedVttLifecycleState == 1 || cachedNumberOfVttPaidPlans <= 0) {
          DebugLog.logDebug(6,"check10xMigratedSubscriptionstatus: cachedVttLifecycleState %d cachedNumberOfVttPaidPlans %d", cachedVttLifecycleState, cachedNumberOfVttPaidPlans);
          return;
        }

        String subscriptionStatus10x = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).getString("preference_10x_migration_subscription_status", "");
        DebugLog.logDebug(6, "check10xMigratedSubscriptionstatus: found subscriptionStatus10x " + subscriptionStatus10x);

        if (!"PVVM14".equals(subscriptionStatus10x) && !"PVVM3".equals(subscriptionStatus10x) &&
            !"PVVMDSHVASBD".equals(subscriptionStatus10x)) {
          DebugLog.logDebug(6, "check10xMigratedSubscriptionstatus: subscriptionStatus10x not PVVM14, PVVM3 or PVVMDSHVASBD");
        } else {
          DebugLog.logDebug(6, "check10xMigratedSubscriptionstatus: 10.x was in " + subscriptionStatus10x);
        }
      } else {
        DebugLog.logDebug(6,"check10xMigratedSubscriptionstatus: CM_BILLING_FEATURE_UI is false");
      }
    } else {
      DebugLog.logDebug(6, "check10xMigratedSubscriptionstatus: not provisioned");
    }
  }

  public static String getDontShowUpgradeVersion(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString("preference_dontshow_upgrade_version", "");
  }

    private boolean isInitialized;

    private int mode;

    private String modeName;

    private ContentObserver contentObserver = null;

    private Handler handler = null;

    private boolean paused = false;

    /**
     * Same choice as getVnoteMmsLocatorUrl, for the REST locator. In the last branch the local
     * variable holds the configured value, not a default.
     */
    public static String getVnoteRestLocatorUrl() {
        String result = "";
        if (!PermissionHelper.hasPhoneStatePermission(CM_App.getInstance())) {
            DebugLog.logError(6, "getVnoteRESTLocatorUrl cannot determine REST url without phone permissions.");
            return result;
        }
        RemoteConfigData flavorSettings = RemoteConfigManager.getVvmAdsConfig();
        if (flavorSettings == null) {
            DebugLog.logError(6, "getVnoteRESTLocatorUrl DishFlavorSettings not found");
            return result;
        }
        String defaultRestLocatorUrl;
        if (CM_App.isPartnerSim(CM_App.getInstance())) {
            if (!TextUtils.isEmpty(flavorSettings.tmoRestLocatorUrl)) {
                return flavorSettings.tmoRestLocatorUrl;
            }
            defaultRestLocatorUrl = "https://rest-partner.example/locator/";
            DebugLog.logWarn(6, "getVnoteRESTLocatorUrl tmo_rest_locator_url is empty, returning default %s", defaultRestLocatorUrl);
        } else if (TextUtils.isEmpty(flavorSettings.dishRestLocatorUrl)) {
            defaultRestLocatorUrl = "https://rest-primary.example/locator/";
            DebugLog.logWarn(6, "getVnoteRESTLocatorUrl dish_rest_locator_url is empty, returning default %s", defaultRestLocatorUrl);
        } else {
            defaultRestLocatorUrl = flavorSettings.dishRestLocatorUrl;
        }
        return defaultRestLocatorUrl;
    }

    /**
     * Unlike runOnMainThread, this always posts, even on the main thread.
     */
    public static void postToMainThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    /**
     * Finishes the frequency provider and unregisters from it when one is set.
     */
    private void detachListeners() {
        if (frequencyProvider != null) {
            frequencyProvider.finish();
            frequencyProvider.unregister(this);
        }
    }

    public String getTranscriptionLanguage() {
        return transcriptionLanguage;
    }

    /**
     * An empty argument is ignored, and null throws. A changed value is persisted; the status
     * listener is told and the code looked up on every non-empty call, even when the value is the
     * same.
     */
    public void setTranscriptionLanguage(String tempString) {
        if (!tempString.equals("")) {
            if (!transcriptionLanguage.equals(tempString)) {
                transcriptionLanguage = tempString;
                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
                prefsEditor.putString("preference_transcription_language", transcriptionLanguage);
                prefsEditor.commit();
            }
            if (statusListener != null) {
                statusListener.onAddress(tempString);
            }
            // A label of the server's supported languages is kept as its code, which the service
            // sends with the next subscribe and preferences requests.
            String code = getPlanName(tempString);
            if (!code.isEmpty()) {
                ConfigManager.getInstance().putString(14345, 0, code);
            }
        }
    }

    /**
     * URL precedence: the built-in page (staging when UpgradeManager.featureEnabled), then a
     * non-empty remote-config value, then an override property. The app version is always appended
     * as the version query parameter.
     */
    public String getVoicemailHelpUrl() {
        boolean isDebugUpgradeManager = UpgradeManager.featureEnabled;
        String result = isDebugUpgradeManager ?
                "https://upgrades-staging.example/prod/webhelp/mm1/index.html" :
                "https://upgrades.example/prod/webhelp/mm1/index.html";

        RemoteConfigData settings = RemoteConfigManager.getVvmAdsConfig();
        if (settings != null && !TextUtils.isEmpty(settings.helpUrl)) {
            result = settings.helpUrl;
        }

        result = VvmOverrideProperties.getMm1HelpUrl(result);     // allow overrides of the configured url
        result = Uri.parse(result).buildUpon().appendQueryParameter("version", AppInfoUtils.getVersionName()).build().toString();
        return result;
    }

    /**
     * Same precedence as getVoicemailHelpUrl, for the FAQ page.
     */
    public String getUpgradeFaqUrl() {
        boolean isDebugUpgradeManager = UpgradeManager.featureEnabled;
        String result = isDebugUpgradeManager ?
                "https://upgrades-staging.example/prod/webfaq/mm1/index.html" :
                "https://upgrades.example/prod/webfaq/mm1/index.html";

        RemoteConfigData settings = RemoteConfigManager.getVvmAdsConfig();
        if (settings != null && !TextUtils.isEmpty(settings.faqUrl)) {
            result = settings.faqUrl;
        }

        result = VvmOverrideProperties.getMm1FaqUrl(result);      // allow overrides of the configured url
        result = Uri.parse(result).buildUpon().appendQueryParameter("version", AppInfoUtils.getVersionName()).build().toString();
        return result;
    }

    // Maps the subscription status reported by the server to the cached lifecycle state
    private void processSubscriptionStatus(VttSubscription subscriberInfo) {
        // Stores the raw status first. Mapping: -3 → 5 with the pending plan saved; -2 → 3 for
        // plan status 0, else 4; 0 → 11 or 13; 2 → 12; 3, 6, 7 → 4, 2 or 7; 8 → 9 or 8; 9 → 10. A
        // missing plan or an unknown status gives 1. Status 1 keeps state 6.
        int status = subscriberInfo.status;
        SubscriptionManager2.SubscriberInfo2 subscriberInfo2 = SubscriptionManager2.getSubscriberInfo();
        subscriberInfo2.status = status;
        int newState = 6;
        DebugLog.logDebug(6, "currentTime = " + Clock.getCurrentTimeSeconds() * 1000L, new Object[0]);
        DebugLog.logDebug(6, "subscriberInfo.Expiration = " + subscriberInfo.expiration);
        DebugLog.logDebug(6, "subscriptionInfo.Status = " + subscriberInfo.status);
        switch (status) {
            case -3: {
                getCachedSubscription().setPendingPlanCode(subscriberInfo.planCode);
                final VttPlan pendingPlan = subscriberInfo.currentPlan;
                if (pendingPlan != null) {
                    subscriberInfo2.expiryEpochSeconds = subscriberInfo.expiration;
                    subscriberInfo2.renewalEpochSeconds = subscriberInfo.timestamp;
                    subscriberInfo2.currentPlan = toPlanState(pendingPlan);
                    String pendingPlanName = subscriberInfo.currentPlan.planName;
                    getCachedSubscription().setPendingPlanName(pendingPlanName);
                }
                newState = 5;
                break;
            }
            case -2: {
                int candidateState;
                if (subscriberInfo.currentPlan != null) {
                    int currentPlanCode = subscriberInfo.currentPlan.planCode;
                    int planStatus = getCachedSubscription().getPlanStatusById(currentPlanCode);
                    if (planStatus == 0) {
                        candidateState = 3;
                    } else {
                        candidateState = 4;
                    }
                } else {
                    candidateState = 1;
                }
                newState = candidateState;
                getCachedSubscription().setPendingPlanCode(subscriberInfo.planCode);
                break;
            }
            case 0: {
                VttPlan candidate = subscriberInfo.currentPlan;
                if (candidate != null) {
                    subscriberInfo2.expiryEpochSeconds = subscriberInfo.expiration;
                    subscriberInfo2.renewalEpochSeconds = subscriberInfo.timestamp;
                    subscriberInfo2.currentPlan = toPlanState(candidate);
                    int planType = subscriberInfo.currentPlan.planType;
                    // Plan types 1 and 2, or any code in the plan catalogue, give 11. For example
                    // type 3 with an unlisted code gives 13.
                    newState = (planType != 1 && planType != 2 && !PlanCatalog.isKnownPlan(subscriberInfo.currentPlan.planCode))
                            ? 13
                            : 11;
                } else {
                    newState = 1;
                }
                break;
            }
            case 1: {
                VttPlan plan = subscriberInfo.currentPlan;
                if (plan != null) {
                    subscriberInfo2.expiryEpochSeconds = subscriberInfo.expiration;
                    subscriberInfo2.renewalEpochSeconds = subscriberInfo.timestamp;
                    subscriberInfo2.currentPlan = toPlanState(plan);
                    if (subscriberInfo2.currentPlan.planStatus == 1) {
                        if (subscriberInfo2.currentPlan.planId == 25) {
                            String dopErrorValue = getInstance().getVttSubErrorCode();
                            if (!TextUtils.isEmpty(dopErrorValue)) {
                                int dopErrorCode = -1;
                                if (!TextUtils.isEmpty(dopErrorValue)) {
                                    dopErrorCode = Integer.parseInt(dopErrorValue);
                                }
                                DebugLog.logInfo(6, "dopErrorValue = " + dopErrorValue);
                            }
                        }
                        // debugOverride makes the success event log once and is then cleared.
                        if (VvmAnalytics.debugOverride) {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("PLAN_CODE", Integer.toString(subscriberInfo2.currentPlan.planId));
                            VvmAnalytics.logEventWithParams("VVM_SUBSCRIBE_MRC_SUCCESS", params);
                            VvmAnalytics.debugOverride = false;
                        }
                    }
                    if (subscriberInfo2.currentPlan.planStatus == 2 && VvmAnalytics.debugOverride) {
                        VvmAnalytics.logEvent("VVM_SUBSCRIBE_VP_SUCCESS");
                        VvmAnalytics.debugOverride = false;
                    }
                }
                break;
            }
            case 2: {
                VttPlan plan = subscriberInfo.currentPlan;
                if (plan != null) {
                    subscriberInfo2.expiryEpochSeconds = subscriberInfo.expiration;
                    subscriberInfo2.renewalEpochSeconds = subscriberInfo.timestamp;
                    subscriberInfo2.currentPlan = toPlanState(plan);
                    newState = 12;
                } else {
                    newState = 1;
                }
                break;
            }
            case 3:
            case 6:
            case 7: {
                boolean isFreePlanAvailable = (SubscriptionManager2.getPlans().size() != 0) && getCachedSubscription().hasFreePlan();
                VttPlan freeTrialPlan = subscriberInfo.currentPlan;
                if (freeTrialPlan != null) {
                    subscriberInfo2.expiryEpochSeconds = subscriberInfo.expiration;
                    subscriberInfo2.renewalEpochSeconds = subscriberInfo.timestamp;
                    subscriberInfo2.currentPlan = toPlanState(freeTrialPlan);
                }
                // A pending plan code left by an earlier -2 or -3 status takes precedence over the
                // free-plan check.
                if (getCachedSubscription().getPendingPlanCode() > 0) {
                    newState = 4;
                } else if (isFreePlanAvailable) {
                    newState = 2;
                } else {
                    newState = 7;
                }
                break;
            }
            case 8: {
                DebugLog.logInfo(6, "state = SUBSCRIPTION_STATUS_CODE_DELAYED_OPT_IN s");
                final VttPlan opPlan = subscriberInfo.currentPlan;
                final VttPlan activePlan = subscriberInfo.activePlan;
                if (opPlan == null && activePlan == null) {
                    newState = 1;
                    break;
                }
                subscriberInfo2.expiryEpochSeconds = subscriberInfo.expiration;
                subscriberInfo2.renewalEpochSeconds = subscriberInfo.timestamp;
                // Both plans are converted; toPlanState returns null for whichever one is missing.
                subscriberInfo2.currentPlan = toPlanState(opPlan);
                subscriberInfo2.activePlan = toPlanState(activePlan);
                int planType = subscriberInfo.currentPlan.planType;
                newState = (planType != 1 && planType != 2 && !PlanCatalog.isKnownPlan(subscriberInfo.currentPlan.planCode))
                        ? 8
                        : 9;
                break;
            }
            case 9: {
                VttPlan expiredPlan = subscriberInfo.currentPlan;
                if (expiredPlan != null) {
                    subscriberInfo2.expiryEpochSeconds = subscriberInfo.expiration;
                    subscriberInfo2.renewalEpochSeconds = subscriberInfo.timestamp;
                    subscriberInfo2.currentPlan = toPlanState(expiredPlan);
                    newState = 10;
                } else {
                    newState = 1;
                }
                break;
            }
            default:
                newState = 1;
                break;
        }
        getCachedSubscription().setVttLifecycleState(newState);
    }

    /**
     * Compares the new server status with the cached previous status, which event 128 reads before
     * processSubscriptionStatus overwrites it, to pick the confirm-unsubscribe dialog. Status 1
     * after cached 8 with an expiration gives 4. For statuses 3, 6 and 7 after a different cached
     * status, paid plans give 5 or 3 and trial plans 2 or 1, with status 6 giving the first of
     * each pair.
     */
    private void checkConfirmUnsubscribed(VttSubscription subscriptionInfo) {
        SubscriptionManager2.SubscriberInfo2 subscriberInfo = SubscriptionManager2.getSubscriberInfo();
        final boolean isPaidPlan = SubscriptionManager2.isCurrentSubscriptionPaid();
        final SubscriptionManager2.SubscriptionPlan currentPlan = subscriberInfo.currentPlan;
        final boolean isTrialPlan = (currentPlan != null && currentPlan.planStatus == 0);
        final int status = subscriptionInfo.status;
        final int subscriptionStatus = subscriberInfo.status;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        final SharedPreferences.Editor editor = prefs.edit();
        // The unsubscribe-dialog flag is set on every call, whatever is decided below.
        editor.putBoolean("preference_show_unsubscribe_dialog", true);
        editor.commit();

        DebugLog.logInfo(6, " subscription Status =  " + subscriptionInfo.status);
        DebugLog.logInfo(6, " previousCachedStatus =  " + subscriptionStatus);
        DebugLog.logInfo(6, " subscription Expiration =  " + subscriptionInfo.expiration);

        if (status == 1
                && subscriptionStatus == 8
                && subscriptionInfo.expiration != -1L) {
            DebugLog.logInfo(6, "Active FT, subscribe and unsubscribe from MRC/Valueplan ");
            setShowVttConfirmUnsub(4);
        } else if (status == 7
                || status == 3
                || status == 6) {
            // already unsubscribed before, nothing to confirm
            if (subscriptionStatus == -1
                    || subscriptionStatus == 7
                    || subscriptionStatus == 3
                    || subscriptionStatus == 6) {

                DebugLog.logDebug(6, "checkConfirmUnsubscribed not in unsubscribed previousCachedStatus " + subscriptionStatus);
            } else {
                getCachedSubscription().setPendingPlanCode(0);

                if (isPaidPlan) {
                    if (status == 6) {
                        setShowVttConfirmUnsub(5);
                    } else {
                        setShowVttConfirmUnsub(3);
                    }

                } else if (isTrialPlan) {
                    if (status == 6) {
                        // A trial that ends with status 6 also posts the free-trial-ended
                        // notification and UI event 163.
                        setShowVttConfirmUnsub(2);
                        NotificationChannels.showFreeTrialEndedNotification(getAppContext());
                        VoicemailService.getInstance().sendUiEventWithData(163,
                                0L, 0L, null, true);
                    } else {
                        setShowVttConfirmUnsub(1);
                    }
                } else {
                    DebugLog.logError(6, "checkConfirmUnsubscribed in unsubscribed status but isPaidPlan and isTrialPlan are false");
                }
            }
        } else {
            DebugLog.logDebug(6, "checkConfirmUnsubscribed not in unsubscribed subscriptionStatus " + status);
        }
    }

    /**
     * Closes the open playback form if there is one; the saved form is looked up but left open.
     */
    public void closePlaybackForms() {
        CM_VnoteSaved existingSavedForm = CM_VnoteSaved.getInstance();
        CM_VnotePlaybackForm existingPlaybackForm = CM_VnotePlaybackForm.getInstance();
        if (existingPlaybackForm != null) {
            existingPlaybackForm.close();
        }
    }

    /**
     * Writes adsChecked, the same field that setAdsChecked writes; setDataConsent calls this on
     * the singleton.
     */
    public void setRefreshing(boolean tempBool) {
        adsChecked = tempBool;
    }

    /**
     * Dismisses every tracked dialog, cancels the notification whose id equals its key, then
     * empties the map.
     */
    public void dismissAllDialogs() {
        Integer id;
        Dialog tempDialog;

        for (Map.Entry<Integer, Dialog> entry : activeDialogs.entrySet()) {
            tempDialog = entry.getValue();
            if (tempDialog != null) {
                tempDialog.dismiss();
            }
            id = entry.getKey();
            VoicemailNotifier.cancelNotification(id.intValue());
        }

        activeDialogs.clear();
    }

    /**
     * Compares the device language with the Spanish-code string resource, ignoring case.
     */
    public static boolean isSpanishLocale() {
        String language = Locale.getDefault().getLanguage();
        CM_App.getInstance();
        return language.equalsIgnoreCase(getAppContext().getString(R.string.id_encoded_spanish));
    }

    /**
     * Normalises the stored option the way the constructor does: any value other than 2 becomes 0
     * and is written back.
     */
    public void loadDeleteMessageOption() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        batchDeletePending = Integer.parseInt(prefs.getString("preference_inbox_delete_message", Integer.toString(0)));
        if (batchDeletePending != 2) {
            batchDeletePending = 0;
            prefs.edit().putString("preference_inbox_delete_message", Integer.toString(batchDeletePending)).commit();
        }
    }

    /**
     * Creates the shared subscription model on first use; the constructor triggers that early.
     */
    public static SubscriptionManager2 getCachedSubscription() {
        if (accountInfo == null) {
            accountInfo = new SubscriptionManager2();
            DebugLog.logInfo(6, "CachedVttSubscription created");
        }

        return accountInfo;
    }

    /**
     * Saves only the addresses; refreshLineNames also saves the names.
     */
    public void refreshSenderNames() {
        String addresses = joinFirstValues(filters);
        saveInboxFilterLineAddress(addresses);
    }

    public void refreshLineNames() {
        String addresses = joinFirstValues(filters);
        String names = joinSecondValues(filters);
        saveInboxFilterLineAddress(addresses);
        saveInboxFilterLineName(names);
    }

    /**
     * Releases the global caches, dialog state, notifier timer and audio routing.
     */
    public void onAppDestroyed() {
        DebugLog.logInfo(6, "VnoteApp destroyed");
        VnoteHelper.clearGlobalCache();
        SubscriptionDialogs.reset();
        VoicemailNotifier.getInstance().stopTimer();

        AudioRouteManager.getInstance().releaseInstance();
    }

    /**
     * Runs in every process before CM_App's exit check, so the static helpers that read app work
     * there too.
     */
    public static void initialize(CM_App application) {
        app = application;
    }

    /**
     * Starts the engine after the controller is built: the services take their startup slots,
     * the startup sequence runs them, and the power-up work follows.
     */
    public static void startServices(CM_App application, boolean isBoot) {
        app = application;
        VoicemailService.getInstance();
        VttService.getInstance();
        DmService.getInstance();
        push.SmsPushService.getInstance().init();
        // initialized is set before the startup sequence, so refreshSharedLines and the filter
        // savers work from here on.
        initialized = true;
        StartupManager.getInstance().start();
        getInstance().onPowerUp(isBoot);
    }

    /**
     * Marks start-up as complete; isAppStartPending returns the opposite. getInstance must already
     * be non-null here.
     */
    public static void onAppStarted() {
        DebugLog.logInfo(6, "VnoteApp started");
        getInstance().started = true;
    }

    public boolean isAppStartPending() {
        return !started;
    }

    /**
     * Called by CM_App when the application terminates.
     */
    public void shutdown() {
        detachListeners();
        onAppDestroyed();
    }

    /**
     * Stores a changed option. Once the in-memory option is -1, it is never replaced.
     */
    public void setDeleteMessageOption(int option) {
        if (batchDeletePending != option)
            if (batchDeletePending != -1) {
                batchDeletePending = option;
                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();

                prefsEditor.putString("preference_inbox_delete_message", Integer.toString(batchDeletePending));
                prefsEditor.commit();
            }
    }

    /**
     * Finds the oldest timestamp across folders 6 and 7, ignoring a folder that returns 0: for
     * example 500 and 300 give 300, and 0 and 300 give 300. With a timestamp found, saveBatchTimer
     * schedules the purge one interval after it; with none, the alarm is cancelled.
     */
    public void scheduleAlarmBatch() {
        long oldOutgoingDate;
        long oldIncomingDate;
        oldOutgoingDate = VoicemailService.getInstance().getOldestOutTimestamp(6);
        oldIncomingDate = VoicemailService.getInstance().getOldestOutTimestamp(7);

        long oldestMessageTime;

        if (oldOutgoingDate != 0 && oldIncomingDate != 0)
            oldestMessageTime = Math.min(oldOutgoingDate, oldIncomingDate);
        else
            oldestMessageTime = Math.max(oldOutgoingDate, oldIncomingDate);

        if (oldestMessageTime != 0) {
            final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date resultdate = new Date(oldestMessageTime);
            DebugLog.logInfo(6, "Alarm batch time oldestMessage date = " + sdf1.format(resultdate));
            saveBatchTimer(oldestMessageTime);
        } else {
            cancelBatchDeleteTimer();
        }
    }

    /**
     * Only acquires and releases lock. Message 4 of the background-upload handler runs it.
     */
    public void syncNoop() {
        synchronized (lock) {
        }
    }

    /**
     * Queues the ints as message 1 for batchHandler, which runs handleIntArray on its looper.
     */
    public void sendIntArrayMessage(int[] what) {
        Message message = CM_App.messageHandler.obtainMessage();
        message.what = 1;
        message.arg1 = 0;
        message.arg2 = 0;
        message.obj = what;
        batchHandler.sendMessage(message);
    }

    /**
     * Adds a result callback once, compared by identity; ignored before InitTask has created the
     * vector.
     */
    public void addLineListener(UpgradeManager.ResultCallback listener) {
        if (listener != null && errorListeners != null) {
            boolean found = false;
            int i = 0;
            int size = errorListeners.size();
            while (!found && i < size) {
                found = (errorListeners.get(i) == listener);
                i++;
            }
            if (!found) {
                errorListeners.add(listener);
            }
        }
    }

    /**
     * Like addLineListener. In addition, a completion that arrived while no listener was
     * registered is delivered to this new listener as result 0 and then forgotten.
     */
    public void addCountListener(UpgradeManager.CompletionCallback listener) {
        if (listener != null && countListeners != null) {
            boolean found = false;
            int i = 0;
            int size = countListeners.size();
            while (!found && i < size) {
                found = (countListeners.get(i) == listener);
                i++;
            }
            if (!found) {
                countListeners.add(listener);
                if (completionPending) {
                    completionPending = false;
                    listener.onUpgradeComplete(0);
                }
            }
        }
    }

    /**
     * Adds a status listener once, compared by identity; ignored before InitTask has created the
     * vector.
     */
    public void addStateListener(StatusListener listener) {
        if (listener != null && contentListeners != null) {
            boolean found = false;
            int i = 0;
            int size = contentListeners.size();
            while (!found && i < size) {
                found = (contentListeners.get(i) == listener);
                i++;
            }
            if (!found) {
                contentListeners.add(listener);
            }
        }
    }

    public static String getFromName() {
        return getFromNameOrDefault(null);
    }

    /**
     * Decrypts the stored sender name; returns defaultValue when none was stored.
     */
    public static String getFromNameOrDefault(String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        String base64 = prefs.getString("preference_from_name_encrypted", null);
        return (base64 != null) ? ConfigCrypto.decrypt(base64) : defaultValue;
    }

    /**
     * Returns the SIM's voicemail number when READ_PHONE_STATE is granted (0 is
     * PERMISSION_GRANTED), else "". getVoiceMailNumber itself may return null.
     */
    public static String getVoicemailNumber2() {
        String result = "";

        if (ContextCompat.checkSelfPermission(getAppContext(), "android.permission.READ_PHONE_STATE") == 0) {
            TelephonyManager phone = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            result = phone.getVoiceMailNumber();
        }
        return result;
    }

    /**
     * Only with exactly one available plan: its name, or the Spanish label in a Spanish locale,
     * with the first letter lowered, for example "Premium" gives "premium". Otherwise "".
     */
    public String getSingleLineName() {
        String result = "";
        Vector<SubscriptionManager2.SubscriptionPlan> lines = getCachedSubscription().getAvailablePlans(true);
        if (lines.size() == 1) {
            SubscriptionManager2.SubscriptionPlan plan = lines.get(0);
            if (isSpanishLocale()) {
                if (plan != null)
                    result = plan.adsLabel;
            } else if (plan != null) {
                result = plan.name;
            }
            if (!TextUtils.isEmpty(result)) {
                char oneChar = result.charAt(0);
                result = Character.toLowerCase(oneChar) + result.substring(1);
            }
        }
        return result;
    }

    /**
     * Adds a service listener once, compared by identity; ignored before the constructor has
     * created the vector.
     */
    public static void addListener(ServiceEventListener listener) {
        if (listener != null && listeners != null) {
            boolean found = false;

            int i;
            int size = listeners.size();

            for (i = 0; i < size; i++) {
                if (listeners.get(i) == listener) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Writes the key that isUserInitiatedAutoForward reads.
     */
    private static void setAutoForwardPrompted(boolean done) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("user_initiated_auto_forward_to_email_settings_change", done);
        editor.commit();
    }

    // Interval comes from config id 1045 in seconds; without it a 7 day default applies
    private boolean hasAutoUpdatePromptIntervalElapsed(long elapsedMillis) {
        // With config 1045 above 0, whole seconds are compared: for example 90000 ms is 90 s,
        // below an interval of 100 s, so false. Without it the 604800000 ms (7-day) default
        // applies, so 6 days elapsed gives false.
        long refreshInterval = ConfigManager.getInstance().getInt(1045, 0, 0);
        String notElapsed = "has not";
        boolean elapsed = true;
        if (refreshInterval > 0L) {
            long elapsedSeconds = elapsedMillis / 1000L;
            if (elapsedSeconds < refreshInterval) {
                elapsed = false;
            }
            DebugLog.logDebug(6,
                    new StringBuilder().append("AND-4708: Time ").append(elapsed ? "has" : notElapsed)
                    .append(" elapsed since last Auto Update Prompt shown = ").append(elapsedSeconds).append(" Refresh interval = ")
                    .append(refreshInterval).toString());
            return elapsed;
        }
        if (elapsedMillis < 604800000L) {
            elapsed = false;
        }
        DebugLog.logDebug(6,
                new StringBuilder().append("AND-4708: Time ").append(elapsed ? "has" : notElapsed)
                .append(" elapsed since last Auto Update Prompt shown = ").append(elapsedMillis / 3600000L)
                .append(" Refresh interval = 7 days").toString());
        return elapsed;
    }

    /**
     * Clears sender names in every cache created so far, custom folders first and then standard
     * folders.
     */
    public static void clearAllCachedSenderNames() {
        DebugLog.logDebug(6, "clearAllCachedSenderNames clearing %d CM_VnoteCache from map", cachedSenderMap.values().size());
        for (VnoteCache cache : cachedSenderMap.values()) {
            cache.clearSenderNames();
        }

        DebugLog.logDebug(6, "clearAllCachedSenderNames clearing %d CM_VnoteCache from array", cachedSenderArray.length);
        for (VnoteCache cache : cachedSenderArray) {
            if (cache != null) {
                cache.clearSenderNames();
            }
        }
    }

    /**
     * Enqueues GETSUBSCRIPTIONSTATUS only while background work is enabled.
     */
    public static void requestSubscriptionStatus() {
        if (Switches.backgroundWorkEnabled) {
            Data data = new Data.Builder()
                    .putString("Action", "com.lanrerex.app.vnotes.GETSUBSCRIPTIONSTATUS").build();
            WorkMessageHandler.getInstance().enqueueWork(data);
        }
    }

    /**
     * Only on a supported carrier SIM: the analytics property is updated only when the new summary
     * differs from the last stored one.
     */
    public static void checkMessageCounts() {
        if (CM_App.isSupportedCarrierSim(getAppContext())) {
            String counts = VnoteHelper.buildStatusSummary();
            DebugLog.logDebug(6, "checkMessageCounts: MessageCounts '%s'", counts);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
            String lastData = prefs.getString("LAST_USERPROPERTY_MM1_MESSAGE_COUNTS", null);
            if (!TextUtils.equals(lastData, counts)) {
                VvmAnalytics.setMm1MessageCounts(counts);
            }
        }
    }

    /**
     * Replaces notification -3. alert true passes userdata 1 and leaves it clearable. false passes
     * 0, which makes it non-clearable and opens the inbox with the no-prompt extra set.
     */
    public static void showUpgradeNotification(boolean alert, Context context) {
        clearNotificationThree();
        String title = context.getString(R.string.notification_title_upgrade);
        String details = context.getString(R.string.notification_message_upgrade);
        getInstance().postNotification(-3, android.R.drawable.stat_notify_voicemail, title, details, alert ? 1L : 0L);
    }

    /**
     * Looks the vnote up and counts it against every line whose address appears in its recipients.
     */
    public void incrementUnreadCountForMessage(int messageId) {
        if (enabled && filters != null && messageId > 0) {
            MessageEntry record = VnoteHelper.getVnoteRecord(app, messageId);
            if (record != null) {
                incrementUnreadCountForLine(record.getRecipientMdns());
            }
        }
    }

    /**
     * Prefers the inbox cache and falls back to the stored record. With unreadOnly set, read
     * vnotes leave the counts unchanged.
     */
    public void decrementUnreadCountForMessage(int voicemailId, boolean unreadOnly) {
        if (enabled) {
            CachedVnoteInfo info = getVnoteCache(3).getItemById(voicemailId);
            if (info != null) {
                if (!unreadOnly || (unreadOnly && !VnoteHelper.isRead(info.getFlags()))) {
                    decrementUnreadCountForLine(info.getSenderId());
                }
            } else {
                MessageEntry record = VnoteHelper.getVnoteRecord(app, voicemailId);
                if (record != null && (!unreadOnly || (unreadOnly && !VnoteHelper.isRead(record.getStatusFlags())))) {
                    decrementUnreadCountForLine(record.getRecipientMdns());
                }
            }
        }
    }

    /**
     * Substring match: every line whose address appears in the string is decremented, so a vnote
     * sent to two lines lowers both counts.
     */
    public void decrementUnreadCountForLine(String voicemailId) {
        if (enabled) {
            DebugLog.logDebug(6, "decrementUnreadCountForLine " + voicemailId);
            if (filters != null && voicemailId != null) {
                int i;
                int size = filters.size();

                for (i = 0; i < size; i++) {
                    RecipientInfo filter = filters.get(i);
                    if (voicemailId.contains(filter.getAddress())) {
                        DebugLog.logDebug(6, "decrement unread count for line index " + i);
                        filter.decrementCount();
                    }
                }
            }
        }
    }

    /**
     * Mirror of decrementUnreadCountForLine: every line whose address appears in the string is
     * incremented.
     */
    public void incrementUnreadCountForLine(String voicemailId) {
        if (enabled) {
            DebugLog.logDebug(6, "incrementUnreadCountForLine " + voicemailId);
            if (filters != null && voicemailId != null) {
                int i;
                int size = filters.size();

                for (i = 0; i < size; i++) {
                    RecipientInfo filter = filters.get(i);
                    if (voicemailId.contains(filter.getAddress())) {
                        DebugLog.logDebug(6, "increment unread count for line index " + i);
                        filter.incrementCount();
                    }
                }
            }
        }
    }

    public static void setDisplayAds(Context context, boolean isShowAds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("preference_display_ads", isShowAds);
        editor.commit();
    }

    /**
     * Writes the flag as true only when it is already true and no upgrade is pending; a false flag
     * is never changed here.
     */
    public void showWhatIsVoicemailDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        boolean show = prefs.getBoolean("preference_show_what_is_voicemail", true);
        if (show && !dirty) {
            setPreferenceBoolean("preference_show_what_is_voicemail", true);
            DebugLog.logInfo(6, "What is Voicemail dialog enabled: ");
        }
    }

    public void setApplicationVersion(String version) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preference_application_version", version);
        editor.commit();
    }

    /**
     * Event 137: an open playback form showing a deletable vnote gets dialog 225; otherwise an
     * open saved list is refreshed and shows that dialog.
     */
    public void showDeleteDialogOnActiveForm() {
        if (CM_VnotePlaybackForm.getInstance() != null && VnoteHelper.isDeletableVnote(CM_VnotePlaybackForm.getInstance().getVnoteId())) {
            CM_VnotePlaybackForm.getInstance().showDeleteDialog();
            CM_VnotePlaybackForm.getInstance().showDialog(225);
        } else if (CM_VnoteSaved.getInstance() != null) {
            CM_VnoteSaved.getInstance().refreshList();
            CM_VnoteSaved.getInstance().showDialog(225);
        }
    }

    /**
     * Clears the cache of folder 5, the saved folder that event 137 refreshes.
     */
    public void resetType5() {
        VnoteCache cache = getVnoteCache(5);
        cache.clear();
    }

    public void detachFromMessage(MessageEntry message) {
        message.setParent(null);
    }

    public void logAnalyticsEvent(String category, String action, float value) {
        Bundle params = new Bundle();
        params.putString("Data1", category);
        params.putString("Data2", action);
        params.putFloat("Data3", value);
    }

    public static boolean testMode = false;

    private RecentRecipients recentList;

    /**
     * Set when a successful completion arrives before any count listener exists; addCountListener
     * delivers it later.
     */
    private boolean completionPending;

    private InstallerConnection installerConnection;

    private AddressCallback addressCallback;

    private boolean ready = false;

    private boolean adsShown = false;

    private Bundle savedBundle = null;

    /**
     * Makes processInitialCursor act only on the first cursor it receives.
     */
    private boolean initialScanDone;

    private int lastResultCode;

    /**
     * Stores the folder id and the matching selection clause for getSelection: 1 outbox, 2 sent, 3
     * inbox, 5 saved, 6 and 7 fixed clauses, 100 and up custom folders. Any other id keeps the
     * previous clause.
     */
    public void setFolderSelection(int id) {
        expectedLines = id;
        switch (id) {
            case 1:
                setPendingMessage(CM_VnoteOutbox.OUTBOX_SELECTION);
                break;
            case 2:
                setPendingMessage(CM_VnoteSent.selection);
                break;
            case 3:
                setPendingMessage(CM_VnoteInbox.INBOX_QUERY);
                break;
            case 5:
                setPendingMessage(CM_VnoteSaved.SAVED_SELECTION);
                break;
            case 6:
                setPendingMessage("dir_id=6 AND _id=record_id AND file_type!=1 AND file_type!=2 AND file_type!=23 AND file_type!=28 AND is_deleted!=2");
                break;
            case 7:
                setPendingMessage("dir_id=7 AND _id=record_id AND file_type!=1 AND file_type!=2 AND file_type!=23 AND file_type!=28 AND is_deleted!=2");
                break;
            default:
                // Custom folders start at id 100.
                if (id >= 100)
                    setPendingMessage(SM_CustomNewFolderActivity.buildDirFilter(id));
                break;
        }
    }

    /**
     * Maps a send error code to a message with the code filled in. 30 and codes 2, 3, 4 and 8 give
     * the outage text, and 5 also inserts the capitalized name. Unlisted codes give null, which
     * event 107 replaces with the unrecognized-error text.
     */
    public String getErrorMessage(int code) {
        if (code != 30) {
            if (code == 42) {
                return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_connect_timeout),
                        Integer.valueOf(code));
            }
            if (code == 136) {
                return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_unsupported_message),
                        Integer.valueOf(code));
            }
            if (code == 229) {
                return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_msg_not_accepted),
                        Integer.valueOf(code));
            }
            if (code == 401) {
                return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_auth_failed),
                        Integer.valueOf(code));
            }
            if (code == 503) {
                return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_service_unavailable),
                        Integer.valueOf(code));
            }
            switch (code) {
                case 2:
                case 3:
                case 4:
                case 8:
                    // Reported as an outage, like code 30.
                    break;
                case 5:
                    return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_data_roam),
                            Integer.valueOf(code), getCapitalizedName());
                case 6:
                    return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_mip_not_provisioned),
                            Integer.valueOf(code));
                case 7:
                    return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_vision_locked),
                            Integer.valueOf(code));
                default:
                    switch (code) {
                        case 224:
                            return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_fatal_server_error),
                                    Integer.valueOf(code));
                        case 225:
                            return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_service_denied),
                                    Integer.valueOf(code));
                        case 226:
                            return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_msg_corrupt),
                                    Integer.valueOf(code));
                        case 227:
                            return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_invalid_recipient),
                                    Integer.valueOf(code));
                        default:
                            switch (code) {
                                case 1000:
                                case 1001:
                                case 1002:
                                case 1003:
                                    return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_may_not_be_delivered),
                                            Integer.valueOf(code));
                                default:
                                    return null;
                            }
                    }
            }
        }
        return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_mip_outage),
                Integer.valueOf(code));
    }

    /**
     * Name of the plan with this id (the Spanish label in a Spanish locale), trimmed and without
     * one trailing period: "Basic plan." gives "Basic plan". Returns "" when no plan has the id.
     */
    public String getEntryName(int id) {
        Vector<SubscriptionManager2.SubscriptionPlan> entries = SubscriptionManager2.getPlans();
        for (int index = 0; index < entries.size(); index++) {
            SubscriptionManager2.SubscriptionPlan entry = entries.get(index);
            if (entry.planId == id) {
                String name = (isSpanishLocale() ? entry.adsLabel : entry.name).trim();
                // Drop a trailing period.
                return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
            }
        }
        return "";
    }

    /**
     * Sets an inexact, idle-allowed RTC_WAKEUP alarm 30 s ahead, only when backup is on and an
     * account is selected. Request code 100 with the same intent means a new call replaces a
     * pending alarm and cancelScheduledBackup can find it. synchronized serialises calls on this
     * instance.
     */
    public synchronized void scheduleBackup() {
        if (PreferenceStore.getEnableBackupRestore() && !PreferenceStore.getSmgdriveSelectedGoogleAccount().isEmpty()) {
            VvmLog.debug("scheduleBackup: scheduling inexact backup alarm in %dms", 30000L);
            AlarmManager alarmManager = (AlarmManager) getAppContext().getSystemService("alarm");
            Intent intent = createBackupIntent();
            intent.setPackage(app.getPackageName());
            // FLAG_UPDATE_CURRENT | FLAG_MUTABLE
            PendingIntent broadcast = PendingIntent.getBroadcast(getAppContext(), 100, intent, 167772160);
            alarmManager.setAndAllowWhileIdle(0, System.currentTimeMillis() + 30000L, broadcast);
            backupScheduled = true;
        } else {
            VvmLog.debug("scheduleBackup: not scheduling backup, enabled %b google account '%s'",
                    PreferenceStore.getEnableBackupRestore(), PreferenceStore.getSmgdriveSelectedGoogleAccount());
        }
    }

    public void setAdsChecked(boolean checked) {
        adsChecked = checked;
    }

    public boolean isDataConsentGiven() {
        return adsChecked;
    }

    /** Clears the flag set when no screen could show the off-network SMS delivery dialog. */
    public void setSmsDialogPending(boolean pending) {
        hasNetworkError = pending;
    }

    /** The arguments of the off-network SMS delivery dialog that no screen could show, else null. */
    public Bundle getPendingSmsDialogArgs() {
        return hasNetworkError ? smsDialogArgs : null;
    }

    /** The listed price of a plan (renewalPrice holds the server's price), "" when not listed. */
    public String getPlanPrice(int planId) {
        for (SubscriptionManager2.SubscriptionPlan plan : SubscriptionManager2.getPlans()) {
            if (plan.planId == planId) {
                return plan.renewalPrice;
            }
        }
        return "";
    }

    /**
     * Type 1 is an account error and 2 a payment error, each with or without the code. Any other
     * type uses buildErrorMessage when a code is given, or the generic format filled with the type
     * number when none is.
     */
    public Spanned getVttErrorMessage(int type, String errorCode) {
        boolean empty = TextUtils.isEmpty(errorCode);
        if (type != 1) {
            if (type != 2) {
                if (!empty) {
                    return buildErrorMessage(errorCode);
                }
                return new SpannableString(String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vtt_error_generic_type_dop_errorcode_generic_format),
                        Integer.valueOf(type)));
            }
            if (!empty) {
                return new SpannableString(String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vtt_error_payment_type_errorcode),
                        errorCode));
            }
            return new SpannableString(app.getString(com.albebex.vvm.R.string.dialog_message_vtt_error_payment_type));
        }
        if (!empty) {
            return new SpannableString(String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vtt_error_account_type_errorcode),
                    errorCode));
        }
        return new SpannableString(app.getString(com.albebex.vvm.R.string.dialog_message_vtt_error_account_type));
    }

    public int getLastTimeState() {
        return lastTimeState;
    }

    public void setShowVttSubError(boolean show) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        editor.putBoolean("preference_show_vtt_sub_error", show);
        editor.commit();
    }

    /**
     * Stores the pending mode that updateVttUiState checks (3, 4, 5 or 14); that method resets it
     * to 1 once it acts.
     */
    public void setVttProvisionPendingToPreference(int state) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        editor.putInt("preference_vtt_prov_pending_mode", state);
        editor.commit();
        DebugLog.logInfo(6, "setVttProvisionPendingToPreference: state :" + state);
    }

    @Override
    public void onUpgradeResult(int result) {
        // With no backgroundHandler the result is dropped, even if listeners are registered.
        if (backgroundHandler != null) {
            // Deliver on the main thread.
            if (CM_App.mainThreadId != 0L && Thread.currentThread().getId() != CM_App.mainThreadId) {
                Message message = backgroundHandler.obtainMessage();
                message.arg1 = result;
                backgroundHandler.sendMessage(message);
                return;
            }
            // On the main thread, or when the main thread id is still unknown (0), each non-null
            // result callback is called in order.
            Vector<UpgradeManager.ResultCallback> listeners = errorListeners;
            if (listeners != null) {
                int size = listeners.size();
                for (int index = 0; index < size; index++) {
                    if (errorListeners.get(index) != null) {
                        errorListeners.get(index).onUpgradeResult(result);
                    }
                }
            }
        }
    }

    /**
     * Created on first use with the application context.
     */
    public RecentRecipients getRecentList() {
        if (recentList == null) {
            recentList = new RecentRecipients(app);
            DebugLog.logInfo(6, "Recent list created");
        }
        return recentList;
    }

    /**
     * True from API 29, where the system offers a dark theme setting.
     */
    public boolean supportsSystemDarkTheme() {
        return Build.VERSION.SDK_INT > 28;
    }

    /**
     * Resolves attr in the theme's styleable array and falls back to def when the id is 0. The
     * finally block always recycles the TypedArray.
     */
    @Deprecated
    public int resolveThemeAttr(Context ctx, int attr, int def) {
        TypedArray ta = ctx.obtainStyledAttributes(StyleableIds.theme);
        try {
            int id = ta.getResourceId(attr, 0);
            return id != 0 ? id : def;
        }
        finally {
            ta.recycle();
        }
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void onInstallerNotReady() {
        DebugLog.logDebug(6, "Upgrade: PPS ->  : Installer not ready");
    }

    public String getApplicationVersion() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("preference_application_version", null);
    }

    public boolean hasPendingMoves() {
        return dispatcher.hasPendingMoves();
    }

    @Override
    public void onUninstallFinished(String packageName, int result, String message) {
        DebugLog.logDebug(6, "Upgrade: PPS ->  : onUninstallFinished(" + packageName + "): result=" + result);
    }

    public int getFolderSelection() {
        return expectedLines;
    }

    // Members the inbox screens call.

    /**
     * The MM1 provisioning state kept in folderId: 1 after a successful provisioning status
     * (event 113), 2 after a failed one, 3 before any or after flag 512.
     */
    public int getProvisionState() {
        return folderId;
    }

    /** Whether the ad opt-out dialog (32) has been shown; the plan options show it once. */
    public static boolean isAdOptOutDialogShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_ad_opt_out_dialog_shown", false);
    }

    public static void setAdOptOutDialogShown(Context context, boolean shown) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("preference_ad_opt_out_dialog_shown", shown).commit();
    }

    /**
     * The drawer's subscribe-entry condition: no temporary error, eligible for all plans, no
     * activation needed, online, and a lifecycle state other than 1.
     */
    public static boolean canSubscribe() {
        return !SubscriptionManager2.isTempErrorStateSet(getAppContext())
                && SubscriptionManager2.isEligibleForAllPlans()
                && !DopProvisioner.needsActivation(getAppContext())
                && !SM_ConnectivityReceiver.isOffline(CM_App.getInstance())
                && getCachedSubscription().getVttLifecycleState() != 1;
    }

    public static void setOobeShownTime(long time) {
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putLong("preference_oobe_shown_time", time).commit();
    }

    /** Drops the queued upgrade status, completion and result events before they reach a screen. */
    public void cancelScheduledEvents() {
        if (intHandler != null) {
            intHandler.removeCallbacksAndMessages(null);
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (backgroundHandler != null) {
            backgroundHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Posts on the silent channel with iconId in postNotification's message-id position and
     * threadId in its icon position.
     */
    public void postSilentNotification(int iconId, int threadId, CharSequence title, CharSequence text) {
        postNotification("VVM_Silent_notif_channel", iconId, threadId, title, text, 0L, -1);
    }

    /**
     * Records the download time whatever the result; UpgradeManager keeps it for download
     * throttling.
     */
    @Override
    public void onDownloadFinished(int result) {
        DebugLog.logDebug(6, "Upgrade: PPS ->  : onDownloadFinished(): result=" + result);
        DebugLog.logInfo(23, "Upgrade: PPS ->  Set the throttle time for JSON/APK Download");
        UpgradeManager.setLastDownloadTime(Calendar.getInstance().getTimeInMillis());
    }

    public String getSendFailAddress() {
        return sendFailAddress;
    }

    /**
     * Same mapping as postSilentNotification; when is passed as postNotification's userdata, and
     * the posted time is always the current time.
     */
    public void postSilentNotificationAt(int iconId, int threadId, CharSequence title, CharSequence text, long when) {
        postNotification("VVM_Silent_notif_channel", iconId, threadId, title, text, when, -1);
    }

    @Override
    public void onInstallerReady() {
        DebugLog.logDebug(6, "Upgrade: PPS ->  : Installer is ready");
        UpgradeManager.getInstance().onInstallerReady();
    }

    /**
     * On an inactive device it only records the defunct state. Otherwise, when provisioned and the
     * last status is 3, 6 or 7, it sends the privacy opt-in status: "upgrade" when config 14340
     * marks an upgrade and 14339 is still 0, else "inactive".
     */
    public void onPinSightIdReceived() {
        DebugLog.logDebug(6, "PinSightID: Got Valid ID");
        boolean inactive = !SubscriberPrefs.isDeviceActive(getAppContext());
        int upgradeFlag = 1;
        if (inactive) {
            DebugLog.logDebug(6, "SMF: Device is not an active device.  PinSightID is not sent to the Service.");
            setDeviceDefunctPrevState(true);
            return;
        }
        setDeviceDefunctPrevState(false);
        if (isProvisioned()) {
            int errorCode = lastErrorCode;
            if (errorCode == 7 || errorCode == 6 || errorCode == 3) {
                DebugLog.logDebug(6, "PinSightID: Sending ID to Service");
                int upgraded = ConfigManager.getInstance().getInt(14340, 0, 0) != 1 ? 0 : upgradeFlag;
                int previousValue = ConfigManager.getInstance().getInt(14339, 0, 0);
                if (upgraded != 0 && previousValue == 0) {
                    DebugLog.logDebug(6, "SMF: Will issue pmstatus call using Upgrade as Event name");
                    sendPrivacyOptInStatus("upgrade", "voicemail://inbox");
                    return;
                }
                DebugLog.logDebug(6, "SMF: Will issue pmstatus call using Inactive as Event name");
                sendPrivacyOptInStatus("inactive", "voicemail://inbox");
            }
        }
    }

    /**
     * Same mapping as postSilentNotification, on the given channel; ShowInAppUpgradeNotification
     * uses it for -14.
     */
    public void postNotificationOnChannel(String channelId, int iconId, int threadId, CharSequence title, CharSequence text, long when) {
        postNotification(channelId, iconId, threadId, title, text, when, -1);
    }

    @Override
    public void onInstallFinished(String packageName, int result, String message) {
        // Result 1 means success; any other result is logged as a failure.
        if (result == 1) {
            DebugLog.logDebug(6, "Upgrade: PPS ->  : Install success");
            return;
        }
        DebugLog.logDebug(6, "Upgrade: PPS ->  : Install Failed");
    }

    @Override
    public void onDownloadStarted() {
        DebugLog.logDebug(6, "Upgrade: PPS ->  : onDownloadStarted()");
    }

    /**
     * Returns a code: 7 when binding to the installer started, 2 when binding threw, and 6 when
     * auto-update is allowed but install permission is missing. Without installer support, or with
     * auto-update off, it returns the manual check's result. The listener is set before bind.
     */
    public int startAutoUpgrade(Activity activity) {
        if (UpgradeManager.isInstallSupported()) {
            if (PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("preference_allow_auto_update", true)) {
                if (UpgradeManager.hasInstallPermission()) {
                    try {
                        DebugLog.logDebug(6, "Upgrade: PPS -> : Binding now to Partner Package Service");
                        (installerConnection = InstallerConnection.create(getAppContext())).setListener(this);
                        installerConnection.bind();
                        return 7;
                    } catch (Exception e) {
                        DebugLog.logError(6,
                                "Upgrade: PPS -> : Partner Package Service instantiation failed.  This is a critical/fatal error");
                        return 2;
                    }
                }
                return 6;
            }
            return startUpgrade(activity);
        }
        return startUpgrade(activity);
    }

    @Override
    public void onDownloadProgress(int progress) {}

    public int startUpgrade(Activity activity) {
        return UpgradeManager.getInstance().checkAndPrompt(this, activity);
    }

    @Override
    public void onInstallStarted(String packageName) {
        DebugLog.logDebug(6, "Upgrade: PPS ->  : Install started...");
        UpgradeManager.getInstance().onInstallStarted();
        clearNotificationThree();
    }

    /**
     * 201 for several plans, 208 for exactly one, and -1 for none.
     */
    public int getPendingDialogId(boolean all) {
        int count = getCachedSubscription().getPlanCount(all);
        if (count > 1) {
            return 201;
        }
        if (count == 1) {
            return 208;
        }
        return -1;
    }

    public void moveVnotes(HashMap<Integer, Integer> vnotes, int dstFolderId) {
        DebugLog.logDebug(58, "Starting move of " + vnotes.size() + " vnotes to " + dstFolderId);
        dispatcher.startBatchMove(vnotes, dstFolderId);
    }

    @Override
    public void onUninstallStarted(String packageName) {
        DebugLog.logDebug(6, "Upgrade: PPS ->  : onUninstallStarted(): package=" + packageName);
    }

    public int getLastResultCode() {
        return lastResultCode;
    }

    /**
     * Ask before switching to another theme; mode 0 follows the device theme.
     */
    public void selectTheme(int mode, Activity activity) {
        // The target is the device theme for mode 0. The confirm dialog appears only when the
        // target differs from the current theme. The device-theme preference is stored after OK,
        // or at once when nothing would change; Cancel stores nothing.
        if (getThemeMode() != (mode == 0 ? getDeviceThemeMode() : mode)) {
            new AlertDialog2.AlertDialogBuilder(activity).setTitle(com.albebex.vvm.R.string.theme_apply).setMessage(com.albebex.vvm.R.string.theme_message)
                    .setPositiveButton(com.albebex.vvm.R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VnoteManager manager = VnoteManager.this;
                    int selected = mode;
                    manager.applyTheme(selected == 0 ? manager.getDeviceThemeMode() : selected, activity);
                    PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).edit()
                            .putBoolean("preference_use_device_theme", mode == 0).commit();
                }
            }).setNegativeButton(com.albebex.vvm.R.string.dialog_button_cancel, null).create().show();
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putBoolean("preference_use_device_theme", mode == 0)
                .commit();
    }

    @Override
    public void onUpgradeStatus(UpgradeManager.UpgradeInfo info, int status) {
        Handler handler = intHandler;
        if (handler != null) {
            int index = 0;
            // Only the latest status is kept: any queued message 0 is removed before a new one is
            // queued.
            if (handler.hasMessages(0)) {
                intHandler.removeMessages(0);
            }
            // Deliver on the main thread.
            if (CM_App.mainThreadId != 0L && Thread.currentThread().getId() != CM_App.mainThreadId) {
                Message message = intHandler.obtainMessage();
                message.what = 0;
                message.obj = info;
                message.arg1 = status;
                intHandler.sendMessage(message);
                return;
            }
            if (status == 0 && info.isNewer) {
                // A version that was not already cached (newly found) resets the optional-prompt
                // time to 0, so the next check may prompt again.
                if (!info.cacheValid) {
                    DebugLog.logError(6, "Upgrade: Reset Last Upgrade Prompt Shown time");
                    setOptionalUpgradePromptLastShown(0L);
                }
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
                boolean mandatory;
                // A mandated version above the running build makes the upgrade mandatory.
                if (info.upgradeResult != 0) {
                    mandatory = true;
                } else {
                    mandatory = false;
                }
                // With auto-update off, mandatory upgrades take the dialog path and optional ones
                // the notification. After a failed automatic update the dialog path is used.
                // Otherwise the silent auto-upgrade runs only while the app is in the background.
                if (!defaultSharedPreferences.getBoolean("preference_allow_auto_update", true)) {
                    if (mandatory) {
                        showUpgradeDialogIfNeeded(mandatory, info.versionNumbers);
                    } else {
                        showUpgradeNotification(mandatory, app);
                    }
                } else if (defaultSharedPreferences.getBoolean("preference_automatic_update_failed", false)) {
                    DebugLog.logInfo(6, "Voicemail failed to upgrade automatically");
                    showUpgradeDialogIfNeeded(mandatory, info.versionNumbers);
                } else if (!isInForeground()) {
                    startAutoUpgrade(null);
                    DebugLog.logInfo(6, "Voicemail is not in foreground, executing auto upgrade process");
                }
            }
            // The info is stored and forwarded to the listeners even when no newer version was
            // found.
            UpgradeManager.getInstance().setUpgradeInfo(info);
            Vector<StatusListener> listeners = contentListeners;
            if (listeners != null) {
                int size = listeners.size();
                for (; index < size; index++) {
                    if (contentListeners.get(index) != null) {
                        contentListeners.get(index).onUpgradeStatus(info, status);
                    }
                }
            }
        }
    }

    @Override
    public void onUpgradeComplete(int result) {
        if (mainHandler != null) {
            // Deliver on the main thread.
            if (CM_App.mainThreadId != 0L && Thread.currentThread().getId() != CM_App.mainThreadId) {
                Message message = mainHandler.obtainMessage();
                message.arg1 = result;
                mainHandler.sendMessage(message);
                return;
            }
            // A non-zero result with no listeners is dropped. completionPending is reset before
            // any listener is called.
            Vector<UpgradeManager.CompletionCallback> listeners = countListeners;
            if (listeners != null) {
                int size = listeners.size();
                // Nobody is listening yet: remember the completion.
                if (size == 0 && result == 0) {
                    completionPending = true;
                    return;
                }
                int index = 0;
                completionPending = false;
                for (; index < size; index++) {
                    if (countListeners.get(index) != null) {
                        countListeners.get(index).onUpgradeComplete(result);
                    }
                }
            }
        }
    }

    /**
     * Checks bit 0x8000 in the inbox cache, or in the stored record when the vnote is not cached.
     * check false always gives false.
     */
    public boolean isFlaggedVnote(int id, boolean check) {
        CachedVnoteInfo record = getVnoteCache(3).getItemById(id);
        if (record != null) {
            if (check && (record.getFlags() & 0x8000L) > 0L) {
                return true;
            }
        } else {
            VnoteInfo info = VnoteHelper.getVnoteRecord(getAppContext(), id);
            if (info != null && check && (info.getStatusFlags() & 0x8000L) > 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only while following the device theme, whose default is true from API 29. Night
     * switches to theme 2 and not-night to theme 1; for example uiMode 0x21 masks to 32, night. An
     * undefined mode (0) does nothing. Returns whether the activity is being recreated.
     */
    public boolean applyDeviceTheme(int uiMode, int currentMode, Activity activity) {
        if (PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("preference_use_device_theme", supportsSystemDarkTheme())) {
            // Night mode bits of the configuration: 16 = not night, 32 = night.
            int nightMode = uiMode & 0x30;
            if (nightMode != 16) {
                if (nightMode == 32 && currentMode != 2) {
                    applyTheme(2, activity);
                    return true;
                }
            } else if (currentMode != 1) {
                applyTheme(1, activity);
                return true;
            }
        }
        return false;
    }

    public void clearAddressCallback() {
        addressCallback = null;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public String getAltBillingOpenUrl() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("preference_vtt_alt_billing_open_url", "");
    }

    /**
     * Walks the first cursor delivered, from the last row back, and collects the vnotes without flag 2.
     */
    public void processInitialCursor(Cursor cursor) {
        if (cursor != null && !initialScanDone) {
            int count = cursor.getCount();
            initialScanDone = true;
            if (count > 0) {
                if (cursor.moveToLast() && cursor.getColumnIndex("_id") != -1) {
                    // Existing notifications are cleared before the walk queues them again.
                    VoicemailNotifier.getInstance().clearAll();
                    int unheard = 0;
                    do {
                        VnoteInfo info = VnoteHelper.readVnoteFromCursor(cursor);
                        if (info != null) {
                            long timestamp = info.getTimestamps()[0];
                            // Bit 2 marks a heard vnote, and each unheard one is queued for
                            // notification; for example flags 0x40 count as unheard and 0x42 do
                            // not.
                            if (((int) info.getStatusFlags() & 2L) == 0L) {
                                unheard++;
                                VoicemailNotifier.getInstance().addPendingNotification(info);
                            }
                        }
                    } while (cursor.moveToPrevious());
                    // When unread entries were found the notification is left for addPendingNotification
                    // to handle.
                    if (unheard <= 0) {
                        VoicemailNotifier.getInstance().clearAll();
                        return;
                    }
                }
            } else {
                VoicemailNotifier.getInstance().clearAll();
            }
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void removeDialogDismissListener(DialogDismissListener listener) {
        if (listener != null) {
            Vector<DialogDismissListener> listeners = dismissListeners;
            if (listeners != null) {
                int size = listeners.size();
                for (int index = 0; index < size; index++) {
                    if (dismissListeners.get(index) == listener) {
                        dismissListeners.remove(index);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Feature switches. sharedLinesEnabled decides whether onServiceEvent drops shared-line events
     * 124 and 125.
     */
    public static boolean sharedLinesEnabled;

    public static boolean vvmMultilineEnabled;

    public static boolean alertFiltersEnabled;

    public static boolean sectionsEnabled;

    public static boolean legacyMode;

    public static boolean optionsChanged;

    public static boolean addressEnabled;

    public static boolean recipientNamesEnabled;

    public static boolean isRecipientListReady;


    @Override
    public boolean onServiceEvent(int what, long param1, long param2, Object obj) {
        // Events raised off the main thread are re-posted to the main thread handler.
        if (CM_App.mainThreadId != 0 && Thread.currentThread().getId() != CM_App.mainThreadId) {
            // Both longs are narrowed to int for the message, so values beyond the int range are
            // truncated before the event is handled again on the main thread. Returns whether the
            // message was queued.
            Message msg = CM_App.messageHandler.obtainMessage();
            msg.what = what;
            msg.arg1 = (int) param1;
            msg.arg2 = (int) param2;
            msg.obj = obj;
            return CM_App.messageHandler.sendMessage(msg);
        }
        if (what == 116) {
            // Event 116 only stores query options and returns true, so the listeners never see it.
            this.queryOptions.limit = (int) param1;
            this.queryOptions.count = (int) param2;
            this.queryOptions.filter = (String) obj;
            return true;
        }
        // Shared-line events are consumed without effect while shared lines are off.
        if (!sharedLinesEnabled && (what == 124 || what == 125)) {
            return true;
        }
        String errorText = "";
        switch (what) {
            case 119:
                DebugLog.logInfo(6, "VN_EVENT_VVMSENDFAILUREADDRCHANGED");
                // Event 119: the send-failure address changed in config; it is cached and
                // persisted.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
                this.sendFailAddress = ConfigManager.getInstance().getString(20736, 0);
                editor.putString("preference_send_fail_addr", this.sendFailAddress);
                editor.commit();
                break;
            case 145:
                DebugLog.logInfo(6, "VN_EVENT_OFF_NETWORK_SMS_DELIVERY");
                // Event 145: the delivery response becomes dialog 363's extras. With no screen
                // open, the extras are kept for getPendingSmsDialogArgs, and postNotification is
                // called with id -11 and a title matching audio or video.
                ResponseTypes.ResponseListWrapper responseInfo = (ResponseTypes.ResponseListWrapper) obj;
                Bundle extras = null;
                if (responseInfo != null) {
                    extras = new Bundle();
                    extras.putString("extra_postconf_response", responseInfo.toJson());
                    extras.putBoolean("extra_sms_hasdelivered", responseInfo.hasItems());
                    if (!TextUtils.isEmpty(responseInfo.vsmsAudioUrl)) {
                        // An audio URL takes precedence over a video URL.
                        extras.putString("extra_sms_vsms_audio_url", responseInfo.vsmsAudioUrl);
                    } else if (!TextUtils.isEmpty(responseInfo.videoUrl)) {
                        extras.putString("extra_sms_video_url", responseInfo.videoUrl);
                    }
                }
                if (this.currentActivity != null) {
                    this.currentActivity.showDialog(363, extras);
                } else {
                    DebugLog.logInfo(6, "No current activity to show SMS delivery warning");
                    if (responseInfo != null) {
                        this.hasNetworkError = true;
                        this.smsDialogArgs = extras;
                    }
                    if (responseInfo != null && !TextUtils.isEmpty(responseInfo.vsmsAudioUrl)) {
                        postNotification(-11, R.drawable.message_notification_icon, app.getString(R.string.notification_title_vsms_off_network_sms_delivery), app.getString(R.string.notification_message_vsms_off_network_sms_delivery));
                    } else if (responseInfo != null && !TextUtils.isEmpty(responseInfo.videoUrl)) {
                        postNotification(-11, R.drawable.message_notification_icon, app.getString(R.string.notification_title_avatar_off_network_sms_delivery), app.getString(R.string.notification_message_avatar_off_network_sms_delivery));
                    }
                }
                break;
            case 148:
                // Events 148 and 149 show their toast only while a screen is open.
                DebugLog.logInfo(6, "VN_EVENT_OFF_NETWORK_SMS_DELIVERY_NEVER");
                if (this.currentActivity != null) {
                    VnoteHelper.showNotice(app, app.getString(R.string.toast_message_off_network_sms_delivery));
                    break;
                }
                break;
            case 149:
                DebugLog.logInfo(6, "VN_EVENT_AVATAR_OFF_NETWORK_SMS_DELIVERY_NEVER");
                if (this.currentActivity != null) {
                    VnoteHelper.showNotice(app, app.getString(R.string.toast_avatar_message_off_network_sms_delivery));
                    break;
                }
                break;
            case 157: {
                DebugLog.logInfo(6, "SMF: VN_EVENT_SMF_API_FREQUENCIES: " + param2);
                // Event 157: config 20996 set to 1 ignores server frequencies. Otherwise each
                // API's frequency string is parsed as a long (parseLong throws on bad text) and
                // passed to its tracker.
                if (ConfigManager.getInstance().getInt(20996, 0, 0) == 1) {
                    DebugLog.logInfo(6, "SMF: Ignoring Server based SMF API Frequencies per Configuration XML based override");
                    break;
                }
                if (obj != null) {
                    Vector frequencies = (Vector) obj;
                    Context smfContext = getAppContext();
                    for (ApiFrequency frequency : (Vector<ApiFrequency>) frequencies) {
                        String apiName = frequency.apiName;
                        long interval = Long.parseLong(frequency.frequency);
                        // The alarm is rescheduled only when setFrequency reports true.
                        if (ApiFrequencyTracker.getInstance(smfContext, apiName).setFrequency(interval)) {
                            SM_FrequencyReceiver.scheduleAlarm(getAppContext(), apiName);
                        }
                        // executeNow is honoured whether or not the interval was accepted.
                        if (frequency.executeNow) {
                            SMFWorker.runActionNow(smfContext, SMFWorker.toIntentAction(apiName));
                        }
                    }
                }
                break;
            }
            case 164:
                // Event 164 passes an error wrapper with an error list to handleSmfError; event
                // 165 clears the failed mark of a method that succeeded.
                SM_SMFErrorWrapper errorWrapperG = (SM_SMFErrorWrapper) obj;
                if (errorWrapperG != null && errorWrapperG.getErrorList() != null) {
                    handleSmfError(errorWrapperG);
                    break;
                }
                break;
            case 165:
                SM_SMFErrorWrapper.SmfMethod method = (SM_SMFErrorWrapper.SmfMethod) obj;
                if (method != null) {
                    setFrequencyState(method);
                    break;
                }
                break;
            case 142:
                // Event 142, configuration changed: param1 is a type and the low 16 bits of param2
                // a setting id; for example 66580 (0x10414) gives 1044. Type 3 and handled
                // settings fall through to the listeners. Other types, and unhandled type-2
                // settings, return true without reaching them.
                if (param1 == 2) {
                    long option = 65535 & param2;
                    if (option == 16384) {
                        // Setting 16384 stores the remote ads switch in config 14338, as 1 or 0.
                        boolean isAdsEnabled = RemoteConfigManager.isAdsEnabled();
                        int bit = isAdsEnabled ? 1 : 0;
                        ConfigManager.getInstance().putInt(14338, 0, bit, false);
                        // With ads on and the last status 3, 6 or 7, the privacy status is sent
                        // again as inactive.
                        if (bit == 1 && (lastErrorCode == 7 || lastErrorCode == 6 || lastErrorCode == 3)) {
                            sendPrivacyOptInStatus("inactive", "voicemail://inbox");
                            DebugLog.logDebug(6, "Config changed Trigger privacy check expect web launch");
                        }
                    } else if (option == 1044) {
                        DebugLog.logDebug(6, "Upgrade: CONFIG Msg for Upgrade Check received");
                        setPushBasedOptionalUpgrade(getAppContext(), true, false);
                        // Setting 1044 marks a push-based optional upgrade and starts an upgrade
                        // check that reports back to onUpgradeStatus.
                        UpgradeManager.getInstance().checkForUpgrade(getInstance()::onUpgradeStatus, false, false, true);
                    } else {
                        DebugLog.logInfo(6, "Skipping string event config to UI ");
                        return true;
                    }
                } else if (param1 == 1) {
                    long option2 = param2 & 65535;
                    if (option2 == 1044) {
                        DebugLog.logDebug(6, "Upgrade: CONFIG Msg for Upgrade Check received");
                        setPushBasedOptionalUpgrade(getAppContext(), true, false);
                        UpgradeManager.getInstance().checkForUpgrade(getInstance()::onUpgradeStatus, false, false, true);
                    } else if (option2 == 14406) {
                        DebugLog.logDebug(6, "Reset: Received reset CFG push");
                        // Setting 14406 calls setClearDataFlag with the CFG_PUSH source; 14407,
                        // 14409 and 14408 queue the log or dump uploads.
                        CM_App.setClearDataFlag(getAppContext(), 1000L, false, "CFG_PUSH");
                    } else if (option2 == 14407) {
                        DebugLog.logDebug(6, "Received upload ulogs CFG push");
                        VnoteHelper.queueDefaultWorkerRequest("com.lanrerex.app.vnotes.ULOGS");
                    } else if (option2 == 14409) {
                        DebugLog.logDebug(6, "Received upload udump no amr CFG push");
                        VnoteHelper.queueDefaultWorkerRequest("com.lanrerex.app.vnotes.UDUMP_NO_AMR");
                    } else if (option2 == 14408) {
                        DebugLog.logDebug(6, "Received upload udump CFG push");
                        VnoteHelper.queueDefaultWorkerRequest("com.lanrerex.app.vnotes.UDUMP");
                    }
                } else if (param1 == 3) {
                } else {
                    DebugLog.logInfo(6, "Skipping UI event VN_EVENT_CONFIGURATION_CHANGED");
                    return true;
                }
                break;
            case 137:
                // Event 137 shows the delete dialog and clears the saved folder's cache.
                showDeleteDialogOnActiveForm();
                resetType5();
                break;
            case 130:
                DebugLog.logInfo(6, "EnableVMS: " + param2);
                break;
            case 115:
                DebugLog.logInfo(6, "AUTODELETED num: " + param1 + " err: " + param2);
                // Event 115 records the folders as no longer full, and event 106 records them as
                // full.
                notifyStorageStatus(false);
                break;
            case 127:
                DebugLog.logInfo(6, "VN_EVENT_VTT_AVAILABLEPLANS: " + param2);
                if (obj != null) {
                    // Event 127 replaces the cached plan list with converted plans, then
                    // recomputes the lifecycle state.
                    getCachedSubscription().clearPlans();
                    Iterator iterator = ((Vector) obj).iterator();
                    while (iterator.hasNext()) {
                        VttPlan plan = (VttPlan) iterator.next();
                        SubscriptionManager2.getPlans().add(toPlanState(plan));
                    }
                    updateVttLifecycleState(SubscriptionManager2.getSubscriberInfo());
                    logStatus();
                    ProvisioningStepTracker.getInstance().setV2tStep(ProvisioningStepTracker.V2TProvisioningStep.RECEIVE_SUBSCRIPTION_PLANS, true, String.format("Received VTT %d plan(s)", Integer.valueOf(SubscriptionManager2.getPlans().size())));
                    break;
                }
                break;
            case 128:
                DebugLog.logInfo(6, "VN_EVENT_VTT_SUBSCRIPTIONINFO " + param2);
                if (obj != null) {
                    // Event 128, subscription info. Order matters: checkConfirmUnsubscribed reads
                    // the cached previous status before processSubscriptionStatus overwrites it,
                    // then the lifecycle state is refined and the UI flags updated. lastErrorCode
                    // takes the new status for logStatus and later events.
                    VttSubscription subscription = (VttSubscription) obj;
                    subscription.logDetails();
                    SubscriptionManager2 manager2 = getCachedSubscription();
                    checkConfirmUnsubscribed(subscription);
                    processSubscriptionStatus(subscription);
                    SubscriptionManager2.SubscriberInfo2 subscriber = SubscriptionManager2.getSubscriberInfo();
                    VvmAnalytics.logVvmSubscriptionStatus(subscription.currentPlan.planCode, subscriber.status, subscription.currentPlan.planType);
                    updateVttLifecycleState(subscriber);
                    int uiState = manager2.getVttLifecycleState();
                    DebugLog.logDebug(6, "Current UI VTT LifecycleState " + uiState);
                    updateVttUiState(uiState);
                    handleVttSubscriptionError(subscription);
                    if (!TextUtils.isEmpty(subscription.errorCode) || !TextUtils.isEmpty(subscription.statusMessage)) {
                        errorText = String.format(" sErrorCode %s sErrorDescription %s", subscription.errorCode, subscription.statusMessage);
                    }
                    ProvisioningStepTracker.getInstance().setV2tStep(ProvisioningStepTracker.V2TProvisioningStep.RECEIVE_SUBSCRIPTION_STATUS, true, String.format("Received VTT status %d:%d:%d%s", Integer.valueOf(subscription.currentPlan.planCode), Integer.valueOf(subscriber.status), Integer.valueOf(subscription.currentPlan.planType), errorText));
                    lastErrorCode = subscription.status;
                    logStatus();
                    updateAutoUpdateState();
                    check10xMigratedSubscription();
                    break;
                }
                break;
            case 133:
                DebugLog.logInfo(6, "VN_EVENT_VTT_DEBUG: ");
                // Event 133 toggles the debug flag: turning it on logs the status, turning it off
                // cancels notification -5.
                getInstance().vttDebugEnabled = !getInstance().vttDebugEnabled;
                if (getInstance().vttDebugEnabled) {
                    getInstance().logStatus();
                    break;
                } else {
                    VoicemailNotifier.cancelNotification(-5);
                    break;
                }
            case 134:
                DebugLog.logInfo(6, "VN_EVENT_VTT_GET_SUBSCRIPTION_ERROR: " + param1);
                break;
            case 135: {
                int vnoteId = (int) param1;
                // Event 135: a vnote still waiting for its notification, unread and not yet
                // notified, has its timeout cancelled and is notified now.
                if (VoicemailNotifier.getInstance().getPendingIds().contains(vnoteId)) {
                    MessageEntry entry = VnoteHelper.getVnoteRecord(getAppContext(), vnoteId);
                    if (entry != null && !VnoteHelper.isRead(entry.getStatusFlags()) && !hasFlag(entry)) {
                        VoicemailNotifier.getInstance().cancelTimeout(vnoteId);
                        VoicemailNotifier.getInstance().addPendingNotification(entry);
                        VoicemailNotifier.getInstance().showLatestNotification();
                    }
                }
                break;
            }
            case 129:
                DebugLog.logInfo(6, "VN_EVENT_VTT_SUBSCRIBERPREFERENCE: " + param2);
                if (obj != null) {
                    FeatureSetting feature = (FeatureSetting) obj;
                    SubscriptionManager2.SubscriberInfo2 subscriber2 = SubscriptionManager2.getSubscriberInfo();
                    Context context2 = getAppContext();
                    // The local name is compared with the server value. An empty server value
                    // either adopts it or resends local settings when the user started
                    // auto-forward. A different value marks a conflict and sends a blank name. An
                    // equal value syncs errorCode from archiveMode, or clears the prompt when that
                    // already matches.
                    subscriber2.smsForward = feature.smsForward;
                    if (subscriber2.subscriberName != null && !StringUtil.isBlank(subscriber2.subscriberName)) {
                        if (feature.archiveEmail.length() == 0 || StringUtil.isBlank(subscriber2.subscriberName)) {
                            if (!isUserInitiatedAutoForward()) {
                                subscriber2.subscriberName = feature.archiveEmail;
                                subscriber2.errorCode = 0;
                            } else {
                                sendAutoForwardPreferences(subscriber2.subscriberName, subscriber2.errorCode, subscriber2.subscriberId, subscriber2.errorMessage, subscriber2.smsForward);
                            }
                        } else if (subscriber2.subscriberName.compareTo(feature.archiveEmail) != 0) {
                            setAutoForwardConflict(true);
                            sendAutoForwardPreferences("", 0, subscriber2.subscriberId, subscriber2.errorMessage, subscriber2.smsForward);
                        } else if (subscriber2.errorCode != feature.archiveMode) {
                            subscriber2.errorCode = feature.archiveMode;
                        } else {
                            setAutoForwardPrompted(false);
                        }
                    } else {
                        subscriber2.subscriberName = feature.archiveEmail;
                        subscriber2.errorCode = feature.archiveMode;
                    }
                    // A flag other than 99 sets autoRenew, 1 meaning on, and ends the in-progress
                    // state. The error branch shows the retrial error and also ends that state.
                    if (feature.responseCode == "" && feature.errorCode == "") {
                        int retrialFlag = feature.getFlag();
                        if (retrialFlag != 99) {
                            subscriber2.autoRenew = retrialFlag == 1;
                            DebugLog.logInfo(6, "Retrial Status: " + subscriber2.autoRenew);
                            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context2).edit();
                            e.putBoolean("preference_title_retrial_enabled", subscriber2.autoRenew);
                            e.commit();
                            setRetrialSendInProgress(false);
                        }
                    } else {
                        VnoteHelper.showMessage(context2, R.string.dialog_message_retrial_enable_disable_error);
                        setRetrialSendInProgress(false);
                    }
                    // Sender name and language overwrite local values only when the server sent them
                    // non-empty.
                    if (!TextUtils.isEmpty(feature.fromName)) {
                        subscriber2.subscriberId = feature.fromName;
                        setFromNameEncrypted(subscriber2.subscriberId);
                    }
                    if (!TextUtils.isEmpty(feature.language)) {
                        subscriber2.errorMessage = feature.language;
                        setTranscriptionLanguage(getEntryLabel(subscriber2.errorMessage));
                    }
                    DebugLog.logInfo(6, "archive email: " + subscriber2.subscriberName);
                    DebugLog.logInfo(6, "archive mode: " + subscriber2.errorCode);
                    DebugLog.logInfo(6, "subscriber name: " + subscriber2.subscriberId);
                    DebugLog.logInfo(6, "subscriber Lang: " + subscriber2.errorMessage);
                    DebugLog.logInfo(6, "SmsForward: " + subscriber2.smsForward);
                    CM_App.checkVttLanguage();
                    break;
                }
                break;
            case 141:
                DebugLog.logInfo(6, "VN_EVENT_VTT_SUBSCRIBERSUPPORTEDLANGUAGE: " + param2);
                if (obj != null) {
                    // Event 141 replaces the supported-language entries that getEntryLabel and
                    // getPlanName search, then recomputes the lifecycle state.
                    getCachedSubscription().clearSubscriptionItems();
                    Iterator iterator2 = ((Vector) obj).iterator();
                    while (iterator2.hasNext()) {
                        PlanEntry item = (PlanEntry) iterator2.next();
                        SubscriptionManager2.getSubscriptionItems().add(item);
                    }
                    updateVttLifecycleState(SubscriptionManager2.getSubscriberInfo());
                    break;
                }
                break;
            case 118:
                DebugLog.logInfo(6, "VN_EVENT_TIME_CHANGED");
                try {
                    // Event 118 refreshes the stored 12/24-hour state.
                    int curTimeState = getTimeFormatPreference();
                    if (curTimeState != this.lastTimeState) {
                        this.lastTimeState = curTimeState;
                    }
                } catch (Exception e2) {
                    break;
                }
                break;
            default:
                break;
            case 139:
                // Events 138 and 139 drive MoveManager's batch.
                dispatcher.onTaskComplete(what, param1, param2, obj);
                break;
            case 138:
                dispatcher.onTaskComplete(what, param1, param2, obj);
                break;
            case 100:
                // Event 100, new vnote, where param1 is the folder. Inbox vnotes are prepended to
                // the cache, bit 512 sets provisioning state 3, and unheard ones (bit 2 clear) are
                // notified. Sent-folder (2) vnotes are only cached.
                if (param1 == 3 && obj != null) {
                    DebugLog.logInfo(6, "NEW VNOTE: " + param2);
                    MessageEntry newEntry = (MessageEntry) obj;
                    updateVnoteCache(newEntry, 3, 100);
                    if ((newEntry.getStatusFlags() & 512) > 0) {
                        this.folderId = 3;
                    }
                    if ((newEntry.getStatusFlags() & 2) == 0) {
                        VoicemailNotifier.getInstance().handleNewVoicemail(newEntry);
                        break;
                    }
                } else if (param1 != 1 || obj == null) {
                    if (param1 == 2 && obj != null) {
                        updateVnoteCache((MessageEntry) obj, 2, 100);
                        break;
                    }
                } else {
                    DebugLog.logInfo(6, "Outbox VNOTE: " + param2);
                    ((MessageEntry) obj).getSenderEmail().contains("activate@vvm.example");
                    break;
                }
                break;
            case 102:
                // Event 102 for folder 7 reschedules the batch delete from the oldest message.
                if (7 == param1) {
                    DebugLog.logInfo(6, "BLOCKED_VNOTEADDED checking batch delete timer");
                    getInstance().scheduleAlarmBatch();
                    break;
                }
                break;
            case 113:
                DebugLog.logInfo(6, "VN_EVENT_MM1PROV_STATUS " + param1);
                // Event 113: status 0 means provisioned (state 1) and may open the personalize
                // dialog; any other status gives state 2. Either way the provisioning alert flag
                // is set.
                if (param1 == 0) {
                    this.folderId = 1;
                    if (this.currentActivity != null && (this.currentActivity instanceof SM_InboxDialogActivity)) {
                        DebugLog.logDebug(6, "Trying to personalize");
                        ((SM_InboxDialogActivity) this.currentActivity).showPersonalizeDialog();
                    }
                } else {
                    this.folderId = 2;
                }
                SharedPreferences.Editor e2 = PreferenceManager.getDefaultSharedPreferences(app).edit();
                e2.putBoolean("preference_vnotes_show_prov_alert", true);
                e2.commit();
                break;
            case 101:
                DebugLog.logInfo(6, "VNOTEREMOVED : Param1 = " + param1 + " Param2 = " + param2);
                // Event 101: param1 is the folder and param2 the vnote id. The vnote is removed
                // from its folder cache, and inbox removals lower the unread counts of its lines.
                VnoteCache vnoteCache = getVnoteCache((int) param1);
                vnoteCache.removeId((int) param2);
                if (param1 == 3) {
                    decrementUnreadCountForMessage((int) param2, true);
                    onNoop();
                }
                // The first outbox removal meeting these conditions sets config 12865 to 1, so
                // this happens only once.
                if (param1 == 1 && !VnoteHelper.isActivationMsgPending(getAppContext()) && Switches.retryLimit == 1 && ConfigManager.getInstance().getInt(12865, 0, 0) == 0) {
                    ConfigManager.getInstance().putInt(12865, 0, 1, true);
                    break;
                }
                break;
            case 111:
                DebugLog.logInfo(6, "CHANGED VNOTE: Param1 = " + param1);
                DebugLog.logInfo(6, "CHANGED VNOTE: Param2 = " + param2);
                int param22 = (int) param2;
                int param12 = (int) param1;
                MessageEntry vnoteInfo = (MessageEntry) obj;
                // Event 111: a missing entry is reloaded from the provider. A read vnote loses its
                // notification before the cache is updated.
                if (vnoteInfo == null) {
                    vnoteInfo = VnoteHelper.loadVnoteRecord(app, param12, param22);
                }
                if (vnoteInfo == null) {
                    DebugLog.logError(6, "VN_EVENT_VNOTECHANGED : VnoteInfo is null");
                    break;
                } else {
                    if ((vnoteInfo.getStatusFlags() & 2) > 0) {
                        DebugLog.logDebug(6, "VN_EVENT_VNOTECHANGED: Removing notification for read vnote");
                        VoicemailNotifier.getInstance().removeNotification(param22);
                    }
                    updateVnoteCache(vnoteInfo, param12, 111);
                    break;
                }
            case 107:
                DebugLog.logInfo(6, "FATALSENDERR " + param1 + " " + param2);
                // Event 107 shows the mapped error text, or the unrecognized-error text with the
                // code.
                String msg = getErrorMessage((int) param1);
                if (msg == null) {
                    msg = String.format(app.getString(R.string.dialog_message_vnote_error_unrecognized_error), Long.valueOf(param1));
                }
                VnoteHelper.showNotice(app, msg);
                break;
            case 105:
                DebugLog.logDebug(6, "LONGSENDDELAY " + param1 + " " + param2);
                String msg2 = String.format(app.getString(R.string.dialog_message_vnote_error_pending_24_warning), Long.valueOf(param1));
                VnoteHelper.showNotice(app, msg2);
                break;
            case 104:
                // Event 104 builds a pending-messages warning, for example "3 messages" for three
                // queued, but only logs it.
                String msg3 = getErrorMessage((int) param1);
                if (StringUtil.isBlank(msg3)) {
                    new String();
                    int numPending = VnoteHelper.countVnotesInDir(app, 1);
                    if (numPending > 0) {
                        String numPendingMsg = numPending == 1 ? String.format("%d message", Integer.valueOf(numPending)) : String.format("%d messages", Integer.valueOf(numPending));
                        msg3 = String.format(app.getString(R.string.dialog_message_vnote_error_pending_warning), numPendingMsg);
                    }
                }
                DebugLog.logDebug(6, "SHORTSENDDELAY errorText:" + msg3);
                break;
            case 106:
                // param1 11 logs "L"; any other value logs "S".
                DebugLog.logInfo(6, "FOLDERSFULL %s %d", param1 == 11 ? "L" : "S", Long.valueOf(param2));
                notifyStorageStatus(true);
                break;
            case 108:
                DebugLog.logInfo(6, "FATALRECVERR " + param1 + " " + param2);
                break;
            case 109:
                DebugLog.logInfo(6, "FATALACKERR " + param1 + " " + param2);
                break;
            case 112:
                DebugLog.logInfo(6, "MWI: " + param1);
                // Event 112, message waiting: 0 cancels notification -2, and any other value posts
                // it with the count as userdata. The MWI preference follows either way.
                if (param1 == 0) {
                    DebugLog.logDebug(59, "Canceling NOTIFICATION_ID_MWI notification");
                    VoicemailNotifier.cancelNotification(-2);
                    SharedPreferences.Editor e3 = PreferenceManager.getDefaultSharedPreferences(app).edit();
                    e3.putBoolean("preference_vnotes_mwi", false);
                    e3.commit();
                    break;
                } else {
                    DebugLog.logDebug(59, "Adding NOTIFICATION_ID_MWI notification");
                    postNotification(-2, android.R.drawable.stat_notify_voicemail, app.getString(R.string.notification_title_mwi), app.getString(R.string.notification_message_mwi), param1);
                    SharedPreferences.Editor e4 = PreferenceManager.getDefaultSharedPreferences(app).edit();
                    e4.putBoolean("preference_vnotes_mwi", true);
                    e4.commit();
                    break;
                }
            case 120:
                // Event 120, summary updated: bit 4096 stops after the cache update. Otherwise bit
                // 512 sets state 3. In mode 2, an unheard vnote not yet notified is marked
                // notified and notified now; an already notified one refreshes the latest
                // notification.
                if (obj != null) {
                    DebugLog.logInfo(6, "SUMMARYUPDATED: " + param2);
                    MessageEntry vnoteInfo2 = (MessageEntry) obj;
                    updateVnoteCache(vnoteInfo2, (int) param1, 120);
                    if ((vnoteInfo2.getStatusFlags() & 4096) > 0) {
                        break;
                    } else {
                        if ((vnoteInfo2.getStatusFlags() & 512) > 0) {
                            this.folderId = 3;
                        }
                        if (getVttNotificationMode(app) == 2 && (vnoteInfo2.getStatusFlags() & 2) == 0 && !hasFlag(vnoteInfo2)) {
                            VoicemailNotifier.getInstance().cancelTimeout((int) param2);
                            updateNotificationStatus(vnoteInfo2, app);
                            VoicemailNotifier.getInstance().handleNewVoicemail(vnoteInfo2);
                        } else if (hasFlag(vnoteInfo2)) {
                            VoicemailNotifier.getInstance().showLatestNotification();
                        }
                    }
                }
                break;
            case 124:
                // Event 124: a shared line was added; addresses are saved, its list refreshed and
                // the unread counts recounted.
                DebugLog.logInfo(6, "VN_EVENT_SHARED_LINE_ADDED " + param1 + " " + obj);
                String addedLineProfile = (String) obj;
                refreshSenderNames();
                VnoteHelper.refreshVnoteAt((int) param1);
                processPendingVnotes();
                VnoteHelper.showNotice(app, "Line added: " + addedLineProfile);
                break;
            case 125:
                DebugLog.logInfo(6, "VN_EVENT_SHARED_LINE_REMOVED " + param1 + " " + obj);
                String removedLineProfile = (String) obj;
                // Event 125 saves both the addresses and the names of the remaining lines.
                refreshLineNames();
                VnoteHelper.showNotice(app, "Line removed: " + removedLineProfile);
                break;
            case 126:
                DebugLog.logInfo(6, "VN_EVENT_VNOTE_SERVICE_INITIALIZED");
                // Event 126: the service is initialized, so the upgrade follow-up runs.
                this.isSetupDone = true;
                doPostUpgradeProcessing();
                break;
        }
        // Listeners get every event that reaches this point, in registration order. The first that
        // returns true stops the loop and makes this method return true.
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            if (listeners.get(i) != null && listeners.get(i).onServiceEvent(what, param1, param2, obj)) {
                return true;
            }
        }
        return false;
    }

    public int getAltBillingOpenUrlType() {
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("preference_vtt_alt_billing_open_url_type", -1);
    }

    /**
     * Runs the message on an AsyncTask background thread; MessageTask describes its layout.
     */
    public void dispatchMessageAsync(Message message) {
        new MessageTask().execute(message);
    }

    /**
     * Removes only the first status listener identical to x.
     */
    public void removeListener(StatusListener x) {
        if (x != null && this.contentListeners != null) {
            int size = this.contentListeners.size();
            int i = 0;
            while (true) {
                if (i >= size) {
                    break;
                } else if (this.contentListeners.get(i) == x) {
                    this.contentListeners.remove(i);
                    break;
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Starts an upgrade check marked as power-up, and restores the batch timer while the delete
     * option is 0. On boot it re-arms the SMF alarms that were scheduled, when the boot trigger is
     * enabled.
     */
    public void onPowerUp(boolean isBoot) {
        UpgradeManager.getInstance().checkForUpgrade(getInstance()::onUpgradeStatus, true, isBoot, false);
        if (batchDeletePending == 0) {
            DebugLog.logDebug(6, "handleBatchDeleteOnPowerUp");
            restoreBatchTimer();
        }
        if (isBoot && needsBootTrigger() && FeatureFlags.bootTriggerEnabled) {
            handleTrigger("BOOT_COMPLETE", false);
        }
    }

    private String statusText = "";

    private boolean refreshPending = false;

    /** The list cache has no timed refresh: it reloads on each change, so the interval is 0. */
    public int getCacheInterval() {
        return 0;
    }

    /** Marks whether the folder counts still wait for a refresh. */
    public void setRefreshFlag(boolean pending) {
        refreshPending = pending;
    }

    private boolean upgradePending = false;

    private boolean restorePending = false;

    private boolean started;

    private Handler workerHandler;

    private Handler timerHandler;

    /**
     * Runs one list action off the main thread: arg1 selects it, arg2 is the folder, and obj is an
     * ArrayList of arguments. 1 marks read, 2 updates statuses with urls, 3 toggles perma-save,
     * and every action ends with UI callback 143.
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

                case 3:
                    ArrayList requestedIds = (ArrayList) data.get(0);
                    // For action 3, index 3 is an int passed to both calls below, and index 2 a
                    // string used only for analytics.
                    int unsentRecords = VnoteHelper.setPermaSaveWithId(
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
     * Finishes construction on a background thread: listener vectors, default preference values,
     * clearing the MWI flag, cached preference reads and the contacts observer. Before it runs,
     * the listener add methods do nothing.
     */
    private class InitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            CM_App.getInstance().registerSystemReceivers();

            contentListeners = new Vector<>();
            countListeners = new Vector<>();
            errorListeners = new Vector<>();
            dismissListeners = new Vector<>();
            feedbackEmail = "voicemail-feedback@support.example";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            // readAgain false applies the defaults only once. The notification XML is applied with
            // readAgain true, which re-reads it on every start but still keeps values the user
            // already set.
            PreferenceManager.setDefaultValues(app, R.xml.vnote_preferences, false);
            if (Switches.secondaryFlag || Switches.enabledFlag) {
                PreferenceManager.setDefaultValues(app, R.xml.vnotes_preferences_notification_settings, true);
            } else {
                PreferenceManager.setDefaultValues(app, R.xml.vnotes_preferences_notification_settings_vvm, true);
                // The VVM notification variant lowers mode 2 to 1.
                if (getVttNotificationMode(app) == 2) {
                    setVttNotificationMode(app, 1);
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            // MWI starts cleared on every start until event 112 reports again.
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
     * Returns 1 for light or 2 for dark. On first run it uses the device theme where supported
     * (API 29+), else light, and stores the follow-device flag with it.
     */
    public int resolveTheme() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        int theme = prefs.getInt("preference_theme", -1);
        SharedPreferences.Editor editor = prefs.edit();

        if (theme < 0) {
            int newTheme;
            if (supportsSystemDarkTheme()) {
                newTheme = getDeviceThemeMode();
            } else {
                newTheme = 1;
            }
            editor.putInt("preference_theme", newTheme);
            editor.putBoolean("correct_preference_theme_set", true);
            editor.putBoolean("preference_use_device_theme", supportsSystemDarkTheme());
            editor.commit();
            return newTheme;
        }

        boolean deviceOSThemePrefSet = prefs.contains("preference_use_device_theme");
        // theme set to an incorrect value so re-set pref for 'theme'
        if (!prefs.getBoolean("correct_preference_theme_set", false) && !deviceOSThemePrefSet) {
            int correctedTheme;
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
                    theme == 0 ? "true" : "false");

            editor.putInt("preference_theme", correctedTheme);
            editor.putBoolean("preference_use_device_theme", (theme == 0));
            theme = correctedTheme;
        }
        editor.putBoolean("correct_preference_theme_set", true);
        editor.commit();

        return theme;
    }

    /**
     * Watches the contacts vCard URI and its descendants with the observer created by the
     * constructor.
     */
    public void registerContactsObserver() {
        if (contactsObserver != null) {
            app.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_VCARD_URI, true, contactsObserver);
        }
    }

    /**
     * Inserts a vnote row in folder scope with flags ORed into its status, then one attachment row
     * per part. Each part's file is copied from the SD card into internal storage under a built
     * name, except welcome and getting-started keys. Inbox inserts are reloaded at the end.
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
            // Segment 1 of the inserted row's URI path is taken as the new vnote id; parseInt
            // throws if it is not numeric.
            int vid = Integer.parseInt((String) ret.getPathSegments().get(1));
            int count = parts.size();
            for (int i = 0; i < count; i++) {
                VnoteHelper.VNoteAttachment repart = parts.elementAt(i);
                String fileName;
                if (AutoExportDialog.isInboxOnSdcard()) {
                    fileName = VnoteHelper.buildRecordFileName(vnote, repart.fileType);
                } else {
                    fileName = VnoteHelper.buildVnoteId(repart.fileType, nodes.elementAt(i).intValue());
                }
                if (!StringUtil.isBlank(fileName)) {
                    // welcome and getting started keys are left as is, they are the key for the database
                    if (!VnoteHelper.isWelcomeMessageKey(new String[]{repart.fileName})
                            && !VnoteHelper.isGettingStartedMessageKey(new String[]{repart.fileName})) {
                        // copy vnote from sd card to internal storage
                        copyFromSdcard(repart.fileName, fileName);
                        // change the fileName to the internal storage + name
                        repart.fileName = fileName;
                    }

                    ContentValues fileInfo = VnoteHelper.attachmentValues(repart, vid);
                    // A failed attachment insert deletes that file and the vnote and sets result
                    // 11. A blank file name sets 11 but continues with the next part.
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
                    DebugLog.logError(6, "VNOTES PROVIDER - Insert Vnote Failed! FileName is empty");
                    operationResult.value = 11;
                }
            }

            if (scope == 3 && vid != -1) {
                VnoteHelper.reloadVnote(resolver, vid);
            }
            return;
        }
        DebugLog.logError(6, "VNOTES PROVIDER - Insert Inbox Vnote Failed! ");
        operationResult.value = 11;
    }

    /**
     * Updates the singleton's in-memory flag, persists it and sends it when asked; a null context
     * does nothing.
     */
    public void setDataConsent(boolean dataConsent, Context context, boolean sendToServer) {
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

    /**
     * The constructor forces this off when the installer path is unsupported; isAutoUpdateAllowed
     * defaults to true.
     */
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

    /**
     * showActivationToastIfNeeded and processSubscriptionStatus parse this as a number when it is
     * not empty.
     */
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

    /**
     * FOLDERSFULL (true) and AUTODELETED (false): whether the server folders are full, kept for
     * the full-folders message of the lists.
     */
    private void notifyStorageStatus(boolean full) {
        DebugLog.logDebug(6, "notifyStorageStatus: folders full " + full);
        setPreferenceBoolean("preference_folders_full", full);
    }

    /**
     * Alarms do not survive a reboot: SMF alarms that were set before it must be set again.
     */
    private boolean needsBootTrigger() {
        return SM_FrequencyReceiver.isScheduled(app);
    }

    /**
     * Runs the SMF APIs that are due and sets their alarms again; reset first cancels the alarms
     * that are still set.
     */
    private void handleTrigger(String trigger, boolean reset) {
        DebugLog.logDebug(6, "SMF: trigger " + trigger);
        if (reset) {
            SM_FrequencyReceiver.cancel(app);
        }
        SM_FrequencyReceiver.initializeFrequencyReceiver(app);
    }

    /**
     * The ad opt-out MRC switch from the server config changed: the display-ad state is applied
     * again, with ads off only while opt-out is offered and chosen.
     */
    public static void refreshAdSettings(Context context, boolean fromConfig) {
        boolean optedOut = !CM_App.isAdOptOutMrcDisabled() && CM_App.isAdOptOutEnabled();
        DebugLog.logDebug(6, "refreshAdSettings: fromConfig " + fromConfig + " optedOut " + optedOut);
        getInstance().onAdOptOutChanged(optedOut);
    }

    /**
     * The MM1 customer id of the account (SubscriberPrefs.getCustomerId); reset also sets the
     * subscriber status back to unknown, as after an MDN change.
     */
    public static void setAccountStatus(String customerId, boolean reset) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_subscriber_id", customerId).commit();
        if (reset) {
            SubscriberPrefs.setSubscriberStatus(app, com.dallenia.common.dish.SubscriberInfo.SubscriberStatus.SUBSCRIBER_STATUS_UNKNOWN);
        }
    }

    /** The DOP subscriber id of this device (SubscriberPrefs.getDopSubscriberId). */
    public static void setDopStatus(String subscriberId) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_dop_subscriber_id", subscriberId).commit();
    }

    /** True while one of the app's screens is open. */
    public static boolean isAppLaunched(Context context) {
        return getInstance().getCurrentActivity() != null;
    }

    /**
     * The device params (MDN or NAI) changed: with the app open the telecom identifiers are asked
     * for now, and always again at the next alarm.
     */
    public void updateLaunchState(boolean launched, Context context, boolean paramsChanged) {
        if (paramsChanged) {
            ApiFrequencyTracker.getInstance(context, "GET_TELECOM_IDENTIFIERS_API").setLastExercisedTime(0L);
        }
        if (launched) {
            SM_FrequencyReceiver.triggerAction(context, "com.lanrerex.app.vnotes.intent.action.GET_TELECOM_IDENTIFIERS_API");
        }
    }

    /**
     * The OMTP app serves this SIM instead of MM1, so MM1 provisioning reports no errors and
     * sends no activate vnote.
     */
    public static boolean isProvisioningDisabled() {
        return CM_App.shouldLaunchOmtpComboApp(getAppContext());
    }

    /** The vnote already had its notification: VoicemailNotifier sets status bit 0x40000 then. */
    public static boolean wasNotified(MessageEntry vnote) {
        return (vnote.getStatusFlags() & 0x40000L) != 0;
    }

    /**
     * A regular ido vnote waits for its ido from the transcription server, which sends one only
     * while the transcription subscription is active.
     */
    public boolean isIdoEnabled(int vnoteId, boolean regularIdo) {
        return regularIdo && SubscriptionManager2.isSubscriptionActive();
    }

    /** Provisioning succeeded: the SMF alarms are set where none is set yet. */
    public static void onProvisioned() {
        DebugLog.logDebug(6, "onProvisioned");
        SM_FrequencyReceiver.register(getAppContext());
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
     * Fills record from the first joined row and adds one attachment per row. Result 4 means the
     * query failed or found nothing. Intro messages are excluded, and only undeleted vnotes match.
     */
    public void queryVnote(int vnoteId, VnoteHelper.VnoteRecord record, Vector<VnoteHelper.VNoteAttachment> parts, IntHolder operationResult) {
        ContentResolver resolver = app.getContentResolver();
        String query = VnotesDbUtils.getExcludeIntroClause();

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

    /**
     * Also refreshes the task description of the new screen. Passing null clears the current
     * screen, which makes later events fall back to notifications.
     */
    public void setCurrentActivity( Activity activity, int type ) {
        DebugLog.logDebug(6, "setCurrentActivity: setting current activity '%s' type %d", activity, type);
        this.currentActivity = activity;
        this.activityType = type;

        updateTaskDescription();
    }

    /**
     * Sets the switches that depend on the carrier brand.
     */
    /**
     * The carrier brand is configuration setting 17; "sprint" when it is not set.
     */
    public static String getCarrierBrand() {
        return ConfigManager.getInstance().getStringOr(17, 0, "sprint");
    }

    /**
     * Every brand turns enabledFlag on and alternateFlag off. Three known brands also set
     * carrierType; other brands keep the previous type. The lower-casing makes the brand match
     * case-insensitive.
     */
    public void configureCarrier() {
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
     * Description of the first plan with status 0 (the Spanish description in a Spanish locale);
     * "" when there is none.
     */
    public String getDefaultNumber() {
        Vector<SubscriptionManager2.SubscriptionPlan> plans = SubscriptionManager2.getPlans();
        for (int i = 0; i < plans.size(); i++) {
            SubscriptionManager2.SubscriptionPlan plan = plans.get(i);
            if (plan.planStatus == 0) {
                if (isSpanishLocale()) {
                    return plan.spanishDescription;
                }
                return plan.description;
            }
        }

        return "";
    }

    /**
     * Sets the recents entry's label and brand color. From API 28 the resource-icon form adds the
     * launcher icon; earlier versions pass no icon.
     */
    public void updateTaskDescription() {

        Activity activity = getCurrentActivity();

        if ( activity != null ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                NoOpHelper.noOp();
                activity.setTaskDescription(TaskDescriptionFactory.createTaskDescription(getAppContext().getString(R.string.app_name), R.mipmap.dish_neutral_ic_launcher_round, BrandTheme.getPrimaryColor(getAppContext())));
            }
            else {
                activity.setTaskDescription(new ActivityManager.TaskDescription(getAppContext().getString(R.string.app_name), null, BrandTheme.getPrimaryColor(getAppContext())));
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
        // A main thread id of 0 means unknown and is treated as being on the main thread.
        if ( CM_App.mainThreadId != 0L && Thread.currentThread().getId() != CM_App.mainThreadId ) {
            // non-UI
            Handler handler = this.uiHandler;
            // Off the main thread with no uiHandler, the status is dropped.
            if (handler != null) {
                Message message = handler.obtainMessage();
                message.arg1 = status;
                this.uiHandler.sendMessage(message);
                return;
            }
        } else if (this.dismissListeners != null) {
            // UI
            for (int i = 0; i < this.dismissListeners.size(); ++i) {
                if (this.dismissListeners.get(i) != null) {
                    this.dismissListeners.get(i).onDismissed(status);
                }
            }
        }
    }

    /**
     * Adds a progress listener once, compared by identity; ignored before InitTask has created the
     * vector.
     */
    public void addProgressListener(DialogDismissListener listener) {
        if (listener != null && dismissListeners != null) {
            int size = dismissListeners.size();
            for (int i = 0; i < size; i++) {
                if (dismissListeners.get(i) == listener) {
                    return;
                }
            }

            dismissListeners.add(listener);
        }
    }

    /**
     * Removes only the first completion listener identical to listener.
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
        this.statusListener = listener;
    }

    /**
     * Computes the purge time as endTime plus the interval, stores it in config 14343 for
     * restoreBatchTimer, and arms the alarm. For example, the oldest message at 1000000000000 ms
     * with interval "86400" gives 1000086400000. Skipped when the option is not 0 or endTime is 0.
     */
    public void saveBatchTimer(long endTime) {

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

        settingsStore.putString(14343,0,val);

        DebugLog.logInfo(6,"Save batch timer val = "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(endTime))+"==>"+val);

        // set the timer now
        scheduleBatchDeleteAlarm( endTime );
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
     * just to be cancelled. Returns the scheduled flag as it was, then clears it.
     */
    public boolean cancelScheduledBackup() {
        VvmLog.debug("cancelScheduledBackupTask: canceling backup alarm");
        AlarmManager alarm = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
        Intent pendingIntent = createBackupIntent();
        pendingIntent.setPackage(app.getPackageName());
        PendingIntent sender = PendingIntent.getBroadcast(getAppContext(), 100, pendingIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        if (sender != null && alarm != null)
            alarm.cancel(sender);
        else
            VvmLog.debug("cancelScheduledBackupTask: backup alarm not found");
        boolean backupCancelled = backupScheduled;
        backupScheduled = false;
        return backupCancelled;
    }

    /**
     * Moves vnotes between folders, one at a time.
     */
    class MoveManager {
        /**
         * Details of the move in progress, filled by startMove and read when event 139 delivers
         * the file nodes.
         */
        int sourceDir;
        int vnoteId;
        int targetDir;
        VnoteHelper.VnoteRecord header;
        Vector<VnoteHelper.VNoteAttachment> vnoteParts;
        private HashMap<Integer, Integer> pendingMoves;
        private int totalMoves;
        /**
         * 1 while a single move runs. A second startMove in that time reports result 27 instead of
         * starting.
         */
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
            // A duplicate in the target folder aborts the move. A duplicate without an out
            // timestamp is deleted from the source as a duplicate welcome message; any other
            // reports result 1.
            int dup = VnoteHelper.countMatchingVnotes(getAppContext(), header, toDir);
            if (dup != 0) {
                if (header.outTimestamp == 0L) {
                    boolean result = VnoteHelper.deleteMovedVnote(getAppContext(), vnote, fromDir, toDir);
                    DebugLog.logError(61,"VNOTES PROVIDER - Deleting duplicate welcome message "
                            + header.id + " from dirid " + fromDir + (result?" succeeded":" failed"));
                    abortMove(fromDir, toDir, operationResult);
                } else {
                    DebugLog.logError(6,"VNOTES PROVIDER - Duplicated Vnote: id " + vnote + " in dirid " + fromDir + " is a dup of id" + dup + " in dirid " + toDir);
                    operationResult.value = 1;
                    abortMove(fromDir, toDir, operationResult);
                }

            } else if ( operationResult.value != 0) {
                abortMove(fromDir, toDir, operationResult);

                DebugLog.logError(58, "Error moving vnote " + vnote + " from " + currentSourceDir + " to " + currentTargetDir);

            } else {

                // On success the move waits for the service to answer REQVNOTEFILENAME with node
                // ids, which arrive as event 139.
                Data input = new Data.Builder()
                        .putString("Action", "com.lanrerex.app.vnotes.REQVNOTEFILENAME")
                        .putInt("Data1", vnoteParts.size())
                        .build();

                WorkMessageHandler.getInstance().enqueueWork(input);
            }

        }

        /**
         * @return true if we have any pending move operations still taking place
         */
        public boolean hasPendingMoves() { return this.pendingMoves != null && pendingMoves.size() > 0; }

        /**
         * Event 138, a move result, advances the batch: the first pending entry counts as done,
         * progress is posted and the next move starts. The last one plays a tone, posts full
         * progress and resets the state. Each move removes and starts the first entry of the same
         * HashMap iteration order.
         */
        public boolean onTaskComplete(int eventType, long responseCode, long url, Object data) {
            IntHolder operationResult = new IntHolder();

            switch (eventType) {
                case 138:
                    if (this.pendingMoves != null)
                    {
                        if (this.pendingMoves.size() > 0) {
                            Integer completeVid = this.pendingMoves.entrySet().stream().findFirst().get().getKey();
                            DebugLog.logDebug(58, "Completed move of vnote " + completeVid + " from " + currentSourceDir + " to " + currentTargetDir);
                            pendingMoves.remove(completeVid);
                        }

                        if (this.pendingMoves.size() > 0) {
                            postStatus(this.totalMoves - this.pendingMoves.size(), this.totalMoves);
                            Map.Entry<Integer, Integer> entry = this.pendingMoves.entrySet().stream().findFirst().get();

                            Integer vnoteId = entry.getKey();
                            currentSourceDir = entry.getValue();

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
                    break;

                case 139:
                    Vector<Integer> nodes = (Vector<Integer>)data;

                    // insert the vnote in its new directory
                    insertVnotes(targetDir, this.header, vnoteParts, nodes, 3145728, operationResult);

                    if (operationResult.value != 0) {
                        DebugLog.logError(58, "Error moving vnote " + vnoteId + " from " + currentSourceDir + " to " + currentTargetDir);
                    }
                    else {
                        VnoteHelper.deleteMovedVnote(VnoteManager.getAppContext(), vnoteId, sourceDir, targetDir);
                    }

                    // Force list refresh when move complete
                    VnoteManager.getVnoteCache(targetDir).updateIndex(null);

                    busy = 0;
                    // The result goes out as UI callback 138, the event number this method
                    // advances the batch on.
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
            // Resets busy so the first move starts even if an earlier move never finished.
            this.busy = 0;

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
                // An empty map resets the state at once, without posting progress.
                this.pendingMoves = null;
                this.totalMoves = -1;
                currentSourceDir = -1;
                currentTargetDir = -1;
            }
        }
    }
}
