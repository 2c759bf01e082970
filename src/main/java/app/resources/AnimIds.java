package app.resources;

/**
 * Holder class for resource identifiers.
 */
public final class AnimIds {

  /**
   * The name ends with its value in hex: 0x7f0b0049 equals 2131427401.
   */
  public static final int animId7f0b0049 = 2131427401;
}
