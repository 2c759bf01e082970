/*
 * Shows a sounds settings screen whose only row opens the notification settings through
 * NavigationUtils.
 */
package com.dallenia.vvm_ui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.resources.LayoutIds2;
import app.resources.ViewIds;
import app.ui.NavigationUtils;

public class SettingsSoundsActivity extends BaseAppCompatActivity implements View.OnClickListener {

  View soundsButton;

  @Override
  public void onClick(View view) {
    // Other views are ignored; only the notification settings row has this activity as its
    // listener.
    if (view.getId() == ViewIds.notificationSettingsItem) {
      NavigationUtils.launchNotificationSettings(this);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(LayoutIds2.activitySettingsSounds);
    setupToolbar();

    Toolbar toolbar = findViewById(ViewIds.toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });

    soundsButton = findViewById(ViewIds.notificationSettingsItem);
    soundsButton.setOnClickListener(this);
  }
}
