package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/** SKELETON */
public final class PodcastPreferences
{
    private PodcastPreferences() {}

    public static PlayerType getPlayerType(Context context) { return PlayerType.STREAM; }
}
