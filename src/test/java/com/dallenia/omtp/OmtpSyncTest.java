package com.dallenia.omtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import app.resources.StringIds;
import com.albebex.vvm.AppStartTest;
import com.dallenia.common.voicemail.data.VoicemailUris;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import android.view.View;
import android.view.ViewGroup;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;
import com.dallenia.vvm_ui.R;
import com.dallenia.vvm_ui.activities.InboxRecyclerViewActivity;
import com.dallenia.vvm_ui.activities.PlaybackActivity;
import com.dallenia.vvm_ui.activities.WelcomeActivity;
import com.dallenia.vvm_ui.activities.WelcomeFlowTest;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.NoteRows;
import com.dallenia.vvm_ui.views.VoicemailInfoView;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import app.resources.ViewIds;
import java.util.function.Predicate;
import killbill.KillBillStandIn;
import jakarta.mail.Flags;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import java.util.List;
import org.junit.runner.RunWith;
import com.lanrerex.integration.app.BlueStartTest;
import com.lanrerex.integration.app.Mm1Start;
import com.lanrerex.integration.app.QueuedWork;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

/**
 * OMTP sync: the carrier's STATUS SMS reaches the manifest's receiver, WorkManager runs the
 * push worker, the account is set from the SMS and the mailbox synced from a GreenMail IMAP server,
 * the voicemail lands in VVMProvider's inbox and its notification is posted with its actions. A SYNC SMS
 * fetches a new voicemail; saving and deleting in the inbox list reach the IMAP server; read state flows
 * both ways between the server and the inbox.
 */
@RunWith(BlueStartTest.BlueSimRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OmtpSyncTest {

    private static final String USER = "0612345678";
    private static final String PASSWORD = "1234";
    public static final byte[] AMR = "#!AMR\n\u0004voice".getBytes(StandardCharsets.ISO_8859_1);

    private final Application app = RuntimeEnvironment.getApplication();
    private GreenMail server;
    private GreenMailUser user;
    private KillBillStandIn billing;

    @Before
    public void startServer() throws Exception {
        server = mailbox();
        user = server.getManagers().getUserManager().getUser(USER);
        billing = new KillBillStandIn();
    }

    @After
    public void stopServer() {
        server.stop();
        billing.stop();
    }

    /** A ready mailbox's STATUS, with the inbox open, syncs and notifies, and asks for no PIN; the notification opens the voicemail, read from then on, only Play plays it. */
    @Test
    public void statusSmsSyncsTheMailboxIntoTheInboxAndNotifies() throws Exception {
        InboxRecyclerViewActivity inbox = WelcomeFlowTest.openInbox(app, server.getImap().getPort(), billing, "");
        shadowOf(app).clearNextStartedActivities();
        deliverVoicemail(server, "0698765432");
        WelcomeFlowTest.receiveStatus(app, "R", server.getImap().getPort());

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification posted = posted(manager);

        try (Cursor stored = app.getContentResolver().query(VoicemailUris.INBOX_URI, null, null, null, null)) {
            assertEquals(1, stored.getCount());
            stored.moveToFirst();
            assertEquals("0698765432", stored.getString(stored.getColumnIndexOrThrow("from_number")));
            assertEquals(1, stored.getInt(stored.getColumnIndexOrThrow("has_content")));
        }
        assertNotNull("no voicemail notification", posted);
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("0698765432"));
        assertEquals(app.getString(StringIds.playVoicemailAction), posted.actions[0].title.toString());
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            assertNotEquals(app.getString(StringIds.needPinTitle), notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        assertFalse(inbox.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Tapping the notification opens the voicemail without playing it; a notification's Play action plays its voicemail.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertFalse(opened(posted(manager).contentIntent).isPlaying());
        // Opened, it is read in the provider, and the inbox that the launcher then opens posts no notification for it.
        assertTrue(SMVoicemailProvider.getProvider(FolderAuthority.INBOX).getAllVoicemails().get(0).isRead());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(CM_VnoteInbox.class, launcher).create().destroy();
        Robolectric.buildActivity(WelcomeActivity.class, Mm1Start.next(app, WelcomeActivity.class)).setup();
        Robolectric.buildActivity(InboxRecyclerViewActivity.class, Mm1Start.next(app, InboxRecyclerViewActivity.class)).setup();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            assertFalse(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("0698765432"));
        }
        // A second voicemail's notification, still posted, plays it from its Play action.
        deliverVoicemail(server, "0687654321");
        WelcomeFlowTest.receiveSms(app, "//VVM:SYNC:ev=NM;id=2;c=v;s=0687654321;dt=15/12/2026 10:00 +0000;l=12");
        assertTrue(opened(posted(manager).actions[0].actionIntent).isPlaying());
    }

    /**
     * The voicemail notification as the manager holds it now, once posted with a body intent that is still live:
     * the notifier may post one whose intent a rebuild of it has already cancelled, and the rebuild replaces it.
     */
    private static Notification posted(NotificationManager manager) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                if (notification.actions != null && notification.actions.length > 0 && !shadowOf(notification.contentIntent).isCanceled()) {
                    return notification;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The voicemail on the playback screen that the activity Android starts for this tapped intent opens. */
    private VoicemailInfoView opened(PendingIntent tapped) throws Exception {
        tapped.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        Intent playback = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(PlaybackActivity.class, playback).setup().get().findViewById(R.id.blueui_info_view);
    }

    @Test
    public void syncSmsFetchesTheNewVoicemailAndTheListsSaveAndDeleteReachTheServer() throws Exception {
        deliverVoicemail(server, "0611111111");
        InboxRecyclerViewActivity inbox = WelcomeFlowTest.openInbox(app, server.getImap().getPort(), billing, "");
        assertEquals(List.of("0611111111"), numbersOnceStored(FolderAuthority.INBOX, 1));
        deliverVoicemail(server, "0622222222");
        WelcomeFlowTest.receiveSms(app, "//VVM:SYNC:ev=NM;id=2;c=v;s=0622222222;dt=15/12/2026 10:00 +0000;l=12");
        assertTrue(numbersOnceStored(FolderAuthority.INBOX, 2).contains("0622222222"));

        // Saved from the list's selection: the server's copy is marked saved.
        selectAndPick(inbox, "0611111111", R.id.blueui_menu_save);
        QueuedWork.run(app, "com.dallenia");
        // Deleted from the list: the next sync (the menu's Resync) deletes it on the server, and it stays deleted.
        selectAndPick(inbox, "0622222222", R.id.blueui_menu_delete);
        assertEquals(List.of(), numbersOnceStored(FolderAuthority.INBOX, 0));
        NoteRows.tapMenuItem(inbox, R.id.blueui_menu_resync);
        QueuedWork.run(app, "com.dallenia");

        MailFolder mailbox = server.getManagers().getImapHostManager().getInbox(user);
        for (int i = 0; i < 100 && mailbox.getMessageCount() != 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, mailbox.getMessageCount());
        assertTrue(mailbox.getMessages().get(0).getFlags().contains("$Saved"));
        assertEquals(List.of("0611111111"), numbersOnceStored(FolderAuthority.SAVED, 1));
        assertEquals(List.of(), numbersOnceStored(FolderAuthority.INBOX, 0));
    }

    /** Read state flows both ways at the next sync: one heard by phone (on the server), one heard in the app. */
    @Test
    public void readStateFlowsBetweenTheServerAndTheInboxAtTheNextSync() throws Exception {
        deliverVoicemail(server, "0633333333");
        deliverVoicemail(server, "0644444444");
        InboxRecyclerViewActivity screen = WelcomeFlowTest.openInbox(app, server.getImap().getPort(), billing, "");
        assertEquals(2, numbersOnceStored(FolderAuthority.INBOX, 2).size());
        List<StoredMessage> messages = server.getManagers().getImapHostManager().getInbox(user).getMessages();
        assertFalse("fetching the audio is not hearing it", messages.get(1).isSet(Flags.Flag.SEEN));
        messages.get(0).setFlag(Flags.Flag.SEEN, true);
        AppStartTest.tap(row(screen.findViewById(R.id.blueui_recycler_view), "0644444444").findViewById(ViewIds.playButton));
        WelcomeFlowTest.receiveStatus(app, "R", server.getImap().getPort());
        SMVoicemailProvider inbox = SMVoicemailProvider.getProvider(FolderAuthority.INBOX);

        String byPhone = String.valueOf(messages.get(0).getUid());
        for (int i = 0; i < 100 && !(messages.get(1).isSet(Flags.Flag.SEEN) && inbox.getVoicemailBySourceId(byPhone).isRead()); i++) {
            Thread.sleep(50);
        }
        assertTrue(messages.get(1).isSet(Flags.Flag.SEEN));
        assertTrue(inbox.getVoicemailBySourceId(byPhone).isRead());
    }

    /** A long click selects the voicemail's row; the item of the selection bar that it opens then acts on it. */
    public static void selectAndPick(InboxRecyclerViewActivity inbox, String number, int item) {
        row(inbox.findViewById(R.id.blueui_recycler_view), number).performLongClick();
        // The row shows as selected: its card is drawn tinted, not in the card's plain colour.
        CardView card = row(inbox.findViewById(R.id.blueui_recycler_view), number).findViewById(ViewIds.actionCard);
        Bitmap drawn = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(drawn));
        assertNotEquals(card.getCardBackgroundColor().getDefaultColor(), drawn.getPixel(card.getWidth() - 4, 4));
        NoteRows.tapSelectionBarItem(inbox, item);
    }

    /** The list's row that shows this caller's voicemail, once its screen is laid out on a phone. */
    public static VoicemailInfoView row(RecyclerView list, String number) {
        shadowOf(Looper.getMainLooper()).idle();
        AppStartTest.draw(list.getRootView());
        View row = find(list, view -> view instanceof VoicemailInfoView && number.equals(((VoicemailInfoView) view).getVM().getNumber()));
        if (row == null) {
            throw new AssertionError("no row for " + number);
        }
        return (VoicemailInfoView) row;
    }

    /** The first view in the tree (depth first) that matches. */
    public static View find(View view, Predicate<View> matches) {
        if (matches.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), matches);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The numbers in a folder once the IMAP work (on its own thread) has stored that many with their audio. */
    public static List<String> numbersOnceStored(FolderAuthority folder, int count) throws Exception {
        List<String> numbers = new java.util.ArrayList<>();
        for (int i = 0; i < 100 && numbers.size() != count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            numbers.clear();
            for (Voicemail voicemail : SMVoicemailProvider.getProvider(folder).getAllVoicemails()) {
                if (voicemail.hasContent()) {
                    numbers.add(voicemail.getNumber());
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return numbers;
    }

    /** The carrier's IMAP server (GreenMail) on this machine, started, with the mailbox of the SIM's number. */
    public static GreenMail mailbox() {
        GreenMail server = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        server.start();
        server.setUser(USER + "@vvm.test", USER, PASSWORD);
        return server;
    }

    /** A voicemail from this caller, as the carrier's server files it in the mailbox, with these more parts. */
    public static void deliverVoicemail(GreenMail server, String caller, MimeBodyPart... more) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(caller + "@vvm.test"));
        message.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(USER + "@vvm.test"));
        message.setSubject("voice mail");
        message.setSentDate(new Date(1_700_000_000_000L));
        message.setHeader("Message-Context", "voice-message");
        MimeBodyPart audio = new MimeBodyPart();
        audio.setDataHandler(new DataHandler(new ByteArrayDataSource(AMR, "audio/amr")));
        audio.setHeader("Content-Type", "audio/amr");
        audio.setHeader("Content-Duration", "12");
        audio.setDisposition(MimeBodyPart.ATTACHMENT);
        audio.setFileName("voice.amr");
        MimeMultipart parts = new MimeMultipart(audio);
        for (MimeBodyPart part : more) {
            parts.addBodyPart(part);
        }
        message.setContent(parts);
        message.saveChanges();
        server.getManagers().getUserManager().getUser(USER).deliver(message);
    }
}
