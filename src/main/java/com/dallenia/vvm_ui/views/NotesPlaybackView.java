/*
 * Edits a text note attached to a voicemail and stores it through the voicemail provider. bind
 * loads the existing note, its character count and its time. A TextWatcher then keeps the count,
 * the time and the info view's badge up to date, and marks the note as edited in the edit field's
 * tag. saveNote, reached through flushNote or release, writes an edited note back by replacing the
 * attachment, or deletes it when the text is blank. bind and a successful save reset the edited
 * flag to false. bind must come before any edit, because the watcher calls the info view bind
 * supplies.
 */
package com.dallenia.vvm_ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallenia.common.utils.DateTimeFormats;
import com.dallenia.common.utils.VoicemailHelper;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailAttachment;
import com.dallenia.common.voicemail.data.VoicemailPayloadImpl;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;
import com.dallenia.vvm_ui.widgets.CustomAppCompatEditText;

import app.analytics.FirebaseEvents;
import app.log2.VvmLog;
import app.resources.AnimIds;
import app.resources.LayoutIds2;
import app.resources.StringIds;
import app.resources.ViewIds;

import java.io.IOException;

public class NotesPlaybackView extends FrameLayout {

    private TextView countText;
    private TextView timeText;
    private CustomAppCompatEditText noteEditText;

    /**
     * Read from an integer resource and shown only as the denominator of the count; this class
     * does not cut input to this length.
     */
    private final int maxLength;

    private Voicemail voicemail;
    private VoicemailAttachment attachment;
    private VoicemailInfoView infoView;

    public NotesPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be read before initViews, which uses it for the initial "0/max" count.
        maxLength = getResources().getInteger(AnimIds.noteMaxLength);
        initViews(context);
    }

    public NotesPlaybackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxLength = getResources().getInteger(AnimIds.noteMaxLength);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(LayoutIds2.layoutNotesPlayback, this);

        timeText = findViewById(ViewIds.noteUpdateTime);
        countText = findViewById(ViewIds.noteCharCount);
        countText.setText(String.format("%s/%s", 0, maxLength));
        noteEditText = findViewById(ViewIds.noteEditText);
        // The tag holds a Boolean "edited" flag; saveNote casts it to boolean, so it must be set
        // before any save.
        noteEditText.setTag(false);
        noteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The count shows the full length of the note text.
                countText.setText(String.format("%s/%s", charSequence.length(), maxLength));
                // Any change marks the note edited, including the setText in bind; that is why
                // bind resets the flag afterwards.
                noteEditText.setTag(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit stamps the current time as the note time.
                timeText.setText(DateTimeFormats.formatDateTime(System.currentTimeMillis(), 1, 0, 0));
                // Passes the whole current text to the info view set by bind.
                infoView.updateBadge(editable.toString());
            }
        });
    }

    /**
     * Saves but keeps the binding, so later edits can be saved again.
     */
    public void flushNote() {
        saveNote();
    }

    /**
     * Drops the references without saving; a later save then does nothing because voicemail is
     * null.
     */
    public void unbind() {
        attachment = null;
        voicemail = null;
    }

    /**
     * Saves pending edits first, then drops the references.
     */
    public void release() {
        saveNote();
        attachment = null;
        voicemail = null;
    }

    public void bind(Voicemail voicemail, VoicemailAttachment attachment, VoicemailInfoView infoView) {
        this.voicemail = voicemail;
        this.attachment = attachment;
        this.infoView = infoView;
        // Without an attachment URI nothing is loaded and the flag is not reset, so the edit field
        // keeps whatever it held before.
        if (attachment.getUri() != null) {
            String text = VoicemailHelper.getTrimmedText(this.attachment);
            int len = TextUtils.getTrimmedLength(text);
            // Whitespace-only text counts as 0; otherwise the full length is shown, so "hello"
            // gives "5/max".
            countText.setText(String.format("%s/%s", len == 0 ? 0 : text.length(), maxLength));
            if (len > 0) {
                noteEditText.setText(text);
                // The note time is the attachment's creation date, and is set only when there is
                // text.
                timeText.setText(DateTimeFormats.formatDateTime(this.attachment.getCreateDate(), 1, 0, 0));
            }
            // Undoes the edited flag that setText above set through the watcher, so loading a note
            // does not count as an edit.
            noteEditText.setTag(false);
        }
    }

    private void saveNote() {
        boolean edited = (boolean) noteEditText.getTag();
        String text = noteEditText.getText().toString();
        // Nothing is written unless a voicemail and attachment are bound and the text was edited
        // since the last load or save.
        if (voicemail != null && attachment != null && edited) {
            // The provider is chosen by the folder authority parsed from the voicemail URI.
            SMVoicemailProvider provider = SMVoicemailProvider.getProvider(FolderAuthority.fromUri(voicemail.getUri()));
            try {
                // Blank or whitespace-only text deletes the stored note instead of saving an empty
                // one. The toast appears only when the attachment had a file path and the provider
                // reported deleted rows.
                if (text.trim().isEmpty()) {
                    if (attachment.getFilePath() != null && provider.deleteAttachment(attachment) > 0) {
                        Toast.makeText(getContext(), StringIds.noteDeleted, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                byte[] bytes = text.getBytes();
                // The view goes on with the record the save wrote, unedited, as bind leaves it.
                attachment = provider.getAttachment(provider.replaceAttachment(attachment,
                        new VoicemailPayloadImpl(
                                System.currentTimeMillis(),
                                "text/vm-note",
                                bytes,
                                NotesPlaybackView.class.getSimpleName(),
                                "1")));
                // Logged only after the replace succeeded.
                FirebaseEvents.logSimpleEvent("OMTPPlaybackNoteSuccess");
                // Clears the flag so that a save with no further edits writes nothing.
                noteEditText.setTag(false);
                if (bytes.length > 0) {
                    Toast.makeText(getContext(), StringIds.noteSaved, Toast.LENGTH_SHORT).show();
                }
            } catch (IOException ex) {
                // On an IOException the flag stays true, so a later flush or release tries again.
                VvmLog.debug("Exception in saveNoteText: %s", ex);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }
}
