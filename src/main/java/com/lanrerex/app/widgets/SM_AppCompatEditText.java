/*
 * Edit text that recolors its cursor, selection handles and background with brand colors. Both
 * constructors call applyTint, which uses the public cursor and handle getters and setters on
 * Android Q and newer. On older releases it calls tintView instead, which reaches into TextView's
 * private editor fields by reflection through tintSelectHandles and tintCursor. refreshTint
 * repeats every applyTint step, but with the brand primary color instead of the accent color.
 */
package com.lanrerex.app.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import app.audio2.BrandTheme;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

public class SM_AppCompatEditText extends AppCompatEditText {
    public SM_AppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint();
    }

    public SM_AppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint();
    }

    private static void tintCursor(View editText, int color)
    {
        // Loads the cursor drawable from TextView's mCursorDrawableRes, tints it and
        // stores it into the mEditor's mCursorDrawable field (mDrawableForCursor from P on) via reflection.
        try {
            // Below P the editor field holds an array, so the same tinted drawable fills both
            // slots. Because it is one object, the filter applied below covers both entries.
            Drawable[] drawables = new Drawable[2];
            int tfCursorResId = 0;
            Field fCursorDrawableRes =
                    TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            tfCursorResId = fCursorDrawableRes.getInt(editText);
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);
            // A resource id of 0 or a failed load throws here, or leaves null so the filter call
            // throws. The empty catch absorbs it, and the cursor keeps whatever drawable the
            // editor already had.
            Drawable tfCursor = ContextCompat.getDrawable(editText.getContext(), tfCursorResId);
            drawables[0] = tfCursor;
            drawables[1] = tfCursor;
            // SRC_IN keeps the cursor's shape from its alpha and replaces its pixels with the
            // color. The filter is set before the drawable is stored, so the stored object already
            // carries it.
            tfCursor.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            // The SDK check decides the field's type as well as its name: from P on a single
            // drawable is written, below P the two-slot array is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Field fDrawableForCursor = editor.getClass().getDeclaredField("mDrawableForCursor");
                fDrawableForCursor.setAccessible(true);
                fDrawableForCursor.set(editor, tfCursor);
            } else {
                Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
                fCursorDrawable.setAccessible(true);
                fCursorDrawable.set(editor, drawables);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * On Q and newer only drawables of the expected classes are filtered: an InsetDrawable cursor
     * and BitmapDrawable handles. A drawable of any other type is left untouched.
     */
    private void applyTint(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (getTextCursorDrawable() instanceof InsetDrawable) {
                InsetDrawable drawable = (InsetDrawable) getTextCursorDrawable();
                drawable.setColorFilter(BrandTheme.getAccentColor(getContext()), PorterDuff.Mode.SRC_ATOP);
                // The filtered instance is passed back through the public setter, so the view is
                // handed the drawable that carries the filter.
                setTextCursorDrawable(drawable);
            }

            if(getTextSelectHandle() instanceof BitmapDrawable) {
                BitmapDrawable drawable = (BitmapDrawable) getTextSelectHandle();
                drawable.setColorFilter(BrandTheme.getAccentColor(getContext()), PorterDuff.Mode.SRC_ATOP);
                setTextSelectHandle(drawable);
            }
            if(getTextSelectHandleRight() instanceof BitmapDrawable) {
                BitmapDrawable drawable = (BitmapDrawable) getTextSelectHandleRight();
                drawable.setColorFilter(BrandTheme.getAccentColor(getContext()), PorterDuff.Mode.SRC_ATOP);
                setTextSelectHandleRight(drawable);
            }

            if(getTextSelectHandleLeft() instanceof BitmapDrawable) {
                BitmapDrawable drawable = (BitmapDrawable) getTextSelectHandleLeft();
                drawable.setColorFilter(BrandTheme.getAccentColor(getContext()), PorterDuff.Mode.SRC_ATOP);
                setTextSelectHandleLeft(drawable);
            }
        }
        else {
            // Below Q there are no public getters for these drawables, so the reflection path in
            // tintView is used.
            tintView(this, BrandTheme.getAccentColor(getContext()));
        }
        // Runs on every release, outside the version branch, and tints the background with a
        // single-color ColorStateList that is the same in every state.
        setBackgroundTintList(ColorStateList.valueOf(BrandTheme.getAccentColor(getContext())));
    }

    /**
     * Tint text selection handles of the specified TextView.
     *
     * @param textView The TextView that we will tint handles. Should not be null.
     * @param color Color to use.
     * */
    private static void tintSelectHandles(TextView textView, int color){
        try{
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            if(!fEditor.isAccessible()){
                fEditor.setAccessible(true);
            }
            Object editor = fEditor.get(textView);
            Class clazz = editor.getClass();

            // The two arrays are parallel: index i pairs an editor drawable field with the
            // TextView field holding its resource id. Index 0 is the left handle, 1 the right and
            // 2 the center.
            String[] fields = { "mSelectHandleLeft", "mSelectHandleRight", "mSelectHandleCenter" };
            String[] resFields = { "mTextSelectHandleLeftRes", "mTextSelectHandleRightRes", "mTextSelectHandleRes" };

            for(int i = 0 ; i < fields.length; i++){
                Field selectHandleFieldDrawable = clazz.getDeclaredField(fields[i]);
                if(!selectHandleFieldDrawable.isAccessible()){
                    selectHandleFieldDrawable.setAccessible(true);
                }
                Drawable drawable = (Drawable) selectHandleFieldDrawable.get(editor);

                // When the editor has not built this handle yet, the drawable is loaded from the
                // TextView's resource id, so there is still something to tint and store.
                if(drawable == null){
                    Field selectHandleRes = TextView.class.getDeclaredField(resFields[i]);
                    if(!selectHandleRes.isAccessible()){
                        selectHandleRes.setAccessible(true);
                    }
                    int resId = selectHandleRes.getInt(textView);
                    drawable = textView.getResources().getDrawable(resId);
                }

                if (drawable != null) {
                    // mutate() gives this view its own drawable state, so the color filter does
                    // not spread to other views that load the same resource.
                    Drawable result = drawable.mutate();
                    result.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    // The tinted copy is written into the editor's field, replacing the value read
                    // there, which was null when the resource path was taken.
                    selectHandleFieldDrawable.set(editor, result);
                }
            }
        }
        catch(Exception e){
            // A failure, such as a field missing on the running release, ends the loop early and
            // is only logged. Handles not yet reached stay untinted.
            e.printStackTrace();
        }
    }

    /**
     * Tint cursor, text selection handles.
     * */
    public static void tintView(View view, int color){
        // A view that is not a TextView makes this cast throw ClassCastException. Handles are
        // tinted first, then the cursor.
        TextView textView  = ((TextView)view);
        tintSelectHandles(textView, color);
        tintCursor(textView, color);
    }

    /**
     * Mirrors applyTint step for step, including the below-Q reflection path and the background
     * tint. setColorFilter replaces an earlier filter, so calling it after construction swaps the
     * accent tint for the primary color.
     */
    public void refreshTint(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (getTextCursorDrawable() instanceof InsetDrawable) {
                InsetDrawable drawable = (InsetDrawable) getTextCursorDrawable();
                drawable.setColorFilter(BrandTheme.getPrimaryColor(getContext()), PorterDuff.Mode.SRC_ATOP);
                setTextCursorDrawable(drawable);
            }

            if(getTextSelectHandle() instanceof BitmapDrawable) {
                BitmapDrawable drawable = (BitmapDrawable) getTextSelectHandle();
                drawable.setColorFilter(BrandTheme.getPrimaryColor(getContext()), PorterDuff.Mode.SRC_ATOP);
                setTextSelectHandle(drawable);
            }
            if(getTextSelectHandleRight() instanceof BitmapDrawable) {
                BitmapDrawable drawable = (BitmapDrawable) getTextSelectHandleRight();
                drawable.setColorFilter(BrandTheme.getPrimaryColor(getContext()), PorterDuff.Mode.SRC_ATOP);
                setTextSelectHandleRight(drawable);
            }

            if(getTextSelectHandleLeft() instanceof BitmapDrawable) {
                BitmapDrawable drawable = (BitmapDrawable) getTextSelectHandleLeft();
                drawable.setColorFilter(BrandTheme.getPrimaryColor(getContext()), PorterDuff.Mode.SRC_ATOP);
                setTextSelectHandleLeft(drawable);
            }
        }
        else {
            tintView(this, BrandTheme.getPrimaryColor(getContext()));
        }
        setBackgroundTintList(ColorStateList.valueOf(BrandTheme.getPrimaryColor(getContext())));
    }
}
