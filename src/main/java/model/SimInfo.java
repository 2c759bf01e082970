package model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * The SIMs the blue side supports: the networks (mccMnc) and GID1 values of its providers, and the
 * mccMnc and GID1 lists of each kind of supported SIM.
 */
public class SimInfo {
    @SerializedName("networks")
    public List<String> networks;

    @SerializedName("gids")
    public List<String> gids;

    @SerializedName("supported_mcc_mncs")
    public List<String> supportedMccMncs;

    @SerializedName("extra_mcc_mncs")
    public List<String> extraMccMncs;

    @SerializedName("blue_mcc_mncs")
    public List<String> blueMccMncs;

    @SerializedName("blue_gid1s")
    public List<String> blueGid1s;
}
