/*
 * Hosts one VoicemailInfoView at a time inside a FrameLayout and replaces whatever child it held
 * before. The listener given at construction goes to each view that showVoicemail creates, while
 * the two setters accept a view built elsewhere. Every path stores the view in voicemailInfoView,
 * makes it clickable, clears the children and adds it.
 */
package com.dallenia.vvm_ui.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dallenia.common.voicemail.data.Voicemail;

public class VoicemailInfoContainer extends FrameLayout {

    VoicemailInfoView voicemailInfoView;
    private VoicemailInfoView.VoicemailInfoListener listener;

    public VoicemailInfoContainer(final Context context, final VoicemailInfoView.VoicemailInfoListener listener) {
        super(context);
        this.listener = listener;
    }

    private void createVoicemailInfoView(Context context) {
        setVoicemailInfoView(new VoicemailInfoView(context, listener));
    }

    /**
     * Builds a fresh view on each call instead of rebinding the held one, and always binds with
     * audio controls off; the highlight flag becomes the view's activated state.
     */
    public void showVoicemail(Voicemail vm, boolean isHighlighted, boolean debugMode, String query) {
        createVoicemailInfoView(getContext());
        voicemailInfoView.bindVoicemail(vm, false, debugMode, query);
        voicemailInfoView.setActivated(isHighlighted);
    }

    public VoicemailInfoView getVoicemailInfoView() {
        return voicemailInfoView;
    }

    public void setInlinePlaybackVoicemailInfoView(VoicemailInfoView voicemailInfoView) {
        this.voicemailInfoView = voicemailInfoView;
        voicemailInfoView.setClickable(true);
        // Clearing first detaches the view if it is already this container's child, so the parent
        // check below only finds a parent that is not this container; addView throws if the view
        // still has a parent.
        removeAllViews();
        // just reparent this view
        if (voicemailInfoView.getParent() != null) {
            ((ViewGroup) voicemailInfoView.getParent()).removeView(voicemailInfoView);
        }
        addView(voicemailInfoView);
    }

    public void setVoicemailInfoView(VoicemailInfoView voicemailInfoView) {
        this.voicemailInfoView = voicemailInfoView;
        voicemailInfoView.setClickable(true);
        removeAllViews();
        addView(this.voicemailInfoView);
    }
}
