/*
 * One in-feed placement entry from the ads config: its ad type, which the view cache matches
 * against "small", "medium" and "fullScreen", plus placement id, mute flag and refresh interval.
 */
package com.inmobi.blend.ads.model;

public class InFeedAdsModel {
    /**
     * Kept as a raw string: the cache leaves other values out of its placement lists, and
     * getAdView sends them to the banner factory.
     */
    private String ads_type;
    private String placement_id;

    private boolean is_mute_enabled;
    private long refresh_interval;

    /**
     * Sets all four fields; the class has no no-arg constructor.
     */
    public InFeedAdsModel(String ads_type, String placement_id, boolean is_mute_enabled, long refresh_interval) {
        this.ads_type = ads_type;
        this.placement_id = placement_id;
        this.is_mute_enabled = is_mute_enabled;
        this.refresh_interval = refresh_interval;
    }

    public String getAds_type() {
        return ads_type;
    }

    public String getPlacement_id() {
        return placement_id;
    }

    public long getRefresh_interval() {
        return refresh_interval;
    }

    public boolean isIs_mute_enabled() {
        return is_mute_enabled;
    }

    public void setAds_type(String ads_type) {
        this.ads_type = ads_type;
    }

    public void setIs_mute_enabled(boolean is_mute_enabled) {
        this.is_mute_enabled = is_mute_enabled;
    }

    public void setPlacement_id(String placement_id) {
        this.placement_id = placement_id;
    }

    public void setRefresh_interval(long refresh_interval) {
        this.refresh_interval = refresh_interval;
    }

    @Override
    public String toString() {
        // Includes ads_type, placement_id and is_mute_enabled, but not refresh_interval.
        return "InFeedAdsModel{" +
                ", ads_type='" + ads_type + '\'' +
                ", placement_id='" + placement_id + '\'' +
                ", is_mute_enabled=" + is_mute_enabled + '\'' +
                '}';
    }

}
