/*
 * Concrete drawable resource for any Drawable type. wrap returns null for a null drawable rather
 * than letting the base constructor's null check throw, and recycle releases nothing.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

final class SimpleDrawableResource extends DrawableResource<Drawable> {

   private SimpleDrawableResource(Drawable drawable) {
      super(drawable);
   }

   static Resource<Drawable> wrap(Drawable drawable) {
      return drawable != null ? new SimpleDrawableResource(drawable) : null;
   }

   @SuppressWarnings("unchecked")
   @Override
   public Class<Drawable> getResourceClass() {
      return (Class<Drawable>) drawable.getClass();
   }

   @Override
   public int getSize() {
      // Assumes 4 bytes per pixel, so 100x50 gives 20000. A drawable with no intrinsic size
      // reports -1, so one negative dimension makes the product negative and the floor of 1
      // applies.
      return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
   }

   @Override
   public void recycle() {
      // Nothing to release.
   }
}
