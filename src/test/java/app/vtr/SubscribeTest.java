package app.vtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.google.android.fcm.base.FCMMessage;
import com.google.android.fcm.messages.Notification;
import com.lanrerex.app.activities.SM_OOBE_MainActivity;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.SubscriptionManager2;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.app.worker.VnoteWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.lanrerex.integration.app.ProcessPerTestRunner;
import com.lanrerex.integration.app.QueuedWork;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.config4.ConfigManager;
import app.events.EventManager;
import app.ui.choice.ChoiceItem;
import vtt.VttRestStandIn;

/**
 * M8: the plans the carrier's REST server offers reach the inbox's plan dialog, and a subscribe chosen there goes
 * to the server through the REST client and comes back unpaid: no plan becomes active.
 */
@RunWith(ProcessPerTestRunner.class)
public class SubscribeTest {
    public static final String MDN = "2015550104";

    /** Runs the app's event pump (as its DO_PROCESS work does) until the condition holds. */
    public static void pumpUntil(Context context, BooleanSupplier done) throws Exception {
        Data process = new Data.Builder().putString("Action", "com.lanrerex.app.vnotes.APP_DO_PROCESS").build();
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            new AppWorker(context, new WorkerParameters(UUID.randomUUID(), process, Collections.emptyList(),
                    new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Starts the app on the carrier's REST server stand-in and provisions MDN until VTT has the server's plans. */
    public static void provision(VttRestStandIn server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Context context = VnoteManager.getAppContext();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        SM_OOBE_MainActivity.setShowOobe(app, 1);
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_SMS",
                "android.permission.READ_CONTACTS", "android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_PHONE_NUMBERS", "android.permission.CALL_PHONE");
        ConfigManager config = ConfigManager.getInstance();
        config.putString(6144, 0, server.baseUrl());
        config.putString(0, 0, MDN);
        config.putInt(1048, 0, 1, false); // the carrier setting that takes every SIM
        EventManager.getInstance().postEvent(82, null, 0, 0);
        config.isValid(12812, 0, 0); // provisioned: VTT provisioning starts
        pumpUntil(context, () -> !SubscriptionManager2.getPlans().isEmpty() && VttService.getInstance().getState() == 7);
    }

    @Test
    public void offeredPlansAreShownAndAnUnpaidSubscribeLeavesNoPlanActive() throws Exception {
        VttRestStandIn server = new VttRestStandIn();
        server.offerPlan(7, "Transcripts Monthly", "$2.99", "Every voicemail as text");
        server.offerPlan(8, "Transcripts Daily", "$0.25", "Voicemail as text for a day");
        provision(server);
        Application app = RuntimeEnvironment.getApplication();
        Context context = VnoteManager.getAppContext();
        ConfigManager config = ConfigManager.getInstance();
        assertEquals(List.of("subscription", "plans", "preferences"), server.calls(MDN).subList(0, 3));

        // A plan notification opens the inbox's plan list: the server's plans.
        CM_VnoteInbox inbox = Robolectric.buildActivity(CM_VnoteInbox.class).setup().get();
        inbox.showPlansForMessage(new FCMMessage<>(1, "Notification", new Notification("Plans", "INBOX")));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog plans = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = plans.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((ChoiceItem) list.getAdapter().getItem(i)).getTitle());
        }
        assertEquals(List.of("Transcripts Monthly", "Transcripts Daily"), titles);

        // Subscribe to the first, confirm; the request goes out as the app's queued work.
        plans.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The premium confirmation (317) the choice opened. Robolectric's showDialog builds dialogs through
        // onCreateDialog(int), not the inbox's onCreateDialog(int, Bundle), so the list has no DialogQueue and
        // the queue puts it back over 317.
        AlertDialog confirm = null;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && inbox.getString(com.albebex.vvm.R.string.dialog_title_premium_features)
                    .equals(String.valueOf(shadowOf(shown).getTitle()))) {
                confirm = (AlertDialog) shown;
            }
        }
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        QueuedWork.run(app, VnoteWorker.class.getName());
        pumpUntil(context, () -> server.form(MDN, "subscribe") != null && VttService.getInstance().getState() != 2);

        assertEquals("7", server.form(MDN, "subscribe").get("planCode"));
        assertEquals(7, VttService.getInstance().getState()); // INACTIVE: the server's unpaid answer
        assertEquals(VttRestStandIn.INACTIVE, config.getInt(13921, 0, -1));
        assertFalse(SubscriptionManager2.isSubscriptionActive());
        server.stop();
    }
}
