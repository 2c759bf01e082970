package app.audio2;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.albebex.vvm.R;

/**
 * The play and pause icons of the app's media controls.
 */
public final class AppSettings {

    public static Drawable getPlayIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_play);
    }

    public static Drawable getPauseIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_pause);
    }
}
