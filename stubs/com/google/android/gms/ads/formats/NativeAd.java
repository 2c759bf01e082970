// Stand-in for the Google Mobile Ads SDK (play-services-ads of this API generation is not on Maven Central): native ad assets.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
