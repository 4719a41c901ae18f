/*
 * An Activity that ties three sources together: a PlaylistManager service that loads or expands
 * the album's playlist, the bound AudioCacheService that downloads, deletes and reports on tracks,
 * and TrackLoader tasks that read a downloaded file's metadata or tags. onCreate registers one
 * local receiver for both services' broadcasts, binds the cache and starts the playlist load. The
 * list is filled when both the playlist and the cache connection are present, and these can arrive
 * in either order. Per-album details come from protected hooks that subclasses override, and the
 * static helpers and nested callbacks update the activity's fields before redrawing or opening
 * dialogs.
 */
package com.pelbenor.siddiqalminshawi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio player screen of one album: it lists the album's tracks from its PlaylistManager,
 * downloads and deletes them through AudioCacheService, and shows a track's info. The other
 * albums' screens extend it and change only what differs.
 */
public class Audioplayer_1608852955_16d4b42b0a extends Activity {
    /**
     * PLAYLIST_EXTRA prefixes the extras of the expand intent; CACHE_EXTRA prefixes FROM_URI in
     * cache broadcasts.
     */
    private static final String PLAYLIST_EXTRA = "com.pelbenor.siddiqalminshawi.PlaylistManager.extra.";
    private static final String CACHE_EXTRA = "com.pelbenor.siddiqalminshawi.extra.";
    /** The album's typed array: four track arrays, then the disc's id, title, description, category, author and subtitle. */
    private static final int ALBUM_FILES = 0, ALBUM_DISC_ID = 4;

    /**
     * Set by MetadataCallback when a file is unreadable or missing, and cleared when track info is
     * shown; showTracks shows the error view only while this is non-null.
     */
    String lastTrackError;
    /**
     * The info fields are filled by the track info callbacks just before dialog 2 is rebuilt;
     * onCreateDialog reads them from here.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    String infoPath;
    /**
     * True from just before dialog 2 opens until it is dismissed.
     */
    boolean showingTrackInfo;

    /**
     * The adapter's data: replaced whole by showPlaylist and searched by path in findTrack.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private TypedArray album;
    private String[] statusLabels;
    /**
     * Null until the service connects and again after it disconnects; the click handler and the
     * adapter check it, since rows can appear before binding finishes.
     */
    private AudioCacheApi audioCache;
    private RecyclerView trackList;
    private TextView errorView;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheApi)((ServiceBinder<?>)binder).getService();
            // The cache file name is the disc id plus ".cache", so each album keeps its own map;
            // switching before showPlaylist lets isInCache answer for this album's tracks.
            audioCache.switchFile(album.getString(ALBUM_DISC_ID) + ".cache");
            showPlaylist();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The exact NOT_LOADED match must come before the prefix test, because that action
            // also starts with the prefix; LOADED and EXPANDED both just redraw.
            if (action.equals(playlistActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")) {
                expandAlbum();
            } else if (action.startsWith(playlistActionPrefix())) {
                showPlaylist();
            } else {
                // Cache broadcasts carry the track URI in FROM_URI; a URI that is not in this
                // playlist finds no item but still redraws the list.
                AudioItem item = findTrack(intent.getStringExtra(CACHE_EXTRA + "FROM_URI"));
                if (item != null && (AudioCacheService.BROADCAST_DOWNLOADED.equals(action) || AudioCacheService.BROADCAST_ALREADY_IN_CACHE.equals(action))) {
                    // A downloaded or already cached track gets its metadata read, so its row
                    // gains a duration; a deleted one loses its metadata.
                    loadMetadata(item);
                } else if (item != null && AudioCacheService.BROADCAST_DELETED.equals(action)) {
                    item.metadata = null;
                }
                // STATUS_CHANGE and ERROR only redraw, and so do the cases above once handled.
                showTracks();
            }
        }
    };

    /**
     * Returns the typed array laid out as the comment on ALBUM_FILES describes; each subclass
     * returns its own album's array.
     */
    protected int albumResource() {
        return R.array.album_16d4b42b0a;
    }

    protected String playlistActionPrefix() {
        return Audioplayer_1608852955_16d4b42b0a_PlaylistManager.getActionPrefix();
    }

    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1608852955_16d4b42b0a_PlaylistManager.createLoadIntent(this, fileName);
    }

    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1608852955_16d4b42b0a_PlaylistManager.getCurrentPlaylist();
    }

    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1608852955_16d4b42b0a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Factory hooks, so a subclass can supply its own callbacks; each default callback holds this
     * activity and the item it was made for.
     */
    protected TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new MetadataCallback(this, item);
    }

    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    protected Runnable createNoTrackInfo(AudioItem item) {
        return new NoTrackInfo(this, item);
    }

    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        // Held for the activity's whole life and recycled in onDestroy; expandAlbum and
        // playlistFileName read it.
        album = getResources().obtainTypedArray(albumResource());
        statusLabels = getResources().getStringArray(R.array.cache_status);
        errorView = findViewById(R.id.track_error);
        trackList = findViewById(R.id.track_list);
        // The column count comes from resources, so it can differ by configuration.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.track_columns)));
        trackList.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        // Three playlist broadcasts under this album's manager prefix, then five cache broadcasts;
        // the receiver tells them apart by action.
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(playlistActionPrefix() + "broadcast." + broadcast);
        }
        for (String broadcast : new String[]{AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR}) {
            filter.addAction(broadcast);
        }
        // Broadcasts such as AudioCacheLoader's carry CATEGORY_DEFAULT, and a filter must list
        // every category an intent carries for the intent to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // Binding and the playlist load run in parallel; whichever finishes second produces the
        // full list.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(createLoadIntent(playlistFileName()));
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed first, so no broadcast can reach expandAlbum after the album
        // array is recycled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        album.recycle();
        super.onDestroy();
    }

    private String playlistFileName() {
        return "playlist_" + album.getString(ALBUM_DISC_ID) + ".json";
    }

    /**
     * No saved playlist: the album's disc becomes current, and its manager expands it from the
     * album's arrays and saves it.
     */
    private void expandAlbum() {
        Playlist disc = new Playlist();
        disc.id = album.getString(ALBUM_DISC_ID);
        disc.title = album.getString(ALBUM_DISC_ID + 1);
        disc.description = album.getString(ALBUM_DISC_ID + 2);
        disc.category = album.getString(ALBUM_DISC_ID + 3);
        disc.author = album.getString(ALBUM_DISC_ID + 4);
        disc.subtitle = album.getString(ALBUM_DISC_ID + 5);
        setCurrentPlaylist(disc);
        // The same intent as the load, addressed to the same manager and playlist file, but with
        // the EXPAND action.
        Intent expand = createLoadIntent(playlistFileName()).setAction(playlistActionPrefix() + "action.EXPAND");
        String[] arrays = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        for (int i = 0; i < arrays.length; i++) {
            // Entries 0 to 3 of the album array hold the four track arrays' resource ids; a
            // missing entry sends 0.
            expand.putExtra(PLAYLIST_EXTRA + arrays[i], album.getResourceId(ALBUM_FILES + i, 0));
        }
        expand.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showPlaylist() {
        // Null before the manager has a playlist; a later broadcast calls this again.
        Playlist playlist = getCurrentPlaylist();
        if (playlist == null) {
            return;
        }
        tracks.clear();
        tracks.addAll(playlist.tracks);
        for (AudioItem item : tracks) {
            // Only tracks that are cached and not yet read get a TrackLoader, so a redraw does not
            // reload metadata already held.
            if (item.metadata == null && audioCache != null && audioCache.isInCache(item.path)) {
                loadMetadata(item);
            }
        }
        showTracks();
    }

    void showTracks() {
        adapter.notifyDataSetChanged();
        // setText(null) blanks the view, and visibility follows the same null test.
        errorView.setText(lastTrackError);
        errorView.setVisibility(lastTrackError != null ? View.VISIBLE : View.GONE);
    }

    private AudioItem findTrack(String path) {
        for (AudioItem item : tracks) {
            // Paths are compared exactly; a null argument matches nothing and gives null.
            if (item.path.equals(path)) {
                return item;
            }
        }
        return null;
    }

    private void loadMetadata(AudioItem item) {
        // The hook's listener receives both results. On error the list is also redrawn so a newly
        // stored lastTrackError appears; the default onLoaded redraws through showMetadata itself.
        final TrackLoader.TrackLoadListener listener = createTrackLoadListener(item);
        new TrackLoader(this, new TrackLoader.TrackLoadListener() {
            @Override
            public void onLoaded(AudioMetadata metadata) {
                listener.onLoaded(metadata);
            }

            @Override
            public void onError(String message, int code) {
                listener.onError(message, code);
                showTracks();
            }
        }).execute(audioCache.getFilePath(item.path));
    }

    private void onTrackClicked(AudioItem item) {
        // A second tap on a queued or running download cancels it, and a track not in the cache
        // starts downloading. A cached track is left alone here, because deletion has its own
        // button.
        CacheItem.Status status = audioCache.getCacheItem(item.path).status;
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            audioCache.cancelDownload(item.path);
        } else if (!audioCache.isInCache(item.path)) {
            audioCache.download(item.path);
        }
    }

    /**
     * Dialog 3 while a downloaded track's tags are read, then dialog 2 with its info.
     */
    private void showTrackInfo(AudioItem item) {
        // Only a cached file has tags to read. Otherwise the info dialog opens with the title and
        // description only, run later through the list's post.
        if (audioCache != null && audioCache.isInCache(item.path)) {
            showDialog(3);
            // TrackLoader gets a success listener and a failure runnable; both end by removing
            // dialog 3.
            new TrackLoader(this, createTrackInfoListener(item), createTrackInfoFailure()).execute(audioCache.getFilePath(item.path));
        } else {
            trackList.post(createNoTrackInfo(item));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are managed by id: 3 is the progress spinner, 2 the info dialog, and any other
        // id goes to Activity.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id != 2) {
            return super.onCreateDialog(id);
        }
        String[] labels = getResources().getStringArray(R.array.track_info_labels);
        String[] values = {infoArtist, infoAlbum, infoGenre, infoComment, infoDescription, infoPath};
        StringBuilder text = new StringBuilder();
        // labels must hold at least six entries in the same order as values. Null or empty values
        // are skipped, so a track with only a description shows one line.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        // trim drops the final newline. The Activity keeps the built dialog until removeDialog(2)
        // forces a rebuild with new info.
        Dialog dialog = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(text.toString().trim()).setPositiveButton(android.R.string.ok, null).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showingTrackInfo = false;
            }
        });
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_settings, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Keeps a track's metadata and shows it in its row. */
    static void showMetadata(Audioplayer_1608852955_16d4b42b0a activity, AudioItem item, AudioMetadata metadata) {
        item.metadata = metadata;
        activity.showTracks();
    }

    /** Drops dialog 2 so that it is built again with the new info. */
    static void removeInfoDialog(Audioplayer_1608852955_16d4b42b0a activity) {
        activity.removeDialog(2);
    }

    /** Clears the info of the track shown before. */
    static void clearTrackInfo(Audioplayer_1608852955_16d4b42b0a activity) {
        // The chained assignments set all seven fields to an empty string.
        activity.infoTitle = activity.infoArtist = activity.infoAlbum = activity.infoGenre = "";
        activity.infoComment = activity.infoDescription = activity.infoPath = "";
    }

    /** Takes the last track error off the screen, now that track info is shown. */
    static void clearTrackError(Audioplayer_1608852955_16d4b42b0a activity) {
        activity.lastTrackError = null;
        activity.showTracks();
    }

    private class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        final TextView state;
        final View delete;
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            state = view.findViewById(R.id.track_state);
            delete = view.findViewById(R.id.track_delete);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            delete.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps that come before the cache is bound are ignored.
            if (audioCache == null) {
                return;
            }
            // The row and its delete view share this listener and are told apart by the view
            // clicked.
            if (view == delete) {
                audioCache.deleteCachedFile(item.path);
            } else {
                onTrackClicked(item);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            CacheItem cacheItem = audioCache != null ? audioCache.getCacheItem(item.path) : CacheItem.empty();
            // The downloaded flag overrides the status for the label, and statusLabels is indexed
            // by Status ordinal, so cache_status must list its labels in enum order. For example,
            // a cached track 125000 ms long shows its DOWNLOADED label followed by " · 02:05".
            String state = statusLabels[(cacheItem.downloaded ? CacheItem.Status.DOWNLOADED : cacheItem.status).ordinal()];
            if (item.metadata != null) {
                state += " · " + DateUtils.formatElapsedTime(item.metadata.duration / 1000);
            }
            holder.item = item;
            holder.title.setText(item.title);
            holder.state.setText(state);
            // The delete button is shown only for downloaded files.
            holder.delete.setVisibility(cacheItem.downloaded ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Hands the loaded metadata, with the item it was requested for, back to the activity.
     */
    private static final class MetadataCallback implements TrackLoader.TrackLoadListener
    {
        final Audioplayer_1608852955_16d4b42b0a activity;
        final AudioItem item;

        MetadataCallback(Audioplayer_1608852955_16d4b42b0a activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(AudioMetadata metadata)
        {
            Audioplayer_1608852955_16d4b42b0a.showMetadata(this.activity, this.item, metadata);
        }

        @Override
        public final void onError(String message, int errorCode)
        {
            // Only ERROR_UNREADABLE and ERROR_NOT_FOUND store the message; all other codes are ignored.
            if ((errorCode == TrackLoader.ERROR_UNREADABLE) || (errorCode == TrackLoader.ERROR_NOT_FOUND))
                this.activity.lastTrackError = message;
        }
    }

    /**
     * Shows the info dialog for one item using the track info that was returned.
     */
    private static final class TrackInfoCallback implements TrackInfoListener
    {
        final Audioplayer_1608852955_16d4b42b0a activity;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1608852955_16d4b42b0a activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            this.activity.removeDialog(3);
            // Cleared first so that no field from the previously shown track survives.
            Audioplayer_1608852955_16d4b42b0a.clearTrackInfo(this.activity);
            this.activity.infoTitle = this.item.title;
            // A null result leaves artist, album and genre blank; the comment is always blank.
            if (trackInfo != null)
            {
                // Null tags are fine here, since onCreateDialog skips null or empty values.
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            }
            else
            {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            // Discards the kept dialog 2 so that showDialog below builds it from the fields just
            // set.
            Audioplayer_1608852955_16d4b42b0a.removeInfoDialog(this.activity);
            // Set before showDialog(2) so the flag is already true when the dialog opens.
            this.activity.showingTrackInfo = true;
            // The error line is taken off the list before the dialog appears.
            Audioplayer_1608852955_16d4b42b0a.clearTrackError(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Opens dialog 2 for an uncached track with every tag blank and only its title and
     * description, following the same steps as TrackInfoCallback.
     */
    private static final class NoTrackInfo
        implements Runnable
    {
        final Audioplayer_1608852955_16d4b42b0a activity;
        final AudioItem item;

        NoTrackInfo(Audioplayer_1608852955_16d4b42b0a activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            Audioplayer_1608852955_16d4b42b0a.clearTrackInfo(this.activity);
            Audioplayer_1608852955_16d4b42b0a.clearTrackError(this.activity);
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            Audioplayer_1608852955_16d4b42b0a.removeInfoDialog(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Run by TrackLoader when reading tags fails: it closes the spinner and shows a long toast,
     * leaving the earlier info fields and dialog 2 untouched.
     */
    private static final class TrackInfoFailure
        implements Runnable
    {
        final Audioplayer_1608852955_16d4b42b0a activity;

        TrackInfoFailure(Audioplayer_1608852955_16d4b42b0a activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
