package billing;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import app.log2.VvmLog;

/**
 * Kill Bill server address and keys from the flavor's remote config; also stored to notice a change.
 */
public class BillingCredentials {
    @SerializedName("base_url")
    public String baseUrl;

    @SerializedName("username")
    public String username;

    @SerializedName("password")
    public String password;

    @SerializedName("api_key")
    public String apiKey;

    @SerializedName("api_secret")
    public String apiSecret;

    public static BillingCredentials fromJson(String json) {
        try {
            return new Gson().fromJson(json, BillingCredentials.class);
        } catch (JsonSyntaxException e) {
            VvmLog.error("Error parsing BillingCredentials json " + e.getMessage());
            return null;
        }
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BillingCredentials)) {
            return false;
        }
        BillingCredentials other = (BillingCredentials) o;
        return Objects.equals(baseUrl, other.baseUrl)
                && Objects.equals(username, other.username)
                && Objects.equals(password, other.password)
                && Objects.equals(apiKey, other.apiKey)
                && Objects.equals(apiSecret, other.apiSecret);
    }

    @Override
    public int hashCode() {
        return Objects.hash(baseUrl, username, password, apiKey, apiSecret);
    }
}
