package app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import app.freetrial.FreeTrialInfo;
import app.resources.ViewIds;
import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;
import com.dallenia.omtp.OmtpSyncTest;
import com.dallenia.vtt.VttTranscriptionTest;
import com.dallenia.vvm_ui.activities.BlueSettingsTest;
import com.dallenia.vvm_ui.activities.CheckFreeTrailActivity;
import com.dallenia.vvm_ui.activities.InboxRecyclerViewActivity;
import com.dallenia.vvm_ui.activities.ManageSubscriptionTest;
import com.dallenia.vvm_ui.activities.PremiumOrFreeTrailOfferActivity;
import com.dallenia.vvm_ui.activities.WelcomeFlowTest;
import com.icegreen.greenmail.util.GreenMail;
import com.lanrerex.integration.app.BlueStartTest;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import killbill.KillBillStandIn;
import vtt.VttStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The free trial and the setup wizard's offer screens (which nothing opens yet), after the blue start: the unpaid
 * account that never had a trial is offered one; the first voicemail that the OMTP sync brings starts the carrier's
 * three-day trial, and the offer screen then hands on to the trial check, which tells the days left. A trial that
 * ended (as the account on Kill Bill keeps it) has the offer screen offer premium, starts no other, and no voicemail
 * goes to be transcribed.
 */
@RunWith(BlueStartTest.BlueSimRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeTrialTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GreenMail server;
    private KillBillStandIn billing;

    @Before
    public void startServers() throws Exception {
        server = OmtpSyncTest.mailbox();
        billing = new KillBillStandIn();
    }

    @After
    public void stopServers() {
        billing.stop();
        server.stop();
    }

    @Test
    public void unpaidAccountIsOfferedATrialAndTheOneTheCarriersRuleStartsShowsItsDaysLeft() throws Exception {
        WelcomeFlowTest.openInbox(app, server.getImap().getPort(), billing, VttTranscriptionTest.trialSettings(3));
        Activity offer = open(PremiumOrFreeTrailOfferActivity.class);
        ManageSubscriptionTest.await(() -> offer.findViewById(ViewIds.payMonthsButton) != null);
        BlueSettingsTest.assertShows(offer, "free-trial-offer", R.string.dialog_message_learn_more_trial);
        offer.findViewById(ViewIds.upgradeLaterButton).performClick();
        assertEquals(InboxRecyclerViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(VttSubscriptionManager.isVttEnabled());

        newVoicemail();
        ManageSubscriptionTest.await(FreeTrialInfo::isTrialRunning);
        assertTrue(open(PremiumOrFreeTrailOfferActivity.class).isFinishing());
        Intent check = shadowOf(app).getNextStartedActivity();
        assertEquals(CheckFreeTrailActivity.class.getName(), check.getComponent().getClassName());
        Activity days = Robolectric.buildActivity(CheckFreeTrailActivity.class, check).setup().get();
        ManageSubscriptionTest.await(() -> days.findViewById(ViewIds.freeTrialDaysText) != null);
        AppStartTest.writePng(days.getWindow().getDecorView(), new File("target/free-trial-days.png"));
        assertEquals(app.getString(R.string.free_trial_days_left, app.getString(R.string.days_left_format, 3)),
                ((TextView) days.findViewById(ViewIds.freeTrialDaysText)).getText().toString());
    }

    @Test
    public void aTrialThatEndedStartsNoOtherAndNothingIsTranscribed() throws Exception {
        VttStandIn vtt = new VttStandIn("vtt-token", audio -> "words");
        Instant now = Instant.now();
        billing.setCustomField("15551234567", "FreeTrialInfo", new FreeTrialInfo(
                now.minus(9, ChronoUnit.DAYS).toString(), now.minus(2, ChronoUnit.DAYS).toString()).toJson());
        WelcomeFlowTest.openInbox(app, server.getImap().getPort(), billing,
                VttTranscriptionTest.trialSettings(7) + VttTranscriptionTest.vttSettings(vtt));
        Activity offer = open(PremiumOrFreeTrailOfferActivity.class);
        ManageSubscriptionTest.await(() -> offer.findViewById(ViewIds.upgradeButton) != null);
        BlueSettingsTest.assertShows(offer, "premium-offer", R.string.premium_offer_text);
        newVoicemail();
        Thread.sleep(500);
        assertTrue(vtt.requests().isEmpty());
        assertFalse(FreeTrialInfo.isTrialRunning());
        assertEquals(-2, VttSubscriptionManager.getFreeTrialDuration());
        vtt.stop();
    }

    /** A voicemail reaches the mailbox, whose SYNC SMS brings it into the inbox. */
    private void newVoicemail() throws Exception {
        OmtpSyncTest.deliverVoicemail(server, "0698765432");
        WelcomeFlowTest.receiveSms(app, "//VVM:SYNC:ev=NM;id=1;c=v;s=0698765432;dt=15/12/2026 10:00 +0000;l=12");
        assertEquals(1, OmtpSyncTest.numbersOnceStored(FolderAuthority.INBOX, 1).size());
    }

    private Activity open(Class<? extends Activity> screen) {
        return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
    }
}
