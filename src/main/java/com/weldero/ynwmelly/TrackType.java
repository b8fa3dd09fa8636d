package com.weldero.ynwmelly;

/**
 * A track's kind, as the res array Audio500536_track_types names it: a file that plays to its end
 * (an asset, a local or a remote file) or a live stream.
 */
public enum TrackType {
    FILE,
    STREAM;

    public boolean isStream( ) {
        return this == STREAM;
    }
}
