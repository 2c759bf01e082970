package com.dallenia.vvm_ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.StringIds;
import app.resources.ViewIds;
import com.albebex.vvm.AppStartTest;
import com.dallenia.common.voicemail.data.VoicemailUris;
import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;
import com.dallenia.omtp.OmtpSyncTest;
import com.dallenia.vvm_ui.R;
import com.dallenia.vvm_ui.views.VoicemailInfoView;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lanrerex.integration.app.BlueStartTest;
import com.lanrerex.integration.app.QueuedWork;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jakarta.activation.DataHandler;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.util.ByteArrayDataSource;

import killbill.KillBillStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The voicemail list and playback, on an OMTP SIM from the app's start: the inbox lists and counts the
 * mailbox's voicemails once synced, and a row's play button opens its player; a row swiped right and saved and one
 * swiped left and removed, and one opened from its notification's play action and saved on the playback
 * screen (whose speaker and stop buttons have their words beside play), leave the inbox and are saved on the server
 * (OmtpSyncTest: the next sync deletes a removed one there).
 */
@RunWith(BlueStartTest.BlueSimRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoicemailListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void inboxListsTheMailboxAndItsSwipesAndPlaybackSaveReachTheServer() throws Exception {
        GreenMail server = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        server.start();
        GreenMailUser user = server.setUser("0612345678@vvm.test", "0612345678", "1234");
        for (String caller : new String[]{"0611111111", "0622222222", "0633333333"}) {
            OmtpSyncTest.deliverVoicemail(server, caller);
        }
        KillBillStandIn billing = new KillBillStandIn();
        InboxRecyclerViewActivity inbox = WelcomeFlowTest.openInbox(app, server.getImap().getPort(), billing, "");
        assertEquals(3, OmtpSyncTest.numbersOnceStored(FolderAuthority.INBOX, 3).size());
        RecyclerView list = inbox.findViewById(R.id.blueui_recycler_view);
        assertTrue(AppStartTest.texts(list).contains("0633333333"));
        // The rows the sync brought are counted in the header, and "No voicemails" is gone.
        assertEquals(View.GONE, inbox.findViewById(R.id.blueui_empty_text).getVisibility());
        assertTrue(AppStartTest.texts(inbox.findViewById(R.id.blueui_mailbox_info)).contains("(3/3)"));
        AppStartTest.writePng(inbox.getWindow().getDecorView(), new File("target/blue-inbox.png"));
        // The row spans the list; its play button, tapped where it shows (at the row's end), opens the row's player.
        VoicemailInfoView row = OmtpSyncTest.row(list, "0633333333");
        assertEquals(list.getWidth(), row.getWidth());
        AppStartTest.tap(row.findViewById(ViewIds.playButton));
        assertTrue(OmtpSyncTest.row(list, "0633333333").getAudioPlaybackView().isShown());

        swipeAndPick(list, "0611111111", true, "Save");
        swipeAndPick(list, "0622222222", false, "Remove");
        QueuedWork.run(app, "com.dallenia");
        MailFolder mailbox = server.getManagers().getImapHostManager().getInbox(user);
        awaitSavedOnServer(mailbox, 1);

        // The notification's play action opens the voicemail on the playback screen, whose save button saves it
        // (posted from the notifier's own thread once the caller's contact is looked up).
        Notification played = null;
        for (int i = 0; i < 200 && played == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (notification.extras.getCharSequence(Notification.EXTRA_TITLE, "").toString().contains("0633333333")) {
                    played = notification;
                }
            }
        }
        Intent play = shadowOf(played.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(InboxRecyclerViewActivity.class, play).setup();
        Intent playback = shadowOf(app).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), playback.getComponent().getClassName());
        // Turned, the screen is recreated (the voicemail has no note) and shows the same voicemail.
        PlaybackActivity screen = Robolectric.buildActivity(PlaybackActivity.class, playback).setup().recreate().get();
        assertEquals("0633333333", ((VoicemailInfoView) screen.findViewById(R.id.blueui_info_view)).getVM().getNumber());
        QueuedWork.run(app, "com.dallenia"); // the work that playing it queued, done before the user taps save
        AppStartTest.writePng(screen.getWindow().getDecorView(), new File("target/blue-playback.png"));
        // Beside the play button, the speaker and stop buttons have their words.
        View info = screen.findViewById(R.id.blueui_info_view);
        assertEquals("Speaker", String.valueOf(info.findViewById(ViewIds.speakerButton).getContentDescription()));
        assertEquals("Stop", String.valueOf(info.findViewById(ViewIds.stopButton).getContentDescription()));
        AppStartTest.tap(screen.findViewById(ViewIds.controlsSaveButton));
        assertTrue(screen.isFinishing());
        QueuedWork.run(app, "com.dallenia");
        awaitSavedOnServer(mailbox, 2);
        assertEquals(2, OmtpSyncTest.numbersOnceStored(FolderAuthority.SAVED, 2).size());
        assertEquals(List.of(), OmtpSyncTest.numbersOnceStored(FolderAuthority.INBOX, 0));
        server.stop();
        billing.stop();
    }

    /**
     * A note typed over a voicemail's note on the playback screen that its row opens is kept: the screen recreated
     * (turned) and the voicemail opened again after Back show it; shortened there, it is saved as the screen is
     * left ("Note saved", once) and shown as typed, without the longer note's tail, when the voicemail is opened
     * again. The mailbox's copy carries the note as an attachment, which the sync stores as the voicemail's note;
     * replacing it leaves the other voicemail's sound in place. The other voicemail's note, edited and saved as Home
     * is pressed ("Note saved"), then emptied once the user is back and left, is deleted ("Note deleted") and is
     * gone when that voicemail is opened again.
     */
    @Test
    public void noteEditedOnThePlaybackScreenIsShownAfterRecreationAndReopening() throws Exception {
        GreenMail server = OmtpSyncTest.mailbox();
        MimeBodyPart note = new MimeBodyPart();
        note.setDataHandler(new DataHandler(new ByteArrayDataSource("Call back", "text/vm-note")));
        note.setDisposition(MimeBodyPart.ATTACHMENT);
        OmtpSyncTest.deliverVoicemail(server, "0611111111", note);
        MimeBodyPart other = new MimeBodyPart();
        other.setDataHandler(new DataHandler(new ByteArrayDataSource("Pay plumber", "text/vm-note")));
        other.setDisposition(MimeBodyPart.ATTACHMENT);
        OmtpSyncTest.deliverVoicemail(server, "0622222222", other);
        KillBillStandIn billing = new KillBillStandIn();
        InboxRecyclerViewActivity inbox = WelcomeFlowTest.openInbox(app, server.getImap().getPort(), billing, "");
        OmtpSyncTest.numbersOnceStored(FolderAuthority.INBOX, 2);

        ActivityController<PlaybackActivity> screen = openPlayback(inbox, "0611111111");
        EditText field = screen.get().findViewById(ViewIds.noteEditText);
        assertEquals("Call back", field.getText().toString());
        AppStartTest.type(field, " at 6");
        String typed = field.getText().toString();
        screen.recreate();
        assertEquals(app.getString(StringIds.noteSaved), ShadowToast.getTextOfLatestToast());
        assertEquals(typed, ((EditText) screen.get().findViewById(ViewIds.noteEditText)).getText().toString());
        AppStartTest.writePng(screen.get().getWindow().getDecorView(), new File("target/blue-playback-note.png"));

        leave(screen);
        // The old note's record goes; the other voicemail's sound (its voicemail id is that record's) stays.
        try (Cursor sounds = app.getContentResolver().query(VoicemailUris.INBOX_ATTACHMENT_URI,
                new String[]{"filepath"}, null, null, null)) {
            while (sounds.moveToNext()) {
                assertTrue(sounds.getString(0), new File(sounds.getString(0)).exists());
            }
        }
        screen = openPlayback(inbox, "0611111111");
        field = screen.get().findViewById(ViewIds.noteEditText);
        assertEquals(typed, field.getText().toString());
        erase(field, " at 6".length());
        AppStartTest.type(field, " 9am");
        assertEquals(app.getString(StringIds.noteSaved), leave(screen));
        screen = openPlayback(inbox, "0611111111");
        assertEquals("Call back 9am", ((EditText) screen.get().findViewById(ViewIds.noteEditText)).getText().toString());
        leave(screen);

        screen = openPlayback(inbox, "0622222222");
        field = screen.get().findViewById(ViewIds.noteEditText);
        AppStartTest.type(field, " today");
        // A letter put before the note: the count is the note's length.
        InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
        keyboard.setSelection(0, 0);
        keyboard.commitText("A", 1);
        String count = ((TextView) screen.get().findViewById(ViewIds.noteCharCount)).getText().toString();
        assertTrue(count, count.startsWith(field.length() + "/"));
        screen.pause().stop(); // Home pressed: the screen goes to the background
        assertEquals(app.getString(StringIds.noteSaved), ShadowToast.getTextOfLatestToast());
        screen.restart().resume(); // and comes back
        erase(field, field.length());
        assertEquals(app.getString(StringIds.noteDeleted), leave(screen));
        assertEquals(View.GONE, openPlayback(inbox, "0622222222").get().findViewById(R.id.blueui_notes_view).getVisibility());
        server.stop();
        billing.stop();
    }

    /**
     * Back pressed on the playback screen: it finishes, is left (paused as the inbox comes to the front) and is gone,
     * and a moment later the user is back in the inbox (whose rows take a tap only half a second after the last one,
     * on the clock of the app's own code). Returns the toast shown as the screen is left, if one is (one at most).
     */
    private static String leave(ActivityController<PlaybackActivity> screen) throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.get().isFinishing());
        screen.pause();
        String shown = ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
        screen.stop().destroy();
        assertEquals("toasts once the screen is paused", shown == null ? toasts : toasts + 1, ShadowToast.shownToastCount());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(500);
        return shown;
    }

    /** The caller's row tapped in the inbox: the playback screen that it opens. */
    private ActivityController<PlaybackActivity> openPlayback(InboxRecyclerViewActivity inbox, String number) {
        AppStartTest.tap(OmtpSyncTest.row(inbox.findViewById(R.id.blueui_recycler_view), number));
        Intent playback = shadowOf(app).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), playback.getComponent().getClassName());
        return Robolectric.buildActivity(PlaybackActivity.class, playback).setup();
    }

    /** The field tapped and that many characters before the cursor deleted with the keyboard's backspace. */
    private static void erase(EditText field, int count) {
        AppStartTest.tap(field);
        field.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(count, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the IMAP work (on the engine's own thread) to have marked that many saved on the server. */
    private static void awaitSavedOnServer(MailFolder mailbox, int count) throws InterruptedException {
        int saved = 0;
        for (int i = 0; i < 100 && saved != count; i++) {
            Thread.sleep(50);
            saved = 0;
            for (StoredMessage message : mailbox.getMessages()) {
                saved += message.getFlags().contains("$Saved") ? 1 : 0;
            }
        }
        assertEquals(count, saved);
    }

    /** A finger drags the caller's row across the list (right or left), then taps the action the row offers. */
    private static void swipeAndPick(RecyclerView list, String number, boolean right, String action) {
        AppStartTest.swipe(list, OmtpSyncTest.row(list, number), right);

        View row = OmtpSyncTest.row(list, number);
        View picked = null;
        for (int id : new int[]{ViewIds.swipeLeftText, ViewIds.swipeRightText}) {
            View text = row.findViewById(id);
            if (text.isShown() && action.equals(AppStartTest.texts(text))) {
                picked = text;
            }
        }
        assertFalse("no " + action + " on the swiped row", picked == null);
        picked.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
