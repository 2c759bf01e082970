/*
 * Glide decoder that accepts every Drawable source and returns it unchanged, wrapped as a
 * resource. The requested width, height and options are ignored, and a null source yields a null
 * resource.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;

public class DrawableDecoder implements ResourceDecoder<Drawable, Drawable> {

   @Override
   public boolean handles(Drawable source, Options options) {
      return true;
   }

   @Override
   public Resource<Drawable> decode(Drawable source, int width, int height,
                                    Options options) {
      return SimpleDrawableResource.wrap(source);
   }
}
