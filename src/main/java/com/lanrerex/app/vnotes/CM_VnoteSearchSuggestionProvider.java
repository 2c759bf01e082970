/*
 * Sets up the platform's recent-search suggestion store under a fixed authority, recording queries
 * only.
 */
package com.lanrerex.app.vnotes;

import android.content.SearchRecentSuggestionsProvider;

public class CM_VnoteSearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public CM_VnoteSearchSuggestionProvider() {
        setupSuggestions("com.lanrerex.app.vnotes.SuggestionProvider", DATABASE_MODE_QUERIES);
    }
}
