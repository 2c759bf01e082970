/*
 * Android Application class that decides once per process whether the SIM gets the blue OMTP combo
 * mode, handed to BlueAppInitializer, or the full MM1 voicemail setup: controller, analytics, ad
 * SDK, ANR watchdog, SIM receiver and AppWorker. SIM identity is compared with stored values,
 * using the ICCID when privileged phone state is readable and otherwise a SIMID built from MCCMNC,
 * GID1 and MDN. A detected change commits the clear_data_on_start preference and schedules a
 * restart. The next start's clearData then wipes preferences, config and inbox rows but restores a
 * few kept values. Restart, shutdown and exit share one teardown path: interrupt the watchdog,
 * call onTerminate, finish activities, then exit, with an alarm bringing the app back on restart.
 * Carrier classification compares MCCMNC and GID1 against lists from RemoteConfigManager's
 * SimInfo; the static messageHandler carries date, media and ad-opt-out events to the VnoteManager
 * controller.
 */
package com.lanrerex.integration.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ApplicationStartInfo;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.telephony.CarrierConfigManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;

import com.lanrerex.app.activities.SM_OOBE_MainActivity;
import com.lanrerex.app.application.FlavorApplication;
import com.lanrerex.app.vnotes.AutoExportDialog;
import com.lanrerex.app.vnotes.ResetApplicationActivity;
import com.lanrerex.app.vnotes.SM_SW_StartReceiver;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.vnotes.VoicemailBackupProvider;
import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.app.worker.DefaultWorker;
import com.albebex.vvm.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.ThreadUtils;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.utils.AccessTokenStore;
import com.dallenia.utils.ProvisioningStepTracker;

import app.audio2.AudioSwitchHelper;

import anr.AnrError;
import anr.AnrWatcher;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import app.config2.VersionInfo;

import app.permission.PermissionHelper;
import app.permission.ProviderUris;

import app.config4.ConfigManager;

import app.db.Database;
import app.db.ItemStore;

import app.http.StringUtil;

import app.logging.DebugLog;

import app.log2.VvmLog;

import ads.ironsource.IronSourceAdManager;

import device.DeviceIdentifiers;

import app.telephony.ChainedException;

import io.IoUtils;

import metrics.VvmAnalytics;

import mms.VnotesDbUtils;
import mms.VoicemailService;

import notification.VoicemailNotifier;

import blueapp.BlueAppInitializer;

import remoteconfig.RemoteConfigManager;

import configdata.SimInfo;

import blocking.BlockedNumbersStore;

/**
 * Most state is static so receivers, workers and static helpers can reach it without a reference
 * to the Application object; onTerminate resets the handler, controller and thread id but leaves
 * the instance reference set.
 */
public class CM_App extends FlavorApplication implements ProviderUris {

	/**
	 * Each code joins two numbers with no separator, so 310 and 120 become the string "310120";
	 * all five are built once when the class loads.
	 */
	public static final String carrierCodeA = String.format("%d%d", 310, 120);
	public static final String carrierCodeB = String.format("%d%d", 311, 870);
	public static final String carrierCodeC = String.format("%d%d", 311, 490);
	public static final String carrierCodeD = String.format("%d%d", 312, 530);
	public static final String carrierCodeE = String.format("%d%d", 310, 240);

	private static final String[] blueCarrierCodes = { //
			carrierCodeE //
	};

	/**
	 * The carrier checks in this class compare against the remote-config SimInfo lists, not
	 * against these arrays.
	 */
	public static final String[] supportedCarrierCodes = { //
			carrierCodeA, //
			carrierCodeB, //
			carrierCodeC, //
			carrierCodeD //
	};

	/**
	 * Set to the id of the thread that runs startCmApp, which is the main thread when called from
	 * onCreate, and reset to 0 in onTerminate.
	 */
	public static long mainThreadId = 0;

	/**
	 * Volatile so a thread reading it sees the latest assignment; it is null before startCmApp and
	 * after onTerminate, which is why every sender in this class checks it for null before
	 * posting.
	 */
	public volatile static AppHandler messageHandler = null;
	/**
	 * Kept so the restart path and exitApp can interrupt the watchdog thread started in onCreate
	 * before the process is torn down.
	 */
	private AnrWatcher anrWatchdog;
	private SIMStateReceiver simStateReceiver = null;

	public static int appState = 0;
	// 0 initial, 1 created, 2 terminated
	private static int lifecycleState = 0;
	/**
	 * Assigned in onCreate on the combo path and on the admin MM1 path only; a non-admin user or
	 * an early exit leaves it null, and the audio-device helpers dereference it without a check.
	 */
	private static CM_App instance = null;
	private static DateTimeReceiver dateTimeReceiver = null;
	private static MediaReceiver mediaReceiver = null;
	private static boolean adOptOutEnabled = false;
	private static boolean _restarting = false;
	/**
	 * Set by setPendingExit and never cleared in this class, so once set isExiting stays true for
	 * the rest of the process and onCreate skips the MM1 setup.
	 */
	private static boolean _pendingExit = false;

	/**
	 * Created in startCmApp, shut down and nulled in onTerminate; AppHandler checks it before
	 * forwarding each message, so messages arriving after termination are dropped.
	 */
	protected static VnoteManager m_appController = null;

	/**
	 * Caches the first decision of shouldLaunchOmtpComboApp for the life of the process, so a SIM
	 * swap does not flip between combo and MM1 mode until the process restarts.
	 */
	private static Boolean sLastIsBlueCarrierReturnValue = null;

	/**
	 * Stored values decode as 0 phone, 1 speaker, anything else Bluetooth. With Bluetooth allowed
	 * the general key is read, otherwise the non-Bluetooth key. A missing value (-1) first stores
	 * PHONE and returns PHONE, so later reads find 0. Example: the non-Bluetooth key holds 1, so
	 * SPEAKER is returned.
	 */
	public static AudioSwitchHelper.AudioRoute getAudioDevice(
			boolean bAllowBluetooth) {
		final SharedPreferences prefsConfig = PreferenceManager
				.getDefaultSharedPreferences(getInstance()
						.getApplicationContext());
		int defaultDevice = -1;
		if (bAllowBluetooth) {
			defaultDevice = prefsConfig.getInt(
					"recent_audio_device",
					defaultDevice);
			if (defaultDevice < 0) {
				saveAudioDevice(AudioSwitchHelper.AudioRoute.PHONE);
				defaultDevice = 0;
			}
		} else {
			defaultDevice = prefsConfig.getInt(
					"recent_non_bluetooth_audio_device",
					defaultDevice);
			if (defaultDevice < 0) {
				saveNonBluetoothAudioDevice(AudioSwitchHelper.AudioRoute.PHONE);
				defaultDevice = 0;
			}
		}
		if (defaultDevice == 0) {
			return AudioSwitchHelper.AudioRoute.PHONE;
		}
		if (defaultDevice == 1) {
			return AudioSwitchHelper.AudioRoute.SPEAKER;
		}
		// BLUETOOTH
		return AudioSwitchHelper.AudioRoute.BLUETOOTH;
	}

	/**
	 * Only English and Spanish pass through; any other default-locale language, for example "fr",
	 * is reported as "en".
	 */
	public static String getDeviceLanguage() {
		String lang = Locale.getDefault().getLanguage().toLowerCase();
		if ("en".equals(lang) || "es".equals(lang)) {
			return lang;
		}
		return "en";
	}

	/**
	 * Returns null when READ_PHONE_STATE is not granted, so every GID1 list lookup that receives
	 * it finds no match.
	 */
	public static String getSimGid1(Context context) {
		String gid1 = null;

		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
			gid1 = tm.getGroupIdLevel1();
		}

		return gid1;
	}

	public static String getMccMnc(Context context) {
		return PhoneNumberNormalizer.getSimMccMncFor(context);
	}

	public static String getDeviceMdn() {
		return PhoneNumberNormalizer.getMdn();
	}

	/**
	 * A non-empty override in ConfigManager takes precedence over the device MDN, and so it also
	 * changes the SIMID built from it. Without one, key 0 answers the MDN cached by the last
	 * identifiers read (256), which after a SIM change is still the old SIM's.
	 */
	private static String getSimMdn() {
		String mdn = ConfigManager.getInstance().getString(0, 0);
		// An override equal to the value under key 256 is not treated as an override; the device
		// MDN is returned instead, and nothing is logged.
		if (TextUtils.isEmpty(mdn) || mdn.equals(ConfigManager.getInstance().getString(256, 0))) {
			// SIM override MDN is empty, return SIM MDN
			return getDeviceMdn();
		}
		DebugLog.logDebug(6, "SIM: using override MDN " + mdn);
		return mdn;
	}

	/**
	 * Persists one property in adoptoutmrc.properties under the SD-card path from VnoteHelper. A
	 * missing file reads as null silently, other read errors are logged and also give null, so
	 * callers fall back to the carrier name.
	 */
	private static class AdOptOutStore {
		// for checking the AdOptOut MRC switch
		public static String readAdOptOutSwitch() {
			final Properties propAdOptOutMRC = new Properties();
			try (FileInputStream preadAdOptOutMRC = new FileInputStream(new File(
						VnoteHelper.getSdCardSmvvmPath() + File.separator
								+ "adoptoutmrc.properties"))) {
				propAdOptOutMRC.load(preadAdOptOutMRC);
				return propAdOptOutMRC
						.getProperty("ADOPTOUTMRC_MASTER_SWITCH");
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				DebugLog
						.logError(5,
								"ReadLastAdOptOutMRCMasterSwitchSMSValue: "
										+ e.toString());
			}

			return null;
		}

		/**
		 * Rewrites the whole file with this single property; open or write failures are only
		 * logged, so a failed write leaves the previous value in place.
		 */
		public static void writeAdOptOutSwitch(String adOptOutOnOff) {
			final Properties pAdOptOutMRC = new Properties();
			try (FileOutputStream pwriteAdOptOutMRC = new FileOutputStream(new File(
						VnoteHelper.getSdCardSmvvmPath() + File.separator
								+ "adoptoutmrc.properties"))) {
				pAdOptOutMRC.setProperty("ADOPTOUTMRC_MASTER_SWITCH",
						adOptOutOnOff);
				pAdOptOutMRC.store(pwriteAdOptOutMRC, null);
			} catch (FileNotFoundException e) {
				DebugLog
						.logError(5,
								"WriteLastAdOptOutMRCSwitchSMSValue: "
										+ e.toString());
			} catch (IOException e) {
				DebugLog
						.logError(5,
								"WriteLastAdOptOutMRCSwitchSMSValue: "
										+ e.toString());
			}
		}
	};

	/**
	 * A stored switch wins: any value containing "1", such as "1" or "10", means disabled. Without
	 * a stored value, an empty capitalized name or "mvno" in any case (for example "MVNO") also
	 * means disabled; any other name means enabled.
	 */
	public static boolean isAdOptOutMrcDisabled() {
		String adoptoutmrcProperty = AdOptOutStore.readAdOptOutSwitch();
		if (adoptoutmrcProperty != null) {
			return adoptoutmrcProperty.contains("1");
		} else {
			String capName = VnoteManager.getCapitalizedName();
			if (TextUtils.isEmpty(capName)
					|| capName.compareToIgnoreCase("mvno") == 0) {
				DebugLog.logDebug(3,
						"AdOptOut: Carrier is MVNO or non globex. AdOptOut MRC disabled.");
				return true;
			} else {
				return false;
			}
		}
	}

	public static boolean isAdminUser(Context mcontext) {
		return AppInfoUtils.isAdminUser();
	}

	/** True until the first-run screens (OOBE) have been shown. */
	public static boolean isSetupRequired(Activity activity) {
		return SM_OOBE_MainActivity.getShowOobe(activity) == 0;
	}

	/**
	 * The MM1 setup does not run in this process, as in onCreate: the OMTP app serves the SIM, or
	 * the app is exiting.
	 */
	public static boolean shouldSkipInitialization(Context context) {
		return shouldLaunchOmtpComboApp(context) || isExiting();
	}

	/** A closing screen is no longer the app controller's current activity. */
	public static void removeActivity(Activity activity) {
		// Only a match with the controller's current activity is cleared, so a newer activity that
		// has already replaced this one stays registered.
		VnoteManager controller = VnoteManager.getInstance();
		if (controller != null && controller.getCurrentActivity() == activity) {
			controller.setCurrentActivity(null, 0);
		}
	}

	/**
	 * A store demo device runs as the demo user; the inbox only shows its retail notice there.
	 */
	public static boolean isRetailMode(Context context) {
		UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
		return um != null && um.isDemoUser();
	}

	/**
	 * GID1 must appear in the orange, magenta or red list, and the MCCMNC in the primary or
	 * partner list; with no SimInfo every lookup fails and the SIM is unsupported.
	 */
	public static boolean isSupportedCarrierSim(Context context) {
		final String gid1 = CM_App.getSimGid1(context);
		boolean isCarrierGid = isOrangeGid1(gid1) || isMagentaGid1(gid1) || isRedGid1(gid1);
		return isCarrierGid && isAnySupportedMccMnc(getMccMnc(context));
	}

	public static boolean isSupportedSim(Context context) {
		return isAnySupportedMccMnc(getMccMnc(context));
	}

	/**
	 * Primary codes are checked before partner codes using equals, so a null mccmnc never matches.
	 * If either list is missing the result is false and an error is logged, even when the other
	 * list holds the code.
	 */
	public static boolean isAnySupportedMccMnc(String mccmnc) {
		SimInfo supportedSimInfo = RemoteConfigManager.getDishSupportedSimInfo();

		if ((supportedSimInfo != null) && (supportedSimInfo.primaryMccMncs != null)
				&& (supportedSimInfo.partnerMccMncs != null)) {
			List<String> supportedMccMncs = new ArrayList<String>();
			supportedMccMncs.addAll(new ArrayList<String>(
					supportedSimInfo.primaryMccMncs));
			supportedMccMncs.addAll(new ArrayList<String>(
					supportedSimInfo.partnerMccMncs));
			for (String supportedMCCMNC : supportedMccMncs) {
				if (supportedMCCMNC.equals(mccmnc))
					return true;
			}
		} else {
			DebugLog.logError(5,
					"isAnySupportedDishMCCMNC: DishSupportedSimInfo is null returning false");
		}
		return false;
	}

	/**
	 * Whether the SIM is on a partner network (partner MCCMNC list), whose locator URLs are the
	 * tmo_* ones.
	 */
	public static boolean isPartnerSim(Context context) {
		SimInfo supportedSimInfo = RemoteConfigManager.getDishSupportedSimInfo();
		return supportedSimInfo != null && supportedSimInfo.partnerMccMncs != null
				&& supportedSimInfo.partnerMccMncs.contains(getMccMnc(context));
	}

	/**
	 * Tests the debuggable bit of the application flags; any other flags set alongside it do not
	 * affect the result.
	 */
	public static boolean isDebuggableBuild(Context mcontext) {
		boolean ret = false;
		if ((mcontext.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
			ret = true;
		}
		return ret;
	}

	public static boolean isBlueCarrier(Context context) {
		String mccmnc = getMccMnc(context);
		return isBlueMccMnc(mccmnc, context);
	}

	/**
	 * Check if it's a blue mccmnc.
	 * 
	 * @param mccmnc
	 *            the mobile country code concatenated with the mobile network
	 *            code to check.
	 * @return true if it's a blue mccmnc, false otherwise.
	 */
	public static boolean isBlueMccMnc(String mccmnc, Context context) {
		// When SimInfo carries a blue list, only that list decides. Without one, the answer comes
		// from PhoneNumberNormalizer.isSupportedSim(context), which does not receive the mccmnc
		// argument.
		SimInfo supportedSimInfo = RemoteConfigManager.getDishSupportedSimInfo();
		if (supportedSimInfo != null
				&& supportedSimInfo.blueMccMncs != null) {
			for (String supportedMCCMNC : supportedSimInfo.blueMccMncs) {
				if (supportedMCCMNC.equals(mccmnc)) {
					return true;
				}
			}
			return false;
		}

		// no supported SIM info, fall back to the default blue list
		DebugLog.logError(5, "isBlueDishMCCMNC: DishSupportedSimInfo is null, using DISH_BLUE_MCC_MNCS");
		return PhoneNumberNormalizer.isSupportedSim(context);
	}

	/**
	 * Requires both a blue MCCMNC and a blue GID1; setClearDataFlag uses it to cancel all
	 * voicemail notifications before a reset.
	 */
	private static boolean isBlueCarrierGid(Context context) {
		return isBlueCarrier(context) && isBlueGid1(getSimGid1(context));
	}

	/**
	 * Returns false both when SimInfo or its blue GID1 list is missing, which is logged, and when
	 * no entry equals gid1; a null gid1 matches nothing.
	 */
	public static boolean isBlueGid1(String gid1) {
		SimInfo supportedSimInfo = RemoteConfigManager.getDishSupportedSimInfo();
		if (supportedSimInfo != null
				&& supportedSimInfo.blueGid1s != null) {
			for (String supportedGID1 : supportedSimInfo.blueGid1s) {
				if (supportedGID1.equals(gid1)) {
					return true;
				}
			}
			return false;
		} else {
			DebugLog.logError(5,
					"isDishBlueGID1: DishSupportedSimInfo is null returning false");
		}
		return false;
	}

	/**
	 * Always true, so shouldLaunchOmtpComboApp never takes its first early return.
	 */
	public static boolean isComboFlavor() {

		return true;

	}

	/**
	 * Needs an MCCMNC from the primary or partner list plus a GID1 from the magenta list.
	 */
	public static boolean isMagentaCarrier(Context context) {
		return isSupportedSim(context) && isMagentaGid1(getSimGid1(context));
	}

	/**
	 * Same lookup as isBlueGid1, but against the magenta GID1 list.
	 */
	public static boolean isMagentaGid1(String gid1) {
		SimInfo supportedSimInfo = RemoteConfigManager.getDishSupportedSimInfo();
		if (supportedSimInfo != null
				&& supportedSimInfo.magentaGid1s != null) {
			for (String supportedGID1 : supportedSimInfo.magentaGid1s) {
				if (supportedGID1.equals(gid1)) {
					return true;
				}
			}
			return false;
		} else {
			DebugLog.logError(5,
					"isDishMagentaGID1: DishSupportedSimInfo is null returning false");
		}
		return false;
	}

	/**
	 * Same lookup as isBlueGid1, but against the orange GID1 list.
	 */
	public static boolean isOrangeGid1(String gid1) {
		SimInfo supportedSimInfo = RemoteConfigManager.getDishSupportedSimInfo();
		if (supportedSimInfo != null
				&& supportedSimInfo.orangeGid1s != null) {
			for (String supportedGID1 : supportedSimInfo.orangeGid1s) {
				if (supportedGID1.equals(gid1)) {
					return true;
				}
			}
			return false;
		} else {
			DebugLog.logError(5,
					"isDishOrangeGID1: DishSupportedSimInfo is null returning false");
		}
		return false;
	}

	/**
	 * Needs an MCCMNC from the primary or partner list plus a GID1 from the red list.
	 */
	public static boolean isRedCarrier(Context context) {
		return isSupportedSim(context) && isRedGid1(getSimGid1(context));
	}

	/**
	 * Same lookup as isBlueGid1, but against the red GID1 list.
	 */
	public static boolean isRedGid1(String gid1) {
		SimInfo supportedSimInfo = RemoteConfigManager.getDishSupportedSimInfo();
		if (supportedSimInfo != null
				&& supportedSimInfo.redGid1s != null) {
			for (String supportedGID1 : supportedSimInfo.redGid1s) {
				if (supportedGID1.equals(gid1)) {
					return true;
				}
			}
			return false;
		} else {
			DebugLog.logError(5,
					"isDishRedGID1: DishSupportedSimInfo is null returning false");
		}
		return false;
	}

	public static String getBuildVariant() {
		return VersionInfo.versionString();
	}

	public static int[] getBuildVersion() {
		return VersionInfo.versionCodes();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Combo mode, exiting processes and non-admin users skip this; otherwise a configuration
		// change such as a new locale triggers a recheck of the transcription language.
		if (isExiting() || shouldLaunchOmtpComboApp(this)) {
			return;
		}

		if (!isAdminUser(this)) {
			DebugLog.logError(5,
					"onConfigurationChanged not running as admin user");
			return;
		}

		DebugLog.logDebug(5,
				"onConfigurationChanged: newConfig " + newConfig);

		checkVttLanguage();
	}

	public static VnoteManager getAppController() {
		return m_appController;
	}

	public static CM_App getInstance() {
		return instance;
	}

	public static boolean isAdOptOutEnabled() {
		return adOptOutEnabled;
	}

	/**
	 * True when VnoteHelper's exit flags contain "exitvvmapplication"; restartAfterDelay reads the
	 * stored shutdown message only in this case.
	 */
	private static boolean isExitingFromShutdown() {
		return VnoteHelper.getExitFlags().contains(
				"exitvvmapplication");
	}

	public static boolean isExiting() {
		return _pendingExit || isExitingFromShutdown();
	}

	/**
	 * Unlike isMagentaCarrier and isRedCarrier, only the primary MCCMNC list counts here, so a
	 * partner-network SIM is never orange. GID1 is read again for each primary entry that equals
	 * the current MCCMNC.
	 */
	public static boolean isOrangeCarrier(Context context) {
		SimInfo supportedSimInfo = RemoteConfigManager.getDishSupportedSimInfo();
		if (supportedSimInfo != null
				&& supportedSimInfo.orangeGid1s != null
				&& supportedSimInfo.primaryMccMncs != null) {
			String currentMCCMNC = getMccMnc(context);
			for (String supportedMCCMNC : supportedSimInfo.primaryMccMncs) {
				if (supportedMCCMNC.equals(currentMCCMNC)
						&& isOrangeGid1(getSimGid1(context)))
					return true;
			}
		} else {
			DebugLog.logError(
					5,
					"isOrangeBoostCarrier: DishSupportedSimInfo is null returning false");
		}
		return false;
	}

	public static void saveAdOptOutSwitch(String adoptoutSwitch) {
		AdOptOutStore.writeAdOptOutSwitch(adoptoutSwitch);
	}

	/**
	 * The stream is closed by hand on both paths, with a failed close attached to the original
	 * error as suppressed. Any Exception, including a failed close, is only logged, so a missing
	 * or unreadable properties file never stops onCreate.
	 */
	private void logFirebaseProperties() {
		try {
			InputStream stream = this.getClass().getClassLoader()
					.getResourceAsStream("firebase-messaging.properties"); // note
																			// no
																			// leading
																			// '/'
			try {
				DebugLog
						.logDebug(
								23,
								"firebase-messaging.properties: \n"
										+ (stream != null ? IoUtils
												.readString(stream)
												: "null"));
			} catch (Throwable throwable) {
				if (stream != null) {
					try {
						stream.close();
					} catch (Throwable closeFailure) {
						throwable.addSuppressed(closeFailure);
					}
				}
				throw throwable;
			}
			if (stream != null) {
				stream.close();
			}
		} catch (Exception e) {
			DebugLog
					.logError(23,
							"Error reading firebase-messaging.properties"
									+ e.getMessage());
		}
	}

	/**
	 * AdvertisingIdClient.getAdvertisingIdInfo must not run on the main thread, so the lookup runs
	 * on a background thread; failures are logged and printed only.
	 */
	private void logAdvertisingId() {
		ThreadUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient
							.getAdvertisingIdInfo(CM_App.this);
					VvmLog.info("AdvertisingIdClient " + adInfo);
				} catch (Exception e) {
					VvmLog.error("AdvertisingIdClient exception " + e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Logs whether the two other voicemail app variants that VnoteManager checks for are
	 * installed, with their version name and code.
	 */
	private void logByodAndPreloadApps(Context context) {
		if (VnoteManager.isSprintVvmInstalled(context)) {
			DebugLog.logDebug(23,
					"Detected BYOD 10.x app %s %d",
					VnoteManager.getSprintVvmVersion(context),
					VnoteManager.getSprintVvmInstalledVersion(context));
		} else {
			DebugLog.logDebug(23,
					"BYOD 10.x app not detected");
		}
		if (VnoteManager.isVnotesInstalled(context)) {
			DebugLog.logDebug(23,
					"Detected Preload 10.x app %s %d",
					VnoteManager.getVnotesVersionName(context),
					VnoteManager.getVnotesVersionCode(context));
		} else {
			DebugLog.logDebug(23,
					"Preload 10.x app not detected");
		}
	}

	/**
	 * Dumps the VVM-related keys of the carrier config bundle to the debug log. Missing keys show
	 * the bundle defaults (null, 0 or false). A SecurityException is logged at debug level, any
	 * other exception as an error, so the dump never stops startup.
	 */
	private void logCarrierConfig() {
		try {
			CarrierConfigManager ccm = this.getApplicationContext().getSystemService(
					android.telephony.CarrierConfigManager.class);
			if (ccm != null) {
				BaseBundle b = ccm.getConfig();
				if (b != null) {
					StringBuilder builder = new StringBuilder();
					builder.append("vvm_destination_number_string: "
							+ b.getString("vvm_destination_number_string")
							+ "\n");
					builder.append("vvm_port_number_int: "
							+ b.getInt("vvm_port_number_int")
							+ "\n");
					builder.append("vvm_type_string: "
							+ b.getString("vvm_type_string")
							+ "\n");
					builder.append("vvm_cellular_data_required_bool: "
							+ b.getBoolean("vvm_cellular_data_required_bool")
							+ "\n");
					builder.append("vvm_client_prefix_string: "
							+ b.getString("vvm_client_prefix_string")
							+ "\n");
					builder.append("vvm_ssl_enabled_bool: "
							+ b.getBoolean("vvm_ssl_enabled_bool")
							+ "\n");
					builder.append("vvm_legacy_mode_enabled_bool: "
							+ b.getBoolean("vvm_legacy_mode_enabled_bool")
							+ "\n");
					builder.append("vvm_prefetch_bool: "
							+ b.getBoolean("vvm_prefetch_bool")
							+ "\n");
					try {
						b.getStringArray("carrier_vvm_package_name_string_array");
						// When the named package is not installed, NameNotFoundException is caught
						// below and the line reports it as not found instead of printing package
						// info.
						PackageInfo pi = EnableMultiDexApplication.appContext.getPackageManager().getPackageInfo(b.getString("carrier_vvm_package_name_string"), 0);
						builder.append("carrier_vvm_package_name_string: "
								+ "package '" + b.getString("carrier_vvm_package_name_string") + "' " + pi.toString()
								+ "\n");
					} catch (PackageManager.NameNotFoundException nnfe) {
						builder.append("carrier_vvm_package_name_string: "
								          + "package '" + b.getString("carrier_vvm_package_name_string") + "' not found"
								          + "\n");
					}

					String[] vvmDisabledCapabilities = b.getStringArray("vvm_disabled_capabilities_string_array");
					// Each entry is followed by ", ", so a ["a", "b"] array logs as "a, b, ".
					if (vvmDisabledCapabilities != null) {
						StringBuilder vvb = new StringBuilder();
						for (String vvmDisableCapability : vvmDisabledCapabilities) {
							vvb.append(vvmDisableCapability + ", ");
						}
						builder.append("vvm_disabled_capabilities_string_array: "
							+ vvb.toString()
							+ "\n");
					}

					String[] vvmCarrierPackages = b.getStringArray("carrier_vvm_package_name_string_array");
					if (vvmCarrierPackages != null) {
						StringBuilder vcb = new StringBuilder();
						for (String cp : vvmCarrierPackages) {
							vcb.append(cp + ", ");
						}
						builder.append("carrier_vvm_package_name_string_array: "
								          + vcb.toString()
								          + "\n");
					}

					DebugLog.logDebug(23, " CarrierConfig " + "VVM props dump:" + "\n"
						+ builder.toString());
				} else {
					DebugLog.logError(23, " CarrierConfig " + "CarrierConfigManager.getConfig() returned null");
				}
			} else {
				DebugLog.logError(23, " CarrierConfig " + "CarrierConfigManager is null");
			}
		} catch(SecurityException e) {
			DebugLog.logDebug(23, " CarrierConfig "
				+ "SecurityException in logVVMCarrierConfigProperties: " + e.getMessage());
		}catch (Exception e) {
			DebugLog.logError(23, " CarrierConfig "
					+ "Exception in logVVMCarrierConfigProperties: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void logPreloadStatus(Context context) {
		boolean isPreloaded = VnoteManager.isPreloaded(context);
		DebugLog.logDebug(23,
				" isAppPreloaded returned " + isPreloaded);
	}

	/**
	 * API level 28 or lower always counts as readable; newer releases need carrier privileges or
	 * READ_PRIVILEGED_PHONE_STATE. The answer picks ICCID or SIMID comparison in checkSimChange.
	 */
	public static boolean canReadPhoneState(Context context) {
		return Build.VERSION.SDK_INT <= 28 || hasCarrierPrivileges(context) || hasReadPrivilegedPhoneState(context);
	}

	public static boolean hasCarrierPrivileges(Context context) {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.hasCarrierPrivileges();
	}

	public static boolean hasReadPrivilegedPhoneState(Context context) {
		return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
				context,
				"android.permission.READ_PRIVILEGED_PHONE_STATE");
	}

	/**
	 * In the foreground without force nothing happens: the committed clear flag stays set and is
	 * acted on at the next start or by restartIfClearRequested.
	 */
	private static void restartIfNeeded(final Context context,
			final long restartDelay, boolean forceRestart) {
		if (VnoteManager.isInForeground() && (!forceRestart)) {
			return;
		}
		CM_App.restartSoon(context, restartDelay);
	}

	/**
	 * Blocks on the Operation's result future until WorkManager has cancelled all work, so pending
	 * workers are gone before the process exits; any failure is only printed.
	 */
	private static void cancelAllWorkmanagerWork(final Context context) {
		DebugLog.logDebug(23,
				"Reset: cancelAllWorkmanagerWork");

		Operation cancelAllWorkOp = WorkManager.getInstance(context)
				.cancelAllWork();
		// get a future and wait till cancelling workmanager work finishes
		try {
			cancelAllWorkOp.getResult().get();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void restartSoon(final Context context,
			final long restartDelay) {
		restartAfterDelay(context, restartDelay, false);
	}

	/**
	 * clearData also wipes the default preferences and does not restore clear_data_on_start, so
	 * the flag is consumed by this call.
	 */
	public static void clearDataIfRequested(Context context) {
		SharedPreferences prefsConfig = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean clearData = prefsConfig.getBoolean("clear_data_on_start",
				false);
		if (clearData) {
			DebugLog.logDebug(6, "Reset: Calling clearData");
			clearData(context);
		}
	}

	/**
	 * Ends the process for a pending exit, showing its stored shutdown message; no restart follows.
	 */
	public static void shutdown(Context context) {
		restartAfterDelay(context, 0, true);
	}

	/**
	 * A negative delay does nothing. The stored shutdown message is read only when the exit flags
	 * report a shutdown; a non-empty message is shown and the teardown is delayed 5000 ms instead
	 * of 100 ms, so the notice can be seen before the process dies.
	 */
	private static void restartAfterDelay(final Context context,
			final long restartDelay, final boolean shutdownOnly) {

		if (restartDelay < 0) {
			return;
		}

		String shutdownMessage = null;
		long shutDownDelay = 100;

		if (isExitingFromShutdown() == true) {
			final Context app = context.getApplicationContext();
			final SharedPreferences prefs = app.getSharedPreferences(
					"app_shutdown", 0x00000004);
			shutdownMessage = prefs.getString("shutdown_message", "");
		}
		if (!TextUtils.isEmpty(shutdownMessage)) {
			VnoteHelper.showNotice(context, shutdownMessage);
			shutDownDelay = 5000;
		}
		DebugLog.logDebug(23,
				"restartSoon: restartDelay %d shutdownonly %b shutdown_delay_ms %d shutdown_message '%s'",
				restartDelay, shutdownOnly, shutDownDelay, shutdownMessage);
		// Teardown order: interrupt the ANR watchdog, cancel WorkManager work, run onTerminate,
		// arm the restart alarm when this is not a shutdown, finish the task's activities, and
		// exit the process.
		ThreadUtils.runOnMainThreadDelayed(new Runnable() {
			@Override
			public void run() {
				CM_App a = getInstance();
				if( (a != null) && (a.anrWatchdog != null) ){
					a.anrWatchdog.interrupt();
				}
				cancelAllWorkmanagerWork(context);

				if(a != null){
					a.onTerminate();
				}

				if (shutdownOnly == false) {
					AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					PendingIntent pi = createResetPendingIntent(context);
					long now = System.currentTimeMillis();
					// Example: the SIM-change path passes 500, so the RESET broadcast fires 500 ms
					// after this point; the alarm is set before System.exit, and an alarm outlives
					// the process.
					long nextupdate = now + restartDelay;

					DebugLog.logDebug(23,"Reset: Restarting app in " + restartDelay + "ms");

					am.set(AlarmManager.RTC_WAKEUP, nextupdate, pi);
				}
				Activity appActivity = AppApplication.getCurrentActivity();
				DebugLog.logDebug(23,
						"Reset: restartSoon::run exiting app with AppApplication current activity '%s'",
						AppApplication.getCurrentActivity());
				if (appActivity != null) {
					appActivity.finishAffinity();
				}

				System.exit(0);
			}
		}, shutDownDelay);
	}

	/**
	 * Succeeds only when the external files directory exists and database 1 opens. On failure it
	 * logs analytics and calls setPendingExit, so isExiting becomes true and
	 * shouldLaunchOmtpComboApp returns false from then on.
	 */
	public static boolean checkExternalStorageDb(Context mcontext) {
		final boolean haveCheckExternalStorageDirProblem = (VnoteHelper
				.getExternalDir(mcontext, "") == null);

		boolean haveCheckExternalStorageDbProblem = false;
		if (haveCheckExternalStorageDirProblem == false) {
			if (VnotesDbUtils.getDb(1) == null) {
				haveCheckExternalStorageDbProblem = true;

			}
		}

		if (!haveCheckExternalStorageDirProblem
				&& !haveCheckExternalStorageDbProblem) {
			// external storage is readable and the db can be opened
			return true;
		}

		VvmAnalytics.initIfNeeded(mcontext);

		String errMsg = null;
		if (haveCheckExternalStorageDirProblem) {
			errMsg = "CM_APP checkExternalStorageDB: getExternalFilesDir returned null";
			VvmLog.error(errMsg);
			VvmAnalytics.logFailedGetExtStorageDir(mcontext.getClass().getName());
		} else {
			errMsg = "CM_APP checkExternalStorageDB: OpenDB returned null";
			VvmLog.error(errMsg);
			VvmAnalytics.logOpenExternalDbFailed(mcontext.getClass().getName(), VnotesDbUtils.getDbError(1));
		}

		setPendingExit(mcontext, mcontext.getString(R.string.toast_external_files_dir_unavailable));
		return false;
	}

	/**
	 * Unique work with the KEEP policy means that while one check is queued or running, further
	 * requests are dropped, so a burst of SIM broadcasts produces a single DefaultWorker run, 1000
	 * ms after the first.
	 */
	public static void enqueueSimChangeCheck(Context context) {
		DebugLog.logDebug(6, "SIM: sendSMFServiceCheckSIMChange enqueueUniqueWork com.lanrerex.app.vnotes.action.CHECK_SIM_CHANGE");

		Data indata = new Data.Builder().putString(
				"Action",
				"com.lanrerex.app.vnotes.action.CHECK_SIM_CHANGE").build();

		OneTimeWorkRequest checkChangeSimRequest = new OneTimeWorkRequest.Builder(
				DefaultWorker.class).setInputData(indata).addTag("com.lanrerex.app.vnotes.action.CHECK_SIM_CHANGE")
				.setInitialDelay(1000L, TimeUnit.MILLISECONDS).build();

		WorkManager workManager = WorkManager.getInstance(context);
		workManager.enqueueUniqueWork(
				"com.lanrerex.app.vnotes.action.CHECK_SIM_CHANGE",
				ExistingWorkPolicy.KEEP,
		    checkChangeSimRequest);
	}

	/**
	 * Restart the Voicemail app in case of clear data request.
	 * <p>
	 * If the clear data flag is set, call the reset intent to restart the app.
	 * <p>
	 * Unlike restartIfNeeded(), this will attempt to restart the app while in
	 * the background
	 * 
	 * @param activity
	 *            the activity forcing the restart in case of clear data request
	 */
	public static void restartIfClearRequested(final Activity activity) {
		// The process restart goes ahead even if finishAffinity throws; the 1000 ms delay is
		// passed through to the alarm.
		SharedPreferences prefsConfig = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean clearData = prefsConfig.getBoolean("clear_data_on_start", false);
		if (clearData) {
			long restartDelay = 1000;
			DebugLog.logDebug(6, "Reset: Calling restartSoon");
			try {
				activity.finishAffinity();
			} catch (Exception e) {
				DebugLog.logError(6, "Reset: Exception calling finishAffinity: " + e.getMessage());
			}

			restartSoon(activity, restartDelay);
		}
	}

	/**
	 * A Bluetooth choice updates only the general key, so the non-Bluetooth key keeps the last
	 * phone or speaker choice for callers that do not allow Bluetooth.
	 */
	public static void setAudioDevice(AudioSwitchHelper.AudioRoute device) {
		saveAudioDevice(device);
		if (device != AudioSwitchHelper.AudioRoute.BLUETOOTH) {
			saveNonBluetoothAudioDevice(device);
		}
	}

	/**
	 * Chooses the comparison by privilege: ICCID when privileged phone state can be read,
	 * otherwise the SIMID built from MCCMNC, GID1 and MDN.
	 */
	public static boolean checkSimChange(Context context) {
		if (canReadPhoneState(context)) {
			return checkIccidSimChange(context);
		}
		return checkSimIdChange(context);
	}

	/**
	 * The flag is written with commit, which is synchronous, so it is on disk before the restart
	 * path calls System.exit; the next start's clearDataIfRequested acts on it.
	 */
	public static void setClearDataFlag(Context context, long restartDelay,
			boolean forceRestart, String reason) {
		DebugLog.logDebug(23, "Reset: Setting clear_data_on_start flag from " + reason + " isDishBlueCarrier "
			+ isBlueCarrierGid(context));

		if (isBlueCarrierGid(context)) {
			VoicemailNotifier.cancelAll();
		}

		// Log analytics event
		VvmAnalytics.logReset(reason);
		SharedPreferences prefsConfig = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefsConfig.edit().putBoolean("clear_data_on_start", true).commit();
		restartIfNeeded(context, restartDelay, forceRestart);
	}

	/**
	 * The current ICCID is saved before the comparison, so it becomes the baseline after one call.
	 * A change counts only when both the old and new ICCID are non-empty. A stored SIMID, left by
	 * checkSimIdChange, also forces the reset path.
	 */
	public static boolean checkIccidSimChange(Context context) {
		String lastSimIccid = PreferenceStore.getLastMm1Iccid();
		String currentIccid = PhoneNumberNormalizer.getCurrentIccid();
		DebugLog.logDebug(3, "SIM: previous ICCID = '%s' current ICCID = '%s' ssnICCID = '%s'",
				lastSimIccid, currentIccid, PhoneNumberNormalizer.getSimSerialNumber());

		if (!TextUtils.isEmpty(currentIccid)) {
			PreferenceStore.setLastMm1Iccid(currentIccid);
		}

		final String lastSimId = PreferenceStore.getLastMm1SimId();
		final String currentMccmnc = getMccMnc(context);

		boolean iccidChanged = false;
		if (!TextUtils.isEmpty(lastSimIccid) && !TextUtils.isEmpty(currentIccid)) {
			iccidChanged = !lastSimIccid.equals(currentIccid);
		}

		final boolean simulateMigration = VvmOverrideProperties.consumeSimulateNetworkMigrationTrigger();
		final boolean mdnChange = PhoneNumberNormalizer.hasMdnChanged();

		if (!mdnChange && TextUtils.isEmpty(lastSimId) && !iccidChanged && !simulateMigration) {
			DebugLog.logDebug(6, "SIM: unchanged using ICCID and MDN. Saving current mccmnc " + currentMccmnc);
			PreferenceStore.setLastMccmnc(currentMccmnc);
			return false;
		}

		DebugLog.logDebug(6, "SIM: change detected using ICCID and MDN, calling reset");
		PreferenceStore.clearPostIccidAndMccmncChangeDopRetryCount();
		PreferenceStore.resetSubscription();
		final String oldMccmnc = PreferenceStore.getLastMccmnc();

		// Example: same MDN, ICCID changed, and MCCMNC moved from A to B with both in the
		// supported lists, so the migration time is set; any other change clears it before the
		// reset.
		if (simulateMigration) {
			// override flag is true, so the device will simulate
			// a network migration
			DebugLog.logDebug(6, "SIM: simulating network migration");
			PreferenceStore.setIccidAndMccmncMigrationTime(System.currentTimeMillis());
		} else if (!mdnChange
				&& (iccidChanged && !TextUtils.isEmpty(oldMccmnc)
						&& !TextUtils.isEmpty(currentMccmnc) && !currentMccmnc
						.equals(oldMccmnc))
				&& isAnySupportedMccMnc(oldMccmnc)
				&& isAnySupportedMccMnc(currentMccmnc)) {
			// SIM MDN is the same, Iccid and MCCMNC differ, and
			// both old and new MCCMNCs are supported -->
			// device is network migrating
			DebugLog.logDebug(6,
					"SIM: MDN not changed, ICCID and MCCMNC changed from/to "
							+ "supported networks, setting iccidAndMccmncMigrationTime");
			PreferenceStore.setIccidAndMccmncMigrationTime(System.currentTimeMillis());
		} else {
			PreferenceStore.clearIccidAndMccmncMigrationTime();
		}

		// A forced restart 500 ms later, even when the app is in the foreground.
		setClearDataFlag(context, 500, true,
				"SIM_CHANGE_RESET_ICCID");

		return true;
	}

	/**
	 * The message is committed to the app_shutdown preferences for restartAfterDelay to show; an
	 * empty message leaves any previously stored one in place.
	 */
	public static void setPendingExit(Context context, String exitMessage) {
		VvmLog.error("setPendingExit: exitMessage '%s'", exitMessage);

		_pendingExit = true;

		if (!TextUtils.isEmpty(exitMessage)) {
			final Context app = context;
			final SharedPreferences prefs = app.getSharedPreferences(
					"app_shutdown",
					0x00000004);
			prefs.edit().putString("shutdown_message", exitMessage).commit();
		}
	}

	/**
	 * SIMID is mccMnc + GID1 + MDN with no separators, built only when the phone number is
	 * readable and all three are non-empty; otherwise it stays "", is not saved, and cannot count
	 * as a change. A stored ICCID forces the reset path, mirroring the SIMID rule in
	 * checkIccidSimChange.
	 */
	public static boolean checkSimIdChange(Context context) {
		final String lastSimId = PreferenceStore.getLastMm1SimId();
		final String mccMnc = getMccMnc(context);
		String currentSimId = "";
		if (PermissionHelper.canReadPhoneNumber(context)) {
			final String simGid1 = getSimGid1(context);
			// get the MDN, which may be overridden
			final String simMdn = getSimMdn();

			if (!TextUtils.isEmpty(mccMnc) && !TextUtils.isEmpty(simGid1)
					&& !TextUtils.isEmpty(simMdn)) {
				currentSimId = mccMnc + simGid1 + simMdn;
			}
		}
		DebugLog.logDebug(3, "SIM: current SIMID= " + currentSimId + " previous SIMID= " + lastSimId);

		if (!TextUtils.isEmpty(currentSimId)) {
			PreferenceStore.setLastMm1SimId(currentSimId);
		}

		// a stored ICCID also counts as a change
		final String gsmIccid = PreferenceStore.getLastMm1Iccid();
		final boolean simIdChanged = !TextUtils.isEmpty(lastSimId)
				&& !TextUtils.isEmpty(currentSimId) && !lastSimId.equals(currentSimId);

		final boolean simulateMigration = VvmOverrideProperties.consumeSimulateNetworkMigrationTrigger();

		if (TextUtils.isEmpty(gsmIccid) && !simIdChanged && !simulateMigration) {
			DebugLog.logDebug(6, "SIM: unchanged using SIMID");
			PreferenceStore.setLastMccmnc(mccMnc);
			return false;
		}

		DebugLog.logDebug(6, "SIM: change detected using SIMID, calling reset");
		PreferenceStore.clearPostIccidAndMccmncChangeDopRetryCount();
		PreferenceStore.resetSubscription();

		if (simulateMigration) {
			// override flag is true, so the device will simulate
			// a network migration
			DebugLog.logDebug(6, "SIM: simulating network migration");
			PreferenceStore.setIccidAndMccmncMigrationTime(System.currentTimeMillis());
		} else if (!PhoneNumberNormalizer.hasMdnChanged()) {
			final String oldMccmnc = PreferenceStore.getLastMccmnc();
			if (!TextUtils.isEmpty(oldMccmnc) && !TextUtils.isEmpty(mccMnc)
					&& !mccMnc.equals(oldMccmnc)) {
				if (isAnySupportedMccMnc(oldMccmnc)
						&& isAnySupportedMccMnc(mccMnc)) {
					// SIM MDN is the same, MCCMNC differs, and
					// both old and new MCCMNCs are supported -->
					// device is network migrating
					DebugLog.logDebug(6,
							"SIM: MDN not changed, MCCMNC changed from/to "
									+ "supported networks, setting iccidAndMccmncMigrationTime");
					PreferenceStore.setIccidAndMccmncMigrationTime(System.currentTimeMillis());
				}
			}
		} else {
			PreferenceStore.clearIccidAndMccmncMigrationTime();
		}

		setClearDataFlag(context, 500, true,
				"SIM_CHANGE_RESET_SIMID");

		return true;
	}

	/**
	 * A message goes out when enable is true or when it equals the stored value; the stored value
	 * is updated afterwards in every case, including when no handler exists yet.
	 */
	public static void setAdOptOut(boolean enable) {
		if (null != messageHandler) {
			if (enable || adOptOutEnabled == enable) {
				Message msg = messageHandler.obtainMessage();
				msg.what = 9000;
				msg.arg1 = enable ? 1 : 0;
				messageHandler.sendMessage(msg);
			}
		}
		adOptOutEnabled = enable;
	}

	/**
	 * Runs only when no language is on record and the int under key 13921 is no longer -1. The
	 * value passed on is VnoteManager.getDefaultMainLocale(), not the deviceLanguage string
	 * checked here.
	 */
	public static void checkVttLanguage() {
		String deviceLanguage = getDeviceLanguage();
		final String existingLanguage = ConfigManager.getInstance().getStringOr(
				14345, 0, "");
		DebugLog.logDebug(5,
				"checkVTTLanguage: existingLanguage '%s' deviceLanguage '%s'",
				existingLanguage, deviceLanguage);

		// The device language is the default of a subscriber record without a language; a language
		// on record (the one the subscriber chose, or the server's) is kept.
		if (!TextUtils.isEmpty(deviceLanguage) && TextUtils.isEmpty(existingLanguage)) {
			// wait until we know about the sub_status before changing the
			// language
			if (ConfigManager.getInstance().getInt(13921,
					0,
					-1) == -1) {
				DebugLog
						.logDebug(
								5,
								"checkVTTLanguage: cannot set language until sub status has been retreived from server indicating v2t record exists.");
				return;
			}
			DebugLog.logDebug(5,
					"checkVTTLanguage: calling sendLangPreference with "
							+ deviceLanguage);
			VnoteManager.getInstance().setTranscriptionLanguage(VnoteManager.getDefaultMainLocale());
		}
	}

	/**
	 * PHONE, SPEAKER and BLUETOOTH are stored as 0, 1 and 2, which getAudioDevice decodes; apply
	 * writes asynchronously.
	 */
	private static void saveAudioDevice(AudioSwitchHelper.AudioRoute device) {
		// Update default preference
		final SharedPreferences prefsConfig = PreferenceManager
				.getDefaultSharedPreferences(getInstance()
						.getApplicationContext());
		int devId = 0;
		switch (device) {
		case PHONE:
			devId = 0;
			break;
		case SPEAKER:
			devId = 1;
			break;
		case BLUETOOTH:
			devId = 2;
			break;
		}
		prefsConfig
				.edit()
				.putInt("recent_audio_device", devId)
				.apply();
	}

	/**
	 * Values to keep are read first, because every preference file they live in is wiped below:
	 * the default preferences, three plain and three encrypted config files, the token store, the
	 * tracker log, the item store and inbox rows. The kept values are then written back.
	 * clear_data_on_start is not among them, so the flag ends up cleared.
	 */
	private static void clearData(Context context) {
		// preserve certain preferences during reset
		final String[] configSetById = ConfigManager.PLAIN_KEYS;
		final int configSetByServerConfigVersion = context
				.getSharedPreferences(configSetById[1], 0).getInt(
						ConfigManager.makeKey(12800, 0), 1);
		final SharedPreferences prefsConfig = PreferenceManager
				.getDefaultSharedPreferences(context);
		final int showPersonalizeCount = prefsConfig.getInt(
				"preference_vnotes_show_personalize_count",
				3);
		final boolean autoexport = AutoExportDialog.wasDialogShown(context);
		final long lastAutoExportDialogTime = AutoExportDialog.getLastDialogShownTime(context);
		final boolean inboxOnSdcard = AutoExportDialog.isInboxStoredOnSdcard(context);
		final int rateCounter = SM_OOBE_MainActivity.getShowOobe(context);
		final int page = SM_OOBE_MainActivity.getLastPage(context);
		final String instanceId = PreferenceManager.getDefaultSharedPreferences(
				context).getString("instance_id",
				"");

		final boolean delayedLogout = VnoteHelper.isDelayedLogout(context);
		final long iccidMigrationTime = PreferenceStore.getIccidAndMccmncMigrationTime();
		// Snapshots PreferenceStore's constant data before the wipe; restoreFromBundle writes it
		// back once the other values are restored.
		final Bundle oldProductConstantDataBundle = PreferenceStore.backupToBundle();

		PreferenceManager.getDefaultSharedPreferences(context).edit().clear()
				.commit();
		context.getSharedPreferences(configSetById[1], 0).edit().clear()
				.commit();
		context.getSharedPreferences(configSetById[2], 0).edit().clear()
				.commit();
		context.getSharedPreferences(configSetById[0], 0).edit().clear()
				.commit();
		final String[] crypteConfigSetById = ConfigManager.ENCRYPTED_KEYS;
		context.getSharedPreferences(crypteConfigSetById[1], 0).edit().clear()
				.commit();
		context.getSharedPreferences(crypteConfigSetById[2], 0).edit().clear()
				.commit();
		context.getSharedPreferences(crypteConfigSetById[0], 0).edit().clear()
				.commit();
		AccessTokenStore.clear();
		// remove the provisioning step tracker log file
		File trackerLog = new File(ProvisioningStepTracker.getLogFilePath(context));
		trackerLog.delete();

		ItemStore.getInstance().deleteAll();
		Database db = VnotesDbUtils.openDb(0, context);
		if (db == null) {
			DebugLog.logError(6, "clearData DB open failed");
		} else {
			// Only rows whose dir_id is 1 are deleted; rows in other directories survive the
			// reset.
			db.deleteRows("vnotes", "dir_id=1");
		}

		// restore preserved preferences
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putInt("preference_vnotes_show_personalize_count",
						showPersonalizeCount).apply();

		context.getSharedPreferences(configSetById[1], 0).edit()
				.putInt(ConfigManager.makeKey(12800, 0), configSetByServerConfigVersion)
				.commit();
		AutoExportDialog.setDialogShown(context, autoexport);
		AutoExportDialog.setLastDialogShownTime(context, lastAutoExportDialogTime);
		AutoExportDialog.setInboxStoredOnSdcard(context, inboxOnSdcard);
		SM_OOBE_MainActivity.setShowOobe(context, rateCounter);
		SM_OOBE_MainActivity.setLastPage(context, page);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("instance_id", instanceId)
				.commit();
		VnoteHelper.setDelayedLogout(context, delayedLogout);
		PreferenceStore.setIccidAndMccmncMigrationTime(iccidMigrationTime);
		PreferenceStore.restoreFromBundle(oldProductConstantDataBundle);

		// Runs after everything is restored, so the remote config is reset once the kept
		// preferences are back in place.
		RemoteConfigManager.reset();
	}

	/**
	 * PHONE is stored as 0 and anything else as 1; setAudioDevice never passes BLUETOOTH here, and
	 * getAudioDevice passes only PHONE.
	 */
	private static void saveNonBluetoothAudioDevice(AudioSwitchHelper.AudioRoute device) {
		// Update default preference
		final SharedPreferences prefsConfig = PreferenceManager
				.getDefaultSharedPreferences(getInstance()
						.getApplicationContext());
		int devId = AudioSwitchHelper.AudioRoute.PHONE == device ?
				0 :
				1;
		prefsConfig
				.edit()
				.putInt("recent_non_bluetooth_audio_device",
						devId)
				.apply();
	}

	/**
	 * Any exception while clearing is swallowed, so one failing file does not stop the others in
	 * clearRtnRequestFiles.
	 */
	protected void clearPreferences(String preferenceFile) {
		try {
			Context con = getApplicationContext();
			SharedPreferences preferences = con.getSharedPreferences(preferenceFile,
					Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor prefEditor = preferences.edit();
				if (prefEditor != null) {
					prefEditor.clear();
					prefEditor.commit();
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Acts only when the CM-RTNREQ marker written by writeRtnFile exists. It then deletes every
	 * private file, the marker included, every database, three config preference files and the
	 * default preferences, so the wipe runs once per marker.
	 */
	protected void clearRtnRequestFiles() {
		try {
			File checkFile = new File(getApplicationContext().getFilesDir()
					.getPath()
					+ "/CM-RTNREQ");
			if (!checkFile.exists()) {
				// no RTN file so just exit
				return;
			}
		} catch (Exception e) {
			return;
		}

		String[] files = getApplicationContext().fileList();
		if (files != null) {
			for (String file : files) {
				deleteFile(file);
			}

		}
		String[] dbFiles = getApplicationContext().databaseList();
		if (dbFiles != null) {
			for (String dbFile : dbFiles) {
				deleteDatabase(dbFile);
			}
		}
		clearPreferences("cmconfigstring");
		clearPreferences("cmconfigvalue");
		clearPreferences("cmconfigdata");
		try {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			if (preferences != null) {
				SharedPreferences.Editor prefEditor = preferences.edit();
				if (prefEditor != null) {
					prefEditor.clear();
					prefEditor.commit();
				}
			}
		} catch (Exception e) {

		}

	}

	public InputStream openWelcomeMessage() {
		return getApplicationContext().getResources().openRawResource(
				R.raw.welcome_message);
	}

	/**
	 * The RTN wipe runs before the controller is created, so it starts on cleared data; the
	 * handler exists before the AppWorker is enqueued and remote config is fetched.
	 */
	public void startCmApp() {
		DebugLog
				.logDebug(23, "CM_App created");

		clearRtnRequestFiles();
		mainThreadId = Thread.currentThread().getId();
		messageHandler = new AppHandler(getMainLooper());
		m_appController = new VnoteManager(this);

		DebugLog
				.logDebug(23, "startService");

		startAppWorker();

		RemoteConfigManager.fetchAndActivateRemoteConfig();
	}

	/**
	 * Creates the marker that makes the next startCmApp wipe local data; a write failure is only
	 * printed.
	 */
	public void writeRtnFile() {
		FileOutputStream stream;
		try {
			stream = openFileOutput("CM-RTNREQ", MODE_PRIVATE);
			stream.write("RTN".getBytes());
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// ApplicationStartInfo exists only from API 35, so the force-stop listener is registered
		// only there; it logs and reports starts that followed a force stop.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			Consumer<ApplicationStartInfo> applicationStartInfoConsumer = applicationStartInfo -> {
				if ((applicationStartInfo != null) && (applicationStartInfo.wasForceStopped() == true)) {
					VvmLog.error("CM_APP onCreate: applicationStartInfo.wasForceStopped() returned true");
					VvmAnalytics.logForceStopped();
				}
			};
			am.addApplicationStartInfoCompletionListener(getMainExecutor(), applicationStartInfoConsumer);
		}

		if (shouldLaunchOmtpComboApp(this)) {
			instance = this;
			// shouldLaunchOmtpComboApp is cached as true at this point, so this onTerminate
			// returns right after the superclass call and touches none of the MM1 state.
			onTerminate();

			// Set combo app lifecycle
			lifecycleState = 1;
			BlueAppInitializer.init(this);
			VvmLog.info("Initialized Acme blue app");
		} else {
			// VnoteManager is initialized before the exit check, so it is ready even when this
			// start ends early.
			VnoteManager.initialize(this);
			if (isExiting()) {
				VvmLog.info("CM_APP onCreate: isExiting returned true");
				return;
			}

			logFirebaseProperties();
			logCarrierConfig();
			logPreloadStatus(this);
			logByodAndPreloadApps(this);
			logAdvertisingId();

			// Non-admin users get only the base AppApplication init and return before instance is
			// assigned, so getInstance stays null in this process.
			if (!isAdminUser(this)) {
				Log.e("CM_App", "onCreate not running as admin user");
				AppApplication.init(this);
				return;
			}

			// The instance check makes the MM1 startup run once per process even if onCreate is
			// entered again.
			if (instance == null) {
				instance = this;
				DebugLog.loadLogLevelSetting();
				lifecycleState = 1;
				// start the app
				Log.d("CM_App", "MCCMNC=" + getMccMnc(this));
				AppApplication.init(this);

				// Set configuration provider
				AppApplication.setSession(
						VoicemailBackupProvider.getInstance());

				// Crash reports get the two custom keys only when the config values are non-empty.
				String m_MM1FCM = ConfigManager.getInstance().getString(
						1536, 0);
				if (!TextUtils.isEmpty(m_MM1FCM)) {
					DebugLog.logDebug(23,
							"onCreate: setting mm1_fcm to " + m_MM1FCM);
					FirebaseCrashlytics.getInstance()
							.setCustomKey("mm1_fcm", m_MM1FCM);
				}
				String sMM1DOP_SUB_ID = ConfigManager.getInstance().getStringOr(14393, 0, "");
				if (!TextUtils.isEmpty(sMM1DOP_SUB_ID)) {
					DebugLog.logDebug(23,
						"onCreate: setting mm1_dop_sub_id to " + sMM1DOP_SUB_ID);
					FirebaseCrashlytics.getInstance()
						.setCustomKey("mm1_dop_sub_id", sMM1DOP_SUB_ID);
				}

				// The completion callback sends UI event 160 whether or not ad initialization
				// succeeded.
				IronSourceAdManager.initialize(RemoteConfigManager.isAdsEnabled(), RemoteConfigManager.getAdsConfig(), new IronSourceAdManager.InitCallback() {
					@Override
					public void onComplete(boolean success) {
						VoicemailService.getInstance().sendUiEventWithData(160, 0L, 0L, null, false);
					}
				});

				startCmApp();
				VnoteManager.startServices(this, false);

				BlockedNumbersStore.init(this);

				VvmAnalytics.onStartupHook(this, 0);

				VvmAnalytics.setBrandProperty();

				VvmAnalytics.setVoicemailNumberProperty();

				(anrWatchdog = new AnrWatcher().setListener(new AnrWatcher.AnrListener(){
					@Override
					public void onAnr(AnrError error){
						// Each ANR the watcher reports is logged and its stack trace sent to
						// analytics; the app keeps running.
						DebugLog.logError(23, "SM_ANRError: " + error.getMessage());
						error.printStackTrace();

						VvmAnalytics.logAnrEvent(error.getStackTrace());
					}
				})).start();

				// Registered last, after the controller and services exist, so the SIM checks it
				// enqueues find them ready.
				registerSimStateReceiver();

				ProvisioningStepTracker.getInstance().start();
				VnoteManager.onAppStarted();

			} else {
				DebugLog.logDebug(23, "onCreate: m_Instance already initialized");
			}
		}

	}

	/**
	 * The unchecked cast to a type parameter lets a checked Throwable be thrown without a throws
	 * clause, because at the call site T is inferred as RuntimeException. The declared return type
	 * only lets callers write "throw rethrow(t)"; the method never returns.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * The receiver is kept in simStateReceiver so unregisterSimStateReceiver can remove the same
	 * object.
	 */
	public void registerSimStateReceiver() {
		DebugLog.logDebug(6, "SIM register SIMStateReceiver");

		IntentFilter intentFilter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
		intentFilter.addAction("android.telephony.action.DEFAULT_SUBSCRIPTION_CHANGED");

		registerReceiver(simStateReceiver = new SIMStateReceiver(), intentFilter);
	}

	/**
	 * Date and time changes and media mount events are turned into handler messages; the media
	 * filter needs the "file" data scheme because those broadcasts carry file URIs.
	 */
	public void registerSystemReceivers() {
		dateTimeReceiver = new DateTimeReceiver();
		IntentFilter dateFilter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
		dateFilter.addAction(Intent.ACTION_TIME_CHANGED);
		getApplicationContext().registerReceiver(dateTimeReceiver, dateFilter);

		mediaReceiver = new MediaReceiver();
		IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaFilter.addDataScheme("file");
		getApplicationContext().registerReceiver(mediaReceiver, mediaFilter);
	}

	/**
	 * Called when the application is terminating.
	 */
	@Override
	public synchronized void onTerminate() {
		// Everything thrown below, including the ChainedException declared by onDestroyApp, is
		// rethrown unchanged through rethrow, so this override need not declare it.
		try {
			super.onTerminate();

			// In combo mode none of the MM1 receivers or controller exist, so there is nothing to
			// tear down.
			if (shouldLaunchOmtpComboApp(this)) {
				return;
			}

			unregisterSimStateReceiver();

			// Stop activity timeout queue, etc...
			if (m_appController != null) {
				m_appController.shutdown();
				m_appController = null;
			}

			// lifecycleState 2 makes onDestroyApp run at most once even when onTerminate is called
			// several times.
			if (lifecycleState != 2 && instance != null) {
				lifecycleState = 2;
				DebugLog.logDebug(23,  "onTerminate");
				onDestroyApp(true);
			}
			mainThreadId = 0;
			messageHandler = null;
			unregisterDateTimeReceivers();
			VvmAnalytics.getScreenStateOverride(this, true);
		} catch (Throwable t) {
			// onDestroyApp declares a checked exception, rethrow it unchecked
			throw rethrow(t);
		}
	}

	/**
	 * Clearing the field after unregistering makes a second call a no-op; unregistering a receiver
	 * twice would throw IllegalArgumentException.
	 */
	public void unregisterSimStateReceiver() {
		DebugLog.logDebug(6, "SIM unregister SIMStateReceiver");
		SIMStateReceiver receiver = simStateReceiver;
		if (receiver != null) {
			unregisterReceiver(receiver);
			simStateReceiver = null;
		}
	}

	/**
	 * The field is nulled so repeated calls do nothing; only the date/time receiver is removed
	 * here.
	 */
	public void unregisterDateTimeReceivers() {
		if (dateTimeReceiver != null) {
			getApplicationContext().unregisterReceiver(
					dateTimeReceiver);
			dateTimeReceiver = null;
		}
	}

	public boolean isDebuggable() {
		boolean ret = false;

		ret = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

		return ret;
	}

	/**
	 * Only logs; onTerminate is its one caller in this class, and the lifecycleState guard limits
	 * it to once per process.
	 */
	public void onDestroyApp(boolean cancelNotification) throws ChainedException {
		DebugLog.logDebug(23, "CM_DestroyApp");
	}

	/**
	 * Both actions end in enqueueSimChangeCheck, whose unique work collapses bursts into one
	 * check. SIM_STATE_CHANGED acts only when the "ss" extra is "LOADED" and also resets the
	 * provisioning tracker; a default-subscription change acts only when the SIM is READY and its
	 * MCCMNC is non-empty.
	 */
	public class SIMStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
				Bundle bundle = intent.getExtras();
				StringBuilder sb = new StringBuilder();
				for (String key : bundle.keySet()) {
					sb.append(key + ": " + bundle.get(key) + ", ");
				}
				DebugLog.logDebug(6, "SIM: action: %s, extras: '%s'",
						action, sb.toString());

				String ss = bundle.getString("ss");
				if ("LOADED".equals(ss)) {
					DebugLog.logDebug(6, "SIM: LOADED checking if SIM changed");
					ProvisioningStepTracker.getInstance()
							.reset();
					enqueueSimChangeCheck(context);
					return;
				}
			} else if ("android.telephony.action.DEFAULT_SUBSCRIPTION_CHANGED".equals(action)) {
				Bundle bundle = intent.getExtras();
				StringBuilder sb = new StringBuilder();
				for (String key : bundle.keySet()) {
					sb.append(key + ": " + bundle.get(key) + ", ");
				}
				int simState = PhoneNumberNormalizer.getSimStateFor(context);
				DebugLog.logDebug(6, "SIM: action: %s, sim state: %s, extras: '%s'",
						action, PhoneNumberNormalizer.getSimStateName(simState), sb.toString());

				if (TelephonyManager.SIM_STATE_READY == simState) {
					if (!TextUtils.isEmpty(PhoneNumberNormalizer.getSimMccMnc())) {
						enqueueSimChangeCheck(context);
					} else {
						DebugLog.logDebug(6, "SIM: action: %s, sim state: %s but MCCMNC is empty, not checking for SIM change", action,
								PhoneNumberNormalizer.getSimStateName(simState));
					}
				}
			}
		}
	}

	/**
	 * Uses plain enqueue, not unique work, so each call adds another app-started request.
	 */
	public synchronized void startAppWorker() {
		DebugLog.logDebug(67, "Starting AppWorker");

		WorkManager workManager = WorkManager.getInstance(getBaseContext());
		workManager.enqueue(AppWorker.createAppStartedRequest());
	}

	/**
	 * Posts UI event 126 to the voicemail service once the AppWorker finishes starting.
	 */
	public synchronized void startAppWorkerFinish() {
		DebugLog.logDebug(23, "Finish Starting AppWorker");
		VoicemailService.getInstance().sendUiEventWithData(126, 0L, 0L, null, true);
	}

	/**
	 * Runs on the looper given by startCmApp, the main looper. Codes 100 to 178 inclusive go to
	 * the controller with their arguments, 9000 carries the ad opt-out flag in arg1, and anything
	 * else is ignored. With no controller, in-range codes fall through to the switch and are
	 * dropped.
	 */
	public final class AppHandler extends Handler {
		public AppHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			if ((msg.what >= 100)
					&& (msg.what <= 178)
					&& (m_appController != null)) {
				m_appController.handleCommand(msg.what,
						msg.arg1, msg.arg2, msg.obj);
			} else {
				switch (msg.what) {
				case 9000: {
					if (m_appController != null) {
						((VnoteManager) m_appController)
								.onAdOptOutChanged(msg.arg1 != 0);
					}
					break;
				}
				}
			}
		}
	};

	/**
	 * Date changes post code 117 and time changes 118; both lie in the 100 to 178 range that
	 * AppHandler forwards to the controller.
	 */
	static final class DateTimeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(Intent.ACTION_DATE_CHANGED)) {
				if (null != messageHandler) {
					Message msg = messageHandler.obtainMessage();
					msg.what = 117;
					messageHandler.sendMessage(msg);
				}
			} else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
				if (null != messageHandler) {
					Message msg = messageHandler.obtainMessage();
					msg.what = 118;
					messageHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * A mount is recorded (mounted=1, message 136) only when the storage state reads
	 * MEDIA_MOUNTED; an unmount always records mounted=0 with message 137; an eject does so only
	 * if the state already reads MEDIA_UNMOUNTED. Exceptions from the provider update are logged,
	 * not thrown.
	 */
	static final class MediaReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();


			final String state = Environment.getExternalStorageState();
			try {
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {

					if (StringUtil.isBlank(state) == false && state.equals(Environment.MEDIA_MOUNTED)) {

						// Update internal database that sdcard is mounted
						ContentValues values = new ContentValues();
						ContentResolver resolver = context
								.getContentResolver();
						values.put("mounted", 1);
						resolver.update(
								ProviderUris.vnotesSdcardMountedExternal,
								values, null, null);

						if (null != messageHandler) {
							Message msg = messageHandler.obtainMessage();
							msg.what = 136;
							messageHandler.sendMessage(msg);
						}
					}

				} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {

					// Update internal database that sdcard is out
					ContentValues values = new ContentValues();
					ContentResolver resolver = context.getContentResolver();
					values.put("mounted", 0);
					resolver.update(
							ProviderUris.vnotesSdcardMountedExternal, values,
							null, null);

					if (null != messageHandler) {
						Message msg = messageHandler.obtainMessage();
						msg.what = 137;
						messageHandler.sendMessage(msg);
					}

				} else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {

					if (StringUtil.isBlank(state) == false && state.equals(Environment.MEDIA_UNMOUNTED)) {
						// Update internal database that sdcard is out
						ContentValues values = new ContentValues();
						ContentResolver resolver = context
								.getContentResolver();
						values.put("mounted", 0);
						resolver.update(
								ProviderUris.vnotesSdcardMountedExternal,
								values, null, null);

						if (null != messageHandler) {
							Message msg = messageHandler.obtainMessage();
							msg.what = 137;
							messageHandler.sendMessage(msg);
						}
					}
				}
			} catch (IllegalArgumentException e) {
				DebugLog.logError(5,  "IllegalArgumentException in CM_AppSDCardReceiver " + e);
			} catch (Exception e) {
				DebugLog.logError(5,  "Exception in CM_AppSDCardReceiver " + e);
			}
		}
	}

	/**
	 * Same teardown as the delayed restart, but immediate, without cancelling WorkManager work or
	 * calling System.exit. ResetApplicationActivity ends the process; no alarm restarts the app.
	 */
	public static void exitApp() {
		Thread appThread = null;
		CM_App a = CM_App.getInstance();
		if(a != null){
			appThread = a.anrWatchdog;
		}
		if(appThread != null){
			appThread.interrupt();
		}
		if(a != null){
			a.onTerminate();
		}

		Activity appActivity = AppApplication.getCurrentActivity();
		DebugLog.logDebug(23,
			"Reset: exitApp: Exiting app with AppApplication current activity '%s'",
			AppApplication.getCurrentActivity());
		if (appActivity != null) {
			appActivity.finishAffinity();
		}
		// The process end is left to ResetApplicationActivity; no alarm is set here, unlike
		// restartAfterDelay.
		ResetApplicationActivity.restart(getInstance().getApplicationContext());
	}

	/**
	 * FLAG_ONE_SHOT lets the alarm fire the RESET broadcast once, FLAG_UPDATE_CURRENT reuses an
	 * existing intent with request code 0, and an explicit mutability flag is required on API 31
	 * and newer.
	 */
	private static PendingIntent createResetPendingIntent(Context context) {
		Intent intent = new Intent(context, SM_SW_StartReceiver.class);
		intent.setAction("com.dallenia.intent.action.RESET");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context.getApplicationContext(), 0, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_MUTABLE);
		return pendingIntent;
	}

	/**
	 * The result is extension + "@" + a domain picked by the first matching branch. A magenta SIM
	 * also passes isSupportedCarrierSim, so the order of the tests decides which domain it gets.
	 * Every branch except the orange one puts the SIM operator name in front of a fixed suffix.
	 */
	public static String buildVvmAddress(Context context, String extension) {
		StringBuilder sb = new StringBuilder();
		sb.append(extension);
		sb.append("@");

		if (isMagentaCarrier(context)) {
			String simOperator = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getSimOperatorName();
			sb.append(simOperator).append(".acmemobile.globex.example");
		} else if (isOrangeCarrier(context)) {
			sb.append("brightacme.globex.example");
		} else if (isSupportedCarrierSim(context)) {
			String simOperator = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getSimOperatorName();
			sb.append(simOperator).append(".acme.example");
		} else {
			// generic
			String simOperator = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getSimOperatorName();
			sb.append(simOperator).append(".acmemvno.example");
		}

		return sb.toString();
	}

	/**
	 * Order matters: an exiting process or failed storage check returns false before the cache is
	 * read, so those results are never cached. Otherwise the first computed answer, including the
	 * override property, is cached for the process lifetime.
	 */
	public static boolean shouldLaunchOmtpComboApp(Context context) {
		boolean isComboFlavor = isComboFlavor();

		if (!isComboFlavor) {
			VvmLog.info(
					"shouldLaunchOMTPComboApp: MCCMNC %s GID1 %s, isDishComboFlavor returned false, returning false",
					getMccMnc(context), getSimGid1(context));
			return false;
		}
		if (isExiting()) {
			VvmLog.error("shouldLaunchOMTPComboApp: isExiting returned true, returning false");
			return false;
		}

		if (checkExternalStorageDb(context) == false) {
			return false;
		}

		if (null != sLastIsBlueCarrierReturnValue) {
			VvmLog.info(
					"shouldLaunchOMTPComboApp: returning sLastIsDishBlueCarrierReturnValue %b",
					sLastIsBlueCarrierReturnValue);
			return sLastIsBlueCarrierReturnValue;
		}

		String mccmnc = getMccMnc(context);
		boolean returnValue = false;
		// handle empty mccmnc by using the SIM state
		if (TextUtils.isEmpty(mccmnc)) {
			DebugLog.logError(6, "shouldLaunchOMTPComboApp: MCCMNC is empty");
			int simState = PhoneNumberNormalizer.getSimStateFor(context);
			DebugLog.logError(6, "shouldLaunchOMTPComboApp: SIM state is %s", PhoneNumberNormalizer.getSimStateName(simState));
			// A SIM that is not ready defaults to combo mode; a ready SIM with no MCCMNC gets one
			// 500 ms sleep on the calling thread, often the main thread during onCreate, and one
			// retry.
			if (simState != TelephonyManager.SIM_STATE_READY) {
				DebugLog.logError(6, "shouldLaunchOMTPComboApp: defaulting to OMTP mode.");
				returnValue = true;
			} else {
				DebugLog.logError(6, "shouldLaunchOMTPComboApp: mccmnc empty but SIM state returned SIM_STATE_READY");
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				mccmnc = getMccMnc(context);
				DebugLog.logError(6, "shouldLaunchOMTPComboApp: after delay mccmnc '%s'", mccmnc);
			}
		}

		// If the MCCMNC is still empty after the retry, the result stays false unless the override
		// property forces combo mode.
		if (!TextUtils.isEmpty(mccmnc)) {
			returnValue = isBlueMccMnc(mccmnc, context);
		}

		// an override property can also force blue mode
		sLastIsBlueCarrierReturnValue = returnValue
				|| VvmOverrideProperties.isLaunchOmtpComboApp();
		DebugLog.logDebug(6, "shouldLaunchOMTPComboApp: mccmnc '%s', returning %b",
				mccmnc, sLastIsBlueCarrierReturnValue);
		return sLastIsBlueCarrierReturnValue;
	}
}
