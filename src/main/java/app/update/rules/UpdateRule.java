/*
 * Holds one update rule that Gson binds from JSON through the SerializedName keys, with two sets
 * of device conditions. toString serializes the rule back to JSON using those same keys.
 */
package app.update.rules;

import com.google.gson.Gson;

import com.google.gson.annotations.SerializedName;

public class UpdateRule {
    @SerializedName("allUpdateVersionCodesMandatory")
    public boolean allUpdateVersionCodesMandatory;

    @SerializedName("appliesToUpdateVersionCode")
    public int appliesToUpdateVersionCode;

    @SerializedName("mandatoryConditions")
    public DeviceConditions mandatoryConditions;

    @SerializedName("showOnceConditions")
    public DeviceConditions showOnceConditions;

    @Override
    public String toString() {
        return (new Gson()).toJson(this);
    }
}
