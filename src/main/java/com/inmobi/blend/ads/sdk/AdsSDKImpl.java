/*
 * Contract for starting ad SDKs: MoPub setup from an ad unit id, asynchronous startup with a
 * listener, and a status query.
 */
package com.inmobi.blend.ads.sdk;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.inmobi.blend.ads.listener.SDKInitCompleteListener;

public interface AdsSDKImpl {
    void initializeMoPub(String adUnitId);

    void initializeAsync(SDKInitCompleteListener sdkInitCompleteListener);

    InitializationStatus isInitialized();
}
