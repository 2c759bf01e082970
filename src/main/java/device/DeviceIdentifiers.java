/*
 * Shared holder for five device identifier strings, each null until its setter runs. getInstance
 * creates one instance lazily and returns it on every later call, so a value set anywhere stays
 * visible to later readers.
 */
package device;

public class DeviceIdentifiers {
    private static DeviceIdentifiers instance = null;

    /**
     * These fields are package-private, so code in this package can read and write them without
     * the accessors.
     */
    String esn = null;
    String mdn = null;
    String meid = null;
    String msid = null;
    String nai = null;

    // prevent too many instances from being created
    private DeviceIdentifiers() {}

    public static DeviceIdentifiers getInstance() {
        if (instance == null) {
            instance = new DeviceIdentifiers();
        }
        return instance;
    }


    public String getEsn() {
        return esn;
    }

    public String getMdn() {
        return mdn;
    }

    public String getMeid() {
        return meid;
    }

    public String getMsid() {
        return msid;
    }

    public String getNai() {
        return nai;
    }


    public void setEsn(String esn) {
        this.esn = esn;
    }

    public void setMdn(String mdn) {
        this.mdn = mdn;
    }

    public void setMeid(String meid) {
        this.meid = meid;
    }

    public void setMsid(String msid) {
        this.msid = msid;
    }

    public void setNai(String nai) {
        this.nai = nai;
    }
}
