/*
 * Static helpers for navigation and small UI tasks. They build intents that open the inbox, setup,
 * welcome, web view and system settings screens, mostly with the shared enter/exit transition.
 * They also map activities to analytics names, show and hide the keyboard, and display snackbars.
 * launchUi moves the calling intent's data URI to the new screen and clears it from the caller,
 * unless the caller was relaunched from history. The "LAUNCHED_AS_SETUP_KEY" extra written by
 * launchSetupPassword and launchWelcomeClearTop is what isLaunchedAsSetup reads back.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.snackbar.Snackbar;
import com.dallenia.vvm_ui.activities.BlockedRecyclerViewActivity;
import com.dallenia.vvm_ui.activities.InboxRecyclerViewActivity;
import com.dallenia.vvm_ui.activities.PlaybackActivity;
import com.dallenia.vvm_ui.activities.SavedRecyclerViewActivity;
import com.dallenia.vvm_ui.activities.SetupTUIPasswordActivity;
import com.dallenia.vvm_ui.activities.WebViewActivity;
import com.dallenia.vvm_ui.activities.WelcomeActivity;

import app.log2.VvmLog;
import app.resources.TransitionAnims;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class NavigationUtils {

    /**
     * Only the four listed activity classes get a name; any other class, or null, yields "Unknown"
     * and logs an error.
     */
    public static String getActivityNameForAnalytics(Activity activity) {
        final String result;
        if (activity != null) {
            if (activity instanceof InboxRecyclerViewActivity) {
                result = "Inbox";
            } else if (activity instanceof SavedRecyclerViewActivity) {
                result = "Saved";
            } else if (activity instanceof PlaybackActivity) {
                result = "Playback";
            } else if (activity instanceof BlockedRecyclerViewActivity) {
                result = "Blocked";
            } else {
                result = "Unknown";
                VvmLog.error("getActivityNameForAnalytics returning unknown for activity " + activity.getLocalClassName());
            }
        } else {
            result = "Unknown";
            VvmLog.error("getActivityNameForAnalytics returning unknown for null activity");
        }
        return result;
    }

    /**
     * Uses the decor view's window token, so the keyboard hides regardless of which view has
     * focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        View decorView = activity.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
    }

    /**
     * Walks up the parent chain and stops at the first SearchView, which may be the view itself,
     * or at a parent that is not a View, such as the view root.
     */
    public static boolean isInsideSearchView(View view) {
        while (view != null) {
            if (view instanceof SearchView) {
                return true;
            }
            final ViewParent parent = view.getParent();
            view = (parent instanceof View) ? (View) parent : null;
        }
        return false;
    }

    /**
     * Returns false when there is no intent or the extra is absent.
     */
    public static boolean isLaunchedAsSetup(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return false;
        }

        return intent.getBooleanExtra("LAUNCHED_AS_SETUP_KEY", false);
    }

    /**
     * CLEAR_TOP brings an existing inbox activity forward and finishes the ones above it. The data
     * URI is copied, but unlike launchUi the caller's own intent is left unchanged.
     */
    public static void launchInboxActivityClearTop(Activity callingActivity) {
        final Intent launcherIntent = new Intent();
        launcherIntent.setComponent(callingActivity.getComponentName());
        launcherIntent.setClass(callingActivity, InboxRecyclerViewActivity.class);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        final Intent callingIntent = callingActivity.getIntent();
        if (callingIntent != null) {
            final Uri data = callingIntent.getData();
            if (data != null) {
                VvmLog.debug("launchInboxActivityClearTop: copying data %s from %s to %s",
                        data, callingActivity, launcherIntent.getClass());
                launcherIntent.setData(callingIntent.getData());
            } else {
                VvmLog.debug("launchInboxActivityClearTop: launching %s from %s data is null",
                        InboxRecyclerViewActivity.class, callingActivity);
            }
        }

        callingActivity.startActivity(launcherIntent);
        callingActivity.overridePendingTransition(TransitionAnims.enter, TransitionAnims.exit);
    }

    public static void launchNotificationSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }

    /**
     * Opens the system add-account screen filtered to the "com.google" account type; the outcome
     * arrives in the caller's onActivityResult with requestCode.
     */
    public static void launchAddAccount(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launchSetupPassword(Activity callingActivity) {
        final Intent launcherIntent = new Intent();
        launcherIntent.setComponent(callingActivity.getComponentName());

        // Marks this launch as setup, so the password screen can detect it through
        // isLaunchedAsSetup.
        launcherIntent.putExtra("LAUNCHED_AS_SETUP_KEY", true);
        launcherIntent.setClass(callingActivity, SetupTUIPasswordActivity.class);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        callingActivity.startActivity(launcherIntent);
        callingActivity.overridePendingTransition(TransitionAnims.enter, TransitionAnims.exit);
    }

    public static void launchWelcome(Activity activity) {
        launchUi(activity, WelcomeActivity.class);
    }

    /**
     * Starts ui as the root of a fresh task: CLEAR_TASK with NEW_TASK finishes the existing
     * activities of the task.
     */
    private static void launchUi(Activity callingActivity, Class<?> ui) {
        final Intent launcherIntent = new Intent();
        launcherIntent.setComponent(callingActivity.getComponentName());
        launcherIntent.setClass(callingActivity, ui);

        final Intent callingIntent = callingActivity.getIntent();
        if (callingIntent != null) {
            final Uri data = callingIntent.getData();
            if (data != null) {
                // An intent replayed from recents carries the data of its original launch, so in
                // that case the URI is not forwarded again.
                final boolean fromHistory = (callingIntent.getFlags()
                        & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
                if (fromHistory) {
                    VvmLog.debug("launchUI: launched from history, not copying data %s from"
                            + " %s to %s", data, callingActivity, ui);
                } else {
                    VvmLog.debug("launchUI: not launched from history, copying data %s from"
                            + " %s to %s", data, callingActivity, ui);
                    launcherIntent.setData(callingIntent.getData());
                    // The URI is moved rather than copied: the caller's intent is cleared and
                    // replaced with a copy, so a later read of getIntent in the caller no longer
                    // sees the same data.
                    callingIntent.setData(null);
                    callingActivity.setIntent(new Intent(callingIntent));
                }
            } else {
                VvmLog.debug("launchUI: launching %s from %s data is null", ui,
                        callingActivity);
            }
        }

        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        callingActivity.startActivity(launcherIntent);
        callingActivity.overridePendingTransition(TransitionAnims.enter, TransitionAnims.exit);
    }

    public static void launchWebView(Activity callingActivity, String webUrl) {
        final Intent launcherIntent = new Intent();
        launcherIntent.setComponent(callingActivity.getComponentName());
        launcherIntent.setClass(callingActivity, WebViewActivity.class);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // The URL goes as an extra; no data URI is set on this intent.
        launcherIntent.putExtra("web_help_url_extra", webUrl);
        callingActivity.startActivity(launcherIntent);
        callingActivity.overridePendingTransition(TransitionAnims.enter, TransitionAnims.exit);
    }

    /**
     * The only launcher here that checks for a null activity; in that case it just logs a warning.
     */
    public static void launchWelcomeClearTop(Activity activity) {
        if (activity != null) {
            final Intent launchIntent = new Intent();
            launchIntent.setComponent(activity.getComponentName());
            launchIntent.putExtra("LAUNCHED_AS_SETUP_KEY", true);
            launchIntent.setClass(activity, WelcomeActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);

            activity.startActivity(launchIntent);
            activity.overridePendingTransition(TransitionAnims.enter, TransitionAnims.exit);
        } else {
            VvmLog.warn("launchWelcomeActivityClearTop: Unable to launch WelcomeActivity, activity is null");
        }
    }

    /**
     * Displays an informative message with a snackbar. Snackbars have swipe-to-dismiss gesture and
     * an action button to optionally add functionality.
     *
     * @param view A View from which the parent view can be found, necessary for creating the
     *             Snackbar
     * @param message The text to show in the Snackbar
     */
    public static void showSnackbar(View view, String message) {
        showSnackbarWithAction(view, message, Snackbar.LENGTH_LONG, null, null);
    }

    /**
     * Displays an informative message with a snackbar. Snackbars have swipe-to-dismiss gesture and
     * an action button to optionally add functionality.
     *
     * @param view A View from which the parent view can be found, necessary for creating the
     *             Snackbar
     * @param message The text to show in the Snackbar
     * @param duration How long to display the message
     * @param buttonText The text to show on the Button
     * @param buttonListener The OnClickListener to set on the Button, enabling additional
     *                       functionality
     */
    public static void showSnackbarWithAction(
            View view,
            String message,
            int duration,
            String buttonText,
            View.OnClickListener buttonListener) {
        final Snackbar snackbar = Snackbar.make(view, message, duration);

        // An action button is added only when both the text is non-empty and a listener is given;
        // otherwise a plain message is shown.
        if (!TextUtils.isEmpty(buttonText) && buttonListener != null) {
            snackbar.setAction(buttonText, buttonListener);
        }

        // From API 35 the app may draw under the navigation bar, so showing is deferred until the
        // view is posted, when root insets are available.
        if (Build.VERSION.SDK_INT >= 35) {
            // Once the view is posted, lift the snackbar by the bottom window inset plus 8dp
            view.post(() -> {
                int extraBottomPadding = 0;

                WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(view);
                // Insets are null when the view is not attached, and then only the 8dp is added.
                if (windowInsets != null) {
                    extraBottomPadding = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                }

                final float density = view.getResources().getDisplayMetrics().density;
                // For example, a 48px navigation bar inset at density 2.75 gives 48 + (int)(22.0)
                // = 70px of extra bottom margin.
                extraBottomPadding = extraBottomPadding + (int)(8.0f * density);

                View snackbarView = snackbar.getView();
                ViewGroup.LayoutParams lp = snackbarView.getLayoutParams();
                // Only margin-based layout params are adjusted; with any other type the snackbar
                // is shown at its default position.
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;
                    marginLayoutParams.bottomMargin = marginLayoutParams.bottomMargin + extraBottomPadding;
                    snackbarView.setLayoutParams(marginLayoutParams);
                }

                snackbar.show();
            });
        } else {
            snackbar.show();
        }

    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so calling this while the keyboard is already
        // showing hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
