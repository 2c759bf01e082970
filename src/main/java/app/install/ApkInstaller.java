package app.install;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs a downloaded APK through a PackageInstaller session; the result comes back to the app
 * as ACTION_INSTALL_RESULT.
 */
public class ApkInstaller {
    public static final String ACTION_INSTALL_RESULT = "com.lanrerex.app.vnotes.ACTION_INSTALL_RESULT";

    private final Context context;

    public ApkInstaller(Context context) {
        this.context = context;
    }

    public void installApk(Uri apk) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = context.getContentResolver().openInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, -1)) {
                if (in == null) {
                    throw new IOException("Cannot open " + apk);
                }
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                session.fsync(out);
            }
            Intent result = new Intent(ACTION_INSTALL_RESULT).setPackage(context.getPackageName());
            PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(pending.getIntentSender());
        } catch (IOException | RuntimeException e) {
            installer.abandonSession(sessionId);
            throw e;
        }
    }
}
