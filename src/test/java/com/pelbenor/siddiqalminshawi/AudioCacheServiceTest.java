/*
 * Drives the real AudioCacheService through an AppHost. Each test builds a host, takes its single
 * AudioCacheService instance, starts a TrackServer to serve downloads, and records every
 * AudioCache broadcast so assertions can pick them out by action. Tests call the service's methods
 * directly or hand it intents through onStartCommand, then settle() the host so the started work,
 * its broadcasts and any services it starts run until quiet. Cache files are written and read back
 * with AudioCacheMap, each test under a fresh random name, and the server is stopped after every
 * test.
 */
package com.pelbenor.siddiqalminshawi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every extra key the service reads or sends; FILENAME, FROM_URI, TO_PATH,
     * STATUS and ERROR_MESSAGE are appended to it.
     */
    static final String EXTRA = "com.pelbenor.siddiqalminshawi.extra.";
    /**
     * The bytes TrackServer serves for a track, compared with what lands on disk.
     */
    static final byte[] AUDIO = TrackServer.AUDIO;

    AppHost host;
    AudioCacheService cache;
    TrackServer server;
    /**
     * Filled by the host's receiver as broadcasts arrive and never cleared during a test, so the
     * counts below include everything sent since setUp.
     */
    List<Intent> broadcasts;
    String name;

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        server = new TrackServer();
        List<String> actions = new ArrayList<>();
        // Every action the tests assert on; each full action is the AudioCache broadcast prefix
        // plus one of these names.
        for (String action : new String[]{"ALREADY_IN_CACHE", "DELETED", "DOWNLOADED", "DOWNLOADING", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"}) {
            actions.add("com.pelbenor.siddiqalminshawi.AudioCache.broadcast." + action);
        }
        broadcasts = host.listen(actions.toArray(new String[0]));
        // The registry of maps outlives a test: each test has cache files of its own.
        name = UUID.randomUUID() + ".cache";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    String url(String path) {
        return server.url(path);
    }

    /** The AudioCache broadcasts of this action, as the screens hear them. */
    List<Intent> heard(String action) {
        // Matches on the end of the action so the prefix is spelled once, in setUp. Arrival order
        // is kept, so get(0) is the first broadcast of that action.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("broadcast." + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Writes a cache file holding one downloaded track, and the track's file. */
    File writeCacheFile(String filename, String uri) throws IOException {
        // Builds the map in memory and writes it before creating the track file, whose path the
        // map derives from the file name it set for the uri.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName(uri, map.createFileName(uri));
        map.setDownloaded(uri, true);
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        map.write(host.app, filename);
        File file = new File(map.getPath(uri));
        // The path the map gives may lie in a directory that does not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        return file;
    }

    /**
     * Sends the intent straight to the test's instance with start id 1, bypassing the host's start
     * ids; filename and onlyIfChanged become the FILENAME and ONLY_IF_CHANGED extras.
     */
    void start(String action, String filename, boolean onlyIfChanged) {
        cache.onStartCommand(new Intent("com.pelbenor.siddiqalminshawi.AudioCache.action." + action)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged), 0, 1);
        host.settle();
    }

    @Test
    public void switchFileLoadsItsItems() throws IOException {
        File track = writeCacheFile(name, "http://a/1.mp3");
        cache.switchFile(name);
        host.settle();
        // LOADED carries the name of the file that was switched to.
        assertEquals(name, heard("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isInCache("http://a/1.mp3"));
        assertEquals(track.getPath(), cache.getFilePath("http://a/1.mp3"));

        // Switching to a file that does not exist sends one ERROR and leaves the earlier file's
        // item unknown to the service.
        cache.switchFile("missing-" + name);
        host.settle();
        assertEquals(1, heard("ERROR").size());
        assertFalse(cache.isCached("http://a/1.mp3"));
    }

    @Test
    public void mergeCacheFileJoinsItsItemsOnce() throws IOException {
        cache.switchFile(name);
        host.settle();
        writeCacheFile("old-" + name, "http://a/old.mp3");
        // Merging reads the old file's items into the current map and deletes the old file. It
        // sends no LOADED of its own, so the single LOADED counted is the switch's.
        cache.mergeCacheFile("old-" + name);
        host.settle();
        assertTrue(cache.isInCache("http://a/old.mp3"));
        assertFalse(host.app.getFileStreamPath("old-" + name).exists());
        assertEquals(1, heard("LOADED").size());

        // A second merge under the same file name starts no service.
        writeCacheFile("old-" + name, "http://a/again.mp3");
        cache.mergeCacheFile("old-" + name);
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void saveWritesTheItemsAndLoadReadsThem() throws IOException {
        cache.switchFile(name);
        host.settle();
        cache.setPinned("http://a/1.mp3", true);
        // SAVE_CACHE writes the current map under FILENAME and broadcasts SAVED with that name.
        // Reading the file with a new AudioCacheMap shows the pinned item recorded as downloaded.
        start("SAVE_CACHE", name, false);
        assertEquals(name, heard("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(host.app, name);
        assertTrue(saved.isDownloaded("http://a/1.mp3"));

        // With ONLY_IF_CHANGED and no change since the last save, no second SAVED follows, even
        // with an empty FILENAME.
        start("SAVE_CACHE", "", true);
        assertEquals("nothing changed since the save", 1, heard("SAVED").size());
        // Moves the main looper's clock on by 1 ms, so the change below does not fall at the same
        // clock time as the save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        cache.setStatus("http://a/1.mp3", CacheItem.Status.ERROR);
        // With a change after the save, the same request now sends the second SAVED.
        start("SAVE_CACHE", "", true);
        assertEquals(2, heard("SAVED").size());

        // The earlier switch to a file not yet written sent no LOADED, so this count of one is
        // LOAD_CACHE's.
        start("LOAD_CACHE", "", false);
        assertEquals(1, heard("LOADED").size());
        assertTrue(cache.isInCache("http://a/1.mp3"));
    }

    @Test
    public void downloadFetchesTheTrackOnce() throws IOException {
        cache.switchFile(name);
        // The immutable broadcast is the intent requestDownload is told to send once the file is
        // stored; the test reads it back from the shadow's sent broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // requestDownload returns true when it takes the request; settle then runs the download to
        // the end, giving exactly one DOWNLOADING and one DOWNLOADED.
        assertTrue(cache.requestDownload(url("/1.mp3"), false, true, autoplay));
        host.settle();
        assertEquals(1, heard("DOWNLOADING").size());
        assertEquals(1, heard("DOWNLOADED").size());
        assertTrue(cache.isInCache(url("/1.mp3")));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(url("/1.mp3"))).toPath()));
        assertEquals("PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // An ACTION_DOWNLOAD for a uri already stored is answered with ALREADY_IN_CACHE instead of
        // a second fetch.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(EXTRA + "FROM_URI", url("/1.mp3")), 0, 2);
        host.settle();
        assertEquals(1, heard("ALREADY_IN_CACHE").size());

        // A response typed text/html is refused: the item ends in ERROR, the newest ERROR names
        // the type in its message, and no file is left at the item's path.
        cache.download(url("/page.html"));
        host.settle();
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url("/page.html")).status);
        List<Intent> errors = heard("ERROR");
        assertTrue(errors.get(errors.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(cache.getFilePath(url("/page.html"))).exists());

        // With no active network, download refuses at once and returns false.
        shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(url("/2.mp3")));
    }

    void requestDownload(String uri) {
        // Starts the service as the app does, through startService and the host, so the host's
        // start ids and stopSelf handling apply, unlike the direct onStartCommand calls above.
        host.app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
        host.settle();
    }

    @Test
    public void aRequestThatStartsNoDownloadLeavesNoNotification() throws IOException {
        writeCacheFile(name, url("/in-cache.mp3"));
        cache.switchFile(name);
        host.settle();
        NotificationManager notifications = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The first request is made with no network and the second is for a stored uri; neither
        // should start a download, and neither may leave the download notification posted.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        requestDownload(url("/1.mp3"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        requestDownload(url("/in-cache.mp3"));
        assertEquals(1, heard("ALREADY_IN_CACHE").size());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // A request that does download also removes the notification when it finishes, and saves
        // the map so the cache file records the track.
        requestDownload(url("/1.mp3"));
        assertEquals(1, heard("DOWNLOADED").size());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(host.app, name);
        assertTrue(saved.isDownloaded(url("/1.mp3")));
    }

    @Test
    public void twoAlbumsTracksOfOneNameGetTwoFiles() {
        cache.switchFile(name);
        // Both uris end in 001.mp3 under different paths; the service still gives each its own
        // file path, and both files are written.
        cache.download(url("/x/001.mp3"));
        cache.download(url("/y/001.mp3"));
        host.settle();
        assertNotEquals(cache.getFilePath(url("/x/001.mp3")), cache.getFilePath(url("/y/001.mp3")));
        assertTrue(new File(cache.getFilePath(url("/x/001.mp3"))).exists());
        assertTrue(new File(cache.getFilePath(url("/y/001.mp3"))).exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInIt() throws IOException {
        cache.switchFile(name);
        host.settle();
        // The download is queued for the first file and the service switches to another file
        // before settle runs it. The finished download is still recorded in the first file on disk
        // and is absent from the current map.
        cache.download(url("/1.mp3"));
        cache.switchFile("other-" + name);
        host.settle();
        assertFalse(cache.isCached(url("/1.mp3")));
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.read(host.app, name);
        assertTrue(first.isDownloaded(url("/1.mp3")));
        assertTrue(new File(first.getPath(url("/1.mp3"))).exists());
        assertEquals("the updater's SAVED is handled", 1, heard("DOWNLOADED").size());
        // With the download done, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    static int progressMax(NotificationManager notifications) {
        // The maximum of the download notification's progress bar; the polling loop below waits
        // for it to leave 0 and then expects the track's length.
        return shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX);
    }

    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        cache.switchFile(name);
        cache.download(url("/slow.mp3"));
        // deliver only hands the request to the service and idles nothing; the server holds
        // /slow.mp3, so the transfer stays under way.
        host.deliver();
        NotificationManager notifications = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download runs on the downloader's thread until the server is released.
        for (int i = 0; i < 200 && progressMax(notifications) == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getCacheItem(url("/slow.mp3")).status);
        assertEquals(AUDIO.length, progressMax(notifications));
        // The cancel is delivered while the transfer is still held, and only then is the server
        // released, so the download meets the cancel mid-transfer.
        cache.cancelDownload(url("/slow.mp3"));
        host.deliver();
        server.release();
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url("/slow.mp3")).status);
        assertFalse(new File(cache.getFilePath(url("/slow.mp3"))).exists());
        // The partial download is written beside the file with a .part suffix; neither file may
        // remain after a cancel.
        assertFalse(new File(cache.getFilePath(url("/slow.mp3")) + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws IOException {
        File track = writeCacheFile(name, "http://a/1.mp3");
        cache.switchFile(name);
        host.settle();
        // ACTION_DELETE removes the stored file and broadcasts DELETED with the file's path in
        // TO_PATH. The item stays, with its status back at READY.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(EXTRA + "FROM_URI", "http://a/1.mp3"), 0, 1);
        host.settle();
        assertEquals(track.getPath(), heard("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(track.exists());
        assertFalse(cache.isInCache("http://a/1.mp3"));
        assertEquals(CacheItem.Status.READY, cache.getCacheItem("http://a/1.mp3").status);
    }

    @Test
    public void itemsAreSetAndReadWithStatusChanges() {
        cache.switchFile(name);
        // Only the first call changes the status, so one STATUS_CHANGE follows; setProgress then
        // replaces the 40 with 60.
        cache.setProgressWithStatus("http://a/1.mp3", 40, CacheItem.Status.DOWNLOADING);
        cache.setStatus("http://a/1.mp3", CacheItem.Status.DOWNLOADING);
        cache.setProgress("http://a/1.mp3", 60);
        cache.setPinned("http://a/1.mp3", true);
        host.settle();
        List<Intent> changes = heard("STATUS_CHANGE");
        assertEquals("a status set again is no change", 1, changes.size());
        assertEquals("DOWNLOADING", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(60, cache.getCacheItem("http://a/1.mp3").progress);
        assertTrue(cache.isCached("http://a/1.mp3") && cache.isInCache("http://a/1.mp3"));
        assertFalse(cache.isCached("http://a/2.mp3"));
        // An item made only through these calls has an empty file name rather than null, and the
        // cache directory is the public music directory.
        assertEquals("", cache.getFileName("http://a/1.mp3"));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(), cache.getCacheDirectory());
    }

    @Test
    public void theLeastRecentlyUsedItemGoesPastTheMapSize() throws IOException {
        File track = writeCacheFile(name, "http://a/old.mp3");
        cache.switchFile(name);
        host.settle();
        // With a default size of N, adding N new items to a map that already holds the old track
        // makes N + 1, one too many. The least recently used item, the old track, goes: its item
        // is dropped, its file deleted, and DELETED names its uri.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setStatus("http://a/new" + i, CacheItem.Status.READY);
        }
        host.settle();
        assertFalse(cache.isCached("http://a/old.mp3"));
        assertFalse(track.exists());
        assertEquals("http://a/old.mp3", heard("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(cache.isCached("http://a/new0"));
    }
}
