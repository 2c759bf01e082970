/*
 * Holds a subscription's status, expiration, current and active plans, response details and
 * open-URL data, with -1 or empty strings marking unset values. logDetails writes each field
 * except statusMessage and timestamp to the debug log, and hands output for each plan that is not
 * null to that plan.
 */
package app.vtr;

import app.logging.DebugLog;

public class VttSubscription
{
    public int status = -1;
    public long expiration = -1;
    public VttPlan currentPlan = null;
    public VttPlan activePlan = null;
    public String responseCode = "";
    public String errorCode = "";
    public String statusMessage = "";
    public int retryActionTime = -1;
    public int planCode = -1;
    public String openUrl = "";
    /**
     * There is no initializer, so this starts at 0, and logDetails does not print it.
     */
    public long timestamp;
    public int openUrlType = -1;

    /**
     * Logs the object's content to DebugLog
     */
    public void logDetails()
    {
        DebugLog.logDebug(49, "VttSubscription: Status = " + this.status);
        DebugLog.logDebug(49, "VttSubscription: Expiration = " + this.expiration);
        if (this.currentPlan != null)
        {
            // Null plans are skipped, and the label passed tells the two plans apart in the log.
            this.currentPlan.logPlan("VttSubscription.CurrentPlan");
        }
        if (this.activePlan != null)
        {
            this.activePlan.logPlan("VttSubscription.CurrentActivePlan");
        }
        DebugLog.logDebug(49, "VttSubscription: sResponseCode = " + this.responseCode);
        DebugLog.logDebug(49, "VttSubscription: sErrorCode = " + this.errorCode);
        DebugLog.logDebug(49, "VttSubscription: nRetryActionTime = " + this.retryActionTime);
        DebugLog.logDebug(49, "VttSubscription: sOpenUrl = " + this.openUrl);
        DebugLog.logDebug(49, "VttSubscription: PlanCode = " + this.planCode);
        DebugLog.logDebug(49, "VttSubscription: nOpenUrlType = " + this.openUrlType);
    }

}
