package app.resources;

import com.albebex.vvm.R;

/**
 * Holder class for resource identifiers.
 */
public final class PluralIds {

  /**
   * Each name ends with its value in hex: 0x7f11002c equals 2131820588.
   */
  public static final int pluralId7f11002c = 2131820588;

  public static final int pluralId7f11002d = 2131820589;

  // Named resources, valued from the generated R.
  public static final int days = R.plurals.days;

  public static final int newVoicemailsTicker = R.plurals.new_voicemails_ticker;
}
