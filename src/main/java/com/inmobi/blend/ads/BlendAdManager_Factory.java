/*
 * Provider that builds a new BlendAdManager on every get() call. It pulls each of the five
 * constructor dependencies from its own Provider at that moment, so scoping is decided by those
 * providers.
 */
package com.inmobi.blend.ads;

import javax.inject.Provider;

import android.content.Context;

import com.inmobi.blend.ads.amazon.A9CacheManager;
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.utils.BlendAdUtils;

public final class BlendAdManager_Factory implements Provider<BlendAdManager> {
  private final Provider<Context> contextProvider;

  private final Provider<InitFirebaseRemoteConfig> initFirebaseRemoteConfigProvider;

  private final Provider<BlendAdManager.CustomTargetingListener> targetingListenerProvider;

  private final Provider<A9CacheManager> a9CacheProvider;

  private final Provider<BlendAdUtils> adUtilsProvider;

  /**
   * Stores the providers only; nothing is resolved until get() is called.
   */
  public BlendAdManager_Factory(Provider<Context> contextProvider,
      Provider<InitFirebaseRemoteConfig> initFirebaseRemoteConfigProvider,
      Provider<BlendAdManager.CustomTargetingListener> targetingListenerProvider,
      Provider<A9CacheManager> a9CacheProvider,
      Provider<BlendAdUtils> adUtilsProvider) {
    this.contextProvider = contextProvider;
    this.initFirebaseRemoteConfigProvider = initFirebaseRemoteConfigProvider;
    this.targetingListenerProvider = targetingListenerProvider;
    this.a9CacheProvider = a9CacheProvider;
    this.adUtilsProvider = adUtilsProvider;
  }

  @Override
  public BlendAdManager get() {
    // Resolves all five providers on every call and hands them to newInstance, so each call builds
    // a new BlendAdManager.
    return newInstance(contextProvider.get(), initFirebaseRemoteConfigProvider.get(), targetingListenerProvider.get(), a9CacheProvider.get(), adUtilsProvider.get());
  }

  /**
   * Static entry point that wraps the providers in a new factory.
   */
  public static BlendAdManager_Factory create(Provider<Context> contextProvider,
      Provider<InitFirebaseRemoteConfig> initFirebaseRemoteConfigProvider,
      Provider<BlendAdManager.CustomTargetingListener> targetingListenerProvider,
      Provider<A9CacheManager> a9CacheProvider,
      Provider<BlendAdUtils> adUtilsProvider) {
        return new BlendAdManager_Factory(contextProvider, initFirebaseRemoteConfigProvider, targetingListenerProvider, a9CacheProvider, adUtilsProvider);
  }

  /**
   * Lets callers build a BlendAdManager directly from resolved dependencies, in the constructor's
   * argument order.
   */
  public static BlendAdManager newInstance(Context context,
      InitFirebaseRemoteConfig firebaseRemoteConfig, BlendAdManager.CustomTargetingListener listener,
      A9CacheManager a9CacheManager, BlendAdUtils adUtils) {
    return new BlendAdManager(context, firebaseRemoteConfig, listener, a9CacheManager, adUtils);
  }
}
