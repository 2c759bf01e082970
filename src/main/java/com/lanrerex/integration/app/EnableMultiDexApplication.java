package com.lanrerex.integration.app;

import android.app.Application;
import android.content.Context;

/**
 * Application base of the app; keeps the application context for code that runs before
 * components are created.
 */
public class EnableMultiDexApplication extends Application {

    /**
     * This application, set as soon as its base context is attached.
     */
    public static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appContext = this;
    }
}
