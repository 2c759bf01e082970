/*
 * Provides a settings row with a title and an optional summary, read from XML attributes. Its
 * layout is inflated into the row; subclasses can pass their own, which must contain the title and
 * summary ids. Text colours follow the theme preference and the enabled state. They are applied
 * when the inflated layout is added and again on setEnabled.
 */
package com.dallenia.vvm_ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import androidx.core.content.ContextCompat;
import app.resources.AttachmentFiles;
import app.resources.ColorRes;
import app.resources.LayoutIds2;
import app.resources.ViewIds;
import app.ui.BrandColors;
import app.ui.ThemeManager;

public class SettingsItemView extends FrameLayout {
    TextView titleText;
    TextView summaryText;

    public SettingsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, LayoutIds2.layoutSettingsItem);
    }

    /**
     * Both attributes are read and the TypedArray recycled before inflation; a missing summary
     * comes back null.
     */
    protected SettingsItemView(Context context, AttributeSet attrs, int layoutRes) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, AttachmentFiles.styleableSettingsItem, 0, 0);
        String title = a.getString(AttachmentFiles.styleableTitle);
        String summary = a.getString(AttachmentFiles.styleableSummary);
        a.recycle();

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            layoutInflater.inflate(layoutRes, this, true);
        }

        // Inflation has already run onViewAdded, which set titleText and the theme colours.
        titleText = findViewById(ViewIds.settingsItemTitle);
        titleText.setText(title);
        summaryText = findViewById(ViewIds.settingsItemSummary);

        // With no summary, INVISIBLE keeps its space and the title is centred vertically; either
        // setSummaryText overload makes it visible again.
        if (TextUtils.isEmpty(summary)) {
            summaryText.setVisibility(View.INVISIBLE);
            titleText.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            summaryText.setText(summary);
        }
    }

    public void setSummaryText(String text) {
        summaryText.setVisibility(View.VISIBLE);
        summaryText.setText(text);
    }

    public void setSummaryText(int stringRes) {
        summaryText.setVisibility(View.VISIBLE);
        summaryText.setText(stringRes);
    }

    public void setSummaryTextColor(int color) {
        summaryText.setTextColor(color);
    }

    public void setTitle(int stringRes) {
        titleText.setText(stringRes);
    }

    /**
     * The summary is found in the given view rather than through the field. onViewAdded runs
     * during inflation in the constructor, before summaryText is assigned.
     */
    private void setThemeColors(View view) {
        TextView summarytext = view.findViewById(ViewIds.settingsItemSummary);

        int themePreference = ThemeManager.getThemePreference(getContext());
        // Light theme: when enabled, the title uses the tab colour and the summary the header
        // colour, and both use the disabled colour otherwise. Dark theme uses resource colours
        // instead. Any other preference leaves the colours unchanged.
        if (themePreference == AppCompatDelegate.MODE_NIGHT_NO) {
            titleText.setTextColor(isEnabled()? BrandColors.getTabColor(getContext()): ContextCompat.getColor(getContext(), ColorRes.colorDisabled));
            summarytext.setTextColor(isEnabled()? BrandColors.getHeaderColor(getContext()): ContextCompat.getColor(getContext(), ColorRes.colorDisabled));
        } else if (themePreference == AppCompatDelegate.MODE_NIGHT_YES) {
            titleText.setTextColor(ContextCompat.getColor(getContext(), isEnabled() ? ColorRes.colorDarkEnabled : ColorRes.colorDarkDisabled));
            summarytext.setTextColor(ContextCompat.getColor(getContext(), isEnabled() ? ColorRes.colorTextEnabled : ColorRes.colorDisabled));
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // The title is looked up inside the added child view
        titleText = child.findViewById(ViewIds.settingsItemTitle);
        // Colours are applied as soon as the inflated layout is attached, before the constructor
        // sets the title text.
        setThemeColors(child);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The summary's enabled state follows the row before the whole row is recoloured.
        summaryText.setEnabled(enabled);
        setThemeColors(this);
    }
}
