/*
 * Shows a voicemail's transcription text in a selectable text view. setVoicemailVTT loads the text
 * from the attachment and records whether any text exists. hasVTT and getVTT report that state and
 * the displayed text back to callers.
 */
package com.dallenia.vvm_ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dallenia.common.utils.VoicemailHelper;
import com.dallenia.common.voicemail.data.VoicemailAttachment;

import app.resources.LayoutIds2;
import app.resources.ViewIds;

public class VTTPlaybackView extends FrameLayout {

    private TextView vttText;

    private VoicemailAttachment attachment;
    private boolean vttAvailable = false;

    public VTTPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public VTTPlaybackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(LayoutIds2.layoutVttPlayback, this);
        vttText = findViewById(ViewIds.vttText);
        // Selectable text with arrow-key movement lets the user place a cursor and copy part of
        // the transcription.
        vttText.setTextIsSelectable(true);
        vttText.setMovementMethod(new ArrowKeyMovementMethod());
    }

    public boolean hasVTT() {
        return vttAvailable;
    }

    public String getVTT() {
        CharSequence text = vttText.getText();
        if (text != null) {
            return text.toString();
        }
        // Falls back to an empty string when the view has no text.
        return "";
    }

    public void setVoicemailVTT(VoicemailAttachment vvi) {
        this.attachment = vvi;
        String text = VoicemailHelper.getAttachmentText(attachment);
        // Availability is true only for non-null, non-empty text; the text is set on the view in
        // either case.
        vttAvailable = !TextUtils.isEmpty(text);
        vttText.setText(text);
    }
}
