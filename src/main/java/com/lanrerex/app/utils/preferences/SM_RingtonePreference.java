/*
 * Renders a ringtone preference row with extra padding, theme-dependent title and summary colors,
 * and typeface-styled title and summary text. onCreateView pads the row, onBindView colors its two
 * text views on each bind, and setTitle and setSummary wrap the text before passing it to the base
 * class.
 */
package com.lanrerex.app.utils.preferences;

import android.content.Context;
import android.preference.RingtonePreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanrerex.app.vnotes.VnoteManager;
import com.albebex.vvm.R;

import app.audio2.BrandTheme;

import font.TypefaceSpans;

public class SM_RingtonePreference extends RingtonePreference {
    public SM_RingtonePreference(Context context) {
        super(context);
    }

    public SM_RingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SM_RingtonePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SM_RingtonePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);

        // Only theme values 1 and 2 set colors; any other value leaves the colors the base binding
        // gave. In both cases a disabled row takes a separate disabled title color.
        switch (VnoteManager.getInstance().resolveTheme()) {
            case 1:
                title.setTextColor((isEnabled()) ? BrandTheme.getPreferenceTitleColor(getContext()) : ContextCompat.getColor(getContext(), R.color.preference_title_disabled));
                summary.setTextColor(BrandTheme.getPreferenceSummaryColor(getContext()));

                break;
            case 2:
                title.setTextColor((isEnabled()) ? ContextCompat.getColor(getContext(), R.color.preference_title_dark) : ContextCompat.getColor(getContext(), R.color.preference_title_disabled_dark));
                summary.setTextColor(ContextCompat.getColor(getContext(), R.color.preference_summary_dark));
                break;
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Horizontal padding is the full dimension and vertical padding half of it, by integer
        // division: 16 px gives 16 left and right and 8 top and bottom, while 15 px gives 7 top
        // and bottom.
        int prefsEdges = getContext().getResources().getDimensionPixelOffset(R.dimen.preferences_row_padding);
        View prefv = super.onCreateView(parent);
        prefv.setPadding(prefsEdges, prefsEdges / 2, prefsEdges, prefsEdges / 2);
        return prefv;
    }

    @Override
    public void setSummary(CharSequence summary) {
        // Callers must pass a String or null, since the value is cast before
        // TypefaceSpans.createRegularText styles it with the regular face.
        super.setSummary(TypefaceSpans.createRegularText(getContext(), (String) summary));
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(TypefaceSpans.createDefaultText(getContext(), (String) title));
    }
}
