/*
 * Plays one prompt tone on the ring stream at full generator volume, keeping a single shared
 * generator that is released before each new one is created.
 */
package com.dallenia.common.utils;

import android.media.AudioManager;
import android.media.ToneGenerator;

import app.log2.VvmLog;

public class ToneUtil {
    private static ToneGenerator sToneGen;
    public static boolean playConfirmationTone() {
        try {
            synchronized (ToneUtil.class) {
                if (sToneGen != null) {
                    sToneGen.release();
                    sToneGen = null;
                }
                ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_RING, 100);
                sToneGen = toneGen;
                toneGen.startTone(ToneGenerator.TONE_PROP_PROMPT);
            }
        } catch (Exception e) {
            VvmLog.debug("ToneGen exception %s", e.toString());
        }

        // Returns true even when creating or starting the tone threw.
        return true;
    }
}
