/*
 * Records the SIM's network code, group id, ICCID, operator name and voicemail number, plus two
 * values copied from stored DOP state: the ICCID mismatch flag and a retry count. getCurrent reads
 * the SIM through PhoneNumberNormalizer, and fromJson and toJsonStr use Gson. isCurrent compares a
 * saved snapshot with a freshly built one.
 */
package com.dallenia.common.killbill;

import com.google.gson.annotations.SerializedName;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.PreferenceStore;
import app.log2.VvmLog;

public class SIMInfo {

    @SerializedName("mccmnc")
    private String mccmnc;

    @SerializedName("gid1")
    private String gid1;

    @SerializedName("iccid")
    private String iccid;

    @SerializedName("operatorName")
    private String operatorName;

    @SerializedName("iccidMismatch")
    private boolean iccidMismatch;

    @SerializedName("DOPRetryCount")
    private int dopRetryCount;

    @SerializedName("voicemailNumber")
    private String voicemailNumber;

    /**
     * Each construction reads PreferenceStore, so two objects built from the same SIM values can
     * differ if the stored mismatch flag or retry count changed between the two calls.
     */
    public SIMInfo(String mccmnc, String gid1, String iccid, String operatorName, String voicemailNumber) {
        this.mccmnc = mccmnc;
        this.gid1 = gid1;
        this.iccid = iccid;
        this.operatorName = operatorName;
        // iccidMismatch, dopRetryCount should follow last stored DOP ones
        this.iccidMismatch = PreferenceStore.getSubscriberInfo().isSIMSIcciDOPIccidMismatch();
        this.dopRetryCount = PreferenceStore.getPostIccidAndMccmncChangeDopRetryCount();
        this.voicemailNumber = voicemailNumber;
    }

    public static SIMInfo getCurrent() {
        return new SIMInfo(PhoneNumberNormalizer.getSimMccMnc(),
                PhoneNumberNormalizer.getGroupIdLevel1(),
                PhoneNumberNormalizer.getCurrentIccid(),
                PhoneNumberNormalizer.getSimOperatorName(),
                PhoneNumberNormalizer.getVoicemailNumber());
    }

    /**
     * Objects read here keep the flag and count written in the JSON text, because Gson does not
     * run the constructor.
     */
    public static SIMInfo fromJson(String jsonStr) {
        try {
            VvmLog.info("Creating SIMInfo from json: " + jsonStr);
            return new Gson().fromJson(jsonStr, SIMInfo.class);
        } catch (JsonSyntaxException e) {
            VvmLog.error("Error parsing SIMInfo json " + jsonStr + " " + e.getMessage());
            return null;
        }
    }

    /**
     * The stored flag and count take part in the comparison, so isCurrent turns false after either
     * one changes, even when the SIM itself is the same.
     */
    public boolean sameAs(SIMInfo b) {
        return TextUtils.equals(this.mccmnc, b.mccmnc)
                && TextUtils.equals(this.gid1, b.gid1)
                && TextUtils.equals(this.iccid, b.iccid)
                && this.iccidMismatch == b.iccidMismatch
                && this.dopRetryCount == b.dopRetryCount
                && TextUtils.equals(this.operatorName, b.operatorName)
                && TextUtils.equals(this.voicemailNumber, b.voicemailNumber);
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
