/*
 * Base Glide resource that holds a non-null Drawable. get returns a new drawable from the constant
 * state when one exists, so each caller gets its own instance, and otherwise returns the held
 * instance itself. initialize prepares the bitmap of a BitmapDrawable, or the first frame of a
 * GifDrawable, for drawing, and leaves other drawable types alone.
 */
package app.drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;

public abstract class DrawableResource<T extends Drawable> implements Resource<T>, Initializable {

   protected final T drawable;

   public DrawableResource(T drawable) {
      this.drawable = Preconditions.checkNotNull(drawable);
   }

   @SuppressWarnings("unchecked")
   @Override
   public final T get() {
      Drawable.ConstantState constantState = drawable.getConstantState();
      if (constantState == null) {
         return drawable;
      } else {
         return (T) constantState.newDrawable();
      }
   }

   @Override
   public void initialize() {
      if (drawable instanceof BitmapDrawable) {
         ((BitmapDrawable) drawable).getBitmap().prepareToDraw();
      } else if (drawable instanceof GifDrawable) {
         ((GifDrawable) drawable).getFirstFrame().prepareToDraw();
      }
   }
}
