/*
 * Picks an encoder by the drawable's runtime type. A BitmapDrawable's bitmap goes to
 * bitmapEncoder, and a GifDrawable goes to gifEncoder; both produce bytes.
 */
package image.transcode;

import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.engine.Resource;

/**
 * Transcodes a Drawable into bytes, using the bitmap or the gif transcoder depending on its type.
 */
public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {

  private final BitmapPool bitmapPool;
  private final ResourceTranscoder<Bitmap, byte[]> bitmapEncoder;
  private final ResourceTranscoder<GifDrawable, byte[]> gifEncoder;

  public DrawableBytesTranscoder(
      BitmapPool bitmapPool, ResourceTranscoder<Bitmap, byte[]> bitmapEncoder,
      ResourceTranscoder<GifDrawable, byte[]> gifEncoder) {
    this.bitmapPool = bitmapPool;
    this.bitmapEncoder = bitmapEncoder;
    this.gifEncoder = gifEncoder;
  }

  @Override
  public Resource<byte[]> transcode(Resource<Drawable> drawableColl, Options options) {
    Drawable drawable = drawableColl.get();
    if (drawable instanceof BitmapDrawable) {
      // The bitmap is wrapped in a new BitmapResource backed by bitmapPool, so an encoder that
      // recycles its input recycles this wrapper rather than drawableColl.
      return bitmapEncoder.transcode(BitmapResource.obtain(
          ((BitmapDrawable) drawable).getBitmap(), bitmapPool), options);
    } else if (drawable instanceof GifDrawable) {
      // Here the original resource itself is passed on, so any recycling done by gifEncoder
      // applies to drawableColl.
      return gifEncoder.transcode(castToGif(drawableColl), options);
    }
    // Any other Drawable type gives null.
    return null;
  }

  @SuppressWarnings("unchecked")
  private static Resource<GifDrawable> castToGif(Resource<Drawable> gifDrawableResource) {
    // Goes through Resource<?> because Java cannot cast Resource<Drawable> to
    // Resource<GifDrawable> directly; it is correct only when the caller has checked instanceof
    // GifDrawable.
    return (Resource<GifDrawable>) (Resource<?>) gifDrawableResource;
  }
}
