/*
 * Drives Google Play in-app updates around one AppUpdateManager. checkForUpdate fetches the update
 * info, and getUpdateType combines the remote-config UpdateInfo with the installed versionCode
 * through UpdateChecker.evaluate to choose IMMEDIATE or FLEXIBLE. When no live activity is
 * available, the update details are stored and waitForActivity starts the flow on the next resume.
 * Flexible downloads are tracked by installStateListener, which offers a snackbar to finish the
 * install. As a broadcast receiver, the class also refreshes the upgrade notification on request,
 * and resumeUpdate restarts an update that Play reports as in progress.
 */
package com.dallenia.vvm_ui.utils.appupdate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;

import app.log2.VvmLog;
import app.resources.StringIds;
import app.ui.NavigationUtils;
import app.ui.VoicemailNotifier;
import app.update2.UpdateChecker;
import app.update2.UpdateMode;
import app.remoteconfig.RemoteConfigHelper;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.dallenia.common.app.AppApplication;

import testing.MockAppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import update.UpdateInfo;

/**
 * getInstance hands out one shared instance, but the constructor is public, so code that calls it
 * directly gets a separate AppUpdateManager and separate pending state.
 */
public class InAppUpdateManager extends BroadcastReceiver {
    /**
     * Created lazily inside the synchronized getInstance.
     */
    private static InAppUpdateManager instance;
    private final AppUpdateManager appUpdateManager;
    /**
     * Set whenever an update flow has to wait for a foreground activity, in the IMMEDIATE branches
     * and also in the deferred FLEXIBLE branch. The resume listener clears it once the stored flow
     * is started.
     */
    private boolean immediateUpdatePending = false;
    /**
     * Marks a downloaded flexible update whose install snackbar could not be shown yet.
     */
    private boolean flexibleUpdatePending = false;

    private AppUpdateInfo pendingUpdateInfo;
    /**
     * -1 marks "nothing pending", and startPendingUpdate starts a flow only when the info is set
     * and both ints are non-negative.
     */
    private int pendingUpdateType = -1;
    private int pendingRequestCode = -1;

    /**
     * Field initializers run before the constructor body, so this value decides which manager is
     * built. When true, checkForUpdate also pushes the mock through its update states.
     */
    private boolean useFakeUpdateManager = false;

    public static synchronized InAppUpdateManager getInstance() {
        if (instance == null) {
            instance = new InAppUpdateManager();
        }
        return instance;
    }

    public InAppUpdateManager() {
        if (useFakeUpdateManager) {
            // for testing
            final MockAppUpdateManager mockAppUpdateManager = new MockAppUpdateManager(AppApplication.getAppContext());
            appUpdateManager = mockAppUpdateManager;
            mockAppUpdateManager.setAvailableVersionCode(729094);
        } else {
            // Uses the application context, so the manager is not tied to any one activity.
            appUpdateManager = AppUpdateManagerFactory.create(AppApplication.getAppContext());
        }
    }

    /**
     * Returns null when remote config has no update info or the installed package cannot be found.
     * Otherwise it returns whatever UpdateChecker.evaluate decides from the installed versionCode,
     * the versionCode Play offers, and the remote rules.
     */
    private UpdateMode getUpdateType(AppUpdateInfo appUpdateInfo) {
        int availableUpdateVersionCode = appUpdateInfo.availableVersionCode();
        VvmLog.debug("InAppUpdate: availableUpdateVersionCode: %d", availableUpdateVersionCode);

        // Get update type
        UpdateInfo updateInfo = RemoteConfigHelper.getInAppUpdateInfo();
        if (updateInfo == null) {
            VvmLog.debug("InAppUpdate: Failed to get app update info");
            return null;
        }
        VvmLog.debug("InAppUpdate: UpdateInfo=" + updateInfo);

        int currentAppVersion;
        try {
            currentAppVersion = AppApplication.getAppContext().getPackageManager().getPackageInfo(AppApplication.getAppContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            VvmLog.error("InAppUpdate: Failed to get current version code: %s", e.getMessage());
            return null;
        }

        UpdateMode updateType = UpdateChecker.evaluate(currentAppVersion, availableUpdateVersionCode, updateInfo);
        VvmLog.debug("InAppUpdate: UpdateType: %s", updateType.toString());
        return updateType;
    }

    /**
     * Waits for an activity to resume to start the pending update or show the update snackbar.
     */
    private void waitForActivity() {
        // Replaces any existing resume listener. On each resume it starts a stored flow at most
        // once, shows the snackbar for a pending download, and removes itself only when neither
        // flag remains set.
        AppApplication.setResumeListener(activity -> {
            if (immediateUpdatePending) {
                startPendingUpdate(activity);
                immediateUpdatePending = false;
            }
            if (flexibleUpdatePending) {
                showUpdateSnackbar(activity);
            }
            if (!immediateUpdatePending && !flexibleUpdatePending) {
                // release resume listener
                AppApplication.setResumeListener(null);
            }
        });
    }

    private void completeUpdate() {
        // Asks Play to install the flexible update that has already been downloaded.
        appUpdateManager.completeUpdate();
    }

    /**
     * Snackbar which informs user about update status and allows to install the update
     */
    private void showUpdateSnackbar(Activity activity) {
        VvmLog.debug("InAppUpdate: Snackbar starting");

        // Anchors the snackbar to the activity's root content view, and its action button calls
        // completeUpdate.
        NavigationUtils.showSnackbarWithAction(
                activity.findViewById(android.R.id.content),
                activity.getString(StringIds.update_downloaded_message),
                -2,
                activity.getString(StringIds.install_update_action),
                v -> completeUpdate());
    }

    private void onUpdateDownloaded() {
        final Activity activity = AppApplication.getCurrentActivity();
        // A finishing or destroyed activity cannot host the snackbar, so the download is
        // remembered in flexibleUpdatePending instead.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            showUpdateSnackbar(activity);
        } else {
            flexibleUpdatePending = true;
        }
    }

    /**
     * Registered only in the FLEXIBLE branch of checkForUpdate. Only DOWNLOADED and INSTALLED act,
     * and the other states are only logged.
     */
    InstallStateUpdatedListener installStateListener = state -> {
        switch (state.installStatus()) {
            case InstallStatus.UNKNOWN:
                VvmLog.debug("InAppUpdate: InstallStatus: Unknown");
                break;
            case InstallStatus.DOWNLOADING:
                VvmLog.debug("InAppUpdate: InstallStatus: Downloading...");
                VvmLog.debug("InAppUpdate: InstallStatus: bytesDownloaded %d", state.bytesDownloaded());
                VvmLog.debug("InAppUpdate: InstallStatus: totalBytesToDownload %d", state.totalBytesToDownload());
                break;
            case InstallStatus.INSTALLING:
                VvmLog.debug("InAppUpdate: InstallStatus: Installing...");
                break;
            case InstallStatus.INSTALLED:
                VvmLog.debug("InAppUpdate: InstallStatus: Installed");

                // After installation no further state reports are needed, so the listener detaches
                // itself.
                unregisterInstallListener();
                break;
            case InstallStatus.FAILED:
                VvmLog.error("InAppUpdate: InstallStatus: Failed to install: installErrorCode: %d", state.installErrorCode());
                break;
            case InstallStatus.CANCELED:
                VvmLog.debug("InAppUpdate: InstallStatus: Cancelled");
                break;
            case InstallStatus.DOWNLOADED:
                VvmLog.debug("InAppUpdate: InstallStatus: Downloaded");
                onUpdateDownloaded();
                break;
        }
    };

    private void registerInstallListener() {
        appUpdateManager.registerListener(installStateListener);
        VvmLog.debug("InAppUpdate: Register listener");
    }

    /**
     * Start pending update when App is in the foreground
     */
    private void startPendingUpdate(Activity activity) {
        // Stops a resume from starting a flow whose details were never stored, since the -1
        // defaults fail these checks.
        if (pendingUpdateInfo != null && pendingUpdateType >= 0 && pendingRequestCode >= 0) {
            startUpdate(pendingUpdateInfo, pendingUpdateType, activity, pendingRequestCode);
        }
    }

    /**
     * The request code names the flow in the activity's result: 109 is passed for IMMEDIATE and
     * 110 for FLEXIBLE. A SendIntentException is only logged, and nothing is stored to retry.
     */
    private void startUpdate(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int pendingRequestCode) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    appUpdateType,
                    activity,
                    pendingRequestCode);

            VvmLog.debug("InAppUpdate: Update triggered: Update type: %d", appUpdateType);

        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            VvmLog.error("InAppUpdate: startUpdateForResult: Update type: %d: -> Exception: %s", appUpdateType, e.getMessage());
        }
    }

    /**
     * Check for a new update and start IMMEDIATE or FLEXIBLE according to current updateType
     */
    public void checkForUpdate() {
        // getAppUpdateInfo is asynchronous, so this method returns at once and the decision is
        // made later in the success listener.
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> {
                    VvmLog.debug("InAppUpdate: OnSuccessListener: " + appUpdateInfo);

                    // Every other availability state, including an update already in progress, is
                    // left to resumeUpdate.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        VvmLog.debug("InAppUpdate: Update available");
                        UpdateMode updateType = getUpdateType(appUpdateInfo);
                        if (updateType == null) {
                            VvmLog.debug("InAppUpdate: Failed to get update type");
                            return;
                        }
                        VvmLog.debug("InAppUpdate: UpdateType: %s", updateType.toString());

                        switch (updateType) {
                            case IMMEDIATE: {
                                // Play may refuse a given update type. In that case nothing is
                                // started or stored, and the next check decides again.
                                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                    VvmLog.debug("InAppUpdate: IMMEDIATE update allowed");
                                    final Activity activity = AppApplication.getCurrentActivity();
                                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                        startUpdate(
                                                appUpdateInfo,
                                                AppUpdateType.IMMEDIATE,
                                                activity,
                                                109);

                                        if (useFakeUpdateManager) {
                                            ((MockAppUpdateManager)appUpdateManager).setUpdateAvailable();
                                            ((MockAppUpdateManager)appUpdateManager).setUpdateDownloaded();
                                            ((MockAppUpdateManager)appUpdateManager).setInstallStarted();
                                            ((MockAppUpdateManager)appUpdateManager).completeUpdate();
                                        }
                                    } else {
                                        // pending: start update when app is in the foreground
                                        // don't start the update if App is not in the foreground
                                        immediateUpdatePending = true;
                                        // The info, type and request code are stored together so
                                        // startPendingUpdate can replay exactly this flow on the
                                        // next resume.
                                        pendingUpdateInfo = appUpdateInfo;
                                        pendingUpdateType = AppUpdateType.IMMEDIATE;
                                        pendingRequestCode = 109;

                                        waitForActivity();
                                    }
                                } else {
                                    VvmLog.debug("InAppUpdate: IMMEDIATE update not allowed");
                                }
                                break;
                            }
                            case FLEXIBLE: {
                                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                                    VvmLog.debug("InAppUpdate: FLEXIBLE update allowed");
                                    // The listener is attached before the flow starts, so it sees
                                    // the DOWNLOADED state that leads to the install snackbar.
                                    registerInstallListener();

                                    final Activity activity = AppApplication.getCurrentActivity();
                                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                        startUpdate(
                                                appUpdateInfo,
                                                AppUpdateType.FLEXIBLE,
                                                activity,
                                                110);
                                    } else {
                                        // The same flag as the IMMEDIATE case is used here. The
                                        // stored type FLEXIBLE is what makes the replayed flow a
                                        // flexible one.
                                        immediateUpdatePending = true;
                                        pendingUpdateInfo = appUpdateInfo;
                                        pendingUpdateType = AppUpdateType.FLEXIBLE;
                                        pendingRequestCode = 110;

                                        waitForActivity();
                                    }
                                } else {
                                    VvmLog.debug("InAppUpdate: FLEXIBLE update not allowed");
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } else {
                        VvmLog.debug("InAppUpdate: Update not available");
                    }
                })
                .addOnFailureListener(
                        e -> VvmLog.warn("InAppUpdate: addOnFailureListener: %s", e.getMessage())
                );
    }

    /**
     * Check for a new update and show alert if available
     */
    public void checkForUpdateNotification() {
        // Updates only the upgrade notification and never starts an update flow.
        VvmLog.debug("checkForUpdateNotification");

        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> {
                    VvmLog.debug("checkForUpdateNotification: OnSuccessListener: %s", appUpdateInfo);

                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        VvmLog.debug("checkForUpdateNotification: Update available, availableVersionCode %d", appUpdateInfo.availableVersionCode());
                        UpdateMode updateType = getUpdateType(appUpdateInfo);
                        if (updateType == null) {
                            VvmLog.error("checkForUpdateNotification: UpdateType is null");
                            return;
                        }

                        switch (updateType) {
                            // IGNORE removes the alert, and every other mode, including FLEXIBLE
                            // and IMMEDIATE, shows it.
                            case IGNORE:
                                VvmLog.debug("checkForUpdateNotification: Current activity not null removing upgrade notification");
                                VoicemailNotifier.cancelUpgradeAlert();
                                break;
                            default:
                                VvmLog.debug("checkForUpdateNotification: UpdateType is %s showing upgrade notification", updateType);
                                VoicemailNotifier.showUpgradeAlert();
                                break;
                        }
                    } else {
                        VvmLog.debug("checkForUpdateNotification: Update not available");
                        // With no update available, an alert left from an earlier check is
                        // removed.
                        VoicemailNotifier.cancelUpgradeAlert();
                    }
                })
                .addOnFailureListener(
                        e -> {
                            VvmLog.warn("checkForUpdateNotification %s: addOnFailureListener %s", InAppUpdateManager.this, e.getMessage());
                            // A failed lookup also clears the alert, so a stale notification does
                            // not outlive a check that could not run.
                            VoicemailNotifier.cancelUpgradeAlert();
                        }
                );
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        VvmLog.debug("sendCheckUpgradeAction: received " + action);

        // Other actions are logged and ignored.
        if ("com.dallenia.common.app.CHECK_IN_APP_UPGRADE".equals(action)) {
            checkForUpdateNotification();
        }
    }

    /**
     * Resumes an update that is already in progress.
     */
    public void resumeUpdate() {
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> {
                    VvmLog.debug("InAppUpdate: Update resuming...");

                    // Only an update that this app itself started, and that Play reports as still
                    // in progress, is resumed.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        UpdateMode updateType = getUpdateType(appUpdateInfo);

                        // Written as IMMEDIATE.equals(updateType), so a null from getUpdateType
                        // makes this test false and control falls through to the
                        // downloaded-flexible check.
                        if (UpdateMode.IMMEDIATE.equals(updateType)) {
                            VvmLog.debug("InAppUpdate: IMMEDIATE update resuming... Priority: %d", appUpdateInfo.updatePriority());

                            final Activity activity = AppApplication.getCurrentActivity();
                            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                startUpdate(
                                        appUpdateInfo,
                                        AppUpdateType.IMMEDIATE,
                                        activity,
                                        109);
                            } else {
                                // pending: start update when app is in the foreground
                                // don't start the update if App is not in the foreground
                                immediateUpdatePending = true;
                                pendingUpdateInfo = appUpdateInfo;
                                pendingUpdateType = AppUpdateType.IMMEDIATE;
                                pendingRequestCode = 109;

                                waitForActivity();
                            }
                        } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                            VvmLog.debug("InAppUpdate: FLEXIBLE update resuming... Priority: %d", appUpdateInfo.updatePriority());

                            onUpdateDownloaded();
                        }
                    }
                })
                .addOnFailureListener(e -> VvmLog.debug("InAppUpdate: Failed to get update info: %s", e.getMessage()));
    }

    public void unregisterInstallListener() {
        // Public so code outside the install callback can also detach the listener.
        appUpdateManager.unregisterListener(installStateListener);
        VvmLog.debug("InAppUpdate: Unregister listener");
    }
}
