package com.dallenia.vvm_ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import app.resources.ViewIds;
import carrierimap.OmtpImapStandIn;
import com.albebex.vvm.AppStartTest;
import com.dallenia.vvm_ui.R;
import com.dallenia.common.utils.PreferenceStore;
import com.lanrerex.integration.app.BlueStartTest;
import com.lanrerex.integration.app.QueuedWork;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import killbill.KillBillStandIn;
import termsserver.TermsStandIn;

/**
 * The setup wizard, whose screens nothing opens yet, once the app has started as a user starts it:
 * the terms screen shows the terms that the carrier's terms page serves, and Accept keeps their version and
 * opens setup, which a second open then skips to; a failed fetch opens the error screen. Setup, the voicemail language (which
 * reaches the carrier's server) and the greeting type walk on to the last screen, which opens the
 * inbox.
 */
@RunWith(BlueStartTest.BlueSimRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupWizardTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void termsAreAcceptedOnceAndTheWizardWalksToItsEnd() throws Exception {
        // A ready mailbox, reached as a user starts the app (launcher, welcome screen, STATUS SMS); the
        // carrier's remote config names its terms page.
        TermsStandIn terms = new TermsStandIn();
        KillBillStandIn billing = new KillBillStandIn();
        OmtpImapStandIn carrier = new OmtpImapStandIn("0612345678", "1234", "0612345678");
        WelcomeFlowTest.openInbox(app, carrier.getPort(), billing, "\"terms_url\":\"" + terms.url() + "\",");
        shadowOf(app).clearNextStartedActivities();

        // No terms on the page yet: the fetch fails.
        open(TermsAndConditionsActivity.class, new Intent(app, TermsAndConditionsActivity.class));
        started(SetupErrorActivity.class);

        terms.publish("Voicemail is kept for 30 days.", "v2");
        Activity screen = open(TermsAndConditionsActivity.class, new Intent(app, TermsAndConditionsActivity.class));
        ManageSubscriptionTest.await(() -> screen.findViewById(ViewIds.termsText) != null);
        assertEquals("Voicemail is kept for 30 days.", ((TextView) screen.findViewById(ViewIds.termsText)).getText().toString());
        AppStartTest.writePng(screen.getWindow().getDecorView(), new File("target/terms.png"));
        screen.findViewById(ViewIds.acceptButton).performClick();
        assertEquals("\"v2\"", PreferenceStore.getTermsVersion());
        started(SetupActivity.class);

        // The same version again: straight on to setup.
        Activity again = open(TermsAndConditionsActivity.class, new Intent(app, TermsAndConditionsActivity.class));
        Intent setup = started(SetupActivity.class);
        assertTrue(again.isFinishing());
        terms.stop();

        Activity welcome = open(SetupActivity.class, setup);
        BlueSettingsTest.assertShows(welcome, "setup", R.string.oobe_welcome_title);
        welcome.findViewById(ViewIds.continueButton).performClick();
        Intent pin = started(SetupTUIPasswordActivity.class);

        // The mailbox's voicemail language is chosen on the language screen.
        Activity language = open(SetupLanguageActivity.class, new Intent(pin).setClass(app, SetupLanguageActivity.class));
        AppStartTest.writePng(language.getWindow().getDecorView(), new File("target/setup-language.png"));
        assertCheckedCircleReads(language.findViewById(ViewIds.languageOptions));
        language.findViewById(ViewIds.languageOptions).findViewWithTag("2").performClick();
        language.findViewById(ViewIds.setupNextButton).performClick();
        started(SetupTUIPasswordActivity.class);
        QueuedWork.runUntil(app, "com.dallenia", PreferenceStore::getSetupLanguageComplete);
        assertEquals(2, carrier.getLanguage());
        carrier.stop();

        // The default greeting needs no recording: on to its instructions, then the last screen.
        Activity type = open(SetupGreetingTypeActivity.class, new Intent(pin).setClass(app, SetupGreetingTypeActivity.class));
        AppStartTest.writePng(type.getWindow().getDecorView(), new File("target/setup-greeting-type.png"));
        assertCheckedCircleReads(type.findViewById(ViewIds.greetingTypeOptions));
        type.findViewById(ViewIds.setupNextButton).performClick();
        Activity instructions = open(SetupGreetingInstructionsActivity.class, started(SetupGreetingInstructionsActivity.class));
        BlueSettingsTest.assertShows(instructions, "setup-greeting-instructions", R.string.setup_greeting_instructions);
        assertEquals(0, ((RadioGroup) instructions.findViewById(ViewIds.greetingInstructionsOptions)).getChildCount()); // no second choice
        instructions.findViewById(ViewIds.setupNextButton).performClick();
        assertTrue(PreferenceStore.getSetupGreetingComplete());
        Activity complete = open(SetupCompleteActivity.class, started(SetupCompleteActivity.class));
        BlueSettingsTest.assertShows(complete, "setup-complete", R.string.dialog_message_prov_success);
        complete.findViewById(ViewIds.continueButton).performClick();
        assertTrue(PreferenceStore.getSetupComplete());
        started(InboxRecyclerViewActivity.class);
        billing.stop();
    }

    /** The checked choice's circle, the sign of the choice, reads on the blue: its drawn pixels reach 3:1 on the row's end. */
    private static void assertCheckedCircleReads(RadioGroup choices) {
        RadioButton checked = choices.findViewById(choices.getCheckedRadioButtonId());
        Bitmap drawn = AppStartTest.draw(checked.getRootView());
        int[] at = new int[2];
        checked.getLocationInWindow(at);
        int y = at[1] + checked.getHeight() / 2;
        double best = 0;
        for (int x = at[0]; x < at[0] + checked.getCompoundPaddingLeft(); x++) {
            best = Math.max(best, ColorUtils.calculateContrast(drawn.getPixel(x, y), drawn.getPixel(at[0] + checked.getWidth() - 1, y)));
        }
        assertTrue(checked.getText() + "'s circle at " + best + ":1", best >= 3);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next screen started (waited for while a fetch is under way), which is to be of this type. */
    private Intent started(Class<? extends Activity> type) throws InterruptedException {
        ManageSubscriptionTest.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }
}
