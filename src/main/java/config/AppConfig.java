package config;

/**
 * The app's configuration object; the OMTP service hands it to AppApplication when it starts.
 */
public final class AppConfig {

    private static final AppConfig config = new AppConfig();

    private AppConfig() {
    }

    public static AppConfig getConfig() {
        return config;
    }
}
