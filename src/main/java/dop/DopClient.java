package dop;

import android.text.TextUtils;

import com.dallenia.common.dish.SubscriberInfo;
import com.dallenia.common.utils.VvmOverrideProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Instant;

import app.logging.DebugLog;
import app.telephony.ConfigSysProp;

/**
 * Client of the carrier's DOP subscriber API: asks for the status and ICCID of this device's MDN.
 * The base URL, MSISDN and auth key come from the vvm.properties overrides.
 */
public class DopClient {
    private static final String DEFAULT_BASE_URL = "https://dop.example/api/";
    private static final int TIMEOUT_MS = 30000;

    /**
     * The MDN the request is made for: the MSISDN override when set, else the SMF MDN.
     */
    public static String getMdn() {
        return VvmOverrideProperties.getDopMsisdn(ConfigSysProp.getMdn());
    }

    /**
     * GET {base}subscribers/{mdn}. A 404 answers NOT_FOUND; any other failure throws.
     */
    public static SubscriberInfo requestValidateSubscriber() throws DopException {
        String mdn = getMdn();
        if (TextUtils.isEmpty(mdn)) {
            throw new DopException(0, "MDN is empty");
        }
        String base = VvmOverrideProperties.getDopBaseUrl("");
        if (TextUtils.isEmpty(base)) {
            base = DEFAULT_BASE_URL;
        }
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(base + "subscribers/" + URLEncoder.encode(mdn, "UTF-8"));
            DebugLog.logDebug(64, "DOP: GET %s", url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            String authKey = VvmOverrideProperties.getDopBase64AuthKey("");
            if (!TextUtils.isEmpty(authKey)) {
                connection.setRequestProperty("Authorization", "Basic " + authKey);
            }
            int code = connection.getResponseCode();
            Instant responseTime = Instant.now();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return new SubscriberInfo(SubscriberInfo.CarrierStatus.CARRIER_STATUS_UNKNOWN,
                        SubscriberInfo.SubscriberStatus.SUBSCRIBER_STATUS_NOT_FOUND);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new DopException(code, connection.getResponseMessage());
            }
            String body = readAll(connection.getInputStream());
            SubscriberInfo info = SubscriberInfo.fromDOPJsonStr(body, responseTime);
            if (info == null) {
                throw new DopException(code, "Malformed DOP response");
            }
            return info;
        } catch (IOException e) {
            throw new DopException(0, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
