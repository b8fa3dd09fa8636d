package com.weldero.ynwmelly;

/** Told a track's tags once they are read; null when the track has none. */
public interface TrackTagsListener {
    void onTagsRead(TrackTags tags);
}
