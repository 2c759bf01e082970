/*
 * Backup and restore settings screen built on the shared base activity, with brand colours and
 * toolbar styling. While the screen is open, any scheduled backup is suspended. onCreate loads
 * brand colours before the base setup runs and cancels the scheduled backup, recording whether
 * that succeeded. onDestroy reschedules the backup only when this screen had cancelled one, and
 * applyTheme and setupToolbar supply brand styling through the base class hooks.
 */
package com.lanrerex.app.vnotes;

import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.audio2.BrandTheme;
import app.log2.VvmLog;
import app.ui.BrandColors;

import com.lanrerex.app.activities.FlavorActivity;
import com.albebex.vvm.R;
import com.dallenia.vvm_ui.activities.SettingsBackupRestoreActivity;

public class CM_MM1SettingsBackupRestoreActivity extends SettingsBackupRestoreActivity
{

    /**
     * True only if cancelScheduledBackup reported a cancellation, so onDestroy never schedules a
     * backup that was not pending.
     */
    private boolean cancelledBackup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        BrandColors.loadColors(FlavorActivity.getVvmBrandList());
        super.onCreate(savedInstanceState);

        cancelledBackup = VnoteManager.getInstance().cancelScheduledBackup();
    }

    @Override
    protected void onDestroy()
    {
        VvmLog.debug("CM_MM1SettingsBackupRestoreActivity onDestroy '%s'", this);
        super.onDestroy();
        if (cancelledBackup)
        {
            VnoteManager.getInstance().scheduleBackup();
        }
    }

    @Override
    protected void onPause()
    {
        VvmLog.debug("CM_MM1SettingsBackupRestoreActivity onPause '%s'", this);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        VvmLog.debug("CM_MM1SettingsBackupRestoreActivity onResume '%s'", this);
        super.onResume();
    }

    @Override
    protected void applyTheme()
    {
        BrandTheme.applyStatusBarColor(this);
    }

    @Override
    protected void setupToolbar()
    {
        // Set a Toolbar to replace the ActionBar.
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setBackgroundColor(BrandTheme.getPrimaryColor(getBaseContext()));
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Title and up arrow take the colour the MM1 screens give a toolbar on their primary.
        int textColor = BrandTheme.isWhiteToolbar() ? Color.WHITE : Color.BLACK;
        myToolbar.setTitleTextColor(textColor);
        // mutate() gives this icon its own drawable state, so the tint does not spread to other
        // users of the same shared drawable.
        myToolbar.getNavigationIcon().mutate().setTint(textColor);
    }
}
