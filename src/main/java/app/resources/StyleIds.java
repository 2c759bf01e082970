package app.resources;

/**
 * Holder class for resource identifiers.
 */
public final class StyleIds {

  /**
   * The name ends with its value in hex: 0x7f07035f equals 2131166047.
   */
  public static final int styleId7f07035f = 2131166047;
}
