/*
 * Converts drawables to bitmaps and supplies a shared rounded placeholder image, with the cached
 * placeholder as the only state.
 */
package app.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dallenia.common.app.AppApplication;
import com.dallenia.vvm_ui.R;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

public class BitmapUtils {
    private static RoundedBitmapDrawable placeholderDrawable;

    /**
     * A BitmapDrawable that has a bitmap is returned as is; anything else is drawn into a new
     * ARGB_8888 bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if(bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without a positive intrinsic width and height, such as a plain color, are
        // drawn into a 1x1 bitmap, since Bitmap.createBitmap rejects sizes of zero or less.
        if(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds cover the whole canvas so the drawable fills the bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable getPlaceholderDrawable() {
        // Built once from the application context and kept in a static field, so every later call
        // returns the same drawable instance.
        if (placeholderDrawable == null) {
            Resources resources = AppApplication.getAppContext().getResources();
            Bitmap bitmap_photo = BitmapFactory.decodeResource(resources, R.drawable.placeholder_photo);
            placeholderDrawable = RoundedBitmapDrawableFactory.create( AppApplication.getAppContext().getResources(), bitmap_photo);
        }
        return placeholderDrawable;
    }

}
