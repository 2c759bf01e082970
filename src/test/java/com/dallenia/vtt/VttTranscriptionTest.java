package com.dallenia.vtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.freetrial.FreeTrialInfo;
import app.notify.KillBillSubscriptionTest;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.StorageUtils;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.VoicemailImpl;
import com.dallenia.common.voicemail.data.VoicemailPayloadImpl;
import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;
import com.google.android.fcm.FcmPushTest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lanrerex.integration.app.BlueStartTest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import killbill.KillBillStandIn;
import voicemail.notification.BroadcastNotificationSender;
import voicemail.notification.NewVoicemailNotification;
import vtt.VttStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Transcription (job O7): with the FCM token the app syncs its unpaid Kill Bill account; a new inbox
 * voicemail starts the free trial by the remote-config rule and its audio goes to the VTT server,
 * whose FCM answer is stored as the voicemail's transcript. Once the trial is over nothing is sent.
 */
@RunWith(BlueStartTest.BlueSimRunner.class)
public class VttTranscriptionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private KillBillStandIn billing;
    private VttStandIn vtt;

    @After
    public void stop() {
        billing.stop();
        vtt.stop();
        FirebaseRemoteConfig.getInstance().reset();
    }

    @Test
    public void trialVoicemailIsTranscribedAndNothingIsSentOnceTheTrialIsOver() throws Exception {
        billing = new KillBillStandIn();
        vtt = new VttStandIn("vtt-token", audio -> new String(audio, StandardCharsets.US_ASCII).substring(6));
        // The start's own remote-config defaults are set first; the test's config then stands for the fetched one.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+15551234567");
        billing.setSubscriber("15551234567", 0);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("vvm_ads_config",
                "{" + KillBillSubscriptionTest.billingSettings(billing, "\"vtt_service_url\":\"" + vtt.url()
                        + "\",\"vtt_service_token\":\"vtt-token\","
                        + "\"free_trial_rules\":{\"start_freetrial_on_first_new_message\":{\"duration_days\":7}},") + "}"));
        StorageUtils.initialize();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, new Configuration.Builder().setExecutor(Runnable::run)
                .setDefaultProcessName(Application.getProcessName()).build(),
                new WorkManagerTaskExecutor(Runnable::run), true));
        FcmPushTest.deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "device-1"));
        await(() -> PreferenceStore.getVvmSubscription().getSavedTime() != null);
        assertFalse(PreferenceStore.getFreeTrialInfo().hasDates());

        Uri first = newVoicemail("1", "#!AMR\nhello from the trial");
        await(() -> !vtt.pushes().isEmpty());
        assertTrue(FreeTrialInfo.isTrialRunning());
        JsonObject request = vtt.requests().get(0);
        assertTrue(request.get("clientRefId").getAsString().startsWith("1:"));
        assertEquals("device-1", vtt.pushes().get(0).get("to"));
        // FCM hands the server's answer to the app's messaging service; WorkManager runs the push worker.
        Intent answer = FcmPushTest.message("vtt@fcm.googleapis.com");
        vtt.pushes().get(0).forEach(answer::putExtra);
        FcmPushTest.deliver(answer);
        shadowOf(Looper.getMainLooper()).idle();
        SMVoicemailProvider inbox = SMVoicemailProvider.getProvider(FolderAuthority.INBOX);
        assertEquals("hello from the trial", inbox.getVoicemail(first).getVttTranscription());

        // Eight days on, the trial the rule started is over. FreeTrialInfo reads Instant.now(), the JVM's
        // wall clock that Robolectric's SystemClock does not drive, so the stored trial moves back instead.
        Map<?, ?> trial = new Gson().fromJson(PreferenceStore.getFreeTrialInfo().toJson(), Map.class);
        PreferenceStore.setFreeTrialInfo(new FreeTrialInfo(
                Instant.parse((String) trial.get("freeTrialStartTime")).minus(8, ChronoUnit.DAYS).toString(),
                Instant.parse((String) trial.get("freeTrialEndTime")).minus(8, ChronoUnit.DAYS).toString()));
        newVoicemail("2", "#!AMR\nafter the trial");
        Thread.sleep(500);
        assertEquals(1, vtt.requests().size());
        assertFalse(FreeTrialInfo.isTrialRunning());
    }

    /** Stores a voicemail with its audio in the inbox and announces it as the OMTP sync does. */
    private Uri newVoicemail(String uid, String audio) throws Exception {
        SMVoicemailProvider inbox = SMVoicemailProvider.getProvider(FolderAuthority.INBOX);
        Uri uri = inbox.insert(VoicemailImpl.createEmptyBuilder().setSourceId(uid).setSourcePackage(app.getPackageName())
                .setNumber("0698765432").setTimestamp(1_700_000_000_000L).setDuration(3).build());
        inbox.writePayloads(inbox.getVoicemail(uri), List.of(new VoicemailPayloadImpl(1_700_000_000_000L,
                "audio/amr", audio.getBytes(StandardCharsets.US_ASCII), uid, "1")));
        new BroadcastNotificationSender(app).send(NewVoicemailNotification.ofNewVoicemail(uid, FolderAuthority.INBOX));
        shadowOf(Looper.getMainLooper()).idle();
        return uri;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
