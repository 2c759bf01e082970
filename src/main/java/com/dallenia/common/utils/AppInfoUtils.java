/*
 * Static helpers that read facts about the running app and device, mostly through the process-wide
 * context from AppApplication, and perform a few app-wide actions. Version, label, icon, package
 * name, debuggable and preloaded checks come from PackageManager and ApplicationInfo. Several log
 * methods write device, display, signing-certificate and Play services details to VvmLog. The one
 * piece of shared state is the installation ID. fetchInstallationId starts an asynchronous
 * Firebase lookup, and getInstallationId returns whatever the field holds at that moment: empty,
 * the in-progress marker, the ID, or an error text. closeApp and the settings methods act on the
 * current or given activity.
 */
package com.dallenia.common.utils;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.dallenia.common.app.AppApplication;

import java.security.MessageDigest;

import app.log2.VvmLog;

/**
 * Every method is static and the class keeps no instance state; the only mutable data is the
 * installation ID field, written by fetchInstallationId and its completion listener.
 */
public class AppInfoUtils
{

    /**
     * Empty string that will change to value of Firebase InstallationID
     */
    private static String installationId = "";

    /**
     * Cancel all active notifications
     */
    public static void cancelAllNotifications()
    {
        VvmLog.debug("Canceling all notifications");
        NotificationManager notificationManager = (NotificationManager) AppApplication.getAppContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, so the null check turns the call into a no-op instead
        // of a NullPointerException.
        if (notificationManager != null)
        {
            notificationManager.cancelAll();
        }
    }

    /**
     * Copy the given string into then clipboard
     *
     * @param context the context in which the clipboard is being used
     * @param string  the string to copy into the clipboard
     * @return true if the string is successfully copied into the clipboard, false otherwise
     */
    public static boolean copyToClipboard(Context context, String string)
    {
        boolean copyToClipboard;

        try
        {
            // If getSystemService returns null, the dereference on the next line throws, and the
            // catch below turns that into a false result like any other failure.
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setPrimaryClip(ClipData.newPlainText("message", string));
            copyToClipboard = true;
        }
        catch (Exception exception)
        {
            copyToClipboard = false;
        }

        return copyToClipboard;
    }

    /**
     * Fetch Firebase Installation ID. Not to be confused with FirebaseInstanceId.getToken.
     * Task complete listener gets fired on background task.
     */
    public static void fetchInstallationId()
    {
        // The empty check plus the "Fetching..." marker set before the async call means repeated
        // calls while a request is pending do not start a second one. After success or failure the
        // field is non-empty, so later calls do nothing; a failed lookup is not retried by this
        // method.
        if (TextUtils.isEmpty(installationId))
        {
            installationId = "Fetching...";

            // The listener runs when the Firebase task completes and replaces the marker with
            // either the ID or an error text, so readers see one of these three non-empty values
            // after the first call.
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(task ->
            {
                if (task.isSuccessful())
                {
                    installationId = task.getResult();
                    VvmLog.debug("fetchFirebaseInstallationID: Installation ID " + installationId);
                }
                else
                {
                    installationId = "Unable to get Installation ID";
                    VvmLog.error("fetchFirebaseInstallationID: Exception getting Installation ID " + task.getException());
                }
            });
        }
    }

    /**
     * close the application activity.
     */
    public static void closeApp()
    {
        // Make sure we're on the main thread.
        ThreadUtils.runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                // end the activity
                Activity activity = AppApplication.getCurrentActivity();
                // Skipping a null or already finishing activity avoids hiding and finishing an
                // activity that is on its way out, and avoids a crash when no activity is current.
                if (activity != null && !activity.isFinishing())
                {
                    // close the activity
                    activity.setVisible(false);
                    // finishAffinity finishes this activity and all activities below it in the
                    // current task that share its affinity; hiding it first keeps it from being
                    // drawn while that happens.
                    activity.finishAffinity();
                }
            }
        });
    }

    /**
     * Get the version code of the running voicemail application if found on phone.
     *
     * @return The version code of the running voicemail application, 0 with error.
     */
    public static int getVersionCode()
    {
        // Stays 0 when the package lookup throws NameNotFoundException, so callers cannot tell a
        // failed lookup from a real version code of 0.
        int versionCode = 0;

        try
        {
            String packageName = getAppPackageName();
            PackageManager pm = AppApplication.getAppContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            versionCode = pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Get the version name of the running voicemail application if found on phone.
     *
     * @return The version name of the running voicemail application, empty string with error.
     */
    public static String getVersionName()
    {
        // Stays empty when the lookup throws NameNotFoundException; it can also end up null if the
        // package declares no versionName.
        String appVersion = "";
        try
        {
            String packageName = getAppPackageName();
            PackageManager pm = AppApplication.getAppContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            appVersion = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return appVersion;
    }

    public static int getAppIconResId()
    {
        PackageManager packageManager = AppApplication.getAppContext().getPackageManager();
        ApplicationInfo applicationInfo = AppApplication.getAppContext().getApplicationInfo();
        return applicationInfo.icon;
    }

    public static String getAppLabel()
    {
        ApplicationInfo applicationInfo = AppApplication.getAppContext().getApplicationInfo();
        int labelRes = applicationInfo.labelRes;
        // A labelRes of 0 means the label is not a string resource, so the literal
        // nonLocalizedLabel is used; otherwise the resource is resolved, which yields the label
        // for the current locale.
        return labelRes == 0 ? applicationInfo.nonLocalizedLabel.toString()
            : AppApplication.getAppContext().getString(labelRes);
    }

    /**
     * Get the global installation ID, set by Firebase Installation ID fetch task
     *
     * @return The string unique to app install
     */
    public static String getInstallationId()
    {
        return installationId;
    }

    /**
     * Get the package name for the currently running application.
     *
     * @return The application package name.
     */
    public static String getAppPackageName()
    {
        try
        {
            return AppApplication.getAppContext().getApplicationContext().getPackageName();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached only when getting the context or package name threw; callers receive an empty
        // string instead of an exception.
        return "";
    }

    /**
     * Hashes the bytes with SHA-256 and renders each digest byte as two uppercase hex digits, so
     * the 32-byte digest becomes a 64-character string. %02X on a Byte formats it as unsigned, so
     * the byte -1 becomes "FF" and 10 becomes "0A". Returns null if the digest cannot be created.
     */
    private static String sha256Hex(byte[] data)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data);
            StringBuilder hexBuilder = new StringBuilder();
            for (byte b : hash)
            {
                hexBuilder.append(String.format("%02X", b));
            }
            return hexBuilder.toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Builds an intent for this package's system app-details screen. NEW_TASK with CLEAR_TASK
     * starts it in a fresh task, and NO_HISTORY keeps it out of the back stack once the user
     * leaves it.
     */
    public static Intent createAppSettingsIntent(Activity activity)
    {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // The "package:<name>" URI is how the details screen learns which app to show.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        i.setData(uri);
        return i;
    }

    /**
     * Treats the process as the admin user only when the UserManager serial number of the current
     * user handle is 0; a missing UserManager yields false.
     */
    public static boolean isAdminUser()
    {
        UserHandle userHandle = android.os.Process.myUserHandle();
        UserManager um = (UserManager) AppApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        if (um == null)
        {
            VvmLog.error("isAdminUser: unable to create UserManager, returning false");
            return false;
        }

        long userId = um.getSerialNumberForUser(userHandle);
        VvmLog.debug("isAdminUser: running as user " + userId);
        return (0 == userId);
    }

    public static boolean isDebuggable()
    {
        int flags = AppApplication.getAppContext().getApplicationInfo().flags;
        // Masks out everything but FLAG_DEBUGGABLE; the compound assignment changes only the local
        // copy, so the result is just whether that bit is set.
        return ((flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * Reports whether the app's own ApplicationInfo carries the system flag; each failure path
     * (null info, package not found, any other exception) logs and returns false.
     */
    public static boolean isPreloaded()
    {
        String packageName = AppApplication.getAppContext().getPackageName();
        try
        {
            PackageInfo packageInfo = AppApplication.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null && packageInfo.applicationInfo != null)
            {
                // Any app flagged as a system app (FLAG_SYSTEM, 1) is considered preloaded
                return (packageInfo.applicationInfo.flags & 1) != 0;
            }
            VvmLog.error("isAppPreloaded packageInfo or applicationInfo is NULL");
            return false;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            VvmLog.error("isAppPreloaded: '" + packageName + "' not found");
            return false;
        }
        catch (Exception e)
        {
            VvmLog.error("isAppPreloaded failed " + e.getMessage());
            return false;
        }
    }

    /**
     * Compares only the simple class name of the application object with "VVMApplication". A
     * subclass with a different simple name counts as not VVM, and a null application also yields
     * true.
     */
    public static boolean isNotVvmApplication()
    {
        boolean isNotVvmApp;
        Application application = AppApplication.getApplication();
        if (application != null)
        {
            String className = application.getClass().getSimpleName();
            isNotVvmApp = !"VVMApplication".equals(className);
        }
        else
        {
            isNotVvmApp = true;
        }
        return isNotVvmApp;
    }

    public static void openAppSettings(
        Activity activity)
    {
        // -1 means no request code
        openAppSettingsForResult(activity, -1);
    }

    public static void openAppSettingsForResult(
        Activity activity,
        int requestCode)
    {
        Intent intent = createAppSettingsIntent(activity);
        // -1 selects a plain startActivity; every other code goes through startActivityForResult
        // with the task flags removed.
        if (requestCode == -1)
        {
            activity.startActivity(intent);
        }
        else
        {
            // A result is only delivered when the settings screen runs in the caller's task.
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void logAppSignatures()
    {
        try
        {
            // On API 28 and later, signingInfo with GET_SIGNING_CERTIFICATES is used; earlier
            // releases use the older GET_SIGNATURES field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                PackageInfo info = AppApplication.getAppContext().getPackageManager().getPackageInfo(AppApplication.getAppContext().getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo != null)
                {
                    // getApkContentsSigners returns the certificates currently signing the APK, so
                    // a rotated-away key is not logged here.
                    Signature[] signers = info.signingInfo.getApkContentsSigners();
                    for (Signature signature : signers)
                    {
                        // If sha256Hex fails, the log line shows "null" in place of the
                        // fingerprint.
                        VvmLog.debug("AppSignature: SHA-256: " + sha256Hex(signature.toByteArray()));
                    }
                }
            }
            else
            {
                PackageInfo info = AppApplication.getAppContext().getPackageManager().getPackageInfo(AppApplication.getAppContext().getPackageName(), PackageManager.GET_SIGNATURES);
                for (Signature signature : info.signatures)
                {
                    VvmLog.debug("AppSignature: SHA-256: " + sha256Hex(signature.toByteArray()));
                }
            }
        }
        catch (Exception e)
        {
            // Any lookup or hashing failure is logged at debug level and swallowed, so this method
            // never propagates an exception.
            VvmLog.debug("logAppSignatures Exception " + e.getMessage());
        }
    }

    public static void logDeviceInfo()
    {
        // The argument order must match the placeholders. isPreloaded is evaluated here and
        // performs its own package lookup and error logging.
        VvmLog.debug("DeviceInfo: Android %s, SDK_INT %d, preloaded %b, MANUFACTURER %s, MODEL %s, DISPLAY %s, ID %s, BOOTLOADER %s, FINGERPRINT %s",
            Build.VERSION.RELEASE, Build.VERSION.SDK_INT, isPreloaded(),
            Build.MANUFACTURER, Build.MODEL, Build.DISPLAY, Build.ID, Build.BOOTLOADER, Build.FINGERPRINT);
    }

    public static void logDisplayMetrics()
    {
        // Resources.getSystem gives the system-wide display metrics, independent of any
        // configuration override applied to the app's own resources.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        VvmLog.debug("DisplayMetrics %s", dm);

        // Only the six named density buckets get a name. Any other value, for example a 420 dpi
        // screen, falls to the default branch and is logged as a number.
        switch (dm.densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW:
                VvmLog.debug("densityDpi DENSITY_LOW");
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                VvmLog.debug("densityDpi DENSITY_MEDIUM");
                break;

            case DisplayMetrics.DENSITY_TV:
                VvmLog.debug("densityDpi DENSITY_TV");
                break;

            case DisplayMetrics.DENSITY_HIGH:
                VvmLog.debug("densityDpi DENSITY_HIGH");
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                VvmLog.debug("densityDpi DENSITY_XHIGH");
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                VvmLog.debug("densityDpi DENSITY_XXHIGH");
                break;

            default:
                VvmLog.debug("densityDpi density is %d", dm.densityDpi);
                break;
        }
    }

    public static void logGooglePlayServicesVersion()
    {
        int rc = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppApplication.getAppContext());
        String status = GoogleApiAvailability.getInstance().getErrorString(rc);
        int apkVersion = GoogleApiAvailability.getInstance().getApkVersion(AppApplication.getAppContext());
        int minClientVersion = GoogleApiAvailability.getInstance().getClientVersion(AppApplication.getAppContext());
        // A Play services APK older than the client version this library reports is logged as an
        // error, but the method still continues and logs the full status line.
        if (apkVersion < minClientVersion)
        {
            VvmLog.error("logGooglePlayServicesVersion: apkVersion %d less than min clientVersion %d", apkVersion, minClientVersion);
        }
        VvmLog.debug("logGooglePlayServicesVersion: isGooglePlayServicesAvailable returned %d(%s), apkVersion %d, clientVersion %d", rc, status, apkVersion, minClientVersion);
        // Records the human-readable availability status as a crash-report custom key, so later
        // crash reports carry the Play services state.
        FirebaseCrashlytics.getInstance().setCustomKey("play_services_available", status);
    }
}
