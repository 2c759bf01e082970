package remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import app.remoteconfig.RemoteConfigHelper;
import configdata.RemoteConfigData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Remote config (job X3): both sides fetch through the stand-in, their listeners hear the end of the
 * fetch, and the values come from the app's own defaults (res/xml/default_remote_config).
 */
@RunWith(RobolectricTestRunner.class)

public class RemoteConfigTest {

    @Test
    public void fetchCompletesAndAnswersFromTheAppDefaults() {
        AtomicInteger mm1Done = new AtomicInteger();
        RemoteConfigManager.Listener listener = mm1Done::incrementAndGet;
        RemoteConfigManager.addListener(listener);
        RemoteConfigManager.fetchAndActivateRemoteConfig();
        shadowOf(Looper.getMainLooper()).idle();
        RemoteConfigManager.removeListener(listener);

        assertEquals(1, mm1Done.get());
        assertTrue(RemoteConfigManager.isFetchCompleted());
        RemoteConfigData mm1 = RemoteConfigManager.getVvmAdsConfig();
        assertTrue(mm1.isDefault);
        assertFalse(RemoteConfigManager.isRemoteConfigDisabled());
        assertFalse(RemoteConfigManager.isAdsEnabled());

        AtomicInteger blueDone = new AtomicInteger();
        RemoteConfigHelper.fetchAndActivate("test", blueDone::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, blueDone.get());
        assertTrue(RemoteConfigHelper.isDefaultRemoteConfig());
        assertEquals(RemoteConfigManager.getRemoteConfigString("vvm_ads_config"),
                RemoteConfigHelper.getConfigString("vvm_ads_config"));
    }
}
