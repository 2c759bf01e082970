package config;

/**
 * Build-time switches read by the inbox.
 */
public class BuildFlags {
    /** The inbox drops a provisioning wait dialog (14) that is no longer needed when it resumes. */
    public static boolean removeProvisionWaitOnResume = true;
}
