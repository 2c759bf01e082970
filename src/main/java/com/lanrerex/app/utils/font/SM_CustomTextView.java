/*
 * A text view that applies a typeface named in its XML attributes and clears any active text
 * selection when a new touch begins. The typeface is resolved through TypefaceSpans during
 * construction and cached, so it is applied at most once per view.
 */
package com.lanrerex.app.utils.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import app.recipients.StyleableIds;

import font.TypefaceSpans;

public class SM_CustomTextView extends AppCompatTextView {

    private Typeface typeface;

    public SM_CustomTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SM_CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, StyleableIds.customTextViewAttrs);
        // first styled attribute holds the typeface name
        String path = array.getString(0);
        loadTypeface(context, path);
        // Recycle only after the value has been read, because the TypedArray cannot be used
        // afterwards.
        array.recycle();
    }

    private void loadTypeface(Context context, String typefaceVal) {
        // Skips the lookup once a typeface is cached; if the lookup returns null, nothing is set
        // and the default typeface stays.
        if (typeface == null) {
            Typeface typeface = TypefaceSpans.getTypeface(context, typefaceVal);

            if (typeface != null) {
                setTypeface(typeface);
                this.typeface = typeface;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        /*
         * This is to catch Text Selection Views
         */
        if (getSelectionStart() != getSelectionEnd()) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                CharSequence text = getText();
                // Setting the same text again drops the selection, so a fresh press starts without
                // one; the event is still dispatched normally afterwards.
                setText(null);
                setText(text);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
