package app.update;

import android.os.Build;

import com.lanrerex.integration.app.CM_App;

import java.util.List;

import app.update.rules.DeviceConditions;
import app.update.rules.UpdateRule;

import app.logging.DebugLog;

public class UpdateTypeResolver {

    /**
     * Method that returns update type for given update info
     * @param currentVersionCode    Current app's version code
     * @param availableVersionCode  The update version code (received from play store)
     * @param rule                  UpdateRule object with mandatory and show once conditions
     * @return the update type to use for this device
     */
    public static UpdateType getUpdateType(int currentVersionCode, int availableVersionCode, UpdateRule rule) {

        final String model = android.os.Build.MODEL;
        final String androidVersion = Build.VERSION.RELEASE;
        final String mccmnc = CM_App.getMccMnc(CM_App.getInstance());
        final String gid1 = CM_App.getSimGid1(CM_App.getInstance());
        final UpdateType updateType;

        DebugLog.logDebug(0, "InAppUpdate: availableUpdateVersionCode: " + availableVersionCode);
        DebugLog.logDebug(0, "InAppUpdate: currentVersionCode: " + currentVersionCode);
        DebugLog.logDebug(0, "InAppUpdate: model: " + model);
        DebugLog.logDebug(0, "InAppUpdate: androidVersion: " + androidVersion);
        DebugLog.logDebug(0, "InAppUpdate: mccmnc: " + mccmnc);
        DebugLog.logDebug(0, "InAppUpdate: gid1: " + gid1);

        updateType = UpdateType.IGNORE;

        // This flag overrides everything, including the version match below.
        if(rule.allUpdateVersionCodesMandatory) {
            return UpdateType.IMMEDIATE;
        }

        // The mandatory conditions are checked first, so a device matching both sets gets
        // IMMEDIATE. rule must be non-null because it is dereferenced here.
        if (rule.appliesToUpdateVersionCode == availableVersionCode) {
            // Rule applies to this update version code

            if (matchesRule(rule.mandatoryConditions, currentVersionCode, model, androidVersion, mccmnc, gid1)) {
                // matches mandatory conditions, set immediate update type
                return UpdateType.IMMEDIATE;

            } else if (matchesRule(rule.showOnceConditions, currentVersionCode, model, androidVersion, mccmnc, gid1)) {
                // matches show once conditions, set flexible update type
                return UpdateType.FLEXIBLE;
            }
            // no condition matched on device, ignore update
        }

        return updateType;
    }

    /**
     * Returns true if the device matches any of the given conditions
     */
    private static boolean matchesRule(DeviceConditions rule, int currentVersionCode,
                                        String model, String androidVersion, String mccmnc, String gid1) {

        // One match in any check is enough. A null list or a null value never matches. mccmnc and
        // gid1 are both looked up in mccmncGids, so that one list holds either kind of value.
        if(rule == null) {
            return false;
        }

        // A version code of 0 skips the ceiling check. For example, current 48 with maxVersionCode
        // 50 matches.
        if (currentVersionCode != 0) {
            if (currentVersionCode <= rule.maxVersionCode) {
                return true;
            }
        }

        // check current version code
        if (containsValue(currentVersionCode, rule.versionCodes) != -1) {
            return true;
        }

        // check device model
        if (containsValue(model, rule.deviceModels) != -1) {
            return true;
        }

        // check android version
        if (containsValue(androidVersion, rule.androidVersions) != -1) {
            return true;
        }
        // check mccmnc
        if (containsValue(mccmnc, rule.mccmncGids) != -1) {
            return true;
        }
        // check gid1
        return containsValue(gid1, rule.mccmncGids) != -1;
    }


    /**
     * Compares by toString, so the int 1234 matches the entry "1234". Returns the first matching
     * index, or -1 when there is no match or the value or list is null.
     */
    private static int containsValue(Object object, List<? extends Object> list) {
        int idx = -1;

        if (object != null && list != null) {
            String str = object.toString();
            for (int i = 0; i < list.size(); i++) {
                if (str.equals(list.get(i).toString())) {
                    idx = i;
                    break;
                }
            }
        }

        return idx;
    }

}
