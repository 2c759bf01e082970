/*
 * Event names for ad impressions, one for each ad format: banner, interstitial and MREC.
 */
package com.inmobi.blend.ads.utils;

public class BranchConstants {
    // Branch Event
    public static final String BRANCH_BANNER_IMPRESSION = "AdImpression";
    public static final String BRANCH_INTERSTITIAL_IMPRESSION = "AdImpression_Int";
    public static final String BRANCH_MREC_IMPRESSION = "AdImpression_MREC";
}
