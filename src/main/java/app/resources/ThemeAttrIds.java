package app.resources;

import com.albebex.vvm.R;

/**
 * Holder class for resource identifiers.
 */
public final class ThemeAttrIds {

  /**
   * Each name ends with its value in hex: 0x7f01002e equals 2130772014.
   */
  public static final int themeAttr7f01002e = 2130772014;

  public static final int themeAttr7f01002f = 2130772015;

  // Named resources, valued from the generated R.
  public static final int enterAnimation = R.anim.enter_animation;

  public static final int exitAnimation = R.anim.exit_animation;

  public static final int transitionEnter = R.anim.transition_enter;

  public static final int transitionExit = R.anim.transition_exit;
}
