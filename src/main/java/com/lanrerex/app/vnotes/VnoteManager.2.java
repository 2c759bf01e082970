package com.lanrerex.app.vnotes;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import androidx.work.Data;
import base.BaseManager;
import com.lanrerex.app.activities.SM_InboxDialogActivity;
import com.lanrerex.app.receiver.SM_FrequencyReceiver;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import app.config4.ConfigManager;
import app.device2.DopProvisioner;
import app.http.StringUtil;
import app.logging.DebugLog;
import mms.MessageEntry;
import mms.ServiceEventListener;
import app.net.StatusListener;
import app.net.UpgradeManager;
import app.notify.Subscription2;
import app.permission.ProviderUris;
import permission.WorkScheduler;
import purchase.FreeTrialPurchaseBroadcastReceiver;
import app.recipients.RecipientInfo;
import remoteconfig.RemoteConfigManager;
import app.config2.Switches;
import app.smf.ApiFrequencyTracker;
import app.smf.SubscriberPrefs;
import vtr.LabelEntry;
import app.vtr.VttPlan;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Static, preference-backed helpers for upgrade prompts, subscription requests, auto-forward
 * settings and app checks, along with instance state for inbox filter lines.
 */
public class VnoteManager extends BaseManager implements ServiceEventListener, ProviderUris, BaseColumns, StatusListener, UpgradeManager.CompletionCallback, UpgradeManager.ResultCallback, FreeTrialPurchaseBroadcastReceiver.Callback{

	public static boolean initialized;                                                             // to mark if the engine is initialized

	private static CM_App app    										= null;    

	private static TelephonyManager telephonyManager;

	private static boolean batchDeleteAlarmSet = false;

	/**
	 * Guards alarm scheduling and batchDeleteAlarmSet.
	 */
	private final static Object alarmLock;

	private String fromName 											= null;
	private String batchIntervalSeconds = "";
	private String transcriptionLanguage = "";
	private boolean pendingFlag 										= false;

	MoveManager moveManager = new MoveManager();

	/**
	 * Must be non-null once initialized is true, because refreshSharedLines and
	 * saveInboxFilterLineAddress dereference it with no null check.
	 */
	private Vector<RecipientInfo> filters 								= null;

	private String sendFailAddress;

	private Handler mainHandler;

    private void refreshSharedLines() {
        // Does nothing until the engine is initialized. Pending vnotes are processed before each
        // filter line is refreshed by index.
        if (initialized) {
        	
        	processPendingVnotes();
        
        	for(int i = 0; i < filters.size(); i++) {
                VnoteHelper.refreshVnoteAt(i);
            }
        	
        }
    }

	private void setDeviceDefunctPrevState(boolean defunctPreviousState) {		
		// commit() writes synchronously and blocks until the preference is on disk, as do the
		// other preference writers here.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("prefernce_device_defunct_as_prev_state", defunctPreviousState);
		editor.commit();
	}

    public static boolean requestUserResync(String host, boolean showFullsyncToast) {
    	boolean result;
    	
        long lastResyncTime = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getLong("last_user_resync_time_ms", 0);

        long currentTime = System.currentTimeMillis();
        long deltaTime = currentTime - lastResyncTime;

        // resync requests are allowed at most once a minute
        if (deltaTime > 60000L) {
        	DebugLog.logDebug(6, "Making user resync request");
        	// save the new last-resync-time	
        	PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putLong("last_user_resync_time_ms", currentTime).commit();
        	// launch the resync work request
        	Data data = new Data.Builder()
            		.putString("Action", "com.lanrerex.app.vnotes.RESYNC_VVM_MESSAGES")
            		.putString("Data1", host)
            		.putBoolean("show_toast", showFullsyncToast)
            		.build();

        	WorkScheduler.getInstance().enqueueWork(data);
        	result = true;
        } else {
            DebugLog.logDebug(6, "Not making user resync request. Last sync " + deltaTime + "ms ago");
            result = false;
        }
    	
        return result;
    }

	 private void saveInboxFilterLineName(String filterLineName) {
			// An empty or null name is never stored, and neither is anything before
			// initialization.
			if (initialized && !TextUtils.isEmpty(filterLineName)) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
				SharedPreferences.Editor editor = preferences.edit();
		        editor.putString("preference_inbox_filter_line_name", filterLineName);
				editor.commit();
			}
		}

	/**
	 * remember who a pending processing message is from
	 * 
	 * @param from the sender of the pending message
	 */
	private void setPendingMessage(String from)
	{
		fromName = from;
	}
	
	public static void setPushBasedOptionalUpgrade(Context context, boolean isVisible, boolean dontShowSelection){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("preference_show_push_based_optional_upgrade", isVisible);
        editor.putBoolean("preference_dontshow_upgrade_selection", dontShowSelection);
		editor.commit();
		
		if(dontShowSelection){
			// On dismissal, the version string from configuration is recorded as the dismissed
			// upgrade version, which later prompts compare against.
			String propScript = ConfigManager.getInstance().getString(1285, 0, "");
			setDismissedUpgradeVersion(app, propScript);
		}
	}

	private void saveInboxFilterLineAddress(String address) {
		if (initialized && !TextUtils.isEmpty(address)) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
			SharedPreferences.Editor editor = preferences.edit();
	        editor.putString("preference_inbox_filter_line_addr", address);
	        // The line count is stored together with the address, taken from the current size of
	        // filters.
	        editor.putInt("preference_num_shared_lines", filters.size());
			editor.commit();
		}
	}
	
	public static void setOptionalUpgradePreference(Context context, boolean isVisible, boolean dontShowSelection){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("preference_show_optional_upgrade", isVisible);
        editor.putBoolean("preference_dontshow_upgrade_selection", dontShowSelection);
		editor.commit();
		
		if(dontShowSelection){
			String propScript = ConfigManager.getInstance().getString(1285, 0, "");
			setDismissedUpgradeVersion(app, propScript);
		}
	}

	public static void doPostUpgradeProcessing () {

		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(app);
		if (preference.getBoolean("preference_vtt_client_upgraded", false))
		{
			DebugLog.logDebug(6,"doPostUpgradeProcessing: upgrade");

			ConfigManager.getInstance().setInt(14340, 0, 1);
			
			// While activation is still needed the upgraded flag is left set, so a later run takes
			// this branch again. The subscription request is marked pending instead.
			if (DopProvisioner.needsActivation(getAppContext()))
			{
			    // Device is not an active device.  Do not issue the getVttSubscriptionStatus request.
				DebugLog.logDebug(6,"SMF: Device is not an active device.  Suppressing getSubscrition() call.");
				setUpdateBasedSubscriptionPending(true);
			}
			else
			{
				//reset post upgrade flag to false
				setPreferenceBoolean2("preference_vtt_client_upgraded", false);
				DebugLog.logDebug(6,"SMF - Client upgraded. Issuing getVttSubscriptionStatus call");
				// The pending flag is written before the request, so if the request is still
				// unanswered, the non-upgrade branch below reissues it on a later run.
				preference.edit().putBoolean("preference_vtt_client_upgraded_get_subscription_pending", true).commit();
				requestSubscriptionStatus();
			}
			DebugLog.logDebug(6,"AdOptin - Upgrade use case and resetting Target Ad flow trigger retry counter");
			ConfigManager.getInstance().setInt(14339, 0, 0);

			//SMF: Evaluate if we should force DOP calls on upgrade
			String subId = SubscriberPrefs.getDopSubscriberId(app);
			// A DOP check is forced when the customer id is empty, or the subscriber id is empty
			// or at most 12 characters long.
			if (TextUtils.isEmpty(SubscriberPrefs.getCustomerId(app)) || TextUtils.isEmpty(subId) || subId.length() <= 12) {
				DebugLog.logDebug(6,"SMF: Forcing DOP call, client is upgraded and subscriberId is "+subId);
				// Clears the recorded last run time of this API and resets the subscriber status
				// before triggering the check.
				ApiFrequencyTracker.getInstance(getAppContext(), "CHECK_DOP_STATUS_API").setLastExercisedTime(0L);
				SubscriberPrefs.setSubscriberStatus(app, Subscription2.SubscriberStatus.SUBSCRIBER_STATUS_UNKNOWN);
				SM_FrequencyReceiver.triggerAction(getAppContext(), "com.lanrerex.app.vnotes.intent.action.CHECK_DOP_STATUS_API");
			}


		}
		else
		{
		    // not an upgrade case, check if a subscription status request is still pending
			boolean waitingForGetSubscriptionRequest = preference.getBoolean("preference_vtt_client_upgraded_get_subscription_pending", false);
			
			DebugLog.logDebug(6,"doPostUpgradeProcessing: not an upgrade shouldGetSupscription " + waitingForGetSubscriptionRequest);
			
			if (waitingForGetSubscriptionRequest)
			{
				// A pending request is resent only once the manager reports it is ready for use.
				// Otherwise the flag stays and the next run checks again.
				if (isReadyForUse()) {
									
					requestSubscriptionStatus();
				}
			}
		}
	}

	public static String getCapitalizedName() {
		String subName = getSavedSubscriberInfo();
		// Null and one-character names are returned unchanged, so "a" stays lowercase. For
		// example, "abc" becomes "Abc".
		return (subName == null || subName.length() <= 1)? subName : subName.substring(0,1).toUpperCase() + subName.substring(1);
	}

	public static boolean isThisAppPreloaded() {
		Context context = getAppContext();
		return isAppPreloaded(context.getPackageName(), context);
	}

	public static boolean isPreloaded(Context context) {
		return isAppPreloaded(context.getPackageName(), context);
	}

	public static boolean isAppPreloaded(String packageName, Context context) {

		boolean result = false;

		try {

			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			if(pi != null && pi.applicationInfo != null) {

				ApplicationInfo ai = pi.applicationInfo;
				// FLAG_SYSTEM marks apps installed on the system image, and it stays set after
				// such an app is updated.
				result = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			} else
				DebugLog.logError(6,"isAppPreloaded packageInfo or applicationInfo is NULL");
		}
		catch(PackageManager.NameNotFoundException nfe) {
			// A missing package is logged at debug level and reported as false. From Android 11,
			// packages hidden by package visibility rules also end up here.
			DebugLog.logDebug(6,"isAppPreloaded: '" + packageName + "' not found");
		}
		catch(Exception e) {
			DebugLog.logError(6,"isAppPreloaded failed " + e.getMessage());
		}

		return result;
	}

	public static boolean isAppEnabled(String packageName, Context context) {

		boolean result = false;

		try {

			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			if(pi != null && pi.applicationInfo != null)
				result = pi.applicationInfo.enabled;
			else
				DebugLog.logError(6,"isAppEnabled packageInfo" + ((pi == null)? " is NULL" : ".applicationInfo is NULL"));
		}
		catch(PackageManager.NameNotFoundException nfe) {
			DebugLog.logDebug(6,"isAppEnabled: '" + packageName + "' not found");
		}
		catch(Exception e) {
			DebugLog.logError(6,"isAppEnabled failed " + e.getMessage());
		}

		return result;
	}

	public static boolean isAppInstalled(String packageName, Context context) {

		boolean result = false;

		try {

			// Any package the manager returns counts as installed, whether or not it is enabled.
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			if(pi != null) {
				result = true;
			}else
				DebugLog.logError(6,"isAppInstalled packageInfo is NULL");
		}
		catch(PackageManager.NameNotFoundException nfe) {
			DebugLog.logDebug(6,"isAppInstalled: '" + packageName + "' not found");
		}
		catch(Exception e) {
			DebugLog.logError(6,"isAppInstalled failed " + e.getMessage());
		}

		return result;
	}

	public static String formatWithTwoArgs(Context context, int rid, int quantity, int arg1, int arg2) {
		String text = getQuantityString(context, rid, quantity);
		// The quantity only picks the plural form, and arg1 and arg2 fill its placeholders.
		String result = String.format(text, arg1, arg2);
		return result;
	}

	public static String formatWithSingleArg(Context context, int rid, int quantity) {
		String text = getQuantityString(context, rid, quantity);
		// The quantity both picks the plural form and fills its single placeholder. For example, 3
		// picks the "other" form and formats 3 into it.
		String result = String.format(text, quantity);
		return result;
	}

	public static void setDisplayAdState(Context context, int state) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("preference_display_ad_state", state);
		editor.commit();
	}

	public static int getDisplayAdState(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// With nothing stored, the state defaults to 1.
		int result = preferences.getInt("preference_display_ad_state", 1);

		return result;
	}

	public static boolean isOptionalUpgradeShown(Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // This prompt is shown by default, while the push-based one below defaults to hidden.
        return preferences.getBoolean("preference_show_optional_upgrade", true);
	}
	
	public static boolean isPushBasedOptionalUpgradeShown(Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("preference_show_push_based_optional_upgrade", false);
	}
	
	public static boolean isRegistrationComplete(){		
		// Reports only the remote ads-enabled switch.
		return RemoteConfigManager.isAdsEnabled();
	}

	private static void updateNotificationStatus(MessageEntry entry, Context context) {

		if(entry == null) {
			return;
		}

		int id = entry.getId();
		long status = entry.getStatus();

		ContentValues values = new ContentValues();
		ContentResolver resolver = context.getContentResolver();
		Uri uri = null;

		// set the notification flag in the stored status
		status |= 0x40000L;
		values.put("status", Long.valueOf(status));
		DebugLog.logDebug(6,"setNotification user update is started");
		// The row is addressed by appending the entry id to the vnotes content URI.
		uri = Uri.withAppendedPath(vnotes, String.valueOf(id));
		resolver.update(uri, values, null, null);
		DebugLog.logDebug(6,"setNotification user update is ended");
	}
    
    public static void runOnMainThread(Runnable runnable) {
    	
    	// Off the main thread the runnable is posted, so this returns before it runs. On the main
    	// thread it runs before returning.
    	if(Looper.myLooper() != Looper.getMainLooper())
    		postToMainThread(runnable);
    	else
    		runnable.run();
    }
    
	private long getOptionalUpgradePromptLastShown() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
		// The time is in milliseconds since the epoch, and 0 means the prompt has never been
		// shown.
		return preferences.getLong("preference_optional_auto_upgrade_prmopt_last_shown", 0);
	}
	
	public static void setOptionalUpgradePromptLastShown(long lastShownVal) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("preference_optional_auto_upgrade_prmopt_last_shown", lastShownVal);
		editor.commit();
	}
	
    private void showUpgradeDialogIfNeeded(boolean hasServerVersion, int[] upgradeServerVersion){
        // Check if user has selected Don't show this Prompt again
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        boolean dontShowUpgradeSelection = preferences.getBoolean("preference_dontshow_upgrade_selection", false);
        
        if(!SM_InboxDialogActivity.isForceUpgradeDenied() && !isPushBasedOptionalUpgradeShown(getAppContext())){    	        
        	getInstance();
        	//check if time since last Optional Upgrade prompt has elapsed when the user is not in Auto-Update Mode
	    	if(!PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("preference_allow_auto_update", true)){
	        	Calendar cal = Calendar.getInstance();
				long	promptLastShown = this.getOptionalUpgradePromptLastShown();
				
				long timeDiff = cal.getTimeInMillis() - promptLastShown;
				// A stored time of 0 means the prompt was never shown, so it is always allowed
				// then. Otherwise it is held back until the auto-update interval has passed since
				// the last showing. This overrides the user's saved "don't show" choice only while
				// auto-update is off.
				if(promptLastShown != 0 && !this.hasAutoUpdateIntervalElapsed(timeDiff)){
					
					DebugLog.logDebug(6,"It is not yet time to show Auto Update Prompt.");
					dontShowUpgradeSelection = true;
				} else {
					dontShowUpgradeSelection = false;
				}
	    	}  
        }
        
        String dismissedUpgradeVersion = getDontShowUpgradeVersion(app);
       
        
        // A dismissed prompt comes back only for a server version newer than the one dismissed,
        // and only where install is supported. Otherwise the prompt is hidden.
        if (dontShowUpgradeSelection) {
        	boolean isUpgradeVer = UpgradeManager.isNewerVersion(upgradeServerVersion, UpgradeManager.getInstance().parseVersion(dismissedUpgradeVersion));
        	
        	if (UpgradeManager.isInstallSupported()) {

                if (isUpgradeVer) {
                	setOptionalUpgradePreference(app, true, false);
                }
                
            } else {
        	
            	setOptionalUpgradePreference(app, false, false);
            }
            
        } else {
        	// When not suppressed, visibility follows whether the server reported a version, and
        	// the saved "don't show" choice is cleared.
        	setOptionalUpgradePreference(app, hasServerVersion, false);
        	
        	showUpgradeNotification(hasServerVersion, app);
        }
        
    }
    
    public static int getSprintVvmInstalledVersion(Context context) {
        return getInstalledAppVersionCode("com.sprint.vvm", context);
    }

    public static String getSprintVvmVersion(Context context) {
        return getInstalledAppVersionName("com.sprint.vvm", context);
    }

    public static boolean isSprintVvmInstalled(Context context) {
        return isAppInstalled("com.sprint.vvm", context);
    }
    
    public static boolean isVnotesInstalled(Context context) {
        return isAppInstalled("com.lanrerex.app.vnotes", context);
    }
    
    public static boolean isShowContactPictures(Context context) {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("preference_show_contact_pictures", true);
    }
    
    private Spanned buildErrorMessage(String errorCode) {

		String buildMessage;

		// A null code makes the String switch throw NullPointerException. Codes 4001 to 4003 have
		// their own texts, and 4002 and 4003 are parsed as HTML in legacy mode. Every other code,
		// listed or not, fills the generic template with the code itself.
		switch (errorCode)
		{
			case "500" :
				buildMessage = String.format(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_generic_format), errorCode);
				return new SpannableString(buildMessage);
			case "4000" :
				buildMessage = String.format(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_generic_format), errorCode);
				return new SpannableString(buildMessage);
			case "4001" :
				return new SpannableString(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_4001));
			case "4002" :
				return Html.fromHtml(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_4002), 0);
			case "4003" :
				return Html.fromHtml(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_4003), 0);
			case "4010" :
				buildMessage = String.format(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_generic_format), errorCode);
				return new SpannableString(buildMessage);
			case "4012" :
				buildMessage = String.format(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_generic_format), errorCode);
				return new SpannableString(buildMessage);
			case "5000" :
				buildMessage = String.format(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_generic_format), errorCode);
				return new SpannableString(buildMessage);
			default:
				buildMessage = String.format(app.getString(R.string.dialog_message_vtt_error_generic_type_dop_errorcode_generic_format), errorCode);
				return new SpannableString(buildMessage);
		}
	}
    
    
    public static void showActivationToastIfNeeded(Context context){

    	SubscriptionManager2.SubscriberInfo2 info = SubscriptionManager2.getSubscriberInfo();
		if(info != null){

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
			boolean showAlert = preferences.getBoolean("preference_show_vtt_prov_alert", false);

			// The alert flag is cleared only in lifecycle states 6 and 9. In any other state it
			// stays set, so a later call can still show the notice.
			if(showAlert){
				SharedPreferences.Editor editor = preferences.edit();

				int vttLifecycleState = getSubscriptionManager().getVttLifecycleState();

				switch (vttLifecycleState) {

					case 6:
					    {
							boolean isFreeTrial = getSubscriptionManager().isOnFreeTrial();
							String message;
							if (!isFreeTrial) {
							
								SubscriptionManager2.SubscriptionPlan activePlan = info.currentPlan;
								
								if (activePlan != null && activePlan.planStatus == 2) {
									
									Object[] messageArguments = {VnoteHelper.formatDuration(activePlan.price)};
									message = String.format(app.getString(R.string.toast_message_activated_value_plan_subscription), messageArguments);
									
								} else if (activePlan != null && activePlan.planId == 25) {
									
									message = context.getString(R.string.toast_message_activated_ad_optout_subscription);
								} else {
									message = context.getString(R.string.toast_message_activated_subscription);
								}
								
							} else {
						
								message = context.getString(R.string.toast_message_activated_freetrial);
							}
							String errorCodeStr = VnoteManager.getInstance().getVttSubErrorCode();
							int errorCodeStr_int;
							if (!TextUtils.isEmpty(errorCodeStr)){
								errorCodeStr_int = Integer.parseInt(errorCodeStr);
								DebugLog.logInfo(6, "errorCodeStr = " + errorCodeStr);
							} else {
								errorCodeStr_int = -1;
							}
							// The joined notice is shown only when no error code is stored and the
							// user is not on a free trial.
							if (errorCodeStr_int == -1 && !isFreeTrial) {
								VnoteHelper.showJoinedNotice(app, isFreeTrial ? context.getString(R.string.toast_title_activated_freetrial) : app.getString(R.string.toast_title_activated_subscription), message);
								SubscriptionManager2.SubscriptionPlan currentPlan = info.currentPlan;
								if (currentPlan != null) {
									int planId = currentPlan.planId;
								}
							} else {
								SubscriptionManager2.SubscriptionPlan currentPlan = info.currentPlan;
								if (currentPlan != null) {
									int planId = currentPlan.planId;
								}
							}
						
							editor.putBoolean("preference_show_vtt_prov_alert", false);
							editor.commit();
						
							break;
					    }

					case 9:

					    {
							SubscriptionManager2.SubscriptionPlan currPlan = SubscriptionManager2.getSubscriberInfo().activePlan;
							Object[] messageArgs = new Object[1];
							messageArgs[0] = currPlan.getDisplayName();
							String message = String.format(context.getString(R.string.toast_message_activated_subscription_trial_ends), messageArgs);
							VnoteHelper.showJoinedNotice(app, app.getString(R.string.toast_title_activated_subscription), message);
							editor.putBoolean("preference_show_vtt_prov_alert", false);
							editor.commit();
							break;					    
					    }

					default:
						break;
				}
				
			}
		}
	
	
    }
    
    public static void setVttNotificationMode(Context context, int mode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("preference_vtt_notification_mode", mode);
        editor.commit();
    }

	private static void sendVttSubscriptionRequest(Data data, int planCode, String transcriptionLanguage, boolean subscribe){
		
		String action = null;

		SubscriptionManager2 subscriptionManager = getSubscriptionManager();
		// Caller-supplied data is enqueued unchanged, so planCode, transcriptionLanguage and
		// subscribe are then used only for logging and for choosing the branch.
		if(data == null){
			String subscriberName = getCapitalizedName();
			if (subscribe) {
				action = "com.lanrerex.app.vnotes.VTTSUBSCRIBEREQUEST";
			} else {
				action = "com.lanrerex.app.vnotes.VTTUNSUBSCRIBEREQUEST";
			}
			data = new Data.Builder()
	          		.putString("Action" , action)
	          		.putInt("Data1", planCode)
	          		.putString("String2", transcriptionLanguage)
	          		.build();	
		}	
		
		if (subscribe){
			int currnetPlanCode = -1;
			DebugLog.logInfo(6, "Sending vtt subscribe request for plancode " + planCode + " with current status " + SubscriptionManager2.getSubscriberInfo().status + 
					" current plancode " + (subscriptionManager.getCurrentPlan()!=null ? subscriptionManager.getCurrentPlan().planId : currnetPlanCode) + 
					" isFreeTrial " + subscriptionManager.isOnFreeTrial());
			WorkScheduler.getInstance().enqueueWork(data);
			if (subscriptionManager.getCurrentPlan()!=null && subscriptionManager.getCurrentPlan().planId != -1){
				currnetPlanCode = subscriptionManager.getCurrentPlan().planId;
			}
			
		} else {
			
			WorkScheduler.getInstance().enqueueWork(data);
		}
	};

	private static void scheduleBatchDeleteAlarm(long triggerTime) {
		// Holding alarmLock keeps scheduling and the batchDeleteAlarmSet flag in step when several
		// threads reschedule at once.
		synchronized (alarmLock) {
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			DebugLog.logInfo(6, "Alarm batch time is set to = " + format.format(new Date(triggerTime)));
			
			Intent intent = new Intent("com.lanrerex.app.vnotes.intent.action.BATCH_DELETE_VNOTE_MESSAGE");
			// Setting the package limits the broadcast to this app's own receivers.
			intent.setPackage(app.getPackageName());

			// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call,
			// so rescheduling updates one intent rather than adding another. Android 12 and later
			// require the mutability flag to be stated explicitly.
			PendingIntent sender = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			
			scheduleAlarm(triggerTime, sender, "com.lanrerex.app.vnotes.intent.action.BATCH_DELETE_VNOTE_MESSAGE");
			batchDeleteAlarmSet = true;
		}
	}

	public static void sendAutoForwardPreferencesWithArchiveMode(int archiveMode){
		if(Switches.enabledFlag) {
		SubscriptionManager2.SubscriberInfo2 info = SubscriptionManager2.getSubscriberInfo();
		sendAutoForwardPreferences(info.subscriberName, archiveMode, info.subscriberId, info.errorMessage, info.pendingCancel);
    }
	}

	public static void sendAutoForwardPreferencesIfEnabled(String autoForwardAddr, boolean resetPreferences) {
		if(Switches.enabledFlag) {
		SubscriptionManager2.SubscriberInfo2 info = SubscriptionManager2.getSubscriberInfo();
		
		// The reset marker is set only when billing is enabled remotely. The preferences are sent
		// either way.
		if (resetPreferences && RemoteConfigManager.isBillingFeatureEnabled()) {			
			setAutoForwardSettingsReset(true);
		}
		
		sendAutoForwardPreferences(autoForwardAddr, info.errorCode, info.subscriberId, info.errorMessage, info.pendingCancel);
	}
	}

	public static void sendAutoForwardPreferences(String autoForwardEmail, int archiveMode, String userName, String language, boolean smsForward){

// The whole update, both the cache and the work request, is skipped unless Switches.enabledFlag is
// set.
if(Switches.enabledFlag) {

	SubscriptionManager2.SubscriberInfo2 subscriberInfo;

		subscriberInfo = SubscriptionManager2.getSubscriberInfo();
		
		if (subscriberInfo != null)
		{
			// A null string or an archive mode of -1 leaves the cached field as it is, but
			// smsForward always overwrites it. The work request still carries the values exactly
			// as passed, nulls and -1 included.
			if (autoForwardEmail != null)
				subscriberInfo.subscriberName = autoForwardEmail;
			if (archiveMode != -1)
				subscriberInfo.errorCode = archiveMode;
			if (userName != null)
				subscriberInfo.subscriberId = userName;
			if (language != null)
				subscriberInfo.errorMessage = language;
			subscriberInfo.pendingCancel = smsForward;
		}


		DebugLog.logDebug(6,"sendAutoForwardPreferencesToService: Queueing work request to set preferences:");
		DebugLog.logDebug(6,"sendAutoForwardPreferencesToService: autoforward email = " + autoForwardEmail);
		DebugLog.logDebug(6,"sendAutoForwardPreferencesToService: archive mode = " + archiveMode);
		DebugLog.logDebug(6,"sendAutoForwardPreferencesToService: userName = " + userName);
		DebugLog.logDebug(6,"sendAutoForwardPreferencesToService: language = " + language);
		DebugLog.logDebug(6,"sendAutoForwardPreferencesToService: smsForward = " + smsForward);

		Data data = new Data.Builder()
			.putString("Action" , "com.lanrerex.app.vnotes.SETSUBSCRIBERPREFERENCE")
			.putString("String1", autoForwardEmail)
			.putLong("Long", archiveMode)
			.putString("String2", userName)
			.putString("String3", language)
			.putBoolean("Boolean", smsForward)
			.build();

		WorkScheduler.getInstance().enqueueWork(data);
	
		// The user counts as prompted only when an address was actually sent.
		if (autoForwardEmail != null) {
			setAutoForwardPrompted(true);
		}
	}
	}
	
	public static boolean isAutoForwardResetDueToMdnChange(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
		return preferences.getBoolean("auto_forward_to_email_settings_reset_due_to_mdn_change", false);
	}

    public static void setUpdateBasedSubscriptionPending(boolean vttUpdatePending){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = preferences.edit(); 
        editor.putBoolean("update_based_subscription_pending", vttUpdatePending);
        editor.commit();

    }
    
    /**
     * Returns null for a null plan. Otherwise it copies the fields across under the names shown,
     * for example duration into price and planType into planStatus.
     */
    private SubscriptionManager2.SubscriptionPlan toPlanState(final VttPlan vttPlan) {
        if (vttPlan != null) {

            SubscriptionManager2.SubscriptionPlan planState = new SubscriptionManager2.SubscriptionPlan();
            planState.price = vttPlan.duration;
            planState.planId = vttPlan.planCode;
            planState.name = vttPlan.planName;
            planState.planCode = vttPlan.transcriptionMode;
            planState.renewalPrice = vttPlan.price;
            planState.planStatus = vttPlan.planType;
            planState.description = vttPlan.planLabel;
            // An empty detail falls back to the label, and an empty Spanish name falls back to the
            // plain name, so both fields are never left empty from an empty source. A plan built
            // here is always marked selected.
            if (!TextUtils.isEmpty(vttPlan.planDetail)){ 
            	planState.spanishDescription = vttPlan.planDetail;
            }else
            	planState.spanishDescription = vttPlan.planLabel;
            
            if (!TextUtils.isEmpty(vttPlan.planNameEs))
            	planState.adsLabel = vttPlan.planNameEs;
            else
            	planState.adsLabel = vttPlan.planName;
            if (!TextUtils.isEmpty(vttPlan.getSocCode())){
            	planState.setShortName(vttPlan.getSocCode());
            }
            planState.setSelected(true);
            
            //check if the base plan's status category has been sent
            if(!StringUtil.isBlank(vttPlan.getPurchaseException())){
            	planState.setCategory(vttPlan.getPurchaseException());
            }
            
            //check if the base plan's activation date has been sent
            if(!StringUtil.isBlank(vttPlan.getStartDate())){                
                planState.setDetail(vttPlan.getStartDate());
            }
            
            return planState;
        } else{
            return null;
        }

    }

    // returns the label of the entry with the given key, or an empty string if there is none
    public static String getEntryLabel(String key) {
        if (key != null) {
            Vector<LabelEntry> entries = getSubscriptionManager().getLabelEntries();
            int size = entries.size();
            for (int i = 0; i < size; i++) {
                // The first entry with a matching key wins, and the label set is picked by
                // useAlternateLabels().
                LabelEntry entry = entries.get(i);
                if (key.equals(entry.key)) {
                    if (useAlternateLabels()) {
                        return entry.alternateLabel;
                    }
                    return entry.label;
                }
            }
        }
        return "";
    }

    // only possible when the app has carrier privileges
    public static boolean setVoicemailNumber(String number) {
        // Returns false without trying when the privilege check fails.
        if (telephonyManager.hasCarrierPrivileges()) {
            return ((TelephonyManager) getAppContext().getSystemService("phone")).setVoiceMailNumber("Example Mailbox", number);
        }
        return false;
    }

}
