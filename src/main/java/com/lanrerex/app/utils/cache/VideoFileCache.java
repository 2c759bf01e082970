package com.lanrerex.app.utils.cache;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lanrerex.integration.app.CM_App;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoFileCache {

    /**
     * Resolved once, when the class loads, so CM_App must be set up before VideoFileCache is first
     * touched.
     */
    private static final String cacheDirectory = CM_App.getInstance()
            .getApplicationContext()
            .getExternalCacheDir() + File.separator;

    private static VideoFileCache instance;

    private File directory;

    private VideoFileCache(Context context) {
        //Find the dir to save cached video
        String sdState = Environment.getExternalStorageState();
        // Without mounted external storage, files go straight into the internal cache directory,
        // and clearCache then deletes every file there.
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            directory = new File(cacheDirectory, "videos");
        } else {
            directory = context.getCacheDir();
        }
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    private void deleteFiles(File[] files) {
        // listFiles returns null when the directory is missing or cannot be read.
        if (files != null) {
            for (File f : files) {
                // File.delete leaves non-empty subdirectories in place, so only files and empty
                // folders are removed.
                f.delete();
            }
        }
    }

    /**
     * Downloads a video from the supplied url and saves it to disk
     *
     * @param context the context
     * @param url     the url to be downloaded
     * @return null on error, or a string of the saved file path
     */
    public static String downloadVideo(Context context, String url) {

        String cachePath = VideoFileCache.getInstance(context).directory.getAbsolutePath();
        File cacheDirectory = new File(cachePath);
        // When no extension is found, the file name ends in a bare ".".
        String currentFileType = "." + getFileExtension(url);

        // Names are unique only down to the millisecond of the timestamp.
        String filePath = "video" + createTimestamp() + currentFileType;
        File file = new File(cacheDirectory, filePath);

        try {
            URL aURL = new URL(url);
            //create the new connection
            URLConnection connection = aURL.openConnection();
            //setup connection
            connection.setReadTimeout(5_000);  // millis
            connection.setConnectTimeout(30_000);

            try (InputStream inputStream = connection.getInputStream();
                 //Write the downloaded video to file
                 FileOutputStream fos = new FileOutputStream(file)) {
                BufferedInputStream bis = new BufferedInputStream(inputStream, 5 * 1024);

                byte[] bytes = new byte[5 * 1024];
                int n;
                while ((n = bis.read(bytes)) > 0) {
                    fos.write(bytes, 0, n);
                }
                fos.flush();
                fos.close();
                inputStream.close();
            }
        } catch (Exception e) {
            // On any failure the partial file is removed and null is returned.
            file.delete();
            Log.e("SM_FileCache", "IOException: " + e.toString());
            return null;
        }
        return file.getPath();
    }

    /**
     * Creates a date and time stamp for file name creation
     *
     * @return A string with "yyyyMMdd_HHmmssSS" format
     */
    private static String createTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSS");
        Date now = new Date();
        return sdf.format(now);
    }

    /**
     * Find the extension of the url to be downloaded
     *
     * @param url The url to be downloaded
     * @return A file extension e.g "png"
     */
    public static String getFileExtension(String url) {
        int dotIndex = url.lastIndexOf('.');
        int slashIndex = url.lastIndexOf('/');
        return (dotIndex != -1 && dotIndex > slashIndex && dotIndex + 6 > url.length()) ?
                url.substring(dotIndex + 1, url.length()) : "";
    }

    public static VideoFileCache getInstance(Context context) {
        // Not synchronized. The first caller's context decides the fallback directory, and later
        // contexts are ignored.
        if (instance == null) {
            instance = new VideoFileCache(context);
        }
        return instance;
    }

    public void clearCache() {
        File[] files = directory.listFiles();
        deleteFiles(files);
    }

}
