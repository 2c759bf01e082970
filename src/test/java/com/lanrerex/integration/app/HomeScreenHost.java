package com.lanrerex.integration.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's AppWidgetManager.updateAppWidget(provider, views) as Android runs it (Robolectric's leaves it to a
 * service it does not have): every widget of that provider on the home screen takes the views.
 */
@Implements(AppWidgetManager.class)
public class HomeScreenHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
