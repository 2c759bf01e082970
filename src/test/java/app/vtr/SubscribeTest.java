package app.vtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.widget.ListView;

import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.CM_VnotePreferencesForm;
import com.lanrerex.app.vnotes.NoteRows;
import com.lanrerex.app.vnotes.CM_VnoteSettingsForm;
import com.lanrerex.app.vnotes.SettingsScreensTest;
import com.lanrerex.app.vnotes.SubscriptionManager2;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.worker.VnoteWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.lanrerex.integration.app.AndroidShowDialog;
import com.lanrerex.integration.app.Mm1Start;
import com.lanrerex.integration.app.ProcessPerTestRunner;
import com.lanrerex.integration.app.QueuedWork;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.config4.ConfigManager;
import app.ui.choice.ChoiceItem;
import mm1server.Mm1StandIn;
import vtt.VttRestStandIn;

/**
 * The drawer's Subscribe row lists the plans the carrier's REST server offers; a plan chosen there, with its
 * transcription language, goes to the server and comes back unpaid. Once the test's own call has paid, the same
 * rows subscribe, and the settings' Manage subscriptions entry unsubscribes.
 */
@RunWith(ProcessPerTestRunner.class)
@Config(shadows = AndroidShowDialog.class)
public class SubscribeTest {
    public static final String MDN = "2015550104";
    /** The carrier's remote settings start so: ads on, the SIM that Mm1Start inserts supported; a test adds its part. */
    public static final String SUPPORTED_SIM = "{\"enabled\": true, \"dish_supported_sim_info\": {\"primary_mcc_mncs\": [\"310120\"], "
            + "\"partner_mcc_mncs\": [], \"orange_gid1s\": [\"AB\"]}, ";

    /**
     * Runs the work the app queued, as WorkManager runs it, a second of the looper's clock a round, and fires the app's
     * alarms once due, as Android does (its event pump's next tick among them; RTC alarms on the wall clock, which
     * Robolectric leaves real), until the condition holds.
     */
    public static void pumpUntil(Context context, BooleanSupplier done) throws Exception {
        Application app = (Application) context.getApplicationContext();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            QueuedWork.run(app, "com.lanrerex");
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                if (alarm.getTriggerAtMs() <= (alarm.type <= AlarmManager.RTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                    alarms.fireAlarm(alarm);
                }
            }
            Thread.sleep(50);
        }
    }

    /**
     * A new user's first start (Mm1Start) online on mobile data, with the app's VTT setting pointing at the carrier's
     * REST server: DOP has the line active and the MM1 server provisions it; VTT then has the REST server's plans.
     * Returns the inbox that the start left open.
     */
    public static ActivityController<CM_VnoteInbox> provision(VttRestStandIn server) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR); // the carrier's servers answer on mobile data
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        ConfigManager.getInstance().putString(6144, 0, server.baseUrl());
        Mm1StandIn mm1 = new Mm1StandIn();
        ActivityController<CM_VnoteInbox> inbox = Mm1Start.provisioned("+1" + MDN, mm1); // the SIM gives it so
        mm1.stop();
        pumpUntil(context, () -> !SubscriptionManager2.getPlans().isEmpty() && VttService.getInstance().getState() == 7);
        return inbox;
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
        ChoiceItem plan = (ChoiceItem) plans.getListView().getAdapter().getItem(planRow);
        assertEquals(plan.getTitle() + "\n" + plan.getDescription(), AppStartTest.texts(plans.getListView().getChildAt(planRow)));
        tapRow(plans, planRow);
        plans.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(inbox.getString(R.string.dialog_title_premium_features, titles(plans.getListView()).get(planRow)),
                String.valueOf(shadowOf(confirm).getTitle()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog language = (AlertDialog) ShadowDialog.getLatestDialog();
        tapRow(language, languageRow);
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

    /** Taps the row at position of the list that the dialog shows; the list clicks it once the row has shown pressed. */
    public static void tapRow(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        AppStartTest.tap(list.getChildAt(position - list.getFirstVisiblePosition()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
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
                SUPPORTED_SIM + "\"dish_flavor_settings\": [{\"name\": \"default\", \"billing_version\": 1}]}"));
        VttRestStandIn server = carrierServer();
        ActivityController<CM_VnoteInbox> opened = provision(server);
        Context context = VnoteManager.getAppContext();
        assertTrue(server.calls(MDN).containsAll(List.of("subscription", "plans", "preferences")));

        // The inbox, at its start and again once back from another app, opens no plan list by itself (the drawer's
        // row does).
        opened.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof AlertDialog && ((AlertDialog) shown).getListView() != null);
        }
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
        tapRow(manage, unsubscribe);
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
    }
}
