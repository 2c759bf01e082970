/*
 * Holds the notification state for one voicemail: its notification id, whether it was canceled and
 * when it was sent. Gson serializes it under the JSON names on the exposed fields, and Android
 * passes it between components as a Parcelable. isOld travels in neither form, so after either
 * round trip it comes back false.
 */
package com.dallenia.common.voicemail.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class NotificationObject implements Parcelable {

    @Expose
    @SerializedName("voicemail_id")
    public long voicemailId;

    @Expose
    @SerializedName("notification_id")
    public long notificationId;

    @Expose
    @SerializedName("is_canceled")
    public boolean isCanceled;

    @Expose
    @SerializedName("sent_date")
    public long sentDate;

    public boolean isOld;

    /**
     * The argument order is voicemailId, sentDate, notificationId, isCanceled, which differs from
     * the field and parcel order, and swapping the two middle longs still compiles.
     */
    public NotificationObject(long voicemailId, long sentDate, long notificationId, boolean isCanceled) {
        this.voicemailId = voicemailId;
        this.notificationId = notificationId;
        this.isCanceled = isCanceled;
        this.sentDate = sentDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "NotificationObject{" +
                "voicemailId=" + voicemailId +
                ", notificationId=" + notificationId +
                ", isCanceled=" + isCanceled +
                ", sentDate=" + sentDate +
                ", isOld=" + isOld +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // The write order (voicemail id, notification id, canceled byte, sent date) must match the
        // Parcel constructor exactly, or every later field is read from the wrong position.
        dest.writeLong(voicemailId);
        dest.writeLong(notificationId);
        // The boolean is stored as a single byte, 1 or 0; the reader treats any nonzero byte as
        // true.
        dest.writeByte(isCanceled ? (byte) 1 : (byte) 0);
        dest.writeLong(sentDate);
    }

    public static final Parcelable.Creator<NotificationObject> CREATOR = new Parcelable.Creator<NotificationObject>() {
        @Override
        public NotificationObject createFromParcel(Parcel source) {
            return new NotificationObject(source);
        }

        @Override
        public NotificationObject[] newArray(int size) {
            return new NotificationObject[size];
        }
    };

    protected NotificationObject(Parcel in) {
        voicemailId = in.readLong();
        notificationId = in.readLong();
        isCanceled = in.readByte() != 0;
        sentDate = in.readLong();
    }
}
