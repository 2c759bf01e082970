/*
 * Runs the voice-note inbox screen: it lists the notes of folder 3 from the content provider in a
 * RecyclerView, and it drives the dialogs for provisioning, permissions, upgrades and plans around
 * that list. onCreate screens out exit, retail and non-owner launches, sets dirId and the query,
 * and builds views and the adapter through initSearchFragment. onResume then shows permission or
 * startup dialogs and calls reloadData, which requeries the provider and hands the cursor to the
 * adapter. Service events arrive in onServiceEvent, while upgrade callbacks, the provisioning wait
 * timer and onUserInCall post message codes 0 to 3 and 40 to cacheHandler, which handleLoadMessage
 * acts on. Shared state sits in default SharedPreferences keys, the static permission fields and
 * mProvisioningTimeoutTimeMsec, and the action mode, swipe and adapter callbacks all point back at
 * this activity.
 */
package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanrerex.app.activities.SM_InboxDialogActivity;
import com.lanrerex.app.activities.SM_OOBE_MainActivity;
import com.lanrerex.app.activities.SM_VnoteLazyLoadActivity;
import com.lanrerex.app.decorators.SM_LinearLayoutManager;
import com.lanrerex.app.receiver.SM_ConnectivityReceiver;
import com.lanrerex.app.receiver.SM_FrequencyReceiver;
import com.lanrerex.app.receiver.SM_RetryReceiver;
import com.lanrerex.app.utils.cache.SM_PreferenceVideoMessage;
import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.integration.app.CM_App;
import com.lanrerex.integration.app.SM_AppCompatActivity;
import com.albebex.vvm.R;
import com.google.android.fcm.base.FCMMessage;
import com.google.android.fcm.messages.Notification;
import com.google.android.fcm.messages.VideoMessage;
import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.utils.ProvisioningStepTracker;
import com.dallenia.vvm_ui.activities.SnackbarExitActivity;
import app.ui.NavigationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import adapter.VnoteListAdapter;
import metrics.VvmAnalytics;
import androidx.core.content.ContextCompat;
import config.BuildFlags;
import app.config2.FeatureFlags;
import app.permission.PermissionHelper;
import app.permission.ProviderUris;
import app.log2.BundleFormatter;
import ui.dialog.AlertDialog2;
import app.logging.DebugLog;
import app.device2.DopProvisioner;
import remoteconfig.RemoteConfigManager;
import retail.RetailNotice;
import mms.VoicemailService;
import mms.VnotesDbUtils;
import swipe.SwipeActionButton;
import app.audio2.BrandTheme;
import androidx.recyclerview.widget.ItemTouchHelper;
import analytics.VoicemailEventLogger;
import app.recipients.DialogQueue;
import app.recipients.RecipientInfo;
import app.update.InAppUpdateManager2;
import upgrade.UpgradeListener;
import app.net.UpgradeManager;
import device.IntHolder;
import app.vtr.VttService;

/**
 * Acts as its own listener for clicks, preference changes, upgrade results, swipes, action mode,
 * adapter selection and airplane mode, so each callback below works directly on this instance's
 * fields, adapter and dialogManager.
 */
public final class CM_VnoteInbox extends SM_InboxDialogActivity
		implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, ProviderUris, BaseColumns, UpgradeListener,
		UpgradeManager.CompletionCallback, UpgradeManager.ResultCallback, AdapterView.OnItemSelectedListener, SwipeActionButton.SwipeActionListener,
		ActionMode.Callback, VnoteListAdapter.SelectionListener, VnoteListAdapter.VnoteActionListener, SM_AppCompatActivity.AirplaneModeListener
{
	/**
	 * Evaluated once, when the class loads, so INBOX_QUERY keeps the clause from that moment.
	 * reloadData asks VnotesDbUtils for a fresh clause on each call.
	 */
	static String excludeIntroClause = VnotesDbUtils.getExcludeIntroClause();

	/**
	 * Set together by onMissedPermission and consumed by showPermissionDialogs, which clears all
	 * three once it shows a dialog. Being static, they outlive a recreated activity, so a message
	 * recorded by one instance is shown by the next one's onResume.
	 */
	static String permissionMessage = null;
	static boolean permissionExit = false;
	static boolean permissionAgain = false;

	/**
	 * Base selection for buildQuery. reloadData also compares query against this exact string to
	 * decide whether VnoteManager receives the cursor.
	 */
	public static final String INBOX_QUERY = "dir_id=3 AND _id=record_id AND file_type!=1 AND file_type!=2 AND file_type!=23 AND file_type!=28 AND is_deleted=0 AND "
			+ CM_VnoteInbox.excludeIntroClause;

	// subscription states in which the upgrade button stays hidden
	private static final List<Integer> EXCLUDED_STATES =
		Arrays.asList( new Integer[] { 3, 14, 4, 13, 11, 12, 5, 1 } );

	/**
	 * Filled from UpgradeManager in onCreate just before the update-installed dialog 29 is queued,
	 * on the auto-update-installed and forced paths.
	 */
	private String upgradeNote;

	private RelativeLayout mMwiSection;
	private TextView leftText;
	private Button callVoicemailButton;
	private Button downloadPendingButton;
	private ImageView leftTextIcon;
	private TextView leftTextSuffix;
	/**
	 * Five slots each, created in initSearchFragment only when alert filters are enabled; they
	 * stay null otherwise, and refreshOptions indexes them only in its filter branch.
	 */
	private RelativeLayout[] summaryLayouts;
	private TextView[] summaryCounts;
	private ImageView[] summaryIcons;

	/**
	 * Language of the locale at onCreate, replaced in onConfigurationChanged when the new
	 * configuration's language differs.
	 */
	private String currentLanguage;
	private boolean initialLaunch;

	private SwipeRefreshLayout swipeRefresh;

	private InAppUpdateManager2 updateManager;

	/**
	 * Row holder whose name text onItemSelected switched to marquee; it goes back to end ellipsis
	 * when another row is selected or nothing is.
	 */
	private VnoteListAdapter.ItemViewHolder lastSelectedHolder;

	/**
	 * Passed to showResyncToast when airplane mode blocks a resync; that method maps 999 to the
	 * airplane-mode message instead of the numeric failure text.
	 */
	private final int noNetworkCode = 999;

	/**
	 * Holds the result of requestAllPermissions from onCreate and is cleared in
	 * onRequestPermissionsResult. While it is true, consumeNonPermanentError shows nothing.
	 */
	private boolean permissionDialogsShowing = false;

	/**
	 * Wall-clock deadline in ms of the provisioning wait timer (message 3), or -1 with no timer.
	 * scheduleRetry sets it; the timeout, error and removal paths reset it, and
	 * onSaveInstanceState and onRestoreInstanceState carry it across recreation.
	 */
	private long mProvisioningTimeoutTimeMsec = -1L;
	/** The provisioning wait dialog (14) while it is queued. */
	private Dialog mProvisioningWaitDialog;
	/**
	 * Re-themed by event 170 in onServiceEvent when non-null.
	 */
	private AlertDialog2 activeAlertDialog;

	/**
	 * Set by the first selection change in action mode and cleared after a CAB action or when the
	 * mode ends.
	 */
	private boolean selectionDirty = false;

	/**
	 * Current selection: INBOX_QUERY plus any alert filter from buildQuery. It stays null until
	 * onCreate sets it, and reloadData calls substring on it, so it must be set before the first
	 * reloadData.
	 */
	private String query = null;

	/**
	 * Mirrors the preference_vnotes_mwi flag written by setMwiVisible; onPrepareOptionsMenu
	 * removes the retry-download item while it is false.
	 */
	private boolean mwiShown = false;

	/**
	 * Created once in onCreate with that moment's dialogManager; showPlanOptionsIfNeeded and event
	 * 128 use it afterwards.
	 */
	private PlanOptionsHelper planOptions = null;

	/**
	 * Picks one provisioning action from stored state. Unprovisioned, the first matching case
	 * wins: a permanent error dialog, a non-permanent error (only with permissions), the
	 * expired-timer path, a pending activation message, or else a fresh wait timer plus
	 * autoProvision. Provisioned, doAlerts runs once and vvm_alert_done is committed, so later
	 * calls skip it until onKeyDown or the exit permission dialog clear the flag.
	 */
	private void checkAlerts()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean alertDone = prefs.getBoolean("vvm_alert_done", false);

		boolean isProvisioned = VnoteManager.isProvisioned();

		DebugLog.logInfo(6, "checkAlerts: isProvisioned " + isProvisioned + " alertdone " + alertDone);
		if (isProvisioned == false)
		{
			// A stored permanent error outranks every other case, so none of the later branches
			// run while its keys remain in preferences.
			if (prefs.contains("permanent_error_title_id"))
			{
				int titleId = prefs.getInt("permanent_error_title_id", R.string.dialog_title_provisioning_error);
				String message = prefs.getString("permanent_error_message",
						getString(R.string.dialog_message_default_provisioning_error));
				DebugLog.logInfo(6, "checkAlerts: showing provisioning permanent dialog with message %s and titleId %d", message, titleId);
				showProvisionErrorDialog(titleId, message);
			}
			else if (prefs.contains("non_permanent_error_title_id"))
			{
				// Without permissions the error keys stay in preferences, so a later call, after
				// permissions are granted, still finds and shows them.
				if (PermissionHelper.hasRequiredPermissions(this)) {
					DebugLog.logInfo(6, "checkAlerts: calling consumeNonPermanentError");
					consumeNonPermanentError();
				}
				else
				{
					DebugLog.logInfo(6, "checkAlerts: permissions not granted, not calling consumeNonPermanentError");
				}
			}
			else if (prefs.getBoolean("provision_timer_expired", false))
			{
				// With the timer already expired, either another provisioning send is due and
				// autoProvision runs, or the timeout dialog 16 is shown again.
				if (ProvisioningStepTracker.getInstance().shouldSendProvisioningVnote())
				{
					DebugLog.logInfo(6, "checkAlerts: timer expired and getShouldSendProvisioningVnote " +
							"returned true calling AutoProvision");
					VoicemailService.getInstance().autoProvision();
				}
				else
				{
					DebugLog.logInfo(6, "checkAlerts: getShouldSendProvisioningVnote returned false calling showProvisionTimeoutErrorDialog");
					showProvisionTimeoutErrorDialog();
				}
			}
			else if (VnoteHelper.isActivationMsgPending(getApplicationContext()))
			{
				// Example: 0 ms left with no send due shows the timeout dialog; 0 ms left with a
				// send due waits 60000 ms; 15000 ms left waits exactly 15000 ms before message 3
				// fires.
				long remainingMsToWait = ProvisioningStepTracker.getInstance().getMillisUntilNextActivate();
				if (remainingMsToWait <= 0 && !ProvisioningStepTracker.getInstance().shouldSendProvisioningVnote())
				{
					DebugLog.logInfo(6, "checkAlerts: remainingMsToWait %dms calling showProvisionTimeoutErrorDialog", remainingMsToWait);
					showProvisionTimeoutErrorDialog();
				}
				else
				{
					if (remainingMsToWait <= 0)
					{
						remainingMsToWait = 60 * 1000;
					}
					DebugLog.logInfo(6, "checkAlerts: calling scheduleRetry with %dms", remainingMsToWait);
					scheduleRetry(remainingMsToWait);
				}
			}
			else
			{
				if (PermissionHelper.hasRequiredPermissions(this))
				{
					DebugLog.logInfo(6, "checkAlerts: permissions  granted");

					// Dialog 18 is the provisioning error dialog from showProvisionErrorDialog;
					// while it is on screen neither the timer nor a new autoProvision is started.
					if (dialogManager.getShowingDialogId() != 18) {
						DebugLog.logInfo(6, "checkAlerts: calling AutoProvision");
						// The wait timer starts before autoProvision.
						// scheduleRetry only acts in subscription state 1 and
						// otherwise removes the wait alert.
						long delay = 60000;
						scheduleRetry(delay);
						VoicemailService.getInstance().autoProvision();
					}
					else
					{
						DebugLog.logInfo(6, "checkAlerts: not calling AutoProvision while provisioning dlg is showing");
					}
				}
				else
				{
					DebugLog.logInfo(6, "checkAlerts: permissions not granted");
				}
			}
		}
		else if (!alertDone)
		{
			doAlerts();
			// set so we don't alert again.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			editor.putBoolean("vvm_alert_done", true);
			editor.commit();
		}
	}

	/**
	 * Opens the subscribe dialog for a launch link. The whole intent is logged first, and launches
	 * from recents are ignored so an old link is not acted on again. A URI qualifies when its
	 * app-action parameter is showsubscribe in any case or its path starts with /upgrade, and it
	 * is acted on only when the upgrade button ends up visible and VnoteManager allows
	 * subscribing. Called from onCreate and onLifecycleChanged.
	 */
	private void checkDynamicLink()
	{
		Intent i = getIntent();
		if (i == null)
		{
			DebugLog.logInfo(6, "intent is null");
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("checkDynamicLink Intent:");

		sb.append("\naction: " + i.getAction());
		Uri uri = i.getData();
		sb.append("\ngetData: " + uri);

		Bundle b = i.getExtras();
		sb.append("\nExtra bundle:");
		BundleFormatter.appendBundle(sb, b);
		DebugLog.logInfo(6, sb.toString());
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
		{
			DebugLog.logInfo(6, "checkDynamicLink launched from history, not handling uri: " + uri);
			return;
		}

		boolean show = false;
		if (uri != null)
		{
			try
			{
				String action = uri.getQueryParameter("app-action");
				// Any exception here, for instance from a URI whose path is null, lands in the
				// catch below; it is logged and no dialog opens.
				if ("showsubscribe".equalsIgnoreCase(action) || uri.getPath().startsWith("/upgrade"))
				{
					// showUpgradeToPremium is called for its answer but also sets the button's
					// visibility and text as it goes.
					if (showUpgradeToPremium() && VnoteManager.canSubscribe())
					{
						show = true;
					}
				}
				// The link is logged to analytics whether or not the dialog opens.
				VvmAnalytics.logDynamicLink(uri.getPath(), action);

				if (show)
				{
					DebugLog.logInfo(6, "checkDynamicLink showing subscribe dialog, uri: " + uri);
					i.setData(null); // mark as already being processed
					// A copy without data replaces the intent. Later calls, such as the one from
					// onLifecycleChanged, find no URI and do not open the dialog again.
					this.setIntent(new Intent(i));
					subscribe(null);
				}
				else
				{
					DebugLog.logInfo(6, "checkDynamicLink not showing subscribe dialog, uri: " + uri);
				}
			}
			catch (Exception e)
			{
				DebugLog.logInfo(6, "checkDynamicLink exception handling uri: " + uri + " exception: " + e);
				e.printStackTrace();
			}
		}
		else
		{
			DebugLog.logInfo(6, "checkDynamicLink not showing subscribe dialog provisioned " +
					"showUpgradeToPremium()" + showUpgradeToPremium());
		}
	}

	/**
	 * Shows the dialog for a missed permission recorded by onMissedPermission, in one of three
	 * non-cancelable forms chosen by permissionAgain, then permissionExit. It returns true and
	 * clears the three static fields after show, so each message appears once; with no message it
	 * returns false and onResume goes on to the startup dialogs instead.
	 */
	private boolean showPermissionDialogs()
	{
		Dialog dlg;
		if (!TextUtils.isEmpty(permissionMessage))
		{
			// The "again" variant has a single OK button that runs requestAllPermissions again.
			if (permissionAgain)
			{
				final CM_VnoteInbox inbox = this;
				dlg = new AlertDialog2.AlertDialogBuilder(this)
					.setCancelable(false)
					.setTitle(R.string.permission_dialog_title)
					.setMessage(permissionMessage)
					.setPositiveButton(R.string.dialog_button_ok, (dlg1, which) -> {
						dlg1.dismiss();
						PermissionHelper.requestAllPermissions(inbox);
					})
					.setOnDismissListener(DialogInterface::dismiss).create();
				dlg.setOnCancelListener(DialogInterface::dismiss);
			}
			else
			{
				// In the exit form every way out, the settings button, the exit button, dismissal
				// or cancel, ends in finishAffinity and CM_App.exitApp; the settings button first
				// starts the app settings screen.
				if (permissionExit)
				{
					final CM_VnoteInbox inbox = this;
					dlg = new AlertDialog2.AlertDialogBuilder(this)
						.setCancelable(false)
						.setTitle(R.string.permission_dialog_title)
						.setMessage(permissionMessage)
						.setPositiveButton(R.string.dialog_go_to_system_settings, (dlg1, which) -> {
							dlg1.dismiss();
							// allow for alert dialog after permission denied to appear
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(inbox).edit();
							// Clearing vvm_alert_done lets checkAlerts run doAlerts again on the
							// next provisioned launch.
							editor.putBoolean("vvm_alert_done", false);
							editor.apply();
							inbox.startActivity(AppInfoUtils.createAppSettingsIntent(inbox));
							inbox.finishAffinity();
							CM_App.exitApp();
						})
						.setNegativeButton(R.string.dialog_exit_app_button, (dlg1, which) -> {
							dlg1.dismiss();
							inbox.finishAffinity();
							CM_App.exitApp();
						}).setOnDismissListener(dlg1 -> {
							dlg1.dismiss();
							inbox.finishAffinity();
							CM_App.exitApp();
						}).create();
					dlg.setOnCancelListener(dlg1 -> {
						dlg1.dismiss();
						inbox.finishAffinity();
						CM_App.exitApp();
					});
				}
				else
				{
					// Default form: the settings button leaves the app like the exit form, while
					// ignore records contacts_ignored and goes on with checkProvisionedState in
					// this instance.
					final CM_VnoteInbox inbox = this;
					dlg = new AlertDialog2.AlertDialogBuilder(this).setCancelable(false)
						.setTitle(R.string.permission_dialog_title)
						.setMessage(permissionMessage).setPositiveButton(R.string.dialog_go_to_system_settings, (dlg1, which) -> {
							dlg1.dismiss();
							inbox.startActivity(AppInfoUtils.createAppSettingsIntent(inbox));
							inbox.finishAffinity();
							CM_App.exitApp();
						})
						.setNegativeButton(R.string.dialog_button_ignore, (dlg1, which) -> {
							// allow for alert dialog after contacts permission ignored to appear
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(inbox).edit();
							editor.putBoolean("contacts_ignored", true);
							editor.apply();
							dlg1.dismiss();
							inbox.checkProvisionedState();
						}).setOnDismissListener(DialogInterface::dismiss).create();
					dlg.setOnCancelListener(DialogInterface::dismiss);
				}
			}
			dlg.show();
			permissionMessage = null;
			permissionAgain = false;
			permissionExit = false;
			return true;
		}

		return false;
	}

	/**
	 * Shows a stored non-permanent provisioning error once. Nothing happens while the permission
	 * requests from onCreate are pending; onRequestPermissionsResult clears that flag and calls
	 * checkAlerts, which comes back here. The keys are removed before the dialog, so a second
	 * caller, such as event 172 after checkAlerts, finds nothing to show.
	 */
	private void consumeNonPermanentError()
	{
		if (permissionDialogsShowing)
		{
			DebugLog.logInfo(6, "consumeNonPermanentError: mIsShowingPremissionDlgs true in %s", this);
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (prefs.contains("non_permanent_error_title_id"))
		{
			int titleId = prefs.getInt("non_permanent_error_title_id", R.string.dialog_message_default_provisioning_error);
			String message = prefs.getString("non_permanent_error_message",
					getString(R.string.dialog_message_default_provisioning_error));

			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.remove("non_permanent_error_title_id").remove("non_permanent_error_message")
				.commit();

			DebugLog.logInfo(6, "consumeNonPermanentError: showing non permanent error dlg with titleId %d %s in %s", titleId, message, this);
			showProvisionErrorDialog(titleId, message);
		}
	}

	/**
	 * Asks VnoteManager for a user resync and returns true only when it accepts; the spinner then
	 * keeps running until event 169 stops it. Unprovisioned it just stops the spinner; in airplane
	 * mode it toasts code 999, and a refused request toasts code 200, which showResyncToast maps
	 * to its success text.
	 */
	private boolean requestResync(String src) {
		if(!VnoteManager.isProvisioned())
		{
			DebugLog.logInfo(6, "Not making resync request while not provisioned");
			swipeRefresh.setRefreshing(false);
			return false;
		}
		if (SM_ConnectivityReceiver.isAirplaneModeOn(this)) {
			swipeRefresh.setRefreshing(false);
			showResyncToast(noNetworkCode);
		} else {
			if (!VnoteManager.requestUserResync(src, true)) {
				swipeRefresh.setRefreshing(false);
				showResyncToast(200);
			} else {
				return true;
			}
		}

		return false;
	}

	/**
	 * Picks the upgrade dialog from the upgrade flags. Install unsupported gives dialog 12. With
	 * install supported, a forced prompt (upgradePromptShown) gives dialog 6; otherwise
	 * auto-update allowed gives 7 and not allowed gives 17 at priority 5, outside a push-based
	 * offer only when isOptionalUpgradeShown is true and autoUpdateChecked false. Example: arg1 3
	 * from onUpgradeAvailable sets both flags, so dialog 6. Nothing happens when showUpgrade is
	 * false.
	 */
	private void handleUpgradeFlow(boolean showUpgrade) {
		if (showUpgrade) {
			boolean showUpgradeMsg1 = VnoteManager.isPushBasedOptionalUpgradeShown(getApplicationContext());
			if (UpgradeManager.isInstallSupported()) {
				if (VnoteManager.isAutoUpdateAllowed()) {
					if (showUpgradeMsg1) {
						DebugLog.logInfo(6, "Upgrade: Showing CONFIG Msg based Upgrade Dialog");
						if (upgradePromptShown) {
							dialogManager.showDialogPriority(6, 10);
						} else {
							dialogManager.showDialogPriority(7, 10);
						}
					} else if (!autoUpdateChecked) {
						boolean showOptionalDialog = VnoteManager.isOptionalUpgradeShown(this);
						if (upgradePromptShown) {
							DebugLog.logInfo(6, "Upgrade: May display non-push based upgrade prompt to user. " + "Mandatory Dialog showOptionalUpgradeDialog "
							        + showOptionalDialog);
							dialogManager.showDialogPriority(6, 10);
						} else {
							if (showOptionalDialog) {
								DebugLog.logInfo(6, "Upgrade: May display non-push based upgrade prompt to user. " + "Optional Dialog showOptionalUpgradeDialog "
								        + showOptionalDialog);
								dialogManager.showDialogPriority(7, 10);
							}
						}
					} else {
						DebugLog.logInfo(6, "Upgrade: Since mShowedUpgradeDialog is true, "
						        + "assuming Upgrade dialog is already shown to user.");
					}
				} else {
					if (showUpgradeMsg1) {
						DebugLog.logInfo(6, "Upgrade: Showing CONFIG Msg based Upgrade Dialog");
						if (upgradePromptShown) {
							dialogManager.showDialogPriority(6, 10);
						} else {
							dialogManager.showDialogPriority(17, 5);
						}
					} else {
						if (!autoUpdateChecked && showUpgrade) {
							boolean showOptionalDialog = VnoteManager.isOptionalUpgradeShown(this);
							if (upgradePromptShown) {
								dialogManager.showDialogPriority(6, 10);
							} else {
								if (showOptionalDialog) {
									dialogManager.showDialogPriority(17, 5);
								}
							}
						} else {
							// When the check already ran, the forced flag is dropped rather than
							// prompting again.
							upgradePromptShown = false;
						}
					}
				}

			} else {
				dialogManager.showDialogPriority(12, 10);
			}

			// Whatever was queued, the push-based offer flag is cleared so the next pass takes the
			// non-push branches.
			if (showUpgradeMsg1) {
				DebugLog.logInfo(6, "Upgrade: Suppressing CONFIG Msg based Upgrade Dialog display "
				        + "as Upgrade dialog is shown to user already");
				VnoteManager.setPushBasedOptionalUpgrade(getApplicationContext(), false, true);
			}
		}
	}

	/**
	 * Selection for the alert filter currently held in pendingAlertId.
	 */
	private String currentQuery()
	{
		return buildQuery(pendingAlertId);
	}

	/**
	 * Adds an address filter when alert filters are enabled and filteredBy is not 99999. Example:
	 * with address A the result is INBOX_QUERY + " AND ((recipient_mdns LIKE '%A%'))"; reloadData
	 * later strips the INBOX_QUERY prefix and keeps only that tail.
	 */
	private String buildQuery(int filteredBy)
	{
		String queryString = CM_VnoteInbox.INBOX_QUERY;
		if (VnoteManager.alertFiltersEnabled)
		{
			String filteredQuery = queryString + " AND (";
			// 99999 means no alert filter is applied
			if (filteredBy != 99999)
			{
				// The address goes into the SQL text as returned, between % wildcards, so it
				// matches any recipient list that contains it.
				return filteredQuery.concat("(recipient_mdns LIKE '%" + VnoteHelper.getAddressFromLineType(filteredBy, false) + "%')") + ")";
			}
		}

		return queryString;
	}

	private boolean isReadFlag(Cursor c) {
		// column 7 holds the item flags, bit 2 marks a read item
		boolean isRead = (c.getInt(7) & 2L) != 0L;
		// Example: flags 6 gives 6 & 2 = 2, so the item is read. onItemSelectionChanged tests
		// the same bit.
		DebugLog.logDebug(6, "isRead flag %b", isRead);
		return isRead;
	}

	/**
	 * Redraws every row, then gives tryShowAd a chance; used by onResume and event 142.
	 */
	private void refreshList()
	{
		RecyclerView.Adapter listAdapter = adapter;
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
		tryShowAd();
	}

	/**
	 * Nothing happens in state 1, which scheduleRetry logs as NEVER and in which
	 * it shows the wait dialog. Any other state drops the timer, the deadline and dialog 14.
	 */
	private void removeProvisionWaitAlert()
	{
		int state = VnoteManager.getCachedSubscription().getVttLifecycleState();
		DebugLog.logDebug(6, "removeProvisionWaitAnimationAlert: state =  " + state);

		if (state != 1)
		{
			if (cacheHandler.hasMessages(3))
			{
				DebugLog.logDebug(6, "removeProvisionWaitAnimationAlert remove EVT_PROVISIONING_WAIT_TIMER");
				cacheHandler.removeMessages(3);
			}
			mProvisioningTimeoutTimeMsec = -1;
			DebugLog.logDebug(6, "removeProvisionWaitAnimationAlert removing dialog " +
					"DIALOG_PROVISIONING_WAIT for " + this);
			dialogManager.removeDialog(14);
			mProvisioningWaitDialog = null;
		}
	}

	/**
	 * checkAlerts runs first, the auto-forward conflict dialog only on a fresh launch, and pending
	 * dialogs only once the required permissions are held.
	 */
	private void showStartupDialogs()
	{
		checkAlerts();

		if (initialLaunch)
		{
			Dialog dlg = VnoteManager.buildAutoForwardConflictDialog(this);
			if (dlg != null)
				dlg.show();
		}

		if (PermissionHelper.hasRequiredPermissions(this))
			VnoteHelper.showPendingDialogs(this, dialogManager);
	}

	/**
	 * Shows or hides the message-waiting section, persists the choice under preference_vnotes_mwi
	 * for onResume, and invalidates the menu so onPrepareOptionsMenu adds or removes the
	 * retry-download item. The button holder is hidden in both cases, and the call button is
	 * focusable only while visible.
	 */
	private void setMwiVisible(boolean visible)
	{
		this.mwiShown = visible;
		findViewById(R.id.mwiButtonHolder).setVisibility(View.GONE);
		if (visible)
		{
			mMwiSection.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.mwiText)).setText(R.string.inbox_mwi_text);
			callVoicemailButton.setFocusable(true);
		}
		else
		{
			mMwiSection.setVisibility(View.GONE);
			callVoicemailButton.setFocusable(false);
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("preference_vnotes_mwi", visible);
		editor.commit();
		invalidateOptionsMenu();
	}

	/**
	 * Starts the OOBE activity with action show_last and then resets the stored OOBE shown time to
	 * 0.
	 */
	private void showOobeScreen()
	{
		DebugLog.logInfo(6, "showOOBE");
		Intent intent = new Intent(getBaseContext(), SM_OOBE_MainActivity.class);
		intent.setAction("show_last");
		startActivity(intent);
		VnoteManager.setOobeShownTime(0L);
	}

	/**
	 * Cancels the wait timer in every case. When dialog 18 is not showing it clears the deadline,
	 * drops the wait dialog 14 and any queued 18, then queues 18 at priority 10 with titleResId
	 * and message; when 18 is already up, the new error is only logged.
	 */
	private void showProvisionErrorDialog(int titleId, String message)
	{
		if (cacheHandler.hasMessages(3))
		{
			DebugLog.logInfo(6, "showProvisionErrorDialog: removing EVT_PROVISIONING_WAIT_TIMER");
			cacheHandler.removeMessages(3);
		}
		if (dialogManager.getShowingDialogId() != 18)
		{
			mProvisioningTimeoutTimeMsec = -1;
			dialogManager.removeDialog(14);
			Bundle bundle = new Bundle();
			bundle.putInt("titleResId", titleId);
			bundle.putString("message", message);
			dialogManager.removeDialog(18);
			DebugLog.logInfo(6, "showProvisionErrorDialog: dialog %d with titleId %d '%s' on %s", 18, titleId, message, this);
			dialogManager.showDialogWithArgs(18, 10, bundle);
			return;
		}
		DebugLog.logInfo(6, "showProvisionErrorDialog: dialog %d already showing, not showing dialog %d with titleId %d", 18,
				18, titleId);
	}

	/**
	 * Ends the wait: cancels the timer, clears the deadline and dialog 14, stores
	 * provision_timer_expired so the next checkAlerts takes its expired-timer branch, and queues
	 * timeout dialog 16.
	 */
	private void showProvisionTimeoutErrorDialog()
	{
		DebugLog.logInfo(6, "showProvisionTimeoutErrorDialog for " + this);
		if (cacheHandler.hasMessages(3))
		{
			DebugLog.logInfo(6, "showProvisionTimeoutErrorDialog removing EVT_PROVISIONING_WAIT_TIMER");
			cacheHandler.removeMessages(3);
		}
		mProvisioningTimeoutTimeMsec = -1;
		dialogManager.removeDialog(14);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		editor.putBoolean("provision_timer_expired", true);
		editor.commit();
		dialogManager.showDialogPriority(16, 10);
	}

	/**
	 * Maps a resync result code to a toast. 401 shows nothing; -1, 0, 3 and 200 show the success
	 * text; 999 shows the airplane-mode text; anything else is formatted into the failure text, so
	 * 500 gives resync_failed_format with 500 plus an error log.
	 */
	private void showResyncToast(long result)
	{
		if (result == 401L)
		{
			return;
		}
		int code = (int) result;
		String message;
		if (code != -1 && code != 0 && code != 3 && code != 200)
		{
			if (code != 999)
			{
				message = String.format(getString(R.string.resync_failed_format), Long.valueOf(result));
				DebugLog.logError(6, "showResyncCompleteToast: Unhandled response: " + message);
			}
			else
			{
				message = getString(R.string.resync_failed_airplane_mode);
			}
		}
		else
		{
			message = getString(R.string.resync_successful);
		}
		VnoteHelper.notifyUser(this, message, true);
	}

	/**
	 * Sets the subscribe button's visibility, colour and text and returns whether it is visible.
	 * With billing off the button is hidden and false returned. Otherwise it is visible only when
	 * every test below passes: no stuck trial, no temporary error, at least one plan, network
	 * usable, no retry scheduled, no pending purchase, a state outside EXCLUDED_STATES and
	 * eligibility for all plans. With no cached subscription the visibility is left as it was and
	 * false returned.
	 */
	private boolean showUpgradeToPremium()
	{
		TextView view = (TextView) findViewById(R.id.subscribe);
		boolean enabled = RemoteConfigManager.isBillingFeatureEnabled();
		boolean shown = false;
		if (!enabled)
		{
			if (view != null)
			{
				view.setVisibility(View.GONE);
			}
			return false;
		}
		// From here the view is used without a null check, so the layout must contain
		// R.id.subscribe whenever billing is enabled.
		if (view.getBackground() instanceof GradientDrawable)
		{
			((GradientDrawable) view.getBackground()).setColor(BrandTheme.getUpgradeButtonColor(getBaseContext()));
		}
		if (BrandTheme.hasCustomColors())
		{
			// -1 and -16777216 are the int values of Color.WHITE and Color.BLACK, the same choice
			// applyToolbarTheme makes for the toolbar.
			view.setTextColor(BrandTheme.isWhiteToolbar() ? -1 : -16777216);
		}
		SubscriptionManager2 subscriptions = VnoteManager.getCachedSubscription();
		if (subscriptions != null)
		{
			boolean hasPlans = subscriptions.getPlanCount(true) > 0;
			int currentState = subscriptions.getVttLifecycleState();
			SubscriptionManager2.SubscriptionPlan plan = subscriptions.getCurrentPlan();
			int planState = plan != null ? plan.planStatus : -1;
			// Example: state 6 with a current plan whose status is 14 hides the button even when
			// every other test passes.
			boolean trialStuck = currentState == 6 && planState == 14;
			boolean retryScheduled = SM_RetryReceiver.isRetryScheduled(getBaseContext());
			boolean networkAllowed = !SM_ConnectivityReceiver.isOffline(getApplicationContext()) && !DopProvisioner.needsActivation(VnoteManager.getAppContext())
					&& !SM_FrequencyReceiver.isLimited(VnoteManager.getAppContext());
			boolean upgradeBlocked = SubscriptionManager2.isTempErrorStateSet(getApplicationContext());
			// subscribe and showUpgradeForMessage set pending plan code 14, so after either call
			// this test hides the button while that code stays set.
			boolean purchasePending = subscriptions.getPendingPlanCode() > 0;
			boolean upgradeAllowed = SubscriptionManager2.isEligibleForAllPlans() && !DopProvisioner.needsActivation(VnoteManager.getAppContext());
			if (!trialStuck && !upgradeBlocked && hasPlans && networkAllowed && !retryScheduled && !purchasePending
					&& !EXCLUDED_STATES.contains(currentState) && upgradeAllowed)
			{
				DebugLog.logInfo(6, "showUpgradeToPremium: VISIBLE currentSubsState %s", currentState);
				view.setVisibility(View.VISIBLE);
				shown = true;
			}
			else
			{
				DebugLog.logInfo(6, "showUpgradeToPremium: GONE currentSubsState %s", currentState);
				view.setVisibility(View.GONE);
			}
			// The label switches for a free trial even when the button is hidden.
			view.setText(getString(subscriptions.isOnFreeTrial() ? R.string.button_go_premium_from_free_trial
					: R.string.button_go_premium));
		}
		return shown;
	}

	private void refreshQuery()
	{
		changeQuery(pendingAlertId);
	}

	/**
	 * Handles contextual action bar items. Select all only toggles the selection; mark read and
	 * perma-save pass the selected ids to processSelection with operation 1 or 3 (value 0 or 1);
	 * mark unread sends only the selected rows that are currently read, with their flags; delete
	 * finishes the mode when nothing is selected; move opens the move dialog and keeps the mode.
	 * Every path returns false.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		// Clears the ids left from an earlier move, which events 106 and 138 check to tell whether
		// a multi-move is running.
		if (pendingVnoteIds != null)
			pendingVnoteIds.clear();

		// get CABs selected items
		List<Integer> multi_positions = getCacheAdapter().getSelectedItemIds();

		int itemId = item.getItemId();
		if (itemId == R.id.menu_select_all)
		{
			selectAllItem = item;

			// Dialog 366 is queued only when selectionMode is false.
			if (selectionMode == false)
				dialogManager.showDialog(366);

			toggleSelectAll();
			return false;
		}

		switch (itemId)
		{
		case R.id.menu_cab_mark_as_read:
			VvmAnalytics.logEvent("VVM_MSG_MARKED_READ");
			processSelection(getBaseContext(), dirId, 1, -1, multi_positions, "Inbox");
			getCacheAdapter().clearSelection();
			break;

		case R.id.menu_cab_mark_as_unread:
		{
			VvmAnalytics.logEvent("VVM_MSG_MARKED_UNREAD");
			List<Integer> items = new ArrayList<Integer>();
			List<Integer> flags = new ArrayList<Integer>();
			// Example: selected positions 2 and 5, where row 2 has flags 6 and row 5 flags 4: only
			// row 2 is read, so items gets its id and flags gets 6.
			for (Integer position : getCacheAdapter().getSelectedPositions())
			{
				Cursor c = adapter.getCursorAt(position);
				if (c != null && isReadFlag(c)) {
					// Column 0 holds the note id, cast to int for processSelectionWithReadIds.
					items.add((int) c.getLong(0));
					flags.add(c.getInt(7));
				}
			}
			processSelectionWithReadIds(getBaseContext(), dirId, 2, -1, items, flags, "Inbox");
			getCacheAdapter().clearSelection();
			break;
		}

		case R.id.menu_delete:
			if (getCacheAdapter().getSelectedCount() == 0)
			{
				mode.finish();
				return false;
			}
			onMoveSelected();
			break;

		case R.id.menu_move:
			showMoveDialog();
			return false; // keep selection mode

		// The perma-save cases leave through their own return, so they repeat the menu refresh and
		// flag reset found below the switch.
		case R.id.menu_perma_save_disable:
			processSelection(getBaseContext(), dirId, 3, 0, multi_positions, "Inbox");
			getCacheAdapter().clearSelection();
			invalidateOptionsMenu();
			selectionDirty = false;
			return false;

		case R.id.menu_perma_save_enable:
			processSelection(getBaseContext(), dirId, 3, 1, multi_positions, "Inbox");
			getCacheAdapter().clearSelection();
			invalidateOptionsMenu();
			selectionDirty = false;
			return false;

		default:
			break;
		}

		invalidateOptionsMenu();
		selectionDirty = false;

		return false;
	}

	/**
	 * Called when select-all changes the selection: updates the title, ends action mode once
	 * nothing is selected, and refreshes the perma-save items only when the selection really
	 * changed.
	 */
	@Override
	public void onSelectAllChanged(boolean selectionChanged)
	{
		updateSelectionTitle();

		// terminate selection mode if no more selected items
		if (actionMode != null && getCacheAdapter().getSelectedCount() == 0) {
			actionMode.finish();
		}
		if (selectionChanged) {
			updatePermaSaveMenu(actionMode, "onAllItemsSelectionStateChanged");
		}
	}

	/**
	 * Redraws the header and empty-list banner from current counts. The total comes from the
	 * adapter, or from the provider count of folder 3 before one exists, and the unread count goes
	 * into pendingAlertCount. With alert filters enabled the header shows either the inbox totals
	 * and all summary slots, or the active filter's line and the other slots; without filters the
	 * drawer menus are refreshed.
	 */
	@Override
	protected void refreshOptions()
	{
		if (VnoteManager.alertFiltersEnabled)
		{
			Vector<RecipientInfo> alertSummary = VnoteManager.getInstance().getVnotes();

			int inboxCount;
			RecyclerView.Adapter listAdapter = adapter;
			if (listAdapter != null) {
				inboxCount = listAdapter.getItemCount();
			} else {
				inboxCount = VnoteHelper.countVnotesInDir(this, 3);
			}

			// The number of slots is the smaller of the alert filter count and 5, matching the
			// five arrays built in initSearchFragment.
			int inboxFilterCount = 5;
			// Example: 3 lines gives 3 slots and 7 lines gives 5, the size of the view arrays.
			if (VnoteHelper.lineCount() <= 5)
				inboxFilterCount = VnoteHelper.lineCount();

			pendingAlertCount = VnoteHelper.getUnreadInboxCount(this);

			if (pendingAlertId == 99999)
			{
				if (leftTextIcon != null)
				{
					leftTextIcon.setVisibility(View.GONE);
				}
				if (leftTextSuffix != null)
				{
					leftTextSuffix.setVisibility(View.GONE);
				}

				if (leftText != null)
				{
					// Example: 3 unread of 12 gives the inbox title followed by " (3 of 12)".
					String filter = getString(R.string.title_vnotes_inbox) + " (" + pendingAlertCount + " of " + inboxCount + ")";
					leftText.setText(filter);
				}

				if (alertSummary != null)
				{
					for (int i = 0; i < inboxFilterCount; i++)
					{
						try
						{
							// A vector shorter than the slot count throws here; the catch logs it
							// per slot, so later slots are still tried.
							int alert_count = alertSummary.get(i).getCount();
							summaryLayouts[i].setVisibility(View.VISIBLE);
							summaryCounts[i].setText(String.valueOf(alert_count));
							summaryCounts[i].setTextColor(VnoteHelper.getColorForPosition(i));
							summaryIcons[i].setImageResource(VnoteHelper.getLineTypeIcon(i));
						}
						catch (Exception e)
						{
							Log.e("CM_VnoteInbox", "Exception: " + e);
						}
					}
				}
				else
				{
					for (int i = 0; i < inboxFilterCount; i++)
						summaryLayouts[i].setVisibility(View.GONE);
				}
			}
			else
			{
				if (leftTextIcon != null)
				{
					leftTextIcon.setVisibility(View.VISIBLE);
				}

				if (leftTextSuffix != null)
				{
					leftTextSuffix.setVisibility(View.VISIBLE);
				}

				// In this branch leftText, leftTextIcon and leftTextSuffix are used without the
				// null checks above, so the filter header views must exist.
				leftText.setText(R.string.filtered_by);
				leftTextIcon.setImageResource(VnoteHelper.getLineTypeIcon(pendingAlertId));
				leftTextSuffix.setText(VnoteHelper.getAddressFromLineType(pendingAlertId, true));
				leftTextSuffix.setTextColor(VnoteHelper.getColorForPosition(pendingAlertId));

				for (int i = 0; i < inboxFilterCount; i++)
				{
					try
					{
						// alertSummary is not null-checked in this branch; any exception, a null
						// vector included, is caught and logged per slot.
						int alert_count = alertSummary.get(i).getCount();
						summaryLayouts[i].setVisibility(View.VISIBLE);
						summaryCounts[i].setText(String.valueOf(alert_count));
						summaryCounts[i].setTextColor(VnoteHelper.getColorForPosition(i));
						summaryIcons[i].setImageResource(VnoteHelper.getLineTypeIcon(i));
					}
					catch (Exception e)
					{
						Log.e("CM_VnoteInbox", "Exception: " + e);
					}
				}
				for (int i = 0; i < inboxFilterCount; i++)
				{
					try
					{
						summaryLayouts[i].setVisibility(View.VISIBLE);
					}
					catch (Exception e)
					{
						Log.e("CM_VnoteInbox", "Exception: " + e);
					}
				}
				try
				{
					// pendingAlertId doubles as the slot index; an id outside 0 to 4 throws here,
					// is logged, and leaves all slots visible.
					summaryLayouts[pendingAlertId].setVisibility(View.GONE);
				}
				catch (Exception e)
				{
					Log.e("CM_VnoteInbox", "Exception: " + e);
				}
			}

			if (FeatureFlags.showEmptyListText)
			{
				bannerTextView.setText(R.string.inbox_list_empty);
				// INVISIBLE keeps the banner's layout space while the list has items.
				bannerTextView.setVisibility(inboxCount == 0 ? View.VISIBLE : View.INVISIBLE);
			}
		}
		else
		{
			RecyclerView.Adapter listAdapter = adapter;
			int inboxCount = listAdapter != null ? listAdapter.getItemCount() : VnoteHelper.countVnotesInDir(this, 3);

			pendingAlertCount = VnoteHelper.getUnreadInboxCount(this);

			NavigationMenu drawer = this.drawer;
			if (drawer != null)
			{
				drawer.refreshMenus();
			}

			if (FeatureFlags.showEmptyListText)
			{
				bannerTextView.setText(R.string.inbox_list_empty);
				bannerTextView.setVisibility(inboxCount == 0 ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	/**
	 * The row is removed before moveSingleVnote gets the same id. Restore moves to folder 6 and
	 * save to folder 5.
	 */
	@Override
	public void onRestoreItem(int index)
	{
		getCacheAdapter().removeAt(index);
		moveSingleVnote(6, index);
	}

	/**
	 * Swipe delete only records pending action 2 for the note id, after clearing every other
	 * pending action; scrolling and back clear it again.
	 */
	@Override
	public void onSwipeDelete(int index) {
		int vnoteId = (int) getCacheAdapter().getItemId(index);
		getCacheAdapter().clearPendingActions();
		getCacheAdapter().setPendingAction(vnoteId, 2);
		VoicemailEventLogger.logFromSource("SWIPE_DELETE", dirId);
	}

	/**
	 * Same as swipe delete with pending action 3.
	 */
	@Override
	public void onSwipeArchive(int index) {
		int vnoteId = (int) getCacheAdapter().getItemId(index);
		getCacheAdapter().clearPendingActions();
		getCacheAdapter().setPendingAction(vnoteId, 3);
		VoicemailEventLogger.logFromSource("SWIPE_ARCHIVE", dirId);
	}

	/**
	 * Acts, after the base handler, on the codes this class posts: 0 upgrade availability, 1
	 * upgrade completion, 2 upgrade result, 3 the provisioning wait timer, and 40 the in-call
	 * notice posted 500 ms after onUserInCall.
	 */
	@Override
	public void handleLoadMessage(Message msg)
	{
		super.handleLoadMessage(msg);

		switch (msg.what)
		{
		case 0:
			// bit 0: upgrade available, bit 1: forced upgrade
			boolean showUpgrade = (msg.arg1 & 0x01) != 0;
			upgradePromptShown = (msg.arg1 & 0x02) != 0;
			handleUpgradeFlow(showUpgrade);
			break;
		// Completion reason 0 drops progress dialog 8 and installs the downloaded package,
		// ignoring any exception from the install; reason 3 shows dialog 10, any other dialog 11.
		case 1:
			if (msg.arg1 == 0) {
				dialogManager.removeDialog(8);
				try {
					VnoteHelper.installApkUpdate(this);
				} catch (Exception e) {
				}
			} else if (msg.arg1 == 3) {
				dialogManager.removeDialog(8);
				dialogManager.showDialog(10);
			} else {
				dialogManager.removeDialog(8);
				dialogManager.showDialog(11);
			}
			break;
		case 2:
			DebugLog.logInfo(6, "EVT_UPGRADE_CANCEL");
			dialogManager.removeDialog(9);
			break;
		// The wait timer ran out without a provisioning event removing it first.
		case 3:
			DebugLog.logInfo(6, "Handling timer event EVT_PROVISIONING_WAIT_TIMER");
			mProvisioningTimeoutTimeMsec = -1;
			showProvisionTimeoutErrorDialog();
			break;
		case 40:
			dialogManager.showDialog(246);
			break;
		default:
			break;
		}
	}

	/**
	 * Move is disabled when the inbox is stored on the SD card and dirId is a custom folder.
	 * Returning false reports the menu as unchanged.
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		if (AutoExportDialog.isInboxOnSdcard() && VnoteHelper.isCustomFolder(dirId))
		{
			MenuItem item = menu.findItem(R.id.menu_move);
			if (item != null)
				item.setEnabled(false);
		}
		else
		{
			MenuItem item = menu.findItem(R.id.menu_move);
			if (item != null)
				item.setEnabled(true);
		}
		return false;
	}

	/**
	 * Keeps the action-mode UI in step with one changed row: the count, the cached selected bit 4
	 * of that row, the redraw, and which of mark read or mark unread is offered.
	 */
	@Override
	public void onItemSelectionChanged(int position, boolean selectionStateChanged) {
		if (actionMode == null) {
			return;
		}

		// set title selected items count
		TextView countView = selectedCountView;
		if (countView != null) {
			countView.setText(String.valueOf(getCacheAdapter().getSelectedCount()));
		}

		// The row is loaded from the cache into a fresh CachedVnoteInfo, using the cursor from the
		// last reloadData.
		VnoteCache videoCache = VnoteManager.getVnoteCache(dirId);
		CachedVnoteInfo info = new CachedVnoteInfo();
		videoCache.loadPosition(position, cursor, info, getApplicationContext());

		if (selectionStateChanged && selectionDirty == false) {
			selectionDirty = true;
		}

		// set the selected bit to the new selection state
		info.setFlags(selectionStateChanged ? info.getFlags() | 4L : info.getFlags() & ~4L);

		// With exactly one item selected every row is redrawn; with more, only the changed row.
		if (adapter != null) {
			if (getCacheAdapter().getSelectedCount() == 1) {
				adapter.notifyDataSetChanged();
			} else {
				adapter.notifyItemChanged(position);
			}
		}

		// use the last selected item to decide between mark as read and mark as unread
		long itemId = -1;
		int listSize = getCacheAdapter().getSelectedItemIds().size();

		if (listSize != 0) {
			itemId = getCacheAdapter().getSelectedItemIds().get(listSize - 1);
		}

		if (itemId != -1)
		{
			CachedVnoteInfo lastSelectedInfo = new CachedVnoteInfo();
			videoCache.loadPosition(getCacheAdapter().findPositionById(itemId), cursor, lastSelectedInfo, getApplicationContext());

			// Example: the last selected item has flags 6, so bit 2 is set and it counts as read;
			// mark as unread is shown and mark as read hidden.
			final boolean isMarkAsUnread = (lastSelectedInfo.getFlags() & 2L) > 0L;

			MenuItem menuItem1 = actionMode.getMenu().findItem(R.id.menu_cab_mark_as_unread);
			if (menuItem1 != null) {
				menuItem1.setVisible(isMarkAsUnread);
			}

			MenuItem menuItem2 = actionMode.getMenu().findItem(R.id.menu_cab_mark_as_read);
			if (menuItem2 != null) {
				menuItem2.setVisible(!isMarkAsUnread);
			}
		}

		updatePermaSaveMenu(actionMode, "onItemSelectionStateChanged");

		updateSelectionTitle();
	}

	/**
	 * Passed to cacheHandler as message 2, which handleLoadMessage answers by removing dialog 9.
	 */
	@Override
	public void onUpgradeResult(int reason)
	{
		Message msg = cacheHandler.obtainMessage();
		msg.what = 2;
		msg.arg1 = reason;
		cacheHandler.sendMessage(msg);
	}

	/**
	 * Requeries the provider for the current folder and filter. It refreshes or builds the
	 * adapter, closes the old cursor, builds the selection, and hands the new cursor to the
	 * adapter and, for the unfiltered inbox only, to VnoteManager. On a fresh launch it then
	 * decides whether and how to run the upgrade check. onResume, sort changes, filter events and
	 * changeQuery call it.
	 */
	@Override
	protected void reloadData()
	{
		bindAdapter(queryItemCounts());

		if (cursor != null)
		{
			// need to release the cursor before querying the content provider
			if (!cursor.isClosed())
				cursor.close();
			cursor = null;
		}

		// Example: with query = INBOX_QUERY + " AND ((recipient_mdns LIKE '%A%'))" the substring
		// below is that filter tail; with the unfiltered query it is empty. The file_type tests
		// inside INBOX_QUERY are cut off with its prefix, and excludeTypesClause is used in their
		// place.
		ContentResolver cr = getContentResolver();

		String excludeIntroClause = VnotesDbUtils.getExcludeIntroClause();
		String excludeTypesClause = VnotesDbUtils.getExcludedFileTypesClause();

		// The provider selection is built from dirId and the two fresh clauses on every call,
		// followed by any alert filter that the query field adds after INBOX_QUERY.
		cursor = cr.query(ProviderUris.vnotesMimeJoin, SM_VnoteLazyLoadActivity.EXTENDED_PROJECTION,
				"dir_id=" + dirId + " AND _id=record_id AND is_deleted=0 AND " + excludeIntroClause + " AND " + excludeTypesClause
						+ query.substring(CM_VnoteInbox.INBOX_QUERY.length()), null,
				SM_VnoteLazyLoadActivity.getSortOrder(dirId));

		if (cursor != null)
		{
			getCacheAdapter().changeCursor(cursor);
			// Only the exact unfiltered selection reaches processInitialCursor, so a filtered
			// cursor is never passed on.
			if (query.compareTo(CM_VnoteInbox.INBOX_QUERY) == 0)
			{
				VnoteManager.getInstance().processInitialCursor(cursor);
			}
		}
		else
		{
			DebugLog.logError(6, "reloadData: mDataCursor is null");
		}

		// The upgrade check runs only on the first launch. A value of 0 from getShowOobe is
		// also the value for which onCreate and onResume show the OOBE screen.
		if (!isFinishing() && initialLaunch)
		{
			if (SM_OOBE_MainActivity.getShowOobe(this) == 0)
			{
				DebugLog.logInfo(6, "Upgrade: OOBE Screens are not yet shown. Skipping Upgrade Check...");
				return;
			}
			// A pending push-based offer runs the check with false and stops here.
			if (VnoteManager.isPushBasedOptionalUpgradeShown(getApplicationContext()))
			{
				DebugLog.logInfo(6, "Upgrade: Already shown OOB - so , calling Push Based upgradecheck(false)....");
				runUpgradeCheck(false);
				return;
			}
			// Example: a saved English with a Spanish locale runs the check with false and saves
			// Spanish; a saved value equal to the current language runs it with true and saves
			// nothing. An empty saved value takes the false path too.
			if (!upgradeCheckDone)
			{
				DebugLog.logInfo(6, "Upgrade: Already shown OOB - so , calling doUpgradeCheck(true)");
				String langName;
				if (VnoteManager.isSpanishLocale()) {
					langName = "Spanish";
				} else {
					langName = "English";
				}

				String savedLangName = VnoteHelper.getLatestLanguage(this);
				if (!savedLangName.isEmpty() && savedLangName.equals(langName)) {
					runUpgradeCheck(true);
					return;
				}
				runUpgradeCheck(false);
				VnoteHelper.setLatestLanguage(this, langName);
			}
		}
	}

	/**
	 * Exposes the same DialogQueue the activity itself uses.
	 */
	public DialogQueue getDialogQueue()
	{
		return dialogManager;
	}

	@Override
	protected void attachBaseContext(Context context)
	{
		super.attachBaseContext(context);
	}

	/**
	 * Answers a push message with content: with at least one plan choice it shows dialog 201,
	 * creating the queue when none exists yet; with none it logs ERROR_NO_PLANS for Notification
	 * or VideoMessage content. A null message or content does nothing.
	 */
	public void showPlansForMessage(FCMMessage message)
	{
		if (message != null && message.content != null)
		{
			Adapter plansAdapter = SubscriptionDialogs.buildManagePlansChoices(this, false);
			if (plansAdapter != null && plansAdapter.getCount() > 0)
			{
				if (dialogManager == null)
				{
					dialogManager = new DialogQueue(this);
				}
				dialogManager.showDialog(201);
				return;
			}
			Object payload = message.content;
			if (payload instanceof Notification)
			{
				VoicemailEventLogger.logNotificationError(message, "ERROR_NO_PLANS");
				return;
			}
			if (payload instanceof VideoMessage)
			{
				VoicemailEventLogger.logVideoMessageError(message, "ERROR_NO_PLANS");
			}
		}
	}

	@Override
	protected Activity getHostActivity()
	{
		return this;
	}

	/**
	 * Like showPlansForMessage, but the test is the upgrade button's visibility, and on success it
	 * does what subscribe does without its analytics event: pending plan code 14 and dialog 322.
	 */
	public void showUpgradeForMessage(FCMMessage message)
	{
		if (message != null && message.content != null)
		{
			if (showUpgradeToPremium())
			{
				VnoteManager.getCachedSubscription().setPendingPlanCode(14);
				if (dialogManager == null)
				{
					dialogManager = new DialogQueue(this);
				}
				dialogManager.showDialog(322);
				return;
			}
			Object payload = message.content;
			if (payload instanceof Notification)
			{
				VoicemailEventLogger.logNotificationError(message, "ERROR_NO_PLANS");
				return;
			}
			if (payload instanceof VideoMessage)
			{
				VoicemailEventLogger.logVideoMessageError(message, "ERROR_NO_PLANS");
			}
		}
	}

	/**
	 * Only records the message and flags; nothing is shown from here.
	 */
	public void onMissedPermission(String message, boolean again, boolean exit)
	{
		DebugLog.logInfo(6, "onMissedPermission('" + message + "', again=" + again + ", exit=" + exit + ")");
		CM_VnoteInbox.permissionAgain = again;
		CM_VnoteInbox.permissionMessage = message;
		CM_VnoteInbox.permissionExit = exit;
	}

	/**
	 * Playback turns off both swipe callbacks so a row cannot be swiped while playing;
	 * onPlaybackReset turns both back on, the archive one without the SD-card check that onResume
	 * and onDestroyActionMode apply.
	 */
	@Override
	public void onPlaybackSelected()
	{
		listAdapter.setSwipeEnabled(false);
		pendingAdapter.setSwipeEnabled(false);
	}

	/**
	 * Posts message 40 with a 500 ms delay; handleLoadMessage then shows dialog 246.
	 */
	public void onUserInCall()
	{
		DebugLog.logDebug(6, "User is in Call");
		cacheHandler.sendEmptyMessageDelayed(40, 500L);
	}

	/**
	 * planOptions is null until onCreate creates it, and displayPlanOptions repeats the pending
	 * check itself.
	 */
	protected void showPlanOptionsIfNeeded(boolean clientUpdate)
	{
		if (!VnoteManager.isUpdateBasedSubscriptionPending())
		{
			planOptions.displayPlanOptions(clientUpdate);
		}
	}

	/**
	 * Finds views, wires pull-to-refresh, swipe and scroll handling, and builds the adapter
	 * through bindAdapter.
	 */
	@Override
	public void initSearchFragment()
	{
		super.initSearchFragment();
		(swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeContainer)).setEnabled(FeatureFlags.resyncEnabled);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// During action mode a pull-to-refresh only stops the spinner.
				if (CM_VnoteInbox.this.actionMode == null) {
					CM_VnoteInbox.this.requestResync("INBOX_SWIPE");
					return;
				}
				if (CM_VnoteInbox.this.swipeRefresh != null) {
					CM_VnoteInbox.this.swipeRefresh.setRefreshing(false);
				}
			}
		});
		swipeRefresh.setColorSchemeColors(VnoteManager.getInstance().getThemeMode() == 2 ? BrandTheme.getAccentDarkColor(getBaseContext())
				: BrandTheme.getAccentColor(getBaseContext()));
		// recyclerView must be found before bindAdapter below. The first call to bindAdapter
		// builds the adapter and passes recyclerView into it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		SM_LinearLayoutManager manager = layoutManager = new SM_LinearLayoutManager(getBaseContext());
		recyclerView.setLayoutManager(manager);
		// listAdapter and pendingAdapter hold the delete and archive swipe callbacks, not the
		// list's adapter, which is the adapter field. Each gets its own ItemTouchHelper on the
		// same list and reports to this activity through setSwipeActionListener.
		SwipeActionButton deleteCallback = listAdapter = new SwipeActionButton(getBaseContext(), 0, 4, R.drawable.ic_menu_trash);
		new ItemTouchHelper(deleteCallback).attachToRecyclerView(recyclerView);
		listAdapter.setSwipeActionListener(this);
		SwipeActionButton archiveCallback = pendingAdapter = new SwipeActionButton(getBaseContext(), 0, 8, R.drawable.ic_menu_archive);
		new ItemTouchHelper(archiveCallback).attachToRecyclerView(recyclerView);
		pendingAdapter.setSwipeActionListener(this);
		// Registered here and unregistered in onDestroy; it feeds onSharedPreferenceChanged.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.registerOnSharedPreferenceChangeListener(this);
		recyclerView.setFocusable(true);
		recyclerView.setOnTouchListener(this);
		bannerTextView = (TextView) findViewById(R.id.empty);
		bindAdapter(queryItemCounts());
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView view, int newState) {
				super.onScrollStateChanged(view, newState);
				// mustRefresh is true while the list scrolls or settles, and the item touch
				// handler in bindAdapter ignores taps while it is set.
				CM_VnoteInbox.this.mustRefresh = newState != 0;
			}

			@Override
			public void onScrolled(RecyclerView view, int dx, int dy) {
				super.onScrolled(view, dx, dy);
				// Any movement drops a pending swipe action.
				if (dx != 0 || dy != 0) {
					CM_VnoteInbox.this.getCacheAdapter().clearPendingActions();
				}
				int childCount = CM_VnoteInbox.this.recyclerView.getChildCount();
				int totalItemCount = CM_VnoteInbox.this.layoutManager.getItemCount();
				int firstVisibleItem = CM_VnoteInbox.this.layoutManager.findFirstVisibleItemPosition();
				DebugLog.logInfo(6, "onScrolled: totalItemCount, %d firstVisibleItem %d visibleItemCount %d", totalItemCount, firstVisibleItem, childCount);
				CM_VnoteInbox inbox = CM_VnoteInbox.this;
				inbox.onScrolled2(inbox.recyclerView, firstVisibleItem, childCount, totalItemCount);
			}
		});
		// This needs the adapter that bindAdapter created a few lines above. Moving that call
		// below this line leaves adapter null here.
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				int childCount = CM_VnoteInbox.this.recyclerView.getChildCount();
				int totalItemCount = CM_VnoteInbox.this.layoutManager.getItemCount();
				// With fewer than two items the paging callback is skipped.
				if (totalItemCount <= 1) {
					return;
				}
				int firstVisibleItem = CM_VnoteInbox.this.layoutManager.findFirstVisibleItemPosition();
				CM_VnoteInbox inbox = CM_VnoteInbox.this;
				inbox.onScrolled2(inbox.recyclerView, firstVisibleItem, childCount, totalItemCount);
				super.onChanged();
			}
		});
		mMwiSection = (RelativeLayout) findViewById(R.id.mwiSection);
		leftText = (TextView) findViewById(R.id.left_text);
		(callVoicemailButton = (Button) findViewById(R.id.callVoicemailButton)).setOnClickListener(this);
		(downloadPendingButton = (Button) findViewById(R.id.btnDownloadPending)).setOnClickListener(this);
		bannerTextView = (TextView) findViewById(R.id.empty);
		leftTextIcon = (ImageView) findViewById(R.id.left_text_icon);
		leftTextSuffix = (TextView) findViewById(R.id.left_text_suffix);
		if (VnoteManager.alertFiltersEnabled)
		{
			summaryLayouts = new RelativeLayout[5];
			summaryCounts = new TextView[5];
			summaryIcons = new ImageView[5];
			// each summary entry uses three consecutive view ids: layout, icon, count
			for (int i = 0; i < 5; i++)
			{
				// Example: slot 2 has offset 6, so its layout, icon and count ids are the base ids
				// plus 6.
				int offset = i * 3;
				summaryLayouts[i] = (RelativeLayout) findViewById(2131362472 + offset);
				summaryCounts[i] = (TextView) findViewById(2131362474 + offset);
				summaryIcons[i] = (ImageView) findViewById(offset + 2131362473);
			}
		}
	}

	/**
	 * Marks the ad opt-out dialog as shown, then redraws every row and retries ads as refreshList
	 * does.
	 */
	@Override
	protected void onAdsDisabled()
	{
		VnoteManager.setAdOptOutDialogShown(getBaseContext(), true);
		RecyclerView.Adapter listAdapter = adapter;
		if (listAdapter != null)
		{
			listAdapter.notifyDataSetChanged();
		}
		tryShowAd();
	}

	@Override
	public void onPlaybackReset()
	{
		listAdapter.setSwipeEnabled(true);
		pendingAdapter.setSwipeEnabled(true);
	}

	@Override
	public void onUpgradeAvailable(UpgradeManager.UpgradeInfo upgradeInfo, int alertId)
	{
		DebugLog.logInfo(6, "Upgrade Available: " + upgradeInfo.isNewer + " ForceUpgrade: " + upgradeInfo.upgradeResult);
		// Remove pending dialog
		if (cacheHandler.hasMessages(0)) {
			cacheHandler.removeMessages(0);
		}

		// Example: available with a forced upgrade gives arg1 = 1 | 2 = 3. Case 0 in
		// handleLoadMessage reads only arg1.
		Message msg = cacheHandler.obtainMessage();
		msg.what = 0;
		msg.arg1 = 0;
		if (upgradeInfo.isNewer) {
			msg.arg1 = 1;
		}
		if (upgradeInfo.upgradeResult != 0) {
			msg.arg1 |= 0x02;
		}

		msg.arg2 = alertId;
		cacheHandler.sendMessage(msg);
	}

	/**
	 * Posts message 1 with the reason; handleLoadMessage installs on 0 or shows a failure dialog
	 * otherwise.
	 */
	@Override
	public void onUpgradeComplete(int reason)
	{
		Message msg = cacheHandler.obtainMessage();
		msg.what = 1;
		msg.arg1 = reason;
		cacheHandler.sendMessage(msg);
	}

	/**
	 * Non-cancelable, so OK is the only way out; it clears the auto-forward reset setting.
	 */
	@Override
	public void showMdnChangePrompt()
	{
		new AlertDialog2.AlertDialogBuilder(this)
			.setTitleText(getString(R.string.dialog_tip_oobe_autoforward_title))
				.setMessageResource(R.string.dialog_message_auto_forward_reset_prompt).setPositiveButton(R.string.dialog_button_ok,
			        new DialogInterface.OnClickListener()
			        {
				        @Override
				        public void onClick(DialogInterface dialog, int which)
				        {
					        VnoteManager.setAutoForwardSettingsReset(false);
				        }
			        }).setCancelable(false).create().show();
	}

	/**
	 * The button state is refreshed first; checkDynamicLink calls showUpgradeToPremium again
	 * itself when a link qualifies.
	 */
	@Override
	public void onLifecycleChanged(int state)
	{
		super.onLifecycleChanged(state);
		showUpgradeToPremium();
		checkDynamicLink();
	}

	/**
	 * Starts or replaces the provisioning wait timer, but only in subscription state 1 with the
	 * required permissions. It records the deadline, clears timeout dialog 16, the stored
	 * non-permanent error and error dialog 18, and shows wait dialog 14 unless it is already up.
	 * Example: 90000 at time T sets the deadline to T + 90000; if nothing removes message 3 first,
	 * handleLoadMessage shows dialog 16. In any other state the wait alert is removed instead.
	 */
	@Override
	public void scheduleRetry(long timeoutMs)
	{
		int curState = VnoteManager.getCachedSubscription().getVttLifecycleState();
		DebugLog.logInfo(6, "scheduleRetry: CurState= " + curState);
		if (curState == 1 && PermissionHelper.hasRequiredPermissions(this))
		{
			if (cacheHandler.hasMessages(3))
			{
				DebugLog.logInfo(6, "scheduleRetry: removing existing timer for EVT_PROVISIONING_WAIT_TIMER");
				cacheHandler.removeMessages(3);
			}
			DebugLog.logInfo(6, "scheduleRetry: setting EVT_PROVISIONING_WAIT_TIMER for %dms for %s", timeoutMs, this);
			Message msg = cacheHandler.obtainMessage();
			msg.what = 3;
			cacheHandler.sendMessageDelayed(msg, timeoutMs);
			mProvisioningTimeoutTimeMsec = System.currentTimeMillis() + timeoutMs;

			dialogManager.removeDialog(16);
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.remove("non_permanent_error_title_id").remove("non_permanent_error_message")
				.commit();
			dialogManager.removeDialog(18);

			// Dialog 14 is not queued twice when the timer is only being renewed.
			if (dialogManager.getShowingDialogId() != 14)
			{
				DebugLog.logInfo(6, "scheduleRetry: showing DIALOG_PROVISIONING_WAIT for %s", this);
				dialogManager.showDialog(14);
			}
		}
		else
		{
			DebugLog.logDebug(6, "scheduleRetry: Cur state is not NEVER for " + this);
			removeProvisionWaitAlert();
		}
	}

	/**
	 * Handles service events after the base class, which may claim one by returning true. Only
	 * event 138 with param2 5 returns true from here; every other event ends with false.
	 */
	@Override
	public boolean onServiceEvent(int msg, long param1, long param2, Object data)
	{
		// allow behavior from base class to be used
		if (super.onServiceEvent(msg, param1, param2, data))
			return true;

		switch (msg) {
			// A full-folder report refreshes the list only when no multi-move is in progress, that
			// is no pending ids and no visible progress dialog.
			case 106: {
				DebugLog.logDebug(6, "FOLDERSFULL %s %d", param1 == 11L ? "L" : "S", param2);
				moveFailed = 0;
				if (pendingVnoteIds == null || pendingVnoteIds.size() == 0) {
					Dialog progressDialog = moveProgressDialog;
					if (progressDialog == null || !progressDialog.isShowing()) {
						refreshContent();
					}
				}
				break;
			}

			case 115:
				DebugLog.logDebug(6, "AUTODELETED num: " + param1 + " err: " + param2);
				moveFailed = 0;
				refreshContent();
				break;

			case 134:
				DebugLog.logDebug(6, "VN_EVENT_VTT_GET_SUBSCRIPTION_ERROR: " + param1);
				break;

			// Move completion with param2 5, whose success toast reports a move to the SD card: it
			// drops dialog 250; error 11 shows 240, 36 shows 229 with a logged stack trace, and
			// any other non-zero error 232.
			case 138:
				DebugLog.logInfo(58, "VN_EVENT_MOVE_COMPLETED");
				if (param2 == 5L) {
					removeDialog(250);
					IntHolder ih = (IntHolder) data;
					int error = ih.value;
					if (error != 0)
					{
						if (error == 11) {
							dialogManager.showDialog(240);
						} else if (error == 36) {
							DebugLog.logError(6, "Duplicate message dlg being shown due to error " + ih.value);
							dialogManager.showDialog(229);
							new Exception("Duplicate message dlg being shown").printStackTrace();
						} else {
							DebugLog.logError(6, "Dialog being shown due to error " + ih.value);
							dialogManager.showDialog(232);
						}
					}
					else
					{
						// On success each completion removes one pending id. Example: three ids
						// pending, the third completion empties the list and the toast appears
						// once; with no list, every completion toasts.
						refreshContent();

						if (pendingVnoteIds != null)
						{
							if (pendingVnoteIds.size() > 0)
							{
								pendingVnoteIds.remove(0);
							}

							// Show a toast when the entire list is moved
							if (pendingVnoteIds.size() == 0)
							{
								VnoteHelper.showNotice(getBaseContext(), getString(R.string.toast_moved_to_sd_card));
							}
						}
						else
						{
							VnoteHelper.showNotice(getBaseContext(), getString(R.string.toast_moved_to_sd_card));
						}
					}
					return true;
				}
				break;

			case 142:
				refreshList();
				break;

			// Multi-move progress with count items done of total. Example: 1 of 4 passes the
			// message arguments 4, 2, 4, naming the next item; 4 of 4 removes dialog 33, leaves
			// selection mode, refreshes, and deletes all custom folders when the inbox is on the
			// SD card.
			case 144: {
				int count = (int) param1;
				int total = (int) param2;

				DebugLog.logInfo(6, "VN_EVENT_MOVE_MULTIPLE_PROGRESS " + count + " of " + total);

				if (dialogManager == null) {
					dialogManager = new DialogQueue(this);
				}

				if (total - count == 0) {
					// last item is moved, need to remove moving dialog
					dialogManager.removeDialog(33);
					selectionMode = false;

					refreshContent();

					if (AutoExportDialog.isInboxOnSdcard()) {
						DebugLog.logInfo(6, "deleting custom folders");
						FolderManager.getInstance().deleteAllFolders();
					}
				} else {
					Dialog progressDialog = moveProgressDialog;
					if (progressDialog != null && progressDialog.isShowing()) {
						if (count < total) {
							String message = VnoteManager.formatWithTwoArgs(getApplicationContext(), R.plurals.dialog_message_multi_move, total, count + 1, total);
							moveProgressDialog.setMessageText(message);
							moveProgressDialog.show();
						}
					} else {
						// With no progress dialog visible, dialog 33 is queued with
						// extra_canceled_on_touchout_side false, and its message is set only if
						// moveProgressDialog is showing right after that.
						Bundle b = new Bundle();
						b.putBoolean("extra_canceled_on_touchout_side", false);
						dialogManager.showDialogWithArgs(33, 10, b);
						Dialog shownDialog = moveProgressDialog;
						if (shownDialog != null && shownDialog.isShowing() && count < total) {
							String message = VnoteManager.formatWithTwoArgs(getApplicationContext(), R.plurals.dialog_message_multi_move, total, count + 1, total);
							moveProgressDialog.setMessageText(message);
							moveProgressDialog.setCanceledOnTouchOutside(false);
							moveProgressDialog.show();
						}
					}
				}
				break;
			}

			case 147:
				if (VnoteManager.isAutoForwardResetDueToMdnChange()) {
					DebugLog.logInfo(49, "AND-4850: Detected MDN Change. Will show prompt to user.");
					showMdnChangePrompt();
				}
				break;

			case 152:
				refreshContent();
				break;

			// MWI state: the header counts refresh first; param1 0 hides the section, any other
			// value shows it, and 3 also refreshes the list.
			case 112:
				DebugLog.logDebug(6, "MWI: " + param1);
				refreshOptions();
				if (param1 == 0)
				{
					setMwiVisible(false);
				}
				else
				{
					setMwiVisible(true);
				}
				if (param1 == 3L)
				{
					refreshContent();
				}
				break;

			// With param1 0 the wait timer and dialogs 16, 14 and 18 are all dropped; other values
			// are ignored.
			case 113:
				if (param1 == 0)
				{
					DebugLog.logInfo(6, "Handling VN_EVENT_MM1PROV_STATUS");
					if (cacheHandler.hasMessages(3))
					{
						DebugLog.logInfo(6, "Removing EVT_PROVISIONING_WAIT_TIMER");
						cacheHandler.removeMessages(3);
					}
					dialogManager.removeDialog(16);
					dialogManager.removeDialog(14);
					dialogManager.removeDialog(18);
					checkBackupBanner(false);
					startPlayer(); // the line is provisioned behind the open inbox: its player, as onStart makes it
				}
				break;

			// With filters enabled the header is redrawn, and the list reloaded only when no
			// filter is active.
			case 124:
				if (VnoteManager.alertFiltersEnabled)
				{
					refreshOptions();
					if (pendingAlertId == 99999)
					{
						reloadData();
					}
				}
				break;

			// A filter was removed. If it was the active one the filter resets to 99999,
			// refreshQuery reloads and the preference is updated; onSharedPreferenceChanged then
			// sees the same id and does nothing. The trailing reloadData then runs once more for
			// the unfiltered view.
			case 125:
				if (VnoteManager.alertFiltersEnabled)
				{
					// the removed filter was the active one, show all items again
					if ((int) param1 == pendingAlertId)
					{
						pendingAlertId = 99999;
						refreshQuery();
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
						editor.putInt("preference_inbox_filter", 99999);
						editor.commit();
					}

					refreshOptions();
					if (pendingAlertId == 99999)
					{
						reloadData();
					}
				}
				break;

			// Both subscription events drop the wait alert outside state 1, recheck provisioning
			// and refresh ads and the upgrade button; setup and confirmation dialogs appear only
			// when this instance is VnoteManager's current activity. Event 128 first handles a
			// pending update-based subscription request and removes dialog 216.
			case 127:
			case 128:
				if (msg == 128) {
					if (VnoteManager.isUpdateBasedSubscriptionPending()) {
						DebugLog.logDebug(3,
								"In VN_EVENT_VTT_SUBSCRIPTIONINFO -> isUpdateBasedGetSubPending = true");
						VnoteManager.setUpdateBasedSubscriptionPending(false);
						PlanOptionsHelper helper = planOptions;
						if (helper != null) {
							helper.displayPlanOptions(helper.isAdExperienceShown());
						}
					}
					DialogQueue dialogHandler = dialogManager;
					if (dialogHandler != null) {
						dialogHandler.removeDialog(216);
					}
				}
				DebugLog.logDebug(6, "onVnotesEvent =  " + msg);
				removeProvisionWaitAlert();
				checkProvisionedState();
				if (VnoteManager.getInstance().getCurrentActivity() == this) {
					VnoteHelper.showVoicemailSetupDialog(dialogManager, this);
					VnoteManager.showActivationToastIfNeeded(this);
					VnoteHelper.checkConfirmUnsubscribeDialog(this, null);
				}
				tryShowAd();
				showUpgradeToPremium();
				break;

			case 154:
			case 159:
				showUpgradeToPremium();
				invalidateOptionsMenu();
				break;

			// Only a Boolean payload is acted on: after a fresh subscription status request, true
			// shows dialog 323 and false 324.
			case 155:
				if (data != null && data instanceof Boolean)
				{
					boolean personalize = (Boolean) data;

					VnoteManager.requestSubscriptionStatus();
					showUpgradeToPremium();
					invalidateOptionsMenu();
					dialogManager.showDialog(personalize ? 323 : 324);
				}
				break;

			// Resync finished: the spinner stops, a toast for result param1 appears only when
			// param2 is 1, and the resync time is reset with that result.
			case 169:
				swipeRefresh.setRefreshing(false);
				if (param2 == 1L) {
					showResyncToast(param1);
				}
				VnoteManager.resetUserResyncTime(param1);
				break;

			// Theme change: re-applies the theme to the status bar, toolbar, drawer, rows, refresh
			// spinner, the active alert dialog and the task description without recreating the
			// activity.
			case 170: {
				DebugLog.logInfo(62, "Got VN_EVENT_THEME_CONFIGURATION_CHANGED...");
				VnoteHelper.applyTheme(this);
				applyInboxColors();
				applyToolbarTheme();
				NavigationMenu drawer = this.drawer;
				if (drawer != null) {
					drawer.onThemeChanged();
				}
				RecyclerView.Adapter listAdapter = adapter;
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
				SwipeRefreshLayout layout = swipeRefresh;
				if (layout != null) {
					layout.setColorSchemeColors(VnoteManager.getInstance().getThemeMode() == 2
							? BrandTheme.getAccentDarkColor(getBaseContext())
							: BrandTheme.getAccentColor(getBaseContext()));
				}
				AlertDialog2 alertDialog = activeAlertDialog;
				if (alertDialog != null) {
					alertDialog.applyTheme();
				}
				VnoteManager.getInstance().updateTaskDescription();
				break;
			}

			// Ads are retried only while this is the application's current activity.
			case 160:
				if (AppApplication.getCurrentActivity() == this) {
					tryShowAd();
				}
				break;

			case 161:
				showVideoFragment((SM_PreferenceVideoMessage) data);
				break;

			case 162:
				onPlaybackCompleted();
				break;

			// Shows queued dialogs once permissions are held, creating the queue if needed.
			case 163:
				if (PermissionHelper.hasRequiredPermissions(this))
				{
					if (dialogManager == null) {
						dialogManager = new DialogQueue(this);
					}
					VnoteHelper.showPendingDialogs(this, dialogManager);
				}
				break;

			case 172:
				DebugLog.logInfo(6, "VN_EVENT_NON_PERMANENT_FAILURE_SET");
				consumeNonPermanentError();
				break;

			// Reads the stored permanent error and shows it through showProvisionErrorDialog;
			// unlike the non-permanent error its keys stay in place, so checkAlerts shows it again
			// while unprovisioned.
			case 173: {
				DebugLog.logInfo(6, "VN_EVENT_PERMANENT_FAILURE_SET");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				if (prefs.contains("permanent_error_title_id"))
				{
					showProvisionErrorDialog(prefs.getInt("permanent_error_title_id",
							R.string.dialog_title_provisioning_error),
							prefs.getString("permanent_error_message",
									getString(R.string.dialog_message_default_provisioning_error))
							);
				}
				break;
			}

			// Events 174, 176 and 177 are only logged here.
			case 174:
				DebugLog.logInfo(6, "VN_EVENT_PROVISIONING_VNOTE_ADDED_TO_QUEUE, starting timer");
				break;

			// A sent provisioning note gets a 90 second wait, which scheduleRetry applies only in
			// subscription state 1.
			case 175:
				DebugLog.logInfo(6, "VN_EVENT_PROVISIONING_VNOTE_SENT, starting long timer");
				scheduleRetry(90000L);
				break;

			case 176:
				if (!VnoteManager.isProvisioned())
				{
					DebugLog.logInfo(6, "VN_EVENT_GET_TELECOM_IDENTIFIERS_STARTED, starting timer");
				}
				break;

			case 177:
				if (!VnoteManager.isProvisioned() && !RemoteConfigManager.isFetchCompleted())
				{
					DebugLog.logInfo(6, "VN_EVENT_FETCH_REMOTE_CONFIG_STARTED, starting timer");
				}
				break;

			default:
				break;
		}
		return false;
	}

	/**
	 * Dispatches results by request code after the base class. A canceled immediate in-app update
	 * (120) finishes the activity; a canceled flexible one (121) is only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 27) {
			DebugLog.logInfo(6, "personalize activityResult");
			checkBackupBanner(false);
		} else if (requestCode == 23) {
			CharSequence appName = CM_App.getInstance().getApplicationInfo().loadLabel(CM_App.getInstance().getPackageManager());
			if (resultCode == RESULT_OK) {
				DebugLog.logDebug(6, "'%s' is the 'Call screening app'", appName);
			} else {
				DebugLog.logDebug(6, "Failed to set '%s' as the 'Call screening app'", appName);
			}
		} else if (requestCode == 3) {
			// Canceling the download after a forced prompt counts one more denial; the manager is
			// reattached on any cancel.
			if (resultCode == RESULT_CANCELED) {
				if (upgradePromptShown) {
					DebugLog.logInfo(6,
							"Mandatory Upgrade: Incrementing the counter as the user didn't cancel on Upgrade prompt but cancelled the Downloading dialog.");
					updateForceUpgradeDenialCount(false);
				}
				DebugLog.logDebug(6, "Upgrade Canceled " + (upgradePromptShown ? "Mandatory" : "Optional"));
				VnoteManager.getInstance().attachToManager();
			}
		} else if (requestCode == 4) {
			app.permission.WorkMessageHandler.getInstance().enqueueAction("com.lanrerex.app.vnotes.VMSSETUPDONE", 0, 0);
		} else if (requestCode == 5) {
			app.permission.WorkMessageHandler.getInstance().enqueueAction("com.lanrerex.app.vnotes.VTTSURVEYDONE", 0, 0);
		} else if (requestCode == 7) {
			// Playback result 2 shows dialog 2; any other result may offer the rate-us prompt.
			if (resultCode == 2) {
				dialogManager.showDialog(2);
			} else {
				checkShowRateUs("PlaybackDismissed");
			}
		} else if (requestCode == 10 || requestCode == 11) {
			// Speech results are joined into one string; request 10 treats it as a command and 11
			// as a play request, and empty text is ignored.
			if (resultCode == RESULT_OK) {
				String recognizedSpeech = VnoteHelper.joinStrings(data.getStringArrayListExtra("android.speech.extra.RESULTS"));
				DebugLog.logDebug(6, "VOICE_RECOGNITION_INTENT", "VOICE_RECOGNITION_INTENT" + " request code" + requestCode + "body:" + recognizedSpeech);

				if (!TextUtils.isEmpty(recognizedSpeech)) {
					if (requestCode == 10) {
						VnoteHelper.handleVoiceCommand(this, recognizedSpeech);
					} else {
						VnoteHelper.handleVoicePlay(this, recognizedSpeech);
					}
				}
			}
		} else if (requestCode == 13) {
			if (resultCode == RESULT_OK && (data != null ? data.getBooleanExtra("extra_privacy_info_saved", false) : false)) {
				VnoteHelper.showNotice(getBaseContext(), getString(R.string.toast_message_pref_saved));
			}
		} else if (requestCode == 14) {
			if (resultCode == RESULT_OK && (data != null ? data.getBooleanExtra("show_dialog", false) : false)) {
				dialogManager.showDialog(353);
			}
		} else if (requestCode == 120) {
			if (resultCode == RESULT_CANCELED) {
				DebugLog.logInfo(0, "InAppUpdate: App closes, Because user canceled IMMEDIATE update");
				finish();
			}
		} else if (requestCode == 121) {
			if (resultCode == RESULT_CANCELED) {
				DebugLog.logInfo(0, "InAppUpdate: User canceled FLEXIBLE update");
			}
		}
	}

	public void onAutoBackup(View view) {
		AutoExportDialog.scheduleAutoExport(this, "Inbox");
	}

	/**
	 * The update-installed dialog (29) has been answered: it leaves the queue, so the next
	 * install builds it afresh with its new note.
	 */
	@Override
	protected void finishUpgradeFlow(boolean isUserCancel) {
		dialogManager.removeDialog(29);
	}

	/** The status bar takes the brand colour of the current theme. */
	private void applyInboxColors() {
		BrandTheme.applyStatusBarColor(this);
	}

	/**
	 * The toolbar takes the brand colour of the current theme, and its title and icons the colour
	 * BrandTheme gives toolbar text: the theme it was inflated in may be an earlier one.
	 */
	private void applyToolbarTheme() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setBackgroundColor(BrandTheme.getPrimaryColor(getBaseContext()));
			int textColor = BrandTheme.isWhiteToolbar() ? Color.WHITE : Color.BLACK;
			toolbar.setTitleTextColor(textColor);
			for (Drawable icon : new Drawable[] {toolbar.getNavigationIcon(), toolbar.getOverflowIcon()}) {
				if (icon != null) {
					// mutate gives the icon its own state, so the tint does not spread to other
					// users of the same drawable resource.
					icon.mutate().setTint(textColor);
				}
			}
		}
	}

	/**
	 * Pending swipe actions are cleared before the activity leaves.
	 */
	@Override
	public void onBackPressed() {
		getCacheAdapter().clearPendingActions();
		super.onBackPressed();
	}

	public void onChatbot(View view) {
		openChatbot();
	}

	/**
	 * The call button dials voicemail; the download button retries retrieval and tells the user.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == callVoicemailButton) {
			VnoteHelper.launchVoicemail(this);
		} else if (view == downloadPendingButton) {
			app.permission.WorkMessageHandler.getInstance().retryRetrieve();
			VnoteHelper.showNotice(getBaseContext(), getString(R.string.dialog_message_retry_download));
		}
	}

	/**
	 * Retail mode or a pending exit finishes the activity; otherwise only the language is tracked.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DebugLog.logInfo(6, "CM_VnoteInbox onConfigurationChanged " + this + " newConfig " + newConfig);

		super.onConfigurationChanged(newConfig);

		if (CM_App.isExiting())
		{
			finish();
			return;
		}

		if (CM_App.isRetailMode(getApplicationContext())) {
			finish();
		} else {
			String language = newConfig.locale.getLanguage();

			if (!language.equals(currentLanguage)) {
				currentLanguage = language;
			}
		}
	}

	/**
	 * Startup runs in a fixed order. A pending exit, the combo-app hand-off, retail mode and a
	 * non-owner user each end the activity right after super.onCreate. Otherwise it becomes
	 * current activity for folder 3, clears a stale is_updating flag, sets dirId, applies the
	 * theme, requests permissions, inflates views, builds the query and adapter, registers
	 * listeners and acts on the launch intent's upgrade actions. A missing OOBE or a non-root
	 * instance finishes before the in-app update check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (CM_App.isExiting()) {
			super.onCreate(savedInstanceState);
			DebugLog.logInfo(6, "CM_VnoteInbox onCreate " + this + "  Pending app exit.  Calling finish()");
			CM_App.shutdown(this);
			finish();
			return;
		}

		// On an OMTP SIM the launcher hands on to the blue side's start screen.
		if (CM_App.shouldLaunchOmtpComboApp(getApplicationContext())) {
			super.onCreate(savedInstanceState);
			NavigationUtils.launchWelcome(this);
			finish();
			return;
		}

		if (CM_App.isRetailMode(getApplicationContext())) {
			super.onCreate(savedInstanceState);
			RetailNotice.show(this);
			finish();
			return;
		}

		DebugLog.logInfo(6, "CM_VnoteInbox onCreate " + this + " process name " + VnoteHelper.currentProcessName());

		// A non-owner user gets a notice and the task is removed, so nothing of the inbox is set
		// up.
		if (CM_App.isAdminUser(this) == false) {
			super.onCreate(savedInstanceState);
			DebugLog.logError(6, "onCreate not running as admin user");
			VvmAnalytics.logNonOwnerUser();
			SnackbarExitActivity.start(this,
					getResources().getString(R.string.toast_running_vvm_non_owner_user),
					R.drawable.vvm_drawer_avatar);
			finishAndRemoveTask();
			return;
		}

		VnoteManager.getInstance().setCurrentActivity(this, 3);

		// The frequency receiver starts only with phone-state and SMS permissions and when not
		// disabled; onRequestPermissionsResult starts it later once phone-state permission
		// arrives.
		if (PermissionHelper.hasPermission(this, "android.permission.READ_PHONE_STATE") && PermissionHelper.hasPermission(this, "android.permission.RECEIVE_SMS")
				&& !SM_FrequencyReceiver.isFrequencyDisabled(getApplicationContext())) {
			DebugLog.logInfo(3, "SMF: User granted Phone permission. Calling initializeFreqencyReceiver()");
			SM_FrequencyReceiver.initializeFrequencyReceiver(VnoteManager.getAppContext());
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// bindAdapter freezes the list and shows the refresh spinner while is_updating is true.
		// Clearing a leftover true at startup keeps the inbox from opening frozen.
		if (prefs.getBoolean("is_updating", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("is_updating", false);
			editor.apply();
		}

		// dirId feeds reloadData's selection and every processSelection call, so it must be set
		// before onResume's first reload.
		dirId = 3;

		startAppWorkerIfPermitted();

		// initialLaunch is true only for a fresh start, not for a recreation from saved state.
		// onResume and onPause both clear it, so the upgrade check in reloadData and the startup
		// dialog only run on the first resume.
		initialLaunch = savedInstanceState == null;

		if (SM_InboxDialogActivity.personalizeDialogShown) {
			DebugLog.logInfo(6, "CM_VnoteInbox onCreate : resetting mShownPersonalizeDialog to false " + this);
			SM_InboxDialogActivity.personalizeDialogShown = false;
		}

		VnoteHelper.applyTheme(this);

		super.onCreate(savedInstanceState);

		// While a permission message is pending, requestAllPermissions is skipped. showPermissionDialogs
		// handles it on resume.
		if (TextUtils.isEmpty(permissionMessage))
			permissionDialogsShowing = PermissionHelper.requestAllPermissions(this);

		setContentView(R.layout.activity_vnote);

		applyInboxColors();

		// query must be set before the first reloadData, which takes the part after INBOX_QUERY
		// from it.
		query = currentQuery();

		currentLanguage = Locale.getDefault().getLanguage();

		initSearchFragment();
		applyToolbarTheme();

		VnoteManager.addListener(this);
		VnoteManager.getInstance().addListener(this);
		VnoteManager.getInstance().addCountListener(this);
		VnoteManager.getInstance().addLineListener(this);
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		if (am != null)
		{
			DebugLog.logInfo(28, "MemoryClass = %dMB LargeMemoryClass = %dMB", am.getMemoryClass(), am.getLargeMemoryClass());
		}

		autoUpdateAvailable = VnoteManager.isAutoUpdateAllowed();

		Intent i = getIntent();

		// Check for dynamic links and display Subscription Dialog, if enabled.
		checkDynamicLink();

		// The upgrade-check launch action shows download dialog 8 while a download runs without
		// install permission, otherwise goes through handleUpgradeFlow with true; without install
		// support it shows dialog 12.
		if ("com.sprint.action.UPGRADE_CHECK".equals(i.getAction())) {
			// Marks the check as done, so reloadData does not run its own upgrade check.
			upgradeCheckDone = true;
			Bundle b = i.getExtras();
			if (b != null) {
				upgradePromptShown = b.getBoolean("com.sprint.ce.updater.EXTRA_NO_PROMPT");
			}
			DebugLog.logDebug(6, "Upgrade Canceled " + (upgradePromptShown ? "Mandatory" : "Optional"));

			if (UpgradeManager.isInstallSupported()) {
				if (!UpgradeManager.hasInstallPermission() && UpgradeManager.getInstance().isDownloading()) {
					dialogManager.showDialog(8);
				} else {
					handleUpgradeFlow(upgradeCheckDone);
				}
			} else {
				dialogManager.showDialog(12);
			}
		} else if ("com.lanrerex.app.vnotes.ACTION_AUTO_UPDATE_INSTALLED".equals(i.getAction())) {
			// Display UPDATE installed dialog, this will only be shown once
			UpgradeManager.getInstance().setUpgradeFlags(false, null);
			// After an auto-update install the forced flag is dropped, the note kept, dialog 29
			// queued and the upgrade flags cleared with an empty note; a fresh start also opens
			// the OOBE screen.
			upgradePromptShown = false;
			upgradeNote = UpgradeManager.getInstance().getUpgradeNote();
			dialogManager.showDialogPriority(29, 10);
			UpgradeManager.getInstance().setUpgradeFlags(false, "");

			if (savedInstanceState == null) {
				showOobeScreen();
			}
		} else if (UpgradeManager.getInstance().isForced()) {
			// updateForceUpgradeDenialCount(true) runs only when upgradePromptShown was set, which
			// is then cleared.
			UpgradeManager.getInstance().setUpgradeFlags(false, null);
			if (upgradePromptShown) {
				updateForceUpgradeDenialCount(true);
				upgradePromptShown = false;
			}

			upgradeNote = UpgradeManager.getInstance().getUpgradeNote();
			dialogManager.showDialogPriority(29, 10);
			UpgradeManager.getInstance().setUpgradeFlags(false, "");
		} else if ("com.lanrerex.app.vnotes.ACTION_UPDATE_COMPLETED".equals(i.getAction())) {
			DebugLog.logDebug(6, "Received CM_UpgradeManager.ACTION_UPDATE_COMPLETED");
			VnoteManager.getInstance().setClientUpgradedAutomatic(true);
			UpgradeManager.getInstance().setUpgradeFlags(false, null);
			dialogManager.showDialogPriority(29, 10);
			if (upgradePromptShown) {
				updateForceUpgradeDenialCount(true);
				upgradePromptShown = false;
			}
		}

		Bundle extras = i.getExtras();

		if (extras != null && extras.getBoolean("show_navigation_menu", false)) {
			NavigationMenu menu = drawer;
			if (menu != null)
			{
				menu.openDrawer();
			}
		}

		// PlanOptionsHelper keeps the dialogManager of this moment; plan options are offered now
		// only while the ad experience has not been shown.
		if (planOptions == null) {
			planOptions = new PlanOptionsHelper(dialogManager);
		}

		if (planOptions != null) {
			if (planOptions.isAdExperienceShown() == false) {
				planOptions.displayPlanOptions(false);
			}
		}

		registerAirplaneModeReceiver(this);
		setAirplaneModeListener(this);
		// Until the OOBE has been shown, the inbox hands over to it and finishes.
		if (SM_OOBE_MainActivity.getShowOobe(this) == 0)
		{
			showOobeScreen();
			finish();
			return;
		}

		// An inbox that is not the root of its task finishes, leaving the root instance.
		if (!isTaskRoot())
		{
			finish();
			return;
		}

		updateManager = new InAppUpdateManager2();
		DebugLog.logInfo(6, "onCreate: calling checkForUpdate %s", updateManager);
		updateManager.checkForUpdate(this);

		VnoteHelper.checkPendingCustomFolderDeletion();

		SM_FrequencyReceiver.register(this);

		DebugLog.logInfo(6, "CM_VnoteInbox onCreate done " + this);
	}

	public void onCreateNewFolder(View view)
	{
		createFolder();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (super.onCreateOptionsMenu(menu))
			return true;

		getMenuInflater().inflate(R.menu.inbox_menu, menu);

		return true;
	}

	/**
	 * Teardown mirrors onCreate: the exit, combo, retail and non-owner cases set nothing up, so
	 * they stop right after super.onDestroy. Otherwise scheduled events and cached messages are
	 * cancelled, the exit time stored, subscription data persisted, the adapter's cursor closed
	 * and listeners removed.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (CM_App.isExiting() || CM_App.shouldLaunchOmtpComboApp(getApplicationContext())
				|| CM_App.isRetailMode(getApplicationContext()))
		{
			return;
		}

		DebugLog.logInfo(6, "CM_VnoteInbox onDestroy " + this);

		if (CM_App.isAdminUser(this) == false) {
			DebugLog.logError(6, "CM_VnoteInbox onDestroy: not running as admin user");
			finish();
			return;
		}

		// make sure we wipe scheduled events
		VnoteManager.getInstance().cancelScheduledEvents();

		cancelCacheMessages();

		// store the timestamp of leaving the inbox (in seconds)
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		// Stored in seconds: 1,700,000,000,123 ms is saved as 1,700,000,000.
		editor.putLong("preference_inbox_exit_timestamp", System.currentTimeMillis() / 1000L);
		editor.commit();

		SubscriptionManager2.persist(getApplicationContext());

		if (adapter != null)
		{
			Cursor c = getCacheAdapter().getCursor();
			if (c != null && !c.isClosed())
				c.close();
		}

		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.unregisterOnSharedPreferenceChangeListener(this);

		VnoteManager.removeListener(this);
		VnoteManager.getInstance().removeListener(this);
		VnoteManager.getInstance().removeStateListener(this);
		VnoteManager.getInstance().removeMoveListener(this);

		CM_App.removeActivity(this);
	}

	public void onHelp(View view) {
		openHelp();
	}

	/**
	 * Only one row's name scrolls at a time: the previous row goes back to end ellipsis, and the
	 * new one gets marquee unless it is a summary row whose visible summary and non-empty name
	 * keep ellipsis.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id)
	{
		VnoteListAdapter.SummaryViewHolder summaryHolder = null;

		if (lastSelectedHolder != null)
		{
			// Deselected. Make sure the text is truncated appropriately.
			lastSelectedHolder.nameText.setEllipsize(TextUtils.TruncateAt.END);
			lastSelectedHolder = null;
		}

		VnoteListAdapter.ItemViewHolder currentHolder = (VnoteListAdapter.ItemViewHolder) selectedItemView.getTag();
		if (currentHolder instanceof VnoteListAdapter.SummaryViewHolder)
		{
			summaryHolder = (VnoteListAdapter.SummaryViewHolder) currentHolder;
		}

		if (summaryHolder != null && summaryHolder.summaryText.isShown() && !TextUtils.isEmpty(currentHolder.nameText.getText()))
		{
			// a visible summary keeps the caller id from scrolling
			currentHolder.nameText.setEllipsize(TextUtils.TruncateAt.END);
		}
		else
		{
			// Selected now so make text scroll.
			currentHolder.nameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		}
		lastSelectedHolder = currentHolder;
	}

	/**
	 * Back with no opened row resets vvm_alert_done, logs the exit and goes back, consuming the
	 * key; with a row open the base class handles it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && getCacheAdapter().getSelectedPosition() == -1)
		{
			VvmAnalytics.logEvent("VVM_EXIT_BACK");
			SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			prefsEditor.putBoolean("vvm_alert_done", false);
			prefsEditor.commit(); // allow for alert dialog after back
			onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		DebugLog.logInfo(6, "CM_VnoteInbox onNewIntent " + this);
		super.onNewIntent(intent);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView)
	{
		if (lastSelectedHolder != null)
		{
			lastSelectedHolder.nameText.setEllipsize(TextUtils.TruncateAt.END);
			lastSelectedHolder = null;
		}
	}

	/**
	 * Items the base class does not claim are handled here, and true is returned for every item,
	 * handled or not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (super.onOptionsItemSelected(item))
			return true;

		Map<String, String> params = null;

		switch (item.getItemId())
		{
		case R.id.action_compose_vnote:
			VnoteHelper.startRecordForm(this, 100, 0);
			break;
		case R.id.action_retry_download:
			app.permission.WorkMessageHandler.getInstance().retryRetrieve();
			VnoteHelper.showNotice(getBaseContext(), getString(R.string.dialog_message_retry_download));
			break;
		case R.id.action_search:
		{
			// only search a non-empty inbox
			RecyclerView.Adapter listAdapter = adapter;
			// Search opens only for a non-empty list, or before any adapter exists.
			if (listAdapter == null || listAdapter.getItemCount() >= 1) {
				openSearchResults();
			}
			break;
		}
		case R.id.action_sort:
			params = new HashMap<>();
			params.put("SORT_BY", "Inbox");
			VvmAnalytics.logEventWithParams("VVM_OVERFLOW_SORT_BY", params);
			break;
		case R.id.menu_resync:
		{
			swipeRefresh.setRefreshing(true);
			requestResync("MENU_RESYNC");
			break;
		}
		case R.id.sort_by_caller:
			params = new HashMap<>();
			params.put("SORT_BY_CALLER", "Inbox");
			VvmAnalytics.logEventWithParams("VVM_OVERFLOW_SORT_BY", params);
			// Sort mode 4 sorts by caller and 0 by date; reloadData picks the mode up through
			// getSortOrder.
			SM_VnoteLazyLoadActivity.setSortMode(4);
			reloadData();
			break;
		case R.id.sort_by_date:
			params = new HashMap<>();
			params.put("SORT_BY_DATE", "Inbox");
			VvmAnalytics.logEventWithParams("VVM_OVERFLOW_SORT_BY", params);
			SM_VnoteLazyLoadActivity.setSortMode(0);
			reloadData();
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Removes pending upgrade messages and the wait timer with its dialog, and clears
	 * autoUpdateChecked and initialLaunch. The timer deadline stays set, so a later
	 * onSaveInstanceState can still save it.
	 */
	@Override
	protected void onPause()
	{
		DebugLog.logInfo(6, "CM_VnoteInbox onPause " + this);

		super.onPause();

		autoUpdateChecked = false;

		if (cacheHandler != null)
		{
			if (cacheHandler.hasMessages(0)) {
				cacheHandler.removeMessages(0);
				DebugLog.logDebug(6, "removeHandlerMessages upgrade - mHandler.removeMessages(EVT_UPGRADE)");
			}

			if (cacheHandler.hasMessages(1))
			{
				cacheHandler.removeMessages(1);
			}

			if (cacheHandler.hasMessages(2))
			{
				cacheHandler.removeMessages(2);
			}

			if (cacheHandler.hasMessages(3))
			{
				DebugLog.logInfo(6, "removeHandlerMessages EVT_PROVISIONING_WAIT_TIMER");
				cacheHandler.removeMessages(3);
				dialogManager.removeDialog(14);
				mProvisioningWaitDialog = null;
			}

			SubscriptionDialogs.getInstance().cancelPendingMessages();
		}

		initialLaunch = false;

		// The activity stops being VnoteManager's current one, which subscription events check
		// before showing their dialogs.
		VnoteManager.getInstance().setCurrentActivity(null, 0);
	}

	/**
	 * Retry download is removed while MWI is hidden and disabled while a retry runs. With items,
	 * the sort entry matching sortMode gets the accent colour and the other the normal text
	 * colour; an empty list loses search and sort. Feature flags remove resync and compose.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (super.onPrepareOptionsMenu(menu))
			return true;

		if (!mwiShown)
		{
			menu.removeItem(R.id.action_retry_download);
		}
		else if (VnoteHelper.isRetryDownloadRunning(getApplicationContext()))
		{
			MenuItem item = menu.findItem(R.id.action_retry_download);
			if (item != null)
				item.setEnabled(false);
		}
		else
		{
			MenuItem item = menu.findItem(R.id.action_retry_download);
			if (item != null)
				item.setEnabled(true);
		}

		RecyclerView.Adapter listAdapter = adapter;
		if (listAdapter != null && listAdapter.getItemCount() > 0)
		{
			MenuItem item = menu.findItem(R.id.action_sort);
			if (item != null)
			{
				item.getSubMenu().clearHeader();
				int itemColor;
				if (VnoteManager.getInstance().getThemeMode() == 1)
				{
					itemColor = BrandTheme.getTextColor1(getBaseContext());
				}
				else
				{
					itemColor = ContextCompat.getColor(getBaseContext(), R.color.white);
				}

				MenuItem sortByTime = menu.findItem(R.id.sort_by_date);
				MenuItem sortByCallerId = menu.findItem(R.id.sort_by_caller);

				tintMenuTitle(sortByTime, SM_VnoteLazyLoadActivity.sortMode == 0 ? BrandTheme.getAccentColor(getBaseContext()) : itemColor);
				tintMenuTitle(sortByCallerId, 4 == SM_VnoteLazyLoadActivity.sortMode ? BrandTheme.getAccentColor(getBaseContext()) : itemColor);
			}
		}
		else
		{
			menu.removeItem(R.id.action_search);
			menu.removeItem(R.id.action_sort);
		}

		if (!FeatureFlags.resyncEnabled)
			menu.removeItem(R.id.menu_resync);
		if (!FeatureFlags.composeEnabled)
			menu.removeItem(R.id.action_compose_vnote);

		return true;
	}

	/**
	 * The permission request is over, so consumeNonPermanentError works again. Request 6 with its
	 * first permission granted calls the voicemail number. An empty result means a canceled
	 * request and returns before checkAlerts and super. Otherwise it reruns checkAlerts, starts
	 * the frequency receiver with phone-state permission, schedules backup with accounts
	 * permission, then passes the result to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		DebugLog.logInfo(3, "onRequestPermissionsResult: results for %d permissions", grantResults.length);
		permissionDialogsShowing = false;
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 6) {
			startActivity(new Intent(Intent.ACTION_CALL)
					.setData(Uri.parse("tel:" + VnoteHelper.getVoicemailNumber())));
		}

		if (permissions.length == 0 || grantResults.length == 0)
		{
			DebugLog.logError(3,
					"onRequestPermissionsResult: Permission request canceled. Was requestPermissions called while one was still pending?");
			return;
		}

		checkAlerts();

		if (PermissionHelper.hasPhoneStatePermission(getBaseContext())) {
			DebugLog.logInfo(3, "onRequestPermissionsResult: User granted Phone permission. Calling initializeFreqencyReceiver()");
			SM_FrequencyReceiver.initializeFrequencyReceiver(getBaseContext());
			SM_FrequencyReceiver.triggerAction(getBaseContext(), "com.lanrerex.app.vnotes.intent.action.GET_TELECOM_IDENTIFIERS_API");
		}

		if (PermissionHelper.hasAccountsPermission(getBaseContext()))
			VnoteManager.getInstance().scheduleBackup();

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		checkBackupBanner(false);
	}

	@Override
	protected void onRestart()
	{
		DebugLog.logInfo(6, "CM_VnoteInbox onRestart " + this);
		super.onRestart();
	}

	/**
	 * Only a deadline still in the future is rescheduled, with the time left. Example: deadline
	 * 1,000,090,000 restored at 1,000,030,000 schedules 60000 ms.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		long expectedProvisioningTimeoutTimeMs = savedInstanceState.getLong("PROVISIONING_TIMEOUT_TIME", -1L);

		BundleFormatter.appendBundle(new StringBuilder(), savedInstanceState);
		DebugLog.logInfo(6, "CM_VnoteInbox onRestoreInstanceState expectedProvisioningTimeoutTimeMs %d %s", expectedProvisioningTimeoutTimeMs, this);
		if (expectedProvisioningTimeoutTimeMs > System.currentTimeMillis())
		{
			scheduleRetry(expectedProvisioningTimeoutTimeMs - System.currentTimeMillis());
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A recreated activity stops right after super. Otherwise it shows at most one of OOBE, a
	 * permission dialog or the startup dialogs, reloads the list, restores the MWI section from
	 * preferences, becomes current activity, refreshes the menu and upgrade button, schedules a
	 * rate-us check, and updates swipe, update, drawer and backup banner state.
	 */
	@Override
	protected void onResume()
	{
		DebugLog.logInfo(6, "CM_VnoteInbox onResume " + this);

		super.onResume();
		if (recreated)
			return;

		// tune into phone volume when not playing any
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		DebugLog.logInfo(3, "SMF: threadID in onResume() of CM_VnoteInbox = " + android.os.Process.myTid());

		if (SM_OOBE_MainActivity.getShowOobe(this) == 0) {
			showOobeScreen();
		} else if (showPermissionDialogs() == false) {
			// only show one dialog at a time
			showStartupDialogs();
			checkProvisionedState();
		}

		if (PermissionHelper.hasRequiredPermissions(this))
		{
			VnoteHelper.showPendingDialogs(this, dialogManager);
		}

		selectionMode = false;
		reloadData();

		setMwiVisible(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("preference_vnotes_mwi", false));

		refreshList();

		VnoteManager.getInstance().setCurrentActivity(this, 3);

		if (BuildFlags.removeProvisionWaitOnResume)
			removeProvisionWaitAlert();

		invalidateOptionsMenu();

		initialLaunch = false;

		showUpgradeToPremium();

		final CM_VnoteInbox inbox = this;
		// The rate-us check runs 5 seconds later, only if the activity is still resumed and not in
		// landscape.
		new Handler().postDelayed(
			() -> {
				if (inbox.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
						&& inbox.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
					DebugLog.logInfo(3, "onResume: Delayed calling checkShowRateUsFragment");
					inbox.checkShowRateUs("DelayedOnResume");
				} else {
					DebugLog.logInfo(3, "onResume: Delayed not calling checkShowRateUsFragment");
				}
			}, 5000L);

		// The folders-will-be-deleted flag is dropped for a user neither on trial nor provisioned;
		// otherwise callback 166 is raised through VttService.
		if (VnoteHelper.shouldShowFoldersWillBeDeletedDialog(getBaseContext())) {
			boolean mayBeProvisioned = VnoteManager.isProvisioned();
			if (!VnoteManager.getCachedSubscription().isOnFreeTrial() && !mayBeProvisioned) {
				VnoteHelper.setShowFoldersWillBeDeletedDialog(getBaseContext(), false);
			} else {
				VttService.getInstance().invokeUiCallback(166, 0L, 0L, null, true);
			}
		}

		// Archive swipe stays off while the inbox is on the SD card.
		pendingAdapter.setSwipeEnabled(!AutoExportDialog.isInboxOnSdcard());

		if (updateManager != null)
			updateManager.resumeUpdate();

		drawer.refreshMenus();
		checkBackupBanner(false);
	}

	/**
	 * Saves the deadline only while in the future, so an expired or absent timer is not restored.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		DebugLog.logInfo(6, "CM_VnoteInbox onSaveInstanceState expectedProvisioningTimeoutTimeMs %d %s", mProvisioningTimeoutTimeMsec, this);
		if (mProvisioningTimeoutTimeMsec > System.currentTimeMillis())
		{
			outState.putLong("PROVISIONING_TIMEOUT_TIME", mProvisioningTimeoutTimeMsec);
		}

		super.onSaveInstanceState(outState);
	}

	public void onSettings(View view) {
		drawer.closeDrawer();
		openSettings();
	}

	/**
	 * A filter change requeries only when the id differs. The value is read from default
	 * preferences with default 0, so a removed key selects filter 0, not 99999.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key)
	{
		if (key.equals("preference_inbox_filter"))
		{
			int filterId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("preference_inbox_filter", 0);
			if (pendingAlertId != filterId)
			{
				pendingAlertId = filterId;
				refreshQuery();
			}
		}
		else if (key.equals("inbox_stored_on_sdcard"))
		{
			pendingAdapter.setSwipeEnabled(!AutoExportDialog.isInboxOnSdcard());
		}
	}

	/**
	 * The launch and user-agent events are sent once, guarded by VnoteManager's launch-reported
	 * flag.
	 */
	@Override
	protected void onStart()
	{
		DebugLog.logInfo(6, "CM_VnoteInbox onStart " + this);

		super.onStart();

		if (VnoteManager.isLaunchReported() == false)
		{
			VvmAnalytics.logEvent("VVM_LAUNCH");
			String ua = VnoteManager.getCachedLocale();
			Map<String, String> params = new HashMap<>();
			params.put("USER_AGENT", ua);
			VvmAnalytics.logEventWithParams("VVM_USER_AGENT", params);
			VnoteManager.setLaunchReported(true);
		}
	}

	/**
	 * The in-app update install listener is released on each stop; onResume calls resumeUpdate
	 * again.
	 */
	@Override
	protected void onStop()
	{
		DebugLog.logInfo(6, "CM_VnoteInbox onStop " + this);

		super.onStop();

		if (updateManager != null)
			updateManager.unregisterInstallListener();
	}

	public void onSubmitFeedback(View view) {
		submitFeedback();
	}

	/**
	 * Leaving action mode clears selection, pending ids and selectionDirty, re-enables
	 * pull-to-refresh per the resync flag, re-enables swipes and resumes the auto-play paused in
	 * onCreateActionMode.
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		selectionDirty = false;

		if (pendingVnoteIds != null)
			pendingVnoteIds.clear();

		actionMode = null;
		swipeRefresh.setEnabled(FeatureFlags.resyncEnabled);
		swipeRefresh.setRefreshing(false);

		getCacheAdapter().clearSelection();

		listAdapter.setSwipeEnabled(true);
		pendingAdapter.setSwipeEnabled(!AutoExportDialog.isInboxOnSdcard());

		getCacheAdapter().enableAutoPlay();
	}

	/**
	 * Called once a permission result grants what the inbox needs: the pending dialogs that
	 * onResume skipped without the required permissions are shown now.
	 */
	public void resumeAfterPermissions() {
		VnoteHelper.showPendingDialogs(this, dialogManager);
	}

	/**
	 * The background worker is queued only with the required permissions; onCreate calls this on
	 * each normal start.
	 */
	public void startAppWorkerIfPermitted() {
		if (PermissionHelper.hasRequiredPermissions(getBaseContext())) {
			AppWorker.enqueueStartNow();
		}
	}

	@Override
	public void onSaveItem(int index) {
		getCacheAdapter().removeAt(index);
		moveSingleVnote(5, index);
	}

	/**
	 * Sets the selection for alertId and reloads at once.
	 */
	protected void changeQuery(int alertId)
	{
		query = buildQuery(alertId);
		DebugLog.logDebug(6, "query changed to " + query);
		reloadData();
	}

	/**
	 * The menu, upgrade button and drawer are refreshed for the new airplane mode state.
	 */
	@Override
	public void onAirplaneModeChanged() {
		invalidateOptionsMenu();
		showUpgradeToPremium();
		drawer.refreshMenus();
	}

	/**
	 * Sets pending plan code 14 and shows subscription dialog 322; the pending code then hides the
	 * upgrade button in showUpgradeToPremium.
	 */
	public void subscribe(View view)
	{
		VnoteManager.getCachedSubscription().setPendingPlanCode(14);
		dialogManager.showDialog(322);
		VvmAnalytics.logEvent("UPGRADE_TO_PREMIUM");
	}

	/**
	 * Builds the CAB menu with a custom title view showing the selected count, keeps select-all
	 * always on the bar, and pauses auto-play until onDestroyActionMode.
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		mode.getMenuInflater().inflate(R.menu.inbox_context_menu, menu);
		VoicemailEventLogger.logFromSource("VVM_MULTI_SELECT", dirId);

		mode.setCustomView(View.inflate(getApplicationContext(),
				VnoteManager.getInstance().resolveThemeAttr(this, 10, R.layout.check_all_layout), null));

		(selectedCountView = (TextView) mode.getCustomView().findViewById(R.id.titleCheckAll)).setText(String.valueOf(getCacheAdapter().getSelectedCount()));
		(selectAllItem = menu.findItem(R.id.menu_select_all)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		getCacheAdapter().pauseAutoPlay();
		return true;
	}

	/**
	 * The first call builds the adapter and its listeners and returns; later calls redraw all rows
	 * and freeze the list with the spinner on while is_updating is set. The cache reaches the
	 * adapter only on the first call.
	 */
	@Override
	protected void bindAdapter(VnoteCache cache) {
		RecyclerView.Adapter listAdapter = adapter;
		if (listAdapter == null) {

			// Create Adapter, if not present
			VnoteListAdapter vnoteAdapter = new VnoteListAdapter(this, recyclerView);
			adapter = vnoteAdapter;

			mapAdapter(vnoteAdapter);

			getCacheAdapter().setDataSource(cache);

			recyclerView.setAdapter(adapter);

			// Register ourselves to listen to events raised by the adapter
			getCacheAdapter().setSelectionListener(this);
			getCacheAdapter().setActionListener(this);
			getCacheAdapter().setPlaybackListener(this);

			// A tap plays the note at the tapped position.
			adapter.setOnItemClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int itemPosition = CM_VnoteInbox.this.recyclerView.getChildAdapterPosition(view);
						Log.i("CM_VnoteInbox", "onClick: IND itemPosition" + itemPosition);

						CM_VnoteInbox.this.playVnoteAt(itemPosition);
					}
				});

			// Long-press starts action mode unless one is running: pull-to-refresh and both swipes
			// are turned off, any earlier selection is cleared, and the pressed row is selected.
			adapter.setOnItemLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (CM_VnoteInbox.this.actionMode != null) {
						return false;
					}

					CM_VnoteInbox.this.swipeRefresh.setEnabled(false);
					CM_VnoteInbox.this.swipeRefresh.setRefreshing(false);

					int itemPosition = CM_VnoteInbox.this.recyclerView.getChildAdapterPosition(view);

					// a recycled row loses its adapter position, recover it from the tag
					if (itemPosition == -1 && view.getTag() != null && view.getTag() instanceof Integer)
						itemPosition = (Integer) view.getTag();

					CM_VnoteInbox.this.getCacheAdapter().clearSelection();

					if (CM_VnoteInbox.this.getCacheAdapter().getSelectedPosition() != -1) {
						// de-select opened item if any
						CM_VnoteInbox.this.getCacheAdapter().setPendingAction(CM_VnoteInbox.this.getCacheAdapter().getSelectedPosition(), 0);
					}
					CM_VnoteInbox inbox = CM_VnoteInbox.this;
					// The action mode is started before toggleSelection.
					// onItemSelectionChanged returns at once while actionMode is null, so the
					// reverse order would leave the count and menu unset.
					inbox.actionMode = inbox.startSupportActionMode(inbox);

					CM_VnoteInbox.this.listAdapter.setSwipeEnabled(false);
					CM_VnoteInbox.this.pendingAdapter.setSwipeEnabled(false);

					CM_VnoteInbox.this.getCacheAdapter().toggleSelection(itemPosition);

					return true;
				}
			});

			adapter.setOnItemTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (CM_VnoteInbox.this.actionMode == null) {
						return false;
					}

					Log.i("CM_VnoteInbox", "onTouch: IND mIsScrolling" + CM_VnoteInbox.this.mustRefresh);
					// Ignore if scrolling
					if (CM_VnoteInbox.this.mustRefresh) {
						return false;
					}

					// In action mode every event but ACTION_UP is consumed, so a tap toggles the
					// row once, and the mode ends when the last row is deselected.
					if (event != null && event.getAction() != MotionEvent.ACTION_UP) {
						// Handle only tap not other actions
						return true;
					}
					int itemPosition = CM_VnoteInbox.this.recyclerView.getChildAdapterPosition(view);

					if (itemPosition == -1 && view.getTag() != null && view.getTag() instanceof Integer)
						itemPosition = (Integer) view.getTag();

					CM_VnoteInbox.this.getCacheAdapter().toggleSelection(itemPosition);

					// nothing selected anymore, leave selection mode
					if (CM_VnoteInbox.this.getCacheAdapter().getSelectedCount() == 0) {
						CM_VnoteInbox.this.actionMode.finish();
					}

					return true;
				}
			});
			return;
		}

		listAdapter.notifyDataSetChanged();

		boolean isUpdating = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("is_updating", false);
		recyclerView.setLayoutFrozen(isUpdating);
		swipeRefresh.setRefreshing(isUpdating);
	}

	/**
	 * Decides on the ad opt-out dialog and the plan list dialog, using the DialogQueue given at
	 * construction and the application context.
	 */
	private class PlanOptionsHelper
	{
		public DialogQueue dialogManager;
		private Context context;

		PlanOptionsHelper(DialogQueue mgr)
		{
			dialogManager = mgr;
			context = VnoteManager.getAppContext();
		}

		/**
		 * Does nothing while an update-based subscription request is pending. With an active
		 * ad-supported plan and no eligibility for all plans, the opt-out dialog is shown the
		 * first time; after that, or without such a plan, plan options show only for a client
		 * update.
		 */
		private void displayPlanOptions(boolean clientupdate)
		{
			if (VnoteManager.isUpdateBasedSubscriptionPending())
			{
				DebugLog.logDebug(3, "In DisplayPlanOptions -> PostClientUpdate = " + clientupdate);
				return;
			}

			SubscriptionManager2 subscriptions = VnoteManager.getCachedSubscription();

			boolean isAdOptOutEligible = SubscriptionManager2.hasActiveAdSupportedPlan();
			DebugLog.logDebug(3, "isAdOptOutPlaninEligiblePlans = " + isAdOptOutEligible);
			if (isAdOptOutEligible && !SubscriptionManager2.isEligibleForAllPlans())
			{
				boolean isAdOptOutDialogDisplay = VnoteManager.isAdOptOutDialogShown(context);
				boolean isAdOptOutExpDisplay = isAdExperienceShown();
				if (!isAdOptOutDialogDisplay && !isAdOptOutExpDisplay)
				{
					// Both flags end true: showAdOptOutDialog clears the opt-out flag and sets the
					// experience flag, and the next line sets the opt-out flag, so later calls
					// skip this dialog.
					showAdOptOutDialog();
					VnoteManager.setAdOptOutDialogShown(VnoteManager.getAppContext(), true);
					return;
				}
				if (clientupdate)
				{
					showPlanOptions(subscriptions);
				}
			}
			else if (clientupdate)
			{
				showPlanOptions(subscriptions);
			}
		}

		private void setAdExperienceShown(boolean value)
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putBoolean("preference_ad_mrc_user_experince_shown", value);
			editor.commit();
		}

		private void showAdOptOutDialog()
		{
			dialogManager.showDialogPriority(32, 10);
			VnoteManager.setAdOptOutDialogShown(context, false);
			setAdExperienceShown(true);
		}

		/**
		 * Dialog 316 is queued only when at least one plan exists.
		 */
		private void showPlanOptions(SubscriptionManager2 subscriptions)
		{
			int size = subscriptions.getPlanCount(false);
			DebugLog.logDebug(3, "showPlanOptions. size = " + size);
			if (size > 0)
			{
				dialogManager.showDialogPriority(316, 10);
			}
		}

		/**
		 * Read by onCreate, which calls displayPlanOptions only while this is false.
		 */
		public boolean isAdExperienceShown()
		{
			return PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("preference_ad_mrc_user_experince_shown", false);
		}
	}
}
