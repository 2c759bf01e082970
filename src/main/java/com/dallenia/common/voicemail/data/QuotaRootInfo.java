/*
 * Holds the quota figures for one mailbox folder: message count and KB usage, each as a current
 * and a maximum value. It derives usage percentages and an over-quota message count from them. It
 * round-trips through Gson using only the exposed fields, and through a Parcel in field order.
 * checkAndSync triggers a voicemail sync when auto-save is on and the message count is past 90
 * percent of its maximum.
 */
package com.dallenia.common.voicemail.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;
import app.log2.VvmLog;

public class QuotaRootInfo implements Parcelable {

  @Expose
  @SerializedName("folderName")
  private String folderName;
  @Expose
  @SerializedName("currentMessageCount")
  private int currentMessageCount;
  @Expose
  @SerializedName("maxMessageCount")
  private int maxMessageCount;
  @Expose
  @SerializedName("currentKBUsage")
  private int currentKBUsage;
  @Expose
  @SerializedName("maxKBUsage")
  private int maxKBUsage;

  public QuotaRootInfo(String folderName, int currentMessageCount, int maxMessageCount,
      int currentKBUsage, int maxKBUsage) {
    this.folderName = folderName;
    this.currentMessageCount = currentMessageCount;
    this.maxMessageCount = maxMessageCount;
    this.currentKBUsage = currentKBUsage;
    this.maxKBUsage = maxKBUsage;
  }

  /**
   * A max of zero or less returns 0, which avoids a division by zero. Otherwise the result is
   * rounded to the nearest whole percent: 45 of 60 gives 75, 1 of 3 gives 33. The result can
   * exceed 100: 120 of 100 gives 120.
   */
  private int calculatePercent(int current, int max) {
    int result = 0;
    if (max > 0) {
      result = Math.round((current * 100.0f) / max);
    }
    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  // Number of messages above 90% of the message quota
  public int getOverQuotaMessageCount() {
    // Takes the percent used minus 90 and converts that excess back into messages. With 95 of 100,
    // the excess is 5 percent, and 0.05 times 100 gives 5 messages. With 19 of 20, the excess is 5
    // percent, and 0.05 times 20 gives 1 message. A max of zero, or usage at or below 90 percent,
    // gives 0.
    int overQuotaMessageCount = 0;
    float overQuotaPercent =
        maxMessageCount > 0 ? (currentMessageCount * 100.0f) / maxMessageCount - 90 : 0;
    if (overQuotaPercent > 0) {
      float overQuotaFl = (overQuotaPercent / 100.0f) * maxMessageCount;
      overQuotaMessageCount = Math.round(overQuotaFl);
    }
    return overQuotaMessageCount;
  }

  public int getCurrentMessageCount() {
    return currentMessageCount;
  }

  public String getFolderName() {
    return folderName;
  }

  public int getMaxUsagePercent() {
    int kbUsagePercent = getKBUsagePercent();
    int messageUsagePercent = getMessageUsagePercent();
    // Returns whichever percentage is higher, so a folder near either its KB limit or its message
    // limit reports that figure.
    return kbUsagePercent >= messageUsagePercent ? kbUsagePercent : messageUsagePercent;
  }

  public int getKBUsagePercent() {
    return calculatePercent(currentKBUsage, maxKBUsage);
  }

  public int getMaxMessageCount() {
    return maxMessageCount;
  }

  public int getMessageUsagePercent() {
    return calculatePercent(currentMessageCount, maxMessageCount);
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // This order must match the Parcel constructor field for field.
    parcel.writeString(folderName);
    parcel.writeInt(currentMessageCount);
    parcel.writeInt(maxMessageCount);
    parcel.writeInt(currentKBUsage);
    parcel.writeInt(maxKBUsage);
  }

  protected QuotaRootInfo(Parcel in) {
    folderName = in.readString();
    currentMessageCount = in.readInt();
    maxMessageCount = in.readInt();
    currentKBUsage = in.readInt();
    maxKBUsage = in.readInt();
  }

  public static final Creator<QuotaRootInfo> CREATOR = new Creator<QuotaRootInfo>() {
    @Override
    public QuotaRootInfo createFromParcel(Parcel in) {
      return new QuotaRootInfo(in);
    }

    @Override
    public QuotaRootInfo[] newArray(int size) {
      return new QuotaRootInfo[size];
    }
  };

  public static QuotaRootInfo fromJson(String jsonStr) {
    // Only the five exposed fields are read. Unknown JSON keys are ignored, and missing keys leave
    // their field null or 0, which makes the percentages come out 0.
    return (QuotaRootInfo) new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        .fromJson(jsonStr, new TypeToken<QuotaRootInfo>() {}.getType());
  }

  public String toJson() {
    return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
  }

  @Override
  public String toString() {
    // Logging an instance therefore prints its JSON form, limited to the exposed fields.
    return toJson();
  }

  public void checkAndSync() {
    // Nothing happens unless auto-save is on and at least one message is over the mark. The 90 in
    // the log call is a separate literal from the one in getOverQuotaMessageCount, so the two have
    // to be changed together.
    if (PreferenceStore.getAutoSave()) {
      int overQuotaMessageCount = getOverQuotaMessageCount();
      if (overQuotaMessageCount > 0) {
        VvmLog.debug("Auto-save enabled and %d messages over %d%% " +
                "of quota count %d of %d for %s, syncing voicemail", overQuotaMessageCount,
            90, getCurrentMessageCount(),
            getMaxMessageCount(), getFolderName());
        SMOmtpServiceHelper.syncVoiceMail();
      }
    }
  }
}
