/*
 * Describes the handset: model, API level, whether the app is preloaded, two hardware identifiers,
 * the build fingerprint and the UI language. getCurrent samples Build, AppInfoUtils,
 * PhoneNumberNormalizer and the default Locale. fromJson and toJsonStr move a snapshot through
 * Gson. isCurrent tells whether a stored snapshot still matches the live device by comparing all
 * seven fields in sameAs.
 */
package com.dallenia.common.killbill;

import com.google.gson.annotations.SerializedName;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import app.log2.VvmLog;

import java.util.Locale;

public class DeviceInfo {

    @SerializedName("deviceModel")
    private String deviceModel;

    @SerializedName("osAPILevel")
    private int osAPILevel;

    @SerializedName("vvmPreloaded")
    private boolean vvmPreloaded;

    @SerializedName("imei")
    private String imei;
    @SerializedName("meid")
    private String meid;

    @SerializedName("fingerprint")
    private String fingerprint;

    @SerializedName("language")
    private String language;

    /**
     * The parameter order puts meid before imei, the reverse of the field order; getCurrent passes
     * them in that same order.
     */
    public DeviceInfo(String deviceModel,
                      int osAPILevel,
                      boolean vvmPreloaded,
                      String meid,
                      String imei,
                      String fingerprint,
                      String language) {
        this.deviceModel = deviceModel;
        this.osAPILevel = osAPILevel;
        this.vvmPreloaded = vvmPreloaded;
        this.imei = imei;
        this.meid = meid;
        this.fingerprint = fingerprint;
        this.language = language;
    }

    /**
     * Locale.getDefault().getLanguage() gives only the language code, so a change of region alone
     * keeps the same value and does not break isCurrent.
     */
    public static DeviceInfo getCurrent() {
        return new DeviceInfo(Build.MODEL,
                Build.VERSION.SDK_INT,
                AppInfoUtils.isPreloaded(),
                PhoneNumberNormalizer.getMeid(),
                PhoneNumberNormalizer.getImei(),
                Build.FINGERPRINT,
                Locale.getDefault().getLanguage());
    }

    /**
     * Malformed JSON is logged and gives null.
     */
    public static DeviceInfo fromJson(String jsonStr) {
        try {
            VvmLog.info("Creating DeviceInfo from json: " + jsonStr);
            return new Gson().fromJson(jsonStr, DeviceInfo.class);
        } catch (JsonSyntaxException e) {
            VvmLog.error("Error parsing DeviceInfo json " + jsonStr + " " + e.getMessage());
            return null;
        }
    }

    /**
     * The number and the flag are compared with ==, and the strings with TextUtils.equals, which
     * treats two nulls as equal.
     */
    public boolean sameAs(DeviceInfo b) {
        return TextUtils.equals(this.deviceModel, b.deviceModel)
                && this.osAPILevel == b.osAPILevel
                && this.vvmPreloaded == b.vvmPreloaded
                && TextUtils.equals(this.meid, b.meid)
                && TextUtils.equals(this.imei, b.imei)
                && TextUtils.equals(this.fingerprint, b.fingerprint)
                && TextUtils.equals(this.language, b.language);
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
