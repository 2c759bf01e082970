/*
 * Writes entries into a caller-owned ZipOutputStream: single files, whole folder trees filtered by
 * name, the output of logcat, and a text report of installed packages. Every adder passes its data
 * through writeStreamEntry. Each one catches and logs its own errors, so a failed entry does not
 * stop the caller from adding the next. None of the methods close the zip stream; that stays with
 * the caller.
 */
package com.dallenia.common.utils;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.StringBuilderPrinter;

import com.dallenia.common.app.AppApplication;

import app.log2.VvmLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    /**
     * Each pattern must match the whole name, because String.matches is anchored: vvmdump_1.zip
     * matches vvmdump_.*zip, but old_vvmdump_1.zip does not. A null list or an empty name gives
     * false.
     */
    private static boolean matchesAnyPattern(List<String> patterns, String filename) {
        if (patterns == null || TextUtils.isEmpty(filename)) {
            return false;
        }

        for (String regex : patterns) {
            if (filename.matches(regex)) {
                VvmLog.debug("containsMatch: excluding file '%s' matches '%s'", filename, regex);
                return true;
            }
        }

        return false;
    }

    /**
     * A missing file adds no entry; the input stream is closed by try-with-resources whether or
     * not the copy succeeds.
     */
    public static void addFileToZip(ZipOutputStream zipStream, File fileToAdd, String pathInZip) {
        if (fileToAdd.exists()) {
            try (FileInputStream fis = new FileInputStream(fileToAdd)) {
                VvmLog.debug("Adding file to zip: " + fileToAdd.getPath());
                writeStreamEntry(zipStream, fis, pathInZip);
            } catch (IOException e) {
                VvmLog.error("Error in zipFile" + e);
            }
        } else {
            VvmLog.debug("File does not exist: " + fileToAdd.getPath());
        }
    }

    /**
     * Recurses through srcDir with the same exclusions and names each entry by its full file path.
     * A name is skipped when it equals an item of excludePatterns or matches one as a regex; a
     * null list keeps everything. With deleteAmrData, .amr files of any letter case are replaced
     * by a small text entry.
     */
    public static void addFolderToZip(ZipOutputStream zipStream, String srcDir, final List<String> excludePatterns, boolean deleteAmrData) {
        try {
            File currentDir = new File(srcDir);
            if (currentDir.exists() && currentDir.canRead()) {
                FilenameFilter filter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return excludePatterns == null || (!excludePatterns.contains(name) && !matchesAnyPattern(excludePatterns, name));
                    }
                };

                // If the folder cannot be listed, listFiles returns null; the loop then throws,
                // and the outer handler catches it, which abandons only this folder.
                for (File file : currentDir.listFiles(filter)) {
                    // The try around each file keeps one unreadable file from stopping the rest of
                    // the folder.
                    try {
                        String pathInZip = file.getPath();
                        if (!file.exists()) {
                            VvmLog.debug("zipFolders: File or folder does not exist: " + pathInZip);
                        } else if (!file.canRead()) {
                            VvmLog.debug("zipFolders: File or folder can not be read: " + pathInZip);
                        } else if (file.isDirectory()) {
                            VvmLog.debug("zipFolders: Adding folder to zip: " + pathInZip);
                            addFolderToZip(zipStream, pathInZip, excludePatterns, deleteAmrData);
                        } else {
                            InputStream inputStream;
                            // Example: /x/msg1.AMR becomes the entry /x/msg1.AMR.txt, holding its
                            // path, length and modification time instead of the audio.
                            if (deleteAmrData && pathInZip.matches("(?i)^.+\\.amr$")) {
                                VvmLog.debug("zipFolders: Replacing amr file: " + pathInZip);
                                StringBuilder content = new StringBuilder();
                                content.append("Original path: " + pathInZip + "\n");
                                content.append("Length: " + file.length() + "\n");
                                content.append("Last modified: " + DateTimeFormats.formatTimestamp(file.lastModified()));
                                inputStream = new ByteArrayInputStream(content.toString().getBytes(StandardCharsets.UTF_8));
                                pathInZip += ".txt";
                            } else {
                                VvmLog.debug("zipFolders: Adding file to zip: " + pathInZip);
                                inputStream = new FileInputStream(file);
                            }

                            writeStreamEntry(zipStream, inputStream, pathInZip);
                            // writeStreamEntry handles its own IOException, so this close is
                            // reached after each copy attempt.
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        VvmLog.debug("zipFolders: IOException: " + e);
                        e.printStackTrace();
                    }
                }
            } else {
                VvmLog.error("zipFolders: srcDir in zipFolder does not exist or cannot be read: " + srcDir);
            }
        } catch (Exception e) {
            VvmLog.error("zipFolders: Exception: " + e);
            e.printStackTrace();
        }
    }

    public static void addInstalledAppsLog(ZipOutputStream zipStream) {
        try {
            PackageManager packageManager = AppApplication.getAppContext().getPackageManager();
            if (packageManager != null) {
                final List<PackageInfo> packages = packageManager.getInstalledPackages(0);

                StringBuilder logBuilder = new StringBuilder();
                logBuilder.append("[getInstalledPackages]\n");
                for (PackageInfo packageInfo : packages) {
                    // Disabled packages are left out; each listed line shows whether FLAG_SYSTEM
                    // is set.
                    if (packageInfo.applicationInfo.enabled) {
                        boolean isSystemPackage = ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                        logBuilder.append(String.format("%s, versionName '%s', isPreloaded %b\n", packageInfo.packageName, packageInfo.versionName, isSystemPackage));
                    }
                }

                // The second section lists every activity that appears in the launcher, each
                // followed by its ResolveInfo dump indented by two spaces.
                final Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
                launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> activityList = packageManager.queryIntentActivities(launcherIntent, 0);
                logBuilder.append("\n");
                logBuilder.append("[queryIntentActivities]\n");
                StringBuilderPrinter printer = new StringBuilderPrinter(logBuilder);
                for (ResolveInfo info : activityList) {
                    boolean isSystemApp = ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                    logBuilder.append(info.activityInfo.packageName + " isPreloaded " + isSystemApp + "\n");
                    info.dump(printer, "  ");
                }

                // The whole report is built in memory and written as one entry; any failure drops
                // the entry and is only logged.
                writeStreamEntry(zipStream, new ByteArrayInputStream(logBuilder.toString().getBytes(StandardCharsets.UTF_8)), "installed_apps.log");
            }
        } catch (Exception e) {
            VvmLog.error("Error in zipInstalledAppsFile " + e);
        }
    }

    public static void addLogcat(ZipOutputStream zipStream) {
        try {
            // The -d option dumps the current log buffer and exits, so reading the output reaches
            // end of stream; threadtime adds date, time, process and thread ids to each line.
            Process proc = Runtime.getRuntime().exec("logcat -d -v threadtime");
            try (InputStream in = proc.getInputStream()) {
                writeStreamEntry(zipStream, in, "logcat.log");
            } finally {
                // The process is destroyed after the copy, whether or not the copy finished.
                proc.destroy();
            }
        } catch (IOException e) {
            VvmLog.error("Error in zipLogcat " + e);
        }
    }

    /**
     * Copies the stream into one new entry in 1 KB chunks until read returns -1 or 0, then closes
     * the entry; the input stream is left open for the caller.
     */
    public static void writeStreamEntry(ZipOutputStream zos, InputStream in, String pathInZip) {
        try {
            ZipEntry anEntry = new ZipEntry(pathInZip);
            zos.putNextEntry(anEntry);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
            zos.closeEntry();
        } catch (IOException e) {
            VvmLog.error("Error in zipStream " + pathInZip + " " + e);
        }
    }
}
