/*
 * Base for AppCompat activities. It keeps each screen in step with the theme preference and adds
 * the theme's transition animation to back presses, the toolbar home button and every activity
 * start. onCreate records the theme preference in use. onResume and onConfigurationChanged compare
 * that value with the current preference, recreate the activity on a mismatch, and report the
 * outcome in recreated. For recycler-view and playback subclasses, onStart points the
 * AudioRouteManager singleton at the activity and registers its Bluetooth receiver, and onStop and
 * onDestroy unregister it.
 */
package com.dallenia.vvm_ui.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.resources.ThemeAttrIds;
import app.resources.ViewIds;
import app.ui.AudioRouteManager;
import app.ui.BrandColors;
import app.ui.ThemeManager;

import app.log2.VvmLog;

/**
 * Application activity base class.
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity {

    /**
     * Keep theme definition so we can refresh view when it's changed.
     */
    private int themeUiMode;

    /**
     * This is utility flag we can use in {@link #onResume() } method of sub-classes. It's
     * cleared in {@link #onCreate(Bundle) } and indicates if a theme change made the activity recreate.
     */
    protected boolean recreated;

    /**
     * Sub classes can override this method to apply theme customisation
     */
    protected void applyTheme() {
        // apply color for status bar
        BrandColors.applyStatusBarColor(this);
    }

    /**
     * Sub classes can override this method to install toolbar (action-bar).
     */
    protected void setupToolbar() {
        // Neither findViewById nor getSupportActionBar is null-checked, so subclasses that call
        // this need a toolbar in their layout.
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        // change toolbar color
        toolbar.setBackgroundColor(BrandColors.getBackgroundColor(getBaseContext()));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Applies current theme to given activity
     */
    private boolean applyThemeIfChanged() {
        // Returns true only when the preference differs from the stored mode. Otherwise, where a
        // device theme is supported, it passes the configuration's uiMode and the preference to
        // syncThemeWithDevice and returns false.
        int optionTheme = ThemeManager.getThemePreference(this.getBaseContext());

        // apply theme if current preference is different than previously used
        if (optionTheme != themeUiMode) {
            // The new value is stored before recreate, so another check on this instance before it
            // is rebuilt finds no change and does not recreate again.
            themeUiMode = optionTheme;
            recreate();
            return true;
        }

        if (ThemeManager.supportsDeviceTheme()) {
            Configuration configuration = this.getBaseContext().getResources().getConfiguration();
            int deviceUiMode = configuration.uiMode;
            ThemeManager.syncThemeWithDevice(deviceUiMode, optionTheme, this);
        }

        return false;
    }


    // Lifecycle overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it takes effect before the window and views
        // are created.
        ThemeManager.applyActivityTheme(this);
        super.onCreate(savedInstanceState);

        // This is the baseline for applyThemeIfChanged, so the first onResume finds no change
        // unless the preference moved in between.
        themeUiMode = ThemeManager.getThemePreference(getBaseContext());
        recreated = false;

        applyTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
        recreated = applyThemeIfChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start and unregistered on every stop. onStop also resets the
        // audio mode.
        registerBluetoothReceiver();
    }

    @Override
    protected void onStop() {
        unregisterBluetoothReceiver();
        stopBluetoothMonitor();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The receiver may already be unregistered by onStop; the catch in
        // unregisterBluetoothReceiver absorbs the exception that unregisterReceiver throws for a
        // receiver that is not registered.
        unregisterBluetoothReceiver();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        recreated = applyThemeIfChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the theme's enter and exit animations; each startActivity and
        // startActivityForResult overload below does the same after starting.
        overridePendingTransition(ThemeAttrIds.enterAnimation, ThemeAttrIds.exitAnimation);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(ThemeAttrIds.enterAnimation, ThemeAttrIds.exitAnimation);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        overridePendingTransition(ThemeAttrIds.enterAnimation, ThemeAttrIds.exitAnimation);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(ThemeAttrIds.enterAnimation, ThemeAttrIds.exitAnimation);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        overridePendingTransition(ThemeAttrIds.enterAnimation, ThemeAttrIds.exitAnimation);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar home/up button is handled as a back press, so it also gets the
            // transition animation.
            case android.R.id.home:
                // Handle the back press
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Permission results are not handled here.
    }

    public void registerBluetoothReceiver() {
        // Only recycler-view and playback activities register. Other activities still call
        // unregisterBluetoothReceiver, where the catch absorbs the failure.
        if ((this instanceof BaseRecyclerViewActivity || this instanceof PlaybackActivity)) {
            // The singleton is pointed at this activity and its current audio device resumed
            // before the receiver starts listening.
            AudioRouteManager.getInstance().setActivity(this);
            AudioRouteManager.getInstance().resumeCurrentAudioDevice();

            IntentFilter bluetoothEventFilter =
                    new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED");
            registerReceiver(AudioRouteManager.getInstance().bluetoothReceiver,
                    bluetoothEventFilter);
            VvmLog.debug("BluetoothConnectionReceiver: register receiver");
        }
    }

    public void unregisterBluetoothReceiver() {
        // Skips unregistering when the singleton has no receiver. Any exception from unregistering
        // is logged and swallowed, so stop and destroy always continue.
        if (AudioRouteManager.getInstance().bluetoothReceiver != null) {
            try {
                unregisterReceiver(AudioRouteManager.getInstance().bluetoothReceiver);
                VvmLog.debug("BluetoothConnectionReceiver: unregister bluetoothConnectionReceiver");
            } catch (Exception e) {
                VvmLog.debug(
                        "BluetoothConnectionReceiver: Exception while unregister bluetoothConnectionReceiver "
                                + e.fillInStackTrace());
            }
        }
    }

    public void stopBluetoothMonitor() {
        if ((this instanceof BaseRecyclerViewActivity || this instanceof PlaybackActivity)) {
            // Resets the audio mode only for the same subclasses that register the receiver.
            AudioRouteManager.getInstance().resetAudioMode();
        }
    }

}
