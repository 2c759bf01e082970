package com.lanrerex.integration.app;

import android.app.Application;

public class EnableMultiDexApplication extends Application {
}
