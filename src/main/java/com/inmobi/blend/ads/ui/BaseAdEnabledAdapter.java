package com.inmobi.blend.ads.ui;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.inmobi.blend.ads.ui.viewholder.AdsViewHolder;
import com.inmobi.blend.ads.utils.Diagnostics;
import com.inmobi.blend.ads.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class RecyclerView.Adapter with managed ads for being used alongside RecyclerView native
 * ads.
 * <p>
 * It is recommended that the inheriting class takes care of making the onViewAttachedToWindow(),
 * onViewDetachedFromWindow() calls to the super class too as per the implementation here to manage
 * ads effectively.
 * <p>
 * Inheriting classes can use pauseAds(), resumeAds(), destroyAds() methods to control ads if at the
 * Activity or the Fragment level there are corresponding methods being implemented.
 */

public abstract class BaseAdEnabledAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * All ad views owned by this adapter; destroyAds() destroys them and empties this list.
     */
    public List<BlendNativeBannerAdView> adViews = new ArrayList<>();
    /**
     * Only ad views currently attached to the window, kept in step by the attach and detach
     * callbacks. resumeAds() acts on this list alone.
     */
    public List<BlendNativeBannerAdView> visibleAdViews = new ArrayList<>();

    public boolean shouldResumeAds = true;

    public abstract boolean isLightTheme();

    /**
     * Should be used in the RecyclerView.Adapter while unbinding the ViewHolders as a marker to
     * that the ad has been destroyed.
     */
    public void destroyAds() {
        if (Utils.isListEmpty(adViews))
            return;

        // Destroy every ad before clearing both lists, or the cleared ads would never be released.
        for (BlendNativeBannerAdView adView : adViews)
            adView.destroy();
        visibleAdViews.clear();
        adViews.clear();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof AdsViewHolder) {
            AdsViewHolder adViewHolder = (AdsViewHolder) holder;
            Diagnostics.d(getClass().getSimpleName(), "onViewAttachedToWindow() - AdViewHolder=" + holder);
            BlendNativeBannerAdView adView = adViewHolder.getAdView();
            if (adView != null) {
                // Track the attached ad so a later resumeAds() resumes it with the theme current
                // at that time.
                visibleAdViews.add(adView);
                if (shouldResumeAds)
                    adView.resume(isLightTheme());
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof AdsViewHolder) {
            AdsViewHolder adViewHolder = (AdsViewHolder) holder;
            Diagnostics.d(getClass().getSimpleName(), "onViewDetachedFromWindow() - AdViewHolder=" + holder);
            BlendNativeBannerAdView adView = adViewHolder.getAdView();
            if (adView != null) {
                // Drop the view from the visible set before pausing, so resumeAds() skips ads that
                // are off screen.
                visibleAdViews.remove(adView);
                adView.pause();
            }
        }
    }

    /**
     * Should be used in adapter on specific events to pause ads
     */
    public void pauseAds() {
        shouldResumeAds = false;
        if (Utils.isListEmpty(adViews))
            return;

        // Pausing covers every owned ad, visible or not.
        for (BlendNativeBannerAdView adView : adViews) {
            adView.pause();
        }
    }

    /**
     * Should be used in adapter on specific events to resume ads with relevant theme.
     */
    public void resumeAds() {
        shouldResumeAds = true;
        // If adViews is empty this returns early, even when visibleAdViews still holds entries.
        if (Utils.isListEmpty(adViews))
            return;

        // Only attached ads are resumed; detached ones stay paused until they are attached again.
        for (BlendNativeBannerAdView adView : visibleAdViews) {
            adView.resume(isLightTheme());
        }
    }
}
