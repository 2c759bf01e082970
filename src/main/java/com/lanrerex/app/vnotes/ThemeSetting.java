/*
 * Activity that lets the user pick one of three themes (default, light, dark) through a row or its
 * image, each mapped to index 0, 1 or 2 for VnoteManager.selectTheme. applyThemeSelection redraws
 * the screen from the index returned by currentThemeIndex. The selected option is checked and made
 * non-clickable, and its image background is cleared. The other two options get click listeners
 * back and their original image backgrounds restored. onResume registers the activity with
 * VnoteManager and redraws; onPause clears that registration.
 */
package com.lanrerex.app.vnotes;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.audio2.BrandTheme;
import com.lanrerex.integration.app.SM_AppCompatActivity;
import com.albebex.vvm.R;

public class ThemeSetting extends SM_AppCompatActivity implements View.OnClickListener
{
    /**
     * Original image backgrounds, captured in onCreate so that an option whose background was
     * cleared with setBackgroundResource(0) can get it back once another option is selected.
     */
    private Drawable defaultImgBackground;
    private Drawable lightImgBackground;
    private Drawable darkImgBackground;

    @Override
    public void onClick(View view) {
        // A row and its image select the same index, so tapping either part of an option has the
        // same effect.
        if (view.getId() == R.id.default_theme || view.getId() == R.id.default_theme_img) {
            VnoteManager.getInstance().selectTheme(0, this);
        } else if (view.getId() == R.id.light_theme || view.getId() == R.id.light_theme_img) {
            VnoteManager.getInstance().selectTheme(1, this);
        } else if (view.getId() == R.id.dark_theme || view.getId() == R.id.dark_theme_img) {
            VnoteManager.getInstance().selectTheme(2, this);
        }


        // Redraws from currentThemeIndex, so what is shown after the click follows the stored
        // preference rather than the clicked view.
        applyThemeSelection();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the views are
        // created with it.
        VnoteHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vnotes_themes);
        // Captured before the first applyThemeSelection, which clears the selected image's
        // background; a capture made later would keep the cleared value for that option.
        defaultImgBackground = findViewById(R.id.default_theme_img).getBackground();
        lightImgBackground = findViewById(R.id.light_theme_img).getBackground();
        darkImgBackground = findViewById(R.id.dark_theme_img).getBackground();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(BrandTheme.getPrimaryColor(getBaseContext()));

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.theme_settings));

        applyThemeSelection();


    }

    private void applyThemeSelection() {
        RelativeLayout defaultTheme =  findViewById(R.id.default_theme);
        // The default option is shown only when VnoteManager reports system dark-theme support;
        // otherwise the row takes no space.
        if (VnoteManager.getInstance().supportsSystemDarkTheme()) {
            defaultTheme.setVisibility(View.VISIBLE);
        } else {
            defaultTheme.setVisibility(View.GONE);
        }

        RelativeLayout lightTheme = (RelativeLayout) findViewById(R.id.light_theme);
        RelativeLayout darkTheme = (RelativeLayout) findViewById(R.id.dark_theme);
        // Index 0, 1 or 2 picks a branch; any other value leaves listeners, backgrounds and radio
        // buttons as they were.
        int theme = currentThemeIndex();
        if (theme == 0) {
            lightTheme.setOnClickListener(this);
            darkTheme.setOnClickListener(this);
            // setOnClickListener makes a view clickable again, so the two listener calls above
            // re-enable rows that an earlier pass disabled, while the selected row is disabled
            // here.
            defaultTheme.setClickable(false);
            ((ImageView) findViewById(R.id.default_theme_img)).setBackgroundResource(0);
            // Restores the saved backgrounds of the unselected images, undoing a clear made when
            // one of them was selected earlier.
            findViewById(R.id.light_theme_img).setBackground(lightImgBackground);
            findViewById(R.id.dark_theme_img).setBackground(darkImgBackground);

            ((ImageView) findViewById(R.id.light_theme_img)).setOnClickListener(this);
            ((ImageView) findViewById(R.id.dark_theme_img)).setOnClickListener(this);
            ((RadioButton) findViewById(R.id.radio_default_theme)).setChecked(true);
            ((RadioButton) findViewById(R.id.radio_light_theme)).setChecked(false);
            ((RadioButton) findViewById(R.id.radio_dark_theme)).setChecked(false);
            ((RadioButton) findViewById(R.id.radio_default_theme)).setButtonTintList(ColorStateList.valueOf(BrandTheme.getAccentColor(getBaseContext())));
            ((RadioButton) findViewById(R.id.radio_light_theme)).setButtonTintList(ColorStateList.valueOf(BrandTheme.getAccentColor(getBaseContext())));
            ((RadioButton) findViewById(R.id.radio_dark_theme)).setButtonTintList(ColorStateList.valueOf(BrandTheme.getAccentColor(getBaseContext())));
        } else if (theme == 1) {
            // Light selected: the same steps as index 0, with default and dark as the clickable
            // options.
            defaultTheme.setOnClickListener(this);
            darkTheme.setOnClickListener(this);
            lightTheme.setClickable(false);
            ((ImageView) findViewById(R.id.light_theme_img)).setBackgroundResource(0);
            findViewById(R.id.default_theme_img).setBackground(defaultImgBackground);
            findViewById(R.id.dark_theme_img).setBackground(darkImgBackground);
            ((ImageView) findViewById(R.id.default_theme_img)).setOnClickListener(this);
            ((ImageView) findViewById(R.id.dark_theme_img)).setOnClickListener(this);
            ((RadioButton) findViewById(R.id.radio_default_theme)).setChecked(false);
            ((RadioButton) findViewById(R.id.radio_light_theme)).setChecked(true);
            ((RadioButton) findViewById(R.id.radio_dark_theme)).setChecked(false);
            ((RadioButton) findViewById(R.id.radio_default_theme)).setButtonTintList(ColorStateList.valueOf(BrandTheme.getAccentColor(getBaseContext())));
            ((RadioButton) findViewById(R.id.radio_light_theme)).setButtonTintList(ColorStateList.valueOf(BrandTheme.getAccentColor(getBaseContext())));
            ((RadioButton) findViewById(R.id.radio_dark_theme)).setButtonTintList(ColorStateList.valueOf(BrandTheme.getAccentColor(getBaseContext())));

        } else if (theme == 2) {
            // Dark selected: default and light become clickable, and only the dark row is
            // disabled.
            defaultTheme.setOnClickListener(this);
            lightTheme.setOnClickListener(this);
            darkTheme.setClickable(false);
            ((ImageView) findViewById(R.id.dark_theme_img)).setBackgroundResource(0);
            findViewById(R.id.default_theme_img).setBackground(defaultImgBackground);
            findViewById(R.id.light_theme_img).setBackground(lightImgBackground);
            ((ImageView) findViewById(R.id.default_theme_img)).setOnClickListener(this);
            ((ImageView) findViewById(R.id.light_theme_img)).setOnClickListener(this);
            ((RadioButton) findViewById(R.id.radio_default_theme)).setChecked(false);
            ((RadioButton) findViewById(R.id.radio_light_theme)).setChecked(false);
            ((RadioButton) findViewById(R.id.radio_dark_theme)).setChecked(true);
            ((RadioButton) findViewById(R.id.radio_default_theme)).setButtonTintList(ColorStateList.valueOf(BrandTheme.getAccentColor(getBaseContext())));
            ((RadioButton) findViewById(R.id.radio_light_theme)).setButtonTintList(ColorStateList.valueOf(BrandTheme.getAccentColor(getBaseContext())));
            ((RadioButton) findViewById(R.id.radio_dark_theme)).setButtonTintList(ColorStateList.valueOf(BrandTheme.getAccentColor(getBaseContext())));
        }


    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity with VnoteManager while it is in the foreground; onPause clears
        // this with null.
        VnoteManager.getInstance().setCurrentActivity(this, 20);
        // Redraws on every resume, so a theme preference changed while the activity was hidden is
        // reflected.
        applyThemeSelection();
    }

    @Override
    protected void onPause() {
        super.onPause();
        VnoteManager.getInstance().setCurrentActivity(null, 0);
    }

    /**
     * Returns 0 when "preference_use_device_theme" is true; if that key was never saved, its
     * default is supportsSystemDarkTheme(). So on a supporting device with no saved value the
     * result is 0. Otherwise the index comes from VnoteManager.resolveTheme().
     */
    private int currentThemeIndex() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (pref.getBoolean("preference_use_device_theme", VnoteManager.getInstance().supportsSystemDarkTheme())) {
            return 0;
        }
        return VnoteManager.getInstance().resolveTheme();
    }

}
