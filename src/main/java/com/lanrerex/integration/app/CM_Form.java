package com.lanrerex.integration.app;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.albebex.vvm.R;

import app.permission.PermissionHelper;

/**
 * Base of the vnotes forms (inbox chain, record and forward forms). A form whose layout holds the
 * toolbar gets it as its action bar, which the inbox chain reads through getSupportActionBar. The
 * answers to the permissions these forms ask for through PermissionHelper go back to it.
 */
public class CM_Form extends SM_AppCompatActivity {

    private Toolbar actionBarToolbar;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar instanceof Toolbar && getSupportActionBar() == null) {
            setSupportActionBar((Toolbar) toolbar);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.handlePermissionResults(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A form that sets the same toolbar again keeps the action bar it has: a second one over that
     * toolbar would take its title as fixed, and the form's setTitle would no longer show.
     */
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        if (toolbar != null && toolbar == actionBarToolbar) {
            return;
        }
        actionBarToolbar = toolbar;
        super.setSupportActionBar(toolbar);
    }
}
