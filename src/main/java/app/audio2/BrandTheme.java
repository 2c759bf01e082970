/*
 * Keeps the carrier color set in effect and serves colors from it. applyBrandTheme picks a
 * BrandObject's colors by the configured or SIM MCCMNC and GID1, falling back to a default entry.
 * It stores them in the shared static currentColors and sends a UI event so screens re-read the
 * theme. Each color getter parses the stored hex string when a set is active. Otherwise it reads a
 * resource color, choosing the carrier variant when CM_App reports a supported carrier SIM.
 * applyStatusBarColor paints an activity's status bar with the primary-dark color.
 */
package app.audio2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import app.config4.ConfigManager;
import app.logging.DebugLog;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import com.dallenia.common.app.AppApplication;
import com.dallenia.vvm_ui.utils.BrandObject;
import com.dallenia.vvm_ui.utils.ColorsObject;

import java.util.ArrayList;

import mms.VoicemailService;

public class BrandTheme
{
    /**
     * Null until applyBrandTheme finds a match, and set back to null when a later call finds none.
     * Every getter tests it to choose between parsed colors and resource colors.
     */
    protected static ColorsObject currentColors;
    
    /**
     * Scans the list in order and returns the colors of the first entry that matches. Entries with
     * a null field or invalid colors are logged and skipped. An empty or null list, or no match,
     * yields null.
     */
    private static ColorsObject findMatchingColors(String mccmnc, String gid, ArrayList<BrandObject> brandList)
    {
        if (brandList != null && brandList.size() > 0)
        {
            for (BrandObject brandObject : brandList)
            {
                if (brandObject != null && brandObject.colors != null && brandObject.brandName != null &&
                        brandObject.mccMnc != null && brandObject.gid1 != null)
                {
                    if (brandObject.colors.isValid())
                    {
                        // There are three match rules. If both keys are given, both must equal the
                        // entry's. An MCCMNC with a null GID1 matches only an entry whose GID1 is
                        // empty. If both keys are null, only an entry with empty MCCMNC and GID1,
                        // the default, matches. A null MCCMNC with a non-null GID1 matches
                        // nothing. For example, MCCMNC "12345" with GID1 "" takes the first rule
                        // and matches an entry with mccMnc "12345" and an empty gid1.
                        if (mccmnc != null && gid != null && brandObject.mccMnc.equals(mccmnc) && brandObject.gid1.equals(gid))
                        {
                            DebugLog.logDebug(62, "Match found for MCCMNC " + mccmnc + (gid != null ? " and GID1 " + gid : "") +
                                    ": " + brandObject.brandName + " " + brandObject.colors.toString());
                            return brandObject.colors;
                        }
                        else if (mccmnc != null && gid == null && brandObject.mccMnc.equals(mccmnc) && brandObject.gid1.isEmpty())
                        {
                            DebugLog.logDebug(62, "Match found for MCCMNC " + mccmnc + (gid != null ? " and GID1 " + gid : "") +
                                    ": " + brandObject.brandName + " " + brandObject.colors.toString());
                            return brandObject.colors;
                        }
                        else if (mccmnc == null && gid == null && brandObject.mccMnc.isEmpty() && brandObject.gid1.isEmpty())
                        {
                            DebugLog.logDebug(62, "Match found as default for MCCMNC " + mccmnc + " and GID1 " + gid + ": " + brandObject.brandName +
                                    " " + brandObject.colors.toString());
                            return brandObject.colors;
                        }
                    }
                    else
                    {
                        DebugLog.logError(62, "Incorrect color format" + brandObject.colors.toString());
                    }
                }
                else
                {
                    DebugLog.logError(62, "Incorrect object format");
                }
            }
            DebugLog.logDebug(62, "Match not found for MCCMNC " + mccmnc + (gid != null ? " and GID1 " + gid : ""));
        }
        else
        {
            DebugLog.logError(62, "BrandObject list is null");
        }
        return null;
    }
    
    public static int getAccentColor(Context context) {
        if(currentColors == null){
            return ContextCompat.getColor(context, CM_App.isSupportedCarrierSim(context) ? R.color.dish_accent : R.color.accent);
        }else{
            // The hex string must include alpha. "FF2196F3" parses to the long 0xFF2196F3, and the
            // int cast keeps those 32 bits as an opaque ARGB color. A six-digit "2196F3" would
            // give alpha 0. Every other parsed getter here works the same way.
            return (int) Long.parseLong(currentColors.accent, 16);
        }
    }
    
    public static int getAccentDarkColor(Context context) {
        if(currentColors == null){
            return ContextCompat.getColor(context, CM_App.isSupportedCarrierSim(context) ? R.color.dish_accent_dark : R.color.accent_dark);
        }else{
            return (int) Long.parseLong(currentColors.accentDark, 16);
        }
    }

    /**
     * Reads currentColors without a null check, so it is meant for use only after
     * hasCustomColors() returns true. Any value other than "white" selects the black-toolbar
     * style.
     */
    public static int getDarkThemeRes() {
        if("white".equals(currentColors.darkThemeToolbarText)) {
            DebugLog.logDebug(62, "set theme BrandAppTheme_Dark_WhiteToolbar");
            return R.style.BrandAppTheme_Dark_WhiteToolbar;
        } else {
            DebugLog.logDebug(62, "set theme BrandAppTheme_Dark_BlackToolbar");
            return R.style.BrandAppTheme_Dark_BlackToolbar;
        }
    }

    /**
     * Follows the same rule as getDarkThemeRes, using the light-theme toolbar text setting.
     */
    public static int getLightThemeRes() {
        if("white".equals(currentColors.lightThemeToolbarText)) {
            DebugLog.logDebug(62, "set theme BrandAppTheme_Light_WhiteToolbar");
            return R.style.BrandAppTheme_Light_WhiteToolbar;
        } else {
            DebugLog.logDebug(62, "set theme BrandAppTheme_Light_BlackToolbar");
            return R.style.BrandAppTheme_Light_BlackToolbar;
        }
    }

    public static int getPreferenceSummaryColor(Context context) {
        if(currentColors == null){
            return ContextCompat.getColor(context, CM_App.isSupportedCarrierSim(context) ? R.color.dish_preference_summary : R.color.preference_summary);
        }else{
            return (int) Long.parseLong(currentColors.preferenceSummary, 16);
        }
    }
    
    public static int getPreferenceTitleColor(Context context) {
        if(currentColors == null){
            return ContextCompat.getColor(context, CM_App.isSupportedCarrierSim(context) ? R.color.dish_preference_title : R.color.preference_title);
        }else{
            return (int) Long.parseLong(currentColors.preferenceTitle, 16);
        }
    }
    
    public static int getPrimaryColor(Context context) {
        if(currentColors == null){
            // The dark theme's primary is light, so that the dark toolbar content isWhiteToolbar asks for reads on it.
            if (VnoteManager.getInstance() != null && VnoteManager.getInstance().getThemeMode() == 2) {
                return ContextCompat.getColor(context, CM_App.isSupportedCarrierSim(context) ? R.color.dish_primary_dark_theme : R.color.primary_dark_theme);
            }
            return ContextCompat.getColor(context, CM_App.isSupportedCarrierSim(context) ? R.color.dish_primary : R.color.primary);
        }else{
            return (int) Long.parseLong(currentColors.primary, 16);
        }
    }
    
    public static int getPrimaryDarkColor(Context context) {
        if(currentColors == null){
            return ContextCompat.getColor(context, CM_App.isSupportedCarrierSim(context) ? R.color.dish_primary_dark : R.color.primary_dark);
        }else{
            return (int) Long.parseLong(currentColors.primaryDark, 16);
        }
    }
    
    public static int getTransparentPrimaryColor(Context context) {
        if(currentColors == null){
            return ContextCompat.getColor(context, CM_App.isSupportedCarrierSim(context) ? R.color.dish_transparent_primary_percent_20 : R.color.transparent_primary_percent_20);
        }else{
            return (int) Long.parseLong(currentColors.transparentPrimaryPercent20, 16);
        }
    }
    
    public static int getProfileBoxColor(Context context) {
        if(currentColors == null){
            return ContextCompat.getColor(context, CM_App.isSupportedCarrierSim(context) ? R.color.dish_profile_box : R.color.profile_box);
        }else{
            return (int) Long.parseLong(currentColors.profileBox, 16);
        }
    }

    /**
     * Returns a resource ID, not a color, and ignores currentColors. Custom brand colors therefore
     * never reach callers of this method or of the other Resource methods.
     */
    public static int getTextColor1Resource(Context context) {
        return CM_App.isSupportedCarrierSim(context) ? R.color.dish_text_color_1 : R.color.text_color_1;
    }

    public static int getTextColor1(Context context) {
        if(currentColors == null){
            return ContextCompat.getColor(context, CM_App.isSupportedCarrierSim(context) ? R.color.dish_text_color_1 : R.color.text_color_1);
        }else{
            return (int) Long.parseLong(currentColors.textColor1, 16);
        }
    }

    public static int getTextColor2Resource(Context context) {
        return CM_App.isSupportedCarrierSim(context) ? R.color.dish_text_color_2 : R.color.text_color_2;
    }

    public static int getTextColor3Resource(Context context) {
        return CM_App.isSupportedCarrierSim(context) ? R.color.dish_text_color_3 : R.color.text_color_3;
    }

    public static int getUpgradeButtonColor(Context context) {
        if(currentColors == null){
            return ContextCompat.getColor(context, CM_App.isSupportedCarrierSim(context) ? R.color.dish_upgrade_to_premium_btn : R.color.upgrade_to_premium_btn);
        }else{
            return (int) Long.parseLong(currentColors.upgradeToPremiumButton, 16);
        }
    }
    
    public static boolean hasCustomColors() {
        return currentColors != null;
    }

    public static boolean isWhiteToolbar() {
        // Uses resolveTheme() rather than getThemeMode(). With custom colors, the matching theme's
        // toolbar text setting decides; otherwise white text is chosen only for theme mode 1.
        int themeMode = VnoteManager.getInstance().resolveTheme();
        if (hasCustomColors()) {
            // theme mode 1 selects the light theme
            return themeMode == 1 ?
                    "white".equals(currentColors.lightThemeToolbarText) :
                    "white".equals(currentColors.darkThemeToolbarText);
        } else {
            return themeMode == 1;
        }
    }

    /**
     * @return true if a color configuration matching the device, or a default one, was found
     */
    public static boolean applyBrandTheme(ArrayList<BrandObject> newColors){
        // The VnoteManager context is preferred, with AppApplication's as the fallback. It is used
        // only to read the SIM's MCCMNC and GID1.
        Context context = VnoteManager.getAppContext();
        if (context == null) {
            context = AppApplication.getAppContext();
        }
        // A non-empty configured MCCMNC (config entry 29) overrides the SIM value, but the SIM
        // value is still read for the log line.
        String mccmnc = ConfigManager.getInstance().getStringOr(29, 0, "");
        if (TextUtils.isEmpty(mccmnc)) {
            mccmnc = CM_App.getMccMnc(context);
            DebugLog.logDebug(62, "using device MCCMNC: " + mccmnc);
        }
        else {
            DebugLog.logDebug(62, "override device MCCMNC %s with %s", CM_App.getMccMnc(context), mccmnc);
        }
        // GID1 follows the same override rule, using config entry 30.
        String gid1 = ConfigManager.getInstance().getStringOr(30, 0, "");
        if (TextUtils.isEmpty(gid1)) {
            gid1 = CM_App.getSimGid1(context);
            DebugLog.logDebug(62, "using device GID1: " + gid1);
        }
        else {
            DebugLog.logDebug(62, "override device GID1 %s with %s", CM_App.getSimGid1(context), gid1);
        }
        currentColors = findMatchingColors(mccmnc, gid1, newColors);
        // When no carrier-specific entry matches, the null/null lookup picks the default entry. A
        // list holding a well-formed default entry therefore yields colors even for an
        // unrecognised SIM.
        if(currentColors == null){
            currentColors = findMatchingColors(null, null, newColors);
        }

        DebugLog.logDebug(62, "Sending VN_EVENT_THEME_CONFIGURATION_CHANGED...");
        // Event 170 is the theme-configuration-changed event named in the log above. It is sent
        // even when no colors were found, so listeners also see a fall back to resource colors.
        VoicemailService.getInstance().sendUiEventWithData(170, 0L, 0L, null, true);

        return currentColors != null;
    }

    public static void applyStatusBarColor(Activity activity) {
        Window window = activity.getWindow();

        // On API 35 and later, the decor view draws the color itself. Its background is set to
        // primary dark and its top padding to the status-bar inset, so the painted strip sits
        // under the status bar while content starts below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            DebugLog.logDebug(62, "setStatusBarColor: Calling setOnApplyWindowInsetsListener for %s", activity);
            window.getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    DebugLog.logDebug(62, "setStatusBarColor: onApplyWindowInsets with view %s", view);
                    // The color is read on every insets pass, so a theme applied later shows up on
                    // the next pass.
                    view.setBackgroundColor(BrandTheme.getPrimaryDarkColor(activity.getBaseContext()));

                    Insets systemBars = insets.getInsets(WindowInsets.Type.statusBars());
                    Insets navigationBars = insets.getInsets(WindowInsets.Type.navigationBars());

                    DebugLog.logDebug(62, "setStatusBarColor: onApplyWindowInsets setting top padding to %d on view %s", systemBars.top, view);
                    view.setPadding(0, systemBars.top, 0, 0);

                    // nav_background gets a bottom margin equal to the navigation-bar inset, which
                    // lifts it above that bar; an inset of 48 px, for example, gives a 48 px
                    // margin. Its layout params must be MarginLayoutParams.
                    View bottom_view = activity.findViewById(R.id.nav_background);
                    if (bottom_view != null) {
                        ViewGroup.MarginLayoutParams bottomLayoutParams = (ViewGroup.MarginLayoutParams) bottom_view.getLayoutParams();
                        bottomLayoutParams.bottomMargin = navigationBars.bottom;
                        DebugLog.logDebug(62, "setStatusBarColor: Setting bottom margin to %d for %s", navigationBars.bottom, bottom_view);
                        bottom_view.setLayoutParams(bottomLayoutParams);
                    }
                    else {
                        DebugLog.logError(62, "setStatusBarColor: bottom_view is null for %s", activity);
                    }

                    // Returning CONSUMED stops the insets from being dispatched to child views, so
                    // they do not add their own system-bar padding.
                    return WindowInsets.CONSUMED;
                }
            });
        } else {
            // This flag is required for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(BrandTheme.getPrimaryDarkColor(activity.getBaseContext()));
        }
    }
}
