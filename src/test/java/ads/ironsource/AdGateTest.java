package ads.ironsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.NoteRows;
import com.lanrerex.app.vnotes.SubscriptionManager2;
import com.lanrerex.app.worker.VnoteWorker;
import com.lanrerex.integration.app.AndroidShowDialog;
import com.lanrerex.integration.app.Mm1Start;
import com.lanrerex.integration.app.ProcessPerTestRunner;
import com.lanrerex.integration.app.QueuedWork;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.vtr.SubscribeTest;
import mm1server.Mm1StandIn;
import vtt.VttRestStandIn;

/**
 * Ads: the gate (the carrier's remote ads section, the user's display-ads setting, the subscription state
 * and plan) decides whether the inbox shows its banner slot; the ad SDK is the stand-in. Each test starts as a new
 * user (the first start, the carrier's REST server for the plans) and looks at the inbox each time the user comes
 * back to it, when the inbox fetches the carrier's remote config again.
 */
@RunWith(ProcessPerTestRunner.class)
@Config(shadows = AndroidShowDialog.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdGateTest {

    /** The carrier's settings: its plans offered; with ADS_ON, its ads section turns ads on for every SIM. */
    private static final String BILLING = SubscribeTest.SUPPORTED_SIM + "\"dish_flavor_settings\": [{\"name\": \"default\", \"billing_version\": 1";
    private static final String ADS_ON = BILLING + ", \"ads_version\": 1, \"ironsrc_ads_config\": {\"enabled\": true, \"ironsrc_app_key\": \"key1\"}}]}";

    @Test
    public void theGateDecidesWhetherTheBannerSlotIsShown() throws Exception {
        publish(BILLING + "}]}");
        VttRestStandIn server = SubscribeTest.carrierServer();
        ActivityController<CM_VnoteInbox> inbox = SubscribeTest.provision(server);
        View slot = inbox.get().findViewById(R.id.unity_banner_layout_wrapper);
        RelativeLayout container = inbox.get().findViewById(R.id.unity_banner_layout);
        // Without the carrier's ads section: no ads.
        assertFalse(bannerShown(inbox));

        // The carrier turns ads on: back in the inbox, the slot shows a banner.
        publish(ADS_ON);
        assertTrue(bannerShown(inbox));
        AppStartTest.writePng(inbox.get().getWindow().getDecorView(), new File("target/inbox-banner.png"));

        // Leaving the inbox (Home) hides and empties the slot.
        inbox.pause().stop();
        assertEquals(View.GONE, slot.getVisibility());
        assertEquals(0, container.getChildCount());

        // Subscribed to the paid monthly plan (not plan 25): no ads.
        inbox.restart().resume();
        SubscribeTest.subscribePaid(server, inbox.get(), 0);
        assertFalse(bannerShown(inbox));
        server.stop();
    }

    /**
     * After boot's opt-out, the carrier's configuration SMS sets the opt-out MRC switch (14392): without a 1 in it the
     * opt-out is offered and the inbox asks for no ad; with a 1 ads come back, for a plan 25 subscriber too.
     */
    @Test
    public void theCarriersOptOutSwitchDecidesWhetherBootsOptOutTakesTheAdsAway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        publish(ADS_ON);
        VttRestStandIn server = SubscribeTest.carrierServer();
        server.offerPlan(25, 1, "Ad-free Visual Voicemail", "$0.99", "Voicemail without ads");
        ActivityController<CM_VnoteInbox> inbox = SubscribeTest.provision(server);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Dialog personalize = ShadowDialog.getLatestDialog(); // the provisioned line's Personalize prompt: Close
        assertTrue(personalize.isShowing());
        assertTrue(AppStartTest.texts(personalize.getWindow().getDecorView()).contains( // what it offers, the box's label
                app.getString(R.string.dialog_message_personalize) + "\n" + app.getString(R.string.local_backup_do_not_show_again)));
        ((AlertDialog) personalize).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Mm1StandIn carrier = new Mm1StandIn();
        configure(carrier, "0");
        assertFalse(bannerShown(inbox));
        configure(carrier, "1");
        assertTrue(bannerShown(inbox));

        // Plan 25, paid by the test's own call, from the drawer's Subscribe row: the plan, then "Go ad-free".
        server.setPaid(SubscribeTest.MDN, 25);
        NoteRows.openDrawer(inbox.get());
        AppStartTest.tap(inbox.get().findViewById(R.id.layoutSubscribe));
        AlertDialog plans = (AlertDialog) ShadowDialog.getLatestDialog();
        SubscribeTest.tapRow(plans, 2);
        plans.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog adFree = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(inbox.get().getString(R.string.dialog_title_adoptout_features), String.valueOf(shadowOf(adFree).getTitle()));
        adFree.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        QueuedWork.run(app, VnoteWorker.class.getName());
        SubscribeTest.pumpUntil(app, SubscriptionManager2::isSubscriptionActive);
        assertTrue(bannerShown(inbox));
        carrier.stop();
        server.stop();
    }

    /** What the carrier publishes for its apps, which the app's next fetch brings. */
    private static void publish(String adsConfig) {
        FirebaseRemoteConfig.getInstance().publish(Map.of("vvm_ads_config", adsConfig));
    }

    /** The carrier's configuration SMS setting the opt-out MRC switch, as the radio hands it to the app. */
    private static void configure(Mm1StandIn carrier, String value) throws Exception {
        carrier.configure("+1" + SubscribeTest.MDN, 14392, value);
        Mm1Start.deliverSms(carrier.takeSms("+1" + SubscribeTest.MDN));
        QueuedWork.run(RuntimeEnvironment.getApplication(), "com.lanrerex");
    }

    /** The user leaves the inbox (Home) and comes back to it: whether its slot then shows a banner. */
    private static boolean bannerShown(ActivityController<CM_VnoteInbox> inbox) {
        inbox.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        RelativeLayout container = inbox.get().findViewById(R.id.unity_banner_layout);
        boolean banner = container.getChildCount() > 0 && container.getChildAt(0) instanceof IronSourceBannerLayout;
        assertEquals(banner, inbox.get().findViewById(R.id.unity_banner_layout_wrapper).getVisibility() == View.VISIBLE);
        return banner;
    }
}
