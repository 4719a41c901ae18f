/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast and records progress as a PlaylistStatus.
 * onHandleIntent chooses by intent action between loadPlaylist, savePlaylist and the inline expand
 * branch. Each of these moves the status through setStatus, which keeps it in memory and also
 * commits it to shared preferences, so readStatus and the is... helpers can query it from any
 * context. Cancel requests skip the queue in onStartCommand, which sets a flag and cancels the
 * active loader or expander; the worker checks these afterwards. The loaded or expanded playlist
 * is kept in the static currentPlaylist, which save and expand read.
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

public class Audioplayer_1608852955_2e8e7ec23e_PlaylistManager extends IntentService {

    /**
     * Intent actions this service handles; LOAD, SAVE and EXPAND are queued for the worker thread,
     * while CANCEL is acted on as soon as it arrives.
     */
    static final String ACTION_LOAD = "com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_2e8e7ec23e.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_2e8e7ec23e.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_2e8e7ec23e.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_2e8e7ec23e.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers in this process
     * get them; they begin with the same prefix that getActionPrefix returns.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_2e8e7ec23e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_2e8e7ec23e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_2e8e7ec23e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_2e8e7ec23e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_2e8e7ec23e.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a different prefix from the actions, and getActionPrefix does not cover it.
     */
    private static final String EXTRA_PREFIX = "com.pelbenor.siddiqalminshawi.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day, which fits in an int before widening to long;
     * used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*3600*1000;
    private static final String KEY_STATUS = "STATUS";
    private static final String STATUS_PREFS_NAME = "com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_2e8e7ec23e.PlaylistManager";
    /**
     * Written only through setStatus, which also persists it; broadcastError and the not-loaded
     * broadcast send its name so receivers know why.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are volatile because the worker thread replaces them in onHandleIntent while
     * onStartCommand and onDestroy read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so any later load or expand handled by this
     * service instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which Android runs before any intent is delivered, so the broadcast
     * helpers can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance; set by a successful load or expand and by
     * setCurrentPlaylist, and read by save and expand.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1608852955_2e8e7ec23e_PlaylistManager() {
        super("Audioplayer_1608852955_2e8e7ec23e_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, regardless of the age of the file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audioplayer_1608852955_2e8e7ec23e_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1608852955_2e8e7ec23e_PlaylistManager.class);
        intent.putExtra(Audioplayer_1608852955_2e8e7ec23e_PlaylistManager.EXTRA_FILENAME, filename);
        // Zero fails the maxAgeMillisecs > 0 test in loadPlaylist, so no age check runs.
        intent.putExtra(Audioplayer_1608852955_2e8e7ec23e_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. On cancel
     * inside load, the status is left as it was, normally LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        // A new loader on each call replaces the shared field, so onStartCommand and onDestroy
        // cancel the one in use now.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before opening, so time spent in load does not add to the
                // file's age.
                final long now = System.currentTimeMillis();
                // load fills in the loader's timestamp; a cancel arriving meanwhile shows up as
                // the loader's cancelled state, checked next.
                storage.load(this, filename);
                if (storage.hasError())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (storage.isCancelled() || storage.hasError())
                    return result;
                // Example: max age 86,400,000 and a file stamped 90,000,000 ms before now gives an
                // age over the limit, so the result is STALE and null. A stamp later than now
                // gives a negative age, which is also STALE.
                final long ageMillisecs = now - storage.timestamp;
                // Max age <= 0 disables the feature
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = storage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores currentPlaylist and sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(result);
            } catch (final FileNotFoundException e) {
                // A missing file gets its own status, NOT_FOUND, rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Stays UNKNOWN until a status has been committed. Stored strings come from status.name()
        // in saveStatus, so valueOf maps them back; a string naming no constant would make valueOf
        // throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * The shared beginning of every ACTION_ and BROADCAST_ string in this class.
     */
    public static String getActionPrefix() {
        return "com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_2e8e7ec23e.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that a later save or expand will use.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1608852955_2e8e7ec23e_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist (such as SAVE before anything was loaded), or a null or empty filename,
        // fails without touching storage; status becomes ERROR_SAVING, which the error broadcast
        // carries.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader running so the write can go on.
        setStatus(PlaylistStatus.SAVING);
        // The loader built around the playlist does the writing; storing it in the shared field
        // lets a cancel intent reach this save.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null)
            return;
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Memory and preferences change together, so readStatus in other components sees the same
     * state as this service.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the status is stored before any
        // broadcast that follows setStatus.
        editor.commit();
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure happened, such as ERROR_SAVING or
        // CANCELLED_EXPANDING; the filename and playlist ID are added only when known.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // These helpers read the persisted status, not the service fields, so they work from any
        // component whether the service is running or not.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled; otherwise a running or pending loader is
        // marked CANCELLED, and an active expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isRunning() || storage.isPending()))
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status becomes LOADING before the filename is checked, so queries made
                // during the load report it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Read the maximum age of the playlist file. After the
                // allotted time, the file data is considered too old and
                // will be ignored.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and gives ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation can come from the service flag, the loader marked CANCELLED or
                    // an expander cancelled earlier. Any one of them overrides what loadPlaylist
                    // returned, even a successful playlist.
                    final boolean notCancelledWhileLoading = !cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled());
                    if (!notCancelledWhileLoading) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist already held; without one the status is
                // ERROR_EXPANDING and the error broadcast carries no ID.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;
                    // Each of these four extras must be the ID of a string-array resource; the
                    // default 0 names none, and getStringArray throws Resources.NotFoundException
                    // for it.
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel requested before this point stops the expand before any resources
                    // are read.
                    final boolean notCancelledWhileExpanding = !cancelled;
                    if (!notCancelledWhileExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the old ID and title, and the four copied
                            // fields carry the rest of the old metadata over to the expanded
                            // result.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                final String[] folderNames = res.getStringArray(filesRes);
                                final String[] titles = res.getStringArray(titlesRes);
                                final String[] descriptions = res.getStringArray(descriptionsRes);
                                final String[] trackTypes = res.getStringArray(trackTypesRes);
                                expander.description = oldPlaylist.description;
                                expander.artwork = oldPlaylist.artwork;
                                expander.subtitle = oldPlaylist.subtitle;
                                expander.category = oldPlaylist.category;
                                playlist = expander.expand(folderNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel arriving during expand is seen through the expander and reported
                    // with the old playlist ID, and currentPlaylist stays unchanged.
                    final boolean cancelledWhileExpanding = expander != null && expander.isCancelled();
                    if (cancelledWhileExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Same order as loading: currentPlaylist changes before the broadcast
                            // is sent.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save comes after the broadcast, so receivers hear of the expansion
                        // first, and the save's status then replaces EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // onStartCommand runs on the main thread before IntentService queues the intent, so a
        // cancel takes effect while a worker request is still running, not after it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed to super; if it reaches onHandleIntent it does nothing
        // there.
        return super.onStartCommand(intent, flags, startId);
    }
}
