package com.weldero.ynwmelly;

/** A track's embedded artist, album and year. */
public class TrackTags {
    public String artist;
    public String album;
    public String year;
}
