package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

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

        Uri first = NoteRows.insert(app, 3, "5551230001", "First note");
        NoteRows.insert(app, 3, "5551230002", "Second note");
        NoteRows.insert(app, 5, "5551230003", "A saved note");
        assertNotNull(first);
        try (Cursor inbox = app.getContentResolver().query(ProviderUris.vnotes, null, "dir_id=3", null, null)) {
            assertEquals(2, inbox.getCount());
        }

        ActivityController<CM_VnoteInbox> controller = Robolectric.buildActivity(CM_VnoteInbox.class).create();
        assertFalse(controller.get().isFinishing());
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();

        // The list loads its cursor off the main thread, then binds on it.
        assertEquals(2, NoteRows.listCount(controller.get(), 2));
    }
}
