/*
 * Builds the main settings menu, where one onClick opens an activity or system screen for each
 * button. The backup-and-restore row appears only when remote config enables it, and its on/off
 * summary comes from PreferenceStore. An intent extra can open the preferences screen straight
 * away on first creation.
 */
package com.dallenia.vvm_ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.vvm_ui.views.SettingsItemView;

import modules.ModuleInitializer;
import app.remoteconfig.RemoteConfigHelper;
import app.resources.LayoutIds2;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.ui.NavigationUtils;

public class SettingsMainActivity extends BaseAppCompatActivity implements View.OnClickListener {
    View preferencesButton;
    View debugButton;
    View helpButton;
    View aboutButton;
    View  accountButton;

    private void refreshBackupItem() {
        final SettingsItemView popupItem = findViewById(ViewIds.backupRestoreItem);
        if (RemoteConfigHelper.isBackupRestoreEnabled()) {
            popupItem.setVisibility(View.VISIBLE);
            popupItem.setOnClickListener(this);
            // Reads as on only when backup is enabled and an account is stored; e.g. backup
            // enabled with an empty account shows backupStatusOff.
            final boolean backupEnabled = PreferenceStore.getEnableBackupRestore() && !PreferenceStore.getSmgdriveSelectedGoogleAccount().isEmpty();
            if (backupEnabled) {
                popupItem.setSummaryText(StringIds.backupStatusOn);
            } else {
                popupItem.setSummaryText(StringIds.backupStatusOff);
            }
        } else {
            popupItem.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.helpInfoButton) {
            startActivity(new Intent(this, SettingsHelpInfoActivity.class));
        } else if (v.getId() == ViewIds.aboutButton) {
            startActivity(new Intent(this, SettingsAboutActivity.class));
        } else if (v.getId() == ViewIds.preferencesButton) {
            startActivity(new Intent(this, SettingsPreferencesActivity.class));
        } else if (v.getId() == ViewIds.notificationsButton) {
            NavigationUtils.launchNotificationSettings(this);
        } else if (v.getId() == ViewIds.backupRestoreItem) {
            startActivity(new Intent(this, SettingsBackupRestoreActivity.class));
        } else if (v.getId() == ViewIds.moduleSettingsButton) {
            ModuleInitializer.launch(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds2.viewMain);
        setupToolbar();
        Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsMainActivity.this.finish();
            }
        });

        preferencesButton = findViewById(ViewIds.preferencesButton);
        preferencesButton.setOnClickListener(this);

        debugButton = findViewById(ViewIds.moduleSettingsButton);
        // The module settings row is shown and wired only when ModuleInitializer reports it
        // available.
        if (ModuleInitializer.isAvailable()) {
            debugButton.setOnClickListener(this);
        } else {
            debugButton.setVisibility(View.GONE);
        }

        accountButton = findViewById(ViewIds.notificationsButton);
        accountButton.setOnClickListener(this);

        // SMG Setting > Backup and Restore
        refreshBackupItem();

        helpButton = findViewById(ViewIds.helpInfoButton);
        helpButton.setOnClickListener(this);
        aboutButton = findViewById(ViewIds.aboutButton);
        aboutButton.setOnClickListener(this);

        Intent intent = getIntent();
        // The null savedInstanceState check limits this to first creation, so recreating the
        // activity after rotation does not open preferences again.
        if (savedInstanceState == null && intent.getBooleanExtra("com.dallenia.vvm_ui.activities.SettingsMainActivity.LAUNCH_PREFERENCES", false)) {
            startActivity(new Intent(this, SettingsPreferencesActivity.class));
        }
    }

    @Override
    protected void onResume() {
        // Refreshing on resume picks up changes made on the backup screen, such as enabling backup
        // or choosing an account.
        super.onResume();

        // SMG Setting > Backup and Restore
        refreshBackupItem();
    }
}
