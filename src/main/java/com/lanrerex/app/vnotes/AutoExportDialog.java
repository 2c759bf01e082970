/*
 * Builds and shows a dialog that offers to turn on automatic export, and keeps the outcome in
 * default shared preferences. Confirming sets the inbox-on-sdcard flag, enqueues a one-time
 * DefaultWorker request and then calls the caller's callback. Declining logs the answer; when the
 * opt-out checkbox is offered, it also records either a lasting shown flag or the time of refusal.
 * Cancelling only logs the answer. The static getters read the same preference keys that the
 * setters write, so callers can decide whether to offer the dialog again.
 */
package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.lanrerex.app.utils.font.SM_CustomTextView;
import com.lanrerex.app.widgets.SM_AppCompatCheckBox;
import com.lanrerex.app.worker.DefaultWorker;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;

import ui.dialog.AlertDialog2;
import metrics.VvmAnalytics;

public class AutoExportDialog {

    /**
     * Called only after the positive button has stored the flag and enqueued the export, so the
     * callee can rely on both having happened.
     */
    public interface AutoExportCallback {
        void onConfirmed();
    }

    /**
     * Builds the dialog with createAutoExportDialog and shows it at once; callers that must hold
     * the dialog before showing it use the create method directly.
     */
    public static void showAutoExportDialog(Activity activity,
                                            AutoExportCallback callback,
                                            DialogInterface.OnDismissListener listener,
                                            String source,
                                            boolean considerOptOut) {
        createAutoExportDialog(activity, callback, listener, source, considerOptOut).show();
    }

    public static AlertDialog2 createAutoExportDialog(Activity activity,
                                                      AutoExportCallback callback,
                                                      final DialogInterface.OnDismissListener listener,
                                                      String source,
                                                      boolean considerOptOut) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View messageDialog = inflater.inflate(R.layout.alert_dialog_message_checkbox, null, false);

        // considerOptOut decides both whether the checkbox row is visible and whether the buttons
        // write the shown flag or the decline time; with false, the dialog leaves those two
        // preferences untouched.
        final boolean showCheckbox = considerOptOut;
        SM_AppCompatCheckBox checkbox = messageDialog.findViewById(R.id.checkbox);
        TextView checkboxText1 = messageDialog.findViewById(R.id.checkboxText1);
        TextView checkboxText2 = messageDialog.findViewById(R.id.checkboxText2);
        checkboxText2.setText(R.string.local_backup_do_not_show_again);

        // All three views are hidden, so the row's text disappears with the box; the negative
        // button reads the checkbox only when showCheckbox is true.
        if (!showCheckbox) {
            checkbox.setVisibility(View.GONE);
            checkboxText1.setVisibility(View.GONE);
            checkboxText2.setVisibility(View.GONE);
        }

        TextView textView = (SM_CustomTextView) messageDialog.findViewById(R.id.text);
        textView.setText(R.string.local_backup_dlg_message);
        LinkSpan.linkifyAll(textView, new LinkSpan.OnLinkClickListener() {
            @Override
            public void onLinkClicked(View widget, String[] links, String link, int linkType) {
                switch (linkType) {
                    case 16:
                        // the learn-more link triggers no action
                        link.equals(activity.getString(R.string.link_learn_more));
                        break;

                    default:
                        break;
                }
            }
        });

        return new AlertDialog2.AlertDialogBuilder(activity)
                .setView(messageDialog)
                .setTitle(R.string.local_backup_dlg_title)
                .setPositiveButton(R.string.local_backup_dlg_pos_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The source string tags every logged answer and, on YES, also forms part
                        // of the export request's called_from value.
                        VvmAnalytics.logAutoExportDialog(source, "YES");

                        setInboxStoredOnSdcard(activity, true);
                        // called_from is the fixed prefix plus source, e.g. source "Settings"
                        // gives "AutoExportDlgSettings".
                        scheduleAutoExport(activity, "AutoExportDlg" + source);

                        // Accepting marks the dialog as shown when opt-out applies, whether or not
                        // the box was ticked.
                        if (showCheckbox) {
                            setDialogShown(activity, true);
                        }

                        if (callback != null) {
                            callback.onConfirmed();
                        }
                    }
                })
                .setNegativeButton(R.string.local_backup_dlg_neg_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VvmAnalytics.logAutoExportDialog(source, "NO");

                        // Without the opt-out row nothing is stored here, so a decline alone never
                        // stops the dialog from being offered again.
                        if (showCheckbox) {
                            if (checkbox.isChecked()) {
                                setDialogShown(activity, true);
                            } else {
                                // An unticked decline stores the current time in milliseconds,
                                // which getLastDialogShownTime returns so callers can wait before
                                // offering again; this write goes through the app context, not the
                                // activity.
                                setLastDialogShownTime(VnoteManager.getAppContext(), System.currentTimeMillis());
                            }
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The caller's listener is optional; a null one is skipped.
                        if (listener != null) {
                            listener.onDismiss(dialog);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling writes no preferences, so neither the shown flag nor the
                        // decline time changes.
                        VvmAnalytics.logAutoExportDialog(source, "CANCEL");
                    }
                })
                .create();
    }

    public static boolean isInboxOnSdcard() {
        // Same flag as isInboxStoredOnSdcard, read through the CM_App instance for callers without
        // a Context.
        return isInboxStoredOnSdcard(CM_App.getInstance());
    }

    public static boolean isInboxStoredOnSdcard(Context context) {
        // Stays false until setInboxStoredOnSdcard stores true, which the positive button does.
        return PreferenceManager.getDefaultSharedPreferences(context)
                                .getBoolean("inbox_stored_on_sdcard", false);
    }

    public static long getLastDialogShownTime(Context context) {
        // 0 means no decline time has been recorded.
        return PreferenceManager.getDefaultSharedPreferences(context)
                                .getLong("local_backup_dlg_last_time_shown",
                                         0);
    }

    public static boolean wasDialogShown(Context context) {
        // Every call to setDialogShown in this class passes true, either on accept or on a decline
        // with the box ticked.
        return PreferenceManager.getDefaultSharedPreferences(context)
                                .getBoolean("local_backup_dlg_shown",
                                            false);
    }

    /**
     * Each call enqueues a new, separate one-time request, so repeated confirmations schedule
     * repeated exports.
     */
    public static void scheduleAutoExport(Context context, String calledFrom) {
        Data inputData = new Data.Builder()
                .putString("Action", "com.lanrerex.app.vnotes.action.AUTO_EXPORT_VNOTES")
                .putString("called_from", calledFrom)
                .build();

        WorkRequest zipWorkRequest =
                new OneTimeWorkRequest.Builder(DefaultWorker.class).setInputData(inputData).build();

        WorkManager
                .getInstance(context)
                .enqueue(zipWorkRequest);
    }

    public static void setInboxStoredOnSdcard(Context context, boolean flag) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously and blocks the calling thread, which is the UI thread when
        // the dialog button calls it.
        sharedPrefs.edit().putBoolean("inbox_stored_on_sdcard", flag).commit();
    }

    public static void setLastDialogShownTime(Context context, long time) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong("local_backup_dlg_last_time_shown", time);
        editor.commit();
    }

    public static void setDialogShown(Context context, boolean shouldShow) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("local_backup_dlg_shown", shouldShow);
        editor.commit();
    }

}
