package app.ui.choice;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.albebex.vvm.R;

import java.util.Vector;

public class ChoiceListAdapter extends ArrayAdapter<ChoiceItem> {

    private Context context;

    public ChoiceListAdapter(Context context, Vector<ChoiceItem> choiceItems) {
        // Text view id 0 leaves the row to the base class only for null items; every other row is
        // built in getView.
        super(context, R.layout.muliti_line_choice_list_item, 0, choiceItems);
        this.context = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ChoiceItem choiceItem = getItem(position);

        // A null item falls back to ArrayAdapter's own row.
        if(null == choiceItem) {
            return super.getView(position, convertView, parent);
        }

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null)
        {
            convertView = new RadioItemView(context, R.layout.muliti_line_choice_list_item, LayoutInflater.from(context));
        }

        // Setup the text view with the value
        TextView title = convertView.findViewById(R.id.choice_title);
        // A null or empty title hides the title line instead of leaving a blank gap.
        boolean shouldHide = TextUtils.isEmpty(choiceItem.getTitle());
        title.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
        title.setText(choiceItem.getTitle());

        TextView description = convertView.findViewById(R.id.choice_description);
        shouldHide = TextUtils.isEmpty(choiceItem.getDescription());
        // The layout may lack a description view; if so, the description is skipped.
        if(null != description) {
            description.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
            description.setText(choiceItem.getDescription());
        }

        return convertView;
    }
}
