package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.albebex.vvm.R;

/**
 * The playback screen's importance spinner: the labels low, high, note and none, in that order,
 * each drop-down entry in its importance colour.
 */
public class ImportanceAdapter extends ArrayAdapter<String> {

    private static final int[] COLORS = {R.color.importance_low, R.color.importance_high, R.color.importance_note};

    public ImportanceAdapter(Context context, String[] labels) {
        super(context, android.R.layout.simple_spinner_item, labels);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // No recycling, so the "none" entry never keeps a colour from another entry.
        View view = super.getDropDownView(position, null, parent);
        if (view instanceof TextView && position < COLORS.length) {
            ((TextView) view).setTextColor(getContext().getColor(COLORS[position]));
        }
        return view;
    }
}
