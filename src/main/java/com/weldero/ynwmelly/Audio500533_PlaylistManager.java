/*
 * Background intent service that loads, expands, saves and cancels a playlist, handling queued
 * intents one at a time on its worker thread and reporting each outcome as a local broadcast.
 * Every step writes its status both to a volatile field and to a private shared-preferences entry,
 * so the static is... checks can read progress from any context without a service instance. LOAD
 * reads a stored playlist through a PlaylistStore into a static field. EXPAND builds a new
 * playlist from four resource string arrays on top of that one and can save it afterwards, while
 * SAVE writes the static playlist to a file. CANCEL is acted on in onStartCommand before queuing,
 * so it can flag a running store or expander while another intent is still being handled.
 */
package com.weldero.ynwmelly;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio500533_PlaylistManager extends IntentService
{
  /**
   * Static, so it is shared across service instances and with callers of get/setLoadedPlaylist; a
   * successful LOAD or EXPAND replaces it and SAVE writes it.
   */
  private static Playlist loadedPlaylist = null;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Set on the main thread by onStartCommand and read on the worker thread; nothing resets it, so
   * within this instance every later LOAD or EXPAND takes the cancelled path.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in a field so onStartCommand and onDestroy can mark the current load or save store
   * CANCELLED.
   */
  private volatile Playlist.PlaylistStore storage;

  public Audio500533_PlaylistManager()
  {
    super("Audio500533_PlaylistManager");
  }

  /**
   * The maximum age of 0 turns off the staleness check in loadPlaylist; without this extra,
   * onHandleIntent would default to one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.weldero.ynwmelly.Audio500533.PlaylistManager.action.LOAD", null, context, Audio500533_PlaylistManager.class);
    intent.putExtra("com.weldero.ynwmelly.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.weldero.ynwmelly.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the load is stale, missing, unreadable, cancelled or failed. On cancel no
   * status is set here, so the caller's LOADING remains; a storage failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.storage = new Playlist.PlaylistStore();
    Playlist playlist = null;
    if (this.storage != null)
    {
      PlaylistStatus failure;
      try
      {
        long now = System.currentTimeMillis();
        // open may throw FileNotFoundException, which becomes NOT_FOUND, or IOException, which
        // becomes ERROR_LOADING; a store cancelled without failing sets no status and returns
        // null.
        this.storage.open(this, fileName);
        if ((!this.storage.isCancelled()) && (!this.storage.hasFailed()))
        {
          // a positive maximum age marks older (or future-dated) stored playlists as stale
          long age = now - this.storage.timestamp;
          // Example: with a one-day maximum of 86,400,000 ms and a timestamp 90,000,000 ms old,
          // age exceeds the maximum and STALE is returned, while a maximum of 0 skips the check
          // entirely.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.storage.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told here, before onHandleIntent sends PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.storage.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      // Both catch paths end here and fall through to return null.
      setStatus(failure);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
   * the stored text is not an enum constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.weldero.ynwmelly.Audio500533.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return savedStatus;
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty file name, or an IOException from write all end in
   * ERROR_SAVING plus an error broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED with
   * the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.storage = new Playlist.PlaylistStore(playlist);
      if (this.storage == null)
        return;
      try
      {
        this.storage.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.weldero.ynwmelly.Audio500533.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.weldero.ynwmelly.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so a readStatus call made right afterwards sees the new value; if
   * preferences or the editor is null, only the field changes.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.weldero.ynwmelly.Audio500533.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra is taken from the field, so callers set the status before calling; file name
   * and playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.weldero.ynwmelly.Audio500533.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.weldero.ynwmelly.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.weldero.ynwmelly.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.weldero.ynwmelly.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  // Prefix shared by this service's actions and broadcasts.
  public static String getActionPrefix()
  {
    return "com.weldero.ynwmelly.Audio500533.PlaylistManager.";
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads preferences, so the answer also reflects a status left by an earlier service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because every broadcast path needs it, and onHandleIntent only runs after
    // onCreate.
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A store that is saving is left to finish; only a pending or running load store is cancelled.
    if (this.status != PlaylistStatus.SAVING)
      if ((this.storage != null) && ((this.storage.isRunning()) || (this.storage.isPending())))
        this.storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.weldero.ynwmelly.Audio500533.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.weldero.ynwmelly.PlaylistManager.extra.FILENAME");
        // The one-day default applies only when the extra is absent; createLoadIntent always
        // stores 0.
        long maxAgeMillis = intent.getLongExtra("com.weldero.ynwmelly.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Any of three cancel signals (service flag, store, expander) yields CANCELLED_LOADING,
          // even when a playlist was read and AudioService was already told.
          if ((!this.cancelled) && ((this.storage == null) || (!this.storage.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.weldero.ynwmelly.Audio500533.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced only after a successful load that was not
                // cancelled.
                loadedPlaylist = playlist;
                loadedIntent.putExtra("com.weldero.ynwmelly.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.weldero.ynwmelly.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // A null playlist at this point comes from STALE, NOT_FOUND or ERROR_LOADING, and the
            // status extra tells receivers which one.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.weldero.ynwmelly.Audio500533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.weldero.ynwmelly.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.weldero.ynwmelly.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Reached only for a missing or empty file name.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
      }
      else if ("com.weldero.ynwmelly.Audio500533.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the playlist left by the last LOAD, EXPAND or setLoadedPlaylist;
        // without one it ends in ERROR_EXPANDING with no id.
        Playlist current = loadedPlaylist;
        if (current != null)
        {
          String playlistId = current.id;
          boolean saveAfterExpanding = false;
          // Each resource id defaults to 0 when absent; 0 names no resource, so getStringArray
          // would throw Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.weldero.ynwmelly.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.weldero.ynwmelly.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.weldero.ynwmelly.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.weldero.ynwmelly.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.weldero.ynwmelly.PlaylistManager.extra.FILENAME");
          // A null file name passes this check, but savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.weldero.ynwmelly.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expanded;
          // The service-wide cancel flag is checked before any resources are read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }
          else if (current != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(current.id, current.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                playlistExpander.mode = current.mode;
                playlistExpander.flags = current.flags;
                playlistExpander.options = current.options;
                playlistExpander.settings = current.settings;
                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // A cancel that reached the expander during expand wins over its result, so a built
          // playlist is dropped.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before it becomes the static one and before
            // the broadcast goes out.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.weldero.ynwmelly.Audio500533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = expanded;
              expandedIntent.putExtra("com.weldero.ynwmelly.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save runs on this worker thread after EXPANDED, so the status moves on to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expanded, fileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // No loaded playlist existed, so neither an id nor a file name is attached.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else if ("com.weldero.ynwmelly.Audio500533.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVING is set again inside savePlaylist when its inputs are valid.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.weldero.ynwmelly.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        "com.weldero.ynwmelly.Audio500533.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread while onHandleIntent may be busy, so cancel takes
    // effect at once instead of waiting behind queued intents.
    if ((intent != null) && ("com.weldero.ynwmelly.Audio500533.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.storage != null)
      {
        this.storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still handed to the superclass and reaches onHandleIntent, where it
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
