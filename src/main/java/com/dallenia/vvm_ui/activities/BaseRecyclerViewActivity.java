package com.dallenia.vvm_ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.dallenia.vvm_ui.R;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;
import com.dallenia.common.voicemail.service.VoicemailService.ActivationStep;
import com.dallenia.vvm_ui.views.MailboxInfoView;
import com.dallenia.vvm_ui.views.VoicemailInfoView;

import app.log2.VvmLog;
import app.resources.ViewIds;
import app.ui.VoicemailNotifier;
import app.voicemail.list.RecyclerViewVoicemailAdapter;

/**
 * A folder's voicemail list: sectioned rows from the folder's store, swipe to save or remove,
 * multiple selection with delete and save, pull to resync, sort, and the folder drawer.
 */
public abstract class BaseRecyclerViewActivity extends AppStartActivity
        implements VoicemailInfoView.VoicemailInfoListener, View.OnClickListener,
        View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {

    static final String EXTRA_VOICEMAIL_URI = "com.dallenia.vm_ui.notification.channel.VOICEMAIL_URI";
    static final String EXTRA_START_PLAYING = "com.dallenia.vm_ui.notification.channel.START_PLAYING_VM";
    static final String EXTRA_VM_URI = "com.dallenia.vvm_ui.extra.VM_URI";
    static final String EXTRA_LAUNCHED_FROM = "com.dallenia.vvm_ui.extra.LAUNCHED_FROM_ACTIVITY_NAME";
    static final int REQUEST_PLAYBACK = 107;

    protected RecyclerViewVoicemailAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyText;
    private ActionMode actionMode;
    private int audioState = PreferenceStore.getRecentAudioDevice();

    protected abstract FolderAuthority getFolder();

    protected abstract int getTitleRes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blueui_voicemail_list);
        setInboxColors();
        setTitle(getTitleRes());
        setupDrawer();

        adapter = new RecyclerViewVoicemailAdapter(this, this, this, getFolder());
        RecyclerView recyclerView = findViewById(R.id.blueui_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The header and "No voicemails" follow each load, such as the one a sync's change starts.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyState();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                updateEmptyState();
            }
        });
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from,
                                  RecyclerView.ViewHolder to) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView rv, RecyclerView.ViewHolder holder) {
                // Section headers and rows in a selection do not swipe.
                if (actionMode != null || !adapter.canSelectAt(holder.getBindingAdapterPosition())) {
                    return 0;
                }
                return super.getSwipeDirs(rv, holder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                adapter.onSwipeAction(holder, direction, holder.getBindingAdapterPosition());
            }
        }).attachToRecyclerView(recyclerView);

        emptyText = findViewById(R.id.blueui_empty_text);
        swipeRefreshLayout = findViewById(ViewIds.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        NavigationView navigationView = findViewById(ViewIds.navigationView);
        navigationView.setNavigationItemSelectedListener(this::onDrawerItemSelected);
        findViewById(ViewIds.drawerButton).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsMainActivity.class)));

        adapter.reloadVoicemails(true);
        openVoicemailFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openVoicemailFromIntent(intent);
    }

    /**
     * A notification hands the voicemail to open (and play) in the intent.
     */
    private void openVoicemailFromIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getParcelableExtra(EXTRA_VOICEMAIL_URI);
        if (uri == null) {
            return;
        }
        intent.removeExtra(EXTRA_VOICEMAIL_URI);
        Intent playback = new Intent(this, PlaybackActivity.class);
        playback.putExtra(EXTRA_VM_URI, uri);
        playback.putExtra(EXTRA_START_PLAYING, intent.getBooleanExtra(EXTRA_START_PLAYING, false));
        playback.putExtra(EXTRA_LAUNCHED_FROM, "Notification");
        startActivityForResult(playback, REQUEST_PLAYBACK);
    }

    @Override
    protected void onStart() {
        super.onStart();
        VoicemailNotifier.onAppStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.refreshIfSyncStateChanged();
        updateEmptyState();
    }

    @Override
    protected void onStop() {
        VoicemailNotifier.onAppStopped();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PLAYBACK) {
            adapter.reloadVoicemails(false);
        }
    }

    private void updateEmptyState() {
        emptyText.setVisibility(adapter.getTotalCount() == 0 ? View.VISIBLE : View.GONE);
        // The header: the folder's unread and total counts, the last full sync and the inbox quota.
        MailboxInfoView mailboxInfo = findViewById(R.id.blueui_mailbox_info);
        mailboxInfo.setMessageCount(adapter.getUnreadCount(), adapter.getTotalCount());
        mailboxInfo.setUpdateTime(PreferenceStore.getCompletionTime(ActivationStep.FULL_SYNCHRONIZATION));
        mailboxInfo.updateQuota(PreferenceStore.getQuotaRootInfo("inbox"));
    }

    private boolean onDrawerItemSelected(MenuItem item) {
        DrawerLayout drawer = findViewById(ViewIds.drawerLayout);
        drawer.closeDrawers();
        int id = item.getItemId();
        Class<?> target = null;
        if (id == ViewIds.inboxMenuItem) {
            target = InboxRecyclerViewActivity.class;
        } else if (id == ViewIds.savedMenuItem) {
            target = SavedRecyclerViewActivity.class;
        } else if (id == ViewIds.blockedMenuItem) {
            target = BlockedRecyclerViewActivity.class;
        } else if (id == R.id.blueui_menu_greetings) {
            target = GreetingRecyclerViewActivity.class;
        }
        if (target != null && !target.isInstance(this)) {
            startActivity(new Intent(this, target).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blueui_list_menu, menu);
        // Sorting by read state is offered for the inbox only.
        menu.findItem(R.id.blueui_menu_sort_read).setVisible(getFolder() == FolderAuthority.INBOX);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.blueui_menu_resync) {
            onRefresh();
        } else if (id == R.id.blueui_menu_sort_date) {
            adapter.setSortField("sent_date");
        } else if (id == R.id.blueui_menu_sort_caller) {
            adapter.setSortField("from_number");
        } else if (id == R.id.blueui_menu_sort_read) {
            adapter.setSortField("is_read");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRefresh() {
        if (!SMOmtpServiceHelper.reSyncVoiceMail()) {
            VvmLog.debug("onRefresh: resync not started");
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    // Selection: a long click starts it, clicks then toggle rows.

    @Override
    public boolean onLongClick(View v) {
        if (actionMode == null) {
            adapter.dismissInlineInfo();
            actionMode = startSupportActionMode(selectionCallback);
        }
        v.post(this::updateSelectionTitle);
        return true;
    }

    @Override
    public void onClick(View v) {
        updateSelectionTitle();
    }

    private void updateSelectionTitle() {
        if (actionMode == null) {
            return;
        }
        int count = adapter.getSelectedCount();
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
        }
    }

    private final ActionMode.Callback selectionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.blueui_selection_menu, menu);
            menu.findItem(R.id.blueui_menu_save).setVisible(adapter.isInboxFolder());
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.blueui_menu_select_all) {
                adapter.selectAll();
                adapter.notifyDataSetChanged();
                updateSelectionTitle();
                return true;
            } else if (id == R.id.blueui_menu_save) {
                adapter.saveSelectedVoicemails();
            } else if (id == R.id.blueui_menu_delete) {
                adapter.deleteSelected(numDeleted -> adapter.reloadVoicemails(false));
            } else {
                return false;
            }
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    };

    // VoicemailInfoListener: the adapter reports the rows' inline state here.

    @Override
    public void onAudioExpanded(VoicemailInfoView vmInfoView) {
        VvmLog.debug("onAudioExpanded %s", vmInfoView.getVM());
    }

    @Override
    public void onPlaybackFinished() {
        VvmLog.debug("onPlaybackFinished");
    }

    @Override
    public void onAudioCollapsed(VoicemailInfoView vmInfoView) {
        VvmLog.debug("onAudioCollapsed %s", vmInfoView.getVM());
    }

    @Override
    public boolean isBusy() {
        return adapter.getModeFlag();
    }

    @Override
    public boolean isInteractionBlocked() {
        return actionMode != null;
    }

    @Override
    public void onInfoViewShown(VoicemailInfoView infoView) {
        VvmLog.debug("onInfoViewShown %s", infoView.getVM());
    }

    @Override
    public boolean isInlineInfoShown() {
        return adapter.isInlineInfoShown();
    }

    @Override
    public void onDeleteRequested(VoicemailInfoView infoView) {
        adapter.resetInlineInfo();
        updateEmptyState();
    }

    @Override
    public boolean isSelectionActive() {
        return adapter.isSelectionActive();
    }

    @Override
    public void resetInlineInfo() {
        updateEmptyState();
    }

    public int getAudioState() {
        return audioState;
    }

    public void setAudioState(int state) {
        audioState = state;
    }
}
