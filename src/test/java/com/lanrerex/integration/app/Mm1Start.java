package com.lanrerex.integration.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import androidx.viewpager.widget.ViewPager;

import com.albebex.vvm.R;
import com.dallenia.common.dish.SubscriberInfo.SubscriberStatus;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.google.android.fcm.FcmPushTest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lanrerex.app.activities.SM_OOBE_MainActivity;
import com.lanrerex.app.vnotes.CM_Permissions;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.VnoteManager;
import dopserver.DopStandIn;
import mm1server.Mm1StandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import app.config4.ConfigManager;
import app.permission.ProviderUris;

/**
 * A new user's first start on an MM1 SIM, up to the line provisioned, for tests of what comes after: the carrier's
 * servers are the stand-ins (the app's MM1 locator setting and its vvm.properties DOP override point at them, the
 * remote config names the SIM supported); the launcher hands on to onboarding, whose pages and permission screen
 * lead to the inbox, which asks Android for the exact alarms and the permissions (all allowed); Firebase hands the
 * app its token; the work the app queues runs as WorkManager runs it (the identifiers are read, DOP finds the line
 * active, the activation goes to the MM1 server); the server's configuration SMS provisions the line.
 */
public final class Mm1Start {

    // Android's permission request and answer (PackageManager's hidden names).
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** The sound of each voicemail that voicemailsArrive deposits. */
    public static final byte[] AMR = "#!AMR\n\u0004voice".getBytes(StandardCharsets.ISO_8859_1);

    private Mm1Start() {
    }

    /** The first start on a SIM whose line has the number mdn, to the open inbox of a line the server provisioned. */
    public static ActivityController<CM_VnoteInbox> provisioned(String mdn, Mm1StandIn mm1) throws Exception {
        ActivityController<CM_VnoteInbox> inbox = activationSent(mdn, mm1);
        deliverSms(mm1.takeSms(mdn));
        QueuedWork.runUntil(RuntimeEnvironment.getApplication(), "com.lanrerex", VnoteManager::isProvisioned);
        assertTrue(VnoteManager.isProvisioned());
        return inbox;
    }

    /** The first start, to the open inbox once the activation has gone to the MM1 server (its reply waits there). */
    public static ActivityController<CM_VnoteInbox> activationSent(String mdn, Mm1StandIn mm1) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigManager.getInstance().putString(4864, 0, mm1.locatorUrl());
        DopStandIn dop = new DopStandIn();
        dop.setSubscriber(mdn, SubscriberStatus.SUBSCRIBER_STATUS_ACTIVE.getValue(), "8901260000000000001");
        File properties = VvmOverrideProperties.getPropertiesFile();
        properties.getParentFile().mkdirs();
        Files.writeString(properties.toPath(), "dop_base_url = " + dop.baseUrl() + "\n");
        // The carrier's console names the SIM supported, unless the test published the carrier's own settings.
        if (!FirebaseRemoteConfig.getInstance().isPublished("vvm_ads_config")) {
            FirebaseRemoteConfig.getInstance().publish(Collections.singletonMap("vvm_ads_config",
                    "{\"enabled\":true,\"dish_supported_sim_info\":{\"primary_mcc_mncs\":[\"310120\"],"
                            + "\"partner_mcc_mncs\":[],\"orange_gid1s\":[\"AB\"]}}"));
        }
        ShadowTelephonyManager sim = shadowOf(app.getSystemService(TelephonyManager.class));
        sim.setSimOperator("310120");
        sim.setGroupIdLevel1("AB");
        sim.setSimCountryIso("us");
        sim.setLine1Number(mdn);

        // The launcher (its inbox hands on and finishes, and Android destroys it), onboarding's pages to Done, the
        // permission screen's OK, the inbox.
        ActivityController<CM_VnoteInbox> launched = Robolectric.buildActivity(CM_VnoteInbox.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
        if (launched.get().isFinishing()) {
            launched.destroy();
        }
        SM_OOBE_MainActivity pages = Robolectric.buildActivity(SM_OOBE_MainActivity.class, next(app, SM_OOBE_MainActivity.class)).setup().get();
        ViewPager pager = pages.findViewById(R.id.pager);
        while (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
            pages.findViewById(R.id.next).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        pages.findViewById(R.id.skip).performClick();
        CM_Permissions permissions = Robolectric.buildActivity(CM_Permissions.class, next(pages, CM_Permissions.class)).setup().get();
        permissions.findViewById(R.id.okButton).performClick();
        ActivityController<CM_VnoteInbox> inbox =
                Robolectric.buildActivity(CM_VnoteInbox.class, next(permissions, CM_VnoteInbox.class)).create();
        // The exact alarms' settings screen, where the user allows them, then Android's permission dialog.
        Intent alarms = forResult(inbox.get());
        inbox.start().postCreate(null).resume().visible().pause().stop();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        inbox.restart();
        shadowOf(inbox.get()).receiveResult(alarms, Activity.RESULT_OK, null);
        inbox.resume();
        Intent request = forResult(inbox.get());
        assertEquals(REQUEST_PERMISSIONS, request.getAction());
        String[] names = request.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        inbox.pause();
        shadowOf(app).grantPermissions(names);
        shadowOf(inbox.get()).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
        inbox.resume();
        shadowOf(Looper.getMainLooper()).idle();

        // Firebase's token, then the queued work (the identifiers' read, DOP's answer) until the activation is out.
        FcmPushTest.deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token"));
        QueuedWork.runUntil(app, "com.lanrerex", VnoteManager::wasActivationSent);
        dop.stop();
        assertTrue(VnoteManager.wasActivationSent());
        return inbox;
    }

    /** Delivers the carrier's push SMS texts, as the radio hands them to the app. */
    public static void deliverSms(List<String> texts) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String text : texts) {
            app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                    .putExtra("pdus", new Object[]{QueuedWork.deliverPdu("+15550100999", text)})
                    .putExtra("format", SmsMessage.FORMAT_3GPP));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Voicemails from the callers, deposited at the carrier's MM1 server and announced by its push SMS; the queued work
     * runs until the app has fetched each (the server holds none of them).
     */
    public static List<String> voicemailsArrive(Mm1StandIn mm1, String mdn, String... callers) throws Exception {
        List<String> deposited = new ArrayList<>();
        for (String caller : callers) {
            deposited.add(mm1.deposit(mdn, caller, "audio/amr", AMR));
        }
        deliverSms(mm1.takeSms(mdn));
        QueuedWork.runUntil(RuntimeEnvironment.getApplication(), "com.lanrerex",
                () -> deposited.stream().noneMatch(id -> mm1.holds(mdn, id)));
        return deposited;
    }

    /**
     * A voicemail from the caller, as {@link #voicemailsArrive}; the work the app queues runs until the provider lists
     * the note (its guid the server's message id): the note's id.
     */
    public static long receive(Mm1StandIn mm1, String mdn, String caller) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String guid = "msg-" + voicemailsArrive(mm1, mdn, caller).get(0);
        long[] id = {0}; // the guid looked for in each row: the provider's query takes no selection arguments
        QueuedWork.runUntil(app, "com.lanrerex", () -> {
            try (Cursor notes = app.getContentResolver().query(ProviderUris.vnotes, new String[]{"_id", "guid"}, null, null, null)) {
                while (notes.moveToNext()) {
                    id[0] = guid.equals(notes.getString(1)) ? notes.getLong(0) : id[0];
                }
            }
            return id[0] > 0;
        });
        assertTrue(guid, id[0] > 0);
        return id[0];
    }

    /** The next screen the activity started for its result (Robolectric lists plain starts there too). */
    public static Intent forResult(Activity activity) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started.requestCode < 0);
        return started.intent;
    }

    /** The next screen the activity (or the application) started, of the expected class. */
    public static Intent next(Object from, Class<? extends Activity> expected) {
        Intent intent = from instanceof Activity ? shadowOf((Activity) from).getNextStartedActivity()
                : shadowOf((Application) from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
