/*
 * Lists voicemail greetings in a RecyclerView backed by GreetingAdapter. It keeps the list in sync
 * with the OMTP service through a broadcast receiver and opens the record screen from the add menu
 * item. It also supports deleting several greetings through a long-click action mode. The receiver
 * and an adapter observer are attached in onCreate and released in onDestroy. Results from the
 * playback screen are forwarded to the adapter so it can mark a greeting active or drop it. The
 * add item is capped at 9 greetings, checked both when the menu is built and when it is tapped.
 */
package com.dallenia.vvm_ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.log2.VvmLog;
import app.resources.LayoutIds2;
import app.resources.MenuRes;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.voicemail.list.GreetingAdapter;
import androidx.appcompat.app.AlertDialog;
import selection.SelectionActionModeCallback;
import selection.SelectionHandler;

import greeting.RequestOptions2;

public class GreetingRecyclerViewActivity extends BaseAppCompatActivity implements View.OnLongClickListener
{
    protected SwipeRefreshLayout refreshLayout;
    protected GreetingAdapter adapter;
    protected RecyclerView recyclerView;
    protected GreetingStatusReceiver statusReceiver;
    /**
     * Created with the activity so the same instance can be registered in setUpAdapter and
     * unregistered in onDestroy.
     */
    private AdapterObserver adapterObserver = new AdapterObserver();

    /**
     * Adds nothing to the default change handling; it exists only as the registered observer
     * instance.
     */
    private class AdapterObserver extends RecyclerView.AdapterDataObserver
    {
        @Override
        public void onChanged()
        {
            super.onChanged();
        }
    }

    private void setUpAdapter()
    {
        recyclerView.setAdapter(adapter);
        // Registration goes through getAdapter, so the adapter must be set on the line before.
        recyclerView.getAdapter().registerAdapterDataObserver(adapterObserver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 102 with RESULT_OK is handled; the two extras carry the greeting uid
        // placed by the playback screen.
        if ((requestCode == 102) && (resultCode == Activity.RESULT_OK))
        {
            String activeGreetingDisplayName = data.getStringExtra("greeting_activated");
            if (!TextUtils.isEmpty(activeGreetingDisplayName))
            {
                // Each extra is checked on its own, so one result can report activation, deletion,
                // or neither.
                adapter.onGreetingActivated(activeGreetingDisplayName);
            }

            String deletedGreetingDisplayName = data.getStringExtra("greeting_deleted");
            if (!TextUtils.isEmpty(deletedGreetingDisplayName))
            {
                adapter.onGreetingDeleted(deletedGreetingDisplayName);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds2.activityGreetingList);

        setupToolbar();

        adapter = new GreetingAdapter(this);

        refreshLayout = (SwipeRefreshLayout) findViewById(ViewIds.swipeRefreshLayout);
        // The pull-to-refresh gesture is off; the list reloads from service broadcasts instead.
        refreshLayout.setEnabled(false);

        recyclerView = (RecyclerView) findViewById(ViewIds.greetingRecyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(false);

        setUpAdapter();

        statusReceiver = new GreetingStatusReceiver();
        IntentFilter filter = new IntentFilter("com.dallenia.vmserver.omtp.action.GREETING_ACTION_COMPLETE");
        filter.addAction("com.dallenia.vmserver.omtp.action.GREETINGS_STATUS_UPDATE");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver, so only
        // the app's own OMTP service updates reach it.
        registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(MenuRes.greetingListMenu, menu);

        // This count is taken when the menu is built, so onOptionsItemSelected checks again. For
        // example, 9 greetings disable the add item here.
        if (adapter.getItemCount() >= 9)
        {
            menu.findItem(ViewIds.addGreetingItem).setEnabled(false);
        }

        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unregistering mirrors the registerReceiver in onCreate; the adapter observer is removed
        // before the adapter is cleared so getAdapter is not null.
        unregisterReceiver(statusReceiver);

        recyclerView.getAdapter().unregisterAdapterDataObserver(adapterObserver);
        recyclerView.setAdapter(null);
    }

    @Override
    public boolean onLongClick(View view)
    {
        // A new callback per long click wraps the adapter's selection handler, so the action mode
        // acts on the adapter's current selection.
        GreetingSelectionCallback callback = new GreetingSelectionCallback(adapter.getSelectionHandler());
        startSupportActionMode(callback);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (menuItem.getItemId() == ViewIds.addGreetingItem)
        {
            int numGreetings = adapter.getItemCount();
            // At 9 or more greetings the item is disabled and a toast names the limit of 9; the
            // call then falls through to super and no record screen opens.
            if (numGreetings >= 9)
            {
                menuItem.setEnabled(false);
                Toast.makeText(this, String.format(getString(StringIds.greetingLimitFormat), 9), Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(menuItem);
            }

            Intent intent = new Intent(this, GreetingRecordActivity.class);
            // The record screen is started with request code 103.
            startActivityForResult(intent, 103);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Update activity in response to callbacks from OMTP service.
     */
    private class GreetingStatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            RequestOptions2 requestOptions;

            if ("com.dallenia.vmserver.omtp.action.GREETING_ACTION_COMPLETE".equals(action))
            {
                // The service reports a failure by putting an Exception in the extras; both
                // branches only log, and the list reloads either way.
                Exception exception = (Exception) extras.getSerializable("sync_exception_flag");
                requestOptions = (RequestOptions2) extras.getSerializable("greeting_action_type");
                if (exception != null)
                {
                    VvmLog.debug("received GREETING_ACTION_COMPLETE: type: %s error: '%s'", requestOptions, exception.getCause());
                }
                else
                {
                    VvmLog.debug("received GREETING_ACTION_COMPLETE: type: %s", requestOptions);
                }

                // A completed action such as upload, activate or delete can change the list, so
                // the adapter reloads after every completion broadcast.
                adapter.reload();
            }
            else if ("com.dallenia.vmserver.omtp.action.GREETINGS_STATUS_UPDATE".equals(action))
            {
                // The update type can be missing, so the switch runs only when it is non-null.
                requestOptions = (RequestOptions2) extras.get("greeting_update_type");
                VvmLog.debug("received GREETINGS_STATUS_UPDATE: type: %s", requestOptions);

                if (requestOptions != null)
                {
                    switch (requestOptions)
                    {
                        case UPLOAD_REQUIRED:
                        case ACTIVATE_REQUIRED:
                            break;
                        case VOICE_SIGNATURE:
                            break;
                        case FETCH_GREETINGS_CONTENT:
                            extras.getString("greeting_id");
                            // Only a content fetch reloads the list; the other known types are
                            // ignored, and any unlisted type is logged as an error.
                            adapter.reload();
                            break;
                        case NORMAL:
                        case UNKNOWN:
                            // nothing to do
                            break;
                        default:
                            VvmLog.error("Received unhandled GreetingUpdateType %s", requestOptions.toString());
                            break;
                    }
                }
            }
        }
    }

    private class GreetingSelectionCallback extends SelectionActionModeCallback
    {
        public GreetingSelectionCallback(SelectionHandler selectionHandler)
        {
            super(selectionHandler);
        }

        // Called when the action mode is created
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // The toolbar is hidden while the contextual action bar is shown and restored in
            // onDestroyActionMode.
            getSupportActionBar().hide();

            mode.setTitle(StringIds.selectionTitle);

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(MenuRes.greetingSelectionMenu, menu);

            // Selection mode is entered here and left in onDestroyActionMode, so the two calls
            // stay paired however the mode ends.
            adapter.enterSelectionMode();
            return true;
        }

        // Called when user exits action mode
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            super.onDestroyActionMode(mode);
            getSupportActionBar().show();
            adapter.exitSelectionMode();
        }

        // Called when a menu item is clicked
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            if (item.getItemId() == ViewIds.deleteItem)
            {
                // With nothing selected no dialog appears, but the click still counts as handled.
                int numItems = adapter.getSelectedCount();
                if (numItems > 0)
                {
                    new AlertDialog.Builder(GreetingRecyclerViewActivity.this)
                            .setTitle(StringIds.deleteDialogTitle)
                            .setMessage(String.format(getString(StringIds.deleteDialogMessageFormat), numItems, getString(numItems > 1 ? StringIds.greetingsPlural : StringIds.greetingSingular)))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    adapter.deleteSelected();
                                    // Finishing the mode after the delete triggers
                                    // onDestroyActionMode, which shows the toolbar and exits
                                    // selection mode.
                                    mode.finish();
                                }
                            })
                            .create()
                            .show();
                }

                return true;
            }
            // Returning false leaves any other action item unhandled.
            return false;
        }
    }
}
