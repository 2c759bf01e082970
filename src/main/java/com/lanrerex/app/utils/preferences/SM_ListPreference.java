/*
 * A list preference row that applies theme-dependent title and summary colors, custom row padding
 * and TypefaceSpans fonts to its title and summary. Colors are applied on every bind, so a theme
 * or enabled change shows once the row is bound again.
 */
package com.lanrerex.app.utils.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanrerex.app.vnotes.VnoteManager;
import com.albebex.vvm.R;

import app.audio2.BrandTheme;

import font.TypefaceSpans;

public class SM_ListPreference extends ListPreference {

    /**
     * Holds the context given to the constructor, the same one passed to the superclass.
     */
    Context context;

    public SM_ListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public SM_ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // title and summary are always both TextViews in Preference class
        TextView title = (TextView) view.findViewById(android.R.id.title);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);

        // Mode 1 uses BrandTheme colors with a fixed disabled title color, mode 2 uses the dark
        // color resources, and any other mode keeps the layout's colors.
        switch (VnoteManager.getInstance().getThemeMode()) {
            case 1:
                title.setTextColor(isEnabled() ? BrandTheme.getPreferenceTitleColor(getContext()) : ContextCompat.getColor(getContext(), R.color.preference_title_disabled));
                summary.setTextColor(BrandTheme.getPreferenceSummaryColor(getContext()));
                break;
            case 2:
                title.setTextColor(isEnabled() ? ContextCompat.getColor(getContext(), R.color.preference_title_dark) :
                        ContextCompat.getColor(getContext(), R.color.preference_title_disabled_dark));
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
        // Top and bottom get half of the dimension's pixel offset: 24 becomes 12.
        item.setPadding(padding, padding / 2, padding, padding / 2);
        return item;
    }

    @Override
    public void setSummary(CharSequence summary) {
        // Only a String or null can be passed; other CharSequence types fail the cast before
        // TypefaceSpans styles the text.
        super.setSummary(TypefaceSpans.createRegularText(getContext(), (String) summary));
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(TypefaceSpans.createDefaultText(getContext(), (String) title));
    }
}
