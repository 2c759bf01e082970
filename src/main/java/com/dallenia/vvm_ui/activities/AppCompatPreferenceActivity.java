/*
 * Backs a framework PreferenceActivity with the AppCompat view layer by routing content views,
 * menu inflation, titles and lifecycle events through one lazily created AppCompatDelegate.
 * Content-view and menu calls go only to the delegate, while lifecycle hooks call both the
 * superclass and the delegate.
 */
package com.dallenia.vvm_ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

public abstract class AppCompatPreferenceActivity extends BasePreferenceActivity {

    private AppCompatDelegate delegate;

    /**
     * Creates the delegate on first use, with a null callback, and reuses it afterwards, so every
     * override below works with the same instance.
     */
    private AppCompatDelegate obtainDelegate() {
        if (this.delegate == null) {
            this.delegate = AppCompatDelegate.create(this, null);
        }
        return this.delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        obtainDelegate().addContentView(view, layoutParams);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return obtainDelegate().getMenuInflater();
    }

    @Override
    public Intent getParentActivityIntent() {
        return super.getParentActivityIntent();
    }

    @Override
    public void invalidateOptionsMenu() {
        obtainDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        obtainDelegate().onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // installViewFactory runs before the delegate's onCreate and before super.onCreate,
        // because the AppCompat view factory must be in place before any view is inflated.
        obtainDelegate().installViewFactory();
        obtainDelegate().onCreate(bundle);
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        obtainDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        obtainDelegate().onPostCreate(bundle);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        obtainDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        obtainDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Mirrors the title into the delegate so the AppCompat action bar shows it; the color
        // argument is not passed on.
        obtainDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        obtainDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        obtainDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        obtainDelegate().setContentView(view, layoutParams);
    }
}
