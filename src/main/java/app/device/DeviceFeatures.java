package app.device;

/**
 * The voicemail protocol profile of this client: an OMTP device, not an ALU or IMAP-password one,
 * that asks for its provisioning status rather than provisioning itself, and mirrors no skips.
 */
public class DeviceFeatures {
    public static boolean omtpDevice = true;
    public static boolean aluDevice = false;
    public static boolean imapDevice = false;
    public static boolean selfProvisioning = false;
    public static boolean skipEnabled = false;

    public static boolean isOmtpDevice() {
        return omtpDevice;
    }

    public static boolean isAluDevice() {
        return aluDevice;
    }

    public static boolean isImapDevice() {
        return imapDevice;
    }

    public static boolean isSupported() {
        return selfProvisioning;
    }

    public static boolean isSkipEnabled() {
        return skipEnabled;
    }
}
