package app.resources;

import com.albebex.vvm.R;

/**
 * Holder class for resource identifiers, valued from the generated R.
 */
public final class TransitionAnims {

  public static final int enter = R.anim.enter;

  public static final int exit = R.anim.exit;
}
