package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrerex.app.activities.SM_OOBE_MainActivity;

import app.config4.ConfigManager;
import app.permission.ProviderUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The inbox (job M2) after onboarding and provisioning: the notes in the app's database, stored through its own
 * provider, are listed from the DB.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    @Test
    public void inboxListsTheNotesOfTheInboxFolder() {
        Application app = RuntimeEnvironment.getApplication();
        SM_OOBE_MainActivity.setShowOobe(app, 1);
        ConfigManager.getInstance().isValid(12812, 0, 0); // provisioned: the reply of the activation sets it so

        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_SMS",
                "android.permission.READ_CONTACTS", "android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_PHONE_NUMBERS", "android.permission.CALL_PHONE");

        Uri first = insertNote(app, 3, "5551230001", "First note");
        insertNote(app, 3, "5551230002", "Second note");
        insertNote(app, 5, "5551230003", "A saved note");
        assertNotNull(first);
        try (Cursor inbox = app.getContentResolver().query(ProviderUris.vnotes, null, "dir_id=3", null, null)) {
            assertEquals(2, inbox.getCount());
        }

        ActivityController<CM_VnoteInbox> controller = Robolectric.buildActivity(CM_VnoteInbox.class).create();
        assertFalse(controller.get().isFinishing());
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();

        // The list loads its cursor off the main thread, then binds on it.
        RecyclerView list = null;
        for (int i = 0; i < 50 && (list == null || list.getAdapter() == null || list.getAdapter().getItemCount() < 2); i++) {
            ShadowLooper.idleMainLooper();
            list = controller.get().findViewById(com.albebex.vvm.R.id.recycler_view);
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        }
        assertNotNull(list);
        assertNotNull(list.getAdapter());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    private static Uri insertNote(Application app, int dirId, String sender, String summary) {
        ContentValues values = new ContentValues();
        values.put("dir_id", dirId);
        values.put("sender_mdn", sender);
        values.put("sender_name", "Caller " + sender);
        values.put("status", 0);
        values.put("recv_timestamp", System.currentTimeMillis() / 1000L);
        values.put("sent_timestamp", System.currentTimeMillis() / 1000L);
        values.put("txt_summary", summary);
        Uri note = app.getContentResolver().insert(ProviderUris.vnotes, values);
        // Its voice part: the lists show a note through its mime rows.
        ContentValues mime = new ContentValues();
        mime.put("record_id", android.content.ContentUris.parseId(note));
        mime.put("file_type", 0);
        mime.put("file_order", 0);
        mime.put("filename_only", "VN-" + sender + ".amr");
        mime.put("file_size", 1200);
        mime.put("duration", 5);
        mime.put("mime_guid", "guid-" + sender);
        app.getContentResolver().insert(ProviderUris.vnotesMime, mime);
        return note;
    }
}
