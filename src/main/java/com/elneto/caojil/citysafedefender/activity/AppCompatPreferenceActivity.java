/*
 * Adds AppCompat's action bar and themed widgets to a PreferenceActivity by routing content-view,
 * menu, title and lifecycle calls through a lazily created AppCompatDelegate. The delegate must
 * get installViewFactory and onCreate before the framework's onCreate, so that AppCompat inflation
 * covers the first layout. After that it receives each lifecycle event once the framework has
 * handled it. Subclasses use getSupportActionBar and setSupportActionBar in place of the framework
 * action bar.
 */
package com.elneto.caojil.citysafedefender.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    private AppCompatDelegate delegate;

    /**
     * Creates the delegate with no callback on first use and then reuses it, so every override
     * below works on the same instance.
     */
    private AppCompatDelegate getAppCompatDelegate() {
        if (this.delegate == null) {
            this.delegate = AppCompatDelegate.create(this, null);
        }
        return this.delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getAppCompatDelegate().addContentView(view, layoutParams);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getAppCompatDelegate().getMenuInflater();
    }

    public ActionBar getSupportActionBar() {
        return getAppCompatDelegate().getSupportActionBar();
    }

    @Override
    public void invalidateOptionsMenu() {
        getAppCompatDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getAppCompatDelegate().onConfigurationChanged(configuration);
    }

    /**
     * Order matters here: the view factory must be installed before super.onCreate, which can
     * inflate views, or those views miss AppCompat styling.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        getAppCompatDelegate().installViewFactory();
        getAppCompatDelegate().onCreate(bundle);
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getAppCompatDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getAppCompatDelegate().onPostCreate(bundle);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getAppCompatDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getAppCompatDelegate().onStop();
    }

    /**
     * Passes the new title to the delegate so the AppCompat action bar, which draws its own title,
     * stays in step.
     */
    @Override
    protected void onTitleChanged(CharSequence charSequence, int i) {
        super.onTitleChanged(charSequence, i);
        getAppCompatDelegate().setTitle(charSequence);
    }

    /**
     * Content goes through the delegate so it can wrap the view in its decor, which holds the
     * support action bar.
     */
    @Override
    public void setContentView(int i) {
        getAppCompatDelegate().setContentView(i);
    }

    @Override
    public void setContentView(View view) {
        getAppCompatDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getAppCompatDelegate().setContentView(view, layoutParams);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getAppCompatDelegate().setSupportActionBar(toolbar);
    }
}
