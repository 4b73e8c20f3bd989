package com.mivorio.dev230101.app214421;

/**
 * What a track info fetch found. The numbers come from a Shoutcast status page and stay 0 for a
 * file. empty() is one shared value meaning nothing was found: the screen compares with ==.
 */
public class TrackMetadata
{
    private static final TrackMetadata EMPTY = new TrackMetadata(null, 0, 0, 0, 0, 0, 0);

    public final int currentListeners;
    public final int streamStatus; // 0 offline, otherwise online
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate; // kbit/s

    private final String songTitle;

    /**
     * The numbers are in the order of the Shoutcast status page. A null title is kept as "".
     */
    TrackMetadata(String songTitle, int currentListeners, int streamStatus, int peakListeners,
                  int maxListeners, int uniqueListeners, int bitrate)
    {
        this.songTitle = songTitle != null ? songTitle : "";
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
    }

    public static TrackMetadata empty()
    {
        return EMPTY;
    }

    /**
     * Never null, "" when there is no title.
     */
    public String getSongTitle()
    {
        return songTitle;
    }
}
