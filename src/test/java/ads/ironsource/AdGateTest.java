package ads.ironsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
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
import app.config4.ConfigManager;
import com.lanrerex.app.activities.SM_OOBE_MainActivity;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import org.robolectric.android.controller.ActivityController;

/**
 * Ads (job X4): the gate (remote-config ads flag, the user's display-ads setting, the subscription
 * state and plan) decides whether the inbox shows its banner slot; the ad SDK is the stand-in.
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

        // The inbox, with ads on, shows the banner slot with a banner in it.
        SM_OOBE_MainActivity.setShowOobe(app, 1);
        ConfigManager.getInstance().isValid(12812, 0, 0);
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_SMS",
                "android.permission.READ_CONTACTS", "android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_PHONE_NUMBERS", "android.permission.CALL_PHONE");
        ActivityController<CM_VnoteInbox> inbox = Robolectric.buildActivity(CM_VnoteInbox.class).create();
        inbox.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        View slot = inbox.get().findViewById(R.id.unity_banner_layout_wrapper);
        RelativeLayout container = inbox.get().findViewById(R.id.unity_banner_layout);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertTrue(container.getChildAt(0) instanceof IronSourceBannerLayout);

        // Leaving the inbox hides and empties the slot.
        IronSourceAdManager.onActivityStop(inbox.get());
        assertEquals(View.GONE, slot.getVisibility());
        assertEquals(0, container.getChildCount());

        // Subscribed (state 6) on a plan other than the ad-supported plan 25: no ads.
        VnoteManager.getCachedSubscription().setVttLifecycleState(6);
        assertFalse(VnoteHelper.shouldShowAds());
    }
}
