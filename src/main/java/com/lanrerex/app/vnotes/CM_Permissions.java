/*
 * Shows the user which runtime permission groups the app still lacks, one row of an icon and two
 * texts per group, then sends them on to the inbox. onCreate checks each permission in turn. It
 * shows the platform icon for a missing group, hides the row of a granted one, and clears
 * allGranted whenever something is missing. If nothing is missing the screen closes at once.
 * Otherwise the OK button or the back key closes it, each logging a different outcome, and both
 * launch the inbox and finish the task.
 */
package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import analytics.VoicemailEventLogger;
import app.audio2.BrandTheme;
import androidx.core.content.ContextCompat;
import com.albebex.vvm.R;
import remoteconfig.RemoteConfigManager;

public class CM_Permissions extends Activity
{
    /**
     * Looks up the platform permission group of this name and loads its icon; an unknown group
     * name is caught and yields null.
     */
    private Drawable loadPermissionIcon(String permission)
    {
        PackageManager pm = getPackageManager();

        try {
            PermissionGroupInfo info = pm.getPermissionGroupInfo(permission, PackageManager.GET_META_DATA);

            return info.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private void showPermissionIcon(int imageContacts, String permission)
    {
        ImageView image = (ImageView)findViewById(imageContacts);
        Drawable icon = loadPermissionIcon(permission);

        // On null the image view keeps whatever image the layout gave it.
        if (icon != null)
            image.setImageDrawable(icon);
    }

    Button okButton;

    /**
     * Back counts as declining: it logs the result as false, yet still continues to the inbox and
     * removes this task so the user cannot return here.
     */
    @Override
    public void onBackPressed() {
        VoicemailEventLogger.clearPermissions();
        VoicemailEventLogger.logGivePermissionOk(false);
        VnoteHelper.launchInbox(CM_Permissions.this);
        finishAndRemoveTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks it up.
        VnoteHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        boolean allGranted = true;
        setContentView(R.layout.permissions);
        BrandTheme.applyStatusBarColor(this);

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
        {
            showPermissionIcon(R.id.imageContacts, "android.permission-group.CONTACTS");

            allGranted = false;
        } else
        {
            findViewById(R.id.imageContacts).setVisibility(View.GONE);
            findViewById(R.id.textContacts1).setVisibility(View.GONE);
            findViewById(R.id.textContacts2).setVisibility(View.GONE);
        }

        // Location is only asked about when remote config enables ads; with ads off the row is
        // hidden even if the permission is missing.
        if (RemoteConfigManager.isAdsEnabled() && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            showPermissionIcon(R.id.imageLocation, "android.permission-group.LOCATION");

            allGranted = false;
        } else
        {
            findViewById(R.id.imageLocation).setVisibility(View.GONE);
            findViewById(R.id.textLocation1).setVisibility(View.GONE);
            findViewById(R.id.textLocation2).setVisibility(View.GONE);
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            showPermissionIcon(R.id.imagePhone, "android.permission-group.PHONE");

            allGranted = false;
        } else
        {
            findViewById(R.id.imagePhone).setVisibility(View.GONE);
            findViewById(R.id.textPhone1).setVisibility(View.GONE);
            findViewById(R.id.textPhone2).setVisibility(View.GONE);
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
        {
            showPermissionIcon(R.id.imageSMS, "android.permission-group.SMS");

            allGranted = false;
        } else
        {
            findViewById(R.id.imageSMS).setVisibility(View.GONE);
            findViewById(R.id.textSMS1).setVisibility(View.GONE);
            findViewById(R.id.textSMS2).setVisibility(View.GONE);
        }

        // The nearby devices row is hidden unconditionally and never affects allGranted.
        findViewById(R.id.imageNearbyDevices).setVisibility(View.GONE);
        findViewById(R.id.textNearbyDevices1).setVisibility(View.GONE);
        findViewById(R.id.textNearbyDevices2).setVisibility(View.GONE);

        // The notifications permission only exists from TIRAMISU on, so older devices take the
        // else branch and hide the row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            showPermissionIcon(R.id.imageNotifications, "android.permission-group.NOTIFICATIONS");

            allGranted = false;
        } else {
            findViewById(R.id.imageNotifications).setVisibility(View.GONE);
            findViewById(R.id.textNotifications1).setVisibility(View.GONE);
            findViewById(R.id.textNotifications2).setVisibility(View.GONE);
        }

        okButton = (Button)findViewById(R.id.okButton);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VoicemailEventLogger.clearPermissions();
                VoicemailEventLogger.logGivePermissionOk(true);

                VnoteHelper.launchInbox(CM_Permissions.this);
                finishAndRemoveTask();
            }
        });

        // When every check passed, the screen is skipped without logging an OK result; only the
        // logged permissions are cleared.
        if (allGranted)
        {
            VoicemailEventLogger.clearPermissions();
            VnoteHelper.launchInbox(CM_Permissions.this);
            finishAndRemoveTask();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the back key through onBackPressed and consumes it, so the same logging and
        // navigation run as for the system back callback.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
