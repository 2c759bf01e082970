/*
 * Shows one video message, read from the fragment arguments, in a VideoView with a loading
 * spinner, a progress bar, a remaining-time label, an optional header and an optional action
 * button, and logs each user action through VoicemailEventLogger. The lifecycle drives setup:
 * onCreate reads the message, onCreateView finds the views, and onActivityCreated calls
 * applyTheme, which binds the text, sets the video source, registers the player listeners and
 * applies the brand colors. Once the player is prepared, a self-reposting Runnable on the shared
 * Handler refreshes the progress bar once a second while progressActive is true. The host activity
 * forwards taps and keys to the public methods. It calls release to stop playback, which sets
 * videoMessage to null so the action, control and key handlers do nothing after that.
 */
package ui.video;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import app.audio2.AppSettings;
import app.audio2.BrandTheme;
import analytics.VoicemailEventLogger;
import androidx.core.content.ContextCompat;

import com.lanrerex.app.utils.cache.SM_PreferenceVideoMessage;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.albebex.vvm.R;
import com.google.android.fcm.base.FCMMessage;
import com.google.android.fcm.base.NotificationActionButton;
import com.google.android.fcm.messages.VideoMessage;

public class VideoMessageFragment extends Fragment
{
    /**
     * Host callback, which may be null. Each use checks it first.
     */
    private VideoListener listener;

    /**
     * Null until onCreate finds it in the arguments, and null again after release. The public
     * handlers test it to tell whether a message is active.
     */
    private SM_PreferenceVideoMessage videoMessage;

    private TextView actionText;
    private TextView headerText;
    private ImageView closeButton;
    private VideoView videoView;
    private ImageView playPauseButton;
    private TextView timeLeftText;
    private ProgressBar progressBar;
    private LinearLayout spinnerLayout;
    private ProgressBar spinner;
    private TextView statusText;

    /**
     * Length of the video in milliseconds, read in onPrepared. It stays 0 until then, so
     * updateProgress gives the bar a max of 0 before preparation.
     */
    private int duration = 0;
    /**
     * Keeps the progress loop running. Clearing it makes the next tick stop without reposting
     * itself.
     */
    private boolean progressActive = false;
    private Runnable progressUpdater;
    /**
     * Bound to the looper of the thread that constructs the fragment. The progress ticks run on
     * it.
     */
    private Handler handler = new Handler();

    /**
     * Captured in onPrepared. Only its duration is read here.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * onVideoDismissed is called from release with the message being let go. onPlaybackCompleted
     * is called at the end of playback only when no header is shown.
     */
    public interface VideoListener
    {
        void onVideoDismissed(SM_PreferenceVideoMessage videoMessage);

        void onPlaybackCompleted();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get the video message from the fragment arguments
        if (getArguments() != null)
        {
            // The key must match the one used when the arguments bundle was built, or no message
            // is set and applyTheme returns early.
            videoMessage = getArguments().getParcelable("videoMessage");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_video, container, false);

        headerText = view.findViewById(R.id.text);
        actionText = view.findViewById(R.id.button);

        playPauseButton = (ImageView) view.findViewById(R.id.playPauseButton);
        timeLeftText = (TextView) view.findViewById(R.id.timeLeft);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        spinner = (ProgressBar) view.findViewById(R.id.spinner);
        spinnerLayout = (LinearLayout) view.findViewById(R.id.spinnerLayout);
        statusText = (TextView) view.findViewById(R.id.videoMessage);

        videoView = (VideoView) view.findViewById(R.id.videoView);
        closeButton = (ImageView) view.findViewById(R.id.closeButton);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs here and not in onCreateView because applyTheme needs both the view references and
        // a context.
        applyTheme();
    }

    private void pausePlayback()
    {
        videoView.pause();
    }

    private void resumePlayback()
    {
        videoView.start();
    }

    private void bindText()
    {
        // The header visibility set here decides later, in onCompletion, whether the fragment
        // stays on screen or hands off to the listener.
        String header = videoMessage.getTitle();
        if (header != null && !header.isEmpty())
        {
            headerText.setVisibility(View.VISIBLE);
            headerText.setText(header);
        }
        else
        {
            headerText.setVisibility(View.GONE);
        }

        NotificationActionButton actionButton = videoMessage.getActionButton();
        // The button is shown only when it exists and reports itself valid. onActionClicked
        // applies the same test.
        if (actionButton != null && actionButton.isValid())
        {
            actionText.setVisibility(View.VISIBLE);
            actionText.setText(actionButton.text);
        }
        else
        {
            actionText.setVisibility(View.GONE);
        }
    }

    private void setupListeners()
    {
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                spinnerLayout.setVisibility(View.GONE);

                VideoMessageFragment.this.mediaPlayer = mediaPlayer;
                // The duration must be read before startProgressUpdates, because that method calls
                // updateProgress(duration) straight away.
                duration = VideoMessageFragment.this.mediaPlayer.getDuration();

                startProgressUpdates();
                videoView.start();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1)
            {
                // Error, video cannot be played
                hideControls();
                // Keeps the spinner layout visible but hides the spinner itself, so only the error
                // text is left in place of the loading state.
                spinnerLayout.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                statusText.setText(getContext().getString(R.string.popup_video_error_message));

                if (videoMessage != null)
                {
                    VoicemailEventLogger.logVideoMessageError(videoMessage.getFcmMessage(), "ERROR_CAN_NOT_PLAY");
                }
                return true; // means we handled it, onCompletion is not called
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Stops the progress loop. togglePlayPause can restart it on replay.
                progressActive = false;

                if (videoMessage != null)
                {
                    VoicemailEventLogger.logVideoMessageAction(videoMessage.getFcmMessage(), "VIDEO_FINISHED");
                }

                // With a header, the screen stays up with a play icon, seeks to 1000 ms and shows
                // the progress for that position. Without a header, the listener is told playback
                // is done.
                if (headerText.getVisibility() == View.VISIBLE)
                {
                    playPauseButton.setImageDrawable(AppSettings.getPlayIcon(getContext()));
                    showControls();
                    videoView.seekTo(1000);
                    updateProgress(videoView.getCurrentPosition());
                }
                else
                {
                    if (listener != null)
                    {
                        listener.onPlaybackCompleted();
                    }
                }
            }
        });
    }

    private void startProgressUpdates()
    {
        // Each tick reposts itself before it reads the position, but only while progressActive is
        // true, the fragment is visible and videoView is non-null. If any of these fails, the
        // chain ends and only togglePlayPause restarts it.
        progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                if (progressActive)
                {
                    if (isVisible() && videoView != null)
                    {
                        handler.postDelayed(progressUpdater, 1000);

                        int currentPosition = videoView.getCurrentPosition();
                        // A position of 0 is skipped, so the full-duration state drawn below stays
                        // until playback has moved.
                        if (currentPosition > 0)
                        {
                            updateProgress(currentPosition);
                        }
                    }
                }
            }
        };

        // Passing the duration as the position makes the bar full and the label read 0:0:0 until
        // the first tick with a positive position.
        updateProgress(duration);

        // update the progress on the UI
        // start a timer and check on it as the video progressed
        progressActive = true;
        // The first tick runs synchronously and schedules the next one 1000 ms later.
        progressUpdater.run();
    }

    private void loadVideo()
    {
        hideControls();

        VoicemailEventLogger.logVideoMessageAction(videoMessage.getFcmMessage(), "VIDEO_PROMPTED");

        // A local path takes priority over the URL.
        if (videoMessage.hasPath())
        {
            videoView.setVideoPath(videoMessage.getPath());
        }
        else
        {
            videoView.setVideoPath(videoMessage.getVideoUrl());
        }

        // The spinner stays until onPrepared hides the layout or onError swaps it for the error
        // text.
        spinnerLayout.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);

        statusText.setText(getContext().getString(R.string.popup_video_loading_message));
    }

    private void applyTheme()
    {
        // With no URL the fragment binds no text, sets no source and registers no listeners, so it
        // stays as inflated.
        if (videoMessage == null || videoMessage.getVideoUrl() == null || videoMessage.getVideoUrl().isEmpty())
        {
            return; // nothing to play without a video path
        }

        bindText();

        loadVideo();
        setupListeners();

        actionText.setTextColor(BrandTheme.getTextColor1(getContext()));

        playPauseButton.setImageDrawable(AppSettings.getPauseIcon(getContext()));
        timeLeftText.setTextColor(BrandTheme.getTextColor1(getContext()));
        statusText.setTextColor(BrandTheme.getTextColor1(getContext()));

        int primaryColor = BrandTheme.getAccentColor(getContext());
        // Both bar tints use the same accent color as primaryColor.
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(BrandTheme.getAccentColor(getContext())));
        progressBar.setProgressTintList(ColorStateList.valueOf(BrandTheme.getAccentColor(getContext())));
        spinner.getIndeterminateDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // The close icon is tinted only when it is a StateListDrawable with exactly four states.
        // Indices 0 to 2 get light gray and index 3 gets the brand text color. Each state must be
        // a BitmapDrawable, or the cast throws ClassCastException.
        if (closeButton.getDrawable() instanceof StateListDrawable) {
            StateListDrawable states = (StateListDrawable) closeButton.getDrawable();
            if (states.getStateCount() == 4) {
                BitmapDrawable normal = (BitmapDrawable) states.getStateDrawable(0);
                normal.setColorFilter(ContextCompat.getColor(getContext(), R.color.lightgray), PorterDuff.Mode.SRC_ATOP);
                BitmapDrawable pressed = (BitmapDrawable) states.getStateDrawable(1);
                pressed.setColorFilter(ContextCompat.getColor(getContext(), R.color.lightgray), PorterDuff.Mode.SRC_ATOP);
                BitmapDrawable disabled = (BitmapDrawable) states.getStateDrawable(2);
                disabled.setColorFilter(ContextCompat.getColor(getContext(), R.color.lightgray), PorterDuff.Mode.SRC_ATOP);
                BitmapDrawable focused = (BitmapDrawable) states.getStateDrawable(3);
                focused.setColorFilter(BrandTheme.getTextColor1(getContext()), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }


    private void showControls()
    {
        playPauseButton.setVisibility(View.VISIBLE);
        timeLeftText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideControls()
    {
        playPauseButton.setVisibility(View.GONE);
        timeLeftText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    public void toggleControls()
    {
        // Toggling works only while a message is active and progress is running, so not before
        // playback starts or after it completes.
        if (videoMessage != null && progressActive)
        {
            if (playPauseButton.getVisibility() == View.VISIBLE)
            {
                hideControls();
            }
            else
            {
                showControls();

                // automatically hide again after 3 sec.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        hideControls();
                    }
                }, 3000);
            }
        }
    }

    /**
     * Fields are not zero-padded. For example, 3725000 ms gives sec 5, min 2 and hours 1, so
     * "1:2:5". A negative input gives "0:0:0".
     */
    private static String formatTime(int timeInMills)
    {
        int hours = 0;
        int min = 0;
        int sec = 0;
        if (timeInMills >= 0)
        {
            sec = (timeInMills % (60 * 1000)) / 1000;
            min = (timeInMills % (60 * 60 * 1000)) / (60 * 1000);
            hours = timeInMills / (60 * 60 * 1000);
        }
        return hours + ":" + min + ":" + sec;
    }

    public void setListener(VideoListener listener)
    {
        this.listener = listener;
    }

    public void updateProgress(int currentPosition)
    {
        // The max and the progress are both shifted right by 8 (divided by 256), which keeps their
        // ratio. For example, a 60000 ms duration gives a max of 234, and 30000 ms gives a
        // progress of 117 and a label of "0:0:30".
        progressBar.setMax(duration >> 8);
        progressBar.setProgress(currentPosition >> 8);

        timeLeftText.setText(formatTime(this.duration - currentPosition));
    }

    // the back key was pressed
    public void onBackKey()
    {
        // Only logs the event. Closing the screen is left to the caller.
        if (videoMessage == null)
        {
            return;
        }

        VoicemailEventLogger.logVideoMessageAction(videoMessage.getFcmMessage(), "BACK_KEY");
    }

    // notify that the action button was clicked, abort and delegate handling to the activity
    // if it is an INBOX action, otherwise send intent using the action of the button,
    // log the event.
    public FCMMessage<VideoMessage> onActionClicked()
    {
        if (videoMessage == null)
        {
            return null;
        }

        // The result is non-null only for an INBOX-type action while the host is CM_VnoteInbox.
        // Every other case returns null after any intent is started.
        NotificationActionButton button = videoMessage.getActionButton();

        // also pass the video message as "object" to the action bundle
        Bundle actionData = new Bundle();
        // The bundle is built up front but is used only by the default branch.
        actionData.putParcelable("object", videoMessage.getFcmMessage());

        // The button text, not its action, is logged as the event name.
        if (button != null && button.isValid())
        {
            VoicemailEventLogger.logVideoMessageAction(videoMessage.getFcmMessage(), button.text);
            switch (button.action)
            {
                case "INBOX":
                case "INBOX_PREMIUM_SUBSCRIPTION":
                    // The case has no break, so an INBOX action in any other activity falls
                    // through to the default branch and is handled by the button's intent.
                    if (getActivity() instanceof CM_VnoteInbox)
                    {
                        // delegate handling to the CM_VnoteInbox
                        return videoMessage.getFcmMessage();
                    }
                default:
                    // create intent using button and bundle with the video as payload
                    Intent intent = button.getIntent(getContext(), actionData);
                    // Nothing starts when the button yields no intent.
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                    break;
            }
        }

        return null;
    }

    // the close button was clicked
    public void onCloseClicked()
    {
        // Only logs the event. Closing the screen is left to the caller.
        if (videoMessage == null)
        {
            return;
        }

        VoicemailEventLogger.logVideoMessageAction(videoMessage.getFcmMessage(), "CLOSE");
    }

    /**
     * Release all resources associated with the currently playing video. Release sets the internal
     * videoMessage to null and no further interactions with the video should happen once this
     * method is called.
     */
    public void release()
    {
        if (videoMessage == null)
        {
            return;
        }

        // A tick that is already posted is not removed. With the flag false, it returns without
        // reposting.
        if (progressUpdater != null)
        {
            progressActive = false;
            progressUpdater = null;
        }
        videoView.stopPlayback();

        if (listener != null)
        {
            // The listener gets the message before the field is cleared below.
            listener.onVideoDismissed(videoMessage);
        }

        // From here on every handler guarded by the null check returns at once, and a second
        // release does nothing.
        videoMessage = null;
    }

    /**
     * Toggle playback and play/pause resources based on current state
     */
    public void togglePlayPause()
    {
        if (videoMessage == null)
        {
            return;
        }

        // Pausing only swaps the icon and logs PAUSE. The controls keep their current visibility.
        if (videoView.isPlaying())
        {
            pausePlayback();
            playPauseButton.setImageDrawable(AppSettings.getPlayIcon(getContext()));

            VoicemailEventLogger.logVideoMessageAction(videoMessage.getFcmMessage(), "PAUSE");
        }
        else
        {
            resumePlayback();
            playPauseButton.setImageDrawable(AppSettings.getPauseIcon(getContext()));
            hideControls();

            VoicemailEventLogger.logVideoMessageAction(videoMessage.getFcmMessage(), "PLAY");
            // This sets the flag and restarts the progress updates when they had ended, e.g. after
            // completion.
            if (!progressActive && progressUpdater != null)
            {
                progressActive = true;
                // Removing any pending tick first keeps two update chains from running at once.
                handler.removeCallbacks(progressUpdater);
                progressUpdater.run();
            }
            // Also set when no updater exists yet (before onPrepared), which lets toggleControls
            // work from then on.
            progressActive = true;
        }
    }

    public void refreshTheme() {
        // Re-runs the whole setup, not only the colors. It rebinds the text, reloads the video,
        // logs VIDEO_PROMPTED again and sets new listeners.
        applyTheme();
    }
}
