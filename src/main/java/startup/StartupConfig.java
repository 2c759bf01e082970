package startup;

/**
 * Settings fixed when the lifecycle starts: AppWorker passes the ad opt-out state in once.
 */
public final class StartupConfig {

    private static final StartupConfig instance = new StartupConfig();

    private boolean adOptOutEnabled;

    private StartupConfig() {
    }

    public static StartupConfig getInstance() {
        return instance;
    }

    public void init(boolean adOptOutEnabled) {
        this.adOptOutEnabled = adOptOutEnabled;
    }
}
