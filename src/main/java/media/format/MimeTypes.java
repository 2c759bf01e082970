package media.format;

import device.ValueHolder;

import app.logging.DebugLog;

/**
 * Maps MIME type strings to numeric codes and back. A code holds the top-level type index + 1 in
 * its upper 16 bits and the subtype index + 1 (0 if unknown) in its lower 16 bits.
 */
public class MimeTypes {

  /**
   * Get legacy interface enumeration.
   *
   * @param type MIME type code
   * @return legacy code, 0 if there is none
   */
  public static int toLegacyType(int type) {
    // For example, 131074 = 2 << 16 | 2, which is audio/x-evrc-full. Code 0 triggers an assertion.
    switch (type) {
      case 0:
        DebugLog.assertCondition(false);
        return 0;
      case 589826:
        return 24;
      case 131073:
        return 12;
      case 131074:
        return 11;
      case 131075:
        return 17;
      case 131076:
        return 15;
      case 131077:
        return 13;
      case 131078:
        return 16;
      case 131079:
        return 14;
      case 131080:
        return 10;
      case 131081:
        return 18;
      case 131082:
        return 19;
      case 131083:
        return 20;
      case 131084:
        return 22;
      case 131085:
        return 21;
      case 131086:
        return 29;
      case 524289:
        return 1;
      case 524290:
        return 2;
      case 524291:
        return 23;
      case 524292:
        return 28;
      default:
        return 0;
    }
  }

  /**
   * Reverse legacy lookup into flat interface.
   *
   * @param ifc legacy code
   * @return MIME type code, -1 if there is none
   */
  public static int fromLegacyType(int ifc) {
    // This is not an exact inverse of toLegacyType: legacy 28 has no entry here and returns -1.
    switch (ifc) {
      case 1:
        return 524289;
      case 29:
        return 131086;
      case 10:
        return 131080;
      case 11:
        return 131074;
      case 12:
        return 131073;
      case 13:
        return 131077;
      case 14:
        return 131079;
      case 15:
        return 131076;
      case 16:
        return 131078;
      case 17:
        return 131075;
      case 18:
        return 131081;
      case 19:
        return 131082;
      case 20:
        return 131083;
      case 21:
        return 131085;
      case 22:
        return 131084;
      case 23:
        return 524291;
      case 24:
        return 589826;

      default:
        DebugLog.assertCondition(false);
    }
    return -1;
  }

  // application
  final static String[] applicationSubtypes = {
      "vnd.wap.mms-message", "x-dm-batch", "x-dm-toc"
  };
  // audio
  final static String[] audioSubtypes = {
      "hevr", "x-evrc-full", "x-gsm", "x-qcelp-full-fixed", "x-qcelp-full-var",
      "x-qcelp-half-fixed", "x-qcelp-half-var", "x-wav", "amr", "awb", "mp3",
      "EVRC-QCP", "EVRC-QCP", "amr"
  };
  // text
  final static String[] textSubtypes = {
      "plain", "xml"
  };
  // video
  final static String[] videoSubtypes = {
      "3gpp", "mp4"
  };

  /**
   * Rows follow the order of topLevelTypes. A null row has no known subtypes.
   */
  final static String[][] subtypeTable = {
      applicationSubtypes, audioSubtypes, null, // chemical
      null, // image
      null, // message
      null, // model
      null, // multipart
      textSubtypes, videoSubtypes
  };

  /**
   * Each count must stay equal to the length of its row in subtypeTable.
   */
  final static int[] subtypeCounts = {
      applicationSubtypes.length, audioSubtypes.length,
      0, 0, 0, 0, 0, textSubtypes.length, videoSubtypes.length,
  };

  final static String[] topLevelTypes = {
      "application/", "audio/", "chemical/", "image/", "message/", "model/",
      "multipart/", "text/", "video/"
  };

  static int topLevelCount = topLevelTypes.length;

  /**
   * The first match wins, so the duplicate "EVRC-QCP" and "amr" entries always give the earlier
   * index. As a result toMimeCode never yields 131085 or 131086, though splitMimeType accepts
   * both.
   */
  static private int indexOfExact(String[] list, int max, String subtype) {
    return indexOfPrefix(list, max, subtype, 0);
  }

  // prefixLen 0 matches exactly, otherwise the first prefixLen chars, ignoring case
  static private int indexOfPrefix(String[] list, int max, String subtype, int prefixLen) {
    for (int i = 0; i < max; ++i) {
      if (prefixLen != 0 ? subtype.regionMatches(true, 0, list[i], 0, prefixLen) :
          subtype.equals(list[i])) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Converts a MIME type string such as "audio/amr" into its code.
   *
   * @param str MIME type string
   * @return the code, 0 if there is no slash, -1 if the top-level type is unknown
   */
  public static int toMimeCode(String str) {
    // str must not be null.
    int slash = str.indexOf('/');
    int top;
    int sub;

    if (slash < 0) {
      return 0;
    }

    // The top level is matched case-insensitively on the text before the slash. The subtype below
    // is matched exactly and is case-sensitive.
    top = indexOfPrefix(topLevelTypes, topLevelCount, str, slash);

    if (top < 0) {
      return -1;
    }

    sub = 0;
    String[] subs = subtypeTable[top];
    if (subs != null) {
      sub = indexOfExact(subs, subtypeCounts[top], str.substring(slash + 1));
      if (sub >= 0) {
        sub++;
      } else {
        sub = 0;
      }
    }

    // + binds tighter than <<. For example, audio/amr gives (1 + 1) << 16 | 9 = 131081. An unknown
    // subtype still gives a nonzero code with sub 0.
    return top + 1 << 16 | sub;
  }

  /**
   * Splits a MIME type code into its top-level type and subtype strings.
   *
   * @param majorMinorOut MIME type code
   * @param majorMinor receives the top-level type
   * @param subtypeOut receives the subtype
   * @return false if the code has no known top-level type and subtype
   */
  public static boolean splitMimeType(int majorMinorOut, ValueHolder<String> majorMinor, ValueHolder<String> subtypeOut) {
    String[] subs;
    // The shift is arithmetic, so negative codes give top <= 0 and return false.
    int top = majorMinorOut >> 16;
    int sub;


    if (top <= 0 || top > topLevelCount || (subs = subtypeTable[top - 1]) == null) {
      return false;
    }

    sub = majorMinorOut & 0xFFFF;

    // Sub 0 is rejected, even though toMimeCode returns it for unknown subtypes.
    if (sub == 0 || sub > subtypeCounts[top - 1]) {
      return false;
    }

    majorMinor.value = topLevelTypes[top - 1];
    subtypeOut.value = subs[sub - 1];
    return true;
  }

}
