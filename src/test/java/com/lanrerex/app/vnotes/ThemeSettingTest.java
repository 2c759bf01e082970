package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RadioButton;

import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.lanrerex.integration.app.Mm1Start;
import com.lanrerex.integration.app.ProcessPerTestRunner;

import java.io.File;

import mm1server.Mm1StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * M7: the theme screen, opened from the preferences' Display row, takes a tap on the dark row; it is stored and the screen
 * opened again shows dark; a tap on the light row there turns it back.
 */
@RunWith(ProcessPerTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeSettingTest {

    @Test
    public void darkThemeTappedIsStoredAndAppliedOnRecreate() throws Exception {
        // From a new user's provisioned first start: the drawer's Settings row, Preferences, Display.
        Mm1StandIn mm1 = new Mm1StandIn();
        CM_VnoteInbox inbox = Mm1Start.provisioned("+15550100123", mm1).get();
        mm1.stop();
        CM_VnoteSettingsForm settings = SettingsScreensTest.settingsFromTheDrawer(inbox);
        CM_VnotePreferencesForm preferences = (CM_VnotePreferencesForm) SettingsScreensTest.click(settings, "preference_preferences");
        ThemeSetting themes = (ThemeSetting) SettingsScreensTest.click(preferences, "preference_display");
        assertEquals("Theme\nSystem default\nLight\nDark", AppStartTest.texts(themes.findViewById(android.R.id.content)));
        assertTrue(((RadioButton) themes.findViewById(R.id.radio_default_theme)).isChecked());

        AppStartTest.tap(themes.findViewById(R.id.radio_dark_theme));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(2, prefs.getInt("preference_theme", -1));
        assertFalse(prefs.getBoolean("preference_use_device_theme", true));
        assertEquals(2, VnoteManager.getInstance().resolveTheme());

        ThemeSetting shown = (ThemeSetting) SettingsScreensTest.click(preferences, "preference_display"); // opened again
        assertTrue(((RadioButton) shown.findViewById(R.id.radio_dark_theme)).isChecked());
        assertFalse(((RadioButton) shown.findViewById(R.id.radio_default_theme)).isChecked());
        AppStartTest.writePng(shown.getWindow().getDecorView(), new File("target/themes.png"));

        // Back to light, with the device light: asked again, stored, and the app's theme is light.
        AppStartTest.tap(shown.findViewById(R.id.radio_light_theme));
        AlertDialog back = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(back != confirm && back.isShowing());
        back.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, prefs.getInt("preference_theme", -1));
        assertEquals(1, VnoteManager.getInstance().getThemeMode());
    }
}
