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
        // Text view id 0 is never used by the base class; every row is built in getView.
        super(context, R.layout.muliti_line_choice_list_item, 0, choiceItems);
        this.context = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ChoiceItem choiceItem = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null)
        {
            convertView = new RadioItemView(context, R.layout.muliti_line_choice_list_item, LayoutInflater.from(context));
        }

        // A null item shows the row with its title and description hidden.
        if(null == choiceItem) {
            convertView.findViewById(R.id.choice_title).setVisibility(View.GONE);
            View emptyDescription = convertView.findViewById(R.id.choice_description);
            if(null != emptyDescription) {
                emptyDescription.setVisibility(View.GONE);
            }
            return convertView;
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
