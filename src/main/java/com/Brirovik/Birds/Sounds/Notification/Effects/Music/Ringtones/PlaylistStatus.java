package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** What Audio531265_PlaylistManager last did with the playlist file; names are stored in preferences. */
public enum PlaylistStatus
{
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
