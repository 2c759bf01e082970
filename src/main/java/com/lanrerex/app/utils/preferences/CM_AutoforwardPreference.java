/*
 * A preference row that applies theme-dependent title and summary colors, TypefaceSpans fonts and
 * custom padding, and can be switched between active and inactive. The row's views are enabled
 * only when the preference itself is enabled and active is true. setActive triggers a rebind so
 * that this state is reapplied.
 */
package com.lanrerex.app.utils.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanrerex.app.vnotes.VnoteManager;
import com.albebex.vvm.R;

import app.audio2.BrandTheme;

import font.TypefaceSpans;

public class CM_AutoforwardPreference extends Preference {

    /**
     * Starts false, so a bound row stays disabled until setActive(true) is called.
     */
    protected boolean active = false;

    public CM_AutoforwardPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void setViewEnabledRecursively(View view, boolean isEnabled) {
        view.setEnabled(isEnabled);

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int childIdx = 0; childIdx < group.getChildCount(); ++childIdx) {
                // Recurses into every descendant so that nested widgets match the row's state.
                setViewEnabledRecursively(group.getChildAt(childIdx), isEnabled);
            }
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        // notifyChanged makes the preference list rebind this row, which reruns onBindView with
        // the new flag.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // title and summary are always both TextViews in Preference class
        TextView title = (TextView) view.findViewById(android.R.id.title);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);

        // Theme modes other than 1 and 2 leave the text colors as the layout set them.
        switch (VnoteManager.getInstance().getThemeMode()) {
            case 1:
                title.setTextColor(isEnabled() ?
                        BrandTheme.getPreferenceTitleColor(getContext()) : ContextCompat.getColor(getContext(), R.color.preference_title_disabled));
                summary.setTextColor(BrandTheme.getPreferenceSummaryColor(getContext()));
                break;
            case 2:
                title.setTextColor(isEnabled() ?
                        ContextCompat.getColor(getContext(), R.color.preference_title_dark) : ContextCompat.getColor(getContext(), R.color.preference_title_disabled_dark));
                summary.setTextColor(ContextCompat.getColor(getContext(), R.color.preference_summary_dark));
                break;
        }

        boolean enabled = isEnabled() && active;
        // Runs after the color setup and disables the whole row, title and summary included, when
        // either flag is false.
        setViewEnabledRecursively(view, enabled);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.preferences_row_padding);
        View item = super.onCreateView(parent);
        // Vertical padding is half the horizontal padding: a 16px dimension gives 16, 8, 16, 8.
        item.setPadding(padding, padding / 2, padding, padding / 2);
        return item;
    }

    @Override
    public void setSummary(CharSequence summary) {
        // Callers must pass a String or null; any other CharSequence type fails the cast.
        super.setSummary(TypefaceSpans.createRegularText(getContext(), (String) summary));
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(TypefaceSpans.createDefaultText(getContext(), (String) title));
    }


}
