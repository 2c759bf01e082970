package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.albebex.vvm.AppStartTest;
import com.lanrerex.app.customui.CM_RecipientTo;
import com.lanrerex.integration.app.Mm1Start;
import com.lanrerex.integration.app.ProcessPerTestRunner;

import app.permission.ProviderUris;
import mm1server.Mm1StandIn;

import java.io.File;
import java.util.concurrent.TimeUnit;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Compose and send: the record form, opened from the inbox's Compose item, records a note to the
 * file the app names, with the number typed in its recipients, and Send moves the draft into the outbox
 * (dir 1) in the provider; a note
 * forwarded from the inbox through the To form goes there as a copy with its voice part. Each test in its own
 * process: the recipient and audio-route singletons keep state.
 */
@RunWith(ProcessPerTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposeSendTest {

    private static final String MDN = "+15550100123";

    @Test
    public void recordedNoteWithRecipientGoesToTheOutbox() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Mm1StandIn mm1 = new Mm1StandIn();
        CM_VnoteInbox inbox = Mm1Start.provisioned(MDN, mm1).get();
        mm1.stop();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");

        // The inbox's Compose item: a number typed in the recipients, a note recorded; the recipients' clear icon
        // drops the number, and the right one is typed.
        CM_VnoteRecordForm form = recordTo(inbox, "+16502539999");
        AppStartTest.tap(form.findViewById(com.albebex.vvm.R.id.clear));
        AppStartTest.type(((CM_RecipientTo) form.findViewById(com.albebex.vvm.R.id.recipientField)).getEditor(), "+16502530000");

        String file = null;
        try (Cursor mime = app.getContentResolver().query(ProviderUris.vnotesMime, new String[]{"filename_only"}, null, null, null)) {
            assertTrue(mime.moveToLast());
            file = mime.getString(0);
        }
        assertTrue(new File(VnoteHelper.getVnoteStorageDir(), file).exists());

        // Send, in the screen's own toolbar, on the screen.
        AppStartTest.writePng(form.getWindow().getDecorView(), new File("target/record.png"));
        sendNamingTheSender(form, "Me");

        assertTrue(form.isFinishing());
        try (Cursor outbox = app.getContentResolver().query(ProviderUris.vnotes,
                new String[]{"recipient_mdns"}, "dir_id=1", null, null)) {
            assertEquals(1, outbox.getCount());
            assertTrue(outbox.moveToFirst());
            assertTrue(outbox.getString(0), outbox.getString(0).contains("+16502530000") && !outbox.getString(0).contains("9999"));
        }
    }

    /** Nothing in the app opens the To form (the record form's share sheet leaves it out); opened, it works. */
    @Test
    public void forwardedInboxNoteGoesToTheOutbox() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Mm1StandIn mm1 = new Mm1StandIn();
        Mm1Start.provisioned(MDN, mm1);
        int noteId = (int) Mm1Start.receive(mm1, MDN, "+16502531111");
        mm1.stop();

        Intent intent = new Intent(app, CM_VnoteToForm.class).putExtra("vnoteid", noteId).putExtra("vnotedir", 3)
                .putExtra("vnote_operation", 101).putExtra("filename", firstOf(ProviderUris.vnotesMime, noteId, "filename_only"))
                .putExtra("sender", "(650) 253-1111").putExtra("date", "2026-12-15");
        CM_VnoteToForm form = Robolectric.buildActivity(CM_VnoteToForm.class, intent).setup().get();
        // The recipient goes in through the field's own call, as the record form adds its recipients.
        CM_RecipientTo to = form.findViewById(com.albebex.vvm.R.id.recipientField);
        assertEquals(form.getString(com.albebex.vvm.R.string.title_vnotes_recipients_form),
                ((TextView) to.findViewById(com.albebex.vvm.R.id.recipientEdit)).getHint().toString());
        to.addToken("friend@example.com");
        ShadowLooper.idleMainLooper();
        AppStartTest.writePng(form.getWindow().getDecorView(), new File("target/forward.png"));
        AppStartTest.tap(form.findViewById(com.albebex.vvm.R.id.menu_send));

        assertTrue(form.isFinishing());
        try (Cursor outbox = app.getContentResolver().query(ProviderUris.vnotes,
                new String[]{"_id", "recipient_emails", "forward_to_guid", "previous_sender"}, "dir_id=1", null, null)) {
            assertTrue(outbox.moveToFirst());
            assertEquals(1, outbox.getCount());
            assertEquals("friend@example.com", outbox.getString(1));
            assertEquals(firstOf(ProviderUris.vnotes, noteId, "guid"), outbox.getString(2));
            assertEquals("+16502531111", outbox.getString(3));
            assertEquals(firstOf(ProviderUris.vnotesMime, noteId, "filename_only"),
                    firstOf(ProviderUris.vnotesMime, outbox.getInt(0), "filename_only"));
        }
    }

    /** A column of the first row that the provider lists under the uri with the note's id. */
    private static String firstOf(Uri uri, int noteId, String column) {
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(uri, String.valueOf(noteId)), new String[]{column}, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(0);
        }
    }

    /** The inbox's Compose item, tapped in its menu: the record form it opens. */
    public static CM_VnoteRecordForm compose(CM_VnoteInbox inbox) {
        NoteRows.tapMenuItem(inbox, com.albebex.vvm.R.id.action_compose_vnote);
        Intent started;
        do {
            started = shadowOf(inbox).getNextStartedActivity();
        } while (!CM_VnoteRecordForm.class.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildActivity(CM_VnoteRecordForm.class, started).setup().get();
    }

    /**
     * The inbox's Compose item opens the record form, where the number is typed in the recipients and a note of
     * over two seconds is recorded with the record and stop buttons.
     */
    public static CM_VnoteRecordForm recordTo(CM_VnoteInbox inbox, String number) {
        CM_VnoteRecordForm form = compose(inbox);
        AppStartTest.type(((CM_RecipientTo) form.findViewById(com.albebex.vvm.R.id.recipientField)).getEditor(), number);
        AppStartTest.tap(form.findViewById(com.albebex.vvm.R.id.recButton));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the prompt beep, then the recorder starts
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        AppStartTest.tap(form.findViewById(com.albebex.vvm.R.id.stopButton));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        return form;
    }

    /** Send in the form's toolbar; the first note sent asks for the sender's name, typed and confirmed. */
    public static void sendNamingTheSender(Activity form, String name) {
        AppStartTest.tap(form.findViewById(com.albebex.vvm.R.id.menu_send));
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        AppStartTest.type((EditText) ((ViewGroup) asked.findViewById(android.R.id.custom)).getChildAt(0), name);
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
