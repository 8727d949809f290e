package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate has the subclass set its layout and, when the toolbar is
 * enabled, makes the layout's Toolbar (R.id.toolbar) the action bar, with up navigation only when
 * a parent screen is reachable. Once the screen is set up it reports the toolbar swatch (-1, -1:
 * no colour of its own, so the subclass keeps the theme's colours), and afterwards, once, asks
 * for the delayed ad load on the main thread.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView();

        if (isToolbarEnabled())
        {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                {
                    boolean up = isParentReachable();
                    actionBar.setDisplayHomeAsUpEnabled(up);
                    actionBar.setHomeButtonEnabled(up);
                }
            }
        }
    }

    /**
     * Runs after the subclass's onCreate (and any state restore), so the whole layout exists when
     * the swatch is reported.
     */
    @Override
    protected void onPostCreate(Bundle bundle)
    {
        super.onPostCreate(bundle);

        onToolbarSwatchReady(-1, -1);
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the layout of the screen; called by onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
    }

    /**
     * What a subclass's onCreateOptionsMenu returns through once it has inflated its items. The base
     * adds no items of its own, so flag has nothing to switch; true lets the menu show.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /** Up goes to the parent screen, and only when one is reachable. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            String parent = isParentReachable() ? ParentChecker.findParent(this) : null;
            if (parent != null)
            {
                Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once, on the main thread, some time after the screen is set up. */
    public void onDelayedAdLoad() {}

    /**
     * The toolbar's colours: vibrantColor for the toolbar, dominantThemeColor for the controls;
     * -1 for either means none.
     */
    protected void onToolbarSwatchReady(int vibrantColor, int dominantThemeColor) {}

    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    protected abstract boolean getHandleCustomWindowColor();
    public abstract String[] getParentClassNamesArray();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isParentReachable();
    protected abstract boolean isToolbarEnabled();

    /**
     * Whether another screen of the app (one of activity_000_classes, other than the asking one,
     * declared in the manifest) can be reached as a parent.
     */
    public static class ParentChecker
    {
        public boolean isReachable(Activity activity, String theme)
        {
            return findParent(activity) != null;
        }

        /** The full class name of the first reachable parent screen, or null. */
        static String findParent(Activity activity)
        {
            String own = activity.getClass().getName();
            for (String name : activity.getResources().getStringArray(R.array.activity_000_classes))
            {
                String cls = activity.getPackageName() + "." + name;
                if (cls.equals(own))
                    continue;
                Intent intent = new Intent().setClassName(activity, cls);
                if (intent.resolveActivityInfo(activity.getPackageManager(), 0) != null)
                    return cls;
            }
            return null;
        }
    }
}
