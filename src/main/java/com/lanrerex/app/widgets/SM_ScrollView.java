/*
 * Scroll view whose overscroll edge glow takes the brand primary color at construction. Q and
 * newer use the public setEdgeEffectColor. Older releases go through setEdgeGlowColor, which
 * colors whichever edge effect fields it finds by reflection.
 */
package com.lanrerex.app.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.ScrollView;

import app.audio2.BrandTheme;

import java.lang.reflect.Field;

public class SM_ScrollView extends ScrollView {

    public SM_ScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint();
    }

    public SM_ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint();
    }

    private void applyTint(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setEdgeEffectColor(BrandTheme.getPrimaryColor(getContext()));
        } else{
            // Older releases have no public API, so the edge effects are tinted via reflection.
            setEdgeGlowColor(this, BrandTheme.getPrimaryColor(getContext()));
        }
    }

    /**
     * Set android ScrollView edge glow color.
     * */
    private static void setEdgeGlowColor(View listView, int color){
        // The four names are searched independently, each from the runtime class upward. A name
        // found in no class runs the loop until cls becomes null and changes nothing.
        String[] names = {"mEdgeGlowTop", "mEdgeGlowBottom", "mEdgeGlowLeft", "mEdgeGlowRight"};
        for (String edge : names) {
            Class cls = listView.getClass();
            // Walk up the class hierarchy until the field is found and tinted.
            while (cls != null) {
                try {
                    Field field = cls.getDeclaredField(edge);
                    field.setAccessible(true);

                    // If the field exists but holds no edge effect yet, nothing is colored for
                    // that name, and the search for it still stops at the break.
                    EdgeEffect mEdge = (EdgeEffect) field.get(listView);
                    if (mEdge != null) {
                        mEdge.setColor(color);
                    }
                    break;
                } catch (Exception e) {
                    // getDeclaredField ignores inherited fields, so any failure moves the lookup
                    // one class up.
                    cls = cls.getSuperclass();
                }
            }
        }
    }

}
