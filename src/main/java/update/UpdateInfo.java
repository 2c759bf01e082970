package update;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import app.update.rules.DeviceConditions;

/**
 * The in-app update policy read from the "app_update_info" remote config value: an update is
 * forced everywhere, or its rules apply to one target version code.
 */
public class UpdateInfo {
    @SerializedName("allUpdateVersionCodesMandatory")
    public boolean forceImmediate;

    @SerializedName("appliesToUpdateVersionCode")
    public int targetVersionCode;

    @SerializedName("mandatoryConditions")
    public DeviceConditions immediateRule;

    @SerializedName("showOnceConditions")
    public DeviceConditions flexibleRule;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
