/*
 * Wraps one push message: fixed envelope fields (id, type, title, message, text, action button)
 * around a generic content object. Gson annotations name the JSON keys, and the Parcelable form
 * lets the message pass between Android components. The Parcel constructor reads fields in exactly
 * the order writeToParcel writes them. It uses the type string to choose the class loader that
 * unpacks content, so type must be written before content.
 */
package com.google.android.fcm.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.fcm.messages.Notification;
import com.google.android.fcm.messages.VideoMessage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Base class to create message.
 * <p>
 * General idea is to create single structure for all messages that will be put to FCM.
 * This structure will have environment properties and content property, where content is some custom object.
 */
public class FCMMessage<T> implements Parcelable {

    /**
     * Rebuilds messages through the Parcel constructor; because the raw type is used, the content
     * type parameter is not checked at runtime.
     */
    public static final Creator<FCMMessage> CREATOR = new Creator<FCMMessage>() {
        @Override
        public FCMMessage createFromParcel(Parcel source) {
            return new FCMMessage(source);
        }

        @Override
        public FCMMessage[] newArray(int size) {
            return new FCMMessage[size];
        }
    };

    @Expose
    @SerializedName("id")
    public int messageId;

    @Expose
    @SerializedName("type")
    public String type;

    @Expose
    @SerializedName("title")
    public String title;

    @Expose
    @SerializedName("message")
    public String message;

    @Expose
    @SerializedName("text")
    public String text;

    @Expose
    @SerializedName("button")
    public NotificationActionButton button;

    /**
     * Some custom message
     */
    @Expose
    @SerializedName("content")
    public T content;

    public FCMMessage(int messageId, String type, T content) {
        this.messageId = messageId;
        this.type = type;
        this.content = content;
    }

    /**
     * Fixes type to "Notification", which makes the Parcel constructor load content with the
     * Notification class loader; text is left null.
     */
    public FCMMessage(int messageId, T content, String title, String message, NotificationActionButton button) {
        this.messageId = messageId;
        this.type = "Notification";
        this.content = content;
        this.title = title;
        this.message = message;
        this.button = button;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "FCMMessage{" +
                "id=" + messageId +
                ", type='" + type + '\'' +
                ", content=" + content +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", text='" + text + '\'' +
                ", button=" + button +
                '}';
    }

    /**
     * Field order must match writeToParcel: int id, type, content, title, message, text, button.
     * Reading in any other order misaligns every later field.
     */
    public FCMMessage(Parcel in) {
        messageId = in.readInt();
        type = in.readString();

        // The class loader for content is picked for the types "Notification" and "VideoMessage".
        // Any other type is read with this class's loader.
        if ("Notification".equals(type)) {
            // The cast to T is unchecked, so a wrong content class fails only where content is
            // later used as T.
            content = (T)in.readParcelable(Notification.class.getClassLoader());

        } else if ("VideoMessage".equals(type)) {
            content = (T)in.readParcelable(VideoMessage.class.getClassLoader());

        } else {
            content = (T)in.readParcelable(FCMMessage.class.getClassLoader());
        }
        title = in.readString();
        message = in.readString();
        text = in.readString();
        button = in.readParcelable(NotificationActionButton.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(messageId);
        dest.writeString(type);
        // Content must implement Parcelable or this cast throws ClassCastException; a null content
        // is written as null and read back as null.
        dest.writeParcelable((Parcelable) content, 0);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(text);
        dest.writeParcelable(button, flags);
    }
}
