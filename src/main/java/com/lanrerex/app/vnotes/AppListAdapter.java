/*
 * Renders share targets as list rows, each showing an app's label and icon loaded through the
 * package manager. getView inflates a row only when no recycled view is passed in. It stores the
 * row's label and icon views in a ViewHolder attached as the view's tag, so recycled rows reuse
 * them.
 */
package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.albebex.vvm.R;

public class AppListAdapter extends ArrayAdapter<Object>
{
    Activity activity;
    Object[] items;
    LayoutInflater inflater;
    int layoutResId;

    public AppListAdapter(Activity _activity, int textViewResourceId, Object[] _items) {
        super(_activity, textViewResourceId, _items);
        activity = _activity;
        items = _items;
        layoutResId = textViewResourceId;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent){

        ViewHolder holder = null;
        View view = convertView;
        if (view == null)
        {
            // Inflated without a parent, so layout parameters from the parent ViewGroup are not
            // applied to the row root.
            view = inflater.inflate(layoutResId, null);

            holder = new ViewHolder();

            holder.label = ((TextView)view.findViewById(R.id.activityLabel));
            holder.icon = ((ImageView)view.findViewById(R.id.activityIcon));

            // The tag carries the holder, so a recycled convertView skips both findViewById
            // lookups in the else branch.
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)view.getTag();
        }

        // Every element of items must be a VnoteHelper.ShareTarget, because both lines cast
        // items[position] to that type before reading its application info.
        holder.label.setText(((VnoteHelper.ShareTarget) items[position]).resolveInfo.activityInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString());
        holder.icon.setImageDrawable(((VnoteHelper.ShareTarget) items[position]).resolveInfo.activityInfo.applicationInfo.loadIcon(activity.getPackageManager()));

        return view;
    }

    static class ViewHolder
    {
        TextView label;
        ImageView icon;
    }

}
