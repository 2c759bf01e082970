package app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.freetrial.FreeTrialInfo;

import com.dallenia.common.utils.PreferenceStore;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** O7: the stored free trial gives transcription only while it runs, and never stands in for a purchase. */
@RunWith(RobolectricTestRunner.class)
public class FreeTrialTest {

    private static void storeTrial(long startDaysAgo, long endInDays) {
        Instant now = Instant.now();
        PreferenceStore.setFreeTrialInfo(new FreeTrialInfo(now.minus(startDaysAgo, ChronoUnit.DAYS).toString(),
                now.plus(endInDays, ChronoUnit.DAYS).plusSeconds(60).toString()));
    }

    @Test
    public void trialRunsUntilItsEndAndUnpaidAccountGetsNoTranscription() {
        storeTrial(1, 6);
        assertTrue(VttSubscriptionManager.isFreeTrialActive());
        assertEquals(6, VttSubscriptionManager.getFreeTrialDuration());
        // No Kill Bill subscription was ever fetched: the account is unpaid and not billing-eligible.
        assertFalse(VttSubscriptionManager.isBillingEligible());
        assertFalse(VttSubscriptionManager.isVttEnabled());

        storeTrial(10, -2);
        assertFalse(VttSubscriptionManager.isFreeTrialActive());
        assertEquals(-2, VttSubscriptionManager.getFreeTrialDuration());
    }
}
