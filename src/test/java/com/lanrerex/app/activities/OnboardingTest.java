package com.lanrerex.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.lanrerex.app.vnotes.CM_Permissions;
import com.lanrerex.app.vnotes.CM_VnoteInbox;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import remoteconfig.RemoteConfigManager;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Onboarding (job M1): from the launcher, the user pages through SM_OOBE_MainActivity's three pages with Next,
 * ends it with Done, sees CM_Permissions list what is missing, grants it, taps OK and lands in the inbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnboardingTest {

    @Test
    public void firstStartWalksThePagesAndPermissionsToTheInbox() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // After the app's own defaults, a remote value that turns billing on for every SIM: three pages.
        RemoteConfigManager.fetchAndActivateRemoteConfig();
        ShadowLooper.idleMainLooper();
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("vvm_ads_config",
                "{\"enabled\":true,\"dish_flavor_settings\":[{\"name\":\"default\",\"billing_version\":1}]}"));
        RemoteConfigManager.fetchAndActivateRemoteConfig();
        ShadowLooper.idleMainLooper();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(CM_VnoteInbox.class, launcher).create();
        Intent oobe = next(app, SM_OOBE_MainActivity.class);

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

        // The permissions screen stays while something is denied; the user grants it, then taps OK.
        CM_Permissions permissions = Robolectric.buildActivity(CM_Permissions.class, next(pages, CM_Permissions.class))
                .setup().get();
        assertFalse(permissions.isFinishing());
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_SMS",
                "android.permission.READ_CONTACTS", "android.permission.POST_NOTIFICATIONS");
        permissions.findViewById(R.id.okButton).performClick();

        ActivityController<CM_VnoteInbox> inbox =
                Robolectric.buildActivity(CM_VnoteInbox.class, next(permissions, CM_VnoteInbox.class)).create();
        assertFalse(inbox.get().isFinishing());
        inbox.start().postCreate(null).resume().visible();
    }

    private static Intent next(Object from, Class<? extends Activity> expected) {
        Intent intent = from instanceof Activity ? shadowOf((Activity) from).getNextStartedActivity()
                : shadowOf((Application) from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
