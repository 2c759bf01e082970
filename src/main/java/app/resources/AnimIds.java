package app.resources;

import com.albebex.vvm.R;

/**
 * Holder class for resource identifiers.
 */
public final class AnimIds {

  /**
   * The name ends with its value in hex: 0x7f0b0049 equals 2131427401.
   */
  public static final int animId7f0b0049 = 2131427401;

  // Named resources, valued from the generated R.
  public static final int noteMaxLength = R.integer.note_max_length;
}
