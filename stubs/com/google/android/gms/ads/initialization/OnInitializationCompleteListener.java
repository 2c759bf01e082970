// Stand-in for the Google Mobile Ads SDK (play-services-ads of this API generation is not on Maven Central): start-up callback.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
