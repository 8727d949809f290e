package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** How the player plays a track; names are stored in preferences. */
public enum PlayerType
{
    /** The platform MediaPlayer, streaming or playing assets and files. */
    STREAM
}
