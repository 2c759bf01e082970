package app.resources;

/**
 * Holder class for resource identifiers.
 */
public final class LayoutIds {

  /**
   * Each name ends with its value in hex: 0x7f040041 equals 2130968641.
   */
  public static final int layoutId7f040041 = 2130968641;

  public static final int layoutId7f040118 = 2130968856;

  public static final int layoutId7f040563 = 2130969955;
}
