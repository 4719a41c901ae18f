/*
 * Runs each of the three player screen classes in the parameter list, with a fresh AppHost and
 * TrackServer for every test. open() builds the activity through its lifecycle and settles the
 * host, so the playlist managers and cache service started on opening finish their work.
 * openOnServerTracks first saves a two-track playlist under the file name the screen looks for, so
 * the screen lists server tracks instead of its resource album. row() binds a new view holder for
 * a position, and taps, long presses and deletes go through the screen into the cache service and
 * Robolectric's media metadata shadow.
 */
package com.pelbenor.siddiqalminshawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The three audio player screens, each started as the app starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPlayerScreenTest {
    /**
     * The second value names each run and is the album key used in the playlist file name, the
     * resource array names and the server paths.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audioplayer_1608852955_16d4b42b0a.class, "16d4b42b0a"},
                {Audioplayer_1608852955_2e8e7ec23e.class, "2e8e7ec23e"},
                {Audioplayer_1608852955_049bfe137c.class, "049bfe137c"},
        });
    }

    /**
     * Every screen is this class or a subclass of it, so one field type holds all three.
     */
    final Class<? extends Audioplayer_1608852955_16d4b42b0a> screenClass;
    final String album;
    AppHost host;
    TrackServer server;
    Audioplayer_1608852955_16d4b42b0a screen;

    public AudioPlayerScreenTest(Class<? extends Audioplayer_1608852955_16d4b42b0a> screenClass, String album) {
        this.screenClass = screenClass;
        this.album = album;
    }

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        server = new TrackServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    Audioplayer_1608852955_16d4b42b0a open() {
        // setup() runs create, start, resume and visible; settle then lets the services started on
        // opening run until quiet.
        screen = Robolectric.buildActivity(screenClass).setup().get();
        host.settle();
        return screen;
    }

    /** Opens the screen on a saved playlist of two tracks on the test's server, the second slow. */
    void openOnServerTracks() throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(album, "On the server");
        // Four parallel arrays with one entry per track: paths, titles, descriptions and MIME
        // types. The second path lies under /slow, which the server holds until release().
        expander.expand(new String[]{server.url("/" + album + "/1.mp3"), server.url("/slow/" + album + "/2.mp3")},
                new String[]{"One", "Two"}, new String[]{"The first", "The second"}, new String[]{"audio/mpeg", "audio/mpeg"});
        // Saved under the name the screen looks for on opening, so open() loads these two tracks
        // rather than expanding the album.
        new Playlist.PlaylistLoader(expander.build()).save(host.app, "playlist_" + album + ".json");
        open();
    }

    /** The row the track list shows for a track. */
    View row(int position) {
        RecyclerView list = screen.findViewById(R.id.track_list);
        // The holder is not attached to the list and shows the adapter's data at the moment of the
        // call, so tests call row() again after each change rather than keeping a view.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    String state(int position) {
        return ((TextView)row(position).findViewById(R.id.track_state)).getText().toString();
    }

    /** Taps the first track and lets its download run; the file's tags are given first. */
    String downloadFirstTrack(int... tags) {
        // The click only queues the download. Metadata is added for the path the file will have
        // before settle lets the download run and the screen read the tags; 61000 ms is shown as
        // 01:01.
        row(0).performClick();
        String path = host.service(AudioCacheService.class).getFilePath(server.url("/" + album + "/1.mp3"));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        for (int tag : tags) {
            ShadowMediaMetadataRetriever.addMetadata(path, tag, "Tag " + tag);
        }
        return path;
    }

    @Test
    public void openingListsTheAlbumExpandedOnceThenLoaded() {
        open();
        RecyclerView list = screen.findViewById(R.id.track_list);
        assertEquals(1, ((ColumnGridLayoutManager)list.getLayoutManager()).getSpanCount());
        // The album's titles resource, found by the album key, gives the count and the titles the
        // list should show.
        String[] titles = screen.getResources().getStringArray(screen.getResources().getIdentifier("titles_" + album, "array", screen.getPackageName()));
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles[2], ((TextView)row(2).findViewById(R.id.track_title)).getText().toString());
        assertEquals("Tap to download", state(2));
        assertTrue(host.app.getFileStreamPath("playlist_" + album + ".json").exists());
        // The first opening finds no saved playlist, expands the album's resources and saves the
        // result; the second opening loads that file.
        assertEquals("the expanded playlist", titles.length, AudioService.playlist.tracks.size());

        open();
        assertEquals(titles.length, screen.<RecyclerView>findViewById(R.id.track_list).getAdapter().getItemCount());
        assertEquals("the loaded playlist", titles.length, AudioService.playlist.tracks.size());
    }

    @Test
    public void aTapDownloadsATrackAndATapWhileQueuedCancels() throws IOException {
        openOnServerTracks();
        downloadFirstTrack();
        assertEquals("Queued", state(0));
        host.settle();
        assertEquals("Downloaded · 01:01", state(0));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.track_delete).getVisibility());

        // Two taps on the held second track: the first queues it and the second, made while it is
        // still queued, cancels it. Releasing the server then lets the held request end.
        row(1).performClick();
        row(1).performClick();
        host.deliver();
        server.release();
        host.settle();
        assertEquals("Cancelled", state(1));
    }

    @Test
    public void deleteTakesTheDownloadAway() throws IOException {
        openOnServerTracks();
        String path = downloadFirstTrack();
        host.settle();
        // Deleting removes the file and returns the row to its first state, with the delete button
        // hidden.
        row(0).findViewById(R.id.track_delete).performClick();
        host.settle();
        assertEquals("Tap to download", state(0));
        assertEquals(View.GONE, row(0).findViewById(R.id.track_delete).getVisibility());
        assertFalse(new File(path).exists());
    }

    @Test
    public void aLongPressShowsTheTrackInfo() throws IOException {
        openOnServerTracks();
        downloadFirstTrack(MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_GENRE);
        host.settle();
        // A long press first shows a progress dialog while the tags are read; after settle, an
        // alert listing them takes its place.
        row(0).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle();
        AlertDialog info = (AlertDialog)ShadowDialog.getLatestDialog();
        String text = ((TextView)info.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains("Artist: Tag " + MediaMetadataRetriever.METADATA_KEY_ARTIST));
        assertTrue(text, text.contains("Genre: Tag " + MediaMetadataRetriever.METADATA_KEY_GENRE));
        // The Audioplayer_1608852955_2e8e7ec23e screen shows the track's path where the other two
        // show its description.
        assertTrue(text, text.contains(screenClass == Audioplayer_1608852955_2e8e7ec23e.class ? "Path: " + server.url("/" + album + "/1.mp3") : "Description: The first"));
        assertTrue(screen.showingTrackInfo);
        // Dismissing the alert clears showingTrackInfo.
        info.dismiss();
        host.settle();
        assertFalse(screen.showingTrackInfo);

        // The second track was never downloaded, so its info has no tag lines but is still shown
        // under its title.
        row(1).performLongClick();
        host.settle();
        info = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals("Two", screen.infoTitle);
        assertFalse(((TextView)info.findViewById(android.R.id.message)).getText().toString().contains("Artist"));
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void unreadableTagsShowTheirError() throws IOException {
        openOnServerTracks();
        row(0).performClick();
        String path = host.service(AudioCacheService.class).getFilePath(server.url("/" + album + "/1.mp3"));
        // Reading this path's tags throws, so the screen shows the unreadable-track error and
        // keeps it in lastTrackError; a later long press on the same track only gives a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("not audio"));
        host.settle();
        TextView error = screen.findViewById(R.id.track_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(screen.getString(R.string.track_unreadable, path), error.getText().toString());
        assertEquals(error.getText().toString(), screen.lastTrackError);

        row(0).performLongClick();
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
