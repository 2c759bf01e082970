package rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.albebex.vvm.R;
import com.dallenia.common.utils.PreferenceStore;

import app.logging.DebugLog;
import metrics.VvmAnalytics;

/**
 * Asks the user to rate the app and opens its store page on "Rate". The time shown is kept so the
 * automatic prompts can space themselves out.
 */
public class RateUsHelper {

    public static void showRateUs(final Activity activity, final String source, String subscriberNumber) {
        DebugLog.logDebug(6, "RateUs shown from " + source + " for " + subscriberNumber);
        VvmAnalytics.logEvent("VVM_RATE_US_SHOWN_" + source);
        PreferenceStore.setLastRateUsDialogShownTime(System.currentTimeMillis());
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_us_title)
                .setMessage(R.string.rate_us_message)
                .setPositiveButton(R.string.rate_us_rate, (dialog, which) -> {
                    VvmAnalytics.logEvent("VVM_RATE_US_RATE_" + source);
                    openStorePage(activity);
                })
                .setNegativeButton(R.string.rate_us_later, (dialog, which) ->
                        VvmAnalytics.logEvent("VVM_RATE_US_LATER_" + source))
                .show();
    }

    private static void openStorePage(Activity activity) {
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            DebugLog.logError(6, "RateUs: no store app for " + uri);
        }
    }
}
