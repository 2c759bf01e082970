/*
 * Collects upgrade details through setters and sends them as one VVM_UPGRADE analytics event
 * through VvmAnalytics.logEventWithParams. Each setter only stores a value. logUpgrade then copies
 * into a fresh map only the fields that were set: strings when non-null, and times when greater
 * than zero, formatted with formatTime. Fields left at the constructor defaults are left out of
 * the event, so any subset of setters may be called, in any order, before logUpgrade.
 */
package metrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UpgradeReport {
    private String moreInfo;
    private String statusCode;
    private long currentTime;
    private long versionJsonLastScheduleTime;
    private long versionXmlLastScheduleTime;

    public UpgradeReport() {
        this.statusCode = null;
        this.currentTime = 0;
        this.versionXmlLastScheduleTime = 0;
        this.versionJsonLastScheduleTime = 0;
        this.moreInfo = null;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public void setVersionXmlLastScheduleTime(long time) {
        this.versionXmlLastScheduleTime = time;
    }

    public void setVersionJsonLastScheduleTime(long time) {
        this.versionJsonLastScheduleTime = time;
    }

    public void setMoreInfo(String moreInfo) {
        this.moreInfo = moreInfo;
    }

    String formatTime(long time) {
        // A new SimpleDateFormat is built on every call, so no formatter instance is shared
        // between callers. The long is read as epoch milliseconds, as Date expects, and is printed
        // in the default locale and time zone.
        return new SimpleDateFormat("MM/dd/yy HH:mm:ss z").format(new Date(time));
    }

    public void logUpgrade() {
        Map<String, String> hashMap = new HashMap<>();
        String status = this.statusCode;
        if (status != null) {
            hashMap.put("STATUS_CODE", status);
        }
        long current = this.currentTime;
        // Zero and negative values count as unset, so a timestamp at or before the epoch is never
        // reported.
        if (current > 0) {
            hashMap.put("CURRENT_TIME", formatTime(current));
        }
        long xmlTime = this.versionXmlLastScheduleTime;
        if (xmlTime > 0) {
            hashMap.put("VERSION_XML_LAST_SCHEDULE_TIME", formatTime(xmlTime));
        }
        long jsonTime = this.versionJsonLastScheduleTime;
        if (jsonTime > 0) {
            hashMap.put("VERSION_JSON_LAST_SCHEDULE_TIME", formatTime(jsonTime));
        }
        String info = this.moreInfo;
        if (info != null) {
            hashMap.put("MORE_INFO", info);
        }
        VvmAnalytics.logEventWithParams("VVM_UPGRADE", hashMap);
    }
}
