/*
 * Loads a drawable by resource id, first through AppCompatResources with any given theme applied
 * by a ContextThemeWrapper, then through ResourcesCompat and the framework resources. The two
 * public overloads differ in whether a theme is passed and whether the drawable may come from a
 * context other than the caller's.
 */
package app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.view.ContextThemeWrapper;

import androidx.core.content.res.ResourcesCompat;

import androidx.core.content.ContextCompat;

import androidx.appcompat.content.res.AppCompatResources;

public final class ResourceDrawableLoader {
    /**
     * Shared across threads; it is set to false the first time the AppCompat classes are missing,
     * and from then on every call goes straight to the framework path.
     */
    private static volatile boolean useAppCompatResources = true;

    public static Drawable loadDrawable(Context context, int resourceId,
            Resources.Theme theme) {
        return loadDrawableCompat(context, context, resourceId, theme);
    }

    private static Drawable loadDrawableCompat(Context appContext,
                                               Context drawContext,
                                               int resourceId,
                                               Resources.Theme theme) {
        try {
            if (useAppCompatResources) {
                return loadAppCompatDrawable(drawContext, resourceId, theme);
            }
        } catch (NoClassDefFoundError e) {
            // The flag stays false for the rest of the process, and this call continues to the
            // framework path below.
            useAppCompatResources = false;
        } catch (IllegalStateException e) {
            if (!appContext.getPackageName().equals(drawContext.getPackageName())) {
                // The drawable belongs to another package: load it without a theme.
                return ContextCompat.getDrawable(drawContext, resourceId);
            }
            // When both contexts have the same package name, the IllegalStateException is not
            // handled here and propagates to the caller.
            throw e;
        } catch (Resources.NotFoundException e) {
            // Falls through to the framework resources below.
        }

        // With no theme given, the draw context's own theme is passed to the framework path
        // instead.
        if (theme == null) {
            theme = drawContext.getTheme();
        }
        return loadResourcesDrawable(drawContext, resourceId, theme);
    }

    private static Drawable loadResourcesDrawable(Context context, int resourceId,
            Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), resourceId, theme);
    }

    private static Drawable loadAppCompatDrawable(Context context, int resourceId,
            Resources.Theme theme) {
        if (theme != null) {
            context = new ContextThemeWrapper(context, theme);
        }
        return AppCompatResources.getDrawable(context, resourceId);
    }

    /**
     * Loads from drawContext with no explicit theme; context is used only to compare package names
     * if AppCompat throws IllegalStateException.
     */
    public static Drawable loadDrawable(Context context, Context drawContext, int resourceId) {
        return loadDrawableCompat(context, drawContext, resourceId, null);
    }
}
