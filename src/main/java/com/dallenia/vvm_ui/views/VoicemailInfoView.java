/*
 * Renders one voicemail as a list row: contact photo, name or formatted number, subtitle,
 * duration, timestamp, note badge and transcript, with search-query matches highlighted in the
 * brand color. bindVoicemail fills the row at once, then an asynchronous contact lookup may
 * replace the photo and name if the row still shows the same voicemail. The row switches between a
 * summary state and an audio state through setShowAudioControls. startPlayback, the
 * AudioPlaybackView callbacks and hideAudioControls drive that switch, and audioExpanded tells
 * expansion by playback apart from controls requested at bind time. An optional
 * VoicemailInfoListener hears of expansion, collapse and finished playback and can block taps.
 */
package com.dallenia.vvm_ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.log2.VvmLog;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.ui.AudioRouteManager;
import app.ui.BitmapUtils;
import app.ui.BrandColors;

import com.dallenia.common.utils.ContactUtils;
import com.dallenia.common.utils.DateTimeFormats;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.ViewUtils;
import com.dallenia.common.utils.VoicemailHelper;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailAttachment;

import java.util.List;

public class VoicemailInfoView extends FrameLayout implements View.OnClickListener, AudioPlaybackView.PlaybackListener {
    private AudioPlaybackView audioPlaybackView;
    private ImageView contactImage;
    private TextView durationView;
    private TextView nameView;
    private Voicemail voicemail;
    private TextView subtitleView;
    private TextView timestampView;
    private TextView transcriptView;
    private ImageView badgeImage;

    private CardView actionCard;
    private ConstraintLayout actionLayout;

    private ColorStateList readTextColors;
    private ColorStateList unreadTextColors;
    private int readTypefaceStyle;

    private View playButton;
    private final int maxLines;
    private boolean showAudioControls;

    private VoicemailInfoListener listener;

    /**
     * Returns the app name when the number is empty; otherwise returns the number formatted for
     * display, or the raw number if formatting yields an empty string.
     */
    private String getDisplayName(final Voicemail vm) {
        String displayName = ViewUtils.getAppName();
        if (!TextUtils.isEmpty(vm.getNumber())) {
            displayName = PhoneNumberNormalizer.formatNumberForDisplay(vm.getNumber(), ViewUtils.getAppName());
            if (TextUtils.isEmpty(displayName)) displayName = vm.getNumber();
        }
        return displayName;
    }

    public VoicemailInfoView(final Context context, final VoicemailInfoListener listener) {
        super(context);
        maxLines = 3;
        showAudioControls = false;
        this.listener = listener;
        initViews(context);
    }

    /**
     * Inflation constructors leave listener null, so the play button ignores clicks (see onClick)
     * and listener callbacks are skipped.
     */
    public VoicemailInfoView(final Context context, final AttributeSet attr) {
        super(context, attr);
        maxLines = 3;
        showAudioControls = false;
        listener = null;
        initViews(context);
    }

    public VoicemailInfoView(final Context context, final AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        maxLines = 3;
        showAudioControls = false;
        listener = null;
        initViews(context);
    }

    /**
     * Inflates the row layout into this view and caches its children; every other method uses
     * these fields, so it must run before any bind or click.
     */
    private void initViews(final Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(LayoutIds.voicemailInfoLayout, this);
        badgeImage = findViewById(ViewIds.badgeImage);
        badgeImage.setVisibility(View.INVISIBLE);
        contactImage = findViewById(ViewIds.contactImage);
        // The tap reads the voicemail field, so it relies on bindVoicemail having run. It is
        // ignored while the listener reports busy or blocked, and only numbers that pass
        // isPossibleNumber open the contact screen, in E.164 form.
        contactImage.setOnClickListener(v -> {
            if (listener != null && (listener.isBusy() || listener.isInteractionBlocked())) {
                return;
            }
            if (PhoneNumberNormalizer.getInstance().isPossibleNumber(voicemail.getNumber())) {
                final String e164Number = PhoneNumberNormalizer.getInstance().formatNumberToE164(voicemail.getNumber());
                // 101 is the request code for the contact screen
                ContactUtils.showOrCreateContact(ViewUtils.findActivity(v), e164Number, 101);
            } else {
                VvmLog.debug("Not opening show/create contact screen. '%s' is not a possible number", voicemail.getNumber());
            }
        });
        actionCard = findViewById(ViewIds.actionCard);
        actionLayout = findViewById(ViewIds.actionLayout);
        nameView = findViewById(ViewIds.nameText);
        subtitleView = findViewById(ViewIds.subtitleText);
        durationView = findViewById(ViewIds.durationText);
        timestampView = findViewById(ViewIds.timestampText);
        transcriptView = findViewById(ViewIds.transcriptText);
        playButton = findViewById(ViewIds.playButton);
        playButton.setOnClickListener(this);
        audioPlaybackView = findViewById(ViewIds.audioPlaybackView);
        // Both colour sets come from nameView's inflated colours, so read and unread rows share
        // colours and differ only by typeface; readTypefaceStyle keeps the inflated style for read
        // rows.
        readTextColors = unreadTextColors = nameView.getTextColors();
        readTypefaceStyle = nameView.getTypeface().getStyle();
    }

    /**
     * Start and stop from the playback view are forwarded to the listener, if any, as expand and
     * collapse.
     */
    @Override
    public void onPlayStarted(Voicemail vm) {
        if (listener != null) listener.onAudioExpanded(VoicemailInfoView.this);
    }

    @Override
    public void onPlayReset(Voicemail vm) {
        // Keeps the controls only if they were requested at bind time and not opened by
        // startPlayback. After a play-button tap both flags are true, so true && !true collapses
        // the row; a row bound with requestAudioControls=true and never expanded stays open.
        setShowAudioControls(showAudioControls && !audioExpanded);
        audioExpanded = false;
        if (listener != null) listener.onPlaybackFinished();
    }

    @Override
    public void onPlayStopped(Voicemail vm) {
        if (listener != null) listener.onAudioCollapsed(VoicemailInfoView.this);
    }

    public AudioPlaybackView getAudioPlaybackView() {
        return audioPlaybackView;
    }

    public boolean getShowAudioControls() {
        return showAudioControls;
    }

    public Voicemail getVM() {
        return voicemail;
    }

    public boolean isPlaying() {
        return audioPlaybackView.isPlaying();
    }

    /**
     * A null or whitespace-only title hides the badge; INVISIBLE rather than GONE keeps its layout
     * space so the row does not shift.
     */
    public void updateBadge(String title) {
        if (title != null && !TextUtils.isEmpty(title.trim())) {
            badgeImage.setVisibility(View.VISIBLE);
        } else {
            badgeImage.setVisibility(View.INVISIBLE);
        }
    }

    public void setVoicemail(Voicemail vm, boolean requestAudioControls, boolean debugMode) {
        bindVoicemail(vm, requestAudioControls, debugMode, "");
    }

    /**
     * Stores vm first because the async callback and setShowAudioControls read the voicemail
     * field. Each call then resets styles, texts, photo, badge and control state, so a recycled
     * view is rebuilt for the new voicemail.
     */
    public void bindVoicemail(Voicemail vm, boolean requestAudioControls, boolean debugMode, String query) {
        this.voicemail = vm;
        if(!vm.isRead()) {
            // Unread voicemails are shown in bold italic, read ones in the original style
            subtitleView.setTextColor(unreadTextColors);
            subtitleView.setTypeface(null, Typeface.BOLD_ITALIC);
            nameView.setTextColor(unreadTextColors);
            nameView.setTypeface(null, Typeface.BOLD_ITALIC);
            durationView.setTextColor(unreadTextColors);
            durationView.setTypeface(null, Typeface.BOLD_ITALIC);
            timestampView.setTextColor(unreadTextColors);
            timestampView.setTypeface(null, Typeface.BOLD_ITALIC);
            transcriptView.setTextColor(unreadTextColors);
            transcriptView.setTypeface(null, Typeface.BOLD_ITALIC);
        } else {
            subtitleView.setTextColor(readTextColors);
            subtitleView.setTypeface(null, readTypefaceStyle);
            nameView.setTextColor(readTextColors);
            nameView.setTypeface(null, readTypefaceStyle);
            durationView.setTextColor(readTextColors);
            durationView.setTypeface(null, readTypefaceStyle);
            timestampView.setTextColor(readTextColors);
            timestampView.setTypeface(null, readTypefaceStyle);
            transcriptView.setTextColor(readTextColors);
            transcriptView.setTypeface(null, readTypefaceStyle);
        }
        String debugDetails = "";
        // Debug suffix for the name; for example id 7, no folder id and source 3 give " (7, null,
        // 3)".
        if (debugMode) {
            debugDetails = String.format(" (%s, %s, %s)", vm.getId(), vm.hasFolderId() ? vm.getFolderId() : "null", vm.getSourceId());
        }
        // The placeholder goes in first so a recycled row does not show the previous caller's
        // photo while the lookup runs; only a returned bitmap replaces it.
        contactImage.setImageDrawable(BitmapUtils.getPlaceholderDrawable());
        // A stored contact name becomes the title with the formatted number as subtitle; without
        // one the number is the title and the subtitle is cleared.
        if(!TextUtils.isEmpty(vm.getContactName())) {
            VvmLog.debug("setVoicemail: Setting from_name to %s from vm ContactName", vm.getContactName());
            ViewUtils.highlightTextMatches(nameView, vm.getContactName() + debugDetails, query, BrandColors.getPrimaryColor(getContext()));
            ViewUtils.highlightDigitMatches(subtitleView, getDisplayName(vm), query, BrandColors.getPrimaryColor(getContext()));
        } else {
            String displayNumber = getDisplayName(vm);
            VvmLog.debug("setVoicemail: Setting from_name to %s from displayNumber", displayNumber);
            ViewUtils.highlightDigitMatches(nameView, displayNumber + debugDetails, query, BrandColors.getPrimaryColor(getContext()));
            subtitleView.setText("");
        }

        VvmLog.debug("setVoicemail: checking isPossibleNumber for %s", vm.getNumber());
        if (PhoneNumberNormalizer.getInstance().isPossibleNumber(vm.getNumber())) {
            VvmLog.debug("setVoicemail: calling getContactInfoAsync for %s", vm.getNumber());
            // The anonymous callback can capture only effectively final locals, and debugDetails
            // is reassigned above, so it is copied here.
            String finalDebugDetails = debugDetails;
            // The lookup key is the number formatted for display, not the E.164 form the contact
            // tap uses.
            ContactUtils.getContactInfoAsync(PhoneNumberNormalizer.formatNumberForDisplay(vm.getNumber(), ViewUtils.getAppName()), new ContactUtils.ContactLookupCallback() {
                @Override
                public void onContactInfo(ContactUtils.ContactInfo contactInfo) {
                    // The result may arrive after this view was rebound to another voicemail; the
                    // identity check drops such stale results so they cannot overwrite the new
                    // row.
                    if (voicemail != vm) return;
                    Bitmap contactBitmap = contactInfo.getPhoto();
                    VvmLog.debug("getContactInfoAsync.onComplete: Received contactInfo for %s: %s", vm.getNumber(), contactInfo);
                    if (contactBitmap != null) {
                        RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(getResources(), contactBitmap);
                        d.setCircular(true);
                        contactImage.setImageDrawable(d);
                    }
                    // If contact name exists and is non-empty set it, otherwise default
                    if (!TextUtils.equals(contactInfo.getDisplayName(), vm.getContactName()) && !TextUtils.isEmpty(contactInfo.getDisplayName())){
                        VvmLog.debug("getContactInfoAsync.onComplete: Setting from_name to contact name '%s' while vm.getContactName() is '%s'", contactInfo.getDisplayName(), vm.getContactName());
                        ViewUtils.highlightTextMatches(nameView, contactInfo.getDisplayName() + finalDebugDetails, query, BrandColors.getPrimaryColor(getContext()));
                        ViewUtils.highlightDigitMatches(subtitleView, getDisplayName(vm), query, BrandColors.getPrimaryColor(getContext()));
                    } else if( TextUtils.isEmpty(contactInfo.getDisplayName())) {
                        String displayNumber = getDisplayName(vm);
                        VvmLog.debug("getContactInfoAsync.onComplete: Setting from_name to %s", displayNumber);
                        ViewUtils.highlightDigitMatches(nameView, displayNumber + finalDebugDetails, query, BrandColors.getPrimaryColor(getContext()));
                        subtitleView.setText("");
                    }
                }
            });

        } else {
            VvmLog.debug("setVoicemail: checking %s is not a possible number", vm.getNumber());
        }
        // The duration is narrowed to int before conversion to milliseconds and is shown in
        // parentheses; this line and the timestamp read the voicemail field, which equals vm here.
        String durationString = "(" + DateTimeFormats.formatMinutesSeconds(VoicemailHelper.toMillis((int) voicemail.getDuration())) + ")";
        durationView.setText(durationString);
        timestampView.setText(DateTimeFormats.formatDateTime(voicemail.getTimestampMillis(),
                                                             1, 0, 0));
        String noteText = VoicemailHelper.getNoteText(voicemail);
        updateBadge(noteText);
        String plainTextTranscript = VoicemailHelper.getPlainText(voicemail);
        if (!TextUtils.isEmpty(plainTextTranscript)) {
            ViewUtils.highlightTextMatches(transcriptView, plainTextTranscript, query, BrandColors.getPrimaryColor(getContext()));
        } else {
            transcriptView.setText("");
        }
        // Runs last because it decides which of the views filled above are visible.
        setShowAudioControls(requestAudioControls);
    }


    /**
     * Set by startPlayback and cleared by onPlayReset and hideAudioControls. While it is set the
     * play button ignores taps, and onPlayReset uses it to decide whether the controls collapse.
     */
    private boolean audioExpanded = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View v) {
        // Ignores taps while the audio is already expanded, when no listener is set, or while the
        // listener blocks interaction.
        if (v.getId() == playButton.getId() && !audioExpanded && listener != null && !listener.isInteractionBlocked())
            startPlayback();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * The audio state hides transcript, subtitle, duration and play button and shows the playback
     * view. Visibility switches even when no attachment whose mime type matches "audio" is found;
     * in that case the playback view is not given this voicemail.
     */
    public void setShowAudioControls(final boolean showAudioControls) {
        this.showAudioControls = showAudioControls;
        if (showAudioControls) {
            List<VoicemailAttachment> atts = VoicemailHelper.getAttachments(voicemail);
            if (atts != null) {
                VoicemailAttachment att = VoicemailHelper.findAttachmentByMimeType(atts, "audio");
                if (att != null) {
                    audioPlaybackView.setVoicemail(voicemail, att, VoicemailInfoView.this);
                } else {
                    VvmLog.debug("No audio attachment found for vm uri : %s", voicemail.getUri());
                }
            } else {
                VvmLog.debug("No attachment found for vm uri : %s", voicemail.getUri());
            }
            transcriptView.setVisibility(View.GONE);
            subtitleView.setVisibility(View.GONE);
            durationView.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            audioPlaybackView.setVisibility(View.VISIBLE);
        } else {
            transcriptView.setVisibility(View.VISIBLE);
            subtitleView.setVisibility(View.VISIBLE);
            durationView.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            audioPlaybackView.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters: the route is prepared first, then setShowAudioControls hands the voicemail
     * and its attachment to the playback view before resume, and audioExpanded is set before the
     * listener is told.
     */
    public void startPlayback() {
        // Prepare the audio route before playing back the voicemail.
        AudioRouteManager.getInstance().prepareAudioRoute();
        setShowAudioControls(true);
        audioExpanded = true;
        if (listener != null) {
            listener.onAudioExpanded(VoicemailInfoView.this);
        }
        audioPlaybackView.resume();
    }

    public void pauseAudio() {
        // Through the play button's own toggle, so its icon shows play again. A paused or stopped
        // player is left as it is.
        if (isPlaying()) {
            audioPlaybackView.onClick(audioPlaybackView.findViewById(ViewIds.playButton));
        }
    }

    /**
     * Collapses to the summary state and stops the player; clearing audioExpanded lets the play
     * button start playback again.
     */
    public void hideAudioControls() {
        setShowAudioControls(false);
        audioExpanded = false;
        audioPlaybackView.stop();
    }

    /**
     * The action card mirrors the action layout: VISIBLE hides the card but keeps its space, GONE
     * shows it, and INVISIBLE leaves the card as it is.
     */
    public void setActionLayoutVisibility(int visibility) {
        actionLayout.setVisibility(visibility);
        if (View.VISIBLE == visibility) {
            actionCard.setVisibility(View.INVISIBLE);
        } else if (View.GONE == visibility) {
            actionCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the player only while it is playing; unlike hideAudioControls, it leaves control
     * visibility and audioExpanded unchanged.
     */
    public void resetPlaybackIfPlaying() {
        if (isPlaying()) {
            audioPlaybackView.stop();
        }
    }

    /**
     * Callbacks from the row to its host; this class calls onAudioExpanded, onAudioCollapsed and
     * onPlaybackFinished and uses isBusy and isInteractionBlocked to gate taps.
     */
    public interface VoicemailInfoListener {
        void onAudioExpanded(VoicemailInfoView vmInfoView);

        void onPlaybackFinished();

        void onAudioCollapsed(VoicemailInfoView vmInfoView);

        boolean isBusy();

        boolean isInteractionBlocked();

        void onInfoViewShown(VoicemailInfoView infoView);

        boolean isInlineInfoShown();

        void onDeleteRequested(VoicemailInfoView infoView);

        boolean isSelectionActive();

        void resetInlineInfo();
    }
}
