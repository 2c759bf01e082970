package app.resources;

/**
 * Holder class for resource identifiers.
 */
public final class PluralIds {

  /**
   * Each name ends with its value in hex: 0x7f11002c equals 2131820588.
   */
  public static final int pluralId7f11002c = 2131820588;

  public static final int pluralId7f11002d = 2131820589;
}
