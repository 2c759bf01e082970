/*
 * Dependency-injection provider that builds a new GoogleAdsSdk on each get(), taking a fresh
 * Context from the injected provider each time. newInstance builds one directly from a Context
 * without a provider.
 */
package com.inmobi.blend.ads.sdk;

import javax.inject.Provider;

import android.content.Context;

public final class GoogleAdsSdk_Factory implements Provider<GoogleAdsSdk> {
  private final Provider<Context> contextProvider;

  public GoogleAdsSdk_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public GoogleAdsSdk get() {
    return newInstance(contextProvider.get());
  }

  public static GoogleAdsSdk_Factory create(Provider<Context> contextProvider) {
    return new GoogleAdsSdk_Factory(contextProvider);
  }

  public static GoogleAdsSdk newInstance(Context context) {
    return new GoogleAdsSdk(context);
  }
}
