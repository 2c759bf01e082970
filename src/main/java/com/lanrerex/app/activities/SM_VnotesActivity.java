package com.lanrerex.app.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import analytics.VoicemailEventLogger;
import app.config4.ConfigManager;
import app.logging.DebugLog;
import app.notification.FcmNotificationHelper;
import ui.video.VideoMessageFragment;

import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.fragments.SM_VnoteSearchFragment;
import com.lanrerex.app.receiver.SM_ConnectivityReceiver;
import com.lanrerex.app.utils.cache.SM_PreferenceVideoMessage;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.CM_VnoteSearchResultsActivity;
import com.lanrerex.app.worker.DefaultWorker;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import com.google.android.fcm.FCMUtil;
import com.google.android.fcm.base.FCMMessage;
import com.google.android.fcm.base.NotificationActionButton;
import com.google.android.fcm.messages.Notification;
import com.google.android.fcm.messages.VideoMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for vnote screens. It handles notification launch intents, the video message player and the
 * search pane, and most of the video and notification work runs only when this is a CM_VnoteInbox.
 */
public abstract class SM_VnotesActivity extends SM_VnoteLazyLoadActivity implements SM_VnoteSearchFragment.SearchListener,
                                                                                    VideoMessageFragment.VideoListener
{

    private SM_VnoteSearchFragment     searchFragment;

    // vars for video message
    private boolean                 isActivityResumed = false;
    private FCMMessage pendingNotification = null; // notification that will be shown once the activity resumes
    private Intent                  launchIntent = null; // to trap search/notification intents

    /**
     * Stays set while a video fragment is shown, and the null check on it blocks any new video or
     * pending notification during that time. onPlaybackCompleted sets it back to null.
     */
    private VideoMessageFragment videoPlayerFragment;

    /**
     * Show a video whose url is stored in the config manager
     */
    private void loadPendingVideoFromPrefs() {

        String inPageVideo = ConfigManager.getInstance().getStringOr(27, 0, "");
        String snackBarVideo = ConfigManager.getInstance().getStringOr(20743, 0, "");

        // The in-page url wins when both are set. When both are empty, nothing is shown.
        if (!inPageVideo.isEmpty()) {
            playVideoFromUrl(inPageVideo);
        }
        else if (!snackBarVideo.isEmpty()) {
            playVideoFromUrl(snackBarVideo);
        }
    }

    private void enqueueVideoDownload(String videoUrl) {
        // Offline, nothing is queued. The message saved in preferences stays without a path, and
        // restorePendingVideo queues it again on a later resume.
        if(!SM_ConnectivityReceiver.isConnected(getBaseContext())){
            return;
        }
        // 1. create an input data
        Data dataRequest = new Data.Builder()
                .putString("Action", "com.lanrerex.app.vnotes.action.DOWNLOAD_VIDEO")
                .putString("video_message_url", videoUrl)
                .build();

        // 2. create a work request with given data
        WorkRequest oneTimeRequest = new OneTimeWorkRequest.Builder(DefaultWorker.class)
                .setInputData(dataRequest)
                .build();

        // 3. schedule that work.
        WorkManager.getInstance(getBaseContext()).enqueue(oneTimeRequest);
    }

    private void removeFragment(Fragment fragment) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(fragment);
        transaction.commit();
    }

    /**
     * Look for an extra in the intent to see if we need to
     * act on a notification when this activity opens up
     * after clicking the notification.
     */
    private void handleInboxIntent(){
        //handle case in which we navigated to the inbox from a notification
        if (this instanceof CM_VnoteInbox) {
            String strAction = launchIntent.getAction();
            Bundle extras = launchIntent.getExtras();

            if (strAction != null) {
                // ACTION_MAIN launches carry the message as a JSON string in "object". It becomes
                // pendingNotification and is handled later in onResume. Any other action carries a
                // parcelled FCMMessage and is handled right away.
                if (Intent.ACTION_MAIN.equals(strAction))  {
                    if (extras != null) {
                        // 1. seek for object
                        String notificationText = extras.getString("object");
                        JSONObject json = null;
                        String type = extras.getString("type");
                        if (notificationText != null) {
                            // 2. if it contains json structure then just transform it into json and
                            // and extract notification type
                            try {
                                json = new JSONObject(notificationText);
                                // An explicit "type" extra wins, and the JSON "type" is used only
                                // when the extra is null or empty.
                                if (type == null || (type!=null&& type.isEmpty())) {
                                    type = json.getString("type");
                                }

                            } catch (JSONException e) {
                                // On a parse failure the type stays as found in the extras,
                                // possibly null, and the bundle is still parsed below.
                                DebugLog.logError(23, "SM_VnotesActivity - unable to parse json");
                            }

                            // 3. put the type (no matter from which part it came from)
                            // in the extras bundle
                            extras.putString("type", type);
                            pendingNotification = FCMUtil.parseMessageFromBundle(extras);

                        }
                        else {
                            DebugLog.logError(23, "SM_VnotesActivity - null object");

                        }
                    }
                }
                else {
                    FCMMessage message = launchIntent.getParcelableExtra("object");
                    NotificationActionButton button = launchIntent.getParcelableExtra("button");
                    // Only Notification content is acted on here, so video messages that arrive
                    // this way are dropped.
                    if (message != null && message.content instanceof Notification) {

                        // if the action is available then cancel the notification
                        FcmNotificationHelper.cancelNotification(getBaseContext(), message.messageId);

                        // INBOX_TRIAL_ENDED is only logged. NOTIFICATION_DELETED logs a fixed
                        // label in place of button text.
                        if ("INBOX".equals(strAction)) {
                            ((CM_VnoteInbox) this).showPlansForMessage(message);
                            VoicemailEventLogger.logNotificationAction(message, button.text);

                        } else if ("INBOX_PREMIUM_SUBSCRIPTION".equals
                                (strAction)) {
                            ((CM_VnoteInbox) this).showUpgradeForMessage(message);
                            VoicemailEventLogger.logNotificationAction(message, button.text);

                        } else if ("INBOX_TRIAL_ENDED".equals(strAction)) {
                            VoicemailEventLogger.logNotificationAction(message, button.text);

                        } else if ("NOTIFICATION_DELETED".equals(strAction)) {
                            VoicemailEventLogger.logNotificationAction(message, "NOTIFICATION_DELETED");
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a message received from a push notification once the
     * inbox has been brought to view.
     * @param notification -the notification to pass to the handler to contain intent data
     */
    private void handleNotificationMessage(FCMMessage notification){
        // Casts this to CM_VnoteInbox, so callers must check that first, as onResume does. Actions
        // other than the three below are ignored.
        if(notification!=null && notification.content instanceof Notification){
            // there's a notification with a valid type
            Notification notif = (Notification) notification.content;
            if(notif.action!=null) {
                if ("INBOX".equals(notif.action)) {
                    ((CM_VnoteInbox) this).showPlansForMessage(notification);
                    VoicemailEventLogger.logNotificationAction(notification, "CONTENT_SHOWN_FROM_BACKGROUND");

                } else if ("INBOX_PREMIUM_SUBSCRIPTION".equals(notif.action)) {
                    ((CM_VnoteInbox) this).showUpgradeForMessage(notification);
                    VoicemailEventLogger.logNotificationAction(notification, "CONTENT_SHOWN_FROM_BACKGROUND");

                } else if ("PREFERENCE_PREMIUM_SUBSCRIPTION_DIALOG".equals(notif.action)) {
                    // start the activity that the button action points to

                    NotificationActionButton button = new NotificationActionButton
                            ("CONTENT_SHOWN_FROM_BACKGROUND", notif.action);

                    Bundle args = new Bundle();
                    args.putParcelable("object", notification);
                    Intent actionIntent = button.getIntent(getBaseContext(), args);
                    if (actionIntent != null) {
                        startActivity(actionIntent);
                    }

                    VoicemailEventLogger.logNotificationAction(notification, "CONTENT_SHOWN_FROM_BACKGROUND");
                }
            }
        }
        else if(notification!=null && notification.content instanceof VideoMessage){

            VideoMessage videoMessage = (VideoMessage) notification.content;
            // Resolved before the wrapper is built and checked for a valid url.
            videoMessage.resolveUrl(getBaseContext());
            SM_PreferenceVideoMessage prefsVideoMsg =
                    new SM_PreferenceVideoMessage(notification);

            // if for some reason we have an invalid Url then do not show a video
            if(!prefsVideoMsg.hasValidUrl()){
                VoicemailEventLogger.logVideoMessageError(notification, "ERROR_NOT_VALID_URL");
                return;
            }

            // The message is saved before the download starts so restorePendingVideo can find it
            // on a later resume. It plays from there once a path exists.
            if (prefsVideoMsg.getVideo().download) {
                // 1. save message in preferences and start download
                SM_PreferenceVideoMessage.saveToPreferences(getBaseContext(), prefsVideoMsg);
                enqueueVideoDownload(((VideoMessage) notification.content).url);
            } else {
                // show video fragment with player
                showVideoFragment(prefsVideoMsg);
            }
        }
    }

    /**
     * See if there's any pending video to process when the app resumes
     * @return true if the downloaded video was shown, false otherwise
     */
    private boolean restorePendingVideo(){

        // Returns true only for a downloaded video that has a path. A streamed video returns false
        // even when it was shown, so onResume still goes on to the config urls after it.
        SM_PreferenceVideoMessage videoMsg = SM_PreferenceVideoMessage.loadFromPreferences(getBaseContext());

        if (videoMsg == null) {
            return false;
        }

        if (videoMsg.getVideo().download) {
            if(videoMsg.hasPath()){
                //the video was downloaded, play it
                showVideoFragment(videoMsg);
                return true;
            }
            else if(videoMsg.isError()){
                // there was an error. Clear the queued video and log an error
                SM_PreferenceVideoMessage.clearIfMatching(getBaseContext(), videoMsg);
                VoicemailEventLogger.logVideoMessageError(videoMsg.getFcmMessage(), "ERROR_UNABLE_TO_DOWNLOAD");
            }
            else{
                // the video isn't downloaded yet, queue it again
                enqueueVideoDownload(videoMsg.getVideoUrl());
            }
        } else {
            //just play the video from URL
            showVideoFragment(videoMsg);
        }

        return false;
    }

    /**
     * Downloads or plays a video based on the preferences
     * @param url - the url of the video
     */
    private void playVideoFromUrl(String url) {

        // Wraps a bare url in an FCMMessage with id 0 so it goes through the same check and the
        // same download-or-stream path as pushed videos. Every message built here has id 0, so
        // showVideoIfSameMessage matches any two of them.
        FCMMessage fcmMessage = new FCMMessage<>(0, "VideoMessage", new VideoMessage(
                getBaseContext(),
                url
        ));


        SM_PreferenceVideoMessage prefsVideoMsg = new SM_PreferenceVideoMessage(fcmMessage);

        // if for some reason we have an invalid Url then do not show a video
        if (!prefsVideoMsg.hasValidUrl()) {
            VoicemailEventLogger.logVideoMessageError(fcmMessage, "ERROR_NOT_VALID_URL");
            return;
        }
        //the pref message has a url that is valid, so go ahead and check if this needs to go
        //into the queue or if the video should be played immediately
        if (prefsVideoMsg.getVideo().download) {
            // video will be downloaded so, just download and
            // show the video when the download finishes and the activity resumes

            // 1. save message in preferences and start download
            SM_PreferenceVideoMessage.saveToPreferences(getBaseContext(), prefsVideoMsg);
            enqueueVideoDownload(url);

        } else {

            showVideoFragment(prefsVideoMsg);

        }
    }

    /**
     * The message contains a video, so show the video in the
     * video container
     * @param message - the PreferenceVideoMessage to show
     */
    protected void showVideoFragment(SM_PreferenceVideoMessage message) {
        //don't stream videos without connection
        if(message.getVideo()!=null && !message.getVideo().download && !
                SM_ConnectivityReceiver.isConnected(getBaseContext())){
            return;
        }

        if (!isVideoPlayerAvailable()) {
            return;
        }

        if (this instanceof CM_VnoteInbox) {

            // Runs before the new fragment is created. Each call replaces the videoPlayerFragment
            // reference.
            prepareVideoPlayer();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Create new fragment and transaction
            Bundle args = new Bundle();
            args.putParcelable("videoMessage", message);

            videoPlayerFragment = (VideoMessageFragment) Fragment.instantiate(this,
                    VideoMessageFragment.class.getName(), args);

            videoPlayerFragment.setArguments(args);
            transaction.replace(R.id.fragment_video_container, videoPlayerFragment);
            transaction.commit();
            videoPlayerFragment.setListener(this);
        }
    }


    protected void initSearchFragment() {


        searchFragment = (SM_VnoteSearchFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragment_search);
        // With no fragment_search in the layout, searchFragment stays null.
        if (searchFragment != null) {
            //the fragment needs an interface to perform callbacks
            searchFragment.setSearchListener(this);
            searchFragment.setDirId(dirId);
            removeFragment(searchFragment);
        }


    }

    /**
     * Delegate theme changes to the sub fragments
     */
    protected void refreshFragmentsOnThemeChange(){
        DebugLog.logDebug(62, "SM_VnotesActivity onThemeChanged");

        if(videoPlayerFragment!=null && videoPlayerFragment.isVisible()){
            videoPlayerFragment.refreshTheme();
        }

        if(searchFragment!=null && searchFragment.isVisible()){
            searchFragment.refreshTheme();
        }

    }

    /**
     * Checks for a pending video then displays it
     */
    protected void resumePendingVideoIfIdle() {
        // Skipped while a player exists so a second video is not put over it. The result of
        // restorePendingVideo is ignored here.
        if (this instanceof CM_VnoteInbox && videoPlayerFragment == null) {
            restorePendingVideo();
        }
    }

    /**
     * @param videoMessage - the message to show in the video - must match the message cached in
     *                     preferences
     */
    protected void showVideoIfSameMessage(SM_PreferenceVideoMessage videoMessage) {

        if (isActivityResumed && videoPlayerFragment == null) {

            //look at the queued message and show the video if it matches
            SM_PreferenceVideoMessage queuedVideo = SM_PreferenceVideoMessage.loadFromPreferences(getBaseContext());
            // Messages are matched by messageId, so a download that finishes after the saved
            // message was replaced or cleared is not shown.
            if (queuedVideo != null && queuedVideo.getFcmMessage().messageId == videoMessage
                    .getFcmMessage().messageId) {

                showVideoFragment(videoMessage);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before launchIntent is kept, so the launch intent is never handled in this case.
        if (CM_App.isExiting() || CM_App.shouldLaunchOmtpComboApp(getApplicationContext())) {
            return;
        }

        // 1. keep the launch intent to handle it on resume
        if (savedInstanceState == null) {
            launchIntent = getIntent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Replaces any intent not yet handled. The next onResume handles it.
            launchIntent = intent;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isActivityResumed = false;

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Returning here leaves isActivityResumed false, so showVideoIfSameMessage does nothing
        // until a full resume.
        if (recreated) {
            return;
        }

        this.isActivityResumed = true;

        // 1. trap intent that comes from notification
        if (launchIntent != null) {
            handleInboxIntent();
            // Cleared so later resumes don't handle the same intent again.
            launchIntent = null;
        }

        // Make sure the search pane closes if it was opened previously
        if(searchFragment!=null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(searchFragment);
            // The search is reset on every resume, not only when the pane was open.
            searchFragment.resetSearch();
            transaction.commitAllowingStateLoss();

        }

        // A pending notification wins over saved videos, and only one source is tried per resume.
        // While a player is up, pendingNotification is kept for a later resume.
        if(this instanceof CM_VnoteInbox && videoPlayerFragment==null){
            if(pendingNotification!=null){
                handleNotificationMessage(pendingNotification);
                pendingNotification = null;

            } else if (!restorePendingVideo()) {
                //no downloaded video was shown, try the videos stored in the config manager
                loadPendingVideoFromPrefs();
            }

        }

    }

    /**
     * From SM_VnoteSearchFragment
     */
    @Override
    public void onSearchDismissed() {
        if (searchFragment != null) {
            searchFragment.resetSearch();
            removeFragment(searchFragment);
        }
    }

    /**
     * Go directly to search results activity
     */
    public void openSearchResults() {
        // the results screen searches the folder chosen here, as the outbox's onSearchRequested does
        VnoteManager.getInstance().setFolderSelection(dirId);
        Intent searchIntent = new Intent(getBaseContext(), CM_VnoteSearchResultsActivity.class);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.putExtra(SearchManager.QUERY, "");
        startActivity(searchIntent);
    }

    /**
     * Called by video fragment when the video is dismissed.
     * @param message
     */
    @Override
    public void onVideoDismissed(SM_PreferenceVideoMessage message) {

        SM_PreferenceVideoMessage.clearIfMatching(getBaseContext(), message);

        //clear the stored url that matches the dismissed video
        String videoMessageUrl = message.getVideoUrl();
        String inPageVideo = ConfigManager.getInstance().getStringOr(27, 0, "");
        String snackBarVideo = ConfigManager.getInstance().getStringOr(20743, 0, "");

        // Clearing the config url stops loadPendingVideoFromPrefs from playing it again on the
        // next resume. Only the first matching key is cleared.
        if(inPageVideo.equals(videoMessageUrl)){
            ConfigManager.getInstance().putString(27, 0, "");
        }
        else if(snackBarVideo.equals(videoMessageUrl)){
            ConfigManager.getInstance().putString(20743, 0, "");
        }

    }

    /**
     * Notifies that a VideoMessageFragment has been hidden
     * Removes the fragment and resets the video player state
     */
    @Override
    public void onPlaybackCompleted() {

        if (videoPlayerFragment != null) {

            videoPlayerFragment.release();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(videoPlayerFragment).commit();

        }

        // Set to null even when no fragment was shown, so later resumes can restore pending videos
        // again.
        videoPlayerFragment = null;

        clearVideoPlayerState();
    }

    /**
     * Must be implemented in child classes
     * @return true if a video may be shown
     */
    protected abstract boolean isVideoPlayerAvailable();

    /**
     * Called after the video player has been closed
     */
    protected abstract void clearVideoPlayerState();

    /**
     * Called just before the video fragment is shown
     */
    protected abstract void prepareVideoPlayer();

    /**
     * Clears the search fragment from view
     * @param view
     */
    public void onBackArrowPressed(View view)
    {
        if(searchFragment.isVisible()) {
            searchFragment.resetSearch();
            removeFragment(searchFragment);
        }
    }

    @Override
    public void onBackPressed() {
        // While a video is shown, back closes it instead of leaving the activity.
        if(videoPlayerFragment!=null){
            videoPlayerFragment.onBackKey();

            onPlaybackCompleted();
        }
        else{
            super.onBackPressed();
        }
    }

    /**
     * View onClick XML callback
     * Hides the video message fragment and performs the action of the
     * message's button
     * @param view the button that was clicked
     */
    public void onButtonClick(View view) {
        //send back button click to fragment
        FCMMessage notification = videoPlayerFragment.onActionClicked();

        onPlaybackCompleted();

        //perform action
        if(notification!=null && this instanceof CM_VnoteInbox){

            NotificationActionButton button = notification.button;

            if(button!=null && button.hasValidAction()){
                if("INBOX".equals(notification.button.action)) {
                    // 2. redirect to inbox
                    ((CM_VnoteInbox) this).showPlansForMessage(notification);
                    return;

                }
                else if("INBOX_PREMIUM_SUBSCRIPTION".equals(notification
                        .button.action)) {
                    // 3. redirect to upgrade
                    ((CM_VnoteInbox) this).showUpgradeForMessage(notification);
                }
            }
        }


    }

    /**
     * View onClick XML callback
     * Toggles the play/pause view for the user to control video state
     * @param view the view containing the controls
     */
    public void onPlayPause(View view) {
        // A view callback from the video fragment, so it expects videoPlayerFragment to be set.
        videoPlayerFragment.togglePlayPause();
    }

    /**
     * View onClick XML callback
     * Used by video message fragment to close the video player
     * @param view
     */
    public void onVideoClose(View view) {
        // Must run before onPlaybackCompleted, which sets videoPlayerFragment to null.
        videoPlayerFragment.onCloseClicked();
        onPlaybackCompleted();
    }

    /**
     * View onClick XML callback
     * Toggles the video controls
     * @param view
     */
    public void onVideoFocus(View view){
        videoPlayerFragment.toggleControls();
    }
}
