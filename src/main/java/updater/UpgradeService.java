package updater;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

import app.install.ApkInstaller;
import app.logging.DebugLog;

/**
 * Self-update service: reads version.json, downloads the APK it names, installs it and then sends
 * the completion intent. Listeners hear about each stage.
 */
public class UpgradeService {

    public interface UpdateListener {
        void onDownloadStarted();

        void onDownloadProgress(int progress);

        void onDownloadFinished(int result);

        void onInstallStarted(String packageName);

        void onInstallFinished(String packageName, int result, String message);
    }

    private final Context context;
    private final CopyOnWriteArrayList<UpdateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean paused;
    private Thread worker;

    public UpgradeService(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void register(UpdateListener l) {
        listeners.addIfAbsent(l);
    }

    public void unregister(UpdateListener l) {
        listeners.remove(l);
    }

    /** Stops a running download at its next block; startUpdate may run it again. */
    public void pause() {
        paused = true;
    }

    public void finish() {
        pause();
        listeners.clear();
    }

    /**
     * Starts the update in the background; false when the URL is missing or one is running.
     */
    public synchronized boolean startUpdate(final String versionUrl, final String pkg, final Intent postIntent) {
        if (versionUrl == null || (worker != null && worker.isAlive())) {
            return false;
        }
        paused = false;
        worker = new Thread(() -> runUpdate(versionUrl, pkg, postIntent), "UpgradeService");
        worker.start();
        return true;
    }

    private void runUpdate(String versionUrl, String pkg, Intent postIntent) {
        for (UpdateListener l : listeners) {
            l.onDownloadStarted();
        }
        File apk = new File(context.getFilesDir(), "update.apk");
        int result = 0;
        try {
            String apkUrl = readApkUrl(new String(fetch(versionUrl, null), "UTF-8"));
            if (apkUrl == null) {
                throw new IOException("No APK in " + versionUrl);
            }
            fetch(new URL(new URL(versionUrl), apkUrl).toString(), apk);
            result = 1;
        } catch (IOException e) {
            DebugLog.logError(23, "Upgrade: download failed: " + e.getMessage());
        }
        for (UpdateListener l : listeners) {
            l.onDownloadFinished(result);
        }
        if (result != 1) {
            return;
        }
        for (UpdateListener l : listeners) {
            l.onInstallStarted(pkg);
        }
        String message = "";
        try {
            new ApkInstaller(context).installApk(Uri.fromFile(apk));
        } catch (IOException | RuntimeException e) {
            result = 0;
            message = String.valueOf(e.getMessage());
        }
        for (UpdateListener l : listeners) {
            l.onInstallFinished(pkg, result, message);
        }
        if (result == 1 && postIntent != null) {
            context.sendBroadcast(new Intent(postIntent.getAction()).setPackage(pkg));
        }
    }

    /** The last entry url of {"response":{"entries":[{"url":...}]}}. */
    private static String readApkUrl(String json) {
        try {
            JSONArray entries = new JSONObject(json).getJSONObject("response").getJSONArray("entries");
            String url = null;
            for (int i = 0; i < entries.length(); i++) {
                url = entries.getJSONObject(i).optString("url", url);
            }
            return url;
        } catch (Exception e) {
            return null;
        }
    }

    /** GETs the URL into the file, or into the returned bytes when file is null. */
    private byte[] fetch(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            long total = connection.getContentLengthLong();
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = file != null ? new FileOutputStream(file) : bytes) {
                byte[] buf = new byte[65536];
                long done = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (paused) {
                        throw new IOException("paused");
                    }
                    out.write(buf, 0, n);
                    done += n;
                    if (file != null && total > 0) {
                        for (UpdateListener l : listeners) {
                            l.onDownloadProgress((int) (done * 100 / total));
                        }
                    }
                }
            }
            return bytes.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
