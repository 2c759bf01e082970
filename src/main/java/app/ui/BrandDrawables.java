/*
 * Builds the button background, recoloring its states with the brand button color when a brand
 * palette is loaded.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

import app.resources.ColorRes;

import androidx.core.content.ContextCompat;

import com.dallenia.vvm_ui.R;

public class BrandDrawables
{
	public static StateListDrawable getBrandedButtonDrawable(Context context)
	{
        if (BrandColors.colors == null) {
            return (StateListDrawable) context.getResources().getDrawable(R.drawable.button_background, context.getTheme());
        } else {
            StateListDrawable btnDrawable = (StateListDrawable) context.getResources().getDrawable(R.drawable.button_background, context.getTheme());
            // Recoloring happens only when the state list has exactly four states, each treated as
            // a ColorDrawable. The first three take the brand button color and the last takes
            // buttonLastStateColor. Any other count returns the drawable with its resource colors.
            if (btnDrawable.getStateCount() == 4) {
                ((ColorDrawable) btnDrawable.getStateDrawable(0)).setColor(BrandColors.getButtonColor(context));
                ((ColorDrawable) btnDrawable.getStateDrawable(1)).setColor(BrandColors.getButtonColor(context));
                ((ColorDrawable) btnDrawable.getStateDrawable(2)).setColor(BrandColors.getButtonColor(context));
                ((ColorDrawable) btnDrawable.getStateDrawable(3)).setColor(ContextCompat.getColor(context, ColorRes.buttonLastStateColor));
            }
            return btnDrawable;
        }
	}
}
