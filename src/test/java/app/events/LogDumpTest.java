package app.events;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.log2.VvmLog;
import app.logging.DebugLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Logs (job X6): DebugLog and VvmLog lines reach the app's log files, and the hidden key sequence
 * "#*83867#" (typed as a recipient) zips the app data and uploads it to the storage stand-in.
 */
@RunWith(RobolectricTestRunner.class)

public class LogDumpTest {

    @Test
    public void logsAreWrittenAndTheKeySequenceUploadsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DebugLog.logError(1, "mm1 marker %d", 41);
        VvmLog.error("blue marker %d", 42);

        assertTrue(KeySequence.getInstance().processCommand("#*83867#"));
        File logs = new File(app.getNoBackupFilesDir(),
                "firebase-storage/storage-bucket.example/" + app.getPackageName() + "/logs");
        File[] uploaded = null;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            uploaded = logs.listFiles((dir, name) -> name.startsWith("vvmdump_") && name.endsWith(".zip"));
            if (uploaded != null && uploaded.length > 0) {
                break;
            }
        }
        assertTrue(uploaded != null && uploaded.length == 1);

        String logText = "";
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(uploaded[0]))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().endsWith(".log")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    zip.transferTo(out);
                    logText += out.toString(StandardCharsets.UTF_8.name());
                }
            }
        }
        assertTrue(logText.contains("mm1 marker 41"));
        assertTrue(logText.contains("blue marker 42"));
    }
}
