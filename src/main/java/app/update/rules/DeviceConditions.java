package app.update.rules;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Device checks for one rule; each field binds to the JSON key named in its SerializedName annotation.
 */
public class DeviceConditions {
    @SerializedName("currentVersionCodeLessThanOrEquals")
    public int maxVersionCode;

    @SerializedName("currentVersionCodeInList")
    public List<Integer> versionCodes;

    @SerializedName("deviceModelMatches")
    public List<String> deviceModels;

    @SerializedName("androidVersionMatches")
    public List<String> androidVersions;

	@SerializedName("mccmncGid1InList")
	public List<String> mccmncGids;
}
