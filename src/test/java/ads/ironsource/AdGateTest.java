package ads.ironsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceManager;

import com.albebex.vvm.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import remoteconfig.RemoteConfigManager;

/**
 * Ads (job X4): the gate (remote-config ads flag, the user's display-ads setting, the subscription
 * state and plan) decides whether the inbox's banner slot is shown; the ad SDK is the stand-in.
 */
@RunWith(RobolectricTestRunner.class)

public class AdGateTest {

    @Test
    public void theGateDecidesWhetherTheBannerSlotIsShown() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_display_ads", true).commit();
        VnoteManager.getCachedSubscription().setVttLifecycleState(2);

        // The app's own defaults carry no ads section: no ads.
        RemoteConfigManager.fetchAndActivateRemoteConfig();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VnoteHelper.shouldShowAds());

        // A remote value that turns ads on for every SIM.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("vvm_ads_config",
                "{\"enabled\":true,\"dish_flavor_settings\":[{\"name\":\"default\",\"ads_version\":1,"
                        + "\"ironsrc_ads_config\":{\"enabled\":true,\"ironsrc_app_key\":\"key1\"}}]}"));
        RemoteConfigManager.fetchAndActivateRemoteConfig();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VnoteHelper.shouldShowAds());

        // Subscribed (state 6) on a plan other than the ad-supported plan 25: no ads.
        VnoteManager.getCachedSubscription().setVttLifecycleState(6);
        assertFalse(VnoteHelper.shouldShowAds());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout slot = new FrameLayout(activity);
        slot.setId(R.id.unity_banner_layout_wrapper);
        slot.setVisibility(View.GONE);
        RelativeLayout container = new RelativeLayout(activity);
        container.setId(R.id.unity_banner_layout);
        slot.addView(container);
        activity.setContentView(slot);

        IronSourceAdManager.showAd(activity, R.id.unity_banner_layout_wrapper, R.id.unity_banner_layout,
                IronSourceAdManager.AdSize.BANNER);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertTrue(container.getChildAt(0) instanceof IronSourceBannerLayout);

        IronSourceAdManager.onActivityStop(activity);
        assertEquals(View.GONE, slot.getVisibility());
        assertEquals(0, container.getChildCount());
    }
}
