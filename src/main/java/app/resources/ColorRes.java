package app.resources;

import com.albebex.vvm.R;

/**
 * Holder class for resource identifiers, valued from the generated R.
 */
public final class ColorRes {

  public static final int accentColor = R.color.accent_color;

  public static final int backgroundColor = R.color.background_color;

  public static final int buttonColor = R.color.button_color;

  public static final int buttonLastStateColor = R.color.button_last_state_color;

  public static final int colorDarkDisabled = R.color.color_dark_disabled;

  public static final int colorDarkEnabled = R.color.color_dark_enabled;

  public static final int colorDisabled = R.color.color_disabled;

  public static final int colorError = R.color.color_error;

  public static final int colorLightEnabled = R.color.color_light_enabled;

  public static final int colorTextActive = R.color.color_text_active;

  public static final int colorTextDarkTheme = R.color.color_text_dark_theme;

  public static final int colorTextDefault = R.color.color_text_default;

  public static final int colorTextEnabled = R.color.color_text_enabled;

  public static final int colorTextInactive = R.color.color_text_inactive;

  public static final int colorTextLightTheme = R.color.color_text_light_theme;

  public static final int dividerColor = R.color.divider_color;

  public static final int headerColor = R.color.header_color;

  public static final int linkColor = R.color.link_color;

  public static final int navBarColor = R.color.nav_bar_color;

  public static final int playbackBackground = R.color.playback_background;

  public static final int playbackBackgroundAlt = R.color.playback_background_alt;

  public static final int primaryColor = R.color.primary_color;

  public static final int secondaryColor = R.color.secondary_color;

  public static final int statusBarColor = R.color.status_bar_color;

  public static final int tabColor = R.color.tab_color;

  public static final int toolbarBackground = R.color.toolbar_background;
}
