/*
 * A checkbox preference whose switch is tinted by checked state, enabled state and the current
 * theme mode, with themed title and summary colors, custom padding and TypefaceSpans fonts. Each
 * bind runs the framework binding first, then tints any SwitchCompat in the widget frame, then
 * colors the text. The tint therefore matches the checked state at the moment of binding. A change
 * in checked state rebinds the row through the framework, which reruns the tint.
 */
package com.lanrerex.app.utils.preferences;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.preference.CheckBoxPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import androidx.core.content.ContextCompat;

import com.lanrerex.app.vnotes.VnoteManager;
import com.albebex.vvm.R;

import app.audio2.BrandTheme;

import font.TypefaceSpans;

public class SM_CheckBoxPreference extends CheckBoxPreference {

    public SM_CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SM_CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SM_CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SM_CheckBoxPreference(Context context) {
        super(context);
    }

    /**
     * Only SwitchCompat children of the widget frame are tinted; other widget types are skipped,
     * and a row without a widget frame is left alone.
     */
    private void tintSwitches(View view) {
        // The widget frame must be a LinearLayout here, or the cast fails.
        LinearLayout widgetFrame = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            for (int idx = 0; idx < widgetFrame.getChildCount(); ++idx) {
                View child = widgetFrame.getChildAt(idx);
                if (child instanceof SwitchCompat) {
                    SwitchCompat switchChild = ((SwitchCompat) child);
                    // A track alpha of 100 out of 255 leaves the track at about 39% opacity
                    // beneath whichever color filter follows.
                    switchChild.getTrackDrawable().setAlpha(100);

                    if (isEnabled()) {
                        if (isChecked()) {
                            // SRC_ATOP recolors each drawable while keeping its own alpha shape,
                            // so the thumb takes the primary color and the track takes its
                            // transparent variant.
                            PorterDuffColorFilter blueFilter = new PorterDuffColorFilter(BrandTheme.getPrimaryColor(getContext()), PorterDuff.Mode.SRC_ATOP);
                            PorterDuffColorFilter transparentBlueFilter = new PorterDuffColorFilter(BrandTheme.getTransparentPrimaryColor(getContext()), PorterDuff.Mode.SRC_ATOP);

                            switchChild.getThumbDrawable().setColorFilter(blueFilter);
                            switchChild.getTrackDrawable().setColorFilter(transparentBlueFilter);
                        } else {
                            // Unchecked switches take the title color for the current theme on
                            // both thumb and track. Theme modes other than 1 and 2 set no filter,
                            // so the drawable keeps whatever filter it already has.
                            switch (VnoteManager.getInstance().getThemeMode()) {
                                case 1:
                                    PorterDuffColorFilter blackFilter = new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.preference_title), PorterDuff.Mode.SRC_ATOP);
                                    switchChild.getThumbDrawable().setColorFilter(blackFilter);
                                    switchChild.getTrackDrawable().setColorFilter(blackFilter);
                                    break;
                                case 2:
                                    PorterDuffColorFilter greyFilter = new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.preference_title_dark), PorterDuff.Mode.SRC_ATOP);
                                    switchChild.getThumbDrawable().setColorFilter(greyFilter);
                                    switchChild.getTrackDrawable().setColorFilter(greyFilter);
                                    break;
                            }
                        }
                    } else {
                        // Disabled switches use the disabled title colors whatever their checked
                        // state, and unknown theme modes again set no filter.
                        switch (VnoteManager.getInstance().getThemeMode()) {
                            case 1:
                                PorterDuffColorFilter blackFilter = new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.preference_title_disabled), PorterDuff.Mode.SRC_ATOP);
                                switchChild.getThumbDrawable().setColorFilter(blackFilter);
                                switchChild.getTrackDrawable().setColorFilter(blackFilter);
                                break;
                            case 2:
                                PorterDuffColorFilter greyFilter = new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.preference_title_disabled_dark), PorterDuff.Mode.SRC_ATOP);
                                switchChild.getThumbDrawable().setColorFilter(greyFilter);
                                switchChild.getTrackDrawable().setColorFilter(greyFilter);
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // title and summary are always both TextViews in Preference class
        TextView title = (TextView) view.findViewById(android.R.id.title);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);

        // Tinting runs after super.onBindView has bound the checked state to the widget.
        tintSwitches(view);
        // A long title ends with an ellipsis when the title view truncates it.
        title.setEllipsize(TextUtils.TruncateAt.END);

        // Enabled titles use the brand or dark title color and disabled ones the matching disabled
        // color; the summary color depends only on the theme.
        switch (VnoteManager.getInstance().getThemeMode()) {
            case 1:
                title.setTextColor(isEnabled() ? BrandTheme.getPreferenceTitleColor(getContext()) : ContextCompat.getColor(getContext(), R.color.preference_title_disabled));
                summary.setTextColor(BrandTheme.getPreferenceSummaryColor(getContext()));
                break;
            case 2:
                title.setTextColor(isEnabled() ? ContextCompat.getColor(getContext(), R.color.preference_title_dark) : ContextCompat.getColor(getContext(), R.color.preference_title_disabled_dark));
                summary.setTextColor(ContextCompat.getColor(getContext(), R.color.preference_summary_dark));
                break;
            default:
                break;
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.preferences_row_padding);
        View item = super.onCreateView(parent);
        // Uses the same half-height vertical padding as the other preference rows: a 20px
        // dimension gives 20, 10, 20, 10.
        item.setPadding(padding, padding / 2, padding, padding / 2);
        return item;
    }

    @Override
    public void setSummary(CharSequence summary) {
        // The summary must be a String or null for the cast to succeed.
        super.setSummary(TypefaceSpans.createRegularText(getContext(), (String) summary));
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(TypefaceSpans.createDefaultText(getContext(), (String) title));
    }
}
