package account;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Keeps the voicemail account that the last OMTP STATUS message described, across restarts.
 */
public class AccountManager2 {

    private static final String PREFS = "omtp_account";
    private static final String KEY = "account_details";

    private final SharedPreferences prefs;
    private AccountDetails accountDetails;

    public AccountManager2(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY, null);
        this.accountDetails = json == null ? null : new Gson().fromJson(json, AccountDetails.class);
    }

    public synchronized AccountDetails getAccountDetails() {
        return accountDetails;
    }

    public synchronized void setAccountDetails(AccountDetails accountDetails) {
        this.accountDetails = accountDetails;
        if (accountDetails == null) {
            prefs.edit().remove(KEY).apply();
        } else {
            prefs.edit().putString(KEY, new Gson().toJson(accountDetails)).apply();
        }
    }
}
