package android.support.v4.view;

import android.view.MenuItem;

import com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.R;

/**
 * Shows and hides the refresh item's progress: b(item) puts an indeterminate progress bar in
 * place of the item as its action view, a(item) takes it away again.
 */
public final class g
{
    private g() {}

    /** Shows an indeterminate progress as the item's action view. */
    public static void b(MenuItem item)
    {
        if (item != null)
            item.setActionView(R.layout.refresh_progress);
    }

    /** Removes the progress, so the item shows as itself again. */
    public static void a(MenuItem item)
    {
        if (item != null)
            item.setActionView(null);
    }
}
