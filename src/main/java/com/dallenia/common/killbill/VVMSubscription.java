/*
 * Models one billing subscription as stored locally: account, bundle and subscription ids,
 * product, plan and price-list names, a lifecycle state, a separate DOP state string, billing
 * dates, a bill cycle day, nested product details and the last billing error. fromJson falls back
 * to the defaults parsed from "{}" when parsing fails. Chained setters fill the object, getters
 * read it back, and the is... checks work out V2T and pending status from state, plan name and DOP
 * state.
 */
package com.dallenia.common.killbill;

import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonSyntaxException;
import app.log2.VvmLog;

import java.util.UUID;

/**
 * Persisted as JSON through the base class. org.joda.time.LocalDate fields go through the base adapter.
 */
public class VVMSubscription extends VVMKillBillObject {

    /**
     * Gson writes and reads these by constant name, and a state name in the JSON that matches none
     * of the five reads as null.
     */
    public enum SubscriptionState {
        PENDING,
        ACTIVE,
        BLOCKED,
        CANCELLED,
        EXPIRED,
    }

    public static VVMSubscription fromJson(String jsonStr) {
        try {
            VVMSubscription vvmSubscription = parseJson(jsonStr, VVMSubscription.class);
            // parseJson gives null for malformed input. Parsing "{}" instead runs the default
            // constructor, so the field initializers apply: billingErrorCode is 0 and every other
            // field is null.
            if (vvmSubscription == null)
                vvmSubscription = parseJson("{}", VVMSubscription.class); //get properly initialized object
            return vvmSubscription;
        } catch (JsonSyntaxException e) {
            VvmLog.error("Error parsing VVMSubscription json " + jsonStr + " " + e.getMessage());
            return null;
        }
    }

    /**
     * Set together with billingErrorCode through the two setters that return void rather than
     * this.
     */
    @SerializedName("billingErrorMessage")
    private String billingErrorMessage;

    @SerializedName("accountId")
    private UUID accountId = null;

    @SerializedName("bundleId")
    private UUID bundleId = null;

    @SerializedName("bundleExternalKey")
    private String bundleExternalKey = null;

    @SerializedName("subscriptionId")
    private UUID subscriptionId = null;

    @SerializedName("externalKey")
    private String externalKey = null;

    @SerializedName("startDate")
    private org.joda.time.LocalDate startDate = null;

    @SerializedName("productName")
    private String productName = null;

    @SerializedName("priceList")
    private String priceList = null;

    @SerializedName("planName")
    private String planName = null;

    /**
     * The billing lifecycle state; dopState is a separate free-text status that only the isPending
     * checks read.
     */
    @SerializedName("state")
    private SubscriptionState state = null;

    @SerializedName("dopState")
    private String dopState = null;

    @SerializedName("billingStartDate")
    private org.joda.time.LocalDate billingStartDate = null;

    @SerializedName("billingEndDate")
    private org.joda.time.LocalDate billingEndDate = null;

    @SerializedName("canceledDate")
    private org.joda.time.LocalDate canceledDate = null;

    /**
     * Integer rather than int, so an unset bill cycle day stays null instead of reading as 0.
     */
    @SerializedName("billCycleDay")
    private Integer billCycleDay = null;

    /**
     * Written inside this object's JSON by the same Gson, so its own savedTime and fields travel
     * with the subscription.
     */
    @SerializedName("v2TProductInfo")
    private V2TProductInfo v2TProductInfo = null;

    /**
     * A plain int defaulting to 0, so JSON without this key reads as 0 rather than null.
     */
    @SerializedName("billingErrorCode")
    private int billingErrorCode = 0;

    /**
     * Setters like this one return this, so a subscription can be built in one chain such as new
     * VVMSubscription().setState(SubscriptionState.ACTIVE).setPlanName("V2T").
     */
    public VVMSubscription setDopState(String dopState) {
        this.dopState = dopState;
        return this;
    }

    public VVMSubscription setExternalKey(String externalKey) {
        this.externalKey = externalKey;
        return this;
    }

    public VVMSubscription setPlanName(String planName) {
        this.planName = planName;
        return this;
    }

    public VVMSubscription setPriceList(String priceList) {
        this.priceList = priceList;
        return this;
    }

    public VVMSubscription setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    /**
     * A date without time or zone; the base adapter writes it as year-month-day text.
     */
    public VVMSubscription setStartDate(org.joda.time.LocalDate startDate) {
        this.startDate = startDate;
        return this;
    }

    public VVMSubscription setState(SubscriptionState state) {
        this.state = state;
        return this;
    }

    public VVMSubscription setSubscriptionId(UUID subscriptionId) {
        this.subscriptionId = subscriptionId;
        return this;
    }

    public VVMSubscription setV2TProductInfo(V2TProductInfo v2TProductInfo) {
        this.v2TProductInfo = v2TProductInfo;
        return this;
    }

    public org.joda.time.LocalDate getBillingEndDate() {
        return billingEndDate;
    }

    public int getBillingErrorCode() {
        return billingErrorCode;
    }

    public String getBillingErrorMessage() {
        return billingErrorMessage;
    }

    public String getDopState() {
        return dopState;
    }

    public String getPlanName() {
        return planName;
    }

    public SubscriptionState getState() {
        return state;
    }

    public UUID getSubscriptionId() {
        return subscriptionId;
    }

    /**
     * True only for the ACTIVE state together with the exact, case-sensitive plan name "V2T". A
     * null plan name gives false because equals is called on the constant.
     */
    public boolean isActiveV2T() {
        return getState() == SubscriptionState.ACTIVE && "V2T".equals(getPlanName());
    }

    /**
     * Exact, case-sensitive match, and a null dopState gives false.
     */
    public boolean isPendingOptIn() {
        return "Pending-Opt-In".equals(getDopState());
    }

    public boolean isPendingOptOut() {
        return "Pending-Opt-Out".equals(getDopState());
    }

    /**
     * Either pending direction counts; any other dopState value, or null, is not pending.
     */
    public boolean isPending() {
        return isPendingOptOut() || isPendingOptIn();
    }

    public VVMSubscription setAccountId(UUID accountId) {
        this.accountId = accountId;
        return this;
    }

    public VVMSubscription setBillCycleDay(Integer billCycleDay) {
        this.billCycleDay = billCycleDay;
        return this;
    }

    public VVMSubscription setBillingEndDate(org.joda.time.LocalDate billingEndDate) {
        this.billingEndDate = billingEndDate;
        return this;
    }

    /**
     * Unlike most setters here, this one returns nothing, so it can only end a chain.
     */
    public void setBillingErrorCode(int billingErrorCode) {
        this.billingErrorCode = billingErrorCode;
    }

    public void setBillingErrorMessage(String billingErrorMessage) {
        this.billingErrorMessage = billingErrorMessage;
    }

    public VVMSubscription setBillingStartDate(org.joda.time.LocalDate billingStartDate) {
        this.billingStartDate = billingStartDate;
        return this;
    }

    public VVMSubscription setBundleExternalKey(String bundleExternalKey) {
        this.bundleExternalKey = bundleExternalKey;
        return this;
    }

    public VVMSubscription setBundleId(UUID bundleId) {
        this.bundleId = bundleId;
        return this;
    }

    public VVMSubscription setCanceledDate(org.joda.time.LocalDate canceledDate) {
        this.canceledDate = canceledDate;
        return this;
    }

    @Override
    public String toString() {
        // Lists every field, one per line, including savedTime from the base class. The nested
        // v2TProductInfo prints its own block, indented by formatField.
        return "class VVMSubscription {\n"
                + "    accountId: " + formatField(accountId) + "\n"
                + "    bundleId: " + formatField(bundleId) + "\n"
                + "    bundleExternalKey: " + formatField(bundleExternalKey) + "\n"
                + "    subscriptionId: " + formatField(subscriptionId) + "\n"
                + "    externalKey: " + formatField(externalKey) + "\n"
                + "    startDate: " + formatField(startDate) + "\n"
                + "    productName: " + formatField(productName) + "\n"
                + "    priceList: " + formatField(priceList) + "\n"
                + "    planName: " + formatField(planName) + "\n"
                + "    state: " + formatField(state) + "\n"
                + "    dopState: " + formatField(dopState) + "\n"
                + "    billingStartDate: " + formatField(billingStartDate) + "\n"
                + "    billingEndDate: " + formatField(billingEndDate) + "\n"
                + "    canceledDate: " + formatField(canceledDate) + "\n"
                + "    billCycleDay: " + formatField(billCycleDay) + "\n"
                + "    savedTime: " + formatField(savedTime) + "\n"
                + "    billingErrorCode: " + formatField(billingErrorCode) + "\n"
                + "    billingErrorMessage: " + formatField(billingErrorMessage) + "\n"
                + "    v2TProductInfo: " + formatField(v2TProductInfo) + "\n"
                + "}";
    }
}
