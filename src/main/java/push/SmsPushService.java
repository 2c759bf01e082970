package push;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.config4.ConfigManager;
import app.http.StringUtil;
import app.logging.DebugLog;
import app.telephony.ConfigSysProp;
import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.integration.app.CM_App;
import metrics.VvmAnalytics;
import sms.SmsMessage2;
import sms.SmsSender;
import transport.ConnectionConfig;
import transport.SmsConnection;
import transport.SmsListener;

import java.util.Vector;

public class SmsPushService implements SmsListener, sms.SmsListener {

	private static SmsPushService instance = null;
	private ConnectionConfig[] configs;
	private SmsConnection[] connections = null;

	private int priority = 2;
	private int mode = 0;
	private Vector<PushHandler> handlers = new Vector<PushHandler>();

	private void checkProvisioning(SmsMessage2 msg, PushMessage pushMsg) {
		if (msg == null || pushMsg == null) {
			return;
		}
		if (!pushMsg.isAuthenticated()) {
			return;
		}
		// check if we're provisioned
		int version = ConfigManager.getInstance().getInt(12812, 0, -100);
		if (version != -100) { // -100 is default value if no entry is found in
								// the config
			return;
		}
		if (msg.isSpecialSender()) {
			SharedPreferences sharedPrefs = null;
			// need to obtain the context first before we can obtain the shared
			// prefs!
			com.lanrerex.app.vnotes.VnoteManager mgr = com.lanrerex.app.vnotes.VnoteManager
					.getInstance();
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mgr
					.getAppContext());
			long stmTime = sharedPrefs.getLong("activate_vnote_sent_time", -1);
			if (stmTime > 0) {
				if (pushMsg.getPayload() != null) {
					// a CFG message carrying one of these values is left alone
					if ("CFG".equalsIgnoreCase(pushMsg.getAppId())
							&& (pushMsg.getPayload().contains("v320c")
							|| pushMsg.getPayload().contains("v3848")
							|| pushMsg.getPayload().contains("v3847")
							|| pushMsg.getPayload().contains("v3846"))) {
						return;
					}
					DebugLog.logDebug(33,
							"Received %s from"
									+ " '%s' while not provisioned. Setting"
									+ " state to provisioned", msg.getType(),
							msg.getSender());
					ConfigManager.getInstance().putInt(12812, 0, 0, true);
					VvmAnalytics
							.logMm1SetProvisionedFromNonProv();
				}
			}
		}
	}

	private void connectSessions() {
		// check if any of them are connected
		for (int i = 0; i < connections.length; ++i) {
			if (connections[i] != null) {
				DebugLog.logDebug(29,
						"CoreSMS[%d] currently %s ", i,
						connections[i].isConnected() ? "connected"
								: "disconnected");
				if (connections[i].isShutdown()) {
					DebugLog.logDebug(29,
							"CoreSMS[%d] has been shut down", i);
					return;
				} else {
					if (!connections[i].isConnected()) {
						// close the current connection and reopen it again
						DebugLog.logDebug(29,
								"CoreSMS[%d] Shutdown conn and re-start", i);
						connections[i].shutdown();
						connections[i] = null;
					}
				}
			}
		}
		// if not connected yet, connect

		String strMdn = ConfigManager.getInstance().getStringOr(0, 0, "");

		if ((strMdn == null) || (strMdn.length() == 0)) {
			strMdn = ConfigSysProp.getMdn();

			if (strMdn == null) {
				DebugLog.logDebug(29,
						"SMF: MDN is empty, not connecting"
								+ " to CoreSMSC");
				return;
			} else {
				DebugLog.logDebug(29,
						"SMF: MDN retrieved from SMF is " + strMdn
								+ " , & now connecting to CoreSMSC");
			}
		}

		for (int i = 0; i < connections.length; ++i) {
			if (connections[i] == null) {
				DebugLog.logDebug(29,
						"CoreSMS[%d] Connecting to server", i);
				connections[i] = new SmsConnection(configs[i], strMdn, this);
				connections[i].start();
			}
		}
	}

	public static SmsPushService getInstance() {
		if (instance == null) {
			DebugLog.logDebug(29,
					"Creating SMSService instance");
			instance = new SmsPushService();
		}
		return instance;
	}

	private boolean isJsonPayload(String text) {

		String trimmed = text.trim();
		return trimmed.startsWith("{") && trimmed.endsWith("}");
	}

	private boolean dispatch (PushMessage message) {

		if (message == null) {
			return false;
		}
		// if any handler handled the messages, kill the loop
		int handlersSize = handlers.size();
		if (handlersSize > 0) {
			for (int it = handlersSize - 1; it >= 0; --it) {
				PushHandler handler = handlers.elementAt(it);
				if (handler.handle(message) == 1) {
					AppWorker.wakeup();
					return true;
				}
			}
		}
		return false;
	}


	@Override
	public boolean onSmsReceived(SmsMessage2 msg) {
			return processMessage(msg);
		}

	@Override
	public void onSessionTerminated(String endpointString,
			int state, String fname_msg,
			String fn_msg) {
		DebugLog.logError(29,
				"re-try as sessionTerminated  " + endpointString + ":"
						+ state + ":" + fname_msg + ":" + fn_msg);

		connectSessions();
	}

	@Override
	public void onSessionDisconnected(String endpointString,
			int state, String fname_msg,
			String fn_msg) {
		DebugLog.logDebug(29,
				"sessionDisconnected  " + endpointString + ":" + state
						+ ":" + fname_msg + ":" + fn_msg);

		return;
	}

	@Override
	public void onSessionConnected(String endpointString,
			int state, String fn_msg) {
		DebugLog.logDebug(29,
				"sessionConnected  " + endpointString + ":" + state + ":"
						+ fn_msg);

		return;
	}

	/**
	 * allows subscription for any of the push message types
	 */

	public void addHandler (PushHandler handler) {

		for (int it = 0; it < handlers.size(); it++) {
			if (handlers.elementAt(it) == handler) {

				return;
			}
		}
		handlers.addElement(handler);
	}

	public void init() {

		mode = ConfigManager.getInstance().getInt(1028, 0, 0);
		if (mode != 0) {
			int instances = 0;
			while ((ConfigManager.getInstance().getInt(1029, instances, 0) != 0)
					&& (ConfigManager.getInstance().getInt(1030, instances, 0) != 0)) {
				instances++;

			}
			if (instances > 0 && connections == null) {
				connections = new SmsConnection[instances];
				configs = new ConnectionConfig[instances];
				for (int i = 0; i < instances; ++i) {
					configs[i] = new ConnectionConfig();
					int ip = ConfigManager.getInstance().getInt(1029, i, 0);
					configs[i].ipAddress = ConfigManager.formatIpAddress(ip);
					configs[i].port = ConfigManager.getInstance().getInt(1030, i, 0);
					configs[i].timeout = ConfigManager.getInstance().getInt(1032, i, configs[i].timeout);
					configs[i].priority = priority;
				}
			} else {
				mode = 0;
			}
		}
		start();
	}

	public void start() {
		if (mode == 1) {
			connectSessions();
		}
		SmsSender.getInstance().setSmsListener(this);
	}

	public boolean processMessage(SmsMessage2 msg) {
		String text = msg.getBody();
		if (StringUtil.isBlank(text)) {
			VvmAnalytics.logIncomingSmsDropped("MESSAGE_EMPTY");
			DebugLog.logError(29,
					"message is empty");
			return false;
		}
		try {
			DebugLog.logDebug(29,
					"Received %s PUSH msg %s", msg.getType(),
					text == null ? "null" : text);
			text = new String(text.getBytes(), "utf-8");
		} catch (Exception ex) {
			DebugLog.logError(29,
					"Exception in convert String to utf-8: %s", ex.toString());
		}

		if (text.endsWith("//CM") || text.endsWith("//SM")) {
			PushMessage pushMsg = PushMessage.parseAny(text, msg.getType());
			checkProvisioning(msg, pushMsg);
			return dispatch(pushMsg);
		}

		if (isJsonPayload(text)) {
			return dispatch(new PushMessage("", "JSON", text));
		}
		else if (msg.isVoicemailNotification()) {
			DebugLog.logDebug(29,
					"Reset: calling reset due to receiving an invite SMS from " + msg.getSender());

			com.lanrerex.app.vnotes.VnoteManager vm = com.lanrerex.app.vnotes.VnoteManager.getInstance();
			CM_App.setClearDataFlag(vm.getAppContext(),
					500L, true, "INVITE_FROM_" + msg.getSender());
		}
		else {
			if (!msg.isKnownVoicemailSender() && (!text.endsWith("//CM") || !text.startsWith("//VVM"))) {
				DebugLog.logVerbose(29,
						"Dropping non VVM SMS");
			} else {
				VvmAnalytics.logIncomingSmsDropped("Drop:"
						+ text);
			}
		}
		return false;
	}

	/**
	 * Asks every open connection to reconnect.
	 */

	public void reconnectAll() {
		DebugLog.logDebug(29,
				"CM_SMSService recoonect called");
		if (connections == null) {
			return;
		}
		for (int i = 0; i < connections.length; ++i) {
			if (connections[i] != null) {
				connections[i].reconnect();
			}
		}
	}

	public void sendSms(String dest, String msg) {
		if (dest == null || dest.length() == 0 || msg == null) {
			DebugLog.logError(29,
					"Unable to send sms");
			return;
		}
		SmsMessage2 smsMsg = new SmsMessage2();
		smsMsg.setSender(dest);
		smsMsg.setBody(msg);
		SmsSender s = SmsSender.getInstance();
		if (s != null) {
			s.sendSms(smsMsg);
		} else {
			DebugLog.logError(29,
					"Unable to get CM_SMSManager instance");
		}
		DebugLog.logDebug(29,
				"Successfully sent SMS");
	}
}
