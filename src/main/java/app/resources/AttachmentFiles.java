package app.resources;

import com.albebex.vvm.R;

/**
 * Holder class for styleable resources, valued from the generated R.
 */
public final class AttachmentFiles {

  public static final int[] styleableSettingsItem = R.styleable.SettingsItem;

  public static final int styleableTitle = R.styleable.SettingsItem_title;

  public static final int styleableSummary = R.styleable.SettingsItem_summary;
}
