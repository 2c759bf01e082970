package app.update;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lanrerex.app.activities.SM_OOBE_MainActivity;
import com.lanrerex.app.vnotes.CM_VnoteInbox;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import remoteconfig.RemoteConfigManager;

import app.config4.ConfigManager;

/**
 * Play in-app update (job M13): with the remote rule making version 2 mandatory, an update that
 * Play reports shows the upgrade notification, and the inbox's check runs the immediate flow to
 * its end, which clears it. Play is the library's own FakeAppUpdateManager, put in by this test.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppUpdateTest {

    @Test
    public void aMandatoryUpdateNotifiesAndTheInboxRunsTheImmediateFlow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RemoteConfigManager.fetchAndActivateRemoteConfig();
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("app_update_info",
                "{\"appliesToUpdateVersionCode\":2,\"mandatoryConditions\":{\"currentVersionCodeLessThanOrEquals\":1}}"));
        FakeAppUpdateManager play = new FakeAppUpdateManager(app);
        play.setUpdateAvailable(2);
        InAppUpdateManager2 updates = new InAppUpdateManager2();
        set(updates, "appUpdateManager", play);
        set(updates, "useMockUpdater", true);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        updates.notifyIfUpdateAvailable();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(notifications).getNotification(-14));

        SM_OOBE_MainActivity.setShowOobe(app, 1);
        ConfigManager.getInstance().isValid(12812, 0, 0);
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_SMS",
                "android.permission.READ_CONTACTS", "android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_PHONE_NUMBERS", "android.permission.CALL_PHONE");
        CM_VnoteInbox inbox = Robolectric.buildActivity(CM_VnoteInbox.class).setup().get();
        updates.checkForUpdate(inbox);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(play.isConfirmationDialogVisible() || play.isImmediateFlowVisible());
        assertNull(shadowOf(notifications).getNotification(-14));
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
