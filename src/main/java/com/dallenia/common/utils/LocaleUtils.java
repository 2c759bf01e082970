/*
 * Reports the default locale's language code and checks it against the code Locale gives for "es".
 */
package com.dallenia.common.utils;

import java.util.Locale;

public class LocaleUtils {
    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isSpanish() {
        return getCurrentLanguage().equals(
                new Locale("es").getLanguage());
    }
}
