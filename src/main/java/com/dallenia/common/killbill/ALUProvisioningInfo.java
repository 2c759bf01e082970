/*
 * Holds a server URL, a mailbox status and an error text read from JSON, and compares them with
 * the copy kept in PreferenceStore. fromJson and toJsonStr convert through Gson using the
 * SerializedName keys. getCurrent fetches the stored instance, and isCurrent compares this object
 * with it field by field through sameAs.
 */
package com.dallenia.common.killbill;

import com.google.gson.annotations.SerializedName;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dallenia.common.utils.PreferenceStore;
import app.log2.VvmLog;

public class ALUProvisioningInfo {

    @SerializedName("ServerUrl")
    private String serverUrl;

    @SerializedName("MailboxStatus")
    private String mailboxStatus;

    @SerializedName("Error")
    private String error;

    public ALUProvisioningInfo(String serverUrl, String mailboxStatus, String error) {
        this.serverUrl = serverUrl;
        this.mailboxStatus = mailboxStatus;
        this.error = error;
    }

    public static ALUProvisioningInfo getCurrent() {
        return PreferenceStore.getReceivedAluProvisioningInfo();
    }

    /**
     * Malformed JSON is logged and yields null, so callers must check the result before using it.
     */
    public static ALUProvisioningInfo fromJson(String jsonStr) {
        try {
            VvmLog.info("Creating ALUProvisioningInfo from json: " + jsonStr);
            return new Gson().fromJson(jsonStr, ALUProvisioningInfo.class);
        } catch (JsonSyntaxException e) {
            VvmLog.error("Error parsing ALUProvisioningInfo json " + jsonStr + " " + e.getMessage());
            return null;
        }
    }

    /**
     * TextUtils.equals counts two nulls as equal, so a field that is absent on both sides still
     * matches.
     */
    public boolean sameAs(ALUProvisioningInfo b) {
        return TextUtils.equals(this.serverUrl, b.serverUrl)
                && TextUtils.equals(this.mailboxStatus, b.mailboxStatus)
                && TextUtils.equals(this.error, b.error);
    }

    public boolean isCurrent() {
        return sameAs(getCurrent());
    }

    public String toJsonStr() {
        return new Gson().toJson(this);
    }

    /**
     * Prints the JSON form, so log lines show the same keys as the stored text.
     */
    @Override
    public String toString() {
        return toJsonStr();
    }
}
