/*
 * A plain preference row that applies theme-dependent title and summary colors, custom padding and
 * TypefaceSpans fonts, and exposes the title view it last bound. The title view reference is
 * refreshed on each bind, so callers can get it only after the row has been displayed.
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

public class SM_Preference extends Preference {

    /**
     * Null until the first onBindView; after that it points to the title TextView from the latest
     * bind.
     */
    TextView titleView;

    public SM_Preference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SM_Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SM_Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SM_Preference(Context context) {
        super(context);
    }

    /**
     * Returns null if the row has not been bound yet.
     */
    public View getTitleView() {
        return titleView;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // title and summary are always both TextViews in Preference class
        titleView = (TextView) view.findViewById(android.R.id.title);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);

        // Theme modes other than 1 and 2 leave the title and summary colors unchanged.
        switch (VnoteManager.getInstance().getThemeMode()) {
            case 1:
                titleView.setTextColor(isEnabled() ? BrandTheme.getPreferenceTitleColor(getContext()) : ContextCompat.getColor(getContext(), R.color.preference_title_disabled));
                summary.setTextColor(BrandTheme.getPreferenceSummaryColor(getContext()));
                break;
            case 2:
                titleView.setTextColor(isEnabled() ? ContextCompat.getColor(getContext(), R.color.preference_title_dark) : ContextCompat.getColor(getContext(), R.color.preference_title_disabled_dark));
                summary.setTextColor(ContextCompat.getColor(getContext(), R.color.preference_summary_dark));
                break;
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.preferences_row_padding);
        View item = super.onCreateView(parent);
        // Horizontal padding is the full dimension and vertical padding is half of it, rounded
        // down for odd values: 15 gives 7.
        item.setPadding(padding, padding / 2, padding, padding / 2);
        return item;
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(TypefaceSpans.createRegularText(getContext(), (String) summary));
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title must be a String or null, or the cast fails before TypefaceSpans wraps it in
        // its default styling.
        super.setTitle(TypefaceSpans.createDefaultText(getContext(), (String) title));
    }
}
