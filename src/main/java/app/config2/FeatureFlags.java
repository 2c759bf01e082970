/*
 * Holds process-wide feature toggles: four constants derived once from Switches when this class
 * initializes, plus plain mutable booleans that other code reads and may reassign directly.
 */
package app.config2;

public class FeatureFlags {
    /**
     * With the Switches defaults only enabledFlag is true, so anyFeature and coreFeature are true
     * and coreFlag and its copy are false; later Switches edits leave them unchanged.
     */
    public static final boolean anyFeature = Switches.disabledFlag || Switches.enabledFlag || Switches.overrideFlag || Switches.secondaryFlag;
    public static final boolean coreFeature = Switches.disabledFlag || Switches.enabledFlag;
    public static final boolean coreFlag = Switches.secondaryFlag;
    public static final boolean coreFlagCopy = coreFlag;

    public static boolean debugOff = false;
    public static boolean fallbackEnabled = true;
    public static boolean legacyEnabled = true;
    public static boolean testOff = false;
    public static boolean trialOff = false;
    public static boolean resyncEnabled = true;
    public static boolean composeEnabled = true;
    public static boolean showEmptyListText = true;
    public static boolean vnoteToFormEnabled = true;
    public static boolean bootTriggerEnabled = true;
    public static boolean CM_UPGRADE_FEATURE = true;
}
