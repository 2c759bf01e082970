package com.dallenia.common.utils;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.dallenia.common.app.AppApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.log2.VvmLog;

/**
 * Where the app keeps its files (attachments, recordings, logs, databases, dumps), and the small
 * file operations done on them.
 */
public class StorageUtils {

    private static Context context() {
        return AppApplication.getAppContext();
    }

    /**
     * Creates the attachment and log folders.
     */
    public static void initialize() {
        getVoicemailAttachmentDir().mkdirs();
        getDefaultAttachmentDir().mkdirs();
        getLogDir(context()).mkdirs();
    }

    /**
     * The app's private data folder.
     */
    public static File getPrivateRootDir() {
        return new File(context().getApplicationInfo().dataDir);
    }

    /**
     * The app's folder on external storage (Android/data/package), or null when there is none.
     */
    public static File getPrivateExternalRootDir() {
        File externalFilesDir = context().getExternalFilesDir("");
        return externalFilesDir != null ? externalFilesDir.getParentFile() : null;
    }

    /**
     * The app's files folder on external storage, the internal one when there is none.
     */
    public static File getExternalDir() {
        File dir = context().getExternalFilesDir(null);
        return dir != null ? dir : context().getFilesDir();
    }

    public static File getExternalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * An internal database file of this name.
     */
    public static File getInternalFile(String name) {
        return context().getDatabasePath(name);
    }

    public static File getLogDir(Context context) {
        return new File(context.getFilesDir(), "logs");
    }

    /**
     * Where recordings are written.
     */
    public static File getStorageDir() {
        return context().getFilesDir();
    }

    public static String getStoragePath() {
        return getStorageDir().getPath();
    }

    public static File getVoicemailAttachmentDir() {
        return new File(context().getFilesDir(), "voicemails");
    }

    public static File getDefaultAttachmentDir() {
        return new File(context().getFilesDir(), "attachments");
    }

    /**
     * The file extension for a MIME type, e.g. "amr" for audio/amr; null when unknown.
     */
    public static String getExtensionFromMimeType(String mimeType) {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    public static String getExtension(String mimeType) {
        return getExtensionFromMimeType(mimeType);
    }

    public static long getFreeBytes(File dir) {
        return dir.getUsableSpace();
    }

    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String readText(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            VvmLog.error("readText %s failed: %s", file, e.getMessage());
            return null;
        } finally {
            close(in);
        }
    }

    public static boolean copyFile(String srcPath, String dstPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcPath);
            out = new FileOutputStream(dstPath);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            VvmLog.error("copyFile %s to %s failed: %s", srcPath, dstPath, e.getMessage());
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    public static boolean renameFile(String srcPath, String dstPath) {
        return new File(srcPath).renameTo(new File(dstPath));
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    /**
     * The file's bytes as base64 text, or null when it cannot be read.
     */
    public static String encodeBase64(File file) {
        return FileBase64Utils.readFileAsBase64(file);
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
