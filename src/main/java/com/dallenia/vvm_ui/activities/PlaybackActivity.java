package com.dallenia.vvm_ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.VoicemailHelper;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailAttachment;
import com.dallenia.common.voicemail.data.VoicemailImpl;
import com.dallenia.common.voicemail.data.VoicemailUris;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;
import com.dallenia.vvm_ui.R;
import com.dallenia.vvm_ui.views.NotesPlaybackView;
import com.dallenia.vvm_ui.views.VTTPlaybackView;
import com.dallenia.vvm_ui.views.VoicemailControlsView;
import com.dallenia.vvm_ui.views.VoicemailInfoView;

import java.io.IOException;
import java.util.Collections;

import app.log2.VvmLog;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.ui.VoicemailNotifier;

/**
 * One voicemail: its header with the audio player, the call / save / share controls, the
 * transcript and the user's note. Opened from a list row or a notification with the voicemail's
 * uri.
 */
public class PlaybackActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private Voicemail voicemail;
    private VoicemailInfoView infoView;
    private NotesPlaybackView notesView;
    private String launchedFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blueui_playback);
        setupToolbar();
        setTitle(R.string.blueui_playback_title);

        Intent intent = getIntent();
        Uri uri = intent.getParcelableExtra(BaseRecyclerViewActivity.EXTRA_VM_URI);
        launchedFrom = intent.getStringExtra(BaseRecyclerViewActivity.EXTRA_LAUNCHED_FROM);
        voicemail = uri == null ? null : VoicemailHelper.getVoicemailFromUri(uri);
        if (voicemail == null) {
            VvmLog.error("PlaybackActivity: no voicemail for %s", uri);
            finish();
            return;
        }

        infoView = findViewById(R.id.blueui_info_view);
        infoView.bindVoicemail(voicemail, true, false, "");

        VoicemailControlsView controlsView = findViewById(R.id.blueui_controls_view);
        controlsView.setVoicemail(voicemail);
        controlsView.setOnClickListener(this);

        VTTPlaybackView vttView = findViewById(R.id.blueui_vtt_view);
        vttView.setVoicemailVTT(VoicemailHelper.findAttachment(voicemail, "text/plain"));
        vttView.setVisibility(vttView.hasVTT() ? View.VISIBLE : View.GONE);

        notesView = findViewById(R.id.blueui_notes_view);
        VoicemailAttachment note = VoicemailHelper.findAttachment(voicemail, "text/vm-note");
        if (note != null) {
            notesView.bind(voicemail, note, infoView);
        } else {
            notesView.setVisibility(View.GONE);
        }

        // The voicemail is read once it is opened (in the provider, as a play marks it); its notification goes away.
        SMVoicemailProvider.getProvider(VoicemailUris.FolderAuthority.fromUri(voicemail.getUri()))
                .update(voicemail.getUri(), VoicemailImpl.createCopyBuilder(voicemail).setIsRead(true).build());
        VoicemailNotifier.onVoicemailsMarkedAsRead(Collections.singletonList(voicemail));
        if (intent.getBooleanExtra(BaseRecyclerViewActivity.EXTRA_START_PLAYING, false)) {
            infoView.startPlayback();
        }
    }

    /**
     * The screen the voicemail was opened from, for the playback analytics event.
     */
    public String getTitleForAnalytics() {
        return launchedFrom == null ? "" : launchedFrom;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.controlsPlayButton) {
            infoView.startPlayback();
        } else if (id == ViewIds.controlsCallButton) {
            PhoneNumberNormalizer.placeCall(this, voicemail.getNumber(),
                    getString(StringIds.callChooserTitle));
        } else if (id == ViewIds.controlsSaveButton) {
            try {
                SMVoicemailProvider.saveVoicemail(voicemail.getUri());
                // The server's copy is marked saved, as the list's save does.
                SMOmtpServiceHelper.syncLocalVoiceMail();
                Toast.makeText(this, R.string.blueui_saved_toast, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            } catch (IOException | IllegalArgumentException e) {
                VvmLog.error("PlaybackActivity: saving %s failed: %s", voicemail.getUri(), e);
            }
        } else if (id == ViewIds.controlsShareButton) {
            String transcript = VoicemailHelper.getPlainText(voicemail);
            String text = TextUtils.isEmpty(transcript) ? voicemail.getNumber()
                    : voicemail.getNumber() + ": " + transcript;
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(share, getString(R.string.blueui_share_chooser)));
        }
    }

    @Override
    protected void onPause() {
        if (voicemail != null) {
            notesView.flushNote();
            infoView.resetPlaybackIfPlaying();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (notesView != null) {
            notesView.release();
        }
        super.onDestroy();
    }
}
