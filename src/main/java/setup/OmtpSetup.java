package setup;

import com.dallenia.common.app.AppApplication;

import core.AppGraph;

/**
 * Makes the OMTP engine's objects before the worker's source needs them.
 */
public final class OmtpSetup {

    private OmtpSetup() {
    }

    public static void init() {
        AppGraph.initialize(AppApplication.getAppContext());
    }
}
