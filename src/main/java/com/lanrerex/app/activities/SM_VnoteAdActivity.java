/*
 * Decides whether a vnote screen shows ads: tryShowAd disables them when VnoteHelper.shouldShowAds
 * is false, otherwise inbox screens always show them and playback screens show them only in mode
 * 3.
 */
package com.lanrerex.app.activities;

import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.CM_VnotePlaybackForm;
import com.lanrerex.app.vnotes.VnoteHelper;

public abstract class SM_VnoteAdActivity extends FlavorActivity {
    private int mode;
    private AdListener adListener;

    public interface AdListener {
        void onAdResult(boolean result);
    }

    private void maybeShowAd() {
        if (this instanceof CM_VnoteInbox) {
            showAds();
        } else if (this instanceof CM_VnotePlaybackForm) {
            // mode stays 0 until setMode is called, so playback screens need setMode(3) before
            // tryShowAd.
            if (mode == 3) {
                showAds();
            }
        }
    }


    protected void tryShowAd() {
        if (VnoteHelper.shouldShowAds()) {
            maybeShowAd();
        } else {
            disableAds();
        }
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    protected void setMode(int mode) {
        this.mode = mode;
    }
}
