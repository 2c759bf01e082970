/*
 * Records audio to a file in one of two ways, chosen from the output format and encoding pair.
 * Pairs 100 or 106 with encoding 11 or 12 take the PCM path: `AudioRecord` is read every 100 ms on
 * the `Handler`, and the data is written to a WAV file or to a caller-supplied stream. All other
 * pairs go through `MediaRecorder`, with a repeating tick that tracks elapsed time and finishes
 * stops asynchronously. Both paths share the `state` field (its codes are named in `stateName`),
 * the elapsed-time counter, `maxDuration` (-1 means unlimited) and the listener. The listener
 * receives progress as update type 0 and completion as type 1, with value 1 for a max-duration
 * stop and 2 otherwise.
 */
package app.media;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.telephony.EventListener;
import com.lanrerex.app.vnotes.VnoteHelper;
import mms.VnoteLogFactory;

public class AudioRecorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener, AudioRecord.OnRecordPositionUpdateListener {
   /**
    * Limit in milliseconds, or -1 for no limit; recording ends about 300 ms before it is reached.
    */
   private long maxDuration;
   /**
    * Single runnable shared by both paths: `tick()` for `MediaRecorder`, `readAudioData()` for
    * PCM. Whichever start method ran last decides which one the `Handler` reposts.
    */
   private Runnable tickTask;
   /**
    * Set by `onRecordingStopped`: 2 for a max-duration stop, 1 for a user stop. `tick()` reads it
    * to choose the completion value.
    */
   private int stopReason = 0;
   private int state = -1;
   /**
    * Milliseconds recorded. On the `MediaRecorder` path it comes from the wall clock; on the PCM
    * path it comes from bytes written and the bit rate.
    */
   private int elapsedTime = 0;
   private MediaRecorder mediaRecorder = null;
   private FileOutputStream mediaOutput = null;
   private boolean recording = false;
   private AudioRecord audioRecord = null;
   private int bufferSize = 0;
   private byte[] buffer = null;
   /**
    * Count of audio bytes written after the header; it feeds the elapsed time and the WAV size
    * fields.
    */
   private long bytesWritten = 0L;
   /**
    * Owns the file descriptor that `outputStream` wraps, so closing it also ends the stream.
    */
   private RandomAccessFile wavFile = null;
   private OutputStream outputStream = null;
   private int audioSource = 0;
   private int bitRate = 0;
   private int sampleRate = 0;
   private int outputFormat = 0;
   private String outputPath = null;
   private int sourceType = 0;
   /**
    * `elapsedRealtime` reading at the last accumulation; `accumulateElapsed` adds the gap since
    * this point.
    */
   private long lastElapsedRealtime = 0L;
   private final Handler handler = new Handler();
   /**
    * Caller's preferred tick period; `tick()` only uses it when it is below 300 ms.
    */
   private int pollIntervalMs;
   private EventListener listener;
   private int encoding;

   /**
    * Starts the state at -1, and every setter ignores calls unless the state is 0. That is why
    * `setState(0)` must run before the path, duration and encoding are applied. `setEncoding` runs
    * last so it can adjust the default format, sample rate and bit rate to the requested encoding.
    */
   public AudioRecorder(String fileName, int encodingType, int maxDurationMs, EventListener eventListener, int intervalMs) {
      mediaOutput = null;
      pollIntervalMs = -1;
      listener = null;
      audioSource = 1;
      encoding = 13;
      outputFormat = 101;
      sampleRate = '\uac44';
      bitRate = 128000;
      setState(0);
      String path = VnoteHelper.getVnoteStorageDir() + "/" + fileName;
      setOutputPath(path);
      setListener(eventListener, intervalMs);
      setMaxDuration(maxDurationMs);
      setEncoding(encodingType);
   }

   /**
    * Called after each release or reset so a fresh `MediaRecorder` is ready for the next start. A
    * constructor failure leaves the state at 4.
    */
   private void createMediaRecorder() {
      try {
         mediaRecorder = new MediaRecorder();
         setState(0);
         lastElapsedRealtime = 0L;
      } catch (Exception e) {
         DebugLog.logError(23, "error: " + e.toString());
         setState(4);
      }

   }

   /**
    * Only acts while recording (state 1). It folds in the final elapsed interval before stopping
    * the recorder, then moves to state 3. The still-running tick sees state 3 and completes the
    * stop through `stopMediaRecorder`.
    */
   private void onRecordingStopped(int reason) {
      if (getState() != 1) {
         DebugLog.logInfo(23, "RecorderStopComplete Invalid State... " + getState());
      } else {
         stopReason = reason;

         try {
            accumulateElapsed();
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            if (TimedEvent.isDebugging()) {
               TimedEvent.post(new VnoteLogFactory.RecordStopCompleteLog());
            }
         } catch (Exception e) {
            DebugLog.logError(23, "error: " + e.toString());
         }

         setState(3);
      }

   }

   /**
    * Error recovery from `onError`: runs only in state 1 or 4. It drops the recorder and output,
    * stops the tick, and builds a new idle recorder with elapsed time 0.
    */
   private void resetMediaRecorder() {
      if (getState() != 1 && getState() != 4) {
         DebugLog.logInfo(23, "Media Recorder Stopped... " + getState());
      } else {
         try {
            if (mediaRecorder != null) {
               mediaRecorder.reset();
               mediaRecorder.release();
               mediaRecorder = null;
            }

            if (mediaOutput != null) {
               try {
                  mediaOutput.close();
               } catch (IOException ignored) {
               }

               mediaOutput = null;
            }

            stopTimer();
            createMediaRecorder();
            setElapsedTime(0);
            DebugLog.logInfo(23, "Media Recorder Reset...");
         } catch (Exception e) {
            setState(0);
            setElapsedTime(0);
            DebugLog.logError(23, "error: " + e.toString());
         }

      }
   }

   /**
    * Gives `MediaRecorder` the time left instead of the full limit, with a floor of 300 ms. For
    * example, with a limit of 60000 and elapsed 0 it gets 60000; with elapsed 59800 the remainder
    * of 200 is raised to 300.
    */
   private void configureMediaRecorder() {
      mediaRecorder.setOnErrorListener(this);
      mediaRecorder.setOnInfoListener(this);
      if (getMaxDuration() == -1L) {
         mediaRecorder.setMaxDuration(-1);
      } else if (getMaxDuration() - (long) getElapsedTime() > 300L) {
         mediaRecorder.setMaxDuration((int)(getMaxDuration() - (long) getElapsedTime()));
      } else {
         mediaRecorder.setMaxDuration(300);
      }

   }

   /**
    * Second half of a `MediaRecorder` stop, run from `tick()` once the state is 3. The recorder
    * was already stopped in `onRecordingStopped`, so only release, closing and the timer remain.
    */
   private void stopMediaRecorder() {
      if (getState() != 3) {
         DebugLog.logInfo(23, "Cannot Stop Media Recorder... " + getState());
      } else {
         try {
            if (mediaRecorder != null) {
               mediaRecorder.release();
               mediaRecorder = null;
            }

            if (mediaOutput != null) {
               try {
                  mediaOutput.close();
               } catch (IOException ignored) {
               }

               mediaOutput = null;
            }

            stopTimer();
            createMediaRecorder();
            if (TimedEvent.isDebugging()) {
               TimedEvent.post(new VnoteLogFactory.RecordStopMediaLog());
            }
         } catch (Exception e) {
            setState(0);
            DebugLog.logError(23, "error: " + e.toString());
         }

      }
   }

   private void setElapsedTime(int time) {
      elapsedTime = time;
   }

   /**
    * Has no effect outside state 1, so paused or stopped time is never counted. For example, an
    * elapsed value of 1000 and a gap of 300 ms since `lastElapsedRealtime` give 1300.
    */
   private void accumulateElapsed() {
      if (1 == getState()) {
         long now = SystemClock.elapsedRealtime();
         elapsedTime = (int)(elapsedTime + (now - lastElapsedRealtime));
         lastElapsedRealtime = now;
      }

   }

   private void setState(int newState) {
      DebugLog.logInfo(23, "Old state: " + stateName(state) + " ; New State: " + stateName(newState) + " ;");
      state = newState;
   }

   private static String stateName(int value) {
      String name;
      switch(value) {
      case -1:
         name = new String("UNKNOWN");
         break;
      case 0:
         name = new String("IDLE");
         break;
      case 1:
         name = new String("RECORDING");
         break;
      case 2:
         name = new String("READY");
         break;
      case 3:
         name = new String("STOP_COMPLETE");
         break;
      case 4:
         name = new String("ERROR");
         break;
      default:
         name = new String("Unknown");
      }

      return name;
   }

   private void notifyUpdate(int type, int value, int arg3, int arg4) {
      if (listener != null) {
         listener.onUpdate(type, value, arg3, arg4);
      }

   }

   /**
    * Tears down the PCM path without touching the WAV sizes and sends no completion update. It is
    * used when capture never started or has failed. When a WAV file exists, closing it also ends
    * `outputStream`, since both share its descriptor.
    */
   private void stopAudioCapture() {
      if (audioRecord != null) {
         audioRecord.stop();
         audioRecord.release();
         audioRecord = null;
      }

      if (wavFile != null) {
         try {
            wavFile.close();
         } catch (IOException ignored) {
         }

         wavFile = null;
      } else if (outputStream != null) {
         try {
            outputStream.close();
         } catch (IOException ignored) {
         }

         outputStream = null;
      }

      handler.removeCallbacks(tickTask);
      setState(0);
   }

   /**
    * Normal PCM stop. It clears `recording` and the tick first so `readAudioData` cannot write
    * while the header is being patched. Elapsed time is then recomputed from bytes: with a bit
    * rate of 705600 and 88200 bytes, 88200*8000/705600 = 1000 ms.
    */
   private void finishWavFile() {
      if (1 != getState()) {
         DebugLog.logError(23, "Invalid state.");
         notifyError(5);
         return;
      }

      recording = false;
      handler.removeCallbacks(tickTask);
      setElapsedTime((int)(bytesWritten * 8000L / getBitRate()));
      if (audioRecord != null) {
         audioRecord.stop();
         audioRecord.release();
         audioRecord = null;
      }

      if (wavFile != null) {
         // Patch the RIFF chunk size and the data chunk size in the WAV header
         try {
            byte[] sizeBytes = new byte[4];
            wavFile.seek(4L);
            // Sizes are stored as four little-endian bytes. For example, 88200 data bytes give
            // 88236 here, stored as 172, 88, 1, 0.
            long riffSize = bytesWritten + 36L;
            sizeBytes[0] = (byte)(riffSize % 256L);
            sizeBytes[1] = (byte)(riffSize / 256L % 256L);
            sizeBytes[2] = (byte)(riffSize / 65536L % 256L);
            sizeBytes[3] = (byte)(riffSize / 16777216L % 256L);
            wavFile.write(sizeBytes, 0, 4);
            wavFile.seek(40L);
            long dataSize = bytesWritten;
            sizeBytes[0] = (byte)(dataSize % 256L);
            sizeBytes[1] = (byte)(dataSize / 256L % 256L);
            sizeBytes[2] = (byte)(dataSize / 65536L % 256L);
            sizeBytes[3] = (byte)(dataSize / 16777216L % 256L);
            wavFile.write(sizeBytes, 0, 4);
            wavFile.close();
            wavFile = null;
         } catch (IOException e) {
            notifyError(5);
            try {
               wavFile.close();
            } catch (IOException ignored) {
            }

            wavFile = null;
            if (getOutputPath() != null) {
               DebugLog.logError(23, "Unable to finis: " + getOutputPath());
            } else {
               DebugLog.logError(23, "Unable to finis. File name is null!? ");
            }
         }

         // The stream only wrapped the WAV file's descriptor, which is already closed, so the
         // reference is dropped without closing it.
         outputStream = null;
      } else {
         // A caller-supplied stream gets no header patching; it is flushed and closed here.
         try {
            outputStream.flush();
            outputStream.close();
         } catch (IOException ignored) {
         }

         outputStream = null;
      }

      setState(0);
      notifyUpdate(0, getElapsedTime(), 0, 0);
      // Completion value 1 means the max-duration window (limit minus 300 ms) was reached;
      // anything else reports value 2.
      if (getMaxDuration() != -1L && getMaxDuration() - 300L < (long) getElapsedTime()) {
         notifyUpdate(1, 1, 0, 0);
      } else {
         notifyUpdate(1, 2, 0, 0);
      }
   }

   /**
    * Requires state 0 and no existing `AudioRecord`. On success it leaves the state at 2, ready
    * for `startAudioCapture`. Each failure logs, reports error code 5 and returns false.
    */
   private boolean prepareAudioCapture() {
      if (getState() != 0) {
         DebugLog.logError(23, "Invalid state.");
         notifyError(5);
         return false;
      }
      if (audioRecord != null) {
         DebugLog.logError(23, "Recorder already exists.");
         notifyError(5);
         return false;
      }
      if (getOutputPath() == null && outputStream == null) {
         DebugLog.logError(23, "There are no output.");
         notifyError(5);
         return false;
      }

      int currentEncoding = getEncoding();
      int audioFormat;
      // Encoding 11 selects 8-bit PCM and 12 selects 16-bit PCM; any other encoding cannot use
      // this path.
      if (currentEncoding != 11) {
         if (currentEncoding != 12) {
            DebugLog.logError(23, "Invalid Audio format suplied for Audio Record");
            notifyError(5);
            return false;
         }

         audioFormat = 2;
      } else {
         audioFormat = 3;
      }

      // Eight times the platform minimum, giving each 100 ms read a larger buffer.
      bufferSize = AudioRecord.getMinBufferSize(getSampleRate(), getAudioSource(), audioFormat) * 8;
      buffer = new byte[bufferSize];

      try {
         audioRecord = new AudioRecord(getSourceType(), getSampleRate(), getAudioSource(), audioFormat, bufferSize);
      } catch (IllegalArgumentException e) {
         DebugLog.logError(23, "Fail to make AudioRecord.");
         notifyError(5);
         return false;
      }

      // A WAV file is opened only when no stream was supplied through `setOutputStream`. A
      // supplied stream therefore receives raw samples with no header.
      if (outputStream == null) {
         try {
            wavFile = new RandomAccessFile(getOutputPath(), "rw");
            outputStream = new FileOutputStream(wavFile.getFD());
         } catch (FileNotFoundException e) {
            DebugLog.logError(23, "Unable to open file:" + getOutputPath());
            wavFile = null;
            outputStream = null;
            notifyError(5);
            return false;
         } catch (IOException e) {
            DebugLog.logError(23, "Generic error:" + e.getMessage());
            wavFile = null;
            outputStream = null;
            notifyError(5);
            return false;
         }
      }

      setState(2);
      return true;
   }

   /**
    * Needs state 2 from `prepareAudioCapture`. It resets the counters, writes the WAV header with
    * zero sizes, starts the hardware, and schedules the first read 100 ms later.
    */
   private synchronized boolean startAudioCapture() {
      if (2 != getState()) {
         DebugLog.logError(23, "Invalid state.");
         notifyError(5);
         return false;
      }
      if (audioRecord == null) {
         DebugLog.logError(23, "Recorder not ready.");
         notifyError(5);
         return false;
      }
      if (outputStream == null) {
         DebugLog.logError(23, "Recorder not ready.");
         notifyError(5);
         return false;
      }

      lastElapsedRealtime = SystemClock.elapsedRealtime();
      recording = true;
      setElapsedTime(0);
      bytesWritten = 0L;
      if (wavFile != null) {
         // 44-byte WAV header; the sizes are patched when recording finishes
         byte[] header = new byte[56];
         // One byte per sample for 8-bit PCM, two for 16-bit. Bytes 28–31 below hold the sample
         // rate times this value, and byte 34 holds this value times 8.
         byte bytesPerSample = (byte)(getEncoding() == 11 ? 1 : 2);
         header[0] = 82;
         header[1] = 73;
         header[2] = 70;
         header[3] = 70;
         header[4] = 0;
         header[5] = 0;
         header[6] = 0;
         header[7] = 0;
         header[8] = 87;
         header[9] = 65;
         header[10] = 86;
         header[11] = 69;
         header[12] = 102;
         header[13] = 109;
         header[14] = 116;
         header[15] = 32;
         header[16] = 16;
         header[17] = 0;
         header[18] = 0;
         header[19] = 0;
         header[20] = 1;
         header[21] = 0;
         header[22] = (byte)(getAudioSource() % 256);
         header[23] = 0;
         header[24] = (byte)(getSampleRate() % 256);
         header[25] = (byte)(getSampleRate() / 256 % 256);
         header[26] = (byte)(getSampleRate() / 65536 % 256);
         header[27] = (byte)(getSampleRate() / 16777216 % 256);
         header[28] = (byte)(getSampleRate() * bytesPerSample % 256);
         header[29] = (byte)(getSampleRate() * bytesPerSample / 256 % 256);
         header[30] = (byte)(getSampleRate() * bytesPerSample / 65536 % 256);
         header[31] = (byte)(getSampleRate() * bytesPerSample / 16777216 % 256);
         header[32] = bytesPerSample;
         header[33] = 0;
         header[34] = (byte)(bytesPerSample * 8);
         header[35] = 0;
         header[36] = 100;
         header[37] = 97;
         header[38] = 116;
         header[39] = 97;
         header[40] = 0;
         header[41] = 0;
         header[42] = 0;
         header[43] = 0;

         try {
            // Only the first 44 bytes of the array are written, so `bytesWritten` and the offsets
            // 4 and 40 patched later line up with them.
            wavFile.write(header, 0, 44);
         } catch (IOException e) {
            notifyError(5);
            return false;
         }
      }

      try {
         audioRecord.startRecording();
      } catch (IllegalStateException e) {
         DebugLog.logError(23, "Unable to start recording.");
         notifyError(5);
         return false;
      }

      setState(1);
      tickTask = new Runnable() {
         @Override
         public void run() {
            readAudioData();
         }
      };
      handler.postDelayed(tickTask, 100L);
      return true;
   }

   /**
    * Self-rescheduling read loop. It reposts only after a successful write, so a negative or zero
    * read, a write failure, a cleared `recording` flag, or passing `maxDuration` ends the loop. In
    * those cases the state stays 1 until `stop()`.
    */
   private synchronized void readAudioData() {
      if (!recording) {
      } else if (getMaxDuration() != -1L && getMaxDuration() < (long) getElapsedTime()) {
      } else if (audioRecord == null) {
         DebugLog.logError(23, "Media object is null.");
      } else {
         int read = audioRecord.read(buffer, 0, bufferSize);
         switch(read) {
         case -3:
            DebugLog.logError(23, "AudioRecord::step:: Invalid Operation.");
            return;
         case -2:
            DebugLog.logError(23, "AudioRecord::step:: Bad Value.");
            return;
         case 0:
            DebugLog.logError(23, "AudioRecord::step::Zero byte received.");
            return;
         default:
            if (read < 0) {
               DebugLog.logError(23, "AudioRecord::step:: Error " + read);
               return;
            }

            try {
               outputStream.write(buffer, 0, read);
               bytesWritten += (long) read;
            } catch (IOException e) {
               DebugLog.logError(23, "Output fail with message:" + e.getMessage());
               return;
            }

            // Elapsed time is derived from bytes rather than the clock, so it reflects the audio
            // actually written.
            setElapsedTime((int)(bytesWritten * 8000L / getBitRate()));
            notifyUpdate(0, getElapsedTime(), 0, 0);
            handler.postDelayed(tickTask, 100L);
         }
      }
   }

   /**
    * Chooses the PCM teardown by state: only a running capture (state 1) is finished as a WAV with
    * completion updates. States 0, 2 and 4 are dropped without them.
    */
   private synchronized void stopCapture() {
      if (0 == getState()) {
         stopAudioCapture();
      } else if (1 == getState()) {
         finishWavFile();
      } else if (2 == getState()) {
         stopAudioCapture();
      } else if (4 == getState()) {
         stopAudioCapture();
      } else {
         DebugLog.logError(23, "Unhandled state.");
      }
   }

   public void clearListener() {
      listener = null;
   }

   private void notifyError(int error) {
      if (listener != null) {
         listener.onCode(error);
      }

   }

   public int getEncoding() {
      return encoding;
   }

   public int getBitRate() {
      return bitRate;
   }

   public int getAudioSource() {
      return audioSource;
   }

   public int getElapsedTime() {
      return elapsedTime;
   }

   public int getOutputFormat() {
      return outputFormat;
   }

   public String getOutputPath() {
      return outputPath;
   }

   public int getSampleRate() {
      return sampleRate;
   }

   private int getSourceType() {
      return sourceType;
   }

   private int getState() {
      return state;
   }

   /**
    * Repeating `MediaRecorder` timer. In state 3 it completes the stop, reports the completion
    * value from `stopReason`, and does not repost. In state 1 it reports progress and triggers a
    * max-duration stop 300 ms early.
    */
   private void tick() {
      DebugLog.logInfo(23, "Recorder state m_State = " + getState());
      if (getState() == 3) {
         if (stopReason == 2) {
            stopMediaRecorder();
            notifyUpdate(1, 1, 0, 0);
         } else {
            stopMediaRecorder();
            notifyUpdate(1, 2, 0, 0);
         }

         stopReason = 0;
         return;
      }

      long delay = 300L;
      if (getState() == 1) {
         accumulateElapsed();
         notifyUpdate(0, getElapsedTime(), 0, 0);
         if (getMaxDuration() != -1L && (long) getElapsedTime() >= getMaxDuration() - 300L) {
            onRecordingStopped(2);
         }
      }

      if (pollIntervalMs < 300) {
         delay = pollIntervalMs;
      }

      // The next tick is shortened to the time left. For example, with a limit of 10000 and
      // elapsed 9800, the stop is triggered and the next tick comes in 200 ms, where the state-3
      // branch finishes it.
      long nextDelay = getMaxDuration() != -1L && getMaxDuration() - (long) getElapsedTime() < delay ? getMaxDuration() - (long) getElapsedTime() : delay;
      handler.postDelayed(tickTask, nextDelay);
   }

   private void createTimerTask() {
      tickTask = new Runnable() {
         @Override
         public void run() {
            tick();
         }
      };
   }

   /**
    * Final teardown for the `MediaRecorder` path. It sets state 4 first and clears the listener,
    * so nothing more is reported after release.
    */
   private void releaseMediaRecorder() {
      if (getState() != 0 && getState() != 1 && getState() != 3) {
         DebugLog.logInfo(23, "AudioRecorder - Release Invalid State " + getState());
         return;
      }

      DebugLog.logInfo(23, "MediaRecord - Release Called");

      try {
         setState(4);
         if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
         }

         if (mediaOutput != null) {
            try {
               mediaOutput.close();
            } catch (IOException ignored) {
            }

            mediaOutput = null;
         }

         stopTimer();
         clearListener();
         setElapsedTime(0);
         lastElapsedRealtime = 0L;
      } catch (Exception e) {
         DebugLog.logError(23, "error: " + e.toString());
         setState(4);
      }
   }

   /**
    * Order matters here. The output and limits must be set before `prepare()`, and the timer
    * starts just before `start()`. `lastElapsedRealtime` is set right after `start()`, so the
    * first `accumulateElapsed` measures from the real start. If any call throws, the output file
    * is closed, error 5 is reported and the state stays 0.
    */
   private void startMediaRecorder() {
      if (getState() != 0) {
         notifyError(5);
         DebugLog.logError(23, "Invalid Recoder State for start.. " + getState());
         return;
      }

      if (getOutputPath() == null) {
         notifyError(6);
         DebugLog.logError(23, "Filen name is null");
         return;
      }
      try {
         if (sourceType == 0) {
            mediaRecorder.setAudioSource(1);
         } else {
            mediaRecorder.setAudioSource(1);
         }
         // Maps this class's format codes to `MediaRecorder` output format values; an unknown code
         // is only logged.
         switch(getOutputFormat()) {
            case 101:
               mediaRecorder.setOutputFormat(2);
               break;
            case 102:
               mediaRecorder.setOutputFormat(1);
               break;
            case 103:
               mediaRecorder.setOutputFormat(3);
               break;
            case 104:
               mediaRecorder.setOutputFormat(6);
               break;
            default:
               DebugLog.logError(23, "error: Internal - Invalid Audio format.");
         }
         switch(getEncoding()) {
            case 0:
               mediaRecorder.setAudioEncoder(3);
               break;
            case 1:
               mediaRecorder.setAudioEncoder(1);
               break;
            case 13:
               mediaRecorder.setAudioEncoder(4);
               break;
            default:
               DebugLog.logError(23, "error: Internal - Invalid Audio format.");
         }
         mediaRecorder.setAudioChannels(getAudioSource());
         mediaRecorder.setAudioSamplingRate(getSampleRate());
         mediaRecorder.setAudioEncodingBitRate(getBitRate());
         FileOutputStream fileOutputStream = new FileOutputStream(getOutputPath());
         mediaOutput = fileOutputStream;
         mediaRecorder.setOutputFile(fileOutputStream.getFD());
         setElapsedTime(0);
         configureMediaRecorder();
         mediaRecorder.prepare();
         startTimer();
         mediaRecorder.start();
         lastElapsedRealtime = SystemClock.elapsedRealtime();
         setState(1);
         if (TimedEvent.isDebugging()) {
            TimedEvent.post(new VnoteLogFactory.RecordStartMediaLog());
         }

      } catch (Exception e) {
         if (mediaOutput != null) {
            try {
               mediaOutput.close();
            } catch (IOException ignored) {
            }

            mediaOutput = null;
         }

         notifyError(5);
         DebugLog.logError(23, "MediaRecorder error: " + e.toString());
      }
   }

   private void startTimer() {
      handler.removeCallbacks(tickTask);
      handler.postDelayed(tickTask, 100L);
      DebugLog.logInfo(23, "AudioRecorder - StartTimer Called");
   }

   /**
    * Only marks the stop; the tick timer finishes it on its next run.
    */
   private void stopRecording() {
      DebugLog.logInfo(23, "AudioRecorder - Stop Called");
      if (getState() == 1) {
         onRecordingStopped(1);
         return;
      }
      DebugLog.logInfo(23, "MediaRecord - Stop. Invalid State");
   }

   /**
    * Picks the teardown matching the path that `start()` chose, using the same format and encoding
    * test.
    */
   public void stop() {
      // PCM formats are captured through AudioRecord, the rest through MediaRecorder
      if (100 == getOutputFormat() && 11 == getEncoding() || 100 == getOutputFormat() && 12 == getEncoding() || 106 == getOutputFormat() && 11 == getEncoding() || 106 == getOutputFormat() && 12 == getEncoding()) {
         stopCapture();
         return;
      }
      stopRecording();
   }

   private void stopTimer() {
      DebugLog.logInfo(23, "AudioRecorder - StopTimer Called");
      handler.removeCallbacks(tickTask);
   }

   /**
    * Ignored unless idle. The rate is then limited by encoding. For encoding 1, values outside
    * 38000–97600 become 64000, so 128000 becomes 64000. Encodings 11 and 12 accept only their
    * listed rates and fall back to 352800 or 705600.
    */
   public void setBitRate(int newBitRate) {
      if (getState() != 0) {
         return;
      }

      bitRate = newBitRate;
      int currentEncoding = getEncoding();
      if (currentEncoding == 1) {
         if (bitRate < 38000 || 97600 < bitRate) {
            bitRate = 64000;
         }
      } else if (currentEncoding == 11) {
         if (88200 != getBitRate() && 128000 != getBitRate() && 176400 != getBitRate() && 352800 != getBitRate()) {
            bitRate = 352800;
         }
      } else if (currentEncoding == 12 && 176400 != getBitRate() && 256000 != getBitRate() && 352800 != getBitRate() && 705600 != getBitRate()) {
         bitRate = 705600;
      }
   }

   /**
    * Values outside 0–15 are ignored. If the current output format is not a listed partner of the
    * new encoding, a matching format is chosen; for example, format 101 with encoding 12 becomes
    * format 100. Sample rate and bit rate are then re-applied so they fit the new encoding.
    */
   public void setEncoding(int newEncoding) {
      if (getState() != 0) {
         return;
      }

      if (newEncoding >= 0 && 15 >= newEncoding) {
         encoding = newEncoding;
         if ((102 != getOutputFormat() || 13 != encoding) && (104 != getOutputFormat() || 13 != encoding) && (101 != getOutputFormat() || 13 != encoding)
               && (105 != getOutputFormat() || 13 != encoding) && (102 != getOutputFormat() || 1 != encoding) && (103 != getOutputFormat() || 1 != encoding)
               && (100 != getOutputFormat() || 11 != encoding) && (100 != getOutputFormat() || 12 != encoding) && (106 != getOutputFormat() || 11 != encoding)
               && (106 != getOutputFormat() || 12 != encoding)) {
            switch(encoding) {
            case 1:
               outputFormat = 103;
               break;
            case 11:
               outputFormat = 100;
               break;
            case 12:
               outputFormat = 100;
               break;
            case 13:
               outputFormat = 101;
               break;
            default:
               break;
            }
         }

         setSampleRate(getSampleRate());
         setBitRate(getBitRate());
      }
   }

   public void setListener(EventListener eventListener, int intervalMs) {
      listener = eventListener;
      pollIntervalMs = intervalMs;
   }

   public void setMaxDuration(int duration) {
      if (getState() != 0) {
         return;
      }

      maxDuration = duration;
   }

   public void setOutputPath(String path) {
      if (getState() != 0) {
         return;
      }

      outputPath = path;
   }

   /**
    * Only accepted for output format 100 while idle; the PCM path then writes to this stream
    * instead of opening a WAV file.
    */
   public void setOutputStream(OutputStream stream) {
      if (getState() != 0 || 100 != getOutputFormat()) {
         return;
      }

      outputStream = stream;
   }

   /**
    * The PCM path keeps no `MediaRecorder`, so the release only runs for the other formats.
    */
   public void releaseIfNotPcm() {
      if (100 == getOutputFormat() && 11 == getEncoding() || 100 == getOutputFormat() && 12 == getEncoding() || 106 == getOutputFormat() && 11 == getEncoding() || 106 == getOutputFormat() && 12 == getEncoding()) {
         return;
      }

      releaseMediaRecorder();
   }

   /**
    * Encodings 1, 11 and 12 override the requested rate with a fixed one; others keep the
    * requested value.
    */
   public void setSampleRate(int rate) {
      if (getState() != 0) {
         return;
      }

      sampleRate = rate;
      switch(getEncoding()) {
         case 1:
            sampleRate = 8000;
            break;
         case 11:
            sampleRate = 44100;
            break;
         case 12:
            sampleRate = 44100;
            break;
         default:
            break;
      }
   }

   /**
    * The PCM path returns whether preparation and start succeeded. The `MediaRecorder` path always
    * returns true, and its failures arrive through the listener's error callback instead.
    */
   public boolean start() {
      if (100 == getOutputFormat() && 11 == getEncoding() || 100 == getOutputFormat() && 12 == getEncoding() || 106 == getOutputFormat() && 11 == getEncoding() || 106 == getOutputFormat() && 12 == getEncoding()) {
         if (!prepareAudioCapture()) {
            return false;
         }

         return startAudioCapture();
      }
      createTimerTask();
      if (mediaRecorder != null) {
         mediaRecorder.release();
         mediaRecorder = null;
      }

      createMediaRecorder();
      startMediaRecorder();
      return true;
   }

   @Override
   protected void finalize() {
      // The listener is cleared first so the stop triggered here reports nothing.
      setListener(null, -1);
      stop();
   }

   @Override
   public void onError(MediaRecorder recorder, int what, int extra) {
      DebugLog.logInfo(23, "onError with what = " + what + "extra = " + extra);
      resetMediaRecorder();
      notifyError(1);
   }

   @Override
   public void onInfo(MediaRecorder recorder, int what, int extra) {
      DebugLog.logInfo(23, "onInfo with what = " + what + "extra = " + extra);
      if (what == 800) {
         accumulateElapsed();
         notifyUpdate(0, getElapsedTime(), 0, 0);
         onRecordingStopped(2);
      }
   }

   public long getMaxDuration() {
      return maxDuration;
   }

   @Override
   public void onMarkerReached(AudioRecord record) {
   }

   @Override
   public void onPeriodicNotification(AudioRecord record) {
   }

   public int getDuration() {
      return getElapsedTime();
   }
}
