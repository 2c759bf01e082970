package com.lanrerex.integration.app;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.albebex.vvm.R;

/**
 * Base of the vnotes forms (inbox chain, record and forward forms). A form whose layout holds the
 * toolbar gets it as its action bar, which the inbox chain reads through getSupportActionBar.
 */
public class CM_Form extends SM_AppCompatActivity {

    private Toolbar layoutToolbar;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar instanceof Toolbar && getSupportActionBar() == null) {
            setSupportActionBar((Toolbar) toolbar);
            layoutToolbar = (Toolbar) toolbar;
        }
    }

    /**
     * A form that sets the layout's toolbar again keeps the action bar it has: a second one on the same
     * toolbar would keep showing the first title, whatever setTitle the form sets after.
     */
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        if (toolbar != layoutToolbar) {
            super.setSupportActionBar(toolbar);
        }
    }
}
