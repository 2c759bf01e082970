package com.lanrerex.app.activities;

import android.content.Context;

import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasAndroidInjector;

import com.lanrerex.integration.app.CM_App;
import com.lanrerex.integration.app.EnableMultiDexApplication;
import com.inmobi.blend.ads.di.BlendAdsComponent;
import com.inmobi.blend.ads.ui.BlendNativeBannerAdView;
import com.inmobi.blend.ads.ui.BlendNativeBannerAdViewInternal;

import androidx.work.Configuration;

import java.util.concurrent.Executors;

import javax.inject.Inject;

import di.ComponentFactory;
import di.AppComponent;
import di.AppModule;
import app.logging.DebugLog;

public class FlavorApplication extends EnableMultiDexApplication implements HasAndroidInjector, BlendAdsComponent,Configuration.Provider {

    @Inject
    DispatchingAndroidInjector<Object> injector;

    private AppComponent component;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        androidx.multidex.MultiDex.install(base);
    }



    private void initializeInjector() {
        this.component = ComponentFactory.builder().appModule(new AppModule(this)).build();
        try {
            DebugLog.logInfo(57, " AndroidInjection FlavorApplication");
            component.inject(this);
        } catch (Exception exception) {
            DebugLog.logError(57, " AndroidInjection Exception: " + exception);
            exception.printStackTrace();
            // On failure the component is cleared, so the inject(ad) overloads do nothing. The
            // injector stays null, so ensureInjected throws.
            this.component = null;
        }
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        // The logger is prepared before its level is read for the WorkManager configuration.
        DebugLog.loadLogLevelSetting();
        return new Configuration.Builder()
                .setMinimumLoggingLevel(DebugLog.getMappedLogLevel())
                .setExecutor(Executors.newSingleThreadExecutor())
                .build();
    }

    /**
     * Builds the component once, on first use. The second null check inside the lock stops two
     * threads from both building it. If injection leaves the injector null, this throws rather
     * than returning.
     */
    public void ensureInjected() {
        if (injector == null) {
            synchronized (this) {
                if (injector == null) {
                    initializeInjector();

                    if (injector == null) {
                        throw new IllegalStateException("The AndroidInjector returned from applicationInjector() "
                                + "did not inject the DaggerApplication");
                    }
                }
            }
        }
    }

    @Override
    public void inject(BlendNativeBannerAdView ad) {
        ensureInjected();
        // Read once into a local, so the null check and the call use the same reference.
        AppComponent component = this.component;
        if (null != component) {
            component.inject(ad);
        }
    }


    @Override
    public dagger.android.AndroidInjector<Object> androidInjector() {
        ensureInjected();
        return injector;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // When initialization is skipped here, injection is deferred until the first m() or inject
        // call.
        if (CM_App.shouldSkipInitialization(this)) return;
        ensureInjected();
    }

    @Override
    public void inject(final BlendNativeBannerAdViewInternal ad) {
        ensureInjected();
        AppComponent component = this.component;
        if (null != component) {
            component.inject(ad);
        }
    }
}
