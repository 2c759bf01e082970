// Stand-in for the Google Mobile Ads SDK (play-services-ads of this API generation is not on Maven Central): request error codes.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }
}
