package app.resources;

/**
 * Holder class for resource identifiers.
 */
public final class ThemeAttrIds {

  /**
   * Each name ends with its value in hex: 0x7f01002e equals 2130772014.
   */
  public static final int themeAttr7f01002e = 2130772014;

  public static final int themeAttr7f01002f = 2130772015;
}
