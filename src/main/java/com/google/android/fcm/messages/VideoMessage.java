/*
 * Holds a video link with a host and a download flag, and rewrites the link for the device.
 * resolveUrl swaps the "{ScreenSize}" placeholder for a density bucket name and prefixes host when
 * the link is relative. The constructor runs resolveUrl at once; host is filled only by Gson or
 * the Parcel constructor, and neither calls resolveUrl.
 */
package com.google.android.fcm.messages;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.webkit.URLUtil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data structure of a video message.
 * <li>Fields:</li>
 * <ul>
 * <li>url - the url of the video; made absolute with host when it is not a network url</li>
 * <li>host - the domain used to construct the url.</li>
 * <li>download - whether the video should be downloaded.</li>
 * </ul>
 */
public class VideoMessage implements Parcelable {

    public static final Creator<VideoMessage> CREATOR = new Creator<VideoMessage>() {
        @Override
        public VideoMessage createFromParcel(Parcel in) {
            return new VideoMessage(in);
        }

        @Override
        public VideoMessage[] newArray(int size) {
            return new VideoMessage[size];
        }
    };

    @Expose
    @SerializedName("host")
    private String host;

    @Expose
    @SerializedName("url")
    public String url;

    @Expose
    @SerializedName("download")
    public boolean download;

    public VideoMessage(Context context, String url) {
        this.url = url;
        this.download = false;
        resolveUrl(context);
    }

    /**
     * Only the five exact constants match; any other densityDpi, such as 420 or 560, falls to
     * "xxxhdpi".
     */
    private String getScreenDensityName(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int density = displayMetrics.densityDpi;

        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi";
            default:
                return "xxxhdpi";
        }
    }

    public void resolveUrl(Context context) {

        if (url.contains("{ScreenSize}")) {
            url = url.replace("{ScreenSize}", getScreenDensityName(context));
        }

        if (!URLUtil.isNetworkUrl(url)) {
            if(host != null && !host.isEmpty()) {
                if (!host.contains("https://")) {
                    host = "https://" + host;
                }
                url = host + url;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "VideoMessage{" +
                "host='" + host + '\'' +
                "url='" + url + '\'' +
                ", download=" + download +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeString(url);
        // download is stored as a byte, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte(download ? (byte) 1 : (byte) 0);
    }

    protected VideoMessage(Parcel in) {
        host = in.readString();
        url = in.readString();
        download = in.readByte() != 0;
    }
}
