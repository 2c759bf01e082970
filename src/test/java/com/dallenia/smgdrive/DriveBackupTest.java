package com.dallenia.smgdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import app.permission.ProviderUris;
import app.resources.ViewIds;
import app.voicemail.drive.DriveBackup;
import app.vtr.SubscribeTest;

import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.vvm_ui.views.SettingsItemSwitchView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
import com.lanrerex.app.vnotes.CM_DeletedFolderForm;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.NoteRows;
import com.lanrerex.app.vnotes.SettingsScreensTest;
import com.lanrerex.integration.app.AndroidShowDialog;
import com.lanrerex.integration.app.Mm1Start;
import com.lanrerex.integration.app.ProcessPerTestRunner;
import com.lanrerex.integration.app.QueuedWork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import drive.DriveStandIn;
import mm1server.Mm1StandIn;
import ui.dialog.AlertDialog2;

/**
 * Drive backup and restore on the MM1 side, after a new user's first start (Mm1Start): the voicemails that
 * the carrier delivers; the backup screen, opened from the inbox's drawer (Settings, Backup and restore), its switch
 * turned on and the phone's Google account picked in its list, and the backup work it queues, against the Drive
 * stand-in.
 */
@RunWith(ProcessPerTestRunner.class)
@Config(shadows = AndroidShowDialog.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriveBackupTest {

    private static final String MDN = "+15550100123";
    private static final String ACCOUNT = "owner@gmail.com";
    static final String TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/drive.file";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account(ACCOUNT, "com.google");
    private DriveStandIn drive;
    private Mm1StandIn mm1;
    private ActivityController<CM_VnoteInbox> inbox;

    @Before
    public void setUp() throws Exception {
        // the carrier's remote config names the SIM supported and turns backup on, as the start's fetch brings it
        FirebaseRemoteConfig.getInstance().publish(Collections.singletonMap("vvm_ads_config", SubscribeTest.SUPPORTED_SIM
                + "\"dish_flavor_settings\":[{\"name\":\"default\",\"backup_restore_enabled\":true}]}"));
        shadowOf(AccountManager.get(app)).addAccount(account);
        mm1 = new Mm1StandIn();
        inbox = Mm1Start.provisioned(MDN, mm1);
        drive = new DriveStandIn();
        Files.writeString(VvmOverrideProperties.getPropertiesFile().toPath(), "drive_root_url=" + drive.getRootUrl() + "\n",
                StandardOpenOption.APPEND);
    }

    @After
    public void tearDown() {
        drive.stop();
        mm1.stop();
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
        // the phone's other Google account, which has given no Drive access
        shadowOf(AccountManager.get(app)).addAccount(new Account("other@gmail.com", "com.google"));
        // two voicemails, deposited at the carrier's server and announced by its push SMS
        Mm1Start.voicemailsArrive(mm1, MDN, "+15551230001", "+15551230002");
        QueuedWork.runUntil(app, "com.lanrerex", () -> calls(ProviderUris.vnotes).size() == 2);
        List<String> received = calls(ProviderUris.vnotes);
        assertEquals(2, received.size());

        // the account picked on the screen: backup info, then the first backup (a restore comes first)
        Activity screen = openBackupScreen();
        switchOnAndPick(screen, ACCOUNT);
        JsonObject mdnFolder = drive.getFiles().stream()
                .filter(f -> f.get("name").getAsString().equals(DriveBackup.getMdn())).findFirst().orElseThrow();
        JsonObject voicemails = drive.getFiles().stream().filter(f -> f.get("name").getAsString().equals("voicemails")
                && f.get("parents").toString().contains(mdnFolder.get("id").getAsString())).findFirst().orElseThrow();
        List<JsonObject> audio = drive.getFiles().stream()
                .filter(f -> f.get("parents").toString().contains(voicemails.get("id").getAsString())
                        && f.get("mimeType").getAsString().startsWith("audio/")).collect(Collectors.toList());
        assertEquals(2, audio.size());
        assertArrayEquals(Mm1Start.AMR, drive.getContent(audio.get(0).get("id").getAsString()));
        assertEquals("complete", voicemails.getAsJsonObject("appProperties").get("backupState").getAsString());

        // signed out: the phone's other account picked on the screen (its sign-in fails)
        pick(screen, "other@gmail.com");

        // back in the inbox, both are swiped left and confirmed, and Deleted's Empty folder confirmed: the app holds none
        inbox.pause().stop().restart().resume();
        DrawerLayout drawer = inbox.get().findViewById(R.id.drawerLayout);
        for (int frame = 0; frame < 30 && drawer.isDrawerVisible(GravityCompat.START); frame++) {
            AppStartTest.draw(drawer.getRootView()); // the Settings row's tap closed it: it slides out frame by frame
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        RecyclerView list = inbox.get().findViewById(R.id.recycler_view);
        for (int left = 2; left > 0; left--) {
            NoteRows.listCount(inbox.get(), left + 1); // with the welcome note
            AppStartTest.draw(inbox.get().getWindow().getDecorView()); // the screen as it shows
            NoteRows.swipe(list, ItemTouchHelper.LEFT);
            NoteRows.holder(list).itemView.findViewById(R.id.button_left).performClick(); // Deleted
        }
        Activity deleted = openDeleted();
        assertEquals(2, NoteRows.listCount(deleted, 2));
        NoteRows.tapMenuItem(deleted, R.id.action_empty_folder);
        ((AlertDialog2) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        QueuedWork.runUntil(app, "com.lanrerex", () -> calls(ProviderUris.vnotes).isEmpty());
        assertEquals(List.of(), calls(ProviderUris.vnotes));

        // on the backup screen again, this account picked: signed in again, the screen restores before it backs up;
        // restored notes go to the app's backup store
        AccountManager.get(app).setAuthToken(account, TOKEN_TYPE, "token-2"); // Google's new token, once asked
        pick(openBackupScreen(), ACCOUNT);
        received.sort(null);
        List<String> restored = calls(ProviderUris.vnotesExternal);
        restored.sort(null);
        assertEquals(received, restored);
        // the restore's payload copies in the cache are gone once the notes are stored
        assertArrayEquals(new String[0], app.getCacheDir().list((dir, name) -> name.endsWith(".payload")));
    }

    @Test
    public void backupWorkRunWhileTheScreenFetchesTheBackupInfoBacksUpTheNewNote() throws Exception {
        AccountManager.get(app).setAuthToken(account, TOKEN_TYPE, "token-1");
        switchOnAndPick(openBackupScreen(), ACCOUNT); // the first backup, before any note
        Mm1Start.voicemailsArrive(mm1, MDN, "+15551230001");
        QueuedWork.runUntil(app, "com.lanrerex", () -> calls(ProviderUris.vnotes).size() == 1);
        ExecutorService background = Executors.newSingleThreadExecutor();
        Thread worker = background.submit(Thread::currentThread).get();
        Future<ListenableWorker.Result> result;
        synchronized (drive) { // Drive is slow to answer
            // opened again with backup on, the screen queues the backup work and fetches the backup info; the work
            // runs while the fetch is still on, up to its wait for the backup
            openBackupScreen();
            result = startBackupWork(background);
            while (worker.getState() != Thread.State.TIMED_WAITING && !result.isDone()) {
                Thread.sleep(10);
            }
        }
        idleUntil(result::isDone);
        assertEquals(ListenableWorker.Result.success(), result.get(1, TimeUnit.SECONDS));
        assertEquals(1, drive.getFiles().stream().filter(f -> f.get("mimeType").getAsString().startsWith("audio/")).count());
        background.shutdown();
    }

    /** The caller and send time of each note with a caller (not the welcome note) that the provider lists. */
    private List<String> calls(Uri notes) {
        List<String> found = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(notes, null, null, null, null)) {
            while (c.moveToNext()) {
                String sender = c.getString(c.getColumnIndexOrThrow("sender_mdn"));
                if (sender != null && !sender.isEmpty()) {
                    found.add(sender.substring(sender.length() - 10) + "@"
                            + c.getLong(c.getColumnIndexOrThrow("sent_timestamp")));
                }
            }
        }
        return found;
    }

    /** Settings, Backup and restore: the inbox's drawer, its Settings row, the settings list's row. */
    private Activity openBackupScreen() {
        return SettingsScreensTest.click(SettingsScreensTest.settingsFromTheDrawer(inbox.get()),
                "preference_backup_restore");
    }

    /** The Deleted row in the inbox's drawer, tapped: the folder that it opens. */
    private Activity openDeleted() {
        NoteRows.openDrawer(inbox.get());
        RecyclerView drawer = inbox.get().findViewById(R.id.navigationList1);
        int row = 0;
        while (!"Deleted".equals(
                ((TextView) NoteRows.row(drawer, row).findViewById(R.id.folderName)).getText().toString())) {
            row++;
        }
        NoteRows.tapRow(drawer, row);
        return open(CM_DeletedFolderForm.class);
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
     * account in the account list; then the backup work runs.
     */
    static void switchOnAndPick(Activity screen, String account) throws Exception {
        // Backup off, as the screen opens: the switch reads so, and no account controls show.
        String off = AppStartTest.texts(screen.getWindow().getDecorView());
        AppStartTest.writePng(screen.getWindow().getDecorView(), new File("target/backup-off.png"));
        assertTrue(off, off.contains(screen.getString(R.string.backup_switch_title)));
        assertFalse(off, off.contains(screen.getString(R.string.google_account_description)));
        assertFalse(screen.findViewById(ViewIds.accountSpinner).isShown());
        AppStartTest.tap(screen.findViewById(ViewIds.backupSwitch));
        assertTrue(((SettingsItemSwitchView) screen.findViewById(ViewIds.backupSwitch)).isOn());
        pick(screen, account);
        AppStartTest.writePng(screen.getWindow().getDecorView(), new File("target/backup-on.png"));
    }

    /** The account list tapped, and the account's row in the drop-down that it shows; then the backup work runs. */
    static void pick(Activity screen, String account) throws Exception {
        AppStartTest.tap(screen.findViewById(ViewIds.accountSpinner));
        ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int row = 0;
        while (!account.equals(rows.getItemAtPosition(row))) {
            row++;
        }
        AppStartTest.tap(rows.getChildAt(row - rows.getFirstVisiblePosition()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the row shows pressed, then the list clicks it
        AppStartTest.draw(screen.getWindow().getDecorView()); // the spinner tells its new selection as it lays out
        runBackups();
    }

    /**
     * Runs the backup work that the open backup screen queues once each as WorkManager would, the main looper
     * turning while the worker waits on the backup's callbacks.
     */
    static void runBackups() throws Exception {
        ExecutorService background = Executors.newSingleThreadExecutor();
        for (boolean found = true; found; ) {
            idleUntil(() -> !SMGDriveController.isOperationRunning()); // the backup info
            Thread.sleep(500);
            Future<ListenableWorker.Result> result = startBackupWork(background);
            found = result != null;
            if (found) {
                idleUntil(result::isDone);
                assertEquals(ListenableWorker.Result.success(), result.get(1, TimeUnit.SECONDS));
            }
        }
        background.shutdown();
    }

    /** Starts on the background thread, as WorkManager would, the backup work queued and not yet run; null if none. */
    private static Future<ListenableWorker.Result> startBackupWork(ExecutorService background) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        CountDownLatch stored = new CountDownLatch(1);
        workManager.getWorkTaskExecutor().executeOnBackgroundThread(stored::countDown);
        stored.await(10, TimeUnit.SECONDS);
        for (String id : background.submit(() -> workManager.getWorkDatabase().workSpecDao().getAllUnfinishedWork()).get()) {
            WorkSpec spec = background.submit(() -> workManager.getWorkDatabase().workSpecDao().getWorkSpec(id)).get();
            if (spec.workerClassName.equals(SMGDriveBackupWorker.class.getName()) && QueuedWork.DONE.add(spec.id)) {
                return background.submit(() -> new SMGDriveBackupWorker(app, new WorkerParameters(UUID.fromString(spec.id),
                        spec.input, Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, background, null, null, null,
                        null)).doWork());
            }
        }
        return null;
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
