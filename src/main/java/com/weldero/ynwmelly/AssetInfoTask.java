/*
 * Hands the metadata reader only this asset's slice of the packed app file, and releases the
 * descriptor on the background thread once reading ends.
 */
package com.weldero.ynwmelly;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the embedded title and bitrate of an asset track, then closes its descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(final Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(final MediaMetadataRetriever retriever, final AssetFileDescriptor asset) {
        // Offset and length confine the retriever to this asset's bytes, since the descriptor's
        // file can hold other assets as well.
        retriever.setDataSource(asset.getFileDescriptor( ), asset.getStartOffset( ),
                asset.getLength( ));
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... assets) {
        try {
            // Only the first descriptor is read; the finally block closes it even when reading
            // throws.
            return readEmbedded(assets[0]);
        } finally {
            try {
                assets[0].close( );
            } catch (final IOException e) {
                // Already read.
            }
        }
    }
}
