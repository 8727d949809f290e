package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

/** SKELETON: one track of a playlist. */
public class AudioItem implements Parcelable
{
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

    public boolean isAsset() { return false; }
    public boolean isDownloadable() { return false; }
    public boolean hasLink() { return false; }
    public static boolean isSame(AudioItem a, AudioItem b) { return false; }
    public static String getFileName(String uri) { return ""; }
    public static AudioItem empty() { return new AudioItem(); }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel out, int flags) {}
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override public AudioItem createFromParcel(Parcel in) { return new AudioItem(); }
        @Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
