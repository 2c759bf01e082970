// Stand-in for the Amazon Publisher Services (APS) ads SDK, which Maven Central does not serve: bid callback.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse response);
}
