/*
 * Drives one voice-note recording through a small state machine: not ready, waiting for the beep,
 * recording, recorded and disabled. prepareRecording saves the file name, sample rate and bit
 * rate, plays a prompt tone and posts a delayed handler message. When that message arrives 400 ms
 * later, startRecording builds or reconfigures an AudioRecorder and starts it. Every state change
 * goes through setState, which logs it and reports it to the RecorderCallback. Recorder progress
 * and errors arrive through onUpdate and onCode, call states through onDismissed, and numbered
 * commands through handleCommand; disabling saves in pendingState the state to restore once the
 * call ends.
 */
package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.media.AudioRecorder;
import app.media.AudioRouteManager;
import app.recipients.DialogDismissListener;
import app.telephony.EventListener;
import mms.VnoteLogFactory.RecordStatusEnterLog;
import mms.VnoteLogFactory.RecordStatusLog;
import mms.VnoteLogFactory.RecordStopCallLog;
import mms.VnoteLogFactory.RecordStopLog;

import java.io.OutputStream;

public class VnoteRecorder implements EventListener, DialogDismissListener {

  /**
   * State codes passed to the callback by setState; stateName turns each into a log label, and any
   * other value is logged as its number.
   */
  private static final int RECORD_STATE_NOT_READY = 10;
  private static final int RECORD_STATE_RECORDING = 11;
  private static final int RECORD_STATE_RECORDED = 12;
  private static final int RECORD_STATE_WAIT_FOR_BEEP = 13;
  private static final int RECORD_STATE_DISABLED = 14;

  private static final int MESSAGE_BEEP_COMPLETE = 1;

  /**
   * Delay in milliseconds between posting the beep and the handler starting the recorder.
   */
  private static final int BEEP_DURATION = 400; /* milli-seconds */

  private Activity activity;

  private RecorderCallback callback;

  private AudioRecorder recorder;

  /**
   * The four fields are saved by prepareRecording, so startRecording and restart can reuse them.
   */
  private String fileName;
  private int sampleRate;
  private OutputStream outputStream;
  private int bitRate;

  private int state;

  /**
   * Stays null if the constructor fails to create it, so every use checks for null and the
   * recorder then runs without beeps.
   */
  private ToneGenerator toneGenerator;

  // State to return to once recording is no longer disabled
  private int pendingState;

  /**
   * The no-argument Handler binds to the looper of the thread that builds this object, so
   * startRecording runs on that thread; any other message code is ignored.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(final Message msg) {
      switch (msg.what) {
        case MESSAGE_BEEP_COMPLETE: {
          /* Beep msg completes, so start recording msg */
          startRecording();
        }
      }
    }
  };

  public VnoteRecorder(final Activity activity, final RecorderCallback callback) {
    this.activity = activity;
    this.callback = callback;
    try {
      if (toneGenerator == null) {
        // Plays on the ring stream at volume 100, the top of ToneGenerator's 0 to 100 range.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, 100);
      }
    } catch (Exception e) {
      DebugLog.logError(6, "ToneGen exception %s", e.toString());
    }
    // Set directly rather than through setState, so the callback is not told about the initial
    // state.
    state = RECORD_STATE_NOT_READY;
  }

  private void disableRecording() {
    // Removed first so that a queued beep message cannot start the recorder after recording is
    // disabled.
    cancelPendingStart();
    if (state != RECORD_STATE_DISABLED) {
      if (state == RECORD_STATE_WAIT_FOR_BEEP) {
        stopBeep();
      } else if (state == RECORD_STATE_RECORDING) {
        finishRecording();
      }

      // Only computed on the first disable, so a ring followed by command 2 keeps the first saved
      // state. For example, a recording cut short while recording is allowed restores RECORDED
      // when the call ends.
      pendingState = callback.isRecordingAllowed() ? RECORD_STATE_RECORDED : RECORD_STATE_NOT_READY;
    }

    // Runs even when already disabled, which notifies the callback again.
    setState(RECORD_STATE_DISABLED);
    VnoteManager.getInstance().removeDialogDismissListener(this);
  }
  
  private void playTone(final int tone) {
    if (toneGenerator != null) {
      // The tone plays with no set length; stopBeep ends it when the delayed start fires or is
      // cancelled.
      toneGenerator.startTone(tone);
      StrictMath.max(1, BEEP_DURATION);
    }
  }

  public void finishRecording() {
    VnoteManager.getInstance().removeDialogDismissListener(this);
    if (TimedEvent.isDebugging()) {
      TimedEvent.post(new RecordStopCallLog());
    }
    if (recorder != null) {
      recorder.stop();
    }
    setOutputStream(null);
    // Reached from any state, so errors also end in RECORDED until a caller sets another state.
    setState(RECORD_STATE_RECORDED);
    if (TimedEvent.isDebugging()) {
      TimedEvent.post(new RecordStopLog(true));
    }
  }

  private void onCallEnded() {
    // Still in a voice call: the end of one call is treated like an interruption. Otherwise music
    // is paused and either the saved state or the current one is reported again.
    if (VnoteManager.isInVoiceCall()) {
      disableRecording();
    } else {
      AudioRouteManager.getInstance().pauseMusicPlayback();
      if (state == RECORD_STATE_DISABLED) {
        setState(pendingState);
      } else {
        setState(state);
      }
    }
  }
  
  private void cancelPendingStart() {
    if (handler != null) {
      if (handler.hasMessages(MESSAGE_BEEP_COMPLETE)) {
        handler.removeMessages(MESSAGE_BEEP_COMPLETE);
      }
    }
  }

  /**
   * The callback is notified even when the new state equals the old one, which handleCommand and
   * onCallEnded use to refresh the UI.
   */
  private void setState(final int state) {
    DebugLog.logDebug(6, "VnoteRecorder: Old state:" + stateName(this.state) + " New state: " + stateName(state));
    this.state = state;
    callback.onStateChanged(state);
  }

  @Override
  public void onUpdate(final int observerType, final int type, final int value, final int duration) {
    if (TimedEvent.isDebugging()) {
      TimedEvent.post(new RecordStatusLog(observerType, type));
    }
    // Type 0 forwards the value as progress; type 1 is an error report. Any other type only posts
    // the debug events.
    switch (observerType) {
      case 0: {
        callback.onProgress(type);
        break;
      }

      case 1: {
        // Handle an error during recording
        if (type == 1) {
          finishRecording();
          if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);
          }
          showDialogSafely(247);
        } else if (type == 2) {
          if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);
          }
        }
        // Overrides the RECORDED state set by finishRecording with NOT_READY when recording is no
        // longer allowed.
        if (callback.isRecordingAllowed()) {
          setState(RECORD_STATE_RECORDED);
          callback.onError(0);
        } else {
          setState(RECORD_STATE_NOT_READY);
        }
        break;
      }
    }
    if (TimedEvent.isDebugging()) {
      TimedEvent.post(new RecordStatusEnterLog());
    }
  }

   private void showDialogSafely(final int id) {
    // Returns without showing the dialog while the activity is finishing.
    if (activity.isFinishing()) {
      return;
    }
    activity.showDialog(id);
  }

  /**
   * Registers (once) for call-state changes before the beep, then enters
   * WAIT_FOR_BEEP; the actual start happens in the handler 400 ms later.
   */
  public void prepareRecording(final String fileName, final int sampleRate, final int bitRate) {
    VnoteManager.getInstance().removeDialogDismissListener(this);
    VnoteManager.getInstance().addProgressListener(this);

    this.fileName = fileName;
    this.sampleRate = sampleRate;
    this.bitRate = bitRate;
    playTone(ToneGenerator.TONE_PROP_PROMPT);
    // The message code lets cancelPendingStart and stopBeep remove it before it fires.
    Message msg = Message.obtain();
    msg.what = MESSAGE_BEEP_COMPLETE;
    handler.sendMessageDelayed(msg, BEEP_DURATION);
    setState(RECORD_STATE_WAIT_FOR_BEEP);
  }

  public void setOutputStream(final OutputStream outputStream) {
    this.outputStream = outputStream;
  }

  public int getRecordedLength() {
    if (recorder != null) {
      // Zero when no recorder exists yet, or after release or a failed start.
      return recorder.getDuration();
    }
    return 0;
  }

  public void handleCommand(final int cmd) {
    switch (cmd) {
      // Command 2 disables recording and resumes music; 4 cancels a waiting beep; 3 handles a call
      // end; 5 drops a queued start without stopping the tone or changing state.
      case 2: {
        disableRecording();
        AudioRouteManager.getInstance().resumeMusicPlayback();
        break;
      }
      case 4: {
        if (state == RECORD_STATE_WAIT_FOR_BEEP) {
          stopBeep();
          // Assigned directly, so the setState call below logs the same old and new state and
          // notifies the callback once.
          state = callback.isRecordingAllowed() ? RECORD_STATE_RECORDED : RECORD_STATE_NOT_READY;
        }

        setState(state);
        break;
      }
      case 3: {
        onCallEnded();
        break;
      }

      case 5: {
        cancelPendingStart();
        break;
      }
    }
  }

  private void stopBeep() {
    // When called from startRecording the message has already been delivered, so only stopping the
    // tone has an effect there.
    handler.removeMessages(MESSAGE_BEEP_COMPLETE);
    if (toneGenerator != null) {
      toneGenerator.stopTone();
    }
  }

  private void startRecording() {
    if (callback.isRecordingAllowed()) {
        DebugLog.logError(6, "VnoteRecorded before recording");
    }
    stopBeep();
    // A recorder kept from an earlier start is reconfigured instead of rebuilt. For example, the
    // file name note1 gives the storage directory followed by /note1.
    if (recorder == null) {
      recorder =
          new AudioRecorder(fileName, sampleRate, bitRate, this, 1000);
    } else {
      recorder.setOutputPath(VnoteHelper.getVnoteStorageDir() + "/" + fileName);
      recorder.setEncoding(sampleRate);
      recorder.setMaxDuration(bitRate);
      recorder.setListener(this, 1000);
    }
    recorder.setOutputStream(outputStream);
    if (recorder.start()) {
      DebugLog.logInfo(6, "startReallyRecording entered");
      setState(RECORD_STATE_RECORDING);
    } else {
      // A failed start drops the recorder, so the next attempt builds a new one.
      recorder.releaseIfNotPcm();
      recorder = null;
      setState(RECORD_STATE_NOT_READY);
    }
  }

  public void release() {
    if (recorder != null) {
      // After this getRecordedLength returns 0 and the next start builds a new recorder.
      recorder.releaseIfNotPcm();
      recorder = null;
    }
    setOutputStream(null);
  }

  String stateName(final int value) {
    String stateName;

    switch (value) {
      case RECORD_STATE_NOT_READY:
        stateName = new String("NOT_READY");
      break;

      case RECORD_STATE_RECORDING:
        stateName = new String("RECORDING");
      break;

      case RECORD_STATE_RECORDED:
        stateName = new String("RECORDED");
      break;

      case RECORD_STATE_WAIT_FOR_BEEP:
        stateName = new String("WAIT_FOR_BEEP");
      break;

      case RECORD_STATE_DISABLED:
        stateName = new String("RECORD_DISABLED");
      break;

      default:
        stateName = new String("" + value);
      break;
    }
    return stateName;
  }

  /**
   * isRecordingAllowed chooses between RECORDED and NOT_READY after errors, disables and cancelled
   * beeps; onError receives 0 from onUpdate or the code from onCode.
   */
  public interface RecorderCallback {

    public void onStateChanged(int state);

    public void onProgress(int duration);

    public boolean isRecordingAllowed();

    public void onError(int intent);
  }

  @Override
  public void onCode(final int phoneState) {
    // Code 1 shows dialog 248 and any other code shows 249; both finish the recording before the
    // callback hears the code.
    DebugLog.logError(6, "OnAudioRecorderError - ErrorType =" + phoneState);
    if (phoneState != 1) {
      showDialogSafely(249);
      finishRecording();
    } else {
      showDialogSafely(248);
      finishRecording();
    }
    callback.onError(phoneState);
  }

  @Override
  public void onDismissed(final int code) {
    DebugLog.logDebug(6, "onPhoneStateChanged: " + code);
    // Compared with TelephonyManager call states: idle ends the interruption, ringing disables
    // recording, and off-hook or any other code does nothing.
    switch (code) {
      case TelephonyManager.CALL_STATE_IDLE:
        onCallEnded();
      break;

      case TelephonyManager.CALL_STATE_RINGING:
        disableRecording();
      break;

      case TelephonyManager.CALL_STATE_OFFHOOK:
      break;
    }
  }
  
  public int getState() {
    return state;
  }
  
  /**
   * Stops but keeps the recorder, then replays the beep with the saved settings, so startRecording
   * reconfigures the same object.
   */
  public void restart() {
    if (recorder != null) {
      recorder.stop();
    }    
    setState(RECORD_STATE_NOT_READY);
    prepareRecording(fileName, sampleRate, bitRate);
  }
}
