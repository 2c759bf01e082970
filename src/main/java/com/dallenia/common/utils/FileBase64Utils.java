package com.dallenia.common.utils;

import android.util.Base64;

import app.log2.VvmLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class helps create base64 encoded file data.
 */
public class FileBase64Utils {

    /**
     * This method will read a file and return the contents of the file as a base64 encoded string.
     *
     * @param recordingFile The file to be read.
     * @return A base64 encoded string of the file that was read, or null if the file does not
     * exist or cannot be read.
     */
    public static String readFileAsBase64(File recordingFile) {
        // A missing file gives null without any read attempt, the same as a read error.
        if (recordingFile.exists()) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(recordingFile);
                // The whole file is held in memory before encoding, gathered in 1024 byte chunks.
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

                int current = 0;
                byte[] buffer = new byte[1024];

                while ((current = fileInputStream.read(buffer)) != -1) {
                    byteStream.write(buffer, 0, current);
                }
                // No '=' padding and no line breaks, so the result is one unbroken string. For
                // example 4 bytes encode to 6 characters instead of 8.
                return Base64.encodeToString(byteStream.toByteArray(), Base64.NO_PADDING | Base64.NO_WRAP);
            } catch (FileNotFoundException e) {
                VvmLog.error("Error reading %s %s",
                        recordingFile, e.getMessage());
            } catch (IOException e) {
                VvmLog.error("Error reading %s %s",
                        recordingFile, e.getMessage());
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        VvmLog.error("Error closing %s %s",
                                recordingFile, e.getMessage());
                    }
                }
            }
        }
        // Reached for a missing file and after either logged read error.
        return null;
    }
}
