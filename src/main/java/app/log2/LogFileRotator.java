/*
 * Sets up Timber to write size-limited log files into the app's log directory and watches that
 * directory with a FileObserver. When the logging tree moves a file onto the watched generation-1
 * name, existing zip archives are shifted up one number and the moved file is zipped into the
 * first archive, then deleted. A private constructor creates the directory before logging setup,
 * and init replaces the single instance, stopping the old observer first so only one observer
 * rotates the directory.
 */
package app.log2;

import timber.log.Timber;
import android.content.Context;
import android.os.FileObserver;
import android.text.TextUtils;

import com.dallenia.common.utils.StorageUtils;
import com.dallenia.common.utils.ZipUtil;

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

public class LogFileRotator {
    private static LogFileRotator instance;
    /**
     * rotateLogs loops from maxHistory - 2 down to 1, so with 8 the numbered archives run from _1
     * to _7.
     */
    private final int maxHistory = 8;
    private final String archiveExtension = "zip";
    /**
     * 5 * 1024 * 1024 = 5242880 bytes, the per-file limit handed to the logging tree.
     */
    private final int maxFileSize = 5 * 1024 * 1024;
    private String filePrefix;
    private File logDir;
    /**
     * Kept in a field so the observer stays reachable, because a garbage-collected FileObserver
     * stops delivering events.
     */
    private FileObserver observer = null;

    private LogFileRotator(Context context, String fileNamePrefix) {
        this.filePrefix = fileNamePrefix;

        // Initialize the logDir from the storage location
        logDir = StorageUtils.getLogDir(context);
        // The directory must exist before the observer and the tree are pointed at it. The mkdirs
        // result is ignored.
        logDir.mkdirs();

        setupFileLogging(context);
    }

    /**
     * Compress a log file to the Zip file format.
     *
     * @param in  The file to be zipped.
     * @param out The destination of the zipped file.
     * @return True on success.
     */
    private boolean compressFile(File in, File out) {
        VvmLog.debug("Compressing " + in.getAbsolutePath());
        // FileOutputStream truncates an existing archive at out, so the previous contents of
        // _1.zip are replaced. rotateLogs must therefore move that archive first.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(out))) {
            try (FileInputStream fileInputStream = new FileInputStream(in)) {
                ZipUtil.writeStreamEntry(zipOutputStream, fileInputStream, buildArchiveName(in));
                // The source is removed only after its entry has been written. If writing throws,
                // the file stays and false is returned.
                in.delete();  // Deleting file after compression (does NOT delete the archive)
            }
            return true;
        } catch (IOException e) {
            VvmLog.error("IOException creating zip file" + e);
        } catch (Exception e) {
            VvmLog.error("Exception creating zip file" + e);
        }
        return false;
    }

    private String buildArchiveName(File in) {
        String filename = in.getName();
        // The name must contain a dot. Otherwise lastIndexOf returns -1, substring throws, and the
        // catch in compressFile turns that into a false result.
        String byName = filename.substring(0, filename.lastIndexOf("."));
        String byExtension = filename.substring(filename.lastIndexOf("."), filename.length());
        // A timestamp goes between the base name and the extension, so "app_1.log" becomes
        // "app_1_yyyyMMdd_HHmmss.SSS.log" filled with the current time.
        byName += "_" + new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.US).format(new Date());
        byName += byExtension;
        // Any character other than letters, digits, '/', '.' or '-' becomes '_', for example a
        // space in the prefix.
        byName = byName.replaceAll("[^/a-zA-Z0-9.-]", "_");
        return byName;
    }

    /**
     * Does not stop at the first FileLoggerTree, so every matching entry is logged.
     */
    public static boolean hasFileTree() {
        boolean ret = false;
        for (timber.log.Timber.Tree tree : timber.log.Timber.forest()) {
            if (tree instanceof FileLoggerTree) {
                FileLoggerTree ft = ((FileLoggerTree) tree);
                ret = true;
                VvmLog.debug("Timber has FileLoggerTree for: " + ft.getFileName(0));
            }
        }
        return ret;
    }

    /**
     * Setup file logging for Timber.
     *
     * @param context Use the application context.
     */
    private void setupFileLogging(Context context) {
        try {
            // Minimum priority 2 is Log.VERBOSE, so every level reaches the file. Each file is
            // capped at maxFileSize, and up to 3 numbered files are kept, filling the %g
            // placeholder.
            FileLoggerTree ft = new FileLoggerTree.Builder()
                    .withDirName(logDir.getAbsolutePath())
                    .withFileName(filePrefix + "_%g.log")
                    .withMinPriority(2)
                    .appendToFile(true)
                    .withSizeLimit(maxFileSize)
                    .withFileLimit(3)
                    .build();
            // Update the default formatter time format
            LogcatFormatter formatter = LogcatFormatter.INSTANCE;
            // LogcatFormatter.INSTANCE is a shared singleton, so this time format also applies to
            // any other user of that formatter.
            formatter.setTimeStamper(new TimeStamper("MM-dd-yy HH:mm:ss.SSS"));
            ft.setFormatter(formatter);
            // This is the generation-1 name, the only name whose arrival triggers rotation in the
            // observer below.
            final String logFileName = ft.getFileName(1);

            observer = new FileObserver(logDir.getAbsolutePath(), FileObserver.MOVED_TO) { // set up a file observer to watch this directory
                @Override
                public void onEvent(int i, String s) {
                    VvmLog.debug("FileObserver.onEvent " + i + " " + s);
                    if (((i & FileObserver.MOVED_TO) != 0)) {
                        // The name s is relative to the watched directory, so endsWith matches it
                        // against logFileName whether that is a bare name or a full path.
                        if (!TextUtils.isEmpty(s) && logFileName.endsWith(s)) {
                            // Rotation must run before compression, or the new archive would
                            // overwrite the existing _1.zip instead of it moving to _2.zip.
                            rotateLogs(logDir.getAbsolutePath());
                            compressFile(new File(logDir, s), new File(logDir, filePrefix + "_1.zip"));
                        }
                    }
                }
            };
            VvmLog.debug("FileObserver.startWatching " + logDir.getAbsolutePath() + " for " + logFileName);
            observer.startWatching();

            VvmLog.debug("Setting Timber log file to: " + filePrefix);
            // uprootAll also removes trees planted elsewhere, so after this the file tree is the
            // only Timber tree.
            timber.log.Timber.uprootAll();
            timber.log.Timber.plant(ft);
        } catch (IOException e) {
            e.printStackTrace();
            VvmLog.error("Error setting Timber log file to: " + filePrefix + " " + e.getMessage());
        }
    }

    public static void init(Context context, String fileNamePrefix) {
        if (instance != null) {
            instance.stopObserving();
        }
        instance = new LogFileRotator(context, fileNamePrefix);
    }

    private void rotateLogs(String path) {
        // The loop runs downward so each target has already been moved up before it is
        // overwritten. With maxHistory 8 it moves _6→_7, then _5→_6, down to _1→_2.
        for (int i = maxHistory - 2; i >= 1; i--) {
            File source = new File(path, filePrefix + "_" + i + "." + archiveExtension);
            File target = new File(path, filePrefix + "_" + (i + 1) + "." + archiveExtension);
            if (source.exists()) {
                if (target.exists()) {
                    // The existing target is deleted first so the rename does not collide with it.
                    target.delete();
                }
                source.renameTo(target);
            }
        }
    }

    private void stopObserving() {
        if (observer != null) {
            observer.stopWatching();
        }
    }
}
