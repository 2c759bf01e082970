package com.lanrerex.app.vnotes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.albebex.vvm.R;

import app.telephony.DeviceInfo;
import app.logging.DebugLog;

/**
 * For supporting Visual Voicemail widget in Android home screen
 */
public class CM_VnoteHomeScreenWidget extends AppWidgetProvider {

    /**
     * Picks a layout by device type and screen density. The HTC check comes first, so an HTC
     * device never reaches the type list below. Every branch ends with a click handler and the
     * current message count set.
     */
    private static RemoteViews buildViews(Context context) {
        int deviceType = DeviceInfo.getInstance().getDeviceType();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int layoutId;

        if (VnoteManager.isCarrierActive()) {
            layoutId = R.layout.vnotes_homescreen_widget_htc;
            // An HTC device at 160 dpi or lower keeps the base htc layout whatever its type.
            if (metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM) // 160
            {
                if (deviceType == 15) {
                    layoutId = R.layout.vnotes_homescreen_widget_htc_jet;
                } else if (deviceType == 10) {
                    // Types 10, 14, 16 and 17 share the transparent ICS layout.
                    layoutId = R.layout.
                            vnotes_homescreen_widget_htc_hdpi_transparent_ics;
                } else if (deviceType == 14) {
                    layoutId = R.layout.
                            vnotes_homescreen_widget_htc_hdpi_transparent_ics;
                } else if (deviceType == 16) {
                    layoutId = R.layout.
                            vnotes_homescreen_widget_htc_hdpi_transparent_ics;
                } else if (deviceType == 17) {
                    layoutId = R.layout.
                            vnotes_homescreen_widget_htc_hdpi_transparent_ics;
                } else {
                    layoutId = R.layout.vnotes_homescreen_widget_htc_hdpi;
                }
            }
        } else
            if (deviceType == 3) {
                layoutId = R.layout.vnotes_homescreen_widget_samsung;
            } else if (deviceType == 5) {
                layoutId = R.layout.vnotes_homescreen_widget_samsung_vinsq;
            } else if (deviceType == 9) {
                layoutId = R.layout.vnotes_homescreen_widget_samsung_vital;
            } else if (deviceType == 18) {
                layoutId = R.layout.vnotes_homescreen_widget_samsung_m;
            } else if (deviceType == 19) {
                layoutId = R.layout.vnotes_homescreen_widget_samsung_gogh;
            } else if (deviceType == 6) {
                layoutId = R.layout.vnotes_homescreen_widget_samsung_blue;
            } else if (deviceType == 13) {
                layoutId = R.layout.vnotes_homescreen_widget_samsung_gaudi;
            } else if (deviceType == 26
                    || deviceType == 32) {
                layoutId = R.layout.vnotes_homescreen_widget_samsung_gs2bst;
            } else if (deviceType == 8) {
                layoutId = R.layout.vnotes_homescreen_widget_lg;
            } else if (deviceType == 24) {
                layoutId = R.layout.vnotes_homescreen_widget_lg_g;
            } else if (deviceType == 23) {
                layoutId = R.layout.vnotes_homescreen_widget_lg_ls860;
            } else if (deviceType == 12) {
                layoutId = R.layout.vnotes_homescreen_widget_motorola_sunfire;
            } else if (deviceType == 21) {
                layoutId = R.layout.vnotes_homescreen_widget_zte_wrap_boost;
            } else if (deviceType == 28) {
                layoutId = R.layout.vnotes_homescreen_widget_zte_inspiration;
            } else if (deviceType == 31) {
                layoutId = R.layout.vnotes_homescreen_widget_zte_aurora;
            } else if (deviceType == 22) {
                layoutId = R.layout.vnotes_homescreen_widget_motorola_asanti;
            } else if (deviceType == 25) {
                layoutId = R.layout.vnotes_homescreen_widget_samsung_prevail2;
            } else if (deviceType == 27) {
                layoutId = R.layout.vnotes_homescreen_widget_lg_maxima;
            } else if (deviceType == 29) {
                layoutId = R.layout.vnotes_homescreen_widget_kyocera_bloom;
            } else if (deviceType == 20) {
                layoutId = R.layout.vnotes_homescreen_widget_kyocera_hydro;
            } else if (deviceType == 35) {
                layoutId = R.layout.vnotes_homescreen_widget_kyocera_milano;
            } else if (deviceType == 30) {
                layoutId = R.layout.vnotes_homescreen_widget_lg_viper;

            } else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) // 160
            {
                layoutId = R.layout.vnotes_homescreen_widget_mdpi_ics;
            } else if (metrics.densityDpi == 240) {
                layoutId = R.layout.vnotes_homescreen_widget_hdpi_ics;
            } else {
                layoutId = R.layout.vnotes_homescreen_widget;
            }

        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        // Each RemoteViews replaces the widget's whole state, so the click and the count are set
        // on every rebuild.
        setClickIntent(context, views);
        setMessageCount(context, views);

        return views;
    }

    private static void setClickIntent(Context context, RemoteViews views) {

        Intent clickIntent = new Intent(context, CM_VnoteInbox.class);
        clickIntent.setData(Uri.parse("voicemail://"));
        // Request code 0 with the same intent resolves to the same PendingIntent on every update.
        PendingIntent pi = PendingIntent.getActivity(
                context, 0, clickIntent, PendingIntent.FLAG_MUTABLE);

        views.setOnClickPendingIntent(R.id.app_widget, pi);
    }

    /**
     * Updates every instance of this provider at once, unlike updateAppWidget, which updates a
     * single id.
     */
    private void updateWidget(Context context) {
        final RemoteViews views = buildViews(context);

        // update the widget
        ComponentName thisWidget = new ComponentName(
                context, CM_VnoteHomeScreenWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(thisWidget, views);
    }

    static void updateAppWidget(
            Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        DebugLog.logDebug(6, "updateAppWidget appWidgetId=" + appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, buildViews(context));
    }

    @Override
    public void onEnabled(Context context) {
        DebugLog.logDebug(6, "onEnabled");
        updateWidget(context);
    }

    @Override

    public void onReceive(final Context context, Intent intent) {
        DebugLog.logDebug(6, "onReceive");
        DebugLog.logDebug(6, "deviceType="
                + DeviceInfo.getInstance().getDeviceType());
        String action = intent.getAction();
        // Super is not called, so only these three actions are handled. The deleted and disabled
        // broadcasts are ignored.
        if ("com.albebex.vvm.intent.action.MESSAGE_COUNT_CHANGED".equals(action)) {
            updateWidget(context);
        } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
            onEnabled(context);
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            int[] buf = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            onUpdate(context, appWidgetManager, buf);
        }
    }

    @Override

    public void onUpdate(
            Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        DebugLog.logDebug(6, "onUpdate");
        // A broadcast without the ids extra yields null, and nothing is updated.
        if (appWidgetIds == null) return;
        for (int appWidgetId: appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    private static void setMessageCount(Context context, RemoteViews views) {
        int count = VnoteHelper.getUnreadInboxCount(context);
        String sCount = String.valueOf(count);

        // A count of zero or less hides the counter. INVISIBLE keeps its space, so the layout does
        // not shift.
        if (count > 0) {
            views.setViewVisibility(R.id.counter_container, View.VISIBLE);
            views.setTextViewText(R.id.counter_text, sCount);
        } else {
            views.setViewVisibility(R.id.counter_container, View.INVISIBLE);
        }
    }
}
