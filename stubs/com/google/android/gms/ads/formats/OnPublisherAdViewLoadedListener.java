// Stand-in for the Google Mobile Ads SDK (play-services-ads of this API generation is not on Maven Central): banner loaded callback.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

public interface OnPublisherAdViewLoadedListener {
    void onPublisherAdViewLoaded(PublisherAdView adView);
}
