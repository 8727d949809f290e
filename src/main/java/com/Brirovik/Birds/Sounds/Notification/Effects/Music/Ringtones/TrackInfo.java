package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What a track info task found out about a track: the stream server's status and listener counts
 * (live streams), the bitrate in kbps and the song title. none() is the one shared "nothing found"
 * instance; the activity compares results with it by reference.
 */
public class TrackInfo
{
    private static final TrackInfo NONE = new TrackInfo();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    public TrackInfo()
    {
    }

    public TrackInfo(String songTitle, int bitrate)
    {
        setSongTitle(songTitle);
        this.bitrate = bitrate;
    }

    /** The song title, "" when there is none (never null). */
    public String getSongTitle()
    {
        return songTitle;
    }

    public void setSongTitle(String songTitle)
    {
        this.songTitle = songTitle != null ? songTitle.trim() : "";
    }

    public static TrackInfo none()
    {
        return NONE;
    }
}
