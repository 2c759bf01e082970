/*
 * Captures the push token, its last error text and the app version, and converts them to and from
 * JSON through Gson. getCurrent builds the live set from PreferenceStore and AppInfoUtils.
 * isCurrent builds a fresh live instance and compares all three fields through sameAs, so any
 * change in token, error text or version makes it false.
 */
package com.dallenia.common.killbill;

import com.google.gson.annotations.SerializedName;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.PreferenceStore;
import app.log2.VvmLog;

public class ClientInfo {

    @SerializedName("fcmToken")
    private String fcmToken;

    @SerializedName("clientVersion")
    private String clientVersion;

    @SerializedName("fcmTokenError")
    private String fcmTokenError;

    /**
     * The arguments come in the order token, error, version, which differs from the field order;
     * getCurrent passes them in that order.
     */
    public ClientInfo(String fcmToken, String fcmTokenError, String clientVersion) {
        this.fcmToken = fcmToken;
        this.clientVersion = clientVersion;
        // Keeps the error text within a 255-character budget after fixed allowances of 11, 12 and
        // 30 plus the lengths of version and token. For a 5-character version and a 100-character
        // token the limit is 255 - (11 + 5 + 12 + 100 + 30) = 97.
        int maxTokenErrorLen = 255 -
                (11 + (clientVersion != null ? clientVersion.length() : 0) +
                 12 + (fcmToken     != null ? fcmToken.length()     : 0) + 30);
        // Error text that is too long keeps its last maxTokenErrorLen characters, so a
        // 150-character error with a limit of 97 loses its first 53. Gson fills fields without
        // running this constructor, so objects read by fromJson are not trimmed.
        this.fcmTokenError = fcmTokenError != null && fcmTokenError.length() > maxTokenErrorLen ?
                fcmTokenError.substring(fcmTokenError.length() - maxTokenErrorLen) :
                fcmTokenError;
    }

    public static ClientInfo getCurrent() {
        return new ClientInfo(PreferenceStore.getFcmToken(),
                PreferenceStore.getFcmTokenError(),
                AppInfoUtils.getVersionName());
    }

    public static ClientInfo fromJson(String jsonStr) {
        try {
            VvmLog.info("Creating ClientInfo from json: " + jsonStr);
            return new Gson().fromJson(jsonStr, ClientInfo.class);
        } catch (JsonSyntaxException e) {
            VvmLog.error("Error parsing ClientInfo json " + jsonStr + " " + e.getMessage());
            return null;
        }
    }

    public boolean sameAs(ClientInfo b) {
        return TextUtils.equals(this.fcmToken, b.fcmToken)
                && TextUtils.equals(this.fcmTokenError, b.fcmTokenError)
                && TextUtils.equals(this.clientVersion, b.clientVersion);
    }

    public boolean isCurrent() {
        return sameAs(getCurrent());
    }

    public String toJsonStr() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return toJsonStr();
    }
}
