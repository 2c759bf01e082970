/*
 * Builds and maintains the voicemail settings screen. It loads the preference rows from XML and
 * drops rows according to feature flags, remote config and carrier switches. It then keeps the
 * remaining rows' titles, summaries and enabled states in step with the cached subscription's
 * lifecycle state. The integer subscriptionState is the shared state the update methods read; it
 * is refreshed on create, on resume, on lifecycle callbacks and on service events, and each
 * refresh re-runs the summary and forwarding updaters. A Handler carries delayed work (the expiry
 * countdown, progress timeouts and the theme-triggered restart), and onPause and onDestroy cancel
 * its countdown and timeout messages. Dialogs are addressed by numeric id through showDialog, and
 * any id this form doesn't build itself is created and prepared by SubscriptionDialogs.
 */
package com.lanrerex.app.vnotes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import app.device2.DopProvisioner;
import app.config2.FeatureFlags;
import app.config2.Switches;
import ui.dialog.AlertDialog2;
import ui.dialog.ProgressDialog;
import app.logging.DebugLog;
import metrics.VvmAnalytics;
import mms.ServiceEventListener;
import app.permission.PermissionHelper;
import app.recipients.AddressCallback;
import remoteconfig.RemoteConfigManager;
import app.audio2.BrandTheme;
import device.Clock;
import app.http.StringUtil;
import analytics.VoicemailEventLogger;

import com.lanrerex.app.activities.FlavorActivity;
import com.lanrerex.app.receiver.SM_ConnectivityReceiver;
import com.lanrerex.app.utils.preferences.CM_AutoforwardPreference;
import com.lanrerex.app.utils.preferences.SM_CheckBoxPreference;
import com.lanrerex.app.utils.preferences.SM_Preference;
import com.lanrerex.integration.app.CM_App;
import com.lanrerex.integration.app.CM_PreferenceForm;
import com.albebex.vvm.R;
import com.google.android.fcm.base.FCMMessage;
import com.google.android.fcm.base.NotificationActionButton;
import com.google.android.fcm.messages.Notification;
import com.google.android.fcm.messages.VideoMessage;

import java.util.HashMap;
import java.util.Vector;

/**
 * This implements the preferences activity to be shown included in the Settings
 * activity.
 */
public final class CM_VnotePreferencesForm extends CM_PreferenceForm implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, ServiceEventListener,
        SubscriptionManager2.SubscriptionListener, AddressCallback {

    private EmptyState emptyState = null;

    /** Whether the call forwarding preferences are shown. */
    public static boolean callforwardEnabled = true;

    /** The dialog used for showing a progress indicator. */
    ProgressDialog         loadingDialog;
    /**
     * Progress dialog built by onCreateDialog for id 22; its key listener consumes no keys.
     */
    ProgressDialog         adoptOutLoadingDialog;
    /** The preference item used for activating Callforward. */
    private SM_Preference  activateCallforwardPref;
    /** The preference item used for deactivating Callforward. */
    private SM_Preference  deactivateCallforwardPref;
    /** The preference item used for displaying the display and theme settings */
    private SM_Preference  displayPref;
    /** The preference item used for enabling auto backup of inbox on Sd Card */
    private SM_CheckBoxPreference autobackupPref;

    /** The preference item used for selecting Inbox Delete Message action. */
    private SM_Preference inboxDeletePref;

    /** Carrier specific account info. */
    private CarrierCodes.CarrierEntry accountInfo        = null;
    /** The popup menu for the inbox delete option */
    private PopupMenu                popupMenu          = null;
    /** Whether the inbox delete menu is showing */
    private boolean                  menuShowing        = false;
    /** caches the voice to sms off network preferences */
    private SM_Preference            voiceSmsOffnetworkPref;
    /**
     * Holds the value of resolveTheme() captured in onCreate; subscriptionChanged compares it with
     * the current theme so onResume can restart the form after a theme switch.
     */
    private int                      cachedVoiceSmsMode;

    /** The event code for refreshing the subscription summary. */
    private static final int       EVT_SUBSCRIPTION_COUNTDOWN                = 3;
    /** The event code for refreshing the settings activity. */
    private static final int       EVT_REFRESH_SETTINGS                      = 4;
    /** The event code for ending the privacy check animation. */
    private static final int       EVT_PRIVACY_CHECK_ANIMATION_CANCEL        = 5;
    /** The event code for ending the retrial enable or disable animation */
    private static final int       EVT_RETRIAL_ENABLE_DISABLE                = 7;

    /**
     * Last known subscription lifecycle state, read by every summary and visibility updater.
     * onCreate starts it at 1 and replaces it from the cached subscription only when
     * Switches.enabledFlag is set; onResume and onSubscriptionStateChanged overwrite it later.
     */
    private int                    subscriptionState;

    /** The preference for activity subscription. */
    private SM_Preference subscriptionPref;
    /** The preference for changing greeting. */
    private SM_Preference          changeGreetingPref;
    /** The preference for changing greeting name. */
    private SM_Preference          greetingNamePref;
    /** The preference for changing unavailable greeting. */
    private SM_Preference          greetingUnavailablePref;
    /** The preference item used for enabled auto forwarding settings. */
    private CM_AutoforwardPreference          autoforwardPref;
    /** The preference item used for enabled auto forwarding sms */
    private SM_CheckBoxPreference  smsForwardPref;
    /** The preference item used for enabled trial retrial */
    private SM_Preference          retrialPref;

    /**
     * Kept even after the row is removed from the screen, so updateTranscriptionPref can add the
     * same preference back when subscription items appear.
     */
    private SM_Preference          transcriptionLanguagePref;
    /**
     * Looked up in initPreferences only to be removed when shared lines are disabled; no click
     * listener is attached to it.
     */
    private SM_Preference          sharedPhoneLinesPref;
    /**
     * initPreferences removes this row and sets the field to null, so every later null check on it
     * skips its work.
     */
    private SM_Preference          dataConsentPref;
    /**
     * Created in initPreferences after the XML is loaded, because its constructor looks the ad
     * rows up by key.
     */
    private AdsPreferenceHelper    adsHelper;
    
    /** Shows the popup menu for the inbox delete option. */
    private void showInboxDeleteMenu()  {
        // Nothing happens when the title view is unavailable or a menu is already open.
        // menuShowing goes back to false only through the dismiss listener set below.
        TextView deletePrefTV = (TextView)inboxDeletePref.getTitleView();
                
        if (deletePrefTV != null && !menuShowing) {
            // A theme value of 2 selects popupMenuStyleDark; any other value selects
            // popupMenuStyle.
            int style = (VnoteManager.getInstance().resolveTheme() == 2) ?
                    R.style.popupMenuStyleDark :R.style.popupMenuStyle;
            ContextThemeWrapper ctw = new ContextThemeWrapper( this, style );
            popupMenu = new PopupMenu(ctw, deletePrefTV);
            popupMenu.getMenuInflater().inflate(R.menu.preference_delete_messages_menu, popupMenu.getMenu());
            
            // A pending batch-delete value of 2 highlights menu item 1, and anything else
            // highlights item 0. This is the same 2-versus-other split that
            // updateInboxDeleteSummary uses for the summary text.
            int currentOption = VnoteManager.getInstance().getBatchDeletePending() == 2 ? 1 : 0;
            MenuItem mi = popupMenu.getMenu().getItem(currentOption); 
            // The span covers the whole title, so the entire label of the current option is drawn
            // in the brand accent color.
            SpannableString s = new SpannableString(mi.getTitle());
            int color = BrandTheme.getAccentColor(getBaseContext());
            s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
            mi.setTitle(s);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {                                
                    // The clicked item is matched to a position by comparing its title with the
                    // entries array. The menu resource's titles must therefore equal the array
                    // entries, in the same order.
                    String[] inboxDeleteOptions = getResources().getStringArray(
                            R.array.preference_inbox_delete_message_entries);
                    int index = -1;

                    for(int i = 0; i < inboxDeleteOptions.length; i++) {                        
                        if(item.getTitle().equals(inboxDeleteOptions[i])) {
                            index = i;
                            break;
                        }
                    }

                    // Position 0 stores option 0 and position 1 stores option 2, and the summary
                    // and the manager always receive the same value. A title that matches no entry
                    // leaves index at -1, changes nothing, and the click is still consumed by
                    // returning true.
                    if(index == 0) {
                        updateInboxDeleteSummary(0);
                        VnoteManager.getInstance().setDeleteMessageOption(0);
                    } else if(index == 1) {
                        updateInboxDeleteSummary(2);
                        VnoteManager.getInstance().setDeleteMessageOption(2);
                    }

                    return true;
                }
            });
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    menuShowing = false;
                }
            });
            // The flag is raised before show, so a second tap on the row while the popup is up is
            // ignored by the guard above.
            menuShowing = true;
            popupMenu.show();
        }
    }
    
    private void showSmsOptionsMenu()  {
        // Unlike the inbox delete popup, there is no showing flag here, so each tap on the row
        // opens a new popup.
        TextView smsOptionsPrefTV = (TextView)voiceSmsOffnetworkPref.getTitleView();
        if (smsOptionsPrefTV != null) {   
            int style = (VnoteManager.getInstance().resolveTheme() == 2) ?
                          R.style.popupMenuStyleDark :R.style.popupMenuStyle;

            ContextThemeWrapper ctw = new ContextThemeWrapper( this, style );
            PopupMenu popup = new PopupMenu(ctw, smsOptionsPrefTV);
            
            MenuInflater inflater = popup.getMenuInflater();
            Menu menu = popup.getMenu();
            inflater.inflate(R.menu.smsoptionsmenu_for_vsms, menu);
            
            // color the current selection in the menu
            int currentOption = getSmsDeliveryMode();            
            // getSmsDeliveryMode's result is used directly as the item index, so the stored mode
            // must lie between 0 and the menu's item count minus one. A stored value that does not
            // parse as a number yields index 0.
            MenuItem mi = popup.getMenu().getItem(currentOption); 
            SpannableString s = new SpannableString(mi.getTitle());
            int color = BrandTheme.getAccentColor(getBaseContext());
            s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
            mi.setTitle(s);
            
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) { 
                    
                    int value = -1;
                    // Each of the three known item ids maps to mode 0, 1 or 2. Any other id leaves
                    // -1, and nothing is saved.
                    switch(item.getItemId()) {
                        case R.id.menuitem_vsms_always_allow:
                            value = 0;
                            break;  
                        case R.id.menuitem_vsms_always_ask:
                            value = 1;
                            break;     
                        case R.id.menuitem_vsms_never_allow:
                            value = 2;
                            break;
                    }
                    if (value != -1) {
                        // saveSmsDeliveryMode writes the mode as decimal text and refreshes the
                        // summary row.
                        saveSmsDeliveryMode(value);  
                    }
                    return true;
                }
            });
            popup.show();
        }
    }

    /** Handles unsubscribe button clicked */
    private void onUnsubscribeClicked() {
        // The event is logged first. Dialog 319 is shown when any plan exists and 206 otherwise;
        // onCreateDialog has no case for either id, so both come from SubscriptionDialogs.
        VvmAnalytics.logEvent("PREF_MS_CLICKED_UNSUBSCRIBE");
        if (SubscriptionManager2.getPlans().size() > 0) {
            showDialog(319);
        } else {
            showDialog(206);
        }
    }

    /**
     * The handler for sending and receiving application events. The events are
     * used for keeping the account summary information in sync.
     */
    private final Handler handler             = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // The handler is created by a field initializer and uses the no-argument Handler
            // constructor, so it runs its messages on the looper of the thread that builds the
            // activity.
            switch (message.what) {
                case EVT_SUBSCRIPTION_COUNTDOWN:
                    updateSubscriptionSummary();
                    // Refreshing before rescheduling chains the countdown. The chain stops once
                    // scheduleCountdownRefresh posts nothing, which happens when there is no
                    // current plan or the expiry has passed.
                    scheduleCountdownRefresh();
                    break;
                case EVT_REFRESH_SETTINGS:
                    // The restart is posted rather than called inline so that onResume can finish
                    // before the activity is recreated.
                    restartActivity();
                    break;
                case EVT_PRIVACY_CHECK_ANIMATION_CANCEL:
                    DebugLog.logDebug(6, "EVT_PRIVACY_CHECK_ANIMATION_CANCEL");
                    // The privacy timeout closes progress dialog 15 and shows the
                    // account-verification error dialog 16.
                    dismissLoadingDialog();
                    showDialog(16);
                    break;
                case EVT_RETRIAL_ENABLE_DISABLE:
                    DebugLog.logDebug(6, "EVT_RETRIAL_ENABLE_DISABLE");
                    // Any further queued copies of this timeout are dropped, so the error dialog
                    // is not raised twice.
                    if (handler.hasMessages(EVT_RETRIAL_ENABLE_DISABLE)) {
                        handler.removeMessages(EVT_RETRIAL_ENABLE_DISABLE);
                    }
                    // On the retrial timeout, progress dialog 19 is discarded and error dialog 20
                    // takes its place.
                    removeDialog(19);
                    showDialog(20);

                default:
                    break;
            }

        }
    };

    private int getSmsDeliveryMode() {
        SharedPreferences smsPref = PreferenceManager
            .getDefaultSharedPreferences(getApplicationContext());
        // The default is the text of a string resource. It goes through the same integer parse as
        // any stored value.
        String defaultMode = getString(R.string.voicesms_settings_preference_messages_sms_delivery_summary_always_allow);
        String value = smsPref.getString("preference_voicesms_sms_delivery", defaultMode);
        int intVal = 0;
        // Any text that does not parse as an integer, including the default when it is not
        // numeric, leaves the result at 0.
        try {
            intVal = Integer.parseInt(value);
        } catch (Exception e) {
            // When there's an error default to always allow
        }
        return intVal;
    }

    private String buildDelayedOptInSummary(long expiryDate) {

        // The display name comes from the subscriber's current plan when one exists; otherwise the
        // manager's single-line name is used.
        String displayName = "";
        if (SubscriptionManager2.getSubscriberInfo().currentPlan != null) {
            if (VnoteManager.isSpanishLocale()) {
                displayName = SubscriptionManager2.getSubscriberInfo().currentPlan.getDisplayName();
            } else {
                displayName = SubscriptionManager2.getSubscriberInfo().currentPlan.getDisplayName();
            }
        } else {
            displayName = VnoteManager.getInstance().getSingleLineName();
        }
        // A positive expiry selects the "trial left" format, and 0 or -1 selects the plain format.
        // Both formats take the display name as their only argument.
        if (expiryDate > 0) {
            return String.format(getString(R.string.preference_delayed_opt_in_text_dynamic_summary_trial_left), displayName);
        } else {
            return String.format(getString(R.string.preference_delayed_opt_in_text_dynamic_summary), displayName);
        }
    }

    private String getSubscribeSummary(boolean isDelayedOptOut) {
        // The cached subscription must be non-null here, because it is dereferenced without a
        // check. The plan list is the one returned by getAvailablePlans(false).
        SubscriptionManager2 cachedSubscription = VnoteManager.getCachedSubscription();
        Vector<SubscriptionManager2.SubscriptionPlan> plans = cachedSubscription.getAvailablePlans(false);
        int planCount = plans.size();
        String planName;

        // A pending delayed opt-out wins regardless of the plan count; its text is formatted with
        // the SOC expiry date.
        if (isDelayedOptOut) {
            DebugLog.logDebug(6, "SMF: Returning String - Unsubscribed with future Date");
            return String.format(getString(R.string.soc_unsubscribe_delayed_optout),
                    SubscriptionManager2.getSocExpiryDate(getApplicationContext()));
        } else if (planCount == 0) {
            return getString(R.string.preference_manage_voicemail_to_text_summary);
        } else if (planCount > 1) {
        	// With more than one plan, a plan name is used only when the ad-opt-out-MRC flag is
        	// off, the state is 6 or 10, and the current plan id is 25. For example, two plans in
        	// state 6 on plan 25 give the activate format filled with getPlanNameById(25). Every
        	// other combination returns the manage summary.
        	if (CM_App.isAdOptOutMrcDisabled()) {
        		DebugLog.logDebug(6, "SMF: Returning expected String that the app is not in any plans");
        		return getString(R.string.preference_manage_voicemail_to_text_summary);
        	} else {
        		if (subscriptionState == 6
        				|| subscriptionState == 10) {
        			
        			if (cachedSubscription.getCurrentPlanId() == 25) {
        				planName = cachedSubscription.getPlanNameById(cachedSubscription.getCurrentPlanId());
        			} else {
        				DebugLog.logDebug(6, "SMF: Returning expected String that the app is not in any plans");
        				return getString(R.string.preference_manage_voicemail_to_text_summary);
        			}
        		} else {
        			DebugLog.logDebug(6, "SMF: Returning expected String that the app is not in any plans");
        			return getString(R.string.preference_manage_voicemail_to_text_summary);
        		}
        	}
        } else {
            // With exactly one plan, that plan's display name fills the activate format.
            planName = plans.get(0).getDisplayName();
        }
        return String.format(getString(R.string.preference_activate_text_dynamic_summary), planName);
    }

    private void saveSmsDeliveryMode(int value) {
        SharedPreferences smsPref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed = smsPref.edit();       
        // The mode is stored as decimal text, for example 2 becomes "2", which is what
        // getSmsDeliveryMode and updateSmsDeliverySummary parse. commit writes synchronously, so
        // the summary refresh below already reads the new value.
        ed.putString("preference_voicesms_sms_delivery", Integer.toString(value));
        ed.commit();
        updateSmsDeliverySummary();        
    }
    
    /**
     * Called when the "Subscribe" button is clicked on the accounts summary
     * page.
     */
    private void onSubscribeClicked() {
        VvmAnalytics.logEvent("PREF_MS_CLICKED_SUBSCRIBE");
        // No dialog is shown while a voice call is in progress.
        if (!VnoteManager.isInVoiceCall()) {
            int dialogId = VnoteManager.getInstance().getPendingDialogId(false);
            // A value of -1 means there is no pending dialog to show.
            if (dialogId != -1) {
                showDialog(dialogId);
            }
        }
    }

    private boolean hasActivePlans() {
        // Returns false when the plan list is null or empty; both calls fetch the list anew.
        return (null != SubscriptionManager2.getPlans() && !SubscriptionManager2.getPlans().isEmpty());
    }

    /** Initialize the activity preferences. */
    private void initPreferences() {
        // The rows must be loaded before any findPreference call below, and before
        // AdsPreferenceHelper is constructed.
        addPreferencesFromResource(R.xml.vnotes_preferences);
        
        subscriptionPref = (SM_Preference) findPreference("preference_subscription");
        if (subscriptionPref != null) {
            // When a delayed opt-out is already pending at creation, no click listener is
            // attached. Taps on the subscription row then never reach onPreferenceClick.
            if (!SubscriptionManager2.isSocDelayedOptOut(this.getApplicationContext())) { // opt-out is not pending scheduling
                subscriptionPref.setOnPreferenceClickListener(this);
            }
        }

        changeGreetingPref = (SM_Preference) findPreference("preference_change_greeting");
        if (changeGreetingPref != null) {
            changeGreetingPref.setOnPreferenceClickListener(this);
        }

        greetingNamePref = (SM_Preference) findPreference("preference_greeting_name");
        if (greetingNamePref != null) {
            greetingNamePref.setOnPreferenceClickListener(this);
        }

        greetingUnavailablePref = (SM_Preference) findPreference("preference_greeting_unavailable");
        if (greetingUnavailablePref != null) {
            greetingUnavailablePref.setOnPreferenceClickListener(this);
        }

        autoforwardPref = (CM_AutoforwardPreference) findPreference("preference_autoforward_screen");
        if (autoforwardPref != null) {
            autoforwardPref.setOnPreferenceClickListener(this);
        }

        smsForwardPref = (SM_CheckBoxPreference) findPreference("preference_smsforward");
        if (smsForwardPref != null) {
            smsForwardPref.setOnPreferenceClickListener(this);
            smsForwardPref.setOnPreferenceChangeListener(this);
            // The checkbox is synced from the subscriber's state as soon as the row is found.
            updateSmsForwardChecked();
        }
        
        inboxDeletePref = (SM_Preference) findPreference("preference_inbox_delete_message");
        
        if(inboxDeletePref != null) {
            // A pending value of 2 shows the summary for option 2; any other value shows the
            // summary for option 0.
            if(VnoteManager.getInstance().getBatchDeletePending() != 2) {
                updateInboxDeleteSummary(0);
            } else {
                updateInboxDeleteSummary(2);
            }
            inboxDeletePref.setOnPreferenceClickListener(this);
        }
        
        transcriptionLanguagePref = (SM_Preference) findPreference("preference_transcription_language");
        if (transcriptionLanguagePref != null) { // only an existing entry is made clickable
            transcriptionLanguagePref.setOnPreferenceChangeListener(this);
            transcriptionLanguagePref.setOnPreferenceClickListener(this);

            // When subscription items exist, the summary shows the translated language label.
            // Otherwise the row is removed, but the field keeps its reference.
            if(VnoteManager.getCachedSubscription().getSubscriptionItemCount() > 0) {
                setTranscriptionSummary(VnoteManager.translateLabel(VnoteManager.getInstance().getTranscriptionLanguage()));
            }
            else {
              getPreferenceScreen().removePreference(transcriptionLanguagePref);
            }
        }
      
        // Built here because its constructor finds the ad rows by key. It keeps those references
        // even though both rows are removed further down.
        adsHelper = new AdsPreferenceHelper();

        dataConsentPref = (SM_Preference) findPreference("preference_data_consent");
        // the data consent preference is always hidden
        if (dataConsentPref != null) {
            getPreferenceScreen().removePreference(dataConsentPref);
            dataConsentPref = null;
        }

        // Exactly one of the two greeting entries is removed. When coreFlagCopy is true the
        // change-greeting row goes; otherwise the record-greeting screen goes.
        if (FeatureFlags.coreFlagCopy) {
          if(changeGreetingPref != null) {
              getPreferenceScreen().removePreference(changeGreetingPref);
          }
        }
        else {
          // remove the record greeting screen
          PreferenceScreen recordGreetingPref = (PreferenceScreen) findPreference("preference_record_greeting");
          if (recordGreetingPref != null) {
              getPreferenceScreen().removePreference(recordGreetingPref);
          }
        }

        sharedPhoneLinesPref = (SM_Preference) findPreference ( "preference_shared_phone_lines" );
        // The shared-lines row stays only when VnoteManager.sharedLinesEnabled is true.
        if (!VnoteManager.sharedLinesEnabled && sharedPhoneLinesPref != null) {
            getPreferenceScreen().removePreference(sharedPhoneLinesPref);
        }

        activateCallforwardPref = (SM_Preference) findPreference("preference_activate_callforward");
        deactivateCallforwardPref = (SM_Preference) findPreference("preference_deactivate_callforward");
        // callforwardEnabled is static. Once Switches.ready clears it, it stays false for every
        // later instance in the process, because nothing shown here sets it back to true.
        if (Switches.ready) {
            callforwardEnabled = false;
        }

        // When enabled, both call-forward rows route their taps to dialogs 300 and 301 through
        // onPreferenceClick; otherwise both rows are removed.
        if (callforwardEnabled) {
            if (activateCallforwardPref != null) {
                activateCallforwardPref.setOnPreferenceClickListener(this);
            }
            if (deactivateCallforwardPref != null) {
                deactivateCallforwardPref.setOnPreferenceClickListener(this);
            }
        } else {
            if (activateCallforwardPref != null) {
                getPreferenceScreen().removePreference(activateCallforwardPref);
            }
            if (deactivateCallforwardPref != null) {
                getPreferenceScreen().removePreference(deactivateCallforwardPref);
            }
        }

        // Voice SMS Off Network is not supported
        voiceSmsOffnetworkPref = (SM_Preference) findPreference("preference_voicesms_offnetwork_options");
        if (voiceSmsOffnetworkPref != null) {
             getPreferenceScreen().removePreference(voiceSmsOffnetworkPref);
        }
        
        // removes ad items
        adsHelper.removeMrcAdsPref();
        // Both ad rows leave the screen, but the helper's fields still point at them. hasAdsPrefs
        // and hasMrcAdsPref therefore stay true when the rows existed in the XML, and later
        // setters act on the detached preferences.
        adsHelper.removeNonMrcAdsPref();
        
        // set the autoforward title
        updateAutoforwardPrefs();
        // These first updates run with the subscriptionState set in onCreate, and retrialPref is
        // still null at this point, so the retrial branch is skipped.
        updateSubscriptionSummary();
    }

    /** the input intent filter and process */
    private void handleIntent(Intent intent) {
        // The method does nothing when there is no intent or the intent has no action.
        if (intent != null) {
            String intentAction = intent.getAction();
            if (intentAction != null){
                // Both extras are read before the action is checked, but they are used only for
                // the premium subscription action.
                FCMMessage msg = intent.getParcelableExtra("object");
                NotificationActionButton button = intent.getParcelableExtra("button");
                if ("PREFERENCE_PREMIUM_SUBSCRIPTION_DIALOG".equals(intentAction)) {
                    onSubscriptionDialogRequest();
                    // log the notification action
                    if((msg != null) && (msg.content != null) && (button != null)) {
                        if (msg.content instanceof Notification) {
                            VoicemailEventLogger.logNotificationAction(msg, button.text);
                        } else if (msg.content instanceof VideoMessage) {
                            VoicemailEventLogger.logVideoMessageAction(msg, button.text);
                        }
                    }
                }
            }
        }
    }

    private void showAutobackupConsent() {
        // The export dialog is shown with no listener and only a dismiss callback, which
        // reconciles the checkbox afterwards.
        AutoExportDialog.showAutoExportDialog(CM_VnotePreferencesForm.this,
                              null /*listener*/,
                              new DialogInterface.OnDismissListener(){
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // After dismissal the checkbox mirrors the saved SD-card
                                    // state. The row was disabled in onPreferenceChange, and it is
                                    // re-enabled here only when backup ended up off.
                                    boolean backupOn = AutoExportDialog.isInboxOnSdcard();
                                    autobackupPref.setChecked(backupOn);
                                    if (!backupOn) {
                                        autobackupPref.setEnabled(true);
                                    }
                                    // otherwise
                                    // when dialog is dismissed the onServiceEvent is called to enable
                                }
                              },
                              "Settings",
                              false);
    }
    
    /**
    * Called when the "Subscription" button is clicked on the preference screen.
    * Display the appropriate dialog depending on the subscription.
    */
    private void onSubscriptionDialogRequest() {
	  // The boolean returned by onVttStatePreferenceClicked is ignored here.
	  onVttStatePreferenceClicked();
    }
    
    private void onSubscriptionStateChanged(int newState) {
        // State changes are ignored unless Switches.enabledFlag is set; the same flag governs
        // listener registration in onCreate and onDestroy.
        if (Switches.enabledFlag) {
            DebugLog.logDebug(6, "onSubscriptionStateChanged: "
                + subscriptionState + " -> " + newState);
            // The field is assigned first because every updater called after it reads
            // subscriptionState.
            subscriptionState = newState;
            updateSubscriptionSummary();
            scheduleCountdownRefresh();
            updateDataConsentVisibility();
            updateAutoforwardPrefs();
            updateRetrialPref();
            updateSmsForwardChecked();
        }
    }
    
    private boolean onTranscriptionLanguageClicked() {        
        // Without subscription items the method does nothing but still returns true. With items,
        // the flag is committed before dialog 256 is shown; that dialog comes from
        // SubscriptionDialogs.
        boolean haveActivePlans = VnoteManager.getCachedSubscription().getSubscriptionItemCount() > 0;
        if (haveActivePlans) {
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
	        ed.putBoolean("preference_lang_call_from_setting_screen", true);
            ed.commit();
            showDialog(256);
            return true;
        }
        return true;
    }
    
    private boolean onVttStatePreferenceClicked() {
        boolean showMs = false;

        SubscriptionManager2 vs = VnoteManager.getCachedSubscription(); // grab the state information

        if (vs != null) {
            boolean isSubscriptionEligibleForPromotion	= vs.hasFreePlan();

            // This has a side effect: with the MRC ad opt-out disabled and plan 25 current, the
            // field itself is forced to 7 until the next state change. updateSubscriptionSummary
            // applies the same override only to a local copy.
            if (CM_App.isAdOptOutMrcDisabled() && vs.getCurrentPlanId() == 25) {
                subscriptionState = 7;
            }
            boolean isActiveMSAccount = false;
            
            // For example, state 10 with hasFreePlan true shows dialog 204, and with hasFreePlan
            // false it goes to onSubscribeClicked.
            switch (subscriptionState) {
                case 2:
                case 7:
                case 10:
                    if (isSubscriptionEligibleForPromotion) {
                        showDialog(204);
                    } else {
                        onSubscribeClicked();
                    }
                    return true;
                case 6: // active
                    showMs = vs.isOnFreeTrial();
                    SubscriptionManager2.SubscriptionPlan currentPlan = vs.getCurrentPlan();
                    // A missing current plan becomes -1, which never equals 14.
                    isActiveMSAccount = (currentPlan != null ? currentPlan.planId : -1) == 14;
                    // Unsubscribe runs only when the account is not on a free trial and the plan
                    // id is 14; every other case in state 6 takes the subscribe path.
                    if (!showMs && isActiveMSAccount) {
                        onUnsubscribeClicked();
                    } else {
                        onSubscribeClicked(); 
                    }
                    return true;
                case 8:
                case 9:
                    onUnsubscribeClicked();
                    return true;
                default:
                    // no setting of state
                    return true;
            }
        }
        
        // This is reached only when the cached subscription is null. Returning false lets
        // onPreferenceClick report the click as unhandled.
        DebugLog.logError(6, "onVttStatePreferenceClicked: cachedSubscription is null");
        return false;
    }

    /**
     * A convenience method that restarts the form activity. This will cause the
     * preferences that depend on the account summary state to be rebuilt.
     */
    private void restartActivity() {
        // The launch intent is reused, so its data and extras carry over. The new instance starts
        // with no saved state and reruns the deep-link and handleIntent steps of onCreate.
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                .FLAG_ACTIVITY_CLEAR_TOP | Intent . FLAG_ACTIVITY_NO_ANIMATION);
        // The transition override is applied both before and after finish so that neither the
        // closing nor the reopening animates.
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    private void removePendingMessages() {
        // All three delayed message kinds are cancelled so none fires after pause or destroy.
        // onResume reschedules only the countdown.
        if (handler != null) {
            if (handler.hasMessages(EVT_SUBSCRIPTION_COUNTDOWN)) {
                handler.removeMessages(EVT_SUBSCRIPTION_COUNTDOWN);
            }

            if (handler.hasMessages(EVT_PRIVACY_CHECK_ANIMATION_CANCEL)) {
                handler.removeMessages(EVT_PRIVACY_CHECK_ANIMATION_CANCEL);
            }
            
            if (handler.hasMessages(EVT_RETRIAL_ENABLE_DISABLE)) {
                handler.removeMessages(EVT_RETRIAL_ENABLE_DISABLE);
            }
            
            // This also closes progress dialog 15 and lets SubscriptionDialogs drop its own queued
            // messages.
            dismissLoadingDialog();

            SubscriptionDialogs.getInstance().cancelPendingMessages();
        }
    }

    private void dismissLoadingDialog() {
        // The privacy timeout is cancelled first, so closing the dialog by hand is not followed by
        // the error dialog 16.
        if (handler.hasMessages(EVT_PRIVACY_CHECK_ANIMATION_CANCEL)) {
            DebugLog.logInfo(6, "remove EVT_PRIVACY_CHECK_ANIMATION_CANCEL");
            handler.removeMessages(EVT_PRIVACY_CHECK_ANIMATION_CANCEL);
        }

        // loadingDialog is shared by ids 15 and 19 and holds whichever was created last.
        // removeDialog(15) discards dialog 15 so the next showDialog(15) builds a fresh one.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            DebugLog.logInfo(6, "removing dialog anyways onREmoveloading alert");
            removeDialog(15);
        }
    }

    private void disableAds() {
        // The event is logged, ads display is turned off, and display-ad state 3 is recorded.
        VvmAnalytics.logEvent("VVM_PREFERENCE_DISABLE_ADS");
        setAdsDisplay(false);
        VnoteManager.setDisplayAdState(this, 3);
    }

    private void setAdsDisplay(boolean showAds) {
        // This is a no-op when neither ad row was found when the helper was constructed, even if
        // ads are otherwise configured.
        if (adsHelper.hasAdsPrefs()) {
            VnoteManager.setDisplayAds(this, showAds);
            updateAutoforwardPrefs();
            adsHelper.setNonMrcAdsChecked(showAds);
        }
    }

    private void enableAds() {
        setAdsDisplay(true);
        // Both forwarding rows are re-enabled directly; a later updateSubscriptionSummary may
        // disable them again.
        autoforwardPref.setEnabled(true); 
        smsForwardPref.setEnabled(true);
    }

    private void updateInboxDeleteSummary(int deleteOption) {
        String inboxDeleteOptions[] = getResources().getStringArray(
                R.array.preference_inbox_delete_message_entries_description);
        // The first description is the default, and only option 2 selects the second.
        String summary = inboxDeleteOptions[0]; // Default

        if(deleteOption == 2) {
            summary = inboxDeleteOptions[1];
        }

        inboxDeletePref.setSummary(summary);
    }
    
    /** return true if the theme changed since the form was created */
    private boolean subscriptionChanged() {
	// Compares the theme value that onCreate stored in cachedVoiceSmsMode with the current
	// resolveTheme() result. A difference makes onResume post EVT_REFRESH_SETTINGS.
	return cachedVoiceSmsMode != VnoteManager.getInstance().resolveTheme();
    }
        
    class EmptyState {
    }

    /**
     *  Wraps the mrc and non-mrc ads preferences.
     */
    class AdsPreferenceHelper {
        /** mrc ad preference */
        private SM_Preference    mrcAdsPref;
        /** cpc ad preference */
        private SM_CheckBoxPreference nonMrcAdsPref;

        /**
         * This must run after addPreferencesFromResource; otherwise both lookups return null and
         * every ad setter becomes a no-op.
         */
        AdsPreferenceHelper() {
            mrcAdsPref = (SM_Preference) findPreference("preference_mrcbased_display_ads");
            nonMrcAdsPref = (SM_CheckBoxPreference) findPreference("preference_nonmrcbased_display_ads");
        }

        private void removeMrcAdsPref() {
            // The row is looked up by key instead of through the field. Once it has been removed
            // the lookup finds nothing, so the repeated calls from initPreferences and
            // refreshAdsHelper change nothing further.
            SM_Preference mrcAdsPref = (SM_Preference) findPreference("preference_mrcbased_display_ads");
            if (mrcAdsPref != null) {
                getPreferenceScreen().removePreference(mrcAdsPref);
            }
        }

        private void removeNonMrcAdsPref() {
            SM_CheckBoxPreference adsPref = (SM_CheckBoxPreference) findPreference("preference_nonmrcbased_display_ads");
            if (adsPref != null) {
                getPreferenceScreen().removePreference(adsPref);
            }
        }

        public boolean hasAdsPrefs() {
            // True when either row was found at construction, whether or not it is still on the
            // screen.
            return mrcAdsPref != null || nonMrcAdsPref != null;
        }
        public boolean isNonMrcAdsChecked() {
            // Reports false when the non-MRC row was never found.
            if (nonMrcAdsPref != null) {
                return nonMrcAdsPref.isChecked();
            } else {
                return false;
            }
        }
        public boolean hasMrcAdsPref() {
            return mrcAdsPref != null;
        }
        public boolean isMrcAdsPref(Preference pref) {
            // This is an identity comparison against the reference captured at construction.
            return pref == mrcAdsPref;
        }
        public boolean isNonMrcAdsPref(Preference pref) {
            return pref == nonMrcAdsPref;
        }
        public void setNonMrcAdsChecked(boolean toCheck) {
            if (nonMrcAdsPref != null) {
                nonMrcAdsPref.setChecked(toCheck);
            }
        }
        public void setMrcAdsEnabled(boolean isEnabled) {
            // Unlike the other setters, this one has no null guard on the MRC row.
            mrcAdsPref.setEnabled(isEnabled);
        }
        public void setMrcAdsSummary(String summary) {
            if (mrcAdsPref != null) {
                mrcAdsPref.setSummary(summary);
            }
        }
        public void setMrcAdsTitle(String title) {
            if (mrcAdsPref != null) {
                mrcAdsPref.setTitle(title);
            }
        }
    }

    /**
     * flavor specific summary update
     */
    private void updateAutoforwardPrefs() {
        if (autoforwardPref != null) {
            // With an active subscription the autoforward row is always active and shows the
            // carbon-copy summary.
            boolean selected = SubscriptionManager2.isSubscriptionActive();
            if (!selected) {
                if (RemoteConfigManager.isAdsEnabled()) {
                    // The single & evaluates both calls. With ads display on and no active
                    // ad-supported plan, selected is true, giving the carbon-copy summary and an
                    // active row; with ads display off, selected is false, giving the enable-ads
                    // prompt and an inactive row. When remote config has ads disabled, selected
                    // stays false but the summary is still carbon-copy.
                    selected = VnoteManager.isDisplayAdsEnabled(VnoteManager.getAppContext())
                        & !SubscriptionManager2.hasActiveAdSupportedPlan();
                    autoforwardPref
                        .setSummary(!selected ? R.string.preference_summary_autoforward_enable_ads
                        : R.string.preference_carboncopy_text_summary);
                } else {
                    autoforwardPref.setSummary(R.string.preference_carboncopy_text_summary);
                }
                    
                autoforwardPref.setActive(selected);
            } else {
                autoforwardPref.setActive(true);
                autoforwardPref.setSummary(R.string.preference_carboncopy_text_summary);
            }
        }

        if (smsForwardPref != null) {
            // SMS forwarding follows the same rule as autoforward but sets only the summary; its
            // enabled state is set in updateSubscriptionSummary.
            if (!SubscriptionManager2.isSubscriptionActive()) {
                if (RemoteConfigManager.isAdsEnabled()) {
                    boolean enabled = VnoteManager.isDisplayAdsEnabled(VnoteManager.getAppContext())
                        & !SubscriptionManager2.hasActiveAdSupportedPlan();
                    smsForwardPref
                        .setSummary(!enabled ? R.string.preference_summary_autoforward_sms
                        : R.string.preference_sms_text_summary);
                } else {
                    smsForwardPref.setSummary(R.string.preference_sms_text_summary);
                }
            } else {
                smsForwardPref.setSummary(R.string.preference_sms_text_summary);
            }
        }
        
        if(transcriptionLanguagePref != null) {
           boolean active = SubscriptionManager2.isSubscriptionActive();
           // When subscription items exist, the row is enabled exactly when the subscription is
           // active; otherwise the row is left untouched.
           if(VnoteManager.getCachedSubscription().getSubscriptionItemCount() > 0) {
               transcriptionLanguagePref.setEnabled(active);
           }
        }
        
        if (retrialPref != null) {
            // && binds tighter than ||, so the first clause is "state 6 and not on free trial".
            // The row is removed when any of the three clauses holds; otherwise it is re-added,
            // wired for clicks and refreshed.
            if (subscriptionState == 6 && !VnoteManager.getCachedSubscription().isOnFreeTrial() ||
                    subscriptionState == 1 ||
                    !FeatureFlags.trialOff) {
                getPreferenceScreen().removePreference(retrialPref);
            } else {
                getPreferenceScreen().addPreference(retrialPref);
                retrialPref.setOnPreferenceClickListener(this);
                updateRetrialPref();
            }
        }
    }

    private void scheduleCountdownRefresh() {
        // -1 stands for "no current plan", which stops the countdown.
        long expirationTime = -1;
        SubscriptionManager2.SubscriberInfo2 subInfo = SubscriptionManager2.getSubscriberInfo();
        if (subInfo != null && subInfo.currentPlan != null) {
            expirationTime = subInfo.expiryEpochSeconds;
        }

        // Without a current plan, any queued countdown message is cancelled.
        if (expirationTime == -1) {
            // No subscription - cancel any future notifications.
            handler.removeMessages(EVT_SUBSCRIPTION_COUNTDOWN);
        } else {
            // Reset the countdown timer.
            long secondsLeft = expirationTime - Clock.getCurrentTimeSeconds();
            if (secondsLeft <= 60) {
                // If the end is less than a minute away, update every second.
                if (secondsLeft > 0) {
                    // Example: 45 seconds left becomes 44, so the wait is 45 - 44 = 1 second,
                    // giving a refresh each second. At 0 seconds or less nothing is posted and the
                    // chain ends.
                    secondsLeft--;
                    long secondsUntilRefresh = expirationTime - secondsLeft
                            - Clock.getCurrentTimeSeconds();
                    handler.sendEmptyMessageDelayed(EVT_SUBSCRIPTION_COUNTDOWN,
                            secondsUntilRefresh * 1000);
                }
            } else if (secondsLeft < 3600) {
                // If the end is less than an hour away, update once per minute.
                long minutesLeft = secondsLeft / 60;
                if (minutesLeft < 2) {
                    minutesLeft = 2;
                }
                minutesLeft--;
                long secondsUntilRefresh = expirationTime - minutesLeft * 60
                        - Clock.getCurrentTimeSeconds();
                            
                handler.sendEmptyMessageDelayed(EVT_SUBSCRIPTION_COUNTDOWN,
                        (secondsUntilRefresh) * 1000);
            } else {
                // If the end is more than an hour away, schedule the next
                // refresh based on one hour.
                long secondsUntilRefresh = expirationTime - 3540
                        - Clock.getCurrentTimeSeconds();
                handler.sendEmptyMessageDelayed(EVT_SUBSCRIPTION_COUNTDOWN,
                        secondsUntilRefresh
                        * 1000);
            }
        }
    }
    
    
    
    private void updateRetrialPref() {
      // Does nothing while retrialPref is null.
      if (retrialPref != null) {
        boolean enabled = true;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The stored flag defaults to true. True shows the "disable retrials" title and summary,
        // and false shows the "enable" texts.
        if (preferences.getBoolean("preference_title_retrial_enabled", true)) {
            retrialPref.setTitle ( R.string.preference_title_disable_retrials );
            retrialPref.setSummary ( R.string.preference_summary_disable_retrials );
        }
        else {
            retrialPref.setTitle ( R.string.preference_title_enable_retrials );
            retrialPref.setSummary ( R.string.preference_summary_enable_retrials );
        }
        // A state update counts as the end of a toggle, so progress dialog 19 and the 30-second
        // timeout are both cleared here.
        removeDialog ( 19 );
        if (handler.hasMessages ( EVT_RETRIAL_ENABLE_DISABLE ) ) {
            handler.removeMessages ( EVT_RETRIAL_ENABLE_DISABLE );
        }
        // The row is enabled only when no retrial send is in progress and the manager reports it
        // is ready for use.
        enabled = !VnoteManager.isRetrialSendInProgress() && VnoteManager.isReadyForUse();
        retrialPref.setEnabled ( enabled );
      }
    }
    
    private void updateSmsForwardChecked() {
        SubscriptionManager2.SubscriberInfo2 subInfo = SubscriptionManager2.getSubscriberInfo();
        // subInfo must be non-null. The box is checked only when the status is not suspended, the
        // current plan id is not 25, and the subscriber's smsForward flag is set; a suspended
        // account therefore always shows it unchecked.
        boolean isMbc = subInfo.currentPlan != null && 
              subInfo.currentPlan.planId == 25;
        boolean smsForward = SubscriptionManager2.isStatusNotSuspended() && !isMbc;
        smsForwardPref.setChecked(smsForward && subInfo.smsForward);
    }
    
    private void toggleRetrials() {
        if (retrialPref != null ) {
           // The timeout fires after 30000 ms unless updateRetrialPref removes it first. If it
           // fires, the handler swaps dialog 19 for error dialog 20.
           Message msg = handler.obtainMessage();  
           msg.what = EVT_RETRIAL_ENABLE_DISABLE;
           handler.sendMessageDelayed ( msg, 30000 );
           retrialPref.setEnabled ( false );
           showDialog ( 19 );
           // The request is the opposite of the stored flag: a stored true passes false, and a
           // stored false passes true.
           VnoteManager.startTrialsOutOfFutureWork(!PreferenceManager
                 .getDefaultSharedPreferences(getApplicationContext())
                 .getBoolean("preference_title_retrial_enabled", true));
        }
    }
        
    private void updateSmsDeliverySummary() {
        SharedPreferences smsPref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        String defVal = getString
                (R.string.voicesms_settings_preference_messages_sms_delivery_summary_always_allow);
        String value = smsPref.getString("preference_voicesms_sms_delivery", defVal);
        // Starting at -1 means unparsable text fails the range check and leaves the summary
        // unchanged.
        int intVal = -1;
        
        try {
          intVal = Integer.parseInt ( value );
        }
        catch (Exception e) {  
        }

        
        String[] summary = getResources().getStringArray(
                    R.array.preference_vsms_sms_delivery_summary_description);
        
        // Example: "1" shows summary[1]. "5" with three entries is out of range and changes
        // nothing.
        if (intVal >= 0 && intVal < summary.length) {
            voiceSmsOffnetworkPref.setSummary(summary[intVal]);
        }
    }
    
    /**
     * Update the summary information on the preferences screen.  Nature of 
     * the summary information depends on state of VTT subscription request
     */
    private void updateSubscriptionSummary() {
        if (subscriptionPref != null) {
            String summary = "";
            long expirationTime = -1;
            long renewalTime = -1;
            boolean expired = false;
            String activePlanName = null;
            // This is a local copy, so the MRC override to 7 below never changes the field.
            int state = subscriptionState;
            String title;
            long currentTime = Clock.getCurrentTimeSeconds();
            SubscriptionManager2.SubscriberInfo2 subInfo = SubscriptionManager2.getSubscriberInfo();
            SubscriptionManager2 cachedSubscription = VnoteManager.getCachedSubscription();
            boolean smsMenuEnabled;
            boolean autoforwardEnabled;
            boolean unsubscribeMenuItem = false;
            boolean isInFreeTrial = false;
            boolean isAlwaysFree = false;
            boolean isValuePlan = false;
            // Read once here; case 10 forces it to true, and it is checked again after the switch.
            boolean isDelayedOptOut = SubscriptionManager2.isSocDelayedOptOut(this.getApplicationContext());
            if (cachedSubscription != null) {
            	isInFreeTrial = cachedSubscription.isOnFreeTrial();
            	isAlwaysFree = cachedSubscription.hasFreePlan();
            	isValuePlan = cachedSubscription.isOnValuePlan();
            }
            if (subInfo != null  && subInfo.currentPlan != null ) {
		// On plan 25 with the flag set, the state becomes 7. Expiration and renewal stay at -1 and
		// activePlanName stays null.
		if (CM_App.isAdOptOutMrcDisabled() && subInfo.currentPlan.planId == 25) {
			state = 7;
		} else {
		    expirationTime = subInfo.expiryEpochSeconds;
		    renewalTime = subInfo.renewalEpochSeconds;
		    activePlanName = subInfo.currentPlan.getDisplayName();
		    // The plan counts as expired once the current time is strictly past the expiry.
		    expired = (currentTime - expirationTime) > 0;
		}
            }
            switch (state) {
            case 1:
                title = getString(R.string.preference_title_voicemail_to_text);
                summary = getString(
                        R.string.preference_activate_never_state_text_summary);
                break;
            case 10:
                // Case 10 continues into cases 2 and 7 with the delayed opt-out forced on.
                isDelayedOptOut = true;
                // fall through
            case 2:
            case 7:
                if (isAlwaysFree) {
                    title = getString(R.string.preference_title_voicemail_to_text);
                    summary = getString(R.string.preference_try_vtt_text_summary);
                    // Both branches set unsubscribeMenuItem from hasActivePlans; only the summary
                    // text differs.
                    unsubscribeMenuItem = hasActivePlans();
                } else {
                    title = getString(R.string.preference_title_voicemail_to_text);
                    summary = getSubscribeSummary(isDelayedOptOut);
                    unsubscribeMenuItem = hasActivePlans();
                }
                // While not expired, a countdown line naming the plan is appended. Once expired,
                // the summary is replaced by the non-delayed subscribe summary.
                if (isDelayedOptOut) {
                    if(!expired) { 
                        String timeString = VnoteHelper.formatElapsedTime(this, Clock.getCurrentTimeSeconds(), subInfo.expiryEpochSeconds);
                        summary += "\n(" + String.format(getString(R.string.preference_subscription_countdown), timeString, activePlanName ) + ")";
                    } else {
                        summary = getSubscribeSummary(false);
                    }
                    DebugLog.logDebug(6, "SMF: isDelayedOptout is TRUE. getSubscribeSummary returned " + summary);
                }
                break;
            case 3:
                title = getString(R.string.preference_title_voicemail_to_text);
                summary = getString(R.string.preference_activate_trial_pending_text_summary);
                break;
            case 4:
                title = getString(R.string.preference_title_voicemail_to_text);
                // The pending plan code from the cached subscription is turned into a plan name
                // for the pending-activation text.
                int pendingPlanCode = VnoteManager.getCachedSubscription().getPendingPlanCode();
                summary = String.format(
                        getString(R.string.preference_activate_pending_text_summary_format),
                        VnoteManager.getCachedSubscription().getPlanNameById(pendingPlanCode));
                break;
            case 5:
            case 12:
                title = getString(R.string.preference_title_voicemail_to_text);
                String planName;
                // The plan name comes from the current plan's display name when there is one;
                // otherwise from plan 25's name when that is pending, or else from the single-line
                // name.
                if (SubscriptionManager2.getSubscriberInfo().currentPlan != null) {
                  planName = SubscriptionManager2.getSubscriberInfo().currentPlan.getDisplayName();
                }
                else {
                  SubscriptionManager2 pendingSubscription = VnoteManager.getCachedSubscription();
                  if (pendingSubscription.getPendingPlanCode() == 25) {
                      planName = pendingSubscription.getPlanNameById(25);
                  } else {
                      planName = VnoteManager.getInstance().getSingleLineName();
                  }
                }
                
                // renewalTime is in seconds and is scaled to milliseconds to compare with
                // System.currentTimeMillis. Only a future renewal adds a date label, and only this
                // branch falls back to the pending plan name when the name is empty.
                if (renewalTime != -1 && renewalTime * 1000 > System.currentTimeMillis() ) {
                    if (TextUtils.isEmpty(planName)) {
                        planName = VnoteManager.getCachedSubscription().getPendingPlanName();
                    }
                    String date = VnoteHelper.getRelativeDateLabel(renewalTime * 1000, 1, 1);
                    summary = String.format(
                        getString(R.string.preference_deactivate_pending_text_summary_pending_mrc_format), planName, date );
                }
                else {
                    summary = String.format(
                        getString(R.string.preference_deactivate_pending_text_summary_format), planName);
                }
                break;
            case 6:
                // Case 6 splits three ways: free trial, value plan, and everything else.
                if (isInFreeTrial) {
                    title = getString(R.string.preference_title_voicemail_to_text);
                    summary = getString(R.string.preference_manage_voicemail_to_text_summary);
                    // expirationTime is positive only when a current plan was read above. The
                    // appended line is then either the countdown or the "trial expired" note.
                    if (expirationTime > 0) {
                        String timeString = VnoteHelper
                                .formatElapsedTime(this, Clock.getCurrentTimeSeconds(),
                                       expirationTime);
                        if(!expired) {
                            summary += "\n(" + String.format(getString(R.string.preference_value_plan_countdown), timeString, activePlanName) + ")";
                        } else {
                    	    summary += "\n(" + getString(R.string.trial_expired) + ")";
                        }
                    }
                    unsubscribeMenuItem = hasActivePlans();
                } else if(isValuePlan) {
                    title = getString(R.string.preference_title_voicemail_to_text);
                    summary = getSubscribeSummary(false);
                    // On a value plan the countdown is appended only while not expired, and
                    // unsubscribeMenuItem is set regardless.
                    if(expirationTime > 0 && !expired) {
                        String timeString = VnoteHelper.formatElapsedTime(this, Clock.getCurrentTimeSeconds(), subInfo.expiryEpochSeconds);
                        summary += "\n(" + String.format(getString(R.string.preference_value_plan_countdown),
                                timeString, 
                                activePlanName) + ")";   
                    }
                    unsubscribeMenuItem = true;
                } else {                    
                    title = getString(R.string.preference_title_voicemail_to_text);
                    
                    // hasActivePlans selects the deactivate-or-update text. Without plans,
                    // FeatureFlags.trialOff chooses between the two deactivate formats.
                    if(hasActivePlans()) {
                        summary = String.format( getString(R.string.preference_deactivateorupdae_text_dynamic_summary),activePlanName);
    	            } else {
        	            if (FeatureFlags.trialOff) {
        	                summary = String.format(getString(R.string.preference_deactivate_text_dynamic_summary),activePlanName);
        	            } else {
        	                summary = String.format(getString(R.string.preference_deactivate_text_dynamic_summary_disabled_ui), activePlanName );
        	            }	    
    	            }             	
                    unsubscribeMenuItem = true;
                }
                break;
            case 8:
            case 9:
                if (cachedSubscription != null) {
                    // States 8 and 9 use the "active" variants of the trial and value checks.
                    // Expiration is read from activePlan rather than currentPlan, overwriting the
                    // values set above.
                    isInFreeTrial = cachedSubscription.isActiveOnFreeTrial();
                    isValuePlan = cachedSubscription.isActiveOnValuePlan();
                }
                if (subInfo != null && subInfo.activePlan != null) {
                    expirationTime = subInfo.expiryEpochSeconds;
                    DebugLog.logDebug(6, "Expiration =  " + expirationTime);
                    summary = subInfo.activePlan.getDisplayName();
                    expired = (currentTime - expirationTime) > 0;
                }
                title = getString(R.string.preference_title_voicemail_to_text);
                // The opt-in text is built here, before the summary is replaced by the plan name.
                String optInSummary = buildDelayedOptInSummary(expirationTime);
                if (isValuePlan || isInFreeTrial) {
                    SubscriptionManager2.SubscriptionPlan pendingPlan = subInfo.activePlan;
                    if (pendingPlan != null) {
                        summary = pendingPlan.getDisplayName();
                    }
                }
                unsubscribeMenuItem = true;
                if (expirationTime > 0) {
                    // Example: an expired value plan gives the opt-in text, a newline, and the
                    // value-plan-expired text with the plan name in parentheses. The break skips
                    // both the countdown and the deactivate fallback.
                    if (expired) {
                        summary = optInSummary + "\n(" + (isValuePlan
                                ? String.format(getString(R.string.value_plan_expired), summary)
                                : isInFreeTrial ? getString(R.string.trial_expired) : null) + ")";
                        break;
                    }
                    String timeLeft = VnoteHelper.formatElapsedTime(this, Clock.getCurrentTimeSeconds(), subInfo.expiryEpochSeconds);
                    DebugLog.logDebug(6, "timeLeft =  " + timeLeft);
                    // While not expired, the countdown format receives the remaining time and the
                    // plan name.
                    summary = optInSummary + "\n(" + (isValuePlan
                            ? String.format(getString(R.string.preference_value_plan_countdown), timeLeft, summary)
                            : isInFreeTrial
                            ? String.format(getString(R.string.preference_trial_countdown), timeLeft, summary)
                            : null) + ")";
                    break;
                }
                // Reached only when the expiry is not positive, for example when no active plan
                // was found.
                summary = String.format(getString(R.string.preference_deactivate_text_dynamic_summary), activePlanName);
                break;
            case 11:
            case 13:
                title = getString(R.string.preference_title_voicemail_to_text);
                // The current plan's display name is used when present; otherwise activePlanName
                // is used.
                summary = String.format(
                    getString
                        (R.string.preference_activate_pending_text_summary_format), 
                        SubscriptionManager2.getSubscriberInfo().currentPlan != null 
                        ? SubscriptionManager2.getSubscriberInfo().currentPlan.getDisplayName() : activePlanName 
                        );
                break;
            case 14:
                title = getString(R.string.preference_title_voicemail_to_text);
                summary = getString(R.string.preference_deactivate_trial_pending_text_summary);
                break;
            default:
                // The summary stays the empty string it started with.
                title = "UNKNOWN STATE";
                break;
            }
            
            // Autoforward is enabled when the subscription row is usable or the state is 10, 5 or
            // 12. SMS forwarding copies this below unless a delayed opt-out is pending.
            autoforwardEnabled = unsubscribeMenuItem || state == 10 || state == 5 || state == 12;
            // This second delayed opt-out check overrides everything decided above. It rewrites
            // the title and summary, enables both forwarding rows, and disables the subscription
            // row.
            if (SubscriptionManager2.isSocDelayedOptOut(getApplicationContext())) {
                title = getString(R.string.preference_title_voicemail_to_text);
                summary = getSubscribeSummary(isDelayedOptOut);
                smsMenuEnabled = true;
                autoforwardEnabled = true;
                unsubscribeMenuItem = false;
            } else {
                smsMenuEnabled = autoforwardEnabled;
            }

            // The boost-bundle flag in default preferences replaces the summary and disables the
            // subscription row, and with it the MRC ad row through setMrcAdsEnabled.
            if (PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).getBoolean("in_boost_bundle_soc_plan", false)) {
                summary = getString(R.string.preference_summary_in_boost_bundle_plan);
                unsubscribeMenuItem = false;
            }
			
            subscriptionPref.setTitle(title);
            subscriptionPref.setSummary(summary);
            // The MRC ad row is updated even though initPreferences removed it from the screen,
            // because the helper keeps the reference.
            if (adsHelper.hasMrcAdsPref()) {
                if (state == 7) {
                    adsHelper.setMrcAdsTitle(getString(R.string.preference_mrcbased_disable_ads));
                    adsHelper.setMrcAdsSummary(getString(R.string.preference_summary_mrcbased_display_ads));
                }
                else {
                    // On plan 25, states 6 and 5 get the opt-out title and state 10 the
                    // disable-ads title; other states keep the title. The summary mirrors the
                    // subscription summary in every case.
                    SubscriptionManager2.SubscriptionPlan plan = subInfo.currentPlan;
                    if (plan != null && plan.planId == 25) {
            			if (state == 6 || state == 5) {
            				adsHelper.setMrcAdsTitle(getString(R.string.mrcbased_mrcbased_optout_of_admrc));
            			} else if (state == 10) {
            				adsHelper.setMrcAdsTitle(getString(R.string.preference_mrcbased_disable_ads));
            			}
            		}
                	adsHelper.setMrcAdsSummary(summary);
                }
            }

            // the subscription related prefs are disabled while the account is not usable
            if ( SubscriptionManager2.isTempErrorStateSet ( this.getApplicationContext()) ||
                    !SubscriptionManager2.isEligibleForAllPlans() || DopProvisioner.needsActivation(VnoteManager.getAppContext()) ) {
                smsMenuEnabled = false;
                unsubscribeMenuItem = false;
                autoforwardEnabled = false;
            }
            // The subscription row needs all three: a usable unsubscribe entry,
            // FeatureFlags.trialOff, and an available network. For example, a paid plan in state 6
            // while offline is shown disabled.
            subscriptionPref.setEnabled ( unsubscribeMenuItem && FeatureFlags.trialOff && !SM_ConnectivityReceiver.isNetworkUnavailable ( CM_App.getInstance() ) );
            smsForwardPref.setEnabled(smsMenuEnabled);
            autoforwardPref.setEnabled(autoforwardEnabled);
            adsHelper.setMrcAdsEnabled(unsubscribeMenuItem);
        }
    }
    
    /** Shows the transcription language preference only when transcription items exist. */
    private void updateTranscriptionPref()
    {
      // The row is shown only when the cached subscription reports at least one item; otherwise it
      // is removed.
      if( transcriptionLanguagePref != null && VnoteManager.getCachedSubscription().getSubscriptionItemCount() > 0 )
      {        
        getPreferenceScreen().addPreference( transcriptionLanguagePref );
        // The raw language value is shown here, whereas initPreferences passes it through
        // translateLabel first.
        setTranscriptionSummary(VnoteManager.getInstance().getTranscriptionLanguage());
        return;
      }
      getPreferenceScreen().removePreference(transcriptionLanguagePref);
    }

    private void setTranscriptionSummary ( String language ) {
       // transcriptionLanguagePref must be non-null here.
       transcriptionLanguagePref.setSummary( language );
    }
    
    private void refreshAdsHelper() {
        // Removes both ad rows again; once they are gone, the key lookups inside find nothing.
        adsHelper.removeMrcAdsPref();
        adsHelper.removeNonMrcAdsPref();
    }
    
    @Override
    public void onAddress(String address)
    {     
      // The text delivered through AddressCallback becomes the transcription row's summary.
      setTranscriptionSummary( address );
    }

    @Override
    public void onLifecycleChanged(int state)
    {
        // Routed through onSubscriptionStateChanged, so the change is ignored unless
        // Switches.enabledFlag is set.
        onSubscriptionStateChanged ( state );
        
    }

    @Override
    public boolean onServiceEvent ( int event, long param1, long param2, Object data ) {

    	// Each handled event refreshes only the rows it affects, and unknown events are ignored.
    	switch(event) {
    	case 153:
    	case 128:
    	{
    	    // subscription changed refresh vnotes form
    	    VnoteHelper.showVoicemailSetupDialog(null, this);
    	    VnoteManager.showActivationToastIfNeeded(this);
            VnoteHelper.checkConfirmUnsubscribeDialog(this, null);

            // Ad rows are removed again before the state is re-read and every updater runs.
            refreshAdsHelper();
    	    // The state is read fresh from the cached subscription rather than from the event
    	    // parameters.
    	    int newState = VnoteManager.getCachedSubscription().getVttLifecycleState();
    	    onSubscriptionStateChanged(newState);
    	}
    	   break;
    	case 127:
    	case 129:
    	{
    	    int newState = VnoteManager.getCachedSubscription().getVttLifecycleState();
    	    onSubscriptionStateChanged(newState);
    	    break;
    	}
        case 142:
        {
            refreshAdsHelper();
            updateAutoforwardPrefs();
            break;
        } 
    	case 141:
    	{
    		updateTranscriptionPref();
    		
    		updateAutoforwardPrefs();
    		break;
    	}
        case 144:
        {
            // Both parameters are truncated to int before comparing. When they are equal the
            // autobackup row is re-enabled, which ends the disabled period that onPreferenceChange
            // started.
            boolean enabled =
                              (int) param2 == (int) param1;
            autobackupPref.setEnabled(enabled);
            break;
        }
        case 155:
        {
            if (data instanceof Boolean) {
                boolean succeeded = (Boolean) data;
                // The pending request is cleared before the result dialog: 323 on success, 324 on
                // failure. Other data types do nothing.
                SubscriptionManager2.clearTempErrorState(getApplicationContext());
                showDialog(succeeded ? 323 : 324);
            }
            break;
        }
        case 166:
            // Dialog 367 is shown, the flag controlling it is cleared, and the display is logged.
            showDialog(367);
            VnoteHelper.setShowFoldersWillBeDeletedDialog(getBaseContext(), false);
            VvmAnalytics.logEvent("TRIAL_ENDING_SHOWN");
            break;
        case 178:
            updateSubscriptionSummary();
            break;
    	default:
    		break;
    	}
        // Returns false for every event, including the handled ones.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 5 is ignored entirely. Code 4 enqueues the setup-done action and returns.
        if (requestCode != 5) {
            if (requestCode == 4) {
                app.permission.WorkMessageHandler.getInstance().enqueueAction("com.lanrerex.app.vnotes.VMSSETUPDONE", 0, 0);
                return;
            }
            if (requestCode == 13) {
                // The toast appears only for RESULT_OK with non-null data whose privacy-saved
                // extra is true.
                if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("extra_privacy_info_saved", false)) {
                    VnoteHelper.notifyUser(getBaseContext(), getString(R.string.toast_message_pref_saved), true);
                }
            } else if (requestCode == 14 && resultCode == RESULT_OK && data != null
                    && data.getBooleanExtra("show_dialog", false)) {
                // Dialog 353 is built by SubscriptionDialogs, since onCreateDialog has no case for
                // it.
                showDialog(353);
            }
        }
    }

    @Override
    public void onConfigurationChanged ( Configuration newConfig ) {
        DebugLog.logDebug(6, "onConfigurationChanged " + this);
        super.onConfigurationChanged ( newConfig );
    }

    /**
     * Called when the activity is first created. This means the preferences will
     * persist as long as the form remains visible (even in the background).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(6, "onCreate " + this);

        // must do this before super.onCreate
        BrandTheme.applyBrandTheme(FlavorActivity.getVvmBrandList());
        VnoteHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        if (emptyState == null) {
            emptyState = new EmptyState();
        }

        // Captured once per instance; subscriptionChanged compares against this value on each
        // resume.
        cachedVoiceSmsMode = VnoteManager.getInstance().resolveTheme();	
        // 1 is the state used when Switches.enabledFlag is off and no lifecycle state is read.
        subscriptionState = 1;

        setContentView(R.layout.vnotes_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(BrandTheme.getPrimaryColor(getBaseContext()));
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.preference_title_preferences));

        // The listener is registered only under the flag, matching the removal in onDestroy.
        if (Switches.enabledFlag) {
            VnoteManager.getCachedSubscription().addListener(this);
            subscriptionState = VnoteManager.getCachedSubscription().getVttLifecycleState();
        }
        // Cleared again in onDestroy.
        VnoteManager.getInstance().setStatusListener(this);

        // The listener removes itself on its first completion, so it acts once per registration.
        RemoteConfigManager.addListener(new RemoteConfigManager.Listener() {

            @Override
            public void onComplete() {
                RemoteConfigManager.removeListener(this);

                // FeatureFlags.trialOff is assigned inside the log call's arguments. Java
                // evaluates arguments before the call, so the flag is set whenever onComplete
                // runs.
                DebugLog.logDebug(6, "onComplete CM_BILLING_FEATURE_UI = %s, isPremimumPlanActive = %s",
                                    (FeatureFlags.trialOff = RemoteConfigManager.isBillingFeatureEnabled()), VnoteManager.getCachedSubscription().isEligibleForPromotion());

                boolean isSubscriptionEligibleForPromotion	= VnoteManager.getCachedSubscription().isEligibleForPromotion();

                // When billing is off and the account is not eligible for promotion, four rows are
                // removed. The following updateSubscriptionSummary still writes to the detached
                // rows.
                if ( !FeatureFlags.trialOff  && !isSubscriptionEligibleForPromotion	) {
                    DebugLog.logDebug(6, "onComplete removing prefs");
                    getPreferenceScreen().removePreference(subscriptionPref);
                    getPreferenceScreen().removePreference(autoforwardPref);
                    getPreferenceScreen().removePreference(smsForwardPref);
                    getPreferenceScreen().removePreference(transcriptionLanguagePref);
                }
                updateSubscriptionSummary();
            }

        });

        RemoteConfigManager.fetchAndActivateRemoteConfig();

        // Rows are loaded after the listener registrations above; the updaters that run inside
        // look the rows up from this load.
        initPreferences();

        // Undone in onDestroy.
        VnoteManager.addListener(this);

        Intent i = getIntent();
        // A deep link's host selects an action: "subscription" runs the subscription click
        // handling, and "transcription" runs the language click handling. Any other host does
        // nothing.
        Uri data = i.getData();

        if (data != null) {
            String host = data.getHost();
            if (!StringUtil.isBlank(host)) {
                if (host.equals("subscription")) {
                    onVttStatePreferenceClicked();
                } else if (host.equals("transcription")) {
                    onTranscriptionLanguageClicked();
                }
            }
        }



        // The retrial row is removed and the field cleared. The retrial branches in
        // updateAutoforwardPrefs, updateRetrialPref, toggleRetrials and onPreferenceClick then
        // find null and skip.
        retrialPref = (SM_Preference) findPreference("preference_title_retrial_enabled");
        if (retrialPref != null) {
            getPreferenceScreen().removePreference(retrialPref);
            retrialPref = null;
        }
        
        displayPref = (SM_Preference) findPreference("preference_display");
        if(displayPref != null) {
           displayPref.setOnPreferenceClickListener(this);
           // With FeatureFlags.testOff, the summary joins the display summary, the word "and" and
           // the themes title; otherwise only the themes title is shown.
           if (FeatureFlags.testOff) {
             displayPref.setSummary(getString(R.string.preference_display_summary) + " " 
                 + getString(R.string.and) + " " 
                 + getString(R.string.preference_title_themes) );
           }
           else {
             displayPref.setSummary(R.string.preference_title_themes);
           }
        }
        
        autobackupPref = (SM_CheckBoxPreference) findPreference("preference_autobackup");
        if (autobackupPref != null) {
            autobackupPref.setOnPreferenceClickListener(this);
            autobackupPref.setOnPreferenceChangeListener(this);
            // The initial check state comes from whether the inbox is stored on the SD card.
            boolean isAutobackupChecked = AutoExportDialog.isInboxOnSdcard();
            autobackupPref.setChecked(isAutobackupChecked);
        }
        
        // Only a first creation handles the intent, so recreating from saved state does not repeat
        // the notification action or its logging.
        if(savedInstanceState == null) {
            handleIntent ( getIntent() );
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each case returns directly. Ids without a case leave the switch and are created by
        // SubscriptionDialogs.
        switch (id) {
        case 15:
            // Id 15 assigns the shared loadingDialog field, which dismissLoadingDialog checks.
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setTitle(getString(R.string.dialog_title_please_wait));
            loadingDialog.setIndeterminate(true);
            loadingDialog
                    .setMessage(getString(R.string.dialog_message_privacy_loading_animation));
            loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    // Back closes the dialog through dismissLoadingDialog, and returning false
                    // leaves the dialog's own key handling in place.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dismissLoadingDialog();
                    }

                    return false;
                }
            });
            return loadingDialog;
        case 22:
            adoptOutLoadingDialog = new ProgressDialog(this);
            adoptOutLoadingDialog.setTitle(getString(R.string.dialog_title_please_wait));
            adoptOutLoadingDialog.setIndeterminate(true);
            adoptOutLoadingDialog
                    .setMessage(getString(R.string.dialog_message_adoptoutsubscribe_animation));
            adoptOutLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // This listener never consumes a key.
                    return false;
                }
            });
            return adoptOutLoadingDialog;
        case 23:
            return new AlertDialog2.Builder(CM_VnotePreferencesForm.this)
                    .setTitle(R.string.dialog_title_privacy_account_error)
                    .setMessage(R.string.dialog_message_adoptoutsubscribe_timeout_error)
                    .setPositiveButton(R.string.dialog_button_ok, null).create();
        case 16:
            return new AlertDialog2.Builder(CM_VnotePreferencesForm.this)
                    .setTitle(R.string.dialog_title_privacy_account_error)
                    .setMessage(R.string.dialog_message_privacy_error_verifying_account_info)
                    .setPositiveButton(R.string.dialog_button_ok, null).create();
        case 17:
             // Dialogs 17 and 18 both call toggleRetrials, which picks the direction from the
             // stored flag.
             return new AlertDialog2.Builder(CM_VnotePreferencesForm.this)
                    .setTitle(R.string.preference_title_disable_retrials)
                    .setMessage(R.string.dialog_summary_disable_retrials)
                    .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            VvmAnalytics.logEvent("VVM_PREFERENCE_DISABLE_FREE_TRIAL");
                            toggleRetrials();
                        }
                    })
                    .setNegativeButton(R.string.dialog_button_cancel, null).create();

        case 18:
            return new AlertDialog2.Builder(CM_VnotePreferencesForm.this)
                    .setTitle(R.string.preference_title_enable_retrials)
                    .setMessage(R.string.dialog_summary_enable_retrials)
                    .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            VvmAnalytics.logEvent("VVM_PREFERENCE_ENABLE_FREE_TRIAL");
                            toggleRetrials();
                        }
                    })
                    .setNegativeButton(R.string.dialog_button_cancel, null).create();
        case 19:
            // Id 19 reuses the loadingDialog field, replacing any reference to dialog 15.
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setTitle(getString(R.string.dialog_title_please_wait));
            loadingDialog.setIndeterminate(true);
            loadingDialog
                    .setMessage(getString(R.string.dialog_message_retrials_enable_disale_animation));
            loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {                
                    return false;
                }
            });
            return loadingDialog;
        case 20:
            return new AlertDialog2.Builder(CM_VnotePreferencesForm.this)
                    .setTitle(R.string.dialog_title_retrial_enable_disable_error)
                    .setMessage(R.string.dialog_message_retrial_enable_disable_timeout_error)
                    .setPositiveButton(R.string.dialog_button_ok, null).create();   
        case 300:
            return new AlertDialog2.Builder(CM_VnotePreferencesForm.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.dialog_title_forward_voicemail)
                    .setMessage(R.string.dialog_message_forward_voicemail)
                    .setPositiveButton(R.string.menu_forward, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The account info is cached by getAccountInfo. The activation code is
                            // dialed only when it is non-empty.
                            CarrierCodes.CarrierEntry cq = getAccountInfo();
                            if (cq != null && !TextUtils.isEmpty(cq.activateCode)) {
                                // activate Callforwarding to go to carrier
                                // voicemail
                                VnoteHelper.dialNumber(cq.activateCode, CM_VnotePreferencesForm.this, 0);
                            }
                        }
                     })
                     .setNegativeButton(R.string.dialog_button_later, null).create();
        case 301:
            return new AlertDialog2.Builder(CM_VnotePreferencesForm.this)
                    .setTitle(R.string.dialog_title_forward_to_carrier)
                    .setMessage(R.string.dialog_message_forward_to_carrier)
                    .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            CarrierCodes.CarrierEntry cq = getAccountInfo();
                            // The deactivation code is dialed only when the carrier entry exists
                            // and the code is non-empty.
                            if (cq != null && !TextUtils.isEmpty(cq.deactivateCode)) {
                                VnoteHelper.dialNumber(cq.deactivateCode, CM_VnotePreferencesForm.this, 0);
                            }
                        }
                    }).setNegativeButton(R.string.dialog_button_cancel, null).create();  
           
        case 3:
            return new AlertDialog2.Builder(this)
                .setTitle(R.string.dialog_title_change_greeting)
                .setMessage(R.string.dialog_message_change_greeting)
                .setPositiveButton(R.string.dialog_button_ok, (dialog, whichButton) -> {
                    // Voicemail is launched first, then the personalize counter is reset to 0;
                    // apply writes it asynchronously.
                    VnoteHelper.launchVoicemail(CM_VnotePreferencesForm.this);
                    // reset count after customization
                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

                    ed.putInt("preference_vnotes_show_personalize_count", 0);
                    ed.apply();
                })
                .setNegativeButton(R.string.dialog_button_cancel, null).create();
        case 14:
            return new AlertDialog2.Builder(this)
                .setTitle(R.string.dialog_title_enable_ads)
                .setMessage(R.string.dialog_message_enable_ads)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // enableAds turns ads display on and re-enables both forwarding rows.
                        enableAds();
                    }
                }).create();
        case 13:
            return new AlertDialog2.Builder(this)
                .setTitle(R.string.dialog_title_disable_ads)
                .setMessage(R.string.dialog_message_disable_ads)
                .setPositiveButton(R.string.dialog_button_turn_off, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the "turn off" button disables ads; onPrepareDialog re-checks the
                        // box before each showing.
                        disableAds();
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, null).create();
        case 21: {
            int preferenceMode = 1;
            SharedPreferences smsPref = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            String defVal = getString
                    (R.string.voicesms_settings_preference_messages_sms_delivery_summary_always_allow);
            String modeStr = smsPref.getString("preference_voicesms_sms_delivery", defVal);

            // The stored text is compared with three resource strings. Any other text selects item
            // 0.
            if(modeStr.equals(getString(R.string.voicesms_settings_preference_messages_sms_delivery_summary_always_allow))) {
                preferenceMode = 0;
            } else if(modeStr.equals(getString(R.string.voicesms_settings_preference_messages_sms_delivery_summary_always_ask))) {
                preferenceMode = 1;
            } else if(modeStr.equals(getString(R.string.voicesms_settings_preference_messages_sms_delivery_summary_never_allow))) {                
                preferenceMode = 2;
            } else {
                preferenceMode = 0;
            }
            
            final int FINAL_PREFERENCE_MODE = preferenceMode;
            
            return new AlertDialog2.Builder(this)
            .setTitle(R.string.vsms_settings_preference_messages_sms_delivery_dialog_title)
            .setNegativeButton(R.string.dialog_button_cancel, null)
            .setSingleChoiceItems(R.array.preference_vsms_sms_delivery_summary_description, 
             FINAL_PREFERENCE_MODE, 
             new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     SharedPreferences smsPref = PreferenceManager
                             .getDefaultSharedPreferences(getApplicationContext());
                     SharedPreferences.Editor ed = smsPref.edit();
                     String val = "";
                     
                     // Positions 0 to 2 map to the three resource strings. Any other position
                     // leaves val empty, and nothing is written.
                     switch(which) {
                         case 0:
                             val = getString
                             (R.string.voicesms_settings_preference_messages_sms_delivery_summary_always_allow);
                           break;
                         case 1:
                             val = getString
                             (R.string.voicesms_settings_preference_messages_sms_delivery_summary_always_ask);
                             break;
                         case 2:
                             val = getString
                             (R.string.voicesms_settings_preference_messages_sms_delivery_summary_never_allow);
                             break;
                     }
                     
                     if (!val.isEmpty()) {
                         ed.putString("preference_voicesms_sms_delivery", val);
                         ed.commit();
                     }

                     // The dialog closes on selection, and the summary is then refreshed from the
                     // stored text.
                     dialog.dismiss();
                     
                     updateSmsDeliverySummary();
                 }
             }).create();
        }
        }

        // Also reached by the unlabelled ids shown elsewhere in this form, such as 204, 206, 256,
        // 319, 351, 365 and 367.
        return SubscriptionDialogs.getInstance().createDialog(this, id, null);
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug(6, "onDestroy " + this);
        super.onDestroy();

        // Unregisters what onCreate registered: the manager listener, the status listener and,
        // under the same flag, the subscription listener.
        VnoteManager.removeListener(this);
        VnoteManager.getInstance().setStatusListener(null);
        // Queued countdown and timeout messages are cancelled so none reaches a destroyed form.
        removePendingMessages();
        if (Switches.enabledFlag) {
          VnoteManager.getCachedSubscription().removeListener(this);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The help item opens the web help form, and the item is still passed to super.
        if (item.getItemId() == R.id.action_help) {
            Intent webViewVvmHelpIntent = new Intent(this, SM_WebHelpForm.class);
            startActivity(webViewVvmHelpIntent);
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        DebugLog.logDebug(6, "onPause " + this);
        super.onPause();
        // Pausing stops the countdown chain; onResume restarts it.
        removePendingMessages();
        // Clears the current-activity registration that onResume sets with value 30.
        VnoteManager.getInstance().setCurrentActivity(null, 0);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();

        // newValue is cast to String and parsed with Boolean.parseBoolean, which gives true only
        // for "true" in any letter case. The summary is then read back from the manager.
        if(key.equals("preference_data_consent")) {
           VnoteManager.getInstance().setRefreshing( 
              Boolean.parseBoolean ( (String)newValue ) );
           updateDataConsentSummary( VnoteManager.getInstance().isDataConsentGiven() );
           return true;
        }
        else if(key.equals("preference_transcription_language")) {
            // The summary is updated and the subscription summary refreshed before the language is
            // stored with the manager.
            String value = (String) newValue;
            setTranscriptionSummary(value);
            updateSubscriptionSummary();
            VnoteManager.getInstance().setTranscriptionLanguage(value);
            return true;
        } else if(key.equals("preference_nonmrcbased_display_ads")) {
                return true;
        } else if (key.equals("preference_mrcbased_display_ads")) {
                return true;
        } else if (key.equals("preference_smsforward")) {
            boolean doAutoForwardSMS = ((Boolean) newValue).booleanValue();
            HashMap<String, String> params = new HashMap<String, String>();
            String result = getResources().getString(doAutoForwardSMS ?
                  R.string.local_backup_auto_backup_enabled :
              R.string.local_backup_auto_backup_disabled);
            
            params.put("USER_ACTION", result);
            // The analytics parameter records whether the requested state is on or off.
            VvmAnalytics.logEventWithParams(
                    "VVM_PREFERENCE_AUTO_FORWARD_SMS", params);
            
            SubscriptionManager2.SubscriberInfo2 subInfo = SubscriptionManager2.getSubscriberInfo(); 
            // The checkbox is resynced from the subscriber state before the comparison.
            updateSmsForwardChecked(); 
            boolean isSmsForwarChecked = subInfo.smsForward;
            
            // The service is contacted only when the requested value differs from the subscriber's
            // stored flag; an equal value is only logged.
            if (isSmsForwarChecked != doAutoForwardSMS) {
                VnoteManager.sendAutoForwardPreferences(subInfo.subscriberName, 
                      subInfo.errorCode, subInfo.subscriberId, 
                          subInfo.errorMessage, doAutoForwardSMS);
            } else {
                DebugLog.logDebug(6, "onPreferenceChange: not calling sendAutoForwardPreferencesToService, subInfo.SmsForward %d isAutoForwardSMSChecked %b",
                      isSmsForwarChecked, (Boolean) newValue);
            }
            return true;
        } else if ("preference_autobackup".equals(key)) {
            // The row is disabled until the outcome is known. Returning false at the end means the
            // framework does not apply newValue itself, so the check state is set here by hand.
            autobackupPref.setChecked((Boolean) newValue);
            autobackupPref.setEnabled(false);
            if (autobackupPref.isChecked()) {
                // Turning backup on asks for consent first. Turning it off stores false and
                // reschedules the export immediately.
                showAutobackupConsent();
            } else {
                AutoExportDialog.setInboxStoredOnSdcard(getBaseContext(),
                                                        autobackupPref.isChecked());
                AutoExportDialog.scheduleAutoExport(getBaseContext(), "Settings");
            }
            // The result is marked OK, then control falls through to the final return false.
            setResult(RESULT_OK);
        }
        return false;
    }
    
    /**
     * Called to process preference clicks for the items on the preferences
     * screen.
     *
     * @param preference Type Preference: The preference item that was clicked
     * @return boolean: Type: Whether to consume the click (i.e., whether to
     * perform the default action)
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The greeting, display and record branches return false after acting; most other handled
        // rows return true.
        if(preference == changeGreetingPref) { 
           showDialog(3);
           return false;
        }
        else if(preference == displayPref) { 
        	VnoteHelper.openThemeSettings(this);
           overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);                    
           return false;
        }
        else if(preference == greetingNamePref) {
            VnoteHelper.startRecordForm(this,
                                        200,
                                        201);
            return false;
        } else if (preference == greetingUnavailablePref) {
            VnoteHelper.startRecordForm(
                    this,
                    200,
                    202);
            return false;
        } else if (preference == subscriptionPref) {
            // With the flag off, this branch does nothing and the method reaches the final return
            // false.
            if (Switches.enabledFlag) {
            	VvmAnalytics.logEvent("VVM_MANAGE_SUBSCRIPTIONS_CLICKED");
            	return onVttStatePreferenceClicked();
            }
        } else if(preference == inboxDeletePref) {
            showInboxDeleteMenu();
            return true;
        } else if (preference == transcriptionLanguagePref) {
            return onTranscriptionLanguageClicked();
        } else if (preference == dataConsentPref) {
            showDialog(235);
            return true;
        } else if (adsHelper.isNonMrcAdsPref(preference)) {
            // The checkbox state decides the action: checked enables ads, unchecked disables them.
            // The forwarding summaries are refreshed either way.
            if (adsHelper.isNonMrcAdsChecked()) {
                VvmAnalytics.logEvent("VVM_PREFERENCE_ENABLE_ADS");
                enableAds();
            } else {
                disableAds();
            }
            updateAutoforwardPrefs();
            return false;
        } else if (adsHelper.isMrcAdsPref(preference)) {
          int currentPlan = VnoteManager.getCachedSubscription().getCurrentPlanId();
          // A suspended status shows dialog 351; otherwise plan 25 leads to the unsubscribe flow,
          // and other plans do nothing beyond the summary refresh.
          if ( ! SubscriptionManager2.isStatusNotSuspended() ) {
              showDialog(351);
          } else if (currentPlan == 25) {
              onUnsubscribeClicked();
          }
          updateAutoforwardPrefs();
          return false;
        } else if (preference == autoforwardPref) {
        	boolean isMbc = false;
       		isMbc = SubscriptionManager2.getSubscriberInfo().currentPlan != null 
        			&& SubscriptionManager2.getSubscriberInfo().currentPlan.planId == 25;
            // The forwarding form opens only when the row is active, the status is not suspended
            // and the plan id is not 25. Otherwise dialog 351 is shown, and its positive button
            // from onPrepareDialog turns ads display on.
            if (autoforwardPref.isActive() && SubscriptionManager2.isStatusNotSuspended() && !isMbc) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClass(this, CM_VnoteAutoForwardSettingsForm.class);
                // The intent names both the component class and the package explicitly.
                intent.setPackage("com.lanrerex.app.vnotes");
                startActivity(intent);
            } else {
                showDialog(351);
            }
            return true;
        } else if (preference == smsForwardPref) {
        	boolean isMbc = false;
        	isMbc = SubscriptionManager2.getSubscriberInfo().currentPlan != null 
        			&& SubscriptionManager2.getSubscriberInfo().currentPlan.planId == 25;
            // A suspended status or plan 25 shows dialog 365. The value change itself is handled
            // separately in onPreferenceChange.
            if (!SubscriptionManager2.isStatusNotSuspended() || isMbc  ) {
                showDialog(365);
            }
            return true;
        } else if (preference == activateCallforwardPref) {
            showDialog(300);
            return true;
        } else if (preference ==  deactivateCallforwardPref) {
            showDialog(301);
            return true;
        } else if (preference == retrialPref) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences ( getApplicationContext() );
            // A stored true shows dialog 17 and false shows dialog 18; the stored flag defaults to
            // true.
            if (preferences.getBoolean("preference_title_retrial_enabled", true)) {
                showDialog(17);
            }
            else {
                showDialog(18);
            }
            return true;
        } else if (preference == voiceSmsOffnetworkPref) {
            // Opens the mode popup; the saved mode comes back through saveSmsDeliveryMode.
            showSmsOptionsMenu();
            return true;
        }
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case 13:
            // The non-MRC box is re-checked every time dialog 13 is shown, so cancelling leaves it
            // checked.
            adsHelper.setNonMrcAdsChecked(true);
            break;
        case 351:
        case 365:
            AlertDialog2 alertDialog = (AlertDialog2) dialog;
            // The positive button is replaced on every preparation. The captured id tells it which
            // dialog to discard, so the next showDialog rebuilds that dialog.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.preference_mrcbased_disable_ads), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeDialog(id);
                    setAdsDisplay(true);
                }
            });
            
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling dialog 365 resyncs the SMS-forward checkbox; cancelling 351 does
                    // nothing extra.
                    if(id == 365){
                        updateSmsForwardChecked();
                    }
                }
            });
            break;
        case 208:
            // For dialog 208, both cancelling and dismissing resync the SMS-forward checkbox.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    updateSmsForwardChecked();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    updateSmsForwardChecked();
                }
            });
            break;         
        default:
            // Ids handled above, such as 13, 351, 365 and 208, are not passed to
            // SubscriptionDialogs.prepareDialog.
            SubscriptionDialogs.getInstance().prepareDialog(this, id, dialog);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every result is forwarded to PermissionHelper before the request-specific handling
        // below.
        PermissionHelper.handlePermissionResults(this, requestCode, permissions, grantResults);
        if (requestCode == 8) {
            // An empty result array, as from a cancelled request, counts as denied. A grant is
            // logged and then opens the autobackup consent dialog.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                VoicemailEventLogger.logMediaFilesPermission(false);
            } else {
                VoicemailEventLogger.logMediaFilesPermission(true);
                showAutobackupConsent();
            }
        }
    }

    @Override
    protected void onResume() {
        DebugLog.logDebug(6, "onResume " + this);
        super.onResume();

        // After a theme change the restart is posted, and the refresh steps in the else branch are
        // skipped for this resume.
        if ( subscriptionChanged() ) {
            handler.sendEmptyMessage( EVT_REFRESH_SETTINGS ); 
        } else {
            // Registers this form as the current activity with value 30; onPause clears it.
            VnoteManager.getInstance().setCurrentActivity(this, 30 );
            // The state is re-read on every resume, even when Switches.enabledFlag is off and no
            // listener was registered.
            subscriptionState = VnoteManager.getCachedSubscription().getVttLifecycleState();
            updateAutoforwardPrefs();
            updateSubscriptionSummary();
            scheduleCountdownRefresh();
            updateDataConsentVisibility();
            // The ad rows are removed again after the summary updates, which still wrote to the
            // helper's detached rows.
            refreshAdsHelper();
            VnoteManager.showActivationToastIfNeeded(this);
        }
    }
 
    @Override
    public void onSubscriptionRefreshed() {
       // Only data-consent visibility is refreshed when the subscription reports a refresh.
       updateDataConsentVisibility();
    }
    
    /** The cached account info. */
    public CarrierCodes.CarrierEntry getAccountInfo() {
        // The lookup is cached, but a null result is retried on every call.
        if (accountInfo == null) {
            accountInfo = CarrierCodes.getInstance().findCarrier(
                    VnoteManager.getCapitalizedName());
        }
        return accountInfo;
    }
    
    private void updateDataConsentSummary(boolean data_consent) {
        // The summary text is chosen even when the row is null; only the setSummary call is
        // skipped.
        String summary = data_consent ? getString(R.string.preference_summary_data_consent_agree)
              : getString(R.string.preference_summary_data_consent_disagree);
        if (dataConsentPref != null) {
         dataConsentPref.setSummary(summary);
        }
    }
    
    private void updateDataConsentVisibility() {
        // States 6 and 9 show and wire the row, and all other states remove it. Because
        // initPreferences clears the field, only the summary call runs here, and it skips the null
        // row.
        if(subscriptionState == 6 ||
           subscriptionState == 9) {
           if(dataConsentPref != null) {
              getPreferenceScreen().addPreference(dataConsentPref);
              dataConsentPref.setOnPreferenceClickListener(this);
              dataConsentPref.setOnPreferenceChangeListener(this);
           }
           updateDataConsentSummary( VnoteManager.getInstance().isDataConsentGiven() );
        }
        else {
           if(dataConsentPref != null) {
              getPreferenceScreen().removePreference(dataConsentPref);
           }
        }  
    }
        
}
