/*
 * Commands arrive as start intents on the main thread. Each track gets a new MediaPlayer, and the
 * old one is released first. State changes go out as STATE_CHANGED broadcasts. A PLAY that names a
 * playlist the service lacks is parked, and that playlist's load intent is fired. The playlist
 * later arrives through onPlaylistLoaded or onPlaylistExpanded, possibly from another thread, and
 * is moved to the main thread through the handler before the parked track plays. Bound clients
 * read state, position and modes through the getters.
 */
package com.weldero.ynwmelly;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer and reports what it does by local broadcast.
 * A track that ends goes on as the playlist's next() says.
 */
public class AudioService extends Service {

    /**
     * Stopped means no prepared player and Preparing means prepareAsync is pending. Only Playing
     * and Paused count as prepared, which is what position, duration and seeking check.
     */
    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.weldero.ynwmelly.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.weldero.ynwmelly.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.weldero.ynwmelly.broadcast.";
    static final String STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The service while it runs: the playlist managers hand it playlists from their worker
     * threads, and Playlist.updateState reads its state.
     */
    static volatile AudioService running;

    /**
     * Where a track starts once prepared, while resume is enabled.
     */
    public int resumePosition;
    /**
     * Set by clients through setResumeEnabled; while false, resumePosition is ignored.
     */
    private boolean resumeEnabled;

    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Taken from each start intent's PLAYER_TYPE extra and kept when the extra is absent. It is
     * echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;

    /**
     * A PLAY for a playlist the service does not hold waits here until that playlist arrives.
     */
    private String pendingPlaylistId;
    /**
     * Used only while pendingPlaylistId is non-null; it is -1 when the parked PLAY named no track.
     */
    private int pendingTrackIndex;

    private Handler handler;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate( ) {
        super.onCreate( );
        // Tied to the main looper, so takePlaylist can move a playlist from a caller's thread onto
        // the thread where commands and player callbacks run.
        handler = new Handler(Looper.getMainLooper( ));
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published only after handler and broadcaster exist, because takePlaylist uses the
        // handler of whichever instance it finds here.
        running = this;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // Any start intent may update the player type, even one whose action matches none
            // below.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            final String action = intent.getAction( );
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause( );
            } else if (ACTION_STOP.equals(action)) {
                stop( );
            } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
                // PREVIOUS and NEXT are ignored until a playlist is held.
                playTrack(playlist.previous( ));
            } else if (ACTION_NEXT.equals(action) && playlist != null) {
                playTrack(playlist.next(Playlist.SkipReason.MANUAL));
            }
        }
        // Not sticky: after the system kills the process, the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy( ) {
        releasePlayer( );
        // Cleared only when it still points at this instance, so a newer running service is not
        // wiped.
        if (running == this) {
            running = null;
        }
        super.onDestroy( );
    }

    private void play(final Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY for another playlist, or any PLAY with an id while none is held, parks its index
        // and fires the load intent. The track plays only once takePlaylist receives that
        // playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send( );
                } catch (final PendingIntent.CanceledException e) {
                    // A cancelled load intent is reported, but the PLAY stays parked.
                    broadcastError(e.toString( ));
                }
            }
            return;
        }
        // A PLAY without a playlist id while no playlist is held does nothing.
        if (playlist == null) {
            return;
        }
        // Resumes the paused player in place only for the same track; any other index starts over
        // with a new player.
        if (state == State.Paused && playlist.isCurrentIndex(index)) {
            player.start( );
            setState(State.Playing);
        } else {
            // Without a track, play starts where next() starts.
            playTrack(playlist.isValidIndex(index) ? index : playlist.next(Playlist.SkipReason.MANUAL));
        }
    }

    /**
     * Starts preparing the playlist's track at index; an invalid index leaves the player as it is.
     * An asset is opened under the playlist folder, anything else by path or URL.
     */
    private void playTrack(final int index) {
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Released before a new player is made, so at most one MediaPlayer exists at a time.
        releasePlayer( );
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer( );
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener( ) {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                // resumePosition is not reset here, so each track prepared while resume stays
                // enabled starts at it.
                if (resumeEnabled && resumePosition > 0) {
                    mediaPlayer.seekTo(resumePosition);
                }
                mediaPlayer.start( );
                setState(State.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener( ) {
            @Override
            public void onCompletion(final MediaPlayer mediaPlayer) {
                // -1 from next() means the playlist has nothing to go on to, which ends playback
                // in Stopped.
                final int next = playlist.next(Playlist.SkipReason.COMPLETED);
                if (next == -1) {
                    stop( );
                } else {
                    playTrack(next);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener( ) {
            @Override
            public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
                // Returning true marks the error handled, so MediaPlayer does not go on to call
                // the completion listener.
                stop( );
                broadcastError("Playback error " + what + " (" + extra + ")");
                return true;
            }
        });
        try {
            if (item.isAsset( )) {
                // The asset descriptor is closed right after setDataSource, which no longer needs
                // it once the call returns.
                final AssetFileDescriptor fd = getAssets( ).openFd(item.getAssetPath(playlist.folder));
                try {
                    player.setDataSource(fd.getFileDescriptor( ), fd.getStartOffset( ), fd.getLength( ));
                } finally {
                    fd.close( );
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing and the track broadcasts go out before prepareAsync, so listeners learn of
            // the new track before onPrepared moves to Playing.
            setState(State.Preparing);
            broadcast(new Intent(TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT,
                    getNowPlayingText( )));
            // Preparation runs asynchronously, which keeps the main thread free for network
            // tracks; onPrepared then starts playback.
            player.prepareAsync( );
        } catch (final IOException e) {
            // A data source that cannot be opened ends in Stopped followed by an ERROR broadcast.
            stop( );
            broadcastError(e.toString( ));
        }
    }

    private void pause( ) {
        // Pausing while Preparing or Stopped does nothing.
        if (state == State.Playing) {
            player.pause( );
            setState(State.Paused);
        }
    }

    private void stop( ) {
        releasePlayer( );
        // No STATE_CHANGED goes out when already stopped, so repeated stops stay silent.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    private void releasePlayer( ) {
        if (player != null) {
            player.release( );
            player = null;
        }
    }

    /**
     * Takes a playlist that a PLAY waits for, on the main thread, and plays the awaited track. A
     * playlist without that track leaves the PLAY waiting.
     */
    private static void takePlaylist(final Playlist loaded) {
        // Read once, so the check and the post below use the same instance even if running changes
        // meanwhile.
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable( ) {
                @Override
                public void run( ) {
                    // Checked on the main thread, where pendingPlaylistId is written. A playlist
                    // arriving for a PLAY that was since replaced, or lacking the awaited index,
                    // is ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)
                            && loaded.isValidIndex(service.pendingTrackIndex)) {
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        service.playTrack(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * A loaded and an expanded playlist are handled alike; either may fulfil a parked PLAY.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        takePlaylist(playlist);
    }

    public static void onPlaylistExpanded(final Playlist playlist) {
        takePlaylist(playlist);
    }

    /**
     * This broadcasts even when the state is unchanged; stop() guards against a repeat itself.
     */
    private void setState(final State newState) {
        state = newState;
        broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name( ))
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastError(final String message) {
        broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(final Intent intent) {
        // Every broadcast carries the default category, so a receiver whose filter lists that
        // category matches.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * These getters return the action strings that clients put in start intents to command the
     * service.
     */
    public String getPlayAction( ) {
        return ACTION_PLAY;
    }

    public String getPauseAction( ) {
        return ACTION_PAUSE;
    }

    public String getStopAction( ) {
        return ACTION_STOP;
    }

    public String getPreviousAction( ) {
        return ACTION_PREVIOUS;
    }

    public String getNextAction( ) {
        return ACTION_NEXT;
    }

    /**
     * Replaces the playlist without touching the player or a parked PLAY.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist( ) {
        return playlist;
    }

    public void setResumeEnabled(final boolean enabled) {
        resumeEnabled = enabled;
    }

    public State getState( ) {
        return state;
    }

    public boolean isPrepared( ) {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPlaying( ) {
        return state == State.Playing;
    }

    public boolean isPaused( ) {
        return state == State.Paused;
    }

    public boolean isStopped( ) {
        return state == State.Stopped;
    }

    /**
     * True while the track in the player comes by URL over the network.
     */
    public boolean isStreaming( ) {
        // currentItem keeps its value after a stop. The player check makes a stopped service
        // report false.
        return player != null && currentItem != null && currentItem.isRemote( );
    }

    public int getCurrentPosition( ) {
        // -1 whenever no track is prepared, e.g. while Preparing or Stopped.
        return isPrepared( ) ? player.getCurrentPosition( ) : -1;
    }

    public int getDuration( ) {
        return isPrepared( ) ? player.getDuration( ) : -1;
    }

    public void seekTo(final int position) {
        // A seek before preparation is dropped, not remembered, and no POSITION_CHANGED goes out.
        if (isPrepared( )) {
            player.seekTo(position);
            broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public AudioItem getCurrentItem( ) {
        return currentItem;
    }

    /**
     * The current track's title (its uri when it has none), empty while stopped.
     */
    public String getNowPlayingText( ) {
        if (state == State.Stopped || currentItem == null) {
            return "";
        }
        // E.g. a track with title "" and uri "a.mp3" shows "a.mp3".
        return currentItem.title != null && currentItem.title.length( ) > 0
                ? currentItem.title : currentItem.uri;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode( ) {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode( ) {
        // Without a playlist this reports SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
