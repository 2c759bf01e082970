package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/** M7: the settings form's entries open their screens, and a preference changed there is read by the code using it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /** Clicks a preference of the form as its list does, and returns the screen it started (opened as Android would). */
    private static Activity click(PreferenceActivity form, String key) {
        Preference pref = form.findPreference(key);
        assertNotNull(key, pref);
        ReflectionHelpers.callInstanceMethod(pref, "performClick",
                ClassParameter.from(PreferenceScreen.class, form.getPreferenceScreen()));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(form).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        Activity screen = Robolectric.buildActivity(classOf(started), started).setup().get();
        assertFalse(key, screen.isFinishing());
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> classOf(Intent intent) {
        try {
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void settingsEntriesOpenTheirScreensAndAutobackupIsReadBack() {
        // The carrier's remote settings offer backup and restore.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("vvm_ads_config",
                "{\"enabled\": true, \"dish_flavor_settings\": [{\"name\": \"default\", \"backup_restore_enabled\": true}]}"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.GET_ACCOUNTS",
                "android.permission.READ_CONTACTS");
        CM_VnoteSettingsForm settings = Robolectric.buildActivity(CM_VnoteSettingsForm.class).setup().get();
        assertEquals(CM_VnoteAboutForm.class, click(settings, "preference_about").getClass());
        assertEquals(CM_VnoteHelpForm.class, click(settings, "preference_help").getClass());
        assertEquals(CM_MM1SettingsBackupRestoreActivity.class, click(settings, "preference_backup_restore").getClass());
        CM_VnotePreferencesForm preferences = (CM_VnotePreferencesForm) click(settings, "preference_preferences");

        // Auto backup on: its consent dialog, accepted, stores it where the engine reads it.
        assertFalse(AutoExportDialog.isInboxOnSdcard());
        click(preferences, "preference_autobackup");
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AutoExportDialog.isInboxOnSdcard());
        assertTrue(((CheckBoxPreference) preferences.findPreference("preference_autobackup")).isChecked());
    }
}
