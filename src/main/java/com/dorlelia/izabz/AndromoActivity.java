/*
 * Base screen: onCreate sets the subclass's content view, installs the layout's R.id.toolbar as
 * the action bar when the subclass enables it, and shows Up only if a parent screen can be found.
 * Pressing Up asks NavigationHelper for the first loadable Activity class among
 * getParentClassNamesArray, brings it forward and finishes this screen. onDelayedAdLoad is queued
 * on the decor view, so an override runs after onCreate has returned.
 */
package com.dorlelia.izabz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the content view, a toolbar with the screen's title, Up navigation to
 * a parent screen and the ad hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById below, because the toolbar lives in the layout the
        // subclass sets here.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Called with the colors of the toolbar's swatch; -1 when there is none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    public boolean onSupportNavigateUp() {
        Class<?> parent = NavigationHelper.findParent(this);
        if (parent != null) {
            // FLAG_ACTIVITY_CLEAR_TOP reuses a parent instance already in the task and finishes
            // the screens above it, rather than stacking a new copy.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // Finishes even when no parent was found, so Up then just closes this screen; returning
        // true marks the navigation as handled.
        finish();
        return true;
    }

    /**
     * Finds the screen that Up leads to: the first of the parent class names that is a screen of
     * this app other than the current one.
     */
    public static class NavigationHelper {

        /**
         * Tries the names in order and skips any that fail to load, that name this activity's own
         * class or that are not Activity subclasses; for example ["a.Missing", "a.ThisScreen",
         * "a.Home"] yields a.Home, and an empty array gives null.
         */
        static Class<?> findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException ignored) {
                }
            }
            return null;
        }

        public boolean isParentReachable(Activity activity, String navigationStyle) {
            // False for any activity that is not an AndromoActivity, since only those declare
            // parent names.
            return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
        }
    }

    public static class ParentChecker extends NavigationHelper {

        public boolean isReachable(Activity activity, String navigationStyle) {
            return isParentReachable(activity, navigationStyle);
        }
    }
}
