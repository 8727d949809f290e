package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

/** Playback times as the mini player shows them. */
public final class TimeFormatter
{
    private TimeFormatter() {}

    /** "m:ss" below one hour, "h:mm:ss" from one hour on; a negative time shows as "0:00". */
    public static String format(int ms)
    {
        long seconds = Math.max(ms, 0) / 1000L;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.ROOT, "%d:%02d", minutes, seconds % 60);
    }
}
