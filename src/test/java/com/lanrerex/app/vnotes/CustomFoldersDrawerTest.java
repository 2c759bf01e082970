package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.albebex.vvm.R;
import com.lanrerex.app.activities.SM_CustomNewFolderActivity;
import com.lanrerex.app.activities.SM_OOBE_MainActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lanrerex.integration.app.AndroidShowDialog;
import com.lanrerex.integration.app.ProcessPerTestRunner;

import app.config4.ConfigManager;
import app.vtr.SubscribeTest;
import dopserver.DopStandIn;
import input.FolderNameDialog;
import ui.dialog.AlertDialog2;
import vtt.VttRestStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Custom folders (job M3): the drawer's Create new folder makes one, a note moved into it is listed there;
 * the drawer (job M4): folder counts follow a move, and a folder row opens its screen.
 */
@RunWith(ProcessPerTestRunner.class)
@Config(shadows = AndroidShowDialog.class)
public class CustomFoldersDrawerTest {

    private Application app;
    private final long[] notes = new long[2];

    @Before
    public void provisionedWithStorage() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SM_OOBE_MainActivity.setShowOobe(app, 1);
        ConfigManager.getInstance().isValid(12812, 0, 0);
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_SMS",
                "android.permission.READ_CONTACTS", "android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_PHONE_NUMBERS", "android.permission.CALL_PHONE");
        // Saved and custom folders live in the external store, next to the notes' audio files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < 2; i++) {
            String sender = "555123000" + (i + 1);
            File audio = new File(VnoteHelper.getVnoteStorageDir(), "VN-" + sender + ".amr");
            audio.getParentFile().mkdirs();
            Files.write(audio.toPath(), new byte[1200]);
            notes[i] = ContentUris.parseId(NoteRows.insert(app, 3, sender, "Note from " + sender));
        }
    }

    @Test
    public void aNoteMovedIntoANewCustomFolderIsListedThere() throws Exception {
        // Custom folders are a premium feature: the plan, paid by this test's own call, is subscribed from the drawer
        // that the carrier's remote settings give its billing rows.
        FirebaseRemoteConfig.getInstance().publish(Map.of("vvm_ads_config",
                "{\"enabled\": true, \"dish_flavor_settings\": [{\"name\": \"default\", \"billing_version\": 1}]}"));
        VttRestStandIn server = SubscribeTest.carrierServer();
        DopStandIn dop = new DopStandIn();
        SubscribeTest.provision(server, dop);
        CM_VnoteInbox inbox = open(CM_VnoteInbox.class, null);
        SubscribeTest.subscribePaid(server, inbox, 0);
        dop.stop();
        server.stop();
        // The two notes, and the welcome note that the provisioned start left.
        assertEquals(3, NoteRows.listCount(inbox, 3));
        inbox.findViewById(R.id.layoutCreateNewFolder).performClick();
        FolderNameDialog name = (FolderNameDialog) ShadowDialog.getLatestDialog();
        name.getInputField().setText("Family");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Family", FolderManager.getInstance().getFolders().get(0).name);

        // Long-press a note, Move, pick the new folder.
        NoteRows.row(inbox.findViewById(R.id.recycler_view), 0).performLongClick();
        NoteRows.tapSelectionBarItem(inbox, R.id.menu_move);
        ListView folders = ((AlertDialog2) ShadowDialog.getLatestDialog()).getListView();
        int family = 0;
        while (!"Family".equals(folders.getAdapter().getItem(family).toString())) family++;
        folders.performItemClick(null, family, family);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the move starts behind its progress dialog
        assertEquals(2, NoteRows.listCount(inbox, 2));

        // The drawer lists the folder under the Inbox's own line; its row opens the folder's screen, which lists the note.
        View customFolders = inbox.findViewById(R.id.customFolderRecyclerView);
        assertTrue(((View) customFolders.getParent()).findViewById(R.id.noOfItems).getBottom() <= customFolders.getTop());
        NoteRows.row(inbox.findViewById(R.id.customFolderRecyclerView), 0).performClick();
        Intent opened = shadowOf(inbox).getNextStartedActivity();
        assertEquals(SM_CustomNewFolderActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, NoteRows.listCount(open(SM_CustomNewFolderActivity.class, opened), 1));
    }

    @Test
    public void drawerCountsFollowAMoveAndARowOpensItsFolder() {
        CM_VnoteInbox inbox = open(CM_VnoteInbox.class, null);
        assertEquals(2, NoteRows.listCount(inbox, 2));
        RecyclerView drawer = inbox.findViewById(R.id.navigationList1);
        assertEquals("2", count(drawer, 0, "2")); // Inbox, Saved, Deleted, Blocked
        assertEquals("", count(drawer, 1, ""));

        RecyclerView list = inbox.findViewById(R.id.recycler_view);
        NoteRows.swipe(list, ItemTouchHelper.RIGHT);
        NoteRows.holder(list).itemView.findViewById(R.id.button_right).performClick(); // Saved
        assertEquals("1", count(drawer, 0, "1"));
        assertEquals("1", count(drawer, 1, "1"));

        NoteRows.row(drawer, 1).performClick();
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
