package remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Collections;

import app.remoteconfig.RemoteConfigHelper;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Remote config: the app's own fetch at its start brings what the carrier publishes (on the stand-in),
 * over the app's own defaults (res/xml/default_remote_config); both sides read the fetched values.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void theStartsFetchActivatesWhatTheCarrierPublished() {
        FirebaseRemoteConfig.getInstance().publish(Collections.singletonMap("vvm_ads_config",
                "{\"is_default_remote_config\":false,\"enabled\":true,"
                        + "\"dish_flavor_settings\":[{\"name\":\"default\",\"backup_restore_enabled\":true}]}"));
        assertFalse(RemoteConfigManager.isFetchCompleted());
        shadowOf(Looper.getMainLooper()).idle(); // the start's fetch, queued by CM_App.onCreate

        assertTrue(RemoteConfigManager.isFetchCompleted());
        assertFalse(RemoteConfigManager.getVvmAdsConfig().isDefault);
        assertTrue(RemoteConfigManager.isBackupRestoreEnabled());
        assertFalse(RemoteConfigHelper.isDefaultRemoteConfig());
        assertEquals(RemoteConfigManager.getRemoteConfigString("vvm_ads_config"),
                RemoteConfigHelper.getConfigString("vvm_ads_config"));
    }

    @Test
    public void aWaiterHearsOfTheFetchEvenWhenItsHandlingFails() {
        FirebaseRemoteConfig.getInstance().publish(Collections.singletonMap("vvm_ads_config", "{\"enabled\":"));
        final int[] told = {0};
        RemoteConfigManager.addListener(() -> told[0]++);
        RemoteConfigManager.fetchAndActivateRemoteConfig(); // joins the start's fetch when that one is still running
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, told[0]);
    }
}
