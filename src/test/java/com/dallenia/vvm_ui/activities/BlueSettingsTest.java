package com.dallenia.vvm_ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;

import app.resources.StringIds;
import app.resources.ViewIds;
import com.albebex.vvm.AppStartTest;
import app.ui.ThemeManager;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.vvm_ui.R;
import com.icegreen.greenmail.util.GreenMail;
import com.dallenia.omtp.OmtpSyncTest;
import com.lanrerex.integration.app.BlueStartTest;

import java.io.File;

import killbill.KillBillStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The blue settings: the inbox, opened from the app's start, opens the main settings screen,
 * whose rows open About, the preferences (and from there the PIN and theme screens), help (and from there the
 * online help) and the notification settings; each screen shows its rows' titles; the dark row tapped on the theme screen
 * is stored and the screen comes back in the dark theme.
 */
@RunWith(BlueStartTest.BlueSimRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlueSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mainSettingsOpensEachScreenAndTheChosenThemeIsReadBack() throws Exception {
        GreenMail server = OmtpSyncTest.mailbox();
        KillBillStandIn billing = new KillBillStandIn();
        Activity inbox = WelcomeFlowTest.openInbox(app, server.getImap().getPort(), billing, "");
        Activity main = clickOpens(inbox, ViewIds.drawerButton, SettingsMainActivity.class);
        AppStartTest.writePng(main.getWindow().getDecorView(), new File("target/blue-settings.png"));
        // About shows the app's version in a colour that stands out from what is drawn behind it.
        Activity about = clickOpens(main, ViewIds.aboutButton, SettingsAboutActivity.class);
        assertShows(about, "blue-about", R.string.blueui_about_title);
        TextView version = about.findViewById(R.id.blueui_about_version);
        assertTrue(version.getText().toString(), version.getText().toString().contains(AppInfoUtils.getVersionName()));
        int behind = AppStartTest.draw(about.getWindow().getDecorView()).getPixel(240, 700);
        assertTrue(ColorUtils.calculateContrast(version.getCurrentTextColor(), behind) > 4.5);

        Activity preferences = clickOpens(main, ViewIds.preferencesButton, SettingsPreferencesActivity.class);
        assertShows(preferences, "blue-preferences", StringIds.changePinTitle, R.string.theme_settings);
        // The auto-save row is saved when tapped, not only when the screen is closed.
        boolean autoSave = PreferenceStore.getAutoSave();
        preferences.findViewById(ViewIds.autoSaveSwitch).performClick();
        assertEquals(!autoSave, PreferenceStore.getAutoSave());
        // A ready mailbox's PIN is changed with the current one, then the new one twice.
        Activity pin = clickOpens(preferences, ViewIds.tuiPasswordItem, SetupTUIPasswordActivity.class);
        assertShows(pin, "blue-pin", StringIds.changePinTitle, StringIds.changePinInstructions, R.string.old_pin_label);
        assertEquals(app.getString(R.string.new_pin_hint), ((EditText) pin.findViewById(ViewIds.newPinInput)).getHint().toString());
        // The dark row, tapped where it shows; once confirmed, the choice is stored and the screen comes back dark.
        ActivityController<ThemeSettingActivity> theme = clickStarts(preferences, ViewIds.themeItem, ThemeSettingActivity.class);
        Activity light = theme.get();
        assertTrue(((RadioButton) light.findViewById(ViewIds.deviceThemeRadio)).isChecked());
        assertTrue(Color.luminance(AppStartTest.draw(light.getWindow().getDecorView()).getPixel(240, 700)) > 0.5f);
        AppStartTest.tap(light.findViewById(ViewIds.toolbarLeftOption));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ThemeManager.getThemePreference(app));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_use_device_theme", true));
        Activity dark = theme.get();
        assertNotSame(light, dark);
        assertTrue(((RadioButton) dark.findViewById(ViewIds.toolbarLeftRadio)).isChecked());
        assertShows(dark, "blue-themes", R.string.theme_settings, R.string.theme_device, R.string.theme_light, R.string.theme_dark);
        assertTrue(Color.luminance(AppStartTest.draw(dark.getWindow().getDecorView()).getPixel(240, 700)) < 0.1f);

        Activity help = clickOpens(main, ViewIds.helpInfoButton, SettingsHelpInfoActivity.class);
        assertShows(help, "blue-help", R.string.bluesettings_online_help, R.string.rate_us_title);
        assertShows(clickOpens(help, ViewIds.onlineHelpButton, WebViewActivity.class), "blue-online-help", StringIds.webViewTitle);
        main.findViewById(ViewIds.notificationsButton).performClick();
        Intent notifications = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(app.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // The in-app notification and sound screens, which no screen opens: the vibrate row is saved.
        boolean vibrate = PreferenceStore.getNotificationVibrateOn();
        Activity notificationSettings = Robolectric.buildActivity(SettingsNotificationsActivity.class).setup().get();
        assertShows(notificationSettings, "blue-notifications", R.string.ringtone_picker_title, R.string.bluesettings_vibrate);
        notificationSettings.findViewById(ViewIds.vibrateSwitch).performClick();
        assertEquals(!vibrate, PreferenceStore.getNotificationVibrateOn());
        Activity sounds = Robolectric.buildActivity(SettingsSoundsActivity.class).setup().get();
        assertShows(sounds, "blue-sounds", R.string.preference_title_sound, R.string.ringtone_picker_title);
        sounds.findViewById(ViewIds.notificationSettingsItem).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        server.stop();
        billing.stop();
    }

    /** The screen shows these texts (its title, its rows' titles); its picture goes to target/NAME.png. */
    public static void assertShows(Activity screen, String name, int... texts) throws Exception {
        AppStartTest.writePng(screen.getWindow().getDecorView(), new File("target/" + name + ".png"));
        String shown = AppStartTest.texts(screen.getWindow().getDecorView());
        for (int text : texts) {
            assertTrue(shown, shown.contains(screen.getString(text)));
        }
    }

    /** Clicks the view and opens the activity that the click starts, as Android would. */
    public static <T extends Activity> T clickOpens(Activity from, int viewId, Class<T> type) {
        return clickStarts(from, viewId, type).get();
    }

    private static <T extends Activity> ActivityController<T> clickStarts(Activity from, int viewId, Class<T> type) {
        from.findViewById(viewId).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        ActivityController<T> opened = Robolectric.buildActivity(type, started).setup();
        assertFalse(opened.get().isFinishing());
        return opened;
    }
}
