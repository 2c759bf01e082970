/*
 * Runs the app's self-upgrade cycle: alarm-driven checks of a version XML file on an upgrade
 * server, a cache of the last answer kept in config values, and a download path that fetches a
 * version JSON, then the APK it names, checks that APK's signing against the installed app and
 * installs it. checkForUpgrade either answers its listener from the cache or starts an
 * HttpFetcher, whose onReady and onFetched callbacks parse the XML through UpgradeXmlParser and
 * UpgradeXmlHandler into an UpgradeInfo, store it and report it once. A two-minute timeout alarm
 * reports a fallback result if no answer arrives. finishCheck closes a cycle, and
 * scheduleNextCheck arms the next alarm from the cache age and limit or from the one-shot
 * nextCheckDelayMs. Static fields for the pending listener, cached info and progress flags are
 * shared by the singleton and its inner classes, and are mostly changed under the lock object.
 */
package app.net;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.CM_App;
import com.lanrerex.integration.file.CM_File;
import com.albebex.vvm.R;

import app.config2.FeatureFlags;
import app.config4.ConfigManager;
import app.http.HttpRequest;
import app.http.StringUtil;
import app.http.transaction.RequestTypes;
import app.logging.DebugLog;
import app.mms.ResponseTypes;
import app.telephony.LongHolder;
import com.dallenia.utils.ProvisioningStepTracker;
import com.dallenia.utils.ProvisioningStepTracker.ProvisioningStep;
import device.Clock;
import metrics.UpgradeReport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements both fetch callback interfaces because the manager itself receives the version XML
 * fetch events; UpgradeDownloader does the same for the JSON and APK fetches.
 */
public class UpgradeManager implements FetchCallback, HttpFetcher.Listener {
	/**
	 * Read once when the class loads, so a later change to config 20999 has no effect until the
	 * process restarts.
	 */
	public static final boolean featureEnabled = ConfigManager.getInstance().getInt(20999, 0, 0) == 1;
	private final int upgradeTimeout;

	/**
	 * Guards pendingCallback, cachedUpgrade, cachedAtTimeSec and the downloader's fetch state
	 * between the receivers, fetch callbacks and public calls.
	 */
	private final Object lock;
	/**
	 * True once the cache has been read from config or replaced by a response or timeout; after
	 * that checkForUpgrade reloads only the cache time, not the fields.
	 */
	private boolean cacheLoaded;
	/**
	 * Listener of the check in flight; every path that reports to it sets it to null under the
	 * lock, so a late response or timeout that finds it null reports nothing.
	 */
	private static UpgradeStatusListener pendingCallback = null;
	/**
	 * Last known server answer, or null after the cache expires or a response yields no info.
	 */
	private static UpgradeInfo cachedUpgrade = null;
	/**
	 * Seconds from Clock when cachedUpgrade was filled; 0 means no stored answer, and
	 * checkForUpgrade then goes to the network.
	 */
	private static long cachedAtTimeSec = 0L;
	private static UpgradeManager instance = null;

	UpgradeReport upgradeStats;

	/**
	 * Set just before the XML fetch starts and cleared on its response or by finishCheck; while
	 * set, checkForUpgrade returns 1 at once.
	 */
	private static boolean checkInProgress = false;
	/**
	 * True while the downloader is fetching the JSON or APK; UpgradeDownloader.start refuses a
	 * second run while it is set.
	 */
	private static boolean downloadInProgress = false;
	/**
	 * One-shot delay read by scheduleNextCheck: 0 means compute from the cache age, a positive
	 * value is used as is, a negative value arms no alarm; it is reset to 0 after each use.
	 */
	private static long nextCheckDelayMs = 0L;

	/**
	 * Current JSON-then-APK download run; finishCheck cancels it and checkAndPrompt creates a new
	 * one.
	 */
	private UpgradeDownloader downloadTask;

	/**
	 * Set by finishCheck and told a final status once, either by finishCheck itself or by the
	 * downloader's onStop.
	 */
	ResultCallback resultListener;

	HttpFetcher httpRequest;

	/**
	 * Set only through setUpgradeFlags and read through isForced.
	 */
	private boolean forcedUpgrade;

	private UpgradeInfo lastUpgradeInfo;

	/**
	 * Stays null until setUpgradeFlags gets a non-null note; getUpgradeNote turns null into an
	 * empty string.
	 */
	private String upgradeNote;

	/**
	 * True while a vendor update or APK install is under way; cleared when throttled, when
	 * installing starts, or when finishCheck ends the cycle.
	 */
	private boolean downloadStarted;

	/**
	 * Underscore-joined trail of event names for the current check, copied into upgradeStats on
	 * each logUpgradeEvent.
	 */
	private String moreInfo;

	/**
	 * Creates the manager on first use; since the constructor registers both broadcast receivers,
	 * that happens once per instance created here.
	 */
	public static UpgradeManager getInstance() {
		if (instance == null) {
			instance = new UpgradeManager();
		}
		return instance;
	}

	private UpgradeManager() {
		this.upgradeTimeout = 600000;
		this.cacheLoaded = false;
		this.downloadTask = null;
		this.resultListener = null;
		this.httpRequest = null;
		this.forcedUpgrade = false;
		this.upgradeNote = null;
		this.downloadStarted = false;
		this.moreInfo = "";
		this.upgradeStats = new UpgradeReport();

		// Repairs a missing or non-positive cache limit so later reads of config 1043 get the
		// default.
		int limitSec = ConfigManager.getInstance().getInt(1043, 0, 2592000);
		if (limitSec <= 0) {
			ConfigManager.getInstance().putInt(1043, 0, 2592000);
		}
		this.lock = new Object();

		// The receivers are registered on the application context, so they stay registered for the
		// life of the process rather than an activity.
		Context ctx = CM_App.getInstance().getApplicationContext();
		// From API 34 a context-registered receiver must say whether it is exported, otherwise
		// registration throws; both alarms come from this package, so not-exported is enough.
		if (Build.VERSION.SDK_INT >= 34) {
			ctx.registerReceiver(new UpgradeCheckReceiver(),
					new IntentFilter("com.sprint.action.UPGRADE_CHECK"), Context.RECEIVER_NOT_EXPORTED);
			ctx.registerReceiver(new TimeoutReceiver(),
					new IntentFilter("com.sprint.action.TIMEOUT_CHECK"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			ctx.registerReceiver(new UpgradeCheckReceiver(),
					new IntentFilter("com.sprint.action.UPGRADE_CHECK"));
			ctx.registerReceiver(new TimeoutReceiver(),
					new IntentFilter("com.sprint.action.TIMEOUT_CHECK"));
		}
	}

	/**
	 * Cancels the post-install alarm set by setUpdatedAlarm; PendingIntent matching ignores
	 * extras, so the rebuilt intent finds the armed one even if the config value changed.
	 */
	private void clearAlarm() {
		VnoteManager.cancelAlarm(createUpgradePendingIntent());
	}

	/**
	 * Returns 0 when the time was never stored or was reset, which canCheckNow treats as "check
	 * allowed now".
	 */
	private long getLastDownloadTime() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
		return prefs.getLong("preference_last_JSON_download_time", 0L);
	}

	/**
	 * Hands back the mandated-upgrade text of the cached answer, or null when there is no cache or
	 * the text is null or empty.
	 */
	public static String getCachedMandatedText() {
		if (cachedUpgrade != null &&
				cachedUpgrade.mandatedText != null &&
				cachedUpgrade.mandatedText.length() != 0) {
			return cachedUpgrade.mandatedText;
		}
		return null;
	}

	/**
	 * Targets the alarm receiver by class name with request code 0 and passes the cached
	 * update-list text (config 1291, written by storeCache) and the current build variant as
	 * extras.
	 */
	private PendingIntent createUpgradePendingIntent() {
		Intent intent = new Intent();
		intent.setClassName(VnoteManager.getAppContext(),
				"com.lanrerex.integration.upgrade.CM_UpgradeAlarmReceiver");
		intent.putExtra("AUTO_UPDATE_INSTALLED_EXTRA",
				ConfigManager.getInstance().getStringOr(1291, 0, ""));
		intent.putExtra("AUTO_UPDATE_APP_OLD_VERSION_EXTRA", CM_App.getBuildVariant());
		// FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
		return PendingIntent.getBroadcast(VnoteManager.getAppContext(), 0, intent, 167772160);
	}

	/**
	 * Returns the configured carrier value when it is one of four recognised values and "mvno"
	 * otherwise, for example any unlisted value becomes "mvno".
	 */
	private static String getCarrierVariant() {
		String carrier = ConfigManager.getInstance().getStringOr(17, 0, "sprint");
		if (carrier.contentEquals("sprint") ||
				carrier.contentEquals("boost") ||
				carrier.contentEquals("virgin") ||
				carrier.contentEquals("sprpre")) {
			return carrier;
		}
		return "mvno";
	}

	/**
	 * Same rule as getCachedMandatedText, for the version description text.
	 */
	public static String getCachedDescription() {
		if (cachedUpgrade != null &&
				cachedUpgrade.versionText != null &&
				cachedUpgrade.versionText.length() != 0) {
			return cachedUpgrade.versionText;
		}
		return null;
	}

	/**
	 * Fires two minutes after an XML fetch starts, unless onFetched or finishCheck cancelled the
	 * alarm first.
	 */
	class TimeoutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!"com.sprint.action.TIMEOUT_CHECK".equals(intent.getAction())) {
				return;
			}
			// Under the lock it races with onFetched; whichever runs first reports and nulls
			// pendingCallback, and the other finds it null and stays silent.
			synchronized (UpgradeManager.this.lock) {
				if (UpgradeManager.pendingCallback == null) {
					return;
				}
				// A not-newer answer is cached with the current time and stored, so the next
				// alarm-driven check can answer from cache instead of retrying at once.
				UpgradeInfo fallback = new UpgradeInfo();
				fallback.isNewer = false;
				UpgradeManager.cachedUpgrade = fallback;
				UpgradeManager.cachedAtTimeSec = Clock.getCurrentTimeSeconds();
				UpgradeManager.this.cacheLoaded = true;
				UpgradeManager.nextCheckDelayMs = 0L;
				// Status 3 is reported here, the same value onFetched treats as a failed fetch
				// with a 12-hour retry, but nextCheckDelayMs is set to 0 so the next alarm follows
				// the cache limit instead.
				UpgradeManager.pendingCallback.onStatus(fallback, 3);
				DebugLog.logDebug(23, "Upgrade : onReceive(ACTION_TIMEOUT_CHECK):: Calling StoreCache()");
				UpgradeManager.this.storeCache(UpgradeManager.cachedUpgrade);
				UpgradeManager.pendingCallback = null;
			}
			// Runs outside the lock and ends the cycle: clears progress flags, cancels this alarm
			// and schedules the next check.
			UpgradeManager.this.finishCheck(UpgradeManager.this.resultListener);
		}
	}

	/**
	 * Arms the timeout 120000 ms (two minutes) from now; cancelTimeout must build an equal intent
	 * to disarm it.
	 */
	private void scheduleTimeout() {
		DebugLog.logDebug(23, "Timeout: 120000");
		Context ctx = CM_App.getInstance().getApplicationContext();
		Intent intent = new Intent("com.sprint.action.TIMEOUT_CHECK");
		intent.setPackage(ctx.getPackageName());
		PendingIntent pending = PendingIntent.getBroadcast(ctx, 0, intent, 167772160);
		VnoteManager.scheduleAlarm(System.currentTimeMillis() + 120000L, pending,
				"com.sprint.action.TIMEOUT_CHECK");
	}

	/**
	 * Builds the same action, package, request code and flags as scheduleTimeout, so getBroadcast
	 * returns the armed PendingIntent and cancelling it takes effect.
	 */
	private void cancelTimeout() {
		Context ctx = CM_App.getInstance().getApplicationContext();
		Intent intent = new Intent("com.sprint.action.TIMEOUT_CHECK");
		intent.setPackage(ctx.getPackageName());
		PendingIntent pending = PendingIntent.getBroadcast(ctx, 0, intent, 167772160);
		VnoteManager.cancelAlarm(pending);
	}

	/**
	 * Handles the periodic check alarm armed by scheduleUpgradeCheck.
	 */
	private final class UpgradeCheckReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!"com.sprint.action.UPGRADE_CHECK".equals(intent.getAction())) {
				return;
			}
			DebugLog.logDebug(23, "Upgrade : Alarm checkForUpgrade");
			// Alarm checks may answer from cache, are not the ignoreSafety case and are subject to
			// the download-time throttle.
			UpgradeManager.this.checkForUpgrade(VnoteManager.getInstance()::onUpgradeStatus,
					true, false, false);
		}
	}

	/**
	 * Builds base + "eng/" or "prod/" + carrier variant + "/" + optional config 12 segment + OS
	 * folder + "version.json"; returns null when the build version is missing or not 2 or 4
	 * numbers long.
	 */
	public static String buildVersionJsonUrl() {
		boolean useEngine = ConfigManager.getInstance().getInt(20995, 0, 0) == 1;
		int[] versionNumber = CM_App.getBuildVersion();
		if (versionNumber == null) {
			DebugLog.logError(23, "versionNumber is null or invalid.");
			return null;
		}
		if (versionNumber.length != 2 && versionNumber.length != 4) {
			DebugLog.logError(23, "versionNumber is null or invalid.");
			return null;
		}
		String url;
		// The engine flag or a two-number build version selects the test base and "eng/"; only a
		// four-number build without the flag gets the production base and "prod/".
		if (useEngine) {
			url = ConfigManager.getInstance().getStringOr(1284, 0,
					"https://upgradeserver-test.example/");
			url = url + "eng/";
		} else if (versionNumber.length == 2) {
			url = ConfigManager.getInstance().getStringOr(1284, 0,
					"https://upgradeserver-test.example/");
			url = url + "eng/";
		} else {
			url = ConfigManager.getInstance().getStringOr(1284, 0,
					"https://upgradeserver.example/");
			url = url + "prod/";
		}
		url = url + getCarrierVariant() + "/";
		// The check is on the whole URL so far, so "mvno" anywhere in it, including the base, also
		// drops the config 12 segment.
		if (!url.contains("mvno")) {
			url = url + ConfigManager.getInstance().getStringOr(12, 0, "") + "/";
		}
		// Maps the SDK level to a folder, for example SDK 29 gives "10.0/", and anything below 28
		// falls to "8.0/".
		if (Build.VERSION.SDK_INT >= 30) {
			url = url + "11.0/";
		} else if (Build.VERSION.SDK_INT >= 29) {
			url = url + "10.0/";
		} else if (Build.VERSION.SDK_INT >= 28) {
			url = url + "9.0/";
		} else {
			url = url + "8.0/";
		}
		return url + "version.json";
	}

	/**
	 * Builds the same path as buildVersionJsonUrl and differs only in ending with "version.xml";
	 * changes to the path rules must be made in both.
	 */
	public static String buildVersionXmlUrl() {
		boolean useEngine = ConfigManager.getInstance().getInt(20995, 0, 0) == 1;
		int[] versionNumber = CM_App.getBuildVersion();
		if (versionNumber == null) {
			DebugLog.logError(23, "versionNumber is null or invalid.");
			return null;
		}
		if (versionNumber.length != 2 && versionNumber.length != 4) {
			DebugLog.logError(23, "versionNumber is null or invalid.");
			return null;
		}
		String url;
		if (useEngine) {
			url = ConfigManager.getInstance().getStringOr(1284, 0,
					"https://upgradeserver-test.example/");
			url = url + "eng/";
		} else if (versionNumber.length == 2) {
			url = ConfigManager.getInstance().getStringOr(1284, 0,
					"https://upgradeserver-test.example/");
			url = url + "eng/";
		} else {
			url = ConfigManager.getInstance().getStringOr(1284, 0,
					"https://upgradeserver.example/");
			url = url + "prod/";
		}
		url = url + getCarrierVariant() + "/";
		if (!url.contains("mvno")) {
			url = url + ConfigManager.getInstance().getStringOr(12, 0, "") + "/";
		}
		if (Build.VERSION.SDK_INT >= 30) {
			url = url + "11.0/";
		} else if (Build.VERSION.SDK_INT >= 29) {
			url = url + "10.0/";
		} else if (Build.VERSION.SDK_INT >= 28) {
			url = url + "9.0/";
		} else {
			url = url + "8.0/";
		}
		return url + "version.xml";
	}

	public static boolean isInstallSupported() {
		return true;
	}

	/**
	 * A result of 0 is PackageManager.PERMISSION_GRANTED; when granted, checkAndPrompt hands the
	 * update to the external updater activity instead of downloading itself.
	 */
	public static boolean hasInstallPermission() {
		PackageManager pm = VnoteManager.getAppContext().getPackageManager();
		String permission = "com.sprint.permission.INSTALL_UPDATES";
		int check = pm.checkPermission(permission, VnoteManager.getAppContext().getPackageName());
		return check == 0;
	}

	public static boolean hasEnoughStorage() {
		LongHolder free = new LongHolder();
		// 10 MB
		return CM_File.getInstance().getFreeSpace(free) != 0 ||
				free.value >= 10485760L;
	}

	/**
	 * Any exception from building the path or deleting is ignored, and a missing file is not an
	 * error.
	 */
	public static void deleteDownloadedApk() {
		try {
			(new File(getApkFilePath())).delete();
		} catch (Exception ignored) {
		}
	}

	private static String lastPathSegment(String url) {
		if (url == null) {
			return null;
		}
		String[] parts = url.split("/");
		if (parts.length > 0) {
			return parts[parts.length - 1];
		}
		return null;
	}

	/**
	 * Uses the file name from the configured APK URL (config 1290) inside the app's files
	 * directory, falling back to a fixed name when that URL is not set.
	 */
	public static String getApkFilePath() {
		String fileName = lastPathSegment(
				ConfigManager.getInstance().getStringOr(1290, 0, null));
		String base = CM_App.getInstance().getApplicationContext().getFilesDir().getPath();
		if (fileName == null) {
			fileName = "cm-android.apk";
		}
		return base + "/" + fileName;
	}

	/**
	 * Stamps upgradeStats with the time and status and appends the message, for example "A" then
	 * "B" leaves moreInfo "A_B"; the stats are sent only when a caller calls logUpgrade.
	 */
	private void logUpgradeEvent(String message, int status) {
		this.upgradeStats.setCurrentTime(System.currentTimeMillis());
		// Negative statuses are recorded as "0".
		this.upgradeStats.setStatusCode(Integer.toString(status > 0 ? status : 0));

		if (this.moreInfo != "") {
			this.moreInfo += "_" + message;
		} else {
			this.moreInfo = message;
		}
		this.upgradeStats.setMoreInfo(this.moreInfo);

		DebugLog.logInfo(23, "Upgrade: More info: " + this.moreInfo);
	}

	/**
	 * Expects a top-level object with response.entries[] and keeps the url of the last entry that
	 * has one; entries without a url are skipped, and any parse error leaves url as found so far.
	 */
	private String parseDownloadUrl(String json) {
		String url = null;
		if (json == null) {
			return null;
		}
		try {
			JSONArray entries = ((JSONObject) new JSONTokener(json).nextValue()).getJSONObject("response")
					.getJSONArray("entries");
			int count = entries.length();
			// Later entries overwrite earlier ones, so with two entries carrying urls the second
			// is returned.
			for (int i = 0; i < count; i++) {
				JSONObject entry = entries.getJSONObject(i);
				try {
					url = entry.getString("url");
				} catch (JSONException ignored) {
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (url == null) {
			DebugLog.logError(23, "upgr url is null.");
		}
		return url;
	}

	/**
	 * Uses request code 0 like the timeout, but a different action, so the two alarms do not
	 * replace each other.
	 */
	private void scheduleUpgradeCheck(long delayMs) {
		DebugLog.logDebug(23, "Upgrade : Alarm schedule " + delayMs);
		Context ctx = CM_App.getInstance().getApplicationContext();
		Intent intent = new Intent("com.sprint.action.UPGRADE_CHECK");
		intent.setPackage(ctx.getPackageName());
		PendingIntent pending = PendingIntent.getBroadcast(ctx, 0, intent, 167772160);
		VnoteManager.scheduleAlarm(System.currentTimeMillis() + delayMs, pending,
				"com.sprint.action.UPGRADE_CHECK");
	}

	/**
	 * commit() writes synchronously, so the flag is persisted before this returns.
	 */
	private void setAutoUpdateFailed(boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("preference_automatic_update_failed", value);
		editor.commit();
	}

	/**
	 * Compares whole elapsed units against config 14361 in seconds, or against 48 hours when that
	 * config is 0 or less; integer division rounds down, so with a 3600 s interval 3599999 ms is
	 * 3599 s and not yet due.
	 */
	private boolean isRefreshDue(long elapsedMs) {
		long intervalSec = ConfigManager.getInstance().getInt(14361, 0, 0);

		if (intervalSec > 0L) {
			long elapsedSec = elapsedMs / 1000L;
			boolean due = (elapsedSec >= intervalSec);
			DebugLog.logDebug(6, "Time " + (due ? "has" : "has not") +
					" elapsed since last JSON download = " + elapsedSec +
					" Refresh interval = " + intervalSec);
			return due;
		}

		// Default rule: 172800000 ms is 48 hours and is due, while 172799999 ms rounds down to 47
		// hours and is not.
		long elapsedHours = elapsedMs / 3600000L;
		long defaultIntervalHours = 48L;
		boolean due = (elapsedHours >= defaultIntervalHours);
		DebugLog.logDebug(6, "Time " + (due ? "has" : "has not") +
				" elapsed since last JSON download = " + elapsedHours +
				" Refresh interval = " + defaultIntervalHours);
		return due;
	}

	/**
	 * Storing 0 clears the throttle, because canCheckNow allows a check whenever the stored time
	 * is 0.
	 */
	public static void setLastDownloadTime(long timeMs) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("preference_last_JSON_download_time", timeMs);
		editor.commit();
	}

	/**
	 * Reads each cached field from the config slot storeCache writes, so the two methods must keep
	 * the same ids; it also sets the static cachedAtTimeSec as a side effect.
	 */
	private void readCache(UpgradeInfo out) {
		out.versionLabel = ConfigManager.getInstance().getStringOr(1285, 0, "");
		out.mandatedVersionLabel = ConfigManager.getInstance().getStringOr(1287, 0, "");
		out.buildType = ConfigManager.getInstance().getStringOr(1286, 0, "");
		out.versionText = ConfigManager.getInstance().getStringOr(1288, 0, "");
		out.mandatedText = ConfigManager.getInstance().getStringOr(1289, 0, "");
		out.updateListText = ConfigManager.getInstance().getStringOr(1291, 0, "");
		out.isNewer = ConfigManager.getInstance().getInt(1041, 0, 0) == 1;
		// A never-stored cache reads back as 0, which checkForUpgrade treats as "no usable cache".
		cachedAtTimeSec = ConfigManager.getInstance().getInt(1042, 0, 0);
		out.timeLimitSec = ConfigManager.getInstance().getInt(1043, 0, 2592000);
		out.parseVersions();
	}

	/**
	 * Writes the answer to config so it survives restarts; callers set cachedAtTimeSec first
	 * because that static, not a field of info, is what gets stored.
	 */
	private void storeCache(UpgradeInfo info) {
		int isNewer = info.isNewer ? 1 : 0;
		ConfigManager.getInstance().putString(1285, 0, info.versionLabel);
		ConfigManager.getInstance().putString(1287, 0, info.mandatedVersionLabel);
		ConfigManager.getInstance().putString(1286, 0, info.buildType);
		ConfigManager.getInstance().putString(1288, 0, info.versionText);
		ConfigManager.getInstance().putString(1289, 0, info.mandatedText);
		ConfigManager.getInstance().putString(1291, 0, info.updateListText);
		ConfigManager.getInstance().putInt(1041, 0, isNewer);
		// The seconds value is narrowed to int for the config slot.
		ConfigManager.getInstance().putInt(1042, 0, (int) cachedAtTimeSec);
		DebugLog.logDebug(23,
				"Upgrade : StoreCache():: CM_ConfigValueEnum." +
						"INTERNAL_CONFIG_VALUE_CACHED_UPGRADE_TIME_LIMIT is set to " + info.timeLimitSec);
		ConfigManager.getInstance().putInt(1043, 0, info.timeLimitSec);
		this.upgradeStats.setVersionXmlLastScheduleTime(cachedAtTimeSec * 1000L);
	}

	/**
	 * Compares element by element from the left and stops at the first difference, for example
	 * [2,1] vs [2,0] is true, [1,9] vs [2,0] is false; equal arrays, nulls or differing lengths
	 * give false.
	 */
	public static boolean isNewerVersion(int[] cached, int[] current) {
		if (cached == null || current == null || cached.length != current.length) {
			return false;
		}
		for (int i = 0; i < cached.length; i++) {
			if (cached[i] > current[i]) {
				DebugLog.logDebug(23, "version " + cached[i] + " > " + current[i]);
				return true;
			}
			if (cached[i] < current[i]) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Ends an upgrade cycle and returns the downloader's cancel result, which is 0, or 2 when
	 * there was no download, after telling the callback status 4.
	 */
	public int finishCheck(ResultCallback callback) {
		this.resultListener = callback;
		int result;
		// A running download is cancelled; its onStop later gives the callback status 4 through
		// resultListener.
		if (this.downloadTask != null) {
			result = this.downloadTask.cancel();
			this.downloadTask = null;
		} else {
			// Without a download the callback is answered at once and cleared so no later onStop
			// repeats it.
			if (callback != null) {
				callback.onUpgradeResult(4);
				this.resultListener = null;
			}
			result = 2;
		}
		if (this.httpRequest != null) {
			this.httpRequest.setListener(this);
		}
		checkInProgress = false;
		this.downloadStarted = false;
		cancelTimeout();
		// Schedules the next check from a fresh UpgradeInfo, whose isNewer is false, so the
		// ten-minute floor in scheduleNextCheck does not apply.
		scheduleDefault();
		return result;
	}

	/**
	 * Returns 4 when the feature is off, 1 when a check runs, 6 when throttled, 0 when answered
	 * from cache or when no URL can be built, 2 for ignoreSafety, otherwise the result of
	 * requestFetch.
	 */
	public int checkForUpgrade(UpgradeStatusListener callback, boolean allowCache, boolean ignoreSafety, boolean forceCheck) {
		if (!FeatureFlags.CM_UPGRADE_FEATURE) {
			DebugLog.logInfo(23, "Skipping upgrade check, CM_UPGRADE_FEATURE is disabled");
			return 4;
		}

		DebugLog.logInfo(23, "Upgrade : Will do Upgrade check...");
		this.moreInfo = "";

		// Nothing is reported to the callback here; the check in flight keeps its own listener.
		if (checkInProgress) {
			DebugLog.logInfo(23, "Upgrade check is already in progress???!!!!");
			return 1;
		}

		// A throttled call returns before pendingCallback is set, so the callback receives
		// nothing.
		if (!forceCheck) {
			if (!canCheckNow()) {
				logUpgradeEvent("VersionXMLCheckThrottled", 6);
				this.upgradeStats.logUpgrade();

				DebugLog.logDebug(23, "Too soon to request JSON/APK Download from checkForUpgrade() request");
				this.downloadStarted = false;
				return 6;
			}

			// Either way the stored download time is reset to 0, so the next canCheckNow passes at
			// once.
			setLastDownloadTime(0L);
		} else {
			setLastDownloadTime(0L);
		}

		synchronized (this.lock) {
			pendingCallback = callback;
			int limitSec = ConfigManager.getInstance().getInt(1043, 0, 2592000);
			long nowSec = Clock.getCurrentTimeSeconds();

			// The cache may answer only when allowCache is set; otherwise the fetch always goes to
			// the server.
			if (allowCache) {
				if (!this.cacheLoaded) {
					cachedUpgrade = new UpgradeInfo();
					DebugLog.logDebug(23, "Upgrade : Calling ReadCache()...");
					readCache(cachedUpgrade);
					this.cacheLoaded = true;
				} else {
					cachedAtTimeSec = ConfigManager.getInstance().getInt(1042, 0, 0);
					DebugLog.logDebug(23, "Upgrade : No need to call ReadCache()... and m_CachedAtTimeSec = " + cachedAtTimeSec);
				}
				// A zero clock is logged and the cache is kept, since its age cannot be measured.
				if (nowSec == 0L) {
					DebugLog.logError(23, "Cur Time is 0.");
				} else if (nowSec > cachedAtTimeSec) {
					if (nowSec - cachedAtTimeSec < limitSec) {
						DebugLog.logDebug(23, "Upgrade : This is why I'm skipping version.xml check. nCurrentTimeSec - m_CachedAtTimeSec = " + (nowSec - cachedAtTimeSec) + " nLimitSec = " + limitSec);
					} else {
						cachedUpgrade = null;
					}
				}
				// compareVersions(false) recomputes isNewer against the running build, so an app
				// updated since the answer was stored no longer sees it as newer.
				if (cachedUpgrade != null) {
					DebugLog.logDebug(23, "Upgrade : Cached Upgrade object is not null & valid");
					cachedUpgrade.compareVersions(false);
				}
			}

			// cachedAtTimeSec must be non-zero, so a cache read from empty config never answers
			// and the first check reaches the server.
			if (cachedUpgrade != null && cachedAtTimeSec != 0L && allowCache) {
				if (callback != null) {
					nextCheckDelayMs = 0L;
					DebugLog.logDebug(23, "Upgrade : Instructing app to use Cached Upgrade object");
					callback.onStatus(cachedUpgrade, 0);
					pendingCallback = null;
				}
				return 0;
			}

			// A null URL means the build version is invalid; nextCheckDelayMs -1 makes the next
			// scheduleNextCheck arm no alarm.
			String url = buildVersionXmlUrl();
			if (url == null) {
				if (callback != null) {
					UpgradeInfo fallback = new UpgradeInfo();
					fallback.isNewer = false;
					nextCheckDelayMs = -1L;
					callback.onStatus(fallback, 2);
					pendingCallback = null;
					logUpgradeEvent("VersionXMLCheck_VersionURLNULL", 2);
				}
				return 0;
			}

			DebugLog.logInfo(23, "Upgrade version url: " + url);

			// Reports a not-newer answer with status 2 and sets a 60000 ms retry without
			// contacting the server.
			if (ignoreSafety) {
				if (callback != null) {
					UpgradeInfo fallback = new UpgradeInfo();
					fallback.isNewer = false;
					nextCheckDelayMs = 60000L;
					callback.onStatus(fallback, 2);
					pendingCallback = null;
				}
				return 2;
			}

			// The flag is set before the fetch starts so a second call made meanwhile returns 1.
			checkInProgress = true;
			this.httpRequest = new HttpFetcher(url, this);
			// The fetch runs later: onReady starts it and arms the timeout, and onFetched reports
			// the result.
			return this.httpRequest.requestFetch();
		}
	}

	public void clearCachedHttpUrls() {
		DebugLog.logDebug(6, "clearCachedHttpUrls");

		ConfigManager cfgMgr = ConfigManager.getInstance();

		// One config slot per MMS response code, starting at id 4896, so index 0 is id 4896 and
		// index 2 is id 4898.
		for (int i = 0; i < ResponseTypes.codes.length; i++) {
			int id = i + 4896;
			String value = cfgMgr.getStringOr(id, 0, "");
			// The lower-case copy is only for the prefix test; the stored value is not changed.
			if (!TextUtils.isEmpty(value) && value.toLowerCase().startsWith("http://")) {
				DebugLog.logDebug(6, "clearCachedHttpUrls: removing %s for MMS clientid %d", value, Integer.valueOf(i));
				cfgMgr.removeString(id, 0);
			}
		}

		// Same rule for REST request types, in slots starting at id 6176.
		for (int i = 0; i < RequestTypes.typeCodes.length; i++) {
			int id = i + 6176;
			String value = cfgMgr.getStringOr(id, 0, "");
			if (!TextUtils.isEmpty(value) && value.toLowerCase().startsWith("http://")) {
				DebugLog.logDebug(6, "clearCachedHttpUrls: removing %s for REST clientid %d", value, Integer.valueOf(i));
				cfgMgr.removeString(id, 0);
			}
		}
	}

	/**
	 * Resets the throttle, then either hands the update to the updater activity when the install
	 * permission is held, or starts the app's own JSON-then-APK download.
	 */
	public int checkAndPrompt(CompletionCallback callback, Activity activity) {
		setLastDownloadTime(0L);
		if (hasInstallPermission()) {
			int rc = getInstance().launchUpdateActivity(activity);
			// Code 5 means the activity was started, so the callback is not told anything here;
			// other codes are reported at once.
			if (rc != 5) {
				callback.onUpgradeComplete(rc);
			}
			return rc;
		}
		// The downloader reports to the callback through onUpgradeComplete once the JSON or APK
		// stage ends.
		this.downloadTask = new UpgradeDownloader();
		return this.downloadTask.start(callback);
	}

	/**
	 * Returns true only when no version was saved but a cached version label exists; a detected
	 * version increase resets related preferences and counters but returns false.
	 */
	public boolean isApplicationUpgraded() {
		DebugLog.logInfo(23, "getApplicationServiceUpgradedPreference ");
		String cachedVersionLabel = ConfigManager.getInstance().getStringOr(1285, 0, "");
		String savedVersion = VnoteManager.getInstance().getApplicationVersion();
		String currentVersion = versionToString(CM_App.getBuildVersion());

		DebugLog.logInfo(23, "SMF: Cached Version label = " + cachedVersionLabel + " Current Version = " + currentVersion + " & Saved Version = " + savedVersion);
		// A cached label with no saved version is treated as moving from the older voicemail
		// client.
		if (StringUtil.isBlank(savedVersion) && !StringUtil.isBlank(cachedVersionLabel)) {
			VnoteManager.getInstance().setApplicationVersion(currentVersion);
			DebugLog.logInfo(23, "Application upgraded from voicemail to voicemail-to-text ");
			return true;
		}
		if (!StringUtil.isBlank(savedVersion)) {
			int[] previousVersionCode = parseVersion(savedVersion);

			int[] currentVersionCode = parseVersion(currentVersion);

			if (previousVersionCode != null && currentVersionCode != null && previousVersionCode.length == currentVersionCode.length)
			{
				// Arguments are current then previous, so this is true only when the running build
				// is higher than the saved one.
				if (isNewerVersion(currentVersionCode, previousVersionCode)) {
					VnoteManager.getInstance().setApplicationVersion(currentVersion);
					DebugLog.logInfo(23, "getApplicationServiceUpgradedPreference(), upgrade event" + canInstallPackages());
					VnoteManager.setPreferenceBoolean("preference_vtt_client_upgraded", true);
					VnoteManager.setPreferenceBoolean("preference_show_what_is_voicemail", false);
					VnoteManager.setPreferenceBoolean("preference_vvm_show_what_is_voicemail", false);
					setAutoUpdateFailed(false);

					DebugLog.logDebug(6, "AdOptin - Upgrade use case and resetting Target Ad flow trigger retry counter");
					// Resets the ad-flow retry counter in config 14339 to 0.
					ConfigManager.getInstance().putInt(14339, 0, 0);

					// When not provisioned the saved provisioning flag is removed; when
					// provisioned the provisioning-push step is recorded only if none was recorded
					// yet.
					if (!VnoteManager.isProvisioned()) {
						DebugLog.logDebug(6, "Upgraded detected while not provisioned removing saved INTERNAL_CONFIG_VALUE_VNOTES_DO_PROVISIONING");
						ConfigManager.getInstance().removeInt(12801, 0);
					} else {
						DebugLog.logDebug(6, "Upgraded detected while provisioned");
						ProvisioningStepTracker stepTracker = ProvisioningStepTracker.getInstance();
						ProvisioningStepTracker.ProvisioningStep step = ProvisioningStep.RECEIVE_PROVISIONING_PUSH;

						if (!(stepTracker.getMm1Step(step) != null))
						{
							ProvisioningStepTracker.getInstance().setMm1Step(ProvisioningStepTracker.ProvisioningStep.RECEIVE_PROVISIONING_PUSH, true, "Received provisioning push with client older than current " +
									currentVersion +
									", previous version " +
									savedVersion);
						}
					}

					// Stored plain-http endpoint URLs are dropped after each detected upgrade.
					clearCachedHttpUrls();
					return false;
				}

				DebugLog.logInfo(23, "Application remain same/downgraded");
				return false;
			}
		} else if (StringUtil.isBlank(cachedVersionLabel)) {
			VnoteManager.getInstance().setApplicationVersion(currentVersion);
			DebugLog.logInfo(23, "cachedVersionLabel is does't exists");
		}
		return false;
	}

	/**
	 * Defaults to false until an automatic install throws in onApkResponse.
	 */
	public boolean isAutoUpdateFailed() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
		return prefs.getBoolean("preference_automatic_update_failed", false);
	}

	public String getUpgradeNote() {
		if (this.upgradeNote == null) {
			return "";
		}
		return this.upgradeNote;
	}

	public String versionToString(int[] versionNumber) {
		if (versionNumber == null) {
			return null;
		}
		int count = versionNumber.length;
		if (count == 0) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < count; i++) {
			buf.append(String.valueOf(versionNumber[i]));
			if (i != count - 1) {
				buf.append(".");
			}
		}
		return buf.toString();
	}

	@Override
	public void onReady() {
		// Starts the XML fetch only once, and arms the two-minute timeout that TimeoutReceiver
		// handles.
		if (this.httpRequest != null && !this.httpRequest.isAlive()) {
			scheduleTimeout();
			this.httpRequest.start();
		}
	}

	/**
	 * Runs when the XML fetch ends; status is the fetcher's result code and reader may be null
	 * when there is no body.
	 */
	@Override
	public void onFetched(ResponseReader reader, String requestUrl, Map<String, String> responseHeaders, int status) {
		UpgradeInfo current = null;
		// Progress and timeout are cleared first so a new check can start and the timeout cannot
		// also report.
		synchronized (this.lock) {
			checkInProgress = false;
			cancelTimeout();
			DebugLog.logInfo(23, "m_bUpgradeCheckInProgress is made FALSE");
		}
		if (reader != null) {
			try {
				String body = reader.readAll();
				DebugLog.logDebug(23, "Upgrade : onReceiveResponse:: " + body);
				UpgradeXmlParser parser = new UpgradeXmlParser();
				// Parse errors are logged inside the parser, which keeps any fields filled before
				// the error.
				parser.parseXml(body);
				current = parser.getUpgradeInfo();
				// A null result reports status 2 and drops the in-memory cache so the next check
				// goes to the server.
				if (current == null) {
					synchronized (this.lock) {
						if (pendingCallback != null) {
							current = new UpgradeInfo();
							current.isNewer = false;
							nextCheckDelayMs = 0L;
							pendingCallback.onStatus(current, 2);
							cachedUpgrade = null;
							pendingCallback = null;
						}
					}
					DebugLog.logError(23, "Upgrade Obj is null");
					return;
				}
				current.parseVersions();
				current.isNewer = false;
				int[] appVersion = CM_App.getBuildVersion();
				// isNewer stays false unless the server and app versions have the same count of
				// numbers; compareVersions(true) also marks cacheValid false when the server
				// version is newer.
				if (appVersion == null || current.versionNumbers == null) {
					DebugLog.logError(23, "versionNumber is null");
				} else if (appVersion.length != current.versionNumbers.length) {
					DebugLog.logError(23, "versionNumber length mismatch");
				} else {
					current.compareVersions(true);
				}
				if (current.versionLabel == null) {
					DebugLog.logDebug(23, "versionNumber from Server = null");
				} else {
					DebugLog.logDebug(23, "Upgrade : versionNumber from Server = " + current.versionLabel);
				}
			} catch (Exception exception) {
			}
		}
		// The reader's exceptions are swallowed above, so this step still runs and reports a
		// not-newer default when nothing was parsed.
		synchronized (this.lock) {
			if (pendingCallback != null) {
				if (current == null) {
					current = new UpgradeInfo();
					current.isNewer = false;
				}
				// Status 3 arms a retry in 43200000 ms (12 hours) and leaves the stored cache
				// untouched.
				if (status == 3) {
					nextCheckDelayMs = 43200000L;
					DebugLog.logDebug(23, "Upgrade : onReceiveResponse-2:: " + nextCheckDelayMs);
					logUpgradeEvent("VersionXMLCheckDone. NextCheck = " + nextCheckDelayMs, 3);
				} else {
					this.cacheLoaded = true;
					nextCheckDelayMs = 0L;
					cachedUpgrade = current;
					cachedAtTimeSec = Clock.getCurrentTimeSeconds();
					DebugLog.logDebug(23, "Upgrade : onReceiveResponse():: m_CachedAtTimeSec = " + cachedAtTimeSec + " & Calling StoreCache()");
					storeCache(cachedUpgrade);
				}
				pendingCallback.onStatus(current, status);
				logUpgradeEvent("VersionXMLCheckDone", status);
				this.upgradeStats.logUpgrade();
				pendingCallback = null;
			}
		}
	}

	/**
	 * Only status 4 drops the fetcher reference; other statuses are just logged.
	 */
	@Override
	public void onStop(int status) {
		DebugLog.logInfo(23, "onNetworkCancelResult: " + status);
		if (status != 4) {
			return;
		}
		this.httpRequest = null;
	}

	/**
	 * Adds a User-Agent header only when one can be built; otherwise the map is empty.
	 */
	public Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<>();
		String ua = HttpRequest.buildUserAgent(null, true);
		if (ua != null) {
			headers.put("User-Agent", ua);
		}
		return headers;
	}

	public boolean isForced() {
		return this.forcedUpgrade;
	}

	// the last status the app controller received, kept so later readers see it
	public void setUpgradeInfo(UpgradeInfo info) {
		this.lastUpgradeInfo = info;
	}

	/**
	 * Depends on setUpgradeInfo having been called; before that it returns false.
	 */
	public boolean isUpgradeAvailable() {
		return this.lastUpgradeInfo != null && this.lastUpgradeInfo.isNewer;
	}

	/**
	 * Allowed when the stored time is 0 or isRefreshDue finds the interval passed, for example
	 * last 0 always allows.
	 */
	public boolean canCheckNow() {
		Calendar now = Calendar.getInstance();
		long last = getLastDownloadTime();
		long elapsedMs = now.getTimeInMillis() - last;
		return (last == 0L) || isRefreshDue(elapsedMs);
	}

	public boolean isDownloading() {
		return this.downloadStarted;
	}

	/**
	 * Returns 5 when the updater activity was started, or 2 when building or starting it threw a
	 * RuntimeException.
	 */
	public int launchUpdateActivity(Activity activity) {
		try {
			setLastDownloadTime(0L);
			Intent intent = new Intent("com.sprint.action.UPGRADE_CHECK");
			String url = buildVersionJsonUrl();
			DebugLog.logInfo(23, "upgrade json url: " + url);
			// A null JSON URL reaches Uri.parse, which then throws and is caught as a failure.
			intent.setData(Uri.parse(url));
			intent.putExtra("com.sprint.ce.updater.EXTRA_ALT_TITLE",
					activity.getString(R.string.notification_title_upgrade_checking));
			intent.putExtra("com.sprint.ce.updater.EXTRA_NO_PROMPT", true);
			Intent postIntent = new Intent("com.lanrerex.app.vnotes.ACTION_UPDATE_COMPLETED");
			postIntent.addCategory("android.intent.category.DEFAULT");
			postIntent.addFlags(67108864);
			intent.putExtra("com.sprint.ce.updater.EXTRA_POST_UPDATE_ACTION", postIntent);
			// Request code 3 identifies this launch when the activity returns a result.
			activity.startActivityForResult(intent, 3);
			return 5;
		} catch (RuntimeException ex) {
			DebugLog.logError(23, "Exception: " + ex);
			return 2;
		}
	}

	/**
	 * Schedules from a fresh not-newer UpgradeInfo, so only the cache age, limit and
	 * nextCheckDelayMs decide the delay.
	 */
	public void scheduleDefault() {
		scheduleNextCheck(new UpgradeInfo());
	}

	/**
	 * The cache limit (config 1043) changed: the next check is scheduled again under the new
	 * limit.
	 */
	public void refresh() {
		scheduleNextCheck(this.lastUpgradeInfo != null ? this.lastUpgradeInfo : new UpgradeInfo());
	}

	/** The partner installer is bound and ready: the download starts. */
	public void onInstallerReady() {
		startDownload();
	}

	/**
	 * The partner installer started installing: as on the direct install path, the post-install
	 * alarm is armed and the download is over.
	 */
	public void onInstallStarted() {
		setUpdatedAlarm();
		this.downloadStarted = false;
	}

	/**
	 * True only while a downloader exists and a JSON or APK fetch is running.
	 */
	public boolean isApkPending() {
		if (this.downloadTask != null) {
			return downloadInProgress;
		}
		return false;
	}

	/**
	 * With no override, the delay is the time left in the cache limit, for example limit 2592000 s
	 * and age 2591900 s gives 100 s, that is 100000 ms.
	 */
	public void scheduleNextCheck(UpgradeInfo info) {
		if (nextCheckDelayMs == 0L) {
			long limitSec = ConfigManager.getInstance().getInt(1043, 0, 2592000);
			long nowSec = Clock.getCurrentTimeSeconds();
			long elapsedSec = nowSec - cachedAtTimeSec;
			// A non-positive limit is repaired to 2592000 s both in config and for this
			// calculation.
			if (limitSec <= 0L) {
				ConfigManager.getInstance().putInt(1043, 0, 2592000);
				limitSec = 2592000L;
			}
			DebugLog.logDebug(23, "Upgrade : nLimitSec = " + limitSec +
					" nCurrentTimeSec = " + nowSec + " delaySec = " + elapsedSec);
			// An expired cache or a zero or negative age, as when the clock is behind the cache
			// time, waits the full limit.
			long nextSec = (elapsedSec >= limitSec || elapsedSec <= 0L)
					? limitSec : (limitSec - elapsedSec);
			long delayMs = nextSec * 1000L;
			// A known newer version is checked again no sooner than 600000 ms (ten minutes), so
			// the 100000 ms example becomes 600000 ms.
			if (info.isNewer && delayMs < 600000L) {
				delayMs = 600000L;
			}
			DebugLog.logDebug(23, "Upgrade : Scheduling next check in " + delayMs + "ms");
			scheduleUpgradeCheck(delayMs);
		} else if (nextCheckDelayMs > 0L) {
			scheduleUpgradeCheck(nextCheckDelayMs);
		}
		// The override applies to a single scheduling only.
		nextCheckDelayMs = 0L;
	}

	/**
	 * Arms the post-install broadcast 30 seconds from now; clearAlarm cancels it if installing
	 * fails.
	 */
	public void setUpdatedAlarm() {
		Calendar now = Calendar.getInstance();
		now.add(Calendar.SECOND, 30);
		VnoteManager.scheduleAlarm(now.getTimeInMillis(), createUpgradePendingIntent(),
				"setApplicationUpdatedAlarm");
	}

	/**
	 * Same check as hasInstallPermission, but returns false when no PackageManager is available.
	 */
	public boolean canInstallPackages() {
		PackageManager pm = CM_App.getInstance().getApplicationContext().getPackageManager();
		if (pm != null) {
			String permission = "com.sprint.permission.INSTALL_UPDATES";
			int check = pm.checkPermission(permission, VnoteManager.getAppContext().getPackageName());
			return check == 0;
		}
		return false;
	}

	/**
	 * Accepts only 2 or 4 dot-separated parts, for example "1.2.3" gives null; a non-numeric part
	 * is logged and left 0, so "1.x" gives [1,0].
	 */
	public int[] parseVersion(String versionText) {
		if (versionText == null || versionText.length() == 0) {
			return null;
		}
		String delimRegex = "\\.";
		String[] parts = versionText.split(delimRegex);
		if (parts.length != 2 && parts.length != 4) {
			DebugLog.logError(23, "Error: invalid version format");
			return null;
		}
		int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				numbers[i] = Integer.valueOf(parts[i]).intValue();
			} catch (NumberFormatException ex) {
				DebugLog.logError(23, "Version Error: " + ex);
			}
		}
		return numbers;
	}

	/**
	 * A null note keeps the previous note, while forced is always replaced.
	 */
	public void setUpgradeFlags(boolean forced, String note) {
		this.forcedUpgrade = forced;
		if (note != null) {
			this.upgradeNote = note;
		}
	}

	/**
	 * Returns 6 when throttled. In the background it hands off to UpgradeManager2 and marks
	 * downloadStarted. In the foreground it waits for the next scheduled check and also returns 6.
	 */
	public int startDownload() {
		// The throttle comes first; a throttled call is logged and never reaches the vendor
		// updater.
		if (!canCheckNow()) {
			DebugLog.logDebug(23, "Upgrade: Vendor -> Too soon to request JSON/APK Download from GetJSON() request");
			logUpgradeEvent("VersionJSONCheckThrottled", 6);
			this.upgradeStats.logUpgrade();
			this.downloadStarted = false;
			return 6;
		}
		UpgradeManager2 updater = UpgradeManager2.getInstance(VnoteManager.getAppContext());
		// Only a background app hands off to the vendor updater; its result code is returned as
		// is.
		if (!VnoteManager.isInForeground()) {
			DebugLog.logInfo(23, "Upgrade: Vendor ->  Calling Vendors startUpdate() function from startDownload()...");
			this.downloadStarted = true;
			return updater.startUpdate();
		}
		DebugLog.logInfo(23,
				"Upgrade: Vendor ->  Upgrade in startDownload(): App is in Foreground.  Delay the Upgrade cycle per schedule ...");
		// In the foreground the cycle is pushed back to the next scheduled check.
		scheduleDefault();
		return 6;
	}

	/**
	 * One server answer as parsed from the XML or read from config; labels hold dotted text and
	 * the number arrays are filled by parseVersions.
	 */
	public static class UpgradeInfo {
		public String versionLabel;
		public String mandatedVersionLabel;
		public String buildType;
		/**
		 * Set by compareVersions to 1 when the mandated version is higher than the running build,
		 * else 0.
		 */
		public int upgradeResult;
		public boolean isNewer;
		public int[] versionNumbers;
		public int[] mandatedVersionNumbers;
		public String versionText;
		public String mandatedText;
		public String updateListText;
		/**
		 * Cache lifetime in seconds; starts from config 1043 and is replaced by
		 * UpgradeTimerDuration when the XML has a valid number.
		 */
		public int timeLimitSec;
		/**
		 * False only after compareVersions(true) finds the server version newer.
		 */
		public boolean cacheValid;

		UpgradeInfo() {
			this.versionLabel = null;
			this.mandatedVersionLabel = null;
			this.buildType = null;
			this.upgradeResult = 0;
			this.isNewer = false;
			this.versionNumbers = null;
			this.mandatedVersionNumbers = null;
			this.versionText = null;
			this.mandatedText = null;
			// Starts empty rather than null, so the config slot written by storeCache always
			// receives a string for this field.
			this.updateListText = "";
			this.timeLimitSec = ConfigManager.getInstance().getInt(1043, 0, 2592000);
			this.cacheValid = true;
		}

		/**
		 * Same rule as UpgradeManager.parseVersion: only 2 or 4 parts, non-numeric parts left 0.
		 */
		private int[] parseVersionNumbers(String versionText) {
			if (versionText == null || versionText.length() == 0) {
				return null;
			}
			String delimRegex = "\\.";
			String[] parts = versionText.split(delimRegex);
			if (parts.length != 2 && parts.length != 4) {
				DebugLog.logError(23, "Error: invalid version format");
				return null;
			}
			int[] numbers = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				try {
					numbers[i] = Integer.valueOf(parts[i]).intValue();
				} catch (NumberFormatException ex) {
					DebugLog.logError(23, "Version Error: " + ex);
				}
			}

			return numbers;
		}

		/**
		 * Must run after the labels are set and before compareVersions, which reads the number
		 * arrays.
		 */
		public void parseVersions() {
			this.versionNumbers = parseVersionNumbers(this.versionLabel);

			this.mandatedVersionNumbers = parseVersionNumbers(this.mandatedVersionLabel);
		}

		/**
		 * Resets isNewer, then sets it only when both arrays exist and have equal length;
		 * markInvalidOnNewer marks a newer server version as not valid to cache.
		 */
		public void compareVersions(boolean markInvalidOnNewer) {
			this.isNewer = false;

			int[] localVersion = CM_App.getBuildVersion();
			if (localVersion != null && this.versionNumbers != null) {
				if (localVersion.length != this.versionNumbers.length) {
					DebugLog.logError(23, "versionNumber length mismatch");
				} else {
					this.isNewer = UpgradeManager.isNewerVersion(this.versionNumbers, localVersion);
					if (this.isNewer && markInvalidOnNewer) {
						this.cacheValid = false;
						DebugLog.logError(23, "Upgrade: isCached is set to FALSE");
					} else {
						this.cacheValid = true;
					}
				}
			} else {
				DebugLog.logError(23, "versionNumber is null");
			}

			// isNewerVersion returns false for a null array or differing lengths, so a missing
			// mandated label gives upgradeResult 0.
			boolean mandatedNewer = UpgradeManager.isNewerVersion(this.mandatedVersionNumbers, localVersion);
			this.upgradeResult = mandatedNewer ? 1 : 0;
		}
	}

	/**
	 * Runs the download as two fetches on one fetcher slot: state 0 fetches the version JSON,
	 * state 1 fetches the APK whose URL the JSON gave.
	 */
	protected class UpgradeDownloader implements FetchCallback, HttpFetcher.Listener {
		private HttpFetcher downloadThread = null;

		private UpgradeManager.CompletionCallback listener = null;

		/**
		 * Set by cancel; the next response handler sees it, reports status 4 through onStop and
		 * clears it.
		 */
		private boolean cancelled = false;

		/**
		 * 0 while fetching the JSON, 1 while fetching the APK; onFetched dispatches on it.
		 */
		private int state = 0;

		private String apkUrl = null;

		/**
		 * Returns 1 without starting when a fetch is still held; a null URL is logged and still
		 * handed to the fetcher.
		 */
		private int startApkDownload(String url) {
			if (this.downloadThread == null) {
				this.state = 1;
				UpgradeManager.downloadInProgress = true;
				if (url != null) {
					DebugLog.logInfo(23, "upgrade url: " + url);
					UpgradeManager.this.logUpgradeEvent("APKDownloadStart", 0);
					UpgradeManager.this.upgradeStats.logUpgrade();
				} else {
					DebugLog.logInfo(23, "upgrade url: NULL");
				}
				this.downloadThread = new HttpFetcher(url, this);
				return this.downloadThread.requestFetch();
			}
			return 1;
		}

		/**
		 * Returns 6 when throttled, 1 when a fetch is already held, otherwise the result of
		 * requestFetch.
		 */
		private int startJsonDownload() {
			if (UpgradeManager.this.canCheckNow()) {
				if (this.downloadThread == null) {
					this.state = 0;
					UpgradeManager.downloadInProgress = true;
					String url = UpgradeManager.buildVersionJsonUrl();
					DebugLog.logInfo(23, "json url: " + url);
					this.downloadThread = new HttpFetcher(url, this);
					return this.downloadThread.requestFetch();
				}
				return 1;
			}
			DebugLog.logDebug(23, "Too soon to request JSON/APK Download from GetJSON() request");
			UpgradeManager.this.logUpgradeEvent("VersionJSONCheckThrottled", 6);
			UpgradeManager.this.upgradeStats.logUpgrade();
			UpgradeManager.this.downloadStarted = false;
			return 6;
		}

		/**
		 * Accepts the downloaded file only if at least one of its signatures matches the installed
		 * app's and the package names are equal; any exception gives false.
		 */
		private boolean verifyApk() {
			try {
				Context context = VnoteManager.getAppContext();
				PackageManager pm = context.getPackageManager();

				PackageInfo pkgInfo = pm.getPackageArchiveInfo(UpgradeManager.getApkFilePath(),
						PackageManager.GET_SIGNATURES);
				PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(),
						PackageManager.GET_SIGNATURES);

				if (pkgInfo == null ||
						installedInfo == null ||
						pkgInfo.signatures == null ||
						installedInfo.signatures == null) {
					return false;
				}

				// A set makes each lookup a hash check rather than a scan of the installed
				// signatures.
				Set<Signature> installedSet = new HashSet<Signature>();
				for (int i = 0; i < installedInfo.signatures.length; i++) {
					installedSet.add(installedInfo.signatures[i]);
				}

				// The first shared signature decides, so a matching signature with a different
				// package name is rejected.
				for (Signature s : pkgInfo.signatures) {
					if (installedSet.contains(s)) {
						return installedInfo.packageName.equals(pkgInfo.packageName);
					}
				}
				return false;
			} catch (Exception ex) {
				DebugLog.logError(23, "Exception in VerifyApk " + ex.getMessage());
				return false;
			}
		}

		/**
		 * Saves and checks the APK, then under the lock either finishes a cancel, starts an
		 * automatic install, or tells the listener the status.
		 */
		private void onApkResponse(ResponseReader reader, String requestUrl, Map<String, String> responseHeaders, int status) {
			if (reader != null) {
				try {
					// The file is saved under the name part of getApkFilePath; the boolean result
					// decides whether verification runs.
					boolean result = reader.saveToFile(new File(UpgradeManager.getApkFilePath()).getName(), this.downloadThread);
					DebugLog.logInfo(23, "Set the throttle time for JSON/APK Download");
					long currentTime = Calendar.getInstance().getTimeInMillis();
					// The throttle time is stamped once saveToFile returns, even when it reported
					// failure, so canCheckNow blocks another attempt until the refresh interval
					// passes.
					UpgradeManager.setLastDownloadTime(currentTime);
					UpgradeManager.this.upgradeStats.setVersionJsonLastScheduleTime(currentTime);

					if (result) {
						DebugLog.logInfo(23, "Calling  to VerifyApk");
						if (!verifyApk()) {
							status = 2;
							UpgradeManager.this.logUpgradeEvent("SetThrottleMarked_APKDownloadDone_VerifyAPKFailed", 2);
							UpgradeManager.this.upgradeStats.logUpgrade();
							DebugLog.logError(23, "VerifyApk failed");
							UpgradeManager.deleteDownloadedApk();
						}
					} else {
						status = 2;
						UpgradeManager.deleteDownloadedApk();
						UpgradeManager.this.logUpgradeEvent("JSONFetched_APKDownloaded_ReadAPKFailed", 2);
						UpgradeManager.this.upgradeStats.logUpgrade();
					}
				} catch (Exception ex) {
					status = 2;
					DebugLog.logError(23, "onReceiveResponseApk exception: " + ex.getMessage());
					UpgradeManager.this.logUpgradeEvent("SetThrottleMarked_APKDownloadDone" + ex.getMessage(), 2);
					UpgradeManager.this.upgradeStats.logUpgrade();
				}
			}

			// downloadInProgress is cleared before deciding, so a new download may start after
			// this point.
			synchronized (UpgradeManager.this.lock) {
				UpgradeManager.downloadInProgress = false;
				this.downloadThread = null;
				// A cancel made during the fetch ends here, reporting status 4 through
				// resultListener.
				if (this.cancelled) {
					this.cancelled = false;
					onStop(4);
					UpgradeManager.this.logUpgradeEvent("SetThrottleMarked_UserCancelledInstallation", 4);
					UpgradeManager.this.upgradeStats.logUpgrade();
				} else if (UpgradeManager.isInstallSupported() && !VnoteManager.isInForeground() &&
						status == 0) {
					// Reached only in the background with status 0, meaning the APK saved and
					// verified.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
					final Uri apk = Uri.fromFile(new File(UpgradeManager.getApkFilePath()));
					// Auto-update defaults to on; when on, the listener is not called, and the
					// install result is only logged.
					if (prefs.getBoolean("preference_allow_auto_update", true) && apk != null) {
						(new AsyncTask<Object, Void, Void>() {
							@Override
							protected Void doInBackground(Object... params) {
								// The post-install alarm is armed before installing so it is
								// already set if the install replaces the process.
								UpgradeManager.this.setUpdatedAlarm();
								UpgradeManager.this.downloadStarted = false;
								try {
									VnoteHelper.installApkUpdate(VnoteManager.getAppContext());
									UpgradeManager.this.logUpgradeEvent("InstallSuccess_SetThrottleMarked", 0);
									UpgradeManager.this.upgradeStats.logUpgrade();
								} catch (Exception ex) {
									// On failure the alarm is cancelled and the failure flag is
									// stored for isAutoUpdateFailed.
									UpgradeManager.this.clearAlarm();
									UpgradeManager.this.setAutoUpdateFailed(true);
									DebugLog.logInfo(23, "unable to upgrade");
									UpgradeManager.this.logUpgradeEvent("SetThrottleMarked_InstallFailed" + ex.getMessage(), 0);
									UpgradeManager.this.upgradeStats.logUpgrade();
									ex.printStackTrace();
								}
								return null;
							}
						}).execute(new Object[]{1});
					} else if (this.listener != null) {
						// With auto-update off, the listener gets status 0 and the download is
						// marked over.
						this.listener.onUpgradeComplete(status);
						this.listener = null;
						UpgradeManager.this.downloadStarted = false;
					}
				} else if (this.listener != null) {
					// Foreground or failed downloads report their status, for example a failed
					// signature check reports 2; downloadStarted is not cleared on this path.
					this.listener.onUpgradeComplete(status);
					this.listener = null;
				}
			}
		}

		/**
		 * Reads the APK URL from the JSON body, then under the lock finishes a cancel, starts the
		 * APK stage on success, or reports the error.
		 */
		private void onJsonResponse(ResponseReader reader, String requestUrl, Map<String, String> responseHeaders, int status) {
			if (reader != null) {
				try {
					String body = reader.readAll();
					// An unreadable body leaves apkUrl null, and a status of 0 still moves on to
					// the APK stage with that null URL.
					this.apkUrl = UpgradeManager.this.parseDownloadUrl(body);
				} catch (Exception exception) {
				}
			}
			// The fetcher slot is freed first so startApkDownload can take it.
			synchronized (UpgradeManager.this.lock) {
				this.downloadThread = null;
				if (this.cancelled) {
					UpgradeManager.this.downloadStarted = false;
					UpgradeManager.downloadInProgress = false;
					this.cancelled = false;
					onStop(4);
					UpgradeManager.this.logUpgradeEvent("VersionJSONURLCheckDone", 4);
				} else if (this.listener != null) {
					// Success moves to state 1; downloadInProgress stays true across the two
					// stages.
					if (status == 0) {
						UpgradeManager.this.logUpgradeEvent("VersionJSONURLCheckDone", 0);
						UpgradeManager.this.upgradeStats.logUpgrade();
						startApkDownload(this.apkUrl);
					} else {
						// The JSON stage owns the timeout alarm armed in onReady, so it is
						// cancelled here on failure.
						UpgradeManager.this.cancelTimeout();
						UpgradeManager.this.downloadStarted = false;
						UpgradeManager.downloadInProgress = false;
						this.cancelled = false;
						this.listener.onUpgradeComplete(status);
						this.listener = null;
						UpgradeManager.this.logUpgradeEvent("VersionJSONURLCheckDone", status);
						UpgradeManager.this.upgradeStats.logUpgrade();
					}
				}
			}
		}

		@Override
		public void onReady() {
			if (this.downloadThread != null && !this.downloadThread.isAlive()) {
				// Only the JSON stage arms the two-minute timeout; the APK fetch has none.
				if (this.state == 0) {
					UpgradeManager.this.scheduleTimeout();
				}
				this.downloadThread.start();
			}
		}

		/**
		 * Dispatches on the stage the fetch was started in; any other state is logged and ignored.
		 */
		@Override
		public void onFetched(ResponseReader reader, String requestUrl, Map<String, String> responseHeaders, int status) {
			switch (this.state) {
				case 0:
					onJsonResponse(reader, requestUrl, responseHeaders, status);
					return;
				case 1:
					onApkResponse(reader, requestUrl, responseHeaders, status);
					return;
			}
			DebugLog.logError(23, "Invalid upgr state: " + this.state);
		}

		/**
		 * Forwards the status to the outer resultListener once and clears it, so a repeated stop
		 * reports nothing.
		 */
		@Override
		public void onStop(int status) {
			if (UpgradeManager.this.resultListener != null) {
				UpgradeManager.this.resultListener.onUpgradeResult(status);
				UpgradeManager.this.resultListener = null;
			}
		}

		/**
		 * Always returns 0; with a fetch in flight the fetcher is detached and the response
		 * handler finishes the cancel, otherwise status 4 is reported at once.
		 */
		public int cancel() {
			synchronized (UpgradeManager.this.lock) {
				this.listener = null;
				UpgradeManager.downloadInProgress = false;
				this.cancelled = true;
				// The fetcher keeps this downloader as its listener, so its response still arrives
				// and sees cancelled set.
				HttpFetcher thread = this.downloadThread;
				if (thread != null) {
					thread.setListener(this);
					this.downloadThread = null;
				} else {
					onStop(4);
				}
			}
			return 0;
		}

		/**
		 * Rejects a second run with status 1 while another download is in progress, otherwise
		 * starts the JSON stage.
		 */
		public int start(UpgradeManager.CompletionCallback callback) {
			this.listener = callback;
			this.cancelled = false;
			// The listener is told before returning, so callers receive code 1 both ways.
			if (UpgradeManager.downloadInProgress) {
				this.listener.onUpgradeComplete(1);
				this.listener = null;
				return 1;
			}
			return startJsonDownload();
		}
	}

	/**
	 * Receives the final status of a cycle closed by finishCheck, either 4 or the downloader's
	 * stop status.
	 */
	public interface ResultCallback {
		void onUpgradeResult(int status);
	}

	/**
	 * Receives the end status of checkAndPrompt, from the activity launch or either download
	 * stage.
	 */
	public interface CompletionCallback {
		void onUpgradeComplete(int status);
	}

	/**
	 * Wraps one SAX parse of the version XML and exposes the UpgradeInfo its handler filled.
	 */
	private class UpgradeXmlParser {
		private UpgradeManager.UpgradeXmlHandler handler;

		private UpgradeXmlParser() {
			this.handler = new UpgradeManager.UpgradeXmlHandler();
		}

		/**
		 * Null input is logged and leaves the handler's default UpgradeInfo in place.
		 */
		void parseXml(String body) {
			if (body == null || body.getBytes() == null) {
				DebugLog.logError(23, "Parse String is null");
				return;
			}
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// The handler matches element local names, which only a namespace-aware parser reports.
				factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				try {
					// External general and parameter entities are turned off, so the parse reads
					// only the response body.
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException ignored) {
					// Not every parser exposes these features
				}
				reader.setContentHandler(this.handler);
				ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes());
				reader.parse(new InputSource(in));
			} catch (Exception ex) {
				DebugLog.logError(23, "UpgradeXML Error: " + ex);
			}
		}

		public UpgradeManager.UpgradeInfo getUpgradeInfo() {
			return this.handler.getUpgradeInfo();
		}
	}

	/**
	 * Fills one UpgradeInfo from leaf elements by name, choosing the Spanish variants of text
	 * elements when the device locale is Spanish.
	 */
	private class UpgradeXmlHandler extends DefaultHandler {
		private UpgradeManager.UpgradeInfo info;
		private String currentElement;
		private StringBuffer textBuffer;
		/**
		 * Read once when the handler is built, so a locale change during parsing has no effect.
		 */
		private boolean isSpanish;

		private UpgradeXmlHandler() {
			this.info = new UpgradeInfo();
			this.currentElement = null;
			this.textBuffer = new StringBuffer();
			this.isSpanish = VnoteManager.isSpanishLocale();
		}

		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// The buffer is reset at each start tag, so only text after the innermost open tag is
			// collected.
			this.currentElement = localName;
			this.textBuffer = new StringBuffer();
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// currentElement is cleared at every end tag, so a parent element closing after a
			// child has null here and changes nothing; only leaf elements are stored.
			if (this.currentElement != null) {
				if (this.currentElement.compareTo("VersionLabel") == 0) {
					this.info.versionLabel = new String(this.textBuffer);
				} else if (this.currentElement.compareTo("MandatedVersionLabel") == 0) {
					this.info.mandatedVersionLabel = new String(this.textBuffer);
				} else if (this.currentElement.compareTo("VersionText") == 0) {
					if (!this.isSpanish) {
						this.info.versionText = new String(this.textBuffer);
					}
				} else if (this.currentElement.compareTo("VersionText_es") == 0) {
					if (this.isSpanish) {
						this.info.versionText = new String(this.textBuffer);
					}
				} else if (this.currentElement.compareTo("MandatedText") == 0) {
					if (!this.isSpanish) {
						this.info.mandatedText = new String(this.textBuffer);
					}
				} else if (this.currentElement.compareTo("MandatedText_es") == 0) {
					if (this.isSpanish) {
						this.info.mandatedText = new String(this.textBuffer);
					}
				} else if (this.currentElement.compareTo("UpgradeTimerDuration") == 0) {
					try {
						String tmp = new String(this.textBuffer);
						// A non-numeric duration is logged and the config default kept, for
						// example "abc" leaves timeLimitSec at its initial value.
						this.info.timeLimitSec = Integer.valueOf(tmp, 10).intValue();
					} catch (NumberFormatException ex) {
						DebugLog.logError(23, "UpgradeXML Forced Error: " + ex);
					}
				} else if (this.currentElement.compareTo("BuildType") == 0) {
					this.info.buildType = new String(this.textBuffer);
				} else if (this.currentElement.compareTo("UpdateListText") == 0) {
					if (!this.isSpanish) {
						this.info.updateListText = new String(this.textBuffer);
					}
				} else if (this.currentElement.compareTo("UpdateListText_es") == 0) {
					if (this.isSpanish) {
						this.info.updateListText = new String(this.textBuffer);
					}
				}
			}
			// Clearing it also keeps text between elements from being assigned at a later end tag.
			this.currentElement = null;
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			String subStr = new String(ch, start, length);
			this.textBuffer.append(subStr);
		}

		public UpgradeInfo getUpgradeInfo() {
			return this.info;
		}
	}
}
