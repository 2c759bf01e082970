/*
 * Holds one plan's descriptive fields as public strings and ints, keeps the soc code, purchase
 * exception and start date behind accessors, and writes the fields to the debug log under a
 * caller-supplied prefix.
 */
package app.vtr;

import app.http.StringUtil;
import app.logging.DebugLog;

public class VttPlan {
    public String planName = "";
    public int planCode = -1;
    public String transcriptionMode = "";
    public String duration = "";
    public String price = "";
    public int planType = -1;
    public String planLabel = "";
    public String planDetail = "";
    public String planNameEs = "";
    /**
     * These three start as empty strings, so the getters return null only after a setter has
     * stored null.
     */
    private String socCode = "";
    private String purchaseException = "";
    private String startDate = "";

    public String getPurchaseException() {
        return purchaseException;
    }

    public String getSocCode() {
        return socCode;
    }

    public String getStartDate() {
        return startDate;
    }

    /**
     * Every line is prefixed with "VttPlan: <prefix> - ". For example, prefix "saved" and plan
     * code 25 give "VttPlan: saved - plan.PlanCode = 25". The purchase exception and start date
     * lines are written only when non-blank, so a plan without them logs eight lines.
     */
    public void logPlan(String prefixString) {
        prefixString = "VttPlan: " + prefixString + " - ";
        DebugLog.logDebug(49, prefixString + "plan.PlanName = " + planName);
        DebugLog.logDebug(49, prefixString + "plan.PlanCode = " + planCode);
        DebugLog.logDebug(49, prefixString + "plan.TranscriptionMode = " + transcriptionMode);
        DebugLog.logDebug(49, prefixString + "plan.Duration = " + duration);
        DebugLog.logDebug(49, prefixString + "plan.Price = " + price);
        DebugLog.logDebug(49, prefixString + "plan.PlanType = " + planType);
        DebugLog.logDebug(49, prefixString + "plan.PlanName_Es = " + planNameEs);
        DebugLog.logDebug(49, prefixString + "plan.SOCCOde = " + socCode);
        if (!StringUtil.isBlank(purchaseException)) {
            DebugLog.logDebug(49, prefixString + "plan.PurchaseException = " + purchaseException);
        }
        if (!StringUtil.isBlank(startDate)) {
            DebugLog.logDebug(49, prefixString + "plan.startDate = " + startDate);
        }
    }

    public void setPurchaseException(String purchaseException) {
        this.purchaseException = purchaseException;
    }

    public void setSocCode(String socCode) {
        this.socCode = socCode;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
}
