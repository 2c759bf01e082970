/*
 * Builds the About settings screen from a preference XML resource, with version, legal links and,
 * in debuggable or developer-override builds, diagnostic entries. Link entries get a summary and
 * an ACTION_VIEW intent. The privacy and terms URLs are chosen by loadLegalUrls from remote flavor
 * settings or bundled strings. The activity listens for clicks on the version entry and counts
 * taps in clickTimestamps, opening a recording screen after a rapid burst. A page-view analytics
 * event is sent each time the screen starts.
 */
package com.lanrerex.app.vnotes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.audio2.BrandTheme;
import app.config2.FeatureFlags;
import com.lanrerex.app.utils.preferences.SM_Preference;
import com.lanrerex.integration.app.CM_App;
import com.lanrerex.integration.app.SM_AppCompatPreferenceActivity;
import com.albebex.vvm.R;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.dallenia.common.utils.VvmOverrideProperties;
import metrics.VvmAnalytics;
import remoteconfig.RemoteConfigManager;
import configdata.FlavorSettings;

import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Locale;

public class CM_VnoteAboutForm extends SM_AppCompatPreferenceActivity implements Preference.OnPreferenceClickListener {

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // member variables	
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private SM_Preference versionPreference;
    private SM_Preference patentsPreference;
    private SM_Preference privacyPolicyPreference;
    private SM_Preference termsPreference;
    private SM_Preference deviceIdentifiersPreference;
    private SM_Preference uploadDumpFilePreference;
    /**
     * Tap times of the version entry, newest at the head; it holds at most eight, because reaching
     * eight either clears it or drops the oldest.
     */
    private ArrayDeque<Long> clickTimestamps;
    /**
     * Sent with the view event in onStart; nothing here changes it from 0.
     */
    protected int pageIndex = 0;
    /**
     * Set by loadLegalUrls, which must run before onCreate builds the summaries and intents from
     * these.
     */
    private String privacyPolicyUrl;
    private String termsUrl;

    /**
     * Bundled strings are the fallback; remote flavor settings, when present, override each URL
     * separately.
     */
    private void loadLegalUrls() {
        // Default to the bundled resource values
        privacyPolicyUrl = getString(R.string.privacy_policy_url);
        termsUrl = getString(R.string.terms_and_conditions_url);

        FlavorSettings settings = RemoteConfigManager.getDishFlavorSettings();
        if (settings != null) {
            // For a device in Spanish the Spanish URL wins if non-empty, otherwise the generic
            // remote URL if non-empty, otherwise the bundled default stays. For example, language
            // es with an empty privacyPolicyUrlEs but a set privacyPolicyUrl gives the generic
            // remote URL.
            if (Locale.getDefault().getLanguage().equals(new Locale("es").getLanguage()) && !TextUtils.isEmpty(settings.privacyPolicyUrlEs)) {
                privacyPolicyUrl = settings.privacyPolicyUrlEs;
            } else if (!TextUtils.isEmpty(settings.privacyPolicyUrl)) {
                privacyPolicyUrl = settings.privacyPolicyUrl;
            }

            // The same three-step choice is made for the terms URL, independently of the privacy
            // result.
            if (Locale.getDefault().getLanguage().equals(new Locale("es").getLanguage()) && !TextUtils.isEmpty(settings.termsUrlEs)) {
                termsUrl = settings.termsUrlEs;
            } else if (!TextUtils.isEmpty(settings.termsUrl)) {
                termsUrl = settings.termsUrl;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Object lifecycle callbacks
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VnoteHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.vnotes_about);
        setContentView(R.layout.vnotes_settings);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The toolbar color comes from the brand primary color rather than from the theme.
        toolbar.setBackgroundColor(BrandTheme.getPrimaryColor(getBaseContext()));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        setTitle(getString(R.string.preference_title_about));

        final LinearLayout poweredBy = (LinearLayout)findViewById(R.id.poweredBy);
        poweredBy.setVisibility(View.VISIBLE);

        loadLegalUrls();

        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);

        versionPreference = (SM_Preference) findPreference("about_version");
        final SM_Preference openSourcePreference = (SM_Preference) findPreference("about_view_open_source");
        final SM_Preference copyrightPreference = (SM_Preference) findPreference("about_copyright");
        patentsPreference = (SM_Preference) findPreference("about_patents");
        privacyPolicyPreference = (SM_Preference) findPreference("privacy_policy");
        termsPreference = (SM_Preference) findPreference("terms_and_conditions");
        deviceIdentifiersPreference = (SM_Preference) findPreference("device_identifiers");
        uploadDumpFilePreference = (SM_Preference) findPreference("upload_dump_file");

        // Diagnostic entries are removed unless the app is debuggable or the developer-options
        // override is on; both branches use these preferences directly, so the XML must define
        // both keys.
        if (!com.lanrerex.integration.app.CM_App.getInstance().isDebuggable() && !VvmOverrideProperties.isDevOptions(true)) {
            getPreferenceScreen().removePreference(deviceIdentifiersPreference);
            getPreferenceScreen().removePreference(uploadDumpFilePreference);
        } else {
            deviceIdentifiersPreference.setSummary(getString(R.string.device_identifiers_summary));
            deviceIdentifiersPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    VnoteHelper.showDeviceIdDialog(CM_VnoteAboutForm.this);
                    return false;
                }
            });

            uploadDumpFilePreference.setSummary(getString(R.string.uplod_dump_file_summary));
            uploadDumpFilePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    com.dallenia.common.utils.ZipDumpUtil.createAndUploadZipDump(true, false, false);
                    return false;
                }
            });
        }

        if(openSourcePreference != null) {
            openSourcePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    OssLicensesMenuActivity.setActivityTitle(getString(R.string.dialog_title_open_source_license_info));
                    startActivity(new Intent(CM_VnoteAboutForm.this, OssLicensesMenuActivity.class));

                    return false;
                }
            });
        }

        if(versionPreference != null) {
            versionPreference.setOnPreferenceClickListener(this);

            // The summary shows the build variant name reported by the app class.
            versionPreference.setSummary(com.lanrerex.integration.app.CM_App.getBuildVariant());
        }

        patentsPreference.setSummary(getString(R.string.about_patents_url));
        patentsPreference.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_patents_url))));
        privacyPolicyPreference.setSummary(privacyPolicyUrl);
        privacyPolicyPreference.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl)));
        termsPreference.setSummary(termsUrl);
        termsPreference.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl)));
        copyrightPreference.setSummary(String.format(getString(R.string.about_copyright_text_1), year));

        // Created last in onCreate, which is still before any click can be delivered.
        clickTimestamps = new ArrayDeque<>();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the version entry counts, and the whole gesture is off when FeatureFlags.testOff is
        // set; every click still returns true.
        if (versionPreference == preference && !FeatureFlags.testOff) {
            long timestamp = System.currentTimeMillis();
            clickTimestamps.addFirst(timestamp);

            // Eight taps on the version entry within 1.5 seconds open developer access
            if (clickTimestamps.size() == 8) {
                // The deque is newest first, so any entry more than 1500 ms older than this tap
                // means the burst was too slow. The oldest is then dropped, leaving seven, so the
                // next tap checks again. With taps every 300 ms the eighth lands at 2100 ms, 2100
                // > 1500, and the tap at 0 is dropped. With taps every 200 ms the last is at 1400
                // ms and all eight pass.
                for (Long ts: clickTimestamps) {
                    if (timestamp - ts > 1500) {
                        clickTimestamps.pollLast();
                        return true;
                    }
                }

                Toast.makeText(CM_App.getInstance(), new String("Developer's access to VSMS enabled"), Toast.LENGTH_SHORT).show();
                // Clearing means another full burst of eight taps is needed to trigger again.
                clickTimestamps.clear();
                VnoteHelper.startRecordForm(this, 300, 0);
            }
        }

        return true;
    }

    @Override
    protected void onStart() {
        // onStart runs each time the screen becomes visible, so returning to it logs another view.
        super.onStart();
        VvmAnalytics.logEventOnSuccess("ABOUT_PAGE_VIEW", pageIndex);
    }
}
