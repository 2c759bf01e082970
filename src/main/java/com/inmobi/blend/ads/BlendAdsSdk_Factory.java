/*
 * Provider that builds a new BlendAdsSdk on every get() call. It resolves the Google SDK wrapper,
 * the utilities and the A9 cache manager from their providers and passes them straight to the
 * constructor.
 */
package com.inmobi.blend.ads;

import javax.inject.Provider;

import com.inmobi.blend.ads.amazon.A9CacheManager;
import com.inmobi.blend.ads.sdk.GoogleAdsSdk;
import com.inmobi.blend.ads.utils.BlendAdUtils;

public final class BlendAdsSdk_Factory implements Provider<BlendAdsSdk> {
  private final Provider<GoogleAdsSdk> googleAdsSdkProvider;

  private final Provider<BlendAdUtils> blendAdUtilsProvider;

  private final Provider<A9CacheManager> a9CacheManagerProvider;

  /**
   * Stores the providers only; nothing is resolved until get() runs.
   */
  public BlendAdsSdk_Factory(Provider<GoogleAdsSdk> googleAdsSdkProvider,
      Provider<BlendAdUtils> blendAdUtilsProvider, Provider<A9CacheManager> a9CacheManagerProvider) {
    this.googleAdsSdkProvider = googleAdsSdkProvider;
    this.blendAdUtilsProvider = blendAdUtilsProvider;
    this.a9CacheManagerProvider = a9CacheManagerProvider;
  }

  @Override
  public BlendAdsSdk get() {
    // Each call resolves all three providers again and builds a separate instance, so each
    // instance keeps its own initialised flag.
    return newInstance(googleAdsSdkProvider.get(), blendAdUtilsProvider.get(), a9CacheManagerProvider.get());
  }

  /**
   * Static entry point that wraps the providers in a new factory.
   */
  public static BlendAdsSdk_Factory create(Provider<GoogleAdsSdk> googleAdsSdkProvider,
      Provider<BlendAdUtils> blendAdUtilsProvider, Provider<A9CacheManager> a9CacheManagerProvider) {
        return new BlendAdsSdk_Factory(googleAdsSdkProvider, blendAdUtilsProvider, a9CacheManagerProvider);
  }

  /**
   * Direct construction from resolved dependencies, in the constructor's argument order.
   */
  public static BlendAdsSdk newInstance(GoogleAdsSdk googleAdsSdk, BlendAdUtils adUtils,
      A9CacheManager a9CacheManager) {
    return new BlendAdsSdk(googleAdsSdk, adUtils, a9CacheManager);
  }
}
