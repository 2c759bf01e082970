package adapter;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The search results list: a VnoteListAdapter over the search cursor that marks the query in each
 * row and tells its listener when the results change.
 */
public class SenderVnoteAdapter extends VnoteListAdapter {

    public interface DataChangeListener {
        void onDataChanged();
    }

    private String query;
    private DataChangeListener senderListener;

    public SenderVnoteAdapter(Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
    }

    public void setSenderListener(DataChangeListener listener) {
        senderListener = listener;
    }

    public void setCursorWithQuery(Cursor newCursor, String query) {
        this.query = query;
        changeCursor(newCursor);
        if (senderListener != null) {
            senderListener.onDataChanged();
        }
    }

    /** The text shown highlighted in each row. */
    public String getSenderLabel() {
        return query;
    }
}
