package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.dallenia.omtp.OmtpSyncTest;
import com.lanrerex.integration.app.AndroidShowDialog;
import com.lanrerex.integration.app.Mm1Start;
import com.lanrerex.integration.app.ProcessPerTestRunner;
import com.lanrerex.integration.app.QueuedWork;

import app.config4.ConfigManager;
import app.permission.ProviderUris;
import mm1server.Mm1StandIn;
import ui.dialog.AlertDialog2;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Folders: a note saved from the inbox moves to Saved, whose hint shows only while it is empty; Deleted and Blocked open from the drawer, the outbox
 * from the unsent dialog; search: the results screen lists the notes that match its query.
 */
@RunWith(ProcessPerTestRunner.class)
@Config(shadows = AndroidShowDialog.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoldersSearchTest {

    private static final String MDN = "+15550100123";

    private final Application app = RuntimeEnvironment.getApplication();
    private Mm1StandIn server;
    /** The inbox, open from a new user's first start on a line the carrier's server provisioned. */
    private ActivityController<CM_VnoteInbox> inbox;

    @Before
    public void provisioned() throws Exception {
        server = new Mm1StandIn();
        inbox = Mm1Start.provisioned(MDN, server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void savingAnInboxNoteMovesItToTheSavedFolder() throws Exception {
        // Saved lives in the external store: storage mounted, the notes' audio files where received notes keep theirs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(VnoteHelper.getVnoteStorageDir()).mkdirs();
        for (String sender : new String[]{"5551230001", "5551230002"}) {
            Files.write(new File(VnoteHelper.getVnoteStorageDir(), "VN-" + sender + ".amr").toPath(), new byte[1200]);
        }
        // Empty, Saved (the drawer's row) tells how a note gets there (the storage is there: no "Insert an SD card").
        TextView hint = openFromDrawer(inbox.get(), "Saved", CM_VnoteSaved.class).findViewById(R.id.sdCardMessage);
        assertTrue(hint.isShown());
        assertFalse(hint.getText().toString(), hint.getText().toString().contains("Insert an SD card"));
        NoteRows.stamp(app, NoteRows.insert(app, 3, "5551230001", "Keep this one"), 2000);
        NoteRows.stamp(app, NoteRows.insert(app, 3, "5551230002", "Saved next"), 1000);

        // Back in the inbox, the first row (the latest note) swiped right: its row's Saved button.
        comeBack(inbox);
        assertEquals(3, NoteRows.listCount(inbox.get(), 3)); // with the welcome note
        RecyclerView list = inbox.get().findViewById(R.id.recycler_view);
        assertTrue(NoteRows.rowTexts(list, 0, "Keep this one").contains("Keep this one"));
        NoteRows.swipe(list, ItemTouchHelper.RIGHT);
        NoteRows.holder(list).itemView.findViewById(R.id.button_right).performClick();

        assertEquals(2, count(ProviderUris.vnotes, "dir_id=3 AND is_deleted=0"));
        assertEquals(List.of("Keep this one"), summaries(ProviderUris.vnotesExternal, "dir_id=5"));

        CM_VnoteSaved savedFolder = openFromDrawer(inbox.get(), "Saved", CM_VnoteSaved.class);
        assertEquals(1, NoteRows.listCount(savedFolder, 1));
        assertFalse(savedFolder.findViewById(R.id.sdCardMessage).isShown());

        // Locked from the selection bar (a long press on its row), the note shows the lock, and the bar then offers
        // Unlock; Delete, with another saved note selected too, deletes that one alone and tells so, and Unlock takes
        // the lock off.
        RecyclerView saved = savedFolder.findViewById(R.id.recycler_view);
        NoteRows.longPressRow(saved, 0);
        NoteRows.tapSelectionBarItem(savedFolder, R.id.menu_perma_save_enable);
        assertTrue(lockShown(saved, true));
        // Another note saved from the inbox as the first was (the latest note left there).
        comeBack(inbox);
        assertTrue(NoteRows.rowTexts(list, 0, "Saved next").contains("Saved next"));
        NoteRows.swipe(list, ItemTouchHelper.RIGHT);
        NoteRows.holder(list).itemView.findViewById(R.id.button_right).performClick();
        savedFolder = openFromDrawer(inbox.get(), "Saved", CM_VnoteSaved.class);
        assertEquals(2, NoteRows.listCount(savedFolder, 2));
        saved = savedFolder.findViewById(R.id.recycler_view);
        NoteRows.longPressRow(saved, 0);
        NoteRows.tapRow(saved, 1);
        NoteRows.tapSelectionBarItem(savedFolder, R.id.menu_delete);
        assertEquals("1 of 2 messages deleted\nUnlock the permanently saved message to delete it", snackbar(savedFolder));
        assertEquals(List.of("Keep this one"), summaries(ProviderUris.vnotesExternal, "dir_id=5 AND is_deleted=0"));
        NoteRows.longPressRow(saved, 0);
        assertEquals("Unlock", AppStartTest.texts(NoteRows.tapSelectionBarItem(savedFolder, R.id.menu_perma_save_disable)));
        assertFalse(lockShown(saved, false));

        // With more saved notes than fit on the screen, the rows in view show their notes.
        for (int i = 10; i < 22; i++) {
            NoteRows.insert(app, 5, "55512300" + i, "Saved " + i);
        }
        savedFolder = openFromDrawer(inbox.get(), "Saved", CM_VnoteSaved.class);
        assertEquals(13, NoteRows.listCount(savedFolder, 13));
        for (int row = 0; row < 5; row++) {
            assertTrue(NoteRows.rowTexts(savedFolder.findViewById(R.id.recycler_view), row, "555-123").contains("555-123"));
        }
        AppStartTest.writePng(savedFolder.getWindow().getDecorView(), new File("target/saved.png"));
    }

    /**
     * Deleted and Blocked open from the inbox's drawer and list their notes: two deleted from the inbox, one from a
     * caller blocked in the settings' call services; Empty folder in Deleted's menu, confirmed, empties it.
     */
    @Test
    public void deletedAndBlockedOpenFromTheDrawerAndEmptyFolderEmptiesDeleted() throws Exception {
        AutoEmptyTest.block(inbox.get(), "+15551230004");
        Mm1Start.voicemailsArrive(server, MDN, "+15551230001", "+15551230002", "+15551230003", "+15551230004");
        comeBack(inbox);
        RecyclerView list = inbox.get().findViewById(R.id.recycler_view);
        for (int left = 4; left > 2; left--) {
            NoteRows.listCount(inbox.get(), left); // with the welcome note
            NoteRows.swipe(list, ItemTouchHelper.LEFT);
            NoteRows.holder(list).itemView.findViewById(R.id.button_left).performClick(); // Deleted
        }
        assertEquals(2, NoteRows.listCount(inbox.get(), 2));
        AppStartTest.writePng(inbox.get().getWindow().getDecorView(), new File("target/inbox.png"));

        CM_BlockedFolderForm blocked = openFromDrawer(inbox.get(), "Blocked", CM_BlockedFolderForm.class);
        assertEquals(1, NoteRows.listCount(blocked, 1));
        assertTrue(NoteRows.rowTexts(blocked.findViewById(R.id.recycler_view), 0, "555-123-0004").contains("555-123-0004"));
        AppStartTest.writePng(blocked.getWindow().getDecorView(), new File("target/blocked.png"));

        CM_DeletedFolderForm deleted = openFromDrawer(inbox.get(), "Deleted", CM_DeletedFolderForm.class);
        assertEquals(2, NoteRows.listCount(deleted, 2));
        assertTrue(NoteRows.rowTexts(deleted.findViewById(R.id.recycler_view), 0, "555-123-000").contains("555-123-000"));
        AppStartTest.writePng(deleted.getWindow().getDecorView(), new File("target/deleted.png"));
        NoteRows.tapMenuItem(deleted, R.id.action_empty_folder);
        ((AlertDialog2) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && count(ProviderUris.vnotes, "dir_id=6 AND is_deleted!=2") > 0; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the task empties the folder off the main thread
            Thread.sleep(100);
        }
        assertEquals(0, count(ProviderUris.vnotes, "dir_id=6 AND is_deleted!=2"));
        assertEquals(0, NoteRows.listCount(deleted, 0));
        assertEquals(2, count(ProviderUris.vnotes, "dir_id=3 AND is_deleted=0"));
    }

    /** Empty folder in Blocked's menu asks first: the blocked note stays until the confirmation is accepted. */
    @Test
    public void emptyFolderInBlockedAsksBeforeDeleting() throws Exception {
        NoteRows.insert(app, 7, "5551230004", "Blocked caller");
        comeBack(inbox);
        CM_BlockedFolderForm blocked = openFromDrawer(inbox.get(), "Blocked", CM_BlockedFolderForm.class);
        assertEquals(1, NoteRows.listCount(blocked, 1));
        NoteRows.tapMenuItem(blocked, R.id.action_empty_folder);
        ShadowLooper.idleMainLooper();
        assertEquals(1, count(ProviderUris.vnotes, "dir_id=7 AND is_deleted=0"));
        ((AlertDialog2) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, count(ProviderUris.vnotes, "dir_id=7 AND is_deleted=0"));
    }

    /**
     * The inbox's unsent dialog opens the outbox on the notes the carrier's server did not take; one deleted from
     * the selection bar leaves the list, and Retry in the menu sends the other once the server answers: the outbox
     * empties and closes.
     */
    @Test
    public void unsentNotesOpenFromTheInboxDialogAndDeleteAndRetryWork() throws Exception {
        // While the carrier's server does not answer (the app's MM1 setting points at one that is down), two notes
        // recorded from the inbox's Compose item and sent stay in the outbox. The user leaves the app with Back;
        // opened again from the launcher, the inbox tells of them.
        Mm1StandIn down = new Mm1StandIn();
        down.stop();
        ConfigManager.getInstance().putString(4864, 0, down.locatorUrl());
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        ComposeSendTest.sendNamingTheSender(ComposeSendTest.recordTo(inbox.get(), "+16502530001"), "Me");
        QueuedWork.run(app, "com.lanrerex");
        Thread.sleep(1000); // a note's send time, to the second, is its message key: no two in one second
        AppStartTest.tap(ComposeSendTest.recordTo(inbox.get(), "+16502530002").findViewById(R.id.menu_send));
        QueuedWork.run(app, "com.lanrerex");
        assertEquals(1, server.posted(0x80).size()); // the activation alone
        inbox.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        inbox.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(inbox.get().isFinishing());
        inbox.pause().stop().destroy();
        inbox = open(CM_VnoteInbox.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        AlertDialog2 unsent = (AlertDialog2) ShadowDialog.getLatestDialog();
        assertEquals("View messages", unsent.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        unsent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        CM_VnoteOutbox outbox = open(CM_VnoteOutbox.class, started(inbox.get(), CM_VnoteOutbox.class)).get();
        ListView list = outbox.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        AppStartTest.writePng(outbox.getWindow().getDecorView(), new File("target/outbox.png"));

        // Long-press the newest note, Delete in the selection bar, confirm: it leaves the outbox.
        list.getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Delete", AppStartTest.texts(NoteRows.tapSelectionBarItem(outbox, R.id.menu_delete_cab_outbox)));
        ((AlertDialog2) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the delete runs behind its progress dialog
        assertEquals(1, list.getCount());
        assertEquals(1, count(ProviderUris.vnotes, "dir_id=1 AND is_deleted=0"));
        QueuedWork.run(app, "com.lanrerex");

        // The server answers again: Retry sends the note left, which leaves the outbox, and the screen closes.
        ConfigManager.getInstance().putString(4864, 0, server.locatorUrl());
        NoteRows.tapMenuItem(outbox, R.id.menu_retry_send_outbox);
        assertEquals("Retry sending", ((Toolbar) outbox.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_retry_send_outbox).getTitle().toString());
        QueuedWork.runUntil(app, "com.lanrerex", () -> outbox.isFinishing() && server.posted(0x80).size() > 1);
        assertEquals(2, server.posted(0x80).size());
        assertTrue(new String(server.posted(0x80).get(1), StandardCharsets.ISO_8859_1).contains("+16502530001"));
        assertEquals(0, count(ProviderUris.vnotes, "dir_id=1"));
        assertEquals(0, list.getCount());
        assertTrue(outbox.isFinishing());
    }

    @Test
    public void searchListsTheNotesMatchingTheQuery() throws Exception {
        NoteRows.insert(app, 3, "5551230001", "Dentist appointment moved");
        NoteRows.insert(app, 3, "5551230002", "Call me back about the car");

        // Back in the inbox, Search in its menu opens the results screen; the query is typed into its field.
        comeBack(inbox);
        NoteRows.tapMenuItem(inbox.get(), R.id.action_search);
        CM_VnoteSearchResultsActivity results = open(CM_VnoteSearchResultsActivity.class,
                started(inbox.get(), CM_VnoteSearchResultsActivity.class)).get();
        AppStartTest.type(results.findViewById(R.id.search_view), "dentist");
        assertEquals(1, NoteRows.listCount(results, 1));
        String row = NoteRows.rowTexts(results.findViewById(R.id.recycler_view), 0, "Dentist appointment moved");
        assertTrue(row, row.contains("Dentist appointment moved") && row.contains("555-123-0001"));
        AppStartTest.writePng(results.getWindow().getDecorView(), new File("target/search.png"));
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type).create()
                : Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) return null;
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private int count(Uri uri, String where) {
        try (Cursor c = app.getContentResolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    /** Whether the first row shows its lock mark, once it shows as expected or a timeout (the lock is written off the main thread). */
    private static boolean lockShown(RecyclerView list, boolean expected) throws InterruptedException {
        for (int i = 0; i < 50 && NoteRows.holder(list).itemView.findViewById(R.id.permaSaveIndicator).isShown() != expected; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        return NoteRows.holder(list).itemView.findViewById(R.id.permaSaveIndicator).isShown();
    }

    /** The text of the snackbar that the screen shows, once it shows one (the move it tells of runs off the main thread). */
    private static String snackbar(Activity activity) throws InterruptedException {
        View text = null;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && text == null; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            text = OmtpSyncTest.find(activity.getWindow().getDecorView(), view -> view.getId() == R.id.snackbar_text && view.isShown());
        }
        assertNotNull("no snackbar", text);
        return ((TextView) text).getText().toString();
    }

    /** The txt_summary of each note that the selection finds. */
    private List<String> summaries(Uri uri, String where) {
        List<String> summaries = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"txt_summary"}, where, null, null)) {
            while (c.moveToNext()) {
                summaries.add(c.getString(0));
            }
        }
        return summaries;
    }

    /** The user leaves the inbox for another app and comes back to it. */
    private static void comeBack(ActivityController<CM_VnoteInbox> inbox) {
        inbox.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
    }

    /** The drawer, opened with the toolbar's navigation button; its folder row of that name tapped: the folder's screen it starts, opened as Android would. */
    private <T extends Activity> T openFromDrawer(CM_VnoteInbox inbox, String folder, Class<T> type) {
        NoteRows.openDrawer(inbox);
        RecyclerView drawer = inbox.findViewById(R.id.navigationList1);
        for (int i = 0; i < drawer.getAdapter().getItemCount(); i++) {
            if (folder.equals(((TextView) NoteRows.row(drawer, i).findViewById(R.id.folderName)).getText().toString())) {
                NoteRows.tapRow(drawer, i);
                return open(type, started(inbox, type)).get();
            }
        }
        throw new AssertionError("no drawer row " + folder);
    }

    /** The next activity started for that class (others, such as system settings screens, are passed over). */
    private static Intent started(Activity from, Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())));
        assertNotNull(type.getName(), intent);
        return intent;
    }
}
