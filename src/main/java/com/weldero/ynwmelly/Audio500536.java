/*
 * Shows a playlist of audio tracks in a RecyclerView with music controls, playing them through
 * AudioService while Audio500536_PlaylistManager loads, expands or saves the playlist. Requests
 * leave as started-service intents, and results return as local broadcasts to receivers that are
 * registered in onStart and removed in onStop, along with the service binding. When isSameAs
 * matches, the playlist field and the service share one playlist instance. A pending auto-play is
 * consumed by whichever of onServiceConnected and refreshTrackList first has both a playlist and
 * the service. Setting a track as a sound passes a write-settings check and then a storage
 * permission request, with pendingSoundType and pendingTrackIndex carrying the choice between
 * them.
 */
package com.weldero.ynwmelly;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons. Through the adapter built in
 * refreshTrackList, it is also the row context-menu and row click listener, so row taps and row
 * menus arrive at onTrackClick and onCreateTrackContextMenu.
 */
public class Audio500536 extends AndromoActivity implements
		View.OnClickListener, TrackListAdapter.ContextMenuListener, TrackListAdapter.TrackClickListener {

    // Request codes for setting a track as a sound.
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE = 1;
    /**
     * The three values 1 to 3 serve both as runtime permission request codes and as the value kept
     * in pendingSoundType. handleStoragePermission and onRequestPermissionsResult switch on them,
     * so they must stay distinct from each other and from any other request code passed to
     * requestPermissions here.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request only when it sees this value.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog IDs for the legacy showDialog mechanism. Preparing the progress dialog starts
     * fetching track details, and DIALOG_TRACK_INFO shows them once showTrackInfo has filled the
     * trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The group ID selects the action in onContextItemSelected, while each item's ID carries the
     * track's list position. Each group listed here has a branch in that handler.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_CACHED_TRACK = 11;
    private static final int MENU_GROUP_CACHE_TRACK = 12;
    private static final int MENU_GROUP_REMOVE_TRACK_FROM_CACHE = 13;
    private static final int MENU_GROUP_PLAY_ITEM = 14;
    private static final int MENU_GROUP_PLAY_ITEM_SINGLE = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_TRACK = 18;
    private static final int MENU_GROUP_DELETE_TRACK_FROM_CACHE = 19;

    private static boolean enabledFlag = true;
    // Ads
    private static AndromoActivity.AdSettings adSettings = new AndromoActivity.AdSettings();

    /**
     * Background color last applied to the music_controls layout; it changes only when
     * applyControlColors receives a value other than -1.
     */
    private int controlsColor;

    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with the instance state. Comparing it against the no_track string decides whether
     * updatePlayerUi and the Stopped handler may overwrite the shown title.
     */
    private String statusText;
    /**
     * Bound player service, taken from the binder's serviceRef in onServiceConnected and set to
     * null in onDestroy. It can be null at many points, so callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service handle from cacheConnection. While it is null, the cache and delete menu
     * actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager that registers and unregisters the three receivers; onCreate sets it
     * before onStart needs it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;

    // Track Info Dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info ScrollView. It is captured in onSaveInstanceState
     * while the dialog shows, reset to 0 by showTrackInfo for new content, and applied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track info dialog. showTrackInfo fills these fields, and
     * onPrepareDialog hides any section whose string is null or empty. onSaveInstanceState and
     * onCreate carry them across recreation under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being retrieved. If null, the task completed or
     * was cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Task used to retrieve track info to display.
     */
    TrackInfoTask infoTask;
    /**
     * Resource ID of the app label, -1 until onCreate resolves it through AppUtils; both share
     * actions use it for fallback text.
     */
    int appLabelRes = -1;
    /**
     * Stream URI compared by isNewErrorHtml. A stream whose URI equals this value skips the HTML
     * fetch and gets empty info at once. The value is saved and restored with the instance state.
     */
    volatile String lastErrorHtml;

    // Playlist
    private boolean playlistExpandable;
    /**
     * True when we should begin playing the playlist as soon as we are done
     * loading it.
     */
    private boolean autoPlayPending;
    private boolean activityPaused;
    /**
     * Track list and its layout manager, set up in onCreate before any playlist is shown;
     * refreshTrackList returns early while recyclerView is still null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Menu
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu starts it once the refresh item is found. Saved with the instance state.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist can be expanded
     * from its resource arrays.
     */
    private boolean needRefresh;
    // Track Info Dialog
    boolean showingTrackInfo;
    /**
     * Current playlist.
     */
    private Playlist playlist;
    /**
     * Sound-type request code and track position waiting on a permission step, or -1 for none.
     * They carry the user's choice from the context menu across the write-settings screen and the
     * permission dialog. The paths that finish or abandon the request reset both to -1.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackCacheHelper pendingCacheHelper;
    /**
     * Seek bar of the player. updatePlayerUi looks it up again on every call and onStop sets it to
     * null, so the progress updater and the position broadcast skip it while the screen is
     * stopped.
     */
    private SeekBar seekBar;
    // Music Controls
    private TextView currentTimeView;
    /**
     * These views are looked up on first use and cached. playTrack and onStop reset trackTitleView
     * to null, so the next setTrackTitle looks it up again and updatePlayerUi may replace the
     * title.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stream type read from PodcastPreferences each time onStart runs.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * Single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB defaults that applyThemeColors replaces during onCreate. activeColor tints enabled
     * controls, and inactiveColor tints the shuffle and repeat indicators while their mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True between onServiceConnected and unbinding or disconnection. Checked together with
     * playerBindPending so that onStart and playTrack issue only one bind between them.
     */
    private boolean playerBound = false;
    /**
     * Used to flag if a binding request has been issued, such that we don't
     * issue it again until we get the binding event.
     */
    private boolean playerBindPending = false;
    /**
     * Feature switches read by onCreateTrackContextMenu and onContextItemSelected. Each is
     * initialised true and never assigned, so all sound and share entries are offered, with the
     * ringtone entry shown only on phone-capable devices.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides whether the share item stays in the options menu and is forced into the action bar.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blink runnable applies on its next tick; each tick flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Handler bound to the thread that constructs the activity. Info-task callbacks post their
     * dialog changes through it onto that thread's queue.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Index of track to start playing once playlist has finished loading. Set
     * to -1 when not required.
     */
    private int autoPlayTrack = -1;

    /**
     * AudioService connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            // Fetches the service instance from the binder. From this point the player UI can read
            // service state, so the UI update follows immediately.
            audioService = (AudioService) ((ServiceBinder) service)
                    .serviceRef.get();
            playerBound = true;

            updatePlayerUi( );

            // A paused player on this playlist makes the current-time view blink, the same as the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start( );
                }
            }

            // Use the AudioService playlist if it is not empty and matches ours.
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty playlist that isSameAs ours, its
                // instance replaces ours so both share one object, and the adapter is pointed at
                // it. If the service playlist is null or empty, the service is given ours. A
                // different non-empty service playlist is left alone. In the first two cases
                // resume is disabled so playback begins at position 0.
                final Playlist audioPlaylist = audioService.getPlaylist( );
                if (audioPlaylist != null && audioPlaylist.size( ) != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);

                        // Manually force the track list to repopulate.
                        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter( );
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // If AudioService's Playlist is null or empty, set it to
                    // ours.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                }

                // Both a playlist and the service now exist, so a pending auto-play runs. An
                // explicit autoPlayTrack wins over autoPlayPending, which plays index 0. For
                // example, autoPlayTrack 3 calls playTrack(3), and both fields are cleared so that
                // refreshTrackList does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the saved preferences rather than the modes the service
            // reports.
            updateShuffleIndicator(getSavedShuffleMode( ));
            updateRepeatIndicator(getSavedRepeatMode( ));
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            playerBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection( ) {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            // Takes the cache service from the binder, opens the shared cache file, and then
            // merges this screen's own cache file into it, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get( );
            cacheServiceBound = true;

            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio500536_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            pendingCacheHelper = null;
        }
    };
    /**
     * Toggles the visibility of the current time view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable( ) {
        @Override
        public final void run( ) {
            // Each tick flips the current-time view. With titleBlinkOn false it hides the view and
            // sets the flag, so the next tick shows the view again. A null view is skipped without
            // flipping.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Periodically updates the seek bar and current time.
     */
    private Runnable progressUpdater = new Runnable( ) {
        @Override
        public final void run( ) {
            // Runs on the seek bar's message queue and reposts itself after 1000 ms only while the
            // service reports playing, so the updates end by themselves on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getCurrentPosition( );
                    // A position of -1 means none is available. The seek bar clamps the -1 to its
                    // minimum, and the time text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying( )) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private static String buildEventName( ) {
        return "audio_event";
    }

    /**
     * Builds a descriptive string about what the user is listening to.
     *
     * @param audioItem - selected AudioItem, if any. May be null.
     * @return Descriptive text about the track.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        // Builds "title (album, artist, year)", leaving out empty parts, adds the URI for remote
        // items, and falls back to the URI when there is no title. For title Song, empty album,
        // artist Band and year 1999, the text is "Song (Band, 1999)". A null item yields an empty
        // string, which is still formatted into listening_to.
        String nowPlayingText = "";
        if (audioItem != null) {
            nowPlayingText = audioItem.title;
            if (nowPlayingText != null && nowPlayingText.length( ) > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length( ) > 0;
                final boolean hasArtist = artist != null && artist.length( ) > 0;
                final boolean hasYear = year != null && year.length( ) > 0;
                final boolean hasDetails = hasAlbum || hasArtist || hasYear;
                if (hasDetails) {
                    nowPlayingText += " (";
                    // Details are joined with ", " in album, artist, year order. For example,
                    // album A and year Y with no artist give " (A, Y)".
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        }
                    } else {
                        if (hasArtist) {
                            nowPlayingText += artist;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlayingText += year;
                            }
                        }
                    }
                    nowPlayingText += ")";
                }

                // A remote item's URI is appended after the title part, separated by a space.
                if (audioItem.isRemote( )) {
                    if (nowPlayingText.length( ) > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // If no title, supply URL if available.
                nowPlayingText = audioItem.uri;
                // A missing or empty URI leaves the text empty.
                if (nowPlayingText == null
                        || nowPlayingText != null && nowPlayingText.length( ) == 0) {
                    nowPlayingText = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis Maximum age of playlist in milliseconds.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // PlaylistManagerReceiver handles the replies: PLAYLIST_LOADED installs the loaded
        // playlist, and PLAYLIST_NOT_LOADED makes it expand the playlist from resources. The file
        // name and age limit travel as extras.
        final Intent intent = new Intent(
                "com.weldero.ynwmelly.Audio500536.PlaylistManager.action.LOAD", null,
                this, Audio500536_PlaylistManager.class);
        intent.putExtra("com.weldero.ynwmelly.PlaylistManager.extra.FILENAME",
                "Audio500536_playlist.json");
        intent.putExtra("com.weldero.ynwmelly.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives an info task's result for item; info may be null or TrackInfo.empty(). The pending
     * task state is cleared at once, and all dialog work is posted to the handler so it runs on
     * the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // No longer getting info.
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable( ) {
                @Override
                public final void run( ) {
                    // removeDialog discards the cached progress dialog. Its next showDialog
                    // therefore runs onCreateDialog and onPrepareDialog again and starts a fresh
                    // fetch.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    final String newLine = System.getProperty("line.separator");
                    String shoutcast = "";
                    // TrackInfo.empty() is compared by reference. With real info, the title gains
                    // the stream title after a blank line, and the metadata text lists online
                    // status, current and unique listeners, peak, maximum and bitrate on separate
                    // lines.
                    if (info != null && info != TrackInfo.empty( )) {
                        if (info.getStreamTitle( ).length( ) > 0) {
                            trackInfoTitle = item.title
                                    + newLine + newLine
                                    + info.getStreamTitle( );
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections. Only the title, stream metadata and item description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Make sure scrollbars are at top of text views.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            } );
        }
    }

    /**
     * Sets the mode on our playlist and reshuffles it when shuffle is turned on, then applies the
     * mode to the service's copy. The service copy is shuffled only if its order differs from ours
     * afterwards, so a copy already in our order is not shuffled again. The mode is then saved
     * under PLAYLIST_MODE, and an optional toast follows.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,
                                final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle( );
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist( );
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no playlist of our own there is nothing to compare, so the service copy is
                // shuffled.
                if (playlist != null ? !serviceList.hasSameOrder(playlist)
                        : true) {
                    // If the playlists differ, shuffle the AudioService copy of
                    // the playlist too.
                    serviceList.shuffle( );
                }
            }
        }

        updateShuffleIndicator(mode);

        // Saving makes the change persist: getSavedShuffleMode, the shuffle button toggle and the
        // options menu check mark all read this preference. commit writes synchronously.
        final SharedPreferences prefs = getPlayerPreferences( );
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit( );
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name( ));
                editor.commit( );
            }
        }

        if (message != null && message.length( ) > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE only switches the tint to activeColor and keeps the
     * current image; SEQUENTIAL and any other mode reset the image and use inactiveColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator
                            .setImageDrawable(getResources( )
                                    .getDrawable(
                                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator
                            .setImageDrawable(getResources( )
                                    .getDrawable(
                                            R.drawable.ic_shuffle_black_24dp));

                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to our playlist, updates the indicator, saves it
     * under REPEAT_MODE, and shows message if it is not empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPlayerPreferences( );
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit( );
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name( ));
                editor.commit( );
            }
        }
        if (message != null && message.length( ) > 0) {
            showToast(message);
        }
    }

    /**
     * Updates repeat mode indicator on play controls.
     *
     * @param mode
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // Picks the image and tint for the repeat button. ONE_TRACK shows the repeat-one image and
        // ALL_TRACKS the plain repeat image, both ending up tinted activeColor. OFF and unknown
        // modes use the plain image in inactiveColor.
        final ImageView repeatIndicatorView = findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            switch (mode) {
                case OFF:
                    repeatIndicatorView.setImageDrawable(getResources( )
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources( )
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources( )
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.getColorAttr(
                            this, R.attr.colorPrimary));
                    repeatIndicatorView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicatorView.setImageDrawable(getResources( )
                            .getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button argument.
     * Dismissing the dialog any other way goes to cancelListener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create( ).show( );
    }

    /**
     * Updates play and pause indicators.
     *
     * @param isPlaying if true, and this playlist is active, hides play and
     *                  shows pause. Otherwise shows play and hides pause.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause is shown only when isPlaying is true and the service holds this playlist; in every
        // other case play is shown and pause is hidden. Both buttons are looked up lazily.
        final boolean playActive = isPlaying && isPlayingThisPlaylist( );
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty file name; otherwise checks that
     * the file exists at the service's cache path.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length( ) > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists( );
    }

    /**
     * True for a non-null URI that differs from lastErrorHtml; a null URI returns false.
     */
    private boolean isNewErrorHtml(final String fromUri) {
        return fromUri != null && !fromUri.equals(lastErrorHtml);
    }

    /**
     * Checks if app has permission to write external storage, requests it if
     * needed, and sets the sound if permission is available.
     *
     * @param ringtoneType request code of the sound type.
     * @param trackIndex   to set as sound.
     */
    private void handleStoragePermission(final int ringtoneType, final int trackIndex) {
        // The pending values are stored first because both the rationale dialog and the permission
        // request finish later, and onRequestPermissionsResult reads pendingTrackIndex. Without
        // permission the user may first see a rationale before the system request. With permission
        // the sound is set at once and the pending values are cleared.
        pendingSoundType = ringtoneType;
        pendingTrackIndex = trackIndex;
        final int permission = ContextCompat
                .checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener( ) {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The result will be received in
                                        // onRequestPermissionsResult().
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio500536.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancelled, reset request.
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener( ) {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        } );
            } else {
                // The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // We already have permission, just do it.
            switch (ringtoneType) {
                // Each request-code constant maps to the matching RingtoneManager type. Any other
                // code sets nothing but still clears the pending values below.
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE:
                    setAsSound(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND:
                    setAsSound(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Utility Functions

    private void showToast(final String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length( ) > 0) {
            if (toast == null) {
                // Single shared instance.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show( );
            }
        }
    }

    /**
     * Stores the pending choice, then asks for confirmation before opening the system screen where
     * the user may let this app modify system settings. onActivityResult continues the flow when
     * the user returns.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingSoundType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener( ) {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result will be received in
                                // onActivityResult().
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this application ID.
                                intent.setData(Uri.parse("package:com.weldero.ynwmelly"));
                                startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancelled, reset request.
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener( ) {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                } );
    }

    /**
     * Looks up the total-time view on first use and does nothing if the layout lacks it.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * With -1, the active color comes from the toolbar theme's text color and stays unchanged if
     * that theme attribute is missing; any other value is used directly. The inactive color starts
     * equal to the active one and is replaced by a theme-derived alternate when the theme is
     * present. Playback buttons and time texts get activeColor, while the shuffle and repeat
     * indicators start in inactiveColor.
     */
    private void applyThemeColors(final int optionsToolbarColor) {
        if (optionsToolbarColor == -1) {
            final int themeResId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = optionsToolbarColor;
        }

        inactiveColor = activeColor;

        final int themeResId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // Get alternate color for inactive controls.
            inactiveColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, themeResId),
                    activeColor);
        }

        ImageView control = findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        control = findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        control = findViewById(R.id.prev);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        control = findViewById(R.id.next);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        control = findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        control = findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Sets the selected track as the ringtone, notification sound or alarm
     * sound by starting the SetRingtoneService.
     *
     * @param trackIndex
     * @param ringtoneType In RingtoneManager, one of TYPE_RINGTONE,
     *                     TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        // Runs its checks in order: external storage mounted, a playlist present, a valid index
        // with an item, not a live stream, and for ringtones a phone-capable device. Each failure
        // shows a toast and stops. Success hands the item, the playlist folder and the type to
        // SetRingtoneService.
        final String extStorageState = Environment.getExternalStorageState( );
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item == null) {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show( );
                    return;
                }
                if (item.trackType.isStream( )) {
                    // Cannot set live streams as ringtones, etc.
                    final String ringtoneTypeName = getSoundTypeName(ringtoneType);
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    ringtoneTypeName), Toast.LENGTH_LONG)
                            .show( );
                    return;
                }
                // Devices without telephony cannot take a ringtone, but notification and alarm
                // sounds still go ahead.
                if (!isCellularPhone( )) {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show( );
                        return;
                    }
                }
                final Intent intent = new Intent(this,
                        SetRingtoneService.class);
                intent.putExtra("com.weldero.ynwmelly.SetRingtoneService.AUDIO_ITEM",
                        item);
                intent.putExtra("com.weldero.ynwmelly.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.weldero.ynwmelly.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                // Results come back as RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver
                // is registered for in onStart.
                startService(intent);
            } else {
                // Without a playlist there is nothing to set.
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show( );
            }
        } else {
            // Cannot set sound, no external storage available.
            final String ringtoneTypeName = getSoundTypeName(ringtoneType);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName), Toast.LENGTH_LONG).show( );
        }

    }

    // Music Controls

    /**
     * Sets the current playback time as a string.
     *
     * @param text A string in the form "m:ss".
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays the track at the given index.
     *
     * @param trackIndex
     */
    private void playTrack(final int trackIndex) {

        // The playlist's current index moves even when nothing can be played yet. The item is
        // taken from the adapter, so a null item or a missing service skips the rest.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView
                .getAdapter( );
        final AudioItem item = adapter != null ? adapter
                .getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // The service is given our playlist and told to begin at position 0. It then receives
            // its own play action, with TRACK_INDEX, as a started-service intent.
            audioService.setPlaylist(playlist);
            // Always start from the beginning.
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);

            final Intent intent = new Intent(
                    audioService.getPlayAction( ), null, this,
                    audioService.getClass());
            intent.putExtra(
                    "com.weldero.ynwmelly.extra.TRACK_INDEX",
                    trackIndex);
            startService(intent);

            // Reset shown playing track.
            trackTitleView = null;

            // When the service is not bound yet, the same intent is used to bind.
            // playerBindPending stops onStart from binding a second time, and onServiceConnected
            // refreshes the UI.
            if (!playerBound) {
                playerBindPending = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the controls are refreshed at once.
            updatePlayerUi( );
        }
    }

    /**
     * Stores the text as statusText before touching the view, so the text is kept even when the
     * view is absent.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
     */
    private String getSoundTypeName(final int ringtoneType) {
        int typeNameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return getString(typeNameResId);
    }

    /**
     * Builds a playlist descriptor with the resource path, the saved shuffle and repeat modes and
     * this class as owner, and registers it as the manager's current playlist. It then starts the
     * EXPAND action with the four resource array IDs and the file name, and asks through
     * SAVE_AFTER_EXPANDING for a save after expanding.
     */
    private void expandPlaylist( ) {
        final Intent intent = new Intent("com.weldero.ynwmelly.Audio500536.PlaylistManager.action.EXPAND",
                null, getApplicationContext( ), Audio500536_PlaylistManager.class);

        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
                this);
        // Expand playlist with default (resources loaded) settings.
        playlistExpander.path = "Audio500536/playlist_938346_266178_500536";
        playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode( );
        playlistExpander.repeatMode = getSavedRepeatMode( );
        playlistExpander.ownerClass = getClass( ).getName( );
        Audio500536_PlaylistManager.setCurrentPlaylist(playlistExpander.build( ));

        intent.putExtra(
                "com.weldero.ynwmelly.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio500536_track_files);
        intent.putExtra(
                "com.weldero.ynwmelly.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio500536_track_titles);
        intent.putExtra(
                "com.weldero.ynwmelly.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio500536_track_descriptions);
        intent.putExtra(
                "com.weldero.ynwmelly.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio500536_track_types);
        intent.putExtra(
                "com.weldero.ynwmelly.PlaylistManager.extra.FILENAME",
                "Audio500536_playlist.json");
        intent.putExtra(
                "com.weldero.ynwmelly.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // The animation runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation( );
    }

    /**
     * Refreshes the track list from the playlist, and starts a pending
     * auto-play track if needed.
     */
    private void refreshTrackList( ) {
        // Creates the adapter the first time, with this activity as all three callbacks, or points
        // the existing adapter at the current playlist. It then restores the saved scroll position
        // and handles a pending auto-play.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter( ) == null) {
            final TrackListAdapter adapter = new TrackListAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio500536);
            recyclerView.setAdapter(adapter);
        } else {
            final TrackListAdapter adapter = (TrackListAdapter) recyclerView
                    .getAdapter( );
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore previous scroll position of track list.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex was saved by savePlaylistPosition in this activity's private preferences;
            // it is 0 when nothing was saved.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending auto-play runs only when the service is stopped, or paused on a different
        // playlist; a pause on this playlist is left alone. For example, with autoPlayTrack 2 and
        // the service paused on this playlist, nothing plays, but autoPlayTrack is still reset to
        // -1. Without a service nothing is consumed, and onServiceConnected handles it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isServicePlaylist = playlist.isSameAs(audioService
                        .getPlaylist( ));
                if (audioService.isStopped( ) || ( (audioService.isPaused( ) && !isServicePlaylist) )) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean isServicePlaylist = playlist.isSameAs(audioService
                        .getPlaylist( ));
                if (audioService.isStopped( ) || ( (audioService.isPaused( ) && !isServicePlaylist) )) {
                    playTrack(0);
                }

            } else {
                // Not waiting to start playing.
                return;
            }
            // Reached after either branch above, so autoPlayPending is cleared whether or not
            // playback started.
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. Unlike getPreferences, which
     * holds the list position for this activity alone, it is shared by name with any component
     * that opens the same file.
     */
    private SharedPreferences getPlayerPreferences( ) {
        return getSharedPreferences("com.weldero.ynwmelly.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, or the playlist's or service's mode if
     * none is saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode( ) {
        // The stored name, OFF by default, is turned back into the enum; a name that is not a
        // RepeatMode constant makes valueOf throw. The playlist, service and OFF fallbacks are
        // used only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences( );
        if (prefs != null) {
            final String repeatModeName = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name( ) );
            repeatMode = Playlist.RepeatMode
                    .valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode( );
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Returns the saved shuffle mode, or the playlist's or service's mode if
     * none is saved.
     */
    private Playlist.ShuffleMode getSavedShuffleMode( ) {
        // Same pattern as getSavedRepeatMode, with SEQUENTIAL as both the stored default and the
        // last fallback.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences( );
        if (prefs != null) {
            final String modeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name( ));
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode( );
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    @Override
    protected final void applyControlColors(final int musicControlsColor, final int optionsMenuColor) {
        // -1 leaves the controls' background as it is. The options menu color goes on to
        // applyThemeColors, where -1 means use the theme.
        if (musicControlsColor != -1) {
            controlsColor = musicControlsColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(optionsMenuColor);
    }

    /**
     * Saves first visible track index and playlist status details.
     */
    private void savePlaylistPosition( ) {
        // Saves the first fully visible row, using 0 when no row is fully visible, together with
        // the playlist's player state and current track.
        if (layoutManager != null) {
            int listIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition( );
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit( );
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playerState.name( ));
                        final int currentTrack = playlist.getCurrentIndex( );
                        editor.putInt("currentTrack",
                                currentTrack);
                    }
                    editor.commit( );
                }
            }
        }
    }

    /**
     * Compares the current playlist with the one loaded by the AudioService.
     *
     * @return True if the AudioService playlist is the same as ours, false
     * otherwise.
     */
    private boolean isPlayingThisPlaylist( ) {
        // False when either side is missing; otherwise isSameAs decides. A different playlist in
        // the service therefore leaves this screen's controls idle and its broadcasts ignored.
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService
                    .getPlaylist( );
            return playlist.isSameAs(servicePlaylist);
        }
        return false;
    }

    /**
     * Checks if we have permission to write settings, which is needed to set
     * ringtones, notification sounds or alarms.
     *
     * @return True if we can set ringtones or other sounds, false otherwise.
     */
    private boolean canWriteSettings( ) {
        // Below API 23 there is no runtime write-settings grant, so true is returned; from API 23
        // Settings.System.canWrite decides.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isCellularPhone( ) {
        // Treated as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
        // TelephonyManager also counts as a phone.
        boolean isCellularPhone = true;

        // Cannot set ringtone on a device without phone.
        final TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            isCellularPhone = telMgr.getPhoneType( ) != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isCellularPhone;
    }

    private void startRefreshAnimation( ) {
        // Expands the refresh action view when the menu item exists. Otherwise progressStarted
        // records the request so that onCreateOptionsMenu can start the animation later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;

        } else {
            // Cannot do it yet, options menu not ready.
            progressStarted = true;
        }
    }

    private void stopRefreshAnimation( ) {
        // Collapses the refresh action if present and clears any deferred start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Updates player UI from the AudioService state.
     */
    private void updatePlayerUi( ) {
        // The seek bar is looked up again on each call because onStop clears it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or with the service on another playlist, the controls show an idle
            // state: seek bar disabled at 0, play button visible, both times 0:00, title no_track,
            // and the list redrawn.
            if (audioService == null || !isPlayingThisPlaylist( )) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                startTitleBlink( );

                final RecyclerView.Adapter adapter = recyclerView
                        .getAdapter( );
                if (adapter != null) {
                    adapter.notifyDataSetChanged( );
                }
                return;
            }
            seekBar.setEnabled(true);
            // Only a prepared player has a usable duration, so the maximum and positions are set
            // here. The title is replaced only when the title view is not cached, statusText is
            // null, or the title still shows no_track. An unprepared player just resets progress
            // to 0.
            if (audioService.isPrepared( )) {
                seekBar.setMax(audioService.getDuration( ));

                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText( ));
                }

                final int pos = audioService.getCurrentPosition( );
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                final int dur = audioService.getDuration( );
                // A duration of -1 shows 0:00 as the total.
                if (dur != -1) {
                    setTotalTimeText(TimeFormat.format(dur));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying( )) {
                    // While playing, the progress updater is scheduled to keep the bar moving.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each call; it reads audioService at drag time, not when it
            // was set.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener( ) {
                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(final SeekBar seekBar,
                                                    final int progress, final boolean fromUser) {
                    // fromUser separates drags from the updater's setProgress calls, so
                    // programmatic updates never seek. A drag seeks only when this playlist is
                    // playing, but the time text follows the thumb whenever a service is bound.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist( )) {
                                // Seek the player.
                                audioService
                                        .seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat
                                    .format(progress));
                        }
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying( ));
        }
    }

    /**
     * Saves the playlist through the playlist manager.
     */
    private void savePlaylist( ) {
        // Registers our playlist as the manager's current one and starts the SAVE action for the
        // same file name used when loading.
        final Intent intent = new Intent(
                "com.weldero.ynwmelly.Audio500536.PlaylistManager.action.SAVE", null,
                this, Audio500536_PlaylistManager.class);
        intent.putExtra("com.weldero.ynwmelly.PlaylistManager.extra.FILENAME",
                "Audio500536_playlist.json");

        Audio500536_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink timer and leaves the current-time view visible; it does nothing while
     * currentTimeView has not been looked up yet.
     */
    private void startTitleBlink( ) {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop( );

                // Make time indicator visible, so it doesn't mislead the
                // user.
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies a playlist loaded by the playlist manager to the AudioService,
     * keeping the service's current track selected where possible.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service holds a playlist that
        // differs from ours and is not the same as the new one either, the service is left
        // untouched and the method returns. Otherwise the service's current track is located in
        // the new playlist, its player state is copied, and the new playlist is handed to the
        // service with resume position 0.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist( );
            if (servicePlaylist != null) {
                Playlist.updateState( );
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's stored index is trusted only when it points at the service's
                    // current item; otherwise the item is searched for in the new playlist, first
                    // by item and then by URI. For example, if the current URI sits at index 4 of
                    // the new list, index 4 becomes current.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex( );
                    if (currentTrackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem( ))) {
                        // Find the service's current item in the new playlist.
                        final AudioItem item = audioService.getCurrentItem( );
                        if (item != null) {
                            currentTrackIndex = newPlaylist.indexOf(item);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the service's playback state onto the new playlist.
                newPlaylist.playerState = audioService.getState( );
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    // Track List

    /**
     * Fills in context menu for TrackListAdapter rows.
     *
     * @param menu
     * @param position
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // Only valid positions get a menu. Each entry uses its group as the action and the row
        // position as its item ID, which onContextItemSelected reads back. The ringtone entry is
        // added only on phone-capable devices.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (isCellularPhone( )) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns array of activity class names.
     */
    @Override
    public final String[] getActivityClasses( ) {
        // Class names come from the activity_000_classes string array.
        return getResources( ).getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the activity title.
     */
    @Override
    protected final String getActivityTitle( ) {
        return getString(R.string.Audio500536_activity_title);
    }

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions are ignored; any other position goes to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName( );
        getString(R.string.Audio500536_activity_title);
    }

    /**
     * Checks the ad settings of this Activity.
     */
    @Override
    protected final boolean isAdsEnabled( ) {
        return adSettings.isEnabled(this,
                "none");
    }

    /**
     * Sets the activity layout.
     */
    @Override
    protected final void setContentLayout( ) {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds( ) {
        // Loads the content ad into contentAdLayout after the superclass refresh, as onCreate also
        // does.
        super.refreshAds( );

        // Add content ad to view.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Continues setting a sound after the user returns from the write settings
     * screen.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the write-settings request is handled here. The result code is not used;
        // canWriteSettings is checked again. On success the stored choice moves on to the storage
        // permission step; otherwise it is discarded.
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS) {
            if (canWriteSettings( )) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                // Cannot set sound due to lack of permission, reset request.
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed( ) {
        super.onBackPressed( );
    }

    /**
     * Handles the music control buttons.
     *
     * @param v
     */
    @Override
    public void onClick(final View v) {
        // Dispatches the control buttons by view ID; IDs that match none of them are ignored.
        if (v != null) {
            final int id = v.getId( );
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service and starts its play action at the
                    // playlist's current index, or 0 without a playlist. Unlike playTrack, resume
                    // is not disabled here.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    final Intent intent = new Intent(
                            audioService.getPlayAction( ), null, this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.weldero.ynwmelly.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex( ) : 0);
                    intent.putExtra("com.weldero.ynwmelly.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName( );
                    getString(R.string.Audio500536_activity_title);
                }

            } else if (id == R.id.pause) {
                // Pause and stop send the service's own actions as started-service intents.
                if (audioService != null) {
                    // Ask service to pause.
                    startService(new Intent(audioService.getPauseAction( ),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction( ),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it plays this playlist.
                // Otherwise they only move our playlist's selection and redraw the list, and with
                // no playlist an error toast shows.
                if (isPlayingThisPlaylist( )) {
                    startService(new Intent(audioService.getPreviousAction( ),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous( );

                    // Just update the display of the selected track.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                    if (adapter != null) {
                        adapter.notifyDataSetChanged( );
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show( );
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist( )) {
                    startService(new Intent(audioService.getNextAction( ),
                            null, this, audioService.getClass()));

                } else if (playlist != null) {
                    playlist.next(Playlist.SkipReason.MANUAL);

                    // Just update the display of the selected track.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                    if (adapter != null) {
                        adapter.notifyDataSetChanged( );
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show( );
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference rather than the playlist field, and each
                // direction shows its own toast.
                if (getSavedShuffleMode( ) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                final Playlist.RepeatMode mode = getSavedRepeatMode( );
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item ID is the row position set in onCreateTrackContextMenu. -1 and unknown groups
        // go to the superclass, and each handled group returns true.
        final int position = item.getItemId( );
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId( )) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist
                            .getItem(position);
                    if (audioItem != null) {
                        audioItem.trackType.isStream( );
                        // Storing the item and showing the progress dialog starts the fetch,
                        // because onPrepareDialog reads pendingTrackItem and picks the info task.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // Setting a sound first needs the write-settings grant. If it is missing, the
                    // user is sent to the settings screen and onActivityResult continues to the
                    // storage check.
                    if (canWriteSettings( )) {
                        handleStoragePermission(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE,
                                position);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings( )) {
                        handleStoragePermission(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND,
                                position);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings( )) {
                        handleStoragePermission(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND, position);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    // Shares the row's formatted now-playing text as plain text; a missing item or
                    // playlist shows an error toast instead, and nothing is shared.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist
                                .getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length( ) == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppUtils.getAppLabel(this,
                                                appLabelRes));
                            }

                            shareIntent = new Intent(
                                    Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show( );
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show( );
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case MENU_GROUP_PLAY_ITEM:
            case MENU_GROUP_PLAY_ITEM_SINGLE:
                playTrack(position);
                buildEventName( );
                getString(R.string.Audio500536_activity_title);
                break;

            case MENU_GROUP_PAUSE_TRACK:
                // Pause and stop act only on the row that is the current track of this playlist in
                // the service; resume is disabled before the action is sent.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist( ))
                        && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);

                    final Intent intent = new Intent(
                            audioService.getPauseAction( ),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist( ))
                        && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);

                    final Intent intent = new Intent(
                            audioService.getStopAction( ),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_RESET_TRACK:
                // Reset rewinds the track when this row is the current one playing in the service
                // and, with a bound cache service, sets its stored playback position to 0. For
                // other rows, only the stored position is reset, which needs the cache service.
                // The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist( ))
                            && playlist.isCurrentIndex(position)) {
                        // Rewind the current track.
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView
                                .getAdapter( );
                        if (adapter != null) {
                            adapter.notifyDataSetChanged( );
                        }
                    }
                }
                break;

            // Only downloadable, non-stream items are cached: directly through the bound cache
            // service, or else by starting AudioCacheService with a DOWNLOAD intent and autoplay
            // off.
            case MENU_GROUP_CACHE_TRACK:
                if (playlist != null) {
                    final AudioItem audioItem = playlist
                            .getItem(position);
                    if (audioItem != null && audioItem.isDownloadable( )
                            && !audioItem.trackType.isStream( )) {
                        if (audioCacheService != null) {
                            // Cache the item immediately if service bound.
                            audioCacheService
                                    .enqueueDownload(audioItem.uri);

                        } else {
                            final Intent cacheIntent = new Intent(
                                    "com.weldero.ynwmelly.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext( ),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.weldero.ynwmelly.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra(
                                    "com.weldero.ynwmelly.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Removing from the cache needs the bound service; this group has no intent fallback.
            case MENU_GROUP_REMOVE_TRACK_FROM_CACHE:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist
                            .getItem(position);
                    if (audioItem != null) {
                        audioCacheService.removeFromCache(audioItem.uri);
                    }
                }
                break;

            // Deleting uses the bound service when available, or else starts AudioCacheService
            // with a DELETE intent.
            case MENU_GROUP_DELETE_TRACK_FROM_CACHE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist
                            .getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Delete the item immediately if service bound.
                            audioCacheService
                                    .deleteCache(audioItem.uri);
                        } else {
                            final Intent cacheIntent = new Intent(
                                    "com.weldero.ynwmelly.AudioCache.action.DELETE",
                                    null, getApplicationContext( ),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.weldero.ynwmelly.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cache track, then play it.
            case MENU_GROUP_PLAY_CACHED_TRACK:
                // Builds a PendingIntent that starts AudioService's PLAY action for this row,
                // carrying the playlist ID, manager prefix, title and a nested PendingIntent that
                // loads the saved playlist. It then hands that PendingIntent to the cache download
                // so playback can begin once the file is ready.
                if (playlist != null) {
                    final AudioItem audioItem = playlist
                            .getItem(position);
                    if (audioItem != null && audioItem.isDownloadable( )
                            && !audioItem.trackType.isStream( )) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // since PendingIntents whose intents differ only in extras are treated as
                        // one unless their request codes differ.
                        final int requestCode = RequestCodes.next( );
                        final Playlist streamPlaylist = playlist;
                        final String streamName = audioItem.title;
                        final Intent intent = new Intent(
                                "com.weldero.ynwmelly.audio.action.PLAY", null, this,
                                AudioService.class );
                        intent.putExtra(
                                "com.weldero.ynwmelly.extra.TRACK_INDEX",
                                position);
                        intent.putExtra(
                                "com.weldero.ynwmelly.extra.PLAYER_TYPE",
                                0);
                        if (streamPlaylist != null) {
                            intent.putExtra(
                                    "com.weldero.ynwmelly.extra.PLAYLIST_ID",
                                    streamPlaylist.id);
                        }
                        intent.putExtra(
                                "com.weldero.ynwmelly.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio500536_PlaylistManager.getActionPrefix());
                        if (streamName != null && !streamName.isEmpty( )) {
                            intent.putExtra(
                                    "com.weldero.ynwmelly.extra.TITLE",
                                    streamName);
                        }
                        // Pending intent to load the playlist when the
                        // service needs it.
                        final Intent loadPlaylistIntent = Audio500536_PlaylistManager
                                .createLoadIntent(this,
                                        "Audio500536_playlist.json");

                        final PendingIntent loadPlaylistPendingIntent = PendingIntent
                                .getService(this, RequestCodes.next( ),
                                        loadPlaylistIntent, 0);

                        intent.putExtra(
                                "com.weldero.ynwmelly.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistPendingIntent);

                        final PendingIntent pendingIntent = PendingIntent
                                .getService(this, requestCode, intent, 0);

                        // A null PendingIntent reports the failure and still consumes the menu
                        // event.
                        if (pendingIntent == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show( );
                            return true;
                        }
                        // With a bound cache service the download starts directly with the play
                        // intent attached. Otherwise AudioCacheService is started with AUTOPLAY
                        // true and the same intent as AUTOPLAY_INTENT.
                        if (audioCacheService != null) {
                            audioCacheService
                                    .download(audioItem.uri,
                                            false, true, pendingIntent);

                        } else {
                            // Launch cache service with intent to play
                            // cached track when it's ready.
                            final Intent cacheIntent = new Intent(
                                    "com.weldero.ynwmelly.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext( ),
                                    AudioCacheService.class);
                            cacheIntent
                                    .putExtra(
                                            "com.weldero.ynwmelly.extra.FROM_URI",
                                            audioItem.uri);
                            cacheIntent
                                    .putExtra(
                                            "com.weldero.ynwmelly.extra.AUTOPLAY",
                                            true);
                            cacheIntent
                                    .putExtra(
                                            "com.weldero.ynwmelly.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                            startService(cacheIntent);
                        }
                        buildEventName( );
                        getString(R.string.Audio500536_activity_title);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters here: the control stub is inflated before buttons are looked up, and the
        // list is created before refreshTrackList can run. Saved state is restored before the
        // playlist path is chosen, because the track info flags change the age passed to
        // loadPlaylist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager
                .getInstance(this);

        setActivityTitle(R.string.Audio500536_activity_title);

        // The music controls are inflated into the stub before the buttons are looked up,
        // otherwise those lookups return null. An inflated id of NO_ID leaves the inflated root with
        // the id from its own layout.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate( );
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Player buttons.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton control = findViewById(R.id.prev);
        if (control != null) {
            control.setOnClickListener(this);
        }

        control = findViewById(R.id.next);
        if (control != null) {
            control.setOnClickListener(this);
        }

        control = findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setOnClickListener(this);
        }

        control = findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setOnClickListener(this);
        }

        // Initialize list.
        recyclerView = findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppUtils
                    .getAppLabelRes(this);
        }

        boolean wasShowingTrackInfo = false;
        // Restores dialog and status state. A saved pendingTrackItem means a fetch was under way,
        // so it counts as showing track info, and 0 is then passed as the maximum playlist age
        // below.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);

            // Restored title text is written to the view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh-animation and menu flags, and whether the playlist can be expanded, come
            // back as saved.
            progressStarted = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Restore track to auto-play.
        final Intent intent = getIntent( );
        if (intent != null) {
            // The launching intent may name a track to play once the playlist and service are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Three paths: with no playlist in the manager and expandable resources, the saved file is
        // loaded; with no playlist and fixed resources, the playlist is built here and shown at
        // once; otherwise the manager's existing playlist is reused.
        if (!Audio500536_PlaylistManager
                .hasPlaylist(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio500536_track_types, R.array.Audio500536_track_files);
            if (playlistExpandable) {
                needRefresh = true; // Menu not initialized yet.

                // Accept a saved playlist up to a day old, unless track info
                // was being shown.
                final boolean loadTrackInfoIfOld = !showingTrackInfo && !wasShowingTrackInfo;

                // 0 is passed instead when the track info dialog was open before the restart.
                long loadTime = DateUtils.DAY_IN_MILLIS;
                if (!loadTrackInfoIfOld) {
                    loadTime = 0;
                }
                // The reply broadcast finishes the setup in PlaylistManagerReceiver.
                loadPlaylist(loadTime);
            } else {
                // Build playlist from resources.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
                        this);

                playlistExpander.path = "Audio500536/playlist_938346_266178_500536";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(
                        this,
                        R.array.Audio500536_track_files,
                        R.array.Audio500536_track_titles,
                        R.array.Audio500536_track_descriptions,
                        R.array.Audio500536_track_types);
                resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode( );
                resourceExpander.repeatMode = getSavedRepeatMode( );
                resourceExpander.ownerClass = getClass( ).getName( );
                // The playlist is built directly from the four resource arrays with the saved
                // modes, so no manager round trip is needed.
                playlist = resourceExpander.build( );

                // Refresh list now.
                refreshTrackList( );
            }

        } else {
            // The manager already has a playlist instance: show it.
            playlist = Audio500536_PlaylistManager.getCurrentPlaylist( );
            refreshTrackList( );
            // On a fresh start the expandable flag and the refresh item are worked out from
            // resources; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio500536_track_types, R.array.Audio500536_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion still running in the manager shows the refresh animation again.
            if (Audio500536_PlaylistManager
                    .isExpanding(this)) {
                startRefreshAnimation( );
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = manager.getDefaultDisplay( );

        if (display != null) {
            // The current display rotation is recorded in lastRotation.
            lastRotation = display.getRotation( );
        }

        // -1 takes the active control color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Each dialog is created once, and later showDialog calls reuse it until removeDialog. The
        // track info view is kept in trackInfoView so that onPrepareDialog and onSaveInstanceState
        // can reach its children.
        switch (id) {

            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so the saved state no longer reports
                // the dialog as open.
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener( ) {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                                              int whichButton) {
                                        // The dialog is no longer displayed.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener( ) {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create( );

            case DIALOG_TRACK_INFO_PROGRESS:
                // Cancelling the progress dialog cancels the running info task, forgets the
                // pending item and removes the dialog; with no task, nothing else happens.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener( ) {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            // Cancel running task as well.
                            infoTask.cancel(true);

                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar when enabled and removed otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set, and a start deferred by
        // startRefreshAnimation runs here. Without it, refreshMenuItem is null, so later animation
        // calls only record state.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshAnimation( );
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy( ) {
        // Cancel info task to avoid calling its handlers.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        // The player reference is dropped here; unbinding already happened in onStop.
        audioService = null;
        super.onDestroy( );
    }

    /**
     * Handles selections from the menu.
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handled decides between returning true and passing the item on to the superclass.
        boolean handled = true;
        switch (item.getItemId( )) {
            case R.id.share:
                // Share prefers the service's now-playing text when the player is prepared, adding
                // the URI of a remote current item. Otherwise the playlist's current item is
                // formatted, and the app label is the last fallback.
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared( )) {
                    final String streamName = audioService.getNowPlayingText( );
                    if (streamName != null && streamName.length( ) > 0
                            && !streamName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, streamName);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem( );
                    if (currentItem != null && currentItem.isRemote( )) {
                        if (nowPlayingText.length( ) > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex( ) != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem( ));
                }
                if (nowPlayingText.length( ) == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppUtils.getAppLabel(this, appLabelRes));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;

            case R.id.refresh:
                savePlaylistPosition( ); // Remember how far into the list we were.
                expandPlaylist( );
                buildEventName( );
                getString(R.string.Audio500536_activity_title);
                break;

            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                // Shuffle choices apply the mode without a toast and still go to the superclass,
                // because handled is set to false.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction( ),
                            null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    protected void onPause( ) {
        super.onPause( );
        // The list position is saved each time the screen leaves the foreground.
        savePlaylistPosition( );

        activityPaused = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs before each showing. For DIALOG_TRACK_INFO the title falls back to
        // track_has_no_title, and each of the five sections shows its heading, divider and text
        // only when its string is non-empty.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView
                            .findViewById(R.id.title_text);

                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null
                                && trackInfoTitle.length( ) > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Artist heading + info.
                    View headingText = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View horizontalLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView descriptionText = trackInfoView
                            .findViewById(R.id.artist_text);

                    if (trackInfoArtist != null
                            && trackInfoArtist.length( ) > 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoArtist);
                            descriptionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                    // Album heading + album info.
                    headingText = trackInfoView.findViewById(R.id.album_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.album_line);
                    descriptionText = trackInfoView
                            .findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length( ) > 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoAlbum);
                            descriptionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                    // Year heading + year info.
                    headingText = trackInfoView.findViewById(R.id.year_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.year_line);
                    descriptionText = trackInfoView
                            .findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length( ) > 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoYear);
                            descriptionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast metadata + info.
                    headingText = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    horizontalLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    descriptionText = trackInfoView
                            .findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length( ) > 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoShoutcast);
                            descriptionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                    // Description heading + info.
                    headingText = trackInfoView
                            .findViewById(R.id.description_heading);
                    horizontalLine = trackInfoView
                            .findViewById(R.id.description_line);
                    descriptionText = trackInfoView
                            .findViewById(R.id.description_text);

                    if (trackInfoDescription != null
                            && trackInfoDescription.length( ) > 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Once text is visible, scroll to saved position.
                            final ScrollView scrollView = trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the newly visible text has
                                // been laid out and can be scrolled.
                                scrollView.post(new Runnable( ) {
                                    @Override
                                    public final void run( ) {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            // Starts a fetch. Streams use the HTML task unless their URI is null or matches
            // lastErrorHtml, in which case empty info shows at once. Assets open a descriptor from
            // the asset folder, and other tracks use the file task with their URI. Each task's
            // listener calls showTrackInfo.
            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.trackType.isStream( )) {
                        if (isNewErrorHtml(trackItem.uri)) {
                            // Get stream info before displaying it.
                            pendingTrackItem = trackItem;
                            final HtmlInfoTask htmlTask = new HtmlInfoTask(new TrackInfoTask.Listener( ) {
                                @Override
                                public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
                                    showTrackInfo(trackItem, trackInfo);
                                }
                            });
                            // infoTask is kept so that cancelling the progress dialog or
                            // destroying the activity can cancel it.
                            infoTask = htmlTask;
                            htmlTask.execute(trackItem.uri);
                            return;
                        }
                        showTrackInfo(trackItem, TrackInfo.empty( ));
                        return;
                    }
                    pendingTrackItem = trackItem;
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener( ) {
                        @Override
                        public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
                            showTrackInfo(trackItem, trackInfo);
                        }
                    };
                    if (trackItem.isAsset( )) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String filename = trackItem.uri;
                            // Assets may be in a playlist subfolder.
                            final String folder = playlist.folder;
                            // An asset in a playlist subfolder is opened by path; for example,
                            // folder music and URI a.mp3 give music/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd gives the task a descriptor with offset and length, which
                            // only works for assets stored uncompressed; a failure lands in the
                            // catch below.
                            assetTask.execute(getAssets( ).openFd(filename));
                            return;
                        } catch (final IOException e) {
                            e.printStackTrace( );
                            infoTask = null;
                            pendingTrackItem = null;
                            // The dialog removal is posted so it runs after the current prepare
                            // call returns.
                            if (handler != null) {
                                handler.post(new Runnable( ) {
                                    @Override
                                    public final void run( ) {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    final FileInfoTask fileTask = new FileInfoTask(listener);
                    infoTask = fileTask;
                    fileTask.execute(trackItem.uri);
                    return;
                }
                // Without a pending item, as when the dialog is restored after the fetch ended,
                // the progress dialog is removed again through a post.
                if (handler != null) {
                    handler.post(new Runnable( ) {

                        @Override
                        public final void run( ) {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }

                    });
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the shuffle and repeat submenu items that match the saved preferences; any repeat
        // mode other than ONE_TRACK and ALL_TRACKS marks off.
        MenuItem modeItem;
        SubMenu modeMenu;

        modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            modeMenu = modeItem.getSubMenu( );
            if (modeMenu != null) {
                MenuItem item = modeMenu
                        .findItem(getSavedShuffleMode( ) == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            modeMenu = modeItem.getSubMenu( );
            if (modeMenu != null) {
                final Playlist.RepeatMode mode = getSavedRepeatMode( );
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = modeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Processes the result of the permission request.
     *
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // The sound is set for pendingTrackIndex only when the first result is granted; a denial
        // sets nothing. The pending values are cleared after every result, including codes passed
        // on to the superclass.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart( ) {
        super.onRestart( );

        // Only expandable playlists are refreshed. EXPANDED leads to a new expansion, SAVED to a
        // reload of a list up to one day old, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset( );
            final PlaylistStatus status = Audio500536_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist( );
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume( ) {
        super.onResume( );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance( ) {
        activityPaused = true;

        return super.onRetainCustomNonConfigurationInstance( );
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Stores everything onCreate reads back, under the same keys. The scroll offset is written
        // only while the track info dialog shows; otherwise no offset is written and onCreate
        // reads 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY( );
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Lifecycle

    /**
     * Binds to the player service and registers receivers.
     */
    @Override
    protected void onStart( ) {
        // Binds AudioService unless it is bound or a bind is pending, registers the three
        // receivers once each, then refreshes the controls from whatever state is known.
        super.onStart( );

        streamType = PodcastPreferences.getStreamType(this);
        if (!playerBound && !playerBindPending) {
            playerBindPending = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent intent = new Intent(
                    "com.weldero.ynwmelly.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.weldero.ynwmelly.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only while their field is null, and onStop nulls each field
        // after unregistering, so registrations stay paired with removals.
        if (audioServiceReceiver == null) {
            // AudioService notifications.
            final IntentFilter audioServiceFilter = new IntentFilter(
                    "com.weldero.ynwmelly.broadcast.STATE_CHANGED" );
            audioServiceFilter
                    .addAction("com.weldero.ynwmelly.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter
                    .addAction("com.weldero.ynwmelly.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.weldero.ynwmelly.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.weldero.ynwmelly.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver( );
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // SetRingtoneService intent filter.
            final IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.weldero.ynwmelly.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.weldero.ynwmelly.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver( );
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // PlaylistManager notifications.
            final IntentFilter playlistFilter = new IntentFilter(
                    "com.weldero.ynwmelly.Audio500536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter
                    .addAction("com.weldero.ynwmelly.Audio500536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter
                    .addAction("com.weldero.ynwmelly.Audio500536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter
                    .addAction("com.weldero.ynwmelly.Audio500536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.weldero.ynwmelly.Audio500536.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver( );
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistFilter);
            }
        }

        // If the bind is still pending, the controls show idle until onServiceConnected updates
        // them.
        updatePlayerUi( );
    }

    /**
     * Saves the playlist, unbinds the player service and unregisters
     * receivers.
     */
    @Override
    protected void onStop( ) {
        super.onStop( );

        // An expandable playlist that the manager has not saved yet is saved before the screen
        // stops.
        if (playlistExpandable && !Audio500536_PlaylistManager.isSaved(this)) {
            savePlaylist( );
        }
        // The cache task is cancelled so it stops working on this activity's playlist.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding, also a bind still pending, resets both flags so the next onStart binds again.
        if (playerBound || playerBindPending) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so that the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Stops the refresh animation and clears any deferred start.
        stopRefreshAnimation( );
    }

    @Override
    protected void onUserLeaveHint( ) {
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService;
     * onReceive only compares the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.weldero.ynwmelly.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.weldero.ynwmelly.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Handles manager broadcasts. A loaded or expanded playlist replaces ours with the saved modes
     * and is synced with the service; PLAYLIST_NOT_LOADED triggers expansion; an ERROR with status
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.weldero.ynwmelly.Audio500536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Only update the service if it still uses our playlist.
                boolean refreshService = true;
                // Decided before the playlist field is replaced, so the comparison is against the
                // playlist in use until now. No service, or a service on a different non-null
                // playlist, means the service is not updated below.
                if (audioService == null
                        || audioService.getPlaylist( ) != null
                        && !audioService.getPlaylist( ).isSameAs(playlist)) {
                    refreshService = false;
                }

                // Restore playlist status.
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The loaded playlist is the manager's current one, and the saved modes override
                // whatever it was stored with.
                Playlist loadedPlaylist = Audio500536_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // After a load, the playlist is saved again through the manager.
                    savePlaylist();

                    // refreshService is true only if audioService was non-null when checked.
                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();

                    // A paused player on this playlist resumes the current-time blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.weldero.ynwmelly.Audio500536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand it from resources.
                expandPlaylist();
                return;
            }
            // Handled like a load, but without saving or restarting the blink, and the refresh
            // animation is stopped at the end.
            if ("com.weldero.ynwmelly.Audio500536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only update the service if it still uses our playlist.
                boolean refreshService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    refreshService = false;
                }

                // Restore playlist status.
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio500536_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            // The condition reduces to the ERROR action. The STATUS extra names a PlaylistStatus,
            // and valueOf throws for an unknown name.
            if (!"com.weldero.ynwmelly.Audio500536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.weldero.ynwmelly.Audio500536.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent
                        .getStringExtra("com.weldero.ynwmelly.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop indeterminate progress indicator if error.
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    // Receivers

    /**
     * Receives notifications from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts are ignored when the service is missing or holds another playlist, so
            // playback started elsewhere does not change these controls.
            final String action = intent.getAction();
            // Only update the player for this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.weldero.ynwmelly.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent
                        .getStringExtra("com.weldero.ynwmelly.extra.STATE");
                intent.getIntExtra(
                        "com.weldero.ynwmelly.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.State; a null or unknown name makes
                // valueOf throw.
                switch (AudioService.State.valueOf(stateName)) {
                    case Playing: {
                        // Playing refreshes the whole UI, shows pause and stops the blink.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                    }
                    break;

                    case Paused: {
                        // Paused shows play and starts blinking the current time.
                        updatePlayPauseButtons(false);

                        // Flash position.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;

                    case Preparing: {
                        // Preparing shows the new now-playing text, shows pause, and sets the bar
                        // and time to 0 before the track starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Stopped: {
                        // Stopped rewinds the display, shows play, stops blinking, and blanks the
                        // title when statusText is set and differs from no_track.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        startTitleBlink();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Refresh track state in the list.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list so row states follow the player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.weldero.ynwmelly.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and time only while the seek bar is attached.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.weldero.ynwmelly.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.weldero.ynwmelly.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.weldero.ynwmelly.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked when the player is
                // stopped and the title shows something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.weldero.ynwmelly.broadcast.TRACK_CHANGED".equals(action)
                    && "com.weldero.ynwmelly.broadcast.ERROR".equals(action)) {
                // The condition reduces to the ERROR action; its message, if present, replaces the
                // title.
                final String message = intent
                        .getStringExtra("com.weldero.ynwmelly.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Display error message in track title.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Brings the cache state of the playlist's tracks up to date.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        /**
         * Activity whose playlist and services the task reads from its background thread. It must
         * be set before execute, because doInBackground dereferences it without a check.
         */
        Audio500536 activity;

        /**
         * Updates cache, on separate thread.
         *
         * @param params None.
         * @return True if a cache item changed and the UI should be updated.
         */
        @Override
        protected final Object doInBackground(final Object... params) {
            // Walks the playlist to reconcile each track's cache entry with its file and with the
            // player, recording whether anything changed. With a service, the selected track's
            // playing, streaming or paused state is also written; without one, only cache flags
            // are reconciled. The result tells onPostExecute whether the list needs redrawing.
            boolean changed = false;

            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                final boolean checkFiles = CacheSettings.isFileCheckEnabled( );
                final boolean removeQueuedTracks = CacheSettings.isQueueCleanupEnabled( );
                if (activity.audioService != null) {
                    final boolean isPlaying = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist( ));

                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current track in the isSameTrack checks.
                    final AudioItem currentTrack = isPlaying ? activity.audioService
                            .getCurrentItem( ) : AudioItem.empty();

                    final int numTracks = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String fromUri = audioItem.uri;
                            final boolean isSelectedTrack = audioItem
                                    .isSameTrack(currentTrack);

                            if (activity.audioCacheService.hasItem(fromUri)) {

                                // getItem is called only after hasItem, so an entry exists for
                                // fromUri.
                                final CacheItem cacheItem = activity.audioCacheService
                                        .getItem(fromUri);
                                // An entry flagged as cached is unflagged unless file checks are
                                // on and its file exists.
                                if (cacheItem.cached) {
                                    final boolean cachePresent = checkFiles
                                            && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!cachePresent) {
                                        activity.audioCacheService
                                                .setItemFlag(fromUri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    final boolean cachePresent = checkFiles
                                            && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (cachePresent) {
                                        activity.audioCacheService
                                                .setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(fromUri,
                                                        CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.Status cacheState = cacheItem.status;
                                // With queue cleanup enabled, a queued downloadable non-stream
                                // track is sent to enqueueDownload again.
                                if (removeQueuedTracks
                                        && cacheState == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable( )
                                            && !audioItem.trackType.isStream( )) {
                                        activity.audioCacheService
                                                .enqueueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.Status.PLAYING
                                        || cacheState == CacheItem.Status.STREAMING)
                                        && (!isPlaying || !isSelectedTrack)) {
                                    // A PLAYING or STREAMING entry is set to STOPPED when the
                                    // service is not on this playlist or the row is not its
                                    // current track.
                                    activity.audioCacheService
                                            .setItemStatus(fromUri,
                                                    CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // Show the state of the selected track.
                            if (isPlaying && isSelectedTrack) {
                                // The selected track's status mirrors the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused. Any other state
                                // leaves the status unchanged and is not counted.
                                if (activity.audioService
                                        .isPlaying( )) {
                                    if (activity.audioService
                                            .isStreaming( )) {
                                        activity.audioCacheService
                                                .setItemStatus(fromUri,
                                                        CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(fromUri,
                                                        CacheItem.Status.PLAYING);
                                    }
                                } else if (activity.audioService
                                        .isPaused( )) {
                                    activity.audioCacheService
                                            .setItemStatus(fromUri,
                                                    CacheItem.Status.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flag and the DOWNLOADED status are
                    // reconciled; the continue statements skip the change count for entries that
                    // need nothing.
                    final int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;

                            if (activity.audioCacheService.hasItem(fromUri)) {

                                final CacheItem cacheItem = activity.audioCacheService
                                        .getItem(fromUri);
                                if (cacheItem.cached) {
                                    final boolean cachePresent = checkFiles
                                            && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (cachePresent) {
                                        continue;
                                    }
                                    activity.audioCacheService
                                            .setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    final boolean cachePresent = checkFiles
                                            && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (cachePresent) {
                                        activity.audioCacheService
                                                .setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(fromUri,
                                                        CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }

                    }
                }
            }

            // Boxed so that onPostExecute can cast it back.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The list is redrawn only for a run that was not cancelled and changed something, and
            // only while the activity still has its list.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Force list adapter refresh.
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
