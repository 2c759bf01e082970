package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.lanrerex.app.activities.SM_CustomNewFolderActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lanrerex.integration.app.AndroidShowDialog;
import com.lanrerex.integration.app.Mm1Start;
import com.lanrerex.integration.app.ProcessPerTestRunner;

import app.vtr.SubscribeTest;
import input.FolderNameDialog;
import mm1server.Mm1StandIn;
import ui.dialog.AlertDialog2;
import vtt.VttRestStandIn;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Custom folders: the drawer's Create new folder makes one, a note moved into it is listed there;
 * the drawer: folder counts follow a move, and a folder row opens its screen.
 */
@RunWith(ProcessPerTestRunner.class)
@Config(shadows = AndroidShowDialog.class)
public class CustomFoldersDrawerTest {

    /**
     * Two voicemails arrive through the carrier's MM1 server (Saved and custom folders live in the external store,
     * mounted); the user comes back to the inbox.
     */
    private static CM_VnoteInbox notesArrive(ActivityController<CM_VnoteInbox> inbox, Mm1StandIn mm1, String mdn) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Mm1Start.voicemailsArrive(mm1, mdn, "+15551230001", "+15551230002");
        mm1.stop();
        inbox.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        return inbox.get();
    }

    @Test
    public void aNoteMovedIntoANewCustomFolderIsListedThere() throws Exception {
        // Custom folders are a premium feature: the plan, paid by this test's own call, is subscribed from the drawer
        // that the carrier's remote settings give its billing rows.
        FirebaseRemoteConfig.getInstance().publish(Map.of("vvm_ads_config",
                SubscribeTest.SUPPORTED_SIM + "\"dish_flavor_settings\": [{\"name\": \"default\", \"billing_version\": 1}]}"));
        VttRestStandIn server = SubscribeTest.carrierServer();
        ActivityController<CM_VnoteInbox> provisioned = SubscribeTest.provision(server);
        Mm1StandIn mm1 = new Mm1StandIn(); // the carrier's configuration SMS points the line at its MM1 server
        mm1.configure("+1" + SubscribeTest.MDN, 4864, mm1.locatorUrl());
        CM_VnoteInbox inbox = notesArrive(provisioned, mm1, "+1" + SubscribeTest.MDN);
        SubscribeTest.subscribePaid(server, inbox, 0);
        server.stop();
        // The two notes, and the welcome note that the provisioned start left.
        assertEquals(3, NoteRows.listCount(inbox, 3));
        NoteRows.openDrawer(inbox);
        AppStartTest.tap(inbox.findViewById(R.id.layoutCreateNewFolder));
        FolderNameDialog name = (FolderNameDialog) ShadowDialog.getLatestDialog();
        name.getInputField().setText("Family");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Family", FolderManager.getInstance().getFolders().get(0).name);

        // Close the drawer, long-press a note, tap another to select it too, Move, pick the new folder.
        NoteRows.closeDrawer(inbox);
        NoteRows.longPressRow(inbox.findViewById(R.id.recycler_view), 0);
        NoteRows.tapRow(inbox.findViewById(R.id.recycler_view), 1);
        NoteRows.tapSelectionBarItem(inbox, R.id.menu_move);
        ListView folders = ((AlertDialog2) ShadowDialog.getLatestDialog()).getListView();
        int family = 0;
        while (!"Family".equals(folders.getAdapter().getItem(family).toString())) family++;
        AppStartTest.tap(folders.getChildAt(family));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the move starts behind its progress dialog
        assertEquals(1, NoteRows.listCount(inbox, 1));

        // The drawer lists the folder; its row opens the folder's screen, which lists both notes, each row showing its own.
        NoteRows.openDrawer(inbox);
        View customFolders = inbox.findViewById(R.id.customFolderRecyclerView);
        assertTrue(((View) customFolders.getParent()).findViewById(R.id.noOfItems).getBottom() <= customFolders.getTop());
        NoteRows.tapRow(inbox.findViewById(R.id.customFolderRecyclerView), 0);
        Intent opened = shadowOf(inbox).getNextStartedActivity();
        assertEquals(SM_CustomNewFolderActivity.class.getName(), opened.getComponent().getClassName());
        SM_CustomNewFolderActivity folder = open(SM_CustomNewFolderActivity.class, opened);
        assertEquals(2, NoteRows.listCount(folder, 2));
        RecyclerView list = folder.findViewById(R.id.recycler_view);
        String rows = NoteRows.rowTexts(list, 0, "555-123-000") + "\n" + NoteRows.rowTexts(list, 1, "555-123-000");
        assertTrue(rows, rows.contains("555-123-0001") && rows.contains("555-123-0002"));
    }

    @Test
    public void drawerCountsFollowAMoveAndARowOpensItsFolder() throws Exception {
        Mm1StandIn mm1 = new Mm1StandIn();
        CM_VnoteInbox inbox = notesArrive(Mm1Start.provisioned("+15550100123", mm1), mm1, "+15550100123");
        assertEquals(3, NoteRows.listCount(inbox, 3)); // with the welcome note
        RecyclerView drawer = inbox.findViewById(R.id.navigationList1);
        assertEquals("3", count(drawer, 0, "3")); // Inbox, Saved, Deleted, Blocked
        assertEquals("", count(drawer, 1, ""));

        RecyclerView list = inbox.findViewById(R.id.recycler_view);
        NoteRows.swipe(list, ItemTouchHelper.RIGHT);
        NoteRows.holder(list).itemView.findViewById(R.id.button_right).performClick(); // Saved
        assertEquals("2", count(drawer, 0, "2"));
        assertEquals("1", count(drawer, 1, "1"));

        NoteRows.openDrawer(inbox);
        NoteRows.tapRow(drawer, 1);
        assertEquals(CM_VnoteSaved.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
    }

    /** The drawer counts off the main thread, then binds on it; polls until the row shows the expected count. */
    private static String count(RecyclerView drawer, int row, String expected) {
        String last = null;
        for (int i = 0; i < 30 && !expected.equals(last); i++) {
            ShadowLooper.idleMainLooper();
            View child = NoteRows.row(drawer, row);
            if (child != null) last = ((TextView) child.findViewById(R.id.noOfItems)).getText().toString();
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        }
        return last;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
