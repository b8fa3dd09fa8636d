/*
 * Fetches a stream server's status page on TrackInfoTask's background thread and turns its one
 * comma-separated line into a TrackInfo. The page URL is built from the stream uri, read as UTF-8,
 * stripped of HTML, split into seven fields and parsed. A non-200 answer, an I/O error or a field
 * that is not a number gives TrackInfo.empty() instead.
 */
package com.weldero.ynwmelly;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's status page, /7.html at the stream uri's scheme, host and port. Its body
 * is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
 * the title last as it may hold commas. Any failure gives TrackInfo.empty().
 */
public class HtmlInfoTask extends TrackInfoTask<String> {
    public interface Callback {
        void onTrackInfo(TrackInfo trackInfo);

        void onError(String errorHtml, int code);
    }

    public HtmlInfoTask(final Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(final String... uris) {
        try {
            final Uri stream = Uri.parse(uris[0]);
            final URL page = new URL(stream.getScheme( ), stream.getHost( ), stream.getPort( ),
                    "/7.html");
            final HttpURLConnection connection = (HttpURLConnection) page.openConnection( );
            try {
                // The server answers other clients with the stream itself instead of the page.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Only 200 is read, so any other status, other 2xx codes included, gives the empty
                // info.
                if (connection.getResponseCode( ) != HttpURLConnection.HTTP_OK) {
                    return TrackInfo.empty( );
                }
                return parse(read(connection.getInputStream( )));
            } finally {
                connection.disconnect( );
            }
        } catch (final IOException | RuntimeException e) {
            return TrackInfo.empty( );
        }
    }

    private static String read(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream( );
            StreamUtils.copy(in, out);
            return out.toString("UTF-8");
        } finally {
            in.close( );
        }
    }

    private static TrackInfo parse(final String page) {
        // The split limit of 7 keeps commas in the title. Example: "<body>3,1,5,100,4,128,Song,
        // Live</body>" gives six numbers and the title "Song, Live".
        final String[] fields = Html.fromHtml(page).toString( ).trim( ).split(",", 7);
        if (fields.length < 7) {
            return TrackInfo.empty( );
        }
        final TrackInfo info = new TrackInfo( );
        info.currentListeners = Integer.parseInt(fields[0].trim( ));
        info.status = Integer.parseInt(fields[1].trim( ));
        info.peakListeners = Integer.parseInt(fields[2].trim( ));
        info.maxListeners = Integer.parseInt(fields[3].trim( ));
        info.uniqueListeners = Integer.parseInt(fields[4].trim( ));
        info.bitrate = Integer.parseInt(fields[5].trim( ));
        // Unlike the numbers, the title is not trimmed.
        info.streamTitle = fields[6];
        return info;
    }
}
