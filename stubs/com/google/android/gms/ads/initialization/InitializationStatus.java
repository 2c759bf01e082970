// Stand-in for the Google Mobile Ads SDK (play-services-ads of this API generation is not on Maven Central): the SDK's start-up status.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
