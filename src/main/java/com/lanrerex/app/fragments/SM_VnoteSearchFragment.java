package com.lanrerex.app.fragments;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.albebex.vvm.R;
import com.lanrerex.app.vnotes.CM_VnoteSearchResultsActivity;
import com.lanrerex.app.vnotes.VnoteManager;

/**
 * The search bar of the vnote lists: a submitted query opens the search results for it, and an
 * empty query with the back key closes the bar.
 */
public class SM_VnoteSearchFragment extends Fragment {

    public interface SearchListener {
        void onSearchDismissed();
    }

    private SearchListener searchListener;
    private int dirId = 3;
    private EditText searchField;

    public void setSearchListener(SearchListener listener) {
        searchListener = listener;
    }

    public void setDirId(int dirId) {
        this.dirId = dirId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        searchField = new EditText(inflater.getContext());
        searchField.setSingleLine(true);
        searchField.setHint(R.string.vnotes_search_hint);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                Intent intent = new Intent(getActivity(), CM_VnoteSearchResultsActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, searchField.getText().toString());
                startActivity(intent);
                return true;
            }
            return false;
        });
        searchField.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                    && searchField.length() == 0 && searchListener != null) {
                searchListener.onSearchDismissed();
                return true;
            }
            return false;
        });
        refreshTheme();
        return searchField;
    }

    public void resetSearch() {
        if (searchField != null) {
            searchField.setText("");
        }
    }

    /** Light text on the dark theme (2), dark text otherwise. */
    public void refreshTheme() {
        if (searchField != null) {
            boolean dark = VnoteManager.getInstance().resolveTheme() == 2;
            searchField.setTextColor(dark ? Color.WHITE : Color.BLACK);
            searchField.setHintTextColor(dark ? Color.LTGRAY : Color.GRAY);
        }
    }
}
