/*
 * Provides a row of play, call, save and share buttons for one voicemail. setOnClickListener
 * routes clicks on all four buttons to a single listener, which can tell them apart by view id.
 * setVoicemail adapts the row to the voicemail: it hides save in the saved folder, and enables
 * play and call only for allowed numbers. It also colours the play and call labels according to
 * the theme preference.
 */
package com.dallenia.vvm_ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;

import app.resources.ColorRes;
import app.resources.LayoutIds2;
import app.resources.ViewIds;
import app.ui.ThemeManager;

public class VoicemailControlsView extends FrameLayout {

    private View playButton;
    private View callButton;
    private View saveButton;
    private View shareButton;

    private Voicemail voicemail;

    public VoicemailControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public VoicemailControlsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(LayoutIds2.layoutVoicemailControls, this);
        playButton = findViewById(ViewIds.controlsPlayButton);
        callButton = findViewById(ViewIds.controlsCallButton);
        saveButton = findViewById(ViewIds.controlsSaveButton);
        shareButton = findViewById(ViewIds.controlsShareButton);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        playButton.setOnClickListener(l);
        callButton.setOnClickListener(l);
        saveButton.setOnClickListener(l);
        shareButton.setOnClickListener(l);
    }

    public void setVoicemail(Voicemail vm) {
        voicemail = vm;
        // Save is hidden only for voicemails in the saved folder, and nothing here shows it again.
        // A view reused for a voicemail from another folder keeps it hidden.
        if (FolderAuthority.fromUri(voicemail.getUri()) == FolderAuthority.SAVED) {
            saveButton.setVisibility(GONE);
        }

        // Play and call are enabled or disabled together, depending on whether the normaliser
        // allows the caller's number.
        if(PhoneNumberNormalizer.getInstance().isNumberAllowed(voicemail.getNumber())) {
            playButton.setEnabled(true);
            callButton.setEnabled(true);
        } else {
            playButton.setEnabled(false);
            callButton.setEnabled(false);
        }

        int currentNightMode = ThemeManager.getThemePreference(getContext());
        // Only the light preference picks the light-theme colour; dark and any other preference
        // use the dark-theme colour.
        int colorRes = (currentNightMode == AppCompatDelegate.MODE_NIGHT_NO)
                ? ColorRes.colorTextLightTheme : ColorRes.colorTextDarkTheme;
        // A state list, so the label colour can vary with the label's view state.
        ColorStateList colorStateList = getResources().getColorStateList(colorRes);
        ((TextView)findViewById(ViewIds.controlsPlayLabel)).setTextColor(colorStateList);
        ((TextView)findViewById(ViewIds.controlsCallLabel)).setTextColor(colorStateList);
    }
}
