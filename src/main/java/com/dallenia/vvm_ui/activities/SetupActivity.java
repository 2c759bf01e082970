/*
 * Starts the setup flow with an intro screen whose button opens the password setup screen. If
 * setup is already complete, the intro is skipped and the password screen opens straight away.
 */
package com.dallenia.vvm_ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.resources.LayoutIds2;
import app.resources.ThemeAttrIds;
import app.resources.ViewIds;

import com.dallenia.common.utils.PreferenceStore;

public class SetupActivity extends BaseAppCompatActivity {

  /**
   * Reuses the incoming intent so its extras carry over, and marks it as a setup launch.
   * FORWARD_RESULT passes any result on to whoever started this activity, because this activity
   * finishes right away.
   */
  private void launchSetupPasswordActivity() {
    Intent intent = getIntent();
    intent.putExtra("LAUNCHED_AS_SETUP_KEY", true);
    intent.setClass(this, SetupTUIPasswordActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    startActivity(intent);
    overridePendingTransition(ThemeAttrIds.enterAnimation, ThemeAttrIds.exitAnimation);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if(PreferenceStore.getSetupComplete()) {
      launchSetupPasswordActivity();
      // Hiding the window before finishing keeps the intro from flashing on screen.
      setVisible(false);
      finish();
      return;
    }

    setContentView(LayoutIds2.activitySetup);

    Button btn = findViewById(ViewIds.continueButton);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        launchSetupPasswordActivity();
        finish();
      }
    });
  }
}
