// Stand-in for the AdMob mediation adapter (not on Maven Central): only a key for network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
