package af;

import android.text.TextUtils;

import com.albebex.vvm.R;
import com.dallenia.common.app.AppApplication;

import java.io.IOException;

import app.remoteconfig.RemoteConfigHelper;
import configdata.FlavorSettings;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The terms and conditions at the terms URL (the carrier's remote config, else the app's own
 * string). Their version is the page's entity tag (ETag): a HEAD request reads it alone, a GET the
 * text with it. Callbacks come on OkHttp's thread.
 */
public class TermsRepository {

    private static final TermsRepository instance = new TermsRepository();

    private final OkHttpClient client = new OkHttpClient();

    public static TermsRepository getInstance() {
        return instance;
    }

    public void fetchVersion(TermsCallback callback) {
        fetch("HEAD", new TermsTextCallback() {
            @Override
            public void onTermsText(String text, String version) {
                callback.onSuccess(version);
            }

            @Override
            public void onFailure(String failure) {
                callback.onFailure(failure);
            }
        });
    }

    public void fetchText(TermsTextCallback callback) {
        fetch("GET", callback);
    }

    private static String termsUrl() {
        FlavorSettings settings = RemoteConfigHelper.getDishFlavorSetting();
        if (settings != null && !TextUtils.isEmpty(settings.termsUrl)) {
            return settings.termsUrl;
        }
        return AppApplication.getAppContext().getString(R.string.terms_and_conditions_url);
    }

    private void fetch(String method, TermsTextCallback callback) {
        Request request;
        try {
            request = new Request.Builder().url(termsUrl()).method(method, null).build();
        } catch (IllegalArgumentException e) {
            callback.onFailure(e.getMessage());
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response answer = response) {
                    String version = answer.header("ETag");
                    if (!answer.isSuccessful() || TextUtils.isEmpty(version)) {
                        callback.onFailure("HTTP " + answer.code() + ", version " + version);
                    } else {
                        callback.onTermsText(answer.body().string(), version);
                    }
                }
            }
        });
    }

    public interface TermsCallback {
        void onSuccess(String version);

        void onFailure(String failure);
    }

    public interface TermsTextCallback {
        void onTermsText(String text, String version);

        void onFailure(String failure);
    }
}
