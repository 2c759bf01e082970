/*
 * Builds version strings once, in the static block, from tag letters chosen by Switches and the
 * numeric codes here; versionCodes and versionString then pick the long or short form by reading
 * Switches.ready at each call.
 */
package app.config2;

public class VersionInfo {
    public static String fullPrefix;
    public static int majorCode = 70;
    public static int minorCode = 11;
    public static int revisionCode = 2;
    public static int buildCode = 0;
    public static int platformCode = 10;
    public static String prefix = "";
    public static String stateTag;
    public static String nTag;
    public static String suffixTag;
    public static String extraTag;
    public static String customTag;
    public static String shortVersion;
    public static String longVersion;

    static {
        // With defaults override and disabled are false and enabled is true, so the tag is T;
        // primaryFlag is false so nTag is empty, giving fullPrefix T.
        stateTag = Switches.overrideFlag || Switches.disabledFlag ? "V" : (Switches.enabledFlag || Switches.secondaryFlag) ? "T" : "";
        nTag = Switches.primaryFlag ? "N" : "";
        suffixTag = "";
        extraTag = "";
        customTag = "";
        fullPrefix = prefix + stateTag + nTag + suffixTag + extraTag + customTag;
        // Defaults give shortVersion T.70.10 and longVersion T.11.2.0.10; the long form leaves out
        // majorCode, and later code changes do not rebuild either string.
        shortVersion = fullPrefix + "." + String.valueOf(majorCode) + "." + String.valueOf(platformCode);
        longVersion = fullPrefix + "." + String.valueOf(minorCode) + "." + String.valueOf(revisionCode) + "." + String.valueOf(buildCode) + "." + String.valueOf(platformCode);
    }

    public static int[] versionCodes() {
        // Returns a fresh array each call, e.g. {11, 2, 0, 10} when ready, else {70, 10}.
        return Switches.ready ? new int[]{minorCode, revisionCode, buildCode, platformCode} : new int[]{majorCode, platformCode};
    }

    public static String versionString() {
        return Switches.ready ? longVersion : shortVersion;
    }
}
