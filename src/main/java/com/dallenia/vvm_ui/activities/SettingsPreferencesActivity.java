/*
 * Shows the main preferences screen, with rows for calling voicemail, setting the phone password,
 * managing the subscription, auto-save and theme. The subscription row's summary, visibility and
 * enabled state come from updateManageSubscriptionButton. That method runs in onCreate, when the
 * manage screen returns (request 111) and when a subscription-change broadcast arrives. Auto-save
 * is stored on each toggle and again in onDestroy. If it was turned on while the screen was open,
 * onDestroy also checks the inbox quota.
 */
package com.dallenia.vvm_ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;

import app.notify.VttSubscriptionManager;
import app.log2.VvmLog;
import app.resources.LayoutIds2;
import app.resources.PluralIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import com.dallenia.common.utils.CellularNetworkHelper;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.ViewUtils;
import com.dallenia.common.voicemail.data.QuotaRootInfo;
import com.dallenia.vvm_ui.views.SettingsItemSwitchView;
import com.dallenia.vvm_ui.views.SettingsItemView;

import broadcast.ReceiverRegistrar;

import java.util.concurrent.TimeUnit;

public class SettingsPreferencesActivity extends BaseAppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  SettingsItemView manageSubscriptionButton;
  View backupButton;
  View passwordButton;
  SettingsItemSwitchView autoSaveSwitch;
  View themeButton;

  private SubscriptionChangeReceiver subscriptionReceiver;

  /**
   * Snapshot of auto-save when the screen opened; onDestroy compares against it to detect an
   * off-to-on change.
   */
  private boolean autoSaveAtCreate;

  /**
   * The row is hidden when billing is not allowed. An active free trial without a pending
   * subscription shows the days left. A pending subscription shows its status and is mostly
   * disabled. Any other case offers subscribing. Where the row stays enabled, it is disabled while
   * airplane mode is on.
   */
  private void updateManageSubscriptionButton() {
    if (!VttSubscriptionManager.isBillingEligible()) {
      manageSubscriptionButton.setVisibility(View.GONE);
      return;
    }

    manageSubscriptionButton.setVisibility(View.VISIBLE);

    boolean inVTT = VttSubscriptionManager.isSubscriptionPending();
    VvmLog.debug("updateManageSubscriptionButton: FreeTrialInfo:%s VVMSubscription:%s",
        PreferenceStore.getFreeTrialInfo(), PreferenceStore.getVvmSubscription());

    if (!inVTT && VttSubscriptionManager.isFreeTrialActive()) {
      int numDays = VttSubscriptionManager.getFreeTrialDuration();
      // The plural form is chosen by numDays and then formatted with the same number, e.g. 3 gives
      // the "days" form with 3 filled in.
      String daysText =
          String.format(ViewUtils.getQuantityString(this, PluralIds.days,
              numDays), numDays);
      // Anything below 1, including zero or a negative count, shows the trial as ended instead of
      // a day count.
      String summary =
          numDays < 1 ? getString(StringIds.freeTrialEnded)
              : String.format(
                  getString(StringIds.freeTrialDaysLeft),
                  daysText);
      manageSubscriptionButton.setSummaryText(summary);

      boolean airplaneModeIsActive = CellularNetworkHelper.isAirplaneModeOn();
      manageSubscriptionButton.setEnabled(!airplaneModeIsActive);
    }
    else if (inVTT) {
      if (VttSubscriptionManager.isSubscriptionValid()) {
        long ttl = VttSubscriptionManager.getRemainingSubscriptionMillis();
        // DAYS.convert truncates: 36 hours gives 1 day and the ending-soon text, while 72 hours
        // gives 3 and the days-left text.
        long ttlDays = TimeUnit.DAYS.convert(ttl, TimeUnit.MILLISECONDS);
        // A remaining time of Long.MAX_VALUE shows the unsubscribed summary; it is checked before
        // the day count, which would otherwise be huge.
        if (ttl == Long.MAX_VALUE) {
          manageSubscriptionButton.setSummaryText(StringIds.unsubscribed);
        }
        else if (ttlDays > 1) {
          manageSubscriptionButton.setSummaryText(
              getString(StringIds.subscriptionDaysLeft, ttlDays));
        }
        else {
          manageSubscriptionButton.setSummaryText(StringIds.subscriptionEndingSoon);
        }

        // Whichever text was chosen, a valid pending subscription cannot be managed from here.
        manageSubscriptionButton.setEnabled(false);
      }
      else if (VttSubscriptionManager.hasSubscription()) {
        manageSubscriptionButton.setSummaryText(StringIds.subscribeRequested);
        manageSubscriptionButton.setEnabled(false);
      }
      else {
        manageSubscriptionButton.setSummaryText(StringIds.manageSubscriptionSummary);
        boolean airplaneModeIsActive = CellularNetworkHelper.isAirplaneModeOn();
        manageSubscriptionButton.setEnabled(!airplaneModeIsActive);
      }
    }
    else {
      manageSubscriptionButton.setSummaryText(StringIds.subscribeSummary);
      boolean airplaneModeIsActive = CellularNetworkHelper.isAirplaneModeOn();
      manageSubscriptionButton.setEnabled(!airplaneModeIsActive);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The result code is ignored, so the row is refreshed however the manage screen was closed.
    if (requestCode == 111) {
      updateManageSubscriptionButton();
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (buttonView.getId() == ViewIds.autoSaveSwitch) {
      autoSaveSwitch.setSummaryText(isChecked ? StringIds.autoSaveOnSummary : StringIds.autoSaveOffSummary);
      PreferenceStore.setAutoSave(isChecked);
    }
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == ViewIds.callVoicemailItem) {
      PhoneNumberNormalizer.callVoicemail(this);
    }
    else if (view.getId() == ViewIds.tuiPasswordItem) {
      startActivity(new Intent(this, SetupTUIPasswordActivity.class));
    }
    else if (view.getId() == ViewIds.manageSubscriptionItem) {
      Intent intent = new Intent(this, SettingsManageSubscriptionActivity.class);
      // Request code 111 must match the check in onActivityResult for the refresh on return to
      // happen.
      startActivityForResult(intent, 111);
    }
    else if (view.getId() == ViewIds.autoSaveSwitch) {
      // A tap on the row toggles the switch, and onCheckedChanged then saves the value and updates
      // the summary.
      autoSaveSwitch.toggleSwitch();
    }
    else if (view.getId() == ViewIds.themeItem) {
      startActivity(new Intent(this, ThemeSettingActivity.class));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(LayoutIds2.activitySettingsPreferences);
    setupToolbar();

    Toolbar toolbar = findViewById(ViewIds.toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });

    manageSubscriptionButton = findViewById(ViewIds.manageSubscriptionItem);
    manageSubscriptionButton.setOnClickListener(this);
    updateManageSubscriptionButton();

    // A second refresh hook, registered through ReceiverRegistrar, whose onReceive also recomputes
    // the subscription row.
    ReceiverRegistrar.register(this, new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        updateManageSubscriptionButton();
      }
    });

    backupButton = findViewById(ViewIds.callVoicemailItem);
    backupButton.setOnClickListener(this);
    passwordButton = findViewById(ViewIds.tuiPasswordItem);
    passwordButton.setOnClickListener(this);
    autoSaveSwitch = findViewById(ViewIds.autoSaveSwitch);
    autoSaveSwitch.setOnClickListener(this);
    autoSaveSwitch.setOnCheckedChangeListener(this);
    // Read before the switch is populated, so it reflects the stored value at the moment the
    // screen opened.
    autoSaveAtCreate = PreferenceStore.getAutoSave();
    autoSaveSwitch.setChecked(PreferenceStore.getAutoSave());
    autoSaveSwitch.setSummaryText(autoSaveSwitch.isOn()
            ? StringIds.autoSaveOnSummary : StringIds.autoSaveOffSummary);
    themeButton = findViewById(ViewIds.themeItem);
    themeButton.setOnClickListener(this);

    // Kept in a field so onDestroy can unregister this exact instance.
    subscriptionReceiver = new SubscriptionChangeReceiver();
    subscriptionReceiver.register();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Auto-save is persisted on each toggle and again when the screen is destroyed.
    boolean newAutoSave = autoSaveSwitch.isOn();
    boolean oldAutoSave = autoSaveAtCreate;
    PreferenceStore.setAutoSave(newAutoSave);
    // The quota sync runs only for an off-to-on change during this screen's life, and only if the
    // store reads back true. For example, opened with auto-save off and closed with it on, it
    // checks the "inbox" quota.
    if (newAutoSave && !oldAutoSave && PreferenceStore.getAutoSave()) {
      QuotaRootInfo quotaRootInfo = PreferenceStore.getQuotaRootInfo("inbox");
      VvmLog.debug("Auto-save enabled checking quota");
      quotaRootInfo.checkAndSync();
    }

    // Guards the case where onDestroy runs before onCreate reached registration.
    if (subscriptionReceiver != null) {
      subscriptionReceiver.unregister();
    }
  }

  /**
   * RECEIVER_NOT_EXPORTED means broadcasts from other apps are not delivered to this receiver. The
   * action check in onReceive is a second filter on top of the IntentFilter.
   */
  private class SubscriptionChangeReceiver extends BroadcastReceiver {
    public void register() {
      IntentFilter intentFilter = new IntentFilter("com.dallenia.billing.SUBSCRIPTION_CHANGE");
      SettingsPreferencesActivity.this.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregister() {
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
      // so this must pair with exactly one register call.
      SettingsPreferencesActivity.this.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      VvmLog.debug("SubscriptionChangeReceiver: received " + action);
      if ("com.dallenia.billing.SUBSCRIPTION_CHANGE".equals(action)) {
        updateManageSubscriptionButton();
      }
      else {
        VvmLog.error("Unhandled action" + action);
      }
    }
  }
}
