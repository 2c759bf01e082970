/*
 * Extends the settings row with a switch, recolouring the switch's thumb and track whenever its
 * checked or enabled state changes. The colours come from brand colours when on, and from
 * theme-specific resource colours when off or disabled. The switch reports to this view, which
 * recolours first and then forwards the change to the single listener set through
 * setOnCheckedChangeListener.
 */
package com.dallenia.vvm_ui.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import androidx.core.content.ContextCompat;
import app.resources.ColorRes;
import app.resources.LayoutIds2;
import app.resources.ViewIds;
import app.ui.BrandColors;
import app.ui.ThemeManager;

public class SettingsItemSwitchView extends SettingsItemView implements CompoundButton.OnCheckedChangeListener {
    SwitchCompat switchView;
    CompoundButton.OnCheckedChangeListener checkedListener;

    public SettingsItemSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs, LayoutIds2.layoutSettingsItemSwitch);
        switchView = (SwitchCompat) findViewById(ViewIds.settingsItemSwitch);
        // The switch takes the row's own id, so the CompoundButton passed to the listener carries
        // the id given to this row in the layout.
        switchView.setId(getId());
        // This view is the switch's listener; outside code registers through
        // setOnCheckedChangeListener instead.
        switchView.setOnCheckedChangeListener(this);
        updateColors();
    }

    private void updateColors() {
        Drawable track = switchView.getTrackDrawable();
        // The track is drawn at alpha 100 of 255 in every state.
        track.setAlpha(100);

        if (isEnabled()) {
            // Enabled and on: the thumb uses the brand background colour and the track the brand
            // button colour.
            if (isOn()) {
                switchView.getThumbDrawable().setColorFilter(new PorterDuffColorFilter(
                        BrandColors.getBackgroundColor(getContext()), PorterDuff.Mode.SRC_ATOP));
                switchView.getTrackDrawable().setColorFilter(new PorterDuffColorFilter(
                        BrandColors.getButtonColor(getContext()), PorterDuff.Mode.SRC_ATOP));
            } else {
                // Enabled and off: light and dark theme preferences get their own colour. Any
                // other preference leaves the filters from the previous call in place.
                int themePreference = ThemeManager.getThemePreference(getContext());
                if (themePreference == AppCompatDelegate.MODE_NIGHT_NO) {
                    switchView.getThumbDrawable().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), ColorRes.colorLightEnabled), PorterDuff.Mode.SRC_ATOP));
                    switchView.getTrackDrawable().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), ColorRes.colorLightEnabled), PorterDuff.Mode.SRC_ATOP));
                } else if (themePreference == AppCompatDelegate.MODE_NIGHT_YES) {
                    switchView.getThumbDrawable().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), ColorRes.colorDarkEnabled), PorterDuff.Mode.SRC_ATOP));
                    switchView.getTrackDrawable().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), ColorRes.colorDarkEnabled), PorterDuff.Mode.SRC_ATOP));
                }
            }
        } else {
            // Disabled: the same theme split, using the disabled colours.
            int themePreference = ThemeManager.getThemePreference(getContext());
            if (themePreference == AppCompatDelegate.MODE_NIGHT_NO) {
                switchView.getThumbDrawable().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), ColorRes.colorDisabled), PorterDuff.Mode.SRC_ATOP));
                switchView.getTrackDrawable().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), ColorRes.colorDisabled), PorterDuff.Mode.SRC_ATOP));
            } else if (themePreference == AppCompatDelegate.MODE_NIGHT_YES) {
                switchView.getThumbDrawable().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), ColorRes.colorDarkDisabled), PorterDuff.Mode.SRC_ATOP));
                switchView.getTrackDrawable().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), ColorRes.colorDarkDisabled), PorterDuff.Mode.SRC_ATOP));
            }
        }
    }

    public boolean isOn() {
        return switchView.isChecked();
    }

    public void toggleSwitch() {
        switchView.toggle();
        updateColors();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        updateColors();
        // Recolours before forwarding, so the listener sees the switch already drawn in its new
        // state.
        checkedListener.onCheckedChanged(compoundButton, isChecked);
    }

    public void setChecked(boolean on) {
        // Like a user tap, CompoundButton.setChecked calls onCheckedChanged when the value
        // actually changes, so the listener also hears changes made from code.
        switchView.setChecked(on);
        updateColors();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The parent applies the row's title and summary colours; the switch colours follow.
        super.setEnabled(enabled);
        updateColors();
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Only one listener is kept; a new one replaces the previous one.
        checkedListener = listener;
    }
}
