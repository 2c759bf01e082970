package adapter;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrerex.app.vnotes.VnoteCache;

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

    /**
     * The rows of the new cursor become the list: their ids are indexed in a fresh cache, whose
     * entries are then loaded from the cursor as rows come into view. Results are read as
     * internal-storage rows (folder 3).
     */
    public void setCursorWithQuery(Cursor newCursor, String query) {
        this.query = query;
        VnoteCache results = new VnoteCache(3);
        results.updateIndex(newCursor);
        setDataSource(results);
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
