package remoteconfig;

import java.util.List;

/**
 * The remote-config lists of supported SIMs: MCC/MNC values of the primary, partner and blue
 * networks, and the GID1 values of each brand; networks and gids are the pairs that the OMTP side
 * registers.
 */
public class SimInfo {

    public List<String> primaryMccMncs;

    public List<String> supportedMccMncs;

    public List<String> extraMccMncs;

    public List<String> networks;

    public List<String> gids;

    public List<String> partnerMccMncs;

    public List<String> blueMccMncs;

    public List<String> blueGid1s;

    public List<String> magentaGid1s;

    public List<String> orangeGid1s;

    public List<String> redGid1s;
}
