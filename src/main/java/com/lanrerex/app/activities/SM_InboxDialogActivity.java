/*
 * Decides which alerts the inbox screen raises at startup and after provisioning, builds each
 * numbered dialog in onCreateDialog and adjusts it in onPrepareDialog before every showing.
 * Dialogs are requested by integer id through the inherited dialogManager; ids 101 to 199 are
 * passed to the superclass, and ids handled in neither switch go to SubscriptionDialogs. Durable
 * state sits in default SharedPreferences (personalize show count, provisioning-alert flag,
 * auto-update and forced-upgrade denial counters), so later calls to showPersonalizeDialog or
 * isForceUpgradeDenied read what earlier button handlers wrote. Subclasses supply the host
 * activity, retry scheduling, ads handling and the end of the upgrade flow.
 */
package com.lanrerex.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import analytics.VoicemailEventLogger;
import app.config4.ConfigManager;
import ui.dialog.AlertDialog2;
import ui.dialog.ProgressDialog;
import app.config2.Switches;
import app.http.StringUtil;
import app.logging.DebugLog;
import metrics.VvmAnalytics;
import app.net.UpgradeManager;
import app.permission.PermissionHelper;
import app.audio2.BrandTheme;

import com.lanrerex.app.vnotes.SubscriptionDialogs;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.widgets.SM_AppCompatCheckBox;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import com.dallenia.utils.ProvisioningStepTracker;

import java.util.Calendar;
import java.util.List;

/**
 * The fields dialogManager, pendingVnoteIds, totalCount and recreated, and the methods
 * refreshContent and refreshViews, come from the superclass chain, since none of them is declared
 * in this class.
 */
public abstract class SM_InboxDialogActivity extends com.lanrerex.app.activities.SM_DialogActivity
{
    /**
     * Written only by the delayed unsent check and read when dialog 24 is built, so the check must
     * store it before showDialog(24) for the count and the singular or plural wording to agree;
     * stays 0 until the first check finishes.
     */
    private int unsentMessageCount = 0;

    /**
     * Assigned only when dialog 14 is created with VTT lifecycle state 1; otherwise it stays null,
     * which onPrepareDialog checks before tinting.
     */
    protected ProgressDialog provisioningWaitDialog;
    /**
     * Replaced with a new ProgressDialog each time dialog 33 or 34 is created; its cancel listener
     * clears the pending vnote ids.
     */
    protected ProgressDialog moveWaitDialog;

    /**
     * -1 means there is no error to show: dialog 15 then returns null instead of an alert,
     * otherwise this code is formatted into the generic subscription error message.
     */
    protected int subscriptionErrorCode = -1;
    /**
     * Not set in this class; when true, cancelling the downloading dialog 8 counts as a
     * forced-upgrade denial even though the upgrade prompt itself was accepted.
     */
    protected boolean upgradePromptShown;

    /**
     * Static, so it is shared by every instance of every subclass for the life of the process;
     * once dialog 3 has been shown, showPersonalizeDialog returns early until the process
     * restarts.
     */
    protected static boolean personalizeDialogShown = false;

    /**
     * Per-instance guard so checkProvisionedState raises the folders-full dialog at most once per
     * activity instance; it is never cleared here.
     */
    protected boolean provisionedAlertShown = false;

    /**
     * Set by runUpgradeCheck before it contacts UpgradeManager; not read in this class.
     */
    protected boolean upgradeCheckDone = false;

    /**
     * Activity passed to the launch helpers and to startUpgrade; dialog 16 launches voicemail with
     * this activity instead, so subclasses may return a different one.
     */
    protected abstract Activity getHostActivity();
    /**
     * Called after dialog 350's disable-ads button has removed that dialog from the manager.
     */
    protected abstract void onAdsDisabled();
    /**
     * Called from doAlerts when Switches.enabledFlag is set and auto-forward was reset because of
     * an MDN change.
     */
    protected abstract void showMdnChangePrompt();
    /**
     * Called with 60000L by each retry branch of dialog 18, just before the matching retry task is
     * posted with 1000L.
     */
    protected abstract void scheduleRetry(long delay);
    /**
     * Called with true from the update-installed dialog's negative button after the auto-update
     * choice has been saved.
     */
    protected abstract void finishUpgradeFlow(boolean isUserCancel);

    /**
     * Every view refresh reruns checkProvisionedState after the base refresh, so the folders-full
     * alert and message counts follow changes between resumes as well as at resume time.
     */
    @Override
    protected void refreshViews()
    {
        super.refreshViews();
        checkProvisionedState();
        return;
    }

    /**
     * Shows dialog 1 only when the vnote count is over the global limit, the account is
     * provisioned and this instance has not shown it yet; the conditions are tested in that order,
     * so the count query runs on every call. VnoteManager.checkMessageCounts runs unconditionally
     * afterwards.
     */
    protected void checkProvisionedState()
    {
        if( VnoteHelper.isNumberVnotesOverGlobalLimit( getBaseContext() ) && VnoteManager.isProvisioned() && !provisionedAlertShown )
        {
            // Set before showDialog and never reset, so a later refresh or resume of the same
            // instance skips the alert even after the user has dismissed it.
            provisionedAlertShown = true;
            dialogManager.showDialog( 1 );
            VvmAnalytics.checkFoldersFull();
        }

        VnoteManager.checkMessageCounts();
    }

    /**
     * Runs three independent checks, so one call can queue several dialogs: with
     * Switches.enabledFlag set it shows the setup and activation notices and the auto-forward
     * reminder; with the required permissions it schedules the unsent check and the unsubscribe
     * dialogs; and with the flag set plus an MDN-caused auto-forward reset it asks the subclass to
     * prompt.
     */
    protected void doAlerts()
    {
        DebugLog.logDebug( 6, "doAlerts()" );

        if(Switches.enabledFlag)
        {
            showStartupNotifications();

            VnoteManager.showActivationToastIfNeeded(this);
            //check if we need to clear auto forward preference
            clearAutoForwardPreference();
        }

        // as long as we have the correct permissions
        if(PermissionHelper.hasRequiredPermissions(this))
        {
            // Delayed unsent check
            scheduleUnsentCheck();

            // Other-unsubscribe is checked before confirm-unsubscribe, and both are given the
            // dialog manager to show through.
            VnoteHelper.checkOtherUnsubscribeDialog(SM_InboxDialogActivity.this, dialogManager);

            VnoteHelper.checkConfirmUnsubscribeDialog( SM_InboxDialogActivity.this, dialogManager );
        }

        if(Switches.enabledFlag && VnoteManager.isAutoForwardResetDueToMdnChange())
        {
            DebugLog.logDebug(49, "AND-4850: Detected MDN Change. Will show prompt to user.");
            showMdnChangePrompt();
        }
    }

    /**
     * Marks the check as done, then asks UpgradeManager to check with force passed through and
     * VnoteManager's onUpgradeStatus as the callback; the two trailing false arguments are fixed.
     * The immediate return value is only written to the debug log, so any action on the outcome is
     * left to the callback.
     */
    protected void runUpgradeCheck(boolean force)
    {
        DebugLog.logDebug(6, "doUpgradeCheck");
        this.upgradeCheckDone = true;
        DebugLog.logDebug(6, "upgradeResult: " + UpgradeManager.getInstance().checkForUpgrade(VnoteManager.getInstance()::onUpgradeStatus, force, false, false));
    }

    /**
     * Gates run in a fixed order: already shown in this process, required permissions,
     * provisioned; then phone-state permission plus either contacts permission or the stored
     * 'contacts_ignored' choice. When all hold, a positive show count opens dialog 3 and anything
     * else falls to showProvisioningAlert. If the last gate fails nothing happens and the static
     * flag stays false, so a later call can try again.
     */
    public void showPersonalizeDialog()
    {
        if(personalizeDialogShown)
        {
            DebugLog.logDebug(6, "doPersonalizeDialog(): Already shown");
            return;
        }
        if(!PermissionHelper.hasRequiredPermissions(this))
        {
            DebugLog.logDebug(6, "doPersonalizeDialog(): Missing permissions");
            return;
        }
        if(!VnoteManager.isProvisioned())
        {
            DebugLog.logDebug(6, "doPersonalizeDialog(): Not yet provisioned");
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        // Defaults to 3 when never stored. Dialog 3 lowers it by one on Close or cancel and sets
        // it to 0 on Personalize or a checked box; dialog 16's voicemail button raises it by one.
        int showCount = prefs.getInt( "preference_vnotes_show_personalize_count", 3 );

        final boolean isPhonePermissionGranted = PermissionHelper.hasPhoneStatePermission(CM_App.getInstance());
        final boolean isContactsPermissionGranted = PermissionHelper.hasContactsPermission(CM_App.getInstance());
        final boolean isContactsPermissionIgnored = prefs.getBoolean("contacts_ignored", false);

        DebugLog.logDebug( 6, "doPersonalizeDialog(): showCount %d isPhonePremissionGranted %b isContactsPermissionGranted %b isContactsPermissionIgnored %b", showCount, isPhonePermissionGranted, isContactsPermissionGranted, isContactsPermissionIgnored);
        // show the personalize dialog if required and necessary permissions/ignore key are fulfilled
        if (isPhonePermissionGranted && (isContactsPermissionGranted || isContactsPermissionIgnored))
        {
            // If showCount > 0, show personalize dialog. Otherwise, show provisioning alert
            if(showCount > 0)
            {
                dialogManager.showDialog( 3 );
                // Set only on this branch, so the provisioning-alert branch can run again on every
                // later call.
                personalizeDialogShown = true;
            }
            else
            {
                showProvisioningAlert();
            }
        }
    }

    /**
     * Acts only while 'preference_vnotes_show_prov_alert' is true (default true). Provision state
     * 2 queues failure dialog 5, whose OK clears the flag; state 1 shows a success notice and
     * clears the flag at once; any other state leaves the flag set, so a later
     * showPersonalizeDialog call tries again. Example: state 2 and the user dismisses dialog 5
     * without OK, so the flag stays true and the failure can be offered again.
     */
    private void showProvisioningAlert()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        if( prefs.getBoolean( "preference_vnotes_show_prov_alert", true ) )
        {
            if( VnoteManager.getInstance().getProvisionState() == 2 )
            {
                dialogManager.showDialog( 5 );
            }
            else if( VnoteManager.getInstance().getProvisionState() == 1 )
            {
                String msg = getString( R.string.dialog_message_prov_success );

                VnoteHelper.showNotice( getBaseContext(), msg );

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean( "preference_vnotes_show_prov_alert", false );
                editor.commit();
            }
        }
    }

    /**
     * Compares two counts of folder 1 that differ only in the last argument; unequal counts delay
     * the check by 60000 ms (one minute), equal counts post it with no delay. The posted runnable
     * recounts with false, stores the result in unsentMessageCount and shows dialog 24 if it is
     * positive. Example: counts 4 and 1 give a one-minute wait, and a recount of 1 then shows the
     * singular title.
     */
    private void scheduleUnsentCheck()
    {
        // Even a zero delay goes through the Handler, so the check runs after the current message
        // finishes, not inside doAlerts. The no-argument Handler binds to the calling thread's
        // Looper, so this must be called on a thread that has one.
        int delay = 0;

        // wait a minute when the two outbox counts differ
        if(VnoteHelper.countFolderVnotes(this, 1, true, true) - VnoteHelper.countFolderVnotes(this, 1, true, false) != 0)
        {
            delay = 60000;
        }

        // Delayed unsent check
        new Handler().postDelayed( new Runnable()
        {
            @Override
            public void run()
            {
                // isFinishing is tested when the runnable fires, not when it is posted, because
                // the activity can start finishing during the wait; in that case only an error is
                // logged.
                if( !isFinishing())
                {
                    // get unsent message count
                    unsentMessageCount = VnoteHelper.countFolderVnotes( getBaseContext(), 1, true, false );

                    // show alert +outbox message
                    if( unsentMessageCount > 0 )
                    {
                        dialogManager.showDialog(24);
                    }
                }
                else
                {
                    DebugLog.logError( 6, "Where is Inbox!!? Want to display Unsent dialog" );
                }
            }
        }, delay );
    }

    /**
     * Delegates the voicemail setup dialog to VnoteHelper, passing the dialog manager and this
     * activity.
     */
    private void showStartupNotifications()
    {
        VnoteHelper.showVoicemailSetupDialog( dialogManager, this );
    }

    /**
     * Reads the 'show auto-forward dialog' flag with default false and the archive e-mail as the
     * forwarding target. If an address is present the flag is left set, so the reminder can still
     * fire on a later call after the address is removed.
     */
    private void clearAutoForwardPreference()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        boolean showAutoForwardDialog = prefs.getBoolean( "preference_show_auto_forward_dialog", false );
        String forwardTarget = VnoteManager.getArchiveEmail();
        // The auto-forward target is the archive e-mail address; empty means none is set.
        boolean noForwardTarget = !StringUtil.isNotEmpty( forwardTarget );

        // without a forwarding target, queue the dialog once and clear the flag
        if( showAutoForwardDialog && noForwardTarget )
        {
            dialogManager.showDialogPriority( 252, 10 );
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean( "preference_show_auto_forward_dialog", false );
            editor.commit();
        }
    }

    /**
     * True once the stored denial count reaches 2. updateForceUpgradeDenialCount never writes more
     * than 2, so 2 is the only value written here that gives true. Dialog 6 reads this at creation
     * to drop its Cancel path. Example: two cancels store 1 then 2, and the next creation of
     * dialog 6 offers Update only.
     */
    public static boolean isForceUpgradeDenied()
    {
        Context context = VnoteManager.getAppContext();
        final int mandatoryUpgradeDenialCount = PreferenceManager.getDefaultSharedPreferences(context).getInt("preference_force_upgrade_denial_count", 0);
        if(mandatoryUpgradeDenialCount >= 2)
        {
            return true;
        }

        return false;
    }

    /**
     * Set to true whenever dialog 6, 7 or 17 is created; handleAutoUpdateCancel overwrites it with
     * the checkbox state.
     */
    protected boolean autoUpdateChecked = false;
    /**
     * Not assigned here; when false the upgrade dialogs are built without the auto-update checkbox
     * and handleAutoUpdateCancel returns without changes.
     */
    protected boolean autoUpdateAvailable;
    protected int pendingAlertId;
    protected int pendingAlertCount = 0;
    /**
     * Holds dialog 3 from creation until a button or cancel handler sets it back to null.
     */
    protected AlertDialog2 personalizeDialog;

    /**
     * The platform calls this once per id and keeps the returned dialog until it is removed, so
     * anything computed here (unsent count, upgrade description, forced-upgrade variant) stays
     * fixed for later showings unless onPrepareDialog changes it or the dialog is removed. Ids 18,
     * 33 and 34 read args, so they must be requested with a Bundle. Ids 14 and 15 return null when
     * their state is missing.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        // The one-argument overload is used, so args are not forwarded for this range.
        if( (id > 100) && (id < 200) )
        {
            return super.onCreateDialog( id );
        }

        DebugLog.logDebug( 6, "onCreateDialog id %d", id );
        switch( id )
        {
            // The message is a Spannable with the menu icon drawn in place of its bracketed text;
            // see buildFoldersFullMessage.
            case 1:
                // folders full
                return new AlertDialog2.AlertDialogBuilder( SM_InboxDialogActivity.this ).setTitle( R.string.dialog_title_attention ).setMessage( buildFoldersFullMessage() ).setPositiveButton( R.string.dialog_button_ok, null ).create();
            case 2:
                // playback prepare error
                return new AlertDialog2.AlertDialogBuilder( this ).setTitle( R.string.dialog_title_attention ).setMessage( R.string.dialog_message_vnote_error_playback_prepare_error ).setPositiveButton( R.string.dialog_button_ok, null ).create();
            // Personalize prompt. The Personalize button, the Close button and cancellation each
            // update the stored show count and clear personalizeDialog, so the next
            // showPersonalizeDialog decision depends on which of them the user chose.
            case 3:
                {
                    // Create view to be added as message
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // Inflated with no parent; the checkbox found in it is captured by the Close
                    // and cancel handlers, where a checked box zeroes the show count.
                    View checkboxContainer = inflater.inflate(R.layout.alert_dialog_message_checkbox, null, false);
                    final SM_AppCompatCheckBox checkbox = (SM_AppCompatCheckBox) checkboxContainer.findViewById(R.id.checkbox);

                    DebugLog.logDebug( 6, "opening personalize dialog: ");

                    personalizeDialog = new AlertDialog2.AlertDialogBuilder( this )
                        .setTitle( R.string.dialog_title_personalize )
                        .setView( checkboxContainer )
                        .setPositiveButton( R.string.dialog_button_personalize, (dialog, which) -> {
                            VoicemailEventLogger.logPersonalizeVoicemailPrompt("PERSONALIZE");

                            // Opens voicemail in the subclass's host activity, then zeroes the
                            // show count regardless of the checkbox, so a later
                            // showPersonalizeDialog goes to the provisioning alert instead.
                            VnoteHelper.launchVoicemail(this.getHostActivity());

                            // Update preferences
                            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("preference_vnotes_show_personalize_count", 0);
                            // apply writes to disk in the background, but the new count is visible
                            // at once to later reads from the same preferences.
                            editor.apply();
                            dialog.dismiss();
                            personalizeDialog = null;
                        })
                        .setNegativeButton( R.string.dialog_button_close, (dlg, which) -> {
                            VoicemailEventLogger.logPersonalizeVoicemailPrompt("CANCEL");
                            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = prefs.edit();
                            // Read again at click time with the same default of 3 as
                            // showPersonalizeDialog. Example: stored 3 with the box unchecked
                            // stores 2; with the box checked stores 0; a stored 0 closed unchecked
                            // becomes -1, which showPersonalizeDialog treats like 0 because it
                            // tests count > 0.
                            int showCount = prefs.getInt( "preference_vnotes_show_personalize_count", 3 );

                            if(checkbox.isChecked())
                            {
                                // once the loop is left we will show provisioning alert
                                editor.putInt( "preference_vnotes_show_personalize_count", 0 );
                            }
                            else
                            {
                                editor.putInt( "preference_vnotes_show_personalize_count", showCount-1 );
                            }
                            editor.apply();
                            dlg.dismiss();

                            personalizeDialog = null;
                        }).setOnCancelListener( dialog -> {
                            // Same count update as the Close button, so dismissing with Back or an
                            // outside touch counts as a Close.
                            VoicemailEventLogger.logPersonalizeVoicemailPrompt("CANCEL");
                            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = prefs.edit();
                            int showCount = prefs.getInt("preference_vnotes_show_personalize_count", 3);

                            if (checkbox.isChecked()) {
                                // once the loop is left we will show provisioning alert
                                editor.putInt("preference_vnotes_show_personalize_count", 0);
                            } else {
                                editor.putInt("preference_vnotes_show_personalize_count", showCount - 1);
                            }
                            editor.apply();
                            dialog.dismiss();

                            personalizeDialog = null;

                        }).create();

                    // Back's key-up is passed to the activity's onKeyDown and its result returned,
                    // so if the activity consumes it the dialog's own Back handling is skipped;
                    // Back's key-down and all other keys return false and keep their default
                    // handling.
                    personalizeDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Equals KeyEvent.ACTION_UP.
                            final int Action_Up = 1;
                            switch (keyCode)
                            {
                                case KeyEvent.KEYCODE_BACK:
                                    if (event.getAction() == Action_Up)
                                    {
                                        return onKeyDown(keyCode, event);
                                    } else
                                    {
                                        return false;
                                    }
                                default:
                                    break;
                            }
                            return false;
                        }
                    });
                    return personalizeDialog;
                }
            // OK clears the provisioning-alert flag so showProvisioningAlert stops offering this;
            // dismissing by Back or outside touch leaves the flag set, so the failure can be shown
            // again.
            case 5:
                // provisioning failed
                return new AlertDialog2.AlertDialogBuilder( this ).setTitle( R.string.dialog_title_attention ).setMessage( R.string.dialog_message_prov_failed ).setPositiveButton( R.string.dialog_button_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).edit();
                        editor.putBoolean( "preference_vnotes_show_prov_alert", false );
                        editor.commit();
                    }
                } ).create();
            // Mandatory upgrade. Once isForceUpgradeDenied is true only Update is offered;
            // otherwise Cancel and the cancel listener each add a denial before handling the
            // checkbox. Both variants are non-cancelable and consume Back and Search, and the
            // variant is picked when the dialog is created, not at each showing.
            case 6:
                {
                    // mandatory upgrade
                    autoUpdateChecked = true;
                    String msg;

                    // Get the description text of the auto-update
                    msg = UpgradeManager.getCachedDescription();
                    // A cached description from UpgradeManager is preferred and rendered as HTML;
                    // null falls back to the mandated-upgrade string.
                    if(msg == null)
                    {
                        msg = getString(R.string.notification_message_mandated_upgrade);
                    }

                    CharSequence autoUpdateMessages[] = {getString(R.string.allow_auto_update)};
                    // One checkbox, starting from the stored auto-update setting.
                    boolean[] autoUpdateCheckedState = {VnoteManager.isAutoUpdateAllowed()};

                    // Disable the checkbox if Auto Update is not available
                    boolean autoUpdateEnabled = autoUpdateAvailable;

                    // When auto-update is unavailable the null arrays leave the dialog without a
                    // checkbox; handleAutoUpdateCancel reads item 0 only when auto-update is
                    // available, matching this.
                    AlertDialog2 alertDialog;
                    if(isForceUpgradeDenied())
                    {
                        alertDialog = new AlertDialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_title_check_upgrade)
                        .setMessage(Html.fromHtml(msg))
                        .setCheckboxes(autoUpdateEnabled ? autoUpdateMessages : null, autoUpdateEnabled ? autoUpdateCheckedState : null, null)
                        .setPositiveButton(R.string.dialog_check_update_button_update, new DialogInterface.OnClickListener()
                        {
                            // handleAutoUpdateCancel is called on Update too: it saves the
                            // checkbox state and, when the box is unchecked, advances the
                            // auto-update denial counter.
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Set user's update/download approach
                                handleAutoUpdateCancel(dialog);

                                // Show Downloading dialog
                                if(UpgradeManager.hasEnoughStorage())
                                {
                                    // The download starts only with enough storage; a 0 result
                                    // from startUpgrade shows downloading dialog 8 at priority 10,
                                    // any other result shows nothing here, and low storage shows
                                    // dialog 12.
                                    if(VnoteManager.getInstance().startUpgrade(getHostActivity()) == 0)
                                    {
                                        dialogManager.showDialogPriority(8, 10);
                                    }
                                }
                                else
                                {
                                    dialogManager.showDialog(12);
                                }
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener()
                        {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                switch (keyCode)
                                {
                                    case KeyEvent.KEYCODE_BACK:
                                    case KeyEvent.KEYCODE_SEARCH:
                                        // Consuming both keys, together with setCancelable(false),
                                        // keeps the prompt open until a button is pressed.
                                        return true;
                                    default:
                                        break;
                                }
                                return false;
                            }
                        }).setCancelable(false).create();
                    }
                    else
                    {
                        alertDialog = new AlertDialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_title_check_upgrade)
                        .setMessage(Html.fromHtml(msg))
                        .setCheckboxes(autoUpdateEnabled ? autoUpdateMessages : null, autoUpdateEnabled ? autoUpdateCheckedState : null, null)
                        .setPositiveButton(R.string.dialog_check_update_button_update, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Set user's update/download approach
                                handleAutoUpdateCancel(dialog);

                                // Show Downloading dialog
                                if(UpgradeManager.hasEnoughStorage())
                                {
                                    if(VnoteManager.getInstance().startUpgrade(getHostActivity()) == 0)
                                    {
                                        dialogManager.showDialogPriority(8, 10);
                                    }
                                }
                                else
                                {
                                    dialogManager.showDialog(12);
                                }
                            }
                        }).setNegativeButton(R.string.dialog_check_update_button_cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The forced-upgrade denial is counted before the checkbox is
                                // handled; after two such cancels the Update-only variant is
                                // built.
                                updateForceUpgradeDenialCount(false);
                                handleAutoUpdateCancel(dialog);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Because the dialog is non-cancelable, this runs only when code
                                // calls cancel() on it.
                                updateForceUpgradeDenialCount(false);
                                handleAutoUpdateCancel(dialog);
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener()
                        {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                switch (keyCode)
                                {
                                    case KeyEvent.KEYCODE_BACK:
                                    case KeyEvent.KEYCODE_SEARCH:
                                        return true;
                                    default:
                                        break;
                                }
                                return false;
                            }
                        }).setCancelable(false).create();
                    }

                    return alertDialog;
                }
            // Optional upgrade opened from settings. The checkbox appears only when auto-update is
            // available and has not failed. Update writes the checkbox state straight into
            // 'preference_allow_auto_update' without touching the denial counter, then starts the
            // download as dialog 6 does; Cancel goes through handleAutoUpdateCancel. Unlike dialog
            // 6 it sets no cancel or key listener.
            case 7:
                {
                    // optional upgrade from settings
                    autoUpdateChecked = true;
                    String msg;

                    // Get the description text of the auto-update
                    msg = UpgradeManager.getCachedDescription();
                    boolean isAutoUpgradeFailed = UpgradeManager.getInstance().isAutoUpdateFailed();
                    if(msg == null)
                    {
                        msg = getString(R.string.notification_message_optional_upgrade);
                    }

                    // Disable the checkbox if Auto Update is not available
                    boolean autoUpdateEnabled = false;
                    if(autoUpdateAvailable && !isAutoUpgradeFailed)
                    {
                        autoUpdateEnabled = true;
                    }

                    CharSequence autoUpdateMessages[] = {getString(R.string.allow_auto_update)};
                    boolean[] autoUpdateCheckedState = {VnoteManager.isAutoUpdateAllowed()};

                    AlertDialog2 alertDialog = new AlertDialog2.AlertDialogBuilder(this)
                            .setTitle(R.string.dialog_title_check_upgrade)
                            .setMessage(Html.fromHtml(msg))
                            .setCheckboxes( autoUpdateEnabled ? autoUpdateMessages : null, autoUpdateEnabled ? autoUpdateCheckedState : null, null )
                            .setPositiveButton(R.string.dialog_check_update_button_update, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if(autoUpdateAvailable)
                            {
                                AlertDialog2 alertDialogLoc = (AlertDialog2) dialog;

                                VnoteManager.getInstance();
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("preference_allow_auto_update", alertDialogLoc.isItemChecked(0));
                                editor.commit();
                            }

                            // Show Downloading dialog
                            if(UpgradeManager.hasEnoughStorage())
                            {
                                if(VnoteManager.getInstance().startUpgrade(getHostActivity()) == 0)
                                {
                                    dialogManager.showDialogPriority(8, 10);
                                }
                            }
                            else
                            {
                                dialogManager.showDialog(12);
                            }
                        }
                    }).setNegativeButton(R.string.dialog_check_update_button_cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            DebugLog.logInfo(6, "Handling Negative button for Update dialog");
                            handleAutoUpdateCancel(dialog);
                        }
                    }).create();

                    return alertDialog;
                }
            // Downloading progress. Cancel asks VnoteManager.attachToManager; only a 0 result
            // counts a forced-upgrade denial (when upgradePromptShown is true) and shows
            // cancelling dialog 9 at priority 10. Back and Search are consumed.
            case 8:
                {
                    // downloading
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setTitle(R.string.dialog_title_check_upgrade);
                    progressDialog.setMessage(getString(R.string.dialog_message_downloading));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setButton( DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            if(VnoteManager.getInstance().attachToManager() == 0)
                            {
                                if(upgradePromptShown)
                                {
                                    DebugLog.logDebug(6, "Mandatory Upgrade: Incrementing the counter as the user didn't cancel on Upgrade prompt but cancelled the Downloading dialog.");
                                    updateForceUpgradeDenialCount(false);
                                }
                                dialogManager.showDialogPriority(9, 10);
                            }
                        }
                    });
                    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyevent) {
                            switch (keyCode)
                            {
                                case KeyEvent.KEYCODE_BACK:
                                case KeyEvent.KEYCODE_SEARCH:
                                    return true;
                                default:
                                    break;
                            }
                            return false;
                        }
                    });
                    return progressDialog;
                }
            // Cancelling progress with no buttons and with Back and Search consumed, so it stays
            // until dismissed from code.
            case 9:
                {
                    // cancelling the upgrade
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.dialog_message_canceling));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            switch (keyCode)
                            {
                                case KeyEvent.KEYCODE_BACK:
                                case KeyEvent.KEYCODE_SEARCH:
                                    return true;
                                default:
                                    break;
                            }
                            return false;
                        }
                    });
                    return progressDialog;
                }
            case 10:
                return new AlertDialog2.AlertDialogBuilder(this)
                    .setTitle(getString(R.string.dialog_title_attention))
                    .setMessage(R.string.dialog_message_upgrade_connection_failure)
                    .setPositiveButton(R.string.dialog_button_ok, null)
                    .create();
            // Both buttons only dismiss.
            case 11:
                return new AlertDialog2.AlertDialogBuilder(this)
                    .setTitle(getString(R.string.dialog_title_attention))
                    .setMessage(R.string.dialog_message_upgrade_general_failure)
                    .setPositiveButton(R.string.dialog_button_ok, null)
                    .setNegativeButton(R.string.dialog_button_cancel, null)
                    .create();
            case 12:
                return new AlertDialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_title_attention)
                        .setMessage(R.string.dialog_message_upgrade_no_file_space)
                        .setPositiveButton(R.string.dialog_button_ok, null)
                        .create();
            // Configure now opens auto-forward settings in the host activity; Cancel only
            // dismisses.
            case 13:
                return new AlertDialog2.AlertDialogBuilder(this)
                    .setTitle(R.string.carbon_copy)
                    .setMessage(R.string.dialog_message_configure_carboncopy)
                    .setPositiveButton( R.string.dialog_button_configure_now, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                            VnoteHelper.launchAutoForwardSettings(getHostActivity());
                        }
                    })
                    .setNegativeButton( R.string.dialog_button_cancel, null )
                    .create();
            // Provisioning wait. Built only when the cached subscription's VTT lifecycle state is
            // 1; other states return null, so no dialog is produced for this request. A cached
            // subscription must exist when this id is requested.
            case 14:
                {
                    int state = VnoteManager.getCachedSubscription().getVttLifecycleState();
                    DebugLog.logDebug( 6, "DIALOG_PROVISIONING_WAIT: state =  " + state);
                    if(state == 1)
                    {
                        provisioningWaitDialog = new ProgressDialog( this );
                        DebugLog.logInfo( 6, "mVttLoadinganimationDialog is created for DIALOG_PROVISIONING_WAIT " +this);
                        provisioningWaitDialog.setTitle( getString( R.string.dialog_title_vtt_loading_animation ) );
                        provisioningWaitDialog.setIndeterminate( true );
                        provisioningWaitDialog.setMessage( getString( R.string.dialog_message_vtt_loading_animation ) );
                        provisioningWaitDialog.setCanceledOnTouchOutside( false );
                        provisioningWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                        {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_BACK:
                                        // Back finishes the activity, not just the dialog; the
                                        // listener does not check the action, so it fires on
                                        // key-down and again on key-up.
                                        finish();
                                        return true;
                                    default:
                                        ;
                                }
                                return false;
                            }
                        });
                        return provisioningWaitDialog;
                    }
                    else
                    {
                        return null;
                    }
                }
            // Example: with subscriptionErrorCode 500 the generic message is formatted with 500;
            // with -1 no dialog is produced.
            case 15:
                {
                    if(subscriptionErrorCode == -1)
                    {
                        return null;
                    }

                    String errorMsg = String.format(getString(R.string.dialog_message_vtt_error_code_getsubscription_generic), subscriptionErrorCode);
                    return new AlertDialog2.AlertDialogBuilder(this)
                            .setTitle(R.string.dialog_title_vtt_account_error)
                            .setMessage(errorMsg)
                            .setPositiveButton(R.string.dialog_button_ok, null)
                            .create();
                }
            // Non-cancelable retrieval-delay notice with text from ProvisioningStepTracker. OK
            // only dismisses. Calling voicemail uses this activity and adds one to the personalize
            // show count, defaulting to 0 here rather than 3, so a stored 0 becomes 1 and
            // showPersonalizeDialog can offer dialog 3 again once its static flag allows.
            case 16:
                {
                    String infoMessage = ProvisioningStepTracker.getInstance().getActivateRetryMessage();

                    return new AlertDialog2.AlertDialogBuilder( this )
                            .setTitle( R.string.dialog_title_voicemail_retrieval_delay )
                            .setMessage( infoMessage ).setCancelable( false )
                            .setPositiveButton( R.string.dialog_button_ok, (dialog, which) -> { })
                            .setNegativeButton( R.string.call_voicemail_button, (dialog, which) -> {
                                VnoteHelper.launchVoicemail( this );

                                SharedPreferences prefsLocal = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                int personalizeCount = prefsLocal.getInt( "preference_vnotes_show_personalize_count", 0 );

                                SharedPreferences.Editor editor = prefsLocal.edit();
                                editor.putInt( "preference_vnotes_show_personalize_count", personalizeCount + 1);
                                editor.commit();
                            } )
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                // Returns false for every key, so keys keep their default
                                // handling.
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    return false;
                                }
                            } )
                            .create();
                }
            // Optional upgrade. Update, Cancel and cancel each first check whether a push-based
            // optional upgrade prompt was shown: if so that marker is cleared, otherwise
            // applyUpgradeChoice records the choice with the checkbox state. Only Update then goes
            // on to the storage check and download, as in dialog 6.
            case 17:
                {
                    // optional upgrade
                    autoUpdateChecked = true;
                    String msg;

                    // Get the description text of the auto-update
                    msg = UpgradeManager.getCachedDescription();

                    if(msg == null)
                    {
                        msg = getString(R.string.notification_message_optional_upgrade);
                    }
                    // The trailing HTML break adds a line after the description.
                    msg = msg + "<br>";

                    AlertDialog2 alertDialog = new AlertDialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_title_check_upgrade)
                        .setMessage(Html.fromHtml(msg))
                        .setPositiveButton(R.string.dialog_check_update_button_update, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                AlertDialog2 alertDialogLoc = (AlertDialog2) dialog;
                                if (VnoteManager.isPushBasedOptionalUpgradeShown(getApplicationContext()))
                                {
                                    DebugLog.logDebug(6, "Upgrade: Suppressing CONFIG Msg based Upgrade Dialog display");
                                    VnoteManager.setPushBasedOptionalUpgrade(getApplicationContext(), false, true);
                                } else
                                {
                                    applyUpgradeChoice(alertDialogLoc.isItemChecked(0), true);
                                }

                                // Show Downloading dialog
                                if (UpgradeManager.hasEnoughStorage())
                                {
                                    if (VnoteManager.getInstance().startUpgrade(getHostActivity()) == 0)
                                    {
                                        dialogManager.showDialogPriority(8, 10);
                                    }
                                } else
                                {
                                    dialogManager.showDialog(12);
                                }
                            }
                        }).setNegativeButton(R.string.dialog_check_update_button_cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                AlertDialog2 alertDialogLoc = (AlertDialog2) dialog;
                                if (VnoteManager.isPushBasedOptionalUpgradeShown(getApplicationContext()))
                                {
                                    DebugLog.logDebug(6, "Upgrade: Suppressing CONFIG Msg based Upgrade Dialog display");
                                    VnoteManager.setPushBasedOptionalUpgrade(getApplicationContext(), false, true);
                                } else
                                {
                                    applyUpgradeChoice(alertDialogLoc.isItemChecked(0), true);
                                }
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                AlertDialog2 alertDialogLoc = (AlertDialog2) dialog;
                                if (VnoteManager.isPushBasedOptionalUpgradeShown(getApplicationContext()))
                                {
                                    DebugLog.logDebug(6, "Upgrade: Suppressing CONFIG Msg based Upgrade Dialog display");
                                    VnoteManager.setPushBasedOptionalUpgrade(getApplicationContext(), false, true);
                                } else
                                {
                                    applyUpgradeChoice(alertDialogLoc.isItemChecked(0), true);
                                }
                            }
                        }).create();

                    return alertDialog;
                }
            // Title and message come from args; missing keys fall back to the provisioning-error
            // title for both. The negative button depends on the title: validate-subscriber gets a
            // reset button, server-connection errors get none, and every other title gets Retry
            // now, which acts only for the four retry titles below and otherwise just dismisses.
            case 18:
                {
                    // provisioning error with title and message from the arguments
                    final int titleResId = args.getInt("titleResId", R.string.dialog_title_provisioning_error);
                    String errorMessage = args.getString("message", getString(R.string.dialog_title_provisioning_error));
                    AlertDialog2.AlertDialogBuilder builder = new AlertDialog2.AlertDialogBuilder(this)
                            .setTitle(titleResId)
                            .setMessage(errorMessage)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_button_ok, (dialog, which) -> dialog.dismiss());
                    if (titleResId == R.string.dialog_title_validate_subscriber_error)
                    {
                        builder.setNegativeButton(R.string.dialog_reset_button_ok, (dialog, which) -> {
                            DebugLog.logDebug(23, "DIALOG_ACCOUNT_VERIFICATION_ERROR: resetting");
                            // The reset runs later through VnoteManager.postDelayed with delay 10,
                            // outside the click handler.
                            VnoteManager.postDelayed(new AccountVerificationResetTask(this), 10L);
                        });
                    }
                    else if (titleResId != R.string.dialog_title_server_connection_error
                            && titleResId != R.string.dialog_title_validate_subscriber_error)
                    {
                        builder.setNegativeButton(R.string.dialog_button_retry_now, (dialog, which) -> {
                            if (titleResId == R.string.dialog_title_fetch_fcm_token_error)
                            {
                                DebugLog.logDebug(23, "DIALOG_FETCH_FCM_TOKEN_FAILED: retrying fetching FCM token");
                                // Each retry branch first asks the subclass to schedule a retry
                                // with 60000L, then posts its task with 1000L; every task holds
                                // this activity.
                                scheduleRetry(60000L);
                                VnoteManager.postDelayed(new FcmRetryTask(this), 1000L);
                            }
                            else if (titleResId == R.string.dialog_title_fetch_remote_config_error)
                            {
                                DebugLog.logDebug(23, "DIALOG_FETCH_REMOTE_CONFIG_FAILED: retrying fetching remote config");
                                scheduleRetry(60000L);
                                VnoteManager.postDelayed(new RemoteConfigRetryTask(this), 1000L);
                            }
                            else if (titleResId == R.string.dialog_title_invalid_device_params_error)
                            {
                                DebugLog.logDebug(23, "DIALOG_FAILED_TO_READ_DEVICE_PARAMS_ERROR: retrying reading device params");
                                scheduleRetry(60000L);
                                VnoteManager.postDelayed(new DeviceParamsRetryTask(this), 1000L);
                            }
                            else if (titleResId == R.string.dialog_title_unsupported_carrier_error)
                            {
                                DebugLog.logDebug(23, "DIALOG_UNSUPPORTED_CARRIER_ERROR: retrying fetching remote config");
                                scheduleRetry(60000L);
                                VnoteManager.postDelayed(new CarrierRetryTask(this), 1000L);
                            }
                        });
                    }
                    return builder.create();
                }
            // Message left empty here; onPrepareDialog fills in the saved-folder count before
            // every showing.
            case 22:
                // saved folder at limit
                return new AlertDialog2.AlertDialogBuilder( this ).setTitle( R.string.dialog_title_saved_at_limit ).setMessage( "" ).setPositiveButton( R.string.dialog_button_ok, null ).create();
            // Unsent messages. Wording is chosen from unsentMessageCount when the dialog is
            // created: 1 gives the singular title and noun, 2 or more the plural ones. Example:
            // count 3 gives '3', a space, the plural noun, then the try-again string, with no
            // separator added before that string. View messages opens the outbox in the host
            // activity.
            case 24:
                {
                    // unsent messages
                    String unsentTitle;
                    String minutes;
                    if(unsentMessageCount > 1)
                    {
                        unsentTitle = getResources().getString( R.string.unsent_title_plural );
                        minutes = getResources().getString( R.string.messages );
                    }
                    else
                    {
                        unsentTitle = getResources().getString( R.string.unsent_title );
                        minutes = getResources().getString( R.string.message );
                    }

                    String message = (unsentMessageCount + " " + minutes + getResources().getString( R.string.couldn_t_send_try_again ) );

                    return new AlertDialog2.AlertDialogBuilder( this ).setTitle( unsentTitle ).setMessage( message )
                                .setPositiveButton( R.string.view_messages, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick( DialogInterface dialog, int which )
                                    {
                                        VnoteHelper.launchOutbox(getHostActivity());
                                    }

                                } ).setNegativeButton( R.string.cancel, null ).create();
                }
            // Update installed. The description is ConfigManager's string for key 1291 when
            // non-empty, else the default update text. Both buttons save the checkbox state with
            // setAllowAutoUpdate; Show tips also opens SM_OOBE_MainActivity marked as started from
            // quick tips, and the other button ends the flow with finishUpgradeFlow(true).
            // Non-cancelable with Back and Search consumed, so its cancel listener, which counts a
            // forced-upgrade denial, runs only on a cancel() from code.
            case 29:
                {
                    // update installed
                    AlertDialog2 alertDialog;

                    String mandatoryStringFromConfigServer = ConfigManager.getInstance().getStringOr(1291, 0, "");

                    String popupDescription = (TextUtils.isEmpty(mandatoryStringFromConfigServer) ? getString(R.string.dialog_message_app_update_text) : mandatoryStringFromConfigServer);
                    CharSequence autoUpdateMessages[] = {getString(R.string.allow_auto_update)};
                    boolean[] autoUpdateCheckedState = {VnoteManager.isAutoUpdateAllowed()};

                    // Disable the checkbox if Auto Update is not available
                    boolean autoUpdateEnabled = false;
                    if(autoUpdateAvailable)
                    {
                        autoUpdateEnabled = true;
                    }

                    alertDialog = new AlertDialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_title_update_installed)
                        .setMessage(Html.fromHtml(popupDescription))
                        .setCheckboxes(autoUpdateEnabled ? autoUpdateMessages : null, autoUpdateEnabled ? autoUpdateCheckedState : null, null)
                        .setPositiveButton( R.string.dialog_button_show_tips, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                AlertDialog2 alertDialog = (AlertDialog2) dialog;
                                boolean isAutoUpdateChecked = alertDialog.isItemChecked(0);
                                VnoteManager.getInstance().setAllowAutoUpdate(isAutoUpdateChecked);

                                // Launch the quick tips screen
                                Intent startIntent = new Intent(getBaseContext(), SM_OOBE_MainActivity.class);
                                startIntent.putExtra("is_started_from_quick_tips", true);
                                startActivity(startIntent);
                            }
                        })
                        .setNegativeButton( R.string.dialog_update_button_ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            AlertDialog2 alertDialog = (AlertDialog2) dialog;
                            boolean isAutoUpdateChecked = alertDialog.isItemChecked(0);
                            VnoteManager.getInstance().setAllowAutoUpdate(isAutoUpdateChecked);

                            finishUpgradeFlow(true);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            updateForceUpgradeDenialCount(false);
                            handleAutoUpdateCancel(dialog);
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            switch (keyCode)
                            {
                                case KeyEvent.KEYCODE_BACK:
                                case KeyEvent.KEYCODE_SEARCH:
                                    return true;
                                default:
                                    break;
                            }
                            return false;
                        }
                    })
                    .setCancelable(false).create();

                    return alertDialog;
                }
            // Ads-enabled notice; OK calls VnoteHelper.showPendingDialog with the host activity,
            // while cancelling skips that call.
            case 32:
                {
                    // ads enabled
                    AlertDialog2 alertDialog = new AlertDialog2.AlertDialogBuilder( this )
                            .setTitle(R.string.dialog_title_show_ads_enabled)
                            .setMessage(R.string.dialog_msg_show_ads_enabled)
                            .setPositiveButton( R.string.dialog_button_ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int whichButton )
                            {
                                VnoteHelper.showPendingDialog(getHostActivity());
                            }
                        }).create();
                    alertDialog.setCancelable(true);
                    return alertDialog;
                }
            // Move wait, shared by ids 33 and 34. Outside-touch cancelling is turned off only when
            // args hold false for 'extra_canceled_on_touchout_side' (default true).
            case 33:
            case 34:
                {
                    // move wait
                    moveWaitDialog = new ProgressDialog( this );
                    moveWaitDialog.setTitle( getString( R.string.dialog_title_move_to_inbox_wait ) );
                    moveWaitDialog.setIndeterminate( true );

                    boolean isCancelable = args.getBoolean("extra_canceled_on_touchout_side", true);

                    if (!isCancelable)
                    {
                        moveWaitDialog.setCanceledOnTouchOutside(isCancelable);
                    }

                    moveWaitDialog.setOnKeyListener( new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent keyevent )
                        {
                            return false;
                        }

                    } );
                    // Consumes Back's key-up, which keeps Back from cancelling the dialog;
                    // key-down and other keys pass through.
                    moveWaitDialog.setOnKeyListener( new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent keyevent )
                        {
                            return keyCode == KeyEvent.KEYCODE_BACK && keyevent.getAction() == KeyEvent.ACTION_UP;
                        }
                    } );
                    // On cancel the inherited pendingVnoteIds list is cleared in place and the
                    // content refreshed; a null list skips both.
                    moveWaitDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Clear it here to refresh the content.
                            List<Integer> vnotes = pendingVnoteIds;
                            if (vnotes != null)
                            {
                                vnotes.clear();
                                refreshContent();
                            }
                        }
                    });
                    return moveWaitDialog;
                }
        }

        // Ids not matched above, such as 208, 252 and 350, are built by SubscriptionDialogs with
        // the same args.
        return SubscriptionDialogs.getInstance().buildDialog(this, id, dialogManager,args);
    }

    /**
     * reset stores 0; otherwise the stored count rises by one up to a cap of 2. Example: 0 becomes
     * 1, 1 becomes 2, and 2 stays 2, which is the value isForceUpgradeDenied tests. commit writes
     * synchronously before returning.
     */
    protected void updateForceUpgradeDenialCount(boolean reset)
    {
        Context context = VnoteManager.getAppContext();
        int count = PreferenceManager.getDefaultSharedPreferences(context).getInt("preference_force_upgrade_denial_count", 0);
        if(reset)
        {
            count = 0;
        }
        else
        {
            count = count < 2 ? ++count : count;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("preference_force_upgrade_denial_count", count);
        editor.commit();
    }

    /**
     * Does nothing unless auto-update is available, because the checkbox exists only then. Saves
     * the checkbox state; an unchecked box adds one to 'preference_allow_auto_update_count'. While
     * unchecked and short of 2 the new count is stored; when it reaches 2, or whenever the box is
     * checked, applyUpgradeChoice(true, !checked) runs and the count resets to 0. Example:
     * unchecked at 0 stores 1; unchecked again reaches 2, calls applyUpgradeChoice(true, true) and
     * stores 0.
     */
    private void handleAutoUpdateCancel(DialogInterface dialog)
    {
        if(autoUpdateAvailable)
        {
            AlertDialog2 alertDialogLoc = (AlertDialog2) dialog;

            boolean isAutoUpdateChecked = alertDialogLoc.isItemChecked(0);

            DebugLog.logDebug(6,"In Auto Update flow. Handling User cancel operation while Auto Update checkbox is off");

            VnoteManager.getInstance();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
            int autoUpdateDenialCount = prefs.getInt("preference_allow_auto_update_count", 0);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("preference_allow_auto_update", isAutoUpdateChecked);

            //Handling auto-update counter updates
            if(!isAutoUpdateChecked)
            {
                ++autoUpdateDenialCount;
            }

            if(!isAutoUpdateChecked && autoUpdateDenialCount != 2)
            {
                editor.putInt("preference_allow_auto_update_count", autoUpdateDenialCount);
            }
            else
            {
                // Runs before the commit below, so applyUpgradeChoice reads the auto-update flag
                // as stored before this call, not the value just put into the editor.
                applyUpgradeChoice(true, !isAutoUpdateChecked);
                editor.putInt("preference_allow_auto_update_count", 0);
            }

            editor.commit();

            // Mirrors the final checkbox state into the field that dialog creation sets to true.
            autoUpdateChecked = isAutoUpdateChecked;
        }
    }

    /**
     * When autoUpdateDenyUpdate is true and the stored auto-update flag is false (default true),
     * records the current time as the optional prompt's last-shown time. In every case it then
     * stores the optional-upgrade preference with denyUpdate and clears notification three through
     * VnoteManager.
     */
    private void applyUpgradeChoice(boolean denyUpdate, boolean autoUpdateDenyUpdate)
    {
        DebugLog.logInfo(6, "In SetDontShowOptionalUpgradePreference");

        if (autoUpdateDenyUpdate)
        {
            VnoteManager.getInstance();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
            boolean autoUpdateFlag = prefs.getBoolean("preference_allow_auto_update", true);
            if (!autoUpdateFlag)
            {
                DebugLog.logDebug(6, "Auto Upgrade: Cancel tapped....");
                // Milliseconds since the epoch from the default calendar.
                long millisecondTime = Calendar.getInstance().getTimeInMillis();
                VnoteManager.setOptionalUpgradePromptLastShown(millisecondTime);
            }
        }
        VnoteManager.setOptionalUpgradePreference(this, false, denyUpdate);
        VnoteManager.clearNotificationThree();
    }

    /**
     * Replaces the text from the first '(' through the first ')' of the folders-full string with a
     * 40 by 40 image: the menu icon layered over a rectangle in the brand primary color. Example:
     * for 'Tap (menu) to delete' the indices 4 and 9 give span [4, 10), covering '(menu)'. If the
     * drawable is null the plain text is returned; the string must contain both brackets, in that
     * order.
     */
    private SpannableString buildFoldersFullMessage()
    {
        String msg = getString( R.string.dialog_message_folders_full );
        SpannableString statusString = new SpannableString( msg );

        // convert the bracketed placeholder to an icon imagespan
        int menuIconId = VnoteHelper.getMenuIcon(getBaseContext());
        Drawable menuIconDrawable = getResources().getDrawable(menuIconId, getTheme());
        // Bounds are in pixels, so the image keeps this size at every screen density.
        int baseSpan = 40;
        if(menuIconDrawable != null)
        {
            menuIconDrawable.setBounds(new Rect(0, 0, baseSpan, baseSpan));

            GradientDrawable rect = new GradientDrawable();
            rect.setShape(GradientDrawable.RECTANGLE);
            rect.setColor(BrandTheme.getPrimaryColor(getBaseContext()));

            Drawable[] layers = new Drawable[2];
            layers[0] = rect;
            layers[1] = menuIconDrawable;

            LayerDrawable layerDrawable = new LayerDrawable(layers);
            // The layer bounds copy the icon's, so the background rectangle fills the same square
            // behind it.
            layerDrawable.setBounds(menuIconDrawable.getBounds());

            // The end index is one past ')' so the closing bracket is covered too;
            // INCLUSIVE_EXCLUSIVE lets text inserted at the start join the span.
            statusString.setSpan(new ImageSpan(layerDrawable, ImageSpan.ALIGN_BASELINE), getString(R.string.dialog_message_folders_full).indexOf("("), getString(R.string.dialog_message_folders_full).indexOf(")") + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return statusString;
    }

    /**
     * Called before every showing. Other ids are first attached to dialogManager, then adjusted
     * per id (messages recounted, buttons or listeners rewired), and ids not listed go to
     * SubscriptionDialogs.prepareDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog )
    {
        if( ( id > 100 ) && ( id  < 200 ) )
        {
            super.onPrepareDialog( id, dialog );
            return;
        }

        DebugLog.logDebug( 6, "onPrepareDialog id %d", id );
        // Attached before the switch, so the manager tracks even the ids whose case only logs.
        dialogManager.attachDialog( id, dialog );

        switch( id )
        {
            case 14:
                DebugLog.logDebug( 6, "onPrepareDialog DIALOG_PROVISIONING_WAIT "+this );
                if(provisioningWaitDialog != null)
                {
                    // Null when dialog 14 was not built for state 1.
                    provisioningWaitDialog.applyTint();
                }
                break;
            case 16:
                DebugLog.logDebug( 6, "onPrepareDialog id %d DIALOG_PROVISIONING_WAIT_TIMEOUT_ERROR", id );
                break;
            case 18:
                DebugLog.logDebug( 6, "onPrepareDialog id %d DIALOG_PROVISIONING_ERROR", id );
                break;
            // Dialog 350 is built by SubscriptionDialogs; its positive button is replaced on each
            // showing with the disable-ads action, which removes the dialog from the manager
            // before calling onAdsDisabled.
            case 350:
                ((AlertDialog2) dialog).setButton( DialogInterface.BUTTON_POSITIVE, getString( R.string.preference_mrcbased_disable_ads ), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogManager.removeDialog(350);

                        onAdsDisabled();
                    }
                });
                break;
            // Recounts directory 5 on each showing and formats the plural message with it.
            // Example: a count of 12 picks the plural form for 12.
            case 22:
            {
                // show a dialog alerting the user that it's move time
                VnoteManager.getInstance();
                int currentCount = VnoteHelper.countVnotesInDir( VnoteManager.getAppContext(), 5 );

                AlertDialog2 alertDialog = (AlertDialog2) dialog;
                alertDialog.setMessage(VnoteManager.formatWithSingleArg(this, R.plurals.dialog_message_saved_folder_full_to_move, currentCount));
            }
            break;

            // Cancel removes dialog 208 through dialogManager when there is one, else with the
            // activity's removeDialog, so the next request builds it afresh instead of reusing the
            // cancelled one.
            case 208:
            {
                // Handle dialog cancel via back key press
                ((AlertDialog2) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if(dialogManager!= null)
                        {
                            dialogManager.removeDialog(id);
                        }
                        else
                        {
                            removeDialog(id);
                        }
                    }
                });
            }
                break;

            // Only id 33 gets this message; it passes totalCount, 1 and totalCount to the plural
            // formatter. Example: totalCount 5 picks the plural form for 5 with arguments 1 and 5.
            // Id 34 falls to SubscriptionDialogs.prepareDialog instead.
            case 33:
                {
                    ProgressDialog progressDialog = (ProgressDialog) dialog;
                    progressDialog.setMessage(VnoteManager.formatWithTwoArgs(getApplicationContext(), R.plurals.dialog_message_multi_move, totalCount, 1, totalCount));
                    break;
                }

            // Back key-up and the negative button run the same teardown: clear the
            // confirm-unsubscribe flag, remove the dialog, reset VnoteHelper's dialog state and,
            // for 215, log BACK_KEY or NO_THANKS. Setting a View.OnClickListener on the button
            // replaces the dialog's own handler, so the button no longer dismisses by itself; the
            // removal does that.
            case 215:
            case 321:
            {
                ((AlertDialog2)dialog).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        switch (keyCode)
                        {
                            case KeyEvent.KEYCODE_BACK:
                                if (event.getAction() == KeyEvent.ACTION_UP)
                                {
                                    VnoteManager.setShowVttConfirmUnsub(0);
                                    if(dialogManager!= null)
                                    {
                                        dialogManager.removeDialog(id);
                                    }
                                    else
                                    {
                                        removeDialog(id);
                                    }

                                    VnoteHelper.resetDialogState();

                                    if(id == 215)
                                    {
                                        VoicemailEventLogger.logFreeTrialEndedPrompt("BACK_KEY");
                                    }
                                    return true;
                                }
                                return false;
                            default:
                                return false;
                        }
                    }
                });

                ((AlertDialog2)dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        VnoteManager.setShowVttConfirmUnsub(0);
                        if(dialogManager!= null)
                        {
                            dialogManager.removeDialog(id);
                        }
                        else
                        {
                            removeDialog(id);
                        }
                        VnoteHelper.resetDialogState();
                        if(id == 215)
                        {
                            VoicemailEventLogger.logFreeTrialEndedPrompt("NO_THANKS");
                        }
                    }
                });
            }
            break;

            // Ids not listed here, including 34, 252 and 321's neighbours handled elsewhere, are
            // prepared by SubscriptionDialogs.
            default:
                SubscriptionDialogs.getInstance().prepareDialog(this, id, dialog);
                break;
        }
    }

    /**
     * Each resume of an instance that was not recreated repeats the check that refreshViews also
     * runs, and provisionedAlertShown keeps the folders-full alert from repeating within the
     * instance.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // A recreated activity skips the provisioned-state check.
        if( recreated )
        {
            return;
        }

        // check provisioned state
        checkProvisionedState();
    }
}
