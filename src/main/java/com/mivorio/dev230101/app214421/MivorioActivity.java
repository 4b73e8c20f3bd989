package com.mivorio.dev230101.app214421;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView(), then,
 * when the toolbar is enabled, shows the Up arrow for a reachable parent and reports the toolbar
 * colour. The delayed ad load runs once, some time after the first start.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    private static final long AD_LOAD_DELAY_MILLIS = 2000L;

    private final Handler handler = new Handler();
    private boolean adLoadScheduled;

    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public final void run()
        {
            onDelayedAdLoad();
        }
    };

    /**
     * Sets the screen's layout. Called from onCreate, so the views exist once super.onCreate
     * returns.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * A detail screen always leads back to the list it came from, so it gets the Up arrow.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True when the window's status bar takes the toolbar's colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the toolbar's colour is known. A swatch of -1 means the colour comes from the
     * theme rather than from a swatch.
     */
    protected abstract void onToolbarSwatchReady(int swatch, int color);

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Runs once, AD_LOAD_DELAY_MILLIS after the first onStart.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled())
        {
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());

                TypedValue value = new TypedValue();

                if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true))
                {
                    if (getHandleCustomWindowColor())
                    {
                        getWindow().setStatusBarColor(value.data);
                    }

                    onToolbarSwatchReady(-1, value.data);
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (!adLoadScheduled)
        {
            adLoadScheduled = true;
            handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
        }
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacks(delayedAdLoad);

        super.onDestroy();
    }

    /**
     * The Up arrow goes back to the screen below.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the title in the toolbar, when the toolbar is enabled.
     */
    protected void setToolbarTitle(int resId)
    {
        if (isToolbarEnabled())
        {
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null)
            {
                actionBar.setTitle(resId);
            }
        }
    }

    /**
     * Finishes a menu the subclass has inflated. With hideWhenEmpty set, a menu without visible
     * items is not shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideWhenEmpty)
    {
        boolean show = super.onCreateOptionsMenu(menu);

        if (hideWhenEmpty && !menu.hasVisibleItems())
        {
            show = false;
        }

        return show;
    }

    public static class NavigationHelper
    {
        /**
         * In the material navigation style, the toolbar's Up arrow leads back to the screen this
         * one was started from, so there is a parent only when the activity is not its task's
         * root.
         */
        public boolean isParentReachable(Activity activity, String style)
        {
            return "material".equals(style) && activity != null && !activity.isTaskRoot();
        }
    }
}
