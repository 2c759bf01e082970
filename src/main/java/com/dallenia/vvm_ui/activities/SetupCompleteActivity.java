/*
 * Ends the setup flow: the continue button records setup as complete and opens the inbox. If setup
 * is already complete and this was launched as setup, it goes straight to the inbox without
 * showing anything.
 */
package com.dallenia.vvm_ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.log2.VvmLog;
import app.resources.LayoutIds2;
import app.resources.ThemeAttrIds;
import app.resources.ViewIds;
import app.ui.NavigationUtils;

import com.dallenia.common.utils.PreferenceStore;

public class SetupCompleteActivity extends BaseAppCompatActivity {

  /**
   * CLEAR_TOP brings an existing inbox to the front and removes the activities above it.
   * FORWARD_RESULT passes the caller's result request on, since this activity finishes.
   */
  private void openInbox() {
    Intent intent = getIntent();
    intent.setClass(this, InboxRecyclerViewActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    startActivity(intent);
    overridePendingTransition(ThemeAttrIds.enterAnimation, ThemeAttrIds.exitAnimation);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both conditions must hold; otherwise the completion screen is shown even after an earlier
    // completed setup.
    if(PreferenceStore.getSetupComplete() && NavigationUtils.isLaunchedAsSetup(this)) {
      openInbox();
      setVisible(false);
      finish();
      return;
    }

    VvmLog.debug("Requesting CLOSE NUT from SetupCompleteActivity");

    setContentView(LayoutIds2.activitySetupComplete);

    Button btn = findViewById(ViewIds.continueButton);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Set before navigating, so a later launch of SetupActivity goes straight to the password
        // screen.
        PreferenceStore.setSetupComplete(true);
        openInbox();
        finish();
      }
    });
  }
}
