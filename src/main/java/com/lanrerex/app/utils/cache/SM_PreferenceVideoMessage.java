package com.lanrerex.app.utils.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.webkit.URLUtil;

import com.google.android.fcm.base.FCMMessage;
import com.google.android.fcm.base.NotificationActionButton;
import com.google.android.fcm.messages.VideoMessage;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

/**
 * Represents a single {@link VideoMessage} in the shared preferences,
 * acting as the model that contains data about the video message.
 */
public class SM_PreferenceVideoMessage implements Parcelable {

    @SerializedName("video_message")
    @Expose
    private FCMMessage<VideoMessage> videoMessage;

    @SerializedName("path")
    @Expose
    private String path;

    @SerializedName("error")
    @Expose
    private boolean error;

    /**
     * The path stays unset and error stays false until the setters are called.
     */
    public SM_PreferenceVideoMessage(FCMMessage<VideoMessage> fcmMessage) {
        this.videoMessage = fcmMessage;
    }

    /**
     * Clears the preference video message from shared preferences, if the given video message
     * matches it.
     *
     * @param context      the context
     * @param videoMessage the video message to match
     */
    public static void clearIfMatching(Context context, SM_PreferenceVideoMessage videoMessage) {
        SM_PreferenceVideoMessage preferenceVideoMessage = loadFromPreferences(context);
        // Only one message is kept, under the "video_message" key. It is dropped only when its
        // messageId matches the given one.
        if (preferenceVideoMessage != null && preferenceVideoMessage.getFcmMessage().messageId == videoMessage.getFcmMessage().messageId) {
            saveToPreferences(context, null);
            // This empties the whole video cache directory, not just the file for this message.
            VideoFileCache.getInstance(context).clearCache();
        }
    }

    /**
     * Loads the preference video message from shared preferences.
     *
     * @param context the context
     * @return the preference video message, if it exists. Null if not
     */
    public static SM_PreferenceVideoMessage loadFromPreferences(Context context) {
        final String jsonString = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("video_message", "");
        // Reading must use the same Gson setup as saveToPreferences, or the stored JSON may not
        // read back.
        return (SM_PreferenceVideoMessage) new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(jsonString, new TypeToken<SM_PreferenceVideoMessage>() {
        }.getType());
    }

    /**
     * Saves a preference video message to shared preferences. Set as null to remove the preference
     * from shared preferences
     *
     * @param context             the context
     * @param preferenceVideoMessage the preference video message to save
     */
    public static void saveToPreferences(Context context, SM_PreferenceVideoMessage preferenceVideoMessage) {
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putString("video_message", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(preferenceVideoMessage));
        // commit() writes synchronously, so the value is stored before this returns, and the
        // calling thread blocks until then.
        preferences.commit();
    }

    public NotificationActionButton getActionButton() {
        return videoMessage.button;
    }

    public FCMMessage<VideoMessage> getFcmMessage() {
        return videoMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return videoMessage.text;
    }

    public String getVideoUrl() {
        // Needs a non-null message whose content is non-null.
        return videoMessage.content.url;
    }

    public VideoMessage getVideo() {
        return videoMessage.content;
    }

    public boolean hasPath() {
        // An empty path counts as no path.
        return path != null && !path.isEmpty();
    }

    public boolean isError() {
        return error;
    }

    public boolean hasValidUrl() {
        // A null message counts as invalid. When a message is present, its content must be
        // non-null.
        return videoMessage != null && URLUtil.isValidUrl(videoMessage.content.url);
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return "SM_PreferenceVideoMessage{" +
                ", fcmMessage=" + (videoMessage != null ?
                videoMessage.toString() :
                "null") +
                        ", path='" + path + '\'' +
                        ", error=" + error +
                        '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out as message, then path, then error as one byte (1 for true, 0 for false).
        dest.writeParcelable(this.videoMessage, flags);
        dest.writeString(this.path);
        dest.writeByte(this.error ? (byte) 1 : (byte) 0);
    }

    public SM_PreferenceVideoMessage(Object in) {
        if (in instanceof Parcel) {
            Parcel source = (Parcel) in;
            this.videoMessage = source.readParcelable(FCMMessage.class.getClassLoader());
            this.path = source.readString();
            this.error = source.readByte() != 0;
        } else {
            this.videoMessage = (FCMMessage) in;
        }
    }

    public static final Parcelable.Creator<SM_PreferenceVideoMessage> CREATOR = new Parcelable.Creator<SM_PreferenceVideoMessage>() {
        @Override
        public SM_PreferenceVideoMessage createFromParcel(Parcel source) {
            return new SM_PreferenceVideoMessage(source);
        }

        @Override
        public SM_PreferenceVideoMessage[] newArray(int size) {
            return new SM_PreferenceVideoMessage[size];
        }
    };
}
