package com.lanrerex.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import app.audio2.BrandTheme;
import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.lanrerex.app.vnotes.CM_Permissions;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.ResetApplicationActivity;
import com.lanrerex.integration.app.Mm1Start;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Onboarding: from the launcher, the user pages through SM_OOBE_MainActivity's three pages with Next,
 * ends it with Done, sees CM_Permissions list what is missing, taps OK and lands in the inbox. The inbox sends the
 * user to allow exact alarms, then asks Android for the rest: a denial shows the app's dialog, whose OK asks again.
 * Refused for good, the phone's prompt ends the app with Exit or Go to Settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnboardingTest {

    // Android's permission request and answer (PackageManager's hidden names).
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    @Test
    public void firstStartWalksThePagesAndPermissionsToTheInbox() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The carrier publishes a remote value that turns billing on for every SIM, which the start's fetch brings: three pages.
        FirebaseRemoteConfig.getInstance().publish(Collections.singletonMap("vvm_ads_config",
                "{\"enabled\":true,\"dish_flavor_settings\":[{\"name\":\"default\",\"billing_version\":1}]}"));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(CM_VnoteInbox.class, launcher).create();
        Intent oobe = Mm1Start.next(app, SM_OOBE_MainActivity.class);

        SM_OOBE_MainActivity pages = Robolectric.buildActivity(SM_OOBE_MainActivity.class, oobe).setup().get();
        ViewPager pager = pages.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        for (int page = 1; page < pager.getAdapter().getCount(); page++) {
            pages.findViewById(R.id.next).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pager scrolls to it
            assertEquals(page, pager.getCurrentItem());
        }
        AppStartTest.writePng(pages.getWindow().getDecorView(), new File("target/oobe.png"));
        pages.findViewById(R.id.skip).performClick();
        assertEquals(1, SM_OOBE_MainActivity.getShowOobe(app));

        // The permissions screen lists what is missing; OK goes on to the inbox, which asks for it.
        CM_Permissions permissions = Robolectric.buildActivity(CM_Permissions.class, Mm1Start.next(pages, CM_Permissions.class))
                .setup().get();
        assertFalse(permissions.isFinishing());
        permissions.findViewById(R.id.okButton).performClick();

        ActivityController<CM_VnoteInbox> inbox =
                Robolectric.buildActivity(CM_VnoteInbox.class, Mm1Start.next(permissions, CM_VnoteInbox.class)).create();
        assertFalse(inbox.get().isFinishing());
        // First the inbox sends the user to allow exact alarms: it is left for that screen, before provisioning.
        Intent alarms = Mm1Start.forResult(inbox.get());
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, alarms.getAction());
        inbox.start().postCreate(null).resume().visible().pause().stop();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        inbox.restart();
        shadowOf(inbox.get()).receiveResult(alarms, Activity.RESULT_OK, null);
        inbox.resume();

        // Back, it asks for the rest; the user denies the phone and sees why the app needs it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        answer(inbox, Manifest.permission.READ_PHONE_STATE);
        AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(missing.isShowing());
        assertTrue(AppStartTest.texts(missing.getWindow().getDecorView()).contains(app.getString(R.string.permission_dialog_phone)));
        AppStartTest.writePng(missing.getWindow().getDecorView(), new File("target/permission-denied.png"));

        // OK asks again; this time the user allows everything, and the app goes on with the phone's details.
        missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer(inbox, null);
        assertEquals(1, WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("com.lanrerex.app.vnotes.action.CHECK_SIM_CHANGE").get().size());
        AppStartTest.writePng(inbox.get().getWindow().getDecorView(), new File("target/onboarding-inbox.png"));
        // Empty, the inbox's toolbar reads white on the brand colour, as BrandTheme answers for the light theme.
        Toolbar bar = inbox.get().findViewById(R.id.toolbar);
        assertEquals(BrandTheme.getPrimaryColor(app), ((ColorDrawable) bar.getBackground()).getColor());
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView) {
                assertEquals(Color.WHITE, ((TextView) bar.getChildAt(i)).getCurrentTextColor());
            }
        }

        // Later the user takes the phone back in Android's settings, which ends the app, and opens it again: asked
        // again, they refuse it for good. Exit on the app's prompt ends the app and nothing opens again; the next
        // time, Go to Settings ends it too and leaves the app's settings in front.
        inbox.pause().stop().destroy();
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        assertEquals(Collections.emptyList(), refuseThePhoneForGood(launcher, DialogInterface.BUTTON_NEGATIVE));
        List<Intent> left = refuseThePhoneForGood(launcher, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, left.size());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, left.get(0).getAction());
    }

    /**
     * The app opened from the launcher asks for the phone, which the user refuses; the button of the app's prompt is
     * tapped and Android runs the screen that ends the app: the inbox has finished, and what the app left started is
     * returned.
     */
    private static List<Intent> refuseThePhoneForGood(Intent launcher, int button) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<CM_VnoteInbox> inbox = Robolectric.buildActivity(CM_VnoteInbox.class, launcher).setup();
        answer(inbox, Manifest.permission.READ_PHONE_STATE);
        shadowOf(app).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(inbox.get().isFinishing());
        List<Intent> started = new ArrayList<>();
        boolean ended = false;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && ResetApplicationActivity.class.getName().equals(next.getComponent().getClassName())) {
                ended = Robolectric.buildActivity(ResetApplicationActivity.class, next).create().get().isFinishing();
            } else {
                started.add(next);
            }
        }
        assertTrue(ended);
        return started;
    }

    /**
     * Android's permission dialog over the screen that asked: the user allows all but {@code denied}, and Android
     * hands the answer back to the activity through its result path.
     */
    public static void answer(ActivityController<? extends Activity> screen, String denied) {
        Intent request = Mm1Start.forResult(screen.get());
        assertEquals(REQUEST_PERMISSIONS, request.getAction());
        String[] names = request.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        screen.pause();
        for (int i = 0; i < names.length; i++) {
            results[i] = names[i].equals(denied) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
            }
        }
        shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
