/*
 * Immutable record of one stored voicemail attachment: its id, owning voicemail id, creation time,
 * body part number, MIME type and local file path. It also has one mutable slot for Base64
 * content, filled through setBase64Content. The @Expose marks decide which fields a Gson instance
 * that excludes unannotated fields will write, and the Uri is left out.
 */
package com.dallenia.common.voicemail.data;

import android.net.Uri;

import com.google.gson.annotations.Expose;

/**
 * A voicemail attachment
 */
public class VoicemailAttachment {
  private final Uri mUri;

  @Expose
  private final long mId;
  @Expose
  private final long mVmId;
  @Expose
  private final long mCreateDate;

  @Expose
  private final String mBodyPartNumber;
  @Expose
  private final String mMimeType;
  @Expose
  private final String mFilePath;

  /**
   * The only non-final field: it stays null until setBase64Content is called, and the getter
   * returns whatever was set last.
   */
  @Expose
  private String mBase64Content;

  public VoicemailAttachment(Uri uri, long id, long vmId, long createDate, String partNumber,
      String mimeType, String filePath) {
    mUri = uri;
    mId = id;
    mVmId = vmId;
    mCreateDate = createDate;
    mBodyPartNumber = partNumber;
    mMimeType = mimeType;
    mFilePath = filePath;
  }

  public String getBase64Content() {
    return mBase64Content;
  }

  public String getBodyPartNumber() {
    return mBodyPartNumber;
  }

  public long getCreateDate() {
    return mCreateDate;
  }

  public String getFilePath() {
    return mFilePath;
  }

  public long getId() {
    return mId;
  }

  public String getMimeType() {
    return mMimeType;
  }

  public Uri getUri() {
    return mUri;
  }

  public long getVmId() {
    return mVmId;
  }

  public void setBase64Content(String content) {
    mBase64Content = content;
  }
}
