package ads.ironsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceManager;

import com.albebex.vvm.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.lanrerex.app.vnotes.SubscriptionManager2;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import mm1server.Mm1StandIn;
import remoteconfig.RemoteConfigManager;
import app.config4.ConfigManager;
import com.lanrerex.app.activities.SM_OOBE_MainActivity;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.integration.app.ProcessPerTestRunner;
import com.lanrerex.integration.app.QueuedWork;
import org.robolectric.android.controller.ActivityController;

/**
 * Ads (job X4): the gate (remote-config ads flag, the user's display-ads setting, the subscription
 * state and plan) decides whether the inbox shows its banner slot; the ad SDK is the stand-in.
 */
@RunWith(ProcessPerTestRunner.class)
public class AdGateTest {

    private static final String MDN = "+15550100123";

    @Test
    public void theGateDecidesWhetherTheBannerSlotIsShown() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_display_ads", true).commit();
        VnoteManager.getCachedSubscription().setVttLifecycleState(2);

        // The app's own defaults carry no ads section: no ads.
        RemoteConfigManager.fetchAndActivateRemoteConfig();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VnoteHelper.shouldShowAds());

        turnAdsOn();
        assertTrue(VnoteHelper.shouldShowAds());

        // The inbox, with ads on, shows the banner slot with a banner in it.
        ActivityController<CM_VnoteInbox> inbox = openInbox();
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

    /**
     * After boot's opt-out, the carrier's configuration SMS sets the opt-out MRC switch (14392): with a
     * 1 in it the opt-out is not offered and ads stay (a plan 25 subscriber too); without, the inbox
     * asks for no ad.
     */
    @Test
    public void theCarriersOptOutSwitchDecidesWhetherBootsOptOutTakesTheAdsAway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_display_ads", true).commit();
        VnoteManager.getCachedSubscription().setVttLifecycleState(2);
        RemoteConfigManager.fetchAndActivateRemoteConfig();
        shadowOf(Looper.getMainLooper()).idle();
        turnAdsOn();
        Mm1StandIn carrier = new Mm1StandIn();
        ConfigManager.getInstance().putString(0, 0, MDN);
        // The start's queued work runs, then the device boots: the boot receiver opts out.
        QueuedWork.run(app, "com.lanrerex");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // A switch with a 1 disables the opt-out: ads again, for a plan 25 subscriber (state 6) too.
        carrier.configure(MDN, 14392, "1");
        deliverSms(app, carrier);
        assertTrue(bannerIn(openInbox()));
        SubscriptionManager2.SubscriptionPlan plan = new SubscriptionManager2.SubscriptionPlan();
        plan.planId = 25;
        SubscriptionManager2.getSubscriberInfo().currentPlan = plan;
        VnoteManager.getCachedSubscription().setVttLifecycleState(6);
        assertTrue(VnoteHelper.shouldShowAds());

        // Without a 1 the opt-out is offered: the inbox asks for no ad.
        carrier.configure(MDN, 14392, "0");
        deliverSms(app, carrier);
        VnoteManager.getCachedSubscription().setVttLifecycleState(2);
        assertFalse(bannerIn(openInbox()));
        carrier.stop();
    }

    /** A remote value that turns ads on for every SIM, once the first fetch has set the app's defaults. */
    private static void turnAdsOn() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("vvm_ads_config",
                "{\"enabled\":true,\"dish_flavor_settings\":[{\"name\":\"default\",\"ads_version\":1,"
                        + "\"ironsrc_ads_config\":{\"enabled\":true,\"ironsrc_app_key\":\"key1\"}}]}"));
        RemoteConfigManager.fetchAndActivateRemoteConfig();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The provisioned inbox, opened as Android opens it. */
    private static ActivityController<CM_VnoteInbox> openInbox() {
        Application app = RuntimeEnvironment.getApplication();
        SM_OOBE_MainActivity.setShowOobe(app, 1);
        ConfigManager.getInstance().isValid(12812, 0, 0);
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_SMS",
                "android.permission.READ_CONTACTS", "android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_PHONE_NUMBERS", "android.permission.CALL_PHONE");
        ActivityController<CM_VnoteInbox> inbox = Robolectric.buildActivity(CM_VnoteInbox.class).create();
        inbox.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return inbox;
    }

    private static boolean bannerIn(ActivityController<CM_VnoteInbox> inbox) {
        RelativeLayout container = inbox.get().findViewById(R.id.unity_banner_layout);
        boolean banner = container.getChildCount() > 0 && container.getChildAt(0) instanceof IronSourceBannerLayout;
        inbox.pause().stop().destroy();
        return banner;
    }

    /** Delivers the push SMS the carrier sent to the number, as the radio hands it to the app, and runs its work. */
    private static void deliverSms(Application app, Mm1StandIn carrier) throws Exception {
        for (String text : carrier.takeSms(MDN)) {
            app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", SmsMessage.FORMAT_3GPP)
                    .putExtra("pdus", new Object[]{QueuedWork.deliverPdu("+15550100999", text)}));
        }
        QueuedWork.run(app, "com.lanrerex");
    }
}
