package com.dallenia.common.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dallenia.common.app.AppApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.log2.VvmLog;

/**
 * Utility functions for using Google accounts
 */
public class GoogleAccountUtils
{
    /**
     * Lookup a Google account on the device by name
     *
     * @param accountName the account name (an e-mail address)
     * @return the Google Account with the given name or null if not found
     */
    public static Account findGoogleAccount(final String accountName)
    {
        // accountName must not be null, because equals is called on it. If several accounts match,
        // the first is returned.
        return Arrays.stream(getGoogleAccounts())
            .filter(account -> accountName.equals(account.name))
            .findFirst()
            .orElse(null);
    }

    /**
     * Return the list of all Accounts managed by AccountManager.
     *
     * @return an array of Accounts, or an empty array if no accounts are found
     */
    public static Account[] getAllAccounts()
    {
        // A null type asks AccountManager for accounts of every type.
        return AccountManager.get(AppApplication.getAppContext()).getAccountsByType(null);
    }

    /**
     * Return an array of Google accounts
     *
     * @return an array of Google accounts or an empty array if there are no Google accounts
     */
    public static Account[] getGoogleAccounts()
    {
        return AccountManager.get(AppApplication.getAppContext()).getAccountsByType("com.google");
    }

    /**
     * Returns an array-list of Strings of the list of Google Account
     * associated with the device.
     */
    public static ArrayList<String> getGoogleAccountNames()
    {
        Account[] googleAccounts = getGoogleAccounts();
        ArrayList<String> accountList = new ArrayList<>();
        // With no Google accounts, the returned list is empty and every account on the device is
        // logged to help diagnose why.
        if (googleAccounts.length > 0)
        {
            VvmLog.debug("getGoogleAccounts - number of accounts=" + googleAccounts.length);
            for (Account account : googleAccounts)
            {
                VvmLog.debug("getGoogleAccounts -> account=" + account.name +
                    " type=" + account.type);
                accountList.add(account.name);
            }
        }
        else
        {
            VvmLog.error("getGoogleAccounts error - no Google accounts found");
            Account[] accounts = getAllAccounts();
            VvmLog.debug("getGoogleAccounts found %d accounts", accounts.length);
            for (Account account : accounts)
            {
                VvmLog.debug("getGoogleAccounts found account=" + account.name +
                    " type=" + account.type);
            }
        }
        return accountList;
    }


    /**
     * Decides whether a cached Google Drive token may be used.
     *
     * @see PreferenceStore#getSmgdriveTokenExpiryTime()
     */
    public interface TokenCachePolicy
    {
        /**
         * @return true if cached token can be used;
         * otherwise new token is requested from Google
         */
        boolean canUseCachedToken();
    }

    /**
     * Request an auth token with the associated Google Drive scope
     * <p>
     * Note: This api returns the token to the callback when it is available.
     * Therefore, callers should put the bulk of the work in the callback.
     * <p>
     * The work runs on a background executor; a cached token is delivered on the main thread,
     * and a new token is delivered through a handler on the main looper.
     * <p>
     * This method returns the cached token from the preference store rather than
     * requesting a fresh token from Google when all of the following are true:
     * <ul>
     * <li>The cached token is still valid for more than the next 5 minutes
     *
     * <li>A cached token exists in the preference store from a previous call
     *
     * <li>{@link TokenCachePolicy#canUseCachedToken()} returns true
     * </ul>
     * <p>
     * Otherwise the cached token is invalidated and a new token is requested.
     * <p>
     * Note: This method will not validate a cached token with Google.
     *
     * @param account        the Google account
     * @param callback       will be executed when the operation is finished
     *                       and tokens have been obtained
     * @param handlerMessage callback of the main looper handler used for the token request
     * @param cachePolicy    determines whether to use the cached token if possible
     * @see AccountManager#getAuthToken(android.accounts.Account, String, android.os.Bundle, android.app.Activity, AccountManagerCallback, Handler)
     * @see AccountManager#getAuthToken(android.accounts.Account, String, android.os.Bundle, boolean, AccountManagerCallback, Handler)
     */
    public static void requestDriveAuthToken(
        final Account account,
        final AccountManagerCallback<Bundle> callback,
        final Handler.Callback handlerMessage,
        final TokenCachePolicy cachePolicy)
    {
        // The preference reads and the token request run off the caller's thread. The callback
        // still reaches the main thread in both paths.
        ThreadUtils.runOnNewExecutor(new Runnable()
        {
            @Override
            public void run()
            {
                final long expiryTime = PreferenceStore.getSmgdriveTokenExpiryTime();
                // A cached token is reused only if more than 300000 ms (five minutes) remain and
                // the stored value is non-empty. For example, with expiry 1,000,000 and now
                // 700,000, exactly 300,000 remains, which is not enough, so a new token is
                // requested. The cache policy is consulted only when both checks pass.
                final long currentTime = System.currentTimeMillis();

                // assess whether we should use the token we have
                final boolean haveCachedToken;
                {
                    // more than five minutes left before the token expires
                    if (expiryTime - currentTime > 300000L &&
                        !TextUtils.isEmpty(PreferenceStore.getSmgdriveToken()))
                    {
                        // the cached token is still valid; ask the cache policy
                        // whether it may be used.
                        haveCachedToken = cachePolicy.canUseCachedToken();
                    }
                    else
                    {
                        // there is no token or it has expired or is about to expire; we cannot
                        // use the cached token.
                        haveCachedToken = false;
                    }
                }
                if (haveCachedToken)
                {
                    // return cached token
                    ThreadUtils.runOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            VvmLog.debug("getGoogleDriveAuthToken returning cached token expiring in %s",
                                DateTimeFormats.formatPreciseTime(expiryTime - System.currentTimeMillis()));

                            // don't get the result; build it here
                            callback.run(new AccountManagerFuture<Bundle>()
                            {
                                // This future is already complete and cannot be cancelled.
                                // getResult never throws and rebuilds the bundle on each call.
                                private Bundle buildResult()
                                {
                                    Bundle result = new Bundle();
                                    // The token is read from the store again on every getResult,
                                    // so the callback sees the stored value at that moment.
                                    result.putString(AccountManager.KEY_AUTHTOKEN, PreferenceStore.getSmgdriveToken());
                                    // The expiry returned is the value checked above, not a
                                    // freshly read one.
                                    result.putLong("android.accounts.expiry", expiryTime);
                                    return result;
                                }

                                @Override
                                public Bundle getResult() throws AuthenticatorException, IOException, OperationCanceledException { return buildResult(); }

                                @Override
                                public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException, IOException, OperationCanceledException { return buildResult(); }

                                @Override
                                public boolean cancel(boolean mayInterruptIfRunning) { return false; }

                                @Override
                                public boolean isCancelled() { return false; }

                                @Override
                                public boolean isDone() { return true; }
                            });
                        }
                    });
                    // The cached path never calls AccountManager.
                    return;
                }

                // request a new token, perhaps from an activity
                Activity activity;
                {
                    // An activity is used only while the app is resumed, and only if it is not
                    // finishing or destroyed.
                    if (AppApplication.isResumed())
                    {
                        activity = AppApplication.getCurrentActivity();
                    }
                    else
                    {
                        activity = null;
                    }
                }
                // A stored expiry above -1 is logged as an old token. -1 or lower is logged as no
                // previous token.
                VvmLog.debug("getGoogleDriveAuthToken requesting new token from activity '%s'. %s",
                    activity,
                    expiryTime > -1 ? String.format("Old token not valid or expired at %s", DateTimeFormats.formatPreciseTime(expiryTime - System.currentTimeMillis())) : "No old token found.");

                // The stored token is invalidated first. Otherwise AccountManager may hand back
                // the same cached token instead of a fresh one.
                AccountManager accountManager = AccountManager.get(AppApplication.getAppContext());
                Bundle options = new Bundle();
                // invalidate the cached token before requesting a new one
                invalidateAuthToken(PreferenceStore.getSmgdriveToken(), account, accountManager);
                // With a usable foreground activity, AccountManager can show the consent screen
                // itself. Without one, the true flag asks it to post a notification when user
                // action is needed.
                if (activity == null ||
                    activity.isDestroyed() ||
                    activity.isFinishing())
                {
                    VvmLog.debug("getGoogleDriveAuthToken requesting new token. No foreground activity");
                    // In both branches the result callback runs on the main thread through this
                    // handler.
                    accountManager.getAuthToken(
                        account,
                        "oauth2:https://www.googleapis.com/auth/drive.file",
                        options,
                        true,
                        callback,
                        new Handler(Looper.getMainLooper(), handlerMessage));
                }
                else
                {
                    VvmLog.debug("getGoogleDriveAuthToken requesting new token. for foreground activity %s", activity);
                    accountManager.getAuthToken(
                        account,
                        "oauth2:https://www.googleapis.com/auth/drive.file",
                        options,
                        activity,
                        callback,
                        new Handler(Looper.getMainLooper(), handlerMessage));
                }
            }
        });
    }

    /**
     * Invalidate the cached token on the device
     *
     * @param authToken token to invalidate
     * @param account   associated account
     */
    public static void invalidateDriveAuthToken(final String authToken, final Account account)
    {
        invalidateAuthToken(authToken, account, AccountManager.get(AppApplication.getAppContext()));
    }

    /**
     * Invalidate the auth token associated with the specified account
     *
     * @param authToken      token to invalidate
     * @param account        associated account
     * @param accountManager account manager used to invalidate the token
     */
    public static void invalidateAuthToken(final String authToken, final Account account, AccountManager accountManager)
    {
        // account must not be null. Only its type is passed on.
        accountManager.invalidateAuthToken(account.type, authToken);
    }
}
