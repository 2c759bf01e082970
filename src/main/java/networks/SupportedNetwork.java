package networks;

import com.google.gson.annotations.SerializedName;

/**
 * One extra carrier network (MCC/MNC and GID1) that the vvm.properties override
 * "additional_supported_networks" adds to the supported ones, read from JSON such as
 * [{"mcc_mnc":"310260","gid1":"BA01"}].
 */
public class SupportedNetwork {

    @SerializedName("mcc_mnc")
    private String mccMnc;

    @SerializedName("gid1")
    private String gid1;

    public String getMccMnc() {
        return mccMnc;
    }

    public String getGid1() {
        return gid1;
    }
}
