/*
 * Sends ad events to Flurry, adding the distribution store, platform and device model, plus any
 * referrer entries, to the event parameters.
 */
package com.inmobi.blend.ads.utils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class EventLog {
    private static final String TAG = "EventLog";
    private static final String dist = "dist";
    private static final String platform = "platform";
    private static final String device = "device";
    private static final String gaid = "gaid";
    private static final String gaid_hash = "gaid_hash";
    private static final String ANDROID = "android";
    private static final String tablet = "tablet";
    public static final String EVENT_AD_REQUESTED = "AD_REQUESTED";
    public static final String EVENT_AD_LOADED = "AD_LOADED";
    public static final String EVENT_AD_IMPRESION = "AD_IMPRESSION";
    public static final String EVENT_AD_CLICKED = "AD_CLICKED";
    public static final String EVENT_AD_FAILED = "AD_FAILED";
    public static final String EVENT_AD_REMOTE_CONFIG_ERROR = "AD_NO_RC_ERROR";
    public static final String EVENT_A9_BID_REQUESTED = "A9_BID_REQUESTED";
    public static final String EVENT_A9_BID_RECEIVED = "A9_BID_RECEIVED";
    /**
     * While this is empty, trackEvent logs nothing; it must be set to a non-empty id first.
     */
    public static String flurryId = "";

    private static HashMap<String, String> referrerMap;

    public static void trackEvent(String event, HashMap<String, String> params) {
        if (flurryId.length() > 0) {
            // A null map is replaced by a new one; a map passed in is changed in place and keeps
            // the added keys.
            if (params == null) {
                params = new HashMap<>();
            }
            // AMAZON_DIST picks "amazon", otherwise "google".
            params.put(dist,(ConfigConstants.AMAZON_DIST ? "amazon" : "google"));
            params.put(platform, ANDROID);
            params.put(device,android.os.Build.MODEL);
            if (referrerMap != null) {
                // Added after the fixed keys, so a referrer entry named "dist", "platform" or
                // "device" overrides that value.
                params.putAll(referrerMap);
            }
            FlurryAgent.logEvent(event,params);

        }
    }
}
