package audio2;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.albebex.vvm.R;

/**
 * The avatar shown for a vnote that has no contact of its own (activation, system and other
 * non-voicemail messages).
 */
public class DefaultAvatars {
    public static Drawable getDefaultAvatar(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.user_avatar);
    }
}
