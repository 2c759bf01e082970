// Stand-in for the Facebook mediation adapter for Google Mobile Ads (not on Maven Central): only a key for network extras.
package com.google.ads.mediation.facebook;

public final class FacebookAdapter {
}
