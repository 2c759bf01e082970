/*
 * Adapts a VnoteCache to a list so each row shows a cached voice note, or a loading placeholder
 * when the cache has no entry yet at that position. getView creates or recycles a row, keeps its
 * child views in an ItemViewHolder stored as the row's tag, and then binds it. When the hosting
 * Context is a CM_VnoteLazyLoadForm, binding copies the list's checked state into bit 4 of the
 * note's flags. A click on a row's icon toggles that row's checked state and updates the icon's
 * spoken description.
 */
package com.lanrerex.app.vnotes;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.choice.CheckBoxItemView;
import app.logging.DebugLog;
import font.TypefaceSpans;

import com.albebex.vvm.R;

public class VnoteListAdapter extends BaseAdapter implements View.OnClickListener {
    private int layoutResId;
    private Context context;
    private VnoteCache dataSource;
    private LayoutInflater inflater;
    private boolean placeholderMode = false;
    private boolean enabled = true;
    private Cursor cursor;
    /**
     * Only written by reloadInterval, which copies the interval from VnoteManager.
     */
    private int cachedInterval = 0;
    private int cursorSize;
    /**
     * Stays null in placeholder mode or when the Context is not a CM_VnoteLazyLoadForm.
     */
    private CM_VnoteLazyLoadForm form = null;

    public VnoteListAdapter(Context context, int layoutResId, VnoteCache dataSource, int cursorSize,
            boolean placeholderMode) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.dataSource = dataSource;
        this.layoutResId = layoutResId;
        this.cursorSize = cursorSize;
        this.placeholderMode = placeholderMode;
        this.cursor = null;
        // Preferences are refreshed once here, and only for a real form that is not in placeholder
        // mode.
        if (!placeholderMode && context instanceof CM_VnoteLazyLoadForm) {
            form = (CM_VnoteLazyLoadForm) context;
            form.updateFromPrefs();
        } else {
            form = null;
        }
        setEnabled(enabled);
    }

    /**
     * Exceptions from the cache or from the views are caught and logged, so one bad row never
     * breaks the list's drawing.
     */
    private void bindView(int position, View view, CM_VnoteLazyLoadForm.ItemViewHolder holder) {
        try {
            CachedVnoteInfo info = null;
            info = dataSource.getItemAt(position);
            if (info != null && this.context instanceof CM_VnoteLazyLoadForm) {

                long flags;
                CM_VnoteLazyLoadForm vnoteLoad = (CM_VnoteLazyLoadForm) context;
                flags = info.getFlags();
                // Adjust selection status
                if (vnoteLoad.isItemChecked(position)) {
                    info.setFlags(flags | 4L);
                } else if ((flags & 4L) > 0) {
                    info.setFlags(flags - 4L);
                }
            }

            if (info != null) {
                info.bindView(context, holder.titleText, holder.subtitleText, holder.timeText,
                        holder.statusText, holder.iconView, holder.contentLayout, null, null, null);
            } else {
                // Show place holder
                Typeface tf = TypefaceSpans.getTypeface(VnoteManager.getAppContext(), "regular");
                holder.titleText.setTypeface(tf);
                holder.titleText.setText(R.string.dialog_message_loading);
                holder.iconView.setVisibility(View.INVISIBLE);
                holder.timeText.setVisibility(View.INVISIBLE);
                holder.subtitleText.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            DebugLog.logInfo(Log.ERROR, "Failed bindView in during saved renedering vnote info, Reason[" + e + "]");
            e.printStackTrace();
        }
    }

    /**
     * Creates the row view and fills the holder with its child views.
     */
    private View newView(Context context, ViewGroup parent, CM_VnoteLazyLoadForm.ItemViewHolder holder, int pos) {
        View view;

        // Both branches must produce a layout with the same child ids, because the lookups below
        // apply to either view.
        if (placeholderMode) {
            view = new CheckBoxItemView(this.context, layoutResId);
        } else {
            view = inflater.inflate(layoutResId, parent, false);
        }

        holder.contentLayout = (RelativeLayout) view.findViewById(R.id.listItemContainer);
        holder.actionLayout = (RelativeLayout) view.findViewById(R.id.listItem);
        holder.titleText = (TextView) view.findViewById(R.id.name);
        holder.timeText = (TextView) view.findViewById(R.id.summaryText);
        holder.statusText = (TextView) view.findViewById(R.id.summaryTime);
        holder.subtitleText = (TextView) view.findViewById(R.id.msgDateTime);
        holder.iconView = (ImageView) view.findViewById(R.id.photo);
        // The adapter handles icon clicks itself, in onClick.
        holder.iconView.setOnClickListener(this);
        // getView reads this tag back when the row view is recycled.
        view.setTag(holder);
        return view;

    }

    /**
     * Tries loadAt on positions position through position+count-1 and stops at the first one that
     * returns true. For example, position 10 with count 5, where loadAt(12) succeeds, tries 10, 11
     * and 12 only. Returns false when count is zero or no load succeeds.
     */
    boolean bindRange(int position, int count, Cursor cr) {
        boolean vnoteLoaded = false;
        for (int index = 0; index < count; index++) {
            vnoteLoaded = dataSource.loadAt(position + index, cr, context);
            if (vnoteLoaded) {
                break;
            }
        }
        return vnoteLoaded;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void reloadInterval() {
        cachedInterval = VnoteManager.getInstance().getCacheInterval();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getCount() {
        // The row count comes from the cache, not from the cursor.
        return dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        cursor.moveToPosition(position);
        return cursor;
    }

    @Override
    public long getItemId(int position) {
        return dataSource.getIdAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        CM_VnoteLazyLoadForm.ItemViewHolder holder;

        if (convertView == null) {
            // There is no view to recycle, so a new holder is filled in by newView.
            holder = new CM_VnoteLazyLoadForm.ItemViewHolder();
            view = newView(context, parent, holder, position);
        } else {
            view = convertView;
            holder = (CM_VnoteLazyLoadForm.ItemViewHolder) view.getTag();
        }
        // The holder's position is updated on every call, because a recycled view may now stand
        // for a different row.
        holder.position = position;
        bindView(position, view, holder);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Only an icon whose tag is a CachedVnoteInfo reacts; any other tag is ignored.
        Object object = view.getTag();

        if (object instanceof CachedVnoteInfo) {
            CachedVnoteInfo cachedVnoteInfo = (CachedVnoteInfo) object;

            if (context instanceof CM_VnoteLazyLoadForm) {
                CM_VnoteLazyLoadForm vnoteForm = (CM_VnoteLazyLoadForm) context;
                AbsListView lv = vnoteForm.getListView();
                // The note's status value is used as the list position whose checked state is
                // toggled.
                int offset = cachedVnoteInfo.getStatus();
                boolean checked = lv.isItemChecked(offset);
                lv.setItemChecked(offset, !checked);

                Resources r = context.getResources();
                String contactSelected = r.getString(R.string.contacticonselected_string);
                // update content description
                if (!checked) {
                    view.setContentDescription(String.format(contactSelected, cachedVnoteInfo.getContactName()));
                } else {
                    view.setContentDescription(context.getString(R.string.contacticon_string));
                }
            }
        }
    }

}
