/*
 * An Application subclass whose onCreate runs init. init registers an activity lifecycle tracker,
 * stores the application in static state, logs SIM, device and app details, and initializes
 * analytics and storage. It also starts a single, asynchronous install referrer query that is
 * persisted once it succeeds. Static accessors expose the app context, the current resumed
 * activity, a backup session and a config to other code. The tracker keeps a weak reference to the
 * last resumed activity. On each resume it notifies an optional listener and reapplies the stored
 * task description color. getCurrentActivity and isResumed depend on init having created the
 * tracker.
 */
package com.dallenia.common.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.StorageUtils;
import com.dallenia.common.utils.VvmOverrideProperties;

import java.lang.ref.WeakReference;

import app.analytics.FirebaseEvents;
import app.log2.VvmLog;
import app.recipients.NoOpHelper;
import app.recipients.TaskDescriptionFactory;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import backup.BackupRequest;
import config.AppConfig;

public class AppApplication extends Application {
    /**
     * Set by init and read by getApplication and getAppContext; it stays null until init runs.
     */
    private static Application application;
    private static Context appContext;
    /**
     * Created and registered with the application in init; it stays null before that.
     */
    static private ActivityTracker lifecycleTracker;
    /**
     * Set to true before a referrer connection is opened and cleared when setup finishes or the
     * service disconnects, so that overlapping calls never open a second connection.
     */
    private static boolean installReferrerPending;
    /**
     * Last color passed to updateTaskDescription; 0 means none has been set yet, and
     * applyTaskDescription then does nothing.
     */
    private static int primaryColor;
    /**
     * Optional callback that the tracker invokes on every activity resume; it is null until
     * setResumeListener is called.
     */
    private static ActivityResumedListener resumeListener;
    private static BackupRequest session;
    private static AppConfig config;

    public static Application getApplication() {
        return application;
    }

    public static Context getAppContext() {
        // Falls back to the context passed to setAppContext while init has not yet stored the
        // application, and before that to the application as soon as its base context is attached.
        if (application != null) {
            return application.getApplicationContext();
        }
        return appContext != null ? appContext : com.lanrerex.integration.app.EnableMultiDexApplication.appContext;
    }

    /**
     * Queries the referrer at most once at a time and stops for good after a referrer has been
     * stored: a stored value returns at once, and a pending query returns at once. If no value is
     * stored, a later call queries again.
     */
    private static void checkInstallReferrer() {
        String installReferrer = PreferenceStore.getInstallReferrer();
        if (!TextUtils.isEmpty(installReferrer)) {
            VvmLog.debug("checkInstallReferrer: install_referrer '%s' already logged", installReferrer);
        } else if (installReferrerPending) {
            VvmLog.debug("checkInstallReferrer: checkInstallReferrerPending true");
        } else {
            installReferrerPending = true;
            VvmLog.debug("checkInstallReferrer: Starting connection to InstallReferrerClient");
            // Built from getApplication(), so the application must already be stored; init stores
            // it before calling this method.
            final InstallReferrerClient client = InstallReferrerClient.newBuilder(getApplication()).build();
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                ReferrerDetails details = client.getInstallReferrer();
                                VvmLog.debug("onInstallReferrerSetupFinished: InstallReferrerClient connected");
                                String referrer = details.getInstallReferrer();
                                long referrerClickTimestamp = details.getReferrerClickTimestampSeconds();
                                long installBeginTimestamp = details.getInstallBeginTimestampSeconds();
                                boolean googlePlayInstant = details.getGooglePlayInstantParam();
                                long referrerClickServerTimestamp = details.getReferrerClickTimestampServerSeconds();
                                long installBeginServerTimestamp = details.getInstallBeginTimestampServerSeconds();
                                String installVersion = details.getInstallVersion();
                                VvmLog.debug("onInstallReferrerSetupFinished:\ninstall_version %s\ninstall_referrer '%s'\nreferrer_click_timestamp_seconds %d\ninstall_begin_timestamp_seconds %d\ngoogle_play_instant %b\nreferrer_click_timestamp_server_seconds %d\ninstall_begin_timestamp_server_seconds %d", new Object[]{installVersion, referrer, Long.valueOf(referrerClickTimestamp), Long.valueOf(installBeginTimestamp), Boolean.valueOf(googlePlayInstant), Long.valueOf(referrerClickServerTimestamp), Long.valueOf(installBeginServerTimestamp)});
                                // The referrer is logged and persisted only when both the install
                                // version and the referrer are non-empty. If either is empty,
                                // nothing is stored and the next checkInstallReferrer call queries
                                // again.
                                if (!(TextUtils.isEmpty(installVersion) || TextUtils.isEmpty(referrer))) {
                                    FirebaseEvents.logInstallReferrer(installVersion, referrer);
                                    PreferenceStore.setInstallReferrer(referrer);
                                    break;
                                }
                            } catch (Exception exception) {
                                VvmLog.error("onInstallReferrerSetupFinished: Exception %s", exception.getMessage());
                                exception.printStackTrace();
                                break;
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            VvmLog.debug("onInstallReferrerSetupFinished: InstallReferrerResponse SERVICE_UNAVAILABLE");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            VvmLog.debug("onInstallReferrerSetupFinished: InstallReferrerResponse FEATURE_NOT_SUPPORTED");
                            break;
                        default:
                            VvmLog.error("onInstallReferrerSetupFinished: InstallReferrerResponse unhandle responseCode %d", responseCode);
                            break;
                    }
                    // Reached after every response code, so the connection is closed whether or
                    // not the query succeeded.
                    if (client != null) {
                        client.endConnection();
                    }
                    // Cleared only after the connection ends, which lets a later call start a new
                    // query when nothing was stored.
                    installReferrerPending = false;
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    VvmLog.debug("onInstallReferrerServiceDisconnected");
                    // A service disconnect also releases the guard; the connection is not ended
                    // here.
                    installReferrerPending = false;
                }
            });
        }
    }

    /**
     * Order matters here. The tracker is registered first so that it sees the first activity
     * resume. The application is stored before checkInstallReferrer, which builds its client from
     * it. Analytics is initialized before the referrer check, whose callback logs an analytics
     * event.
     */
    public static void init(Application application) {
        lifecycleTracker = new ActivityTracker(application);
        AppApplication.application = application;
        PhoneNumberNormalizer.logSimInfo();
        AppInfoUtils.logDeviceInfo();
        AppInfoUtils.logAppSignatures();
        AppInfoUtils.logGooglePlayServicesVersion();
        AppInfoUtils.fetchInstallationId();
        FirebaseEvents.initAnalytics();
        checkInstallReferrer();
        FirebaseEvents.setCampaignTester(VvmOverrideProperties.getCampaignTester());
        FirebaseEvents.updateSubscriptionStatusProperty();
        StorageUtils.initialize();
        AppInfoUtils.logDisplayMetrics();
    }

    /**
     * setPackage limits delivery to receivers in this app's own package.
     */
    public static void sendCheckUpgradeAction() {
        VvmLog.debug("sendCheckUpgradeAction: sending com.dallenia.common.app.CHECK_IN_APP_UPGRADE");
        Intent intent = new Intent("com.dallenia.common.app.CHECK_IN_APP_UPGRADE");
        intent.setPackage(getAppContext().getApplicationContext().getPackageName());
        getAppContext().sendBroadcast(intent);
    }

    /**
     * Stored only as the fallback that getAppContext returns while init has not yet stored the
     * application.
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Runs on every activity resume, so a color set once is reapplied to whichever activity is now
     * in front; a stored value of 0 is treated as unset and is never applied.
     */
    public static void applyTaskDescription() {
        if (primaryColor != 0) {
            updateTaskDescription(primaryColor);
        }
    }

    /**
     * The color is stored before the activity check, so it is kept even when no activity is
     * current and applyTaskDescription applies it on the next resume. On Android P and later the
     * description is built by TaskDescriptionFactory with the icon resource id; earlier versions
     * use the constructor with a null icon.
     */
    public static void updateTaskDescription(int color) {
        primaryColor = color;
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            String appLabel = AppInfoUtils.getAppLabel();
            int appIconResId = AppInfoUtils.getAppIconResId();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                NoOpHelper.noOp();
                currentActivity.setTaskDescription(TaskDescriptionFactory.createTaskDescription(appLabel, appIconResId, primaryColor));
                return;
            }
            currentActivity.setTaskDescription(new ActivityManager.TaskDescription(appLabel, null, primaryColor));
        }
    }

    /**
     * Returns null before init, before any resume, or once the weakly held activity has been
     * garbage collected.
     */
    public static Activity getCurrentActivity() {
        return lifecycleTracker != null ? lifecycleTracker.getCurrentActivity() : null;
    }

    public static void setResumeListener(ActivityResumedListener activityResumedListener) {
        resumeListener = activityResumedListener;
    }

    public static void setSession(BackupRequest backupRequest) {
        session = backupRequest;
    }

    public static BackupRequest getSession() {
        return session;
    }

    public static void setConfig(AppConfig appConfig) {
        config = appConfig;
    }

    /**
     * Dereferences the tracker directly, so init must have run before this is called.
     */
    public static Boolean isResumed() {
        return Boolean.valueOf(lifecycleTracker.isResumed());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs init before any activity is created, so the tracker is in place for the first
        // resume.
        init(this);
    }

    /**
     * Implemented by callers of setResumeListener; the tracker calls it on every activity resume,
     * before the task description is reapplied.
     */
    public interface ActivityResumedListener {
        void onActivityResumed(Activity activity);
    }

    // Tracks the foreground activity and whether the app is currently resumed.
    static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * True from any activity resume until the next pause of any activity.
         */
        private boolean resumed;
        /**
         * Held weakly, so tracking never keeps a finished activity from being garbage collected.
         */
        private WeakReference<Activity> currentActivity;

        public ActivityTracker(Application application) {
            // Registering in the constructor means creating the tracker is enough to start
            // receiving callbacks.
            application.registerActivityLifecycleCallbacks(this);
        }

        public Activity getCurrentActivity() {
            return currentActivity != null ? currentActivity.get() : null;
        }

        public boolean isResumed() {
            return resumed;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // A pause of any activity clears the flag, even though the reference to that activity
            // is kept.
            resumed = false;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumed = true;
            // The reference is updated before applyTaskDescription runs, because
            // applyTaskDescription reaches getCurrentActivity through updateTaskDescription and
            // must see the newly resumed activity.
            currentActivity = new WeakReference<>(activity);
            if (resumeListener != null) {
                resumeListener.onActivityResumed(activity);
            }
            applyTaskDescription();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
    }
}
