/*
 * Runs the voice-note compose screen: it records one clip into a draft message, plays it back
 * through a chosen audio route, and then sends it to recipients, hands it to another app, or, in
 * the greeting layout, schedules it as a voicemail greeting. onCreate restores fields from the
 * saved bundle or the intent extras, builds the views, and creates a VnoteRecorder and a
 * VnotePlayer. These report back through onStateChanged, onProgress, onPlaybackStateChanged and
 * onOffsetChanged, which switch button visibility and the time labels. Each lifecycle callback
 * forwards a numeric request to both presenters, so they pause, resume and stop along with the
 * screen. startRecording creates the draft row and file name on first use, sendVsms fills that row
 * and submits it, and onDestroy deletes the draft when the screen finishes without a send or share
 * having set sentFlag.
 */
package com.lanrerex.app.vnotes;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.lanrerex.app.customui.CM_RecipientTo;
import com.lanrerex.app.widgets.SM_AppCompatSeekBar;
import com.lanrerex.app.widgets.SM_ScrollView;
import com.lanrerex.app.widgets.token.SM_RecipientsCompletionView;
import com.lanrerex.app.widgets.token.SM_TokenCompleteTextView;
import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.integration.app.CM_App;
import com.lanrerex.integration.app.CM_Form;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import metrics.VvmAnalytics;
import app.audio.AudioFocusManager;
import app.media.AudioRouteManager;
import androidx.core.content.ContextCompat;
import app.audio2.AudioSwitchHelper;
import app.audio2.BrandTheme;
import contacts.ContactLookup;
import ui.dialog.AlertDialog2;
import drawables.LetterAvatarDrawable;
import mms.VnoteLogFactory;
import app.vnote.files.VnoteFiles;
import app.http.CalendarDate;
import app.http.PhoneNumberHelper;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.permission.PermissionHelper;
import prompts.ConfirmDialog;
import app.recipients.RecentRecipients;
import device.Clock;
import device.IntHolder;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class CM_VnoteRecordForm
extends CM_Form
implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, VnotePlayer.PlayerCallback, VnoteRecorder.RecorderCallback, View.OnCreateContextMenuListener, ConfirmDialog.ConfirmDialogListener, SM_TokenCompleteTextView.TokenListener, SM_RecipientsCompletionView.RecipientListener {

    /**
     * One of three route icons. updateSpeakerIcon shows at most one of bluetoothButton,
     * speakerOnButton and speakerOffButton, and setAudioRouteUiActive(false) hides all three.
     */
    private ImageButton bluetoothButton;
    /**
     * Gate for the route icons. While false, updateSpeakerIcon returns at once, so route changes
     * made during recording update currentAudioDevice without showing an icon.
     */
    private boolean audioRouteUiActive = false;
    /**
     * Holds "Earpiece", "Speaker" or "Bluetooth" once a route has been applied, and null before
     * that. playRecording maps it back to a route, and setAudioRouteUiActive(true) uses it to pick
     * the visible icon.
     */
    private String currentAudioDevice;
    private ImageButton speakerOffButton;
    private ImageButton speakerOnButton;
    private Button reviewButton;
    private TextView playTimeText;
    private TextView recordTimeText;
    /**
     * Set when the recorder reports error code 1. While it is true the save button stays disabled
     * and updateStatusText shows the out-of-memory message. startRecording and rerecord clear it,
     * and it survives recreation through the instance-state bundle.
     */
    private boolean errorFromFull;
    /**
     * Name of the audio file for the current draft. It stays null until startRecording derives it
     * from draftId, and playback, sharing and sending all read this file.
     */
    private String recordedFilename;
    /**
     * Length of the current clip as reported by the recorder, capped at 120500 in onProgress. The
     * check "greater than 1000" on this value decides whether the clip counts as usable for send,
     * share, save and playback.
     */
    private int recordedDuration = 0;
    /**
     * Playback position, kept at or below recordedDuration by onOffsetChanged. The player reads it
     * back through getOffset.
     */
    private int playbackPosition = 0;
    /**
     * True while the user drags the seek bar. updatePlayProgress skips its updates during that
     * time, so player callbacks do not move the thumb under the finger.
     */
    private boolean scrubbing = false;
    /**
     * Set only after a successful sendVsms or after shareWithApp starts the target app. onDestroy
     * keeps the draft when this is true and deletes it otherwise.
     */
    private boolean sentFlag = false;
    /**
     * Start-recording request from the extras or saved state. onPostResume consumes it once and
     * then clears it, so a later resume does not start a second recording.
     */
    private boolean autoRecord;
    private ImageButton pauseButton;
    /**
     * A non-zero value selects reply mode. In that mode the recipient field is hidden, the "no
     * recipients" checks are skipped, and the reply header is shown.
     */
    private int replyVnoteId = 0;
    /**
     * Used as the address of the person being replied to: it is resolved as a contact, formatted,
     * normalized as a number, and passed as the share extra "sender".
     */
    private String replyToName = "";
    /**
     * Comma-separated extra recipients for reply mode. The contacts dialog rewrites it with a
     * trailing comma, which StringTokenizer ignores when counting or splitting.
     */
    private String recipientsList = "";
    private String replyGuid = "";
    /**
     * Row id of the draft message. It is 0 until startRecording inserts a row, and all later
     * updates and the final send address this id.
     */
    private int draftId;
    /**
     * Together with privacy, this is turned into status bits by updateStatusFlags just before
     * sending.
     */
    private boolean urgency;
    private boolean privacy;
    /**
     * Created in onCreate unless the device check isLgLs997Device() is true. It is acquired when
     * recording starts and released when recording or playback becomes ready or is reset.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * False only when displayMode is 200, which selects the greeting layout with its save button.
     * A SENDTO intent forces it back to true.
     */
    private boolean isRecordForm = true;
    private Button saveButton;
    /**
     * 100 is the default. 200 selects the greeting layout and 300 only changes the title in
     * setupViews.
     */
    private int displayMode = 100;
    /**
     * Read only in greeting mode. The value 201 selects the name-greeting title and summary, and
     * any other value selects the unavailable-greeting texts.
     */
    private int greetingType;

    private ImageButton recordButton;
    private ImageButton stopButton;
    private ImageButton playButton;
    private SM_AppCompatSeekBar progressBar;
    private TextView statusText;
    private TextView recordText;

    private CM_RecipientTo recipientField;
    /**
     * Runs on the main looper so that finish() is called on the UI thread. Message 21 is posted
     * 2000 ms after a greeting save and is removed by cancelPendingFinish in onPause and
     * onDestroy, so leaving the screen early cancels the delayed finish.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 21) {
                CM_VnoteRecordForm.this.finish();
            }
        }
    };
    private VnoteRecorder recorderPresenter;
    private VnotePlayer playerPresenter;

    /**
     * Set by rerecord before the recorder restarts. onRecordingReset then blanks the record label
     * once instead of showing the tap-to-record hint, and resets the flag.
     */
    private boolean discardPending = false;
    /**
     * Makes the default route be applied only once per activity instance, on the first onResume,
     * and not again after later pauses.
     */
    private boolean audioInitialized = false;
    /**
     * Listens for Bluetooth link loss while the screen is started. It moves output to the speaker
     * when the app's default route without a headset is the speaker, and to the earpiece in every
     * other case.
     */
    private final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "android.bluetooth.device.action.ACL_DISCONNECTED".equals(intent.getAction())) {
                DebugLog.logInfo(0, "BluetoothConnectionReceiver RecordActivity: Bluetooth disconnected");
                // Passing false asks for the default route as if no Bluetooth headset were
                // present, because the headset has just disconnected.
                if (CM_App.getAudioDevice(false) == AudioSwitchHelper.AudioRoute.SPEAKER) {
                    CM_VnoteRecordForm.this.switchToSpeaker(AudioRouteManager.getInstance());
                    return;
                }
                CM_VnoteRecordForm.this.switchToEarpiece(AudioRouteManager.getInstance());
            }
        }
    };

    /**
     * Ignores empty strings and addresses already in the field. An address whose type is 0 is not
     * added and opens the invalid-recipients dialog instead; any other type becomes a token, which
     * later triggers onTokenAdded.
     */
    private void addRecipient(String address) {
        if (address.length() == 0) return;
        CM_VnoteRecipient recipient = VnoteHelper.buildRecipient(address);
        if (this.recipientField.containsRecipient(recipient)) return;
        if (recipient.getAddressType() != 0) {
            this.recipientField.addToken(address);
            return;
        }
        this.showDialog(18);
    }

    /**
     * Shared by dialog ids 7 and 18, so both ids show the same invalid-recipients message.
     */
    private AlertDialog2 buildInvalidRecipientsDialog() {
        return new AlertDialog2.AlertDialogBuilder(this).setTitle(com.albebex.vvm.R.string.dialog_title_attention)
                .setMessage(com.albebex.vvm.R.string.dialog_message_invalid_recipients)
                .setPositiveButton(com.albebex.vvm.R.string.dialog_button_ok, null).create();
    }

    /**
     * With a clip over 1000 the discard dialog opens and recording is stopped, but the draft stays
     * until the user confirms with OK. With a shorter or empty clip the normal back handling runs
     * and nothing is asked.
     */
    private void handleBackPressed() {
        if (this.hasEnoughDuration()) {
            this.showDialog(12);
            this.stopRecording();
            return;
        }
        this.onBackPressed();
    }

    /**
     * Checks run in this order: a pending token, an active voice call, clip length, recipients
     * (new messages only), then the sender name. A missing sender name opens ConfirmDialog (id 4),
     * whose result comes back through onConfirmResult, which may call sendVsms.
     */
    private void sendVnote() {
        // appendSeparator returns true when typed text still has to become a token. The send is
        // then deferred: setShouldSend marks it, and onTokenAdded calls sendVnote again once the
        // token exists.
        boolean waitForToken = this.recipientField.appendSeparator();
        this.recipientField.setShouldSend(waitForToken);
        if (waitForToken) return;
        // During a voice call this returns without a dialog; updateStatusText shows the call
        // message on the screen instead.
        if (VnoteManager.isInVoiceCall()) return;
        if (this.hasEnoughDuration()) {
            // Reply mode skips this check because its recipients come from replyToName and
            // recipientsList rather than from the field.
            if (this.replyVnoteId == 0 && (this.recipientField.getRecipientsSize() == 0 || this.recipientField.hasInvalidRecipients())) {
                this.showDialog(18);
                return;
            }
            String fromName = VnoteManager.getFromName();
            if (fromName != null && fromName.length() != 0) {
                this.sendVsms();
                return;
            }
            this.showDialog(4);
            return;
        }
        this.showDialog(2);
    }

    /**
     * Runs the same duration and sender-name checks as sendVnote but without recipient checks.
     * Dialog 17 is the share sheet built by createShareDialog.
     */
    private void shareVnote() {
        if (VnoteManager.isInVoiceCall()) return;
        if (this.hasEnoughDuration()) {
            String fromName = VnoteManager.getFromName();
            if (fromName != null && fromName.length() != 0) {
                this.showDialog(17);
                return;
            }
            this.showDialog(4);
            return;
        }
        this.showDialog(2);
    }

    @Override
    public void onRecipientsEntered() {
        this.showDialog(18);
    }

    @Override
    public void onTokenAdded(Object token) {
        this.recipientField.addRecipientObject(token);
        this.updateRecipientStatus();
        if (this.recipientField.getShouldSend()) {
            this.sendVnote();
            this.recipientField.setShouldSend(false);
        }
    }

    @Override
    public void onAudioRouteChanged(AudioSwitchHelper.AudioRoute audioRoute, boolean bl) {
    }

    /**
     * Fills a grid with the audio share targets from VnoteHelper. A tap passes the chosen target
     * to shareWithApp, which removes dialog 17 so the next share request builds the list again.
     */
    public Dialog createShareDialog() {
        View view = this.getLayoutInflater().inflate(com.albebex.vvm.R.layout.bottomsheet_layout, null);
        List<VnoteHelper.ShareTarget> targets = VnoteHelper.getAudioShareTargets(this.getApplicationContext(), true);
        AppListAdapter adapter = new AppListAdapter(this, com.albebex.vvm.R.layout.share_activity_list_item, targets.toArray());
        GridView gridView = (GridView) view.findViewById(com.albebex.vvm.R.id.grid_view_share_intents);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                VnoteHelper.ShareTarget shareTarget = (VnoteHelper.ShareTarget) adapterView.getAdapter().getItem(position);
                CM_VnoteRecordForm.this.shareWithApp(shareTarget);
            }
        });
        Dialog dialog = new Dialog(this, com.albebex.vvm.R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public boolean isRecordingAllowed() {
        return this.recordedDuration > 1000;
    }

    @Override
    public void onTokenSelected(Object token) {
        this.recipientField.copyRecipient(token);
    }

    @Override
    public void onEnabledChanged(boolean bl) {
    }

    @Override
    public int getOffset() {
        return this.playbackPosition;
    }

    @Override
    public void onError(int errorCode) {
        if (errorCode == 1) {
            this.errorFromFull = true;
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        switch (state) {
            case 0: {
                this.onRecordingReset();
                return;
            }
            case 1: {
                this.onPlaybackReady();
                return;
            }
            case 2: {
                this.pauseButton.setVisibility(View.VISIBLE);
                this.playButton.setVisibility(View.GONE);
                this.stopButton.setVisibility(View.GONE);
                this.setAudioRouteUiActive(true);
                this.recordButton.setEnabled(false);
                this.stopButton.setEnabled(false);
                if (!this.isRecordForm) {
                    this.reviewButton.setVisibility(View.INVISIBLE);
                }
                this.updatePlayProgress();
                this.progressBar.setVisibility(View.VISIBLE);
                return;
            }
            case 3: {
                this.pauseButton.setVisibility(View.GONE);
                this.playButton.setVisibility(View.VISIBLE);
                this.updatePlayProgress();
                return;
            }
            case 4: {
                if (!this.isRecordForm) {
                    this.reviewButton.setVisibility(View.INVISIBLE);
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public void onPlayerError(int errorCode) {
        if (errorCode == 0) {
            this.playbackPosition = 0;
            this.progressBar.setProgress(0);
        }
    }

    @Override
    public void onTokenRemoved(Object token) {
        this.recipientField.checkRecipientAdded(token);
        this.updateRecipientStatus();
    }

    /**
     * The flag is assigned before updateSpeakerIcon runs, because that method returns early while
     * the flag is false. Turning it on with a null device leaves all three icons hidden.
     */
    public void setAudioRouteUiActive(boolean active) {
        this.audioRouteUiActive = active;
        if (!active) {
            this.speakerOnButton.setVisibility(View.GONE);
            this.speakerOffButton.setVisibility(View.GONE);
            this.bluetoothButton.setVisibility(View.GONE);
            return;
        }
        String audioDevice = this.currentAudioDevice;
        if (audioDevice != null) {
            this.updateSpeakerIcon(audioDevice);
        }
    }

    /**
     * Removing every recipient also refreshes the status text and the menu, so share becomes
     * available again.
     */
    public void clear(View view) {
        this.recipientField.clearRecipients();
        this.updateRecipientStatus();
    }

    /**
     * Example: a recipientsList of "a,b," gives two tokens, because StringTokenizer skips the
     * empty tail, so the label reads "+2" and the reply header becomes clickable. An empty list
     * clears the label and makes the header not clickable.
     */
    public void updateMoreContactsLabel() {
        TextView textView = (TextView) this.findViewById(com.albebex.vvm.R.id.moreContactsNumber);
        if (!TextUtils.isEmpty(this.recipientsList)) {
            textView.setText("+" + Integer.toString(new StringTokenizer(this.recipientsList, ",").countTokens()));
            this.setReplyLayoutClickable(true);
            return;
        }
        textView.setText("");
        this.setReplyLayoutClickable(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        try {
            return super.dispatchTouchEvent(motionEvent);
        }
        catch (Exception exception) {
            DebugLog.logInfo(6, exception.getMessage());
            return true;
        }
    }

    @Override
    public void onOffsetChanged(int offset) {
        int duration = this.recordedDuration;
        this.playbackPosition = offset > duration ? duration : offset;
        this.updatePlayProgress();
    }

    @Override
    public void onProgress(int progress) {
        this.recordedDuration = progress > 120500 ? 120500 : progress;
        this.updateRecordTimeText();
        if (this.recordedDuration > 1000) {
            View stop = this.stopButton;
            if (stop != null && !stop.isEnabled()) {
                this.updateSendButton();
            }
            View save = this.saveButton;
            if (save != null && !save.isEnabled()) {
                this.updateSaveButton();
            }
        }
    }

    @Override
    public void onStateChanged(int state) {
        switch (state) {
            case 10: {
                this.onRecordingReset();
                return;
            }
            case 11: {
                // The timeout of 600000 ms lets the system drop the wake lock by itself if no
                // later state change releases it.
                if (!VnoteManager.isLgLs997Device() && this.wakeLock != null) {
                    DebugLog.logDebug(6, "mWakeLock.acquire()");
                    this.wakeLock.acquire(600000L);
                }
                this.playbackPosition = 0;
                this.playTimeText.setVisibility(View.INVISIBLE);
                this.recordTimeText.setVisibility(View.VISIBLE);
                this.pauseButton.setVisibility(View.GONE);
                this.playButton.setVisibility(View.GONE);
                this.stopButton.setVisibility(View.VISIBLE);
                this.setAudioRouteUiActive(false);
                if (!this.isRecordForm) {
                    this.reviewButton.setVisibility(View.INVISIBLE);
                }
                // Enables stop immediately only when the recorder already holds more than 1000;
                // otherwise onProgress enables it once the clip passes that length.
                if (this.hasEnoughDuration()) {
                    this.stopButton.setEnabled(true);
                }
                this.progressBar.setVisibility(View.INVISIBLE);
                // This writes the cap on both sides of the slash, and it is replaced two lines
                // later by updateRecordTimeText with the length the recorder reports.
                this.setRecordTimeText(120500);
                this.recordText.setText(com.albebex.vvm.R.string.recording);
                // Reads the length from the recorder rather than assuming 0, so a recording that
                // continues an earlier clip shows its full time.
                this.recordedDuration = this.recorderPresenter.getRecordedLength();
                this.updateRecordTimeText();
                return;
            }
            case 12: {
                this.onPlaybackReady();
                return;
            }
            case 13: {
                this.playTimeText.setVisibility(View.INVISIBLE);
                this.recordTimeText.setVisibility(View.VISIBLE);
                this.pauseButton.setVisibility(View.GONE);
                this.playButton.setVisibility(View.GONE);
                this.setAudioRouteUiActive(false);
                this.setRecordTimeText(120500);
                this.updateRecordTimeText();
                if (this.isRecordForm) {
                    this.updateStatusText();
                } else {
                    this.updateSaveButton();
                    this.reviewButton.setVisibility(View.INVISIBLE);
                }
                this.progressBar.setVisibility(View.INVISIBLE);
                return;
            }
            case 14: {
                // Same release as in onPlaybackReady, so the screen may dim once recording stops
                // in this state.
                if (!VnoteManager.isLgLs997Device()) {
                    PowerManager.WakeLock lock = this.wakeLock;
                    if (lock != null && lock.isHeld()) {
                        DebugLog.logDebug(6, "mWakeLock.release()");
                        this.wakeLock.release();
                    }
                }
                this.stopButton.setVisibility(View.GONE);
                this.stopButton.setEnabled(false);
                if (this.isRecordForm) {
                    // During a voice call the record form falls back to the plain record-time
                    // view, and updateStatusText then shows the call message.
                    if (VnoteManager.isInVoiceCall()) {
                        this.pauseButton.setVisibility(View.GONE);
                        this.playButton.setVisibility(View.GONE);
                        this.progressBar.setVisibility(View.INVISIBLE);
                        this.playTimeText.setVisibility(View.INVISIBLE);
                        this.recordTimeText.setVisibility(View.VISIBLE);
                        this.setRecordTimeText(120500);
                        this.updateRecordTimeText();
                    }
                    this.updateStatusText();
                    return;
                }
                this.updateSaveButton();
                return;
            }
            default: {
                return;
            }
        }
    }

    public void moreContacts(View view) {
        // Builds one dialog row per comma-separated number: the contact name, or the
        // unknown-sender text, as primary text, and the raw number as secondary text. An empty
        // list opens no dialog.
        if (this.recipientsList != null) {
            StringTokenizer tokenizer = new StringTokenizer(this.recipientsList, ",");
            Vector<TextHolder> vector = new Vector<TextHolder>();
            while (tokenizer.hasMoreTokens()) {
                String number = tokenizer.nextToken();
                // The one-element array is an output slot required by resolveContact; its value is
                // not read here.
                ContactLookup.ContactInfo contact = VnoteHelper.resolveContact(number, new int[1]);
                TextHolder contactOption = new TextHolder();
                contactOption.secondary = number;
                if (contact != null) {
                    contactOption.primary = contact.displayName;
                } else {
                    contactOption.primary = this.getResources().getString(com.albebex.vvm.R.string.unknown_sender);
                }
                vector.add(contactOption);
            }
            if (vector.size() > 0) {
                this.showContactsDialog(vector);
            }
        }
    }

    @Override
    public void onClick(View view) {
        View currentFocus = this.getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) this.getSystemService("input_method")).hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            currentFocus.clearFocus();
        }
        view.requestFocus();
        if (view == this.recordButton) {
            // Turns typed text into a token first, so invalid text is caught by the following
            // check rather than being left in the editor.
            this.recipientField.appendSeparator();
            if (this.recipientField.hasInvalidRecipients()) {
                this.showDialog(7);
                return;
            }
            // Without the microphone permission a request with code 3 is made;
            // onRequestPermissionsResult starts recording when that request is granted.
            if (PermissionHelper.hasPermission(this, "android.permission.RECORD_AUDIO")) {
                if (!this.isRecordingAllowed()) {
                    this.startRecording();
                    return;
                }
                this.showDialog(16);
                return;
            }
            PermissionHelper.requestSinglePermission(this, "android.permission.RECORD_AUDIO", 3);
            return;
        }
        if (view == this.playButton) {
            this.playRecording();
            return;
        }
        if (view == this.pauseButton) {
            this.playerPresenter.playOrPause();
            return;
        }
        if (view == this.reviewButton) {
            this.playRecording();
            return;
        }
        if (view == this.stopButton) {
            // Chooses the ready-to-share text for a new message without recipients and the
            // ready-to-send text otherwise, before the recorder is told to stop.
            this.statusText.setText(this.replyVnoteId == 0 && this.recipientField.getRecipientsSize() <= 0
                    ? com.albebex.vvm.R.string.rec_ready_to_share
                    : com.albebex.vvm.R.string.rec_ready_to_send);
            this.stopRecording();
            return;
        }
        if (view == this.speakerOnButton || view == this.speakerOffButton || view == this.bluetoothButton) {
            this.toggleAudioOutput();
            return;
        }
        // saveButton is assigned only in the greeting layout, so in the record form this branch
        // cannot match. It also needs a clip longer than 1000.
        if (view == this.saveButton && this.isRecordingAllowed()) {
            // Schedules the greeting, shows the confirmation dialog 15, and finishes the screen
            // 2000 ms later through message 21, unless onPause cancels that message first.
            VnoteManager.scheduleVttPostGreet(this.recordedFilename, this.greetingType);
            this.showDialog(15);
            Message message = this.handler.obtainMessage();
            message.what = 21;
            this.handler.sendMessageDelayed(message, 2000L);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        this.playerPresenter.handleRequest(4);
        this.recorderPresenter.handleCommand(4);
        if (this.replyVnoteId != 0) return;
        this.updateRecipientStatus();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        AppWorker.enqueueStartNow();
        VnoteHelper.applyTheme(this);
        super.onCreate(bundle);
        boolean wakeLockDisabled = VnoteManager.isLgLs997Device();
        if (!wakeLockDisabled && this.wakeLock == null) {
            PowerManager powerManager = (PowerManager) this.getSystemService("power");
            if (powerManager != null) {
                DebugLog.logDebug(6, "mWakeLock created");
                // SCREEN_DIM_WAKE_LOCK | ON_AFTER_RELEASE
                this.wakeLock = powerManager.newWakeLock(536870918, "vvm:VnotesRecordForm");
                // Without reference counting, one release frees the lock no matter how many
                // acquire calls came before.
                this.wakeLock.setReferenceCounted(false);
            }
        }
        Intent intent = this.getIntent();
        // A saved bundle takes priority over the launch extras. Both use the same keys that
        // onSaveInstanceState writes.
        if (bundle == null) {
            bundle = intent.getExtras();
        }
        if (bundle != null) {
            int replyId = bundle.getInt("reply_vnoteid");
            // A reply id of 0 clears the reply target strings, so a plain compose never shows an
            // old reply header.
            if (replyId != 0) {
                this.replyVnoteId = replyId;
                this.replyGuid = bundle.getString("reply_to_guid");
                this.replyToName = bundle.getString("reply_to_name");
                this.recipientsList = bundle.getString("recipients");
            } else {
                this.replyGuid = "";
                this.replyToName = "";
            }
            this.displayMode = bundle.getInt("record_form_display_mode", 100);
            // Only mode 200 switches to the greeting layout, which is the one that reads
            // greetingType.
            this.isRecordForm = this.displayMode != 200;
            if (!this.isRecordForm) {
                this.greetingType = bundle.getInt("record_greeting_type");
            }
            this.urgency = bundle.getBoolean("urgency");
            this.privacy = bundle.getBoolean("privacy");
            this.recordedFilename = bundle.getString("recordedFilename");
            this.recordedDuration = bundle.getInt("rec_duration");
            this.playbackPosition = bundle.getInt("playback_pos");
            this.draftId = bundle.getInt("draft_id");
            this.autoRecord = bundle.getBoolean("auto_record");
            this.errorFromFull = bundle.getBoolean("errorFromFull");
        }
        // 20 combines the platform's soft-input flags for a visible keyboard and a resizing
        // window, and it is in effect while the views are built.
        this.getWindow().setSoftInputMode(20);
        this.setupViews();
        this.recorderPresenter = new VnoteRecorder(this, this);
        this.playerPresenter = new VnotePlayer(this, this);
        // A SENDTO intent always opens the record form and fills the recipients from its extras,
        // whatever display mode the extras named.
        if ("android.intent.action.SENDTO".equals(intent.getAction())) {
            this.isRecordForm = true;
            this.handleSendToIntent(intent);
        }
        // 3 is the platform's always-hidden keyboard mode, replacing the earlier setting once
        // setup is done.
        this.getWindow().setSoftInputMode(3);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                return new AlertDialog2.AlertDialogBuilder(this).setTitle(com.albebex.vvm.R.string.dialog_title_attention)
                        .setMessage(com.albebex.vvm.R.string.dialog_message_vnote_error_vnote_empty)
                        .setPositiveButton(com.albebex.vvm.R.string.dialog_button_ok, null).create();
            }
            case 4: {
                // Reports the user's choice to onConfirmResult with 0, 1 or 2.
                return new ConfirmDialog(this, this);
            }
            case 5: {
                // After OK this reopens dialog 4, so the user returns to entering a sender name.
                return new AlertDialog2.AlertDialogBuilder(this).setTitle(com.albebex.vvm.R.string.dialog_title_attention)
                        .setMessage(com.albebex.vvm.R.string.dialog_message_vnote_error_from_name_length)
                        .setPositiveButton(com.albebex.vvm.R.string.dialog_button_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                CM_VnoteRecordForm.this.showDialog(4);
                            }
                        }).create();
            }
            case 6: {
                return new AlertDialog2.AlertDialogBuilder(this).setTitle(com.albebex.vvm.R.string.dialog_title_attention)
                        .setMessage(com.albebex.vvm.R.string.dialog_message_vnote_error_from_name_not_saved)
                        .setPositiveButton(com.albebex.vvm.R.string.dialog_button_ok, null).create();
            }
            case 7: {
                return this.buildInvalidRecipientsDialog();
            }
            case 9: {
                return new AlertDialog2.AlertDialogBuilder(this).setTitle(com.albebex.vvm.R.string.dialog_title_attention)
                        .setMessage(com.albebex.vvm.R.string.dialog_message_vnote_error_outbox_limit)
                        .setPositiveButton(com.albebex.vvm.R.string.dialog_button_ok, null).create();
            }
            case 11: {
                return new AlertDialog2.AlertDialogBuilder(this).setTitle(com.albebex.vvm.R.string.dialog_title_attention)
                        .setMessage(com.albebex.vvm.R.string.dialog_message_vnote_error_draft_limit)
                        .setPositiveButton(com.albebex.vvm.R.string.dialog_button_ok, null).create();
            }
            // OK finishes the screen, and because sentFlag is false onDestroy then deletes the
            // draft. Cancel calls onResume to restart the presenters that were paused by the back
            // press.
            case 12: {
                return new AlertDialog2.AlertDialogBuilder(this).setTitle(com.albebex.vvm.R.string.dialog_title_discard)
                        .setMessage(com.albebex.vvm.R.string.dialog_message_confirm_rec_discard)
                        .setPositiveButton(com.albebex.vvm.R.string.dialog_button_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                CM_VnoteRecordForm.this.finish();
                            }
                        })
                        .setNegativeButton(com.albebex.vvm.R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                CM_VnoteRecordForm.this.onResume();
                            }
                        }).create();
            }
            // The voicemail number is formatted into the text once, when the dialog is first
            // created, because showDialog reuses the cached dialog afterwards.
            case 15: {
                return new AlertDialog2.AlertDialogBuilder(this)
                        .setMessageText(String.format(this.getString(com.albebex.vvm.R.string.record_greeting_saved),
                                VnoteHelper.formatAddress(VnoteHelper.getVoicemailNumber())))
                        .setPositiveButton(com.albebex.vvm.R.string.dialog_button_ok, null).create();
            }
            case 16: {
                return new AlertDialog2.AlertDialogBuilder(this).setTitle(com.albebex.vvm.R.string.dialog_title_rerecord)
                        .setMessage(com.albebex.vvm.R.string.dialog_message_rerecord)
                        .setPositiveButton(com.albebex.vvm.R.string.dialog_button_rerecord, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // rerecord discards the current clip and restarts the recorder.
                                CM_VnoteRecordForm.this.rerecord();
                            }
                        })
                        .setNegativeButton(com.albebex.vvm.R.string.dialog_button_cancel, null).create();
            }
            case 17: {
                return this.createShareDialog();
            }
            case 18: {
                return this.buildInvalidRecipientsDialog();
            }
            case 246: {
                return null;
            }
            default: {
                return SubscriptionDialogs.getInstance().createDialog(this, id, null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(com.albebex.vvm.R.menu.compose_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.isFinishing() && !this.sentFlag) {
            VnoteHelper.deleteVnoteWithId(this.getApplicationContext(), this.draftId, 0);
        }
        // Removes a pending delayed finish so it cannot run on a destroyed activity.
        this.cancelPendingFinish();
        try {
            if (!VnoteManager.isLgLs997Device()) {
                PowerManager.WakeLock lock = this.wakeLock;
                if (lock != null && lock.isHeld()) {
                    DebugLog.logDebug(6, "mWakeLock.release() and set to null");
                    this.wakeLock.release();
                    DebugLog.logDebug(6, "mWakeLock.isHeld = " + this.wakeLock.isHeld());
                    this.wakeLock = null;
                }
            }
            VnotePlayer player = this.playerPresenter;
            if (player != null) {
                // Request 5 goes to both presenters on every destroy. They are released and
                // dropped only when the activity is finishing.
                player.handleRequest(5);
            }
            VnoteRecorder recorder = this.recorderPresenter;
            if (recorder != null) {
                recorder.handleCommand(5);
            }
            if (this.isFinishing()) {
                VnotePlayer finishingPlayer = this.playerPresenter;
                if (finishingPlayer != null) {
                    finishingPlayer.release();
                }
                this.playerPresenter = null;
                VnoteRecorder finishingRecorder = this.recorderPresenter;
                if (finishingRecorder != null) {
                    finishingRecorder.release();
                }
                this.recorderPresenter = null;
            }
        }
        catch (Exception exception) {
            DebugLog.logInfo(6, "Exception thrown in onDestroy(): " + exception.getMessage());
        }
    }

    @Override
    public boolean onKeyDown(int n, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = keyEvent.getKeyCode();
            // Back goes through the discard check. The volume keys change the playback volume, and
            // the player's result decides whether the key is consumed.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.handleBackPressed();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return this.playerPresenter.volumeUp();
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return this.playerPresenter.volumeDown();
            }
        }
        return super.onKeyDown(n, keyEvent);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Multi-window changes the available height, so the main layout is sized again.
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        this.adjustLayoutHeight();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId != com.albebex.vvm.R.id.menu_send) {
                if (itemId != com.albebex.vvm.R.id.menu_share) {
                    if (!super.onOptionsItemSelected(menuItem)) {
                        return false;
                    }
                } else {
                    this.shareVnote();
                }
            } else {
                // Send hides the keyboard and tokenizes typed text first, then shows dialog 7 for
                // invalid recipients or runs sendVnote.
                View currentFocus = this.getCurrentFocus();
                if (currentFocus != null) {
                    ((InputMethodManager) this.getSystemService("input_method")).hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                this.recipientField.appendSeparator();
                if (this.recipientField.hasInvalidRecipients()) {
                    this.showDialog(7);
                } else {
                    this.sendVnote();
                }
            }
        } else {
            this.handleBackPressed();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.playerPresenter.handleRequest(2);
        this.recorderPresenter.handleCommand(2);
        VnoteManager.getInstance().setCurrentActivity(null, 0);
        this.cancelPendingFinish();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (this.autoRecord) {
            this.startRecording();
            this.autoRecord = false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean recording = this.recorderPresenter != null && this.recorderPresenter.getState() == 11;
        if (this.hasEnoughDuration() && !recording) {
            MenuItem shareItem = menu.findItem(com.albebex.vvm.R.id.menu_share);
            if (this.recipientField.getRecipientsSize() > 0) {
                if (shareItem != null) {
                    shareItem.setEnabled(false);
                }
            } else if (shareItem != null) {
                shareItem.setEnabled(true);
            }
            MenuItem sendItem = menu.findItem(com.albebex.vvm.R.id.menu_send);
            if (sendItem != null) {
                sendItem.setEnabled(VnoteManager.isReadyForUse());
            }
        } else {
            MenuItem sendItem = menu.findItem(com.albebex.vvm.R.id.menu_send);
            if (sendItem != null) {
                sendItem.setEnabled(false);
            }
            MenuItem shareItem = menu.findItem(com.albebex.vvm.R.id.menu_share);
            if (shareItem != null) {
                shareItem.setEnabled(false);
            }
        }
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            int duration = this.recordedDuration;
            if (progress > duration) {
                progress = duration;
            }
            this.playTimeText.setText(CalendarDate.formatDuration(duration - progress));
            if (this.playerPresenter.getState() != 2) {
                this.onOffsetChanged(progress);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.startRecording();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.playerPresenter.handleRequest(3);
        if (!this.audioInitialized) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    CM_VnoteRecordForm.this.applyDefaultAudioDevice(AudioRouteManager.getInstance());
                    CM_VnoteRecordForm.this.audioInitialized = true;
                }
            }, 150L);
        }
        this.recorderPresenter.handleCommand(3);
        VnoteManager.getInstance().setCurrentActivity(this, 7);
    }

    @Override
    protected void onStart() {
        super.onStart();
        VvmAnalytics.logEvent("VSMS_COMPOSE_PAGE_VIEW");
        // The player follows call-state changes while the form is started; onStop ends that.
        this.playerPresenter.registerListener();
        this.playerPresenter.handleRequest(0);
        this.recorderPresenter.handleCommand(0);
        IntentFilter intentFilter = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED");
        // Registered on every start; it is unregistered in onStop.
        this.registerReceiver(this.aclReceiver, intentFilter);
        DebugLog.logInfo(0, "BluetoothConnectionReceiver RecordActivity: register receiver");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("reply_vnoteid", this.replyVnoteId);
        outState.putString("reply_to_guid", this.replyGuid);
        outState.putString("reply_to_name", this.replyToName);
        outState.putString("recipients", this.recipientsList);
        outState.putInt("record_form_display_mode", this.displayMode);
        outState.putInt("record_greeting_type", this.greetingType);
        outState.putBoolean("urgency", this.urgency);
        outState.putBoolean("privacy", this.privacy);
        outState.putString("recordedFilename", this.recordedFilename);
        outState.putInt("rec_duration", this.recordedDuration);
        outState.putInt("playback_pos", this.playbackPosition);
        outState.putInt("draft_id", this.draftId);
        outState.putBoolean("auto_record", this.autoRecord);
        outState.putBoolean("errorFromFull", this.errorFromFull);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.scrubbing = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.playerPresenter.handleRequest(1);
        this.playerPresenter.unregisterListener();
        this.recorderPresenter.handleCommand(1);
        AudioSwitchHelper.resetDevice(AudioRouteManager.getInstance());
        AudioFocusManager.getInstance().releaseFocus();
        DebugLog.logInfo(0, "AudioFocus RecordActivity: abandon AudioFocus");
        // unregisterReceiver throws when the receiver is not registered, so that case is logged
        // and ignored here.
        try {
            this.unregisterReceiver(this.aclReceiver);
            DebugLog.logInfo(0, "BluetoothConnectionReceiver RecordActivity: unregister bluetoothConnectionReceiver");
        }
        catch (Exception exception) {
            DebugLog.logInfo(0,
                    "BluetoothConnectionReceiver RecordActivity: Exception while unregister bluetoothConnectionReceiver "
                    + exception.fillInStackTrace());
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.scrubbing = false;
        int progress = seekBar.getProgress();
        int duration = this.recordedDuration;
        if (progress > duration) {
            progress = duration;
        }
        if (this.playerPresenter.seekTo(progress)) {
            this.onOffsetChanged(progress);
        }
    }

    /**
     * The status text changes only while recorder state 12 is active; otherwise only the menu is
     * refreshed. No recipients gives the share text, any recipient gives the send text.
     */
    protected void updateRecipientStatus() {
        if (this.recipientField.getRecipientsSize() <= 0) {
            if (this.recorderPresenter.getState() == 12) {
                this.statusText.setText(com.albebex.vvm.R.string.rec_ready_to_share);
            }
        } else if (this.recorderPresenter.getState() == 12) {
            this.statusText.setText(com.albebex.vvm.R.string.rec_ready_to_send);
        }
        this.invalidateOptionsMenu();
    }

    /**
     * Enables the stop button once the clip is longer than 1000; in greeting mode updateSaveButton
     * plays the matching role.
     */
    public void updateSendButton() {
        this.stopButton.setEnabled(this.hasEnoughDuration());
    }

    @Override
    public void onConfirmResult(int result) {
        if (result != 0) {
            if (result == 1) {
                this.showDialog(5);
                return;
            }
            if (result != 2) {
                return;
            }
            this.onResume();
            this.removeDialog(4);
            return;
        }
        if (this.replyVnoteId == 0 && this.recipientField.getRecipientsSize() <= 0) {
            this.showDialog(17);
            return;
        }
        this.sendVsms();
    }

    private void adjustLayoutHeight() {
        // Example: with a height of 2000 px and a minimum of 400 px, the layout gets 1600 px
        // normally and 3600 px in multi-window mode. The width -1 means match parent.
        int minHeight = this.getResources().getDimensionPixelSize(com.albebex.vvm.R.dimen.toolbar_and_status_bar_and_address_picker_min_height);
        int height = this.getResources().getDisplayMetrics().heightPixels - minHeight;
        int layoutHeight = this.isInMultiWindowMode() ? this.getResources().getDisplayMetrics().heightPixels * 2 - minHeight : height;
        View mainLayout = (LinearLayout) this.findViewById(com.albebex.vvm.R.id.main_layout);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, layoutHeight));
        mainLayout.requestLayout();
    }

    private void applyDefaultAudioDevice(AudioRouteManager audioRouteManager) {
        // The app's default route depends on whether a Bluetooth headset is on. Earpiece, speaker
        // or Bluetooth is applied, and currentAudioDevice is set after each switch so later
        // playback reuses it.
        AudioSwitchHelper.AudioRoute route = CM_App.getAudioDevice(audioRouteManager.isBluetoothHeadsetOn());
        switch (route) {
            case PHONE: {
                this.switchToEarpiece(audioRouteManager);
                this.currentAudioDevice = "Earpiece";
                DebugLog.logInfo(0, "DefaultAudioDevice: EARPIECE");
                return;
            }
            case SPEAKER: {
                this.switchToSpeaker(audioRouteManager);
                this.currentAudioDevice = "Speaker";
                DebugLog.logInfo(0, "DefaultAudioDevice: SPEAKER");
                return;
            }
            case BLUETOOTH: {
                this.switchToBluetooth(audioRouteManager);
                this.currentAudioDevice = "Bluetooth";
                DebugLog.logInfo(0, "DefaultAudioDevice: BLUETOOTH");
                return;
            }
            default: {
                return;
            }
        }
    }

    private void handleSendToIntent(Intent intent) {
        BaseBundle extras = intent.getExtras();
        Uri uri = intent.getData();
        String data = uri != null ? uri.toString() : null;
        if (data != null && (data.equals("voicemsg://") || data.equals("voicemail://")) && extras != null) {
            String[] recipients = extras.getStringArray("recipients");
            if (recipients != null) {
                for (String recipient : recipients) {
                    this.addRecipient(recipient);
                }
            }
        }
    }

    /**
     * Usability threshold shared by send, share, save, stop and the menu: the clip must be longer
     * than 1000.
     */
    private boolean hasEnoughDuration() {
        return this.recordedDuration > 1000;
    }

    /**
     * Releases the wake lock and switches to the play view. It reloads the length from the
     * recorder and sizes the seek bar from it, so the bar's maximum matches the recorded clip. The
     * greeting layout re-checks its save button instead of the status text.
     */
    private void onPlaybackReady() {
        if (!VnoteManager.isLgLs997Device()) {
            PowerManager.WakeLock lock = this.wakeLock;
            if (lock != null && lock.isHeld()) {
                DebugLog.logDebug(6, "mWakeLock.release()");
                this.wakeLock.release();
            }
        }
        this.playButton.setVisibility(View.VISIBLE);
        this.playTimeText.setVisibility(View.VISIBLE);
        this.recordTimeText.setVisibility(View.GONE);
        this.pauseButton.setVisibility(View.GONE);
        this.stopButton.setVisibility(View.GONE);
        this.setAudioRouteUiActive(true);
        this.stopButton.setEnabled(false);
        this.recordButton.setEnabled(true);
        this.setRecordTimeText(120500);
        this.recordedDuration = this.recorderPresenter.getRecordedLength();
        this.updateRecordTimeText();
        this.updateSeekBarMax();
        this.updatePlayProgress();
        if (this.isRecordForm) {
            if (!this.discardPending) {
                this.recordText.setText(com.albebex.vvm.R.string.rec_tap_to_record);
            }
            this.updateStatusText();
        } else {
            this.updateSaveButton();
            this.reviewButton.setVisibility(View.INVISIBLE);
        }
        this.progressBar.setVisibility(View.VISIBLE);
        this.invalidateOptionsMenu();
    }

    /**
     * Puts the screen back to an empty clip: the length becomes 0, the wake lock is released and
     * the bar is hidden. A discard started by rerecord blanks the record label instead of showing
     * the hint.
     */
    private void onRecordingReset() {
        if (!VnoteManager.isLgLs997Device()) {
            PowerManager.WakeLock lock = this.wakeLock;
            if (lock != null && lock.isHeld()) {
                DebugLog.logDebug(6, "mWakeLock.release()");
                this.wakeLock.release();
            }
        }
        this.pauseButton.setVisibility(View.GONE);
        this.playButton.setVisibility(View.GONE);
        this.playTimeText.setVisibility(View.INVISIBLE);
        this.recordTimeText.setVisibility(View.VISIBLE);
        this.stopButton.setVisibility(View.GONE);
        this.setAudioRouteUiActive(false);
        this.stopButton.setEnabled(false);
        this.recordButton.setEnabled(true);
        this.setRecordTimeText(120500);
        this.recordedDuration = 0;
        this.updateRecordTimeText();
        this.updateSeekBarMax();
        this.updatePlayProgress();
        if (this.isRecordForm) {
            if (!this.discardPending) {
                this.recordText.setText(com.albebex.vvm.R.string.rec_tap_to_record);
            } else {
                this.recordText.setText("");
                this.discardPending = false;
            }
            // The text is cleared first so that updateStatusText, which sets nothing when no case
            // applies, leaves it empty instead of stale.
            this.statusText.setText("");
            this.updateStatusText();
        } else {
            this.updateSaveButton();
            this.reviewButton.setVisibility(View.INVISIBLE);
        }
        this.progressBar.setVisibility(View.INVISIBLE);
        this.invalidateOptionsMenu();
    }

    /**
     * Reapplies the stored route before playing. Example: "Speaker" maps to 1 and calls
     * switchToSpeaker, while an unknown name maps to -1 and changes nothing. A null device skips
     * the switch.
     */
    private void playRecording() {
        int device = 0;
        if (this.currentAudioDevice != null) {
            DebugLog.logInfo(0, "CurrentAudioDevice: " + this.currentAudioDevice);
            switch (this.currentAudioDevice) {
                case "Earpiece":
                    break;
                case "Speaker":
                    device = 1;
                    break;
                case "Bluetooth":
                    device = 2;
                    break;
                default:
                    device = -1;
                    break;
            }
            switch (device) {
                case 0:
                    this.switchToEarpiece(AudioRouteManager.getInstance());
                    break;
                case 1:
                    this.switchToSpeaker(AudioRouteManager.getInstance());
                    break;
                case 2:
                    this.switchToBluetooth(AudioRouteManager.getInstance());
                    break;
                default:
                    break;
            }
        }
        // After 150 ms, and only for a clip longer than 1000, the file is loaded when the player
        // is in state 0 and playback then starts.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!CM_VnoteRecordForm.this.isRecordingAllowed()) return;
                if (CM_VnoteRecordForm.this.playerPresenter.getState() == 0) {
                    CM_VnoteRecordForm.this.playerPresenter.load(null, CM_VnoteRecordForm.this.recordedFilename, 1);
                }
                CM_VnoteRecordForm.this.playerPresenter.startPlayback();
            }
        }, 150L);
    }

    /**
     * findViewById returns null when the current layout has no replyLayout view, and that case is
     * skipped.
     */
    private void setReplyLayoutClickable(boolean clickable) {
        View replyLayout = (RelativeLayout) this.findViewById(com.albebex.vvm.R.id.replyLayout);
        if (replyLayout != null) {
            replyLayout.setClickable(clickable);
        }
    }

    private void setupViews() {
        // The layout depends on isRecordForm. The title is chosen in this order: reply mode, mode
        // 100, mode 300, then the greeting type.
        int layoutId = this.isRecordForm ? com.albebex.vvm.R.layout.vnotes_record_form : com.albebex.vvm.R.layout.vnotes_record_greeting_form;
        this.setContentView(layoutId);
        Toolbar toolbar = (Toolbar) this.findViewById(com.albebex.vvm.R.id.toolbar);
        toolbar.setBackgroundColor(BrandTheme.getPrimaryColor(this.getBaseContext()));
        this.setSupportActionBar(toolbar);
        if (this.replyVnoteId != 0) {
            this.setTitle(this.getString(com.albebex.vvm.R.string.title_vnotes_record_form_reply));
        } else if (this.displayMode == 100) {
            this.setTitle(this.getString(com.albebex.vvm.R.string.title_vnotes_record_form));
        } else if (this.displayMode == 300) {
            this.setTitle("VSMS Testing");
        } else {
            this.setTitle(this.getString(this.greetingType == 201
                    ? com.albebex.vvm.R.string.preference_greeting_name_title
                    : com.albebex.vvm.R.string.preference_greeting_unavailable_title));
        }
        (this.recordButton = (ImageButton) this.findViewById(com.albebex.vvm.R.id.recButton)).setOnClickListener(this);
        (this.stopButton = (ImageButton) this.findViewById(com.albebex.vvm.R.id.stopButton)).setOnClickListener(this);
        (this.playButton = (ImageButton) this.findViewById(com.albebex.vvm.R.id.playButton)).setOnClickListener(this);
        // Tints a four-state drawable: states 0 to 2 get the light gray color and state 3 the
        // brand primary color. A drawable with any other number of states keeps its own colors.
        if (this.playButton.getDrawable() instanceof StateListDrawable) {
            StateListDrawable drawable = (StateListDrawable) this.playButton.getDrawable();
            if (drawable.getStateCount() == 4) {
                Drawable stateDrawable = (BitmapDrawable) drawable.getStateDrawable(0);
                int gray = ContextCompat.getColor(this.getBaseContext(), com.albebex.vvm.R.color.lightgray);
                PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
                stateDrawable.setColorFilter(gray, mode);
                ((BitmapDrawable) drawable.getStateDrawable(1))
                        .setColorFilter(ContextCompat.getColor(this.getBaseContext(), com.albebex.vvm.R.color.lightgray), mode);
                ((BitmapDrawable) drawable.getStateDrawable(2))
                        .setColorFilter(ContextCompat.getColor(this.getBaseContext(), com.albebex.vvm.R.color.lightgray), mode);
                ((BitmapDrawable) drawable.getStateDrawable(3)).setColorFilter(BrandTheme.getPrimaryColor(this.getBaseContext()), mode);
            }
        }
        (this.pauseButton = (ImageButton) this.findViewById(com.albebex.vvm.R.id.pauseButton)).setOnClickListener(this);
        if (this.pauseButton.getDrawable() instanceof StateListDrawable) {
            StateListDrawable drawable = (StateListDrawable) this.pauseButton.getDrawable();
            if (drawable.getStateCount() == 4) {
                Drawable stateDrawable = (BitmapDrawable) drawable.getStateDrawable(0);
                int gray = ContextCompat.getColor(this.getBaseContext(), com.albebex.vvm.R.color.lightgray);
                PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
                stateDrawable.setColorFilter(gray, mode);
                ((BitmapDrawable) drawable.getStateDrawable(1))
                        .setColorFilter(ContextCompat.getColor(this.getBaseContext(), com.albebex.vvm.R.color.lightgray), mode);
                ((BitmapDrawable) drawable.getStateDrawable(2))
                        .setColorFilter(ContextCompat.getColor(this.getBaseContext(), com.albebex.vvm.R.color.lightgray), mode);
                ((BitmapDrawable) drawable.getStateDrawable(3)).setColorFilter(BrandTheme.getPrimaryColor(this.getBaseContext()), mode);
            }
        }
        (this.speakerOnButton = (ImageButton) this.findViewById(com.albebex.vvm.R.id.speakerBtnOn)).setOnClickListener(this);
        if (this.speakerOnButton.getDrawable() instanceof StateListDrawable) {
            StateListDrawable drawable = (StateListDrawable) this.speakerOnButton.getDrawable();
            if (drawable.getStateCount() == 4) {
                Drawable stateDrawable = (BitmapDrawable) drawable.getStateDrawable(0);
                int gray = ContextCompat.getColor(this.getBaseContext(), com.albebex.vvm.R.color.lightgray);
                PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
                stateDrawable.setColorFilter(gray, mode);
                ((BitmapDrawable) drawable.getStateDrawable(1))
                        .setColorFilter(ContextCompat.getColor(this.getBaseContext(), com.albebex.vvm.R.color.lightgray), mode);
                ((BitmapDrawable) drawable.getStateDrawable(2))
                        .setColorFilter(ContextCompat.getColor(this.getBaseContext(), com.albebex.vvm.R.color.lightgray), mode);
                ((BitmapDrawable) drawable.getStateDrawable(3)).setColorFilter(BrandTheme.getPrimaryColor(this.getBaseContext()), mode);
            }
        }
        (this.speakerOffButton = (ImageButton) this.findViewById(com.albebex.vvm.R.id.speakerBtnOff)).setOnClickListener(this);
        if (this.speakerOffButton.getDrawable() instanceof StateListDrawable) {
            StateListDrawable drawable = (StateListDrawable) this.speakerOffButton.getDrawable();
            if (drawable.getStateCount() == 4) {
                Drawable stateDrawable = (BitmapDrawable) drawable.getStateDrawable(0);
                int gray = ContextCompat.getColor(this.getBaseContext(), com.albebex.vvm.R.color.lightgray);
                PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
                stateDrawable.setColorFilter(gray, mode);
                ((BitmapDrawable) drawable.getStateDrawable(1))
                        .setColorFilter(ContextCompat.getColor(this.getBaseContext(), com.albebex.vvm.R.color.lightgray), mode);
                ((BitmapDrawable) drawable.getStateDrawable(2))
                        .setColorFilter(ContextCompat.getColor(this.getBaseContext(), com.albebex.vvm.R.color.lightgray), mode);
                ((BitmapDrawable) drawable.getStateDrawable(3)).setColorFilter(BrandTheme.getPrimaryColor(this.getBaseContext()), mode);
            }
        }
        (this.bluetoothButton = (ImageButton) this.findViewById(com.albebex.vvm.R.id.bluetoothConnectedBtn)).setOnClickListener(this);
        if (this.bluetoothButton.getDrawable() instanceof StateListDrawable) {
            StateListDrawable drawable = (StateListDrawable) this.bluetoothButton.getDrawable();
            if (drawable.getStateCount() == 4) {
                Drawable stateDrawable = drawable.getStateDrawable(0);
                int gray = ContextCompat.getColor(this.getBaseContext(), com.albebex.vvm.R.color.lightgray);
                PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
                stateDrawable.setColorFilter(gray, mode);
                drawable.getStateDrawable(1)
                        .setColorFilter(ContextCompat.getColor(this.getBaseContext(), com.albebex.vvm.R.color.lightgray), mode);
                drawable.getStateDrawable(2)
                        .setColorFilter(ContextCompat.getColor(this.getBaseContext(), com.albebex.vvm.R.color.lightgray), mode);
                drawable.getStateDrawable(3).setColorFilter(BrandTheme.getPrimaryColor(this.getBaseContext()), mode);
            }
        }
        (this.progressBar = (SM_AppCompatSeekBar) this.findViewById(com.albebex.vvm.R.id.seekBarYellow)).setOnSeekBarChangeListener(this);
        this.playTimeText = (TextView) this.findViewById(com.albebex.vvm.R.id.playTimeText);
        this.recordTimeText = (TextView) this.findViewById(com.albebex.vvm.R.id.recordTimeText);
        this.recordText = (TextView) this.findViewById(com.albebex.vvm.R.id.recordText);
        this.statusText = (TextView) this.findViewById(com.albebex.vvm.R.id.statusText);
        // The save and second greeting buttons exist only in the greeting layout; in the record
        // form they stay null, so code that touches them runs only when isRecordForm is false.
        if (!this.isRecordForm) {
            (this.saveButton = (Button) this.findViewById(com.albebex.vvm.R.id.saveButton)).setOnClickListener(this);
            ((TextView) this.findViewById(com.albebex.vvm.R.id.recordGreetingSummary))
                    .setText(this.greetingType == 201
                    ? String.format(this.getString(com.albebex.vvm.R.string.preference_greeting_name_text),
                    VnoteHelper.formatAddress(VnoteHelper.getVoicemailNumber()))
                    : String.format(this.getString(com.albebex.vvm.R.string.preference_greeting_unavailable_text),
                    VnoteHelper.formatAddress(VnoteHelper.getVoicemailNumber())));
            (this.reviewButton = (Button) this.findViewById(com.albebex.vvm.R.id.reviewButton)).setOnClickListener(this);
        }
        // Reply header: a known contact shows its display name above the formatted address. An
        // unknown number shows the formatted address as the name, and the empty address row is
        // hidden.
        if (this.replyVnoteId != 0) {
            int[] lookupResult = new int[1];
            ContactLookup.ContactInfo contact = VnoteHelper.resolveContact(this.replyToName, lookupResult);
            String displayName;
            String address;
            if (contact != null) {
                displayName = VnoteHelper.getContactDisplayName(contact);
                address = VnoteHelper.formatAddress(this.replyToName);
            } else {
                displayName = VnoteHelper.formatAddress(this.replyToName);
                address = "";
            }
            Bitmap bitmap = VnoteHelper.getContactAvatar(this.getApplicationContext(), contact, false,
                    com.albebex.vvm.R.drawable.user_avatar,
                    VnoteHelper.MessageType.REGULARVOICEMAIL_MESSAGE_TYPE.value);
            ImageView photoView = (ImageView) this.findViewById(com.albebex.vvm.R.id.photo);
            if (bitmap != null) {
                // Without an avatar bitmap a known contact gets a letter drawable from the first
                // character of its name. With no bitmap and no contact the layout's default image
                // stays.
                photoView.setImageBitmap(bitmap);
            } else if (contact != null) {
                String initial = contact.displayName.substring(0, 1);
                photoView.setImageDrawable(new LetterAvatarDrawable(this.getBaseContext(), initial));
            }
            this.setTitle(this.getString(com.albebex.vvm.R.string.title_vnotes_record_form_reply));
            // Converts 72 dp to pixels. Example: 480 dpi gives 216 px, and on a 1080 px wide
            // screen both text views are limited to 1080 - 540 = 540 px.
            int photoSize = (int) (this.getResources().getDisplayMetrics().densityDpi / 160.0F * 72.0F);
            int maxWidth = this.getResources().getDisplayMetrics().widthPixels - (int) (photoSize * 2.5F);
            TextView contactTypeView = (TextView) this.findViewById(com.albebex.vvm.R.id.contactType);
            contactTypeView.setMaxWidth(maxWidth);
            contactTypeView.setText(displayName);
            TextView addressView = (TextView) this.findViewById(com.albebex.vvm.R.id.address);
            addressView.setMaxWidth(maxWidth);
            addressView.setText(address);
            if (address.equals("")) {
                addressView.setVisibility(View.GONE);
            }
            ((RelativeLayout) this.findViewById(com.albebex.vvm.R.id.replyLayout)).setVisibility(View.VISIBLE);
            // The recipient field is hidden in reply mode but is still wired below, because other
            // methods query its size.
            this.findViewById(com.albebex.vvm.R.id.recipientField).setVisibility(View.GONE);
        }
        (this.recipientField = (CM_RecipientTo) this.findViewById(com.albebex.vvm.R.id.recipientField)).setTokenListener(this);
        this.recipientField.setRecipientListener(this);
        this.recipientField.getEditor().setScrollView((SM_ScrollView) this.findViewById(com.albebex.vvm.R.id.scroll));
        // Registers the recipient editor for a context menu.
        this.registerForContextMenu(this.recipientField.getEditor());
        this.adjustLayoutHeight();
        this.updateMoreContactsLabel();
    }

    private void showContactsDialog(Vector<TextHolder> vector) {
        // Lists every number with a check box. After OK, recipientsList holds only the checked
        // numbers, for example "n1,n3," when two of three stay checked, and the "+N" label is
        // refreshed.
        VoicemailListAdapter adapter = new VoicemailListAdapter(this,
                com.albebex.vvm.R.layout.vnotes_contact_options_list_item_checked, vector);
        // The adapter gets no click listener; selections are read from the list view's checked
        // positions when OK is pressed.
        AlertDialog2 alertDialog = new AlertDialog2.AlertDialogBuilder(this).setTitle(com.albebex.vvm.R.string.dialog_title_contacts)
                .setAdapter(adapter, null)
                .setPositiveButton(com.albebex.vvm.R.string.dialog_button_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        AlertDialog2 dialog = (AlertDialog2) dialogInterface;
                        if (dialog.getListView() != null) {
                            SparseBooleanArray checkedItemPositions = dialog.getListView().getCheckedItemPositions();
                            int count = dialog.getListView().getAdapter().getCount();
                            String selected = "";
                            for (int i = 0; i < count; i++) {
                                if (checkedItemPositions.get(i)) {
                                    selected = selected.concat(((TextHolder) dialog.getListView().getAdapter().getItem(i)).secondary + ",");
                                }
                            }
                            CM_VnoteRecordForm.this.recipientsList = selected;
                            CM_VnoteRecordForm.this.updateMoreContactsLabel();
                            dialogInterface.dismiss();
                        }
                    }
                }).setNegativeButton(com.albebex.vvm.R.string.dialog_button_cancel, null).create();
        // The list view exists only after show(). Choice mode 2 is multiple choice, and every row
        // starts checked so that OK alone keeps all numbers.
        alertDialog.show();
        ListView listView = alertDialog.getListView();
        if (listView != null) {
            listView.setChoiceMode(2);
            for (int i = 0; i < listView.getCount(); i++) {
                listView.setItemChecked(i, true);
            }
        }
    }

    /**
     * Names the recipient in the notice: the reply target, a "multiple recipients" text, or the
     * single recipient's name or address. The pending count then selects the notice: 1 gives the
     * sent message, more than 1 gives a warning such as "3 messages", and 0 shows nothing.
     */
    private void showSendToast() {
        String recipientLabel;
        if (this.replyVnoteId != 0) {
            Vector<CM_VnoteRecipient> vector = new Vector<CM_VnoteRecipient>();
            vector.add(VnoteHelper.buildRecipient(this.replyToName));
            recipientLabel = vector.get(0).getDisplayName();
            if (recipientLabel == null) {
                recipientLabel = vector.get(0).getAddress();
            }
        } else if (this.recipientField.getRecipientsSize() > 1) {
            recipientLabel = this.getString(com.albebex.vvm.R.string.multiple_recipients);
        } else if (this.recipientField.getRecipientsSize() == 1) {
            String displayName = this.recipientField.getRecipients().get(0).getDisplayName();
            recipientLabel = displayName == null ? this.recipientField.getRecipients().get(0).getAddress() : displayName;
        } else {
            DebugLog.logError(6, "Recipients vector holds 0 recipients for send message.");
            recipientLabel = "";
        }
        int pendingCount = VnoteHelper.countVnotesInDir(this, 1);
        if (pendingCount == 1) {
            VnoteHelper.showNotice(this.getBaseContext(), String.format(this.getString(com.albebex.vvm.R.string.dialog_message_send_vnote), recipientLabel));
            return;
        }
        if (pendingCount > 1) {
            Object[] args = {String.format("%d messages", Integer.valueOf(pendingCount))};
            String warning = String.format(this.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_pending_warning), args);
            VnoteHelper.showNotice(this.getBaseContext(), warning);
        }
    }

    /**
     * The share sheet is removed first so it is rebuilt next time. A target in another package
     * gets a shared copy of the file as a stream URI; a target in this app gets no URI and reads
     * the file name from the extras.
     */
    private void shareWithApp(VnoteHelper.ShareTarget shareTarget) {
        this.removeDialog(17);
        if (shareTarget != null) {
            String packageName = shareTarget.resolveInfo.activityInfo.packageName;
            Uri uri;
            if (!TextUtils.isEmpty(packageName) && !packageName.equals(this.getPackageName())) {
                uri = VnoteHelper.copyVnoteToShare(this.recordedFilename, true);
                if (uri == null) {
                    // A failed copy stops the share and keeps the screen open, with sentFlag still
                    // false.
                    this.showDialog(226);
                    DebugLog.logError(6, "File copy to SD card failed");
                    return;
                }
            } else {
                uri = null;
            }
            // The current time in seconds is turned into milliseconds before it is formatted into
            // the "date" extra.
            String date = CalendarDate.formatDateWithSeparator(Clock.getCurrentTimeSeconds() * 1000L, 1, 0, false, "");
            Intent intent = new Intent("android.intent.action.SEND");
            ActivityInfo activityInfo = shareTarget.resolveInfo.activityInfo;
            intent.setClassName(activityInfo.packageName, activityInfo.name);
            intent.setType("audio/amr");
            intent.putExtra("filename", this.recordedFilename);
            intent.putExtra("sender", this.replyToName);
            intent.putExtra("date", date);
            intent.putExtra("vnotedir", 0);
            intent.putExtra("vnoteid", this.draftId);
            intent.putExtra("recduration", this.recordedDuration);
            intent.putExtra("vnote_operation", 100);
            intent.putExtra("android.intent.extra.STREAM", uri);
            this.startActivity(intent);
            // Setting sentFlag before finish keeps the draft, because the receiving app still
            // needs its file.
            this.sentFlag = true;
            this.finish();
            return;
        }
        DebugLog.logError(6, "something went wrong while sharing");
    }

    /**
     * Steps run in order: a new draft needs remaining quota and a successful insert, then a file
     * name is derived from the draft id and registered, and only then is the recorder prepared.
     * Each failure logs, shows a dialog where one exists and returns.
     */
    private void startRecording() {
        if (TimedEvent.isDebugging()) {
            TimedEvent.post(new VnoteLogFactory.RecordStartCallLog());
        }
        if (this.draftId == 0) {
            if (!VnoteHelper.hasRemainingQuota()) {
                this.showDialog(9);
                if (TimedEvent.isDebugging()) {
                    TimedEvent.post(new VnoteLogFactory.RecordStartLog(false));
                }
                return;
            }
            IntHolder intHolder = new IntHolder();
            String fromName = VnoteManager.getFromName();
            String recipientEmails = this.recipientField.joinRecipients(2);
            // When the joined email recipients equal that exact address the draft is inserted with
            // flags 48; any other value, including none, uses 256.
            int flags = recipientEmails != null && recipientEmails.length() != 0 && recipientEmails.equals("activate@vvm.example") ? 48 : 256;
            if (this.replyVnoteId != 0) {
                this.draftId = VnoteHelper.insertVnote(this, fromName, "", "", this.replyGuid, "", 0, intHolder, flags);
            } else {
                this.draftId = VnoteHelper.insertVnote(this, fromName, "", "", "", "", 0, intHolder, flags);
                // The result code is checked only for new messages; the value 11 shows dialog 248
                // and stops before a file name is built.
                if (intHolder.value == 11) {
                    this.showDialog(248);
                    if (TimedEvent.isDebugging()) {
                        TimedEvent.post(new VnoteLogFactory.RecordStartLog(false));
                    }
                    return;
                }
            }
        }
        if (this.recordedFilename == null) {
            int id = this.draftId;
            // A draft id of 0 or less means the insert did not produce a row, so no file name can
            // be derived.
            if (id <= 0) {
                DebugLog.logError(6, "filename could not be generated");
                if (TimedEvent.isDebugging()) {
                    TimedEvent.post(new VnoteLogFactory.RecordStartLog(false));
                }
                return;
            }
            // recordedFilename is assigned before the MIME row update. If that update fails, the
            // name is cleared so a later call runs this block again.
            String filename = this.recordedFilename = VnoteHelper.buildUiId(id, 18);
            if (!VnoteHelper.updateVnoteMime(this, 0, this.draftId, filename, 18, 0, 0, 0)) {
                this.recordedFilename = null;
                VnoteHelper.showAlertDialog(this.getString(com.albebex.vvm.R.string.dialog_message_error_creating_msg), this);
                if (TimedEvent.isDebugging()) {
                    TimedEvent.post(new VnoteLogFactory.RecordStartLog(false));
                }
                return;
            }
        }
        String filename = this.recordedFilename;
        if (filename == null) {
            DebugLog.logError(6, "No filename yet ");
            if (TimedEvent.isDebugging()) {
                TimedEvent.post(new VnoteLogFactory.RecordStartLog(false));
            }
        } else {
            this.errorFromFull = false;
            // The recorder gets the file name and the same 120500 cap that onProgress applies; the
            // reply header stops being clickable while the recording runs.
            this.recorderPresenter.prepareRecording(filename, 1, 120500);
            this.setReplyLayoutClickable(false);
            if (TimedEvent.isDebugging()) {
                TimedEvent.post(new VnoteLogFactory.RecordStartLog(true));
            }
        }
    }

    /**
     * The reply header becomes clickable again first; the recorder's next state callbacks then
     * update the rest of the screen.
     */
    private void stopRecording() {
        this.setReplyLayoutClickable(true);
        this.recorderPresenter.finishRecording();
    }

    /**
     * With a Bluetooth headset on, a bottom sheet offers all three routes and closes after a
     * choice. Otherwise a tap toggles between speaker and earpiece based on whether the
     * speakerphone is on.
     */
    private void toggleAudioOutput() {
        final AudioRouteManager audioRouteManager = AudioRouteManager.getInstance();
        if (audioRouteManager.isBluetoothHeadsetOn()) {
            DebugLog.logInfo(0, "AudioSwitch RecordActivity: Bluetooth connected, Opening BottomSheetDialog");
            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
            bottomSheetDialog.setContentView(com.albebex.vvm.R.layout.bottom_sheet_dialog_audio_output_devices);
            bottomSheetDialog.show();
            bottomSheetDialog.findViewById(com.albebex.vvm.R.id.layout_bluetooth).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    CM_VnoteRecordForm.this.switchToBluetooth(audioRouteManager);
                    bottomSheetDialog.dismiss();
                }
            });
            bottomSheetDialog.findViewById(com.albebex.vvm.R.id.layout_earpiece).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    CM_VnoteRecordForm.this.switchToEarpiece(audioRouteManager);
                    bottomSheetDialog.dismiss();
                }
            });
            bottomSheetDialog.findViewById(com.albebex.vvm.R.id.layout_speaker).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    CM_VnoteRecordForm.this.switchToSpeaker(audioRouteManager);
                    bottomSheetDialog.dismiss();
                }
            });
        }
        else {
            DebugLog.logInfo(0, "AudioSwitch RecordActivity: Bluetooth device not connected, toggle between earpiece and speaker");
            if (audioRouteManager.isSpeakerphoneOn()) {
                this.switchToEarpiece(audioRouteManager);
            }
            else {
                this.switchToSpeaker(audioRouteManager);
            }
        }
    }

    /**
     * Only a successful switch updates the icon and currentAudioDevice; a failure keeps the
     * previous route and shows a long toast.
     */
    private void switchToBluetooth(final AudioRouteManager audioRouteManager) {
        if (AudioSwitchHelper.switchToBluetooth(audioRouteManager)) {
            this.updateSpeakerIcon("Bluetooth");
            this.currentAudioDevice = "Bluetooth";
        }
        else {
            DebugLog.logError(6, "switchToBluetooth failed");
            Toast.makeText(this, com.albebex.vvm.R.string.unable_to_switch_to_bluetooth, 1).show();
        }
    }

    /**
     * The icon only changes while the route UI is active; the field is set in either case.
     */
    private void switchToEarpiece(final AudioRouteManager audioRouteManager) {
        AudioSwitchHelper.switchToEarpiece(audioRouteManager);
        this.updateSpeakerIcon("Earpiece");
        this.currentAudioDevice = "Earpiece";
    }

    private void switchToSpeaker(final AudioRouteManager audioRouteManager) {
        AudioSwitchHelper.switchToSpeaker(audioRouteManager);
        this.updateSpeakerIcon("Speaker");
        this.currentAudioDevice = "Speaker";
    }

    /**
     * A memory error from the recorder keeps saving disabled even with a long enough clip.
     */
    private void updateSaveButton() {
        if (this.errorFromFull) {
            this.saveButton.setEnabled(false);
        }
        else {
            this.saveButton.setEnabled(this.hasEnoughDuration());
        }
    }

    /**
     * Example: a duration of 30000 with a position of 0 sets the bar's maximum to 30000 and shows
     * the whole 30000 as remaining.
     */
    private void updateSeekBarMax() {
        this.progressBar.setMax(this.recordedDuration);
        this.playTimeText.setText(CalendarDate.formatDuration(this.recordedDuration - this.playbackPosition));
    }

    /**
     * Any name other than the three known ones leaves the icons as they are.
     */
    private void updateSpeakerIcon(final String audioDevice) {
        if (!this.audioRouteUiActive) {
            return;
        }
        switch (audioDevice) {
            case "Earpiece":
                this.speakerOnButton.setVisibility(View.GONE);
                this.speakerOffButton.setVisibility(View.VISIBLE);
                this.bluetoothButton.setVisibility(View.GONE);
                DebugLog.logInfo(0, "SpeakerIconSwitch RecordActivity: EARPIECE");
                return;
            case "Speaker":
                this.speakerOnButton.setVisibility(View.VISIBLE);
                this.speakerOffButton.setVisibility(View.GONE);
                this.bluetoothButton.setVisibility(View.GONE);
                DebugLog.logInfo(0, "SpeakerIconSwitch RecordActivity: SPEAKER");
                return;
            case "Bluetooth":
                this.speakerOnButton.setVisibility(View.GONE);
                this.speakerOffButton.setVisibility(View.GONE);
                this.bluetoothButton.setVisibility(View.VISIBLE);
                DebugLog.logInfo(0, "SpeakerIconSwitch RecordActivity: BLUETOOTH");
                return;
            default:
                break;
        }
    }

    /**
     * Writes status bits to the draft only when the clip is longer than 1000. Example: urgency and
     * privacy together store 0x2100, which is 8448.
     */
    private void updateStatusFlags() {
        if (!this.isRecordingAllowed()) {
            return;
        }
        final ContentValues contentValues = new ContentValues();
        // Status bits: 0x2000 urgent, 0x100 private
        int status = 0;
        if (this.urgency) {
            status = (int) (0 | 0x2000L);
        }
        contentValues.put("status", Integer.valueOf(this.privacy ? (int) (status | 0x100L) : status));
        VnoteHelper.updateVnoteById(this, this.draftId, contentValues);
    }

    /**
     * Priority: a memory error, then an active voice call, then the share or send text for a clip
     * longer than 1000 that is not recording. When none applies the text is left unchanged.
     */
    private void updateStatusText() {
        final boolean recording = this.recorderPresenter != null && this.recorderPresenter.getState() == 11;
        if (this.errorFromFull) {
            this.statusText.setText(com.albebex.vvm.R.string.dialog_message_vnote_error_record_out_of_memory);
        }
        else if (VnoteManager.isInVoiceCall()) {
            this.statusText.setText(com.albebex.vvm.R.string.cannot_operate_during_voice_call);
        }
        else if (this.hasEnoughDuration() && !recording) {
            this.statusText.setText(this.replyVnoteId == 0 && this.recipientField.getRecipientsSize() <= 0
                    ? com.albebex.vvm.R.string.rec_ready_to_share
                    : com.albebex.vvm.R.string.rec_ready_to_send);
        }
    }

    /**
     * Shows the time still to play and moves the bar, unless the user is dragging it.
     */
    private void updatePlayProgress() {
        if (!this.scrubbing) {
            this.playTimeText.setText(CalendarDate.formatDuration(this.recordedDuration - this.playbackPosition));
            this.progressBar.setProgress(this.playbackPosition);
        }
    }

    /**
     * Example: a value of 5000 is shown as the formatted 5000, a slash, and the formatted cap of
     * 120500.
     */
    private void setRecordTimeText(final int durationMs) {
        this.recordTimeText.setText(CalendarDate.formatDuration(durationMs) + " / " + CalendarDate.formatDuration(120500L));
    }

    private void updateRecordTimeText() {
        this.recordTimeText.setText(CalendarDate.formatDuration(this.recordedDuration) + " / " + CalendarDate.formatDuration(120500L));
    }

    /**
     * The flag is set before the restart so that the reset callback blanks the record label.
     * Playback is stopped only when the player is in state 2.
     */
    private void rerecord() {
        this.discardPending = true;
        if (this.playerPresenter.getState() == 2) {
            this.stopRecordingIfActive();
        }
        this.setReplyLayoutClickable(false);
        this.errorFromFull = false;
        this.recorderPresenter.restart();
    }

    /**
     * Stops playback, with debug events around it, only when the clip is longer than 1000.
     */
    private void stopRecordingIfActive() {
        if (this.isRecordingAllowed()) {
            if (TimedEvent.isDebugging()) {
                TimedEvent.post(new VnoteLogFactory.PlaybackStopCallLog());
            }
            this.playerPresenter.stopPlayback();
            if (TimedEvent.isDebugging()) {
                TimedEvent.post(new VnoteLogFactory.PlaybackStopLog(true));
            }
        }
    }

    /**
     * Removes a finish that was posted 2000 ms after a greeting save and has not run yet.
     */
    private void cancelPendingFinish() {
        Handler pendingHandler = this.handler;
        if (pendingHandler != null && pendingHandler.hasMessages(21)) {
            this.handler.removeMessages(21);
        }
    }

    private void sendVsms() {
        String recipientEmails;
        String recipientMdns;
        RecentRecipients recents;
        if (this.replyVnoteId != 0) {
            String list = this.recipientsList;
            if (list != null && !list.equals("")) {
                StringBuilder emails = new StringBuilder();
                StringBuilder mdns = new StringBuilder(PhoneNumberHelper.getInstance().normalizeNumber(this.replyToName));
                StringTokenizer stringTokenizer = new StringTokenizer(this.recipientsList, ",");
                while (stringTokenizer.hasMoreTokens()) {
                    String token = stringTokenizer.nextToken();
                    if (token.contains("@")) {
                        emails.append(",");
                        emails.append(token);
                        continue;
                    }
                    mdns.append(",");
                    mdns.append(PhoneNumberHelper.getInstance().normalizeNumber(token));
                }
                // Every email was appended after a comma, so the first character is dropped; with
                // no emails the value is an empty string.
                if (emails.length() > 0) {
                    recipientEmails = emails.substring(1);
                } else {
                    recipientEmails = emails.toString();
                }
                recipientMdns = mdns.toString();
            } else {
                recipientMdns = PhoneNumberHelper.getInstance().normalizeNumber(this.replyToName);
                // With no extra recipients the emails column is written as null instead of an
                // empty string.
                recipientEmails = null;
            }
            CM_VnoteRecipient recipient = VnoteHelper.buildRecipient(this.replyToName);
            recents = VnoteManager.getInstance().getRecentList();
            recents.addRecipient(recipient.getAddress(), false);
        } else {
            recipientEmails = this.recipientField.joinRecipients(2);
            recipientMdns = this.recipientField.joinRecipients(1);
            recents = VnoteManager.getInstance().getRecentList();
            for (int i = 0; i < this.recipientField.getRecipients().size(); ++i) {
                recents.addRecipient(this.recipientField.getRecipients().get(i).getAddress(), false);
            }
        }
        // The recent-recipients list is saved before the draft is written, so it changes even when
        // a later step fails.
        recents.saveRecents();
        ContentValues values = new ContentValues();
        values.put("sender_name", VnoteManager.getFromNameOrDefault(VnoteHelper.getVoicemailNumber()));
        values.put("recipient_emails", recipientEmails);
        values.put("recipient_mdns", recipientMdns);
        // Writes the urgency and privacy bits in a separate update before the sender and
        // recipients are stored.
        this.updateStatusFlags();
        VvmAnalytics.logEvent("SEND_VSMS_MESSAGE");
        // A failed update shows dialog 248 and leaves sentFlag false, so the draft is still
        // deleted if the screen is later finished.
        if (!VnoteHelper.updateVnoteById(this, this.draftId, values)) {
            this.showDialog(248);
            DebugLog.logError(6, "vnote update failed");
            return;
        }
        // The file size is cast to int before being stored with the duration in the MIME row that
        // matches the file name.
        int fileSize = (int) VnoteFiles.getFileSize(this.recordedFilename);
        values.clear();
        values.put("duration", Integer.valueOf(this.recordedDuration));
        values.put("file_size", Integer.valueOf(fileSize));
        if (!VnoteHelper.updateVnoteMimeByName(this, this.draftId, this.recordedFilename, values)) {
            this.showDialog(248);
            DebugLog.logError(6, "MIME update failed");
            return;
        }
        // Dialog 20 comes from SubscriptionDialogs through the default branch of onCreateDialog.
        if (!VnoteHelper.sendDraft(this, this.draftId, "VSMS Compose", this.replyVnoteId)) {
            this.showDialog(20);
            return;
        }
        // sentFlag is set before finish so that onDestroy keeps the submitted draft.
        this.sentFlag = true;
        this.showSendToast();
        this.finish();
        DebugLog.logInfo(6, "Sending vnote to mdn: %s email: %s ", recipientMdns, recipientEmails);
    }
}
