/*
 * Runs the app's lifecycle as WorkManager background work. Static methods build one-time requests
 * tagged with an action string, and doWork dispatches on that action. APP_STARTED creates a
 * broadcast PendingIntent and a not-exported receiver for DO_PROCESS, then starts the lifecycle
 * once per process. wakeup queues at most one DO_PROCESS request until the next doProcess begins.
 * doProcess cancels any alarm, polls LifecycleManager until the next tick is at least 2 seconds
 * away, and arms an alarm whose broadcast re-enqueues DO_PROCESS. The static flags, alarm intent
 * and receiver are shared by every worker instance in the process.
 */
package com.lanrerex.app.worker;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.CM_App;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dallenia.common.app.AppApplication;

import java.util.List;

import lifecycle.LifecycleManager;
import app.log2.VvmLog;
import app.logging.DebugLog;
import app.permission.WorkMessageHandler;
import app.vtr.VttService;

public class AppWorker extends Worker {

    private static final String EXTRA_ACTION = "Action";

    private static final String ACTION_APP_STARTED = "com.lanrerex.app.vnotes.APP_STARTED";
    private static final String ACTION_APP_INIT = "com.lanrerex.app.vnotes.APP_INIT";
    private static final String ACTION_APP_START_NOW = "com.lanrerex.app.vnotes.APP_START_NOW";
    private static final String ACTION_APP_DO_PROCESS = "com.lanrerex.app.vnotes.APP_DO_PROCESS";
    private static final String ACTION_SEND_FCM_REG_ID = "com.lanrerex.app.vnotes.SEND_FCM_REG_ID";

    private static final String EXTRA_OVERRIDE_SEND_FCM_REG_ID = "com.lanrerex.app.vnotes.OVERRIDE_SEND_FCM_REG_ID";

    /**
     * Set by wakeup and cleared when doProcess starts; while it is true, further wakeup calls
     * enqueue nothing. Every shown write happens under WAKEUP_LOCK.
     */
    private static volatile boolean wakeUpPending = false;
    // Guards wakeUpPending and the alarm, but not the event run: posters call wakeup holding their own locks.
    private static final Object WAKEUP_LOCK = new Object();
    /**
     * Created in onCreate, so it stays null until an APP_STARTED request has run in this process;
     * cancelAlarm and scheduleAlarm receive it as it is.
     */
    private static PendingIntent alarmIntent;
    private static WakeupAlarmReceiver wakeupReceiver;
    /**
     * True while an alarm armed by doProcess is outstanding; each path that cancels the alarm
     * clears it first, so the same alarm is not cancelled twice.
     */
    private static boolean alarmScheduled;
    /**
     * Set once inside initialize under the class lock and never cleared; doWork reads it without
     * that lock only to skip a call, and initialize checks it again before acting.
     */
    private static boolean lifecycleStarted;//true if CM_LifecycleStartup() was called
    private Context context;

    /**
     * Cancels each pending JobScheduler job whose extras hold the EXTRA_WORK_SPEC_ID key and
     * leaves the app's other jobs alone; a null scheduler or null job list makes this a no-op.
     */
    public static void cancelPendingJobs() {
        JobScheduler jobScheduler = (JobScheduler) AppApplication.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (jobScheduler != null) {
            List<JobInfo> pendingJobs = jobScheduler.getAllPendingJobs();

            if (pendingJobs != null) {
                for (JobInfo jobInfo : pendingJobs) {
                    PersistableBundle extras = jobInfo.getExtras();
                    if (extras.containsKey("EXTRA_WORK_SPEC_ID")) {
                        jobScheduler.cancel(jobInfo.getId());
                    }
                }
            }
        }
    }

    /**
     * The tag equals the action string, so requests can be looked up or cancelled by action;
     * createAppStartedRequest follows the same pattern and is chained ahead of push handling in
     * DefaultWorker.
     */
    public static OneTimeWorkRequest createDoProcessRequest() {
        Data data = new Data.Builder()
                .putString(EXTRA_ACTION, ACTION_APP_DO_PROCESS).build();
        return new OneTimeWorkRequest.Builder(AppWorker.class).setInputData(data)
                .addTag(data.getString(EXTRA_ACTION)).build();
    }

    public static OneTimeWorkRequest createAppStartedRequest() {
        Data data = new Data.Builder()
                .putString(EXTRA_ACTION, ACTION_APP_STARTED).build();
        return new OneTimeWorkRequest.Builder(AppWorker.class).setInputData(data)
                .addTag(data.getString(EXTRA_ACTION)).build();
    }

    private void doProcess() {
        DebugLog.logDebug(68, "doProcess: uuid: " + this.getId());
        long tickMs;
        synchronized (WAKEUP_LOCK) {
            // wakeUpPending is cleared before the tick loop, so wakeup calls made during
            // processing queue another request.
            wakeUpPending = false;
        }
        // Each pass cancels an outstanding alarm, then reads the next tick delay under the class
        // lock, which initialize also holds while starting the lifecycle. A delay under 2000 ms
        // repeats the pass instead of arming an alarm; for example, results 0, 500 and then 3000
        // give three passes and an alarm 3000 ms ahead.
        do {
            synchronized (WAKEUP_LOCK) {
                if (alarmScheduled) {
                    DebugLog.logDebug(68, "doProcess: canceling alarm");
                    alarmScheduled = false;
                    VnoteManager.cancelAlarm(alarmIntent);
                }
            }

            synchronized (AppWorker.class) {
                tickMs = LifecycleManager.nextTickMs();
            }
        } while (tickMs < 2000L);

        synchronized (WAKEUP_LOCK) {
            // Integer.MAX_VALUE from nextTickMs is treated as no tick due, so no alarm is armed
            // and nothing here schedules further processing.
            if (tickMs != 2147483647L) {
                DebugLog.logDebug(68, "doProcess: setting alarm for %dms from uuid: %s", tickMs, this.getId());
                alarmScheduled = true;
                // The alarm time is absolute wall-clock, now plus the delay; alarmIntent is the
                // DO_PROCESS broadcast that WakeupAlarmReceiver turns into work.
                VnoteManager.scheduleAlarm(System.currentTimeMillis() + tickMs, alarmIntent, ACTION_APP_DO_PROCESS);
            } else {
                DebugLog.logDebug(68, "doProcess: not setting alarm tick %dms", tickMs);
            }
        }
    }

    /**
     * A START_NOW run initializes only if the lifecycle has not started yet.
     */
    public static void enqueueStartNow() {
        Data data = new Data.Builder()
                .putString(EXTRA_ACTION, ACTION_APP_START_NOW).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AppWorker.class).setInputData(data)
                .addTag(data.getString(EXTRA_ACTION)).build();
        WorkManager.getInstance(CM_App.getInstance()).enqueue(request);
    }

    /**
     * Stores the count of all the app's pending jobs in a Crashlytics custom key, then enqueues a
     * fresh DO_PROCESS request; deduplication happens in wakeup, not here.
     */
    public static void enqueueDoProcessWork() {
        int JobCountFromAppWorker = countPendingJobs();
        DebugLog.logDebug(68, "enqueueDoProcessWork: enqueueing action: %s with %d pending jobs in queue", ACTION_APP_DO_PROCESS, JobCountFromAppWorker);
        FirebaseCrashlytics.getInstance().setCustomKey("job_count_at_doprocess_enqueue", JobCountFromAppWorker);
        WorkManager.getInstance(CM_App.getInstance()).enqueue(createDoProcessRequest());
        JobCountFromAppWorker = countPendingJobs();
    }

    /**
     * override travels in the input data, and doWork reads it back with a default of false before
     * passing it to VttService.setFcmRegId.
     */
    public static void enqueueSendFcmRegId(boolean override) {
        Data data = new Data.Builder()
                .putString(EXTRA_ACTION, ACTION_SEND_FCM_REG_ID)
                .putBoolean(EXTRA_OVERRIDE_SEND_FCM_REG_ID, override).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AppWorker.class).setInputData(data)
                .addTag(data.getString(EXTRA_ACTION)).build();
        WorkManager.getInstance(CM_App.getInstance()).enqueue(request);
    }

    /**
     * Returns the size of the full pending job list, not only the jobs with a work spec id; the
     * loop only logs each id.
     */
    public static int countPendingJobs() {
        int jobCount = 0;

        JobScheduler jobScheduler = (JobScheduler) AppApplication.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (jobScheduler != null) {
            List<JobInfo> pendingJobs = jobScheduler.getAllPendingJobs();

            if (pendingJobs != null) {
                jobCount = pendingJobs.size();
                for (JobInfo jobInfo : pendingJobs) {
                    PersistableBundle extras = jobInfo.getExtras();
                    if (extras != null) {
                        Object workSpec = extras.get("EXTRA_WORK_SPEC_ID");
                        VvmLog.debug("PendingJob: %s", workSpec);
                    }
                }
            }
        }
        return jobCount;
    }

    public AppWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * Starts the lifecycle at most once per process: the static flag is tested and set under the
     * class lock. The ad opt-out is reset to false before it is read and passed to WorkMessageHandler,
     * which registers the app's handler with the voicemail and VTT services, and wakeup then queues the first DO_PROCESS.
     */
    private void initialize() {
        DebugLog.logDebug(68, "initialize: m_bLifecycleStarted=" + lifecycleStarted + " this=" + this);

        synchronized (AppWorker.class) {
            if (!lifecycleStarted) {
                lifecycleStarted = true;
                DebugLog.logDebug(68, "initialize: calling CM_LifecycleStartup");
                LifecycleManager.start();
                CM_App.setAdOptOut(false);
                boolean isAdOptOutEnabled = CM_App.isAdOptOutEnabled();
                WorkMessageHandler.getInstance().init(isAdOptOutEnabled);
                wakeup();
                CM_App.getInstance().startAppWorkerFinish();
            }
        }
    }

    /**
     * Coalesces requests: the first call after a doProcess start sets wakeUpPending, cancels any
     * armed alarm and enqueues DO_PROCESS, and later calls only log until doProcess clears the
     * flag. For example, three calls before the worker runs enqueue one request.
     */
    public static void wakeup() {
        DebugLog.logDebug(68, "wakeup");
        synchronized (WAKEUP_LOCK) {
            if (!wakeUpPending) {
                wakeUpPending = true;
                if (alarmScheduled) {
                    DebugLog.logDebug(68, "wakeup: canceling alarm");
                    alarmScheduled = false;
                    VnoteManager.cancelAlarm(alarmIntent);
                }

                enqueueDoProcessWork();
            } else {
                DebugLog.logDebug(68, "wakeup: not enqueueing action: %s m_bWakeUp is true", ACTION_APP_DO_PROCESS);
            }
        }

    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = this.getInputData();
        String action = input.getString(EXTRA_ACTION);

        DebugLog.logDebug(68, "doWork action: %s UUID: %s", action, this.getId());

        // APP_STARTED is the only action that creates the alarm intent and receiver; onCreate then
        // calls initialize itself.
        if (ACTION_APP_STARTED.equals(action)) {
            this.onCreate();
        } else if (ACTION_APP_INIT.equals(action)) {
            initialize();
        } else if (ACTION_APP_START_NOW.equals(action)) {
            if (!lifecycleStarted) {
                initialize();
            }
        } else if (ACTION_SEND_FCM_REG_ID.equals(action)) {
            if (!lifecycleStarted) {
                DebugLog.logDebug(68, "start Lifecycle by " + action);
                initialize();
            }
            boolean overrideSendFcmRegId = this.getInputData().getBoolean(EXTRA_OVERRIDE_SEND_FCM_REG_ID, false);
            VttService.getInstance().setFcmRegId(overrideSendFcmRegId);
        } else {
            // Any other action, including a missing one that reads as null, starts the lifecycle
            // if needed; only DO_PROCESS then runs the tick loop.
            if (!lifecycleStarted) {
                DebugLog.logDebug(68, "start Lifecycle by " + action);
                initialize();
            }
            if (ACTION_APP_DO_PROCESS.equals(action)) {
                doProcess();
            }
        }

        DebugLog.logDebug(68, "doWork returning success for action %s UUID: %s", action, this.getId());

        // Success is returned for every action, unknown ones included, so work chained after this
        // worker proceeds.
        return Result.success();
    }

    public void onCreate() {
        DebugLog.logDebug(68, "onCreate");

        alarmScheduled = false;

        wakeupReceiver = new WakeupAlarmReceiver();

        // wakeup alarm
        Intent onAlarmIntent = new Intent(ACTION_APP_DO_PROCESS);
        onAlarmIntent.setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent identity on every
        // call, so cancelAlarm matches an alarm armed through an earlier instance; the explicit
        // package limits the broadcast to this app.
        alarmIntent = PendingIntent.getBroadcast(context, 0, onAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // wakeup receiver
        IntentFilter intentFilter = new IntentFilter(ACTION_APP_DO_PROCESS);
        // From API 34, registering for a non-system broadcast must state whether the receiver is
        // exported; RECEIVER_NOT_EXPORTED stops other apps from triggering DO_PROCESS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(wakeupReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(wakeupReceiver, intentFilter);
        }

        initialize();
        DebugLog.logDebug(68, "onCreate Completed");
    }

    /**
     * Turns each DO_PROCESS broadcast, as sent by the alarm, into a new work request by calling
     * enqueueDoProcessWork directly, without going through wakeUpPending.
     */
    public final class WakeupAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.logDebug(68, "onReceive action: " + intent.getAction());
            if (ACTION_APP_DO_PROCESS.equals(intent.getAction())) {
                enqueueDoProcessWork();
            }
        }
    }
}
