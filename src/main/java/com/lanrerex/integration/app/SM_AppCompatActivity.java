package com.lanrerex.integration.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.lanrerex.app.vnotes.VnoteManager;

/**
 * AppCompat base of the vnotes screens: recreates a screen whose theme was changed while it was in
 * the background, takes the toolbar's up arrow back, and tells a listener about airplane-mode changes.
 */
public class SM_AppCompatActivity extends AppCompatActivity {

    /**
     * Told when the device enters or leaves airplane mode.
     */
    public interface AirplaneModeListener {
        void onAirplaneModeChanged();
    }

    /**
     * Set in onResume when a theme change made the activity recreate; subclasses then skip the rest
     * of their resume.
     */
    protected boolean recreated;

    private int themeMode;
    private AirplaneModeListener airplaneModeListener;
    private BroadcastReceiver airplaneModeReceiver;
    private Context airplaneModeContext;

    private int readThemeMode() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("preference_theme", -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeMode = readThemeMode();
        recreated = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        int current = readThemeMode();
        if (current != themeMode) {
            themeMode = current;
            recreate();
            recreated = true;
        } else {
            // With "Device theme" chosen, a device theme other than the app's is taken (and the screen recreated).
            VnoteManager manager = VnoteManager.getInstance();
            recreated = manager.applyDeviceTheme(getResources().getConfiguration().uiMode, manager.getThemeMode(), this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes back to the screen that opened this one.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (airplaneModeReceiver != null) {
            airplaneModeContext.unregisterReceiver(airplaneModeReceiver);
            airplaneModeReceiver = null;
            airplaneModeContext = null;
        }
        airplaneModeListener = null;
        super.onDestroy();
    }

    /**
     * Registers once; the receiver is unregistered in onDestroy.
     */
    public void registerAirplaneModeReceiver(Context context) {
        if (airplaneModeReceiver != null) {
            return;
        }
        airplaneModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (airplaneModeListener != null) {
                    airplaneModeListener.onAirplaneModeChanged();
                }
            }
        };
        airplaneModeContext = context;
        IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // The system's broadcast still reaches a receiver that is not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(airplaneModeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(airplaneModeReceiver, filter);
        }
    }

    public void setAirplaneModeListener(AirplaneModeListener listener) {
        airplaneModeListener = listener;
    }
}
