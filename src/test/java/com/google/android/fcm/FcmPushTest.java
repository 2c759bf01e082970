package com.google.android.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.dallenia.omtp.service.SMFirebaseMessagingService;
import com.dallenia.omtp.workers.PushMsgWorker;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import androidx.work.Data;
import app.config4.ConfigManager;
import com.dallenia.common.utils.PreferenceStore;
import com.lanrerex.app.activities.SM_OOBE_MainActivity;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.app.worker.DefaultWorker;
import androidx.work.WorkerParameters;
import java.util.Collections;
import java.util.UUID;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import ui.video.VideoMessageFragment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Push (job X2): FCM messages as Firebase hands them to the manifest's messaging service. A legacy
 * "ap_message" payload is queued for DefaultWorker behind the app-started work; a Notification object
 * is shown as a notification; a video message is downloaded by DefaultWorker or shown over the open inbox;
 * the blue side's service queues each Kill Bill, transcription and OMTP push for PushMsgWorker; new tokens
 * are stored and sent on.
 */
@RunWith(RobolectricTestRunner.class)

public class FcmPushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** WorkManager on an in-memory database; the queued workers are held, not run. */
    @Before
    public void holdWork() {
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

    @Test
    public void messagesBecomeQueuedWorkAndNotifications() throws Exception {
        CM_FirebaseMessagingService service =
                Robolectric.buildService(CM_FirebaseMessagingService.class).create().get();

        service.onMessageReceived(new RemoteMessage.Builder("mm1@fcm.googleapis.com")
                .addData("ap_message", "{\"vnote\":\"new\"}").build());
        List<WorkInfo> queued = WorkManager.getInstance(app)
                .getWorkInfosByTag("com.lanrerex.app.vnotes.RECEIVED_PUSH_MESSAGE").get();
        assertEquals(1, queued.size());
        assertEquals(WorkInfo.State.BLOCKED, queued.get(0).getState());
        assertEquals("{\"vnote\":\"new\"}", WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(queued.get(0).getId().toString()).input.getString("push_message_body"));

        service.onMessageReceived(new RemoteMessage.Builder("mm1@fcm.googleapis.com")
                .addData("gcm.n.e", "1").addData("gcm.n.title", "Offer").addData("gcm.n.body", "Try it")
                .addData("type", "Notification")
                .addData("object", "{\"id\":7,\"type\":\"Notification\",\"content\":{\"summary\":\"Now free\"}}")
                .build());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = shadowOf(nm).getNotification(7);
        assertEquals("Offer", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Now free", shown.extras.getString(android.app.Notification.EXTRA_TEXT));

    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void videoMessagesAreDownloadedOrShownOverTheOpenInbox() throws Exception {
        SM_OOBE_MainActivity.setShowOobe(app, 1);
        ConfigManager.getInstance().isValid(12812, 0, 0); // provisioned
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_SMS",
                "android.permission.READ_CONTACTS", "android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_PHONE_NUMBERS", "android.permission.CALL_PHONE");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        // The app-started work, as WorkManager runs it, registers the app's handler with the voicemail service.
        new AppWorker(app, new WorkerParameters(UUID.randomUUID(), AppWorker.createAppStartedRequest().getWorkSpec().input,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
        ActivityController<CM_VnoteInbox> controller = Robolectric.buildActivity(CM_VnoteInbox.class).setup();
        CM_VnoteInbox inbox = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        CM_FirebaseMessagingService service =
                Robolectric.buildService(CM_FirebaseMessagingService.class).create().get();

        service.onMessageReceived(new RemoteMessage.Builder("mm1@fcm.googleapis.com").addData("type", "VideoMessage")
                .addData("object", "{\"id\":8,\"type\":\"VideoMessage\",\"content\":{\"url\":\"http://127.0.0.1/v.mp4\",\"download\":true}}")
                .build());
        List<Data> downloads = queued(DefaultWorker.class);
        assertEquals(1, downloads.size());
        assertEquals("com.lanrerex.app.vnotes.action.DOWNLOAD_VIDEO", downloads.get(0).getString("Action"));
        assertEquals("http://127.0.0.1/v.mp4", downloads.get(0).getString("video_message_url"));

        // A streamed one, as Firebase hands the received intent to the service: shown over the open inbox.
        service.handleIntent(new android.content.Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "mm1@fcm.googleapis.com").putExtra("type", "VideoMessage")
                .putExtra("object", "{\"id\":9,\"type\":\"VideoMessage\",\"content\":{\"url\":\"http://127.0.0.1/s.mp4\"}}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(inbox.getSupportFragmentManager().findFragmentById(com.albebex.vvm.R.id.fragment_video_container)
                instanceof VideoMessageFragment);
        android.view.View root = inbox.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        android.graphics.Bitmap png = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(png));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/video-overlay.png")) {
            png.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void blueMessagesAreQueuedForPushMsgWorker() throws Exception {
        SMFirebaseMessagingService service = Robolectric.buildService(SMFirebaseMessagingService.class).create().get();
        for (String kb : new String[]{"{\"eventType\":\"SUBSCRIPTION_CHANGED\"}", "{\"eventType\":\"RESET\"}",
                "{\"eventType\":\"ACCOUNT_CHANGED\",\"carrierSyncEvent\":\"MDN_CHANGE\",\"kbAccountUpdated\":true}",
                "CFGv3849.0=1//CM", "CFGv3848.0=1//CM", "CFGv3847.0=1//CM"}) {
            service.onMessageReceived(new RemoteMessage.Builder("kb@fcm.googleapis.com").addData("ap_message", kb).build());
        }
        service.onMessageReceived(new RemoteMessage.Builder("blue@fcm.googleapis.com")
                .addData("vtt_message_id", "m1").addData("vtt_message", "Hello").build());
        service.onMessageReceived(new RemoteMessage.Builder("blue@fcm.googleapis.com").addData("google.c.sender.id", "1234")
                .addData("omtp", "//VVM:SYNC:ev=NM;id=1;c=v;s=0611111111;l=12").build());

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
    }

    @Test
    public void newTokensAreStoredAndSentOn() throws Exception {
        ConfigManager.getInstance().isValid(12812, 0, 0); // provisioned
        Robolectric.buildService(CM_FirebaseMessagingService.class).create().get().onNewToken("mm1-token");
        assertEquals("mm1-token", ConfigManager.getInstance().getStringOr(1536, 0, null));
        assertEquals("mm1-token", PreferenceStore.getFcmToken());
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("com.lanrerex.app.vnotes.SEND_FCM_REG_ID").get().size());

        Robolectric.buildService(SMFirebaseMessagingService.class).create().get().onNewToken("blue-token");
        assertEquals("blue-token", PreferenceStore.getFcmToken());
    }
}
