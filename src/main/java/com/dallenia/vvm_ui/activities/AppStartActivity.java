/*
 * Base activity that colors itself from remotely configured brand settings and, for the inbox
 * screen, wires up the navigation drawer. onCreate loads colors from the brand config that is
 * already active before super.onCreate, then requests a fresh fetch. The fetch callback reloads
 * the colors and, when loadColors returns true, re-applies the theme, toolbar colors and drawer.
 * Drawer events keep the per-folder message counts in the drawer menu current by querying the
 * inbox, saved and blocked providers. loadBrandConfigs turns the remote JSON into a BrandObject
 * list, or null.
 */
package com.dallenia.vvm_ui.activities;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.VoicemailUris;
import com.dallenia.vvm_ui.utils.BrandObject;

import app.resources.ColorRes;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.analytics.FirebaseEvents;
import androidx.core.content.ContextCompat;
import app.log2.VvmLog;
import app.notify.VttSubscriptionManager;
import app.remoteconfig.RemoteConfigHelper;
import app.ui.BrandColors;
import app.ui.NavigationUtils;
import app.ui.ThemeManager;

import java.util.ArrayList;

public abstract class AppStartActivity extends BaseAppCompatActivity {

    /**
     * Applies the theme and, for the inbox, its colors and drawer
     */
    private void initInboxUi() {
        // The theme is applied for every subclass. The inbox-only steps are skipped once the
        // activity is finishing or destroyed, because this runs from the fetch callback, which may
        // arrive after the activity has begun to close.
        ThemeManager.applyActivityTheme(this);
        if (this instanceof InboxRecyclerViewActivity) {
            if (this.isFinishing() || this.isDestroyed()) return;
            this.setInboxColors();
            this.setupDrawer();
        }
    }

    /**
     * Applies the brand colors to the drawer button
     */
    private void applyButtonColors() {
        // The lookup is not null-checked, so the layout must contain drawerButton.
        Button button = findViewById(ViewIds.drawerButton);

        //change button color
        if (button.getBackground() instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) button.getBackground();
            gradientDrawable.setColor(BrandColors.getDividerColor(this.getBaseContext()));
        }

        //change text color
        if (BrandColors.hasBrandColors()) {
            // When isWhiteToolbar is true the text is opaque white (0xffffffff), otherwise opaque
            // black (0xff000000). Without brand colors the button keeps its layout text color.
            button.setTextColor(BrandColors.isWhiteToolbar(this.getBaseContext()) ? 0xffffffff : 0xff000000);
        }
    }

    /**
     * Reads the count of messages with content for the inbox, saved and blocked folders fresh on
     * each call and writes each into its folder's menu action view.
     */
    private void updateFolderMessageCounts() {
        NavigationView navigationView = findViewById(ViewIds.navigationView);
        if (navigationView != null) {
            final String inboxMessageCount =
                    Integer.toString(SMVoicemailProvider.getProvider(VoicemailUris.FolderAuthority.INBOX).getCountWithContent());
            final String savedMessageCount =
                    Integer.toString(SMVoicemailProvider.getProvider(VoicemailUris.FolderAuthority.SAVED).getCountWithContent());
            final String blockedMessageCount =
                    Integer.toString(SMVoicemailProvider.getProvider(VoicemailUris.FolderAuthority.BLOCKED).getCountWithContent());

            VvmLog.debug("updateFolderMessageCounts inbox %s, saved %s", inboxMessageCount, savedMessageCount);


            // Each folder menu item must have an action view that contains a messageCount view,
            // because none of these lookups is null-checked.
            TextView inboxUnreadMessageCountTextView =
                    navigationView.getMenu().findItem(ViewIds.inboxMenuItem).getActionView()
                            .findViewById(ViewIds.messageCount);
            TextView savedMessageCountTextView =
                    navigationView.getMenu().findItem(ViewIds.savedMenuItem).getActionView()
                            .findViewById(ViewIds.messageCount);

            TextView blockedMessageCountTextView =
                    navigationView.getMenu().findItem(ViewIds.blockedMenuItem).getActionView()
                            .findViewById(ViewIds.messageCount);


            inboxUnreadMessageCountTextView.setText(inboxMessageCount);
            savedMessageCountTextView.setText(savedMessageCount);
            blockedMessageCountTextView.setText(blockedMessageCount);

        } else {
            VvmLog.error("updateFolderMessageCounts NavigationView is null");
        }


    }

    /**
     * Counts are refreshed only when drawer.isDrawerOpen(START) is true. The options menu and the analytics
     * property are refreshed in either case.
     */
    private void refreshDrawerState() {
        DrawerLayout drawerLayout = findViewById(ViewIds.drawerLayout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            VvmLog.debug("updateFolderMessageCounts Drawer is open or starting to open");
            updateFolderMessageCounts();
        } else {
            VvmLog.debug("updateFolderMessageCounts Drawer is not open");
        }
        invalidateOptionsMenu();
        FirebaseEvents.updateMessageCountsProperty();
    }

    public static ArrayList<BrandObject> loadBrandConfigs() {
        String vvmBrandConfigsJson =
                RemoteConfigHelper.getConfigString("vvm_brand_config");
        if (vvmBrandConfigsJson == null || vvmBrandConfigsJson.isEmpty()) {
            VvmLog.debug("FirebaseRemoteConfig :: VVMBrandConfig ::  Unable to get vvm config file  :: return null ");
            return null;
        }

        ArrayList<BrandObject> vvmBrandList;

        try {
            // The anonymous TypeToken keeps the generic element type, so Gson builds BrandObject
            // entries. For example, the input "[]" parses to an empty list and "null" parses to
            // null, and both then return null below.
            vvmBrandList = (ArrayList<BrandObject>) new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(vvmBrandConfigsJson,
                    new TypeToken<ArrayList<BrandObject>>() {
                    }.getType());
        } catch (JsonParseException e) {
            VvmLog.error("FirebaseRemoteConfig :: VVMBrandConfig unable to parse vvm config :: return null");
            return null;
        }

        if (vvmBrandList == null || vvmBrandList.size() == 0) {
            VvmLog.debug(
                    "FirebaseRemoteConfig :: VVMBrandConfig vvmConfig or vvmBrandList == null");
            return null;
        }

        VvmLog.debug("FirebaseRemoteConfig :: VVMBrandConfig vvmBrandList size :: "
                + vvmBrandList.size());
        return vvmBrandList;
    }

    /**
     * Does the same refresh as onDrawerChanged.
     */
    public void onDrawerSettled() {
        refreshDrawerState();
    }

    public void onDrawerChanged() {
        refreshDrawerState();
    }

    /**
     * The toggle and the initial counts are set up only when a toolbar exists. The header and
     * button colors are applied in either case, so navigationView with at least one header, and
     * drawerButton, must be in the layout.
     */
    protected void setupDrawer() {
        // set up the drawer
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        if (toolbar != null) {
            final DrawerLayout drawer = findViewById(ViewIds.drawerLayout);
            // Besides the toggle behavior, the drawer hides the keyboard when it opens and brings
            // it back on close when focus is still in a search view.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                                                   StringIds.drawerOpen,
                                                   StringIds.drawerClose) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    VvmLog.debug("onDrawerOpened: Drawer is opened");
                    super.onDrawerOpened(drawerView);
                    NavigationUtils.hideKeyboard(AppStartActivity.this);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    VvmLog.debug("Drawer is closed");
                    super.onDrawerClosed(drawerView);
                    if (NavigationUtils.isInsideSearchView(
                            AppStartActivity.this.getCurrentFocus())) {
                        VvmLog.debug("onDrawerClosed: Current focused view is SearchView");
                        NavigationUtils.showKeyboard(AppStartActivity.this);
                    }
                }

                @Override
                public void onDrawerStateChanged(int state) {
                    VvmLog.debug("onDrawerStateChanged newState %d", state);
                    // Counts are refreshed when settling starts while drawer.isDrawerOpen(START) is still
                    // false, so they are current by the time the drawer shows.
                    if (state == DrawerLayout.STATE_SETTLING) {
                        if (!drawer.isDrawerOpen(GravityCompat.START)) {
                            VvmLog.debug("onDrawerStateChanged: Drawer is starting to open");
                            updateFolderMessageCounts();
                        } else {
                            VvmLog.debug("onDrawerStateChanged: Drawer is starting to close");
                        }
                    }
                }
            };
            drawer.addDrawerListener(toggle);
            // Aligns the toolbar's drawer indicator with the drawer's current open or closed
            // state.
            toggle.syncState();

            // Initial update of the message counts
            updateFolderMessageCounts();
        }

        // Change drawer header color
        NavigationView navView = findViewById(ViewIds.navigationView);
        View headerLayout = navView.getHeaderView(0);
        headerLayout.setBackgroundColor(BrandColors.getAccentColor(this.getBaseContext()));

        applyButtonColors();

    }

    /**
     * Applies the brand colors to the toolbar and installs it as the action bar
     */
    protected void setInboxColors() {
        Toolbar toolbar = findViewById(ViewIds.toolbar);

        if (toolbar == null) {
            VvmLog.error("setInboxColors: toolbar is null");
            return;
        }

        if (BrandColors.hasBrandColors()) {
            toolbar.setTitleTextColor(
                    BrandColors.isWhiteToolbar(this.getBaseContext()) ? 0xffffffff : 0xff000000);
        }

        // Without phone permission, the fixed toolbarBackground resource replaces the brand
        // background color.
        int toolbarColor = ThemeManager.hasPhonePermission(this.getBaseContext())
                ? BrandColors.getBackgroundColor(this.getBaseContext())
                : ContextCompat.getColor(this.getBaseContext(), ColorRes.toolbarBackground);
        toolbar.setBackgroundColor(toolbarColor);

        //Set Toolbar
        setSupportActionBar(toolbar);

        // setSupportActionBar has just run, so this returns the toolbar-backed action bar, which
        // gets the theme's home indicator icon.
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeAsUpIndicator(ThemeManager.getThemeIconRes(this.getBaseContext()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The source tag passed is the concrete subclass name followed by ".onCreate". The
        // callback also clears the current free trial and syncs the account, whether or not
        // loadColors returned true.
        RemoteConfigHelper.fetchAndActivate(this.getClass().getSimpleName() + ".onCreate",
                new RemoteConfigHelper.FetchCallback() {
                    @Override
                    public void onComplete() {
                        ArrayList<BrandObject> vvmBrandList = loadBrandConfigs();
                        if (BrandColors.loadColors(vvmBrandList)) {
                            initInboxUi();
                        }
                        VttSubscriptionManager.clearCurrentFreeTrial();
                        VttSubscriptionManager.syncKBAccount(null);
                    }
                });
        // load the colors from the currently available config
        ArrayList<BrandObject> vvmBrandList = loadBrandConfigs();
        // Colors are loaded before super.onCreate, so the status-bar color that the base class
        // applies there already uses them.
        BrandColors.loadColors(vvmBrandList);
        super.onCreate(savedInstanceState);
    }
}
