/*
 * Couples a SubscriberInfo with a billing account id and an external key. fromKBJsonStr builds it
 * from a DOP JSON reply: SubscriberInfo.fromDOPJsonStr reads the subscriber part, then the same
 * text is parsed again with org.json for kbAccountId and kbExternalKey. fromJsonStr and toJsonStr
 * move the whole object through Gson. Both factories fall back to the object parsed from "{}" when
 * parsing fails.
 */
package com.dallenia.common.killbill;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dallenia.common.dish.SubscriberInfo;
import app.log2.VvmLog;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class KBSubscriberInfo {
    public SubscriberInfo subscriberInfo;

    public UUID kbAccountId;
    public String kbExternalKey;

    private KBSubscriberInfo(String dopJsonStr, Instant lastSynctime) throws JSONException {
        VvmLog.info("creating KBSubscriberInfo from DOP json: " + dopJsonStr);
        subscriberInfo = SubscriberInfo.fromDOPJsonStr(dopJsonStr, lastSynctime);

        JSONObject jo = new JSONObject(dopJsonStr);
        try {
            // optString with a null fallback gives null when the key is absent.
            String accountId = jo.optString("kbAccountId", null);
            // a missing account id leaves kbAccountId unset
            if (accountId != null) {
                kbAccountId = UUID.fromString(accountId);
            }
        } catch (IllegalArgumentException e) {
            VvmLog.error("Error parsing KBSubscriberInfo json " + dopJsonStr + " " + e.getMessage());
        }
        kbExternalKey = jo.optString("kbExternalKey", null);
    }

    public static KBSubscriberInfo fromJsonStr(String jsonStr) {
        try {
            VvmLog.info("creating KBSubscriberInfo from json: " + jsonStr);
            return new Gson().fromJson(jsonStr, KBSubscriberInfo.class);
        } catch (JsonSyntaxException e) {
            VvmLog.error("Error parsing KBSubscriberInfo json " + jsonStr + " " + e.getMessage());
            // The text "{}" parses cleanly, so the retry gives an object with all three fields
            // null rather than null itself.
            return fromJsonStr("{}");
        }
    }

    public static KBSubscriberInfo fromKBJsonStr(String kbJsonStr, Instant lastSynctime) {
        try {
            return new KBSubscriberInfo(kbJsonStr, lastSynctime);
        } catch (JSONException e) {
            VvmLog.error("Error parsing KBSubscriberInfo json " + kbJsonStr + " " + e.getMessage());
            // A JSONException from parsing the text leaves the caller with the empty object from
            // fromJsonStr instead of an exception.
            return fromJsonStr("{}");
        }
    }

    public String toJsonStr() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return toJsonStr();
    }
}
