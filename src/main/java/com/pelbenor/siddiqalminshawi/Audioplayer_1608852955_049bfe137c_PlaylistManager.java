/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a field and in private shared preferences, so the static helpers can read progress from any
 * context without the service instance. A loaded or expanded playlist is kept in a static field
 * that later EXPAND and SAVE requests read, so a LOAD (or a setLoadedPlaylist call) has to come
 * first. A CANCEL intent is acted on in onStartCommand on the main thread, which marks the current
 * loader and expander cancelled; the worker checks these flags after each long step.
 */
package com.pelbenor.siddiqalminshawi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1608852955_049bfe137c_PlaylistManager extends IntentService
{
  /**
   * Static, so it survives from one service instance to the next. It is written after a successful
   * load or expansion and read back by EXPAND and SAVE.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because onHandleIntent replaces it on the worker thread while onStartCommand and
   * onDestroy read it on the main thread to cancel it.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Holds the last value passed to setStatus, which is also the value saved to preferences.
   * broadcastError and the not-loaded broadcast report its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent in onStartCommand. Nothing shown clears it, so it stays true for
   * the rest of this service instance.
   */
  private volatile boolean cancelled;

  public Audioplayer_1608852955_049bfe137c_PlaylistManager()
  {
    super("Audioplayer_1608852955_049bfe137c_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check, because loadPlaylist only marks a playlist stale
   * when the max age is positive. An intent without this extra gets the 86400000 ms default in
   * onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_049bfe137c.PlaylistManager.action.LOAD", null, context, Audioplayer_1608852955_049bfe137c_PlaylistManager.class);
    intent.putExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist only when it loaded and is fresh. Stale, cancelled, missing and failed
   * loads return null, and all but cancellation also set a matching status. The new loader is
   * stored in the field before loading starts so that a cancel from onStartCommand can reach it
   * while load runs.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.playlistLoader;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before loading. Example: with a max age of 86400000 and a timestamp 90000000 ms
        // before now, the age exceeds the limit and the result is STALE.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, fileName);
        // On cancellation this returns null and leaves the status unchanged; onHandleIntent then
        // checks for cancellation. A loader error returns null with ERROR_LOADING.
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasError()))
        {
          long age = now - this.playlistLoader.timestamp;
          // A positive max age marks playlists older than it (or dated in the future) as stale.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // The playlist is only taken from the loader after it passes the freshness check, so a
          // stale one is never returned or published.
          playlist = this.playlistLoader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService receives the playlist before onHandleIntent stores it and sends the
          // loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.playlistLoader.hasError())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it has to be caught first. A
        // missing file then reports NOT_FOUND rather than the generic ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the status saved by setStatus, so the last state can be seen after this service instance
   * is gone. It returns UNKNOWN when nothing has been saved yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    // The file name and mode must match saveStatus or the status will not be
    // found.
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_049bfe137c.PlaylistManager", MODE_PRIVATE);
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    if (preferences != null)
    {
      if (preferences.contains("STATUS"))
        result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Actions and broadcasts use this prefix. The extras use a shorter prefix without the numeric
   * segment.
   */
  public static String getActionPrefix()
  {
    return "com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_049bfe137c.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist, a null name or an empty name skips straight to ERROR_SAVING with an error
   * broadcast. An IOException during save falls through to the same lines, while a successful save
   * returns before them.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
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
   * Every status change goes through here, so the field and the saved copy stay equal.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_049bfe137c.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.FILENAME", fileName);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_049bfe137c.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so a getStatus call made after
        // setStatus returns already sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name, which tells receivers which stage failed. The
   * file name and playlist id are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_049bfe137c.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Like the other two checks, this reads the saved status rather than the field, so callers need
   * only a context.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast method uses this manager. It is set here, before the worker thread handles
    // any intent.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running or pending loader is marked cancelled unless a save is under way, so teardown does
    // not interrupt a save. A running or pending expander is cancelled in every case.
    if ((!PlaylistStatus.SAVING.equals(this.status)) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_049bfe137c.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.FILENAME");
      // Without the extra, the check uses a one-day limit, so a saved playlist older than 86400000
      // ms reports STALE.
      long maxAgeMillis = intent.getLongExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation can come from the service flag, the loader or the expander. It is checked
      // before the result, so a playlist that loaded while a cancel arrived is thrown away.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_049bfe137c.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // The playlist is stored before the broadcast is sent, so a receiver that calls
          // getLoadedPlaylist gets the new one.
          setLoadedPlaylist(playlist);
          loadedIntent.putExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.localBroadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      // Reached for stale, missing and failed loads. The status extra tells these cases apart.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_049bfe137c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.FILENAME", fileName);
      this.localBroadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_049bfe137c.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist sourcePlaylist = getLoadedPlaylist();
      // With nothing loaded there is nothing to expand, so the request fails at once with
      // ERROR_EXPANDING and no id.
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      boolean saveAfterExpanding = false;
      // Each of the four resource ids has to be supplied. 0 is not a valid resource id, and
      // getStringArray throws Resources.NotFoundException for it.
      int filesResId = intent.getIntExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.FILENAME");
      // Saving is requested only when the flag is true and the name is not empty. A null name
      // passes this test, but savePlaylist rejects it later with ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist;
      // Checked before the resource arrays are read, so a cancel that arrived earlier skips the
      // expansion work entirely.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        return;
      }
      else if (sourcePlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
          if (this.playlistExpander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The expander copies the source playlist's folder, tracks, source and root path
            // before expand runs, so the expanded playlist keeps them alongside the new entries.
            Playlist.PlaylistExpander expander = this.playlistExpander;
            expander.folder = sourcePlaylist.folder;
            expander.tracks = sourcePlaylist.tracks;
            expander.source = sourcePlaylist.source;
            expander.rootPath = sourcePlaylist.rootPath;
            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // Catches a cancel that onStartCommand or onDestroy sent to the expander while expand was
      // running. The result is then discarded.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the expanded playlist, which the broadcast below also publishes.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_049bfe137c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          // The expanded playlist replaces the loaded one before the broadcast, so a later SAVE
          // writes the expanded version.
          setLoadedPlaylist(expandedPlaylist);
          expandedIntent.putExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.localBroadcastManager.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding)
        {
          // savePlaylist moves the status on from EXPANDED to SAVING and then to SAVED or
          // ERROR_SAVING, and sends its own broadcast.
          savePlaylist(expandedPlaylist, fileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_049bfe137c.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again for a valid playlist and name, or ERROR_SAVING when the
      // loaded playlist is null.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(getLoadedPlaylist(), intent.getStringExtra("com.pelbenor.siddiqalminshawi.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_049bfe137c.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancellation is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread even while the worker is busy, so a cancel takes
    // effect here during a load or expansion. Queued in onHandleIntent, it would wait until that
    // work finished.
    if ((intent != null) && ("com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_049bfe137c.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      // After this, onDestroy runs and repeats the cancellation. The CANCEL intent is still passed
      // to super below, and if the worker reaches it, onHandleIntent does nothing with it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
