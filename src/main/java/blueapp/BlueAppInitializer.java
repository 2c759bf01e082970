package blueapp;

import android.app.Application;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.voicemail.data.SMVoicemailBackupProvider;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;

/**
 * Start of the OMTP side when it runs inside the shared application (an OMTP SIM). It does what
 * this side's own application did on create: the app context and activity tracking, analytics,
 * the voicemail store that Drive backup reads and restores into, and the OMTP service once
 * permissions and a supported SIM are there.
 */
public final class BlueAppInitializer {

    private BlueAppInitializer() {
    }

    public static void init(Application application) {
        AppApplication.setAppContext(application);
        AppApplication.setSession(new SMVoicemailBackupProvider());
        SMOmtpServiceHelper.initApplication(application);
    }
}
