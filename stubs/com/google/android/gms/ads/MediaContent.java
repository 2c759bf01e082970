// Stand-in for the Google Mobile Ads SDK (play-services-ads of this API generation is not on Maven Central): the media of a native ad.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public class MediaContent {
    private Drawable mainImage;

    public Drawable getMainImage() {
        return mainImage;
    }

    public void setMainImage(Drawable mainImage) {
        this.mainImage = mainImage;
    }
}
