/*
 * Checkbox whose button drawable is recolored with the brand accent color as soon as either
 * constructor finishes, using an SRC_ATOP color filter; refreshTint runs the same step again on
 * demand.
 */
package com.lanrerex.app.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.audio2.BrandTheme;

public class SM_AppCompatCheckBox extends AppCompatCheckBox {
    public SM_AppCompatCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint();
    }

    public SM_AppCompatCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint();
    }

    private void applyTint(){
        // A checkbox without a button drawable has nothing to filter, so the step is skipped
        // rather than failing.
        if (getButtonDrawable() != null) {
            getButtonDrawable().setColorFilter(BrandTheme.getAccentColor(getContext()), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void refreshTint(){
        applyTint();
    }
}
