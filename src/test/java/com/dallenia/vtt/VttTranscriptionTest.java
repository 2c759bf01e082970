package com.dallenia.vtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import app.freetrial.FreeTrialInfo;
import app.notify.KillBillSubscriptionTest;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;
import com.dallenia.omtp.OmtpSyncTest;
import com.dallenia.vvm_ui.activities.ManageSubscriptionTest;
import com.dallenia.vvm_ui.activities.WelcomeFlowTest;
import com.google.android.fcm.FcmPushTest;
import com.google.gson.JsonObject;
import com.icegreen.greenmail.util.GreenMail;
import com.lanrerex.integration.app.BlueStartTest;
import com.lanrerex.integration.app.QueuedWork;

import java.nio.charset.StandardCharsets;

import killbill.KillBillStandIn;
import vtt.VttStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Transcription: after the blue start, with its FCM token, the app has synced its unpaid Kill Bill
 * account; the first voicemail that the OMTP sync brings starts the free trial by the carrier's rule and its
 * audio goes to the VTT server, whose FCM answer is stored as the voicemail's transcript.
 */
@RunWith(BlueStartTest.BlueSimRunner.class)
public class VttTranscriptionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void voicemailOfTheTrialTheCarriersRuleStartsIsTranscribed() throws Exception {
        GreenMail server = OmtpSyncTest.mailbox();
        KillBillStandIn billing = new KillBillStandIn();
        VttStandIn vtt = new VttStandIn("vtt-token", audio -> new String(audio, StandardCharsets.ISO_8859_1).substring(7));
        WelcomeFlowTest.openInbox(app, server.getImap().getPort(), billing, trialSettings(7) + vttSettings(vtt));
        FcmPushTest.deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "device-1"));
        assertFalse(FreeTrialInfo.isActive());

        OmtpSyncTest.deliverVoicemail(server, "0698765432");
        WelcomeFlowTest.receiveSms(app, "//VVM:SYNC:ev=NM;id=1;c=v;s=0698765432;dt=15/12/2026 10:00 +0000;l=12");
        ManageSubscriptionTest.await(() -> !vtt.pushes().isEmpty());
        assertTrue(FreeTrialInfo.isTrialRunning());
        JsonObject request = vtt.requests().get(0);
        assertTrue(request.get("clientRefId").getAsString().startsWith("1:"));
        assertEquals("device-1", vtt.pushes().get(0).get("to"));
        // FCM hands the server's answer to the app's messaging service; WorkManager runs the push worker.
        Intent answer = FcmPushTest.message("vtt@fcm.googleapis.com");
        vtt.pushes().get(0).forEach(answer::putExtra);
        FcmPushTest.deliver(answer);
        QueuedWork.run(app, "com.dallenia");
        SMVoicemailProvider inbox = SMVoicemailProvider.getProvider(FolderAuthority.INBOX);
        assertEquals("voice", inbox.getAllVoicemails().get(0).getVttTranscription());
        vtt.stop();
        billing.stop();
        server.stop();
    }

    /** The carrier's VTT server (its token: vtt-token), as its remote config names it. */
    public static String vttSettings(VttStandIn vtt) {
        return "\"vtt_service_url\":\"" + vtt.url() + "\",\"vtt_service_token\":\"vtt-token\",";
    }

    /** The carrier's rule, in its remote config, that the first new voicemail starts a free trial of these days. */
    public static String trialSettings(int days) {
        return "\"free_trial_rules\":{\"start_freetrial_on_first_new_message\":{\"duration_days\":" + days + "}},";
    }
}
