/*
 * Static facade over remote configuration values. Each method passes its arguments unchanged to
 * ConfigSource or ConfigValues and returns that result, so all reading, defaults and bounds
 * handling happen in those classes.
 */
package app.config;

public final class RemoteConfig {

    
    public static final int getConfigVersion() {
        return ConfigSource.getConfigVersion();
    }

    
    public static final int getInt(String key, int def, int min, int max) {
        return ConfigValues.getInt(key, def, min, max);
    }

    
    public static final long getLong(String key, long def, long min, long max) {
        return ConfigValues.getLong(key, def, min, max);
    }

    
    /**
     * Reads straight from ConfigSource with no default, unlike getStringOr, which goes through
     * ConfigValues.
     */
    public static final String getString(String key) {
        return ConfigSource.getString(key);
    }

    
    public static final String getStringOr(String key, String defaultValue) {
        return ConfigValues.getStringOr(key, defaultValue);
    }

    
    public static final boolean getBoolean(String key, boolean def) {
        return ConfigValues.getBoolean(key, def);
    }

    
    /**
     * These six-argument overloads are not final and also pass a mask and a marker object through
     * to ConfigValues.
     */
    public static int getInt(final String key, final int defaultValue, final int minValue, final int maxValue,
                             final int mask, final Object marker) {
        return ConfigValues.getInt(key, defaultValue, minValue, maxValue, mask, marker);
    }

    
    public static long getLong(final String key, final long defaultValue, final long minValue, final long maxValue,
                               final int mask, final Object marker) {
        return ConfigValues.getLong(key, defaultValue, minValue, maxValue, mask, marker);
    }
}
