package app.resources;

import com.albebex.vvm.R;

/**
 * Holder class for resource identifiers, valued from the generated R.
 */
public final class MenuRes {

  public static final int greetingListMenu = R.menu.greeting_list_menu;

  public static final int greetingPlaybackMenu = R.menu.greeting_playback_menu;

  public static final int greetingSelectionMenu = R.menu.greeting_selection_menu;
}
