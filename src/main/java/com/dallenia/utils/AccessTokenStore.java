/*
 * Keeps an access token, its type and its expiry time in an encrypted preferences file, behind
 * static getters and setters that share one SharedPreferences created when the class is first
 * used. Each setter writes one key and commits it at once, and each getter reads the same key
 * back.
 */
package com.dallenia.utils;

import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.dallenia.common.app.AppApplication;

import java.io.IOException;
import java.security.GeneralSecurityException;

import app.logging.DebugLog;

public class AccessTokenStore
{
    /**
     * Set once by the static block below; every method reads and writes through it.
     */
    private static SharedPreferences prefs;
    
    static {
        try {
            // Keys are encrypted with AES256-SIV and values with AES256-GCM, under a master key
            // built with the AES256-GCM scheme.
            prefs = EncryptedSharedPreferences.create(AppApplication.getAppContext(), "encrypted_shared_prefs", new MasterKey.Builder(AppApplication.getAppContext(), "_androidx_security_master_key_").setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        }
        catch (GeneralSecurityException ex) {
            DebugLog.logError(2, "GeneralSecurityException creating EncryptedSharedPreferences: " + ex.getMessage());
            ex.printStackTrace();
        }
        catch (IOException ex2) {
            DebugLog.logError(2, "IOException creating EncryptedSharedPreferences: " + ex2.getMessage());
            ex2.printStackTrace();
        }
    }
    
    public static void clear() {
        // Removes every key in the encrypted file, so the getters then return their defaults.
        AccessTokenStore.prefs.edit().clear().commit();
    }
    
    public static String getAccessToken() {
        // Returns "" when no token has been stored; the type getter does the same, and the expiry
        // getter returns 0.
        return AccessTokenStore.prefs.getString("access_token", "");
    }
    
    public static long getAccessTokenExpiryTime() {
        return AccessTokenStore.prefs.getLong("access_token_expiry_time", 0L);
    }
    
    public static String getAccessTokenType() {
        return AccessTokenStore.prefs.getString("access_token_type", "");
    }
    
    public static void setAccessToken(final String accessToken) {
        // commit() writes synchronously, so a getter called right after sees the new value.
        AccessTokenStore.prefs.edit().putString("access_token", accessToken).commit();
    }
    
    public static void setAccessTokenExpiryTime(final long expiryTime) {
        AccessTokenStore.prefs.edit().putLong("access_token_expiry_time", expiryTime).commit();
    }
    
    public static void setAccessTokenType(final String tokenType) {
        AccessTokenStore.prefs.edit().putString("access_token_type", tokenType).commit();
    }
}
