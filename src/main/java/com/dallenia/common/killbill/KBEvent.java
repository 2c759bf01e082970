/*
 * Turns a pushed message into an event. Text wrapped in braces is read as JSON with Gson. Plain
 * text ending in //CM is matched against four marker substrings, each giving a fixed eventType
 * with every other field left at its default. Anything else yields null.
 */
package com.dallenia.common.killbill;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import app.log2.VvmLog;

public class KBEvent {
    @Expose
    @SerializedName("eventType")
    public String eventType;

    @Expose
    @SerializedName("carrierSyncEvent")
    public String carrierSyncEvent;

    @Expose
    @SerializedName("kbAccountUpdated")
    public boolean kbAccountUpdated;

    @Expose
    @SerializedName("kbAccountClosed")
    public boolean kbAccountClosed;

    @Expose
    @SerializedName("kbAccountCloseReason")
    public String kbAccountCloseReason;

    public KBEvent(String eventType) {
        this.eventType = eventType;
    }

    /**
     * Private, so parse is the only way in. Malformed JSON is logged with its stack trace and
     * returns null.
     */
    private static KBEvent fromJson(String jsonStr) {
        Gson gson = new Gson();
        KBEvent kbEvent = null;
        try {
            kbEvent = gson.fromJson(jsonStr, KBEvent.class);
        } catch (JsonSyntaxException e) {
            VvmLog.error("KBEvent.fromJson exception" + e.getMessage());
            e.printStackTrace();
        }
        return kbEvent;
    }

    public static KBEvent parse(String eventStr) {
        // Trimming first lets surrounding whitespace or a trailing newline still pass the brace
        // and suffix tests.
        String eventStrTr = eventStr.trim();
        if (eventStrTr.startsWith("{") && eventStrTr.endsWith("}"))
            return fromJson(eventStrTr);
        else  {
            // The markers are tested in this order and the first one found wins, so text holding
            // two markers gets the earlier test's event; for example "x CFGv3848.0=1//CM" gives
            // UDUMP.
            if (eventStrTr.endsWith("//CM") && eventStrTr.contains("CFGv3849.0="))
                return new KBEvent("UDUMPNOAMR");
            else if (eventStrTr.endsWith("//CM") && eventStrTr.contains("CFGv3848.0="))
                return new KBEvent("UDUMP");
            else if (eventStrTr.endsWith("//CM") && eventStrTr.contains("CFGv3847.0="))
                return new KBEvent("ULOGS");
            else if (eventStrTr.endsWith("//CM") && eventStrTr.contains("CFGv3846.0="))
                return new KBEvent("RESET");
            else
                return null;
        }
    }
}
