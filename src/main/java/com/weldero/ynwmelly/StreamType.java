package com.weldero.ynwmelly;

/**
 * How remote tracks are played: streamed as they play, or downloaded to the cache first.
 */
public enum StreamType {
    STREAM,
    DOWNLOAD
}
