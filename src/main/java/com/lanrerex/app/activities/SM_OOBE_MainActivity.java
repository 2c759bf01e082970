/*
 * Runs a paged first-run walkthrough whose length follows the remote billing flag: three pages
 * with indicators and a next button when the flag is on, and one page with a lone continue button
 * when it is off. init builds the views and the adapter, and onCreate may then jump to the page
 * saved under the show_last action. Every page change goes through updatePage, which redraws the
 * indicators and buttons and, in show_last mode, stores the page. onComplete reapplies the flag
 * when remote config arrives after startup. finishOobe ends the flow: from quick tips it removes
 * the task, otherwise it records the walkthrough as shown and opens CM_Permissions.
 */
package com.lanrerex.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import analytics.VoicemailEventLogger;
import animation.ZoomOutPageTransformer;
import app.audio2.BrandTheme;
import app.logging.DebugLog;
import com.lanrerex.app.vnotes.CM_Permissions;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.SM_FragmentActivity;
import com.albebex.vvm.R;
import metrics.VvmAnalytics;
import remoteconfig.RemoteConfigManager;
import ui.video.OobeFirstPageFragment;
import ui.video.OobeSecondPageFragment;
import ui.video.OobeThirdPageFragment;

public class SM_OOBE_MainActivity extends SM_FragmentActivity implements RemoteConfigManager.Listener {

    /**
     * Handed to VvmAnalytics in onStart; onDestroy refreshes it from VvmAnalytics.getScreenState.
     */
    protected int trackingSession = 0;

    /**
     * Index of the page last passed to updatePage; onPageSelected compares against it before it is
     * overwritten, and finishOobe logs it.
     */
    private int currentPage;

    private ViewPager pager;

    private TextView nextButton;
    private TextView skipButton;

    private TextView page1Indicator;
    private TextView page2Indicator;
    private TextView page3Indicator;

    private OobePagerAdapter pagerAdapter;

    /**
     * True when the activity was started with the show_last action; it turns on both the jump to
     * the saved page in onCreate and the saving of each page in updatePage.
     */
    private boolean isShowLast;

    /**
     * Read from the is_started_from_quick_tips extra in init; it decides whether back is honoured
     * and how finishOobe leaves.
     */
    private boolean startedFromQuickTips = false;

    /**
     * Called by RemoteConfigManager once a fetch completes, which can be after init has already
     * laid out the pages; the adapter's cached flag is overwritten so that getCount follows the
     * new value after notifyDataSetChanged.
     */
    @Override
    public void onComplete() {
        DebugLog.logDebug(Log.ERROR, "SM_OOBE_MainActivity FirebaseRemoteConfigUtils.OnRemoteConfigFetchCompleteListener onComplete isBillingFeatureEnabled %b",
                RemoteConfigManager.isBillingFeatureEnabled());
        pagerAdapter.mBillingFeatureEnabled = RemoteConfigManager.isBillingFeatureEnabled();


        page1Indicator.setVisibility(pagerAdapter.mBillingFeatureEnabled ? View.VISIBLE : View.GONE);
        page2Indicator.setVisibility(pagerAdapter.mBillingFeatureEnabled ? View.VISIBLE : View.GONE);
        page3Indicator.setVisibility(pagerAdapter.mBillingFeatureEnabled ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(pagerAdapter.mBillingFeatureEnabled ? View.VISIBLE : View.GONE);
        // Skip becomes a continue label when only the single page remains.
        skipButton.setText(getString(pagerAdapter.mBillingFeatureEnabled ?
                                R.string.skip : R.string.kontinue));
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Page source for the ViewPager; the page count depends on the cached mBillingFeatureEnabled,
     * so it changes only when onComplete rewrites that flag and notifies.
     */
    public static class OobePagerAdapter extends FragmentPagerAdapter {

        private boolean mBillingFeatureEnabled;
        public OobePagerAdapter(FragmentManager fm) {
            // Behavior value 1 asks FragmentPagerAdapter to resume only the fragment on screen,
            // leaving neighbouring pages started but not resumed.
            super(fm, 1);
            mBillingFeatureEnabled = RemoteConfigManager.isBillingFeatureEnabled();
        }

        @Override
        public int getCount() {
            DebugLog.logDebug(Log.ERROR, "SM_OOBE_MainActivity getCount mBillingFeatureEnabled %b", mBillingFeatureEnabled);
            // Three pages when billing is enabled; otherwise only the first page is reachable.
            return mBillingFeatureEnabled ? 3 : 1;
        }

        @Override
        public Fragment getItem(int i) {
            // Indices 0 to 2 map to the three page fragments, and getCount keeps requests within
            // that range.
            switch (i) {
                case 0:
                    return new OobeFirstPageFragment();
                case 1:
                    return new OobeSecondPageFragment();
                case 2:
                    return new OobeThirdPageFragment();
            }
            return null;
        }
    }

    private void init() {
        // Defaults to false, so a plain launch is treated as the first-run flow.
        startedFromQuickTips = getIntent().getBooleanExtra("is_started_from_quick_tips", false);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setPageTransformer(true, new ZoomOutPageTransformer());
        page1Indicator = (TextView) findViewById(R.id.page_1);
        page2Indicator = (TextView) findViewById(R.id.page_2);
        page3Indicator = (TextView) findViewById(R.id.page_3);
        skipButton = (TextView) findViewById(R.id.skip);
        nextButton = (TextView) findViewById(R.id.next);


        // With billing off the walkthrough is a single page, so the indicators and next are hidden
        // and skip reads as continue; onComplete can later reverse this.
        if(!RemoteConfigManager.isBillingFeatureEnabled()) {
            page1Indicator.setVisibility(View.GONE);
            page2Indicator.setVisibility(View.GONE);
            page3Indicator.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            skipButton.setText(getString(R.string.kontinue));
        }

        pagerAdapter = new OobePagerAdapter(getSupportFragmentManager());

        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only forward moves log NEXT, against the page being left: swiping from page 0 to
                // 1 logs page 0, while swiping back from 1 to 0 logs nothing. The check must run
                // before updatePage overwrites currentPage.
                if(currentPage < position) {
                    VoicemailEventLogger.logPageView(currentPage,
                            "NEXT"); //$NON-NLS-1$
                }
                updatePage(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }
        });
    }

    /**
     * Shared exit for skip, done and back-from-quick-tips; it logs DONE when the pager sits on the
     * third page and SKIP otherwise, both against the stored currentPage.
     */
    private void finishOobe() {
        super.onBackPressed();
        int currentPage = pager.getCurrentItem();
        VoicemailEventLogger.logPageView(this.currentPage ,
                currentPage == 2 ? "DONE" : "SKIP" ); //$NON-NLS-1$

        // A first-run launch stores showOOBE as 1 so getShowOobe reports the walkthrough as seen,
        // then hands over to the permissions screen; a quick-tips launch just closes its task.
        if(!startedFromQuickTips) {
            // Mark OOBE as shown
            setShowOobe(this,1);
            startActivity(new Intent(SM_OOBE_MainActivity.this, CM_Permissions.class));
            finish();
        } else {
            finishAndRemoveTask();
        }
    }

    /**
     * Method to get the last visited page in oobe
     * @param context Activity context
     * @return Last viewed page
     */
    public static int getLastPage(Context context) {
        // All four preference helpers use the private OOBE_SHOW file; lastPage reads as 0 when it
        // was never stored.
        SharedPreferences sharedPreferences = context.getSharedPreferences("OOBE_SHOW",Context.MODE_PRIVATE);
        return  sharedPreferences.getInt("lastPage",0);
    }

    /**
     * Method to get the value if OOBE was shown once before
     * @param context Activity context
     * @return Stored value, 0 if none
     */
    public static int getShowOobe(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("OOBE_SHOW",Context.MODE_PRIVATE);
        return  sharedPreferences.getInt("showOOBE",0);
    }

    /**
     * Method to set the last visited OOBE page to shared preference
     * @param context Activity context
     * @param value Page Index
     */
    public static void setLastPage(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("OOBE_SHOW",Context.MODE_PRIVATE);
        // commit writes synchronously, so the page is stored before this call returns.
        sharedPreferences.edit().putInt("lastPage",value).commit();
    }

    /**
     * Method to set the value to shared preference when OOBE was shown
     * @param context Activity context
     * @param value Value to store
     */
    public static void setShowOobe(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("OOBE_SHOW",Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("showOOBE",value).commit();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during the first-run flow, so the user must use skip or done; from quick
        // tips it finishes the same way skip does.
        if(startedFromQuickTips) {
            finishOobe();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(Log.ERROR, "SM_OOBE_MainActivity onCreate "+this);

        // Paired with removeListener in onDestroy.
        RemoteConfigManager.addListener(this);

        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout picks it up.
        VnoteHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oobe_main);
        BrandTheme.applyStatusBarColor(this);
        init();

        isShowLast = getIntent()!=null && getIntent().getAction()!=null
                && "show_last".equals(getIntent().getAction());

        // A show_last launch resumes at the page stored by updatePage; for example, it reopens on
        // page 2 if the user last stopped on the third page.
        if (isShowLast) {
            int i = getLastPage(getBaseContext());
            pager.setCurrentItem(i, true);
            updatePage(i);
        }

        // The delete-message option loads only while the mapped flag is unset; setting the flag
        // right after makes later creations skip the load.
        if(!VnoteHelper.isDeleteOptionMapped(this)) {
            VnoteManager.getInstance().loadDeleteMessageOption();
            VnoteHelper.setDeleteOptionMapped(this, true);
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(Log.ERROR, "SM_OOBE_MainActivity onDestroy "+this);
        RemoteConfigManager.removeListener(this);
        super.onDestroy();
        trackingSession = VvmAnalytics.getScreenState(this);
    }

    public void onNext(View view) {
        // Advances one page from pages 0 and 1; on page 2 nothing happens, and with billing on the
        // next button is hidden there anyway.
        int currentItem = pager.getCurrentItem();
        switch (currentItem) {
            case 0:
            case 1:
                int nextItem = currentItem + 1;
                pager.setCurrentItem(nextItem, true);
                updatePage(nextItem);
                break;
        }
    }

    @Override
    protected void onPause() {
        DebugLog.logDebug(Log.ERROR, "SM_OOBE_MainActivity onPause "+this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        DebugLog.logDebug(Log.ERROR, "SM_OOBE_MainActivity onResume "+this);
        super.onResume();
        FlavorActivity.setInForeground(true);

    }

    public void onSkip(View view) {
        finishOobe();
    }

    @Override
    protected void onStart() {
        DebugLog.logDebug(Log.ERROR, "SM_OOBE_MainActivity onStart "+this);
        super.onStart();
        VvmAnalytics.onStartupHook(this,trackingSession);
        VvmAnalytics.logEventOnSuccess("QUICK_TIPS_PAGE_VIEW", trackingSession); //$NON-NLS-1$
    }

    public void updatePage(int i) {
        currentPage = i;

        // resolveTheme 1 picks the light indicator drawables and 2 the dark ones; any other value
        // leaves the indicators as they were.
        switch (VnoteManager.getInstance().resolveTheme()) {
            case 1:
                page1Indicator.setCompoundDrawablesWithIntrinsicBounds(i == 0 ? R.drawable.oobe_page_indicator : R.drawable.oobe_page_indicator_not, 0, 0, 0);
                page2Indicator.setCompoundDrawablesWithIntrinsicBounds(i == 1 ? R.drawable.oobe_page_indicator : R.drawable.oobe_page_indicator_not, 0, 0, 0);
                page3Indicator.setCompoundDrawablesWithIntrinsicBounds(i == 2 ? R.drawable.oobe_page_indicator : R.drawable.oobe_page_indicator_not, 0, 0, 0);
                break;
            case 2:
                page1Indicator.setCompoundDrawablesWithIntrinsicBounds(i == 0 ? R.drawable.oobe_page_indicator_dark : R.drawable.oobe_page_indicator_not_dark, 0, 0, 0);
                page2Indicator.setCompoundDrawablesWithIntrinsicBounds(i == 1 ? R.drawable.oobe_page_indicator_dark : R.drawable.oobe_page_indicator_not_dark, 0, 0, 0);
                page3Indicator.setCompoundDrawablesWithIntrinsicBounds(i == 2 ? R.drawable.oobe_page_indicator_dark : R.drawable.oobe_page_indicator_not_dark, 0, 0, 0);
                break;
        }

        // Reads the flag live rather than the adapter's copy; with billing on, the last page turns
        // skip into done and hides next.
        if(RemoteConfigManager.isBillingFeatureEnabled()) {
            skipButton.setText(getString(i == 2 ?
                    R.string.done : R.string.skip));
            nextButton.setVisibility(i == 2 ? View.GONE : View.VISIBLE);
        } else {
            skipButton.setText(getString(R.string.kontinue));
            nextButton.setVisibility(View.GONE);
        }

        // Only show_last sessions persist the page, so an ordinary run never overwrites the saved
        // position.
        if (isShowLast) {
            setLastPage(getBaseContext(), i);
        }
    }
}
