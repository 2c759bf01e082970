package image.transcode;

import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.Preconditions;

/**
 * Wraps a Bitmap resource as a BitmapDrawable resource.
 */
public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {

  private final Resources resources;

  public BitmapDrawableTranscoder(Resources resources) {
    // A null Resources is caught at construction, so transcode does not check for it again.
    this.resources = Preconditions.checkNotNull(resources);
  }

  @Override
  public Resource<BitmapDrawable> transcode(Resource<Bitmap> bitmapColl, Options options) {
    // bitmapColl is handed to LazyBitmapDrawableResource.obtain and is not recycled here. The options
    // are ignored.
    return LazyBitmapDrawableResource.obtain(resources, bitmapColl);
  }

}
