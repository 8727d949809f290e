package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.SharedPreferences;

/** App-wide player preferences, kept in the app's default shared preferences. */
public final class PodcastPreferences
{
    /** Key of the player type (a PlayerType name). */
    public static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {}

    /** The stored player type; STREAM when none is stored or the stored name is unknown. */
    public static PlayerType getPlayerType(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, null);
        if (name != null)
        {
            try
            {
                return PlayerType.valueOf(name);
            }
            catch (IllegalArgumentException e)
            {
                // an old or unknown name: the default below
            }
        }
        return PlayerType.STREAM;
    }
}
