/*
 * Scroll view whose overscroll edge effect is colored with the BrandColors background color, set
 * from each constructor. On API 29 and up the public setEdgeEffectColor is used. On older
 * releases, setEdgeGlowColor finds the EdgeEffect fields by reflection and sets their color
 * directly.
 */
package com.dallenia.vvm_ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.ScrollView;

import java.lang.reflect.Field;

import app.ui.BrandColors;

/**
 * Custom replacement for ScrollView.
 * Tints the end-of-list glow with the brand color.
 */

public class CustomScrollView extends ScrollView {
    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyEdgeGlowColor();
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyEdgeGlowColor();
    }

    private void applyEdgeGlowColor() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            setEdgeEffectColor(BrandColors.getBackgroundColor(getContext()));
        } else {
            setEdgeGlowColor(this, BrandColors.getBackgroundColor(getContext()));
        }
    }

    /**
     * For each field name, looks in the runtime class and then up its superclasses until a class
     * declares the field, because the field sits in a superclass rather than in this subclass. A
     * name that no class declares is passed over once the chain reaches null.
     */
    private static void setEdgeGlowColor(View input, int color) {

        String[] edgeFieldNames = {
                "mEdgeGlowTop", "mEdgeGlowBottom", "mEdgeGlowLeft", "mEdgeGlowRight"
        };
        for (String name : edgeFieldNames) {
            // Reset for every name, so each search starts again at the runtime class.
            Class clazz = input.getClass();
            while (clazz != null) {
                try {
                    Field field = clazz.getDeclaredField(name);
                    field.setAccessible(true);
                    Object edge = field.get(input); // android.widget.EdgeEffect
                    if (edge != null) {
                        ((EdgeEffect) edge).setColor(color);
                    }
                    // Leaves the class walk once the field is found, even when the edge effect it
                    // holds is null and nothing was colored.
                    break;
                } catch (Exception ignored) {
                    clazz = clazz.getSuperclass();
                }
            }
        }
    }
}
