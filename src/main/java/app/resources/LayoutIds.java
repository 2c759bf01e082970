/*
 * Gathers layout resource ids as int constants: three hold literal values written in source, and
 * the rest copy R.layout fields, so they follow the resource build. There are no methods and no
 * mutable state.
 */
package app.resources;

import com.albebex.vvm.R;

/**
 * Holder class for resource identifiers.
 */
public final class LayoutIds {

  public static final int layoutId7f040041 = 2130968641;

  public static final int layoutId7f040118 = 2130968856;

  public static final int layoutId7f040563 = 2130969955;

  // Named resources, valued from the generated R.
  public static final int activityWelcome = R.layout.activity_welcome;

  /**
   * Not the same value as ViewIds.audioPlaybackView, which copies R.id rather than R.layout; both
   * are plain int, so using one where the other belongs still compiles.
   */
  public static final int audioPlaybackView = R.layout.audio_playback_view;

  public static final int greetingInfoView = R.layout.greeting_info_view;

  public static final int greetingPlaybackView = R.layout.greeting_playback_view;

  public static final int greetingRecordPlaybackView = R.layout.greeting_record_playback_view;

  public static final int themeSettings = R.layout.theme_settings;

  public static final int voicemailInfoLayout = R.layout.voicemail_info_layout;

  public static final int voicemailListSectionLayout = R.layout.voicemail_list_section_layout;

  public static final int webViewActivity = R.layout.web_view_activity;
}
