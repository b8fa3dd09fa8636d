package com.weldero.ynwmelly;

/**
 * What is known of a track beyond its playlist entry: a stream server's status (status, listener
 * counts, bitrate in kbit/s and the title now playing) or a file's embedded title and bitrate.
 * empty() is the one shared "nothing known" instance; callers compare it by identity.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo( );

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle;

    public static TrackInfo empty( ) {
        return EMPTY;
    }

    /** The title now playing, or "" when there is none. */
    public String getStreamTitle( ) {
        return streamTitle != null ? streamTitle : "";
    }
}
