package app.resources;

import com.albebex.vvm.R;

/**
 * Holder class for resource identifiers, valued from the generated R.
 */
public final class ThemeRes {

  public static final int appThemeDark = R.style.app_theme_dark;

  public static final int appThemeLight = R.style.app_theme_light;

  public static final int brandDarkBlackToolbar = R.style.brand_dark_black_toolbar;

  public static final int brandDarkWhiteToolbar = R.style.brand_dark_white_toolbar;

  public static final int brandLightBlackToolbar = R.style.brand_light_black_toolbar;

  public static final int brandLightWhiteToolbar = R.style.brand_light_white_toolbar;

  public static final int startAppThemeDark = R.style.start_app_theme_dark;

  public static final int startAppThemeLight = R.style.start_app_theme_light;
}
