package app.update.rules;

import java.util.List;

import app.json.ColumnName;

/**
 * Device checks for one rule; each field binds to the JSON key named in its ColumnName annotation.
 */
public class DeviceConditions {
    @ColumnName("currentVersionCodeLessThanOrEquals")
    public int maxVersionCode;

    @ColumnName("currentVersionCodeInList")
    public List<Integer> versionCodes;

    @ColumnName("deviceModelMatches")
    public List<String> deviceModels;

    @ColumnName("androidVersionMatches")
    public List<String> androidVersions;

	@ColumnName("mccmncGid1InList")
	public List<String> mccmncGids;
}
