/*
 * STAND-IN for the ad service, which is not rebuilt here: it shows no ad, leaves the banner
 * area empty and lets the screen's code run.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader
{
    private AdLoader() {}

    /** Leaves the banner area empty. */
    public static void loadBanner(Activity activity, LinearLayout bannerArea)
    {
        if (bannerArea != null)
            bannerArea.removeAllViews();
    }

    /** There is no ad to refresh. */
    public static void refresh()
    {
    }
}
