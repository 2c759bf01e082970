// Stand-in for the Amazon Publisher Services (APS) ads SDK, which Maven Central does not serve: MRAID policy.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
