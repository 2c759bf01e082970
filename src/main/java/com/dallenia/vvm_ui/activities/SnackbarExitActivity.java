/*
 * Shows a custom snackbar in a task of its own and then ends the app's process. start launches it
 * by clearing any existing task, keeping it out of recents and turning off the animation, and it
 * passes the message and an optional icon resource. onCreate replaces the snackbar's default
 * contents with the snackbarExit layout and lifts it 50 dp off the bottom. After 4 seconds it
 * removes the task and calls System.exit(0).
 */
package com.dallenia.vvm_ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.dallenia.vvm_ui.R;

import app.resources.LayoutIds2;
import app.resources.ViewIds;

public class SnackbarExitActivity extends AppCompatActivity {

    public static void start(Activity activity, String message, int iconResourceId) {
        Intent intent = new Intent(activity, SnackbarExitActivity.class);
        // NEW_TASK together with CLEAR_TASK makes this the only activity in its task, clearing
        // whatever that task held before.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("message", message);
        intent.putExtra("icon_res_id", iconResourceId);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String message = getIntent().getStringExtra("message");
        // The message also goes to Snackbar.make, but that default view is removed below, so the
        // text shown comes from the inflated layout.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);

        ViewGroup snackBarGroup = (ViewGroup) snackbar.getView();
        snackBarGroup.setBackgroundColor(Color.TRANSPARENT);

        // Removing the default children and making the background transparent leaves only the
        // inflated layout visible.
        snackBarGroup.removeAllViews();
        View snackbarView = LayoutInflater.from(snackbar.getView().getContext()).inflate(LayoutIds2.snackbarExit, null);

        TextView snackBarText = snackbarView.findViewById(ViewIds.snackbarMessage);
        snackBarText.setText(message);

        // -1 marks a missing extra and falls back to the default icon.
        int customIcon = getIntent().getIntExtra("icon_res_id", -1);
        if (customIcon == -1) {
            customIcon = R.drawable.snackbarDefaultIcon;
        }
        ImageView snackBarIcon = snackbarView.findViewById(ViewIds.snackbarIcon);
        snackBarIcon.setImageResource(customIcon);

        snackBarGroup.addView(snackbarView);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) snackBarGroup.getLayoutParams();
        params.bottomMargin = dpToPx(50);
        snackBarGroup.setLayoutParams(params);

        snackbar.show();

        // After 4000 ms the task is removed and the process ends, so no part of the app stays
        // running once the message has been shown.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            finishAndRemoveTask();
            System.exit(0);
        }, 4000);
    }

    private int dpToPx(int dp) {
        // Scales by screen density and rounds, so 50 dp at density 2.625 is 131.25, which rounds
        // to 131 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
