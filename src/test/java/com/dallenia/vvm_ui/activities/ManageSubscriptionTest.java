package com.dallenia.vvm_ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.notify.VttSubscriptionManager;
import app.resources.ViewIds;
import carrierimap.OmtpImapStandIn;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.vvm_ui.R;
import com.lanrerex.integration.app.BlueStartTest;

import java.util.function.BooleanSupplier;

import killbill.KillBillStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Manage subscription: after the app's start, the screen that the preferences open shows the unpaid
 * account's offer at the Kill Bill catalog's price; its subscribe button asks Kill Bill for the V2T plan, which
 * the account cannot pay for: the screen shows the error and nothing becomes active.
 */
@RunWith(BlueStartTest.BlueSimRunner.class)
public class ManageSubscriptionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void unpaidAccountIsOfferedThePlanAndItsSubscribeIsRefusedOnKillBill() throws Exception {
        KillBillStandIn billing = new KillBillStandIn();
        OmtpImapStandIn carrier = new OmtpImapStandIn("0612345678", "1234", "0612345678");
        Activity inbox = WelcomeFlowTest.openInbox(app, carrier.getPort(), billing, "");
        Activity main = BlueSettingsTest.clickOpens(inbox, ViewIds.drawerButton, SettingsMainActivity.class);
        Activity preferences = BlueSettingsTest.clickOpens(main, ViewIds.preferencesButton, SettingsPreferencesActivity.class);
        Activity screen = BlueSettingsTest.clickOpens(preferences, ViewIds.manageSubscriptionItem,
                SettingsManageSubscriptionActivity.class);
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
        carrier.stop();
        billing.stop();
    }

    /** Waits for what the app does on its own threads, the main looper turning meanwhile, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
