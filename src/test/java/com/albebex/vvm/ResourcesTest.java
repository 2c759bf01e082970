package com.albebex.vvm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)

public class ResourcesTest {

    @Test
    public void inboxLayoutHoldsTheSummaryIdsThatTheInboxLooksUpByNumber() {
        ContextThemeWrapper context = new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), R.style.AppTheme_Light);
        View root = LayoutInflater.from(context).inflate(R.layout.activity_vnote, null);

        // CM_VnoteInbox.initViews: slot 0 is layout 2131362472, icon 2131362473, count 2131362474
        View layout = root.findViewById(2131362472);
        assertNotNull(layout);
        assertTrue(layout instanceof RelativeLayout);
        assertTrue(root.findViewById(2131362474) instanceof TextView);
        assertNotNull(root.findViewById(R.id.toolbar));
    }
}
