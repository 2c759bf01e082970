package app.update.rules;

import com.google.gson.Gson;

import app.json.ColumnName;

/**
 * One update rule, holding two independent DeviceConditions sets: mandatoryConditions and
 * showOnceConditions.
 */
public class UpdateRule {
    @ColumnName("allUpdateVersionCodesMandatory")
    public boolean allUpdateVersionCodesMandatory;

    @ColumnName("appliesToUpdateVersionCode")
    public int appliesToUpdateVersionCode;

    @ColumnName("mandatoryConditions")
    public DeviceConditions mandatoryConditions;

    @ColumnName("showOnceConditions")
    public DeviceConditions showOnceConditions;

    /**
     * Renders the whole rule, nested condition sets included, as Gson JSON.
     */
    @Override
    public String toString() {
        return (new Gson()).toJson(this);
    }
}
