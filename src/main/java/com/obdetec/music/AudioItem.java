package com.obdetec.music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a path inside the assets when it has no scheme, or an
 * http(s) URL for a remote file or a live stream; the stream kind comes from the track type.
 */
public class AudioItem implements Parcelable
{
    public enum Stream
    {
        FILE, LIVE;

        public boolean isLive()
        {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Stream stream = Stream.FILE;

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Stream.FILE);

    public AudioItem(String uri, String title, String description, Stream stream)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.stream = stream != null ? stream : Stream.FILE;
    }

    private AudioItem(Parcel in)
    {
        this(in.readString(), in.readString(), in.readString(), Stream.valueOf(in.readString()));
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isRemote()
    {
        String u = uri != null ? uri.toLowerCase() : "";
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isAsset()
    {
        // No scheme at all means a path inside the app's assets.
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    public boolean isCacheable()
    {
        return isRemote() && !stream.isLive();
    }

    /**
     * Trims the uri and drops a trailing slash, so "http://host/a.mp3/ " and "http://host/a.mp3"
     * compare equal. Null stays null.
     */
    public static String normalizeUri(String uri)
    {
        if (uri == null)
            return null;
        String u = uri.trim();
        while (u.endsWith("/"))
            u = u.substring(0, u.length() - 1);
        return u;
    }

    /**
     * Equal items, or two items whose normalized uris match ignoring case.
     */
    public static boolean sameItem(AudioItem a, AudioItem b)
    {
        if (a == null || b == null)
            return a == b;
        if (a.equals(b))
            return true;
        return a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem)o;
        return EqualityUtils.equal(uri, other.uri) && EqualityUtils.equal(title, other.title)
                && EqualityUtils.equal(description, other.description) && stream == other.stream;
    }

    @Override
    public int hashCode()
    {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(stream.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
