/*
 * Mutable state for one ad placement: a fixed ad type and mute flag, plus placement id, refresh
 * interval, retry count and paused/loading flags that callers update.
 */
package com.inmobi.blend.ads.model;

import com.inmobi.blend.ads.BlendAdManager;

/**
 * The model class represents ad placement.
 */
public class AdData {
    /**
     * Final, so the type cannot change after construction, while placementId can through its
     * setter.
     */
    private @BlendAdManager.AdType
    final String adType;
    private String placementId;
    /**
     * Both flags start false and change only through setPaused and setAdLoading.
     */
    private boolean isPaused, isLoading;
    private final boolean isMuteEnabled;
    private long refreshInterval;
    private int retryCount;

    public AdData(String placementId, @BlendAdManager.AdType String adType,
                  boolean isMuteEnabled, long refreshInterval, int retryCount) {
        this.placementId = placementId;
        this.adType = adType;
        this.isMuteEnabled = isMuteEnabled;
        this.refreshInterval = refreshInterval;
        this.retryCount = retryCount;
    }

    /**
     * Leaves refreshInterval and retryCount at 0; unlike the five-argument constructor, the ad
     * type comes last here.
     */
    public AdData(String placementId, boolean isMuteEnabled, String adType) {
        this.placementId = placementId;
        this.isMuteEnabled = isMuteEnabled;
        this.adType = adType;
        this.refreshInterval = 0;
        this.retryCount = 0;
    }

    public AdData(String placementId, boolean isMuteEnabled) {
        // Sets the type to "interstitial" with zero refresh interval and retry count.
        this(placementId, "interstitial", isMuteEnabled, 0, 0);
    }


    public @BlendAdManager.AdType
    String getAdType() {
        return adType;
    }

    public String getPlacementId() {
        return placementId;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isMuteEnabled() {
        return isMuteEnabled;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void setAdLoading(boolean adLoading) {
        this.isLoading = adLoading;
    }

    public void setPaused(boolean paused) {
        isPaused = paused;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
