package com.mivorio.dev230101.app214421;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One sound of a playlist. An asset's uri is relative to its playlist's folder; a remote file or
 * a live stream has a full address.
 */
public class AudioItem implements Parcelable
{
    /**
     * Kind of an item, from the words of R.array.Audio20784_track_types.
     */
    public enum MediaType
    {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /**
         * "asset", "remote" or "stream", in any case. A missing or unknown word is an asset.
         */
        public static MediaType fromTrackType(String word)
        {
            String type = word != null ? word.trim().toLowerCase(Locale.US) : "";

            if ("remote".equals(type))
            {
                return REMOTE;
            }
            else if ("stream".equals(type))
            {
                return LIVE_STREAM;
            }

            return ASSET;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public MediaType mediaType;

    public AudioItem(String uri, String title, String description, MediaType mediaType)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    protected AudioItem(Parcel in)
    {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();

        String type = in.readString();
        mediaType = type != null ? MediaType.valueOf(type) : null;
    }

    boolean isRemote()
    {
        return mediaType == MediaType.REMOTE || mediaType == MediaType.LIVE_STREAM;
    }

    /**
     * Only a remote file can be downloaded; a live stream has no end.
     */
    boolean isDownloadable()
    {
        return mediaType == MediaType.REMOTE;
    }

    boolean isAsset()
    {
        return mediaType == MediaType.ASSET;
    }

    /**
     * Stands in for "no item": every text is empty, so nothing compares equal to a real track.
     */
    static AudioItem empty()
    {
        return new AudioItem("", "", "", MediaType.ASSET);
    }

    /**
     * Brings two spellings of one address to the same text: surrounding blanks, percent escapes,
     * the default port of http (80) or https (443) and trailing slashes are dropped. Letter case
     * is kept; callers compare the results ignoring case.
     */
    static String normalizeUri(String uri)
    {
        if (uri == null)
        {
            return null;
        }

        String normalized = Uri.decode(uri.trim());

        normalized = normalized.replaceFirst("(?i)^(http://[^/?#:]+):80(?=[/?#]|$)", "$1");
        normalized = normalized.replaceFirst("(?i)^(https://[^/?#:]+):443(?=[/?#]|$)", "$1");

        while (normalized.endsWith("/"))
        {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return normalized;
    }

    /**
     * True when both items are there and name the same sound (normalised uris equal ignoring
     * case).
     */
    static boolean matches(AudioItem a, AudioItem b)
    {
        if (a == null || b == null || a.uri == null || b.uri == null)
        {
            return false;
        }

        return a == b || normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof AudioItem))
        {
            return false;
        }

        AudioItem other = (AudioItem) o;

        return ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && mediaType == other.mediaType;
    }

    @Override
    public int hashCode()
    {
        return java.util.Arrays.hashCode(new Object[] { title, description, uri, artist, album, year, mediaType });
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(mediaType != null ? mediaType.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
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
