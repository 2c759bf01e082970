/*
 * Records microphone audio to a file or stream, choosing one of two engines from the pair of
 * output and audio format codes. PCM pairs (output 100 or 106 with audio 11 or 12) go through
 * AudioRecord: a Handler task reads buffers and writes them to an OutputStream, and for files it
 * wraps the data in a WAV header whose size fields are patched at the end. Every other pair goes
 * through MediaRecorder, which encodes to a file descriptor while a Handler task polls the elapsed
 * time. Both engines share one integer state (IDLE, READY, RECORDING, STOP_COMPLETE, ERROR), the
 * elapsed time and the progress task. The format, rate, path, stream and duration setters work
 * only while IDLE, so they must run before start(), and stop() finishes whichever engine is
 * running. Progress, end status and error codes reach the VolumeListener through update and
 * setLevel.
 */
package app.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import app.log2.VvmLog;

import com.dallenia.common.utils.StorageUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class AudioRecorder implements MediaRecorder.OnErrorListener,
        MediaRecorder.OnInfoListener, AudioRecord.OnRecordPositionUpdateListener {
    /**
     * Why the MediaRecorder engine stopped: 0 for none, 1 for stop(), 2 for reaching the maximum
     * duration. updateProgress reads it and then clears it.
     */
    private int mStopReason = 0;
    /**
     * In milliseconds. MediaRecorder is always given at least this much maximum duration, the
     * automatic stop fires this long before the maximum, and it is the upper limit of the polling
     * delay.
     */
    private static final int RECORDER_MIN_REMAINING = 300;
    /**
     * Delay in milliseconds between PCM buffer reads, and before the first MediaRecorder poll.
     */
    private static final int RECORDING_TIMER_PERIOD = 100;

    /**
     * Values held by m_State; stateName turns them into log labels.
     */
    private static int UNKNOWN = -1;
    private static int IDLE = 0;
    private static int RECORDING = 1;
    private static int READY = 2;
    private static int STOP_COMPLETE = 3;
    private static int ERROR = 4;
    private int BITS_IN_BYTE = 8;
    private int m_State = UNKNOWN;

    /**
     * Recorded time in milliseconds. The PCM engine derives it from the bytes written, and the
     * MediaRecorder engine adds up clock intervals in updateElapsed.
     */
    private int mElapsedMs = 0;

    private MediaRecorder mRecorder = null;

    /**
     * Output of the MediaRecorder engine. Its descriptor goes to setOutputFile, and it is closed
     * by reset, releaseMediaRecorder, release, or a failed start.
     */
    private FileOutputStream mFileOutputStream = null;

    /**
     * PCM loop flag. readAudioChunk stops rescheduling itself once this is false.
     */
    private boolean mRecording = false;
    private AudioRecord mAudioRecord = null;
    private int mBufferSize = 0;
    private byte[] mBuffer = null;
    /**
     * Count of PCM data bytes written after the header. It drives the elapsed time and the two
     * size fields patched into the WAV header.
     */
    private long mBytesWritten = 0;

    /**
     * Set only when the caller supplied no stream. mOutStream then wraps this file's descriptor,
     * so the PCM data follows the header in the same file.
     */
    private RandomAccessFile mWavFile = null;
    private OutputStream mOutStream = null;

    private int mChannels = 0;
    private int mBitrate = 0;
    private int mSamplerate = 0;
    private int mOutputFormat = 0;

    private String mFilePath = null;

    private int mSource = 0;
    /**
     * elapsedRealtime at the last elapsed update. updateElapsed adds the difference to the elapsed
     * time and moves this value forward.
     */
    private long mStartTime = 0;
    /**
     * Handler() with no arguments binds to the constructing thread's Looper, so that thread needs
     * one. Every task runs on it.
     */
    protected Handler mHandler = new Handler();
    /**
     * A single runnable reused for every postDelayed. Which start path created it decides what it
     * does: it reads audio chunks on the PCM path and polls progress on the MediaRecorder path.
     */
    private Runnable mProgressTask;
    private int mPollInterval = -1;
    private VolumeListener mVolumeListener = null;
    private int mAudioFormat;
    /**
     * In milliseconds; -1 means no limit.
     */
    private long mMaxDuration;

    /**
     * Defaults are mono, 44100 Hz, 128000 bit/s, audio format 13 and output format 101. The
     * setters run while the state is IDLE. setAudioFormat runs last so that it can derive the
     * output format, sample rate and bit rate from the requested format. The file path is the
     * storage directory and the filename joined by "/".
     */
    public AudioRecorder(Context context, String filename, int format, int maxDuration,
            VolumeListener volumeListener, int pollInterval) {
        super();
        mChannels = 1;
        mAudioFormat = 13;
        mOutputFormat = 101;
        mSamplerate = 44100;
        mBitrate = 128000;
        setState(IDLE);
        setFilePath(StorageUtils.getStorageDir() + "/" + filename);
        setListener(volumeListener, pollInterval);
        setMaxDuration(maxDuration);
        setAudioFormat(format);
    }

    /**
     * Builds a fresh MediaRecorder and returns to IDLE with a zero start time. If construction
     * throws, the state becomes ERROR, and startMediaRecorder then refuses to run.
     */
    private void createRecorder() {
        try {
            mRecorder = new MediaRecorder();
            setState(IDLE);
            mStartTime = 0;
        } catch (Exception e) {
            VvmLog.error("error: " + e.toString());
            setState(ERROR);
        }
    }

    /**
     * Acts only while RECORDING. It adds the last interval to the elapsed time before stopping, so
     * the final time includes it. Exceptions from stop or release are logged and the state still
     * becomes STOP_COMPLETE, so the polling task can carry out the release.
     */
    private void completeStop(int stopReason) {
        if (getState() != RECORDING) {
            VvmLog.debug("RecorderStopComplete Invalid State... " + getState());
            return;
        }

        mStopReason = stopReason;
        try {
            // Must run before the state changes, because updateElapsed counts only while the state
            // is RECORDING.
            updateElapsed();
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        } catch (Exception e) {
            VvmLog.error("error: " + e.toString());
        }
        // On its next run, updateProgress sees STOP_COMPLETE and handles the release and the end
        // notification.
        setState(STOP_COMPLETE);
    }

    /**
     * Called from onError; acts only in RECORDING or ERROR. It tears down the recorder and the
     * output file, cancels polling, creates a new recorder in IDLE and zeroes the elapsed time. If
     * any step throws, the state is forced to IDLE anyway.
     */
    private void reset() {
        if (getState() != RECORDING && getState() != ERROR) {
            VvmLog.debug("Media Recorder Stopped... " + getState());
            return;
        }
        try {
            if (mRecorder != null) {
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }

            if (mFileOutputStream != null) {
                try {
                    mFileOutputStream.close();
                } catch (IOException e) {
                    // Ignore exception
                }
                mFileOutputStream = null;
            }

            // clean up
            stopTimer();
            createRecorder();

            setElapsedMs(0);

            VvmLog.debug("Media Recorder Reset...");
        } catch (Exception e) {
            setState(IDLE);
            setElapsedMs(0);
            VvmLog.error("error: " + e.toString());
        }

    }

    /**
     * Registers this object for error and info callbacks and limits the recorder to the remaining
     * time. Example: with a maximum of 10000 and 0 elapsed, the limit is 10000. With 9800 elapsed
     * only 200 remain, which is not above 300, so the limit becomes 300.
     */
    private void configureRecorder() {
        mRecorder.setOnErrorListener(AudioRecorder.this);
        mRecorder.setOnInfoListener(AudioRecorder.this);

        // set the max duration of the recorder
        if (getMaxDuration() == -1) {
            // A max duration of -1 means no limit, so none is set.
        } else if ((getMaxDuration() - getElapsedMs()) > RECORDER_MIN_REMAINING) {
            mRecorder.setMaxDuration((int) (getMaxDuration() - getElapsedMs()));
        } else {
            mRecorder.setMaxDuration(RECORDER_MIN_REMAINING);
        }

        return;
    }

    /**
     * Acts only in STOP_COMPLETE. It releases the recorder, closes the output file so its contents
     * are complete, stops polling, and creates a new recorder, which returns the state to IDLE so
     * the next start can run.
     */
    private void releaseMediaRecorder() {
        if (getState() != STOP_COMPLETE) {
            VvmLog.debug("Cannot Stop Media Recorder... " + getState());
            return;
        }

        try {
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }

            if (mFileOutputStream != null) {
                try {
                    mFileOutputStream.close();
                } catch (IOException e) {
                    // Ignore exception
                }
                mFileOutputStream = null;
            }

            // clean up
            stopTimer();
            createRecorder();
        } catch (Exception e) {
            setState(IDLE);
            VvmLog.error("error: " + e.toString());
        }
    }

    private void setElapsedMs(int elapsedMs) {
        mElapsedMs = elapsedMs;
    }

    /**
     * Counts only while RECORDING. Example: a start of 5000 and a current time of 5250 add 250 ms,
     * and the start becomes 5250, so repeated calls never count the same interval twice.
     */
    private void updateElapsed() {
        if (getState() == RECORDING) {
            long oldTime = mStartTime;
            long newTime = SystemClock.elapsedRealtime();
            mElapsedMs += (int) (newTime - oldTime);
            mStartTime = newTime;
        }
    }

    private void setState(int newState) {
        String oldStateString = stateName(m_State);
        m_State = newState;
        String newStateString = stateName(m_State);
        VvmLog.debug("Old state: " + oldStateString + " ; New State: " + newStateString + " ;");
    }

    /**
     * Mode 0 carries the elapsed milliseconds as its status, and mode 1 signals the end with
     * status 1 or 2. The update is dropped when no listener is set.
     */
    private void notifyUpdate(int mode, int status, int total, int current) {
        if (mVolumeListener != null) {
            mVolumeListener.update(mode, status, total, current);
        }
    }

    /**
     * Any value outside the table is labelled "Unknown".
     */
    private static String stateName(int state) {
        switch (state) {
            case 0:
                return new String("IDLE");
            case 1:
                return new String("RECORDING");
            case 2:
                return new String("READY");
            case 3:
                return new String("STOP_COMPLETE");
            case 4:
                return new String("ERROR");
            case -1:
                return new String("UNKNOWN");
            default:
                return new String("Unknown");
        }
    }

    /**
     * Tears down the PCM engine without finishing the header. It releases AudioRecord, closes the
     * WAV file or else the caller's stream, cancels any pending read and returns to IDLE. When a
     * WAV file exists, only the file is closed.
     */
    private void releaseResources() {
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        if (mWavFile != null) {
            try {
                mWavFile.close();
            } catch (IOException e) {
                // Ignore bad file close.
            }
            mWavFile = null;
        } else if (mOutStream != null) {
            try {
                mOutStream.close();
            } catch (IOException e) {
                // Ignore bad stream close.
            }
            mOutStream = null;
        }

        mHandler.removeCallbacks(mProgressTask);

        setState(IDLE);
    }

    /**
     * Valid only while RECORDING. It first clears mRecording and removes the pending task so no
     * further reads happen. It then computes the final time from the bytes written, releases
     * AudioRecord, patches the header, closes the output, returns to IDLE and reports the final
     * time and end status.
     */
    private boolean finishWav() {

        if (RECORDING != getState()) {
            VvmLog.error("Invalid state.");
            notifyError(5);
            return false;
        }

        mRecording = false;
        mHandler.removeCallbacks(mProgressTask);
        // Example: 16-bit mono at 44100 Hz gives 705600 bit/s, so 88200 bytes give 8000 * 88200 /
        // 705600 = 1000 ms.
        setElapsedMs((int) (8000 * mBytesWritten / getPcmBitRate()));

        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        if (mWavFile != null) {
            try {
                byte[] wavHeader = new byte[4];
                // Offset 4 holds the RIFF chunk size, little-endian: the data bytes plus the 36
                // header bytes that follow the first 8.
                mWavFile.seek(4);
                // Example: 88200 data bytes give 88236, which is written as the bytes 0xAC, 0x58,
                // 0x01, 0x00.
                wavHeader[0] = (byte) ((mBytesWritten + 36) % 256);
                wavHeader[1] = (byte) ((mBytesWritten + 36) / 256 % 256);
                wavHeader[2] = (byte) ((mBytesWritten + 36) / 65536 % 256);
                wavHeader[3] = (byte) ((mBytesWritten + 36) / 16777216 % 256);
                mWavFile.write(wavHeader, 0, 4);
                // Offset 40 holds the data chunk size, equal to the bytes written.
                mWavFile.seek(40);
                wavHeader[0] = (byte) (mBytesWritten % 256);
                wavHeader[1] = (byte) (mBytesWritten / 256 % 256);
                wavHeader[2] = (byte) (mBytesWritten / 65536 % 256);
                wavHeader[3] = (byte) (mBytesWritten / 16777216 % 256);
                mWavFile.write(wavHeader, 0, 4);
                mWavFile.close();
                mWavFile = null;
            } catch (IOException e) {
                notifyError(5);
                String outputName = getFilePath();
                if (outputName != null) {
                    VvmLog.error("Unable to finish: " + outputName);
                } else {
                    VvmLog.error("Unable to finish. File name is null!? ");
                }
            }
            // Reached with a file still set only if a write or close above threw; the file is
            // closed again and dropped.
            if (mWavFile != null) {
                try {
                    mWavFile.close();
                } catch (IOException e) {
                    // Ignore bad file close.
                }
                mWavFile = null;
            }
            // This stream wrapped the WAV file's descriptor, which is now closed, so it is only
            // dropped.
            mOutStream = null;
        } else if (mOutStream != null) {
            // A stream supplied by the caller is flushed and closed here.
            try {
                mOutStream.flush();
                mOutStream.close();
            } catch (IOException e) {
                // Ignore bad stream close.
            }
            mOutStream = null;
        }

        setState(IDLE);
        notifyUpdate(0, getElapsedMs(), 0, 0);

        // Ending within 300 ms of the maximum counts as reaching it and sends status 1; any
        // earlier end sends status 2.
        if ((getMaxDuration() - RECORDER_MIN_REMAINING) < getElapsedMs()) {
            notifyUpdate(1, 1, 0, 0);
        } else {
            notifyUpdate(1, 2, 0, 0);
        }
        return true;
    }

    private int getSource() {
        return mSource;
    }

    /**
     * Bits per second of the PCM data actually read; the bit rate setting does not change it.
     */
    private long getPcmBitRate() {
        // Example: 44100 * 1 channel * 2 bytes * 8 = 705600 bit/s. Format 11 counts 1 byte per
        // sample.
        return (long) getSampleRate() * getChannels() * (getAudioFormat() == 11 ? 1 : 2)
                * BITS_IN_BYTE;
    }

    /**
     * Checks, in order, that the state is IDLE, that no AudioRecord exists and that an output
     * exists. It maps format 11 or 12 to 8-bit or 16-bit PCM, sizes the buffer, creates the
     * AudioRecord, and opens the WAV file when no stream was given. Each failure reports code 5
     * and returns false with the state still IDLE; success moves to READY.
     */
    private boolean prepareAudioRecord() {
        // Make sure we're idle.
        if (IDLE != getState()) {
            VvmLog.error("Invalid state.");
            notifyError(5);
            return false;
        }

        if (null != mAudioRecord) {
            VvmLog.error("Recorder already exists.");
            notifyError(5);
            return false;
        }

        // There has to be an output.
        if ((null == getFilePath()) && (null == mOutStream)) {
            VvmLog.error("There are no output.");
            notifyError(5);
            return false;
        }

        // make sure we can accomodate the audio format.
        int encoding;
        switch (getAudioFormat()) {
            case 11: // 8-bit
                encoding = AudioFormat.ENCODING_PCM_8BIT;
                break;
            case 12:
                encoding = AudioFormat.ENCODING_PCM_16BIT;
                break;
            default:
                VvmLog.error("Invalid Audio format suplied for Audio Record");
                notifyError(5);
                return false;
        }

        // Use eight times the minimum buffer size.
        mBufferSize = 8 * AudioRecord.getMinBufferSize(getSampleRate(), getChannels(), encoding);
        mBuffer = new byte[mBufferSize];

        // Create the AudioRecord object.
        try {
            // Only IllegalArgumentException is caught here; any other exception from the
            // constructor propagates to the caller.
            mAudioRecord = new AudioRecord(getSource(),
                    getSampleRate(), getChannels(), encoding, mBufferSize);
        } catch (IllegalArgumentException e) {
            VvmLog.error("Fail to make AudioRecord.");
            notifyError(5);
            return false;
        }

        // If there is no output stream, make a wav file.
        if (null == mOutStream) {
            try {
                mWavFile = new RandomAccessFile(getFilePath(), "rw");
                // The stream shares the file's descriptor and position, so data written through it
                // lands after the 44 header bytes that mWavFile writes first.
                mOutStream = new FileOutputStream(mWavFile.getFD());
            } catch (FileNotFoundException e) {
                VvmLog.error("Unable to open file:" + getFilePath());
                mAudioRecord.release();
                mAudioRecord = null;
                mWavFile = null;
                mOutStream = null;
                notifyError(5);
                return false;
            } catch (IOException e) {
                VvmLog.error("Generic error:" + e.getMessage());
                mAudioRecord.release();
                mAudioRecord = null;
                mWavFile = null;
                mOutStream = null;
                notifyError(5);
                return false;
            }
        }

        setState(READY);
        return true;
    }

    /**
     * Needs the READY state, AudioRecord and stream left by prepareAudioRecord. It resets the
     * counters, writes a 44-byte header whose size fields are zero until finishWav patches them,
     * starts capture, moves to RECORDING and schedules the first read 100 ms later.
     */
    private synchronized boolean startPcmRecording() {
        if (READY != getState()) {
            VvmLog.error("Invalid state.");
            notifyError(5);
            return false;
        }
        if (null == mAudioRecord) {
            VvmLog.error("Recorder not ready.");
            notifyError(5);
            return false;
        }
        if (null == mOutStream) {
            VvmLog.error("Recorder not ready.");
            notifyError(5);
            return false;
        }

        mStartTime = SystemClock.elapsedRealtime();
        mRecording = true;
        setElapsedMs(0);
        mBytesWritten = 0;

        if (null != mWavFile) {
            // Write the wav file header.
            byte[] wavHeader = new byte[56];
            // Bytes per sample: 1 for format 11, otherwise 2. It also serves as the block
            // alignment and sets the bits per sample.
            byte audioByteLength = (byte) (getAudioFormat() == 11 ? 1
                    : 2);
            wavHeader[0] = 'R';
            wavHeader[1] = 'I';
            wavHeader[2] = 'F';
            wavHeader[3] = 'F';
            // Placeholder for the RIFF size, patched by finishWav.
            wavHeader[4] = 0;
            wavHeader[5] = 0;
            wavHeader[6] = 0;
            wavHeader[7] = 0;
            wavHeader[8] = 'W';
            wavHeader[9] = 'A';
            wavHeader[10] = 'V';
            wavHeader[11] = 'E';
            wavHeader[12] = 'f';
            wavHeader[13] = 'm';
            wavHeader[14] = 't';
            wavHeader[15] = ' ';
            wavHeader[16] = 16; // subChunkSize
            wavHeader[17] = 0;
            wavHeader[18] = 0;
            wavHeader[19] = 0;
            wavHeader[20] = 1; // PCM format
            wavHeader[21] = 0;
            wavHeader[22] = (byte) (getChannels() % 256);
            wavHeader[23] = 0;
            // Sample rate, little-endian: 44100 is 0xAC44 and is written as 0x44, 0xAC, 0x00,
            // 0x00.
            wavHeader[24] = (byte) (getSampleRate() % 256);
            wavHeader[25] = (byte) (getSampleRate() / 256 % 256);
            wavHeader[26] = (byte) (getSampleRate() / 65536 % 256);
            wavHeader[27] = (byte) (getSampleRate() / 16777216 % 256);
            // Byte-rate field computed as the sample rate times the bytes per sample: 44100 * 2 =
            // 88200.
            wavHeader[28] = (byte) (getSampleRate() * audioByteLength % 256);
            wavHeader[29] = (byte) (getSampleRate() * audioByteLength / 256 % 256);
            wavHeader[30] = (byte) (getSampleRate() * audioByteLength / 65536 % 256);
            wavHeader[31] = (byte) (getSampleRate() * audioByteLength / 16777216 % 256);
            wavHeader[32] = audioByteLength; // blockAlign
            wavHeader[33] = 0;
            wavHeader[34] = (byte) (audioByteLength * BITS_IN_BYTE);
            wavHeader[35] = 0;
            wavHeader[36] = 'd';
            wavHeader[37] = 'a';
            wavHeader[38] = 't';
            wavHeader[39] = 'a';
            // Placeholder for the data size, patched by finishWav.
            wavHeader[40] = 0;
            wavHeader[41] = 0;
            wavHeader[42] = 0;
            wavHeader[43] = 0;

            // Write the wav file header.
            try {
                // Only the first 44 bytes of the 56-byte array are written.
                mWavFile.write(wavHeader, 0, 44);
            } catch (IOException e) {
                notifyError(5);
                return false;
            }
        }

        // Start recording.
        try {
            // If this throws, the state stays READY and AudioRecord stays allocated; stop() then
            // frees them through stopByState.
            mAudioRecord.startRecording();
        } catch (IllegalStateException e) {
            VvmLog.error("Unable to start recording.");
            notifyError(5);
            return false;
        }

        setState(RECORDING);

        // Prime the pump.
        mProgressTask = new Runnable() {
            public void run() {
                readAudioChunk();
            }
        };
        mHandler.postDelayed(mProgressTask, 100);
        return true;
    }

    /**
     * One step of the PCM loop, run on the handler thread. Each successful step schedules the
     * next. Any false return ends the loop without changing the state, so stop() is still needed
     * to finish the file.
     */
    private synchronized boolean readAudioChunk() {
        // Make sure we want one more step.
        if (!mRecording) {
            return false;
        }

        // Once the elapsed time passes the maximum, reading stops, but the state stays RECORDING
        // until stop().
        if (getMaxDuration() != -1 && getMaxDuration() < getElapsedMs()) {
            return false;
        }

        if (null == mAudioRecord) {
            VvmLog.error("Media object is null.");
            return false;
        }

        // The result is the number of bytes read, or a negative error code.
        int result = mAudioRecord.read(mBuffer, 0, mBufferSize);
        switch (result) {
            case AudioRecord.ERROR_INVALID_OPERATION:
                VvmLog.error("AudioRecord::step:: Invalid Operation.");
                return false;
            case AudioRecord.ERROR_BAD_VALUE:
                VvmLog.error("AudioRecord::step:: Bad Value.");
                return false;
            case 0:
                VvmLog.error("AudioRecord::step::Zero byte received.");
                return false;
            default:
                if (result < 0) {
                    VvmLog.error("AudioRecord::step:: Error " + result);
                    return false;
                }
                try {
                    mOutStream.write(mBuffer, 0, result);
                    mBytesWritten += result;
                } catch (IOException e) {
                    VvmLog.error("Output fail with message:" + e.getMessage());
                    return false;
                }
                break;
        }

        // The elapsed time comes from the total bytes written, not from the clock.
        setElapsedMs((int) (8000 * mBytesWritten / getPcmBitRate()));
        notifyUpdate(0, getElapsedMs(), 0, 0);

        // Schedule the next read.
        mHandler.postDelayed(mProgressTask, RECORDING_TIMER_PERIOD);

        return true;
    }

    /**
     * Picks the PCM teardown for the current state. RECORDING finishes the WAV file; IDLE, READY
     * and ERROR only release. Any other state is logged and returns false.
     */
    private synchronized boolean stopByState() {
        if (IDLE == getState()) {
            releaseResources();
            return true;
        }

        if (RECORDING == getState()) {
            return finishWav();
        }

        if (READY == getState()) {
            releaseResources();
            return true;
        }

        if (ERROR == getState()) {
            releaseResources();
            return true;
        }

        VvmLog.error("Unhandled state.");
        return false;
    }

    /**
     * Error codes go out through setLevel: 5 for state, setup and I/O failures, 6 for a missing
     * path, and 1 for MediaRecorder errors.
     */
    private void notifyError(int error) {

        if (mVolumeListener != null) {
            mVolumeListener.setLevel(error);
        }
    }

    private int getState() {
        return m_State;
    }

    /**
     * The MediaRecorder polling task. In STOP_COMPLETE it releases the recorder, sends the end
     * status chosen by the stop reason, clears the reason and returns, which ends the polling.
     * While RECORDING it updates and reports the elapsed time and stops automatically 300 ms
     * before the maximum. It then reschedules itself.
     */
    private void updateProgress() {
        VvmLog.debug("Recorder state m_State = " + getState());

        if (getState() == STOP_COMPLETE) {
            // Stop reason 2 means the max duration was reached
            if (mStopReason == 2) {
                releaseMediaRecorder();
                notifyUpdate(1, 1, 0, 0);
            } else {
                releaseMediaRecorder();
                notifyUpdate(1, 2, 0, 0);
            }
            mStopReason = 0;
            return;
        }

        // The delay is the smallest of 300, the poll interval and the remaining time. Example:
        // with a poll interval of 100, a maximum of 10000 and 9950 elapsed, 300 becomes 100 and
        // then 50.
        long delay = RECORDER_MIN_REMAINING;

        if (getState() == RECORDING) {
            updateElapsed();
            notifyUpdate(0,
                    getElapsedMs(), 0, 0);

            // Check if we need automatically stop the audio recording
            if (getMaxDuration() != -1 && getElapsedMs() >= (getMaxDuration() - RECORDER_MIN_REMAINING)) {
                completeStop(2);
            }
        }

        if (mPollInterval < delay) {
            delay = mPollInterval;
        }

        // check if the  remaning time before we hit max duration is < pollInterval
        if (getMaxDuration() != -1 && (getMaxDuration() - getElapsedMs()) < delay) {
            delay = getMaxDuration() - getElapsedMs();
        }

        mHandler.postDelayed(mProgressTask, delay);
    }

    /**
     * Creates the polling task. It must exist before startMediaRecorder calls startTimer.
     */
    private void initTimer() {
        mProgressTask = new Runnable() {
            public void run() {
                updateProgress();
            }
        };
    }

    /**
     * Allowed in IDLE, RECORDING or STOP_COMPLETE. It moves to ERROR first, frees the recorder and
     * file, stops polling, drops the listener and zeroes the time. The setters then refuse until
     * start() on the MediaRecorder path calls createRecorder, which returns the state to IDLE.
     */
    private void release() {
        if (getState() != IDLE && getState() != RECORDING && getState() != STOP_COMPLETE) {
            VvmLog.debug("AudioRecorder - Release Invalid State " + getState());
            return;
        }

        VvmLog.debug("MediaRecord - Release Called");

        try {
            setState(ERROR);
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }

            if (mFileOutputStream != null) {
                try {
                    mFileOutputStream.close();
                } catch (IOException e) {
                    // Ignore exception
                }
                mFileOutputStream = null;
            }

            stopTimer();
            clearListener();
            setElapsedMs(0);
            mStartTime = 0;
        } catch (Exception e) {
            VvmLog.error("error: " + e.toString());
            setState(ERROR);
        }
    }

    /**
     * Requires the IDLE recorder made by createRecorder. MediaRecorder needs its calls in this
     * order: source, output format, encoder, then the remaining settings, then prepare, then
     * start. On any exception it stops the timer, closes the file, releases the recorder, reports
     * code 5 and returns false.
     */
    private boolean startMediaRecorder() {
        if (getState() != IDLE) {
            notifyError(5);
            VvmLog.error("Invalid Recoder State for start.. " + getState());
            return false;
        }

        if (null == getFilePath()) {
            notifyError(6);
            VvmLog.error("Filen name is null");
            return false;
        }

        try {
            // MediaRecorder Source
            if (mSource == 0) {
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            } else {
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }

            // Mediarecorder Output Format
            switch (getOutputFormat()) {
                case 101:
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    break;
                case 102:
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    break;
                case 103:
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
                    break;
                case 104:
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                    break;
                default:
                    VvmLog.error("error: Internal - Invalid Audio format.");
                    break;
            }

            // Mediarecorder Audio Format
            switch (getAudioFormat()) {
                case 0:
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    break;
                case 1:
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    break;
                case 13:
                    // AAC-LC
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    break;
                default:
                    VvmLog.error("error: Internal - Invalid Audio format.");
            }

            // Channel setup
            mRecorder.setAudioChannels(getChannels());
            mRecorder.setAudioSamplingRate(getSampleRate());
            mRecorder.setAudioEncodingBitRate(getBitRate());

            mFileOutputStream = new FileOutputStream(getFilePath());
            mRecorder.setOutputFile(mFileOutputStream.getFD());
            setElapsedMs(0);

            configureRecorder();
            mRecorder.prepare();
            // The first poll fires 100 ms after this call. mStartTime is taken right after
            // start(), so the elapsed time is measured from the start of capture.
            startTimer();
            mRecorder.start();
            mStartTime = SystemClock.elapsedRealtime();
            setState(RECORDING);
        } catch (Exception e) {
            notifyError(5);
            VvmLog.error("error: " + e.toString());
            stopTimer();
            if (mFileOutputStream != null) {
                try {
                    mFileOutputStream.close();
                } catch (IOException ioe) {
                    // Ignore exception
                }
                mFileOutputStream = null;
            }
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
            return false;
        }

        return true;
    }

    private void startTimer() {
        // Removing pending callbacks first keeps a single polling chain running.
        mHandler.removeCallbacks(mProgressTask); // remove any pending callbacks
        mHandler.postDelayed(mProgressTask, RECORDING_TIMER_PERIOD);
        VvmLog.debug("AudioRecorder - StartTimer Called");
    }

    /**
     * Records stop reason 1; the next poll then releases the recorder and sends status 2.
     */
    private void stopRecording() {
        VvmLog.debug("AudioRecorder - Stop Called");

        if (getState() != RECORDING) {
            VvmLog.debug("MediaRecord - Stop. Invalid State");
            return;
        }

        completeStop(1);
    }

    private void stopTimer() {
        VvmLog.debug("AudioRecorder - StopTimer Called");
        mHandler.removeCallbacks(mProgressTask);
    }

    /**
     * For PCM pairs the release is skipped, because release() touches only MediaRecorder-side
     * resources, and stop() frees the PCM ones.
     */
    public void releaseIfAllowed() {
        /*
         * Skip release for PCM (AudioRecord) recordings
         */
        if (((100 == getOutputFormat()) && (11 == getAudioFormat()))
                || ((100 == getOutputFormat()) && (12 == getAudioFormat()))
                || ((106 == getOutputFormat()) && (11 == getAudioFormat()))
                || ((106 == getOutputFormat()) && (12 == getAudioFormat()))) {
        } else {
            release();
        }
    }

    /**
     * Works only in IDLE, for formats 0 to 14. An output format already listed as compatible with
     * the new audio format is kept. Otherwise the output format follows the audio format: 1 gives
     * 103, 11 and 12 give 100, 13 gives 101, and others leave it unchanged. The rate and bit rate
     * are then re-applied so they are forced or limited for the new format. Example: output 101
     * with format 12 becomes output 100, 44100 Hz and 705600 bit/s.
     */
    public boolean setAudioFormat(int audioFormat) {
        if (getState() != IDLE) {
            return false;
        }

        if (audioFormat < 0 || audioFormat > 14) {
            return false;
        }

        mAudioFormat = audioFormat;

        /*
         * Change Output format
         */
        if (((102 == getOutputFormat()) && (13 == this.mAudioFormat))
                || ((104 == getOutputFormat()) && (13 == this.mAudioFormat))
                || ((101 == getOutputFormat()) && (13 == this.mAudioFormat))
                || ((105 == getOutputFormat()) && (13 == this.mAudioFormat))
                || ((102 == getOutputFormat()) && (1 == this.mAudioFormat))
                || ((103 == getOutputFormat()) && (1 == this.mAudioFormat))) {
        } else if (((100 == getOutputFormat()) && (11 == this.mAudioFormat))
                || ((100 == getOutputFormat()) && (12 == this.mAudioFormat))
                || ((106 == getOutputFormat()) && (11 == this.mAudioFormat))
                || ((106 == getOutputFormat()) && (12 == this.mAudioFormat))) {
        } else {
            switch (this.mAudioFormat) {
                case 1:
                    mOutputFormat = 103;
                    break;
                case 11:
                    mOutputFormat = 100;
                    break;
                case 12:
                    mOutputFormat = 100;
                    break;
                case 13:
                    mOutputFormat = 101;
                    break;
                default:
                    break;
            }
        }

        /*
         * Reset sampling-rate and bit-rate
         */
        setSampleRate(getSampleRate());
        setBitRate(getBitRate());

        return true;
    }

    /**
     * For format 1, a value outside 38000 to 97600 becomes 64000. Formats 11 and 12 accept only
     * their four listed values and otherwise use the largest. Other formats keep any value. It
     * returns true even when the value was replaced.
     */
    public boolean setBitRate(int bitRate) {
        if (getState() != IDLE) {
            return false;
        }

        mBitrate = bitRate;

        switch (getAudioFormat()) {
            case 1:
                if (mBitrate < 38000 || mBitrate > 97600) {
                    mBitrate = 64000;
                }
                break;
            case 11:
                if ((88200 != getBitRate()) && (128000 != getBitRate())
                        && (176400 != getBitRate()) && (352800 != getBitRate())) {
                    mBitrate = 352800;
                }
                break;
            case 12:
                if ((176400 != getBitRate()) && (256000 != getBitRate())
                        && (352800 != getBitRate()) && (705600 != getBitRate())) {
                    mBitrate = 705600;
                }
                break;
            default:
                break;
        }

        return true;
    }

    public boolean setFilePath(String filePath) {
        if (getState() != IDLE) {
            return false;
        }
        mFilePath = filePath;
        return true;
    }

    /**
     * Sets the listener to be called to report progress and errors.
     * Call this method with a null listener to stop reporting.
     *
     * @param volumeListener The listener to notify.
     * @param pollInterval The interval at which progress is polled,
     *                     expressed in milliseconds.
     */
    public void setListener(VolumeListener volumeListener, int pollInterval) {
        // The poll interval is read only by updateProgress, as an upper limit on its delay.
        mVolumeListener = volumeListener;
        mPollInterval = pollInterval;
    }

    /**
     * Sets the output stream to write PCM data.
     *
     * @return true if the stream was set.
     */
    public boolean setOutputStream(OutputStream outStream) {
        // Accepted only with output format 100. When a stream is set, prepareAudioRecord opens no
        // WAV file and raw PCM without a header is written to the stream.
        if (getState() != IDLE || getOutputFormat() != 100) {
            return false;
        }
        mOutStream = outStream;
        return true;
    }

    /**
     * Format 1 forces 8000 Hz and formats 11 and 12 force 44100 Hz; any other format keeps the
     * given value.
     */
    public boolean setSampleRate(int sampleRate) {
        if (getState() != IDLE) {
            return false;
        }

        mSamplerate = sampleRate;

        switch (getAudioFormat()) {
            case 1:
                mSamplerate = 8000;
                break;
            case 11:
                mSamplerate = 44100;
                break;
            case 12:
                mSamplerate = 44100;
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Starts the audio recording.<br>
     * The output file is set via {@link #setFilePath(String)} or
     * {@link #setOutputStream(OutputStream)}.<br>
     * The format of the recorded audio can be modified by calling
     * {@link #setAudioFormat(int)}, {@link #setSampleRate(int)} and
     * {@link #setBitRate(int)}.<br>
     * The recording can be stopped by calling {@link #stop()}.
     *
     * @return <code>true</code> if the recording started successfully.
     */
    public boolean start() {
        // PCM pairs prepare and then start AudioRecord. If startPcmRecording fails, the state
        // stays READY until stop(). Other pairs refuse while RECORDING, build a new polling task,
        // replace any existing recorder and start MediaRecorder.
        if (((100 == getOutputFormat()) && (11 == getAudioFormat()))
                || ((100 == getOutputFormat()) && (12 == getAudioFormat()))
                || ((106 == getOutputFormat()) && (11 == getAudioFormat()))
                || ((106 == getOutputFormat()) && (12 == getAudioFormat()))) {
            // Record PCM through AudioRecord.
            if (!prepareAudioRecord()) {
                return false;
            }

            if (!startPcmRecording()) {
                return false;
            }
        } else {
            // Record through MediaRecorder.
            if (getState() == RECORDING) {
                notifyError(5);
                VvmLog.error("Invalid Recoder State for start.. " + getState());
                return false;
            }
            initTimer();
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
            createRecorder();
            if (!startMediaRecorder()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stops the recording.<br>
     * Also finalizes the wave file in case of wave recording.
     */
    public void stop() {
        // Uses the same format test as start() to pick the engine's teardown.
        if (((100 == getOutputFormat()) && (11 == getAudioFormat()))
                || ((100 == getOutputFormat()) && (12 == getAudioFormat()))
                || ((106 == getOutputFormat()) && (11 == getAudioFormat()))
                || ((106 == getOutputFormat()) && (12 == getAudioFormat()))) {
            stopByState();
        } else {
            stopRecording();
        }
    }

    /**
     * In milliseconds; -1 sets no limit.
     */
    public boolean setMaxDuration(int maxDuration) {
        if (getState() != IDLE) {
            return false;
        }
        mMaxDuration = maxDuration;
        return true;
    }

    /**
     * Clears the listener first, so stopping during collection sends no callbacks.
     */
    @Override
    public void finalize() {
        setListener(null, -1);
        stop();
    }

    /**
     * Clear the listener.
     */
    public void clearListener() {
        mVolumeListener = null;
    }

    public int getAudioFormat() {
        return mAudioFormat;
    }

    public int getBitRate() {
        return mBitrate;
    }

    public int getChannels() {
        return mChannels;
    }

    public int getElapsedMs() {
        return mElapsedMs;
    }

    public int getOutputFormat() {
        return mOutputFormat;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public int getSampleRate() {
        return mSamplerate;
    }

    /**
     * After a MediaRecorder error, reset returns to IDLE with a fresh recorder, then error code 1
     * is reported.
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        VvmLog.debug("onError with what = " + what + "extra = " + extra);
        reset();
        notifyError(1);
    }

    /**
     * When the recorder hits its limit, this records and reports the final time and stops with
     * reason 2. If the 300 ms early stop in updateProgress already ran, completeStop ignores this
     * call because the state is no longer RECORDING.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        VvmLog.debug("onInfo with what = " + what + "extra = " + extra);

        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            updateElapsed();
            notifyUpdate(0, getElapsedMs(), 0, 0);
            completeStop(2);
        }
    }

    /**
     * Nothing in this class registers itself for AudioRecord position updates, so these callbacks
     * do nothing.
     */
    @Override
    public void onMarkerReached(AudioRecord r) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord r) {
    }

    public long getMaxDuration() {
        return mMaxDuration;
    }

    /**
     * Returns the same value as getElapsedMs.
     */
    public int getElapsedTime() {
        return getElapsedMs();
    }
}
