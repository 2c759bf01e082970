/*
 * Chooses how an in-app update is offered. It logs the device's model, Android release, network
 * MCC/MNC and GID1, then checks the policy in a fixed order. A forced flag wins outright.
 * Otherwise the immediate and flexible rules are tried, but only when the policy targets the
 * available version. IGNORE results when nothing matches.
 */
package app.update2;

import android.os.Build;

import com.dallenia.common.utils.PhoneNumberNormalizer;

import java.util.List;

import app.log2.VvmLog;
import app.update.rules.DeviceConditions;
import update.UpdateInfo;

public class UpdateChecker {
    public static UpdateMode evaluate(final int currentVersionCode, final int availableUpdateVersionCode, final UpdateInfo policy) {
        final String model = Build.MODEL;
        final String androidVersion = Build.VERSION.RELEASE;
        final String mcc = PhoneNumberNormalizer.getNetworkMccMnc();
        final String gid1 = PhoneNumberNormalizer.getGroupIdLevel1();
        VvmLog.debug("InAppUpdate: availableUpdateVersionCode: %d", availableUpdateVersionCode);
        VvmLog.debug("InAppUpdate: currentVersionCode: %d", currentVersionCode);
        VvmLog.debug("InAppUpdate: model: %s", model);
        VvmLog.debug("InAppUpdate: androidVersion: %s", androidVersion);
        VvmLog.debug("", mcc);
        VvmLog.debug("InAppUpdate: gid1: %s", gid1);
        // Forced updates skip the version target and all device rules.
        if (policy.forceImmediate) {
            return UpdateMode.IMMEDIATE;
        }
        // The rules only apply to the version code the policy was written for
        if (policy.targetVersionCode == availableUpdateVersionCode) {
            // The immediate rule is tried first, so a device matching both rules gets IMMEDIATE.
            if (matches(policy.immediateRule, currentVersionCode, model, androidVersion, mcc, gid1)) {
                return UpdateMode.IMMEDIATE;
            }
            if (matches(policy.flexibleRule, currentVersionCode, model, androidVersion, mcc, gid1)) {
                return UpdateMode.FLEXIBLE;
            }
        }
        return UpdateMode.IGNORE;
    }

    private static boolean matches(final DeviceConditions rule, final int currentVersionCode, final String model,
                                   final String androidVersion, final String mcc, final String gid1) {
        // A missing rule never matches.
        if (rule == null) {
            return false;
        }
        // Any one condition is enough. Example: with maxVersionCode 120, current 115 matches and
        // 130 does not. A current code of 0 always skips this range test.
        if (currentVersionCode != 0 && currentVersionCode <= rule.maxVersionCode) {
            return true;
        }
        if (contains(currentVersionCode, rule.versionCodes)) {
            return true;
        }
        if (contains(model, rule.deviceModels)) {
            return true;
        }
        if (contains(androidVersion, rule.androidVersions)) {
            return true;
        }
        // Both the MCC/MNC and GID1 values are looked up in the same mccmncGids list.
        if (contains(mcc, rule.mccmncGids)) {
            return true;
        }
        return contains(gid1, rule.mccmncGids);
    }

    // Compares by string form
    private static boolean contains(final Object value, final List list) {
        // Matching is by toString equality, so the int 5 matches a list entry "5". A null value or
        // list gives false.
        if (value != null && list != null) {
            String text = value.toString();
            for (int i = 0; i < list.size(); i++) {
                if (text.equals(list.get(i).toString())) {
                    return true;
                }
            }
        }
        return false;
    }
}
