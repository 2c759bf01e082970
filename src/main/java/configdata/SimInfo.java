package configdata;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The remote-config lists of supported SIMs: MCC/MNC values of the primary, partner and blue
 * networks, and the GID1 values of each brand; networks and gids are the pairs that the OMTP side
 * registers.
 */
public class SimInfo {

    @SerializedName("primary_mcc_mncs")
    public List<String> primaryMccMncs;

    @SerializedName("partner_mcc_mncs")
    public List<String> partnerMccMncs;

    @SerializedName("blue_mcc_mncs")
    public List<String> blueMccMncs;

    @SerializedName("blue_gid1s")
    public List<String> blueGid1s;

    @SerializedName("magenta_gid1s")
    public List<String> magentaGid1s;

    @SerializedName("orange_gid1s")
    public List<String> orangeGid1s;

    @SerializedName("red_gid1s")
    public List<String> redGid1s;
}
