package android.support.v4.view;

import android.view.MenuItem;

/** SKELETON: shows and hides the refresh item's progress. */
public final class g
{
    private g() {}

    public static void b(MenuItem item) {}
    public static void a(MenuItem item) {}
}
