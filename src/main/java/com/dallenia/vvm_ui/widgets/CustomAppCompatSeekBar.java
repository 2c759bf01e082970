/*
 * Seek bar colored with BrandColors. Each constructor calls applyTint, which recolors the thumb
 * when it is a three-state StateListDrawable. It then tints the progress and indeterminate
 * drawables with the primary color.
 */
package com.dallenia.vvm_ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.ui.BrandColors;

/**
 * Custom replacement for AppCompatSeekBar.
 * Tints the thumb and progress with the brand colors.
 */

public class CustomAppCompatSeekBar extends AppCompatSeekBar {
    public CustomAppCompatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint();
    }

    public CustomAppCompatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint();
    }

    /**
     * Treats the thumb's three states, in order, as normal, pressed and focused, each a
     * GradientDrawable. Normal and pressed get the secondary color and focused gets the primary
     * color. A thumb with any other state count keeps its colors. A state that is not a
     * GradientDrawable throws ClassCastException out of the constructor.
     */
    private void applyTint() {
        if(getThumb() instanceof StateListDrawable) {
            StateListDrawable thumbStateList = (StateListDrawable) getThumb();
            if (thumbStateList != null && thumbStateList.getStateCount() == 3) {
                GradientDrawable stateNormal = (GradientDrawable) thumbStateList.getStateDrawable(0);
                GradientDrawable statePressed = (GradientDrawable) thumbStateList.getStateDrawable(1);
                GradientDrawable stateFocused = (GradientDrawable) thumbStateList.getStateDrawable(2);
                stateNormal.setColor(BrandColors.getSecondaryColor(getContext()));
                statePressed.setColor(BrandColors.getSecondaryColor(getContext()));
                stateFocused.setColor(BrandColors.getPrimaryColor(getContext()));
                // Sets the recolored drawable back as the thumb.
                setThumb(thumbStateList);
            }
        }
        // Runs whatever the thumb is. ColorStateList.valueOf gives the same color in every state.
        setProgressTintList(ColorStateList.valueOf(BrandColors.getPrimaryColor(getContext())));
        setIndeterminateTintList(ColorStateList.valueOf(BrandColors.getPrimaryColor(getContext())));
    }
}
