/*
 * Builds diagnostic zip archives of app data, logcat and the installed-app list, and can upload
 * them through FirebaseUploader. createZipDump names the archive and picks the source folder; a
 * worker thread then runs writeZipFile and reports to the listener on the main thread.
 * createAndUploadZipDump chains that into an upload. uploadZipDumpSync does both on the calling
 * thread and waits for the upload. After an upload attempt the local zip is deleted, whether or
 * not the upload succeeded.
 */
package com.dallenia.common.utils;

import android.text.TextUtils;

import com.dallenia.common.app.AppApplication;

import app.log2.VvmLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipOutputStream;

public class ZipDumpUtil {

    public interface ZipDumpListener {
        void onZipDumpFinished(boolean success, String zipFileName);
    }

    /**
     * A full dump zips the private root directory and adds the override property files. Otherwise
     * the app data directory is zipped together with the private external folder. Failures before
     * the worker starts call the listener directly on the calling thread with a null name.
     */
    public static void createZipDump(final ZipDumpListener listener, boolean fullDump, boolean deleteAmrData) {
        try {
            String zipFileName = createZipFileName();
            if (!TextUtils.isEmpty(zipFileName)) {
                String dataDirectory = fullDump ? StorageUtils.getPrivateRootDir().getPath() : AppApplication.getAppContext().getApplicationInfo().dataDir;
                createZipDumpAsync(zipFileName, dataDirectory, listener, !fullDump, deleteAmrData);
            } else {
                VvmLog.error("createZipDump failed to create zipFile name");
                listener.onZipDumpFinished(false, null);
            }

        } catch (Exception e) {
            VvmLog.error("createZipDump exception " + e.getMessage());
            e.printStackTrace();
            listener.onZipDumpFinished(false, null);
        }
    }

    /**
     * Returns as soon as the thread starts; the result arrives later through the listener.
     */
    public static void createZipDumpAsync(String zipFileName, String rootDirectory, final ZipDumpListener listener, boolean includeDumps, boolean deleteAmrData) {
        Thread workThread = new Thread(new ZipDumpTask(zipFileName, rootDirectory, includeDumps, deleteAmrData, listener));
        workThread.start();
    }

    /**
     * Returns true only when the stream was opened and closed without an exception; per-file
     * errors are logged inside ZipUtil and do not make the result false.
     */
    static boolean writeZipFile(String zipFileName, String rootDirectory, boolean includeDumps, boolean deleteAmrData) {
        boolean resultOk = false;
        ZipOutputStream zos = null;

        try {
            VvmLog.debug("Creating dump file " + zipFileName);
            zos = new ZipOutputStream(new FileOutputStream(zipFileName));

            // Each name is checked both as an exact name and as a regular expression against every
            // file or folder name at every level, so these folders are skipped wherever they
            // appear.
            List<String> excludePatterns = new ArrayList<>();
            excludePatterns.add("app_webview");
            excludePatterns.add("code_cache");
            excludePatterns.add("WebView");

            ZipUtil.addFolderToZip(zos, rootDirectory, excludePatterns, deleteAmrData);

            if (includeDumps) {
                // This pattern is passed as an exclusion. The external folder is added without any
                // vvmdump_*.zip files, which also keeps out the archive being written, since
                // createZipFileName puts it in that folder under that name.
                List<String> patterns = new ArrayList<>();
                patterns.add("vvmdump_.*zip");
                String path = StorageUtils.getPrivateExternalRootDir().getCanonicalPath();
                ZipUtil.addFolderToZip(zos, path, patterns, deleteAmrData);
            } else {
                File f = VvmOverrideProperties.getPropertiesFile();
                // The file's own path is used as its entry name, and a missing file is only
                // logged.
                ZipUtil.addFileToZip(zos, f, f.getPath());
                f = new File(VvmOverrideProperties.getPropertiesFile().getParentFile(), "dishconfig.xml");
                ZipUtil.addFileToZip(zos, f, f.getPath());
            }

            ZipUtil.addLogcat(zos);
            ZipUtil.addInstalledAppsLog(zos);

            // Closing here writes the zip's central directory before success is recorded; the
            // finally block closes again, which has no further effect on a closed stream.
            zos.close();
            resultOk = true;
        } catch (IOException e) {
            VvmLog.error("IOException creating zip file" + e);
        } catch (Exception e) {
            VvmLog.error("Exception creating zip file" + e);
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    VvmLog.error("IOException closing zip file" + e);
                }
            }
        }

        return resultOk;
    }

    /**
     * Returns an empty string when the external folder is unavailable, and callers treat that as
     * failure. Every character other than a slash, letter, digit, dot or hyphen becomes an
     * underscore across the whole path. For example, an MDN of +1 555 yields vvmdump__1_555_
     * followed by the timestamp and .zip.
     */
    private static String createZipFileName() {
        String resultFileName = "";

        DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        File dumpDir = StorageUtils.getPrivateExternalRootDir();

        if (dumpDir != null) {
            resultFileName = dumpDir.getPath() + "/" + "vvmdump_" + PhoneNumberNormalizer.getMdn() + "_" + df.format(new Date()) + ".zip";
            resultFileName = resultFileName.replaceAll("[^/a-zA-Z0-9.-]", "_");
        } else {
            VvmLog.error("createZipDumpSync getPrivateExternalRootDir returned null");
        }

        return resultFileName;
    }

    /**
     * Runs createZipDump and, when the listener sees success and the file exists, uploads the file
     * to the logs folder, deletes it afterwards and plays the tone if asked.
     */
    public static void createAndUploadZipDump(final boolean playTone, boolean fullDump, boolean deleteAmrData) {
        createZipDump(new ZipDumpListener() {
            @Override
            public void onZipDumpFinished(final boolean success, final String zipFileName) {
                // A fresh thread moves the file check and the upload start off the thread that
                // delivered the result, which is the main thread on the normal path.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (success && !TextUtils.isEmpty(zipFileName) && new File(zipFileName).exists()) {
                            final long startUploadTime = System.currentTimeMillis();
                            VvmLog.debug("Uploading " + zipFileName);

                            FirebaseUploader.uploadFile(new File(zipFileName), "logs", new FirebaseUploader.UploadListener() {
                                @Override
                                public void onUploadFinished(boolean success) {
                                    long uploadTime = System.currentTimeMillis() - startUploadTime;
                                    // The elapsed milliseconds are formatted as a UTC time of day,
                                    // so 83,250 ms prints as 01:23.250; the minutes field wraps at
                                    // 60.
                                    SimpleDateFormat sdf = new SimpleDateFormat("mm:ss.SSS");
                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    String formattedTime = sdf.format(new Date(uploadTime));
                                    VvmLog.debug("Upload " + (success ? "completed" : "failed") + " in " + formattedTime + ". Deleting " + zipFileName);
                                    new File(zipFileName).delete();
                                    if (playTone) {
                                        ToneUtil.playConfirmationTone();
                                    }
                                }
                            });

                        } else {
                            VvmLog.error("Unable to create zip dump file");
                        }
                    }
                }).start();
            }
        }, fullDump, deleteAmrData);
    }

    /**
     * Blocking form of createAndUploadZipDump: it names, writes and uploads on the calling thread
     * and returns the upload result. It returns false when naming, writing or waiting fails.
     */
    public static boolean uploadZipDumpSync(boolean fullDump, boolean deleteAmrData) {
        final boolean[] uploadResult = {false};
        VvmLog.debug("uploadZipDumpSync started");

        final String zipFileName = createZipFileName();
        if (TextUtils.isEmpty(zipFileName)) {
            VvmLog.error("uploadZipDumpSync unable to create zip file name");
            return false;
        }

        String dataDirectory = fullDump ? StorageUtils.getPrivateRootDir().getPath() : AppApplication.getAppContext().getApplicationInfo().dataDir;
        if (!writeZipFile(zipFileName, dataDirectory, !fullDump, deleteAmrData) || !new File(zipFileName).exists()) {
            VvmLog.error("uploadZipDumpSync failed to create zip file");
            return false;
        }

        final long startUploadTime = System.currentTimeMillis();

        VvmLog.debug("Uploading " + zipFileName);

        // The future carries the result of the upload callback back to this thread.
        final CompletableFuture<Boolean> future = new CompletableFuture<>();
        FirebaseUploader.uploadFile(new File(zipFileName), "logs", new FirebaseUploader.UploadListener() {
            @Override
            public void onUploadFinished(boolean success) {
                long uploadTime = System.currentTimeMillis() - startUploadTime;
                SimpleDateFormat sdf = new SimpleDateFormat("mm:ss.SSS");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String formattedTime = sdf.format(new Date(uploadTime));
                VvmLog.debug("Upload " + (success ? "completed" : "failed") + " in " + formattedTime + ". Deleting " + zipFileName);
                new File(zipFileName).delete();
                future.complete(success);
            }
        });

        try {
            // Waits at most five minutes. On timeout or interruption the exception is logged and
            // false is returned, and the zip is deleted only if the callback later runs.
            uploadResult[0] = future.get(5, TimeUnit.MINUTES);
            VvmLog.debug("uploadZipDumpSync completed with result " + uploadResult[0]);
        } catch (Exception e) {
            VvmLog.error("uploadZipDumpSync exception in future.get " + e.getMessage());
        }

        return uploadResult[0];
    }
}
