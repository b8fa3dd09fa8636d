package com.weldero.ynwmelly;

import android.media.MediaMetadataRetriever;

/** Reads the embedded title and bitrate of a track given by its path (or uri). */
public class FileInfoTask extends TrackInfoTask<String> {
    public FileInfoTask(final Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(final MediaMetadataRetriever retriever, final String path) {
        retriever.setDataSource(path);
    }

    @Override
    protected TrackInfo doInBackground(final String... paths) {
        return readEmbedded(paths[0]);
    }
}
