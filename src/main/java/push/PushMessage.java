package push;

import app.config4.ConfigManager;
import app.events.NumberConverter;
import app.http.PhoneNumberHelper;
import app.logging.DebugLog;
import app.telephony.ConfigSysProp;
import device.DeviceIdentifiers;
import metrics.VvmAnalytics;
import util.codec.Base64Encoder;
import util.codec.Md5Hasher;

public class PushMessage {
    private static final String keyMaterial = new String("SIGNING_KEY_PLACEHOLDER");
    private String digest;
    public String appId;
    public String payload;
    public String text;
    private String terminator = "//CM";
    private int padLength;
    private boolean authenticated = false;

    public PushMessage(String text, String appId, String payload) {
        this.text = text;
        this.appId = appId;
        this.payload = payload;
    }
    
    public static PushMessage parseAny(String push_sms, PushMessageType type) {
        if (push_sms.endsWith("//CM"))
            return parseCm(push_sms, type);
        if (push_sms.endsWith("//SM"))
            return parseSm(push_sms);
        return null;
    }
    
    public static PushMessage parseCm (String push_sms, PushMessageType type) {
		String text = null;
		String appId = null;
		String payload = null;

		if (!push_sms.endsWith("//CM")) {
			DebugLog.logInfo(29,
					"Push message parse Not CM Sms");
			return null;
		}

		try {
			String appIdPosStr = push_sms.substring(push_sms.length() - 14,
					push_sms.length() - 12);
			int appIdPos = NumberConverter.parseInt(appIdPosStr,
					true);
			text = push_sms.substring(0, appIdPos);
			appId = push_sms.substring(appIdPos, appIdPos + 3);
			payload = push_sms.substring(appIdPos + 3, push_sms.length() - 14);

			DebugLog.logDebug(29, "appIdPos["
					+ appIdPosStr + "]" + " pos[" + appIdPos + "]" + " text["
					+ text + "] appId[" + appId + "] appPayLoad[" + payload
					+ "]");
		} catch (Exception e) {
			DebugLog.logError(29, "parseCM: Exception parsing '"
					+ push_sms + "' " + e.getMessage());
			VvmAnalytics.logIncomingSmsDropped("Ex:" + push_sms);
			return null;
		}

		PushMessage msg = new PushMessage(text, appId, payload);
		ConfigManager conf = ConfigManager.getInstance();
		String mdnStr = conf.getStringOr(0, 0, null);

		if (mdnStr == null) {
			mdnStr = ConfigSysProp.getMdn();

			if (mdnStr == null) {
				mdnStr = DeviceIdentifiers.getInstance().getMdn();
			}
		}

		if (mdnStr == null) {
			DebugLog.logInfo(29,
					"Push message parse fail, mdn is null");
			VvmAnalytics.logIncomingSmsDropped("MDN_NULL");			
			return null;
		} else {

			DebugLog.logInfo(29, "MDN = " + mdnStr
					+ ". Will continue with Sms parse");
		}

		boolean bMdnFound = false;
		String coreText = null;
		String candidateMdn = null;
		coreText = push_sms.replaceAll("AMSN,", "MMSN,");


		candidateMdn = mdnStr;
		String mdn_calculatedStr = null;
		mdn_calculatedStr = msg.sign(candidateMdn, coreText.length(), false);
		bMdnFound = (mdn_calculatedStr != null)
				&& (mdn_calculatedStr.compareTo(coreText) == 0) ? true : false;

		// if we still dont find the mdn and it contains +1
		if (!bMdnFound && mdnStr.startsWith("+1")) {
			candidateMdn = mdnStr.substring(2, mdnStr.length());

			mdn_calculatedStr = msg.sign(candidateMdn, coreText.length(), false);
			bMdnFound = (mdn_calculatedStr != null)
					&& (mdn_calculatedStr.compareTo(coreText) == 0) ? true
					: false;
		}

		// if we still dont find the mdn and it contains +
		if (!bMdnFound && mdnStr.startsWith("+")) {
			candidateMdn = mdnStr.substring(1, mdnStr.length());

			mdn_calculatedStr = msg.sign(candidateMdn, coreText.length(), false);
			bMdnFound = (mdn_calculatedStr != null)
					&& (mdn_calculatedStr.compareTo(coreText) == 0) ? true
					: false;
		}

		// for normalization
		if (!bMdnFound) {
			candidateMdn = PhoneNumberHelper.getInstance()
					.normalizeNumber(mdnStr);


			mdn_calculatedStr = msg.sign(candidateMdn, coreText.length(), false);
			bMdnFound = (mdn_calculatedStr != null)
					&& (mdn_calculatedStr.compareTo(coreText) == 0) ? true
					: false;
		}

		msg.setAuthenticated(bMdnFound);

		if (!bMdnFound) {
			if (type != PushMessageType.FCM) {
				bMdnFound = false;

			} else {
				DebugLog.logDebug(
						29,
						"Allowing FCM message not valid for MDN %s. coreTextSmsString '%s'",
						PhoneNumberHelper.getInstance().normalizeNumber(mdnStr),
						coreText);
				bMdnFound = true;
			}
		}
		if (!bMdnFound) {
			DebugLog.logInfo(29,
					"Push message parse failed auth for mdn " + mdnStr);
			VvmAnalytics
					.logIncomingSmsDropped("SMS_MDN_FAILED_VALIDATION");
			return null;
		}

		DebugLog.logInfo(29,
				"Push message parse successful for mdn " + candidateMdn);
        return msg;
    }

    public static PushMessage parseSm(String push_sms) {
        String text = null;
        String appId = null;
        String payload = null;

        if (!push_sms.endsWith("//SM")){
            DebugLog.logInfo(29, "Push message parse Not SM Sms");
            return null;
        }
        String pushSmsAfterRemoblingSuffix = null;
        try {
            String smsLengthFromEndStr = push_sms.substring(push_sms.length()-14, push_sms.length()-12);
            int smsLengthFromEnd = NumberConverter.parseInt(smsLengthFromEndStr, true);
            pushSmsAfterRemoblingSuffix = push_sms.substring(push_sms.length()-smsLengthFromEnd,push_sms.length());

            String appIdPosStr = pushSmsAfterRemoblingSuffix.substring(pushSmsAfterRemoblingSuffix.length()-16, pushSmsAfterRemoblingSuffix.length()-14);
            int appIdPos = NumberConverter.parseInt(appIdPosStr, true);
            text = pushSmsAfterRemoblingSuffix.substring(0, appIdPos);
            appId = pushSmsAfterRemoblingSuffix.substring(appIdPos, appIdPos + 3);
            payload = pushSmsAfterRemoblingSuffix.substring(appIdPos + 3, pushSmsAfterRemoblingSuffix.length() - 16);
            DebugLog.logDebug(29,
                "smsLengthFromEnd[" + smsLengthFromEnd + "]" + " appIdPos[" + appIdPosStr + "]" +  " pos[" + appIdPos + "]" + " text[" + text + "] appId[" + appId + "] appPayLoad[" + payload + "]");
        } catch (Exception e) {
            DebugLog.logError(29, "parseSM: Exception parsing '" + push_sms + "' " + e.getMessage());
            return null;
        }

        PushMessage msg = new PushMessage(text, appId, payload);
        ConfigManager conf = ConfigManager.getInstance();
        String mdnStr = conf.getStringOr(0, 0, null);
        if (mdnStr == null) {
            mdnStr = ConfigSysProp.getMdn();

            if (mdnStr == null) {
                DebugLog.logInfo(29, "SMF: Push message parse mdn is null");
                return null;
            } else {
                DebugLog.logInfo(29,
                    "SMF: MDN retrieved from SMF is " + mdnStr + "& now will process Push message further");
            }
        }
        String mdn_calculatedStr = null;

        mdn_calculatedStr = msg.sign(mdnStr, pushSmsAfterRemoblingSuffix.length(), true);
        if (mdn_calculatedStr == null || mdn_calculatedStr.compareTo(pushSmsAfterRemoblingSuffix) != 0) {
            DebugLog.logInfo(29, "Push message parse failed auth for mdn " + mdnStr);
            return null;
        }
        DebugLog.logInfo(29, "Push message parse successful for mdn " + mdnStr);
        return msg;
    }

	private void setAuthenticated(boolean auth) {
		authenticated = auth;
	}

    // rebuilds the expected message for the given MDN: padded text, appId,
    // payload, lengths, the first 8 chars of the signature and the terminator
    public String sign(String mdn, int length, boolean checkFullLength) {
        StringBuffer buf = new StringBuffer();
        buf.append(appId);
        buf.append(payload);

        int overhead = checkFullLength ? 19 : 17;
        if ( length < payload.length() + overhead ) {
            DebugLog.logInfo(29, "Push message parse not cm sms payload");
            return null;
        }

        padLength = length - overhead - payload.length();
        buf.append(String.format("%02x", padLength));
        if (checkFullLength) {
            buf.append(Integer.toHexString(length));
        }

        if (text.length() > padLength) {
            text = text.substring(0,padLength);
        }
        for (int i = 0; i < padLength - text.length(); i++) {
            buf.insert(0, ' ');
        }

        buf.insert(0, text);

        Md5Hasher digester = new Md5Hasher();
        digester.addBytes(mdn.getBytes(), 0, mdn.length());
        digester.addBytes(keyMaterial.getBytes(), 0, keyMaterial.length());
        digester.addBytes(buf.toString().getBytes(), 0, buf.length());

        byte[] md5bytes = new byte[16];
        digester.digestInto(md5bytes, 0);

        digest = new String(Base64Encoder.encode(md5bytes));
        buf.append(digest.substring(0,8));

        buf.append(checkFullLength ? "//SM" : terminator);
        return buf.toString();
    }

    public String getAppId() {
        return appId;
    }

    public String getPayload() {
        return payload;
    }

	public boolean isAuthenticated() {
		return authenticated;
	}
}
