package com.lanrerex.app.vnotes;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.albebex.vvm.R;
import com.lanrerex.integration.app.CM_App;
import com.lanrerex.integration.app.CM_Form;

import app.net.UpgradeManager;

/**
 * The update screen opened from the settings' upgrade item: the running version, the update that
 * the last check found (its description) and a button that starts it.
 */
public class CM_VnoteUpdateForm extends CM_Form implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vnote_update_form);
        ((TextView) findViewById(R.id.update_version)).setText(String.format(getString(R.string.app_version), CM_App.getBuildVariant()));
        boolean available = UpgradeManager.getInstance().isUpgradeAvailable();
        String description = UpgradeManager.getCachedDescription();
        ((TextView) findViewById(R.id.update_description)).setText(available && description != null
                ? description : getString(R.string.dialog_title_no_upgrade_available));
        Button button = (Button) findViewById(R.id.update_button);
        button.setEnabled(available);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        VnoteManager.getInstance().startUpgrade(this);
    }
}
