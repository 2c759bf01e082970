package app.notify;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.dallenia.common.utils.PreferenceStore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;
import java.util.UUID;

import killbill.KillBillStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** O7: the subscription fetch goes to Kill Bill for this number; an account with no V2T plan stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class KillBillSubscriptionTest {
    private KillBillStandIn server;

    @Before
    public void start() throws Exception {
        server = new KillBillStandIn();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15551234567");
        // The carrier has the number as an active subscriber; the app learns it from Kill Bill's account answer.
        server.setSubscriber("15551234567", 0);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("vvm_ads_config",
                "{" + billingSettings(server, "") + "}"));
    }

    /** The remote config's flavor settings that point the app's billing at the Kill Bill stand-in, with more fields. */
    public static String billingSettings(KillBillStandIn billing, String more) {
        return "\"dish_flavor_settings\":[{\"name\":\"default\",\"min_version_code\":1,\"billing_level\":1," + more
                + "\"billing_credentials\":{\"base_url\":\"" + billing.baseUrl() + "\",\"username\":\"u\","
                + "\"password\":\"p\",\"api_key\":\"k\",\"api_secret\":\"s\"}}]";
    }

    @After
    public void stop() {
        server.stop();
        FirebaseRemoteConfig.getInstance().reset();
    }

    @Test
    public void accountWithoutPlanStaysUnpaidAndGetsNoTranscription() throws Exception {
        VttSubscriptionManager.fetchSubscriptions(true);
        long end = System.currentTimeMillis() + 10_000;
        while (PreferenceStore.getVvmSubscription().getSavedTime() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        UUID account = server.accountOf("15551234567");
        assertNotNull("no Kill Bill account was asked for: " + server.requests(), account);
        assertTrue(server.requests().toString(), server.requests().contains("GET /1.0/kb/accounts/" + account + "/bundles"));
        // The account's answer found the subscriber active: billing-eligible now, yet with no plan there is no transcription.
        assertTrue(PreferenceStore.getSubscriberInfo().isSIMAndSubscriberActive());
        assertTrue(VttSubscriptionManager.isBillingEligible());
        assertFalse(VttSubscriptionManager.isSubscriptionPending());
        assertFalse(VttSubscriptionManager.isVttEnabled());
    }
}
