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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Push (job X2): FCM messages as Firebase hands them to the manifest's messaging service. A legacy
 * "ap_message" payload is queued for DefaultWorker behind the app-started work; a Notification object
 * is shown as a notification; the blue side's service queues a transcription push for PushMsgWorker.
 */
@RunWith(RobolectricTestRunner.class)

public class FcmPushTest {

    @Test
    public void messagesBecomeQueuedWorkAndNotifications() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Runnable> workerRuns = new ArrayList<>();
        // WorkManager on an in-memory database; the queued workers are held, not run.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app,
                new Configuration.Builder().setExecutor(workerRuns::add).build(),
                new WorkManagerTaskExecutor(Runnable::run), true));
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

        // The blue side's service hands a transcription push to PushMsgWorker.
        Robolectric.buildService(SMFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("blue@fcm.googleapis.com")
                        .addData("vtt_message_id", "m1").addData("vtt_message", "Hello").build());
        boolean vttQueued = false;
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfos(
                WorkQuery.Builder.fromStates(Arrays.asList(WorkInfo.State.ENQUEUED)).build()).get()) {
            WorkSpec spec = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                    .getWorkSpec(info.getId().toString());
            vttQueued |= PushMsgWorker.class.getName().equals(spec.workerClassName)
                    && "com.dallenia.omtp.workers.VTT_FCM_RECEIVED_ACTION".equals(spec.input.getString("action"));
        }
        assertTrue(vttQueued);
    }
}
