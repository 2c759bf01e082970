// Stand-in for the Fyber (Inneractive) ads SDK (not on Maven Central): no ad network.
package com.fyber.inneractive.sdk.external;

public final class InneractiveAdManager {
    private InneractiveAdManager() {
    }

    public static String getVersion() {
        return "0.0.0";
    }
}
