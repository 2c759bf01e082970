package com.dallenia.smgdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import com.lanrerex.app.vnotes.CM_MM1SettingsBackupRestoreActivity;
import com.lanrerex.app.vnotes.VnoteHelper;
import app.permission.ProviderUris;
import app.voicemail.drive.DriveBackup;
import org.robolectric.Robolectric;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import android.telephony.TelephonyManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanrerex.integration.app.ProcessPerTestRunner;
import com.lanrerex.integration.app.QueuedWork;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import drive.DriveStandIn;

/** Drive backup and restore (job X1): the MM1 backup screen and the backup work it queues, against the Drive stand-in. */
@RunWith(ProcessPerTestRunner.class)

public class DriveBackupTest {

    private static final String ACCOUNT = "owner@gmail.com";
    private static final String TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/drive.file";
    private static final byte[] AMR = "#!AMR\n\u0004voice of the caller".getBytes(StandardCharsets.ISO_8859_1);

    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account(ACCOUNT, "com.google");
    private DriveStandIn drive;

    @Before
    public void setUp() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the start's queued work, remote config defaults included
        drive = new DriveStandIn();
        Files.write(VvmOverrideProperties.getPropertiesFile().toPath(),
                ("drive_root_url=" + drive.getRootUrl() + "\n").getBytes(StandardCharsets.UTF_8));
        // the carrier's remote config turns backup on; the user chose the account on the backup screen
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("vvm_ads_config",
                "{\"enabled\":true,\"dish_flavor_settings\":[{\"name\":\"default\",\"backup_restore_enabled\":true}]}"));
        PreferenceStore.setEnableBackupRestore(true);
        PreferenceStore.setSmgdriveSelectedGoogleAccount(ACCOUNT);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15557654321");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // static state outlives a test under Robolectric: start signed out, with no backup made yet
        SMGDriveController.invalidateGoogleAccount(ACCOUNT);
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    @Test
    public void withoutATokenTheBackupFailsSignInAndIsRetried() throws Exception {
        // the account is on the phone, but AccountManager has no Drive token for it
        assertEquals(ListenableWorker.Result.retry(), runWorker());
        assertTrue(drive.getFiles().isEmpty());
    }

    @Test
    public void notesBackUpFromTheBackupScreenIntoTheNumbersFolderAndRestoreIntoAnEmptyApp() throws Exception {
        AccountManager.get(app).setAuthToken(account, TOKEN_TYPE, "token-1");
        long sent = 1_700_000_000L;
        insertNote("+15551230001", sent, "guid-1");
        insertNote("+15551230002", sent + 60, "guid-2");

        // the screen picks the chosen account: backup info, then the first backup (a restore comes first)
        openBackupScreen();
        JsonObject mdnFolder = drive.getFiles().stream()
                .filter(f -> f.get("name").getAsString().equals(DriveBackup.getMdn())).findFirst().orElseThrow();
        JsonObject voicemails = drive.getFiles().stream().filter(f -> f.get("name").getAsString().equals("voicemails")
                && f.get("parents").toString().contains(mdnFolder.get("id").getAsString())).findFirst().orElseThrow();
        List<JsonObject> audio = drive.getFiles().stream()
                .filter(f -> f.get("parents").toString().contains(voicemails.get("id").getAsString())
                        && f.get("mimeType").getAsString().startsWith("audio/")).collect(Collectors.toList());
        assertEquals(2, audio.size());
        assertArrayEquals(AMR, drive.getContent(audio.get(0).get("id").getAsString()));
        assertEquals("complete", voicemails.getAsJsonObject("appProperties").get("backupState").getAsString());

        // the app is emptied; signed out and in again, the screen restores before it backs up
        app.getContentResolver().delete(ProviderUris.vnotes, null, null);
        assertEquals(0, countNotes(ProviderUris.vnotes));
        SMGDriveController.invalidateGoogleAccount(ACCOUNT);
        AccountManager.get(app).setAuthToken(account, TOKEN_TYPE, "token-2");
        openBackupScreen();
        // restored notes go to the app's backup store
        assertEquals(2, countNotes(ProviderUris.vnotesExternal));
        try (Cursor c = app.getContentResolver().query(ProviderUris.vnotesExternal, null,
                "sender_mdn LIKE '%5551230002' AND sent_timestamp=" + (sent + 60), null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    private void insertNote(String sender, long sentSeconds, String guid) throws Exception {
        ContentValues values = new ContentValues();
        values.put("dir_id", 3);
        values.put("sender_mdn", sender);
        values.put("status", 0);
        values.put("recv_timestamp", sentSeconds);
        values.put("sent_timestamp", sentSeconds);
        values.put("guid", guid);
        Uri note = app.getContentResolver().insert(ProviderUris.vnotes, values);
        String file = "VN-" + guid + ".amr";
        Files.write(new File(VnoteHelper.getVnoteStorageDir(), file).toPath(), AMR);
        ContentValues mime = new ContentValues();
        mime.put("record_id", ContentUris.parseId(note));
        mime.put("file_type", 18);
        mime.put("file_order", 0);
        mime.put("filename_only", file);
        mime.put("file_size", AMR.length);
        mime.put("duration", 4);
        mime.put("mime_guid", guid);
        app.getContentResolver().insert(ProviderUris.vnotesMime, mime);
    }

    private int countNotes(Uri notes) {
        try (Cursor c = app.getContentResolver().query(notes, null, null, null, null)) {
            return c.getCount();
        }
    }

    private void openBackupScreen() throws Exception {
        openBackupScreen(CM_MM1SettingsBackupRestoreActivity.class, new Intent(app, CM_MM1SettingsBackupRestoreActivity.class)
                .putExtra("LAUNCHED_AS_SETUP_KEY", false));
    }

    /**
     * Opens a backup screen as the settings form does; runs the backup work it queues once each as WorkManager
     * would, the main looper turning while the worker waits on the backup's callbacks.
     */
    static void openBackupScreen(Class<? extends Activity> screen, Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(screen, intent).setup();
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        ExecutorService background = Executors.newSingleThreadExecutor();
        for (boolean found = true; found; ) {
            idleUntil(() -> !SMGDriveController.isOperationRunning()); // the backup info
            Thread.sleep(500);
            CountDownLatch stored = new CountDownLatch(1);
            workManager.getWorkTaskExecutor().executeOnBackgroundThread(stored::countDown);
            stored.await(10, TimeUnit.SECONDS);
            found = false;
            for (WorkSpec spec : background.submit(() -> workManager.getWorkDatabase().workSpecDao().getScheduledWork()).get()) {
                if (spec.workerClassName.equals(SMGDriveBackupWorker.class.getName()) && QueuedWork.DONE.add(spec.id)) {
                    Future<ListenableWorker.Result> result = background.submit(() -> new SMGDriveBackupWorker(app, new WorkerParameters(
                            UUID.fromString(spec.id), spec.input, Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0,
                            background, null, null, null, null)).doWork());
                    idleUntil(result::isDone);
                    assertEquals(ListenableWorker.Result.success(), result.get(1, TimeUnit.SECONDS));
                    found = true;
                }
            }
        }
        background.shutdown();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the backup worker as WorkManager does, on a background thread, while the main looper turns. */
    private ListenableWorker.Result runWorker() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        SMGDriveBackupWorker worker = new SMGDriveBackupWorker(app, new WorkerParameters(UUID.randomUUID(),
                Data.EMPTY, Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 1, executor,
                null, null, null, null));
        Future<ListenableWorker.Result> result = executor.submit((Callable<ListenableWorker.Result>) worker::doWork);
        long end = System.currentTimeMillis() + 60_000;
        while (!result.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        executor.shutdown();
        return result.get(1, TimeUnit.SECONDS);
    }
}
