package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the uri is the file name inside the playlist's folder
 * (Playlist.folder); for a remote file or a live stream it is the web address.
 */
public class AudioItem implements Parcelable
{
    /** The names are the strings of R.array.Audio531265_track_types and of the playlist file. */
    public enum Type
    {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() { return this == LIVE_STREAM; }
    }

    public String title;
    public String uri;
    public String artist;
    public String album;
    public String genre;
    public String description;
    public Type type = Type.ASSET;

    public AudioItem() {}

    public AudioItem(String title, String uri, String description, Type type)
    {
        this.title = title; this.uri = uri; this.description = description; this.type = type;
    }

    /** A sound shipped in the app's assets. */
    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /** A remote file that can be downloaded into the cache: neither an asset nor a live stream. */
    public boolean isDownloadable()
    {
        return type == Type.REMOTE;
    }

    /** Whether the uri is a web link (http or https). */
    public boolean hasLink()
    {
        if (uri == null)
            return false;
        String lower = uri.trim().toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** The same track: both null, or the same uri and type (titles and tags may differ). */
    public static boolean isSame(AudioItem a, AudioItem b)
    {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        return ObjectUtils.equal(a.uri, b.uri) && a.type == b.type;
    }

    /** The part of the uri after its last '/' (the whole uri when it has none); "" for null. */
    public static String getFileName(String uri)
    {
        if (uri == null)
            return "";
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    /** An item with no uri, title or tags, standing for "no track". */
    public static AudioItem empty()
    {
        return new AudioItem();
    }

    @Override
    public String toString()
    {
        return "AudioItem[" + type + " " + uri + " \"" + title + "\"]";
    }

    @Override public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(genre);
        out.writeString(description);
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.uri = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.genre = in.readString();
            item.description = in.readString();
            String type = in.readString();
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
