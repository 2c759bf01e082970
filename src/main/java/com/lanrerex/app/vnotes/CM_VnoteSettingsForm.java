/*
 * Builds a settings screen from one of two preference XML resources, links its entries to other
 * forms, and runs an app-upgrade flow through managed dialogs. Upgrade callbacks (onStatus,
 * onUpgradeComplete, onUpgradeResult) pack their results into Messages and post them to
 * messageHandler, so every dialog change happens in handleMessage. handleMessage first removes the
 * matching progress dialog and then picks the next dialog from the message arguments.
 * onCreateDialog builds dialogs by id and hands unknown ids to SubscriptionDialogs, and
 * onPrepareDialog splits ids the same way. onResume restarts the activity if the resolved theme
 * changed since onCreate; otherwise it registers with VnoteManager until onPause.
 */
package com.lanrerex.app.vnotes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import analytics.VoicemailEventLogger;
import app.audio2.BrandTheme;
import app.config2.FeatureFlags;
import app.config2.Switches;
import app.log2.VvmLog;
import app.logging.DebugLog;
import app.net.UpgradeStatusListener;
import app.net.UpgradeManager;
import app.permission.ToastBottomSheet;
import blocking.BlockedNumbersStore;
import com.lanrerex.app.utils.preferences.SM_Preference;
import com.lanrerex.integration.app.CM_App;
import com.lanrerex.integration.app.CM_PreferenceForm;
import com.albebex.vvm.R;
import metrics.VvmAnalytics;
import mms.ServiceEventListener;
import remoteconfig.RemoteConfigManager;
import ui.dialog.AlertDialog2;
import ui.dialog.ProgressDialog;

/**
 * The listener interfaces let the upgrade manager, preferences, dialogs and service events call
 * back into this activity; several of them only post to messageHandler or return a fixed value.
 */
public final class CM_VnoteSettingsForm extends CM_PreferenceForm implements UpgradeStatusListener,
        UpgradeManager.CompletionCallback, UpgradeManager.ResultCallback, Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, DialogInterface.OnKeyListener, ServiceEventListener {
    
    /**
     * Set from bit 0 of the flags in the latest MESSAGE_UPGRADE.
     */
    private boolean upgradeAvailable = false;
    /**
     * Set from bit 1 of the same flags; it only matters when upgradeAvailable is also true.
     */
    private boolean forceUpgrade = false;
    /**
     * Gates the "no upgrade" and failure dialogs after a status result; handleMessage resets it to
     * false after every MESSAGE_UPGRADE, whatever the outcome.
     */
    private boolean checkPending = false;
    /**
     * Kept so onKey can recognise the mandated-upgrade dialog by identity and swallow Back and
     * Search for it.
     */
    private AlertDialog2 upgradeDialog;
    /**
     * Each progress dialog is stored when onCreateDialog builds it and nulled when handleMessage
     * removes it, so a non-null field means that dialog may still be on screen.
     */
    private ProgressDialog downloadingDialog;
    private ProgressDialog checkingDialog;
    private ProgressDialog cancelingDialog;
    /**
     * Created without an explicit Looper, so it is bound to the looper of the thread constructing
     * the activity; callbacks only post here, and the dialogs are touched only inside
     * handleMessage.
     */
    private volatile Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case MESSAGE_UPGRADE:
                    // removeDialog also drops the cached instance, so the next showDialog for this
                    // id rebuilds it through onCreateDialog.
                    if (checkingDialog != null){
                        removeDialog(DIALOG_CHECKING);
                        checkingDialog = null;
                    }
                    
                    // arg2 holds the check result, arg1 the upgrade flags
                    switch (msg.arg2){
                        // Result 0 means the check succeeded and the flags are decoded: arg1 = 3
                        // gives available and forced, so the mandated dialog; arg1 = 1 gives the
                        // optional confirm dialog; arg1 = 2 sets forceUpgrade, but with
                        // upgradeAvailable false no upgrade dialog appears.
                        case 0:
                            upgradeAvailable = ((msg.arg1 & 1) != 0);
                            forceUpgrade = ((msg.arg1 & 2) != 0);
                            if (upgradeAvailable){
                                if (forceUpgrade){
                                    showDialog(DIALOG_UPGRADE_MANDATED);
                                } else {
                                    showDialog(DIALOG_CONFIRM_UPGRADE);
                                }
                            } else {
                                if (checkPending){
                                    showDialog(DIALOG_TODAYS_NOT_AVAIL);
                                }
                            }
                            break;
                            
                        // Result 3 is reported as a connection failure and any other non-zero
                        // result as a general failure, both only while checkPending is set.
                        case 3:
                            if (checkPending){
                                showDialog(DIALOG_UPGRADE_CONNECTION_FAILURE);
                            }
                            
                            break;
                            
                        default:
                            if (checkPending){
                                showDialog(DIALOG_UPGRADE_GENERAL_FAILURE);
                            }
                            break;
                    }
                    
                    checkPending = false;
                    break;
                
                // Posted by onUpgradeComplete with the completion result in arg1, read with the
                // same codes: 0 installs, 3 is a connection failure, anything else a general
                // failure.
                case MESSAGE_INSTALL:
                    if (downloadingDialog != null){
                        removeDialog(DIALOG_DOWNLOADING);
                        downloadingDialog = null;
                    }
                    
                    switch (msg.arg1){
                        case 0:
                            // Any exception from installApkUpdate is caught here and shows the
                            // general failure dialog.
                            try {
                                VnoteHelper.installApkUpdate(CM_VnoteSettingsForm.this);
                            } catch (Exception e){
                                showDialog(DIALOG_UPGRADE_GENERAL_FAILURE);
                            }
                            
                            break;
                            
                        case 3:
                            showDialog(DIALOG_UPGRADE_CONNECTION_FAILURE);
                            break;
                            
                        default:
                            showDialog(DIALOG_UPGRADE_GENERAL_FAILURE);
                            break;
                    }
                    
                    break;
                
                // Posted by onUpgradeResult; only the canceling dialog is closed, and the result
                // in arg1 is not read here.
                case MESSAGE_CANCEL:
                    if (cancelingDialog != null) {
                        removeDialog(DIALOG_CANCELING);
                        cancelingDialog = null;
                    }
                    break;

                // Posted by onResume when the theme changed, so the restart runs after onResume
                // has returned.
                case MESSAGE_RESTART:
                    restartActivity();
                    break;
            }
        }
    }; 
    
    
    /**
     * MESSAGE_RESTART is not among the codes cancelPendingMessages removes, so a queued restart
     * survives onPause and onDestroy.
     */
    private static final int MESSAGE_UPGRADE = 0;
    private static final int MESSAGE_INSTALL = 1;
    private static final int MESSAGE_CANCEL = 2;
    private static final int MESSAGE_RESTART = 4;
    
    
    
    /**
     * Ids for showDialog and removeDialog; any id not handled in onCreateDialog or onPrepareDialog
     * goes to SubscriptionDialogs.
     */
    private static final int DIALOG_CONFIRM_UPGRADE = 1;
    private static final int DIALOG_TODAYS_NOT_AVAIL = 2;
    private static final int DIALOG_DOWNLOADING = 7;
    private static final int DIALOG_CHECKING = 8;
    private static final int DIALOG_UPGRADE_CONNECTION_FAILURE = 10;
    private static final int DIALOG_UPGRADE_GENERAL_FAILURE = 11;
    private static final int DIALOG_UPGRADE_NO_FILE_SPACE = 12;

    
    
    
    
    private static final int DIALOG_CANCELING = 9;
    
    
    
    private static final int DIALOG_UPGRADE_MANDATED = 6;
    
    
    
    
    /**
     * Each preference field is looked up by key in initPreferences and stays null when the loaded
     * XML lacks that key; onPreferenceClick compares against them by identity.
     */
    private SM_Preference upgradePreference;
    
    
    
    private SM_Preference backupRestorePreference;
    
    
    
    
    private SM_Preference helpPreference;
    
    private SM_Preference preferencesPreference;

    private SM_Preference aboutPreference;

    private SM_Preference callServicesPreference;
    
    /**
     * The theme id VnoteManager resolved in onCreate; hasSettingsChanged compares it with the
     * current one.
     */
    private int initialSettingsId;

    /**
     * Sent with the page-view event in onStart; nothing in this class changes it from 0.
     */
    protected int uiState = 0;
    
    /**
     * Set in onCreate before initPreferences reads it; it chooses the preference XML and the
     * upgrade entry's summary.
     */
    private boolean useVttPreferences = false;
    
    
    /**
     * True when VnoteManager now resolves a different theme than at creation, for example after a
     * child form changed it; onResume then restarts this activity so the new theme takes effect.
     */
    private boolean hasSettingsChanged(){
        return (initialSettingsId != VnoteManager.getInstance().resolveTheme());
    }

    
    /**
     * Loads the XML chosen by useVttPreferences, then looks up each entry by key; every lookup is
     * null-checked, so both XML files can omit any entry.
     */
    private void initPreferences() {
        addPreferencesFromResource(useVttPreferences ? R.xml.vtt_preferences : R.xml.vnote_preferences);
        upgradePreference = (SM_Preference) findPreference("preference_upgrade");
        // The upgrade entry is removed unless FeatureFlags.debugOff is true; in that case it gets
        // a click listener and a summary that is either a fixed string or app_version formatted
        // with the build variant.
        if (!FeatureFlags.debugOff) {
            if (upgradePreference != null) {
                getPreferenceScreen().removePreference(upgradePreference);
            }
        } else {
            if (upgradePreference != null) {
                String about = useVttPreferences ? getString(R.string.preference_update_summary) : String.format(getString(R.string.app_version), CM_App.getBuildVariant());
                upgradePreference.setOnPreferenceClickListener(this);
                upgradePreference.setSummary(about);
            }
        }
        
        backupRestorePreference = (SM_Preference) findPreference("preference_backup_restore");
        // The backup and restore entry stays on screen only while remote config enables it.
        if (RemoteConfigManager.isBackupRestoreEnabled()){
            if (backupRestorePreference != null)
                backupRestorePreference.setOnPreferenceClickListener(this);
        } else {
            if (backupRestorePreference != null)
                getPreferenceScreen().removePreference(backupRestorePreference);
        }

        aboutPreference = (SM_Preference) findPreference("preference_about");
        if (aboutPreference != null)
            aboutPreference.setOnPreferenceClickListener(this);

        callServicesPreference = (SM_Preference) findPreference("preference_callservices");
        if (callServicesPreference != null)
            callServicesPreference.setOnPreferenceClickListener(this);

        helpPreference = (SM_Preference) findPreference("preference_help");
        if (helpPreference != null) {
            helpPreference.setOnPreferenceClickListener(this);
            helpPreference.setSummary(R.string.preference_help_summary);
        }
            

        preferencesPreference = (SM_Preference) findPreference("preference_preferences");
        if (preferencesPreference != null) {
            preferencesPreference.setOnPreferenceClickListener(this);
            preferencesPreference.setSummary(R.string.preference_preferences_summary);
        }
    }
    
    
    /**
     * Relaunches with the intent that started this form; overridePendingTransition(0, 0) before
     * and after finish, together with FLAG_ACTIVITY_NO_ANIMATION, suppresses the exit and enter
     * animations, and the new instance records the new theme in onCreate.
     */
    private void restartActivity(){
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }
    
    
    /**
     * Drops queued upgrade, install and cancel messages so handleMessage cannot show dialogs after
     * the activity is paused or destroyed.
     */
    private void cancelPendingMessages(){
        if (messageHandler != null){
            if (messageHandler.hasMessages(CM_VnoteSettingsForm.MESSAGE_UPGRADE)){
                messageHandler.removeMessages(CM_VnoteSettingsForm.MESSAGE_UPGRADE);
            }
            
            if (messageHandler.hasMessages(CM_VnoteSettingsForm.MESSAGE_INSTALL)){
                messageHandler.removeMessages(CM_VnoteSettingsForm.MESSAGE_INSTALL);
            }
            
            if (messageHandler.hasMessages(CM_VnoteSettingsForm.MESSAGE_CANCEL)){
                messageHandler.removeMessages(CM_VnoteSettingsForm.MESSAGE_CANCEL);
            }
        }
    }

    
    /**
     * Closes the canceling dialog through MESSAGE_CANCEL; onActivityResult also calls it with 4
     * when request 0 returns.
     */
    @Override
    public void onUpgradeResult(final int result){
        Message message = messageHandler.obtainMessage();
        message.what = MESSAGE_CANCEL;
        message.arg1 = result;
        messageHandler.sendMessage(message);
    }

    
    /**
     * Packs the status into flags: isNewer sets bit 0 and a non-zero upgradeResult sets bit 1.
     * With isNewer true, upgradeResult 5 and result 0, arg1 is 3 and arg2 is 0, so the mandated
     * dialog is shown. Removing an already queued MESSAGE_UPGRADE first means only the latest
     * status is handled.
     */
    @Override
    public void onStatus(UpgradeManager.UpgradeInfo info, int result){
        VvmLog.error("Upgrade Available: " + info.isNewer + " ForceUpgrade: " + info.upgradeResult);
        
        if (messageHandler.hasMessages(MESSAGE_UPGRADE)){
            messageHandler.removeMessages(MESSAGE_UPGRADE);
        }
        
        Message message = messageHandler.obtainMessage();
        message.what = MESSAGE_UPGRADE;
        message.arg1 = 0;
        if (info.isNewer){
            message.arg1 = 1;
        }
        
        if (info.upgradeResult != 0){
            message.arg1 |= 2;
        }
        
        message.arg2 = result;
        messageHandler.sendMessage(message);
    }
    
    
    /**
     * Forwards the download outcome as MESSAGE_INSTALL so installing or the failure dialog happens
     * in handleMessage.
     */
    @Override
    public void onUpgradeComplete(int result) {
        Message message = messageHandler.obtainMessage();
        message.what = MESSAGE_INSTALL;
        message.arg1 = result;
        messageHandler.sendMessage(message);
    }
    
    /**
     * Request 0 is reported as upgrade result 4, which closes the canceling dialog; request 4
     * queues the setup-done action with WorkMessageHandler; request 5 has no action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            this.onUpgradeResult(4);
        } else if (requestCode == 5) {
        } else if (requestCode == 4) {
            app.permission.WorkMessageHandler.getInstance().enqueueAction("com.lanrerex.app.vnotes.VMSSETUPDONE", 0, 0);
        }
    }

    /**
     * The order matters: useVttPreferences must be set before initPreferences, the theme is
     * applied before super.onCreate and setContentView so inflated views use it, and
     * initialSettingsId is read after the theme is applied. The listener added here is removed in
     * onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logVerbose(6, "onCreate");
        
        useVttPreferences = Switches.secondaryFlag || Switches.enabledFlag;
        
        VnoteHelper.applyTheme(this);
        
        super.onCreate(savedInstanceState);
        
        initialSettingsId = VnoteManager.getInstance().resolveTheme();
        
        setContentView(R.layout.vnotes_settings);
        
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(BrandTheme.getPrimaryColor(getBaseContext()));
        setSupportActionBar(toolbar);

        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.title_vnotes_settings_form));

        initPreferences();
        VnoteManager.addListener(this);        
    }

    
    /**
     * The framework calls this once per id and caches the dialog until removeDialog; the progress
     * dialogs are also stored in fields so handleMessage and onKey can reach them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id){
            case DIALOG_CONFIRM_UPGRADE:{
                    // The cached description is rendered as HTML, and onPrepareDialog makes its
                    // links clickable.
                    String textToDisplay = UpgradeManager.getCachedDescription();
                    if (textToDisplay == null){
                        textToDisplay = getString(R.string.notification_message_optional_upgrade);
                    }
                    
                    return new AlertDialog2.AlertDialogBuilder(this)
                        .setTitle(getString(R.string.dialog_title_check_upgrade))
                        .setMessage(Html.fromHtml(textToDisplay))
                        .setPositiveButton(R.string.dialog_check_update_button_update, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface di, int which){
                                    // Storage is checked before downloading. The progress dialog
                                    // opens only when startUpgrade returns 0; any other
                                    // status shows nothing.
                                    if (UpgradeManager.hasEnoughStorage()){
                                        int connectionStatus = VnoteManager.getInstance().startUpgrade(CM_VnoteSettingsForm.this);
                                        if (connectionStatus == 0){
                                            showDialog(DIALOG_DOWNLOADING);
                                        }
                                    } else {
                                        showDialog(DIALOG_UPGRADE_NO_FILE_SPACE);
                                    }
                                }
                            })
                        .setNegativeButton(R.string.dialog_check_update_button_cancel, null)
                        .create();
                }
            case DIALOG_TODAYS_NOT_AVAIL:{
                    return new AlertDialog2.AlertDialogBuilder(this)
                        .setTitleRes(R.string.dialog_title_no_upgrade_available)
                        .setMessageRes(R.string.dialog_message_check_upgrade_unavailable)
                        .setPositiveButton(R.string.dialog_button_ok, null)
                        .create();
                }
            
            // Pressing Cancel shows the canceling dialog and calls attachToManager; that dialog
            // stays until MESSAGE_CANCEL reaches handleMessage.
            case DIALOG_DOWNLOADING:{
                    downloadingDialog = new ProgressDialog(CM_VnoteSettingsForm.this);
                    downloadingDialog.setTitle(getString(R.string.dialog_title_check_upgrade));
                    downloadingDialog.setIndeterminate(true);
                    downloadingDialog.setOnKeyListener(this);
                    downloadingDialog.setMessage(getString(R.string.dialog_message_downloading));
                    downloadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface di, int which){
                                showDialog(DIALOG_CANCELING);
                                VnoteManager.getInstance().attachToManager();
                            }
                        });
                    return downloadingDialog;
                }
            
            case DIALOG_CHECKING:{
                    checkingDialog = new ProgressDialog(CM_VnoteSettingsForm.this);
                    checkingDialog.setIndeterminate(true);
                    checkingDialog.setMessage(getString(R.string.dialog_message_checking));
                    // Back calls attachToManager, removes the dialog and then falls through to
                    // return true like Search, so both keys are consumed; other keys are left to
                    // the dialog.
                    checkingDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
                            @Override
                            public boolean onKey(DialogInterface di, int keyCode, KeyEvent event){
                                switch (keyCode){
                                    case KeyEvent.KEYCODE_BACK:
                                        VnoteManager.getInstance().attachToManager();
                                        removeDialog(DIALOG_CHECKING);
                                    case KeyEvent.KEYCODE_SEARCH:
                                        return true;
                                    
                                    default:
                                        return false;
                                }
                            }
                        });
                    return checkingDialog;
                }
            // Uses the activity's onKey, which swallows Back and Search, so this dialog closes
            // only when MESSAGE_CANCEL arrives.
            case DIALOG_CANCELING: {
                cancelingDialog = new ProgressDialog(CM_VnoteSettingsForm.this);
                    cancelingDialog.setIndeterminate(true);
                    cancelingDialog.setMessage(getString(R.string.dialog_message_canceling));
                    cancelingDialog.setOnKeyListener(this);
                    return cancelingDialog;
                }
            // Unlike the optional dialog it has no cancel button, and this activity's onKey
            // swallows Back and Search for it.
            case DIALOG_UPGRADE_MANDATED:{
                    String text = UpgradeManager.getCachedMandatedText();
                    if (text == null){
                        text = getString(R.string.notification_message_mandated_upgrade);
                    }
                    
                    
                    upgradeDialog = new AlertDialog2.AlertDialogBuilder(this)
                        .setTitle(getString(R.string.dialog_title_check_upgrade))
                        .setMessage(Html.fromHtml(text))
                        .setPositiveButton(R.string.dialog_check_update_button_update, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which){
                                    if (UpgradeManager.hasEnoughStorage()){
                                        int connectionStatus = VnoteManager.getInstance().startUpgrade(CM_VnoteSettingsForm.this);
                                        if (connectionStatus == 0){
                                            showDialog(DIALOG_DOWNLOADING);
                                        }
                                    } else {
                                        showDialog(DIALOG_UPGRADE_NO_FILE_SPACE);
                                    }
                                }
                            })
                        .setOnKeyListener(this)
                        .create();
                        
                    return upgradeDialog;
                }
            
            case DIALOG_UPGRADE_CONNECTION_FAILURE:{
                    return new AlertDialog2.AlertDialogBuilder(this)
                        .setTitle(getString(R.string.dialog_title_attention))
                        .setMessageRes(R.string.dialog_message_upgrade_connection_failure)
                        .setPositiveButton(R.string.dialog_button_ok, null)
                        .create();
                }
            
            case DIALOG_UPGRADE_GENERAL_FAILURE:{
                    return new AlertDialog2.AlertDialogBuilder(this)
                        .setTitle(getString(R.string.dialog_title_attention))
                        .setMessageRes(R.string.dialog_message_upgrade_general_failure)
                        .setPositiveButton(R.string.dialog_button_ok, null)
                        .create();
                }
            
            case DIALOG_UPGRADE_NO_FILE_SPACE:{
                    return new AlertDialog2.AlertDialogBuilder(this)
                        .setTitle(getString(R.string.dialog_title_attention))
                        .setMessageRes(R.string.dialog_message_upgrade_no_file_space)
                        .setPositiveButton(R.string.dialog_button_ok, null)
                        .create();
                }
        }
        
        // Ids not handled above are built by SubscriptionDialogs.
        return (SubscriptionDialogs.getInstance().createDialog(this, id, null));
    }

    /**
     * Drops queued messages and unregisters the listener added in onCreate.
     */
    @Override
    protected void onDestroy() {
        DebugLog.logVerbose(6, "onDestroy");
        
        super.onDestroy();
        
        cancelPendingMessages();
        VnoteManager.removeListener(this);
    }

    /**
     * For the mandated, canceling and downloading dialogs, Back and Search are consumed; every
     * other dialog or key returns false and gets default handling.
     */
    @Override
    public boolean onKey(DialogInterface di, int keyCode, KeyEvent event){
        if (di == upgradeDialog || di == cancelingDialog || di == downloadingDialog){
            switch (keyCode){
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_SEARCH:
                    return true;
            }
        }
        
        return false;
    }
    
    
    /**
     * Both branches defer to the superclass, so no key is handled here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    
    /**
     * The help item opens SM_WebHelpForm, and super is still called, so its return value is the
     * result for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == R.id.action_help){
            Intent helpActivity = new Intent(this, SM_WebHelpForm.class);
            startActivity(helpActivity);
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears queued messages and the current-activity registration; a queued restart is kept.
     */
    @Override
    protected void onPause() {
        DebugLog.logVerbose(6, "onPause");
        
        super.onPause();
        
        cancelPendingMessages();
        
        VnoteManager.getInstance().setCurrentActivity(null, 0);
    }
    
    /**
     * Returning false tells the framework not to store the new value for any preference using this
     * listener.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue){
        preference.getKey();
        return false;
    }

    /**
     * Each known entry opens its screen with a fade transition. Returning false leaves the click
     * unconsumed, so an intent declared for that preference in XML would also be started.
     */
    @Override
    public boolean onPreferenceClick(Preference preference){
        if (preference == upgradePreference){
            VnoteHelper.openVnoteUpdateForm(this);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            
        } else if (preference == backupRestorePreference){
            VnoteHelper.launchBackupRestore(this, false);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else if (preference == aboutPreference){
            VnoteHelper.openAboutForm(this);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else if (preference == helpPreference){
            VnoteHelper.launchHelp(this);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }  else if (preference == preferencesPreference){
            VnoteHelper.startPreferencesForm(this);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else if (preference == callServicesPreference) {
            BlockedNumbersStore.openCallServices(this);
        }

        return false;
    }

    /**
     * Runs each time the dialog is shown; for the two upgrade dialogs it makes links in the HTML
     * message clickable, and other ids go to SubscriptionDialogs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        switch (id){
            case DIALOG_CONFIRM_UPGRADE:
            case DIALOG_UPGRADE_MANDATED:
                AlertDialog2 dlg = (AlertDialog2) dialog;
                ((TextView) dlg.findViewById(android.R.id.message))
                    .setMovementMethod(LinkMovementMethod.getInstance());
                    break;
            default:
                SubscriptionDialogs.getInstance().prepareDialog(this, id, dialog);
                break;
        }
    }

    /**
     * Request 10 logs whether contacts access was granted and shows a prompt on denial; an empty
     * result array, as from a cancelled request, is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 10 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                VoicemailEventLogger.logContactsPermission(true);
            } else {
                VoicemailEventLogger.logContactsPermission(false);
                ToastBottomSheet.getInstance().showMessage(this, getString(R.string.permission_prompt_contacts_for_backup));
            }
        }
    }

    /**
     * When the theme changed, the restart is posted rather than run here; otherwise the form
     * registers as VnoteManager's current activity with code 8.
     */
    @Override
    protected void onResume() {
        DebugLog.logVerbose(6, "onResume");
        
        super.onResume();
        
        if (hasSettingsChanged()){
            messageHandler.sendEmptyMessage(MESSAGE_RESTART);
        } else {
            VnoteManager.getInstance().setCurrentActivity(this, 8);
        }
    }

    
    /**
     * Service events are ignored and reported as unhandled.
     */
    @Override
    public boolean onServiceEvent(int event, long timeMillis, long milliSeconds, Object data){
        return false;
    }

    /**
     * Logs the page view each time the screen becomes visible, with uiState as its value.
     */
    @Override
    protected void onStart() {
        super.onStart();

        VvmAnalytics.logEventOnSuccess("SETTINGS_PAGE_VIEW", uiState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
