package com.pelbenor.siddiqalminshawi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pelbenor.siddiqalminshawi.Playlist.PlaylistExpander;
import com.pelbenor.siddiqalminshawi.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread and reports
 * results as local broadcasts. ACTION_CANCEL is acted on in onStartCommand on the main thread, so
 * it can reach a load or expand already running. Status is persisted so a client started later can
 * still read the outcome.
 */
public class Audioplayer_1608852955_16d4b42b0a_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_16d4b42b0a.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.pelbenor.siddiqalminshawi.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.pelbenor.siddiqalminshawi.Audioplayer_1608852955_16d4b42b0a.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_EVENT_ACTION = ACTION_PREFIX + "broadcast.ERROR";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String FILES_RESID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RESID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RESID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RESID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
    private static final String STATUS_KEY = "STATUS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is the max age used when a load intent has no
     * MAX_AGE_EXTRA.
     */
    private static final long daysInMilliseconds = 1000 * 60 * 60 * 24;

    /**
     * Static, so it outlives this service instance between intents. It is replaced by a successful
     * load or expand and by setCurrentPlaylist, and EXPAND and SAVE both read it.
     */
    private static Playlist currentPlaylist;  // the playlist we are working with

    /* volatile so that other threads always see the latest value */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1608852955_16d4b42b0a_PlaylistManager() {
        super("Audioplayer_1608852955_16d4b42b0a_PlaylistManager");
    }

    // reads the last status persisted in shared preferences
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusValues = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (statusValues != null && statusValues.contains(STATUS_KEY)) {
            // valueOf throws if the stored name is no longer a PlaylistStatus constant, so
            // renaming or removing a constant affects values already persisted.
            status = PlaylistStatus.valueOf(statusValues.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus
                .EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus
                .EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * This method creates a valid intent to load a named local asset.
     *
     * @param context  The contextual information to create an Intent in.
     * @param fileName The full path name of a local asset.
     * @return The intent to use to send to the service to startup the load.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608852955_16d4b42b0a_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
        // age is accepted.
        intent.putExtra(MAX_AGE_EXTRA, 0L);

        return intent;
    }

    /**
     * Returns the action prefix that the broadcasts use.
     *
     * @return The action prefix.
     */
    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        loader = new PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus finalStatus;
            try {
                // Taken before the load so that the time spent reading is not counted as age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // On cancel the status is left at LOADING, and on a loader error it becomes
                // ERROR_LOADING. onHandleIntent then checks for cancellation and broadcasts.
                if ((loader.isCancelled()) || (loader.hasError())) {
                    playlist = null;
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // if we are here than we have read playlist successfully, but we might have to return null if too old
                    long age = now - loader.timestamp;
                    // A negative age means the timestamp is ahead of the clock, and it is also
                    // treated as stale. Example: with maxAge 86,400,000, a playlist saved 25 hours
                    // ago has age 90,000,000 and returns null with STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED_ACTION.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
// not an error, if we simply can't find a playlist file with the name we generate
                finalStatus = PlaylistStatus.NOT_FOUND;
                // do not broadcast since this is a normal occurrence
            } catch (IOException e) {
                e.printStackTrace();
                finalStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks, because every path through the try returns.
            setStatus(finalStatus);
        }

        //return the playlist. It may be null to indicate an unsuccessful load
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1608852955_16d4b42b0a_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * This method saves the playlist to a file and broadcasts an event if it is
     * successfully saved.
     * @param playlist The playlist to save.
     * @param fileName the name of the file to save it to.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty name, gives ERROR_SAVING and an error broadcast.
        // That broadcast carries no FILENAME_EXTRA when the name is null.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if we are not currently saving, and the loader is still busy, cancel it
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Written on the main thread by ACTION_CANCEL and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * This method sets the status to the new value, and persists this to shared preferences.
     * This is used for clients who start up between load invocations to tell if we loaded
     * properly.
     *
     * @param status The status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory value is set first, and broadcastError reads it.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Broadcasts that a playlist was saved to filename via filename
     *
     * @param fileName The file the playlist was saved as
     */
    private void broadcastPlaylistSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences values = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (values != null) {
            SharedPreferences.Editor editor = values.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * This method broadcasts that an error occurred, and includes the last status.
     *
     * @param fileName   The file involved, or null
     * @param playlistId The id of the playlist involved, or null
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR_EVENT_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers set the status before broadcasting.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null) {
            intent.putExtra(FILENAME_EXTRA, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // A missing extra means a one-day limit. createLoadIntent always passes 0, which
                // means no limit.
                final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, daysInMilliseconds);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Assume success
                    boolean success = true;

                    // check if cancelled in any phase
                    if (cancelled || ((loader != null) && (loader.isCancelled()))
                            || (expander != null && expander.isCancelled())) {
                        success = false;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // A cancelled load sends ERROR_EVENT_ACTION with CANCELLED_LOADING, not
                        // PLAYLIST_NOT_LOADED_ACTION.
                        broadcastError(fileName, null);
                        // if we're canceled on this load, then that's it.
                        return;
                    } else {
                        // cancelled is false, we can see if playlist is null
                        if (playlist != null) { //loaded the file
                            if (playlist == null) {
                                success = false;
                            }
                        } else { // even the file wasn't loaded
                            success = false;
                        }
                    }

                    if (success) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(fileName, playlist);
                        }
                    } else {
                        // STATUS_EXTRA lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(STATUS_EXTRA, status.name());
                        errorIntent.putExtra(FILENAME_EXTRA, fileName);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                } else {
                    // A missing or empty file name never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the current playlist, so a load or setCurrentPlaylist must
                // come first. If there is none, the result is ERROR_EXPANDING with no playlist id.
                Playlist disc = currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;
                if (disc != null) {
                    playlistId = disc.id;
                    // The resource ids default to 0, which names no resource, so getStringArray
                    // throws unless all four extras are supplied.
                    final int filesResId = intent.getIntExtra(FILES_RESID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RESID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESID_EXTRA, 0);
                    final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                    boolean save = false;
                    // A null file name passes this test, so the save flag is read. savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, disc.id);
                        return;
                    } else {
                        if (disc != null) {
                            // we expand it with the parts from the application package.
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new PlaylistExpander(disc.id, disc.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // use the disc information
                                    expander.description = disc.description;
                                    expander.category = disc.category;
                                    expander.author = disc.author;
                                    expander.artwork = disc.artwork;

                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        // if we're canceled on this expand, then that's it.

                    } else {
                        // cancelled is false, we can see if playlist is null
                        if (playlist != null) { //expanded the playlist
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which the broadcast
                            // also makes current.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                // current playlist points to the expanded playlist
                                broadcastPlaylistExpanded(playlist);
                            }
                            if (save) {
                                // Runs after the expanded broadcast. savePlaylist replaces
                                // EXPANDED with SAVED or ERROR_SAVING and sends its own broadcast.
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. When it rejects the input, the status goes
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This method broadcasts that we have loaded the filename, and the playlist it's associated with.
     *
     * @param fileName The file we loaded, for bookkeeping.
     * @param playlist The loaded playlist, which becomes the current one.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before sending, so receivers that call getCurrentPlaylist get this playlist.
        currentPlaylist = playlist;
        intent.putExtra(FILENAME_EXTRA, fileName);
        intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before sending, so receivers see the expanded playlist as current.
        currentPlaylist = playlist;
        intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs right away on the main thread, not behind queued intents. It flags both the
                // loader and the expander so whichever is running stops.
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
