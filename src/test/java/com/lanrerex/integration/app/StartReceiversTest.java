package com.lanrerex.integration.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.dallenia.common.utils.PreferenceStore;
import com.lanrerex.app.activities.SM_OOBE_MainActivity;
import com.lanrerex.app.vnotes.NoteRows;
import com.lanrerex.app.vnotes.SM_SW_StartReceiver;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.worker.DefaultWorker;
import com.lanrerex.integration.upgrade.CM_UpgradeAlarmReceiver;

import app.permission.ProviderUris;

import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The start's receivers: SIM change and reset (job S2) and boot, SMS, message and upgrade receivers
 * (job S3). Each gets the broadcast Android sends to the receiver the manifest (or CM_App)
 * registers, in a process started as on a device, and the effect the code promises is checked.
 */
@RunWith(ProcessPerTestRunner.class)
public class StartReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newSimInserted() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
        tm.setSimOperator("310120");
        tm.setGroupIdLevel1("AB");
        tm.setLine1Number("5550100");
    }

    /**
     * On an MM1 SIM only CM_App's SIM receiver reacts: it queues the check; DefaultWorker finds another SIMID, sets
     * the clear-data flag and restarts. The next start clears the old user's data and keeps what the reset keeps.
     */
    @Test
    public void simLoadedQueuesCheckThatSetsClearDataFlagAndTheNextStartResets() throws Exception {
        PreferenceStore.setLastMm1SimId("310120AB5550199");
        PreferenceStore.setLastOmtpSimId("5550199310120AB"); // the old SIM had been an OMTP one
        SM_OOBE_MainActivity.setShowOobe(app, 1);
        NoteRows.insert(app, 1, "5551230001", "The old user's note, waiting to go out");

        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<WorkInfo> check = WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("com.lanrerex.app.vnotes.action.CHECK_SIM_CHANGE").get();
        assertEquals(WorkInfo.State.ENQUEUED, check.get(0).getState());
        runQueuedWork(check);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("clear_data_on_start", false));
        assertEquals("310120AB5550100", PreferenceStore.getLastMm1SimId());
        assertTrue(runUntilExit());
        assertRestartAlarm(SM_SW_StartReceiver.class);

        TestCM_App.createProviders(app); // the next start
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("clear_data_on_start", false));
        try (Cursor outbox = app.getContentResolver().query(ProviderUris.vnotes, null, "dir_id=1", null, null)) {
            assertEquals(0, outbox.getCount());
        }
        assertEquals(1, SM_OOBE_MainActivity.getShowOobe(app));
    }

    /** An incoming SMS is queued for DefaultWorker as a push message, after the app-started work. */
    @Test
    public void smsReceivedEnqueuesPushMessage() throws Exception {
        // SMS-DELIVER from +31641600986, text "How are you?"
        byte[] pdu = hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07");
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new byte[][] {pdu}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, WorkManager.getInstance(app)
                .getWorkInfosByTag("com.lanrerex.app.vnotes.RECEIVED_PUSH_MESSAGE").get().size());
    }

    /** The refresh request CM_MessageReceiver handles is passed on to DefaultWorker. */
    @Test
    public void refreshPhoneInfoEnqueuesDefaultWorker() throws Exception {
        app.sendBroadcast(new Intent("APP_REQUEST_REFRESH_PHONE_INFO"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(DefaultWorker.class.getName()).get().size());
    }

    /** After boot the ads are opted out and no longer shown. */
    @Test
    public void bootCompletedOptsOutOfAds() {
        VnoteManager.setDisplayAds(app, true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(CM_App.isAdOptOutEnabled());
        assertFalse(VnoteManager.isDisplayAdsEnabled(app));
    }

    /** The upgrade alarm set by an older version marks the client as upgraded automatically. */
    @Test
    public void upgradeAlarmFromOlderVersionMarksClientUpgraded() {
        app.sendBroadcast(new Intent(app, CM_UpgradeAlarmReceiver.class)
                .putExtra("AUTO_UPDATE_APP_OLD_VERSION_EXTRA", "0.0.1"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(VnoteManager.getInstance().isClientUpgradedAutomatic());
    }

    /** Runs each queued request's worker as WorkManager would, from its stored WorkSpec. */
    private void runQueuedWork(List<WorkInfo> infos) throws Exception {
        assertEquals(1, infos.size());
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        Configuration config = workManager.getConfiguration();
        ExecutorService background = Executors.newSingleThreadExecutor();
        for (WorkInfo info : infos) {
            WorkSpec spec = background.submit(
                    () -> workManager.getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString())).get();
            ListenableWorker worker = config.getWorkerFactory().createWorkerWithDefaultFallback(app, spec.workerClassName,
                    new WorkerParameters(info.getId(), spec.input, info.getTags(), new WorkerParameters.RuntimeExtras(),
                            0, config.getExecutor(), workManager.getWorkTaskExecutor(), config.getWorkerFactory(), null, null));
            assertEquals(ListenableWorker.Result.success(), ((Worker) worker).doWork());
        }
        background.shutdown();
    }

    private static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    static void assertRestartAlarm(Class<?> receiver) {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(receiver.getName(), restart.getComponent().getClassName());
    }

    /** Runs the main looper (and lets WorkManager's threads run) until the code calls System.exit. */
    static boolean runUntilExit() {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(50);
            }
            return false;
        } catch (SecurityException e) {
            return true;
        } catch (InterruptedException e) {
            return false;
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
