/*
 * Exposes the access token from SecurePreferences through a static getInfo call.
 */
package app.account;

import com.dallenia.common.utils.SecurePreferences;

public class SystemInfo {
    public static String getInfo(){
        return SecurePreferences.getAccessToken();
    }
}
