/*
 * List row, built by ChoiceListAdapter, that inflates the given layout into itself and mirrors a
 * Checkable state onto its radio button, so the list can check whole rows.
 */
package app.ui.choice;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import app.audio2.BrandTheme;
import com.albebex.vvm.R;

/**
 * Checkable layout that mirrors its checked state onto a tinted radio button.
 */
public class RadioItemView extends FrameLayout implements Checkable {

    private RadioButton radioButton;
    private boolean checked = false;

    public RadioItemView(Context context, int layoutResId, LayoutInflater inflater)
    {
        super(context);
        inflater.inflate(layoutResId, this, true);
        radioButton = (RadioButton) findViewById(R.id.radio_button);
        // The tint is a single BrandTheme accent color, the same in every button state.
        radioButton.setButtonTintList(ColorStateList.valueOf(BrandTheme.getAccentColor(context)));
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * isChecked and toggle read the field, so it and the button are kept in step here.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        radioButton.setChecked(checked);
    }

    public void toggle() {
        setChecked(!checked);
    }
}
