/*
 * Models the JSON result of a transcription request and recovers from its clientRefId the source
 * id that identifies the voicemail. parse deserializes with a plain Gson and then calls
 * parseClientRefId, returning null when that fails.
 */
package com.dallenia.vtt;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.log2.VvmLog;

public class VttMessage {

  private class ErrorInfo {
    @Expose @SerializedName("code")
    public String code;
    @Expose @SerializedName("message")
    public String message;
  }

  @Expose @SerializedName("transcript")
  public String transcript;

  @Expose @SerializedName("mdn")
  public String mdn;

  @Expose @SerializedName("messageId")
  public String messageId;

  @Expose @SerializedName("clientRefId")
  public String clientRefId;

  @Expose @SerializedName("transId")
  public String transId;

  @Expose @SerializedName("confidence")
  public Double confidence;

  @Expose @SerializedName("provider")
  public String provider;

  @Expose @SerializedName("cachedTime")
  public String cachedTime;

  @Expose @SerializedName("error")
  public ErrorInfo error;

  private String sourceId;
  private long timestamp;
  private String number;

  public static VttMessage parse(String json) {
    Gson gson = new Gson();
    VttMessage msg = gson.fromJson(json, VttMessage.class);
    if (!msg.parseClientRefId()) {
      msg = null;
    }
    return msg;
  }

  public String getSourceId() {
    return sourceId;
  }

  /**
   * For "42:1000:555" it sets sourceId "42", timestamp 1000 and number "555" and returns true; it
   * returns false for an empty value, a token count other than three, or a non-numeric middle
   * token as in "42:x:555".
   */
  public boolean parseClientRefId() {
    if (TextUtils.isEmpty(clientRefId)) {
      VvmLog.error("clientRefId is empty");
      return false;
    }
    String tokens[] = clientRefId.split(":");
    if (tokens != null && tokens.length == 3) {
      // Order is <sourceId>:<millisecs>:<number>
      sourceId = tokens[0];
      try {
        timestamp = Long.parseLong(tokens[1]);
      } catch (NumberFormatException e) {
        VvmLog.error("Unable to parse timestamp from messageId '%s' %s",
          messageId, e.getMessage());
        return false;
      }
      number = tokens[2];
    } else {
      VvmLog.error("Unable to parse clientRefId '%s'", clientRefId);
      return false;
    }
    return true;
  }
}
