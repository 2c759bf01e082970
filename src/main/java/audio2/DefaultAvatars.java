package audio2;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.albebex.vvm.R;

/**
 * The avatar shown for a sender that gets no contact picture (welcome, activation and trial
 * messages).
 */
public final class DefaultAvatars {

    private DefaultAvatars() {
    }

    public static Drawable getDefaultAvatar(Context context) {
        return context.getResources().getDrawable(R.drawable.user_avatar, context.getTheme());
    }
}
