/*
 * Static helpers that work out which runtime permissions the app still lacks, request them, and
 * read the result. The missing-permission list comes from the app's own requested permissions,
 * filtered to the dangerous protection level and to those not yet granted, minus three excluded
 * names. hasNoPermissionsToRequest, needsPermissionRationale and requestMissingPermissions all
 * build on that list. requestMissingPermissions sends request code 1, and allPermissionsGranted
 * reads results only for that code. Other checks test fixed permission sets or carrier privilege
 * through the application context.
 */
package app.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.VvmOverrideProperties;

import app.log2.VvmLog;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PermissionUtils {

    /**
     * Returns true on API 28 or lower without checking anything. Above 28 it needs carrier
     * privileges or the privileged phone-state permission, tried in that order with short-circuit
     * evaluation.
     */
    public static boolean isCarrierOrPrivileged() {
        return Build.VERSION.SDK_INT <= 28
                || hasCarrierPrivileges()
                || hasPrivilegedPhoneStatePermission();
    }

    /**
     * Reads the app's own package with GET_PERMISSIONS and keeps each requested permission whose
     * protection level has the dangerous bit set. Returns an empty list when the app requests
     * none.
     */
    private static List<PermissionInfo> getDangerousPermissions(Context context) {
        List<PermissionInfo> appDangerousPermissions = new ArrayList<>();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null && packageInfo.requestedPermissions != null) {
                for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                    try {
                        // A name the system does not know throws NameNotFoundException. That entry
                        // is skipped and the loop goes on with the next one.
                        PermissionInfo permissionInfo = context.getPackageManager().getPermissionInfo(packageInfo.requestedPermissions[i], PackageManager.GET_META_DATA);
                        if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS) != 0) {
                            appDangerousPermissions.add(permissionInfo);
                        }
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure is printed, and whatever was collected before it is returned.
            e.printStackTrace();
        }
        return appDangerousPermissions;
    }

    /**
     * Lists the dangerous permissions not yet granted to the application context. Record audio,
     * coarse location and bluetooth connect are dropped even when missing, so they are never
     * requested here and never keep hasNoPermissionsToRequest false.
     */
    public static List<PermissionInfo> getPermissionsToRequest() {
        List<PermissionInfo> neededPermissions = new ArrayList<>();
        List<PermissionInfo> requestedPermissions = getDangerousPermissions(AppApplication.getAppContext());
        for (PermissionInfo permission : requestedPermissions) {
            if (AppApplication.getAppContext().checkSelfPermission(permission.name) != PackageManager.PERMISSION_GRANTED) {
                VvmLog.debug("Permissions %s not granted", permission.name);
                if (Manifest.permission.RECORD_AUDIO.equals(permission.name) ||
                        Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission.name) ||
                        Manifest.permission.BLUETOOTH_CONNECT.equals(permission.name)) {
                    VvmLog.debug("Excluding %s from needed dangerous permissions list", permission.name);
                } else {
                    neededPermissions.add(permission);
                }
            }
        }
        return neededPermissions;
    }

    public static boolean hasNoPermissionsToRequest() {
        // For example, when only RECORD_AUDIO is missing the list is empty, so this returns true.
        return (PermissionUtils.getPermissionsToRequest().size() == 0);
    }


    public static boolean hasCarrierPrivileges() {
        TelephonyManager tm = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.hasCarrierPrivileges();
    }

    public static boolean hasPrivilegedPhoneStatePermission() {
        return ContextCompat.checkSelfPermission(AppApplication.getAppContext(), "android.permission.READ_PRIVILEGED_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The phone permission chosen depends on the app's target SDK, not the running device. Targets
     * up to Q need READ_PHONE_STATE and later targets need READ_PHONE_NUMBERS. Both cases also
     * need SEND_SMS, RECEIVE_SMS and POST_NOTIFICATIONS, and the first missing one returns false.
     */
    public static boolean hasRequiredPermissions() {

        if (AppApplication.getAppContext().getApplicationContext().getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(AppApplication.getAppContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        } else {
            if (ContextCompat.checkSelfPermission(AppApplication.getAppContext(), Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        if (ContextCompat.checkSelfPermission(AppApplication.getAppContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(AppApplication.getAppContext(), Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return ContextCompat.checkSelfPermission(AppApplication.getAppContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }


    public static boolean hasContactsPermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_CONTACTS);
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Returns true as soon as a missing permission is found for which the system says no rationale
     * should be shown. Returns false when there is no such permission or the list is empty.
     */
    public static boolean needsPermissionRationale(Activity activity) {
        List<PermissionInfo> permissionsNotGranted = getPermissionsToRequest();
        for (PermissionInfo permission : permissionsNotGranted) {
            // Rechecks each permission against the activity, since the list was built from the
            // application context.
            if (activity.checkSelfPermission(permission.name) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns a permission-request callback into one yes or no answer. Any request code other than 1
     * returns false.
     */
    public static boolean allPermissionsGranted(final Activity activity,
                                                int requestCode,
                                                String[] permissions,
                                                int[] grantResults) {
        boolean areAllPermissionsGranted;
        switch (requestCode) {
            // Request code used by requestMissingPermissions
            case 1:
                final Map<String, Object> permissionsInfo = new HashMap<>();

                // Refreshes the log level from the override properties before the results are
                // logged.
                VvmLog.setLogLevel(VvmOverrideProperties.getLoggingLevel(VvmLog.getLogLevel()));
                VvmLog.debug("Premission request response:");
                // An empty result, such as from an interrupted request, counts as not granted.
                if (grantResults.length == 0 || permissions.length == 0) {
                    areAllPermissionsGranted = false;
                } else {
                    int deniedPermissionsCount = 0;
                    // grantResults is indexed by the same position as permissions, so the two
                    // arrays are expected to have the same length.
                    for (int i = 0; i < permissions.length && i < permissions.length; i++) {
                        VvmLog.debug("Requested permission %s has been %s", permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED
                                ? "granted" : "denied");
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissionsCount++;
                        }
                    }
                    // For example, three results with one denied give a count of 1, so the answer
                    // is false.
                    areAllPermissionsGranted = deniedPermissionsCount == 0;
                }
                return areAllPermissionsGranted;

            default:
                return false;
        }
    }

    public static void requestMissingPermissions(Activity activity) {
        List<PermissionInfo> permissionsNotGranted = getPermissionsToRequest();
        // Does nothing when no permission is missing. Otherwise the names are copied in list order
        // and requested with code 1, the only code allPermissionsGranted accepts.
        if (permissionsNotGranted.size() > 0) {
            String[] permissionNames = new String[permissionsNotGranted.size()];

            for (int i = 0; i < permissionsNotGranted.size(); i++) {
                permissionNames[i] = permissionsNotGranted.get(i).name;
                VvmLog.debug("Requesting permission %s", permissionNames[i]);
            }
            activity.requestPermissions(permissionNames, 1);
        }
    }
}
