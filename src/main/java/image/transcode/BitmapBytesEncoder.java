/*
 * Compresses the bitmap of a Glide resource into a byte array, as JPEG at quality 100 unless
 * another format and quality are given.
 */
package image.transcode;

import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import io.resource.ByteArrayResource;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

/**
 * Transcodes a Bitmap resource into compressed bytes.
 */
public class BitmapBytesEncoder implements ResourceTranscoder<Bitmap, byte[]> {

  private final Bitmap.CompressFormat format;
  private final int quality;

  public BitmapBytesEncoder() {
    this(Bitmap.CompressFormat.JPEG, 100);
  }

  public BitmapBytesEncoder(Bitmap.CompressFormat format, int quality) {
    this.format = format;
    this.quality = quality;
  }

  @Override
  public Resource<byte[]> transcode(Resource<Bitmap> bitmapColl, Options options) {
    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    bitmapColl.get().compress(format, quality, stream);
    // The source resource is recycled as soon as its pixels are compressed, so callers must not
    // use bitmapColl after transcode returns.
    bitmapColl.recycle();
    return new ByteArrayResource(stream.toByteArray());
  }

}
