/*
 * Places the given string on the system clipboard as a plain-text clip labeled "text", replacing
 * the current primary clip.
 */
package com.dallenia.common.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.dallenia.common.app.AppApplication;

public class ClipboardUtil {
    public static void copyText(String text) {
        ClipboardManager manager = (ClipboardManager) AppApplication.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("text", text);
        manager.setPrimaryClip(clipData);
    }
}
