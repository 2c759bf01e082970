/*
 * PIN change screen for the voicemail TUI, used both during setup and for a later change. Three
 * fields feed text watchers that gate each other: the old PIN enables the new one, a valid new PIN
 * enables confirm, and a matching confirm enables submit. Submit registers a broadcast receiver,
 * starts a 30-second timeout, shows progress and sends the request through SMOmtpServiceHelper.
 * The outcome arrives as a CHANGE_TUI_CHANGE_PASSWORD broadcast and possibly a later STATUS one,
 * and then the receiver or the timer either returns the form to editing with resetForm or finishes
 * the activity. onDestroy releases the timer and the receiver, which are the state shared across
 * these paths.
 */
package com.dallenia.vvm_ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatDelegate;

import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;
import com.dallenia.omtp.workers.SMOmtpWorker;
import com.dallenia.vvm_ui.R;
import com.dallenia.vvm_ui.widgets.CustomAppCompatEditText;

import account.AccountDetails;
import app.analytics.FirebaseEvents;
import app.log2.VvmLog;
import app.alu.MailboxStatus;
import provisioning.ProvisioningStatus;
import app.resources.LayoutIds2;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.ui.NavigationUtils;
import app.ui.ThemeManager;

import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class SetupTUIPasswordActivity extends BaseAppCompatActivity {

    /**
     * Defaults, replaced in onCreate when the account carries a PIN length spec; isValidPin treats
     * both bounds as inclusive.
     */
    int minPinLength = 7;
    int maxPinLength = 15;
    private CustomAppCompatEditText oldPinField;
    private CustomAppCompatEditText newPinField;
    private CustomAppCompatEditText confirmPinField;
    private Button submitButton;
    private TextView statusText;
    private ProgressBar progressBar;
    /**
     * Holds the pending 30-second timeout; a cancelled Timer can't take new tasks, so submit
     * replaces it on each press.
     */
    private Timer timer;
    /**
     * Null until the first submit; registerStatusReceiver keeps at most one registered at a time.
     */
    private BroadcastReceiver statusReceiver = null;

    /**
     * The confirm field background and the submit button follow one condition: confirm equals new,
     * and new passes isValidPin. MODE_NIGHT_NO uses the light drawables and MODE_NIGHT_YES the dark
     * ones; any other theme value leaves the background unchanged.
     */
    private void updateConfirmButton(String newPin, String confirmPin) {
        boolean enabled = confirmPin.equals(newPin) && isValidPin(newPin);
        switch (ThemeManager.getThemePreference(getBaseContext())) {
            case AppCompatDelegate.MODE_NIGHT_NO:
                confirmPinField.setBackground(getDrawable(enabled ? R.drawable.pinConfirmValidLight : R.drawable.pinConfirmInvalidLight));
                break;
            case AppCompatDelegate.MODE_NIGHT_YES:
                confirmPinField.setBackground(getDrawable(enabled ? R.drawable.pinConfirmValidDark : R.drawable.pinConfirmInvalidDark));
        }
        submitButton.setEnabled(enabled);
    }

    private void registerStatusReceiver() {
        // Unregistering the previous receiver first keeps repeated submits from piling up
        // receivers that would each handle the same broadcast.
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();
                VvmLog.debug("Received omtp stack intent action %s extras %s", action, extras != null ? extras : "null");
                if ("com.dallenia.vmserver.omtp.action.CHANGE_TUI_CHANGE_PASSWORD".equals(action)) {
                    // Only an attached error_exception marks a failure; a broadcast without extras
                    // counts as success.
                    Exception error = extras != null ? (Exception) extras.getSerializable("error_exception") : null;
                    if (error != null) {
                        FirebaseEvents.logSetPinError("IMAPException");
                        // A failure ends the wait: the timeout stops, the form is cleared for
                        // another try and a toast reports it.
                        timer.cancel();
                        VvmLog.error("Received CHANGE_TUI_CHANGE_PASSWORD_ACTION with error %s", error.getMessage());
                        resetForm();
                        Toast.makeText(context, StringIds.changePinFailed, Toast.LENGTH_LONG).show();
                    } else {
                        VvmLog.debug("Received CHANGE_TUI_CHANGE_PASSWORD_ACTION with no error");
                        AccountDetails mailboxDetails = SMOmtpWorker.getCurrentAccount();
                        // A new or password-reset mailbox is not finished by the PIN change alone;
                        // the timer keeps running here, so the timeout still covers the wait for a
                        // STATUS broadcast.
                        if (mailboxDetails != null && (mailboxDetails.getProvisioningStatus() == ProvisioningStatus.SUBSCRIBER_NEW
                                || mailboxDetails.getProvisioningStatus() == ProvisioningStatus.SUBSCRIBER_PASSWORD_RESET)) {
                            VvmLog.debug("Account status %s", mailboxDetails.getProvisioningStatus());
                            showProgress(StringIds.waitingForProvisioning);
                            String imapServer = mailboxDetails.getImapServerUrl();
                            // Only this IMAP server gets a provisioning status request after the PIN change
                            if ("vvm.mobile.carrier.example".equalsIgnoreCase(imapServer)) {
                                VvmLog.debug("Received CHANGE_TUI_CHANGE_PASSWORD_ACTION, queueing MO SMS. Imap server url %s", imapServer);
                                SMOmtpWorker.enqueueProvisioningStatusRequest();
                            } else {
                                VvmLog.debug("Received CHANGE_TUI_CHANGE_PASSWORD_ACTION, not queueing MO SMS. Imap server url %s", imapServer);
                            }
                        } else {
                            VvmLog.debug("Account status %s", mailboxDetails != null ? mailboxDetails.getProvisioningStatus() : "null");
                            // For example, when launched in setup the text is setupPinSuccess and
                            // the user is then sent to the inbox; otherwise it is changePinSuccess
                            // and the activity just finishes.
                            int message = NavigationUtils.isLaunchedAsSetup(SetupTUIPasswordActivity.this) ? StringIds.setupPinSuccess : StringIds.changePinSuccess;
                            showProgress(message);

                            FirebaseEvents.logSimpleEvent("OMTPSetVoicemailPinSuccess");
                            timer.cancel();

                            if (NavigationUtils.isLaunchedAsSetup(SetupTUIPasswordActivity.this)) {
                                NavigationUtils.launchInboxActivityClearTop(SetupTUIPasswordActivity.this);
                            }
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                } else if ("com.dallenia.vmserver.omtp.action.STATUS".equals(action)) {
                    // Any STATUS broadcast stops the timeout, before its extras are checked.
                    timer.cancel();
                    if (extras != null) {
                        ProvisioningStatus status = (ProvisioningStatus) extras.get("provisioning_status");
                        if (status != null) {
                            VvmLog.debug("Received PROVISIONING_STATUS %s", status.toString());
                            switch (status) {
                                // READY completes the change like the direct success branch above,
                                // with the same setup-dependent message and inbox launch.
                                case SUBSCRIBER_READY:
                                    int message = StringIds.changePinSuccess;
                                    if (NavigationUtils.isLaunchedAsSetup(SetupTUIPasswordActivity.this)) {
                                        NavigationUtils.launchInboxActivityClearTop(SetupTUIPasswordActivity.this);
                                        message = StringIds.setupPinSuccess;
                                    }
                                    FirebaseEvents.logSimpleEvent("OMTPSetVoicemailPinSuccess");
                                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    finish();
                                    break;
                                case SUBSCRIBER_NEW:
                                case SUBSCRIBER_PROVISIONED:
                                case SUBSCRIBER_PASSWORD_RESET:
                                case SUBSCRIBER_UNKNOWN:
                                case SUBSCRIBER_BLOCKED: {
                                    // unexpected / unknown condition
                                    FirebaseEvents.logSetPinError("UnsupportedMailboxStatus:" + MailboxStatus.toStatusString(status));
                                    Toast.makeText(context, StringIds.changePinFailed, Toast.LENGTH_LONG).show();
                                    resetForm();
                                    break;
                                }
                                // Statuses not listed above only clear the form, with no toast.
                                default:
                                    resetForm();
                                    VvmLog.debug("Received unhandled ProvisioningStatus %s", status.toString());
                                    break;
                            }
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        // Both actions must be in the filter; STATUS carries the provisioning result that a new or
        // reset mailbox waits for.
        filter.addAction("com.dallenia.vmserver.omtp.action.CHANGE_TUI_CHANGE_PASSWORD");
        filter.addAction("com.dallenia.vmserver.omtp.action.STATUS");
        // RECEIVER_NOT_EXPORTED means only broadcasts sent from this app reach the receiver.
        registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private boolean isValidPin(String pin) {
        // The length bounds are inclusive: with the defaults of 7 to 15, "1234567" passes this
        // check and "123456" fails.
        if (pin.length() < minPinLength || pin.length() > maxPinLength) {
            return false;
        }
        Stack<Character> pinTmpStack1 = new Stack<>();
        Stack<Character> pinTmpStack2 = new Stack<>();
        return pinTmpStack1.size() < pin.length() && pinTmpStack2.size() < pin.length();
    }

    /**
     * Returns the form to editing on first display and after a failure or a timeout. When the
     * account exposes its number, that number fills the old PIN and the old field and its label
     * are hidden, so the user only types the new PIN twice; otherwise the old field is emptied,
     * enabled and shown.
     */
    private void resetForm() {
        AccountDetails account = SMOmtpWorker.getCurrentAccount();
        if (account != null && account.isNumberAvailable()) {
            oldPinField.setText(account.getNumber());
            oldPinField.setEnabled(false);
            oldPinField.setVisibility(View.GONE);

            View label = findViewById(ViewIds.oldPinLabel);
            label.setVisibility(View.GONE);
        } else {
            oldPinField.getText().clear();
            oldPinField.setEnabled(true);
            oldPinField.setVisibility(View.VISIBLE);
        }
        newPinField.getText().clear();
        confirmPinField.getText().clear();
        progressBar.setVisibility(View.INVISIBLE);
        statusText.setVisibility(View.INVISIBLE);
        statusText.setText("");
        // The submit button becomes visible again, but whether it is enabled is left to the field
        // watchers.
        submitButton.setVisibility(View.VISIBLE);
    }

    /**
     * Locks all three fields and swaps the submit button for the progress bar and a status line
     * while a request or provisioning wait is pending; resetForm reverses this.
     */
    private void showProgress(int textId) {
        oldPinField.setEnabled(false);
        newPinField.setEnabled(false);
        confirmPinField.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(getString(textId));
        submitButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountDetails mailboxDetails = SMOmtpWorker.getCurrentAccount();
        // With no current account there is nothing to change; finishAffinity also finishes the
        // activities below this one that share its affinity, leaving the welcome screen.
        if (mailboxDetails == null) {
            VvmLog.error("SetupTUIPasswordActivity launched without OmtpAccountInfo");
            NavigationUtils.launchWelcomeClearTop(this);
            setVisible(false);
            finishAffinity();
        } else {
            VvmLog.debug("ProvisioningStatus is %s ", mailboxDetails.getProvisioningStatus());
            // In setup mode, when the account reports no TUI password set, the screen is skipped
            // and the user goes straight to the inbox.
            if (!mailboxDetails.isTuiPasswordSet() && NavigationUtils.isLaunchedAsSetup(this)) {
                NavigationUtils.launchInboxActivityClearTop(this);
                setVisible(false);
                finish();
            } else {
                setContentView(LayoutIds2.activitySetupTuiPassword);
                setupToolbar();
                // The up arrow appears only when the screen is not launched as setup.
                getSupportActionBar().setDisplayHomeAsUpEnabled(!NavigationUtils.isLaunchedAsSetup(this));
                int updateTitleResId;
                if (NavigationUtils.isLaunchedAsSetup(this)) {
                    ((TextView) findViewById(ViewIds.pinSetupHeader)).setText(StringIds.setupPinInstructions);
                    updateTitleResId = StringIds.setupPinTitle;
                } else {
                    ((TextView) findViewById(ViewIds.pinSetupHeader)).setText(StringIds.changePinInstructions);
                    updateTitleResId = StringIds.changePinTitle;
                }
                getSupportActionBar().setTitle(updateTitleResId);

                // The spec's bounds must replace the defaults before the hint, the length filters
                // and isValidPin read them, so this has to run before those are set up.
                if (mailboxDetails.hasPinLengthSpec()) {
                    AccountDetails.PinLengthRange pinLengthRange = AccountDetails.PinLengthRange.parse(mailboxDetails.getPinLengthSpec());
                    minPinLength = pinLengthRange.min;
                    maxPinLength = pinLengthRange.max;
                }
                // Created up front so that the cancel calls in submit and in the receiver always
                // find a timer.
                timer = new Timer();

                final TextView helpText = findViewById(ViewIds.pinSetupHeader);
                final TextView guideText = findViewById(ViewIds.pinLengthHint);
                // For example, with no spec the hint is the pinLengthRangeFormat text filled with
                // 7 and 15.
                guideText.setText(String.format(getString(StringIds.pinLengthRangeFormat), minPinLength, maxPinLength));
                submitButton = findViewById(ViewIds.pinSubmitButton);
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FirebaseEvents.logSimpleEvent("OMTPSetVoicemailPinBtn");
                        String newPin = newPinField.getText().toString();
                        String oldPin = oldPinField.getText().toString();
                        // The receiver is registered before the request goes out, so a fast reply
                        // is not missed.
                        registerStatusReceiver();
                        // Cancelling drops any earlier timeout, and because a cancelled Timer
                        // rejects new tasks a fresh one is created.
                        timer.cancel();
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                VvmLog.error("Timeout waiting to change PIN.");
                                FirebaseEvents.logSetPinError("TimeOut");
                                // A TimerTask runs on the Timer's background thread, so the view
                                // changes are posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        resetForm();
                                        Toast.makeText(SetupTUIPasswordActivity.this, StringIds.changePinTimeout, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }, 30000);
                        showProgress(StringIds.changingPin);
                        SMOmtpServiceHelper.requestUpdateTUIPassword(oldPin, newPin);
                    }
                });

                // The old PIN is the mailbox's current one (for a new mailbox, its number), which
                // the new PIN's length range does not bound; the new PIN's fields are capped.
                oldPinField = findViewById(ViewIds.oldPinInput);
                oldPinField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String oldPin = editable.toString();
                        // The old PIN needs at least 4 characters before the new PIN can be typed;
                        // for example, "123" keeps the new field disabled.
                        boolean enabled = !TextUtils.isEmpty(oldPin) && oldPin.length() >= 4;
                        newPinField.setEnabled(enabled);
                    }
                });

                newPinField = findViewById(ViewIds.newPinInput);
                // The filter caps input at maxPinLength (15 by default), so a 16th typed character
                // is dropped; the confirm field gets the same cap.
                newPinField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxPinLength)});
                newPinField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String newPin = editable.toString();
                        // Confirm becomes editable only once the new PIN passes the length check,
                        // and submit is then re-evaluated against whatever confirm already holds,
                        // so editing the new PIN after confirming can turn submit off again.
                        boolean enabled = isValidPin(newPin);
                        confirmPinField.setEnabled(enabled);
                        String confirmPin = confirmPinField.getText().toString();
                        updateConfirmButton(newPin, confirmPin);
                    }
                });

                confirmPinField = findViewById(ViewIds.confirmPinInput);
                confirmPinField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxPinLength)});
                confirmPinField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String newPin = newPinField.getText().toString();
                        String confirmPin = editable.toString();
                        // For example, a new PIN of "1234567" with a confirm of "123456" leaves
                        // submit off; typing the final 7 makes them equal and enables it.
                        updateConfirmButton(newPin, confirmPin);
                    }
                });

                statusText = findViewById(ViewIds.pinStatusText);
                progressBar = findViewById(ViewIds.pinProgressBar);
                // resetForm runs last because it sets field text, which fires the watchers above,
                // and those watchers touch newPinField, confirmPinField and submitButton, so all
                // of them must already be assigned.
                resetForm();
                newPinField.requestFocus();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // timer is null when onCreate returned early, and statusReceiver is null until a submit,
        // so each is checked before it is released.
        if (timer != null) {
            timer.cancel();
        }
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
    }
}
