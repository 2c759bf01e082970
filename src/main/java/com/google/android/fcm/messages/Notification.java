package com.google.android.fcm.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Content of an FCM notification message.
 * <ul>
 * <li>summary - the short text shown in place of the message when set.</li>
 * <li>action - the internal category opened when the notification is tapped.</li>
 * </ul>
 */
public class Notification implements Parcelable {

    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    @Expose
    @SerializedName("summary")
    public String summary;

    @Expose
    @SerializedName("action")
    public String action;

    public Notification(String summary, String action) {
        this.summary = summary;
        this.action = action;
    }

    protected Notification(Parcel in) {
        summary = in.readString();
        action = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Notification{summary='" + summary + "', action='" + action + "'}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(summary);
        dest.writeString(action);
    }
}
