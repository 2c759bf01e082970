/*
 * Converts between raw EVRC frame files and QCP files through the CM_File singleton, writing
 * results to fixed temp names that each call replaces, and reads a QCP file's duration from its
 * header. Conversion to QCP writes, in order, riffHeader, the RIFF length, qcpHeader, the frame
 * count, dataHeader and the data length (194 header bytes), then each frame preceded by a rate
 * indicator byte. The reverse path checks those same fields against the file size before copying
 * the frames back without their indicator. Full-rate frames are 22 bytes and half-rate frames 10.
 * Files are opened through openFile and released through closeFile or closeFileAndDelete, also on
 * every error return after opening.
 */
package media.format;

import app.logging.DebugLog;

import app.telephony.BooleanHolder;
import app.telephony.CounterHolder;
import app.telephony.RandomAccessFileHolder;

import com.lanrerex.integration.file.CM_File;

/**
 * Converts raw EVRC frame data into the QCP file format (headers followed by the frames, each with
 * a leading rate indicator byte) and back. Also reads the duration of a QCP file.
 */
public class QcpConverter {
  /**
   * Written first; convertQcpToEvrc skips exactly this many bytes to reach the length field.
   */
  private static final byte[] riffHeader = {

      0x52, 0x49, 0x46, 0x46, // RIFF
  };

  /**
   * Copied unchanged into every QCP output right after the RIFF length field; convertQcpToEvrc
   * only skips over its length and never compares its bytes.
   */
  private static final byte[] qcpHeader = {

      0x51, 0x4c, 0x43, 0x4d, // QLCM
      0x66, 0x6d, 0x74, 0x20, // fmt_
      (byte) 0x96, 0x00, 0x00, 0x00, // header length 150
      0x01, 0x00,
      (byte) 0x8d, (byte) 0xd4, (byte) 0x89, (byte) 0xe6, 0x76, (byte) 0x90, (byte) 0xb5, 0x46,
      (byte) 0x91, (byte) 0xef, 0x73, 0x6a, 0x51, 0x00, (byte) 0xce, (byte) 0xb4, 0x01, 0x00,
      0x54, 0x49, 0x41, 0x20, 0x49, 0x53, 0x2d, 0x31, 0x32, 0x37, 0x20, 0x45, 0x6e, 0x68, 0x61,
      0x6e, 0x63, 0x65, 0x64, 0x20, 0x56, 0x61, 0x72, 0x69, 0x61, 0x62, 0x6c, 0x65, 0x20, 0x52,
      0x61, 0x74, 0x65, 0x20, 0x43, 0x6f, 0x64, 0x65, 0x63, 0x2c, 0x20, 0x53, 0x70, 0x65, 0x65,
      0x63, 0x68, 0x20, 0x53, 0x65, 0x72, 0x76, 0x69, 0x63, 0x65, 0x20, 0x4f, 0x70, 0x74, 0x69,
      0x6f, 0x6e, 0x20, 0x33, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x00, // codec name in ASCII, padded with NULs
      (byte) 0x80, 0x25, 0x17, 0x00,
      (byte) 0xa0, 0x00, 0x40, 0x1f, (byte) 0x10, 0x00, 0x04, 0x00,
      0x00, 0x00, 0x16, 0x04, 0x0a, 0x03,
      0x00, 0x02, 0x02, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x76, 0x72, 0x61, 0x74, // vrat
      0x08, 0x00, 0x00, 0x00, // size 8
      0x01, 0x00, 0x00, 0x00,
  };

  /**
   * Written after the frame count and followed by the data length; the frames start right after
   * that length.
   */
  private static final byte[] dataHeader = {

      0x64, 0x61, 0x74, 0x61, // data

  };

  // legacy type codes of the QCP files whose duration can be read
  private static final int MIME_AUDIOQCP_FULL_LEGACY = 21;
  /**
   * 21 and 22 are the values MimeTypes.toLegacyType returns for ifeQcpFullRate and ifeQcpHalfRate.
   */
  private static final int MIME_AUDIOQCP_HALF_LEGACY = 22;

  /**
   * Codes use the MimeTypes layout, with top-level index + 1 in the upper 16 bits and subtype
   * index + 1 in the lower ones: 131074 is 2 << 16 | 2, which is audio/ with audioSubtypes[1].
   */
  private static final int ifeEvrcFullRate = 131074;
  private static final int ifeEvrcHalfRate = 131073;
  private static final int ifeQcpFullRate = 131085;
  private static final int ifeQcpHalfRate = 131084;

  /**
   * Stored ahead of every frame in the QCP data: 0x04 for full-rate 22-byte frames, 0x03 for
   * half-rate 10-byte frames.
   */
  private static final byte[] halfRateIndicator = new byte[] {0x03};

  private static final byte[] fullRateIndicator = new byte[] {0x04};

  /**
   * Detects the duration of a QCP file: the frame count in its header times 20 ms.
   *
   * @param fileName , qcp file path for which duration needs to be calculated.
   * @param mimeType , legacy type code of the file
   * @return duration. Return 0 if file is not of type QCP.
   */
  public static long getDurationMillis(String fileName, long mimeType) {
    final CM_File file = CM_File.getInstance();
    int rc;
    if (fileName == null) {
      DebugLog.logWarn(33, "CM+EMA GetDuration Null File ");
      return 0;
    }

    // Only the two QCP legacy codes pass; any other code returns 0 without opening the file.
    if (mimeType != MIME_AUDIOQCP_FULL_LEGACY && mimeType != MIME_AUDIOQCP_HALF_LEGACY) {
      DebugLog.logWarn(33, "CM+EMA Unsupported File type %d", mimeType);
      return 0;
    }
    // A null size holder means no size lookup; any failed open, including an already-open file,
    // gives null.
    final RandomAccessFileHolder cmFile = openFile(true /* fileExists */, fileName, null);
    if (cmFile == null) {
      DebugLog.logWarn(33, "CM+EMA unable to open file %s", fileName);
      return 0;
    }

    // offset of the frame count, behind the RIFF header, file length and QCP header
    rc = file.seek(cmFile, 182, 0);

    if (rc != 0) {
      DebugLog.logWarn(33, "CM+EMA FileSeekError %d", rc);
      closeFile(cmFile, fileName);
      return 0;
    }

    final byte[] frameCount = new byte[4];
    final CounterHolder size = new CounterHolder(4);
    file.readAll(cmFile, frameCount, size);
    // The file is closed before the read is checked, so it is released whatever the read returned.
    closeFile(cmFile, fileName);
    DebugLog.assertWithMessage(4 == size.count, "Unable to read Frame Count data");

    // Each frame counts as 20 ms, e.g. a stored count of 100 gives 2000 ms.
    return bytesToInt(frameCount) * 20;
  }

  /**
   * Converts an EVRC file into the fixed temp file "QCP-1" and returns that name. On success,
   * mimeType becomes the QCP code, outputSize becomes the output size, and the input file is deleted. On
   * any failure it returns null and outputSize stays 0.
   */
  public static String convertEvrcToQcp(String fileName, CounterHolder mimeType, CounterHolder outputSize) {
    final CM_File cmFile = CM_File.getInstance();
    int rc;
    // outputSize is cleared first, so every null return leaves it at 0.
    outputSize.count = 0;

    // The output name is fixed, so each call replaces the result of the previous one.
    final String name = getQcpTempName();

    if (fileName == null || mimeType == null) {

      DebugLog.logWarn(33,
          "CM+EMA Null File/Mime type %s %d",
          fileName == null ? "NULL" : fileName,
          mimeType == null ? "NULL" : mimeType.count);
      return null;
    }

    // Only EVRC full- or half-rate input is accepted; QCP codes are rejected here.
    if (mimeType.count != ifeEvrcFullRate && mimeType.count != ifeEvrcHalfRate) {
      DebugLog.logWarn(33, "CM+EMA Unsupported Mime type %d", mimeType.count);
      return null;
    }

    final CounterHolder size = new CounterHolder();
    // size receives the input length in bytes; a zero-length input is handled below like a failed
    // open.
    final RandomAccessFileHolder inputFile = openFile(true /* fileExists */, fileName, size);
    // A null handle means only the delete runs, removing any earlier output under the fixed name
    // before it is opened for writing.
    closeFileAndDelete(null, name, true);
    final RandomAccessFileHolder outputFile = openFile(false /* fileExists */, name, null);
    // closeFile and closeFileAndDelete accept a null handle, so whichever open did succeed is
    // still released.
    if (inputFile == null || outputFile == null || size.count == 0) {
      DebugLog.logWarn(33, "CM+EMA unable to open files");
      closeFile(inputFile, fileName);
      closeFileAndDelete(outputFile, name, true);
      return null;
    }

    // frame size depends on rate:
    final int frameSize = mimeType.count == ifeEvrcFullRate ? 22 : 10;
    // The input must consist of whole frames; this is only asserted, and the division below drops
    // any remainder.
    DebugLog.assertWithMessage(size.count % frameSize == 0, "Invalid EVRC Data");
    // Worked example: 2200 bytes of full-rate input gives 100 frames and qcpSize 2200 + 100 + 194
    // = 2494.
    final int frameCount = size.count / frameSize;
    // frame data, one rate indicator byte per frame and 194 header bytes
    final int qcpSize = size.count + frameCount + 194;
    // write RIFF
    CounterHolder written = new CounterHolder(riffHeader.length);
    // Header pieces are written in a fixed order; convertQcpToEvrc and getDurationMillis read back
    // at the same offsets, so reordering breaks both.
    rc = cmFile.write(outputFile, riffHeader, written);
    DebugLog.assertWithMessage(riffHeader.length == written.count, "Unable to write all Riff header");
    if (rc != 0) {
      DebugLog.logError(33, "CM+EMA file err " + rc + " riff hdr");
      closeFile(inputFile, fileName);
      closeFileAndDelete(outputFile, name, true);
      return null;
    }
    // Write the length of the file as little endian
    byte[] dataBuf = intToBytes(qcpSize - 8);
    // The RIFF length leaves out the 4-byte tag and this 4-byte field itself: 2494 - 8 = 2486,
    // stored as B6 09 00 00.
    written = new CounterHolder(dataBuf.length);
    rc = cmFile.write(outputFile, dataBuf, written);
    DebugLog.assertWithMessage(dataBuf.length == written.count, "Unable to write File Length header");
    if (rc != 0) {
      DebugLog.logError(33, "CM+EMA file err " + rc + " file length hdr");
      closeFile(inputFile, fileName);
      closeFileAndDelete(outputFile, name, true);
      return null;
    }

    // write qcp Header
    written = new CounterHolder(qcpHeader.length);
    rc = cmFile.write(outputFile, qcpHeader, written);
    DebugLog.assertWithMessage(qcpHeader.length == written.count, "Unable to write all Qcp header");
    if (rc != 0) {
      DebugLog.logError(33, "CM+EMA file err " + rc + " qcp hdr");
      closeFile(inputFile, fileName);
      closeFileAndDelete(outputFile, name, true);
      return null;
    }

    // framecount
    dataBuf = intToBytes(frameCount);
    // The frame count lands at offset 182, where getDurationMillis seeks to read it.
    written = new CounterHolder(dataBuf.length);
    rc = cmFile.write(outputFile, dataBuf, written);
    DebugLog.assertWithMessage(
        dataBuf.length == written.count,
        "Unable to write Frame count header");
    if (rc != 0) {
      DebugLog.logError(33, "CM+EMA file err " + rc + " frame count hdr");
      closeFile(inputFile, fileName);
      closeFileAndDelete(outputFile, name, true);
      return null;
    }

    // Write data header
    written = new CounterHolder(dataHeader.length);
    rc = cmFile.write(outputFile, dataHeader, written);
    DebugLog.assertWithMessage(dataHeader.length == written.count, "Unable to write Data header");
    if (rc != 0) {
      DebugLog.logError(33, "CM+EMA file err " + rc + " data hdr");
      closeFile(inputFile, fileName);
      closeFileAndDelete(outputFile, name, true);
      return null;
    }

    // Data Length
    dataBuf = intToBytes(qcpSize - 194);
    // The data length counts only frame and indicator bytes: 2494 - 194 = 2300 for 100 full-rate
    // frames, that is 100 × (22 + 1).
    written = new CounterHolder(dataBuf.length);
    rc = cmFile.write(outputFile, dataBuf, written);
    DebugLog.assertWithMessage(
        dataBuf.length == written.count,
        "Unable to write Data length header");
    if (rc != 0) {
      DebugLog.logError(33, "CM+EMA file err " + rc + " data length hdr");
      closeFile(inputFile, fileName);
      closeFileAndDelete(outputFile, name, true);
      return null;
    }

    // header written, now write the frames, each preceded by the rate indicator byte
    dataBuf = mimeType.count == ifeEvrcFullRate ? fullRateIndicator : halfRateIndicator;
    // Holds 500 frames, so input is read in chunks of at most 11000 bytes at full rate or 5000 at
    // half rate.
    final byte[] readflow = new byte[frameSize * 500];

    for (int ofs = 0; ofs < size.count; ) {
      final CounterHolder read = new CounterHolder(readflow.length);
      // read.count goes in as the buffer size and comes back as the bytes read; only the last
      // chunk may be shorter.
      cmFile.readAll(inputFile, readflow, read);

      DebugLog.assertWithMessage(
          readflow.length == read.count
              || size.count - ofs == read.count,
          "Unable to read evrc data");
      // Bytes past the last whole frame in a chunk are not written, yet they are still added to
      // ofs below.
      final int framesread = read.count / frameSize;

      for (int i = 0; i < framesread; ++i) {
        written = new CounterHolder(dataBuf.length);
        rc = cmFile.write(outputFile, dataBuf, written);

        DebugLog.assertWithMessage(
            dataBuf.length == written.count,
            "Unable to write Rate Indicator header");
        if (rc != 0) {
          DebugLog.logError(33, "CM+EMA file err " + rc + " rate ind hdr");
          closeFile(inputFile, fileName);
          closeFileAndDelete(outputFile, name, true);
          return null;
        }

        written = new CounterHolder(frameSize);
        // written.count is both the requested length and the count checked afterwards; the copy
        // starts at frame i inside the chunk.
        rc = cmFile.writeBytesFrom(outputFile, readflow, i * frameSize, written);

        DebugLog.assertWithMessage(frameSize == written.count, "Unable to write evrc data ");
        if (rc != 0) {
          DebugLog.logError(33, "CM+EMA file err " + rc + " rate ind hdr");
          closeFile(inputFile, fileName);
          closeFileAndDelete(outputFile, name, true);
          return null;
        }
      }

      ofs += read.count;

    }
    // The input is deleted only after every frame is written; every earlier failure keeps the
    // input and deletes the partial output.
    closeFileAndDelete(inputFile, fileName, true);
    closeFile(outputFile, name);
    // The caller's mimeType changes only on success, from the EVRC code to the matching QCP code.
    mimeType.count = mimeType.count == ifeEvrcFullRate ? ifeQcpFullRate : ifeQcpHalfRate;
    outputSize.count = qcpSize;
    return name;
  }

  /**
   * Reverse of convertEvrcToQcp: checks each header field against the file size and writes the
   * bare frames to the fixed temp file "EVRC-1". It returns that name with outputSize set to
   * frameCount × frameSize, or null with outputSize left at 0.
   */
  public static String convertQcpToEvrc(String fileName, CounterHolder mimeType, CounterHolder outputSize) {

    final CM_File cmFile = CM_File.getInstance();
    int rc;
    outputSize.count = 0;

    if (fileName == null || mimeType == null) {

      DebugLog.logWarn(33,
          "CM+EMA Null File/Mime type %s %d",
          fileName == null ? "NULL" : fileName,
          mimeType == null ? "NULL" : mimeType.count);
      return null;
    }

    if (mimeType.count != ifeQcpFullRate && mimeType.count != ifeQcpHalfRate) {
      DebugLog.logWarn(33, "CM+EMA Unsupported Mime type %d", mimeType.count);
      return null;
    }

    // mimeType is switched to the EVRC code before any file is opened, so the null returns below
    // leave it changed.
    mimeType.count = mimeType.count == ifeQcpFullRate ? ifeEvrcFullRate : ifeEvrcHalfRate;

    final String name = getEvrcTempName();

    final CounterHolder size = new CounterHolder();
    final RandomAccessFileHolder inputFile = openFile(true /* fileExists */, fileName, size);
    closeFileAndDelete(null, name, true);
    final RandomAccessFileHolder outputFile = openFile(false /* fileExists */, name, null);
    if (inputFile == null || outputFile == null || size.count == 0) {
      DebugLog.logWarn(33, "CM+EMA unable to open files");
      closeFile(inputFile, fileName);
      closeFileAndDelete(outputFile, name, true);
      return null;
    }

    // skip the RIFF header
    rc = cmFile.seek(inputFile, riffHeader.length, 2);
    if (rc != 0) {
      DebugLog.logError(33, "CM+EMA file err %d unable seek past RiffHdr", rc);
      closeFileAndDelete(outputFile, name, true);
      closeFile(inputFile, fileName);
      return null;
    }

    // verify file size
    final byte[] pack = new byte[4];
    // pack is reused for each 4-byte header field read in turn.
    rc = cmFile.readAll(inputFile, pack, new CounterHolder(4));
    if (rc != 0) {
      DebugLog.logError(33, "CM+EMA file err " + rc + " unable to get qcp length");
      closeFileAndDelete(outputFile, name, true);
      closeFile(inputFile, fileName);
      return null;
    }

    // The stored RIFF length must equal the file size minus 8, the value convertEvrcToQcp writes.
    if (bytesToInt(pack) != size.count - 8) {
      DebugLog.logError(33, "CM+EMA file err " + rc + " wrong qcp length");
      closeFileAndDelete(outputFile, name, true);
      closeFile(inputFile, fileName);
      return null;
    }

    // Skips the constant header without checking its contents.
    rc = cmFile.seek(inputFile, qcpHeader.length, 2);
    if (rc != 0) {
      DebugLog.logError(33, "CM+EMA file err %d unable to seek past qcp const header", rc);
      closeFileAndDelete(outputFile, name, true);
      closeFile(inputFile, fileName);
      return null;
    }

    // verify frame count
    rc = cmFile.readAll(inputFile, pack, new CounterHolder(4));
    if (rc != 0) {
      DebugLog.logError(33, "CM+EMA file err " + rc + " unable to read qcp frame count");
      closeFileAndDelete(outputFile, name, true);
      closeFile(inputFile, fileName);
      return null;
    }
    final int frameSize = mimeType.count == ifeEvrcFullRate ? 22 : 10;
    size.count -= 194; // header bytes before the frame data
    // each frame carries an extra rate indicator byte
    final int frameCount = size.count / (frameSize + 1);
    // Example: a 2494-byte full-rate file gives 2494 - 194 = 2300, and 2300 / 23 = 100 frames,
    // which must match the stored count; integer division ignores a trailing partial frame.
    if (frameCount != bytesToInt(pack)) {
      DebugLog.logError(33, "CM+EMA file err " + rc + " wrong qcp data size");
      closeFileAndDelete(outputFile, name, true);
      closeFile(inputFile, fileName);
      return null;
    }

    rc = cmFile.seek(inputFile, dataHeader.length, 2);
    if (rc != 0) {
      DebugLog.logError(33, "CM+EMA file err %d unable to seek past qcp data header", rc);
      closeFileAndDelete(outputFile, name, true);
      closeFile(inputFile, fileName);
      return null;
    }

    // verify data length
    rc = cmFile.readAll(inputFile, pack, new CounterHolder(4));
    if (rc != 0) {
      DebugLog.logError(33, "CM+EMA file err " + rc + " unable to read qcp data");
      closeFileAndDelete(outputFile, name, true);
      closeFile(inputFile, fileName);
      return null;
    }

    final int dataLen = bytesToInt(pack);
    // The data length must be exactly whole frames plus their indicator bytes, e.g. 2300 for 100
    // full-rate frames.
    if (frameCount * (frameSize + 1) != dataLen) {
      DebugLog.logError(33, "CM+EMA file err " + rc + " bad data size");
      closeFileAndDelete(outputFile, name, true);
      closeFile(inputFile, fileName);
      return null;
    }

    // the rate indicator byte expected in front of each frame
    final byte[] dataMark = mimeType.count == ifeEvrcFullRate ? fullRateIndicator : halfRateIndicator;
    // Holds 500 frames with their indicator bytes; since dataLen is a whole multiple of frameSize
    // + 1, every chunk starts on a frame boundary.
    final byte[] flow = new byte[(frameSize + 1) * 500];

    for (int ofs = 0; ofs < dataLen;) {
      // size is reused as the request length: the bytes still remaining, capped at the buffer
      // size.
      size.count = dataLen - ofs;
      if (size.count >= flow.length) {
        size.count = flow.length;
      }
      cmFile.readAll(inputFile, flow, size);

      final int numFrames = size.count / (frameSize + 1);

      for (int i = 0; i < numFrames; ++i) {
        final CounterHolder written = new CounterHolder(frameSize);
        // copy the frame without its rate indicator byte
        rc = cmFile.writeBytesFrom(outputFile, flow, i * (frameSize + 1) + 1, written);
        if (rc != 0) {
          DebugLog.logError(33, "CM+EMA file err " + rc + " rate ind hdr");
          closeFileAndDelete(outputFile, name, true);
          closeFile(inputFile, fileName);
          return null;
        }

        // The indicator byte is only asserted after the copy, so a mismatched byte does not stop
        // the conversion.
        DebugLog.assertWithMessage(
            flow[i * (frameSize + 1)] == dataMark[0],
            "Unable to write Rate Indicator header");

      }

      ofs += size.count;
    }

    // Unlike the forward conversion, the input file is closed but kept.
    closeFile(outputFile, name);
    closeFile(inputFile, fileName);
    // The output size comes from the validated frame count, not from the bytes actually written.
    outputSize.count = frameCount * frameSize;
    return name;
  }

  /**
   * Deletes the temporary EVRC file.
   *
   */
  public static void deleteEvrcTemp() {
    // With no handle passed, only the delete runs on the fixed name convertQcpToEvrc writes to.
    final String evrc = getEvrcTempName();
    closeFileAndDelete(null, evrc, true);
  }

  /**
   * Deletes the temporary QCP file.
   *
   */

  public static void deleteQcpTemp() {
    // With no handle passed, only the delete runs on the fixed name convertEvrcToQcp writes to.
    final String qcp = getQcpTempName();
    closeFileAndDelete(null, qcp, true);
  }

  /**
   * Convert integer to a little-endian byte array.
   */
  public static final byte[] intToBytes(int i) {
    // Lowest byte first, e.g. 2486 (0x9B6) gives B6 09 00 00; the unsigned shifts keep the bit
    // pattern of negative values.
    final byte[] b = new byte[4];
    b[0] = (byte) i;
    b[1] = (byte) (i >>> 8);
    b[2] = (byte) (i >>> 16);
    b[3] = (byte) (i >>> 24);

    return b;
  }

  // convert only 4 little-endian bytes to int.
  public static final int bytesToInt(byte[] bytes) {
    // The lower three bytes are masked with 0xFF to undo sign extension; bytes[3] needs no mask
    // because its sign lands in bit 31 anyway. The array must hold at least 4 elements.
    return (bytes[3] << 24) + ((bytes[2] & 0xFF) << 16) + ((bytes[1] & 0xFF) << 8)
        + (bytes[0] & 0xFF);
  }

  /**
   * Close and delete are independent steps: a null handle still allows the delete, and a failure
   * in either is only logged.
   */
  private static void closeFileAndDelete(RandomAccessFileHolder file, String contentUri, boolean deleteIt) {
    int rc;
    final CM_File cmFile = CM_File.getInstance();

    if (file != null) {
      rc = cmFile.close(file);
      if (rc != 0) {
        DebugLog.logWarn(33, "CM+EMA FileCloseError %d", rc);
      }
    }

    if (deleteIt && contentUri != null) {
      rc = cmFile.delete(contentUri);
      // A delete result of 14 is not logged, just like success.
      if (rc != 0 && rc != 14) {
        DebugLog.logWarn(33, "CM+EMA %s FileDeleteError %d", contentUri, rc);
      }
    }
  }

  private static void closeFile(RandomAccessFileHolder file, String contentUri) {
    QcpConverter.closeFileAndDelete(file, contentUri, false);
  }

  /**
   * Returns null if the open fails, and logs code 8 separately. When fileSize is given, it receives the
   * file size.
   */
  private static RandomAccessFileHolder openFile(boolean fileExists, String contentUri, CounterHolder fileSize) {
    final CM_File cmFile = CM_File.getInstance();

    final RandomAccessFileHolder file = new RandomAccessFileHolder();
    int rc;

    final BooleanHolder exists = new BooleanHolder();

    // fileExists only triggers an assertion that the file is present; the open is attempted either
    // way.
    if (fileExists) {
      rc = cmFile.fileExists(contentUri, exists);
      DebugLog.assertCondition(rc == 0 && exists.flag);
    }

    // On failure the new holder is dropped and null is returned, so callers test only for null.
    rc = cmFile.open(contentUri, file);
    if (rc == 8) {
      DebugLog.logWarn(33, "CM+EMA %s File Already Open %d", contentUri, rc);
      return null;
    } else if (rc != 0) {
      DebugLog.logWarn(33, "CM+EMA %s FileOpenError %d", contentUri, rc);
      return null;
    }

    if (fileSize != null) {
      // A failed size lookup is only asserted; the handle is returned regardless.
      rc = cmFile.getSize(file, fileSize);
      DebugLog.assertCondition(rc == 0);
    }
    return file;
  }

  /**
   * Because the names are fixed, only one temp file per direction exists at a time.
   */
  private static String getEvrcTempName() {
    return "EVRC-1";
  }

  private static String getQcpTempName() {
    return "QCP-1";
  }
}
