package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.lanrerex.app.activities.SM_OOBE_MainActivity;
import com.lanrerex.integration.app.AndroidShowDialog;
import com.lanrerex.integration.app.ProcessPerTestRunner;
import com.lanrerex.integration.app.QueuedWork;

import app.config4.ConfigManager;
import app.events.EventManager;
import app.permission.ProviderUris;
import app.vtr.SubscribeTest;
import dopserver.DopStandIn;
import mm1server.Mm1StandIn;
import ui.dialog.AlertDialog2;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Folders (job M3): a note saved from the inbox moves to Saved, whose hint shows only while it is empty; Deleted and Blocked open from the drawer, the outbox
 * from the unsent dialog; search (job M4): the results screen lists the notes that match its query.
 */
@RunWith(ProcessPerTestRunner.class)
@Config(shadows = AndroidShowDialog.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoldersSearchTest {

    private Application app;

    @Before
    public void provisioned() {
        app = RuntimeEnvironment.getApplication();
        SM_OOBE_MainActivity.setShowOobe(app, 1);
        ConfigManager.getInstance().isValid(12812, 0, 0);
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_SMS",
                "android.permission.READ_CONTACTS", "android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_PHONE_NUMBERS", "android.permission.CALL_PHONE");
    }

    @Test
    public void savingAnInboxNoteMovesItToTheSavedFolder() throws Exception {
        // Saved lives in the external store: storage mounted, the note's audio file where received notes keep theirs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File audio = new File(VnoteHelper.getVnoteStorageDir(), "VN-5551230001.amr");
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), new byte[1200]);
        // Empty, Saved tells how a note gets there (the storage is there: no "Insert an SD card").
        TextView hint = open(CM_VnoteSaved.class, null).get().findViewById(R.id.sdCardMessage);
        assertTrue(hint.isShown());
        assertFalse(hint.getText().toString(), hint.getText().toString().contains("Insert an SD card"));
        NoteRows.insert(app, 3, "5551230001", "Keep this one");
        NoteRows.insert(app, 3, "5551230002", "Stays in the inbox");

        // The first row (no send time on either note: the first stored) swiped right: its row's Saved button.
        ActivityController<CM_VnoteInbox> inbox = open(CM_VnoteInbox.class, null);
        assertEquals(2, NoteRows.listCount(inbox.get(), 2));
        RecyclerView list = inbox.get().findViewById(R.id.recycler_view);
        NoteRows.swipe(list, ItemTouchHelper.RIGHT);
        NoteRows.holder(list).itemView.findViewById(R.id.button_right).performClick();

        assertEquals(1, count(ProviderUris.vnotes, "dir_id=3 AND is_deleted=0"));
        assertEquals(1, count(ProviderUris.vnotesExternal, "dir_id=5 AND txt_summary='Keep this one'"));

        ActivityController<CM_VnoteSaved> savedFolder = open(CM_VnoteSaved.class, null);
        assertNotNull(savedFolder);
        assertEquals(1, NoteRows.listCount(savedFolder.get(), 1));
        assertFalse(savedFolder.get().findViewById(R.id.sdCardMessage).isShown());

        // With more saved notes than fit on the screen, the rows in view show their notes.
        for (int i = 10; i < 22; i++) {
            NoteRows.insert(app, 5, "55512300" + i, "Saved " + i);
        }
        savedFolder = open(CM_VnoteSaved.class, null);
        assertEquals(13, NoteRows.listCount(savedFolder.get(), 13));
        for (int row = 0; row < 5; row++) {
            assertTrue(NoteRows.rowTexts(savedFolder.get().findViewById(R.id.recycler_view), row, "555123").contains("555123"));
        }
        AppStartTest.writePng(savedFolder.get().getWindow().getDecorView(), new File("target/saved.png"));
    }

    /**
     * Deleted and Blocked open from the inbox's drawer and list their notes; Empty folder in Deleted's menu,
     * confirmed, empties it.
     */
    @Test
    public void deletedAndBlockedOpenFromTheDrawerAndEmptyFolderEmptiesDeleted() throws Exception {
        NoteRows.insert(app, 3, "5551230001", "Still in the inbox");
        NoteRows.insert(app, 6, "5551230002", "Deleted last week");
        NoteRows.insert(app, 6, "5551230003", "Deleted yesterday");
        NoteRows.insert(app, 7, "5551230004", "From a blocked number");
        CM_VnoteInbox inbox = open(CM_VnoteInbox.class, null).get();
        assertEquals(1, NoteRows.listCount(inbox, 1));
        AppStartTest.writePng(inbox.getWindow().getDecorView(), new File("target/inbox.png"));

        CM_BlockedFolderForm blocked = openFromDrawer(inbox, "Blocked", CM_BlockedFolderForm.class);
        assertEquals(1, NoteRows.listCount(blocked, 1));
        assertTrue(NoteRows.rowTexts(blocked.findViewById(R.id.recycler_view), 0, "5551230004").contains("5551230004"));
        AppStartTest.writePng(blocked.getWindow().getDecorView(), new File("target/blocked.png"));

        CM_DeletedFolderForm deleted = openFromDrawer(inbox, "Deleted", CM_DeletedFolderForm.class);
        assertEquals(2, NoteRows.listCount(deleted, 2));
        assertTrue(NoteRows.rowTexts(deleted.findViewById(R.id.recycler_view), 0, "555123000").contains("555123000"));
        AppStartTest.writePng(deleted.getWindow().getDecorView(), new File("target/deleted.png"));
        NoteRows.tapMenuItem(deleted, R.id.action_empty_folder);
        ((AlertDialog2) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && count(ProviderUris.vnotes, "dir_id=6 AND is_deleted!=2") > 0; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the task empties the folder off the main thread
            Thread.sleep(100);
        }
        assertEquals(0, count(ProviderUris.vnotes, "dir_id=6 AND is_deleted!=2"));
        assertEquals(0, NoteRows.listCount(deleted, 0));
        assertEquals(1, count(ProviderUris.vnotes, "dir_id=3 AND is_deleted=0"));
    }

    /**
     * The inbox's unsent dialog opens the outbox on the notes the carrier's server did not take; one deleted from
     * the selection bar leaves the list, and Retry in the menu sends the other once the server answers: the outbox
     * empties and closes.
     */
    @Test
    public void unsentNotesOpenFromTheInboxDialogAndDeleteAndRetryWork() throws Exception {
        Mm1StandIn down = new Mm1StandIn();
        String unreachable = down.locatorUrl();
        down.stop();
        Mm1StandIn server = new Mm1StandIn();
        try {
            // The network is up, the subscriber active; the server does not answer while the notes are first sent.
            ConfigManager.getInstance().putString(4864, 0, unreachable);
            ConfigManager.getInstance().putString(0, 0, "+15550100123");
            EventManager.getInstance().postEvent(81, null, 0, 0);
            ConfigManager.getInstance().putInt(1048, 0, 1, false);
            EventManager.getInstance().postEvent(82, null, 0, 0);
            DopStandIn dop = new DopStandIn();
            SubscribeTest.checkLineOnDop(dop, "+15550100123");
            dop.stop();
            outboxNote("+16502530001", 1);
            outboxNote("+16502530002", 2);
            QueuedWork.run(app, "com.lanrerex");

            CM_VnoteInbox inbox = open(CM_VnoteInbox.class, null).get();
            AlertDialog2 unsent = (AlertDialog2) ShadowDialog.getLatestDialog();
            assertEquals("View messages", unsent.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            unsent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            CM_VnoteOutbox outbox = open(CM_VnoteOutbox.class, started(inbox, CM_VnoteOutbox.class)).get();
            ListView list = outbox.findViewById(android.R.id.list);
            assertEquals(2, list.getCount());
            AppStartTest.writePng(outbox.getWindow().getDecorView(), new File("target/outbox.png"));

            // Long-press the newest note, Delete in the selection bar, confirm: it leaves the outbox.
            list.getChildAt(0).performLongClick();
            ShadowLooper.idleMainLooper();
            ((ActionMode) ReflectionHelpers.getField(outbox, "actionMode")).getMenu().performIdentifierAction(R.id.menu_delete_cab_outbox, 0);
            ((AlertDialog2) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the delete runs behind its progress dialog
            assertEquals(1, list.getCount());
            assertEquals(1, count(ProviderUris.vnotes, "dir_id=1 AND is_deleted=0"));
            QueuedWork.run(app, "com.lanrerex");

            // The server answers again; Retry sends the note left, which leaves the outbox, and the screen closes.
            ConfigManager.getInstance().putString(4864, 0, server.locatorUrl());
            NoteRows.tapMenuItem(outbox, R.id.menu_retry_send_outbox);
            QueuedWork.runUntil(app, "com.lanrerex", () -> outbox.isFinishing());
            assertEquals(1, server.posted(0x80).size());
            assertTrue(new String(server.posted(0x80).get(0), StandardCharsets.ISO_8859_1).contains("+16502530001"));
            assertEquals(0, count(ProviderUris.vnotes, "dir_id=1"));
            assertEquals(0, list.getCount());
            assertTrue(outbox.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void searchListsTheNotesMatchingTheQuery() throws Exception {
        NoteRows.insert(app, 3, "5551230001", "Dentist appointment moved");
        NoteRows.insert(app, 3, "5551230002", "Call me back about the car");

        // Search in the inbox's menu opens the results screen; the query is typed into its field.
        CM_VnoteInbox inbox = open(CM_VnoteInbox.class, null).get();
        NoteRows.tapMenuItem(inbox, R.id.action_search);
        CM_VnoteSearchResultsActivity results = open(CM_VnoteSearchResultsActivity.class,
                started(inbox, CM_VnoteSearchResultsActivity.class)).get();
        ((EditText) results.findViewById(R.id.search_view)).setText("dentist");
        assertEquals(1, NoteRows.listCount(results, 1));
        String row = NoteRows.rowTexts(results.findViewById(R.id.recycler_view), 0, "Dentist appointment moved");
        assertTrue(row, row.contains("Dentist appointment moved") && row.contains("5551230001"));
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

    /** An unsent note in the outbox, to a number, with its audio file; out_timestamp is its message key. */
    private void outboxNote(String to, int order) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File audio = new File(VnoteHelper.getVnoteStorageDir(), "VN-" + to + ".amr");
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), "#!AMR\n\u0004voice".getBytes(StandardCharsets.ISO_8859_1));
        Uri note = NoteRows.insert(app, 1, to, "To " + to);
        ContentValues values = new ContentValues();
        values.put("recipient_mdns", to);
        values.put("out_timestamp", System.currentTimeMillis() / 1000L + order);
        app.getContentResolver().update(note, values, null, null);
    }

    /** The drawer's folder row of that name, tapped; the folder's screen it starts, opened as Android would. */
    private <T extends Activity> T openFromDrawer(CM_VnoteInbox inbox, String folder, Class<T> type) {
        RecyclerView drawer = inbox.findViewById(R.id.navigationList1);
        for (int i = 0; i < drawer.getAdapter().getItemCount(); i++) {
            View row = NoteRows.row(drawer, i);
            if (folder.equals(((TextView) row.findViewById(R.id.folderName)).getText().toString())) {
                row.performClick();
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
