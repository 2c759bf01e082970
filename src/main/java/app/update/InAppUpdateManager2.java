/*
 * Checks Google Play for an app update and uses a remote-config rule to decide whether to force
 * it, offer it or ignore it. checkForUpdate and notifyIfUpdateAvailable both fetch update info
 * asynchronously and pass it through resolveUpdateType. The first starts a Play update flow on the
 * given inbox activity while it is still alive. The second only shows or removes the upgrade
 * notification. Once a flow starts, stateListener follows the install and, after a flexible
 * download, offers a snackbar whose action completes the update. resumeUpdate picks up a flow
 * already in progress.
 */
package app.update;

import app.permission.PermissionHelper;
import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.albebex.vvm.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.Task;
import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.AppInfoUtils;

import remoteconfig.RemoteConfigManager;

import app.update.rules.UpdateRule;

import app.logging.DebugLog;

import app.ui.NavigationUtils;

public class InAppUpdateManager2 {

	/**
	 * Built once in the constructor and shared by every query, flow, listener and completion call
	 * below.
	 */
	private final AppUpdateManager appUpdateManager;
    //Development mock AppUpdateManager instance
    private boolean useMockUpdater = false;

	/**
	 * Field initializers run before this body, so the flag's initial value decides whether the
	 * real Play manager or the Play Core fake is built; the fake is told right away that an update
	 * is available.
	 */
	public InAppUpdateManager2() {

        if(useMockUpdater) {
            final FakeAppUpdateManager appUpdateManager = new FakeAppUpdateManager(AppApplication.getAppContext());
            this.appUpdateManager = appUpdateManager;
            appUpdateManager.setUpdateAvailable(729094);
        } else {
            final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(AppApplication.getAppContext());
            this.appUpdateManager = appUpdateManager;
        }
    }


    /**
     * Listener that logs installation events and reacts to them
     */
    InstallStateUpdatedListener stateListener = state -> {

        // Handles each status in turn. Download progress is only logged. DOWNLOADED, INSTALLING
        // and INSTALLED clear the upgrade notification, and DOWNLOADED also offers the install
        // snackbar. FAILED, CANCELED and UNKNOWN are only logged.
        if (state.installStatus() == InstallStatus.DOWNLOADING) {
            DebugLog.logDebug(66,"InAppUpdate: Status: Downloading..");
            long bytesDownloaded = state.bytesDownloaded();
            long totalBytesToDownload = state.totalBytesToDownload();

            Log.i("bytesDownloaded",bytesDownloaded+"");
            Log.i("totalBytesToDownload",totalBytesToDownload+"");

        } else if (state.installStatus() == InstallStatus.DOWNLOADED) {

            DebugLog.logDebug(66,"InAppUpdate: Status: Downloaded");
            // Download complete, show Snackbar to complete update
            showUpdateSnackbar();
            // After the download, the snackbar replaces the notification as the way to finish the
            // update.
            VnoteManager.removeInAppUpgradeNotification();

        } else if (state.installStatus() == InstallStatus.INSTALLED) {
            DebugLog.logDebug(66,"InAppUpdate: Status: Installed");
            VnoteManager.removeInAppUpgradeNotification();

        } else if (state.installStatus() == InstallStatus.FAILED) {
            DebugLog.logDebug(66,"InAppUpdate: Status: Failed to install");

        } else if (state.installStatus() == InstallStatus.CANCELED) {
            DebugLog.logDebug(66,"InAppUpdate: Status: Cancelled");

        } else if (state.installStatus() == InstallStatus.INSTALLING) {
            DebugLog.logDebug(66,"InAppUpdate: Status: Installing..");
            VnoteManager.removeInAppUpgradeNotification();

        } else if (state.installStatus() == InstallStatus.UNKNOWN) {
            DebugLog.logDebug(66,"InAppUpdate: Status: Unknown");
        }
    };

	/**
	 * Returns null when the remote rule is missing or the installed version code cannot be read;
	 * each caller treats null as nothing to do.
	 */
	private UpdateType resolveUpdateType(AppUpdateInfo appUpdateInfo) {

        final int availableUpdateVersionCode = appUpdateInfo.availableVersionCode();
        DebugLog.logDebug(66, "InAppUpdate: availableUpdateVersionCode: " + availableUpdateVersionCode);

        UpdateRule updateInfo = RemoteConfigManager.getAppUpdateInfo();

        if(updateInfo == null) {
            DebugLog.logError(66, "InAppUpdate: Failed to get UpdateInfo object");
            return null;
        }

        DebugLog.logDebug(66, "InAppUpdate: UpdateInfo=" + updateInfo);

        int currentVersionCode;
        try {
            currentVersionCode = AppInfoUtils.getVersionCode();
        } catch(Exception e) {
            DebugLog.logError(66, "InAppUpdate: Failed to get current version code: " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        // The resolver returns IMMEDIATE at once if the rule marks all version codes mandatory.
        // Otherwise it looks further only when the rule's appliesToUpdateVersionCode equals the
        // available code. For example, with available 50, a rule for 50, installed 40 and a
        // mandatory maxVersionCode of 45, 40 <= 45 gives IMMEDIATE. With a maxVersionCode of 30
        // and no other mandatory match, a show-once match gives FLEXIBLE, and no match at all
        // gives IGNORE.
        final UpdateType updateType = UpdateTypeResolver.getUpdateType(currentVersionCode, availableUpdateVersionCode, updateInfo);
        DebugLog.logDebug(66, "InAppUpdate: UpdateType: " + updateType);
       return updateType;
    }

    /**
     * Asks Play to install the downloaded flexible update; reached only from the snackbar action.
     */
    private void completeUpdate() {

		appUpdateManager.completeUpdate();
	}

	private void showUpdateSnackbar() {
        DebugLog.logDebug(66, "InAppUpdate: Snackbar starting");

        // The snackbar needs a live activity to anchor to; without one nothing is shown and only
        // the log records it.
        final Activity currentActivity = AppApplication.getCurrentActivity();
        if (currentActivity != null) {
            // Anchored to the activity's drawerLayout view with an indefinite length, so it stays
            // until the user acts on it or it is replaced.
            NavigationUtils.showSnackbarWithAction(currentActivity.findViewById(R.id.drawerLayout),
                    currentActivity.getString(R.string.inapp_update_downloaded), Snackbar.LENGTH_INDEFINITE,
                    currentActivity.getString(R.string.inapp_update_install),
                    view -> InAppUpdateManager2.this.completeUpdate());

            DebugLog.logDebug(66, "InAppUpdate: Snackbar started");
        } else {
            DebugLog.logDebug(66, "InAppUpdate: Snackbar cannot be displayed no current activity");
        }
    }


    /**
     * Called just before each flow starts, so the listener sees the flow's states from the first
     * step.
     */
    private void registerInstallListener() {
        appUpdateManager.registerListener(stateListener);
        DebugLog.logDebug(66,"InAppUpdate: Register listener");
    }

	public void checkForUpdate(CM_VnoteInbox inbox) {

        DebugLog.logDebug(66, "InAppUpdate %s: checkForUpdate", inbox);

		// The answer arrives later on a callback, so everything below runs after this method has
		// returned.
		final Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

		appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {

            DebugLog.logDebug(66, "InAppUpdate %s: OnSuccessListener: %s", inbox, appUpdateInfo);

			// Only UPDATE_AVAILABLE leads anywhere; any other availability clears the upgrade
			// notification.
			if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {

                DebugLog.logDebug(66, "InAppUpdate: Update available availableVersionCode %d", appUpdateInfo.availableVersionCode());

                // A null type means the rule or the version code was unavailable; the notification
                // is then left as it was.
                final UpdateType updateType = resolveUpdateType(appUpdateInfo);
                if (updateType == null) {
                    DebugLog.logError(66, "InAppUpdate: UpdateType is null");
                    return;
                }

                // By the time the callback runs, the inbox may be closing. A flow cannot be
                // started on it then, so the else branch falls back to a notification.
                if ((inbox.isFinishing() || inbox.isDestroyed()) == false) {
                    DebugLog.logDebug(66, "InAppUpdate: UpdateType:%s inboxActivity %s", updateType.toString(), inbox);
                    switch (updateType) {
                        case IMMEDIATE:
                            try {
                                // Play must also allow this flow type for the update; when it does
                                // not, the notification is cleared instead.
                                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                    DebugLog.logDebug(66, "InAppUpdate: IMMEDIATE update allowed");

                                    //check if runtime permission dialog is being shown.
                                    if(!PermissionHelper.isPermissionDialogShowing(inbox)) {
                                        registerInstallListener();
                                        // 120 is the request code of the immediate update flow
                                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, inbox, 120);

                                        DebugLog.logDebug(66, "InAppUpdate: IMMEDIATE update triggered");
                                        // With the fake manager, user acceptance, download and
                                        // completion are simulated in the order a real immediate
                                        // flow goes through them.
                                        if(useMockUpdater) {
                                            FakeAppUpdateManager mockManager = (FakeAppUpdateManager) appUpdateManager;
                                            mockManager.userAcceptsUpdate();
                                            mockManager.downloadStarts();
                                            mockManager.downloadCompletes();
                                            mockManager.completeUpdate();

                                        }
                                    } else {
                                        DebugLog.logDebug(66, "InAppUpdate: IMMEDIATE update not triggered due to permission dialog showing");
                                    }
                                } else {
                                    DebugLog.logDebug(66, "InAppUpdate: IMMEDIATE update not allowed");
                                    VnoteManager.removeInAppUpgradeNotification();
                                }
                            } catch (IntentSender.SendIntentException e) {
                                // Thrown when the flow's intent cannot be sent; it is only logged,
                                // and the listener stays registered.
                                DebugLog.logError(66, "InAppUpdate: IMMEDIATE Exception: " + e);
                                e.printStackTrace();
                            }
                            break;

                        case FLEXIBLE:
                            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                                DebugLog.logDebug(66, "InAppUpdate: FLEXIBLE update allowed");

                                try {
                                    registerInstallListener();
                                    // 121 is the request code of the flexible update flow
                                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, inbox, 121);
                                    DebugLog.logDebug(66, "InAppUpdate: FLEXIBLE update triggered");

                                } catch (IntentSender.SendIntentException e) {
                                    DebugLog.logError(66, "InAppUpdate: FLEXIBLE Exception: " + e.getMessage());
                                    e.printStackTrace();
                                }
                            } else {
                                DebugLog.logDebug(66, "InAppUpdate: FLEXIBLE update not allowed");
                                VnoteManager.removeInAppUpgradeNotification();
                            }
                            break;

                        // IGNORE starts nothing and clears any notification that an earlier check
                        // left.
                        case IGNORE:
                            VnoteManager.removeInAppUpgradeNotification();
                            break;
                    }
                } else {
                    DebugLog.logDebug(66, "InAppUpdate: inboxActivity %s is null showing upgrade notification", inbox);
                    if (updateType != UpdateType.IGNORE) {
                        // The flag is true only for IMMEDIATE and false for FLEXIBLE.
                        VnoteManager.showInAppUpgradeNotification(updateType == UpdateType.IMMEDIATE, AppApplication.getAppContext());
                    } else {
                        VnoteManager.removeInAppUpgradeNotification();
                    }
                }
            } else {
                DebugLog.logDebug(66, "InAppUpdate: Update not available");
                VnoteManager.removeInAppUpgradeNotification();
            }
        }).addOnFailureListener(e -> {
            // A failed query is handled like no update: the notification is cleared.
            DebugLog.logWarn(66, "InAppUpdate %s: addOnFailureListener %s", inbox, e.getMessage());
            VnoteManager.removeInAppUpgradeNotification();
        });
    }

    /**
     * Runs the same query and resolution as checkForUpdate, but it never starts a flow and needs
     * no activity, so it only shows or clears the upgrade notification.
     */
    public void notifyIfUpdateAvailable() {

        DebugLog.logDebug(66, "checkForUpdateNotification");

        final Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {

            DebugLog.logDebug(66, "checkForUpdateNotification: OnSuccessListener: %s", appUpdateInfo);

            if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {

                DebugLog.logDebug(66, "checkForUpdateNotification: Update available, availableVersionCode %d", appUpdateInfo.availableVersionCode());

                final UpdateType updateType = resolveUpdateType(appUpdateInfo);
                if (updateType == null) {
                    DebugLog.logError(66, "checkForUpdateNotification: UpdateType is null");
                    return;
                }

                if (updateType != UpdateType.IGNORE) {

                    DebugLog.logDebug(66, "checkForUpdateNotification: UpdateType is %s showing upgrade notification", updateType);
                    VnoteManager.showInAppUpgradeNotification(updateType == UpdateType.IMMEDIATE, AppApplication.getAppContext());

                } else {
                    DebugLog.logDebug(66, "checkForUpdateNotification: Current activity not null removing upgrade notification");
                    VnoteManager.removeInAppUpgradeNotification();
                }
            } else {
                DebugLog.logDebug(66, "checkForUpdateNotification: Update not available");
                VnoteManager.removeInAppUpgradeNotification();
            }
        }).addOnFailureListener(e -> {
            DebugLog.logWarn(66, "checkForUpdateNotification %s: addOnFailureListener %s", InAppUpdateManager2.this, e.getMessage());
            VnoteManager.removeInAppUpgradeNotification();
        });
    }

	// Resumes an update already in progress: restarts an immediate update flow,
	// or asks the user to complete a downloaded flexible update.
	public void resumeUpdate() {

		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {

            DebugLog.logDebug(66, "InAppUpdate: Update resuming...");

			// Only an update this app already started and left in progress is resumed; any other
			// availability leaves everything as it is.
			if(appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {

                final UpdateType updateType = resolveUpdateType(appUpdateInfo);

				// Written as IMMEDIATE.equals, so a null type from resolveUpdateType does not
				// throw; a null type then falls to the flexible branch.
				if(UpdateType.IMMEDIATE.equals(updateType)) {
                    DebugLog.logDebug(66, "InAppUpdate: IMMEDIATE update resuming... Priority: " + appUpdateInfo.updatePriority() );

                    try {
                        Activity currentActivity = AppApplication.getCurrentActivity();
                        if (currentActivity != null) {
                            // Uses whichever activity is current rather than the inbox, with the
                            // same request code as the first immediate flow.
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, currentActivity, 120);
                            DebugLog.logDebug(66,"InAppUpdate: IMMEDIATE update resume triggered");
                        } else {
                            DebugLog.logDebug(66, "InAppUpdate: IMMEDIATE update not resumed current activity is null");
                        }
                    } catch (IntentSender.SendIntentException e) {
                        DebugLog.logDebug(66, "InAppUpdate: Resume: Exception: " + e.getMessage());
                        e.printStackTrace();
                    }

				} else {
					// A flexible flow is resumed only once its download has finished, by offering
					// the install snackbar again.
					if(appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {

						DebugLog.logDebug(66, "InAppUpdate: FLEXIBLE update resuming... Priority: " + appUpdateInfo.updatePriority());

                        showUpdateSnackbar();
					}
				}
			}
		});
	}


    /**
     * The listener lambda calls this manager's methods and so holds a reference to it; until this
     * runs, the Play manager keeps both reachable.
     */
    public void unregisterInstallListener() {
        appUpdateManager.unregisterListener(stateListener);
        DebugLog.logDebug(66,"InAppUpdate: Unregister listener");
    }

}
