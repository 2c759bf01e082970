/*
 * Holds a brand palette chosen from a list of BrandObject entries and hands out colors and theme
 * ids that fall back to app resources when no palette is loaded. loadColors reads the SIM's
 * MCC/MNC and the GID1 value, tries a device match through findMatchingColors, then a default
 * entry, and stores the result in the static colors field that BrandDrawables also reads. Each
 * color getter parses the stored hex string into an ARGB int. applyStatusBarColor paints the
 * status bar area with the resolved color, through window insets on API 35 and later.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;

import app.log2.VvmLog;
import app.resources.ColorRes;
import app.resources.ThemeRes;
import app.resources.ViewIds;

import androidx.core.content.ContextCompat;

import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.vvm_ui.utils.BrandObject;
import com.dallenia.vvm_ui.utils.ColorsObject;

import java.util.ArrayList;

public class BrandColors
{
    /**
     * Null until loadColors finds a match; each getter checks it to choose between brand and
     * resource colors.
     */
    protected static ColorsObject colors;
    /**
     * Entries are skipped unless the entry and its colors, brandName, mccMnc and gid1 are all
     * non-null and the colors pass isValid. The first entry that fits one rule wins: equal MCC/MNC
     * and GID1 when both are given; equal MCC/MNC with an empty gid1 when only MCC/MNC is given;
     * both fields empty when neither is given. A given MCC/MNC plus GID1 never matches an entry
     * whose gid1 is empty, so such devices reach brand colors only through the default retry in
     * loadColors.
     */
    private static ColorsObject findMatchingColors(String mccmnc, String iccid, ArrayList<BrandObject> brandObjects)
    {
        if (brandObjects != null && (brandObjects.size() > 0)) {
            for (BrandObject brandObject : brandObjects) {

                if ((brandObject != null) && (brandObject.colors != null) && (brandObject.brandName != null) && (brandObject.mccMnc != null) && (brandObject.gid1 != null)) {

                    if (!brandObject.colors.isValid()) {
                        VvmLog.debug("Colors Incorrect color format" + brandObject.colors.toString());
                        continue;
                    }

                    if (mccmnc != null && iccid != null && brandObject.mccMnc.equals(mccmnc) && brandObject.gid1.equals(iccid)) {
                        VvmLog.debug(
                                "Colors Match found for MCCMNC " + mccmnc + ((iccid != null) ? (" and GID1 " + iccid) : "") + ": " + brandObject.brandName + " " + brandObject.colors.toString());
                        return brandObject.colors;
                    }
                    if (mccmnc != null && iccid == null && brandObject.mccMnc.equals(mccmnc) && brandObject.gid1.isEmpty()) {
                        VvmLog.debug(
                                "Colors Match found for MCCMNC " + mccmnc + ((iccid != null) ? (" and GID1 " + iccid) : "") + ": " + brandObject.brandName + " " + brandObject.colors.toString());
                        return brandObject.colors;
                    }
                    if (mccmnc == null && iccid == null && brandObject.mccMnc.isEmpty() && brandObject.gid1.isEmpty()) {
                        VvmLog.debug("Colors Match found as default for MCCMNC " + mccmnc + " and GID1 " + iccid + ": " + brandObject.brandName + " " + brandObject.colors.toString());
                        return brandObject.colors;
                    }
                } else {
                    VvmLog.debug("Colors Incorrect object format");
                }
            }
            VvmLog.debug("Colors Match not found for MCCMNC " + mccmnc +(iccid != null ? (" and GID1 " + iccid) : ""));
            return null;
        }

        VvmLog.debug("Colors BrandObject list is null");

        return null;
    }

    public static int getPrimaryColor(Context context)
    {
        if (colors == null) {
            return ContextCompat.getColor(context, ColorRes.primaryColor);
        }

        // Example: "FF336699" parses to the long 4281558681, and the int cast keeps the low 32
        // bits, giving ARGB 0xFF336699 (negative as an int). A six-digit string gives alpha 0.
        return (int) Long.parseLong(colors.primaryColor, 16);
    }

    public static int getSecondaryColor(Context context)
    {
        if (colors == null) {
            return ContextCompat.getColor(context, ColorRes.secondaryColor);
        }

        return (int) Long.parseLong(colors.secondaryColor, 16);
    }

    /**
     * Sums the pairwise differences of the red, green and blue components, each in 0..1, so grays
     * give 0 and the largest spread is 2. Example: pure red (1, 0, 0) gives 1 + 1 + 0 = 2.
     */
    public static float getColorDistance(int value)
    {
        Color c = Color.valueOf(value);

        return Math.abs(c.red() - c.green()) + Math.abs(c.red() - c.blue()) + Math.abs(c.green() - c.blue());
    }

    /**
     * Reads colors without a null check, so it needs a loaded palette; applyActivityTheme calls it
     * only after hasBrandColors. Any value other than "white" picks the black toolbar theme.
     */
    public static int getDarkToolbarTheme() {
        if ("white".equals(colors.darkThemeToolbarText)) {
            VvmLog.debug("Colors set theme BrandAppTheme_Dark_WhiteToolbar");

            return ThemeRes.brandDarkWhiteToolbar;
        } else {
            VvmLog.debug("Colors set theme BrandAppTheme_Dark_BlackToolbar");

            return ThemeRes.brandDarkBlackToolbar;
        }
    }

    /**
     * Light-mode counterpart of getDarkToolbarTheme, with the same precondition and the same
     * "white" rule.
     */
    public static int getLightToolbarTheme() {
        if ("white".equals(colors.lightThemeToolbarText)) {
            VvmLog.debug("Colors set theme BrandAppTheme_Light_WhiteToolbar");

            return ThemeRes.brandLightWhiteToolbar;
        } else {
            VvmLog.debug("Colors set theme BrandAppTheme_Light_BlackToolbar");

            return ThemeRes.brandLightBlackToolbar;
        }
    }

    public static int getHeaderColor(Context context) {
        if (colors == null) {
            return ContextCompat.getColor(context, ColorRes.headerColor);
        }
        return (int) Long.parseLong(colors.headerColor, 16);
    }
    public static int getTabColor(Context context) {
        if (colors == null) {
            return ContextCompat.getColor(context, ColorRes.tabColor);
        }
        return (int) Long.parseLong(colors.tabColor, 16);
    }

    public static int getBackgroundColor(Context context)
    {
        if (colors == null)
        {
            return ContextCompat.getColor(context, ColorRes.backgroundColor);
        }
        return (int) Long.parseLong(colors.backgroundColor, 16);
    }

    public static int getStatusBarColor(Context context)
    {
        if (colors == null)
        {
            return ContextCompat.getColor(context, ColorRes.statusBarColor);
        }
        return (int) Long.parseLong(colors.statusBarColor, 16);
    }

    public static int getNavBarColor(Context context) {
        if (colors == null)
        {
            return ContextCompat.getColor(context, ColorRes.navBarColor);
        }
        return (int) Long.parseLong(colors.navBarColor, 16);
    }

    public static int getButtonColor(Context context)
    {
        if (colors == null)
        {
            return ContextCompat.getColor(context, ColorRes.buttonColor);
        }
        return (int) Long.parseLong(colors.buttonColor, 16);
    }

    public static int getAccentColor(Context context)
    {
        if (colors == null)
        {
            return ContextCompat.getColor(context, ColorRes.accentColor);
        }
        return (int) Long.parseLong(colors.accentColor, 16);
    }

    public static int getDividerColor(Context context)
    {
        if (colors == null)
        {
            return ContextCompat.getColor(context,ColorRes.dividerColor);
        }
        return (int) Long.parseLong(colors.dividerColor, 16);
    }

    public static boolean hasBrandColors()
    {
        return (colors != null);
    }

    public static boolean isAchromatic(Context context)
    {
        // A background whose channel spread is under 0.024 counts as gray, white or black; for
        // example white (1, 1, 1) gives 0.
        return getColorDistance(getBackgroundColor(context)) < 0.024;
    }

    /**
     * Without brand colors, white toolbar text is assumed exactly in light mode. With them, the
     * stored mode picks the light or dark text setting, and any mode other than MODE_NIGHT_NO
     * reads the dark one.
     */
    public static boolean isWhiteToolbar(Context context) {
        int theme = ThemeManager.getThemePreference(context);

        if (hasBrandColors()) {
            if (theme == AppCompatDelegate.MODE_NIGHT_NO) {
                return "white".equals(colors.lightThemeToolbarText);
            } else {
                return "white".equals(colors.darkThemeToolbarText);
            }
        } else {
            return theme == AppCompatDelegate.MODE_NIGHT_NO;
        }
    }

    /**
     * Returns whether a palette was found. The value from getGroupIdLevel1 is matched against each
     * entry's gid1. If nothing fits the device's values, the entry with empty mccMnc and gid1 is
     * used as the default. Each call replaces colors, so a previous palette is dropped when
     * nothing matches, and a null or empty list leaves it null.
     */
    public static boolean loadColors(ArrayList<BrandObject> brandObjects) {

        @SuppressLint("MissingPermission") String mccmnc = PhoneNumberNormalizer.getSimMccMnc();
        VvmLog.debug("using device MCCMNC: " + mccmnc);

        String iccid = PhoneNumberNormalizer.getGroupIdLevel1();
        VvmLog.debug("using device GID1: " + iccid);

        colors = findMatchingColors(mccmnc, iccid, brandObjects);

        if (colors == null) {
            colors = findMatchingColors(null, null, brandObjects);
        }

        VvmLog.debug("%s %s", "Colors", brandObjects);

        return colors != null;
    }

    
    /**
     * On API 35 and later, the decor view gets an insets listener that, on each insets pass,
     * paints itself with the status bar color, pads its top by the status bar height, and sets the
     * bottom margin of the bottom view, or its fallback, to the navigation bar height. Earlier
     * releases set the status bar color directly on the window.
     */
    public static void applyStatusBarColor(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= 35) {
           VvmLog.debug("setStatusBarColor: Calling setOnApplyWindowInsetsListener for %s", activity);
           window.getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
               @Override
               public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                   VvmLog.debug("setStatusBarColor: onApplyWindowInsets with view %s", v);
                   v.setBackgroundColor(getStatusBarColor(activity.getBaseContext()));

                   Insets statusBars = insets.getInsets(WindowInsets.Type.statusBars());
                   Insets navigationBars = insets.getInsets(WindowInsets.Type.navigationBars());

                   VvmLog.debug("setStatusBarColor: onApplyWindowInsets setting top padding to %d on view %s", statusBars.top, v);
                   v.setPadding(0, statusBars.top, 0, 0);

                   // Find the bottom view by ID and set its margin
                   View bottomView = activity.findViewById(ViewIds.bottomView);
                   if (bottomView == null) {
                       bottomView = activity.findViewById(ViewIds.fallbackBottomView);
                   }
                   if (bottomView != null) {
                       // The cast needs the bottom view's parent to give it margin-capable layout
                       // params.
                       ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomView.getLayoutParams();
                       params.bottomMargin = navigationBars.bottom;
                       VvmLog.debug("setStatusBarColor: Setting bottom margin to %d for %s", navigationBars.bottom, bottomView);
                       bottomView.setLayoutParams(params);
                   } else {
                       VvmLog.error("setStatusBarColor: bottom_view is null for %s", activity);
                   }
                   return WindowInsets.CONSUMED; // Consume insets so they aren't passed to children
               }
           });
        } else {
            //noinspection deprecation
           window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
           // The system bar background flag added just before lets the window paint this color.
           window.setStatusBarColor(getStatusBarColor(activity.getBaseContext()));
        }

    }
}
