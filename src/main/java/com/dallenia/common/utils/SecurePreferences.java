/*
 * Opens an encrypted SharedPreferences store once, when the class loads, and reads the stored
 * access token from it.
 */
package com.dallenia.common.utils;

import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.dallenia.common.app.AppApplication;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SecurePreferences {
    private static SharedPreferences prefs;

    static {
        MasterKey masterKey = null;
        try {
            masterKey = new MasterKey.Builder(AppApplication.getAppContext(), MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            prefs = EncryptedSharedPreferences.create(
                    AppApplication.getAppContext(),
                    "encrypted_shared_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getAccessToken() {
        // When the encrypted store could not be opened, this returns an empty string instead of
        // failing, the same result as a token that was never saved.
        if (prefs == null) {
            return "";
        }
        return prefs.getString("access_token_pref_key", "");
    }
}
