package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/** Display names of the app's screens, parallel to R.array.activity_000_classes. */
public final class ActivityNames
{
    private ActivityNames() {}

    /**
     * The name at that index of R.array.activity_000_names; the app's name for -1 or any index
     * without a (non-empty) name.
     */
    public static String getName(Context context, int index)
    {
        String[] names = context.getResources().getStringArray(R.array.activity_000_names);
        if (index >= 0 && index < names.length && names[index] != null && names[index].length() > 0)
            return names[index];
        return context.getString(R.string.app_name);
    }
}
