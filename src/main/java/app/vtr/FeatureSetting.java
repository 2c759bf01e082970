/*
 * The constructor works out the flag's starting state from two configuration lookups, the second
 * used only when the first gives 99. setFlag marks the flag as chosen, and copy duplicates each
 * field into a freshly constructed instance.
 */
package app.vtr;

import app.config4.ConfigManager;
import app.logging.DebugLog;

/**
 * Subscriber preferences (auto-forward address, archive mode, sender name, language). The flag behind getFlag has three states: 1, 0, or 99 when no value has
 * been chosen.
 */
public class FeatureSetting
{
	public String archiveEmail;
	public String fromName;
	public int archiveMode;
	public String responseCode;
	public String errorCode;
	public String errorDescription;
	public boolean enabled;
	public String language;
	/**
	 * This only counts when flagSet is true; otherwise getFlag reports 99.
	 */
	private boolean flag;	
	private boolean flagSet;
	public boolean smsForward;

    public FeatureSetting() {
        archiveEmail = "";
        fromName = "";
        archiveMode = -1;
        responseCode = "";
        errorCode = "";
        errorDescription = "";
        enabled = false;
        language = "";

        // Determine the flag, default to value set in CMH if MCH uses default value
        this.flagSet = false;
        this.smsForward = false;

        // If this lookup gives 99 the second lookup decides, and 99 from both leaves the flag
        // unchosen.
        int mch = ConfigManager.getInstance().getInt(13926, 0, 99);
        int cmh = mch;
        if(mch == 99) {
            cmh = ConfigManager.getInstance().getInt(13924, 0, 99);
        }

        if(cmh == 99) {
            this.flag = false;
            this.flagSet = false;
        } else {
            // A first lookup of 99 and a second of 1 gives flag true and getFlag 1; a first lookup
            // of 0 gives getFlag 0.
            this.flag = (cmh == 1);
            this.flagSet = true;
        }

        DebugLog.logInfo(49, new StringBuilder().append("AND-4539: ").append(this.flag).toString());
    }

    FeatureSetting copy() {
        // The new instance repeats the configuration lookups and the log line, and then flag and
        // flagSet are overwritten from this one.
        FeatureSetting copy = new FeatureSetting();
        copy.archiveEmail = this.archiveEmail == null?null:new String(this.archiveEmail);
        copy.fromName = this.fromName == null?null:new String(this.fromName);
        copy.language = this.language != null?new String(this.language):null;
        copy.archiveMode = this.archiveMode;
        // These strings share references, unlike the three strings above, which are copied into
        // new String objects.
        copy.responseCode = this.responseCode;
        copy.errorCode = this.errorCode;
        copy.errorDescription = this.errorDescription;
        copy.enabled = this.enabled;
        copy.flag = this.flag;
        copy.flagSet = this.flagSet;
        copy.smsForward = this.smsForward;
        return copy;
    }

    public int getFlag() {
        return this.flagSet?(this.flag?1:0):99;
    }

    /**
     * After any call, getFlag can no longer return 99.
     */
    public void setFlag(boolean flag) {
        this.flagSet = true;
        this.flag = flag;
    }
}
