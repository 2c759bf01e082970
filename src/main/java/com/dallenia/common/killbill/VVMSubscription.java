package com.dallenia.common.killbill;

import com.google.gson.JsonSyntaxException;
import app.log2.VvmLog;

import java.util.UUID;

/**
 * Persisted as JSON through the base class. gm.c_2 fields go through the base adapter.
 */
public class VVMSubscription extends VVMKillBillObject {

    /**
     * Gson matches constants by name. An unknown name in the JSON leaves state null.
     */
    public enum SubscriptionState {
        PENDING,
        ACTIVE,
        BLOCKED,
        CANCELLED,
        EXPIRED,
    }

    /**
     * If the first parse fails, "{}" is parsed instead, so null is returned only if that second
     * parse also fails.
     */
    public static VVMSubscription fromJson(String jsonStr) {
        try {
            VVMSubscription vvmSubscription = parseJson(jsonStr, VVMSubscription.class);
            if (vvmSubscription == null)
                vvmSubscription = parseJson("{}", VVMSubscription.class); //get properly initialized object
            return vvmSubscription;
        } catch (JsonSyntaxException e) {
            VvmLog.error("Error parsing VVMSubscription json " + jsonStr + " " + e.getMessage());
            return null;
        }
    }

    @qd.c_2("billingErrorMessage")
    private String billingErrorMessage;

    /**
     * A malformed UUID string fails the whole parse, and fromJson then substitutes an empty
     * instance.
     */
    @qd.c_2("accountId")
    private UUID accountId = null;

    @qd.c_2("bundleId")
    private UUID bundleId = null;

    @qd.c_2("bundleExternalKey")
    private String bundleExternalKey = null;

    @qd.c_2("subscriptionId")
    private UUID subscriptionId = null;

    @qd.c_2("externalKey")
    private String externalKey = null;

    @qd.c_2("startDate")
    private gm.c_2 startDate = null;

    @qd.c_2("productName")
    private String productName = null;

    @qd.c_2("priceList")
    private String priceList = null;

    @qd.c_2("planName")
    private String planName = null;

    @qd.c_2("state")
    private SubscriptionState state = null;

    @qd.c_2("dopState")
    private String dopState = null;

    @qd.c_2("billingStartDate")
    private gm.c_2 billingStartDate = null;

    @qd.c_2("billingEndDate")
    private gm.c_2 billingEndDate = null;

    @qd.c_2("canceledDate")
    private gm.c_2 canceledDate = null;

    /**
     * Integer, so an absent value stays null instead of 0.
     */
    @qd.c_2("billCycleDay")
    private Integer billCycleDay = null;

    @qd.c_2("v2TProductInfo")
    private V2TProductInfo v2TProductInfo = null;

    /**
     * Stays 0 when the JSON has no error code.
     */
    @qd.c_2("billingErrorCode")
    private int billingErrorCode = 0;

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

    public VVMSubscription setStartDate(gm.c_2 startDate) {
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

    public gm.c_2 getBillingEndDate() {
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
     * Needs both ACTIVE state and the exact plan name "V2T". A null state or plan gives false.
     */
    public boolean isActiveV2T() {
        return getState() == SubscriptionState.ACTIVE && "V2T".equals(getPlanName());
    }

    /**
     * Case-sensitive match on dopState. Null gives false.
     */
    public boolean isPendingOptIn() {
        return "Pending-Opt-In".equals(getDopState());
    }

    public boolean isPendingOptOut() {
        return "Pending-Opt-Out".equals(getDopState());
    }

    /**
     * True for a pending change in either direction.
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

    public VVMSubscription setBillingEndDate(gm.c_2 billingEndDate) {
        this.billingEndDate = billingEndDate;
        return this;
    }

    /**
     * Unlike the other setters, these two return void and cannot be chained.
     */
    public void setBillingErrorCode(int billingErrorCode) {
        this.billingErrorCode = billingErrorCode;
    }

    public void setBillingErrorMessage(String billingErrorMessage) {
        this.billingErrorMessage = billingErrorMessage;
    }

    public VVMSubscription setBillingStartDate(gm.c_2 billingStartDate) {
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

    public VVMSubscription setCanceledDate(gm.c_2 canceledDate) {
        this.canceledDate = canceledDate;
        return this;
    }

    /**
     * formatField indents v2TProductInfo's own multi-line dump so it nests inside this block.
     */
    @Override
    public String toString() {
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
