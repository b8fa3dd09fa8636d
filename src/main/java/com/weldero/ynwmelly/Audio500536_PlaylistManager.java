/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through a LocalBroadcastManager. Requests arrive as ACTION_LOAD, ACTION_SAVE or
 * ACTION_EXPAND intents. Loading reads a stored playlist through PlaylistStore and checks its age,
 * expanding builds a new playlist from four string-array resources through PlaylistExpander, and
 * saving writes a playlist back through PlaylistStore. Each of these steps records its
 * PlaylistStatus in a volatile field and in shared preferences, so the static helpers can query
 * progress without a service instance. The loaded or expanded playlist is kept in a static field
 * that later SAVE and EXPAND requests read, so those requests need a prior load, expansion or
 * setCurrentPlaylist call.
 */
package com.weldero.ynwmelly;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and expands a playlist asynchronously.
 *
 */
public class Audio500536_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value given to setStatus. The broadcasts read it for EXTRA_STATUS, and
     * onDestroy reads it. It is volatile because onStartCommand and onDestroy run on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by onStartCommand on ACTION_CANCEL and read by the worker thread between steps.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by every load and every save, so cancellation in onStartCommand and onDestroy
     * reaches only the most recently created store.
     */
    private volatile Playlist.PlaylistStore store;

    /**
     * Created once per expand request and checked after the build to detect a cancellation that
     * arrived mid-expansion.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call. Every broadcast in this
     * class goes through it, so receivers must register with LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcaster;

    private static final String ACTION_PREFIX = "com.weldero.ynwmelly.Audio500536.PlaylistManager.";

    /**
     * First step: do an action on the manager
     * (ex. LOAD when the app loads a filename or CANCEL if the user cancels).
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Status of a step: react to the action.
     */
    public static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, EXPANDED
     * carries the id, SAVED carries the filename, and ERROR carries the status plus whichever of
     * filename or id is known.
     */
    public static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_MANAGER_ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.weldero.ynwmelly.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Zero or negative disables the age check in loadPlaylist. When the extra is absent,
     * onHandleIntent uses MILLIS_IN_DAY.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Honoured only by ACTION_EXPAND, which then writes the new playlist to EXTRA_FILENAME.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    static final long MILLIS_IN_DAY = DateUtils.DAY_IN_MILLIS;

    /**
     * Names the shared preferences file. STATUS_KEY stores the PlaylistStatus enum name inside
     * that file.
     */
    public static final String SETTINGS_KEY = "com.weldero.ynwmelly.Audio500536.PlaylistManager";
    static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives any single service instance. It is set by broadcastPlaylistLoaded, by
     * broadcastPlaylistExpanded and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status rather than the instance field, so any component with a Context
     * can call it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status;

        status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(
                        STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Uses commit rather than apply, so the write is finished before the method returns and an
     * immediate readStatus sees the new value. Blocking is acceptable here because callers run on
     * the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(STATUS_KEY, status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    public Audio500536_PlaylistManager() {
        super("Audio500536_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {

        // Explicit component intent, so it is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio500536_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero means no age limit. An intent built elsewhere without this extra gets MILLIS_IN_DAY
        // in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the store opens without failure and its timestamp is within the
     * limit. Otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as status. If
     * the store was cancelled, status stays LOADING for onHandleIntent to replace. Example: with
     * the one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms old, the age exceeds the
     * limit and the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        store = new Playlist.PlaylistStore();
        if (store != null) {

            try {
                // Taken before open, so time spent opening the file does not count toward the age.
                long now = System.currentTimeMillis();
                store.open(this, filename);

                if (!store.isCancelled()) {

                    if (!store.hasFailed()) {

                        playlist = null;

                        long age = now - store.timestamp;
                        // A timestamp in the future gives a negative age, which counts as stale
                        // whenever a positive limit is set.
                        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {

                            playlist = store.read(this);

                            setStatus(PlaylistStatus.FRESH);

                            // AudioService is told before onHandleIntent sends the LOADED
                            // broadcast.
                            AudioService.onPlaylistLoaded(playlist);

                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_IN_DAY);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancellation sources turns the result into
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // Receivers learn the reason from EXTRA_STATUS, which holds whatever
                            // status loadPlaylist left.
                            broadcastPlaylistNotLoaded(filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                } else {
                    // A null or empty filename is reported as a load error without touching any
                    // store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else {
                if (ACTION_SAVE.equals(action)) {

                    setStatus(PlaylistStatus.SAVING);

                    // Saves the static current playlist. savePlaylist reports ERROR_SAVING if it
                    // is null or the filename is missing.
                    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                } else {
                    if (ACTION_EXPAND.equals(action)) {

                        setStatus(PlaylistStatus.EXPANDING);

                        // Snapshot of the shared static, so a concurrent setCurrentPlaylist cannot
                        // change the source midway through expansion.
                        Playlist oldPlaylist = currentPlaylist;

                        if (oldPlaylist != null) {
                            Playlist playlist = null;
                            String playlistId = oldPlaylist.id;

                            Resources resources;

                            // Each id defaults to 0. Resources.getStringArray throws
                            // NotFoundException for an id that resolves to no array, so callers
                            // must supply all four.
                            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                            final String filename = intent.getStringExtra(EXTRA_FILENAME);
                            // A null filename passes the empty check because "".equals(null) is
                            // false, so with the flag set, savePlaylist runs and reports
                            // ERROR_SAVING.
                            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                            if (!cancelled) {
                                resources = getResources();
                                if (resources != null) {
                                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                                    if (expander != null) {

                                        String[] filenames = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                                        // Carries the old playlist's mode, flags, options and
                                        // settings over to the expanded one.
                                        expander.mode = oldPlaylist.mode;
                                        expander.flags = oldPlaylist.flags;
                                        expander.options = oldPlaylist.options;
                                        expander.settings = oldPlaylist.settings;

                                        playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();

                                    }
                                }
                            } else {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, oldPlaylist.id);
                                return;
                            }

                            // Checked after the build, because cancel() from onStartCommand can
                            // land while expand is running.
                            if (expander != null && expander.isCancelled()) {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, playlistId);
                            } else {
                                if (playlist != null) {
                                    setStatus(PlaylistStatus.EXPANDED);
                                    // AudioService is told first. The broadcast then makes the new
                                    // playlist current before any save.
                                    AudioService.onPlaylistExpanded(playlist);
                                    broadcastPlaylistExpanded(playlist);

                                    if (saveAfterExpanding) {
                                        savePlaylist(playlist, filename);
                                    }

                                } else {
                                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                                    broadcastError(null, playlistId);
                                }
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, null);
                        }

                    } else {
                        if (ACTION_CANCEL.equals(action)) {
                            // handled in onStartCommand()
                        }
                    }
                }
            }
        }
    }

    /**
     * Success sends SAVED and returns early. A null playlist, an empty filename or an IOException
     * falls through to ERROR_SAVING and an error broadcast. The new store replaces the field, so a
     * cancel targets this writer.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                store = new Playlist.PlaylistStore(playlist);
                if (store != null) {
                    try {
                        store.write(this, filename);

                        setStatus(PlaylistStatus.SAVED);

                        Intent intent = new Intent();

                        intent.setAction(PLAYLIST_SAVED_ACTION);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(intent);

                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Sets the current playlist before sending, so a receiver calling getCurrentPlaylist sees the
     * new one. The playlist must be non-null because its id is read.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        Intent intent = new Intent();

        intent.setAction(PLAYLIST_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(intent);

    }

    private void broadcastPlaylistNotLoaded(String filename) {

        Intent intent = new Intent();

        intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);

    }

    /**
     * Same ordering as broadcastPlaylistLoaded: the static playlist is replaced before receivers
     * run.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {

        Intent intent = new Intent();

        intent.setAction(PLAYLIST_EXPANDED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(intent);

    }

    /**
     * Extras are added only when known. EXTRA_STATUS tells receivers which step failed or was
     * cancelled.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

        intent.setAction(PLAYLIST_MANAGER_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);

    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean hasPlaylist(Context context) {
        return currentPlaylist != null;
    }

    static boolean isSaved(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.SAVED;
    }

    /**
     * Leaves the store alone while status is SAVING, so a write in progress is not marked
     * cancelled. A running or pending load store or expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.isRunning() || store.isPending()) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the request already
     * running instead of waiting behind it. The cancel intent is still passed to super and later
     * reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service once the queued work ends, ending the service instance that
                // holds the cancelled flag.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
