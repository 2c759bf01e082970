package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.dallenia.omtp.OmtpSyncTest;
import com.lanrerex.integration.app.Mm1Start;
import com.lanrerex.integration.app.ProcessPerTestRunner;

import java.io.File;
import java.util.concurrent.TimeUnit;

import mm1server.Mm1StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The theme screen, opened from the preferences' Display row, takes a tap on the dark row and is left by its up arrow;
 * it is stored and the screen opened again shows dark, and the inbox the user comes back to reads in it, its note playing
 * in the list too, and the playback screen its note opens is dark; a tap on the light row there turns it back.
 */
@RunWith(ProcessPerTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeSettingTest {

    private static final String MDN = "+15550100123";

    @Test
    public void darkThemeTappedIsStoredAndAppliedOnRecreate() throws Exception {
        // From a new user's provisioned first start, with a note come in: the drawer's Settings row, Preferences, Display.
        Mm1StandIn mm1 = new Mm1StandIn();
        ActivityController<CM_VnoteInbox> inbox = Mm1Start.provisioned(MDN, mm1);
        Mm1Start.voicemailsArrive(mm1, MDN, "+15551230001");
        mm1.stop();
        CM_VnotePreferencesForm preferences = preferences(inbox.get());
        ThemeSetting themes = (ThemeSetting) SettingsScreensTest.click(preferences, "preference_display");
        assertEquals("Theme\nSystem default\nLight\nDark", AppStartTest.texts(themes.findViewById(android.R.id.content)));
        assertTrue(((RadioButton) themes.findViewById(R.id.radio_default_theme)).isChecked());

        AppStartTest.tap(themes.findViewById(R.id.radio_dark_theme));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The screen, recreated dark, is left by its toolbar's up arrow.
        themes = ReflectionHelpers.<ActivityController<ThemeSetting>>getField(Shadow.extract(themes), "controller").get();
        AppStartTest.tap(OmtpSyncTest.find(themes.findViewById(R.id.toolbar), view -> view instanceof ImageButton));
        assertTrue(themes.isFinishing());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(2, prefs.getInt("preference_theme", -1));
        assertFalse(prefs.getBoolean("preference_use_device_theme", true));
        assertEquals(2, VnoteManager.getInstance().resolveTheme());
        assertInboxReads(inbox, "target/inbox-dark.png");
        // Its play button plays the note in the list: the playing row's time left reads on it.
        // (The media player opens the note's file by descriptor; the shadow knows it as "vnote-amr", 5 s long.)
        DataSource.setFileDescriptorTransform((fd, offset) -> "vnote-amr");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("vnote-amr"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        RecyclerView list = inbox.get().findViewById(R.id.recycler_view);
        View play = NoteRows.row(list, 0).findViewById(R.id.play);
        list.requestLayout(); // row() laid the list out alone: the screen lays it out again for the tap
        AppStartTest.tap(play);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, inbox.get().getPlayerState()); // playing
        View playing = NoteRows.holder(list).itemView;
        assertReads(playing.findViewById(R.id.timeLeft));
        AppStartTest.writePng(inbox.get().getWindow().getDecorView(), new File("target/inbox-dark-playing.png"));
        AppStartTest.tap(playing.findViewById(R.id.listItemContainer)); // stops and folds the row
        // The note's row opens the MM1 playback screen: dark too.
        NoteRows.tapRow(list, 0);
        Intent opened = shadowOf(inbox.get()).getNextStartedActivityForResult().intent;
        CM_VnotePlaybackForm playback = Robolectric.buildActivity(CM_VnotePlaybackForm.class, opened).setup().get();
        AppStartTest.writePng(playback.getWindow().getDecorView(), new File("target/playback-dark.png"));
        assertTrue(dark(playback));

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
        assertInboxReads(inbox, "target/inbox-light.png");
    }

    /**
     * Light tapped on first use, while the app shows light as the device does, stays when the device goes dark;
     * System default, chosen then, follows the device: with Preferences open when it goes light, Preferences and
     * then Settings, come back to, are light.
     */
    @Test
    public void lightChosenOnFirstUseStaysAndSystemDefaultFollowsTheDevice() throws Exception {
        Mm1StandIn mm1 = new Mm1StandIn();
        ActivityController<CM_VnoteInbox> inbox = Mm1Start.provisioned(MDN, mm1);
        mm1.stop();
        ThemeSetting themes = (ThemeSetting) SettingsScreensTest.click(preferences(inbox.get()), "preference_display");
        AppStartTest.tap(themes.findViewById(R.id.radio_light_theme));

        themes = deviceTheme(themes, "+night");
        assertFalse(dark(themes));
        assertTrue(((RadioButton) themes.findViewById(R.id.radio_light_theme)).isChecked());

        AppStartTest.tap(themes.findViewById(R.id.radio_default_theme));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, VnoteManager.getInstance().getThemeMode());

        // Back in the inbox, Settings and Preferences open dark; the device goes light with Preferences in front.
        inbox.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        CM_VnoteSettingsForm settings = SettingsScreensTest.settingsFromTheDrawer(inbox.get());
        CM_VnotePreferencesForm preferences = (CM_VnotePreferencesForm) SettingsScreensTest.click(settings, "preference_preferences");
        assertTrue(dark(preferences));
        preferences = deviceTheme(preferences, "+notnight");
        assertFalse(dark(preferences));
        AppStartTest.writePng(preferences.getWindow().getDecorView(), new File("target/preferences-device-light.png"));
        preferences.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // Back: Settings in front
        preferences.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(preferences.isFinishing());
        assertFalse(dark(relaunched(settings)));
    }

    /** A text reads where its window draws it: its colour against the pixel just past its line, at least 4.5:1. */
    public static void assertReads(TextView text) {
        Bitmap drawn = AppStartTest.draw(text.getRootView());
        int[] at = new int[2];
        text.getLocationInWindow(at);
        int background = drawn.getPixel(Math.min(drawn.getWidth() - 1,
                at[0] + text.getTotalPaddingLeft() + (int) text.getLayout().getLineRight(0) + 2), at[1] + text.getHeight() / 2);
        double contrast = ColorUtils.calculateContrast(text.getCurrentTextColor(), background);
        assertTrue(text.getText() + " at " + contrast + ":1", contrast >= 4.5);
    }

    /** The drawer's Settings row, then Preferences. */
    private static CM_VnotePreferencesForm preferences(CM_VnoteInbox inbox) {
        CM_VnoteSettingsForm settings = SettingsScreensTest.settingsFromTheDrawer(inbox);
        return (CM_VnotePreferencesForm) SettingsScreensTest.click(settings, "preference_preferences");
    }

    /** The user comes back to the inbox: its notes' callers read on their rows, and its title on the toolbar. */
    private static void assertInboxReads(ActivityController<CM_VnoteInbox> inbox, String png) throws Exception {
        inbox.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        RecyclerView list = inbox.get().findViewById(R.id.recycler_view);
        assertEquals(2, NoteRows.listCount(inbox.get(), 2)); // with the welcome note
        NoteRows.holder(list);
        for (int row = 0; row < 2; row++) {
            assertReads(NoteRows.row(list, row).findViewById(R.id.name));
        }
        Toolbar toolbar = inbox.get().findViewById(R.id.toolbar);
        assertReads((TextView) OmtpSyncTest.find(toolbar, view -> view instanceof TextView
                && ((TextView) view).getText().equals(toolbar.getTitle())));
        AppStartTest.writePng(inbox.get().getWindow().getDecorView(), new File(png));
    }

    /** The device's theme changes with the screen in front: Android relaunches it in the new configuration. */
    private static <T extends Activity> T deviceTheme(T front, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        return relaunched(front);
    }

    /**
     * A screen comes in front in a configuration other than its own: Android relaunches it in the device's and shows it
     * (through the controller Robolectric built the screen with).
     */
    private static <T extends Activity> T relaunched(T screen) {
        ActivityController<T> controller = ReflectionHelpers.getField(Shadow.extract(screen), "controller");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static boolean dark(Activity screen) {
        return Color.luminance(AppStartTest.draw(screen.getWindow().getDecorView()).getPixel(240, 700)) < 0.1f;
    }
}
