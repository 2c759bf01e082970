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
import app.events.Clock;
import app.http.ConfigCrypto;
import com.lanrerex.app.http.StringUtil;
import com.lanrerex.app.lifecycle.LifecycleHost;
import app.logging.DebugLog;
import app.media.AudioRouteManager;
import app.net.StatusListener;
import app.net.UpgradeManager;
import app.net.UpgradeManager2;
import app.permission.ProviderUris;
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

public class VnoteManager extends BaseManager implements ServiceEventListener, ProviderUris, BaseColumns,
        StatusListener, UpgradeManager.CompletionCallback, UpgradeManager.ResultCallback,
        LifecycleHost.LifecycleListener {

    /**
     * Watches contacts so the cached sender data is dropped whenever contacts change.
     */
    class ContactsObserver extends ContentObserver {
        public ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true means changes made through this app's own writes also trigger
            // onChange.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            DebugLog.logDebug(6, "Contacts onChange()");
            VnoteHelper.clearCaches();
            if (VnoteManager.this.contactsSync != null) {
                VnoteManager.this.contactsSync.refreshRecipients();
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Only the UI broadcast is throttled. The caches are cleared and recipients refreshed
            // on every change, but event 171 goes out at most once per 1000 ms of elapsedRealtime.
            // For example, changes at 5000, 5400 and 6100 ms send it at 5000 and 6100 only.
            // elapsedRealtime keeps counting through deep sleep and is not affected by clock
            // changes.
            if (elapsedRealtime > VnoteManager.lastContactsChangeTime + 1000) {
                VnoteManager.lastContactsChangeTime = elapsedRealtime;
                DebugLog.logDebug(6, "Found new change time " + VnoteManager.lastContactsChangeTime);
                DebugLog.logDebug(6, "sending CONTACTS_UPDATED");
                VoicemailService.getInstance().sendUiEventWithData(171, 0, 0, null, true);
            }
        }
    }

    /**
     * Defaults: no limit, 50 items per page, and an empty filter.
     */
    static final class QueryOptions {
        public int limit = Integer.MAX_VALUE;
        public int count = 50;
        public String filter = "";
    }

    static final class BatchDeleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lanrerex.app.vnotes.intent.action.BATCH_DELETE_VNOTE_MESSAGE".equals(intent.getAction())) {
                VnoteManager.sendBatchDeleteAlarm();
            }
        }
    }

    static final class BackgroundUploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lanrerex.app.vnotes.intent.action.BACKGROUND_UPLOAD_TIMER".equals(intent.getAction())
                    && VnoteManager.backgroundUploadHandler != null) {
                // A pending upload message is dropped before a new one is queued, so repeated
                // timer broadcasts give one upload pass rather than a backlog.
                if (VnoteManager.backgroundUploadHandler.hasMessages(4)) {
                    VnoteManager.backgroundUploadHandler.removeMessages(4);
                }
                DebugLog.logInfo(6, "Background Upload timer fired");
                Message message = VnoteManager.backgroundUploadHandler.obtainMessage();
                message.what = 4;
                message.arg1 = 0;
                message.arg2 = 0;
                VnoteManager.backgroundUploadHandler.sendMessage(message);
            }
        }
    }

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
    private static Vector<ServiceEventListener> listeners = null;
    private static String feedbackEmail = null;
    private static StateStore settingsStore;
    private static Handler batchDeleteHandler = null;
    private static Handler batchHandler = null;
    private static Handler backgroundUploadHandler = null;
    /**
     * Both flags come from the same switch, so they are always opposites.
     */
    public static boolean isNotVvmBuild = (Switches.retryLimit != 3);
    public static boolean isVvmBuild = (Switches.retryLimit == 3);
    private static VnoteManager instance = null;
    private static CM_App app = null;
    private static int carrierState = -1;
    private static int lastErrorCode = 0;
    private static long lastContactsChangeTime = 0;
    private static TelephonyManager telephonyManager = null;
    private static boolean batchDeleteAlarmSet = false;
    private static final Object alarmLock = new Object();
    private static Object lock = new Object();
    private static SubscriptionManager2 accountInfo = null;
    private static boolean configFlag = false;
    private static ConcurrentHashMap<Integer, Dialog> activeDialogs = null;
    private static final Map<String, SourceHolder> providerCache = new HashMap<>();
    private static final Map<String, IdGroup> actionCache = new HashMap<>();
    private static final Map<String, SoftReference<Bitmap>> bitmapCache = new HashMap<>();
    private static final VnoteCache[] cachedSenderArray = new VnoteCache[8];
    private static final Map<Integer, VnoteCache> cachedSenderMap = new HashMap();
    private static String cachedPrefA = "";
    private static String cachedPrefB = "";
    private static String cachedPrefC = "";
    private static String simulateMigratedAction = "com.dallenia.intent.action.SIMULATE_MIGRATED";
    private static String cachedLocale = null;
    private RecentRecipients contactsSync;
    private Vector<StatusListener> contentListeners;
    private Vector<UpgradeManager.CompletionCallback> countListeners;
    private Vector<UpgradeManager.ResultCallback> errorListeners;
    private boolean stateFlag;
    private UpgradeManager2 frequencyProvider;
    private boolean contactsEnabled;
    private boolean firstRun;
    private int activityType;
    private int expectedLines;
    private String fromName;
    private Vector<DialogDismissListener> folders;
    private AddressCallback accountInfo2;
    private boolean isSetupDone = false;
    private boolean isSyncing = false;
    private ContactsObserver contactsObserver = null;
    private Activity currentActivity = null;
    private Handler uiHandler = null;
    private boolean backupScheduled = false;
    private boolean adsChecked = false;
    private int batchDeletePending = 0;
    private String batchIntervalSeconds = "";
    private String transcriptionLanguage = "";
    private boolean hasNetworkError = false;
    private boolean hasPendingUpgrade = false;
    private boolean pendingFlag = false;
    MoveManager dispatcher = new MoveManager();
    private Bundle extras = null;
    private Vector<RecipientInfo> filters = null;
    private Thread workerThread = null;
    private boolean isReady = false;
    private int folderId;
    private boolean isDirty;
    private QueryOptions queryOptions;
    private String sendFailAddress;
    private boolean dirty;
    private Handler intHandler;
    private Handler mainHandler;
    private Handler backgroundHandler;
    private int lastTimeState;

    public VnoteManager(CM_App app) {
        DebugLog.logInfo(6, "VnoteApp create start");
        long startTime = Clock.now();
        // The singleton and the static fields below are set first and are overwritten by each new
        // instance. getInstance returns this object even before construction finishes.
        instance = this;
        // app is a static field, so this assignment replaces it for every static helper.
        this.app = app;
        new File(VnoteHelper.getSmvvmDir()).mkdirs();
        VvmAnalytics.initIfNeeded(this.app);
        listeners = new Vector<>();
        settingsStore = ConfigManager.getInstance();
        settingsStore.commit2();
        VvmAnalytics.setCarrierProperty();
        VvmAnalytics.setLaunchModeProperty();
        configureCarrier();
        refreshDisplayAds();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.app);
        // Auto update is turned off whenever installing is not supported.
        if (!UpgradeManager.isInstallSupported()) {
            setAllowAutoUpdate(false);
        }
        // The contacts request flag is reset to false on every construction.
        defaultSharedPreferences.edit().putBoolean("preference_request_contacts", false).commit();
        UpgradeManager.deleteDownloadedApk();
        this.folderId = 3;
        this.isDirty = false;
        this.queryOptions = new QueryOptions();
        AudioRouteManager.getInstance().onIdle();
        activeDialogs = new ConcurrentHashMap<>();
        accountInfo = getCachedSubscription();
        SubscriptionManager2.SubscriberInfo subscriber = SubscriptionManager2.getSubscriberInfo();
        subscriber.subscriberId = getFromName();
        subscriber.pendingCancel = ConfigManager.getInstance().getInt(13927, 0, 0) == 1;
        batchDeleteAlarmSet = false;
        // A stored value that is not numeric makes parseInt throw here. Any value other than 2 is
        // normalised to 0 and written back, so later reads see only 0 or 2.
        this.batchDeletePending = Integer.parseInt(defaultSharedPreferences.getString("preference_inbox_delete_message", Integer.toString(0)));
        if (this.batchDeletePending != 2) {
            this.batchDeletePending = 0;
            defaultSharedPreferences.edit().putString("preference_inbox_delete_message", Integer.toString(this.batchDeletePending)).commit();
        }
        this.sendFailAddress = defaultSharedPreferences.getString("preference_send_fail_addr", "sendfailure@");
        this.transcriptionLanguage = defaultSharedPreferences.getString("preference_transcription_language", "");
        dirty = UpgradeManager.getInstance().isUpgradeAvailable();
        if (isVvmBuild) {
            if (this.isSetupDone) {
                this.filters = VoicemailService.getInstance().getLines();
                refreshSharedLines();
            } else {
                this.filters = new Vector<>();
                String string = defaultSharedPreferences.getString("preference_inbox_filter_line_addr", null);
                if (string != null) {
                    // StringTokenizer skips empty tokens, so "a,,b" inserts two entries, at
                    // indices 0 and 1.
                    StringTokenizer tokenizer = new StringTokenizer(string, ",");
                    int i = 0;
                    while (tokenizer.hasMoreTokens()) {
                        insertLineEntry(i, tokenizer.nextToken(), false);
                        i++;
                    }
                }
            }
        }
        // Handlers made with the no-argument constructor bind to the current thread's Looper. The
        // constructor must therefore run on a thread that has one, or this line throws.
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
        this.intHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 0) {
                    VnoteManager.this.handleUpgradeMessage((UpgradeManager.UpgradeInfo) message.obj, message.arg1);
                }
            }
        };
        // This handler ignores what and passes only arg1 on.
        this.mainHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                VnoteManager.this.onMainMessage(message.arg1);
            }
        };
        // This handler ignores what and passes only arg1 on.
        this.backgroundHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                VnoteManager.this.onBackgroundMessage(message.arg1);
            }
        };
        this.contactsObserver = new ContactsObserver(new Handler());
        this.lastTimeState = getTimeFormatPreference();
        DebugLog.logInfo(6, "VnoteApp created in " + (Clock.now() - startTime) + "ms.");
        new InitTask().execute(new Void[0]);
        this.batchIntervalSeconds = settingsStore.getStringOr(14342, 0, "");
        // From API 34 a receiver registered at runtime needs an export flag for app-defined
        // actions. Flag 4 is Context.RECEIVER_NOT_EXPORTED, so other apps cannot send these
        // actions. The system airplane-mode broadcast is still delivered.
        if (Build.VERSION.SDK_INT >= 34) {
            this.app.registerReceiver(new BatchDeleteReceiver(), new IntentFilter("com.lanrerex.app.vnotes.intent.action.BATCH_DELETE_VNOTE_MESSAGE"), 4);
            this.app.registerReceiver(new BackgroundUploadReceiver(), new IntentFilter("com.lanrerex.app.vnotes.intent.action.BACKGROUND_UPLOAD_TIMER"), 4);
            this.app.registerReceiver(new AirplaneModeReceiver(), new IntentFilter("android.intent.action.AIRPLANE_MODE"), 4);
        } else {
            this.app.registerReceiver(new BatchDeleteReceiver(), new IntentFilter("com.lanrerex.app.vnotes.intent.action.BATCH_DELETE_VNOTE_MESSAGE"));
            this.app.registerReceiver(new BackgroundUploadReceiver(), new IntentFilter("com.lanrerex.app.vnotes.intent.action.BACKGROUND_UPLOAD_TIMER"));
            this.app.registerReceiver(new AirplaneModeReceiver(), new IntentFilter("android.intent.action.AIRPLANE_MODE"));
        }
        // The preference is written only when it is true or absent, which stores the default value
        // explicitly.
        if (!Switches.secondaryFlag && !Switches.enabledFlag && PreferenceManager.getDefaultSharedPreferences(this.app).getBoolean("preference_vvm_show_what_is_voicemail", true)) {
            setPreferenceBoolean("preference_vvm_show_what_is_voicemail", true);
        }
        // An empty saved language falls back to the device's main locale before it is applied.
        if (TextUtils.isEmpty(this.transcriptionLanguage)) {
            this.transcriptionLanguage = getDefaultMainLocale();
        }
        setTranscriptionLanguage(this.transcriptionLanguage);
        buildUserAgent();
    }

    public static boolean isInForeground() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        int importance = appProcessInfo.importance;
        // 100 and 200 are IMPORTANCE_FOREGROUND and IMPORTANCE_VISIBLE, so a process that is
        // visible but not focused still counts as foreground.
        boolean isForeground = (importance == 100 || importance == 200);
        DebugLog.logDebug(6, "IsVoicemailActivityInForeGround: " + isForeground + " appProcessInfo.importance==" + appProcessInfo.importance);
        return isForeground;
    }

    public static void clearFolderCache(int folderId) {
        // -1 clears folders 100 through 104. Ids of 105 or more are only logged and nothing is
        // cleared. Other ids are passed straight to getVnoteCache, and a null cache is ignored.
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

    public static int getSortOrder() {
        // The stored order is a numeric string with "0" as the default. A non-numeric value makes
        // parseInt throw.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("preference_inbox_sort_order", Integer.toString(0)));
    }

    public static void setDismissedUpgradeVersion(Context context, String str) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString("preference_dontshow_upgrade_version", str);
        edit.commit();
    }

    private void resetFilters() {
        if (isVvmBuild && this.filters != null) {
            int size = this.filters.size();
            for (int i = 0; i < size; i++) {
                this.filters.get(i).setCount(0);
            }
        }
    }

    public static void setFromNameEncrypted(String fromName) {
        String encrypted = ConfigCrypto.encrypt(fromName);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        edit.putString("preference_from_name_encrypted", encrypted);
        edit.commit();
    }

    public static void postStatus(int state, int data) {
        VttService.getInstance().invokeUiCallback(144, state, data, null, true);
    }

    /**
     * Returns -1 when the package is not found or the lookup throws.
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

    public static void updateAutoUpdateState() {
        // Stores the current result of shouldShowPvvmUi as the shown flag.
        if (shouldShowPvvmUi()) {
            VnoteHelper.setPvvmUiShown(getAppContext(), true);
        } else {
            VnoteHelper.setPvvmUiShown(getAppContext(), false);
        }
    }

    public static File copyFile(File src, File dst) {
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dst)) {
            FileChannel inChannel = fis.getChannel();
            FileChannel outChannel = fos.getChannel();
            // Returns dst after the copy and null on IOException. Opening dst truncates any
            // existing file, and try-with-resources closes both streams.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            return dst;
        } catch (IOException e) {
            return null;
        }
    }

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

    private void startBatchTimer() {
        // The timer runs only while batchDeletePending is 0; the constructor keeps that field at
        // either 0 or 2.
        if (this.batchDeletePending != 0) {
            return;
        }
        synchronized (alarmLock) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Priority 1 is Thread.MIN_PRIORITY, so the batch delete yields to UI work.
                    Thread.currentThread().setPriority(1);
                    long delay;
                    if (!TextUtils.isEmpty(VnoteManager.this.batchIntervalSeconds)) {
                        // The stored interval is in seconds, and multiplying by 1000L keeps the
                        // result in long. For example, "86400" gives 86,400,000 ms. With no value
                        // the default is 2,592,000,000 ms, which is 30 days.
                        delay = Integer.parseInt(VnoteManager.this.batchIntervalSeconds) * 1000L;
                    } else {
                        delay = 2592000000L;
                    }
                    VoicemailService.getInstance().batchDeleteVnotes(delay, 6);
                    VoicemailService.getInstance().batchDeleteVnotes(delay, 7);
                    // The flag and the saved timestamp under 14343 are cleared before
                    // rescheduling, so the next alarm is worked out fresh and not restored from
                    // the old value.
                    VnoteManager.batchDeleteAlarmSet = false;
                    VnoteManager.settingsStore.putString(14343, 0, "");
                    VnoteManager.this.scheduleAlarmBatch();
                }
            }.start();
        }
    }

    public static void notifyWithFlagTrue(int data) {
        sendVttSubscriptionRequest(null, data, "", true);
    }

    public static Uri copyFromSdcard(String sourceName, String destName) {
        if (TextUtils.isEmpty(sourceName)) {
            return null;
        }
        try {
            String sdcardDir = VnoteHelper.getSdCardSmvvmPath();
            // Any failure, including a null result from copyFile, is caught here and gives null.
            return Uri.fromFile(copyFile(new File(sdcardDir + "/" + sourceName), new File(VnoteHelper.getVnoteStorageDir() + "/" + destName)));
        } catch (Exception e) {
            DebugLog.logError(6, "copyFromSdcard " + sourceName + " to " + destName + " failed with exception: " + e.getMessage());
            return null;
        }
    }

    public static VnoteManager getInstance() {
        return instance;
    }

    private void restoreBatchTimer() {
        // Key 14343 holds an absolute wall-clock time in milliseconds, and blank means no timer is
        // pending. A time at or before now fires at once; a later time is rescheduled for that
        // moment. A non-numeric value makes Long.parseLong throw.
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

    public static void removeInAppUpgradeNotification() {
        DebugLog.logDebug(66, "InAppUpdate: removing in app upgrade notification");
        VoicemailNotifier.cancelNotification(-14);
    }

    public static void setSortOrder(int sortOrder) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        edit.putString("preference_inbox_sort_order", Integer.toString(sortOrder));
        edit.commit();
    }

    public static void notifyWithFlagFalse(int data) {
        sendVttSubscriptionRequest(null, data, "", false);
    }

    public static Uri copyToSdcard(String sourceName, String destName) {
        if (TextUtils.isEmpty(sourceName)) {
            return null;
        }
        // Returns null when the copy failed, so callers get either a file Uri or null.
        File dstFile = copyFile(new File(VnoteHelper.getVnoteStorageDir() + "/" + sourceName), new File(VnoteHelper.getSdCardSmvvmPath() + "/" + destName));
        if (dstFile != null) {
            return Uri.fromFile(dstFile);
        }
        return null;
    }

    public static String getOrCreateInstanceId() {
        String savedId = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("instance_id", "");
        if (TextUtils.isEmpty(savedId)) {
            // A random UUID with its dashes removed gives 32 hex characters. It is committed, so
            // the same id is returned on later launches, and an empty stored value counts as no
            // id.
            savedId = UUID.randomUUID().toString().replaceAll("-", "");
            PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putString("instance_id", savedId).commit();
        }
        return savedId;
    }

    private void handleSmfError(SM_SMFErrorWrapper errorWrapper) {
        logDopErrors(errorWrapper);
        // Error 4200 schedules the frequency receiver only if it is not already scheduled. When it
        // is already scheduled, control falls through to the else branch, and the method's tracker
        // is marked failed if it has a key.
        if (SmfErrorChecks.containsError4200(errorWrapper.getErrorList()) && !SM_FrequencyReceiver.isScheduled(getAppContext())) {
            SM_FrequencyReceiver.schedule(getAppContext());
        } else if (!StringUtil.isBlank(errorWrapper.getSmfMethod().getFrequencyProviderKey())) {
            ApiFrequencyTracker.getInstance(getAppContext(), errorWrapper.getSmfMethod().getFrequencyProviderKey()).setFailed(true);
        }
    }

    public static void clearNotificationThree() {
        VoicemailNotifier.cancelNotification(-3);
    }

    public static void unsubscribeVtt(int data, String planName) {
        sendVttSubscriptionRequest(new Data.Builder().putString("Action", "com.lanrerex.app.vnotes.VTTUNSUBSCRIBEREQUEST").putString("planame", planName).build(), data, "", false);
    }

    /**
     * Builds "store-package/brand " only when a store id exists; without one the package and brand
     * are skipped as well. For example, with S, P and B set this gives "S-P/B
     * CM-Lib/<variant>/<package name>". The result is also cached in cachedLocale.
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

    public static String getSavedSubscriberInfo() {
        return ConfigManager.getInstance().getStringOr(17, 0, "");
    }

    private void setFrequencyState(SM_SMFErrorWrapper.SmfMethod smfMethod) {
        // On success the tracker's failed flag is cleared, which undoes what handleSmfError set.
        if (!StringUtil.isBlank(smfMethod.getFrequencyProviderKey())) {
            ApiFrequencyTracker.getInstance(getAppContext(), smfMethod.getFrequencyProviderKey()).setFailed(false);
        }
    }

    public static void setLastGaiTime(long lastGaiTime) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
        edit.putLong("preference_last_GAI_time", lastGaiTime);
        edit.commit();
    }

    public static void setShowVttConfirmUnsub(int showConfirmUnsubscribe) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
        edit.putInt("preference_show_vtt_confirm_unsub", showConfirmUnsubscribe);
        edit.commit();
    }

    public static boolean isAutoUpdateAllowed() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("preference_allow_auto_update", true);
    }

    private void handleVttSubscriptionError(VttSubscription vttSubscription) {
        // Nothing is saved unless there is a non-empty response code; the other fields are stored
        // as they come, even if empty.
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

    public static void setBooleanFlag(boolean val, boolean isSent) {
        // The value is stored as "1" or "0", and isSent chooses between keys 14388 and 12803.
        String strval = val ? "1" : "0";
        if (isSent) {
            ConfigManager.getInstance().putString(14388, 0, strval, false);
        } else {
            ConfigManager.getInstance().putString(12803, 0, strval, false);
        }
    }

    /**
     * A plan matches on either its label or its description, and the first match's code is
     * returned. Returns "" when nothing matches. A null planName throws.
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

    private void handleIntArray(int[] intArray) {
        // Callback 167 is sent once per id, and only when the adapters report an update.
        if (VnoteHelper.updateListAdapters(intArray)) {
            for (int i : intArray) {
                VttService.getInstance().invokeUiCallback(167, i, 0, null, true);
            }
        }
    }
}
