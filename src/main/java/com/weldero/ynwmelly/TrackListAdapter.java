/*
 * Binds one RecyclerView row per item of the held Playlist. onBindViewHolder fills the title from
 * getItem, then asks the playlist whether the position is current to set the row's activated state
 * and the optional now-playing view. setPlaylist swaps or refreshes the list and redraws every
 * row; a null playlist shows no rows. Each TrackHolder registers itself as its row's click and
 * context-menu listener and forwards the row's position, read at event time, to the listener the
 * constructor was given.
 */
package com.weldero.ynwmelly;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list, one per playlist item: its title, and a mark on the playlist's
 * current track. A tap goes to the TrackClickListener; a long press opens the activity's context
 * menu, filled in by the ContextMenuListener.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    private final LayoutInflater inflater;
    private final ContextMenuListener contextMenuListener;
    private final TrackClickListener trackClickListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public TrackListAdapter(final Context context, final ContextMenuListener contextMenuListener,
                            final TrackClickListener trackClickListener, final Playlist playlist,
                            final int rowLayoutRes) {
        inflater = LayoutInflater.from(context);
        this.contextMenuListener = contextMenuListener;
        this.trackClickListener = trackClickListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist, or the same one changed. */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because the adapter is not told which items changed, so a new
        // current track or a new playlist shows on every row.
        notifyDataSetChanged( );
    }

    /** The playlist's item at a position, null when there is none. */
    public AudioItem getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount( ) {
        // A null playlist gives zero rows, so RecyclerView binds rows only while a playlist is
        // set.
        return playlist != null ? playlist.size( ) : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Passing the parent applies the row layout's own layout params; attachToRoot is false
        // because RecyclerView adds the row itself.
        return new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackHolder holder, final int position) {
        final AudioItem item = getItem(position);
        // An empty title for a missing item keeps a recycled row from showing the title it was
        // last bound with.
        holder.title.setText(item != null ? item.title : "");
        final boolean current = playlist.isCurrentIndex(position);
        // The activated state lets a row background that reacts to it mark the current track.
        holder.itemView.setActivated(current);
        // findViewById returns null when the row layout has no now_playing view. INVISIBLE rather
        // than GONE keeps its space, so titles stay aligned whether or not a row is current.
        if (holder.nowPlaying != null) {
            holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final View nowPlaying;

        TrackHolder(final View row) {
            super(row);
            title = row.findViewById(R.id.title);
            nowPlaying = row.findViewById(R.id.now_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View v) {
            // The position is read at tap time, not stored at bind, so it follows items inserted
            // or removed since the row was bound.
            trackClickListener.onTrackClick(getAdapterPosition( ));
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View v,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition( ));
        }
    }
}
