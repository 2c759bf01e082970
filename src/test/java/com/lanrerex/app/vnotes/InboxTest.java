package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.albebex.vvm.R;

import com.albebex.vvm.AppStartTest;
import com.lanrerex.integration.app.Mm1Start;
import com.lanrerex.integration.app.ProcessPerTestRunner;
import com.lanrerex.integration.app.QueuedWork;

import app.config4.ConfigManager;
import app.permission.ProviderUris;
import mm1server.Mm1StandIn;
import vtt.VttRestStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The inbox that a new user's first start left open once it provisioned the line: the voicemails the carrier
 * delivers are listed, each row with its caller beside the avatar; the MWI buttons stay hidden with nothing waiting;
 * a long press selects a note and the selection bar marks it read; the menu sorts them, a swipe marks one for
 * Deleted, undo or confirm follows; the toolbar's Refresh has the carrier announce again what the app lacks.
 */
@RunWith(ProcessPerTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InboxTest {

    private static final String MDN = "+15550100123";

    @Test
    public void inboxListsItsNotesSelectsSortsSwipesAndRefreshes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Mm1StandIn server = new Mm1StandIn();
        VttRestStandIn rest = new VttRestStandIn(server);
        ConfigManager.getInstance().putString(6144, 0, rest.baseUrl()); // the app's REST setting: the carrier's server
        CM_VnoteInbox inbox = Mm1Start.provisioned(MDN, server).get(); // the inbox stays open
        long provisioned = System.currentTimeMillis();
        long older = Mm1Start.receive(server, MDN, "+15551230001");
        Thread.sleep(1000); // the next one is sent a second later
        long newer = Mm1Start.receive(server, MDN, "+15551230009");

        // The list loads its cursor off the main thread, then binds on it.
        assertEquals(3, NoteRows.listCount(inbox, 3)); // with the welcome note that the provisioned start left
        RecyclerView list = inbox.findViewById(R.id.recycler_view);
        long welcome = list.getAdapter().getItemId(2);
        assertOrder(list, newer, older, welcome); // newest first; the welcome note has no send time
        AppStartTest.writePng(inbox.getWindow().getDecorView(), new File("target/inbox-open.png"));

        // Nothing is waiting on the server: the section with Download pending and Call voicemail stays hidden.
        assertFalse(inbox.findViewById(R.id.btnDownloadPending).isShown());
        assertFalse(inbox.findViewById(R.id.callVoicemailButton).isShown());

        // A row shows the caller beside its avatar, the summary below the caller.
        View row = NoteRows.holder(list).itemView;
        View photo = row.findViewById(R.id.photo);
        View name = row.findViewById(R.id.name);
        assertTrue(name.getLeft() >= photo.getRight() && name.getTop() < photo.getBottom());
        assertTrue(row.findViewById(R.id.summaryText).getTop() >= name.getBottom());

        // A long press selects the unread newest note; Mark as read in the selection bar: the stored status gains the
        // read bit (2), not the row's selection (4).
        NoteRows.longPressRow(list, 0);
        NoteRows.tapSelectionBarItem(inbox, R.id.menu_cab_mark_as_read);
        Uri selected = ContentUris.withAppendedId(ProviderUris.vnotes, newer);
        for (int i = 0; i < 50 && count(app, selected, "(status & 6)=2") == 0; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the progress dialog, then the update off the main thread
            Thread.sleep(100);
        }
        assertEquals(1, count(app, selected, "(status & 6)=2"));

        // Marked unread again (0x100000), then marked read together with the older note: the older note's change
        // record for the carrier's server holds its own old and new status, not the newer one's.
        NoteRows.longPressRow(list, 0);
        NoteRows.tapSelectionBarItem(inbox, R.id.menu_cab_mark_as_unread);
        await(app, selected, "(status & 2)=0");
        NoteRows.longPressRow(list, 0);
        NoteRows.tapRow(list, 1);
        NoteRows.tapSelectionBarItem(inbox, R.id.menu_cab_mark_as_read);
        await(app, ContentUris.withAppendedId(ProviderUris.vnotes, older), "(status & 2)=2");
        assertEquals(1, count(app, ProviderUris.changes, "record_id=" + older + " AND ((old_status | new_status) & 1048576)=0"));

        // The toolbar's menu: Sort, By caller; the setting is stored and the list reloads in that order (the
        // welcome note has no caller). By date again puts the newest first.
        NoteRows.tapMenuItem(inbox, R.id.sort_by_caller);
        assertEquals(4, VnoteManager.getSortOrder());
        assertOrder(list, welcome, older, newer);
        NoteRows.tapMenuItem(inbox, R.id.sort_by_date);
        assertOrder(list, newer, older, welcome);

        // Swipe the first row left: it turns into its undo row; the note stays in the inbox until confirmed.
        NoteRows.swipe(list, ItemTouchHelper.LEFT);
        assertEquals(2, NoteRows.holder(list).getItemViewType());
        NoteRows.holder(list).itemView.findViewById(R.id.button_right).performClick(); // Undo
        assertEquals(0, NoteRows.holder(list).getItemViewType());
        assertEquals(3, count(app, ProviderUris.vnotes, "dir_id=3 AND is_deleted=0"));

        // Swiped again and confirmed: the note leaves the inbox for Deleted.
        NoteRows.swipe(list, ItemTouchHelper.LEFT);
        NoteRows.holder(list).itemView.findViewById(R.id.button_left).performClick(); // Deleted
        assertEquals(2, NoteRows.listCount(inbox, 2));
        assertEquals(1, count(app, selected, "dir_id=6"));
        assertOrder(list, older, welcome);

        // A voicemail whose push is lost on the way. The app resynced by itself once provisioned and takes a Refresh a
        // minute after that: Refresh in the toolbar's menu; the carrier's server has the push sent again.
        server.deposit(MDN, "+15551230002", "audio/amr", Mm1Start.AMR);
        assertEquals(1, server.takeSms(MDN).size());
        while (System.currentTimeMillis() < provisioned + 60_500) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(200);
        }
        NoteRows.tapMenuItem(inbox, R.id.menu_resync);
        QueuedWork.runUntil(app, "com.lanrerex", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.resync_successful), ShadowToast.getTextOfLatestToast());
        Mm1Start.deliverSms(server.takeSms(MDN));
        QueuedWork.runUntil(app, "com.lanrerex", () -> count(app, ProviderUris.vnotes, "dir_id=3") == 3);
        assertEquals(3, NoteRows.listCount(inbox, 3));
        rest.stop();
        server.stop();
    }

    private static int count(Application app, Uri notes, String where) {
        try (Cursor c = app.getContentResolver().query(notes, null, where, null, null)) {
            return c.getCount();
        }
    }

    private static void await(Application app, Uri notes, String where) throws InterruptedException {
        for (int i = 0; i < 50 && count(app, notes, where) == 0; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertEquals(1, count(app, notes, where));
    }

    /** The list shows the notes in that order, once its reload (off the main thread) is bound. */
    private static void assertOrder(RecyclerView list, Long... expected) throws InterruptedException {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 30 && !List.of(expected).equals(ids); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            NoteRows.holder(list);
            ids.clear();
            for (int row = 0; row < list.getAdapter().getItemCount(); row++) {
                ids.add(list.getAdapter().getItemId(row));
            }
        }
        assertEquals(List.of(expected), ids);
    }

}
