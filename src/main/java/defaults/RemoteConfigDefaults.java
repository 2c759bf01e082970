package defaults;

import com.albebex.vvm.R;
import com.dallenia.common.app.AppApplication;
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's own remote config defaults as a map, read once from R.xml.default_remote_config so
 * both sides answer from the same values.
 */
public final class RemoteConfigDefaults {

    public static final Map<String, Object> DEFAULTS = Collections.unmodifiableMap(new HashMap<>(
            DefaultsXmlParser.getDefaultsFromXml(AppApplication.getAppContext(), R.xml.default_remote_config)));

    private RemoteConfigDefaults() {
    }
}
