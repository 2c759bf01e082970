package com.dallenia.vvm_ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;

import app.resources.ViewIds;
import com.dallenia.vvm_ui.R;
import com.dallenia.common.utils.StorageUtils;
import com.dallenia.omtp.OmtpSyncTest;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lanrerex.app.vnotes.NoteRows;
import com.lanrerex.integration.app.QueuedWork;
import com.lanrerex.integration.app.BlueStartTest;

import core.AppGraph;
import greetings.GreetingType;
import jakarta.activation.DataHandler;
import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import killbill.KillBillStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import com.albebex.vvm.AppStartTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Greetings: once the app's start (the welcome screen, the STATUS SMS) opens the inbox and
 * a SYNC SMS tells of new greetings, the greetings screen (opened from the inbox's drawer) lists the
 * one kept on the IMAP server; a greeting recorded on the record screen is uploaded, then opened from
 * the list, played, activated and deleted with the screens' own controls, and each change reaches the
 * server.
 */
@RunWith(BlueStartTest.BlueSimRunner.class)
public class GreetingsTest {

    private static final String USER = "0612345678";
    private static final String PASSWORD = "1234";
    private static final byte[] AMR = "#!AMR\n\u0004voice".getBytes(StandardCharsets.ISO_8859_1);

    private final Application app = RuntimeEnvironment.getApplication();
    private GreenMail server;
    private MailFolder greetings;
    private KillBillStandIn billing;

    @Before
    public void startServer() throws Exception {
        server = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        server.start();
        billing = new KillBillStandIn();
        GreenMailUser user = server.setUser(USER + "@vvm.test", USER, PASSWORD);
        greetings = server.getManagers().getImapHostManager().createMailbox(user, "Greetings");
        MimeMessage office = new MimeMessage(Session.getInstance(new Properties()));
        office.setFrom(new InternetAddress(USER + "@vvm.test"));
        office.setSubject("Office");
        office.setHeader("X-CNS-Greeting-Type", "normal-greeting");
        MimeBodyPart audio = new MimeBodyPart();
        audio.setDataHandler(new DataHandler(new ByteArrayDataSource(AMR, "audio/amr")));
        audio.setHeader("Content-Type", "audio/amr");
        office.setContent(new MimeMultipart(audio));
        office.saveChanges();
        greetings.appendMessage(office, new Flags(), new Date());
    }

    @After
    public void stopServer() {
        server.stop();
        billing.stop();
    }

    @Test
    public void greetingIsListedRecordedUploadedPlayedActivatedAndDeleted() throws Exception {
        InboxRecyclerViewActivity inbox = WelcomeFlowTest.openInbox(app, server.getImap().getPort(), billing, "");
        WelcomeFlowTest.receiveSms(app, "//VVM:SYNC:ev=GU");

        ManageSubscriptionTest.await(() -> !AppGraph.getInstance().getGreetingStore().getGreetings().isEmpty());
        // The drawer, opened with the toolbar's button, slides in; a tap on its Greetings row.
        AppStartTest.tap(OmtpSyncTest.find(inbox.findViewById(ViewIds.toolbar), view -> view instanceof ImageButton));
        DrawerLayout drawer = inbox.findViewById(ViewIds.drawerLayout);
        for (int frame = 0; frame < 30 && !drawer.isDrawerOpen(GravityCompat.START); frame++) {
            AppStartTest.draw(drawer.getRootView());
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        CharSequence greetingsRow = ((NavigationView) inbox.findViewById(ViewIds.navigationView)).getMenu()
                .findItem(R.id.blueui_menu_greetings).getTitle();
        AppStartTest.tap(OmtpSyncTest.find(drawer, view -> view instanceof TextView && view.isShown()
                && greetingsRow.toString().equals(String.valueOf(((TextView) view).getText()))));
        Intent greetingsIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(GreetingRecyclerViewActivity.class.getName(), greetingsIntent.getComponent().getClassName());
        GreetingRecyclerViewActivity list = Robolectric.buildActivity(GreetingRecyclerViewActivity.class,
                greetingsIntent).setup().get();
        assertTrue(texts(list).contains(app.getString(R.string.blueui_greetings) + "\n"
                + app.getString(R.string.default_greeting_name) + "\nOffice"));

        // Record a greeting; the microphone's sound is what lands in the file the recorder writes.
        NoteRows.tapMenuItem(list, ViewIds.addGreetingItem);
        Intent recordIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        GreetingRecordActivity record = Robolectric.buildActivity(GreetingRecordActivity.class, recordIntent).setup().get();
        // The name field says what it takes; play, record and the audio route each have their word.
        assertEquals(app.getString(R.string.greeting_name_hint), ((EditText) record.findViewById(ViewIds.greetingName)).getHint().toString());
        assertTrue(texts(record).contains(app.getString(R.string.blueui_play) + "\n" + app.getString(R.string.blueui_record)
                + "\n" + app.getString(R.string.blueui_speaker)));
        record.findViewById(ViewIds.recordButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        record.findViewById(ViewIds.recordButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        File recorded = new File(StorageUtils.getStorageDir(), AppGraph.getInstance().getGreetingHelper()
                .createGreeting(true, GreetingType.NORMAL, "").getFilePath());
        assertTrue(recorded.exists());
        Files.write(recorded.toPath(), AMR);
        ((EditText) record.findViewById(ViewIds.greetingName)).setText("Anna");
        assertTrue(record.findViewById(ViewIds.uploadButton).isEnabled());
        record.findViewById(ViewIds.uploadButton).performClick();
        QueuedWork.run(app, "com.dallenia");
        shadowOf(list).receiveResult(recordIntent, Activity.RESULT_OK, recordIntent);
        ManageSubscriptionTest.await(() -> texts(list).contains("Anna"));
        StoredMessage anna = greeting("Anna");
        assertArrayEquals(AMR, ((MimeMultipart) anna.getMimeMessage().getContent()).getBodyPart(0).getInputStream().readAllBytes());

        // Open it from the list, play it and activate it.
        GreetingPlaybackActivity playback = openFromList(list, "Anna");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ImageButton play = playback.findViewById(ViewIds.playButton);
        play.performClick();
        assertEquals(R.drawable.ic_pause_alt, shadowOf(play.getDrawable()).getCreatedFromResId());
        playback.findViewById(ViewIds.activateButton).performClick();
        QueuedWork.run(app, "com.dallenia");
        ManageSubscriptionTest.await(() -> anna.getFlags().contains("$CNS-Greeting-On"));

        // Delete it from its screen's menu.
        playback = openFromList(list, "Anna");
        NoteRows.tapMenuItem(playback, ViewIds.deleteItem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        QueuedWork.run(app, "com.dallenia");
        ManageSubscriptionTest.await(() -> greetings.getMessages().size() == 1 && !texts(list).contains("Anna"));
        assertEquals("Office", greetings.getMessages().get(0).getMimeMessage().getSubject());
    }

    private GreetingPlaybackActivity openFromList(GreetingRecyclerViewActivity list, String name) {
        RecyclerView view = list.findViewById(ViewIds.greetingRecyclerView);
        view.measure(0, 0);
        view.layout(0, 0, 1080, 1920);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (AppStartTest.texts(view.getChildAt(i)).contains(name)) {
                view.getChildAt(i).performClick();
            }
        }
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        GreetingPlaybackActivity playback = Robolectric.buildActivity(GreetingPlaybackActivity.class, open).setup().get();
        assertFalse(playback.isFinishing());
        return playback;
    }

    private StoredMessage greeting(String subject) throws Exception {
        for (StoredMessage message : greetings.getMessages()) {
            if (subject.equals(message.getMimeMessage().getSubject())) {
                return message;
            }
        }
        throw new AssertionError("no greeting " + subject + " on the server");
    }

    private static String texts(Activity activity) {
        return AppStartTest.texts(activity.getWindow().getDecorView());
    }
}
