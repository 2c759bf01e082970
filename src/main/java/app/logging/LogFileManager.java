/*
 * Sets up on-disk logging by planting a Timber FileLoggerTree that writes prefix-named .log files
 * into the logs folder of the app's files directory. A FileObserver on that folder watches for the
 * file named by getFileName(1) being moved in. When that happens, the numbered zip archives shift
 * up one slot and the moved file is zipped into prefix_1.zip, then deleted. A single static
 * instance holds the observer, and init stops the previous one before building a new instance.
 */
package app.logging;

import timber.log.Timber;
import android.content.Context;
import android.os.FileObserver;
import android.text.TextUtils;

import app.http.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipOutputStream;
import fr.bipi.tressence.common.formatter.LogcatFormatter;
import fr.bipi.tressence.common.time.TimeStamper;
import fr.bipi.tressence.file.FileLoggerTree;

/**
 * LogFileManager is responsible for logging and rotating the local file logs
 */
public class LogFileManager {
    /**
     * Zip archives are kept in slots 1 to maxFiles - 1, that is 1 to 7.
     */
    private final int maxFiles = 8;
    /**
     * 3145728 bytes is 3 MiB, the size limit given to the file tree for each log file.
     */
    private final int maxFileBytes = 3145728;
    private File logDir;
    private FileObserver observer = null;
    private static LogFileManager instance;
    private String fileNamePrefix;
    private final String extension = "zip";


    private LogFileManager(Context context) {
        // Reuses the prefix stored by the two-argument constructor, or "preprovisioned" when none
        // was ever stored.
        fileNamePrefix = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("timber_log_filename_pref", "preprovisioned");
        logDir = new File(context.getFilesDir().getAbsolutePath(), "logs");
        logDir.mkdirs();
        startLogging(context);
    }

    private boolean compressFile(File sourceFile,File zipFile) {
        DebugLog.logDebug(2, "Compressing " + sourceFile.getAbsolutePath());

        try {
            // The source is deleted only after its entry is written; on any exception false is
            // returned and the source file stays.
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
                try (FileInputStream fis = new FileInputStream(sourceFile)) {
                    ZipUtil.addZipEntry(zos, fis, buildArchiveName(sourceFile));
                    sourceFile.delete();
                    return true;
                }
            }
        } catch (IOException e) {
            DebugLog.logError(2, "IOException creating zip file" + e);
            return false;
        } catch(Exception ex) {
            DebugLog.logError(2, "Exception creating zip file" + ex);
            return false;
        }
    }

    private String buildArchiveName(File file) {
        String filename = file.getName();
        // Needs a '.' in the name; without one substring throws, which compressFile's catch turns
        // into a false return.
        String name = filename.substring(0, filename.lastIndexOf("."));
        String ext = filename.substring(filename.lastIndexOf("."), filename.length());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.US);
        String fileName = name + "_" + format.format(new Date()) + ext;
        // Everything but letters, digits, '/', '.' and '-' becomes '_'; name_1.log becomes
        // name_1_, then the yyyyMMdd_HHmmss.SSS stamp, then .log.
        fileName = fileName.replaceAll("[^/a-zA-Z0-9.-]", "_");
        return fileName;
    }

    private void startLogging(Context context) {
        try {
            FileLoggerTree.Builder builder = new FileLoggerTree.Builder();
            FileLoggerTree fileLogTree = builder
                    .withDirName(logDir.getAbsolutePath())
                    .withFileName(fileNamePrefix + "_%g" + ".log")
                    .withMinPriority(2)
                    .appendToFile(true)
                    .withSizeLimit(maxFileBytes)
                    .withFileLimit(3)
                    .build();

            LogcatFormatter formatter  = LogcatFormatter.INSTANCE;
            // Timestamp pattern of each log line
            TimeStamper timeFormatter = new TimeStamper("MM-dd-yy HH:mm:ss.SSS");
            formatter.setTimeStamper(timeFormatter);
            fileLogTree.setFormatter(formatter);

            // FileObserver reports paths relative to the watched folder, hence the endsWith match
            // against this full name.
            final String logFileName = fileLogTree.getFileName(1);

            observer =
                    new FileObserver(logDir.getAbsolutePath(), FileObserver.MOVED_TO) {
                        public void onEvent(int event, String path) {
                            DebugLog.logDebug(2, "FileObserver.onEvent " + event + " " + path);
                            if ((event & FileObserver.MOVED_TO) != 0) {
                                if (!TextUtils.isEmpty(path) && logFileName.endsWith(path)) {
                                    // Shifting first frees slot _1 before compressFile writes the
                                    // new archive there.
                                    rotateFiles(logDir.getAbsolutePath());
                                    compressFile(new File(logDir,path),new File(logDir, fileNamePrefix + "_1." + extension));
                                }
                            }
                        }
                    };
            DebugLog.logDebug(2, "FileObserver.startWatching " +  logDir.getAbsolutePath() + " for " + logFileName);
            observer.startWatching();
            DebugLog.logDebug(2, "Setting Timber log file to: " + fileNamePrefix) ;
            // uprootAll removes every planted tree, so afterwards only this file tree receives
            // Timber output, DebugLog's included.
            timber.log.Timber.uprootAll();
            timber.log.Timber.plant(fileLogTree);
        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.logError(2, "Error setting Timber log file to: " + fileNamePrefix + " " + e.getMessage());
        }
    }

    public static void init(Context context) {
        // Stopping the old observer keeps two observers from rotating the same folder.
        if (instance != null) instance.stopObserving();
        instance = new LogFileManager(context);
    }

    public static void init(Context context, String fileNamePrefix) {
        if (instance != null) instance.stopObserving();
        instance = new LogFileManager(context, fileNamePrefix);
    }

    private void rotateFiles(String logDir) {
        File src;
        File dest;

        // Runs from 6 down to 1 so each archive moves into a slot already vacated: _6 to _7 first,
        // replacing the old _7, and _1 to _2 last.
        for(int i = maxFiles - 2; i >= 1; i--) {
            src = new File(logDir, fileNamePrefix + "_" + i + "." + extension);
            dest = new File(logDir, fileNamePrefix + "_" + (i + 1) + "." + extension);
            if (src.exists()) {
                if (dest.exists()) {
                    dest.delete();
                }
                src.renameTo(dest);
            }
        }
    }

    private void stopObserving() {
        if (observer != null) {
            observer.stopWatching();
        }
    }

    private LogFileManager(Context context, String logFileName) {
        //Store the log file name so we can use it on the next launch
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("timber_log_filename_pref", logFileName).commit();
        fileNamePrefix = logFileName;
        logDir = new File(context.getFilesDir().getAbsolutePath(), "logs");
        logDir.mkdirs();
        startLogging(context);
    }
}
