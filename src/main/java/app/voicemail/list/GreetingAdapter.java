package app.voicemail.list;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dallenia.common.voicemail.data.GreetingData;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;
import com.dallenia.vvm_ui.activities.GreetingPlaybackActivity;
import com.dallenia.vvm_ui.views.GreetingInfoView;

import java.util.ArrayList;
import java.util.List;

import app.resources.StringIds;
import core.AppGraph;
import greeting.VoicemailInfo;
import selection.SelectionHandler;

/**
 * The greetings list: the default greeting, then the greetings kept for the mailbox. A tap opens
 * the greeting (play, activate, delete); a long tap starts a selection for deleting several.
 */
public class GreetingAdapter extends RecyclerView.Adapter<GreetingAdapter.GreetingViewHolder>
        implements SelectionHandler.Listener {

    static final String DEFAULT_GREETING_UID = "DEFAULT_GREETING";

    private final Activity activity;
    private final View.OnLongClickListener longClickListener;
    private final SelectionHandler selectionHandler = new SelectionHandler(this);
    private final List<VoicemailInfo> greetings = new ArrayList<>();
    private boolean selectionMode;

    public <T extends Activity & View.OnLongClickListener> GreetingAdapter(T activity) {
        this.activity = activity;
        this.longClickListener = activity;
        reload();
    }

    public void reload() {
        greetings.clear();
        AppGraph graph = AppGraph.getInstance();
        greetings.add(graph.getGreetingHelper().getDefaultGreeting(
                activity.getString(StringIds.defaultGreetingName)));
        greetings.addAll(graph.getGreetingStore().getGreetings());
        notifyDataSetChanged();
    }

    /**
     * The service activates the greeting; the list shows the new active one once it is stored.
     */
    public void onGreetingActivated(String uid) {
        reload();
    }

    public void onGreetingDeleted(String uid) {
        for (int position = 0; position < greetings.size(); position++) {
            if (uid.equals(greetings.get(position).getUid())) {
                greetings.remove(position);
                notifyItemRemoved(position);
                return;
            }
        }
    }

    public SelectionHandler getSelectionHandler() {
        return selectionHandler;
    }

    public void enterSelectionMode() {
        selectionMode = true;
    }

    public void exitSelectionMode() {
        selectionMode = false;
        selectionHandler.clear();
    }

    public int getSelectedCount() {
        return selectionHandler.getSelectedCount();
    }

    /**
     * Asks the service to delete the selected greetings and takes them off the list. The default
     * greeting is not a stored one and is never deleted.
     */
    public void deleteSelected() {
        List<GreetingData> toDelete = new ArrayList<>();
        for (int position : selectionHandler.getSelectedPositions()) {
            VoicemailInfo greeting = greetings.get(position);
            if (!DEFAULT_GREETING_UID.equals(greeting.getUid())) {
                toDelete.add(greeting.toGreetingData());
                greetings.remove(position);
            }
        }
        selectionHandler.clear();
        notifyDataSetChanged();
        if (!toDelete.isEmpty()) {
            SMOmtpServiceHelper.deleteGreetings(toDelete.toArray(new GreetingData[0]));
        }
    }

    @Override
    public void onSelectionChanged(int position) {
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return greetings.size();
    }

    @Override
    public GreetingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        GreetingInfoView view = new GreetingInfoView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new GreetingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GreetingViewHolder holder, int position) {
        GreetingInfoView view = (GreetingInfoView) holder.itemView;
        view.setGreeting(greetings.get(position));
        view.setActivated(selectionHandler.isSelected(position));
    }

    class GreetingViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        GreetingViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (selectionMode) {
                selectionHandler.toggle(position);
                return;
            }
            VoicemailInfo greeting = greetings.get(position);
            Intent intent = new Intent(activity, GreetingPlaybackActivity.class);
            intent.putExtra("greeting_uid", greeting.getUid());
            intent.putExtra("greeting_active_extra", greeting.isActive());
            activity.startActivityForResult(intent, 102);
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getBindingAdapterPosition();
            if (!selectionMode && position != RecyclerView.NO_POSITION) {
                longClickListener.onLongClick(v);
                selectionHandler.toggle(position);
            }
            return true;
        }
    }
}
