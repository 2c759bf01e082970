package app.vtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.dallenia.common.dish.SubscriberInfo.SubscriberStatus;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lanrerex.app.activities.SM_OOBE_MainActivity;
import com.lanrerex.app.receiver.SM_FrequencyReceiver;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.CM_VnotePreferencesForm;
import com.lanrerex.app.vnotes.NoteRows;
import com.lanrerex.app.vnotes.CM_VnoteSettingsForm;
import com.lanrerex.app.vnotes.SettingsScreensTest;
import com.lanrerex.app.vnotes.SubscriptionManager2;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.app.worker.SMFWorker;
import com.lanrerex.app.worker.VnoteWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.lanrerex.integration.app.AndroidShowDialog;
import com.lanrerex.integration.app.ProcessPerTestRunner;
import com.lanrerex.integration.app.QueuedWork;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.config4.ConfigManager;
import app.device2.DopProvisioner;
import app.events.EventManager;
import app.ui.choice.ChoiceItem;
import dopserver.DopStandIn;
import vtt.VttRestStandIn;

/**
 * M8: the drawer's Subscribe row lists the plans the carrier's REST server offers; a plan chosen there, with its
 * transcription language, goes to the server and comes back unpaid. Once the test's own call has paid, the same
 * rows subscribe, and the settings' Manage subscriptions entry unsubscribes.
 */
@RunWith(ProcessPerTestRunner.class)
@Config(shadows = AndroidShowDialog.class)
public class SubscribeTest {
    public static final String MDN = "2015550104";

    /** Runs the app's event pump (as its DO_PROCESS work does), a second of the clock a round, until the condition holds. */
    public static void pumpUntil(Context context, BooleanSupplier done) throws Exception {
        Data process = new Data.Builder().putString("Action", "com.lanrerex.app.vnotes.APP_DO_PROCESS").build();
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            new AppWorker(context, new WorkerParameters(UUID.randomUUID(), process, Collections.emptyList(),
                    new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
    }

    /**
     * Starts the app online on the carrier's stand-ins: DOP has the line active (as its SMF status work finds),
     * and MDN is provisioned until VTT has the REST server's plans.
     */
    public static void provision(VttRestStandIn server, DopStandIn dop) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Context context = VnoteManager.getAppContext();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(MDN);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR); // the carrier's servers answer on mobile data
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        SM_OOBE_MainActivity.setShowOobe(app, 1);
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_SMS",
                "android.permission.READ_CONTACTS", "android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_PHONE_NUMBERS", "android.permission.CALL_PHONE",
                "android.permission.GET_ACCOUNTS");
        ConfigManager config = ConfigManager.getInstance();
        config.putString(6144, 0, server.baseUrl());
        config.putString(0, 0, MDN);
        config.putInt(1048, 0, 1, false); // the carrier setting that takes every SIM
        EventManager.getInstance().postEvent(82, null, 0, 0);
        config.isValid(12812, 0, 0); // provisioned: VTT provisioning starts
        pumpUntil(context, () -> !SubscriptionManager2.getPlans().isEmpty() && VttService.getInstance().getState() == 7);
        checkLineOnDop(dop, MDN);
    }

    /**
     * The carrier's DOP server has the number's line active (the test's own call); the app's vvm.properties point its
     * DOP check there for that number, and the check runs as its SMF alarm has it run: the alarm's broadcast to the
     * manifest's receiver, then the work that it queues. The app finds the device active and subscribed.
     */
    public static void checkLineOnDop(DopStandIn dop, String mdn) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        dop.setSubscriber(mdn, SubscriberStatus.SUBSCRIBER_STATUS_ACTIVE.getValue(), "8901260000000000001");
        File properties = VvmOverrideProperties.getPropertiesFile();
        properties.getParentFile().mkdirs();
        Files.writeString(properties.toPath(), "dop_base_url = " + dop.baseUrl() + "\ndop_msisdn = " + mdn + "\n");
        app.sendBroadcast(new Intent(app, SM_FrequencyReceiver.class).setAction("com.lanrerex.app.vnotes.intent.action.CHECK_DOP_STATUS_API"));
        QueuedWork.run(app, SMFWorker.class.getName());
        assertFalse(DopProvisioner.needsActivation(app));
    }

    /** The carrier's REST server stand-in, offering a monthly and a day plan, transcribed in English or Spanish. */
    public static VttRestStandIn carrierServer() throws Exception {
        VttRestStandIn server = new VttRestStandIn();
        server.offerPlan(14, 1, "Premium Visual Voicemail", "$2.99", "Every voicemail as text");
        server.offerPlan(8, 2, "Transcripts Daily", "$0.25", "Voicemail as text for a day");
        server.offerLanguage("en", "English", "Inglés");
        server.offerLanguage("es", "Spanish", "Español");
        return server;
    }

    /**
     * Closes what the inbox shows, opens its drawer with its menu button, taps Subscribe, takes the plan at planRow of
     * the list, confirms it and picks the transcription language at languageRow; the request goes out as queued work.
     */
    public static void subscribeFromTheDrawer(CM_VnoteInbox inbox, int planRow, int languageRow) throws Exception {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing()) {
                shown.cancel(); // what the inbox offered at its start is closed (Back)
            }
        }
        NoteRows.openDrawer(inbox);
        AppStartTest.tap(inbox.findViewById(R.id.layoutSubscribe));
        AlertDialog plans = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(plans.isShowing());
        plans.getListView().performItemClick(null, planRow, planRow);
        plans.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(inbox.getString(R.string.dialog_title_premium_features, titles(plans.getListView()).get(planRow)),
                String.valueOf(shadowOf(confirm).getTitle()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog language = (AlertDialog) ShadowDialog.getLatestDialog();
        language.getListView().performItemClick(null, languageRow, languageRow);
        language.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        QueuedWork.run(RuntimeEnvironment.getApplication(), VnoteWorker.class.getName());
    }

    /** The test's own call pays the monthly plan for MDN; it is subscribed from the inbox's drawer, with the language at languageRow. */
    public static void subscribePaid(VttRestStandIn server, CM_VnoteInbox inbox, int languageRow) throws Exception {
        server.setPaid(MDN, 14);
        subscribeFromTheDrawer(inbox, 0, languageRow);
        pumpUntil(VnoteManager.getAppContext(), SubscriptionManager2::isSubscriptionActive);
        assertTrue(SubscriptionManager2.isSubscriptionActive());
    }

    public static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((ChoiceItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void aSubscribeFromTheDrawerIsRefusedUnpaidAndAPaidOneIsCancelledFromTheSettings() throws Exception {
        FirebaseRemoteConfig.getInstance().publish(Map.of("vvm_ads_config",
                "{\"enabled\": true, \"dish_flavor_settings\": [{\"name\": \"default\", \"billing_version\": 1}]}"));
        VttRestStandIn server = carrierServer();
        DopStandIn dop = new DopStandIn();
        provision(server, dop);
        Context context = VnoteManager.getAppContext();
        assertEquals(List.of("subscription", "plans", "preferences"), server.calls(MDN).subList(0, 3));

        // The inbox from the launcher, and again once back from another screen, opens no plan list by itself (the
        // drawer's row does).
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<CM_VnoteInbox> opened = Robolectric.buildActivity(CM_VnoteInbox.class, launcher).setup();
        opened.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        CM_VnoteInbox inbox = opened.get();
        subscribeFromTheDrawer(inbox, 0, 1);
        pumpUntil(context, () -> server.form(MDN, "subscribe") != null && VttService.getInstance().getState() != 2);
        assertEquals("14", server.form(MDN, "subscribe").get("planCode"));
        assertEquals("es", server.form(MDN, "subscribe").get("lang"));
        assertEquals(7, VttService.getInstance().getState()); // INACTIVE: the server's unpaid answer
        assertEquals(VttRestStandIn.INACTIVE, ConfigManager.getInstance().getInt(13921, 0, -1));
        assertFalse(SubscriptionManager2.isSubscriptionActive());
        for (Dialog shown : ShadowDialog.getShownDialogs()) { // the carrier's settings were loaded
            assertNotEquals(inbox.getString(R.string.dialog_title_fetch_remote_config_error), String.valueOf(shadowOf(shown).getTitle()));
        }

        // Paid by the test's own call, the same rows subscribe.
        subscribePaid(server, inbox, 1);

        // Settings, Preferences, Manage subscriptions: the unsubscribe entry and its confirmation end the plan.
        CM_VnoteSettingsForm settings = SettingsScreensTest.settingsFromTheDrawer(inbox);
        CM_VnotePreferencesForm preferences = (CM_VnotePreferencesForm) SettingsScreensTest.click(settings, "preference_preferences");
        SettingsScreensTest.click(preferences, "preference_subscription");
        AlertDialog manage = (AlertDialog) ShadowDialog.getLatestDialog();
        int unsubscribe = titles(manage.getListView()).indexOf(preferences.getString(R.string.dialog_title_unsubscribe_voicemail_to_text));
        manage.getListView().performItemClick(null, unsubscribe, unsubscribe);
        assertEquals(preferences.getString(R.string.dialog_button_unsubscribe), manage.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        manage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        QueuedWork.run(RuntimeEnvironment.getApplication(), VnoteWorker.class.getName());
        pumpUntil(context, () -> !SubscriptionManager2.isSubscriptionActive());
        assertTrue(server.calls(MDN).contains("unsubscribe"));
        assertFalse(SubscriptionManager2.isSubscriptionActive());
        server.stop();
        dop.stop();
    }
}
