/*
 * Runs the backup-and-restore settings screen: a switch turns backup on, a spinner picks the
 * Google account, and the activity asks SMGDriveController for backup info. As the BackupCallback
 * it receives results off the UI thread and posts view changes through runOnUiThread. Selecting an
 * account stores it in PreferenceStore, shows the progress bar and disables the controls.
 * Callbacks such as onBackupComplete, onAuthFailure and fresh onBackupInfoComplete results
 * re-enable them, or start a first backup when no backup exists. Summary and spinner colours
 * depend on the theme preference and on each view's enabled state, so they are re-applied whenever
 * enabled state changes.
 */
package com.dallenia.vvm_ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.DateTimeFormats;
import com.dallenia.common.utils.GoogleAccountUtils;
import com.dallenia.common.utils.MediaUtils;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.ViewUtils;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.smgdrive.SMGDriveController;
import com.dallenia.vvm_ui.R;
import com.dallenia.vvm_ui.views.SettingsItemSwitchView;
import com.dallenia.vvm_ui.views.SettingsItemView;

import backup.BackupRequest;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import app.voicemail.drive.BackupCallback;
import app.voicemail.drive.DriveBackup;
import app.log2.VvmLog;
import app.resources.ColorRes;
import app.resources.LayoutIds2;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.ui.BrandColors;
import app.ui.NavigationUtils;
import app.ui.ThemeManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class SettingsBackupRestoreActivity extends BaseAppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, BackupCallback {

    /**
     * Request code checked in onActivityResult; a result with this code and RESULT_OK passes its
     * tree URI to writeTestFile.
     */
    final int pickFileRequestCode = 123;

    private Spinner accountSpinner;
    private SettingsItemSwitchView backupSwitch;
    private SettingsItemView backupItem;
    private SettingsItemView restoreItem;
    private ProgressBar progressBar;
    private TextView operationText;
    /**
     * Found in onCreate before showError runs, because showError writes its text into this view.
     */
    TextView errorText;

    /**
     * Enables or disables every control together. The restore item is enabled only when controls
     * are enabled and a backup exists.
     */
    private void setButtonsEnabled(boolean enableButtons) {
        VvmLog.debug("SMG enableButtons=" + enableButtons);
        final boolean restoreButtonEnabled = enableButtons && DriveBackup.hasBackup();
        backupItem.setEnabled(enableButtons);
        restoreItem.setEnabled(restoreButtonEnabled);
        accountSpinner.setEnabled(enableButtons);
        backupSwitch.setEnabled(enableButtons);
        // The colour is recomputed from the switch's new enabled state because getSummaryTextColor
        // returns a different colour for disabled views.
        backupSwitch.setSummaryTextColor(this.getSummaryTextColor(backupSwitch.isEnabled()));
        TextView textViewDescription = findViewById(ViewIds.accountDescriptionText);
        textViewDescription.setEnabled(enableButtons);
        applyTextColor(textViewDescription);

        refreshSpinnerColors();  // update the spinner drop-down items with the correct color
    }

    private String formatTimestamp(long time) {
        return DateTimeFormats.formatDateTime(time, 1, 0, 0);
    }

    /**
     * Parses a millisecond timestamp string taken from a callback bundle; non-numeric input such
     * as "abc" is logged and yields an empty string instead of throwing.
     */
    private String formatTimestampString(String timeMS) {
        try {
            long timestampMS = Long.parseLong(timeMS);
            return formatTimestamp(timestampMS);
        } catch (NumberFormatException e) {
            VvmLog.error("SMG formatTimestamp - error exception=" + e);
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Adapter that forces one text colour and one background colour onto both the closed spinner
     * view and every drop-down row. The TextView casts hold because populateAccounts builds it
     * with android.R.layout.simple_spinner_dropdown_item, whose root is a TextView subclass.
     */
    private class ColoredSpinnerAdapter extends ArrayAdapter<String> {
        private int textColor;
        private int backgroundColor;

        private Context context;
        private ArrayList<String> items;

        public ColoredSpinnerAdapter(Context context, int textViewResourceId, ArrayList<String> objects, int textColor, int backgroundColor) {
            super(context, textViewResourceId, objects);

            this.context = context;
            this.items = objects;
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
            // Rebinds the existing rows so the new colour shows without building a new adapter.
            notifyDataSetChanged();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            ((TextView) view).setTextColor(textColor);
            ((TextView) view).setBackgroundColor(backgroundColor);
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ((TextView) view).setTextColor(textColor);
            ((TextView) view).setBackgroundColor(backgroundColor);
            return view;
        }
    }

    // based on the currently selected theme, determine the spinner background color
    private int getThemeTextColor() {
        // MODE_NIGHT_YES yields black and every other value yields white. populateAccounts
        // passes this as the adapter's background color.
        if (ThemeManager.getThemePreference(this) == AppCompatDelegate.MODE_NIGHT_YES) {
            return Color.BLACK;
        } else {
            return Color.WHITE;
        }
    }

    // based on the currently selected theme, determine the summary text color
    private int getSummaryTextColor(boolean enabled) {
        // MODE_NIGHT_YES uses the active and inactive text colors. MODE_NIGHT_NO and any other
        // value share the header color when enabled and the default text color when disabled.
        final int currentTheme = ThemeManager.getThemePreference(this);
        if (currentTheme == AppCompatDelegate.MODE_NIGHT_NO) {
            if (enabled) {
                return BrandColors.getHeaderColor(this);
            }
            return ContextCompat.getColor(this, ColorRes.colorTextDefault);
        }

        if (currentTheme == AppCompatDelegate.MODE_NIGHT_YES) {
            if (enabled) {
                return ContextCompat.getColor(this, ColorRes.colorTextActive);
            }
            return ContextCompat.getColor(this, ColorRes.colorTextInactive);
        }

        if (enabled) {
            return BrandColors.getHeaderColor(this);
        }

        return ContextCompat.getColor(this, ColorRes.colorTextDefault);
    }

    // display the Google accounts in the spinner
    private void populateAccounts(boolean showPleaseSelect) {
        final ArrayList<String> accountNames = GoogleAccountUtils.getGoogleAccountNames();
        // With no accounts, the spinner and the backup and restore items are hidden and only the
        // add-account button is offered.
        if (accountNames.size() == 0) {
            findViewById(ViewIds.addAccountButton).setVisibility(View.VISIBLE);
            ((TextView) findViewById(ViewIds.accountDescriptionText)).setText(StringIds.noGoogleAccounts);
            accountSpinner.setVisibility(View.GONE);
            backupItem.setVisibility(View.GONE);
            restoreItem.setVisibility(View.GONE);
        } else {
            // add the select account prompt to the list if there was a previous "Add Account" request
            // or if there is currently no selected account
            if (showPleaseSelect || PreferenceStore.getSmgdriveSelectedGoogleAccount().isEmpty()) {
                // The prompt goes at position 0 so setSelection(0) below picks it; onItemSelected
                // recognises it by comparing the item text with this same string.
                accountNames.add(0, getString(StringIds.selectGoogleAccount));
            }

            final ColoredSpinnerAdapter spinnerArrayAdapter =
                    new ColoredSpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, accountNames, getSummaryTextColor(accountSpinner.isEnabled()), getThemeTextColor());
            accountSpinner.setAdapter(spinnerArrayAdapter);

            // set the initial selection based on the currently selected Google account
            // if there is no current selection, then the select account prompt will be selected
            if (showPleaseSelect || PreferenceStore.getSmgdriveSelectedGoogleAccount().isEmpty()) {
                accountSpinner.setSelection(0);
                backupItem.setVisibility(View.GONE);
                restoreItem.setVisibility(View.GONE);
            } else {
                int spinnerPosition = spinnerArrayAdapter.getPosition(PreferenceStore.getSmgdriveSelectedGoogleAccount());
                accountSpinner.setSelection(spinnerPosition);
                updateRestoreSummary();
            }

            // Reached for any non-empty list, so the add-account button is hidden and the spinner
            // shown again even after an earlier empty-list pass.
            findViewById(ViewIds.addAccountButton).setVisibility(View.GONE);
            ((TextView) findViewById(ViewIds.accountDescriptionText)).setText(StringIds.googleAccountDescription);
            findViewById(ViewIds.accountSpinner).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logs each entry of the picked document tree, then creates a plain-text document named "My
     * test" in it and writes a fixed line through the content resolver.
     */
    private void writeTestFile(Uri uri) {
        final DocumentFile baseDirectory = DocumentFile.fromTreeUri(this, uri);
        for (DocumentFile file : baseDirectory.listFiles()) {
            VvmLog.debug("Found %s '%s' with size %d", file.isDirectory() ? "folder" : "file", file.getName(), file.length());
        }

        final DocumentFile destination = baseDirectory.createFile("text/plain", "My test");

        OutputStream os = null;
        try {
            os = getContentResolver().openOutputStream(destination.getUri());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            os.write("This is a test text file".getBytes());
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // update the drop-down items with the correct color
    private void refreshSpinnerColors() {
        // The adapter is null until populateAccounts sets one, as when onCreate calls
        // setButtonsEnabled first, so the null check skips recolouring then.
        ColoredSpinnerAdapter spinnerAdapter = (ColoredSpinnerAdapter)accountSpinner.getAdapter();
        if (spinnerAdapter != null) {
            int textColor = getSummaryTextColor(accountSpinner.isEnabled());
            spinnerAdapter.setTextColor(textColor);
        }
    }

    /**
     * Builds the backup item's summary from a backup-info or backup-complete bundle. On failure it
     * shows "..." while the controller reports a running operation, otherwise an unavailable
     * message. Both branches post to the UI thread so callers on any thread can use it.
     */
    private void updateBackupSummary(final Bundle bundle) {
        if (!bundle.getBoolean("success", false)) {
            runOnUiThread(() -> backupItem.setSummaryText(SMGDriveController.isOperationRunning() ? "..." :
                    SettingsBackupRestoreActivity.this.getString(StringIds.backupInfoUnavailable)));
        } else {
            runOnUiThread(() -> {
                final String backupLastTimeMS = bundle.getString("backupLastTimeMS", "");
                // Byte counts are divided by 1024³ to give gigabytes; e.g. storage_usage
                // 5368709120 gives 5.0, shown as "5.00", and storage_limit 16106127360 gives 15.0,
                // shown as "15".
                final double usedGB = bundle.getLong("storage_usage", 0L) / 1.073741824E09;
                final double limitGB = bundle.getLong("storage_limit", 0L) / 1.073741824E09;

                NumberFormat limitsDecimalDigits = new DecimalFormat("0.00");
                NumberFormat limitsNoDecimal = new DecimalFormat("0");
                String summary = getString(StringIds.backupSummaryPrefix);

                // A missing or empty backupLastTimeMS means no backup yet; otherwise the voicemail
                // count and the formatted time fill backupCountAndTimeFormat.
                if (TextUtils.isEmpty(backupLastTimeMS)) {
                    summary += getString(StringIds.noBackupYet);
                } else {
                    summary += String.format(getString(StringIds.backupCountAndTimeFormat), bundle.getInt("backupVoicemailCount", 0),
                            formatTimestampString(backupLastTimeMS));
                }
                summary += "\n" + String.format(getString(StringIds.storageUsageFormat), limitsDecimalDigits.format(usedGB), limitsNoDecimal.format(limitGB));

                if (VvmOverrideProperties.isDevOptionsEnabled()) {
                    summary += "\nBackup MDN: " + DriveBackup.getMdn();
                }

                backupItem.setSummaryText(summary);
            });
        }
    }

    /**
     * Maps the controller's operation names, compared ignoring case, to message strings; e.g.
     * "BACKUP" shows operationBackup, and an unrecognised name is logged and shows
     * operationUnknown.
     */
    private void setOperationMessage(final String operation) {
        runOnUiThread(() -> {
            int msgResId;
            if (operation.equalsIgnoreCase("authenticating")) {
                msgResId = StringIds.operationAuthenticating;
            } else if (operation.equalsIgnoreCase("backup")) {
                msgResId = StringIds.operationBackup;
            } else if (operation.equalsIgnoreCase("restore")) {
                msgResId = StringIds.operationRestore;
            } else if (operation.equalsIgnoreCase("backupInfo")) {
                msgResId = StringIds.operationBackupInfo;
            } else {
                VvmLog.error("setCurrentOperationMessage - unhandled operation %s", operation);
                msgResId = StringIds.operationUnknown;
            }

            operationText.setText(msgResId);
        });

    }

    /**
     * The summary is the restore prefix plus either the no-restore text or DriveBackup's
     * timestamp; onItemSelected builds the same text inline.
     */
    private void updateRestoreSummary() {
        if (!DriveBackup.hasBackup()) {
            restoreItem.setSummaryText(getString(StringIds.restoreSummaryPrefix) + getString(StringIds.noRestoreAvailable));
        } else {
            restoreItem.setSummaryText(getString(StringIds.restoreSummaryPrefix) + formatTimestamp(DriveBackup.getBackupTimestamp()));
        }
    }

    /*
     * if launched as part of the setup flow, display an error message
     * which closes the activity when clicked
     */
    private void showError(int errorMsgResId) {
        if (NavigationUtils.isLaunchedAsSetup(this)) {
            errorText.setText(errorMsgResId);

            // add clickable link to text view
            ViewUtils.linkifyText(errorText, errorText.getText().toString(), getColor(ColorRes.colorError), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // close backup and restore activity
                    SettingsBackupRestoreActivity.this.finish();
                }
            });
        }
    }

    private void applyTextColor(final TextView view) {
        view.setTextColor(getSummaryTextColor(view.isEnabled()));
    }

    /**
     * The controls layout is visible only while backup is enabled; onCreate and onCheckedChanged
     * both drive it from that setting.
     */
    private void showControls(boolean show) {
        VvmLog.debug("SMG showControlsLayout=" + show);
        findViewById(ViewIds.controlsLayout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showProgress(boolean show) {
        VvmLog.debug("SMG showProgress=" + show);
        if (show) {
            progressBar.setVisibility(View.VISIBLE);

            operationText.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);

            operationText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows progress and disables the controls before queueing the headless job; onBackupComplete
     * re-enables them and hides progress when the job reports back.
     */
    private void startBackup() {
        Toast.makeText(this, StringIds.backupStarted, Toast.LENGTH_SHORT).show();
        showProgress(true);
        setButtonsEnabled(false);
        SMGDriveController.enqueueHeadlessBackupJob();
    }

    @Override
    public void onRestoreComplete(Bundle bundle) {
        VvmLog.debug("SMGCallback.onRestoreComplete result=" + bundle.getBoolean("success"));
        // When the restore went on into a backup, the tone is skipped and controls stay disabled
        // with progress still showing.
        final boolean restoreStartedBackup = bundle.getBoolean("restore_started_backup", false);
        if (!restoreStartedBackup) {
            if (bundle.getBoolean("success")) {
                runOnUiThread(MediaUtils::playDefaultTone);
                VvmLog.debug("BackupRestoreCallback.onRestoreComplete result success");
            } else {
                VvmLog.error("BackupRestoreCallback.onRestoreComplete result failure");
            }
        }
        // The restore summary is refreshed in both cases so it matches DriveBackup's current
        // state.
        runOnUiThread(() -> {
            updateRestoreSummary();
            if (!restoreStartedBackup) {
                setButtonsEnabled(true);
                showProgress(false);
            }
        });
    }

    @Override
    public void onBackupComplete(Bundle bundle) {
        VvmLog.debug("SMGCallback.onBackupComplete %s", bundle);
        runOnUiThread(() -> {
            // Only a successful bundle refreshes the summary; controls are re-enabled, progress
            // hidden and the tone played either way.
            if (bundle.getBoolean("success")) {
                updateBackupSummary(bundle);
            }
            setButtonsEnabled(true);
            showProgress(false);
            MediaUtils.playDefaultTone();
        });
    }

    @Override
    public void onAuthFailure(final String msg, final String googleAccountName) {
        VvmLog.error("SMGCallback.onAuthFailure '%s' failed message=%s", googleAccountName, msg);
        // Does nothing once the activity is finishing or destroyed, so a late callback neither
        // clears the stored account nor touches views.
        if (!isFinishing() && !isDestroyed()) {
            VvmLog.error("SMGCallback.onAuthFailure clearing selected account '%s' failed message=%s", googleAccountName, msg);
            // With the stored account now empty, populateAccounts(false) below inserts and selects
            // the prompt.
            PreferenceStore.setSmgdriveSelectedGoogleAccount("");
            runOnUiThread(() -> {
                setButtonsEnabled(true);
                showProgress(false);
                Toast.makeText(getApplicationContext(), getString(StringIds.googleAuthFailed), Toast.LENGTH_LONG).show();
                populateAccounts(false);
            });
        }
    }

    @Override
    public void onCurrentOperationState(String operation) {
        VvmLog.debug("SettingsBackupRestoreActivity setCurrentOperation '%s'", operation);
        setOperationMessage(operation);
    }

    @Override
    public void onBackupInfoComplete(Bundle bundle) {
        VvmLog.debug("SMGCallback.onBackupInfoComplete %s, ", bundle);
        // The summary is refreshed for every bundle; only results not marked backupInfoIsCached
        // decide what happens next.
        runOnUiThread(() -> updateBackupSummary(bundle));
        if (!bundle.getBoolean("backupInfoIsCached")) {
            if (bundle.getBoolean("success")) {
                final String backupLastTimeMS = bundle.getString("backupLastTimeMS", null);
                // A null timestamp or DriveBackup.hasBackup() false both count as no backup;
                // startBackup then keeps the controls disabled, while the other branch re-enables
                // them.
                if (backupLastTimeMS == null || !DriveBackup.hasBackup()) {
                    // we don't have a backup, so lets do the initial backup
                    VvmLog.debug("SMGCallback.onBackupInfo starting backup");
                    runOnUiThread(this::startBackup);
                } else {
                    runOnUiThread(() -> {
                        setButtonsEnabled(true);
                        showProgress(false);
                    });
                }
            } else {
                VvmLog.error("SMGCallback.onBackupInfo failed");
                runOnUiThread(() -> {
                    setButtonsEnabled(true);
                    showProgress(false);
                });
            }
        }
    }

    @Override
    public BackupRequest getBackupRequest() {
        // Gives the drive layer the application session as its backup request.
        return AppApplication.getSession();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 112 matches the request code passed to launchAddAccount in onClick; returning from that
        // flow rebuilds the spinner with the prompt selected, whatever the result code.
        if (requestCode == 112) {
            populateAccounts(true);
        } else if (requestCode == pickFileRequestCode && resultCode == Activity.RESULT_OK) {
            Uri treeUri = data.getData();
            // Taking a persistable grant keeps read and write access to the picked tree after this
            // result is handled.
            getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            writeTestFile(treeUri);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == ViewIds.backupSwitch) {
            backupSwitch.setSummaryText(isChecked ? StringIds.backupEnabledSummary : StringIds.backupDisabledSummary);
            PreferenceStore.setEnableBackupRestore(isChecked);
            showControls(isChecked);

            // Turning backup on starts a backup at once only when an account is already stored;
            // otherwise choosing one in the spinner leads there through onBackupInfoComplete.
            if (isChecked && !PreferenceStore.getSmgdriveSelectedGoogleAccount().isEmpty()) {
                startBackup();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.backupItem) {
            startBackup();
        } else if (view.getId() == ViewIds.restoreItem) {
            // the restore item has no click action
        } else if (view.getId() == ViewIds.backupSwitch) {
            backupSwitch.toggleSwitch();
        } else if (view.getId() == ViewIds.addAccountButton) {
            // add a Google account
            NavigationUtils.launchAddAccount(this, 112);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VvmLog.debug("SettingsBackupRestoreActivity onCreate '%s'", this);
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds2.viewBackupRestore);
        setupToolbar();
        // Up navigation is hidden during setup, where the error link set by showError closes the
        // screen instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!NavigationUtils.isLaunchedAsSetup(this));

        errorText = findViewById(ViewIds.errorText);
        // showError only writes text when launched as setup; the branch below hides the error
        // views for a normal launch.
        showError(StringIds.backupSetupError);

        if (!NavigationUtils.isLaunchedAsSetup(this)) {
            // hide the error text view and spacer view
            errorText.setVisibility(View.GONE);
            findViewById(ViewIds.errorSpacer).setVisibility(View.GONE);
        } else {
            if (BrandColors.isAchromatic(this)) {
                ((ImageView) findViewById(ViewIds.headerImage)).setImageResource(R.drawable.backup_header_achromatic);
            }
        }

        backupSwitch = findViewById(ViewIds.backupSwitch);
        backupSwitch.setOnClickListener(this);
        backupSwitch.setOnCheckedChangeListener(this);

        backupItem = findViewById(ViewIds.backupItem);
        // Only with dev options does the backup item get a click listener and become clickable;
        // setButtonsEnabled later changes its enabled state but not its clickability.
        if (VvmOverrideProperties.isDevOptions(true)) {
            backupItem.setEnabled(true);
            backupItem.setClickable(true);
            backupItem.setOnClickListener(this);
        } else {
            backupItem.setEnabled(false);
            backupItem.setClickable(false);
        }

        restoreItem = findViewById(ViewIds.restoreItem);
        restoreItem.setOnClickListener(this);

        progressBar = findViewById(ViewIds.progressBar);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(BrandColors.getBackgroundColor(this)));

        operationText = findViewById(ViewIds.operationText);

        accountSpinner = findViewById(ViewIds.accountSpinner);
        accountSpinner.setOnItemSelectedListener(this);

        TextView textViewDescription = findViewById(ViewIds.accountDescriptionText);
        applyTextColor(textViewDescription);

        findViewById(ViewIds.addAccountButton).setOnClickListener(this);

        // Runs while the spinner has no adapter yet, which refreshSpinnerColors allows for.
        setButtonsEnabled(true);
        // Set once every view is found: a switch turned on here starts a backup, as a tap does.
        backupSwitch.setChecked(PreferenceStore.getEnableBackupRestore());
        backupSwitch.setSummaryText(backupSwitch.isOn() ? StringIds.backupEnabledSummary : StringIds.backupDisabledSummary);
        showControls(PreferenceStore.getEnableBackupRestore());
        // Setting the adapter and selection makes the spinner report onItemSelected, which starts
        // the backup-info fetch for a stored account.
        populateAccounts(false);
    }

    @Override
    protected void onDestroy() {
        VvmLog.debug("SettingsBackupRestoreActivity onDestroy '%s'", this);
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        VvmLog.debug("SMG onItemSelected googleAccount='%s'", parent.getSelectedItem());

        // The prompt is detected by its text, matching the string populateAccounts inserts at
        // position 0.
        String selectedAccount = (String) parent.getSelectedItem();
        if (getString(StringIds.selectGoogleAccount).equals(selectedAccount)) {
            VvmLog.debug("No account selected");
            PreferenceStore.setSmgdriveSelectedGoogleAccount("");
            backupItem.setVisibility(View.GONE);
            restoreItem.setVisibility(View.GONE);
        } else {
            // Choosing a different account invalidates the previously stored one before the new
            // name replaces it; re-selecting the same account skips this.
            if (!selectedAccount.equals(PreferenceStore.getSmgdriveSelectedGoogleAccount())) {
                SMGDriveController.invalidateGoogleAccount(PreferenceStore.getSmgdriveSelectedGoogleAccount());
            }
            PreferenceStore.setSmgdriveSelectedGoogleAccount(selectedAccount);

            backupItem.setSummaryText("...");    // will be updated by the callback
            if (!DriveBackup.hasBackup()) {
                restoreItem.setSummaryText(getString(StringIds.restoreSummaryPrefix) + getString(StringIds.noRestoreAvailable));
            } else {
                restoreItem.setSummaryText(getString(StringIds.restoreSummaryPrefix) + formatTimestamp(DriveBackup.getBackupTimestamp()));
            }

            // The result arrives in onBackupInfoComplete, which fills the backup summary and
            // either re-enables the controls or starts a first backup.
            SMGDriveController.fetchVoicemailBackupInfo(this,
                    PreferenceStore.getSmgdriveSelectedGoogleAccount());

            showProgress(true);
            setButtonsEnabled(false);
            backupItem.setVisibility(View.VISIBLE);
            // The restore item is visible only with dev options on.
            if (VvmOverrideProperties.isDevOptions(true)) {
                restoreItem.setVisibility(View.VISIBLE);
            } else {
                restoreItem.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        VvmLog.error("SMG onNothingSelected error");
    }

    @Override
    protected void onPause() {
        VvmLog.debug("SettingsBackupRestoreActivity onPause '%s'", this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        VvmLog.debug("SettingsBackupRestoreActivity onResume '%s'", this);
        super.onResume();
    }
}
