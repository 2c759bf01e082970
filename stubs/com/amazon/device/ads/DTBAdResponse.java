// Stand-in for the Amazon Publisher Services (APS) ads SDK, which Maven Central does not serve: a bid (none is ever made).
package com.amazon.device.ads;

import java.util.List;
import java.util.Map;

public abstract class DTBAdResponse {
    public abstract Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams();

    public abstract Map<String, String> getDefaultVideoAdsRequestCustomParams();
}
