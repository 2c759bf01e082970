package app.update;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.integration.app.Mm1Start;
import com.lanrerex.integration.app.ProcessPerTestRunner;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import mm1server.Mm1StandIn;

/**
 * Play in-app update: with the remote rule making version 2 mandatory and Play reporting it, the first
 * start's remote-config fetch shows the upgrade notification, and the inbox it opens runs the immediate flow; the
 * user accepts, Play installs the update, and the inbox's next check clears the notification.
 */
@RunWith(ProcessPerTestRunner.class)
@Config(shadows = InAppUpdateTest.Play.class)
public class InAppUpdateTest {

    @Test
    public void aMandatoryUpdateNotifiesAndTheInboxRunsTheImmediateFlow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeAppUpdateManager play = Play.store(app);
        play.setUpdateAvailable(2);
        FirebaseRemoteConfig.getInstance().publish(Collections.singletonMap("app_update_info",
                "{\"appliesToUpdateVersionCode\":2,\"mandatoryConditions\":{\"currentVersionCodeLessThanOrEquals\":1}}"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        Mm1StandIn mm1 = new Mm1StandIn();
        Mm1Start.activationSent("+15550100123", mm1);
        mm1.stop();
        assertNotNull(shadowOf(notifications).getNotification(-14));
        assertTrue(play.isImmediateFlowVisible());

        play.userAcceptsUpdate();
        play.downloadStarts();
        play.downloadCompletes();
        play.installCompletes();
        // Play restarts the updated app; the inbox the launcher opens checks again and finds no update.
        Robolectric.buildActivity(CM_VnoteInbox.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(-14));
    }

    @Test
    public void aMalformedUpdateRuleIsSkippedAndTheStartGoesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Play.store(app).setUpdateAvailable(2);
        FirebaseRemoteConfig.getInstance().publish(Collections.singletonMap("app_update_info",
                "{\"appliesToUpdateVersionCode\":2,\"mandatoryConditions\":{"));

        Mm1StandIn mm1 = new Mm1StandIn();
        Mm1Start.activationSent("+15550100123", mm1);
        mm1.stop();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(-14));
    }

    /** Play's update service, which this machine lacks: the library's own fake answers for it. */
    @Implements(AppUpdateManagerFactory.class)
    public static class Play {
        private static FakeAppUpdateManager store;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            return store(context);
        }

        static synchronized FakeAppUpdateManager store(Context context) {
            if (store == null) {
                store = new FakeAppUpdateManager(context.getApplicationContext());
            }
            return store;
        }

        @Resetter
        public static synchronized void reset() {
            store = null;
        }
    }
}
