/*
 * Starts the ad SDKs at most once per instance, and only while ads are enabled. init re-reads the
 * enabled flag, starts the Google SDK asynchronously with the caller's completion listener, starts
 * Amazon ads through A9CacheManager, then logs the SDK versions for diagnostics.
 */
package com.inmobi.blend.ads;

import android.content.Context;

import com.amazon.device.ads.AdRegistration;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.android.gms.ads.MobileAds;
import com.inmobi.blend.ads.amazon.A9CacheManager;
import com.inmobi.blend.ads.listener.SDKInitCompleteListener;
import com.inmobi.blend.ads.sdk.GoogleAdsSdk;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.Diagnostics;

public class BlendAdsSdk {
    private String TAG = BlendAdsSdk.class.getSimpleName();
    private final GoogleAdsSdk mGoogleAdsSdk;
    private boolean mIsAdsEnabled;
    private final BlendAdUtils mBlendAdUtils;
    private final A9CacheManager mA9CacheManager;
    private boolean mIsInitialised;


    public BlendAdsSdk(GoogleAdsSdk googleAdsSdk,
                       BlendAdUtils adUtils,
                       A9CacheManager a9CacheManager) {
        mGoogleAdsSdk = googleAdsSdk;
        // Read again in init, so this constructor value only holds until init is first called.
        mIsAdsEnabled = adUtils.isAdsEnable();
        mBlendAdUtils = adUtils;
        mA9CacheManager = a9CacheManager;
        mIsInitialised = false;
    }

    /**
     * Because the disabled check returns before mIsInitialised is set, a call made while ads are
     * off does not block a later init once they are on.
     */
    public void init(Context context, String key, SDKInitCompleteListener completeListener) {
        mIsAdsEnabled = mBlendAdUtils.isAdsEnable();
        if(!mIsAdsEnabled) {
            Diagnostics.d(TAG, "Ads disabled, returning");
            return;
        }

        if(mIsInitialised) {
            Diagnostics.d(TAG, "Ads already initialised, returning");
            return;
        }

        // The completion listener is called by the Google SDK when its async start finishes, not
        // by this method.
        mGoogleAdsSdk.initializeAsync(completeListener);
        mA9CacheManager.initAmazonAds(context, key);
        // Set right after both starts are requested, so later calls return early even if the async
        // start has not finished yet.
        mIsInitialised = true;

        Diagnostics.d(TAG,"Initialising Google Ads SDK");
        Diagnostics.d(TAG,"AdMob: "+ MobileAds.getVersionString());
        Diagnostics.d(TAG,"MoPub: 5.10.0");
        Diagnostics.d(TAG,"Facebook: 6.1.0");
        Diagnostics.d(TAG,"Amazon: "+ AdRegistration.getVersion());
        Diagnostics.d(TAG,"Fyber: "+ InneractiveAdManager.getVersion());

    }


}
