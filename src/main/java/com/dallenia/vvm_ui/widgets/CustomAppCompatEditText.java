/*
 * Edit text whose cursor and text selection handles are drawn in the BrandColors primary color.
 * Every constructor calls applyTintToSelectionHandles. On API 29 and up, that method uses the
 * public cursor and handle getters and setters. On older releases it calls tintView, which reaches
 * the private editor fields of TextView by reflection: tintSelectHandles swaps in tinted copies of
 * the three handle drawables, and tintCursorDrawable installs a tinted cursor. tintView is public
 * and static, so other code can apply the same tint to any text view.
 */
package com.dallenia.vvm_ui.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

import app.ui.BrandColors;

public class CustomAppCompatEditText extends AppCompatEditText {
    public CustomAppCompatEditText(Context context) {
        super(context);
        applyTintToSelectionHandles();
    }

    public CustomAppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTintToSelectionHandles();
    }

    public CustomAppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTintToSelectionHandles();
    }

    /**
     * Reads the cursor resource id and the editor object from TextView, loads that resource once,
     * and tints it with SRC_IN so only the cursor's shape takes the color. Any reflection or
     * lookup failure, such as an absent field or an unknown resource, is swallowed, and the
     * default cursor stays.
     */
    private static void tintCursorDrawable(View input, int primaryColor) {
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            int mCursorDrawableRes = f.getInt(input);

            f = TextView.class.getDeclaredField("mEditor");
            f.setAccessible(true);
            Object editor = f.get(input);

            // Both cursor slots share the same tinted drawable
            Drawable[] drawables = new Drawable[2];
            Drawable cursorDrawable = ContextCompat.getDrawable(input.getContext(), mCursorDrawableRes);
            drawables[0] = cursorDrawable;
            drawables[1] = cursorDrawable;
            cursorDrawable.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

            // On API 28 and up the editor keeps its cursor in the single drawable field
            // mDrawableForCursor. Below that it keeps it in the mCursorDrawable array, so the
            // branch writes whichever form the running release has.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                f = editor.getClass().getDeclaredField("mDrawableForCursor");
                f.setAccessible(true);
                f.set(editor, cursorDrawable);
            } else {
                f = editor.getClass().getDeclaredField("mCursorDrawable");
                f.setAccessible(true);
                f.set(editor, drawables);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks the editor's handle fields in the order left, right, center. A handle that has not
     * been created yet is null, so its drawable is loaded from the TextView resource id at the
     * same index instead. The drawable is mutated before tinting so that other views sharing its
     * state keep their colors, then written back into the editor. The first failure stops the
     * loop, leaving the later handles at their default color, and prints the stack trace.
     */
    private static void tintSelectHandles(TextView view, int color) {
        try {
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            if (!fEditor.isAccessible()) {
                fEditor.setAccessible(true);
            }
            Object editor = fEditor.get(view);
            Class<?> clazz = editor.getClass();

            // Index i here must match index i in resNames. Reordering one array without the other
            // would load a handle from the wrong resource.
            String[] handleNames = {
                    "mSelectHandleLeft", "mSelectHandleRight", "mSelectHandleCenter"
            };

            String[] resNames = {
                    "mTextSelectHandleLeftRes", "mTextSelectHandleRightRes", "mTextSelectHandleRes"
            };

            for (int i = 0; i < handleNames.length; i++) {
                Field fSelectHandle = clazz.getDeclaredField(handleNames[i]);
                if (!fSelectHandle.isAccessible()) {
                    fSelectHandle.setAccessible(true);
                }

                Drawable handleDrawable = (Drawable) fSelectHandle.get(editor);
                if (handleDrawable == null) {
                    Field fResId = TextView.class.getDeclaredField(resNames[i]);
                    if (!fResId.isAccessible()) {
                        fResId.setAccessible(true);
                    }
                    int resId = fResId.getInt(view);
                    handleDrawable = view.getResources().getDrawable(resId);
                }

                if (handleDrawable != null) {
                    Drawable drawable = handleDrawable.mutate();
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    fSelectHandle.set(editor, drawable);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * From API 29, public getters and setters reach these drawables, so no reflection is needed.
     * Only drawables of the expected kind are tinted: an InsetDrawable cursor and BitmapDrawable
     * handles. Any other kind is left unchanged. Each tinted drawable is passed back through its
     * setter.
     */
    private void applyTintToSelectionHandles() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (getTextCursorDrawable() instanceof InsetDrawable) {
                InsetDrawable tc = (InsetDrawable) getTextCursorDrawable();
                tc.setColorFilter(BrandColors.getPrimaryColor(getContext()), PorterDuff.Mode.SRC_ATOP);
                setTextCursorDrawable(tc);
            }
            if(getTextSelectHandle() instanceof BitmapDrawable) {
                BitmapDrawable ts = (BitmapDrawable) getTextSelectHandle();
                ts.setColorFilter(BrandColors.getPrimaryColor(getContext()), PorterDuff.Mode.SRC_ATOP);
                setTextSelectHandle(ts);
            }
            if(getTextSelectHandleRight() instanceof BitmapDrawable) {
                BitmapDrawable tsr = (BitmapDrawable) getTextSelectHandleRight();
                tsr.setColorFilter(BrandColors.getPrimaryColor(getContext()), PorterDuff.Mode.SRC_ATOP);
                setTextSelectHandleRight(tsr);
            }
            if(getTextSelectHandleLeft() instanceof BitmapDrawable) {
                BitmapDrawable tsl = (BitmapDrawable) getTextSelectHandleLeft();
                tsl.setColorFilter(BrandColors.getPrimaryColor(getContext()), PorterDuff.Mode.SRC_ATOP);
                setTextSelectHandleLeft(tsl);
            }
        } else {
            // Below API 29, reflection is the only route to the cursor and handles.
            tintView(this, BrandColors.getPrimaryColor(getContext()));
        }
    }

    /**
     * Tints the selection handles and the cursor of the given text view via reflection.
     */
    public static void tintView(View input, int primaryColor) {
        // The cast throws ClassCastException for a view that is not a TextView, outside the
        // helpers' try blocks. Each helper catches its own failures, so a failure while tinting
        // the handles does not stop the cursor from being tinted.
        tintSelectHandles((TextView) input, primaryColor);
        tintCursorDrawable(input, primaryColor);
    }
}
