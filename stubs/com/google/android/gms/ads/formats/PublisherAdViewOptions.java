// Stand-in for the Google Mobile Ads SDK (play-services-ads of this API generation is not on Maven Central): banner view options.
package com.google.android.gms.ads.formats;

public final class PublisherAdViewOptions {
    private PublisherAdViewOptions() {
    }

    public static final class Builder {
        public PublisherAdViewOptions build() {
            return new PublisherAdViewOptions();
        }
    }
}
