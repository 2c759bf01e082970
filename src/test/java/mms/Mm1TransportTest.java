package mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.config4.ConfigManager;
import app.permission.ProviderUris;
import com.albebex.vvm.AppStartTest;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.ComposeSendTest;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.Mm1Start;
import com.lanrerex.integration.app.ProcessPerTestRunner;
import com.lanrerex.integration.app.QueuedWork;
import mm1server.Mm1StandIn;
import push.PushMessage;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The MM1 transport against the carrier's MM1 server stand-in, which the app's locator setting (config
 * 4864) points at: a deposited voicemail announced by the carrier's push SMS is fetched, stored in the
 * inbox and notified; an outbox note is sent; a new user's first start (Mm1Start) sends the
 * activation and the carrier's reply provisions the app. Each test in its own process: the engine
 * is a set of singletons.
 */
@RunWith(ProcessPerTestRunner.class)
public class Mm1TransportTest {

    private static final String MDN = "+15550100123";
    private static final byte[] AMR = "#!AMR\n\u0004voice".getBytes(StandardCharsets.ISO_8859_1);

    private final Application app = RuntimeEnvironment.getApplication();
    private Mm1StandIn server;

    @Before
    public void startServer() throws Exception {
        server = new Mm1StandIn();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The push SMS announces the voicemail; it is fetched, acknowledged, stored and notified. */
    @Test
    public void depositedVoicemailIsFetchedStoredAndNotified() throws Exception {
        Mm1Start.provisioned(MDN, server);
        String transactionId = server.deposit(MDN, "+16502530000", "audio/amr", AMR);

        deliverCarrierSms();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        QueuedWork.runUntil(app, "com.lanrerex",
                () -> !server.holds(MDN, transactionId) && !shadowOf(notifications).getAllNotifications().isEmpty());

        // Fetched, acknowledged to the server (it no longer holds it), stored in the inbox and notified.
        assertFalse(server.holds(MDN, transactionId));
        // Beside it, the welcome note the first start left, with the text of its transcript.
        Map<String, String> inbox = new HashMap<>();
        try (Cursor rows = app.getContentResolver().query(ProviderUris.vnotes,
                new String[]{"guid", "sender_mdn", "txt_summary"}, "dir_id=3", null, null)) {
            while (rows.moveToNext()) {
                inbox.put(rows.getString(0), ("msg-" + transactionId).equals(rows.getString(0)) ? rows.getString(1) : rows.getString(2));
            }
        }
        assertEquals("+16502530000", inbox.remove("msg-" + transactionId));
        assertEquals(List.of("Welcome to visual voicemail. Your voicemails will show up here."), List.copyOf(inbox.values()));
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /** The fetched voicemail's audio is stored under a name with the extension of its type, AMR. */
    @Test
    public void depositedVoicemailIsStoredUnderANameOfItsType() throws Exception {
        Mm1Start.provisioned(MDN, server);
        long noteId = Mm1Start.receive(server, MDN, "+16502530000");
        try (Cursor mime = app.getContentResolver().query(Uri.withAppendedPath(ProviderUris.vnotesMime, String.valueOf(noteId)),
                new String[]{"filename_only"}, null, null, null)) {
            assertTrue(mime.moveToFirst());
            assertTrue(mime.getString(0), mime.getString(0).endsWith(".AMR"));
        }
    }

    /** Before provisioning the transport keeps the push; the provisioning result (event 31) has it fetched. */
    @Test
    public void voicemailAnnouncedBeforeProvisioningIsFetchedOnceProvisioned() throws Exception {
        Mm1Start.activationSent(MDN, server);
        List<String> reply = server.takeSms(MDN);
        String transactionId = server.deposit(MDN, "+16502530000", "audio/amr", AMR);
        deliverCarrierSms();
        QueuedWork.runUntil(app, "com.lanrerex", () -> QueuedWork.DONE.containsAll(pushWork()));
        assertTrue(server.holds(MDN, transactionId));

        // The server's reply to the activation: its configuration push provisions the line.
        Mm1Start.deliverSms(reply);
        QueuedWork.runUntil(app, "com.lanrerex", () -> !server.holds(MDN, transactionId));
        assertFalse(server.holds(MDN, transactionId));
    }

    /** The recorded note in the outbox is posted as an M-Send.req and leaves the outbox. */
    @Test
    public void recordedNoteInTheOutboxIsSentAndLeavesTheOutbox() throws Exception {
        CM_VnoteInbox inbox = Mm1Start.provisioned(MDN, server).get();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        // Recorded from the inbox's Compose item and sent with the toolbar's Send, as ComposeSendTest does: the note
        // waits in the outbox.
        ComposeSendTest.sendNamingTheSender(ComposeSendTest.recordTo(inbox, "+16502530000"), "Me");

        QueuedWork.runUntil(app, "com.lanrerex", () -> server.posted(0x80).size() == 2 && outboxCount() == 0);

        byte[] sendReq = server.posted(0x80).get(1); // after the activation
        assertTrue(new String(sendReq, StandardCharsets.ISO_8859_1).contains("+16502530000"));
        // Accepted by the server (M-Send.conf status OK): a copy goes to Sent and the outbox is emptied.
        assertEquals(0, outboxCount());
        try (Cursor sent = app.getContentResolver().query(ProviderUris.vnotes, new String[]{"recipient_mdns"}, "dir_id=2", null, null)) {
            assertTrue(sent.moveToFirst());
            assertTrue(sent.getString(0).contains("+16502530000"));
        }
    }

    /** With Sent holding its limit of one note, a sent note gets no copy there, and the note queued behind it is sent. */
    @Test
    public void noteQueuedBehindASentOneIsSentWhenSentIsFull() throws Exception {
        CM_VnoteInbox inbox = Mm1Start.provisioned(MDN, server).get();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        String payload = "v320b.0=1";
        Mm1Start.deliverSms(List.of(new PushMessage("Hi", "CFG", payload).sign(ConfigManager.getInstance().getStringOr(0, 0, null), 19 + 2 + payload.length(), true)));
        ComposeSendTest.sendNamingTheSender(ComposeSendTest.recordTo(inbox, "+16502530000"), "Me");
        QueuedWork.runUntil(app, "com.lanrerex", () -> server.posted(0x80).size() == 2 && outboxCount() == 0);

        AppStartTest.tap(ComposeSendTest.recordTo(inbox, "+16502531111").findViewById(com.albebex.vvm.R.id.menu_send));
        AppStartTest.tap(ComposeSendTest.recordTo(inbox, "+16502532222").findViewById(com.albebex.vvm.R.id.menu_send));
        QueuedWork.runUntil(app, "com.lanrerex", () -> server.posted(0x80).size() == 4 && outboxCount() == 0);
        assertEquals(4, server.posted(0x80).size());
        assertTrue(new String(server.posted(0x80).get(3), StandardCharsets.ISO_8859_1).contains("+16502532222"));
        assertEquals(0, outboxCount());
    }

    /**
     * A new user's first start, through onboarding and Android's permission answer: once the identifiers are
     * read and DOP finds the line active, autoProvision sends the activation, and the carrier's reply provisions.
     */
    @Test
    public void firstStartSendsTheActivationAndTheCarrierReplyProvisions() throws Exception {
        Mm1Start.activationSent(MDN, server);
        assertTrue(new String(server.posted(0x80).get(0), StandardCharsets.ISO_8859_1).contains("activate@carrier.example"));
        assertFalse(VnoteManager.isProvisioned());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        deliverCarrierSms();
        QueuedWork.runUntil(app, "com.lanrerex", () -> !prefs.contains("activate_vnote_sent_time"));
        assertTrue(VnoteManager.isProvisioned());
        assertFalse(prefs.contains("activate_vnote_sent_time"));
    }

    /**
     * The carrier's configuration push in its second format (//SM, full length), with a short text, emptying one
     * setting (the cached upgrade label) before setting the next (the push server's timeout, 30 s): both are applied.
     */
    @Test
    public void configurationPushInTheSecondFormatIsApplied() throws Exception {
        Mm1Start.provisioned(MDN, server);
        String payload = "s505.0=00,v408.0=1e";
        String mdn = ConfigManager.getInstance().getStringOr(0, 0, null);
        Mm1Start.deliverSms(List.of(new PushMessage("Hi", "CFG", payload).sign(mdn, 19 + 2 + payload.length(), true)));
        QueuedWork.run(app, "com.lanrerex");
        assertEquals(30, ConfigManager.getInstance().getInt(1032, 0, 0));
    }

    /** The ids of the queued push-message work. */
    private Set<String> pushWork() {
        Set<String> ids = new HashSet<>();
        try {
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag("com.lanrerex.app.vnotes.RECEIVED_PUSH_MESSAGE").get()) {
                ids.add(info.getId().toString());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return ids;
    }

    private int outboxCount() {
        try (Cursor outbox = app.getContentResolver().query(ProviderUris.vnotes, new String[]{"_id"}, "dir_id=1", null, null)) {
            return outbox.getCount();
        }
    }

    /** Delivers the push SMS the server sent to the number, as the radio hands it to the app. */
    private void deliverCarrierSms() throws Exception {
        Mm1Start.deliverSms(server.takeSms(MDN));
    }
}
