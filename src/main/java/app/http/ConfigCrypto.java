package app.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lanrerex.integration.app.CM_App;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.logging.DebugLog;

/**
 * Encrypts config strings kept in preferences: AES-GCM under a random key made once per install
 * and held in the app's private preferences. Values are Base64 of IV followed by the cipher text.
 */
public class ConfigCrypto {
    private static final String KEY_PREFS = "cmconfigkey";
    private static final int IV_LENGTH = 12;
    private static SecretKey key;

    public static String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
            byte[] body = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            DebugLog.logError(5, "ConfigCrypto.encrypt: " + e);
            return null;
        }
    }

    /**
     * Returns null when the value is not one that encrypt made under this install's key.
     */
    public static String decrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(value, Base64.NO_WRAP);
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            DebugLog.logError(5, "ConfigCrypto.decrypt: " + e);
            return null;
        }
    }

    private static synchronized SecretKey getKey() throws GeneralSecurityException {
        if (key == null) {
            SharedPreferences prefs = CM_App.getInstance().getApplicationContext()
                    .getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
            String stored = prefs.getString("key", null);
            if (stored != null) {
                key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
            } else {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey();
                prefs.edit().putString("key", Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
            }
        }
        return key;
    }
}
