package com.dallenia.vvm_ui.activities;

import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;
import com.dallenia.vvm_ui.R;

/**
 * The blocked folder's voicemail list.
 */
public class BlockedRecyclerViewActivity extends BaseRecyclerViewActivity {

    @Override
    protected FolderAuthority getFolder() {
        return FolderAuthority.BLOCKED;
    }

    @Override
    protected int getTitleRes() {
        return R.string.blueui_blocked_title;
    }
}
