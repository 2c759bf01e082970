/*
 * Defines the recorder state codes 10 to 14 that VoiceNoteRecorder reports through onStateChanged,
 * plus the hooks it calls when recording finishes, on errors, and to ask whether a recording
 * exists.
 */
package app.voicenote;

public interface RecorderCallback
{
    public static final int STATE_NOT_READY = 10;
    public static final int STATE_RECORDING = 11;
    public static final int STATE_RECORDED = 12;
    public static final int STATE_WAIT_FOR_BEEP = 13;
    public static final int STATE_RECORD_DISABLED = 14;

    public void onStateChanged(int state);

    public void onRecordingFinished(int recordStatus);

    public void onError(int error);

    public boolean hasRecording();
}
