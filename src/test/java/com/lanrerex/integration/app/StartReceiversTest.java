package com.lanrerex.integration.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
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
import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.CM_VnoteUpdateForm;
import com.lanrerex.app.vnotes.ComposeSendTest;
import com.lanrerex.app.vnotes.SM_SW_StartReceiver;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.worker.DefaultWorker;
import com.lanrerex.integration.upgrade.CM_UpgradeAlarmReceiver;

import app.config2.VersionInfo;
import app.config4.ConfigManager;
import app.device2.NetworkGatesTest;
import app.net.UpgradeManager;
import app.permission.ProviderUris;
import mm1server.Mm1StandIn;
import upgradeserver.UpgradeStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start's receivers: SIM change and reset, boot, SMS, message and upgrade receivers.
 * Each gets the broadcast Android sends to the receiver the manifest (or CM_App)
 * registers, in a process started as on a device, and the effect the code promises is checked.
 */
@RunWith(ProcessPerTestRunner.class)
public class StartReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * On an MM1 SIM only CM_App's SIM receiver reacts: when the old user's SIM (its first start done, a note waiting in
     * the outbox) gives way to another, it queues the check; DefaultWorker finds another SIMID, sets the clear-data
     * flag and restarts. The next start clears the old user's data and keeps what the reset keeps.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void simLoadedQueuesCheckThatSetsClearDataFlagAndTheNextStartResets() throws Exception {
        Mm1StandIn mm1 = new Mm1StandIn();
        ActivityController<CM_VnoteInbox> inbox = Mm1Start.provisioned("+15550100199", mm1);
        mm1.stop(); // the note waits in the outbox
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ComposeSendTest.sendNamingTheSender(ComposeSendTest.recordTo(inbox.get(), "+16502530000"), "Old user");
        assertEquals("310120AB+15550100199", PreferenceStore.getLastMm1SimId());
        try (Cursor outbox = app.getContentResolver().query(ProviderUris.vnotes, null, "dir_id=1", null, null)) {
            assertEquals(1, outbox.getCount());
        }

        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+15550100100"); // another SIM
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<WorkInfo> check = WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("com.lanrerex.app.vnotes.action.CHECK_SIM_CHANGE").get();
        assertEquals(WorkInfo.State.ENQUEUED, check.get(0).getState());
        runQueuedWork(check);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("clear_data_on_start", false));
        assertEquals("310120AB+15550100100", PreferenceStore.getLastMm1SimId());
        assertTrue(runUntilExit());
        assertRestartAlarm(SM_SW_StartReceiver.class);

        ShadowContextImpl.reset(); // the next process reads the preferences from their files, with no screen listening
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
        assertTrue(VnoteManager.isDisplayAdsEnabled(app)); // as the start left them

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(CM_App.isAdOptOutEnabled());
        assertFalse(VnoteManager.isDisplayAdsEnabled(app));
    }

    /**
     * The upgrade alarm, armed by the running version as it hands a downloaded build to the installer with the app in
     * the background, marks the client as upgraded automatically when it fires in the build installed since.
     */
    @Test
    @Config(shadows = AndroidShowDialog.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void upgradeAlarmFromOlderVersionMarksClientUpgraded() throws Exception {
        UpgradeStandIn upgrades = new UpgradeStandIn();
        ConfigManager.getInstance().putString(1284, 0, upgrades.baseUrl());
        String newer = NetworkGatesTest.newerBuildServed(upgrades, "next.apk");
        upgrades.put("next.apk", "APK".getBytes(StandardCharsets.UTF_8));
        PackageInfo archive = new PackageInfo(); // the served build, signed as the installed app
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature("0a0b0c")};
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = archive.signatures;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(UpgradeManager.getApkFilePath(), archive);
        Mm1StandIn carrier = new Mm1StandIn();
        Mm1Start.provisioned("+15550100123", carrier);
        NetworkGatesTest.upgradeCheckPushed(carrier, "+15550100123");
        carrier.stop();

        // Update tapped on the update screen, then Home: Android ranks the process in the background.
        ActivityController<CM_VnoteUpdateForm> update = Robolectric.buildActivity(CM_VnoteUpdateForm.class).setup();
        AppStartTest.tap(update.get().findViewById(R.id.update_button));
        update.pause().stop();
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(background));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && alarm == null; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            for (ShadowAlarmManager.ScheduledAlarm armed : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
                if (new ComponentName(app, CM_UpgradeAlarmReceiver.class).equals(shadowOf(armed.operation).getSavedIntent().getComponent())) {
                    alarm = armed;
                }
            }
        }
        upgrades.stop();
        assertNotNull(alarm);

        // The installer puts the served build in place, and the alarm fires in it.
        VersionInfo.longVersion = VersionInfo.fullPrefix + "." + newer;
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VnoteManager.getInstance().isClientUpgradedAutomatic());

        // The app opened from the launcher: the inbox tells that it was updated.
        Robolectric.buildActivity(CM_VnoteInbox.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        AlertDialog updated = (AlertDialog) ShadowDialog.getLatestDialog();
        AppStartTest.writePng(updated.getWindow().getDecorView(), new File("target/update-installed.png"));
        assertEquals("Update installed\nThe app was updated to the latest version.\nInstall updates automatically\nOK\nShow tips",
                AppStartTest.texts(updated.getWindow().getDecorView()));
        AppStartTest.tap(updated.getButton(DialogInterface.BUTTON_NEGATIVE)); // OK: the dialog goes
        assertFalse(updated.isShowing());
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
