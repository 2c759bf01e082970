package app.selection;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row that can be marked in a {@link VoicemailSelection}.
 */
public class SelectableViewHolder extends RecyclerView.ViewHolder {
    private final VoicemailSelection selection;

    public SelectableViewHolder(View itemView, VoicemailSelection selection) {
        super(itemView);
        this.selection = selection;
    }

    /**
     * Rebinds the row so that it shows its current selected state.
     */
    void refresh() {
        RecyclerView.Adapter<?> adapter = getBindingAdapter();
        int position = getBindingAdapterPosition();
        if (adapter != null && position != RecyclerView.NO_POSITION) {
            adapter.notifyItemChanged(position);
        }
    }
}
