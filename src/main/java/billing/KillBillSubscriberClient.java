/*
 * Creates a billing account for a phone number by posting a small JSON body to a Kill Bill plugin
 * endpoint and turning the JSON reply into a subscriber record. The caller's request options are
 * extended with JSON headers and a follow-location default, and the injected HTTP client then
 * sends the request. A missing or empty reply is logged, reported as an analytics failure and
 * returned as null.
 */
package billing;

import com.dallenia.common.killbill.KBSubscriberInfo;

import java.time.Instant;

import org.asynchttpclient.Response;
import org.killbill.billing.client.KillBillClientException;
import org.killbill.billing.client.KillBillHttpClient;
import org.killbill.billing.client.RequestOptions;

import app.analytics.FirebaseEvents;

import app.log2.VvmLog;

import com.google.common.base.MoreObjects;

public class KillBillSubscriberClient {
    private final KillBillHttpClient client;

    public KillBillSubscriberClient(KillBillHttpClient client) {
        this.client = client;
    }

    public KBSubscriberInfo createAccount(String msisdn, RequestOptions requestOptions)
            throws KillBillClientException {
        // Extends the caller's options rather than replacing them; follow-location keeps the
        // caller's value and falls back to true only when it is unset.
        RequestOptions.RequestOptionsBuilder builder =
                requestOptions
                        .extend()
                        .withFollowLocation(MoreObjects.firstNonNull(requestOptions.getFollowLocation(), true))
                        .withHeader("Accept", "application/json")
                        .withHeader("Content-Type", "application/json");

        RequestOptions options = builder.build();
        String bodyArgument = String.format("{\"msisdn\":\"%s\"}", msisdn);
        VvmLog.debug("createAccount: calling post with body " + bodyArgument);
        Response response = client.doPost("/plugins/dish-sync-plugin/createAccount", bodyArgument, options);

        // Callers must handle a null result: a null response, or one without a body, yields no
        // subscriber info after an error log and an analytics event with fixed code values.
        if (response == null || !response.hasResponseBody()) {
            VvmLog.error("createAccount: failed %s", response);
            FirebaseEvents.logBillingKbAccountCreateFailed(-4, "404_204");
            return null;
        }

        VvmLog.debug("createAccount: response %s", response);
        // The current instant is passed along with the body, so the record is stamped with the
        // time the reply was parsed.
        return KBSubscriberInfo.fromKBJsonStr(response.getResponseBody(), Instant.now());
    }
}
