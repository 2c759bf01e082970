package app.smf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.config4.ConfigManager;
import app.http.StringUtil;
import app.logging.DebugLog;
import com.dallenia.common.dish.SubscriberInfo.SubscriberStatus;
import app.permission.PermissionHelper;

import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.worker.SMFWorker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Utility class for managing subscriber Preferences.
 */
public class SubscriberPrefs {
    
    /**
     * Gets the most recent MM1 Customer ID saved.
     * @param context Context
     * @return customerId associated with the Subscriber
     */
    public static String getCustomerId(Context context) {
        // Returns "" when nothing is stored. Blank and non-blank values are returned unchanged;
        // only the log differs.
        String customerId =  PreferenceManager.getDefaultSharedPreferences(context).getString("preference_subscriber_id", "");
        if (StringUtil.isBlank(customerId)) {
                DebugLog.logDebug(3,"SMF: No customerId" );
            return customerId;
        }
        else {
            DebugLog.logDebug(3,"SMF: customerId " + customerId);
            return customerId;
        }
    }
    
    /**
     * Gets the DOP Subscriber ID associated with this device
     * @param context context
     * @return subscriberID The DOP Subscriber ID associated with this device
     */
    public static String getDopSubscriberId(Context context) {
        // Returns "" when nothing is stored. The value is returned unchanged either way.
        String subscriberId =  PreferenceManager.getDefaultSharedPreferences(context).getString("preference_dop_subscriber_id", "");
        if (StringUtil.isBlank(subscriberId)) {
                DebugLog.logDebug(3,"SMF: No Subscriber ID is associated with this Device" );
            return subscriberId;
        }
        else {
            DebugLog.logDebug(3,"SMF: Subscriber ID " + subscriberId + " is associated with this Device");
            return subscriberId;
        }
    }
    
    /**
     * Gets the saved Subscriber status.
     * @param context Context
     * @return Subscriber's Status
     */
   public static SubscriberStatus getSubscriberStatus(Context context) {
        // A missing key falls back to the value of SUBSCRIBER_STATUS_UNKNOWN.
        int subscriberStatus = PreferenceManager.getDefaultSharedPreferences(context).getInt("preference_subscriber_status" ,  SubscriberStatus.SUBSCRIBER_STATUS_UNKNOWN.getValue());
        return SubscriberStatus.valueOf(subscriberStatus);
   }

   /**
     * Check if device is activated
     * @param context Context
     * @return true if the device is active
     */
   public static boolean isDeviceActive(Context context) {
           return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_device_active", false);
   }
   
   /**
    * Checks if the device is active and an active subscriber is associated with it
    * @param context Context
    * @return true if the device is active and there is a subscriber associated
    */
  public static boolean isDeviceActiveAndSubscribed(Context context) {
       boolean isDeviceActive = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_device_active", false);
       boolean isSubscribersActive = isSubscriberActive(context);
          return isDeviceActive && isSubscribersActive;
  }
   
  /**
    * Check if there is an active subscriber associated to this device
    * @param context Context
    * @return true if there is an active or suspended subscriber associated with this device
    */
  public static boolean isSubscriberActive(Context context) {
          SubscriberStatus subscriberStatus = SubscriberStatus.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getInt("preference_subscriber_status", SubscriberStatus.SUBSCRIBER_STATUS_UNKNOWN.getValue()));
          // A suspended subscriber counts as active here, and so for every activation check in
          // this class.
          return subscriberStatus == SubscriberStatus.SUBSCRIBER_STATUS_ACTIVE || subscriberStatus == SubscriberStatus.SUBSCRIBER_STATUS_SUSPENDED;
  }   
   
  public static void setDeviceActive(Context context, boolean activated) {
      // The previous flag is read before it is overwritten, so only an inactive-to-active change
      // triggers the send. Setting true again does not resend.
      boolean isDeviceActive = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_device_active" ,  false);
      boolean isSubscriberActive = isSubscriberActive(context);

      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      editor.putBoolean("preference_device_active", activated);
      // commit is synchronous, so the new flag is persisted before sendDeviceSubscriberActive
      // runs.
      editor.commit();
   
      if(!isDeviceActive && activated && isSubscriberActive) {
          // Device WAS NOT active but it is ACTIVE
          // AND there is an active subscriber associated with this Device
          sendDeviceSubscriberActive(context);
          }
  }
  
  /**
    * Updates the Subscriber Status and, when both are given, the Subscriber Id and Customer Id
    * @param context Context
    * @param subscriberStatus Subscriber Status
    * @param customerId Customer Id associated with this Subscriber
    * @param subscriberId Subscriber Id
    */
   public static void updateSubscriber(Context context, SubscriberStatus subscriberStatus, String customerId, String subscriberId) {
       SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
       // Both prior states are captured before setSubscriberStatus overwrites the status, so the
       // check at the end can compare old with new.
       boolean isDeviceActive = preferences.getBoolean("preference_device_active", false);
       boolean isSubscriberActive = isSubscriberActive(context);
       
       // The status is saved even when the ids are blank.
       setSubscriberStatus(context, subscriberStatus);
           // The ids are only written as a pair. If either is blank, both stored ids keep their
           // old values and no identifier refresh is requested.
           if (!StringUtil.isBlank(subscriberId) && !StringUtil.isBlank(customerId)) {
              SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
              prefs.putString("preference_dop_subscriber_id", subscriberId);
              prefs.putString("preference_subscriber_id", customerId);
              prefs.commit();

              // Updating ConfigManger with DOP Subscriber ID
              ConfigManager.getInstance().putString(14393, 0, subscriberId);

              // Updating firebase crashlytics custom key: mm1_dop_sub_id
              FirebaseCrashlytics.getInstance().setCustomKey("mm1_dop_sub_id", subscriberId);

              // Refresh the telecom identifiers as the subscriber changed
              SMFWorker.runActionNow(context, "com.lanrerex.app.vnotes.intent.action.GET_TELECOM_IDENTIFIERS_API");
           }
           else {
               DebugLog.logError(3,"SMF: subscriptionId or customerId is empty");
           }
           // Covers a subscriber becoming active while the device was already active.
           // setDeviceActive covers the opposite order, so each transition sends at most once.
           if(isDeviceActive && !isSubscriberActive && isSubscriberActive(context)) {
               // Device WAS ACTIVE but there was NO ACTIVE SUBSCRIBER
               // AND there NOW is an active subscriber associated with this Device
               sendDeviceSubscriberActive(context);
              }
  }



    /**
     * Requests the telecom identifiers, or provisioning if they are present
     * and the app is not provisioned yet.
     */
     public static void sendDeviceSubscriberActive(Context context) {
         DebugLog.logDebug(3,"SMF: sendDeviceSubscriberActive");

             // A preloaded app without SMS permission sends nothing at all, not even the
             // identifier request.
             if(VnoteManager.isThisAppPreloaded() && ! PermissionHelper.hasSmsPermission(context)) {
                 DebugLog.logError(28, "SMF: sendDeviceSubscriberActive: Not sending DO_PROVISION due to SMS permission");
                 return;
             }
         String sipIdentity = ConfigManager.getInstance().getStringOr(4, 1, "");
         String drmRealm = ConfigManager.getInstance().getStringOr(6, 1, "");
         // Identifiers are fetched first. Provisioning is only requested once both values are
         // present, and nothing is sent if the app is already provisioned.
         if(StringUtil.isBlank(sipIdentity) || StringUtil.isBlank(drmRealm)) {
             // Send ACTION_GET_TELECOM_IDENTIFIERS_API if sipIdentity or drmRealm is empty
                 DebugLog.logWarn(28, "SMF: sendDeviceSubscriberActive: naiPrefix or naiDomain is empty. Sending GET_TELECOM_IDENTIFIERS_API");
                 SMFWorker.runActionNow(context, "com.lanrerex.app.vnotes.intent.action.GET_TELECOM_IDENTIFIERS_API");
             }
         else if(!VnoteManager.isProvisioned()) {
             //Do NOT send DO_PROVISION if already provisioned
             DebugLog.logDebug(28, "SMF: sendDeviceSubscriberActive: naiPrefix or naiDomain is empty. Sending ACTION_DO_PROVISION");
             SMFWorker.runActionNow(context, "com.lanrerex.app.vnotes.intent.action.DO_PROVISION");
         }
     }

     /**
      * Save SUBSCRIBER STATUS 
      * @param context Context
      * @param subscriberStatus Subscriber Status
      */
    public static void setSubscriberStatus(Context context, SubscriberStatus subscriberStatus) {
        // subscriberStatus must not be null, because getValue is called on it.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
         editor.putInt("preference_subscriber_status", subscriberStatus.getValue());
         editor.commit();
   }
}
