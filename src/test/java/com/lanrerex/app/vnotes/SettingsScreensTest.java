package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;


import com.lanrerex.integration.app.AndroidShowDialog;
import com.lanrerex.integration.app.QueuedWork;
import com.lanrerex.app.worker.DefaultWorker;
import com.lanrerex.app.worker.VnoteWorker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;


import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.dallenia.omtp.OmtpSyncTest;
import com.lanrerex.integration.app.ProcessPerTestRunner;

import app.config4.ConfigManager;
import app.vtr.SubscribeTest;
import ui.dialog.AlertDialog2;
import vtt.VttRestStandIn;

/**
 * The settings form's entries open their screens, and a preference changed there is read by the code using it;
 * the greeting row records and saves a greeting.
 */
@RunWith(ProcessPerTestRunner.class)
@Config(shadows = AndroidShowDialog.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreensTest {

    /**
     * Taps a preference's row where the form's list shows it (scrolled to it), and returns the screen it started
     * (opened as Android would).
     */
    public static Activity click(PreferenceActivity form, String key) {
        Preference pref = form.findPreference(key);
        assertNotNull(key, pref);
        while (shadowOf(form).getNextStartedActivity() != null) {
            // what other screens started before this tap
        }
        ShadowLooper.idleMainLooper(); // the screen's own layout first: the tap's lasts until the list clicks
        ListView list = form.getListView();
        int position = 0;
        while (list.getAdapter().getItem(position) != pref) {
            position++;
        }
        AppStartTest.draw(list.getRootView());
        for (int i = 0; i < 5 && position > list.getLastVisiblePosition(); i++) {
            // a finger scrolls the list up to the row
            AppStartTest.drag(list, list.getWidth() / 2f, list.getHeight() - 10, list.getWidth() / 2f, 10);
            AppStartTest.draw(list.getRootView());
        }
        AppStartTest.tap(list.getChildAt(position - list.getFirstVisiblePosition()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the row shows pressed, then the list clicks it
        Intent started = shadowOf(form).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        Activity screen = Robolectric.buildActivity(classOf(started), started).setup().get();
        assertFalse(key, screen.isFinishing());
        return screen;
    }

    /** The inbox's drawer, opened with the toolbar's navigation button: its Settings row opens the settings form. */
    public static CM_VnoteSettingsForm settingsFromTheDrawer(CM_VnoteInbox inbox) {
        NoteRows.openDrawer(inbox);
        while (shadowOf(inbox).getNextStartedActivity() != null) {
            // what other screens started before this tap
        }
        AppStartTest.tap(inbox.findViewById(R.id.layoutSettings));
        Intent started = shadowOf(inbox).getNextStartedActivity();
        assertEquals(CM_VnoteSettingsForm.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CM_VnoteSettingsForm.class, started).setup().get();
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
    public void settingsEntriesOpenTheirScreensAndChangesAreReadBack() throws Exception {
        // The carrier's remote settings offer backup and restore and the billing UI.
        FirebaseRemoteConfig.getInstance().publish(Map.of("vvm_ads_config", SubscribeTest.SUPPORTED_SIM + "\"dish_flavor_settings\": "
                + "[{\"name\": \"default\", \"backup_restore_enabled\": true, \"billing_version\": 1}]}"));
        // A subscriber who paid for transcripts (the test's own call) subscribes from the drawer, in English.
        VttRestStandIn server = SubscribeTest.carrierServer();
        CM_VnoteInbox inbox = SubscribeTest.provision(server).get();
        SubscribeTest.subscribePaid(server, inbox, 0);
        // Once active, the app reads the subscriber's preferences from the server again.
        SubscribeTest.pumpUntil(VnoteManager.getAppContext(), () -> server.calls(SubscribeTest.MDN).lastIndexOf("preferences")
                > server.calls(SubscribeTest.MDN).lastIndexOf("subscribe"));

        CM_VnoteSettingsForm settings = settingsFromTheDrawer(inbox);
        assertEquals(CM_VnoteAboutForm.class, click(settings, "preference_about").getClass());
        assertEquals(CM_VnoteHelpForm.class, click(settings, "preference_help").getClass());
        Activity backup = click(settings, "preference_backup_restore");
        assertEquals(CM_MM1SettingsBackupRestoreActivity.class, backup.getClass());
        Toolbar bar = backup.findViewById(R.id.toolbar); // its title reads on the MM1 toolbar
        ThemeSettingTest.assertReads((TextView) OmtpSyncTest.find(bar, view -> view instanceof TextView
                && ((TextView) view).getText().equals(bar.getTitle())));
        AppStartTest.writePng(backup.getWindow().getDecorView(), new File("target/backup-mm1.png"));
        CM_VnotePreferencesForm preferences = (CM_VnotePreferencesForm) click(settings, "preference_preferences");

        // Auto-forward opens its screen, which asks for the address (here on a dark phone): OK, tapped while the field
        // is empty, does nothing; once an address is typed it reads on the dialog, and the address, with audio and
        // text, goes to the transcription server as the subscriber's preferences.
        RuntimeEnvironment.setQualifiers("+night");
        Activity autoForward = click(preferences, "preference_autoforward_screen");
        assertEquals(CM_VnoteAutoForwardSettingsForm.class, autoForward.getClass());
        AlertDialog2 address = (AlertDialog2) ShadowDialog.getLatestDialog();
        Button ok = address.getButton(DialogInterface.BUTTON_POSITIVE);
        int[] button = new int[2];
        AppStartTest.draw(ok.getRootView());
        ok.getLocationInWindow(button);
        AppStartTest.drag(ok.getRootView(), button[0] + ok.getWidth() / 2f, button[1] + ok.getHeight() / 2f,
                button[0] + ok.getWidth() / 2f, button[1] + ok.getHeight() / 2f); // a tap, on a disabled button too
        assertTrue(address.isShowing() && VnoteManager.getArchiveEmail().isEmpty());
        AppStartTest.type(address.getEditText(), "me@example.com");
        Bitmap drawn = AppStartTest.draw(ok.getRootView());
        AppStartTest.writePng(drawn, new File("target/autoforward-address+night.png"));
        double contrast = ColorUtils.calculateContrast(ok.getCurrentTextColor(), drawn.getPixel(button[0] + 2, button[1] + 2));
        assertTrue("OK at " + contrast + ":1", contrast >= 4.5);
        AppStartTest.tap(ok);
        RuntimeEnvironment.setQualifiers("+notnight");
        // The rows bind on the first drawing, and their check marks animate in: the second shows them.
        AppStartTest.writePng(autoForward.getWindow().getDecorView(), new File("target/autoforward.png"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppStartTest.writePng(autoForward.getWindow().getDecorView(), new File("target/autoforward.png"));
        QueuedWork.run(RuntimeEnvironment.getApplication(), VnoteWorker.class.getName());
        SubscribeTest.pumpUntil(VnoteManager.getAppContext(), () -> server.form(SubscribeTest.MDN, "preferences") != null
                && "me@example.com".equals(server.form(SubscribeTest.MDN, "preferences").get("email")));
        assertEquals("me@example.com", server.form(SubscribeTest.MDN, "preferences").get("email"));
        assertEquals("3", server.form(SubscribeTest.MDN, "preferences").get("archiveMode"));

        // The transcription language row: Spanish goes to the server (once the 10 s between two posts of the
        // preferences have passed), and the server's answer keeps it on the row.
        click(preferences, "preference_transcription_language");
        AlertDialog language = (AlertDialog) ShadowDialog.getLatestDialog();
        SubscribeTest.tapRow(language, 1);
        language.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        QueuedWork.run(RuntimeEnvironment.getApplication(), VnoteWorker.class.getName());
        SubscribeTest.pumpUntil(VnoteManager.getAppContext(), () -> "es".equals(server.form(SubscribeTest.MDN, "preferences").get("lang")));
        assertEquals("es", server.form(SubscribeTest.MDN, "preferences").get("lang"));
        SubscribeTest.pumpUntil(VnoteManager.getAppContext(), () -> ConfigManager.getInstance().getInt(13856, 0, 1) == 0); // answer read
        CM_VnotePreferencesForm shown = (CM_VnotePreferencesForm) click(settings, "preference_preferences");
        assertEquals("Spanish", String.valueOf(shown.findPreference("preference_transcription_language").getSummary()));

        // Auto backup on: its consent dialog, accepted, stores it where the engine reads it; the export it queues
        // (run as WorkManager runs it) makes the SD card's folder, where the notes and the REST answers now go.
        assertFalse(AutoExportDialog.isInboxOnSdcard());
        click(shown, "preference_autobackup");
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AutoExportDialog.isInboxOnSdcard());
        assertTrue(((CheckBoxPreference) shown.findPreference("preference_autobackup")).isChecked());
        QueuedWork.run(RuntimeEnvironment.getApplication(), DefaultWorker.class.getName());
        assertTrue(new File(VnoteHelper.getVnoteStorageDir()).isDirectory());

        AppStartTest.writePng(shown.getWindow().getDecorView(), new File("target/preferences.png"));

        // The greeting row opens the record form for the name callers hear: its toolbar first, then what the
        // greeting is for, the record control; a take of over a second is saved with Save.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        CM_VnoteRecordForm greeting = (CM_VnoteRecordForm) click(shown, "preference_greeting_name");
        int[] toolbar = new int[2];
        int[] record = new int[2];
        greeting.findViewById(R.id.toolbar).getLocationInWindow(toolbar);
        greeting.findViewById(R.id.recButton).getLocationInWindow(record);
        assertTrue(toolbar[1] < record[1]);
        greeting.findViewById(R.id.recButton).performClick();
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS); // the prompt beep, then the take
        greeting.findViewById(R.id.stopButton).performClick();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        AppStartTest.writePng(greeting.getWindow().getDecorView(), new File("target/greeting.png"));
        View save = greeting.findViewById(R.id.saveButton);
        int[] at = new int[2];
        save.getLocationInWindow(at);
        assertTrue(save.isEnabled() && at[1] + save.getHeight() <= greeting.getWindow().getDecorView().getHeight());
        save.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppStartTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Greeting saved."));

        // Change greeting asks first; its OK reads on its dialog (the pixel just inside the button, whose text is laid
        // out too wide for ThemeSettingTest.assertReads), on a light phone and on a dark one (the app follows the device).
        for (String device : new String[] {"+notnight", "+night"}) {
            RuntimeEnvironment.setQualifiers(device);
            click((CM_VnotePreferencesForm) click(settings, "preference_preferences"), "preference_change_greeting");
            ok = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
            drawn = AppStartTest.draw(ok.getRootView());
            ok.getLocationInWindow(button);
            contrast = ColorUtils.calculateContrast(ok.getCurrentTextColor(), drawn.getPixel(button[0] + 2, button[1] + 2));
            AppStartTest.writePng(drawn, new File("target/change-greeting" + device + ".png"));
            assertTrue(device + " OK at " + contrast + ":1", contrast >= 4.5);
        }
        server.stop();
    }
}
