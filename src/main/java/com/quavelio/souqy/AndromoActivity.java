package com.quavelio.souqy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen through {@link #setContentView()}, makes its
 * toolbar the action bar and adds the About and Settings items to every options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether the parent screens of an activity are part of this app.
     */
    public static class ParentChecker {
        /**
         * True when a class named in the activity's parent class names is an activity of this
         * app. The style name does not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not one of ours
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Called with the colours of a toolbar swatch; no screen of this app has artwork to take one from. */
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Adds the shared items to a menu the screen has filled; a detail screen gets none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        if (!isDetail) {
            menu.add(Menu.NONE, R.id.settings, Menu.CATEGORY_SECONDARY, R.string.settings);
            menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.about:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return true;
            case R.id.settings:
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new AndromoPreferencesFragment())
                        .addToBackStack(null)
                        .commit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
