package image.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import bitmap.BitmapDrawableResource;

import load.Options;

import resource.Resource;

import util.ByteArrayUtils;

/**
 * Wraps a Bitmap resource as a BitmapDrawable resource.
 */
public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {

  private final Resources resources;

  public BitmapDrawableTranscoder(Resources resources) {
    // A null Resources is caught at construction, so transcode does not check for it again.
    this.resources = ByteArrayUtils.checkNotNull(resources);
  }

  @Override
  public Resource<BitmapDrawable> transcode(Resource<Bitmap> bitmapColl, Options options) {
    // bitmapColl is handed to BitmapDrawableResource.obtain and is not recycled here. The options
    // are ignored.
    return BitmapDrawableResource.obtain(resources, bitmapColl);
  }

}
