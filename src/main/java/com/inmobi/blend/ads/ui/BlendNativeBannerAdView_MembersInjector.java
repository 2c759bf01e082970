/*
 * Dagger members injector for BlendNativeBannerAdView that sets its single adsViewCache field,
 * taking a fresh value from the provider each time injectMembers runs. The static
 * injectAdsViewCache assigns the package-private field directly, so it must stay in the same
 * package as the view.
 */
package com.inmobi.blend.ads.ui;

import dagger.MembersInjector;
import javax.inject.Provider;

import com.inmobi.blend.ads.cache.BlendAdsViewCacheImpl;

public final class BlendNativeBannerAdView_MembersInjector implements MembersInjector<BlendNativeBannerAdView> {
  private final Provider<BlendAdsViewCacheImpl> adsViewCacheProvider;

  public BlendNativeBannerAdView_MembersInjector(
      Provider<BlendAdsViewCacheImpl> adsViewCacheProvider) {
    this.adsViewCacheProvider = adsViewCacheProvider;
  }

  public static MembersInjector<BlendNativeBannerAdView> create(
      Provider<BlendAdsViewCacheImpl> adsViewCacheProvider) {
    return new BlendNativeBannerAdView_MembersInjector(adsViewCacheProvider);
  }

  @Override
  public void injectMembers(BlendNativeBannerAdView instance) {
    injectAdsViewCache(instance, adsViewCacheProvider.get());
  }

  public static void injectAdsViewCache(BlendNativeBannerAdView instance,
      BlendAdsViewCacheImpl adsViewCache) {
    instance.adsViewCache = adsViewCache;
  }
}
