/*
 * Drives a voice note through a beep-then-record sequence and reports each state change to a
 * RecorderCallback. startWaitForBeep stores the file name and two recording parameters, plays a
 * prompt tone and posts message 1 with a 400 ms delay. The handler then calls startRecording,
 * which creates or reuses the AudioRecorder and moves the state to RECORDING. onCommand maps
 * numeric commands to toggling, disabling, cancelling the beep wait, or dropping the pending
 * message. AudioRecorder reports back through update and setLevel, which stop recording and choose
 * RECORDED or NOT_READY from callback.hasRecording().
 */
package app.voicenote;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;

import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.StorageUtils;

import app.audio.AudioRouter;
import app.audio.AudioRecorder;
import app.audio.VolumeListener;

import app.log2.VvmLog;

import java.io.OutputStream;

public class VoiceNoteRecorder implements VolumeListener
{
    private int state;
    /**
     * Written only by advanceState when it leaves an active state: RECORDED if the callback
     * already has a recording, otherwise NOT_READY. toggleRecording restores it when leaving
     * RECORD_DISABLED.
     */
    private int nextState;
    private ToneGenerator toneGenerator;
    private AudioRecorder recorder;

    private Activity activity;
    private RecorderCallback callback;
    private String fileName;
    private int channelCount;
    private int sampleRate;
    private OutputStream outputStream;

    // Starts the actual recording once the beep delay has passed
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            // Message 1 is the delayed start posted by startWaitForBeep. stopTone and
            // cancelPendingTimeout remove it, so a cancelled wait does not go on to start
            // recording.
            case 1:
                startRecording();
                break;
            }
        }
    };

    public VoiceNoteRecorder(Activity activity, RecorderCallback callback)
    {
        this.activity = activity;
        this.callback = callback;

        // If construction throws, toneGenerator stays null: playTone then skips the beep, and
        // startWaitForBeep tries to create the generator again.
        try
        {
            if (toneGenerator == null)
            {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
            }
        }
        catch (Exception e)
        {
            VvmLog.error("ToneGen exception %s", e.toString());
        }
        state = RecorderCallback.STATE_NOT_READY;
    }

    String stateName(int s)
    {
        switch (s)
        {
        case RecorderCallback.STATE_NOT_READY:
            return new String("NOT_READY");
        case RecorderCallback.STATE_RECORDING:
            return new String("RECORDING");
        case RecorderCallback.STATE_RECORDED:
            return new String("RECORDED");
        case RecorderCallback.STATE_WAIT_FOR_BEEP:
            return new String("WAIT_FOR_BEEP");
        case RecorderCallback.STATE_RECORD_DISABLED:
            return new String("RECORD_DISABLED");
        default:
            // Unknown codes fall back to the number itself, so 15 is logged as "15".
            return new String("" + s);
        }
    }

    private void setState(int s)
    {
        VvmLog.debug("VnoteRecorder: Old state:" + stateName(state) + " New state: " + stateName(s));
        // The state is stored before the callback runs, so a callback that calls isBusy sees the
        // new state.
        state = s;
        callback.onStateChanged(s);
    }

    public boolean isBusy()
    {
        return ((state == RecorderCallback.STATE_RECORDING) || (state == RecorderCallback.STATE_WAIT_FOR_BEEP));
    }

    // Stop tones
    // And reset the handler
    private void stopTone()
    {
        // Dropping the pending start first makes sure a stopped beep cannot still trigger
        // startRecording.
        handler.removeMessages(1);
        if (toneGenerator != null)
        {
            toneGenerator.stopTone();
        }
    }

    private void cancelPendingTimeout()
    {
        if (handler != null && handler.hasMessages(1))
        {
            handler.removeMessages(1);
        }
    }

    private void playTone(int type)
    {
        // Play a tone if able to.
        if (toneGenerator != null)
        {
            // start the new tone (will stop any playing tone)
            toneGenerator.startTone(type);

            StrictMath.max(1, 400);
        }
    }

    private void advanceState()
    {
        // Ends in RECORD_DISABLED either way. If the state was already disabled, it only clears
        // the pending message and announces the state again, leaving nextState untouched.
        cancelPendingTimeout();

        if (state != RecorderCallback.STATE_RECORD_DISABLED)
        {
            if (state == RecorderCallback.STATE_WAIT_FOR_BEEP)
            {
                stopTone();
            }
            else if (state == RecorderCallback.STATE_RECORDING)
            {
                // stopRecording itself announces RECORDED, so the callback sees RECORDED briefly
                // before RECORD_DISABLED.
                stopRecording();
            }

            nextState = RecorderCallback.STATE_NOT_READY;
            if (callback.hasRecording())
            {
                nextState = RecorderCallback.STATE_RECORDED;
            }
        }
        setState(RecorderCallback.STATE_RECORD_DISABLED);
    }

    public void onCommand(int cmd)
    {
        switch (cmd)
        {
        case 3:
            toggleRecording();
            break;
        case 2:
            advanceState();
            // Pairs with the pauseMusic call in toggleRecording.
            AudioRouter.getInstance().resumeMusic();
            break;

        case 4:
            // Assigns state directly and then re-announces it, so the log shows the same old and
            // new state. For example, a wait for the beep with an existing recording becomes
            // RECORDED. In other states the current state is announced unchanged.
            if (state == RecorderCallback.STATE_WAIT_FOR_BEEP)
            {
                stopTone();
                state = RecorderCallback.STATE_NOT_READY;
                if (callback.hasRecording())
                {
                    state = RecorderCallback.STATE_RECORDED;
                }
            }
            setState(state);
            break;

        case 5:
            // Unlike case 4, this drops the pending start but leaves the tone playing and the
            // state as it is.
            cancelPendingTimeout();
            break;
        }
    }

    public void setOutputStream(OutputStream os)
    {
        // Passed to the recorder on the next startRecording; stopRecording and release clear it,
        // so each recording needs a fresh call.
        outputStream = os;
    }

    public void startWaitForBeep(String fileName, int channelCount, int sampleRate)
    {
        this.fileName = fileName;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        if (toneGenerator == null)
        {
            try
            {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
            }
            catch (Exception e)
            {
                VvmLog.error("ToneGen exception %s", e.toString());
            }
        }
        playTone(ToneGenerator.TONE_PROP_PROMPT);
        Message msg = Message.obtain();
        msg.what = 1;
        // Recording starts 400 ms after the prompt tone begins. WAIT_FOR_BEEP is announced only
        // after the message has been posted.
        handler.sendMessageDelayed(msg, 400);
        setState(RecorderCallback.STATE_WAIT_FOR_BEEP);
    }

    private void startRecording()
    {
        // Only logged; recording continues even if a recording already exists.
        if (callback.hasRecording())
        {
            // should not get here
            VvmLog.debug("VnoteRecorded before recording");
        }

        stopTone();
        // The recorder lives until release(). When it is reused, the file path, format, limit and
        // listener are set again, so each run uses the latest startWaitForBeep values.
        if (recorder == null)
        {
            recorder = new AudioRecorder(activity, fileName, channelCount, sampleRate, this, 1000);
        }
        else
        {
            recorder.setFilePath(StorageUtils.getStoragePath() + "/" + fileName);
            recorder.setAudioFormat(channelCount);
            recorder.setMaxDuration(sampleRate);
            recorder.setListener(this, 1000);
        }
        recorder.setOutputStream(outputStream);
        VvmLog.debug("startReallyRecording entered");
        recorder.start();
        setState(RecorderCallback.STATE_RECORDING);
    }

    private void toggleRecording()
    {
        // During a call, toggling disables recording instead of changing the state.
        if (PhoneNumberNormalizer.isInCall())
        {
            advanceState();
        }
        else
        {
            AudioRouter.getInstance().pauseMusic();
            // Toggling never starts a recording itself: it leaves RECORD_DISABLED for the
            // remembered nextState, or announces the current state again.
            if (state == RecorderCallback.STATE_RECORD_DISABLED)
            {
                setState(nextState);
            }
            else
            {
                setState(state);
            }
        }
    }

    public void stopRecording()
    {
        if (recorder != null)
            recorder.stop();
        // Clearing the stream means a later recording does not write to the previous stream unless
        // setOutputStream is called again.
        setOutputStream(null);
        setState(RecorderCallback.STATE_RECORDED);
    }

    public void release()
    {
        if (recorder != null)
        {
            recorder.releaseIfAllowed();
            // Nulling the field makes the next startRecording build a fresh recorder.
            recorder = null;
        }
        if (toneGenerator != null)
        {
            toneGenerator.release();
            // Recreated by the next startWaitForBeep.
            toneGenerator = null;
        }
        setOutputStream(null);
    }

    @Override
    public void update(int type, int options, int state, int currentIteration)
    {
        // Type 0 forwards options as the finish status. Type 1 with options 1 stops recording and
        // beeps, and options 2 only beeps. Every type 1 call then ends in RECORDED, with
        // onError(0), or in NOT_READY, depending on whether a recording exists.
        switch (type)
        {
        case 0:
            callback.onRecordingFinished(options);
            break;
        case 1:
        {
            if (options == 1)
            {
                stopRecording();
                if (toneGenerator != null)
                {
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);
                }

            }
            else if (options == 2)
            {
                if (toneGenerator != null)
                {
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);
                }
            }
            if (callback.hasRecording())
            {
                setState(RecorderCallback.STATE_RECORDED);
                callback.onError(0);
            }
            else
            {
                setState(RecorderCallback.STATE_NOT_READY);
            }
        }
        break;
        }
    }

    @Override
    public void setLevel(int level)
    {
        VvmLog.debug("OnAudioRecorderError - ErrorType =" + level);
        // Whatever the level, the recording is stopped, which moves to RECORDED, before the level
        // is passed to onError.
        if (level != 1)
        {
            stopRecording();
        }
        else
        {
            stopRecording();
        }
        callback.onError(level);
    }

    public String getRecordedPath()
    {
        // Needs a recorder: call it only after a recording has started and before release().
        return recorder.getFilePath();
    }

    public int getElapsedTime()
    {
        // Returns 0 when no recorder exists yet or after release().
        int duration = 0;
        if (recorder != null)
        {
            duration = recorder.getElapsedTime();
        }
        return duration;
    }
}
