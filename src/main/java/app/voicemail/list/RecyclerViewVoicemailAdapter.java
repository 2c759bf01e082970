package app.voicemail.list;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;

import app.analytics.FirebaseEvents;
import app.log2.VvmLog;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.selection.SelectableViewHolder;
import app.selection.VoicemailSelection;
import app.ui.NavigationUtils;
import app.ui.VoicemailNotifier;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.ContactUtils;
import com.dallenia.common.utils.DateTimeFormats;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.common.utils.ViewUtils;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailFilters;
import com.dallenia.common.voicemail.data.VoicemailImpl;
import com.dallenia.common.voicemail.data.VoicemailSearchFilter;
import com.dallenia.common.voicemail.data.VoicemailUris;
import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;
import com.dallenia.smgdrive.SMGDriveController;
import com.dallenia.vvm_ui.activities.PlaybackActivity;
import com.dallenia.vvm_ui.views.VoicemailInfoContainer;
import com.dallenia.vvm_ui.views.VoicemailInfoView;
import com.dallenia.vvm_ui.views.VoicemailListSectionView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Adapter listing the voicemails of one folder, grouped into sections according to the
 * current sort field.
 */
public class RecyclerViewVoicemailAdapter extends RecyclerView.Adapter<RecyclerViewVoicemailAdapter.VoicemailViewHolder>
    implements VoicemailInfoView.VoicemailInfoListener {
  /*
   * The items list can contain Voicemail objects and
   * VoicemailListSectionView.SectionItem entries
   */
  private ArrayList<Object> items;
  // Separate flags for online and offline mode, set while a delete is in progress
  private static boolean onlineModeEnabled;
  private static boolean offlineModeEnabled;
  private int totalCount;
  private int unreadCount;
  private boolean lastSyncState;
  private final int itemViewType;
  private final int sectionViewType;
  private View.OnLongClickListener longClickListener;
  private View.OnClickListener clickListener;
  private VoicemailInfoView.VoicemailInfoListener infoViewListener;
  private VoicemailInfoView inlineInfoView;
  private VoicemailSelection selection = new VoicemailSelection();
  private boolean inlineInfoShown = false;
  private boolean reloadPending = false;
  /*
   * lastClickTime is used to ignore click events that happen within 500 ms after a successful click
   */
  private long lastClickTime = 0;

  // Member variables associated with actions that may be taken on a
  // voicemail from its inline info view. Currently this includes
  // swipe to "Save" or swipe to "Remove".
  private static final int ACTION_MODE_SAVE = 0;
  private static final int ACTION_MODE_REMOVE = 1;
  private int actionMode;

  // It may be necessary to reset (restore) the expanded VoicemailInfo
  // view to a non-selected state before performing certain actions.
  // These items capture the info needed to do that when convenient.
  private int selectedPosition = -1;
  private long expandedVoicemailId = -1;

  private VoicemailSearchFilter searchFilter = VoicemailFilters.createSearchFilter("");


  // Callbacks notified when an asynchronous delete completes
  private static ArrayList<DeleteCallback> pendingDeleteCallbacks = new ArrayList<>();

  /**
   * Receives the count reported by the store, 0 when the delete failed. Called on the main thread.
   */
  public interface DeleteCallback {
    void onDeleteComplete(int numMessagesDeleted);
  }

  private SMVoicemailProvider voicemailStore;
  private String sortField;
  private VoicemailUris.SortOrder sortOrder;
  private ItemChangeObserver itemObserver;
  private AttachmentObserver attachmentObserver;

  @SuppressWarnings("SameParameterValue")
  public RecyclerViewVoicemailAdapter( View.OnLongClickListener longOnClickListener,
                                       View.OnClickListener clickListener,
                                       VoicemailInfoView.VoicemailInfoListener infoViewListener,
                                       FolderAuthority folder) {

    itemViewType = 0;
    sectionViewType = 1;
    unreadCount = totalCount = 0;
    lastSyncState = false;

    longClickListener = longOnClickListener;
    this.clickListener = clickListener;
    this.infoViewListener = infoViewListener;

    voicemailStore = SMVoicemailProvider.getProvider(folder);

    // Sorting by read state survives construction only for the inbox; other folders fall back to
    // sent date. The stored preference is not changed.
    sortField = (folder != FolderAuthority.INBOX && "is_read"
        .equals(PreferenceStore.getVmSortColumn())) ? "sent_date" : PreferenceStore.getVmSortColumn();
    // Only the read sort is ascending; every other field is listed in descending order.
    sortOrder = "is_read".equals(sortField) ? VoicemailUris.SortOrder.ASCENDING : VoicemailUris.SortOrder.DESCENDING;
    // Both observers get a Handler on the thread running the constructor, so their onChange runs
    // there. That thread must have a Looper.
    itemObserver = new ItemChangeObserver(new Handler());
    attachmentObserver = new AttachmentObserver(new Handler());

    loadVoicemails(true);
  }

  /**
   * Callbacks are static and shared by all adapters. A registered callback fires on the next
   * completed delete of any adapter and is then dropped. A callback that is already registered is
   * not added twice.
   */
  public static void addDeleteCallback(DeleteCallback callback) {
    if (!pendingDeleteCallbacks.contains(callback)) {
      pendingDeleteCallbacks.add(callback);
    }
  }

  public static void removeDeleteCallback(DeleteCallback callback) {
    if (pendingDeleteCallbacks.contains(callback)) {
      pendingDeleteCallbacks.remove(callback);
    }
  }

  // Return true if the VoicemailInfoView at the specified position
  // can now be selected.
  public boolean canSelectAt(int position) {
    // A position specifying a voicemail can be selected if:
    //   - the location is not that of some other item, and
    //   - none of the items are currently playing, and
    //   - none of the items have already been marked for
    //     selection, and
    //   - the location of this item is not currently being
    //     selected
    Object obj = getVoicemailAt(position);
    // A header or out-of-range position yields null and can never be selected.
    if( obj != null ) {
      // This item is some sort of voicemail
      if( (inlineInfoView == null) || (inlineInfoView.isPlaying() == false) ) {
        // No playback activity on any item's inline controls
        if( (selection == null) || (selection.getSelectedCount() <= 0) ) {
          // No items currently marked for selection
          if( position != selectedPosition ) {
            // This item is not currently being selected
            return true;
          }
        }
      }
    }

    // Cannot be selected
    return false;
  }

  /**
   * The mode flags are static, so all adapters in the same mode share one flag. Which flag is set
   * depends on isOnline() at the moment of the call.
   */
  private void setModeFlag( boolean flag ) { 
    if( isOnline() ) { 
      onlineModeEnabled = flag;
    } else {
      offlineModeEnabled = flag;
    }
  }

  protected void loadVoicemails(boolean doContactRefresh) {
    VvmLog.debug("loadVoicemailMap for " + getFolder());

    // do name refresh
    if (doContactRefresh) {
      populateContactNames();
    }
    List<Voicemail> allVoicemails =
        voicemailStore.getVoicemailsSorted(sortField, sortOrder, searchFilter);

    groupByField(allVoicemails);
  }

  /**
   * Updates the stored contact names of all voicemails in this folder from the contacts.
   *
   * @return true if at least one voicemail was updated
   */
  private boolean populateContactNames() {
    long startTime = System.currentTimeMillis();
    // Reads every voicemail of the folder without the search filter, so names are refreshed for
    // hidden entries too.
    List<Voicemail> voicemails = voicemailStore.getVoicemailsSorted(sortField, sortOrder, null);
    Map<String, String> contactNames = new HashMap<>();
    int numUpdated = 0;
    for (Voicemail vm : voicemails) {
      // Each number is looked up in the contacts once per pass. A missing display name is cached
      // as an empty value, so that number is not looked up again.
      if (!contactNames.containsKey(vm.getNumber())) {
        ContactUtils.ContactInfo contactInfo = ContactUtils.getContactInfo(vm.getNumber());
        contactNames.put(vm.getNumber(),
            contactInfo.getDisplayName() == null ? "" : contactInfo.getDisplayName());
      }
      String contactName = contactNames.get(vm.getNumber());
      // A voicemail with no contact name and a number that is not a possible phone number is
      // labelled with the app name.
      if (TextUtils.isEmpty(contactName)
          && !PhoneNumberNormalizer.getInstance().isPossibleNumber(vm.getNumber())) {
        contactName = ViewUtils.getAppName();
      }
      // No write happens when the old and new names are both empty or are equal.
      if ((TextUtils.isEmpty(vm.getContactName()) && TextUtils.isEmpty(contactName))
          || TextUtils.equals(vm.getContactName(), contactName)) {
        // Nothing to update
        continue;
      }
      VoicemailImpl updatedVoicemail =
          VoicemailImpl.createCopyBuilder(vm).setContactName(contactName).build();
      // The provider is resolved from the voicemail's own uri, not from this adapter's store. A
      // voicemail whose uri maps to no provider is skipped and not counted.
      SMVoicemailProvider provider =
          SMVoicemailProvider.getProvider(FolderAuthority.fromUri(vm.getUri()));
      if (provider != null) {
        VvmLog.debug("populateContactName: updating contact name to '%s' for %s", contactName,
            vm.getUri());
        provider.update(vm.getUri(), updatedVoicemail);
        numUpdated++;
      }
    }
    VvmLog.debug("populateContactName: Updated %d of %d voicemails in %s", numUpdated,
        voicemails.size(), DateTimeFormats.formatDuration(System.currentTimeMillis() - startTime));
    return numUpdated > 0;
  }

  public void reloadVoicemails(boolean refreshContactName) {
    VvmLog.debug("reloadVoicemails called from %s for %s",
        new Exception().getStackTrace()[1].getMethodName(), getFolder());

    loadVoicemails(refreshContactName);

    notifyDataSetChanged();
  }

  public void refreshIfSyncStateChanged() {
    // Reloads only when the developer-options state differs from the one recorded at the last
    // grouping.
    if (lastSyncState != VvmOverrideProperties.isDevOptionsEnabled()) {
      reloadVoicemails(false);
    }
  }

  /**
   * Reset and remove the current inline info view from this {@link RecyclerViewVoicemailAdapter}
   */
  @Override
  public void resetInlineInfo() {
    inlineInfoView = null;
    inlineInfoShown = false;
    // inlineInfoView is already cleared here, so the rebuild binds every row normally instead of
    // restoring the old inline view.
    if (reloadPending) {
      refreshFromItems();
      reloadPending = false;
    }
    infoViewListener.resetInlineInfo();
  }

  public boolean isAllSelected() {
    // totalCount counts only voicemails, so header rows do not prevent a full selection from
    // matching.
    return (selection.getSelectedCount() == totalCount);
  }

  public void setSearchFilter(VoicemailSearchFilter searchFilter) {
    this.searchFilter = searchFilter;
  }

  public void resetSearchFilter() {
    searchFilter = VoicemailFilters.createSearchFilter("");
  }

  /**
   * Sets the sort field, stores it in the preferences and reloads the voicemails.
   * Sorting by read state is applied as sorting by date.
   *
   * @param newSortField the new sort field
   */
  public void setSortField(String newSortField) {
    // we already sort like this
    if (sortField == newSortField) {
      return;
    }

    // "is_read" is never kept as the active field here; it is applied as "sent_date". The
    // preference still stores the requested value, so the next inbox adapter sorts by read state.
    sortField = "is_read".equals(newSortField) ? "sent_date" : newSortField;
    PreferenceStore.setVmSortColumn(newSortField);

    // After the mapping above, sortField can never be "is_read" here, so this always picks
    // DESCENDING.
    sortOrder = "is_read".equals(sortField)? VoicemailUris.SortOrder.ASCENDING : VoicemailUris.SortOrder.DESCENDING;
    reloadVoicemails(false);
  }

  public void onSwipeAction(RecyclerView.ViewHolder viewHolder, int swipeAction, int position) {
    // If something is being (or was just) selected for
    // inline interaction, then restore its view to the
    // normal state before proceeding with the current
    // request.  This is done so that swiping on item
    // "A" to display inline editing controls, followed
    // by a swipe on item "B" does not leave a trail of
    // the non-normal UI state for new items.
    if (!(viewHolder.itemView instanceof VoicemailInfoContainer)) {
      return;
    }

    // Check to make sure we have not already removed
    // the gesture target from the voicemail list.
    Voicemail voicemail = getVoicemailAt(position);
    if (voicemail == null) {
      return;
    }

    // Restore the previous selected item to its normal
    // view state, if necessary.
    if (selectedPosition >= 0) {
      // This must run before expandedVoicemailId is set below, because resetAndRefreshItem resets
      // it to -1.
      resetAndRefreshItem(selectedPosition);
    }

    // In the end, this will be the voicemail expanded into
    // its inline info view via the current swipe gesture.
    expandedVoicemailId = voicemail.getId();

    // Set the type of action conditionally based on
    // the direction of the swipe (4 is a left swipe, 8 a right swipe).
    if (swipeAction == 4) {
      // Swipe values other than 4 and 8 leave the previous action mode in place.
      actionMode = ACTION_MODE_REMOVE;
    } else if (swipeAction == 8) {
      actionMode = ACTION_MODE_SAVE;
    }

    // Expand the view of the voicemail for the new inline interaction.
    notifyItemChanged(position);
  }

  public void dismissInlineInfo() {
    if (inlineInfoView != null) {
      inlineInfoView.hideAudioControls();
    }
    resetInlineInfo();
  }

  /**
   * Restore the currently selected item, if any, to its normal view state.
   */
  public void resetSelectedItem() {
    if (selectedPosition >= 0) {
      resetAndRefreshItem(selectedPosition);
    }
  }

  public void resetAndRefreshItem(int position) {
    selectedPosition = -1;
    expandedVoicemailId = -1;
    notifyItemChanged(position);
  }

  public void clearSelection() {
    selection.clear();
  }

  /**
   * Return a {@link List} of selected voicemail uri ids as {@link String}s
   *
   * @return a {@link List} of selected voicemail uri ids as {@link String}s
   */
  public List<String> getSelectedIds() {
    List<String> selectedIds = new ArrayList<>(getSelectedCount());
    // Header positions and selected positions without a voicemail are skipped, so the result can
    // be shorter than getSelectedCount().
    for (int position = getItemCount() - 1; position >= 0; --position) {
      if (selection.isSelected(position)) {
        Voicemail voicemail = getVoicemailAt(position);
        if (voicemail != null) {
          selectedIds.add(String.valueOf(voicemail.getId()));
        }
      }
    }
    return selectedIds;
  }

  /**
   * Deletes all selected voicemails asynchronously. Pass in a {@link DeleteCallback} in order to
   * have code executed after deletion completes.
   * Deletion of the backing data set happens on a background thread. There is no guarantee as to
   * when the voicemails in this Adapter will be updated from the backing data set after this method
   * is called. One should use the passed in {@link DeleteCallback} to ensure a safe data set
   * reload after deletion.
   *
   * @param deleteCompleteCallback callback that executes on the UI thread after all deletions take
   *                               place
   * @return number of voicemails to delete
   */
  public int deleteSelected(DeleteCallback deleteCompleteCallback) {
    // Mark a delete as in progress for the current mode
    setModeFlag(true);

    addDeleteCallback(deleteCompleteCallback);
    // URIs and voicemails are collected on the calling thread before the selection is cleared
    // below, so the background delete never reads positions.
    List<Uri> deleteUris = new ArrayList<>();
    final List<Voicemail> deletedVoicemails = new ArrayList<>();
    // Going backwards in case positions change during deletion.
    for (int position = getItemCount() - 1; position >= 0; --position) {
      if (selection.isSelected(position)) {
        Voicemail voicemail = getVoicemailAt(position);
        if (voicemail != null) {
          deleteUris.add(voicemail.getUri());
          // Passed to the notifier after deletion when this is the inbox
          deletedVoicemails.add(voicemail);
        }
      }
    }

    // We handle refreshing UI and pending notifications after deletion completes.
    deleteVoicemailsAsync(deleteUris, new DeleteCallback() {
      @Override
      public void onDeleteComplete(int numDeleted) {
        // Runs on the main thread through the handler post in deleteVoicemailsAsync.
        setModeFlag(false);
        if (isInboxFolder()) {
          VoicemailNotifier.onVoicemailsDeleted(deletedVoicemails);
        } else if (isSavedFolder()) {
          // A saved-folder backup starts only when the store reports at least one deletion. Inbox
          // notifications are cleared for every collected voicemail.
          if (numDeleted > 0) {
            VvmLog.debug("deleteVMsAsync starting backup due to %d voicemails deleted",
                numDeleted);
            SMGDriveController.enqueueHeadlessBackupJob();
          }
        }

        // Let all registered callbacks in this class know that the
        // delete operation has completed
        for (DeleteCallback deleteCallback : pendingDeleteCallbacks) {
          VvmLog.debug("deleteVMsAsync onDeleteComplete deleted %d voicemails", numDeleted);
          deleteCallback.onDeleteComplete(numDeleted);
        }
        // Every registered callback, including ones added by other adapters, runs once and the
        // list is then emptied. Callers must register again for the next delete.
        pendingDeleteCallbacks.clear();
      }
    });

    // Unselect all items
    selection.clear();
    // Returns the number requested for deletion, known before the background delete ends. The
    // actual count reaches the callbacks.
    return deleteUris.size();
  }

  public FolderAuthority getFolder() {
    return voicemailStore.getSchema();
  }

  public VoicemailSelection getSelection() {
    return selection;
  }

  public VoicemailSearchFilter getSearchFilter() {
    return searchFilter;
  }

  public int getSelectedCount() {
    return selection.getSelectedCount();
  }

  public String getSortField() {
    return sortField;
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public int getUnreadCount() {
    return unreadCount;
  }

  public int getTotalCount() {
    return totalCount;
  }

  @Override
  public int getItemViewType(int position) {
    // Positions outside items return -1.
    Object o = getItemAt(position);
    if (o instanceof Voicemail) {
      return itemViewType;
    } else if (o instanceof VoicemailListSectionView.SectionItem) {
      return sectionViewType;
    }
    return -1;
  }

  @Override
  public VoicemailViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    FrameLayout view;
    if (viewType == itemViewType) {
      view = new VoicemailInfoContainer(viewGroup.getContext(), this);
      // The row is built here, not inflated, so it takes the list's width here (the play button at its end).
      view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
    } else if (viewType == sectionViewType) {
      view = new VoicemailListSectionView(viewGroup.getContext());
    } else {
      VvmLog.debug("Error unhandled viewType %d", viewType);
      view = null;
    }

    return new VoicemailViewHolder(longClickListener, view);
  }

  @Override
  public void onBindViewHolder(VoicemailViewHolder holder, int position) {

    View v = holder.itemView;
    if (v instanceof VoicemailInfoContainer) {
      Voicemail voicemail = getVoicemailAt(position);
      if (voicemail != null) {
        // If currently playing voicemail, then ensure that the inlineInfoView play
        // controls will be preserved even if the list shifts
        VoicemailInfoContainer viewgroup = (VoicemailInfoContainer) holder.itemView;
        // The inline view is matched by voicemail id rather than by object or position. A playing
        // item keeps its controls even after its row moves or updateItem replaces the voicemail
        // object.
        if ((inlineInfoView != null) && (inlineInfoView.getVM().getId() == voicemail.getId())) {
          viewgroup.setInlinePlaybackVoicemailInfoView(inlineInfoView);
        } else if ((inlineInfoView == null) || (inlineInfoView.getVM() != voicemail)) {
          viewgroup.showVoicemail(voicemail, selection.isSelected(position),
              lastSyncState, searchFilter.getFilterText());
        }

        // Setup the inline controls if this is the one with the info view.
        if (expandedVoicemailId == voicemail.getId()) {
          // Only the expanded row gets the swipe texts. Collapsed rows get the holder as click and
          // long-click listener, and onClick then reads holder.voicemail.
          bindInlineInfo(holder, position);
          viewgroup.getVoicemailInfoView().setActionLayoutVisibility(View.VISIBLE);
        } else {
          viewgroup.getVoicemailInfoView().setActionLayoutVisibility(View.GONE); // Do not expand swipe buttons if we are here
          viewgroup.getVoicemailInfoView().setOnClickListener(holder);
          viewgroup.getVoicemailInfoView().setOnLongClickListener(holder);

          // Setup the long and short click listeners for the clickable avatar,
          // which exists when this is in the collapsed state rather than expanded.
          View clickableAvatar = holder.itemView.findViewById(ViewIds.avatar);
          if (clickableAvatar != null) {
            clickableAvatar.setOnLongClickListener(holder);
            clickableAvatar.setOnClickListener(holder);
          }
        }

        // Save a reference to the voicemail of this item.
        holder.voicemail = voicemail;
      } else {
        VvmLog.debug("Error no voicemail found for pos " + position);
      }
    } else if (v instanceof VoicemailListSectionView) {
      VoicemailListSectionView.SectionItem item = getSectionAt(position);
      if (item != null) {
        ((VoicemailListSectionView) holder.itemView).setSectionData(item);
      }
    }
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    // Registration includes descendants, so a change under any child uri of the folder's content
    // uri reaches the observer. The observers are removed again in s, so they run only while
    // attached.
    AppApplication.getAppContext().getContentResolver().registerContentObserver(voicemailStore
            .getContentUri(),
        true, itemObserver);
    AppApplication.getAppContext().getContentResolver().registerContentObserver(voicemailStore
            .getAttachmentUri(),
        true, attachmentObserver);
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);
    AppApplication.getAppContext().getContentResolver().unregisterContentObserver(itemObserver);
    AppApplication.getAppContext().getContentResolver().unregisterContentObserver(attachmentObserver);
  }

  /**
   * Check if this {@link RecyclerViewVoicemailAdapter} is associated with the online mode
   * Useful to find out whether online mode is enabled
   *
   * @return true if this {@link RecyclerViewVoicemailAdapter} is associated with online mode
   */
  public boolean isOnline() {
    return voicemailStore.isAuthorityEnabled();
  }

  /**
   * Check if this {@link RecyclerViewVoicemailAdapter} is associated with the inbox folder
   *
   * @return true if this {@link RecyclerViewVoicemailAdapter} is associated with the inbox folder
   */
  public boolean isInboxFolder() {
    return getFolder() == FolderAuthority.INBOX;
  }

  /**
   * Check if this {@link RecyclerViewVoicemailAdapter} is associated with the saved folder
   *
   * @return true if this {@link RecyclerViewVoicemailAdapter} is associated with the saved folder
   */
  public boolean isSavedFolder() {
    return getFolder() == FolderAuthority.SAVED;
  }

  /**
   * Save all voicemails selected in this {@link RecyclerViewVoicemailAdapter}
   *
   * @return The number of voicemails that were saved by this operation
   */
  public int saveSelectedVoicemails() {
    int numVoicemailsSaved = 0;
    // Going backwards in case positions change during saving.
    for (int position = getItemCount() - 1; position >= 0; --position) {
      if (selection.isSelected(position)) {
        Voicemail voicemail = getVoicemailAt(position);
        if (voicemail != null) {
          try {
            // A failed move is logged and the loop continues with the remaining selected
            // voicemails.
            SMVoicemailProvider.moveToFolder(voicemail.getUri(), FolderAuthority.SAVED);
            FirebaseEvents.logSimpleEvent("OMTPVoicemailSaved");
            // Saving takes a voicemail out of the inbox, so its notification is cleared the same
            // way as after a delete.
            if (isInboxFolder()) {
              List<Voicemail> savedVoicemails = new ArrayList<>();
              savedVoicemails.add(voicemail);
              VoicemailNotifier.onVoicemailsDeleted(savedVoicemails);
            }
            ++numVoicemailsSaved;
          } catch (IOException err) {
            VvmLog.error("Exception moving %s to external db: %s", voicemail.getUri(), err);
          }
        }
      }
    }

    // The OMTP sync and the backup run once after the loop, and only if something was saved.
    if (numVoicemailsSaved > 0) {
      if (isInboxFolder()) {
        // Notify the OMTP service of the change in the local voicemails
        SMOmtpServiceHelper.syncLocalVoiceMail();
      }

      VvmLog.debug("saveSelectedVMs starting backup due to %d voicemails saved", numVoicemailsSaved);
      SMGDriveController.enqueueHeadlessBackupJob();
    }
    // The selection is cleared even when every move failed.
    selection.clear();

    return numVoicemailsSaved;
  }

  /**
   * Save the passed in {@link Voicemail} to the saved database
   *
   * @param vm voicemail to save
   */
  public void saveVoicemail(Voicemail vm) {
    if (vm == null) {
      return;
    }

    try {
      SMVoicemailProvider.saveVoicemail(vm.getUri());
      FirebaseEvents.logSimpleEvent("OMTPVoicemailSaved");
      if (isInboxFolder()) {
        List<Voicemail> savedVoicemails = new ArrayList<>();
        savedVoicemails.add(vm);
        VoicemailNotifier.onVoicemailsDeleted(savedVoicemails);
        // Notify the OMTP service of the change in the local voicemails
        SMOmtpServiceHelper.syncLocalVoiceMail();
      }
      VvmLog.debug("saveVM starting backup due to voicemail %d being moved to saved", vm.getId());
      // This backup starts for each single successful save.
      SMGDriveController.enqueueHeadlessBackupJob();
    } catch (IOException err) {
      VvmLog.error("Exception moving %s to external db: %s", vm.getUri(), err);
    }
  }

  /**
   * Request that all voicemails be selected in the UI
   */
  public void selectAll() {
    // Header rows are skipped; each voicemail is selected with both its position and its id.
    for (int position = getItemCount() - 1; position >= 0; --position) {
      Voicemail voicemail = getVoicemailAt(position);
      if (voicemail != null) {
        selection.selectItem(position, voicemail.getId(), true);
      }
    }
  }

  /**
   * @return the flag of the current (online or offline) mode, set while a delete is in progress.
   */
  public boolean getModeFlag() {
    if (isOnline()) {
      return onlineModeEnabled;
    } else {
      return offlineModeEnabled;
    }
  }

  @Override
  public void onInfoViewShown(VoicemailInfoView infoView) {
    if (inlineInfoView != null && inlineInfoView != infoView) {
      // if the it's not the same infoView that was shown
      inlineInfoView.hideAudioControls();
    }

    // Reference of voicemail info view that is currently expanded in this list
    inlineInfoView = infoView;
    // Flag that we have a voicemail info view expanded
    inlineInfoShown = true;
    // Notify all interested clients the voicemail info view has been shown
    infoViewListener.onInfoViewShown(infoView);

    // Apply a reload that was deferred while an info view was shown.
    if (reloadPending) {
      // reloadPending stays set here and is cleared only in resetInlineInfo.
      refreshFromItems();
    }
  }

  @Override
  public boolean isInlineInfoShown() {
    return inlineInfoShown;
  }

  @Override
  public void onDeleteRequested(final VoicemailInfoView infoView) {
    AlertDialog deleteDialog =
        new AlertDialog.Builder(infoView.getContext()).setTitle(StringIds.deleteDialogTitle)
            .setMessage(infoView.getContext().getString(StringIds.deleteDialogMessage))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                ArrayList<Uri> voicemailUriList = new ArrayList<>();
                voicemailUriList.add(infoView.getVM().getUri());
                // The delete runs synchronously in the dialog click, not through
                // deleteVoicemailsAsync, so neither the mode flags nor the registered delete
                // callbacks are involved.
                voicemailStore.deleteMany(voicemailUriList);
                notifyDataSetChanged();
                if (isInboxFolder()) {
                  // pass in the voicemail to remove any status bar notification attributed
                  // to the voicemail
                  List<Voicemail> voicemailsToUpdate = new ArrayList<>();
                  voicemailsToUpdate.add(infoView.getVM());
                  VoicemailNotifier.onVoicemailsDeleted(voicemailsToUpdate);
                }
                if (infoViewListener != null) {
                  infoViewListener.onDeleteRequested(infoView);
                }
              }
            }).create();

    deleteDialog.show();
  }

  @Override
  public boolean isSelectionActive() {
    return selection.isSelectionActive();
  }

  // Playback in a row expands it inline; its end or stop collapses it again. The rest is the
  // host's to decide.
  @Override
  public void onAudioExpanded(VoicemailInfoView vmInfoView) {
    onInfoViewShown(vmInfoView);
  }

  @Override
  public void onAudioCollapsed(VoicemailInfoView vmInfoView) {
    resetInlineInfo();
  }

  @Override
  public void onPlaybackFinished() {
    infoViewListener.onPlaybackFinished();
  }

  @Override
  public boolean isBusy() {
    return infoViewListener.isBusy();
  }

  @Override
  public boolean isInteractionBlocked() {
    return infoViewListener.isInteractionBlocked();
  }

  @SuppressWarnings("Convert2Lambda")
  public void bindInlineInfo(RecyclerView.ViewHolder viewHolder, final int position) {
    // Save a reference to the selected position in the list.
    selectedPosition = position;

    // get common view elements and set visibility
    final Context context = viewHolder.itemView.getContext();
    final TextView swipeLeftText = (TextView) viewHolder.itemView.findViewById(ViewIds.swipeLeftText);
    final TextView swipeRightText = (TextView) viewHolder.itemView.findViewById(ViewIds.swipeRightText);

    // Set the strings on the left and right sides of the expanded
    // item view, according to the action type expected for the desired
    // functionality.
    switch (actionMode) {
      // In save mode the left text saves and the right one cancels. In remove mode the right text
      // removes and the left one cancels. Any other actionMode leaves both texts unchanged.
      case ACTION_MODE_SAVE:
        swipeLeftText.setText(context.getResources().getString(StringIds.actionSave));
        swipeRightText.setText(context.getResources().getString(StringIds.actionCancel));
        break;
      case ACTION_MODE_REMOVE:
        swipeRightText.setText(context.getResources().getString(StringIds.actionRemove));
        swipeLeftText.setText(context.getResources().getString(StringIds.actionCancel));
        break;
    }
    // The listener captures the position at bind time, so the action applies to whatever voicemail
    // sits there when the text is clicked.
    swipeLeftText.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            String tag = swipeLeftText.getText().toString();
            handleInlineAction(context, tag, position);
          }
        });
    swipeRightText.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            String tag = swipeRightText.getText().toString();
            handleInlineAction(context, tag, position);
          }
        }
    );
  }

  private void handleInlineAction(Context context, String clickedText, int position) {

    String saveAction = context.getResources().getString(StringIds.actionSave);
    String deleteAction = context.getResources().getString(StringIds.actionRemove);
    String cancelAction = context.getResources().getString(StringIds.actionCancel);

    // The action is chosen by label text, so the save, remove and cancel strings must all differ
    // when case is ignored.
    if (saveAction.equalsIgnoreCase(clickedText)) {
      // We are saving the voicemail
      Voicemail vm = getVoicemailAt(position);
      if (vm != null) {
        // Dismissing first clears inlineInfoShown, so a change notification caused by the save is
        // handled at once instead of being deferred.
        dismissInlineInfo();
        saveVoicemail(vm);
        resetSelectionAt(position);
      }
    } else if (deleteAction.equalsIgnoreCase(clickedText)) {
      // We are deleting the voicemail
      Voicemail vm = getVoicemailAt(position);
      if (vm != null) {
        dismissInlineInfo();
        deleteVoicemail(vm);
        resetSelectionAt(position);
      }
    } else if (cancelAction.equalsIgnoreCase(clickedText)) {
      // We are cancelling the action, so we don't do anything
      // but we need to reset the swipe action
      resetAndRefreshItem(position);
    }
  }

  private void resetSelectionAt(final int position) {
    // Used after an inline action has moved the voicemail out of
    // this list at the specified position.
    selectedPosition = -1;
    expandedVoicemailId = -1;
    Voicemail removed = getVoicemailAt(position);
    if (removed != null) {
      updateItem(removed.getUri(), null);
    }
    notifyItemRemoved(position);
  }

  /**
   * Delete the passed in voicemail from the database
   *
   * @param voicemail to delete
   */
  private void deleteVoicemail(Voicemail voicemail) {
    if (voicemail == null) {
      // safety
      return;
    }

    try {
      // Any exception is caught and logged. Notifications and backup are then skipped for that
      // voicemail.
      voicemailStore.delete(voicemail.getUri());
      FirebaseEvents.logSimpleEvent("OMTPVoicemailRemovedSuccess");

      if (isInboxFolder()) {
        // Pass this list to the inbox screen to handle pending notifications that need
        // to be canceled.
        List<Voicemail> deletedVoicemails = new ArrayList<>();
        deletedVoicemails.add(voicemail);
        VoicemailNotifier.onVoicemailsDeleted(deletedVoicemails);
      }

      if (isSavedFolder()) {
        VvmLog.debug("deleteVM starting backup due to voicemail %d being deleted from saved",
            voicemail.getId());
        SMGDriveController.enqueueHeadlessBackupJob();
      }
    } catch (Exception err) {
      VvmLog.error("Exception deleting %s: %s", voicemail.getUri(), err);
    }
  }

  /**
   * Returns the {@link Object} at the specified position or null if it doesn't exist
   *
   * @param position position of the item to return
   * @return the {@link Object} at the specified position or null if it doesn't exist
   */
  private Object getItemAt(int position) {
    // Stale positions, for example after items shrank, return null here instead of throwing.
    if (position >= 0 && position < items.size()) {
      return items.get(position);
    }
    return null;
  }

  /**
   * Returns the {@link Voicemail} at the specified position or null if it doesn't exist
   *
   * @param position position of the item to return
   * @return the {@link Voicemail} at the specified position or null if it doesn't exist
   */
  private Voicemail getVoicemailAt(int position) {
    Object obj = getItemAt(position);
    return ((obj instanceof Voicemail) ? (Voicemail) obj : null);
  }

  /**
   * Returns the {@link VoicemailListSectionView.SectionItem} at the specified position or null if it doesn't exist
   *
   * @param position position of the item to return
   * @return the {@link VoicemailListSectionView.SectionItem} at the specified position or null if it doesn't exist
   */
  private VoicemailListSectionView.SectionItem getSectionAt(int position) {
    Object obj = getItemAt(position);
    return ((obj instanceof VoicemailListSectionView.SectionItem) ? (VoicemailListSectionView.SectionItem) obj : null);
  }

  /**
   * Start a non-blocking deletion of passed in voicemails. We pass in a completion callback to serve
   * as a hook to make any follow-up actions after the data set for this
   * {@link RecyclerViewVoicemailAdapter} is updated.
   *
   * @param ids the uris of the voicemails to delete
   * @param callback called on the UI thread with the number of deleted voicemails
   */
  private void deleteVoicemailsAsync(final List<Uri> ids, final DeleteCallback callback) {
    // Create a thread to hold the task so that we can get a callback when the work completes
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.submit(new Runnable() {
      @Override
      public void run() {
        // numDeleted stays 0 when deleteMany throws, and the completion callback still runs with
        // that 0, so the mode flag is cleared either way.
        int numDeleted = 0;
        try {
          numDeleted = voicemailStore.deleteMany(ids);
          VvmLog.debug("Deleted %d messages: ", numDeleted);
        } catch (Exception err) {
          VvmLog.error("Error deleting messages: " + err.getMessage());
          err.printStackTrace();
        }
        // Callback to execute on UI thread after deletions complete
        final int deletedCount = numDeleted;
        // The completion is posted to the main looper rather than run on the executor thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            callback.onDeleteComplete(deletedCount);
          }
        });

        // Log success metric for every message that we requested to delete
        for (int i = 0; i < ids.size(); ++i) {
          // One success event is logged per requested uri, independent of numDeleted.
          FirebaseEvents.logSimpleEvent("OMTPVoicemailRemovedSuccess");
        }
      }
    });
    executor.shutdown();
  }

  private static int daysInYearsBetween(int fromYear, int toYear) {
    Calendar cal = Calendar.getInstance();
    int days = 0;
    for (int year = Math.min(fromYear, toYear); year < Math.max(fromYear, toYear); year++) {
      cal.clear();
      cal.set(Calendar.YEAR, year);
      days += cal.getActualMaximum(Calendar.DAY_OF_YEAR);
    }
    return fromYear <= toYear ? days : -days;
  }

  /**
   * Rebuild the sections from the voicemails currently in the items list.
   */
  private void refreshFromItems() {
    // Regroups only the voicemails already in items, without querying the store. Headers are
    // discarded and rebuilt.
    List<Voicemail> newVoicemails = new ArrayList<>();

    for (Object obj : items) {
      if (obj instanceof Voicemail) {
        newVoicemails.add((Voicemail) obj);
      }
    }

    groupByField(newVoicemails);
    notifyDataSetChanged();
  }

  /**
   * Replaces the voicemail with the given uri by the passed in voicemail, or removes it from the
   * items if the passed in voicemail is null. The counts are updated afterwards.
   *
   * @param uri uri of the voicemail to update
   * @param voicemail the new voicemail, or null if it was removed
   * @return position of the updated item, or -1 if no item has this uri
   */
  protected int updateItem(Uri uri, Voicemail voicemail) {
    try {
      for (int position = 0; position < items.size(); position++) {
        Object obj = items.get(position);
        if (obj instanceof Voicemail && ((Voicemail) obj).getUri().equals(uri)) {
          if (voicemail != null) {
            items.set(position, voicemail);
            return position;
          }
          // Removal shifts every later position down by one. The returned position is the one the
          // removed voicemail had.
          items.remove(position);
          return position;
        }
      }
      return -1;
    } finally {
      // The counts are recomputed from items after every call, including a miss, so they always
      // match the list. totalCount and unreadCount count voicemails only, never headers.
      totalCount = 0;
      unreadCount = 0;
      for (Object obj : items) {
        if (obj instanceof Voicemail) {
          totalCount++;
          if (!((Voicemail) obj).isRead()) {
            unreadCount++;
          }
        }
      }
    }
  }

  /**
   * Rebuilds the items list with the section headers of the current sort field.
   *
   * @param newVoicemails the updated list of Voicemails to bind from
   */
  private void groupByField(List<Voicemail> newVoicemails) {
    // unreadCount is reset here and then counted by whichever grouping method runs. totalCount is
    // the number of voicemails, headers excluded.
    unreadCount = 0;
    totalCount = newVoicemails.size();
    // Records the developer-options state used for this grouping. refreshIfSyncStateChanged
    // compares against it.
    lastSyncState = VvmOverrideProperties.isDevOptionsEnabled();

    // Any sort field other than these three gives a list without headers.
    if (sortField.equals("sent_date")) {
      groupByDate(newVoicemails);
    } else if (sortField.equals("is_read")) {
      groupByReadState(newVoicemails);
    } else if (sortField.equals("from_number")) {
      groupByNumber(newVoicemails);
    } else {
      flatList(newVoicemails);
    }
  }

  /**
   * Method to add an unread and a read section header to the voicemail list.
   * Voicemails must be sorted with the unread ones first.
   *
   * @param newVoicemails {@link List} of {@link Voicemail} entries
   */
  private void groupByReadState(List<Voicemail> newVoicemails) {

    items = new ArrayList<>(newVoicemails.size());
    VoicemailListSectionView.SectionItem item;
    boolean newVm = false;
    boolean readVm = false;
    for (Voicemail vm : newVoicemails) {
      if (!vm.isRead()) {
        ++unreadCount;
      }
      // Each of the two headers appears at most once, at the first unread or first read voicemail.
      // Unread voicemails must therefore come before read ones.
      if (!newVm && !vm.isRead()) {
        item = new VoicemailListSectionView.SectionItem(AppApplication.getAppContext().getString(StringIds.sectionUnread));
        items.add(item);
        newVm = true;
      } else if (!readVm && vm.isRead()) {
        item = new VoicemailListSectionView.SectionItem(AppApplication.getAppContext().getString(StringIds.sectionRead));
        items.add(item);
        readVm = true;
      }
      //noinspection UnnecessaryLocalVariable
      Object voicemailItem = vm;
      items.add(voicemailItem);
    }
  }

  /**
   * Method to add section views to the voicemail list by date. Voicemails must be sorted by date.
   *
   * @param newVoicemails {@link List} of {@link Voicemail} entries
   */
  private void groupByDate(List<Voicemail> newVoicemails) {
    VoicemailListSectionView.SectionItem item;
    Calendar today = Calendar.getInstance();
    items = new ArrayList<>(newVoicemails.size());

    boolean todayToday = false;
    boolean recentItems = false;
    boolean olderItems = false;
    boolean pastItems = false;

    for (Voicemail vm : newVoicemails) {
      if (!vm.isRead()) {
        ++unreadCount;
      }
      Calendar vmCal = Calendar.getInstance();
      vmCal.setTimeInMillis(vm.getTimestampMillis());

      // The day difference is the length of each calendar year in between plus the day-of-year
      // difference. Example: today is day 10 and a voicemail is from day 360 of a 365-day previous
      // year, giving 365 + (10 - 360) = 15, which falls under Older.
      int numDaysOld = daysInYearsBetween(vmCal.get(Calendar.YEAR), today.get(Calendar.YEAR)) + (today.get(Calendar.DAY_OF_YEAR) - vmCal.get(Calendar.DAY_OF_YEAR));
      // Each header is added only the first time its bucket appears, so the input must already be
      // sorted by date. A negative value means a timestamp after today.
      if (!pastItems && numDaysOld < 0) {
        // It's from a date after today
        item = new VoicemailListSectionView.SectionItem(AppApplication.getAppContext().getString(StringIds.sectionFuture));
        items.add(item);
        pastItems = true;
      } else if (!todayToday && numDaysOld == 0) {
        // it's from today
        item = new VoicemailListSectionView.SectionItem(AppApplication.getAppContext().getString(StringIds.sectionToday));
        items.add(item);
        todayToday = true;
      } else if (!recentItems && numDaysOld > 0 && numDaysOld <= 7) {
        // It's been at least one day from today so, start the Recent section
        item = new VoicemailListSectionView.SectionItem(AppApplication.getAppContext().getString(StringIds.sectionRecent));
        // A voicemail exactly 7 days old opens Recent if no Recent header exists yet. Once Recent
        // exists, the next one at 7 days opens Older.
        items.add(item);
        recentItems = true;
      } else if (!olderItems && numDaysOld >= 7) {
        // It's been at least a week from today so 'Older section
        item = new VoicemailListSectionView.SectionItem(AppApplication.getAppContext().getString(StringIds.sectionOlder));
        items.add(item);
        olderItems = true;
      }
      //noinspection UnnecessaryLocalVariable
      Object voicemailItem = vm;
      items.add(voicemailItem);
    }
  }

  private void groupByNumber(final List<Voicemail> newVoicemails) {
    items = new ArrayList<>(newVoicemails.size());

    HashMap<String, VoicemailListSectionView.SectionItem> numbersList = new HashMap<>();

    for (Voicemail vm : newVoicemails) {
      if (!vm.isRead()) {
        ++unreadCount;
      }

      String number = PhoneNumberNormalizer.formatNumberForDisplay(vm.getNumber(), ViewUtils.getAppName());
      // Sections are keyed by the display-formatted number, so raw numbers that format the same
      // share one header. The header is added only at the first occurrence, which assumes
      // voicemails of one number are contiguous.
      if (!numbersList.containsKey(number)) {
        final VoicemailListSectionView.SectionItem section = new VoicemailListSectionView.SectionItem(number);
        // The header's index is taken before adding it, because the contact lookup completes later
        // and passes that index to l together with the updated header.
        final int sectionIndex = items.size();
        items.add(section);
        numbersList.put(number, section);

        ContactUtils.getContactInfoAsync(number, new ContactUtils.ContactLookupCallback() {

          @Override
          public void onContactInfo(ContactUtils.ContactInfo contactInfo) {
            // The header gets a second line only for a non-empty display name; otherwise it shows
            // the number alone.
            if (!TextUtils.isEmpty(contactInfo.getDisplayName())) {
              section.setText2(contactInfo.getDisplayName());
              notifyItemChanged(sectionIndex, section);
            }
          }
        });
      }
      //noinspection UnnecessaryLocalVariable
      Object voicemailItem = vm;
      items.add(voicemailItem);
    }
  }

  /**
   * Method to add the voicemails to the items array without section headers.
   *
   * @param newVoicemails {@link List} of {@link Voicemail} entries
   */
  private void flatList(List<Voicemail> newVoicemails) {
    items = new ArrayList<>(newVoicemails.size());

    for (Voicemail vm : newVoicemails) {
      if (!vm.isRead()) {
        ++unreadCount;
      }
      //noinspection UnnecessaryLocalVariable
      Object voicemailItem = vm;
      items.add(voicemailItem);
    }
  }

  /**
   * Updates the list when a voicemail of this folder changes.
   */
  private class ItemChangeObserver extends ContentObserver {
    public ItemChangeObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
      // A null uri matches no item in updateItem, so this always falls through to a full reload.
      onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
      Voicemail changedVoicemail = voicemailStore.getVoicemail(uri);
      VvmLog.debug("VoiceMailObserver.onChange: uri %s selfChange %b changedVM %s", uri,
          selfChange, changedVoicemail);
      // updateItem returns -1 when no listed voicemail has this uri, for example a newly arrived
      // one, so a full reload from the store is the only way to place it.
      int position = updateItem(uri, changedVoicemail);
      if (position == -1) {
        reloadVoicemails(false);
        return;
      }
      // While an info view is expanded the list is not rebuilt, so the expanded row does not move.
      // The rebuild is deferred through reloadPending instead.
      if (!isInlineInfoShown()) {
        if (changedVoicemail != null) {
          notifyItemChanged(position);
          return;
        }
        // A removed voicemail can leave its section header behind in items. Regrouping the
        // remaining voicemails drops headers that have no entries left.
        refreshFromItems();
        return;
      }
      // Rebuild the list once the inline info view is reset
      reloadPending = true;
    }
  }

  /**
   * Logs changes of the voicemail attachments.
   */
  private class AttachmentObserver extends ContentObserver {
    public AttachmentObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
      // Attachment changes are only logged; they never alter the list.
      onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
      VvmLog.debug("RecyclerViewVoicemailAdapter.AttachmentObserver attachment uri changed: %s", uri);
    }
  }

  /**
   * A ViewHolder describes an item view and metadata about its place within the RecyclerView.
   * A UI click listener is set for short clicks, and a separate ui long click listener signals
   * when the user aims to make selections.
   */
  public class VoicemailViewHolder extends SelectableViewHolder implements View.OnClickListener,
      View.OnLongClickListener {
    /**
     * Set on every bind of a voicemail row; onClick reads it for playback and the contact lookup.
     */
    Voicemail voicemail;

    private View.OnLongClickListener longClickHandler;

    /**
     * Every holder is built with this adapter's single selection instance.
     */
    VoicemailViewHolder(View.OnLongClickListener longClickHandler, View itemView) {
      super(itemView, selection);
      this.longClickHandler = longClickHandler;
    }

    @Override
    public void onClick(View v) {
      // The 500 ms guard is skipped while a selection is active, so quick taps that toggle several
      // items are all handled. Example: outside selection mode, a click at 1000 ms followed by one
      // at 1300 ms is dropped.
      if (System.currentTimeMillis() < (lastClickTime + 500)
          && !RecyclerViewVoicemailAdapter.this.infoViewListener.isSelectionActive()) {
        // Ignore this click event since it's too close to a previous click event
        VvmLog.debug("Double click detected, not handling this click event");
        return;
      }

      // Only clicks that pass the guard move the window forward, so a burst of dropped clicks does
      // not keep extending it.
      lastClickTime = System.currentTimeMillis();
      VoicemailInfoView selectedItem;
      // When the selection logic consumes the click, only the outer click listener is told. No
      // playback or contact action follows.
      if (selection.handleSelectionClick(this)) {
        RecyclerViewVoicemailAdapter.this.clickListener.onClick(v);
        return;
      }
      if (RecyclerViewVoicemailAdapter.this.inlineInfoShown == true) {
        // Currently either playing, or expanded for swipe actions.
        // Only a click on the expanded voicemail is expected.
        if (v.getId() == ViewIds.avatar) {
          // The avatar sits exactly four levels below its VoicemailInfoView, so this cast depends
          // on that nesting in the item layout. Adding or removing a wrapper between them breaks
          // it.
          selectedItem = (VoicemailInfoView) v.getParent().getParent().getParent().getParent();
        } else {
          selectedItem = (VoicemailInfoView) v;
        }

        // Start playback for the selected item.
        if (selectedItem != RecyclerViewVoicemailAdapter.this.inlineInfoView) {
          // A different item has been selected, so activate its
          // inline playback controls.
          if (RecyclerViewVoicemailAdapter.this.inlineInfoView != null) {
            RecyclerViewVoicemailAdapter.this.inlineInfoView.hideAudioControls();
          }
          selectedItem.startPlayback();
        }
        // Clicks on the currently expanded item are swallowed.
        return;
      }
      // Avatar clicks open the contact screen only when the listener reports nothing expanded and
      // no selection active. A null listener also allows it.
      if (v.getId() == ViewIds.avatar) {
        // If the voicemail info view is currently expanded or some items
        // are selected, we will prefer to not perform any action here.
        if (RecyclerViewVoicemailAdapter.this.infoViewListener == null
            || (!RecyclerViewVoicemailAdapter.this.infoViewListener.isInlineInfoShown()
            && !RecyclerViewVoicemailAdapter.this.infoViewListener.isSelectionActive())) {
          // Launch the create/edit contact screen
          String number = voicemail.getNumber();
          // Only possible phone numbers reach the contact screen, and they are converted to E.164
          // only after this check.
          if (PhoneNumberNormalizer.getInstance().isPossibleNumber(number)) {
            ContactUtils.showOrCreateContact(ViewUtils.findActivity(v),
                PhoneNumberNormalizer.getInstance().formatNumberToE164(number),
                101);
          } else {
            VvmLog.debug("Not opening show/create contact screen. '%s' is not a possible number",
                number);
          }
        }
      } else {
        launchPlayback(v, voicemail);
      }
    }

    private void launchPlayback(View v, Voicemail voicemail) {
      Activity parentActivity = ViewUtils.findActivity(v);
      Intent intent = new Intent(v.getContext(), PlaybackActivity.class);
      intent.putExtra("com.dallenia.vvm_ui.extra.VM_URI", voicemail.getUri());
      intent.putExtra("com.dallenia.vvm_ui.extra.LAUNCHED_FROM_ACTIVITY_NAME",
          NavigationUtils.getActivityNameForAnalytics(parentActivity));
      parentActivity.startActivityForResult(intent, 107);
    }

    @Override
    public boolean onLongClick(View v) {
      // The long click is reported as handled even while an info view is expanded, so no other
      // long-click handling runs then.
      if (!RecyclerViewVoicemailAdapter.this.isInlineInfoShown()) {
        longClickHandler.onLongClick(v);
        // Mark the long-clicked view as having been selected.
        RecyclerViewVoicemailAdapter.this.selection.setSelected(this, true);
      }

      // Return true, since the long-click has been explicitly handled
      return true;
    }
  }
}
