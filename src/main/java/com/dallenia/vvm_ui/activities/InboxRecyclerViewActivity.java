package com.dallenia.vvm_ui.activities;

import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;
import com.dallenia.vvm_ui.R;

/**
 * The inbox folder's voicemail list.
 */
public class InboxRecyclerViewActivity extends BaseRecyclerViewActivity {

    @Override
    protected FolderAuthority getFolder() {
        return FolderAuthority.INBOX;
    }

    @Override
    protected int getTitleRes() {
        return R.string.blueui_inbox_title;
    }
}
