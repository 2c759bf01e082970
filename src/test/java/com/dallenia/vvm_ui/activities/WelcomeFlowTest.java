package com.dallenia.vvm_ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.graphics.Color;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.notify.KillBillSubscriptionTest;
import app.resources.StringIds;
import app.resources.ViewIds;
import carrierimap.OmtpImapStandIn;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.vvm_ui.R;
import com.lanrerex.integration.app.QueuedWork;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.integration.app.BlueStartTest;

import java.io.File;
import java.util.Collections;

import killbill.KillBillStandIn;

import com.albebex.vvm.AppStartTest;
import com.lanrerex.app.activities.OnboardingTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The blue side's start: on an OMTP SIM the launcher hands on to the welcome screen, which
 * waits for the carrier's remote config, asks for the permissions, checks the SIM and the subscriber,
 * waits for the mailbox's STATUS, asks for the voicemail PIN and opens the PIN screen, whose new PIN
 * the carrier's server takes; the mailbox's next STATUS (ready) opens the inbox.
 */
@RunWith(BlueStartTest.BlueSimRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WelcomeFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private KillBillStandIn billing;

    @Before
    public void startBilling() throws Exception {
        billing = new KillBillStandIn();
    }

    @After
    public void stopBilling() {
        billing.stop();
    }

    @Test
    public void launcherOpensWelcomeWhichWalksToThePinScreenAndTheInbox() throws Exception {
        ActivityController<WelcomeActivity> controller = openWelcomeAndGrant(app, "BA01", billing, "");
        WelcomeActivity welcome = controller.get();
        assertShown(welcome, ViewIds.provisioningWaitLayout);
        // The subscriber check found the SIM's number active at the carrier.
        assertTrue(PreferenceStore.getSubscriberInfo().isSIMAndSubscriberActive());

        // The mailbox's STATUS SMS: a new subscriber, whose first PIN (the number) is to be changed.
        OmtpImapStandIn carrier = new OmtpImapStandIn("0612345678", "1234", "0612345678");
        receiveStatus(app, "N", carrier.getPort());
        assertShown(welcome, ViewIds.changePinLayout);

        welcome.findViewById(ViewIds.changePinButton).performClick();
        assertTrue(welcome.isFinishing());
        controller.pause().stop().destroy();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupTUIPasswordActivity.class.getName(), next.getComponent().getClassName());
        SetupTUIPasswordActivity pin = Robolectric.buildActivity(SetupTUIPasswordActivity.class, next).setup().get();
        assertFalse(pin.isFinishing());
        // The old PIN is the whole number, longer than a new PIN may be.
        assertEquals("0612345678", ((EditText) pin.findViewById(ViewIds.oldPinInput)).getText().toString());
        // It is not asked for: the screen asks for the new PIN twice, under its instructions and above its rule.
        AppStartTest.writePng(pin.getWindow().getDecorView(), new File("target/pin.png"));
        assertEquals(View.GONE, pin.findViewById(ViewIds.oldPinInput).getVisibility());
        assertEquals(app.getString(R.string.new_pin_hint), ((EditText) pin.findViewById(ViewIds.newPinInput)).getHint().toString());
        assertEquals(app.getString(R.string.confirm_pin_hint), ((EditText) pin.findViewById(ViewIds.confirmPinInput)).getHint().toString());
        assertTrue(AppStartTest.texts(pin.getWindow().getDecorView()).startsWith(app.getString(StringIds.setupPinTitle)
                + "\n" + app.getString(StringIds.setupPinInstructions) + "\n" + app.getString(StringIds.pinLengthRangeFormat, 4, 8)));
        assertFalse("Confirm with both fields empty", pin.findViewById(ViewIds.pinSubmitButton).isEnabled());
        ((EditText) pin.findViewById(ViewIds.newPinInput)).setText("4826");
        ((EditText) pin.findViewById(ViewIds.confirmPinInput)).setText("4826");
        pin.findViewById(ViewIds.pinSubmitButton).performClick();
        QueuedWork.run(app, "com.dallenia");
        // The PIN change goes to the server on the engine's own thread; a new mailbox then waits for its STATUS.
        TextView status = pin.findViewById(ViewIds.pinStatusText);
        String waiting = app.getString(StringIds.waitingForProvisioning);
        for (int i = 0; i < 200 && !waiting.contentEquals(status.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(waiting, status.getText().toString());
        assertEquals("4826", carrier.getPin());

        receiveStatus(app, "R", carrier.getPort());
        assertTrue(pin.isFinishing());
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(InboxRecyclerViewActivity.class.getName(), next.getComponent().getClassName());
        carrier.stop();
    }

    /** A SIM that the carrier's list does not name: the welcome screen says that setup stopped, with a readable link. */
    @Test
    public void unsupportedSimShowsWhySetupStopped() throws Exception {
        WelcomeActivity welcome = openWelcomeAndGrant(app, "FF00", billing, "").get();
        assertShown(welcome, ViewIds.errorLayout);
        AppStartTest.writePng(welcome.getWindow().getDecorView(), new File("target/welcome-error.png"));
        assertTrue(AppStartTest.texts(welcome.findViewById(ViewIds.errorLayout))
                .contains(app.getString(R.string.bluewelcome_setup_failed)));
        // The "Learn more" link reads on the screen's blue (a contrast of at least 4.5:1).
        TextView link = welcome.findViewById(ViewIds.aboutLinkText);
        TextPaint paint = new TextPaint();
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].updateDrawState(paint);
        float background = Color.luminance(AppStartTest.draw(welcome.getWindow().getDecorView()).getPixel(240, 700));
        assertTrue((Color.luminance(paint.getColor()) + 0.05f) / (background + 0.05f) >= 4.5f);
    }

    /** A mailbox that the carrier has blocked: on the next start the welcome screen says that setup stopped. */
    @Test
    public void blockedMailboxShowsWhySetupStoppedOnTheNextStart() throws Exception {
        ActivityController<WelcomeActivity> first = openWelcomeAndGrant(app, "BA01", billing, "");
        receiveStatus(app, "B", 1);
        assertShown(first.get(), ViewIds.errorLayout);
        first.pause().stop().destroy();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(CM_VnoteInbox.class, launcher).create().destroy();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(welcome, ViewIds.errorLayout);
    }

    /** The carrier's brand config is not a list of brands: the welcome screen still opens. */
    @Test
    public void brandConfigThatIsNoListStillOpensWelcome() throws Exception {
        FirebaseRemoteConfig.getInstance().publish(Collections.singletonMap("vvm_brand_config", "{\"brand_name\":\"Blue\"}"));
        assertFalse(openWelcomeAndGrant(app, "BA01", billing, "").get().isFinishing());
    }

    /**
     * As a user starts the app on an OMTP SIM with this GID1: the launcher hands on to the welcome screen
     * (drawn to target/welcome.png), which waits for the carrier's remote config; its continue button asks
     * for the permissions, which the user allows in Android's dialog. The carrier's remote config names the
     * billing server and holds these more fields of its flavor settings. Returns the welcome screen as it then shows.
     */
    public static ActivityController<WelcomeActivity> openWelcomeAndGrant(Application app, String gid1,
            KillBillStandIn billing, String settings) throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setGroupIdLevel1(gid1);
        // The SIM's number is the carrier's active subscriber, as its billing server (Kill Bill, whose
        // account answer carries the carrier's subscriber record) has it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+15551234567");
        billing.setSubscriber("15551234567", 0);

        // The platform's runtime permissions that the app asks for, as Android declares them.
        for (String name : new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.POST_NOTIFICATIONS}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
        // The carrier's remote config, as its fetch brings it: the blue SIMs and the billing server.
        FirebaseRemoteConfig.getInstance().publish(Collections.singletonMap("vvm_ads_config",
                "{\"is_default_remote_config\":false,\"enabled\":true,\"dish_supported_sim_info\":"
                        + "{\"blue_mcc_mncs\":[\"310410\"],\"blue_gid1s\":[\"BA01\"]},"
                        + KillBillSubscriptionTest.billingSettings(billing, settings) + "}"));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher's inbox hands on and finishes; Android then destroys it.
        ActivityController<CM_VnoteInbox> launched = Robolectric.buildActivity(CM_VnoteInbox.class, launcher).create();
        assertTrue(launched.get().isFinishing());
        launched.destroy();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, next).setup();
        WelcomeActivity welcome = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(welcome, ViewIds.askPermissionsLayout);
        AppStartTest.writePng(welcome.getWindow().getDecorView(), new File("target/welcome.png"));

        welcome.findViewById(ViewIds.continueButton).performClick();
        OnboardingTest.answer(controller, null);
        // On a supported SIM the subscriber check runs while the screen waits for the mailbox: until its account is synced.
        ManageSubscriptionTest.await(() -> welcome.findViewById(ViewIds.provisioningWaitLayout).getVisibility() != View.VISIBLE
                || PreferenceStore.getVvmSubscription().getSavedTime() != null);
        return controller;
    }

    /**
     * A user's start on a supported OMTP SIM whose mailbox (the IMAP server on this port) is ready: the
     * welcome screen (with the billing server and flavor settings of {@link #openWelcomeAndGrant}), the mailbox's
     * STATUS SMS, then the inbox that the welcome screen opens.
     */
    public static InboxRecyclerViewActivity openInbox(Application app, int imapPort, KillBillStandIn billing,
            String settings) throws Exception {
        ActivityController<WelcomeActivity> welcome = openWelcomeAndGrant(app, "BA01", billing, settings);
        receiveStatus(app, "R", imapPort);
        assertTrue(welcome.get().isFinishing());
        welcome.pause().stop().destroy();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(InboxRecyclerViewActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(InboxRecyclerViewActivity.class, next).setup().get();
    }

    /** The mailbox's STATUS SMS (this mailbox state, its IMAP server on this port), the phone online. */
    public static void receiveStatus(Application app, String state, int port) throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        receiveSms(app, "//VVM:STATUS:st=" + state + ";rc=0;srv=127.0.0.1;ipt=" + port
                + ";u=0612345678;pw=1234;tui=+33600000000;g_len=60;pw_len=4-8");
    }

    /** The carrier's SMS as the radio hands it up, then the work it queues, run as WorkManager runs it. */
    public static void receiveSms(Application app, String text) throws Exception {
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{QueuedWork.deliverPdu("+33600000001", text)})
                .putExtra("format", SmsMessage.FORMAT_3GPP));
        shadowOf(Looper.getMainLooper()).idle();
        QueuedWork.run(app, "com.dallenia");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertShown(Activity activity, int layout) {
        assertEquals(View.VISIBLE, activity.findViewById(layout).getVisibility());
    }
}
