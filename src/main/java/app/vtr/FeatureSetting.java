package app.vtr;

import app.config4.ConfigManager;
import app.logging.DebugLog;

/**
 * Per-session settings. The flag behind getFlag has three states: 1, 0, or 99 when no value has
 * been chosen.
 */
public class FeatureSetting
{
	public String language;
	public String region;
	public int sessionId;
	public String userId;
	public String accessToken;
	public String deviceId;
	public boolean enabled;
	public String sessionKey;
	private boolean flag;	
	private boolean flagSet;
	public boolean verified;

    public FeatureSetting() {
        language = "";
        region = "";
        sessionId = -1;
        userId = "";
        accessToken = "";
        deviceId = "";
        enabled = false;
        sessionKey = "";

        // Determine value of AND-4539, default to value set in CMH if MCH uses default value
        this.flagSet = false;
        this.verified = false;

        int mch = ConfigManager.getInstance().getInt(13926, 0, 99);
        int cmh = 99;
        if(mch == 99) {
            cmh = ConfigManager.getInstance().getInt(13924, 0, 99);
        }

        // A result of 99 leaves the flag unset, so getFlag reports 99 until setFlag is called.
        if(cmh == 99) {
            this.flag = false;
            this.flagSet = false;
        } else {
            this.flag = (cmh == 1);
            this.flagSet = true;
        }

        DebugLog.logInfo(49, new StringBuilder().append("AND-4539: ").append(this.flag).toString());
    }

    /**
     * The copy starts from the constructor, so the config lookups and log line run again before
     * every field is overwritten with this object's values.
     */
    FeatureSetting copy() {
        FeatureSetting copy = new FeatureSetting();
        copy.language = this.language == null?null:new String(this.language);
        copy.region = this.region == null?null:new String(this.region);
        copy.sessionKey = this.sessionKey != null?new String(this.sessionKey):null;
        copy.sessionId = this.sessionId;
        copy.userId = this.userId;
        copy.accessToken = this.accessToken;
        copy.deviceId = this.deviceId;
        copy.enabled = this.enabled;
        copy.flag = this.flag;
        copy.flagSet = this.flagSet;
        copy.verified = this.verified;
        return copy;
    }

    /**
     * Returns 1 or 0 once a value comes from config or setFlag, otherwise 99.
     */
    public int getFlag() {
        return this.flagSet?(this.flag?1:0):99;
    }

    /**
     * Any call marks the flag as chosen, including a call with false, so getFlag stops returning
     * 99.
     */
    public void setFlag(boolean flag) {
        this.flagSet = true;
        this.flag = flag;
    }
}
