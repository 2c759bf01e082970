/*
 * Posts a voicemail's audio to the remote transcription endpoint and reports whether the service
 * accepted it. requestTranscription hands the work to submitRequest, which on a fresh
 * single-thread executor checks the file. buildRequest then assembles a JSON body with the base64
 * audio plus a bearer token, and the call is enqueued on a newly built OkHttp client. Results
 * reach TranscriptionCallback on background threads, never on the caller's.
 */
package com.dallenia.vtt;

import android.text.TextUtils;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.FileBase64Utils;
import com.dallenia.common.utils.LocaleUtils;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.VvmOverrideProperties;

import app.log2.VvmLog;
import app.remoteconfig.RemoteConfigHelper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VttService {
    /**
     * onError receives either an HTTP status from the service or one of the local codes 100 (file
     * missing), 101 (request could not be built) or 102 (network IOException), with a message or
     * the response body.
     */
    public interface TranscriptionCallback {
        void onSuccess();

        void onError(int statusCode, String response);
    }

    private static VttService instance;

    private VttService() {}

    /**
     * A new client with these settings is built for every request; redirects, including ones that
     * switch between HTTP and HTTPS, are followed.
     */
    private static OkHttpClient buildClient() {
        return new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public static String getLanguage() {
        // Only Spanish and English are sent; every non-Spanish locale maps to "en".
        return LocaleUtils.isSpanish() ? "es" : "en";
    }

    /**
     * Returns null when the URL or token comes back empty, the URL does not parse, or the body
     * cannot be built; submitRequest turns any null into error 101.
     */
    private static Request buildRequest(String clientRefId, File file) {
        String urlString = VvmOverrideProperties.getVttServiceUrl(RemoteConfigHelper.getDishSupportedVttServiceUrl());
        if (TextUtils.isEmpty(urlString)) {
            VvmLog.error("Failed to get vtt service url");
            return null;
        }

        String token = VvmOverrideProperties.getVttServiceToken(RemoteConfigHelper.getDishFlavorSetting().vttServiceToken);
        if (TextUtils.isEmpty(token)) {
            VvmLog.error("Failed to get vtt service token");
            return null;
        }

        HttpUrl url = HttpUrl.parse(urlString);
        if (url == null) {
            VvmLog.error("Failed to parse vtt service url: " + urlString);
            return null;
        }

        HttpUrl.Builder urlBuilder = url.newBuilder();

        String json;
        try {
            // blocking is sent as the string "false" and the FCM token is included, so this call
            // only hands the audio over; the transcript is not read from this response but comes
            // back later as the message VttHandler.handleMessage parses.
            json = new JSONObject()
                .put("clientId", AppApplication.getApplication().getPackageName())
                .put("subscriberId", PreferenceStore.getSubscriberSubscriptionId())
                .put("mdn", PhoneNumberNormalizer.getMdn())
                .put("clientRefId", clientRefId)
                .put("requestConfig", new JSONObject()
                    .put("language", getLanguage())
                    .put("bypassCache", VvmOverrideProperties.isBypassVttCache())
                    .put("apiType", new JSONObject()
                        .put("blocking", "false")
                        .put("fcmKey", PreferenceStore.getFcmToken())))
                .put("audio", new JSONObject()
                    .put("contentType", "audio/amr")
                    .put("content", FileBase64Utils.readFileAsBase64(file)))
                .toString();
        } catch (JSONException e) {
            VvmLog.error("Error creating json: " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            VvmLog.error("Error creating json: " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        RequestBody body = RequestBody.create(
                MediaType.get("application/json"),
                json);

        // The token travels only in the Authorization header, not in the URL or the JSON body.
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .addHeader("Authorization", "Bearer " + token)
                .build();
        VvmLog.debug("Created VTT request for %s: %s body %s", clientRefId, request, json);
        return request;
    }

    /**
     * Lazily creates the single instance; it holds no state and only gives access to
     * submitRequest.
     */
    public static VttService getInstance() {
        if (instance == null) {
            instance = new VttService();
        }
        return instance;
    }

    public static void requestTranscription(String clientRefId, String filePath, final TranscriptionCallback callback) {
        getInstance().submitRequest(clientRefId, new File(filePath), callback);
    }

    private void submitRequest(final String clientRefId, final File file, final TranscriptionCallback callback) {
        // Each call gets its own executor so the file read and base64 encoding happen off the
        // caller's thread; the shutdown below still lets the submitted task run to completion,
        // after which the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!file.exists()) {
                    VvmLog.error("VTT: File doesn't exist. %s", file);
                    callback.onError(100, String.format("file doesn't exist. %s", file));
                    return;
                }
                VvmLog.debug("Requesting VTT for %s %s", clientRefId, file.getPath());
                Request request = buildRequest(clientRefId, file);
                if (request == null) {
                    VvmLog.error("Failed to create VTT request");
                    callback.onError(101, "Failed to create VTT request");
                    return;

                }

                VvmLog.debug("Requesting VTT: " + request);
                // enqueue returns at once and OkHttp calls back on its own thread, so the executor
                // task finishes before the response arrives.
                buildClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        VvmLog.error("VTT: request for %s failed with IOException %s ",
                                clientRefId, e.getMessage());
                        callback.onError(102, e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final ResponseBody body = response.body();
                        // The body is read in full before the status check so it can be logged and
                        // passed to onError; close then releases the response.
                        final String msg = body.string();
                        if (response.isSuccessful()) {
                            VvmLog.debug("VTT: request succeeded for %s: %d %s", clientRefId,
                                    response.code(), msg);
                            callback.onSuccess();
                        } else {
                            VvmLog.error(
                                    "VTT: request failed with http error for %s %d %s",
                                    clientRefId, response.code(), msg);
                            callback.onError(response.code(), msg);
                        }
                        response.close();
                    }
                });
            }
        });
        executor.shutdown();
    }
}
