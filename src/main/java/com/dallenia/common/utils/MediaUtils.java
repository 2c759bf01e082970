/*
 * Plays short system tones through one lazily created ToneGenerator on the ring stream, and reads
 * a media file's duration in milliseconds with MediaMetadataRetriever. The tone generator is
 * shared static state guarded by the class lock. The duration reader makes a new retriever per
 * call and releases it on both of its return paths.
 */
package com.dallenia.common.utils;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.ToneGenerator;
import android.text.TextUtils;

import app.log2.VvmLog;

import java.io.File;

public class MediaUtils {

    private static ToneGenerator sToneGenerator;

    /**
     * Returns true in every case, including when creating the generator or starting the tone
     * throws; such failures are only logged.
     */
    public static boolean playTone(int tone) {
        try {
            synchronized (MediaUtils.class) {
                if (sToneGenerator == null) {
                    sToneGenerator = new ToneGenerator(AudioManager.STREAM_RING, 100);
                }
                sToneGenerator.startTone(tone);
            }
        } catch (Exception e) {
            VvmLog.error("ToneGen exception %s", e.toString());
        }
        return true;
    }

    public static boolean playDefaultTone() {
        return playTone(ToneGenerator.TONE_PROP_PROMPT);
    }

    /**
     * Returns -1 when the data source cannot be set or the duration metadata is empty, and
     * otherwise the parsed value, so "5230" gives 5230.
     */
    public static int getMediaDurationMs(File f) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(f.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            VvmLog.error("Exception in getDurationFromMetadata: path %s exists %b len %d %s",
                    f.getAbsolutePath(), f.exists(), f.length(), e.getMessage());
            releaseRetriever(retriever);
            return -1;
        }

        String strDuration =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        releaseRetriever(retriever);
        if (TextUtils.isEmpty(strDuration)) {
            return -1;
        } else {
            return Integer.parseInt(strDuration);
        }
    }

    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            VvmLog.error("MediaMetadataRetriever release exception %s", e.toString());
        }
    }
}
