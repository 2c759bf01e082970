package com.dallenia.smgdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import app.resources.ViewIds;
import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.dallenia.vvm_ui.views.SettingsItemSwitchView;
import com.lanrerex.app.activities.SM_OOBE_MainActivity;
import com.lanrerex.app.vnotes.CM_MM1SettingsBackupRestoreActivity;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.CM_VnoteSettingsForm;
import com.lanrerex.app.vnotes.VnoteHelper;
import app.permission.ProviderUris;
import app.voicemail.drive.DriveBackup;
import org.robolectric.Robolectric;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import android.telephony.TelephonyManager;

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
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import drive.DriveStandIn;

/**
 * Drive backup and restore (job X1): the MM1 backup screen, opened from the inbox's drawer (Settings, Backup and
 * restore), its switch turned on and the phone's Google account picked, and the backup work it queues, against the
 * Drive stand-in.
 */
@RunWith(ProcessPerTestRunner.class)

public class DriveBackupTest {

    private static final String ACCOUNT = "owner@gmail.com";
    static final String TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/drive.file";
    private static final byte[] AMR = "#!AMR\n\u0004voice of the caller".getBytes(StandardCharsets.ISO_8859_1);

    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account(ACCOUNT, "com.google");
    private DriveStandIn drive;

    @Before
    public void setUp() throws Exception {
        // the carrier's remote config turns backup on, as the start's fetch (queued by the start) brings it
        FirebaseRemoteConfig.getInstance().publish(Collections.singletonMap("vvm_ads_config",
                "{\"enabled\":true,\"dish_flavor_settings\":[{\"name\":\"default\",\"backup_restore_enabled\":true}]}"));
        shadowOf(Looper.getMainLooper()).idle();
        drive = new DriveStandIn();
        Files.write(VvmOverrideProperties.getPropertiesFile().toPath(),
                ("drive_root_url=" + drive.getRootUrl() + "\n").getBytes(StandardCharsets.UTF_8));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.GET_ACCOUNTS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15557654321");
        shadowOf(AccountManager.get(app)).addAccount(account);
        SM_OOBE_MainActivity.setShowOobe(app, 1); // past onboarding (OnboardingTest)
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    @Test
    public void withoutATokenPickingTheAccountFailsSignInAndAsksForAnAccountAgain() throws Exception {
        // the account is on the phone, but AccountManager has no Drive token for it
        Activity screen = openBackupScreen();
        switchOnAndPick(screen, ACCOUNT);
        assertEquals(app.getString(R.string.select_google_account),
                ((Spinner) screen.findViewById(ViewIds.accountSpinner)).getSelectedItem());
        assertEquals("", PreferenceStore.getSmgdriveSelectedGoogleAccount());
        assertTrue(drive.getFiles().isEmpty());
    }

    @Test
    public void notesBackUpFromTheBackupScreenIntoTheNumbersFolderAndRestoreIntoAnEmptyApp() throws Exception {
        AccountManager.get(app).setAuthToken(account, TOKEN_TYPE, "token-1");
        long sent = 1_700_000_000L;
        insertNote("+15551230001", sent, "guid-1");
        insertNote("+15551230002", sent + 60, "guid-2");

        // the account picked on the screen: backup info, then the first backup (a restore comes first)
        switchOnAndPick(openBackupScreen(), ACCOUNT);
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
        runBackups();
        // restored notes go to the app's backup store
        assertEquals(2, countNotes(ProviderUris.vnotesExternal));
        int restored = 0;
        try (Cursor c = app.getContentResolver().query(ProviderUris.vnotesExternal, null, null, null, null)) {
            while (c.moveToNext()) {
                if (c.getString(c.getColumnIndexOrThrow("sender_mdn")).endsWith("5551230002")
                        && c.getLong(c.getColumnIndexOrThrow("sent_timestamp")) == sent + 60) restored++;
            }
        }
        assertEquals(1, restored);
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

    /**
     * Settings, Backup and restore: the launcher's inbox, the drawer that its toolbar's navigation button opens, the
     * drawer's Settings row, the settings list's row.
     */
    private Activity openBackupScreen() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        CM_VnoteInbox inbox = Robolectric.buildActivity(CM_VnoteInbox.class, launcher).setup().get();
        Toolbar toolbar = inbox.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                AppStartTest.tap(toolbar.getChildAt(i));
            }
        }
        DrawerLayout drawer = inbox.findViewById(R.id.drawerLayout);
        for (int frame = 0; frame < 30 && !drawer.isDrawerOpen(GravityCompat.START); frame++) {
            AppStartTest.draw(drawer.getRootView()); // it slides in frame by frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        AppStartTest.tap(inbox.findViewById(R.id.layoutSettings));
        PreferenceActivity settings = (PreferenceActivity) open(CM_VnoteSettingsForm.class);
        ListView rows = settings.getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) instanceof Preference
                    && "preference_backup_restore".equals(((Preference) rows.getItemAtPosition(i)).getKey())) {
                rows.performItemClick(null, i, rows.getItemIdAtPosition(i));
            }
        }
        return open(CM_MM1SettingsBackupRestoreActivity.class);
    }

    /** The screen that the app started last, of this type, opened as Android would. */
    private Activity open(Class<? extends Activity> type) {
        Intent started = shadowOf(app).getNextStartedActivity();
        while (started != null && !type.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(type.getName(), started);
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * On the backup screen as Settings opened it: the user turns backup on with its switch and picks the Google
     * account in the account list (its drop-down sets the list's selection); then the backup work runs.
     */
    static void switchOnAndPick(Activity screen, String account) throws Exception {
        AppStartTest.tap(screen.findViewById(ViewIds.backupSwitch));
        assertTrue(((SettingsItemSwitchView) screen.findViewById(ViewIds.backupSwitch)).isOn());
        Spinner accounts = screen.findViewById(ViewIds.accountSpinner);
        for (int i = 0; i < accounts.getCount(); i++) {
            if (account.equals(accounts.getItemAtPosition(i))) {
                accounts.setSelection(i);
            }
        }
        AppStartTest.draw(screen.getWindow().getDecorView()); // the list tells its new selection as it lays out
        runBackups();
    }

    /**
     * Runs the backup work that the open backup screen queues once each as WorkManager would, the main looper
     * turning while the worker waits on the backup's callbacks.
     */
    static void runBackups() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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
}
