package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;

import com.lanrerex.integration.app.Mm1Start;
import com.lanrerex.integration.app.ProcessPerTestRunner;

import app.permission.ProviderUris;
import mm1server.Mm1StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The inbox (job M2) after onboarding and provisioning: the notes in the app's database, stored through its own
 * provider, are listed from the DB, each row with its caller beside the avatar; the MWI buttons stay hidden with
 * nothing waiting; the avatar's tap selects a note and the selection bar marks it read; the menu sorts them, a
 * swipe marks one for Deleted, undo or confirm follows.
 */
@RunWith(ProcessPerTestRunner.class)
public class InboxTest {

    private static final String MDN = "+15550100123";

    @Test
    public void inboxListsItsNotesAndMarksASelectionRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Mm1StandIn server = new Mm1StandIn();
        ActivityController<CM_VnoteInbox> opened = Mm1Start.provisioned(MDN, server);
        server.stop();
        Uri first = NoteRows.insert(app, 3, "5551230001", "First note");
        NoteRows.insert(app, 3, "5551230002", "Second note");
        NoteRows.insert(app, 5, "5551230003", "A saved note");
        assertNotNull(first);
        try (Cursor listed = app.getContentResolver().query(ProviderUris.vnotes, null, "dir_id=3", null, null)) {
            assertEquals(3, listed.getCount()); // with the welcome note that the provisioned start left
        }
        // The user leaves the inbox and comes back to it.
        opened.pause().stop().restart().resume();
        CM_VnoteInbox inbox = opened.get();

        // The list loads its cursor off the main thread, then binds on it.
        assertEquals(3, NoteRows.listCount(inbox, 3));

        // Nothing is waiting on the server: the section with Download pending and Call voicemail stays hidden.
        assertFalse(inbox.findViewById(R.id.btnDownloadPending).isShown());
        assertFalse(inbox.findViewById(R.id.callVoicemailButton).isShown());

        // A row shows the caller beside its avatar, the summary below the caller.
        RecyclerView list = inbox.findViewById(R.id.recycler_view);
        View row = NoteRows.holder(list).itemView;
        View photo = row.findViewById(R.id.photo);
        View name = row.findViewById(R.id.name);
        assertTrue(name.getLeft() >= photo.getRight() && name.getTop() < photo.getBottom());
        assertTrue(row.findViewById(R.id.summaryText).getTop() >= name.getBottom());

        // A tap on an unread note's avatar selects it; Mark as read in the selection bar: the stored status gains the
        // read bit (2), not the row's selection (4).
        long selected = ContentUris.parseId(first);
        int position = 0;
        while (list.getAdapter().getItemId(position) != selected) position++;
        AppStartTest.tap(NoteRows.row(list, position).findViewById(R.id.photo));
        NoteRows.holder(list); // drawn as selected
        NoteRows.tapSelectionBarItem(inbox, R.id.menu_cab_mark_as_read);
        for (int i = 0; i < 50 && count(app, ContentUris.withAppendedId(ProviderUris.vnotes, selected), "(status & 6)=2") == 0; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the progress dialog, then the update off the main thread
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        }
        assertEquals(1, count(app, ContentUris.withAppendedId(ProviderUris.vnotes, selected), "(status & 6)=2"));
    }

    @Test
    public void sortSwipeDeleteAndUndo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Mm1StandIn server = new Mm1StandIn();
        ActivityController<CM_VnoteInbox> opened = Mm1Start.provisioned(MDN, server);
        server.stop();
        long newer = NoteRows.stamp(app, NoteRows.insert(app, 3, "5551230009", "Newer, later caller"), 2000);
        long older = NoteRows.stamp(app, NoteRows.insert(app, 3, "5551230001", "Older, first caller"), 1000);
        opened.pause().stop().restart().resume(); // the user leaves the inbox and comes back to it
        CM_VnoteInbox inbox = opened.get();
        assertEquals(3, NoteRows.listCount(inbox, 3));
        RecyclerView list = inbox.findViewById(R.id.recycler_view);
        long welcome = list.getAdapter().getItemId(2);
        assertOrder(list, newer, older, welcome); // newest first; the welcome note has no send time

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
        assertEquals(1, count(app, ContentUris.withAppendedId(ProviderUris.vnotes, newer), "dir_id=6"));
        assertOrder(list, older, welcome);
    }

    private static int count(Application app, Uri notes, String where) {
        try (Cursor c = app.getContentResolver().query(notes, null, where, null, null)) {
            return c.getCount();
        }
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
