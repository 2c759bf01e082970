package com.dallenia.vvm_ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import app.resources.ThemeAttrIds;

import app.ui.BrandColors;
import app.ui.ThemeManager;

/**
 * Application preference activity base class.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {

  /** Keep theme definition so we can refresh view when it's changed. */
  private int themeUiMode;

  /**
   * This is utility flag we can use in {@link #onResume() } method of sub-classes. It's cleared in
   * {@link #onCreate(Bundle) } and indicates if a theme change made the activity recreate.
   */
  protected boolean recreated;

  /** Applies current theme to given activity */
  private boolean applyThemeIfChanged() {
    // Same rule as BaseAppCompatActivity. A changed preference is recorded and triggers
    // recreate(), and only then is true returned.
    int optionTheme = ThemeManager.getThemePreference(getBaseContext());

    // apply theme if current preference is different than previously used
    if (optionTheme != themeUiMode) {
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

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so views are built with it.
    ThemeManager.applyActivityTheme(this);
    super.onCreate(savedInstanceState);

    // Baseline preference that later checks compare against.
    themeUiMode = ThemeManager.getThemePreference(getBaseContext());
    recreated = false;

    // apply color for status bar
    BrandColors.applyStatusBarColor(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // True means recreate() was requested during this resume.
    recreated = applyThemeIfChanged();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfiguration) {
    super.onConfigurationChanged(newConfiguration);
    recreated = applyThemeIfChanged();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // The transition must directly follow the navigation call to take effect.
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
      // The home button acts as back, custom transition included.
      case android.R.id.home:
        // Handle the back press
        onBackPressed();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
