package mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.SmsMessage;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.config4.ConfigManager;
import app.events.EventManager;
import app.permission.ProviderUris;
import app.vtr.SubscribeTest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lanrerex.app.activities.SM_OOBE_MainActivity;
import com.albebex.vvm.AppStartTest;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.CM_VnoteRecordForm;
import com.lanrerex.app.vnotes.ComposeSendTest;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.ProcessPerTestRunner;
import com.lanrerex.integration.app.QueuedWork;
import dopserver.DopStandIn;
import mm1server.Mm1StandIn;
import remoteconfig.RemoteConfigManager;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The MM1 transport against the carrier's MM1 server stand-in, which the app's locator setting (config
 * 4864) points at: a deposited voicemail announced by the carrier's push SMS is fetched, stored in the
 * inbox and notified (M9); an outbox note is sent (M6); the start's autoProvision sends the activation
 * and the carrier's reply provisions the app (M10). Each test in its own process: the engine is a set
 * of singletons.
 */
@RunWith(ProcessPerTestRunner.class)
public class Mm1TransportTest {

    private static final String MDN = "+15550100123";
    private static final byte[] AMR = "#!AMR\n\u0004voice".getBytes(StandardCharsets.ISO_8859_1);

    private final Application app = RuntimeEnvironment.getApplication();
    private Mm1StandIn server;

    @Before
    public void pointTheAppAtTheServer() throws Exception {
        server = new Mm1StandIn();
        ConfigManager.getInstance().putString(4864, 0, server.locatorUrl());
        // The device's MDN is read and the carrier setting takes every SIM: the network is granted.
        ConfigManager.getInstance().putString(0, 0, MDN);
        EventManager.getInstance().postEvent(81, null, 0, 0);
        ConfigManager.getInstance().putInt(1048, 0, 1, false);
        EventManager.getInstance().postEvent(82, null, 0, 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** M9: the push SMS announces the voicemail; it is fetched, acknowledged, stored and notified. */
    @Test
    public void depositedVoicemailIsFetchedStoredAndNotified() throws Exception {
        ConfigManager.getInstance().isValid(12812, 0, 0);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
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

    /** Before provisioning the transport keeps the push; the provisioning result (event 31) has it fetched. */
    @Test
    public void voicemailAnnouncedBeforeProvisioningIsFetchedOnceProvisioned() throws Exception {
        String transactionId = server.deposit(MDN, "+16502530000", "audio/amr", AMR);
        deliverCarrierSms();
        QueuedWork.runUntil(app, "com.lanrerex", () -> QueuedWork.DONE.containsAll(pushWork()));
        assertTrue(server.holds(MDN, transactionId));

        // The provisioning value arrives as the carrier's configuration push sets it.
        ConfigManager.getInstance().putInt(12812, 0, 0, true);
        QueuedWork.runUntil(app, "com.lanrerex", () -> !server.holds(MDN, transactionId));
        assertFalse(server.holds(MDN, transactionId));
    }

    /** M6: the recorded note in the outbox is posted as an M-Send.req and leaves the outbox. */
    @Test
    public void recordedNoteInTheOutboxIsSentAndLeavesTheOutbox() throws Exception {
        ConfigManager.getInstance().isValid(12812, 0, 0);
        SM_OOBE_MainActivity.setShowOobe(app, 1);
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE",
                "android.permission.READ_CONTACTS");
        VnoteManager.setFromNameEncrypted("Me");
        // A device the carrier's subscriber check (DOP) finds active: Send is offered only then.
        DopStandIn dop = new DopStandIn();
        SubscribeTest.checkLineOnDop(dop, MDN);
        dop.stop();
        // Recorded from the inbox's Compose item and sent with the toolbar's Send, as ComposeSendTest does: the note
        // waits in the outbox.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        CM_VnoteRecordForm form = ComposeSendTest.recordTo(Robolectric.buildActivity(CM_VnoteInbox.class, launcher).setup().get(),
                "+16502530000");
        AppStartTest.tap(form.findViewById(com.albebex.vvm.R.id.menu_send));

        QueuedWork.runUntil(app, "com.lanrerex", () -> !server.posted(0x80).isEmpty() && outboxCount() == 0);

        byte[] sendReq = server.posted(0x80).get(0);
        assertTrue(new String(sendReq, StandardCharsets.ISO_8859_1).contains("+16502530000"));
        // Accepted by the server (M-Send.conf status OK): a copy goes to Sent and the outbox is emptied.
        assertEquals(0, outboxCount());
        try (Cursor sent = app.getContentResolver().query(ProviderUris.vnotes, new String[]{"recipient_mdns"}, "dir_id=2", null, null)) {
            assertTrue(sent.moveToFirst());
            assertTrue(sent.getString(0).contains("+16502530000"));
        }
    }

    /** M10: autoProvision queues the activation, it is sent, and the carrier's reply provisions the app. */
    @Test
    public void autoProvisionSendsTheActivationAndTheCarrierReplyProvisions() throws Exception {
        // The gates, through the app's own state: a SIM the remote config supports, an active subscriber
        // and device, an FCM token, the phone permissions.
        RemoteConfigManager.fetchAndActivateRemoteConfig();
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("vvm_ads_config",
                "{\"enabled\":true,\"dish_supported_sim_info\":{\"primary_mcc_mncs\":[\"310120\"],"
                        + "\"partner_mcc_mncs\":[],\"orange_gid1s\":[\"AB\"]}}"));
        RemoteConfigManager.fetchAndActivateRemoteConfig();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTelephonyManager sim = shadowOf(app.getSystemService(TelephonyManager.class));
        sim.setSimOperator("310120");
        sim.setGroupIdLevel1("AB");
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_NUMBERS",
                "android.permission.RECEIVE_SMS");
        DopStandIn dop = new DopStandIn();
        SubscribeTest.checkLineOnDop(dop, MDN);
        dop.stop();
        ConfigManager.getInstance().putString(1536, 0, "fcm-token");
        // The device identity the carrier's settings give: NAI prefix and domain, ESN.
        ConfigManager.getInstance().putString(4, 1, "user");
        ConfigManager.getInstance().putString(6, 1, "vvm.test");
        ConfigManager.getInstance().putString(14, 0, "80123456");
        shadowOf(Looper.getMainLooper()).idle();

        // The service's own start (its prepare step) runs autoProvision once the app is open.
        QueuedWork.runUntil(app, "com.lanrerex", () -> VnoteManager.wasActivationSent() && outboxCount() == 0);
        assertTrue(new String(server.posted(0x80).get(0), StandardCharsets.ISO_8859_1).contains("activate@carrier.example"));
        assertTrue(VnoteManager.wasActivationSent());
        assertFalse(VnoteManager.isProvisioned2());

        // The server's reply: the carrier's configuration SMS that sets the account provisioned.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        deliverCarrierSms();
        QueuedWork.runUntil(app, "com.lanrerex", () -> !prefs.contains("activate_vnote_sent_time"));
        assertTrue(VnoteManager.isProvisioned2());
        assertFalse(prefs.contains("activate_vnote_sent_time"));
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
        for (String text : server.takeSms(MDN)) {
            app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                    .putExtra("pdus", new Object[]{QueuedWork.deliverPdu("+15550100999", text)})
                    .putExtra("format", SmsMessage.FORMAT_3GPP));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
