/*
 * Runs the app's first screen and decides, on each start or return, which of five panels to show:
 * a permission request, a wait for remote config, a wait for provisioning, a PIN change, or an
 * error. When nothing is left to do, it moves on to the inbox or to password setup instead.
 * onCreate and the remote-config fetch callback make the first choice from the admin check,
 * mailbox status, permissions, remote config and SIM support, and continueProvisioning then does
 * one-time setup and checks the account and subscriber state. While provisioning is pending, a
 * broadcast receiver waits for a status intent under a two-minute timeout; both are kept in fields
 * and released in onDestroy or before being replaced. Permission results, returns from settings
 * and subscriber-sync callbacks all lead back into continueProvisioning or showInitError, and the
 * exit buttons and canceled dialogs end the whole process.
 */
package com.dallenia.vvm_ui.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PermissionInfo;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.StorageUtils;
import com.dallenia.common.utils.ViewUtils;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;
import com.dallenia.omtp.receiver.SIMStateReceiver;
import com.dallenia.omtp.workers.SMOmtpWorker;
import com.dallenia.vvm_ui.R;
import com.dallenia.vvm_ui.utils.appupdate.InAppUpdateManager;

import app.resources.ColorRes;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.analytics.FirebaseEvents;
import app.log2.VvmLog;
import app.notify.VttSubscriptionManager;
import app.permissions.PermissionUtils;
import app.remoteconfig.RemoteConfigHelper;
import app.ui.NavigationUtils;
import app.ui.ThemeManager;

import java.util.HashMap;
import java.util.HashSet;

import account.AccountDetails;
import androidx.appcompat.app.AlertDialog;
import provisioning.ProvisioningStatus;
import app.alu.MailboxStatus;

/**
 * The layout holds five panels that replace each other: each method that switches panels turns one
 * on and the other four off, so a new panel must be hidden in all of them.
 */
public class WelcomeActivity extends AppStartActivity {

    /**
     * Maps a permission name to the reason shown when it is refused. Several permissions share one
     * reason string: SEND_SMS and RECEIVE_SMS both map to the SMS reason, and three phone
     * permissions share the phone reason.
     */
    private static HashMap<String, String> permissionMessages = new HashMap<>();

    static {
        // Filled once when the class loads, reading strings from the application context, so the
        // texts keep the language active at that moment for the life of the process. Permissions
        // left out of this map never appear in the refusal text.
        permissionMessages.put(Manifest.permission.POST_NOTIFICATIONS, AppApplication.getAppContext().getString(StringIds.notificationsPermissionReason));
        permissionMessages.put(Manifest.permission.SEND_SMS, AppApplication.getAppContext().getString(StringIds.smsPermissionReason));
        permissionMessages.put(Manifest.permission.RECEIVE_SMS, AppApplication.getAppContext().getString(StringIds.smsPermissionReason));
        permissionMessages.put(Manifest.permission.CALL_PHONE, AppApplication.getAppContext().getString(StringIds.phonePermissionReason));
        permissionMessages.put(Manifest.permission.READ_PHONE_STATE, AppApplication.getAppContext().getString(StringIds.phonePermissionReason));
        permissionMessages.put(Manifest.permission.READ_PHONE_NUMBERS, AppApplication.getAppContext().getString(StringIds.phonePermissionReason));
        permissionMessages.put(Manifest.permission.READ_CONTACTS, AppApplication.getAppContext().getString(StringIds.contactsPermissionReason));
    }

    /**
     * Builds the bullet text for the refusal dialogs from the permissions PermissionUtils still
     * wants. Reasons go into a HashSet first so a shared reason prints once. For example, missing
     * SEND_SMS, RECEIVE_SMS and READ_CONTACTS give two lines, the SMS reason and the contacts
     * reason, in no fixed order. With nothing missing, or only unmapped permissions, the result is
     * an empty string.
     */
    private String getMissingPermissionsText() {
        HashSet<String> missingPermissions = new HashSet<>();
        for (PermissionInfo pInfo : PermissionUtils.getPermissionsToRequest()) {
            String msg = permissionMessages.get(pInfo.name);
            // Skips permissions with no entry in the map, whose lookup returns null.
            if (!TextUtils.isEmpty(msg)) {
                missingPermissions.add(msg);
            }
        }

        StringBuilder missingPermissionsText = new StringBuilder();
        for (String msg : missingPermissions) {
            // Each reason gets a leading "- " and a trailing newline, so the dialogs can place the
            // whole block between their prefix and suffix strings.
            missingPermissionsText.append("- " + msg + "\n");
        }

        return missingPermissionsText.toString();
    }

    /**
     * Set and registered by showProvisioningWaitView; onDestroy and the next
     * showProvisioningWaitView call unregister it when it is set.
     */
    private BroadcastReceiver statusReceiver = null;
    /**
     * Guards the one-time setup in continueProvisioning, so repeated calls from resume, a
     * permission grant or the config callback do not run that setup again for this activity
     * instance.
     */
    private boolean appInitialized = false;
    /**
     * Handler and task for the two-minute provisioning timeout, kept as fields so the receiver,
     * onDestroy and a later showProvisioningWaitView can cancel the pending task.
     */
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    /**
     * Can be null, as each use checks. When present, it checks for an update in onCreate and
     * resumes the update on each resume.
     */
    private InAppUpdateManager appUpdateManager;
    /**
     * Set while onCreate or a permission grant has just shown the screen's state, so the resume
     * that follows does not ask for it again.
     */
    private boolean stateShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Storage is set up before any check, so it is ready even on the path that leaves at once.
        StorageUtils.initialize();

        // Non-admin users are sent to a snackbar screen with the message and icon, and this task
        // is removed. The return skips setContentView, so none of the view lookups below may run
        // on this path.
        if (!AppInfoUtils.isAdminUser()) {
            FirebaseEvents.logLaunchedByNonAdmin();
            VvmLog.error("Launched as non admin user");
            SnackbarExitActivity.start(this, getString(StringIds.nonAdminUserMessage), R.drawable.ic_non_admin);
            finishAndRemoveTask();
            return;
        }

        setContentView(LayoutIds.activityWelcome);
        // The update check starts right after the layout is set and before any branch, so it runs
        // on the error paths too.
        appUpdateManager = InAppUpdateManager.getInstance();
        if (appUpdateManager != null) {
            appUpdateManager.checkForUpdate();
        }
        AccountDetails currentAccount = SMOmtpWorker.getCurrentAccount();
        VvmLog.debug("WelcomeActivity onCreate account = " + currentAccount);
        // Decision order: a stored account with an unsupported mailbox status comes first; then
        // missing permissions or absent supported-SIM info from remote config; then an unsupported
        // SIM; only then does provisioning continue.
        if (currentAccount != null && currentAccount.hasUnsupportedMailboxStatus()) {
            showInitError("UnsupportedMailboxStatus:" + MailboxStatus.toStatusString(currentAccount.getProvisioningStatus()));
            VvmLog.error("Unsupported mailbox status %s", currentAccount.getProvisioningStatus().name());
        } else if (!PermissionUtils.hasNoPermissionsToRequest() || RemoteConfigHelper.getDishSupportedSimInfo() == null) {
            // Entered when permissions are missing or the SIM info is absent. If the info exists,
            // the permissions must be what is missing, so ask for them. If it is absent, wait for
            // the config even when permissions are also missing, because the fetch callback checks
            // permissions afterwards.
            if (RemoteConfigHelper.getDishSupportedSimInfo() != null) {
                showAskPermissionsView();
            } else {
                showRemoteConfigWaitView();
            }
        } else if (!PhoneNumberNormalizer.isDishSupported()) {
            SIMStateReceiver.register();
            showInitError("UnsupportedCarrier");
            VvmLog.error("Unsupported SIM %s %s", PhoneNumberNormalizer.getSimMccMnc(), PhoneNumberNormalizer.getGroupIdLevel1());
        } else {
            continueProvisioning();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // statusReceiver can be null if the BroadcastReceiver was never registered
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
        // Cancels the pending timeout so it cannot call showInitError after the activity is gone.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this activity directly and consumes the key instead of passing it on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        VvmLog.debug("WelcomeActivity onPause");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a full grant, stateShown suppresses the continueProvisioning call in the onResume
        // that follows the permission prompt, so the state is checked once.
        if (PermissionUtils.allPermissionsGranted(this, requestCode, permissions, grantResults)) {
            stateShown = true;
            continueProvisioning();
        } else {
            String missingPermissionsText = getMissingPermissionsText();
            FirebaseEvents.logSimpleEvent("OMTPWelcomeAskPgView");
            // While the system still allows a rationale, the dialog offers the app settings screen
            // or exit; otherwise the dialog asks again through the system prompt.
            if (PermissionUtils.needsPermissionRationale(this)) {
                showExitSystemPermissionsDialog(missingPermissionsText);
            } else {
                showRerequestPermissionsDialog(missingPermissionsText);
            }
        }
    }

    @Override
    protected void onResume() {
        VvmLog.debug("WelcomeActivity onResume");
        super.onResume();
        if (appUpdateManager != null) {
            appUpdateManager.resumeUpdate();
        }
        // Skipped right after onCreate or a permission grant, which have just shown the state. On a
        // later return, for example from settings, the state is checked again.
        if (PermissionUtils.hasNoPermissionsToRequest() && !stateShown) {
            continueProvisioning();
        }
        // Cleared after every resume, so only the resume directly after onCreate or a grant is
        // skipped.
        stateShown = false;
    }

    /**
     * Receives the result of the subscriber sync that finishWithAccount and continueProvisioning
     * start. UI work is posted with runOnUiThread so it runs on the main thread whichever thread
     * calls back. The activity may already be finishing, because finishWithAccount starts the sync
     * after launching the next screen.
     */
    private VttSubscriptionManager.SyncCallback freeTrialInfoCallback = new VttSubscriptionManager.SyncCallback() {
        @Override
        public void onFailure(final String error) {
            VvmLog.error("WelcomeActivity: SyncFreeTrialInfoCallback onFailure error: %s isSubscriberStatusInactive: %b", error, PreferenceStore.getSubscriberInfo().isSubscriberStatusInactive());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If this screen is already gone and the subscriber is inactive, the welcome
                    // screen is started again with launchWelcomeClearTop so the state can be shown
                    // there. If the screen is still up, only an inactive subscriber changes
                    // anything: it gets the error panel.
                    if ((isDestroyed() || isFinishing()) && PreferenceStore.getSubscriberInfo().isSubscriberStatusInactive()) {
                        VvmLog.error("WelcomeActivity: SyncFreeTrialInfoCallback onFailure SubscriberStatus %s launching inbox: ", PreferenceStore.getSubscriberInfo().getSubscriberStatus());
                        NavigationUtils.launchWelcomeClearTop(WelcomeActivity.this);
                    } else {
                        VvmLog.error("WelcomeActivity: SyncFreeTrialInfoCallback onFailure not launching welcome initErrorUI: " + error);
                        // Passing null shows the error panel but skips the analytics event and the
                        // log line in showInitError.
                        if(PreferenceStore.getSubscriberInfo().isSubscriberStatusInactive())
                            showInitError(null);
                    }
                }
            });
        }

        @Override
        public void onSuccess() {
            // Only the combined SIM-and-subscriber flag decides here; billing eligibility is only
            // logged.
            boolean isSIMAndSubscriberActive = PreferenceStore.getSubscriberInfo().isSIMAndSubscriberActive();
            VvmLog.debug("WelcomeActivity: SyncFreeTrialInfoCallback succeeded. SIMAndSubscriberActive %b isBillingAvailable %b", isSIMAndSubscriberActive, VttSubscriptionManager.isBillingEligible());
            if (!isSIMAndSubscriberActive) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showInitError("VVM_DOP_ERROR:SIMSubscriberNotActive");
                    }
                });
            }
        }
    };

    /**
     * Sends the user on: to password setup when the account needs a PIN change, else to the inbox
     * with the stack cleared; a null account goes to the inbox. The subscriber sync starts after
     * the launch, so its callback can reach a finishing activity. The window is hidden before
     * finish so this screen is not drawn again on the way out.
     */
    private void finishWithAccount(AccountDetails account) {
        if (account != null && account.needsPinChange()) {
            NavigationUtils.launchSetupPassword(WelcomeActivity.this);
        } else {
            NavigationUtils.launchInboxActivityClearTop(WelcomeActivity.this);
        }
        VttSubscriptionManager.syncKBAccount(freeTrialInfoCallback);
        if (!isFinishing() && !isDestroyed()) {
            setVisible(false);
            finish();
        }
    }

    /**
     * Shows the error panel. A non-empty code such as "UnsupportedCarrier" or
     * "VVM_DOP_ERROR:ICCID_MISMATCH" is logged and sent to analytics; null or empty only switches
     * the panel. Nothing is touched once the activity is finishing or destroyed, which matters
     * because the timeout, the receiver and the sync callbacks can call this late.
     */
    private void showInitError(String provisioningError) {
        if (!TextUtils.isEmpty(provisioningError)) {
            FirebaseEvents.logWelcomeError(provisioningError);
            VvmLog.error("initErrorUI: Provisioning error: " + provisioningError);
        }
        if (!isFinishing() && !isDestroyed()) {
            findViewById(ViewIds.errorLayout).setVisibility(View.VISIBLE);
            findViewById(ViewIds.changePinLayout).setVisibility(View.GONE);
            findViewById(ViewIds.provisioningWaitLayout).setVisibility(View.GONE);
            findViewById(ViewIds.remoteConfigWaitLayout).setVisibility(View.GONE);
            findViewById(ViewIds.askPermissionsLayout).setVisibility(View.GONE);
            TextView ddReceivingVoicemailHeadlineText = (TextView) findViewById(ViewIds.errorHeadlineText);
            String voicemailNumber = PhoneNumberNormalizer.getVoicemailNumber();
            // Uses the voicemail number, or the getMdn number when that is empty; only when both
            // are empty does the headline drop the call link. For example, an empty voicemail
            // number with a non-empty getMdn number still gets the linked headline.
            if (TextUtils.isEmpty(TextUtils.isEmpty(voicemailNumber) ? PhoneNumberNormalizer.getMdn() : voicemailNumber)) {
                ddReceivingVoicemailHeadlineText.setText(StringIds.voicemailHeadlineNoNumber);
            } else {
                ddReceivingVoicemailHeadlineText.setText(StringIds.voicemailHeadline);
                ViewUtils.linkifyText(ddReceivingVoicemailHeadlineText, getString(StringIds.callVoicemailLink), getColor(ColorRes.linkColor), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhoneNumberNormalizer.callVoicemail(WelcomeActivity.this);
                    }
                });
            }
            ViewUtils.linkifyText((TextView) findViewById(ViewIds.aboutLinkText), getString(StringIds.aboutLink), getColor(ColorRes.linkColor), true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent aboutIntent = new Intent(WelcomeActivity.this, SettingsAboutActivity.class);
                    startActivity(aboutIntent);
                }
            });
            ((Button) findViewById(ViewIds.exitButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ends every activity in this affinity and then the process itself, so no
                    // screen of the app stays behind the error.
                    finishAffinity();
                    System.exit(0);
                }
            });
        } else {
            VvmLog.error("initErrorUI: provisioningError %s. %s is finishing or destroyed", provisioningError, this);
        }
    }

    /**
     * Shows only the permissions panel. The continue button starts the system request, whose
     * answer arrives in onRequestPermissionsResult.
     */
    private void showAskPermissionsView() {
        FirebaseEvents.logSimpleEvent("OMTPWelcomeAskPgView");
        findViewById(ViewIds.askPermissionsLayout).setVisibility(View.VISIBLE);
        findViewById(ViewIds.provisioningWaitLayout).setVisibility(View.GONE);
        findViewById(ViewIds.remoteConfigWaitLayout).setVisibility(View.GONE);
        findViewById(ViewIds.changePinLayout).setVisibility(View.GONE);
        findViewById(ViewIds.errorLayout).setVisibility(View.GONE);
        // The notification row shows from API 33 (TIRAMISU) on, the level at which
        // POST_NOTIFICATIONS is a runtime permission; below that it is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            findViewById(ViewIds.notificationPermissionIcon).setVisibility(View.VISIBLE);
            findViewById(ViewIds.notificationPermissionText).setVisibility(View.VISIBLE);
        } else {
            findViewById(ViewIds.notificationPermissionIcon).setVisibility(View.GONE);
            findViewById(ViewIds.notificationPermissionText).setVisibility(View.GONE);
        }

        ((Button) findViewById(ViewIds.continueButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VvmLog.debug("Requesting permissions from continue button");
                PermissionUtils.requestMissingPermissions(WelcomeActivity.this);
            }
        });
    }

    /**
     * Shows the config wait panel and fetches remote config. The callback then repeats the checks
     * of onCreate in the same order, with one extra first step: if the helper still reports
     * default config, the screen shows the "RemoteConfig" error.
     */
    private void showRemoteConfigWaitView() {
        FirebaseEvents.logSimpleEvent("OMTPWelcomeWaitPgView");
        findViewById(ViewIds.remoteConfigWaitLayout).setVisibility(View.VISIBLE);
        findViewById(ViewIds.provisioningWaitLayout).setVisibility(View.GONE);
        findViewById(ViewIds.changePinLayout).setVisibility(View.GONE);
        findViewById(ViewIds.errorLayout).setVisibility(View.GONE);
        findViewById(ViewIds.askPermissionsLayout).setVisibility(View.GONE);
        ThemeManager.tintProgressBar((ProgressBar) findViewById(ViewIds.remoteConfigProgressBar));
        final Button cancelRemoteConfigWait = (Button) findViewById(ViewIds.cancelRemoteConfigWaitButton);
        // The cancel button works only with dev options enabled, and then skips straight to the
        // inbox; otherwise it is hidden. The provisioning wait panel handles its button the same
        // way.
        if (VvmOverrideProperties.isDevOptionsEnabled()) {
            cancelRemoteConfigWait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationUtils.launchInboxActivityClearTop(WelcomeActivity.this);
                    finish();
                }
            });
        } else {
            cancelRemoteConfigWait.setVisibility(View.GONE);
        }

        RemoteConfigHelper.fetchAndActivate("initWaitingForRemoteConfigUI", new RemoteConfigHelper.FetchCallback() {
            @Override
            public void onComplete() {
                // The fetch can complete after the user has left; returning here keeps the
                // callback from touching views or starting provisioning on a dead screen.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (RemoteConfigHelper.isDefaultRemoteConfig()) {
                    showInitError("RemoteConfig");
                    VvmLog.error("Failed to get DishSupportedSimInfo");
                } else if (!PermissionUtils.hasNoPermissionsToRequest()) {
                    showAskPermissionsView();
                } else if (!PhoneNumberNormalizer.isDishSupported()) {
                    SIMStateReceiver.register();
                    showInitError("UnsupportedCarrier");
                    VvmLog.error("Unsupported SIM %s %s", PhoneNumberNormalizer.getSimMccMnc(), PhoneNumberNormalizer.getGroupIdLevel1());
                } else {
                    continueProvisioning();
                }
            }
        });
    }

    /**
     * Shows the provisioning wait panel and waits for one status broadcast or two minutes,
     * whichever comes first. A ready-type status moves to showChangePinView, any other status
     * shows the mailbox error, and the timeout shows "TimeOut".
     */
    private void showProvisioningWaitView() {
        FirebaseEvents.logSimpleEvent("OMTPWelcomeWaitPgView");
        findViewById(ViewIds.provisioningWaitLayout).setVisibility(View.VISIBLE);
        findViewById(ViewIds.remoteConfigWaitLayout).setVisibility(View.GONE);
        findViewById(ViewIds.changePinLayout).setVisibility(View.GONE);
        findViewById(ViewIds.errorLayout).setVisibility(View.GONE);
        findViewById(ViewIds.askPermissionsLayout).setVisibility(View.GONE);
        ThemeManager.tintProgressBar((ProgressBar) findViewById(ViewIds.provisioningProgressBar));
        final Button cancelProvisionWait = (Button) findViewById(ViewIds.cancelProvisionWaitButton);
        if (VvmOverrideProperties.isDevOptionsEnabled()) {
            cancelProvisionWait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationUtils.launchInboxActivityClearTop(WelcomeActivity.this);
                    finish();
                }
            });
        } else {
            cancelProvisionWait.setVisibility(View.GONE);
        }

        // Drop a receiver and timeout left from an earlier call so they neither leak nor fire later
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }

        // Registered without a handler, so it runs on the main thread, and timeoutHandler and
        // timeoutRunnable below are set before any broadcast can reach it.
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                BaseBundle extras = intent.getExtras();
                VvmLog.debug("Received omtp stack intent action %s extras %s", action, (extras != null ? extras : "null"));
                if ("com.dallenia.vmserver.omtp.action.STATUS".equals(action)) {
                    // Any broadcast with this action stops the timeout, whether or not it carries
                    // a status.
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    if (extras != null) {
                        ProvisioningStatus provisioningStatus = (ProvisioningStatus) extras.get("provisioning_status");
                        if (provisioningStatus != null) {
                            VvmLog.debug("Received PROVISIONING_STATUS %s", provisioningStatus.toString());
                            // New, ready, provisioned and password-reset all lead to the PIN step,
                            // which itself goes to the inbox when the account no longer needs a
                            // PIN change. Any other status is shown as an unsupported mailbox
                            // error with its status text.
                            switch (provisioningStatus) {
                                case SUBSCRIBER_NEW:
                                case SUBSCRIBER_READY:
                                case SUBSCRIBER_PROVISIONED:
                                case SUBSCRIBER_PASSWORD_RESET:
                                    showChangePinView();
                                    break;
                                default:
                                    showInitError("UnsupportedMailboxStatus:" + MailboxStatus.toStatusString(provisioningStatus));
                                    VvmLog.error("Received unhandled ProvisioningStatus %s", provisioningStatus.toString());
                                    break;
                            }
                        }
                    }
                }
            }
        };
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
        registerReceiver(statusReceiver, new IntentFilter("com.dallenia.vmserver.omtp.action.STATUS"), Context.RECEIVER_NOT_EXPORTED);
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                showInitError("TimeOut");
                VvmLog.error("Timed out waiting for SO ProvisioningStatus");
            }
        };

        timeoutHandler = new Handler();
        // 120 * 1000 ms is 120000 ms, two minutes. A fresh runnable is posted on each call, after
        // the old one was removed above.
        timeoutHandler.postDelayed(timeoutRunnable, 120 * 1000); // milli sec
    }

    /**
     * A null account, or one that still needs a PIN change, gets the change-PIN panel, whose
     * button opens password setup and finishes. Otherwise the user goes straight to the inbox with
     * the stack cleared.
     */
    private void showChangePinView() {
        AccountDetails currentAccount = SMOmtpWorker.getCurrentAccount();
        if (currentAccount == null || currentAccount.needsPinChange()) {
            FirebaseEvents.logSimpleEvent("OMTPWelcomeNeedChangePINView");
            findViewById(ViewIds.changePinLayout).setVisibility(View.VISIBLE);
            findViewById(ViewIds.provisioningWaitLayout).setVisibility(View.GONE);
            findViewById(ViewIds.remoteConfigWaitLayout).setVisibility(View.GONE);
            findViewById(ViewIds.errorLayout).setVisibility(View.GONE);
            findViewById(ViewIds.askPermissionsLayout).setVisibility(View.GONE);
            ((Button) findViewById(ViewIds.changePinButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationUtils.launchSetupPassword(WelcomeActivity.this);
                    finish();
                }
            });
        } else {
            NavigationUtils.launchInboxActivityClearTop(WelcomeActivity.this);
            if (!isFinishing() && !isDestroyed()) {
                setVisible(false);
            }
            finish();
        }
    }

    /**
     * The central state check, reached from onCreate, onResume, a permission grant and the config
     * callback, so it must tolerate repeated calls; only the first call per activity does the
     * setup.
     */
    private void continueProvisioning() {
        if (!appInitialized) {
            appInitialized = true;
            SMOmtpServiceHelper.initApplication(AppApplication.getApplication());
            FirebaseEvents.setBrandProperty();
            FirebaseEvents.setVoicemailNumberProperty();
            SIMStateReceiver.register();
            PhoneNumberNormalizer.logSimInfo();
        }
        // SIM support is checked again here because the grant and resume paths reach this method
        // without passing the onCreate check.
        if (!PhoneNumberNormalizer.isDishSupported()) {
            showInitError("UnsupportedCarrier");
            VvmLog.error("Unsupported SIM %s %s", PhoneNumberNormalizer.getSimMccMnc(), PhoneNumberNormalizer.getGroupIdLevel1());
        } else {
            AccountDetails currentAccount = SMOmtpWorker.getCurrentAccount();
            // Fast path: a stored account that is active, with an active SIM and subscriber, goes
            // straight on unless its mailbox status is unsupported.
            if (currentAccount != null && PreferenceStore.getSubscriberInfo().isSIMAndSubscriberActive() && currentAccount.isActive()) {
                if (currentAccount.hasUnsupportedMailboxStatus()) {
                    showInitError("UnsupportedMailboxStatus:" + MailboxStatus.toStatusString(currentAccount.getProvisioningStatus()));
                    VvmLog.error("Unsupported mailbox status %s", currentAccount.getProvisioningStatus().name());
                } else {
                    finishWithAccount(currentAccount);
                }
            } else {
                // The SIM check wins: a mismatch reports ICCID_MISMATCH even when the subscriber
                // is also inactive. An inactive subscriber alone reports "VVM_DOP_ERROR:" followed
                // by its status value.
                boolean isSIMMatch = PreferenceStore.getSubscriberInfo().checkSIMStatus();
                boolean isSubscriberStatusInactive = PreferenceStore.getSubscriberInfo().isSubscriberStatusInactive();
                if (!isSIMMatch || isSubscriberStatusInactive) {
                    if (!isSIMMatch) {
                        showInitError("VVM_DOP_ERROR:ICCID_MISMATCH");
                    } else {
                        showInitError("VVM_DOP_ERROR:" + PreferenceStore.getSubscriberInfo().getSubscriberStatus());
                    }
                } else if (!RemoteConfigHelper.isDefaultRemoteConfig()) {
                    // With remote config loaded, a provisioned and active account finishes without
                    // waiting. Otherwise the provisioning check starts, the wait panel listens for
                    // its status, and the subscriber sync runs alongside.
                    if (currentAccount != null && currentAccount.isProvisioned() && currentAccount.isActive()) {
                        finishWithAccount(currentAccount);
                    } else {
                        SMOmtpServiceHelper.checkProvisioningStatus();
                        showProvisioningWaitView();
                        VttSubscriptionManager.syncKBAccount(freeTrialInfoCallback);
                    }
                } else {
                    // The config is still default, so wait for a fetch; its callback calls this
                    // method again once all its checks pass.
                    showRemoteConfigWaitView();
                }
            }
        }
    }

    /**
     * Used for a refusal while the system still allows a rationale; the message wraps the reason
     * lines between a prefix and a suffix string. Settings opens the app settings under request
     * 108, and on return onResume rechecks the permissions because stateShown is false by then.
     * Exit, or a cancel, ends the process.
     */
    private void showExitSystemPermissionsDialog(String missingPermissions) {
        String message = getString(StringIds.exitPermissionsMessagePrefix) + missingPermissions + getString(StringIds.exitPermissionsMessageSuffix);
        VvmLog.debug("showExitSystemPermissionsDlg: showing exit/system settings dialog for activity %s with text '%s'", this, message);
        Dialog exitSystemPermissionsDlg = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(StringIds.permissionsDialogTitle)
                .setMessage(message)
                .setPositiveButton(StringIds.settingsButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        /* Show app permission settings screen */
                        VvmLog.debug("showExitSystemPermissionsDlg: Launching system settings");
                        AppInfoUtils.openAppSettingsForResult(WelcomeActivity.this, 108);
                    }
                })
                .setNegativeButton(StringIds.exitButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishAffinity();
                        System.exit(0);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finishAffinity();
                        System.exit(0);
                    }
                })
                .create();

        exitSystemPermissionsDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finishAffinity();
                System.exit(0);
            }
        });

        exitSystemPermissionsDlg.show();
    }

    /**
     * Used for a refusal when no rationale is allowed. OK runs the system request again, whose
     * answer comes back to onRequestPermissionsResult, and a cancel ends the process.
     */
    private void showRerequestPermissionsDialog(String missingPermissions) {
        String message = getString(StringIds.rerequestPermissionsMessagePrefix) + missingPermissions + getString(StringIds.rerequestPermissionsMessageSuffix);
        VvmLog.debug("showExitSystemPermissionsDlg: re request permission dialog for activity %s with text '%s'", this, message);
        Dialog rerequestPermissionsDlg = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(StringIds.permissionsDialogTitle)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        VvmLog.debug("ReRequesting permissions from dialog");
                        PermissionUtils.requestMissingPermissions(WelcomeActivity.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finishAffinity();
                        System.exit(0);
                    }
                })
                .create();

        rerequestPermissionsDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finishAffinity();
                System.exit(0);
            }
        });

        rerequestPermissionsDlg.show();
    }

    /**
     * Handles results by request code. 108, the app settings screen from the exit dialog, is only
     * logged, because onResume does the recheck. 109 ends the app when canceled, which the log
     * ties to an immediate update. 110 only logs a canceled flexible update, and other codes are
     * logged as unhandled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 108:
                VvmLog.debug("onActivityResult: Result from SYSTEM_SETTINGS_REQUEST_CODE %d", resultCode);
                break;

            case 109:
                if (resultCode == RESULT_CANCELED) {
                    VvmLog.error("onActivityResult: InAppUpdate: App closes, Because user canceled IMMEDIATE update");
                    finishAffinity();
                    System.exit(0);
                }
                break;

            case 110:
                if (resultCode ==  RESULT_CANCELED) {
                    VvmLog.error("onActivityResult: InAppUpdate: User canceled FLEXIBLE update");
                }
                break;

            default:
                VvmLog.error("onActivityResult: unhandled requestCode " + requestCode + ", resultCode " + resultCode);
        }
    }
}
