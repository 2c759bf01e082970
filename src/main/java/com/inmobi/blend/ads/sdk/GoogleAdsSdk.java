/*
 * Implements the SDK contract over the Google Mobile Ads and MoPub libraries, using the Context
 * given at construction for every call. MoPub setup and Mobile Ads startup run independently of
 * each other. isInitialized reads only the Mobile Ads status, so it says nothing about MoPub.
 */
package com.inmobi.blend.ads.sdk;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.inmobi.blend.ads.listener.SDKInitCompleteListener;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;

/**
 * Initializes the Google Ads SDK
 */
public class GoogleAdsSdk implements AdsSDKImpl {
    private final Context context;
    private static GoogleAdsSdk mGoogleAdsSdk;

    GoogleAdsSdk(Context context) {
        this.context = context;
    }

    @Override
    public void initializeMoPub(String adUnitId) {
        SdkConfiguration.Builder configBuilder = new SdkConfiguration.Builder(adUnitId);
        // No completion listener is passed, so callers get no signal when MoPub finishes.
        MoPub.initializeSdk(context, configBuilder.build(), null);
    }

    @Override
    public void initializeAsync(SDKInitCompleteListener sdkInitCompleteListener) {
        MobileAds.initialize(context,
                initializationStatus -> {
                    // A null listener is allowed; the status is then dropped instead of raising a
                    // NullPointerException.
                    if (sdkInitCompleteListener == null) return;
                    sdkInitCompleteListener.onInitializationComplete(initializationStatus);
                });
    }

    @Override
    public InitializationStatus isInitialized() {
        return MobileAds.getInitializationStatus();
    }
}
