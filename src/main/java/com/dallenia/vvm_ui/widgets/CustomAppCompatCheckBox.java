/*
 * Checkbox that tints its button drawable with the BrandColors primary color in each constructor,
 * after the superclass has built the view from its attributes.
 */
package com.dallenia.vvm_ui.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.ui.BrandColors;

/**
 * Custom replacement for AppCompatCheckBox.
 * Tints the checkbox drawable with the brand color.
 */
public class CustomAppCompatCheckBox extends AppCompatCheckBox {
    public CustomAppCompatCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        tintDrawable();
    }

    public CustomAppCompatCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tintDrawable();
    }

    /**
     * SRC_ATOP paints the color only over the drawable's opaque pixels. A checkbox with no button
     * drawable is left as it is. The tint is applied only during construction, so a button
     * drawable set later keeps its own colors.
     */
    private void tintDrawable() {
        if(getButtonDrawable() != null)
            getButtonDrawable().setColorFilter(BrandColors.getPrimaryColor(getContext()), PorterDuff.Mode.SRC_ATOP);
    }
}
