package app.notify;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.vvm_ui.activities.ManageSubscriptionTest;
import com.dallenia.vvm_ui.activities.WelcomeFlowTest;
import com.google.android.fcm.FcmPushTest;
import com.lanrerex.integration.app.BlueStartTest;
import com.lanrerex.integration.app.QueuedWork;

import java.util.UUID;

import killbill.KillBillStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The blue start syncs the number's Kill Bill account, which has no V2T plan (unpaid); once the account has
 * the plan on Kill Bill, Kill Bill's push makes the app fetch it, and transcription is on.
 */
@RunWith(BlueStartTest.BlueSimRunner.class)
public class KillBillSubscriptionTest {

    /** The remote config's flavor settings that point the app's billing at the Kill Bill stand-in, with more fields. */
    public static String billingSettings(KillBillStandIn billing, String more) {
        return "\"dish_flavor_settings\":[{\"name\":\"default\",\"min_version_code\":1,\"billing_level\":1," + more
                + "\"billing_credentials\":{\"base_url\":\"" + billing.baseUrl() + "\",\"username\":\"u\","
                + "\"password\":\"p\",\"api_key\":\"k\",\"api_secret\":\"s\"}}]";
    }

    @Test
    public void killBillsPushOfThePlanTheAccountTookTurnsTranscriptionOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KillBillStandIn billing = new KillBillStandIn();
        WelcomeFlowTest.openWelcomeAndGrant(app, "BA01", billing, "");
        UUID account = billing.accountOf("15551234567");
        assertTrue(billing.requests().toString(), billing.requests().contains("GET /1.0/kb/accounts/" + account + "/bundles"));
        // The account's answer found the subscriber active: billing-eligible, yet with no plan there is no transcription.
        assertTrue(VttSubscriptionManager.isBillingEligible());
        assertFalse(VttSubscriptionManager.isVttEnabled());
        // The start's account syncs (after its remote config, the permissions' answer and the resumed screen) end.
        for (int seen = -1; seen != billing.requests().size(); ) {
            seen = billing.requests().size();
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The account takes the plan on Kill Bill (the test's own call: it pays), whose push tells the app.
        billing.setBundles(account, "[{\"accountId\":\"" + account + "\",\"bundleId\":\"" + UUID.randomUUID()
                + "\",\"subscriptions\":[{\"accountId\":\"" + account + "\",\"subscriptionId\":\"" + UUID.randomUUID()
                + "\",\"productName\":\"Voice2Text\",\"planName\":\"V2T\",\"state\":\"ACTIVE\"}]}]");
        FcmPushTest.deliver(FcmPushTest.message("kb@fcm.googleapis.com", "ap_message", "{\"eventType\":\"SUBSCRIPTION_CHANGED\"}"));
        QueuedWork.run(app, "com.dallenia");
        ManageSubscriptionTest.await(() -> PreferenceStore.getVvmSubscription().isActiveV2T());
        assertTrue(VttSubscriptionManager.isVttEnabled());
        billing.stop();
    }
}
