package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RadioButton;

import com.albebex.vvm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** M7: choosing the dark theme in the theme settings stores it, and the screen comes back dark. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSettingTest {

    @Test
    public void darkThemeChoiceIsStoredAndAppliedOnRecreate() {
        ActivityController<ThemeSetting> controller = Robolectric.buildActivity(ThemeSetting.class).setup();
        controller.get().findViewById(R.id.dark_theme).performClick();

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(2, prefs.getInt("preference_theme", -1));
        assertFalse(prefs.getBoolean("preference_use_device_theme", true));
        assertEquals(2, VnoteManager.getInstance().resolveTheme());

        ThemeSetting shown = controller.recreate().get();
        assertTrue(((RadioButton) shown.findViewById(R.id.radio_dark_theme)).isChecked());
        assertFalse(((RadioButton) shown.findViewById(R.id.radio_light_theme)).isChecked());
    }
}
