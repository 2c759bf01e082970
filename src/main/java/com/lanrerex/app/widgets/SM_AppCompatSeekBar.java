/*
 * Seek bar recolored with brand colors once, when either constructor runs: the thumb's state
 * drawables and the progress and indeterminate tints.
 */
package com.lanrerex.app.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.audio2.BrandTheme;

public class SM_AppCompatSeekBar extends AppCompatSeekBar {
    public SM_AppCompatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint();
    }

    public SM_AppCompatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint();
    }

    private void applyTint(){
        StateListDrawable thumb;
        if ((getThumb() instanceof StateListDrawable)) {
            thumb = (StateListDrawable) getThumb();
            // Only a state-list thumb with exactly three states is recolored, and each state
            // drawable is cast to GradientDrawable. States 0 and 1 get the dark accent color,
            // state 2 the plain accent; any other thumb keeps its colors.
            if(thumb != null && thumb.getStateCount() == 3){
                ((GradientDrawable)thumb.getStateDrawable(0)).setColor(BrandTheme.getAccentDarkColor(getContext()));
                ((GradientDrawable)thumb.getStateDrawable(1)).setColor(BrandTheme.getAccentDarkColor(getContext()));
                ((GradientDrawable)thumb.getStateDrawable(2)).setColor(BrandTheme.getAccentColor(getContext()));
                setThumb(thumb);
            }
        }
        // Progress and indeterminate tints are set whatever kind of thumb the bar has.
        setProgressTintList(ColorStateList.valueOf(BrandTheme.getAccentColor(getContext())));
        setIndeterminateTintList(ColorStateList.valueOf(BrandTheme.getAccentColor(getContext())));
    }
}
