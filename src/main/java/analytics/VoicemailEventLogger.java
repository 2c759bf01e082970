package analytics;

import com.google.android.fcm.base.FCMMessage;
import com.google.android.fcm.messages.Notification;
import com.google.android.fcm.messages.VideoMessage;

import metrics.VvmAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs user interactions with the voicemail screens and prompts through VvmAnalytics.
 */

public class VoicemailEventLogger{

    /**
     * Records the answer only. Nothing is sent until logPermissions(), and the same holds for the
     * other log...Permission methods below.
     */
    public static void logLocationPermission(boolean allowed) {
        storePermission("LOCATION",allowed);
    }

    public static void logContactsPermission(boolean allowed) {
        storePermission("CONTACTS",allowed);
    }

    public static void logSmsPermission(boolean allowed) {
        storePermission("SMS",allowed);
    }

    public static void logAudioPermission(boolean allowed) {
        storePermission("AUDIO",allowed);
    }

    public static void logNearbyDevicesPermission(boolean allowed) {
        storePermission("NEARBY_DEVICES",allowed);
    }

    public static void logMediaFilesPermission(boolean allowed) {
        storePermission("MEDIA_FILES",allowed);
    }

    public static void logPhoneCallsPermission(boolean allowed) {
       storePermission("PHONE_CALLS",allowed);
    }

    /**
     * true is reported as THUMBS_UP and false as THUMBS_DOWN, with the vnote id sent as decimal
     * text.
     */
    public static void logTranscriptionFeedback(int vnoteId, boolean feedback) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("VNOTE_ID", Integer.toString(vnoteId));
        params.put("FEEDBACK", feedback ? "THUMBS_UP" : "THUMBS_DOWN");
        VvmAnalytics.logEventWithParams("TRANSCRIPTION_FEEDBACK", params);
    }

    public static void logMovingVnoteSuccess(int from, int to){
        Map<String, String> params = new HashMap<String, String>();

        params.put("FROM", VvmAnalytics.getFolderName(from));
        params.put("TO", VvmAnalytics.getFolderName(to));
        VvmAnalytics.logEventWithParams("MOVING_VNOTE_SUCCESSFUL", params);
    }

    /**
     * An error code of 0 is left out, so the event then carries only FROM and TO.
     */
    public static void logMovingVnoteError(int error, int from, int to){
        Map<String, String> params = new HashMap<String, String>();
        if (error != 0) {
            params.put("ERROR", Integer.toString(error));
        }

        params.put("FROM", VvmAnalytics.getFolderName(from));
        params.put("TO", VvmAnalytics.getFolderName(to));
        VvmAnalytics.logEventWithParams("MOVING_VNOTE_ERROR", params);
    }

    public static void logMovingVnoteFailure(int from, int to){
        Map<String, String> params = new HashMap<String, String>();

        params.put("FROM", VvmAnalytics.getFolderName(from));
        params.put("TO", VvmAnalytics.getFolderName(to));
        VvmAnalytics.logEventWithParams("MOVING_VNOTE_ERROR", params);
    }

    /**
     * The event name comes from the caller. Only the FROM folder name is attached.
     */
    public static void log(String eventName, int from) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("FROM", VvmAnalytics.getFolderName(from));
        VvmAnalytics.logEventWithParams(eventName, params);
    }

    public static void logFromSource(String eventName, int from) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("FROM", VvmAnalytics.getFolderName(from));
        VvmAnalytics.logEventWithParams(eventName, params);
    }

    /**
     * Nothing is logged when message.content is null. This shares the VVM_IN_APP_VIDEO event with
     * logVideoMessageError; a USER_ACTION key versus an ERROR key tells the two apart.
     */
    public static void logVideoMessageAction(FCMMessage<VideoMessage> message, String action) {
        final VideoMessage content = message.content;
        if (content == null) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("FCM_MESSAGE_ID", Integer.toString(message.messageId));
        params.put("USER_ACTION", action);
        params.put("VIDEO_LINK", content.url);
        VvmAnalytics.logEventWithParams("VVM_IN_APP_VIDEO", params);
    }

    /**
     * Same event and null guard as logVideoMessageAction, carrying ERROR instead of USER_ACTION.
     */
    public static void logVideoMessageError(FCMMessage<VideoMessage> message, String error) {
        final VideoMessage content = message.content;
        if (content == null) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("FCM_MESSAGE_ID", Integer.toString(message.messageId));
        params.put("ERROR", error);
        params.put("VIDEO_LINK", content.url);
        VvmAnalytics.logEventWithParams("VVM_IN_APP_VIDEO", params);
    }

    /**
     * Nothing is logged when notification.content is null. Actions and errors share the
     * VVM_IN_APP_NOTIFICATION event and differ only in the USER_ACTION or ERROR key.
     */
    public static void logNotificationAction(FCMMessage<Notification> notification, String action) {
        if (notification.content == null) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("FCM_MESSAGE_ID", Integer.toString(notification.messageId));
        params.put("USER_ACTION", action);
        params.put("NOTIFICATION_TITLE", notification.title);
        params.put("NOTIFICATION_MESSAGE", notification.message);
        VvmAnalytics.logEventWithParams("VVM_IN_APP_NOTIFICATION", params);
    }

    public static void logNotificationError(FCMMessage<Notification> notification, String error) {
        if (notification.content == null) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("FCM_MESSAGE_ID", Integer.toString(notification.messageId));
        params.put("ERROR", error);
        params.put("NOTIFICATION_TITLE", notification.title);
        params.put("NOTIFICATION_MESSAGE", notification.message);
        VvmAnalytics.logEventWithParams("VVM_IN_APP_NOTIFICATION", params);
    }

    /*
     * Log the stored permission statuses
     */
    public static void logPermissions() {
        // Sends every status stored since the last clearPermissions(), including
        // GIVE_PERMISSION_OK. The map is not emptied here, so repeated calls resend the same
        // values.
        VvmAnalytics.logEventWithParams("VVM_PERMISSIONS",permissions);
    }

    /*
     * Store a permission status to be logged by logPermissions()
     * permissionString is the name of the permission (e.g., LOCATION)
     * allowed is true if the permission status is ALLOW, false if it is DENY
     */
    private static void storePermission(String permissionString, boolean allowed) {
        String allowValue;
        if(allowed){
            allowValue = "ALLOW";
        }
        else{
            allowValue = "DENY";
        }
        // There is one entry per permission name, so a later call for the same name replaces the
        // earlier status.
        permissions.put(permissionString,allowValue);
    }


    /**
     * Without this, statuses stored earlier stay in the map and go out again with the next
     * logPermissions().
     */
    public static void clearPermissions(){
        permissions.clear();
    }

    public static void logGivePermissionOk(boolean ok) {
        String okValue;
        if(ok) {
            okValue = "OK";
        }
        else{
            okValue = "BACK_KEY";
        }
        // Goes into the permission map rather than its own event, so it is only reported through
        // logPermissions().
        permissions.put("GIVE_PERMISSION_OK",okValue);
    }

    public static void logAudioPermissionSetting(boolean enabled) {
        // Writes the same AUDIO key as logAudioPermission, so whichever runs last decides the
        // logged value.
        storePermission("AUDIO", enabled);
    }

    /**
     * Static, so it is shared by all callers for the life of the class. Filled by storePermission
     * and logGivePermissionOk.
     */
    private static Map<String, String> permissions = new HashMap<String, String>();


    /**
     * Logs the page views associated with each step of the Voicemail Premium Sign up Flow and it's related features
     * @param page
     *     Indicates the user sign up flow page as described in the switch case below
     * @param action
     *     Indicates the action the user performed on that sign up flow page
     */
    public static void logPageView(int page, String action) {
        // The page number only picks the event name; the action is the sole parameter.
        String pageDescription = pageViewName(page);
        Map<String, String> params = new HashMap<String, String>();
        params.put("BUTTON_CLICKED", action);
        VvmAnalytics.logEventWithParams(pageDescription, params);
    }

    /**
     * Returns the page view type based on the current page in the Voicemail Premium flow.
     */
    private static String pageViewName(int page){
        String pageViewEventName;
        // Page 0 and any unknown page number are both reported as WELCOME_PAGE_VIEW.
        switch(page) {
            case 2:
                pageViewEventName = "PLAN_DESCRIPTION_PAGE_VIEW";
                break;
            case 1:
                pageViewEventName = "PREMIUM_DESCRIPTION_PAGE_VIEW";
                break;
            case 0:
            default:
                pageViewEventName = "WELCOME_PAGE_VIEW";
        }
        return pageViewEventName;
    }

    /**
     * Log the Selected Transcription Language dialog options type and the action performed by the user
     * @param item
     *   Indicates the dialog item selected
     */
    public static void logTranscriptionLanguagePrompt(int item,String action) {
        String itemSelected = transcriptionLanguageName(item);
        Map<String, String> params = new HashMap<String, String>();
        params.put("ITEM_SELECTED", itemSelected);
        params.put("BUTTON_CLICKED", action);
        VvmAnalytics.logEventWithParams("VVM_TRANSCRIPTION_LANGUAGE_PROMPT", params);
    }

    /**
     * Returns the item selected on the Selected Transcription Language prompt
     */
    private static String transcriptionLanguageName(int item){
        String transcriptionLanguage;
        // Any item other than 0 or 1 is reported as NONE.
        switch(item) {
            case 0:
                transcriptionLanguage = "English";
                break;
            case 1:
                transcriptionLanguage = "English/Spanish";
                break;
            default:
                transcriptionLanguage = "NONE";
        }
        return transcriptionLanguage;
    }

    /**
     * Log the data collection prompt and the action user performed on the prompt
     * @param action
     *   Indicates the action user performed on the prompt
     */
    public static void logDataCollectionPrompt(String action) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("BUTTON_CLICKED", action);
        VvmAnalytics.logEventWithParams("VVM_DATA_COLLECTION_PROMPT", params);
    }

    /**
     * Log the free Trial Ended prompt and the action user performed on the prompt
     * @param action
     *   Indicates the action user performed on the prompt
     */
    public static void logFreeTrialEndedPrompt(String action) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("BUTTON_CLICKED", action);
        VvmAnalytics.logEventWithParams("VVM_FREE_TRIAL_ENDED_PROMPT", params);
    }

    /**
     * Log the manage subscription prompt and the action user performed on it
     * @param item
     *   Indicates the item selected on the manage subscription prompt
     * @param action
     *   Indicates the action user performed on the prompt
     */
    public static void logManageSubscriptionPrompt(String item, String action) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ITEM_SELECTED", item);
        params.put("BUTTON_CLICKED", action);
        VvmAnalytics.logEventWithParams("VVM_MANAGE_SUBSCRIPTION_PROMPT", params);
    }

    /**
     * Log the personalize voicemail prompt
     * @param action
     *   Indicates the action the user performed on the prompt
     */
    public static void logPersonalizeVoicemailPrompt(String action) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("BUTTON_CLICKED", action);
        VvmAnalytics.logEventWithParams("VVM_PERSONALIZE_VOICEMAIL_PROMPT", params);
    }

    /**
     * Log the premium subscription prompt
     * @param action
     *   Indicates the action the user performed on the prompt
     */
    public static void logPremiumSubscriptionPrompt(String action) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("BUTTON_CLICKED", action);
        VvmAnalytics.logEventWithParams("VVM_PREMIUM_SUBSCRIPTION_PROMPT", params);
    }

    /**
     * Log the "Allow Updating" preference
     * @param allowUpdating
     *    true if allow updating is turned on, false if allow updating is turned off
     */
    public static void logPreferenceAllowUpdating(boolean allowUpdating) {
        String updatingValue = allowUpdating ? "ON" : "OFF";
        Map<String, String> params = new HashMap<String, String>();
        params.put("PREFERENCE_VALUE", updatingValue);
        VvmAnalytics.logEventWithParams("VVM_PREFERENCE_ALLOW_UPDATING", params);
    }

}
