package com.dallenia.vvm_ui.activities;

import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;
import com.dallenia.vvm_ui.R;

/**
 * The saved folder's voicemail list.
 */
public class SavedRecyclerViewActivity extends BaseRecyclerViewActivity {

    @Override
    protected FolderAuthority getFolder() {
        return FolderAuthority.SAVED;
    }

    @Override
    protected int getTitleRes() {
        return R.string.blueui_saved_title;
    }
}
