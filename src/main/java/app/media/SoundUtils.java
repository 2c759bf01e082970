/*
 * Static audio helpers: one reads a media file's length through a temporary `MediaPlayer`, and the
 * other plays a tone on a lazily created, shared `ToneGenerator`.
 */
package app.media;

import android.media.MediaPlayer;
import android.media.ToneGenerator;

import java.io.FileInputStream;
import java.io.IOException;

import app.logging.DebugLog;
import com.lanrerex.app.vnotes.VnoteHelper;

public class SoundUtils {
   private static ToneGenerator toneGenerator;

   /**
    * Returns the duration in milliseconds as reported by `MediaPlayer`, or 0 if any step fails. A
    * name without a slash is resolved inside the vnote storage directory. The stream and player
    * are always closed in `finally`.
    */
   public static int getPlaybackDuration(String path) {
      FileInputStream stream = null;
      MediaPlayer player = null;
      int duration;

      try {
         player = new MediaPlayer();
         if (!path.contains("/")) {
            path = VnoteHelper.getVnoteStorageDir() + "/" + path;
         }

         DebugLog.logInfo(23, "CM_Sound.GetPlaybackDuration File: " + path);
         stream = new FileInputStream(path);
         player.setDataSource(stream.getFD());
         player.prepare();
         duration = player.getDuration();
      } catch (Exception e) {
         DebugLog.logInfo(23, "CM_Sound.GetPlaybackDuration error: " + e.toString());
         duration = 0;
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         if (player != null) {
            player.release();
         }
      }

      DebugLog.logInfo(23, "CM_Sound.GetPlaybackDuration: Result = " + duration);
      return duration;
   }

   /**
    * The generator is created once and reused under the class lock. The method returns true
    * whether or not the tone started, since exceptions are only logged.
    */
   public static boolean playTone(int type, long duration) {
      try {
         synchronized (SoundUtils.class) {
            if (toneGenerator == null) {
               toneGenerator = new ToneGenerator(2, 100);
            }
            toneGenerator.startTone(27);
         }
      } catch (Exception e) {
         DebugLog.logError(23, "ToneGen exception %s", e.toString());
      }

      return true;
   }
}
