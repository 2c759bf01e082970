package app.notify;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.dallenia.common.dish.SubscriberInfo;
import com.dallenia.common.utils.PreferenceStore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.time.Instant;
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
        server.setSubscriber("15551234567", 0);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("vvm_ads_config",
                "{\"dish_flavor_settings\":[{\"name\":\"default\",\"min_version_code\":1,\"billing_level\":1,"
                        + "\"billing_credentials\":{\"base_url\":\"" + server.baseUrl() + "\",\"username\":\"u\","
                        + "\"password\":\"p\",\"api_key\":\"k\",\"api_secret\":\"s\"}}]}"));
        // The carrier's subscriber check has found an active subscriber.
        PreferenceStore.setSubscriberInfo(SubscriberInfo.fromDOPJsonStr(
                "{\"carrierStatus\":0,\"subscriberStatus\":0,\"customer\":{\"subscriptionId\":\"s1\"}}", Instant.now()));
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
        // Billing-eligible now, yet with no plan on the account there is no transcription.
        assertTrue(VttSubscriptionManager.isBillingEligible());
        assertFalse(VttSubscriptionManager.isSubscriptionPending());
        assertFalse(VttSubscriptionManager.isVttEnabled());
    }
}
