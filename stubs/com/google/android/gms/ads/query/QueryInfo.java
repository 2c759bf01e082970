// Stand-in for the Google Mobile Ads SDK (play-services-ads of this API generation is not on Maven Central): signals gathered for a bidding query.
package com.google.android.gms.ads.query;

public class QueryInfo {
}
