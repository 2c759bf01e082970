/*
 * Renders a three-way theme picker (device theme, bottom toolbar, left toolbar) from the stored
 * preference and writes the user's pick back through ThemeManager. getSavedTheme reduces the
 * preferences to 0, 1 or 2. updateThemeOptions then redraws all three rows from that value: the
 * chosen row is checked, made unclickable and loses its button background, while the other two get
 * click listeners and their saved backgrounds back. onClick stores the new value and redraws, so
 * the screen follows the stored preference rather than holding its own selection state.
 */
package com.dallenia.vvm_ui.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.ui.BrandColors;
import app.ui.ThemeManager;

public class ThemeSettingActivity extends BaseAppCompatActivity implements View.OnClickListener {

    // Original backgrounds of the option buttons, keyed by view id
    private final SparseArray<Drawable> buttonBackgrounds = new SparseArray<>();

    /**
     * Puts back the drawable captured in onCreate for this button's id; SparseArray.get returns
     * null for an id that was never stored, which would leave the button with no background.
     */
    private void restoreBackground(ImageView button) {
        button.setBackground(buttonBackgrounds.get(button.getId()));
    }

    // 0 when the device theme is used, otherwise the stored theme choice
    private int getSavedTheme() {
        Context context = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag defaults to supportsDeviceTheme(), so on a supporting device with no stored
        // flag this returns 0 even when a theme preference exists.
        boolean useDeviceTheme = preferences.getBoolean("preference_use_device_theme", ThemeManager.supportsDeviceTheme());
        if (useDeviceTheme) {
            return 0;
        } else {
            return ThemeManager.getThemePreference(context);
        }
    }

    /**
     * Runs on create, on resume and after every click, so each branch sets the full state of all
     * three rows instead of relying on what an earlier call left behind. A saved value other than
     * 0, 1 or 2 matches no branch and leaves the rows as they were.
     */
    private void updateThemeOptions() {
        RelativeLayout radioOptionDeviceTheme = findViewById(ViewIds.deviceThemeOption);
        // The row is only hidden where unsupported; the branches below still use its views, so
        // they must exist in the layout.
        if (ThemeManager.supportsDeviceTheme()) {
            radioOptionDeviceTheme.setVisibility(View.VISIBLE);
        } else {
            radioOptionDeviceTheme.setVisibility(View.GONE);
        }
        RelativeLayout radioOptionToolbarBottom = findViewById(ViewIds.toolbarBottomOption);
        RelativeLayout radioOptionToolbarLeft = findViewById(ViewIds.toolbarLeftOption);
        int savedTheme = getSavedTheme();
        if (savedTheme == 0) {
            // setOnClickListener also makes a view clickable again, undoing an earlier
            // setClickable(false) once the user has moved to another option.
            radioOptionToolbarBottom.setOnClickListener(this);
            radioOptionToolbarLeft.setOnClickListener(this);
            // The selected row stops reacting to taps, so picking the current option again does
            // nothing.
            radioOptionDeviceTheme.setClickable(false);

            ImageView buttonDeviceTheme = findViewById(ViewIds.deviceThemeButton);
            // Resource id 0 clears the background to mark the selected button; the
            // restoreBackground calls below revert the other two, which a previous selection may
            // have cleared.
            buttonDeviceTheme.setBackgroundResource(0);

            ImageView buttonToolbarBottom = findViewById(ViewIds.toolbarBottomButton);
            buttonToolbarBottom.setOnClickListener(this);

            ImageView buttonToolbarLeft = findViewById(ViewIds.toolbarLeftButton);
            buttonToolbarLeft.setOnClickListener(this);
            restoreBackground(buttonToolbarBottom);
            restoreBackground(buttonToolbarLeft);

            ((RadioButton)findViewById(ViewIds.deviceThemeRadio)).setChecked(true);
            ((RadioButton)findViewById(ViewIds.toolbarBottomRadio)).setChecked(false);
            ((RadioButton)findViewById(ViewIds.toolbarLeftRadio)).setChecked(false);
            // Each branch tints all three radios with one color tied to the chosen option: the
            // background color here, the nav bar color for 1, the primary color for 2.
            int tintColor = BrandColors.getBackgroundColor(getBaseContext());
            ((RadioButton)findViewById(ViewIds.deviceThemeRadio)).setButtonTintList(ColorStateList.valueOf(tintColor));
            ((RadioButton)findViewById(ViewIds.toolbarBottomRadio)).setButtonTintList(ColorStateList.valueOf(tintColor));
            ((RadioButton)findViewById(ViewIds.toolbarLeftRadio)).setButtonTintList(ColorStateList.valueOf(tintColor));
        } else if (savedTheme == 1) {
            // Same pattern as above, with the bottom toolbar row as the selection.
            radioOptionDeviceTheme.setOnClickListener(this);
            radioOptionToolbarLeft.setOnClickListener(this);
            radioOptionToolbarBottom.setClickable(false);

            ImageView buttonToolbarBottom = findViewById(ViewIds.toolbarBottomButton);
            buttonToolbarBottom.setBackgroundResource(0);

            ImageView buttonDeviceTheme = findViewById(ViewIds.deviceThemeButton);
            buttonDeviceTheme.setOnClickListener(this);

            ImageView buttonToolbarLeft = findViewById(ViewIds.toolbarLeftButton);
            buttonToolbarLeft.setOnClickListener(this);
            restoreBackground(buttonDeviceTheme);
            restoreBackground(buttonToolbarLeft);

            ((RadioButton)findViewById(ViewIds.deviceThemeRadio)).setChecked(false);
            ((RadioButton)findViewById(ViewIds.toolbarBottomRadio)).setChecked(true);
            ((RadioButton)findViewById(ViewIds.toolbarLeftRadio)).setChecked(false);
            int tintColor = BrandColors.getNavBarColor(getBaseContext());
            ((RadioButton)findViewById(ViewIds.deviceThemeRadio)).setButtonTintList(ColorStateList.valueOf(tintColor));
            ((RadioButton)findViewById(ViewIds.toolbarBottomRadio)).setButtonTintList(ColorStateList.valueOf(tintColor));
            ((RadioButton)findViewById(ViewIds.toolbarLeftRadio)).setButtonTintList(ColorStateList.valueOf(tintColor));
        } else if (savedTheme == 2) {
            // Same pattern again, with the left toolbar row selected.
            radioOptionDeviceTheme.setOnClickListener(this);
            radioOptionToolbarBottom.setOnClickListener(this);
            radioOptionToolbarLeft.setClickable(false);

            ImageView buttonToolbarLeft = findViewById(ViewIds.toolbarLeftButton);
            buttonToolbarLeft.setBackgroundResource(0);

            ImageView buttonDeviceTheme = findViewById(ViewIds.deviceThemeButton);
            buttonDeviceTheme.setOnClickListener(this);

            ImageView buttonToolbarBottom = findViewById(ViewIds.toolbarBottomButton);
            buttonToolbarBottom.setOnClickListener(this);
            restoreBackground(buttonDeviceTheme);
            restoreBackground(buttonToolbarBottom);

            ((RadioButton)findViewById(ViewIds.deviceThemeRadio)).setChecked(false);
            ((RadioButton)findViewById(ViewIds.toolbarBottomRadio)).setChecked(false);
            ((RadioButton)findViewById(ViewIds.toolbarLeftRadio)).setChecked(true);
            int tintColor = BrandColors.getPrimaryColor(getBaseContext());
            ((RadioButton)findViewById(ViewIds.deviceThemeRadio)).setButtonTintList(ColorStateList.valueOf(tintColor));
            ((RadioButton)findViewById(ViewIds.toolbarBottomRadio)).setButtonTintList(ColorStateList.valueOf(tintColor));
            ((RadioButton)findViewById(ViewIds.toolbarLeftRadio)).setButtonTintList(ColorStateList.valueOf(tintColor));
        }
    }

    @Override
    public void onClick(View v) {
        // The row id and the button id map to the same value, so tapping either picks the option:
        // device theme writes 0, bottom toolbar 1, left toolbar 2.
        if (v.getId() == ViewIds.deviceThemeOption || v.getId() == ViewIds.deviceThemeButton) {
            ThemeManager.setUseDeviceTheme(0, this);
        } else if (v.getId() == ViewIds.toolbarBottomOption || v.getId() == ViewIds.toolbarBottomButton) {
            ThemeManager.setUseDeviceTheme(1, this);
        } else if (v.getId() == ViewIds.toolbarLeftOption || v.getId() == ViewIds.toolbarLeftButton) {
            ThemeManager.setUseDeviceTheme(2, this);
        }
        // Redraws from storage so selection, tint and clickability all follow what was actually
        // saved.
        updateThemeOptions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.themeSettings);
        setupToolbar();
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Backgrounds are captured once from the freshly inflated layout, before any branch clears
        // them; redrawing before this would leave restoreBackground with nothing to restore.
        buttonBackgrounds.put(ViewIds.deviceThemeButton, findViewById(ViewIds.deviceThemeButton).getBackground());
        buttonBackgrounds.put(ViewIds.toolbarBottomButton, findViewById(ViewIds.toolbarBottomButton).getBackground());
        buttonBackgrounds.put(ViewIds.toolbarLeftButton, findViewById(ViewIds.toolbarLeftButton).getBackground());
        updateThemeOptions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the preference in case it changed while the screen was hidden; on first launch
        // this repeats the redraw already done in onCreate.
        updateThemeOptions();
    }
}
