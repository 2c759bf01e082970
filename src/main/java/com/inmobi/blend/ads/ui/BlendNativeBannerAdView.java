/*
 * A FrameLayout that hosts a native banner ad view fetched lazily from the injected ads view
 * cache, keyed by a placement name and a fallback size. The constructors fix those two values,
 * either from arguments or from XML attributes. They then ask a BlendAdsComponent found on the
 * given or application context to inject the cache. The first resume() fetches and attaches the
 * inner view. Until then, pause() and destroy() do nothing.
 */
package com.inmobi.blend.ads.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.inmobi.blend.ads.R;
import com.inmobi.blend.ads.cache.BlendAdsViewCacheImpl;
import com.inmobi.blend.ads.di.BlendAdsComponent;

/**
 * Custom view that shows a native banner ad taken from the ads view cache for its placement.
 */
public class BlendNativeBannerAdView extends FrameLayout {

    private final String adPlacementName;
    private final String fallBackAdSize;

    /**
     * Package-visible so the component can inject it; if neither context is a BlendAdsComponent it
     * stays null and loadFromCache throws.
     */
    BlendAdsViewCacheImpl adsViewCache;

    private BlendNativeBannerAdViewInternal nativeBannerAdViewInternal;

    public BlendNativeBannerAdView(@NonNull Context context, String adPlacementName) {
        this(context, adPlacementName, "small");
    }

    private void loadFromCache() {
        // Fetches only once; later resumes reuse the same inner view, even after destroy().
        if (nativeBannerAdViewInternal != null)
            return;
        nativeBannerAdViewInternal = adsViewCache.getAdView(adPlacementName, fallBackAdSize);
        if (getChildCount() > 0)
            removeAllViews();
        // The cached view may still belong to another parent, and Android refuses to add a view
        // that already has one, so it is detached first.
        if (nativeBannerAdViewInternal.getParent() != null) {
            ((ViewGroup) nativeBannerAdViewInternal.getParent()).removeView(nativeBannerAdViewInternal);
        }
        addView(nativeBannerAdViewInternal);
    }

    /**
     * Should be used in adapter on specific events to destroy ads
     */
    public void destroy() {
        if (nativeBannerAdViewInternal != null)
            nativeBannerAdViewInternal.destroy();
    }

    /**
     * Should be used in adapter on specific events to pause ads
     */
    public void pause() {
        if (nativeBannerAdViewInternal != null)
            nativeBannerAdViewInternal.pause();
    }

    /**
     * Should be used in adapter on specific events to resume ads with relevant theme.
     */
    public void resume(boolean isLightTheme) {
        loadFromCache();
        nativeBannerAdViewInternal.resume(isLightTheme);
    }

    public BlendNativeBannerAdView(@NonNull Context context, String adPlacementName, String fallbackAdSize) {
        super(context);
        this.adPlacementName = adPlacementName;
        this.fallBackAdSize = fallbackAdSize;
        Context appContext = context.getApplicationContext();
        // Prefers the given context over the application context, the reverse of the XML
        // constructor.
        if (context instanceof BlendAdsComponent) {
            ((BlendAdsComponent) context).inject(this);
        } else if (appContext instanceof BlendAdsComponent) {
            ((BlendAdsComponent) appContext).inject(this);
        }
    }

    public BlendNativeBannerAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlendNativeBannerAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BlendNativeBannerAdView, defStyleAttr, 0);
        adPlacementName = a.getString(R.styleable.BlendNativeBannerAdView_adPlacementName);
        // A missing attribute falls back to "small", the same default the two-argument constructor
        // uses.
        fallBackAdSize = a.getString(R.styleable.BlendNativeBannerAdView_fallbackAdSize) == null ?
                "small" : a.getString(R.styleable.BlendNativeBannerAdView_fallbackAdSize);
        a.recycle();

        Context appContext = context.getApplicationContext();
        // Checks the application context first, unlike the placement-name constructor.
        if (appContext instanceof BlendAdsComponent) {
            ((BlendAdsComponent) appContext).inject(this);
        } else if (context instanceof BlendAdsComponent) {
            ((BlendAdsComponent) context).inject(this);
        }
    }


}
