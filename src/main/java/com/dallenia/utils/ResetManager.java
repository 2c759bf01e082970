/*
 * Resets and restarts the app in response to carrier account events. handleAccountChange maps a
 * carrier sync event to a subscriber status and to reset and exit flags, then calls doResetAsync.
 * On the main thread, doResetAsync can clear stored account state and close the app, and can then
 * cancel all WorkManager work, schedule a one-shot alarm broadcast back to this receiver and end
 * the process. When that alarm fires, onReceive fetches remote config and, if permissions, SIM
 * info and subscriber status allow, restarts provisioning checks and SIM state monitoring.
 */
package com.dallenia.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.work.Operation;
import androidx.work.WorkManager;

import app.log2.VvmLog;
import app.notify.VttSubscriptionManager;
import app.permissions.PermissionUtils;
import app.remoteconfig.RemoteConfigHelper;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.dish.SubscriberInfo;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.ThreadUtils;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;
import com.dallenia.omtp.receiver.SIMStateReceiver;
import com.dallenia.omtp.workers.SMOmtpWorker;

import java.util.concurrent.ExecutionException;

public class ResetManager extends BroadcastReceiver {

    /**
     * Set by getResetIntent and checked in onReceive, so only the restart alarm triggers the
     * restart logic.
     */
    private static final String ACTION_RESET = "com.dallenia.utils.ResetManager.ACTION_RESET";

    static void cancelAllWork(Context context) {
        cancelAllWorkmanagerWork(context);
    }

    private static void cancelAllWorkmanagerWork(Context context) {
        VvmLog.debug("cancelAllWorkmanagerWork");
        // The cancel is only enqueued here; getResult().get() blocks the caller until it finishes,
        // which on the exit path is the main thread.
        Operation future = WorkManager.getInstance(context).cancelAllWork();
        try {
            future.getResult().get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * needReset clears state and closes the app; needExit also cancels work, schedules a restart
     * and kills the process. With both false, nothing happens beyond the log. The outer 1 ms post
     * makes the caller return first, and the exit block runs 500 ms after the reset block.
     */
    public static void doResetAsync(final boolean needReset, final boolean needExit, final boolean removeCurrentOMTPAccount) {
        VvmLog.debug("doResetAsync needReset %b needExit %b removeCurrentOMTPAccount %b", needReset, needExit, removeCurrentOMTPAccount);
        ThreadUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if (needReset) {
                    resetData(removeCurrentOMTPAccount);
                    AppInfoUtils.closeApp();
                }
                if (needExit) {
                    ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ResetManager.cancelAllWork(AppApplication.getAppContext());
                            AppApplication.getApplication().onTerminate();

                            // schedule a restart before the process exits
                            setResetTimer(AppApplication.getAppContext(), 500L);
                            VvmLog.debug("doResetAsync Exiting app");
                            // The alarm set just above is held by AlarmManager, so it can still
                            // deliver to a new process after this exit.
                            System.exit(0);
                        }
                    }, 500L);
                }
            }
        }, 1L);
    }

    /**
     * Request code 0 plus the same action means every call refers to one PendingIntent;
     * FLAG_UPDATE_CURRENT reuses it and FLAG_ONE_SHOT lets it fire once.
     */
    private static PendingIntent getResetIntent(Context context) {
        Intent intent = new Intent(context, ResetManager.class);
        intent.setAction(ACTION_RESET);
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, flags);
    }

    /**
     * Example: "port_out" sets CANCELLED with callExit true and callReset false, so data is kept
     * but the app exits and restarts. "sim_change" keeps the status but sets both flags. An empty
     * event with emptyEventExit false sets neither, so doResetAsync does nothing. kbAccountUpdated
     * and kbAccountCloseReason are only logged.
     */
    public static void handleAccountChange(String carrierSyncEvent, boolean kbAccountUpdated, boolean emptyEventExit, String kbAccountCloseReason) {
        SubscriberInfo subscriberInfo = PreferenceStore.getSubscriberInfo();
        VvmLog.debug("handleAccountChange carrierSyncEvent %s kbAccountUpdated %b subStatus %s kbAccountCloseReason %s", carrierSyncEvent, kbAccountUpdated,
                subscriberInfo.getSubscriberStatus(), kbAccountCloseReason);

        boolean callExit = false;
        boolean callReset = false;
        SubscriberInfo.SubscriberStatus subStatus = subscriberInfo.getSubscriberStatus();
        if (!TextUtils.isEmpty(carrierSyncEvent)) {
            switch (carrierSyncEvent) {
                case "activation":
                case "port_in":
                case "restore":
                    subStatus = SubscriberInfo.SubscriberStatus.SUBSCRIBER_STATUS_ACTIVE;
                    break;
                case "deactivation":
                case "port_out":
                    subStatus = SubscriberInfo.SubscriberStatus.SUBSCRIBER_STATUS_CANCELLED;
                    callExit = true;
                    break;
                case "sim_change":
                case "brand_changed":
                case "msisdn_change":
                    callExit = true;
                    callReset = true;
                    break;
                case "suspend":
                    subStatus = SubscriberInfo.SubscriberStatus.SUBSCRIBER_STATUS_SUSPENDED;
                    break;
                default:
                    // Unknown events keep the stored status and trigger no reset or exit.
                    VvmLog.error("handleAccountChange unhandled carrierSyncEvent: " + carrierSyncEvent);
                    break;
            }
        } else {
            // no change event
            if (emptyEventExit) {
                callExit = true;
                callReset = true;
            }
        }

        // The status is written back only when an event changed it.
        if (subscriberInfo.getSubscriberStatus() != subStatus) {
            subscriberInfo.setSubscriberStatus(subStatus);
            PreferenceStore.setSubscriberInfo(subscriberInfo);
            VvmLog.debug("handleAccountChange '%s' set new SubscriberStatus '%s'", carrierSyncEvent, subStatus);
        }

        VvmLog.debug("handleAccountChange '%s' callExit %b callReset %b", carrierSyncEvent, callExit, callReset);
        // Always passes false, so the account-removal branch of resetData is not taken from this
        // path.
        doResetAsync(callReset, callExit, false);
    }

    /**
     * Always clears account state, remote config, the retry count and the last SIM id and ICCID.
     * With the flag it also removes the current account and provisioning info and zeroes the
     * pending provisioning time.
     */
    private static void resetData(boolean removeCurrentOMTPAccount) {
        VvmLog.debug("resetData: removeCurrentOMTPAccount %b", removeCurrentOMTPAccount);
        VttSubscriptionManager.resetAccountState();
        RemoteConfigHelper.resetRemoteConfig();
        PreferenceStore.clearPostIccidAndMccmncChangeDopRetryCount();
        PreferenceStore.clearLastOmtpSimId();
        PreferenceStore.clearLastOmtpIccid();

        if (removeCurrentOMTPAccount) {
            SMOmtpWorker.removeCurrentAccount();
            PreferenceStore.clearReceivedAluProvisioningInfo();
            PreferenceStore.setPendingProvisioningStatusTime(0L);
        }
    }

    private static void setResetTimer(Context context, long delay) {
        // A negative delay schedules nothing, so no restart follows.
        if (delay < 0) {
            return;
        }
        VvmLog.debug("setResetTimer Restarting app in " + delay + "ms");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getResetIntent(context);
        // RTC uses wall-clock time without waking the device, and set() is inexact on newer
        // Android, so delivery may come later than the delay.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        VvmLog.debug("Received " + action);
        if (ACTION_RESET.equals(action)) {
            // All checks run in the callback once the fetch completes, so they see fresh config.
            RemoteConfigHelper.fetchAndActivate("ResetManager onReceive", new RemoteConfigHelper.FetchCallback() {
                @Override
                public void onComplete() {
                    SMOmtpServiceHelper.initApplication(AppApplication.getApplication());
                    // Stops unless PermissionUtils reports nothing left to request.
                    if (!PermissionUtils.hasNoPermissionsToRequest()) {
                        VvmLog.debug("Received ACTION_RESET, permissions not granted.");
                        return;
                    }
                    if (RemoteConfigHelper.getDishSupportedSimInfo() == null) {
                        VvmLog.debug("Received ACTION_RESET, DishSupportedSimInfo == null");
                        return;
                    }
                    if (PhoneNumberNormalizer.isDishSupported()) {
                        // Provisioning is checked, the account synced and the SIM receiver
                        // registered only when checkSIMStatus passes and the status is not
                        // inactive.
                        if (PreferenceStore.getSubscriberInfo().checkSIMStatus() && !PreferenceStore.getSubscriberInfo().isSubscriberStatusInactive()) {
                            VvmLog.debug("Received ACTION_RESET, checking provisioning status");
                            SMOmtpServiceHelper.checkProvisioningStatus();
                            VttSubscriptionManager.syncKBAccount(null);
                            SIMStateReceiver.register();
                        } else {
                            VvmLog.debug("Received ACTION_RESET, SIM or subscriberStatus not valid: %s", PreferenceStore.getSubscriberInfo());
                        }
                    } else {
                        VvmLog.debug("Received ACTION_RESET, %s not OMTP supported SIM", PhoneNumberNormalizer.getMccMncAndGid());
                    }
                }
            });
        }
    }
}
