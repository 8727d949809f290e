package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** SKELETON: base of the app's screens. */
public abstract class AndromoActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView();
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {}

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) { return true; }

    public void onDelayedAdLoad() {}

    protected void onToolbarSwatchReady(int vibrantColor, int dominantThemeColor) {}

    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    protected abstract boolean getHandleCustomWindowColor();
    public abstract String[] getParentClassNamesArray();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isParentReachable();
    protected abstract boolean isToolbarEnabled();

    public static class ParentChecker
    {
        public boolean isReachable(Activity activity, String theme) { return false; }
    }
}
