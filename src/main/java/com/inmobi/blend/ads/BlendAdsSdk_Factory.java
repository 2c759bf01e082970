package com.inmobi.blend.ads;

import ai.a_2;

import com.inmobi.blend.ads.amazon.A9CacheManager;
import com.inmobi.blend.ads.sdk.GoogleAdsSdk;
import com.inmobi.blend.ads.utils.BlendAdUtils;

/**
 * Builds BlendAdsSdk from three supplied sources.
 */
public final class BlendAdsSdk_Factory implements a_2 {
  private final a_2<GoogleAdsSdk> googleAdsSdkProvider;

  private final a_2<BlendAdUtils> blendAdUtilsProvider;

  private final a_2<A9CacheManager> a9CacheManagerProvider;

  public BlendAdsSdk_Factory(a_2<GoogleAdsSdk> googleAdsSdkProvider,
      a_2<BlendAdUtils> blendAdUtilsProvider, a_2<A9CacheManager> a9CacheManagerProvider) {
    this.googleAdsSdkProvider = googleAdsSdkProvider;
    this.blendAdUtilsProvider = blendAdUtilsProvider;
    this.a9CacheManagerProvider = a9CacheManagerProvider;
  }

  @Override
  public BlendAdsSdk get() {
    // Each get() constructs a new BlendAdsSdk, so its once-only init guard applies per instance.
    return newInstance(googleAdsSdkProvider.get(), blendAdUtilsProvider.get(), a9CacheManagerProvider.get());
  }

  public static BlendAdsSdk_Factory create(a_2<GoogleAdsSdk> googleAdsSdkProvider,
      a_2<BlendAdUtils> blendAdUtilsProvider, a_2<A9CacheManager> a9CacheManagerProvider) {
        return new BlendAdsSdk_Factory(googleAdsSdkProvider, blendAdUtilsProvider, a9CacheManagerProvider);
  }

  /**
   * Arguments follow the BlendAdsSdk constructor order.
   */
  public static BlendAdsSdk newInstance(GoogleAdsSdk googleAdsSdk, BlendAdUtils adUtils,
      A9CacheManager a9CacheManager) {
    return new BlendAdsSdk(googleAdsSdk, adUtils, a9CacheManager);
  }
}
