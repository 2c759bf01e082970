/*
 * Dagger members injector for BlendNativeBannerAdViewInternal. It holds one Provider for each
 * injected field, and when injectMembers runs it takes a value from each provider and writes it
 * into the view's package-private field. The static inject methods let a caller set a single field
 * directly without going through the providers.
 */
package com.inmobi.blend.ads.ui;

import dagger.MembersInjector;
import javax.inject.Provider;

import com.inmobi.blend.ads.BlendAdManager;
import com.inmobi.blend.ads.cache.BlendAdsViewCacheImpl;
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.utils.BlendAdUtils;

/**
 * Instances are immutable; the five providers are fixed at construction and read again on every
 * injectMembers call.
 */
public final class BlendNativeBannerAdViewInternal_MembersInjector implements MembersInjector<BlendNativeBannerAdViewInternal> {
  private final Provider<BlendAdsViewCacheImpl> adsViewCacheProvider;

  private final Provider<BlendAdUtils> blendAdUtilsProvider;

  private final Provider<BlendAdManager> blendAdManagerProvider;

  private final Provider<InitFirebaseRemoteConfig> configInitializerProvider;

  private final Provider<BlendAdManager.CustomTargetingListener> customTargetingListenerProvider;

  public BlendNativeBannerAdViewInternal_MembersInjector(
      Provider<BlendAdsViewCacheImpl> adsViewCacheProvider,
      Provider<BlendAdUtils> blendAdUtilsProvider, Provider<BlendAdManager> blendAdManagerProvider,
      Provider<InitFirebaseRemoteConfig> configInitializerProvider,
      Provider<BlendAdManager.CustomTargetingListener> customTargetingListenerProvider) {
    this.adsViewCacheProvider = adsViewCacheProvider;
    this.blendAdUtilsProvider = blendAdUtilsProvider;
    this.blendAdManagerProvider = blendAdManagerProvider;
    this.configInitializerProvider = configInitializerProvider;
    this.customTargetingListenerProvider = customTargetingListenerProvider;
  }

  /**
   * Static factory equivalent to the constructor, taking the providers in the same order.
   */
  public static MembersInjector<BlendNativeBannerAdViewInternal> create(
      Provider<BlendAdsViewCacheImpl> adsViewCacheProvider,
      Provider<BlendAdUtils> blendAdUtilsProvider, Provider<BlendAdManager> blendAdManagerProvider,
      Provider<InitFirebaseRemoteConfig> configInitializerProvider,
      Provider<BlendAdManager.CustomTargetingListener> customTargetingListenerProvider) {
    return new BlendNativeBannerAdViewInternal_MembersInjector(adsViewCacheProvider, blendAdUtilsProvider, blendAdManagerProvider, configInitializerProvider, customTargetingListenerProvider);
  }

  @Override
  public void injectMembers(BlendNativeBannerAdViewInternal instance) {
    // Each provider's get() is called once per injection, in the order adsViewCache, blendAdUtils,
    // blendAdManager, configInitializer, customTargetingListener. Whether a call returns a new or
    // a shared instance depends on the provider's binding.
    injectAdsViewCache(instance, adsViewCacheProvider.get());
    injectBlendAdUtils(instance, blendAdUtilsProvider.get());
    injectBlendAdManager(instance, blendAdManagerProvider.get());
    injectConfigInitializer(instance, configInitializerProvider.get());
    injectCustomTargetingListener(instance, customTargetingListenerProvider.get());
  }

  /**
   * The static setters assign the package-private fields directly, which works only because this
   * class is in the same package as the view.
   */
  public static void injectAdsViewCache(BlendNativeBannerAdViewInternal instance,
      BlendAdsViewCacheImpl adsViewCache) {
    instance.adsViewCache = adsViewCache;
  }

  public static void injectBlendAdUtils(BlendNativeBannerAdViewInternal instance,
      BlendAdUtils blendAdUtils) {
    instance.blendAdUtils = blendAdUtils;
  }

  public static void injectBlendAdManager(BlendNativeBannerAdViewInternal instance,
      BlendAdManager blendAdManager) {
    instance.blendAdManager = blendAdManager;
  }

  public static void injectConfigInitializer(BlendNativeBannerAdViewInternal instance,
      InitFirebaseRemoteConfig configInitializer) {
    instance.configInitializer = configInitializer;
  }

  public static void injectCustomTargetingListener(BlendNativeBannerAdViewInternal instance,
      BlendAdManager.CustomTargetingListener customTargetingListener) {
    instance.customTargetingListener = customTargetingListener;
  }
}
