package com.google.android.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.albebex.vvm.AppStartTest;
import com.dallenia.omtp.workers.PushMsgWorker;
import com.dallenia.vvm_ui.activities.ManageSubscriptionTest;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.lanrerex.integration.app.BlueStartTest;
import com.lanrerex.integration.app.Mm1Start;
import com.lanrerex.integration.app.ProcessPerTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import androidx.work.Data;
import app.config4.ConfigManager;
import com.dallenia.common.utils.PreferenceStore;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.worker.DefaultWorker;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import ui.video.VideoMessageFragment;
import mm1server.Mm1StandIn;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/**
 * Push: FCM messages and new tokens as Firebase hands them to the app, to the service that
 * Android resolves from the manifest for MESSAGING_EVENT. On the MM1 side a legacy "ap_message" payload
 * is queued for DefaultWorker behind the app-started work, a Notification object is shown as a
 * notification, a video message is downloaded by DefaultWorker or shown over the open inbox, and a new
 * token is stored and sent on. On the blue side each Kill Bill, transcription and OMTP push is queued for
 * PushMsgWorker, and a new token is stored.
 */
@RunWith(ProcessPerTestRunner.class)

public class FcmPushTest {

    private static final String MDN = "+15550100123";

    private final Application app = RuntimeEnvironment.getApplication();

    /** WorkManager on an in-memory database from now on; the queued workers are held, not run. */
    private void holdWork() {
        List<Runnable> workerRuns = new ArrayList<>();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app,
                new Configuration.Builder().setExecutor(workerRuns::add).build(),
                new WorkManagerTaskExecutor(Runnable::run), true));
    }

    /** The input of each queued (enqueued or blocked) request of a worker class. */
    private List<Data> queued(Class<?> worker) throws Exception {
        List<Data> inputs = new ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfos(WorkQuery.Builder
                .fromStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED)).build()).get()) {
            WorkSpec spec = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                    .getWorkSpec(info.getId().toString());
            if (worker.getName().equals(spec.workerClassName)) {
                inputs.add(spec.input);
            }
        }
        return inputs;
    }

    /** A message as Firebase's receiver gets it: the sender and the data as extras of the RECEIVE intent. */
    public static Intent message(String from, String... data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", from);
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        return intent;
    }

    /**
     * Hands an intent to the app as Firebase does with a high-priority one: its broadcast processor
     * resolves the MESSAGING_EVENT service through the PackageManager and starts it; the service handles
     * the intent on its own thread and stops itself.
     */
    public static void deliver(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        Task<Integer> start = new FcmBroadcastProcessor(app).process(intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        ManageSubscriptionTest.await(start::isComplete);
        Intent started = shadowOf(app).getNextStartedService();
        Service service = Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                .asSubclass(Service.class), started).create().startCommand(0, 1).get();
        ManageSubscriptionTest.await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void messagesBecomeQueuedWorkAndNotifications() throws Exception {
        holdWork();
        deliver(message("mm1@fcm.googleapis.com", "ap_message", "{\"vnote\":\"new\"}"));
        List<WorkInfo> queued = WorkManager.getInstance(app)
                .getWorkInfosByTag("com.lanrerex.app.vnotes.RECEIVED_PUSH_MESSAGE").get();
        assertEquals(1, queued.size());
        assertEquals(WorkInfo.State.BLOCKED, queued.get(0).getState());
        assertEquals("{\"vnote\":\"new\"}", WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(queued.get(0).getId().toString()).input.getString("push_message_body"));

        deliver(message("mm1@fcm.googleapis.com", "gcm.n.e", "1", "gcm.n.title", "Offer", "gcm.n.body", "Try it",
                "type", "Notification",
                "object", "{\"id\":7,\"type\":\"Notification\",\"content\":{\"summary\":\"Now free\"}}"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = shadowOf(nm).getNotification(7);
        assertEquals("Offer", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Now free", shown.extras.getString(android.app.Notification.EXTRA_TEXT));

    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void videoMessagesAreDownloadedOrShownOverTheOpenInbox() throws Exception {
        // A new user's first start, to the open inbox of the provisioned line, online.
        Mm1StandIn mm1 = new Mm1StandIn();
        CM_VnoteInbox inbox = Mm1Start.provisioned(MDN, mm1).get();
        mm1.stop();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        holdWork();
        deliver(message("mm1@fcm.googleapis.com", "type", "VideoMessage",
                "object", "{\"id\":8,\"type\":\"VideoMessage\",\"content\":{\"url\":\"http://127.0.0.1/v.mp4\",\"download\":true}}"));
        List<Data> downloads = queued(DefaultWorker.class);
        assertEquals(1, downloads.size());
        assertEquals("com.lanrerex.app.vnotes.action.DOWNLOAD_VIDEO", downloads.get(0).getString("Action"));
        assertEquals("http://127.0.0.1/v.mp4", downloads.get(0).getString("video_message_url"));

        // A streamed one: shown over the open inbox.
        deliver(message("mm1@fcm.googleapis.com", "type", "VideoMessage",
                "object", "{\"id\":9,\"type\":\"VideoMessage\",\"content\":{\"url\":\"http://127.0.0.1/s.mp4\"}}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(inbox.getSupportFragmentManager().findFragmentById(com.albebex.vvm.R.id.fragment_video_container)
                instanceof VideoMessageFragment);
        AppStartTest.writePng(inbox.getWindow().getDecorView(), new java.io.File("target/video-overlay.png"));
    }

    @Test
    @Config(shadows = BlueStartTest.BlueSim.class)
    public void blueMessagesAreQueuedForPushMsgWorkerAndANewTokenIsStored() throws Exception {
        holdWork();
        for (String kb : new String[]{"{\"eventType\":\"SUBSCRIPTION_CHANGED\"}", "{\"eventType\":\"RESET\"}",
                "{\"eventType\":\"ACCOUNT_CHANGED\",\"carrierSyncEvent\":\"MDN_CHANGE\",\"kbAccountUpdated\":true}",
                "CFGv3849.0=1//CM", "CFGv3848.0=1//CM", "CFGv3847.0=1//CM"}) {
            deliver(message("kb@fcm.googleapis.com", "ap_message", kb));
        }
        deliver(message("blue@fcm.googleapis.com", "vtt_message_id", "m1", "vtt_message", "Hello"));
        deliver(message("blue@fcm.googleapis.com", "google.c.sender.id", "1234",
                "omtp", "//VVM:SYNC:ev=NM;id=1;c=v;s=0611111111;l=12"));

        Map<String, Data> byAction = new HashMap<>();
        for (Data input : queued(PushMsgWorker.class)) {
            byAction.put(input.getString("action").replace("com.dallenia.omtp.workers.", ""), input);
        }
        assertEquals(new HashSet<>(Arrays.asList("KB_SUBSCRIPTION_CHANGED_EVENT_RECEIVED_ACTION",
                "FCM_KB_RESET_EVENT_RECEIVED_ACTION", "FCM_KB_ACCOUNT_CHANGED_EVENT_RECEIVED_ACTION",
                "FCM_KB_UDUMP_NO_AMR_EVENT_RECEIVED_ACTION", "FCM_KB_UDUMP_EVENT_RECEIVED_ACTION",
                "FCM_KB_ULOGS_EVENT_RECEIVED_ACTION", "VTT_FCM_RECEIVED_ACTION", "OMTP_FCM_RECEIVED_ACTION")),
                byAction.keySet());
        Data account = byAction.get("FCM_KB_ACCOUNT_CHANGED_EVENT_RECEIVED_ACTION");
        assertEquals("MDN_CHANGE", account.getString("carrierSyncEvent"));
        assertTrue(account.getBoolean("kbAccountUpdated", false));
        assertEquals("Hello", byAction.get("VTT_FCM_RECEIVED_ACTION").getString("vtt_message"));
        assertTrue(byAction.get("OMTP_FCM_RECEIVED_ACTION").getString("fcm_omtp_msg").startsWith("//VVM:SYNC:"));

        // A new token is stored for the blue side (its Kill Bill sync: VttTranscriptionTest).
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "blue-token"));
        assertEquals("blue-token", PreferenceStore.getFcmToken());
    }

    @Test
    public void newTokensAreStoredAndSentOn() throws Exception {
        Mm1StandIn mm1 = new Mm1StandIn();
        Mm1Start.provisioned(MDN, mm1); // its first token is handed over during the start
        mm1.stop();
        holdWork();
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "mm1-token"));
        assertEquals("mm1-token", ConfigManager.getInstance().getStringOr(1536, 0, null));
        assertEquals("mm1-token", PreferenceStore.getFcmToken());
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("com.lanrerex.app.vnotes.SEND_FCM_REG_ID").get().size());
    }
}
