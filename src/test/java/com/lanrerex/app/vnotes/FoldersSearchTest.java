package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.lanrerex.app.activities.SM_OOBE_MainActivity;

import com.lanrerex.integration.app.ProcessPerTestRunner;

import app.config4.ConfigManager;
import app.permission.ProviderUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/**
 * Folders (job M3): a note saved from the inbox moves to Saved; drawer search (job M4): the search screen lists the
 * notes that match its query.
 */
@RunWith(ProcessPerTestRunner.class)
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
        long saved = ContentUris.parseId(NoteRows.insert(app, 3, "5551230001", "Keep this one"));
        NoteRows.insert(app, 3, "5551230002", "Stays in the inbox");

        ActivityController<CM_VnoteInbox> inbox = open(CM_VnoteInbox.class, null);
        assertEquals(2, NoteRows.listCount(inbox.get(), 2));
        inbox.get().onSaveItem((int) saved); // the swipe row's Save button hands the note's id

        assertEquals(1, count(ProviderUris.vnotes, "dir_id=3 AND is_deleted=0"));
        assertEquals(1, count(ProviderUris.vnotesExternal, "dir_id=5 AND txt_summary='Keep this one'"));

        ActivityController<CM_VnoteSaved> savedFolder = open(CM_VnoteSaved.class, null);
        assertNotNull(savedFolder);
        assertEquals(1, NoteRows.listCount(savedFolder.get(), 1));
    }

    @Test
    public void searchListsTheNotesMatchingTheQuery() {
        NoteRows.insert(app, 3, "5551230001", "Dentist appointment moved");
        NoteRows.insert(app, 3, "5551230002", "Call me back about the car");

        // The inbox's search opens the results screen for its folder; the query is typed into its field.
        CM_VnoteInbox inbox = open(CM_VnoteInbox.class, null).get();
        inbox.openSearchResults();
        Intent search = shadowOf(inbox).getNextStartedActivity();
        CM_VnoteSearchResultsActivity results = open(CM_VnoteSearchResultsActivity.class, search).get();
        ((android.widget.EditText) results.findViewById(com.albebex.vvm.R.id.search_view)).setText("dentist");
        assertEquals(1, NoteRows.listCount(results, 1));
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
}
