/*
 * Mutable global defaults read by FeatureFlags and VersionInfo, which copy them into derived
 * values when they first initialize, so changes must come before that to affect those values.
 */
package app.config2;

public class Switches {
    public static boolean disabledFlag = false;
    public static boolean enabledFlag = true;
    public static boolean logEnabled = true;
    public static int level = 1;
    public static boolean overrideFlag = false;
    public static boolean primaryFlag = false;
    public static boolean ready = true;
    public static int retryLimit = 2;
    public static boolean secondaryFlag = false;
    public static int carrierType = 0;
    public static boolean alternateFlag = false;
    public static boolean backgroundWorkEnabled = true;
    public static boolean handlesProvisioningResult = true;
    public static boolean handlesProvisioningPush = false;
    public static boolean handlesProvisioningReply = false;
}
