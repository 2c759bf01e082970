package media;

import base.BaseVnoteHelper;

/**
 * Which legacy file types of a vnote's parts (media.format.MimeTypes.toLegacyType) the player
 * takes: the audio types and video.
 */
public class MediaFileTypes {

    public static boolean isSupported(int fileType) {
        return BaseVnoteHelper.isPlayableType(fileType);
    }

    public static boolean isPlayable(int fileType) {
        return isSupported(fileType);
    }
}
