/*
 * Recolors the state drawables of layout backgrounds and of ImageView images with brand colors
 * from BrandTheme. Each method acts only when the drawable is a StateListDrawable with exactly the
 * expected number of states; any other drawable is left untouched. It then recolors the state
 * drawables in place by index, casting each one to the type its position must hold.
 */
package app.audio2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.VectorDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import com.albebex.vvm.R;

public class ThemeDrawableTinter {

    public static void tintLinearLayout(Context context, LinearLayout linearLayout) {
        if (linearLayout.getBackground() instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) linearLayout.getBackground();

            // Exactly four states are expected, in selector order: the first three get the
            // 20%-transparent primary and the last is made transparent. Every state must be a
            // ColorDrawable, or the cast throws ClassCastException. The same drawable is set back
            // as the background after its colors are changed in place.
            if (stateListDrawable.getStateCount() == 4) {
                ((ColorDrawable) stateListDrawable.getStateDrawable(0)).setColor(BrandTheme.getTransparentPrimaryColor(context));
                ((ColorDrawable) stateListDrawable.getStateDrawable(1)).setColor(BrandTheme.getTransparentPrimaryColor(context));
                ((ColorDrawable) stateListDrawable.getStateDrawable(2)).setColor(BrandTheme.getTransparentPrimaryColor(context));
                ((ColorDrawable) stateListDrawable.getStateDrawable(3)).setColor(ContextCompat.getColor(context, R.color.transparent));
                linearLayout.setBackground(stateListDrawable);
            }
        }
    }

    /**
     * Applies the same recoloring as tintLinearLayout to a RelativeLayout background.
     */
    public static void tintRelativeLayout(Context context, RelativeLayout relativeLayout) {
        if (relativeLayout.getBackground() instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) relativeLayout.getBackground();

            if (stateListDrawable.getStateCount() == 4) {
                ((ColorDrawable) stateListDrawable.getStateDrawable(0)).setColor(BrandTheme.getTransparentPrimaryColor(context));
                ((ColorDrawable) stateListDrawable.getStateDrawable(1)).setColor(BrandTheme.getTransparentPrimaryColor(context));
                ((ColorDrawable) stateListDrawable.getStateDrawable(2)).setColor(BrandTheme.getTransparentPrimaryColor(context));
                ((ColorDrawable) stateListDrawable.getStateDrawable(3)).setColor(ContextCompat.getColor(context, R.color.transparent));
                relativeLayout.setBackground(stateListDrawable);
            }
        }
    }


    public static void tintImageView(Context context, ImageView imageView) {
        if (imageView.getDrawable() instanceof StateListDrawable) {

            StateListDrawable stateListDrawable = (StateListDrawable) imageView.getDrawable();
            // Exactly five states are expected: states 0 to 2 and 4 must be BitmapDrawables and
            // state 3 a VectorDrawable. SRC_ATOP keeps each image's alpha and replaces its color,
            // so state 3 takes the brand primary while the others get light or dark gray.
            if (stateListDrawable.getStateCount() == 5) {
                BitmapDrawable bitmapDrawable0 = (BitmapDrawable) stateListDrawable.getStateDrawable(0);
                bitmapDrawable0.setColorFilter(ContextCompat.getColor(context, R.color.lightgray), PorterDuff.Mode.SRC_ATOP);

                BitmapDrawable bitmapDrawable1 = (BitmapDrawable) stateListDrawable.getStateDrawable(1);
                bitmapDrawable1.setColorFilter(ContextCompat.getColor(context, R.color.lightgray), PorterDuff.Mode.SRC_ATOP);

                BitmapDrawable bitmapDrawable2 = (BitmapDrawable) stateListDrawable.getStateDrawable(2);
                bitmapDrawable2.setColorFilter(ContextCompat.getColor(context, R.color.lightgray), PorterDuff.Mode.SRC_ATOP);

                VectorDrawable vectorDrawable3 = (VectorDrawable) stateListDrawable.getStateDrawable(3);
                // The primary color is resolved at call time, so a brand theme applied afterwards
                // is not reflected until the view is tinted again.
                vectorDrawable3.setColorFilter(BrandTheme.getPrimaryColor(context), PorterDuff.Mode.SRC_ATOP);

                BitmapDrawable bitmapDrawable4 = (BitmapDrawable) stateListDrawable.getStateDrawable(4);
                bitmapDrawable4.setColorFilter(ContextCompat.getColor(context, R.color.darkgray), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
