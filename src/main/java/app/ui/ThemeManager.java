/*
 * Stores the app's light or dark choice in default SharedPreferences and turns it into activity
 * themes, icons and tints. getThemePreference reads the stored mode: it seeds the preference from
 * the device on first use, migrates values saved without the correctness flag, and writes that
 * flag back. switchTheme writes a new mode and recreates the activity, and setUseDeviceTheme and
 * syncThemeWithDevice decide when to call it. applyActivityTheme then picks a start, plain or
 * brand theme from the stored mode, the phone permission and BrandColors. Modes are
 * AppCompatDelegate's MODE_NIGHT_NO (1) and MODE_NIGHT_YES (2).
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDelegate;

import app.log2.VvmLog;
import app.resources.StringIds;
import app.resources.ThemeRes;

import androidx.core.content.ContextCompat;

import com.dallenia.common.app.AppApplication;
import com.dallenia.vvm_ui.R;

import androidx.appcompat.app.AlertDialog;

public class ThemeManager {

    /**
     * commit writes synchronously, so the activity built by recreate reads the new mode in
     * getThemePreference. Setting the correctness flag stops that read from treating the value as
     * an old one to migrate.
     */
    private static void switchTheme(int theme, Activity activity) {
        VvmLog.debug("Switching to " + ((theme == AppCompatDelegate.MODE_NIGHT_YES) ? "dark" : "light") + " theme...");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("preference_theme", theme);
        editor.putBoolean("correct_preference_theme_set", true);
        editor.commit();
        activity.recreate();
    }

    /**
     * Every call commits the editor, even when nothing changed, so reading also writes. With no
     * stored mode or a negative one, it takes the device's night setting on API 29 and later,
     * otherwise light, and records whether the device theme is followed.
     */
    public static int getThemePreference(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int savedTheme = sharedPreferences.getInt("preference_theme", -1);
        if (savedTheme < 0) {
            savedTheme = supportsDeviceTheme() ? getSystemThemeMode(context) : AppCompatDelegate.MODE_NIGHT_NO;
            editor.putInt("preference_theme", savedTheme);
            editor.putBoolean("correct_preference_theme_set", true);
            editor.putBoolean("preference_use_device_theme", supportsDeviceTheme());
        } else {
            boolean settingIsUseDeviceTheme = sharedPreferences.contains("preference_use_device_theme");
            // Migration runs only for values saved without the correctness flag and without a
            // use-device-theme entry. Example: stored 0 becomes 1 with use-device-theme true;
            // stored 1 becomes 2 with it false; stored 2 stays 2 with it false.
            if (!sharedPreferences.getBoolean("correct_preference_theme_set", false) && !settingIsUseDeviceTheme) {
                // Old values: 0 = use device theme, 1 = light; current values: 1 = light, 2 = dark
                int correctedSavedTheme = (savedTheme == 0
                        ? 1
                        : (savedTheme == 1 ? 2 : savedTheme));
                VvmLog.debug("Detected incorrect PREFERENCE_THEME value (%s) in shared pref." +
                                " Re-setting PREFERENCE_THEME to %s and PREFERENCE_USE_DEVICE_THEME to %s",
                        savedTheme,
                        (correctedSavedTheme == 2 ? "THEME_DARK" : "THEME_LIGHT") +
                                " (" + correctedSavedTheme + ")",
                        savedTheme == 0 ? "true" : "false");
                editor.putInt("preference_theme", correctedSavedTheme);
                editor.putBoolean("preference_use_device_theme", savedTheme == 0);
                savedTheme = correctedSavedTheme;
            }
            editor.putBoolean("correct_preference_theme_set", true);
        }
        editor.commit();
        return savedTheme;
    }

    private static int getSystemThemeMode(Context context) {
        // Only the night bits of uiMode are checked; an undefined night setting counts as light.
        int mask = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (mask == Configuration.UI_MODE_NIGHT_YES) {
            return AppCompatDelegate.MODE_NIGHT_YES;
        }
        return AppCompatDelegate.MODE_NIGHT_NO;
    }

    /**
     * With brand colors, the icon follows toolbar text color, and white text gives the light icon.
     * Otherwise any stored mode except MODE_NIGHT_YES gives the light icon through the default
     * label.
     */
    public static int getThemeIconRes(Context context) {
        if (BrandColors.hasBrandColors()) {
            return BrandColors.isWhiteToolbar(context)
                    ? R.drawable.theme_icon_light
                    : R.drawable.theme_icon_dark;
        } else {
            switch (getThemePreference(context)) {
                default:
                case AppCompatDelegate.MODE_NIGHT_NO:
                    return R.drawable.theme_icon_light;

                case AppCompatDelegate.MODE_NIGHT_YES:
                    return R.drawable.theme_icon_dark;
            }
        }
    }

    public static boolean hasPhonePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean supportsDeviceTheme() {
        // True from Android 10 (API 29), the first release after P.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    /**
     * Light mode tints with the navigation bar color and any other mode with the status bar color,
     * each from brand colors or resources; both the indeterminate and determinate tints are set.
     */
    public static void tintProgressBar(ProgressBar progressBar) {
        ColorStateList colorStateList = ColorStateList.valueOf(getThemePreference(AppApplication.getAppContext()) == AppCompatDelegate.MODE_NIGHT_NO
                ? BrandColors.getNavBarColor(AppApplication.getAppContext())
                : BrandColors.getStatusBarColor(AppApplication.getAppContext()));
        progressBar.setIndeterminateTintList(colorStateList);
        progressBar.setProgressTintList(colorStateList);
    }

    /**
     * Without READ_PHONE_STATE, the start theme is used whatever the brand colors. A stored mode
     * other than light or dark sets no theme, but the task description is still updated with the
     * background color.
     */
    public static void applyActivityTheme(Context context) {
        switch (getThemePreference(context)) {
            case AppCompatDelegate.MODE_NIGHT_NO:
                if (!hasPhonePermission(context)) {
                    // use start app theme
                    VvmLog.debug("set theme StartAppTheme_Light");
                    context.setTheme(ThemeRes.startAppThemeLight);
                } else {
                    // use app theme
                    if (BrandColors.hasBrandColors()) {
                        VvmLog.debug("set theme BrandAppTheme_Light");
                        context.setTheme(BrandColors.getLightToolbarTheme());
                    } else {
                        VvmLog.debug("set theme AppTheme_Light");
                        context.setTheme(ThemeRes.appThemeLight);
                    }
                }
                break;

            case AppCompatDelegate.MODE_NIGHT_YES:
                if (!hasPhonePermission(context)) {
                    // use start app theme
                    VvmLog.debug("set theme StartAppTheme_Dark");
                    context.setTheme(ThemeRes.startAppThemeDark);
                } else {
                    // use app theme
                    if (BrandColors.hasBrandColors()) {
                        VvmLog.debug("set theme BrandAppTheme_Dark");
                        context.setTheme(BrandColors.getDarkToolbarTheme());
                    } else {
                        VvmLog.debug("set theme AppTheme_Dark");
                        context.setTheme(ThemeRes.appThemeDark);
                    }
                }
                break;
        }
        AppApplication.updateTaskDescription(BrandColors.getBackgroundColor(AppApplication.getAppContext()));
    }

    /**
     * mode 0 targets the device's current night setting; other values are used as given. When the
     * target differs from the stored mode, a dialog applies the theme and the use-device flag on
     * confirm and changes nothing on cancel. When they match, only the flag is written. Example:
     * mode 0, device dark (2), stored 1: the dialog appears.
     */
    public static void setUseDeviceTheme(int mode, Activity activity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // mode 0 means follow the device theme
        if (getThemePreference(activity) != (mode == 0 ? getSystemThemeMode(activity) : mode)) {
            new AlertDialog.Builder(activity)
                    .setTitle(StringIds.themeChangeTitle)
                    .setMessage(StringIds.themeChangeMessage)
                    .setPositiveButton(StringIds.confirm, (dialog, which) -> {
                        switchTheme(mode == 0 ? getSystemThemeMode(activity) : mode, activity);
                        editor.putBoolean("preference_use_device_theme", mode == 0).commit();
                    })
                    .setNegativeButton(StringIds.cancel, null)
                    .create()
                    .show();
        } else {
            editor.putBoolean("preference_use_device_theme", mode == 0).commit();
        }
    }

    /**
     * Does nothing unless the use-device-theme flag is set; a missing flag defaults to true on API
     * 29 and later. A mismatch between the configuration's night bits and currentNightMode
     * switches the theme and returns true, since the activity is then being recreated. An
     * undefined night setting returns false.
     */
    public static boolean syncThemeWithDevice(int configurationUiMode, int currentNightMode, Activity activity) {
        if (PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("preference_use_device_theme", supportsDeviceTheme())) {
            switch (configurationUiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    if (currentNightMode != AppCompatDelegate.MODE_NIGHT_NO) {
                        switchTheme(AppCompatDelegate.MODE_NIGHT_NO, activity);
                        return true;
                    }
                    break;

                case Configuration.UI_MODE_NIGHT_YES:
                    if (currentNightMode != AppCompatDelegate.MODE_NIGHT_YES) {
                        switchTheme(AppCompatDelegate.MODE_NIGHT_YES, activity);
                        return true;
                    }
                    break;
            }
        }
        return false;
    }
}
