/*
 * Holds a track's text fields and its uri, and judges the track's kind from the uri alone. Remote
 * means an http or https prefix; asset means no leading slash and no colon. Tracks are Parcelable
 * so they can travel inside intents. Sameness is uri plus track type, never the title.
 */
package com.weldero.ynwmelly;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an http(s) URL for a remote track, an absolute path or file uri
 * for a local file, else an asset's name under the playlist folder.
 */
public class AudioItem implements Parcelable {
    /**
     * empty() hands out this one shared instance each time, rather than a new object.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public TrackType trackType;

    public AudioItem(final String uri, final String title, final String description,
                     final TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * Reads in exactly the order writeToParcel writes, ending with the type's name; the two
     * methods must change together.
     */
    protected AudioItem(final Parcel in) {
        title = in.readString( );
        artist = in.readString( );
        album = in.readString( );
        year = in.readString( );
        description = in.readString( );
        uri = in.readString( );
        // valueOf throws on a null or unknown name; writeToParcel writes trackType.name(), so its
        // own parcels carry a valid one.
        trackType = TrackType.valueOf(in.readString( ));
    }

    public static AudioItem empty( ) {
        return EMPTY;
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // Two nulls count as the same track; a null and a track do not.
        return a == null ? b == null : a.isSameTrack(b);
    }

    public boolean isRemote( ) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset( ) {
        // E.g. "songs/a.mp3" is an asset, while "/sdcard/a.mp3" and any uri with a scheme such as
        // "file:" or "http:" are not.
        return uri != null && !uri.startsWith("/") && !uri.contains(":");
    }

    /**
     * The asset's path: under the playlist folder, when there is one.
     */
    String getAssetPath(final String folder) {
        // E.g. folder "pop" and uri "a.mp3" give "pop/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    }

    public boolean isDownloadable( ) {
        // A remote track whose type is a stream is not downloadable.
        return isRemote( ) && !trackType.isStream( );
    }

    public boolean isSameTrack(final AudioItem other) {
        // Titles and the other text play no part, so the same uri with a new title is still the
        // same track.
        return other != null && trackType == other.trackType
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    @Override
    public int describeContents( ) {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(trackType.name( ));
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>( ) {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
