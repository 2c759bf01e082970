package base;

/**
 * Base of VnoteHelper: tests on the legacy file type codes of vnote files (see
 * media.format.MimeTypes.toLegacyType). 1 and 2 are text, 10 to 22 and 29 audio, 24 video.
 */
public class BaseVnoteHelper {

    public static boolean isVoice(int fileType) {
        return (fileType >= 10 && fileType <= 22) || fileType == 29;
    }

    public static boolean isTranscription(int fileType) {
        return fileType == 1 || fileType == 2;
    }

    public static boolean isVideoType(int fileType) {
        return fileType == 24;
    }

    public static boolean isPlayableType(int fileType) {
        return isVoice(fileType) || isVideoType(fileType);
    }

    /** The audio file is the record's main file. */
    public static boolean isPrimaryRecord(long fileType) {
        return isVoice((int) fileType);
    }

    /** The ido state is not known yet (0), so the notification may wait for it. */
    public static boolean isEligible(int idoState) {
        return idoState == 0;
    }

    /** A video file also stands as the record's main file. */
    public static boolean isSecondaryRecord(long fileType) {
        return isVideoType((int) fileType);
    }
}
