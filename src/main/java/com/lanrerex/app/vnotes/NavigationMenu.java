/*
 * Builds and keeps current the navigation drawer of a notes activity: a list of standard folders
 * with item counts, a collapsible list of custom folders nested inside the inbox row, and action
 * entries whose visibility, enabled state and colors follow subscription, provisioning and theme.
 * The constructor registers a subscription listener and a folder listener, then wires up the
 * drawer views. Both listeners, the drawer-open callback and outside callers lead into
 * refreshOnUiThread, which reloads folderNames, re-evaluates the entries and rebuilds both lists.
 * Standard folder counts come from an asynchronous count and are posted to the main thread before
 * the adapter changes, while custom folder counts are read inline. refreshFolderNames also
 * recomputes maxFolderId, the counter that createCustomFolder takes new ids from. The host must
 * call release() when done, so that the listeners stop holding this menu and its activity.
 */
package com.lanrerex.app.vnotes;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrerex.app.activities.SM_CustomNewFolderActivity;
import com.lanrerex.app.receiver.SM_ConnectivityReceiver;
import app.audio2.BrandTheme;
import app.audio2.ThemeDrawableTinter;
import app.config2.FeatureFlags;
import app.config4.ConfigManager;
import app.device2.DopProvisioner;
import app.http.PhoneNumberHelper;
import app.logging.DebugLog;
import adapter.VnoteBaseAdapter;
import metrics.VvmAnalytics;
import folders.FolderIdProvider;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * All drawer views are looked up through activity.findViewById, so the activity's content view
 * must already be set when this is constructed. If drawerLayout or the header is missing,
 * initialization is skipped and every view field stays null.
 */
public class NavigationMenu {
    /**
     * Static, so it is shared by every instance. refreshFolderNames resets it to 99 and raises it
     * to the highest existing folder id, and createCustomFolder pre-increments it. With no folders
     * the first new id is 100; with folders 100 and 102 the next one is 103.
     */
    private static int maxFolderId = 99;
    /**
     * Keyed by list position 0..n-1 in the order FolderManager.getFolders returns, not by folder
     * id. The custom folder adapter's rows use the same positions, so a clicked row position can
     * be looked up here directly.
     */
    private HashMap<Integer, FolderIdProvider> folderNames;
    private AppCompatActivity activity;
    /**
     * Optional; it is null-checked before each call, in onDrawerOpened and in the custom folder
     * long-press handler.
     */
    private FolderActionListener listener;

    private SubscriptionManager2.SubscriptionListener vnoteChangeListener;
    private FolderManager.FolderListener folderListener;
    /**
     * Id of the folder the host activity shows. It highlights the matching row in
     * onBindViewHolder, stops selectCustomFolder from relaunching the same folder, and drives the
     * redirect after a deletion. It is assigned only in the constructor.
     */
    private int currentFolderId;

    private DrawerLayout drawerLayout;
    private androidx.legacy.app.ActionBarDrawerToggle drawerToggle;
    private RecyclerView navigationList;
    private FolderAdapter navigationAdapter;
    /**
     * Nested list inside the inbox row. It is reassigned each time the inbox row is bound, so it
     * refers to the most recently bound inbox view.
     */
    private RecyclerView customFolderList;
    /**
     * Created lazily the first time the inbox row is bound with custom folders shown, and null
     * until then. refreshMenus skips the custom list while it is null.
     */
    private FolderAdapter customFolderAdapter;
    private LinearLayout layoutCreateNewFolder;
    private LinearLayout layoutSubmitFeedback;
    private LinearLayout layoutSubscribe;
    private ImageView iconCreateNewFolder;
    private ImageView iconAutoBackup;
    private ImageView iconSubscribe;
    private ImageView iconFeedback;
    private ImageView iconChatbot;
    private ImageView iconSettings;
    private ImageView iconHelp;
    /**
     * Both expand controls are taken from the inbox row in onBindViewHolder and are used by
     * setExpanded to rotate the arrow.
     */
    private ImageView expandFoldersIcon;
    private FrameLayout expandFoldersLayout;

    /**
     * Creates the internal data structure and sets the listeners.
     */
    public NavigationMenu(AppCompatActivity activity, int currentFolderId) {
        // Listeners are registered before the views are wired up. Their callbacks only go through
        // refreshOnUiThread, whose steps check for the view fields being null.
        folderNames = new HashMap<Integer, FolderIdProvider>();
        this.activity = activity;
        this.currentFolderId = currentFolderId;

        // Both subscription callbacks ignore their details, including the new lifecycle status,
        // and trigger a full refresh.
        vnoteChangeListener = new SubscriptionManager2.SubscriptionListener() {
            @Override
            public void onSubscriptionRefreshed() {
                refreshOnUiThread();
            }

            @Override
            public void onLifecycleChanged(int subStatus) {
                refreshOnUiThread();
            }

        };
        // The anonymous listener holds a reference to this menu and its activity, so it stays
        // reachable from the cached subscription until release() removes it.
        VnoteManager.getCachedSubscription().addListener(vnoteChangeListener);

        // add folder listener.
        folderListener = new FolderManager.FolderListener() {
            // A change to the folder set needs only a refresh; a deletion additionally clears
            // cached data and may navigate away.
            @Override
            public void onFoldersChanged() {
                refreshOnUiThread();
            }

            @Override
            public void onFolderDeleted(int folderId) {
                // The cache for the deleted id is cleared before any navigation, so a relaunched
                // screen does not read stale data for it.
                VnoteManager.clearFolderCache(folderId);
                // if its Vnotes Activity and the current folder is deleted go back to inbox.
                // -1 stands for all custom folders, whose ids start at 100.
                if (VnoteManager.getInstance().getCurrentActivity() == NavigationMenu.this.activity)
                {
                    // The redirect happens only when this activity is the one VnoteManager reports
                    // as current, and either the deleted folder is the one shown (unless it is
                    // already the inbox) or -1 signals that all custom folders went while a custom
                    // folder (id 100 or above) is open. For example, viewing folder 101 when -1
                    // arrives launches the inbox. The first clause reads the captured constructor
                    // argument and the second reads the field; they hold the same value.
                    if((folderId == currentFolderId && !(NavigationMenu.this.activity instanceof CM_VnoteInbox)) ||
                            ((folderId == -1) && (NavigationMenu.this.currentFolderId >= 100)))
                    {
                        // go back to inbox.
                        VnoteHelper.launchInbox(NavigationMenu.this.activity);
                    }
                }
            }
        };
        FolderManager.getInstance().addListener(folderListener);

        initializeHamburgerMenu();
    }

    /**
     * Enables and colors the create folder, subscribe and feedback entries.
     */
    private void adjustLayout() {
        // All three entry layouts must have been found; this is not the case before
        // initializeHamburgerMenu assigns them or when it bailed out. Otherwise nothing is changed
        // and an error plus a stack trace is logged.
        if (layoutCreateNewFolder != null && layoutSubscribe != null && layoutSubmitFeedback != null) {
            int nSubStatus = VnoteManager.getCachedSubscription().getVttLifecycleState();
            SubscriptionManager2.isCurrentPlanType14();
            VnoteManager.getCachedSubscription().isOnFreeTrial();
            // The same shouldShowPvvmUi check decides in onBindViewHolder whether the nested
            // custom folder list is shown.
            boolean showCustomFolders = VnoteManager.shouldShowPvvmUi();
            int theme = VnoteManager.getInstance().resolveTheme();

            // at most 5 custom folders can be created
            boolean canCreateFolder = FolderManager.getInstance().getFolders().size() < 5;
            // When five folders exist, the entry stays visible but disabled, and its text gets the
            // disabled color below.
            if (showCustomFolders) {
                layoutCreateNewFolder.setEnabled(canCreateFolder);
                layoutCreateNewFolder.setVisibility(View.VISIBLE);
            } else {
                layoutCreateNewFolder.setVisibility(View.GONE);
            }

            TextView textCreateNewFolder = (TextView) activity.findViewById(R.id.textCreateNewFolder);
            // Theme 1 and theme 2 each pick an enabled/disabled color pair; any other theme value
            // leaves the text color untouched.
            if (theme == 1) {
                textCreateNewFolder.setTextColor(ContextCompat.getColor(activity.getBaseContext(),
                        canCreateFolder ? R.color.hamburg_text_color : R.color.hamburg_text_color_disabled));
            } else if (theme == 2) {
                // dark theme
                textCreateNewFolder.setTextColor(ContextCompat.getColor(activity.getBaseContext(),
                        canCreateFolder ? R.color.hamburg_text_color_dark : R.color.hamburg_text_color_disabled_dark));
            }

            // Subscribing needs all four conditions: no temporary error state, eligibility for all
            // plans, no pending activation and a network connection. Lifecycle state 1 then forces
            // it off regardless.
            boolean canSubscribe = !SubscriptionManager2.isTempErrorStateSet(activity.getBaseContext())
                    && SubscriptionManager2.isEligibleForAllPlans()
                    && !DopProvisioner.needsActivation(VnoteManager.getAppContext())
                    && !SM_ConnectivityReceiver.isOffline(CM_App.getInstance());
            if (nSubStatus == 1) {
                canSubscribe = false;
            }

            // Visibility depends only on FeatureFlags.trialOff and is independent of canSubscribe,
            // so the entry can be visible yet disabled.
            if (FeatureFlags.trialOff) {
                layoutSubscribe.setVisibility(View.VISIBLE);
            } else {
                layoutSubscribe.setVisibility(View.GONE);
            }
            DebugLog.logDebug(6, "adjustLayout: mLayoutSubscribe.getVisibility %d enabled %s lifecycleState %d pendingPlanCode %s",
                    layoutSubscribe.getVisibility(), canSubscribe, nSubStatus, VnoteManager.getCachedSubscription().getPendingPlanCode());
            layoutSubscribe.setEnabled(canSubscribe);
            // Feedback is enabled here even though initializeHamburgerMenu hides it, so its text
            // color branch below picks the enabled color.
            layoutSubmitFeedback.setEnabled(true);

            TextView textSubscribe = (TextView) activity.findViewById(R.id.textSubscribe);
            TextView textSubmitFeedback = (TextView) activity.findViewById(R.id.textSubmitFeedback);
            if (theme == 1) {
                textSubmitFeedback.setTextColor(ContextCompat.getColor(activity.getBaseContext(),
                        layoutSubmitFeedback.isEnabled() ? R.color.hamburg_text_color : R.color.hamburg_text_color_disabled));
                textSubscribe.setTextColor(ContextCompat.getColor(activity.getBaseContext(),
                        canSubscribe ? R.color.hamburg_text_color : R.color.hamburg_text_color_disabled));
            } else if (theme == 2) {
                textSubmitFeedback.setTextColor(ContextCompat.getColor(activity.getBaseContext(),
                        layoutSubmitFeedback.isEnabled() ? R.color.hamburg_text_color_dark : R.color.hamburg_text_color_disabled_dark));
                textSubscribe.setTextColor(ContextCompat.getColor(activity.getBaseContext(),
                        canSubscribe ? R.color.hamburg_text_color_dark : R.color.hamburg_text_color_disabled_dark));
            }
            // Returning here keeps the successful path from reaching the error logging below.
            return;
        }
        // Reached only when at least one of the three layouts is null; the logged values show
        // which one.
        DebugLog.logError(6, "adjustLayout: mLayoutCreateNewFolder %s, mLayoutSubscribe %s, mLayoutSubmitFeedback %s",
                layoutCreateNewFolder, layoutSubscribe, layoutSubmitFeedback);
        new Exception("adjustLayoutNullLayoutObject").printStackTrace();
    }

    /**
     * Creates the drawer toggle and attaches it to the drawer layout.
     */
    private void initDrawerToggle() {
        // The toggle takes its icon from VnoteHelper.getMenuIcon and its open/close description
        // strings from resources. It needs drawerLayout to have been found already.
        drawerToggle = new androidx.legacy.app.ActionBarDrawerToggle(activity, drawerLayout, VnoteHelper.getMenuIcon(activity.getBaseContext()),
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                // On each open, the phone-number header is refreshed, the listener is told, the
                // options menu is rebuilt and a full refresh runs, so the counts and entry states
                // are current while the drawer is visible.
                super.onDrawerOpened(drawerView);
                NavigationMenu.this.updateUserMdn();
                if (NavigationMenu.this.listener != null) {
                    NavigationMenu.this.listener.onDrawerOpened();
                }
                NavigationMenu.this.activity.invalidateOptionsMenu();
                NavigationMenu.this.refreshOnUiThread();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                DebugLog.logDebug(6, "onDrawerClosed: " + NavigationMenu.this.activity.getTitle());
                NavigationMenu.this.activity.invalidateOptionsMenu();
            }
        };
        // setDrawerListener replaces any earlier listener on the drawer layout, so this toggle is
        // the one that receives open and close events.
        drawerLayout.setDrawerListener(drawerToggle);
        // Shows the home affordance that the toggle draws. Taps on it reach the toggle through
        // onOptionsItemSelected.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * update mdn layout
     */
    private void updateUserMdn() {
        TextView provisionCheck = (TextView) activity.findViewById(R.id.provisionCheck);
        // The worker thread only posts a Runnable. fetchMdn, the number formatting and all view
        // updates run on the UI thread.
        Thread tr = new Thread(new Runnable() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //UPDATE HEADER
                        String mdn = fetchMdn();
                        // The header text is updated only for a non-null, valid number. Otherwise
                        // the check mark is hidden and the number text is left as it was.
                        if (mdn != null &&
                            PhoneNumberHelper.getInstance().isValidNumber(mdn)) {
                            final String formattedMdn = PhoneNumberHelper.getInstance().formatNumber(mdn);

                            TextView userMdn = (TextView) activity.findViewById(R.id.userMDN);
                            userMdn.setText(formattedMdn);

                            TextView checkView = (TextView) activity.findViewById(R.id.provisionCheck);
                            // There are three outcomes: provisioned with every condition met hides
                            // the mark, provisioned with any condition failing shows it in orange,
                            // and not provisioned shows it in red.
                            if (VnoteManager.isProvisioned()) {
                                // hide the provision check only when there is no temp error, the user is eligible,
                                // no activation is needed and the subscription is active; otherwise show it in orange.
                                int nSubStatus = VnoteManager.getCachedSubscription().getVttLifecycleState();
                                // These are the same conditions as canSubscribe in adjustLayout,
                                // except that connectivity is not checked.
                                if ( !SubscriptionManager2.isTempErrorStateSet(activity.getBaseContext()) &&
                                        (SubscriptionManager2.isEligibleForAllPlans() && !DopProvisioner.needsActivation(VnoteManager.getAppContext())) &&
                                        nSubStatus != 1 )
                                {
                                    checkView.setVisibility(View.INVISIBLE);
                                } else {
                                    checkView.setTextColor(activity.getColor(R.color.checkmark_orange));
                                    checkView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                checkView.setTextColor(activity.getColor(R.color.checkmark_red));
                                checkView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            activity.findViewById(R.id.provisionCheck).setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        });
        tr.start();
    }

    /**
     * Icon precedence is dark theme (white) over trial user (black) over the default. The dark
     * check runs first, so a trial user with the dark theme gets white icons.
     */
    private ArrayList<FolderItem> buildCustomFolderItems() {
        int folderIcon = R.drawable.ic_menu_folder;
        if( VnoteManager.getInstance().resolveTheme() == 2 ) {
            folderIcon = R.drawable.ic_menu_folder_white;
        } else if (VnoteHelper.isTrialUser(activity))
        {
            folderIcon = R.drawable.ic_menu_folder_black;
        }

        String sdCardPresent = "";
        // When removable external storage is mounted, the SD card label is appended to every
        // custom folder name.
        if (isSdCardPresent()) {
            sdCardPresent = " (" + activity.getString(R.string.hamburger_menu_sdcard) + ")";
        }

        ArrayList<FolderItem> items = new ArrayList<FolderItem>();
        // This walks keys 0..size-1, relying on refreshFolderNames filling folderNames with
        // contiguous keys. Row order therefore equals folderNames order, which the click and
        // long-press handlers depend on.
        for (int i = 0; i < folderNames.size(); i++) {
            // Custom folder counts are computed synchronously, one call per folder, unlike the
            // standard counts, which come from countVnotesAsync.
            int count = VnoteHelper.countVnotesInDir(activity, folderNames.get(i).id, true);
            FolderItem item = new FolderItem(folderNames.get(i).id, folderNames.get(i).name + sdCardPresent, folderIcon, count);
            items.add(item);
        }
        return items;
    }

    /**
     * Reads the stored number from ConfigManager with an empty default and reduces it to its
     * national form through PhoneNumberHelper. The caller still checks the result for null.
     */
    private String fetchMdn() {
        // The two integer arguments select the configuration entry as ConfigManager defines it;
        // the third argument is the default.
        String num = ConfigManager.getInstance().getStringOr(0,0, "");
        DebugLog.logDebug(6, "SMF : getM_mdn() in HamMenu TARGET_ : " + num);

        String tn = PhoneNumberHelper.getInstance().getNationalNumber(num);
        DebugLog.logDebug(6, "SMF : getM_mdn() in HamMenu Nat# : " + tn);
        return  tn;
    }
    /**
     * returns folder Items and their counts
     * @param counts item counts by folder id
     * @return the standard folder items
     */
    private ArrayList<FolderItem> buildMenuItems(Map<Integer, Integer> counts) {
        // The same icon precedence as for custom folders: dark theme white first, then trial
        // black, then the default.
        int inboxIcon = R.drawable.ic_menu_inbox;
        int sentIcon = R.drawable.ic_menu_sent;
        int savedIcon = R.drawable.ic_menu_archive;
        int deletedIcon = R.drawable.ic_menu_trash;
        int blockedIcon = R.drawable.ic_menu_blocked;

        if (VnoteManager.getInstance().resolveTheme() == 2) {
            inboxIcon = R.drawable.ic_menu_inbox_white;
            sentIcon = R.drawable.ic_menu_sent_white;
            savedIcon = R.drawable.ic_menu_archive_white;
            deletedIcon = R.drawable.ic_menu_trash_white;
            blockedIcon = R.drawable.ic_menu_blocked_white;
        } else if (VnoteHelper.isTrialUser(activity)) {
            inboxIcon = R.drawable.ic_menu_inbox_black;
            sentIcon = R.drawable.ic_menu_sent_black;
            savedIcon = R.drawable.ic_menu_archive_black;
            deletedIcon = R.drawable.ic_menu_trash_black;
            blockedIcon = R.drawable.ic_menu_blocked_black;
        }

        String savedFolderName = activity.getString(R.string.id_directory_name_saved);
        // Only the saved folder name gets the SD card label among the standard folders.
        if (isSdCardPresent()) {
            savedFolderName = savedFolderName + " (" + activity.getString(R.string.hamburger_menu_sdcard) + ")";
        }
        String sentFolderName = activity.getString(R.string.id_directory_name_sent);
        String inboxFolderName = activity.getString(R.string.id_directory_name_inbox);
        String deletedFolderName = activity.getString(R.string.id_directory_name_deleted);
        String blockedFolderName = activity.getString(R.string.id_directory_name_blocked);

        // folder ids: 3 inbox, 2 sent, 5 saved, 6 deleted, 7 blocked
        ArrayList<FolderItem> items = new ArrayList<FolderItem>();
        // counts.get returns an Integer that is unboxed into the int parameter, so the map passed
        // in must hold an entry for each folder id added here.
        items.add(new FolderItem(3, inboxFolderName, inboxIcon, counts.get(3)));
        // Sent appears only when FeatureFlags.testOff is set, and saved only when the inbox is not
        // on the SD card. Row positions therefore vary, and clicks resolve ids through
        // getFolderIdAt rather than fixed positions.
        if (FeatureFlags.testOff)
            items.add(new FolderItem(2, sentFolderName, sentIcon, counts.get(2)));
        if (!AutoExportDialog.isInboxOnSdcard())
            items.add(new FolderItem(5, savedFolderName, savedIcon, counts.get(5)));
        items.add(new FolderItem(6, deletedFolderName, deletedIcon, counts.get(6)));
        items.add(new FolderItem(7, blockedFolderName, blockedIcon, counts.get(7)));
        return items;

    }

    private void initializeHamburgerMenu() {
        DebugLog.logDebug(6, "SM_NavigationMenu initializeHamburgerMenu");
        // Both the drawer layout and the header must exist in the activity's layout; otherwise the
        // whole setup below is skipped.
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        RelativeLayout header = (RelativeLayout) activity.findViewById(R.id.header);
        if (drawerLayout != null && header != null) {

            header.setBackgroundColor(BrandTheme.getProfileBoxColor(activity));

            updateUserMdn();

            // folderNames and maxFolderId are loaded before any list is built, because
            // buildCustomFolderItems and createCustomFolder rely on them.
            refreshFolderNames();

            layoutCreateNewFolder = (LinearLayout) activity.findViewById(R.id.layoutCreateNewFolder);
            layoutSubscribe = (LinearLayout) activity.findViewById(R.id.layoutSubscribe);
            layoutSubmitFeedback = (LinearLayout) activity.findViewById(R.id.layoutSubmitFeedback);

            LinearLayout layoutAutoBackup = (LinearLayout) activity.findViewById(R.id.layoutAutoBackup);
            LinearLayout layoutChatBot = (LinearLayout) activity.findViewById(R.id.layoutChatBot);
            LinearLayout layoutSettings = (LinearLayout) activity.findViewById(R.id.layoutSettings);
            LinearLayout layoutHelp = (LinearLayout) activity.findViewById(R.id.layoutHelp);

            Context context = activity.getBaseContext();
            // All seven entry layouts are tinted, including the two hidden just below, so they are
            // themed if later made visible.
            ThemeDrawableTinter.tintLinearLayout(context, layoutCreateNewFolder);
            ThemeDrawableTinter.tintLinearLayout(context, layoutSubscribe);
            ThemeDrawableTinter.tintLinearLayout(context, layoutSubmitFeedback);

            ThemeDrawableTinter.tintLinearLayout(context, layoutAutoBackup);
            ThemeDrawableTinter.tintLinearLayout(context, layoutChatBot);
            ThemeDrawableTinter.tintLinearLayout(context, layoutSettings);
            ThemeDrawableTinter.tintLinearLayout(context, layoutHelp);

            // Feedback option should be made invisible.
            layoutSubmitFeedback.setVisibility(View.GONE);
            // Chatbot option should be made invisible.
            layoutChatBot.setVisibility(View.GONE);

            // The icon views must all exist, because setMenuIcons sets an image on each without a
            // null check.
            iconCreateNewFolder = (ImageView) activity.findViewById(R.id.iconCreateNewFolder);
            iconAutoBackup = (ImageView) activity.findViewById(R.id.iconAutoBackup);
            iconSubscribe = (ImageView) activity.findViewById(R.id.iconSubscribe);
            iconFeedback = (ImageView) activity.findViewById(R.id.iconFeedback);
            iconChatbot = (ImageView) activity.findViewById(R.id.iconChatbot);
            iconSettings = (ImageView) activity.findViewById(R.id.iconSettings);
            iconHelp = (ImageView) activity.findViewById(R.id.iconHelp);

            setMenuIcons();

            navigationList = (RecyclerView) activity.findViewById(R.id.navigationList1);
            // The list does not scroll by itself; canScrollVertically returns false.
            navigationList.setLayoutManager(new LinearLayoutManager(activity.getBaseContext()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });

            // An empty list is set first because getItemCount dereferences items, and the real
            // items arrive only after the asynchronous count.
            navigationAdapter = new FolderAdapter(activity, navigationList);
            ArrayList<FolderItem> items = new ArrayList<FolderItem>();
            navigationAdapter.setItems(items);
            navigationList.setAdapter(navigationAdapter);

            // get folder counts
            VnoteHelper.countVnotesAsync(activity, new VnoteHelper.FileCountCallback() {
                @Override
                public void onCountsReady(final Map<Integer, Integer> counts) {
                    // The result is posted to the main thread before the adapter is touched.
                    // Calling setAdapter again makes the RecyclerView rebind every row with the
                    // new items.
                    VnoteManager.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            navigationAdapter.setItems(buildMenuItems(counts));
                            navigationList.setAdapter(navigationAdapter);
                        }
                    });
                }
            });

            navigationAdapter.setOnItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row position is turned into a folder id. A view without a valid adapter
                    // position yields -1 from getFolderIdAt, which selectItemFromDrawer logs as
                    // unhandled before closing the drawer.
                    int position = navigationList.getChildAdapterPosition(v);
                    selectItemFromDrawer(navigationAdapter.getFolderIdAt(position));
                }
            });

            // Long presses on standard folders are consumed with no action; only custom folder
            // rows report long presses to the listener.
            navigationAdapter.setOnItemLongClickListener( new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            } );

            // adjustLayout runs after the three entry layouts are assigned, and the drawer toggle
            // is created last, once drawerLayout is known to be non-null.
            adjustLayout();
            initDrawerToggle();
        }
    }

    /**
     * @return true if removable external storage is mounted
     */
    private static boolean isSdCardPresent() {
        // Both conditions are required: a mounted but non-removable (emulated) storage returns
        // false, so no SD card label is shown.
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED)
                && Environment.isExternalStorageRemovable();
    }

    /**
     * The argument is a folder id from getFolderIdAt, not a row index. Each case launches its
     * screen only when the host is not already that screen, and logs the analytics event only when
     * it launches. The drawer is closed in every case.
     */
    private void selectItemFromDrawer(int position) {
        switch (position) {
            case 3: // inbox
                if (!(activity instanceof CM_VnoteInbox)) {
                    VvmAnalytics.logEvent("MENU_INBOX");
                    VnoteHelper.launchInbox(activity);
                }
                break;

            case 5: // Saved
                if (!(activity instanceof CM_VnoteSaved)) {
                    VvmAnalytics.logEvent("MENU_ARCHIVE");
                    VnoteHelper.startSavedForm(activity);
                }
                break;

            case 2: // Sent
                if (!(activity instanceof CM_VnoteSent)) {
                    VvmAnalytics.logEvent("MENU_SENT");
                    VnoteHelper.startSentForm(activity);
                }
                break;

            case 6: // Deleted
                if (!(activity instanceof CM_DeletedFolderForm)) {
                    VvmAnalytics.logEvent("MENU_TRASH");
                    VnoteHelper.launchDeletedFolder(activity);
                }
                break;

            case 7: // Blocked
                if (!(activity instanceof CM_BlockedFolderForm)) {
                    VvmAnalytics.logEvent("MENU_BLOCKED");
                    VnoteHelper.launchBlockedFolder(activity);
                }
                break;

            default:
                // Unknown ids, including -1 for an invalid row, are logged; only the drawer
                // closing follows.
                DebugLog.logError(6, "selectItemFromDrawer" + 1 + ": unhandled folderid " + position);
                break;
        }
        closeDrawer();
    }


    /**
     * A row position from the custom list is looked up in folderNames. A missing key, such as -1
     * or a position from a list not yet refreshed, gives null, and only the drawer is closed.
     */
    private void selectCustomFolder(int position) {
        FolderIdProvider folder = folderNames.get(position);
        if (folder != null && currentFolderId != folder.id) {
            VvmAnalytics.logEvent("MENU_CUSTOM");
            // go to custom folder.
            Intent i = new Intent(activity, SM_CustomNewFolderActivity.class);
            // The custom folder screen receives the id and display name as the extras folder_id
            // and folder_name.
            i.putExtra("folder_id", folder.id);
            i.putExtra("folder_name", folder.name);
            activity.startActivity(i);
        }
        closeDrawer();
    }

    private void refreshFolderNames() {
        // The map is cleared and the counter reset before reading, so deleted folders do not
        // linger and maxFolderId can shrink. With no folders the map stays empty and the counter
        // stays at 99.
        folderNames.clear();
        maxFolderId = 99;
        ArrayList<FolderIdProvider> folders = FolderManager.getInstance().getFolders();
        if (folders == null || folders.isEmpty()) {
            DebugLog.logDebug(6, "setFolderNamesMap: no folders");
            return;
        }

        // Example: folders with ids 100 and 104 give {0: folder 100, 1: folder 104} and
        // maxFolderId 104.
        for (int i = 0; i < folders.size(); i++) {
            FolderIdProvider folder = folders.get(i);
            if (folder.id > maxFolderId)
                maxFolderId = folder.id;
            folderNames.put(i, folder);
        }
    }

    /**
     * Sets the icons of the seven action entries using the same dark-over-trial precedence as the
     * folder lists. It needs all icon fields assigned by initializeHamburgerMenu.
     */
    private void setMenuIcons() {
        int folderIcon = R.drawable.ic_menu_create_new_folder;
        int autoBackupIcon = R.drawable.ic_menu_autobackup;
        int subscribeIcon = R.drawable.ic_menu_upgrade;
        int feedbackIcon = R.drawable.ic_menu_feedback;
        int chatbotIcon = R.drawable.ic_menu_chatbot;
        int settingsIcon = R.drawable.ic_menu_settings;
        int helpIcon = R.drawable.ic_menu_help;

        if( VnoteManager.getInstance().resolveTheme() == 2 ) {
            folderIcon = R.drawable.ic_menu_create_new_folder_white;
            autoBackupIcon = R.drawable.ic_menu_autobackup_white;
            subscribeIcon = R.drawable.ic_menu_upgrade_white;
            feedbackIcon = R.drawable.ic_menu_feedback_white;
            chatbotIcon = R.drawable.ic_menu_chatbot_white;
            settingsIcon = R.drawable.ic_menu_settings_white;
            helpIcon = R.drawable.ic_menu_help_white;
        }else if ( VnoteHelper.isTrialUser( activity ) )
        {
            folderIcon = R.drawable.ic_menu_create_new_folder_black;
            autoBackupIcon = R.drawable.ic_menu_autobackup_black;
            subscribeIcon = R.drawable.ic_menu_upgrade_black;
            feedbackIcon = R.drawable.ic_menu_feedback_black;
            chatbotIcon = R.drawable.ic_menu_chatbot_black;
            settingsIcon = R.drawable.ic_menu_settings_black;
            helpIcon = R.drawable.ic_menu_help_black;
        }

        iconCreateNewFolder.setImageResource(folderIcon);
        iconAutoBackup.setImageResource(autoBackupIcon);
        iconSubscribe.setImageResource(subscribeIcon);
        iconFeedback.setImageResource(feedbackIcon);
        iconChatbot.setImageResource(chatbotIcon);
        iconSettings.setImageResource(settingsIcon);
        iconHelp.setImageResource(helpIcon);
    }

    /**
     * close the navigation drawer
     */
    public void closeDrawer() {
        // The drawer pane is looked up by id on each call.
        drawerLayout.closeDrawer(activity.findViewById(R.id.drawerPane));
    }

    /**
     * Creates a new custom folder
     *
     * @param folderName name of the new folder
     * @return true if the folder name was created successfully
     */
    public boolean createCustomFolder(String folderName) {
        // The counter is pre-incremented, so with maxFolderId at 103 the new folder gets id 104.
        // The id is consumed even when insertFolder returns false, until the next
        // refreshFolderNames recomputes it. There is no folder count check here; the five-folder
        // limit from adjustLayout applies through the disabled entry.
        FolderIdProvider newFolder = new FolderIdProvider(++maxFolderId, folderName);
        return FolderManager.getInstance().insertFolder(newFolder);
    }

    /**
     * Deletes a custom folder
     *
     */
    public boolean deleteCustomFolder(FolderIdProvider folder) {
        // Returns FolderManager's result; folderNames is not changed here.
        return FolderManager.getInstance().deleteFolder(folder);
    }

    /**
     * @return all folder names, including the 5 standard folders
     */
    public ArrayList<String> getFolderNames() {
        // Custom folder names come first in folderNames order. The five standard names follow in
        // the fixed order inbox, saved, sent, deleted, blocked, whether or not sent and saved are
        // shown in the drawer.
        ArrayList<String> rc = new ArrayList<String>();
        for (int i = 0; i < folderNames.size(); i++) {
            rc.add(folderNames.get(i).name);
        }

        Context c = activity.getBaseContext();
        rc.add(c.getString(R.string.id_directory_name_inbox));
        rc.add(c.getString(R.string.id_directory_name_saved));
        rc.add(c.getString(R.string.id_directory_name_sent));
        rc.add(c.getString(R.string.id_directory_name_deleted));
        rc.add(c.getString(R.string.id_directory_name_blocked));
        return rc;
    }

    /**
     * refreshes the folder items and their counts
     */
    public void refreshMenus() {

        // get folder counts
        VnoteHelper.countVnotesAsync(activity, new VnoteHelper.FileCountCallback() {
            // Standard rows are rebuilt asynchronously, so they can update after the custom rows
            // below, which are rebuilt at once.
            @Override
            public void onCountsReady(final Map<Integer, Integer> counts) {
                VnoteManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is null when initialization was skipped, so the posted
                        // update does nothing then.
                        if (navigationAdapter != null) {
                            navigationAdapter.setItems(buildMenuItems(counts));
                            navigationAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });

        // The custom list is rebuilt only once onBindViewHolder has created its adapter.
        if (customFolderAdapter != null) {
            customFolderAdapter.setItems(buildCustomFolderItems());
            customFolderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * removes the registered listeners
     */
    public void release() {
        // Both listeners are unregistered and dropped, after which subscription and folder changes
        // no longer refresh this menu.
        VnoteManager.getCachedSubscription().removeListener(vnoteChangeListener);
        vnoteChangeListener = null;

        FolderManager.getInstance().removeListener(folderListener);
        folderListener = null;
    }

    /**
     * make sure refresh the names on UI thread.
     */
    public void refreshOnUiThread() {
        // The order matters: folderNames must be reloaded before refreshMenus, because
        // buildCustomFolderItems reads it. adjustLayout asks FolderManager for the folder count
        // directly.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshFolderNames();
                adjustLayout();
                refreshMenus();
            }
        });
    }

    /**
     * passes the selected item to the drawer toggle
     * @param item - selected item
     * @return true if the item was consumed
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns whatever the drawer toggle reports for the item, for example true for the home
        // tap that opens or closes the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Recolors the header and re-tints the entry layouts on the UI thread. The three layout fields
     * are re-read from the activity, so later adjustLayout calls work on the current views.
     */
    public void onThemeChanged() {
        DebugLog.logDebug(62, "SM_NavigationMenu onThemeChanged");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((RelativeLayout) activity.findViewById(R.id.header)).setBackgroundColor(BrandTheme.getProfileBoxColor(activity));

                layoutCreateNewFolder = (LinearLayout) activity.findViewById(R.id.layoutCreateNewFolder);
                layoutSubscribe = (LinearLayout) activity.findViewById(R.id.layoutSubscribe);
                layoutSubmitFeedback = (LinearLayout) activity.findViewById(R.id.layoutSubmitFeedback);

                LinearLayout layoutAutoBackup = (LinearLayout) activity.findViewById(R.id.layoutAutoBackup);
                LinearLayout layoutChatBot = (LinearLayout) activity.findViewById(R.id.layoutChatBot);
                LinearLayout layoutSettings = (LinearLayout) activity.findViewById(R.id.layoutSettings);
                LinearLayout layoutHelp = (LinearLayout) activity.findViewById(R.id.layoutHelp);

                Context c = activity.getBaseContext();
                ThemeDrawableTinter.tintLinearLayout(c, layoutCreateNewFolder);
                ThemeDrawableTinter.tintLinearLayout(c, layoutSubscribe);
                ThemeDrawableTinter.tintLinearLayout(c, layoutSubmitFeedback);

                ThemeDrawableTinter.tintLinearLayout(c, layoutAutoBackup);
                ThemeDrawableTinter.tintLinearLayout(c, layoutChatBot);
                ThemeDrawableTinter.tintLinearLayout(c, layoutSettings);
                ThemeDrawableTinter.tintLinearLayout(c, layoutHelp);


            }
        });
    }

    /**
     * Opens the same drawer pane that closeDrawer closes.
     */
    public void openDrawer() {
        drawerLayout.openDrawer(activity.findViewById(R.id.drawerPane));
    }

    public void setListener(FolderActionListener listener) {
        this.listener = listener;
    }

    /**
     * onDrawerOpened is called from the drawer toggle, and onFolderLongPressed from a long press
     * on a custom folder row with a matching folderNames entry.
     */
    public interface FolderActionListener {
        public void onDrawerOpened();

        public void onFolderLongPressed(FolderIdProvider folder);
    }

    /**
     * One drawer row: id is the folder id (3, 2, 5, 6 or 7 for standard folders, or a
     * FolderManager id for custom ones), icon is a drawable resource, and count is shown only when
     * above zero.
     */
    class FolderItem {
        int id;
        String name;
        int icon;
        int count;

        FolderItem(int id, String name, int icon, int count) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.count = count;
        }
    }

    /**
     * Animations for expanding and collapsing the custom folder list
     */
    private static class FolderAnimations
    {
        /**
         * Rotates to 45 degrees when expanding and back to 0 when collapsing, over 300 ms. A null
         * view is ignored.
         */
        public static void rotateArrow(View view, boolean isExpand)
        {
            if (view != null) {
                if (isExpand) {
                    view.animate().setDuration(300).rotation(45);
                } else {
                    view.animate().setDuration(300).rotation(0);
                }
            }
        }

        /**
         * The view is measured to get its full height, then grown from height 0 to that height.
         */
        public static void expand(View v) {
            // expand
            v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The target height is captured once, before the height is forced to 0.
            final int targetHeight = v.getMeasuredHeight();

            v.setVisibility(View.VISIBLE);
            v.getLayoutParams().height = 0;

            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    // For example, with a target of 200 px, interpolatedTime 0.5 gives 100 px. The
                    // last frame switches to WRAP_CONTENT, so later content changes resize the
                    // list instead of keeping a fixed height.
                    int newHeight = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);

                    v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    v.getLayoutParams().height = newHeight;
                    v.requestLayout();
                }
            };

            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.requestLayout();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // The duration is one millisecond per dp of height: 300 px at density 2 gives 150 ms.
            a.setDuration((long) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
            v.startAnimation(a);
        }

        // collapse
        public static void collapse(View v) {
            // Shrinks from the last measured height. For example, 240 px at interpolatedTime 0.25
            // gives 240 - 60 = 180 px.
            final int initialHeight = v.getMeasuredHeight();
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    if (interpolatedTime == 1) {
                        // The last frame hides the view with GONE instead of setting its height to
                        // 0, so expand later starts from a hidden view.
                        v.setVisibility(View.GONE);
                    } else {
                        v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        v.requestLayout();
                    }
                }
            };

            // This uses the same one-millisecond-per-dp duration rule as expand.
            a.setDuration((long) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
            v.startAnimation(a);
        }
    }

    /**
     * One class serves both the standard list and the nested custom list. As an inner class it
     * reads and writes the menu's fields, such as customFolderList, expandFoldersIcon,
     * currentFolderId and listener. expansionState belongs to each adapter instance.
     */
    public class FolderAdapter extends  VnoteBaseAdapter<FolderItem, FolderAdapter.FolderViewHolder>
    {
        private ArrayList<FolderItem> items;
        private AppCompatActivity activity;
        /**
         * The state starts as unknown, so the first setExpanded call never matches it and always
         * animates.
         */
        private final int STATE_UNKNOWN = -1;
        private final int STATE_COLLAPSED = 0;
        private final int STATE_EXPANDED = 1;
        private int expansionState = STATE_UNKNOWN;

        /**
         *  Creates the adapter connected to a recycler view
         * @param recyclerView The recyclerView this adapter is connected to
         */
        public FolderAdapter(AppCompatActivity activity, RecyclerView recyclerView)
        {
            super(recyclerView);

            this.activity = activity;
        }

        /**
         * Skips the work when the requested state equals the stored one and the measured height
         * agrees with it. A mismatch still animates; for example, EXPANDED with a request to
         * expand but a measured height of 0 runs expand again. Otherwise it rotates the arrow,
         * animates the list, stores the state and saves the choice.
         */
        private void setExpanded(boolean isExpanded) {
            DebugLog.logDebug(6, "CustomFolderAnimation before " + activity.getLocalClassName() + ": expand: " + isExpanded + ", state: " + expansionState + ", height " + customFolderList.getMeasuredHeight());

            // ensure to only expand or collapse if there is a request to change the status
            if (expansionState == (isExpanded ? STATE_EXPANDED : STATE_COLLAPSED) && (!(isExpanded && expansionState == STATE_EXPANDED && customFolderList.getMeasuredHeight() == 0) && !(!isExpanded && expansionState == STATE_COLLAPSED && customFolderList.getMeasuredHeight() != 0)))
            {
                // no need to expand or collapse
                DebugLog.logDebug(6, "CustomFolderAnimation skipped " + activity.getLocalClassName() + ": expand: " + isExpanded + ", state: " + expansionState + ", height " + customFolderList.getMeasuredHeight());
                return;
            }

            // rotate the expansion icon
            FolderAnimations.rotateArrow(expandFoldersIcon, isExpanded);

            // expand the items for the recycler
            if (isExpanded) {
                FolderAnimations.expand(customFolderList);
            } else {
                FolderAnimations.collapse(customFolderList);
            }

            expansionState = isExpanded ? STATE_EXPANDED : STATE_COLLAPSED;
            // commit writes the preference synchronously, so the click handler and the next inbox
            // bind read the new value at once.
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .putBoolean("preference_expand_custom_folders", isExpanded)
                    .commit();

            DebugLog.logDebug(6, "CustomFolderAnimation after " + activity.getLocalClassName() + ": expand: " + isExpanded + ", state: " + expansionState + ", height " + customFolderList.getMeasuredHeight());
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            // setItems must have been called first, because items starts out null.
            return items.size();
        }

        /**
         *  Returns the folder ID at the current position
         * @param position The index of the ID
         * @return The folder ID or -1
         */
        public int getFolderIdAt(int position)
        {
            // make sure the position is in the range of items return the ID
            if(items != null && position >= 0 && position < items.size())
                return items.get(position).id;

            // -1 covers both a null list and an out-of-range position.
            return -1;
        }

        /**
         *  Returns the item at the current position
         * @param position The index of the item
         * @return The item at the position
         */
        public FolderItem getItemAt(int position)
        {
            // There is no bounds check; callers pass a position inside the current list.
            return items.get(position);

        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            // The base adapter's click, long-click and touch listeners are attached only when a
            // row view is created.
            DebugLog.logDebug(6, "onCreateViewHolder: i %d", i);
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vnotes_navigation_drawer_item, viewGroup, false);

            // register the listeners to the view
            if (clickListener != null) {
                // A row view gets only the listeners that were set when it was created.
                view.setOnClickListener(clickListener);
            }

            if (longClickListener != null) {
                view.setOnLongClickListener(longClickListener);
            }

            if (touchListener != null) {
                view.setOnTouchListener(touchListener);
            }

            return new FolderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FolderViewHolder viewHolder, int i)
        {
            FolderItem item = getItemAt(i);
            if (item == null) {
                return;
            }
            // Rows in both lists compare against the same currentFolderId, so a custom folder row
            // is highlighted when that custom folder is open.
            DebugLog.logDebug(6, "onBindViewHolder: mFolderId %d item.mFolderName %s item.mFolderId %d", currentFolderId, item.name, item.id);
            viewHolder.itemView.setSelected(item.id == currentFolderId);
            viewHolder.itemView.setDuplicateParentStateEnabled(false);

            // update the item name
            DebugLog.logDebug(6, "onBindViewHolder: item.mFolderName %s viewHolder.folderName %s", item.name, viewHolder.folderName.getText());
            // The name is replaced on each bind, because views are reused across rows.
            viewHolder.folderName.setText(item.name);
            Context context = activity.getBaseContext();
            ThemeDrawableTinter.tintRelativeLayout(context, (RelativeLayout) viewHolder.itemView.findViewById(R.id.itemLayout));

            // The inbox row hosts the nested custom folder list and its expand arrow. Their
            // references are written into the menu's fields on each inbox bind.
            if (item.id == 3) { // inbox
                viewHolder.folderSummary.setVisibility(View.GONE);

                VnoteManager.getCachedSubscription().getVttLifecycleState();
                SubscriptionManager2.isCurrentPlanType14();
                VnoteManager.getCachedSubscription().isOnFreeTrial();
                boolean showCustomFolders = VnoteManager.shouldShowPvvmUi();

                // These lookups replace the fields each time, so setExpanded and the click
                // handlers act on the inbox view bound last.
                customFolderList = (RecyclerView) viewHolder.itemView.findViewById(R.id.customFolderRecyclerView);
                expandFoldersIcon = (ImageView) viewHolder.itemView.findViewById(R.id.expandFolders);
                expandFoldersLayout = (FrameLayout) viewHolder.itemView.findViewById(R.id.expandFolders_layout);

                // expand and collapse the custom folders
                if (showCustomFolders && FolderManager.getInstance().getFolders().size() > 0) {
                    // Shown only when shouldShowPvvmUi is true and at least one custom folder
                    // exists. The nested list does not scroll by itself.
                    customFolderList.setLayoutManager(new LinearLayoutManager(activity.getBaseContext()) {
                        @Override
                        public boolean canScrollVertically() {
                            return false;
                        }
                    });

                    // ensure the recycler is initialized and connected to the adapter
                    if (customFolderAdapter == null) {
                        // Created once and filled from folderNames. Later inbox binds reuse this
                        // adapter instead of building a new one.
                        customFolderAdapter = new FolderAdapter(activity, customFolderList);
                        customFolderAdapter.setItems(buildCustomFolderItems());
                        customFolderList.setAdapter(customFolderAdapter);

                        // handle clicks and long press on the recycler
                        customFolderAdapter.setOnItemClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Positions in this list match folderNames keys because
                                // buildCustomFolderItems walks the map in key order.
                                int position = customFolderList.getChildAdapterPosition(v);
                                selectCustomFolder(position);
                            }
                        });

                        customFolderAdapter.setOnItemLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                int position = customFolderList.getChildAdapterPosition(v);
                                // The long press reports the folder from folderNames at that
                                // position. A missing entry is ignored, but the press is still
                                // consumed.
                                FolderIdProvider customFolder = folderNames.get(position);
                                if (customFolder != null) {
                                    if (listener != null) {
                                        listener.onFolderLongPressed(customFolder);
                                    }
                                }
                                return true;
                            }
                        });
                    } else {
                        DebugLog.logDebug(6, "onBindViewHolder: " + (customFolderList.getAdapter() != customFolderAdapter ? "resetting adapter" : "current view has current adapter"));
                        // ensure each list has the correct adapter associated
                        if (customFolderList.getAdapter() != customFolderAdapter) {
                            // reset the adapter
                            customFolderList.setAdapter(customFolderAdapter);
                            // When the inbox view was replaced, the existing adapter is attached
                            // to the new list and told about it, so it keeps working with the view
                            // that is on screen.
                            customFolderAdapter.setRecyclerView(customFolderList);
                        }
                    }

                    // Restores the saved expansion, expanded by default.
                    setExpanded(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preference_expand_custom_folders", true));
                    // show the expand arrow
                    expandFoldersIcon.setVisibility(View.VISIBLE);
                    expandFoldersLayout.setVisibility(View.VISIBLE);
                    expandFoldersLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // determine if the list should expand or collapse
                            boolean isExpanded = !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preference_expand_custom_folders", true);
                            // The new state is the opposite of the stored preference, not of
                            // expansionState. setExpanded writes it back, so repeated taps
                            // alternate.
                            setExpanded(isExpanded);
                        }
                    });

                    // The arrow background follows the theme: dark arrow for theme 2, light arrow
                    // otherwise.
                    if (VnoteManager.getInstance().resolveTheme() == 2) {
                        expandFoldersIcon.setBackgroundResource(R.drawable.ic_arrow_dark);
                    } else {
                        expandFoldersIcon.setBackgroundResource(R.drawable.ic_arrow_light);
                    }
                } else {
                    DebugLog.logDebug(6, "onBindViewHolder: not showing Custom Folders showCustomFolders=" + showCustomFolders + " num of custom folders=" + FolderManager.getInstance().getFolders().size());
                    expandFoldersIcon.setVisibility(View.INVISIBLE);
                    expandFoldersLayout.setVisibility(View.INVISIBLE);
                    customFolderList.setVisibility(View.GONE);
                    // Going back to unknown makes a later bind with custom folders animate,
                    // whatever state was stored before.
                    expansionState = STATE_UNKNOWN;
                }
            } else {
                // no custom folder configuration for other folders
                viewHolder.folderSummary.setVisibility(View.GONE);
                // Reused views may have been an inbox row before, so the nested controls are
                // hidden here explicitly.
                viewHolder.itemView.findViewById(R.id.expandFolders_layout).setVisibility(View.INVISIBLE);
                RecyclerView customFolderParentHolder = (RecyclerView) viewHolder.itemView.findViewById(R.id.customFolderRecyclerView);
                customFolderParentHolder.setVisibility(View.GONE);
            }

            // update the image icon
            viewHolder.folderIcon.setImageResource(item.icon);

            // update item count
            if (items.get(i).count > 0) {
                // A count of zero or less shows an empty label.
                viewHolder.itemCount.setText(Integer.toString(items.get(i).count));
            } else {
                viewHolder.itemCount.setText("");
            }
        }

        /**
         * Only the reference is replaced. Callers redraw with notifyDataSetChanged or setAdapter,
         * as refreshMenus and the initial setup do.
         */
        public void setItems(ArrayList<FolderItem> items) {
            this.items = items;
        }

        public class FolderViewHolder extends RecyclerView.ViewHolder
        {
            public TextView folderName;
            public TextView folderSummary;
            public ImageView folderIcon;
            public TextView itemCount;

            /**
             * The four views are looked up once per row view and reused on every bind.
             */
            public FolderViewHolder(View itemView)
            {
                super(itemView);
                folderName = (TextView) itemView.findViewById(R.id.folderName);
                folderSummary = (TextView) itemView.findViewById(R.id.folderSummary);
                folderIcon = (ImageView) itemView.findViewById(R.id.folderIcon);
                itemCount = (TextView) itemView.findViewById(R.id.noOfItems);

                // The holder is stored as the view's tag, so it can be recovered from the view.
                itemView.setTag(this);
            }
        }
    }
}
