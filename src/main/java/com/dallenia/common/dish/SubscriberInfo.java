/*
 * Holds a subscriber record returned by a DOP lookup: a carrier status and a subscriber status,
 * customer identifiers, and the response time stored as ISO-8601 text. Instances are built from
 * raw DOP JSON through org.json, where integer codes map to enums. They can also be saved and
 * restored through Gson via toJsonStr and fromJsonStr. The predicate methods combine the status
 * checks, a comparison of the DOP ICCID with the device SIM ICCID (which overrides and a recorded
 * network migration can relax), and a day-count comparison against a reference time.
 */
package com.dallenia.common.dish;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dallenia.common.utils.DateTimeFormats;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.VvmOverrideProperties;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.log2.VvmLog;

import app.permissions.PermissionUtils;

public class SubscriberInfo {
    private static final long MAX_AGE_DAYS = 2;
    private CarrierStatus carrierStatus;
    private String brand;
    private String customerId;
    /**
     * Kept as the text from Instant.toString so that it serializes as a string, and parsed back on
     * read. It stays null when the two-argument constructor is used.
     */
    private String dopResponseTime;
    private String gid1;
    private String iccid;
    private String mccmnc;
    private String msisdn;
    private SubscriberStatus subscriberStatus;
    private String subscriptionId;

    /**
     * Maps numeric codes from DOP JSON to constants through valueOf(int); name holds the text
     * label.
     */
    public enum CarrierStatus {
        CARRIER_STATUS_ACTIVE(0, "ACTIVE"),
        CARRIER_STATUS_INACTIVE(1, "INACTIVE"),
        CARRIER_STATUS_UNKNOWN(-1, "UNKNOWN");
        
        private final String name;
        private final int value;

        private CarrierStatus(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Overloads the generated valueOf(String) with a linear search on the numeric code.
         * Unmatched codes such as 7, as well as -1, yield CARRIER_STATUS_UNKNOWN.
         */
        public static CarrierStatus valueOf(int value) {
            CarrierStatus[] statuses = values();
            int count = statuses.length;

            for(int index = 0; index < count; ++index) {
                CarrierStatus type = statuses[index];
                if (type.value == value) {
                    return type;
                }
            }

            return CARRIER_STATUS_UNKNOWN;
        }
    }

    public enum SubscriberStatus {
        SUBSCRIBER_STATUS_ACTIVE(0, "ACTIVE"),
        SUBSCRIBER_STATUS_SUSPENDED(1, "SUSPENDED"),
        SUBSCRIBER_STATUS_CANCELLED(2, "CANCELLED"),
        SUBSCRIBER_STATUS_UNKNOWN(-1, "UNKNOWN"),
        SUBSCRIBER_STATUS_NOT_FOUND(404, "NOT_FOUND");

        private final String name;
        private final int value;

        private SubscriberStatus(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search on the numeric code: 404 yields SUBSCRIBER_STATUS_NOT_FOUND, while an
         * unmatched code such as 3 falls back to SUBSCRIBER_STATUS_UNKNOWN.
         */
        public static SubscriberStatus valueOf(int value) {
            SubscriberStatus[] statuses = values();
            int count = statuses.length;

            for(int index = 0; index < count; ++index) {
                SubscriberStatus type = statuses[index];
                if (type.value == value) {
                    return type;
                }
            }

            return SUBSCRIBER_STATUS_UNKNOWN;
        }
    }

    /**
     * responseTime is dereferenced, so it must not be null.
     */
    public SubscriberInfo(CarrierStatus carrierStatus, SubscriberStatus subscriberStatus, String customerId, String subscriptionId, String msisdn, String iccid, String brand, String mccmnc, String gid1, Instant responseTime) {
        this.carrierStatus = carrierStatus;
        this.subscriberStatus = subscriberStatus;
        this.customerId = customerId;
        this.subscriptionId = subscriptionId;
        this.msisdn = msisdn;
        this.iccid = iccid;
        this.brand = brand;
        this.mccmnc = mccmnc;
        this.gid1 = gid1;
        this.dopResponseTime = responseTime.toString();
    }

    /**
     * Leaves every identifier and the response time null, so getDOPResponseTime returns
     * Instant.MIN and getDOPResponseTimeMs returns 0.
     */
    public SubscriberInfo(CarrierStatus carrierStatus, SubscriberStatus subscriberStatus) {
        this.carrierStatus = carrierStatus;
        this.subscriberStatus = subscriberStatus;
    }

    /**
     * Missing status keys default to -1 and therefore become UNKNOWN. A missing customer object or
     * missing keys leave the strings empty rather than null. For example,
     * {"carrierStatus":0,"subscriberStatus":404} yields ACTIVE and NOT_FOUND with every identifier
     * set to "". Text that is not valid JSON is logged and null is returned.
     */
    public static SubscriberInfo fromDOPJsonStr(String dopJsonStr, Instant responseTime) {
        SubscriberInfo subscriberInfo = null;

        try {
            VvmLog.debug("creating SubscriberInfo from DOP json: " + dopJsonStr);
            JSONObject jsonObject = new JSONObject(dopJsonStr);
            CarrierStatus carrierStatus = CarrierStatus.valueOf(jsonObject.optInt("carrierStatus", -1));
            SubscriberStatus subscriberStatus = SubscriberStatus.valueOf(jsonObject.optInt("subscriberStatus", -1));
            JSONObject customerJsonObject = jsonObject.optJSONObject("customer");
            String customerId = "";
            String subscriptionId = "";
            String msisdn = "";
            String iccid = "";
            String brand = "";
            String mccmnc = "";
            String gid1 = "";
            if (customerJsonObject != null) {
                customerId = customerJsonObject.optString("id", "");
                subscriptionId = customerJsonObject.optString("subscriptionId", "");
                msisdn = customerJsonObject.optString("msisdn", "");
                iccid = customerJsonObject.optString("iccid", "");
                brand = customerJsonObject.optString("brandName", "");
                mccmnc = customerJsonObject.optString("mccmnc", "");
                gid1 = customerJsonObject.optString("gid1", "");
            }
            return new SubscriberInfo(carrierStatus, subscriberStatus, customerId, subscriptionId, msisdn, iccid, brand, mccmnc, gid1, responseTime);
        } catch (JSONException e) {
            VvmLog.error("Error parsing SubscriberInfo DOP json " + dopJsonStr + " " + e.getMessage());
            return subscriberInfo;
        }
    }

    /**
     * Gson fills fields directly from the matching JSON keys, so absent keys stay null. On a
     * syntax error the method recurses with "{}", which returns an instance whose fields are all
     * null.
     */
    public static SubscriberInfo fromJsonStr(String jsonStr) {
        SubscriberInfo subscriberInfo = null;

        try {
            VvmLog.debug("creating SubscriberInfo from json: " + jsonStr);
            Gson gson = new Gson();
            subscriberInfo = gson.fromJson(jsonStr, SubscriberInfo.class);
        } catch (JsonSyntaxException e) {
            VvmLog.error("Error parsing SubscriberInfo json " + jsonStr + " " + e.getMessage());
            subscriberInfo = fromJsonStr("{}");
        }

        return subscriberInfo;
    }

    /**
     * A mismatch is tolerated only when a network migration time greater than 0 is stored; with a
     * stored value of 0, a mismatch makes this return false.
     */
    public boolean checkSIMStatus() {
        boolean ok;
        if (isSIMSIcciDOPIccidMismatch()) {
            long migrationTime = PreferenceStore.getIccidAndMccmncMigrationTime();
            ok = migrationTime > 0L;
            if (ok) {
                VvmLog.debug("DOP: SIM ICCID mismatch with DOP allowed due to network migration at %s", DateTimeFormats.formatTimestamp(migrationTime));
            } else {
                VvmLog.debug("DOP: SIM ICCID mismatch with DOP not allowed");
            }
        } else {
            ok = true;
        }

        return ok;
    }

    public String getBrand() {
        return this.brand;
    }

    public CarrierStatus getCarrierStatus() {
        return this.carrierStatus;
    }

    public String getCustomerId() {
        return this.customerId;
    }

    /**
     * Returns Instant.MIN when the text is null, empty or unparseable.
     */
    public Instant getDOPResponseTime() {
        try {
            if (!TextUtils.isEmpty(this.dopResponseTime)) {
                return Instant.parse(this.dopResponseTime);
            }
        } catch (DateTimeParseException e) {
            VvmLog.error("DOP: Could not parse dopResponseTime %s", this.dopResponseTime);
        }

        return Instant.MIN;
    }

    /**
     * Parses the same text as getDOPResponseTime but returns epoch milliseconds, with 0 as the
     * fallback.
     */
    public long getDOPResponseTimeMs() {
        try {
            if (!TextUtils.isEmpty(this.dopResponseTime)) {
                return Instant.parse(this.dopResponseTime).toEpochMilli();
            }
        } catch (DateTimeParseException e) {
            VvmLog.error("DOP: Could not parse dopResponseTime %s", this.dopResponseTime);
        }

        return 0L;
    }

    public String getGid1() {
        return this.gid1;
    }

    public String getIccid() {
        return this.iccid;
    }

    public String getMccmnc() {
        return this.mccmnc;
    }

    public String getMsisdn() {
        return this.msisdn;
    }

    public SubscriberStatus getSubscriberStatus() {
        return this.subscriberStatus;
    }

    public String getSubscriptionId() {
        return this.subscriptionId;
    }

    /**
     * All three conditions must hold: the SIM check passes, the status is ACTIVE or SUSPENDED, and
     * the subscription id is non-empty.
     */
    public boolean isSIMAndSubscriberActive() {
        return checkSIMStatus() && isSubscriberStatusActive() && !TextUtils.isEmpty(this.getSubscriptionId());
    }

    public boolean isSIMAndSubscriberActiveAndCurrent(Instant referenceTime) {
        return this.isSIMAndSubscriberActive() && this.isSubscriberInfoCurrent(referenceTime);
    }

    /**
     * Reports a mismatch only when the caller holds carrier or privileged access, no DOP URL
     * override is set, the DOP MSISDN matches the device MDN, both ICCIDs are non-empty, and they
     * differ when compared case-insensitively. Any other path returns false unless the simulated
     * override below forces true.
     */
    public boolean isSIMSIcciDOPIccidMismatch() {
        boolean mismatched = false;
        VvmLog.debug("DOP: CarrierStatus is %s", this.getCarrierStatus());
        if (PermissionUtils.isCarrierOrPrivileged()) {
            String mdnNumber = PhoneNumberNormalizer.getMdn();
            if (!TextUtils.isEmpty(VvmOverrideProperties.getDopBaseUrl("")) || !PhoneNumberNormalizer.getInstance().isSamePhoneNumber(VvmOverrideProperties.getDopMsisdn(mdnNumber), mdnNumber)) {
                VvmLog.debug("DOP: DOP URL or MSISDN are overridden, not checking ICCID assuming not a mismatch");
            } else {
                String simIccid = PhoneNumberNormalizer.getCurrentIccid();
                if (!TextUtils.isEmpty(simIccid) && !TextUtils.isEmpty(this.getIccid())) {
                    mismatched = !simIccid.equalsIgnoreCase(this.getIccid());
                    VvmLog.debug("DOP: SIM ICCID '%s' %s DOP ICCID '%s'", simIccid, mismatched ? "does not match" : "matches", this.getIccid());
                } else {
                    VvmLog.debug("DOP: Unable to read device ICCID or Subscriber ICCID assuming not a mismatch");
                }
            }
        } else {
            VvmLog.debug("DOP: Unable to read device identifiers, not checking ICCID assuming not a mismatch");
        }

        // An override can force the check to report a mismatch.
        if (!VvmOverrideProperties.getSimulatedIccidCheckResult(true)) {
            mismatched = true;
        }

        return mismatched;
    }

    /**
     * Subtracts referenceTime from the response time and truncates the result to whole days, then
     * compares it with 2. A response 3 days after the reference gives 3, so the method returns
     * false. One day after gives 1, so it returns true. A response before the reference gives a
     * negative count, which is below 2.
     */
    public boolean isSubscriberInfoCurrent(Instant referenceTime) {
        return Duration.between(referenceTime, this.getDOPResponseTime()).toDays() < 2L;
    }

    /**
     * SUSPENDED counts as active.
     */
    public boolean isSubscriberStatusActive() {
        return this.getSubscriberStatus() == SubscriberStatus.SUBSCRIBER_STATUS_ACTIVE || this.getSubscriberStatus() == SubscriberStatus.SUBSCRIBER_STATUS_SUSPENDED;
    }

    /**
     * Together with isSubscriberStatusActive, this covers every constant, so exactly one of the
     * two is true for a non-null status; a null status makes both false.
     */
    public boolean isSubscriberStatusInactive() {
        return this.getSubscriberStatus() == SubscriberStatus.SUBSCRIBER_STATUS_CANCELLED || this.getSubscriberStatus() == SubscriberStatus.SUBSCRIBER_STATUS_NOT_FOUND || this.getSubscriberStatus() == SubscriberStatus.SUBSCRIBER_STATUS_UNKNOWN;
    }

    /**
     * Requires all three: an empty subscription id, an unknown carrier status, and a subscriber
     * status of UNKNOWN or NOT_FOUND.
     */
    public boolean isUserNotFound() {
        return TextUtils.isEmpty(this.subscriptionId) && this.carrierStatus == CarrierStatus.CARRIER_STATUS_UNKNOWN && (this.subscriberStatus == SubscriberStatus.SUBSCRIBER_STATUS_UNKNOWN || this.subscriberStatus == SubscriberStatus.SUBSCRIBER_STATUS_NOT_FOUND);
    }

    public void setSubscriberStatus(SubscriberStatus subscriberStatus) {
        this.subscriberStatus = subscriberStatus;
    }

    /**
     * Serializes the instance fields with Gson in the form fromJsonStr reads back, with the
     * response time as its string. Gson leaves out null fields by default.
     */
    public String toJsonStr() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
