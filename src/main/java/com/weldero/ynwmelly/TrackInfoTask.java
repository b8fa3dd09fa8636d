package com.weldero.ynwmelly;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads a TrackInfo in the background and hands it to the listener on the main thread, unless the
 * task was cancelled first.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
    public interface Listener {
        void onTrackInfoLoaded(TrackInfo trackInfo);
    }

    private final Listener listener;

    protected TrackInfoTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        if (listener != null) {
            listener.onTrackInfoLoaded(trackInfo);
        }
    }

    /** Sets the track to read on the retriever; tasks that read embedded tags override it. */
    void setDataSource(final MediaMetadataRetriever retriever, final Params source)
            throws IOException {
    }

    /**
     * The embedded title and bitrate of the source's track, or TrackInfo.empty() when it has
     * neither or cannot be read.
     */
    TrackInfo readEmbedded(final Params source) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever( );
        try {
            setDataSource(retriever, source);
            final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (title == null && bitrate == null) {
                return TrackInfo.empty( );
            }
            final TrackInfo info = new TrackInfo( );
            info.streamTitle = title;
            if (bitrate != null) {
                // The retriever gives bit/s; the info dialog shows kbit/s as stream servers do.
                info.bitrate = Integer.parseInt(bitrate.trim( )) / 1000;
            }
            return info;
        } catch (final IOException | RuntimeException e) {
            return TrackInfo.empty( );
        } finally {
            try {
                retriever.release( );
            } catch (final IOException e) {
                // Nothing more to free.
            }
        }
    }
}
