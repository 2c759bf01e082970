package com.lanrerex.integration.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A form built around one ListView with the id android.R.id.list, found in the content view (a
 * plain ListView is installed when no content view holds one). Clicks and long clicks on its rows
 * go to onListItemClick and onListItemLongClick.
 */
public class CM_ListForm extends CM_Form {

    protected ListView listView;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        bindListView();
    }

    private void bindListView() {
        View view = findViewById(android.R.id.list);
        if (!(view instanceof ListView) || view == listView) {
            return;
        }
        listView = (ListView) view;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick((ListView) parent, v, position, id);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                return onListItemLongClick((ListView) parent, v, position, id);
            }
        });
    }

    public ListView getListView() {
        if (listView == null) {
            bindListView();
            if (listView == null) {
                ListView list = new ListView(this);
                list.setId(android.R.id.list);
                setContentView(list);
                bindListView();
            }
        }
        return listView;
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    protected void onListItemClick(ListView list, View view, int position, long id) {
    }

    /**
     * @return true if the long click was consumed
     */
    protected boolean onListItemLongClick(ListView list, View view, int position, long id) {
        return false;
    }
}
