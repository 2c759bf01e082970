/*
 * Reads a JSON reply that holds a single state string; a parse failure is logged with its stack
 * trace and returns null.
 */
package com.dallenia.common.killbill;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import app.log2.VvmLog;

public class DOPSubscriptionInfo {
    /**
     * The state key is the only one mapped, so Gson ignores any other keys in the reply.
     */
    @Expose
    @SerializedName("state")
    public String state;

    public static DOPSubscriptionInfo fromJson(String jsonStr) {
        Gson gson = new Gson();
        DOPSubscriptionInfo verifySubscriptionResponse = null;
        try {
            verifySubscriptionResponse = gson.fromJson(jsonStr, DOPSubscriptionInfo.class);
        } catch (JsonSyntaxException e) {
            VvmLog.error("DOPSubscriptionInfo.fromJson exception" + e.getMessage());
            e.printStackTrace();
        }
        return verifySubscriptionResponse;
    }
}
