package com.dallenia.vvm_ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import app.notify.KillBillSubscriptionTest;
import app.notify.VttSubscriptionManager;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.vvm_ui.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import killbill.KillBillStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Manage subscription (job O7): the screen the preferences open shows the unpaid account's offer at
 * the Kill Bill catalog's price; its subscribe button asks Kill Bill for the V2T plan, which the account
 * cannot pay for: the screen shows the error and nothing becomes active.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageSubscriptionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private KillBillStandIn billing;

    @After
    public void stop() {
        billing.stop();
        FirebaseRemoteConfig.getInstance().reset();
    }

    @Test
    public void unpaidAccountIsOfferedThePlanAndItsSubscribeIsRefusedOnKillBill() throws Exception {
        billing = new KillBillStandIn();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+15551234567");
        billing.setSubscriber("15551234567", 0);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("vvm_ads_config",
                "{" + KillBillSubscriptionTest.billingSettings(billing, "") + "}"));

        SettingsManageSubscriptionActivity screen = Robolectric.buildActivity(SettingsManageSubscriptionActivity.class,
                new Intent(app, SettingsManageSubscriptionActivity.class)).setup().get();
        View subscribe = screen.findViewById(R.id.subscribe_button);
        await(subscribe::isEnabled);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.subscribe_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.unsubscribe_layout).getVisibility());
        assertTrue(((TextView) screen.findViewById(R.id.subscribe_price_text)).getText().toString().contains("2.99"));
        assertFalse(VttSubscriptionManager.isSubscriptionPending());

        // The account has no payment method: Kill Bill refuses the purchase and nothing is active.
        subscribe.performClick();
        await(() -> billing.requests().contains("POST /1.0/kb/subscriptions"));
        await(() -> screen.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
        assertFalse(screen.isFinishing());
        assertFalse(PreferenceStore.getVvmSubscription().isActiveV2T());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
