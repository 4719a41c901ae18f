/*
 * Runs the same tests against three playlist manager IntentServices that offer one set of
 * operations under different method names. Each Manager bundles one service's class, action prefix
 * and method references, so a test calls manager.status or manager.current without knowing which
 * class it has. Intents are started through the app and run by AppHost.settle(), and the manager's
 * prefixed broadcasts are collected so each check reads the last broadcast together with the
 * status the manager stored. The tests cover load, expand, save, cancel and the status predicates,
 * including empty, missing, stale and broken files.
 */
package com.pelbenor.siddiqalminshawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The three PlaylistManagers, each started with its own intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are the same for all three managers; only actions and broadcasts carry each
     * manager's own prefix.
     */
    static final String EXTRA = "com.pelbenor.siddiqalminshawi.PlaylistManager.extra.";

    /** One manager's own names for the same calls. */
    static final class Manager {
        final Class<? extends IntentService> service;
        final String prefix;
        /**
         * Builds the manager's load intent for a file name; intent() turns it into any other
         * action by replacing the action.
         */
        final BiFunction<Context, String, Intent> createLoadIntent;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * The test expects loading to hold for LOADING or EXPANDING, saving for SAVING or
         * EXPANDING, and expanding only for EXPANDING, whatever the method is called.
         */
        final Predicate<ContextWrapper> loading;
        final Predicate<ContextWrapper> saving;
        final Predicate<ContextWrapper> expanding;
        /** A disc field that this manager keeps when it expands. */
        final Function<Playlist, String> kept;

        Manager(Class<? extends IntentService> service, String prefix, BiFunction<Context, String, Intent> createLoadIntent,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding,
                Function<Playlist, String> kept) {
            this.service = service;
            this.prefix = prefix;
            this.createLoadIntent = createLoadIntent;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.loading = loading;
            this.saving = saving;
            this.expanding = expanding;
            this.kept = kept;
        }

        @Override
        public String toString() {
            // Names each parameterized run, through the {0} pattern, by the service's simple name.
            return service.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // For each manager: the class, the action prefix, then its own methods for the load
        // intent, the current playlist, the stored status and the three predicates, and last the
        // disc field it keeps.
        return Arrays.asList(new Object[][]{
                {new Manager(Audioplayer_1608852955_16d4b42b0a_PlaylistManager.class, Audioplayer_1608852955_16d4b42b0a_PlaylistManager.getActionPrefix(),
                        Audioplayer_1608852955_16d4b42b0a_PlaylistManager::createLoadIntent, Audioplayer_1608852955_16d4b42b0a_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1608852955_16d4b42b0a_PlaylistManager::setCurrentPlaylist, Audioplayer_1608852955_16d4b42b0a_PlaylistManager::readStatus,
                        Audioplayer_1608852955_16d4b42b0a_PlaylistManager::isLoading, Audioplayer_1608852955_16d4b42b0a_PlaylistManager::isSaving,
                        Audioplayer_1608852955_16d4b42b0a_PlaylistManager::isExpanding, playlist -> playlist.author)},
                {new Manager(Audioplayer_1608852955_2e8e7ec23e_PlaylistManager.class, Audioplayer_1608852955_2e8e7ec23e_PlaylistManager.getActionPrefix(),
                        Audioplayer_1608852955_2e8e7ec23e_PlaylistManager::createLoadIntent, Audioplayer_1608852955_2e8e7ec23e_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1608852955_2e8e7ec23e_PlaylistManager::setCurrentPlaylist, Audioplayer_1608852955_2e8e7ec23e_PlaylistManager::readStatus,
                        Audioplayer_1608852955_2e8e7ec23e_PlaylistManager::isLoadingOrExpanding, Audioplayer_1608852955_2e8e7ec23e_PlaylistManager::isSavingOrExpanding,
                        Audioplayer_1608852955_2e8e7ec23e_PlaylistManager::isExpanding, playlist -> playlist.subtitle)},
                {new Manager(Audioplayer_1608852955_049bfe137c_PlaylistManager.class, Audioplayer_1608852955_049bfe137c_PlaylistManager.getActionPrefix(),
                        Audioplayer_1608852955_049bfe137c_PlaylistManager::createLoadIntent, Audioplayer_1608852955_049bfe137c_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1608852955_049bfe137c_PlaylistManager::setLoadedPlaylist, Audioplayer_1608852955_049bfe137c_PlaylistManager::getStatus,
                        Audioplayer_1608852955_049bfe137c_PlaylistManager::isLoadingOrExpanding, Audioplayer_1608852955_049bfe137c_PlaylistManager::isSavingOrExpanding,
                        Audioplayer_1608852955_049bfe137c_PlaylistManager::isExpanding, playlist -> playlist.folder)},
        });
    }

    final Manager manager;
    AppHost host;
    List<Intent> broadcasts;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        host = new AppHost();
        String[] actions = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"};
        for (int i = 0; i < actions.length; i++) {
            // Each full action is the prefix, then broadcast., then the name, the same form
            // assertBroadcast checks.
            actions[i] = manager.prefix + "broadcast." + actions[i];
        }
        broadcasts = host.listen(actions);
    }

    static Playlist disc() {
        Playlist disc = new Playlist();
        disc.id = "disc";
        disc.title = "A disc";
        // All three fields get the same value, so one disc serves every manager's kept check.
        disc.author = disc.subtitle = disc.folder = "kept";
        return disc;
    }

    Intent intent(String action, String fileName) {
        // Keeps the load intent's component and file name and changes only its action.
        return manager.createLoadIntent.apply(host.app, fileName).setAction(manager.prefix + "action." + action);
    }

    Intent expandIntent(String fileName) {
        // Always the Audioplayer_1608852955_16d4b42b0a album's four resource arrays, whatever the
        // manager, with a save asked for after expanding.
        return intent("EXPAND", fileName).putExtra(EXTRA + "FILES_RES_ID", R.array.files_16d4b42b0a)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.titles_16d4b42b0a).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions_16d4b42b0a)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types_16d4b42b0a).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the intents as the app does and returns the last broadcast. */
    Intent run(Intent... intents) {
        // All intents are started before one settle, so they queue in order and reach one
        // instance. The last broadcast heard is returned, and the call throws when none was heard.
        for (Intent intent : intents) {
            host.app.startService(intent);
        }
        host.settle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    void assertBroadcast(String name, PlaylistStatus status, Intent broadcast) {
        assertEquals(manager.prefix + "broadcast." + name, broadcast.getAction());
        // Checks the status the manager stored as well as the broadcast's action.
        assertEquals(status, manager.status.apply(host.app));
    }

    @Test
    public void loadGivesTheSavedPlaylist() throws IOException {
        new Playlist.PlaylistLoader(disc()).save(host.app, "saved.json");
        // A plain load intent gives FRESH and the playlist id in the broadcast, and the manager
        // and AudioService.playlist hold the same Playlist object.
        Intent loaded = run(manager.createLoadIntent.apply(host.app, "saved.json"));
        assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH, loaded);
        assertEquals("disc", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("A disc", manager.current.get().title);
        assertSame(manager.current.get(), AudioService.playlist);
    }

    @Test
    public void loadTellsWhyNothingLoaded() throws IOException {
        new Playlist.PlaylistLoader(disc()).save(host.app, "old.json");
        // Last modified 1000 ms after the epoch, far older than the 60000 ms MAX_AGE_MILLISECS, so
        // the file is STALE and is not loaded.
        host.app.getFileStreamPath("old.json").setLastModified(1000);
        Intent stale = run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, stale);
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // A missing file is NOT_FOUND without an error, while an empty file name gives an ERROR
        // broadcast with ERROR_LOADING.
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, run(intent("LOAD", "missing.json")));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING, run(intent("LOAD", "")));
        try (FileOutputStream out = host.app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        // A file that is not a playlist is also ERROR_LOADING, but it is reported as
        // PLAYLIST_NOT_LOADED with a STATUS extra, and nothing becomes current.
        Intent broken = run(intent("LOAD", "broken.json"));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, broken);
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
        assertNull(manager.current.get());
    }

    @Test
    public void expandBuildsTheTracksAndSavesThem() {
        manager.setCurrent.accept(disc());
        // Cleared so that broadcasts.get(0) below is the first broadcast of the expansion.
        broadcasts.clear();
        // With SAVE_AFTER_EXPANDING the last broadcast is PLAYLIST_SAVED, sent after
        // PLAYLIST_EXPANDED.
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, run(expandIntent("expanded.json")));
        assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        Playlist expanded = manager.current.get();
        assertEquals("kept", manager.kept.apply(expanded));
        // Three tracks built from the resource arrays, the second taking index 1 of each.
        assertEquals(3, expanded.tracks.size());
        AudioItem second = expanded.tracks.get(1);
        assertEquals(host.app.getResources().getStringArray(R.array.files_16d4b42b0a)[1], second.path);
        assertEquals("Recitations, part one, track 2", second.title);
        assertEquals("Track 2 of recitations, part one", second.description);
        assertEquals("audio/mpeg", second.type);

        // Loading the saved file back with nothing current restores the same tracks.
        manager.setCurrent.accept(null);
        run(manager.createLoadIntent.apply(host.app, "expanded.json"));
        assertEquals(second.title, manager.current.get().tracks.get(1).title);

        manager.setCurrent.accept(null);
        // Expanding with no current playlist fails with ERROR_EXPANDING.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, run(expandIntent("expanded.json")));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        manager.setCurrent.accept(disc());
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, run(intent("SAVE", "current.json")));
        assertTrue(host.app.getFileStreamPath("current.json").exists());
        // An empty file name fails, and so does saving with nothing current, which writes no file.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, run(intent("SAVE", "")));
        manager.setCurrent.accept(null);
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, run(intent("SAVE", "none.json")));
        assertFalse(host.app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelEndsALoadUnderWayAndTheNextLoadGetsANewManager() throws Exception {
        // The load waits inside PlaylistLoader.load, reading a pipe that is written after the cancel.
        File pipe = host.app.getFileStreamPath("pipe.json");
        pipe.getParentFile().mkdirs();
        // The test needs the mkfifo command. Opening a FIFO blocks until the other end is opened,
        // and a read waits until data is written or the writer closes.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch cancelSent = new CountDownLatch(1);
        // The writer opens the pipe, signals opened, and writes a playlist only after the cancel
        // has been delivered, so the load is blocked in its read when CANCEL arrives.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                opened.countDown();
                cancelSent.await();
                out.write("{\"id\": \"disc\", \"tracks\": []}".getBytes(StandardCharsets.UTF_8));
            } catch (IOException | InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        writer.start();
        host.app.startService(manager.createLoadIntent.apply(host.app, "pipe.json"));
        // deliver hands the load to the manager, whose worker thread starts the blocking read;
        // nothing is idled here.
        host.deliver();
        // Taken before the cancel, which can get the service destroyed and dropped from the host.
        Thread worker = AppHost.looper(host.service(manager.service)).getThread();
        assertTrue(opened.await(10, TimeUnit.SECONDS));
        // The cancel intent is made from the load intent with its action changed, and the file
        // name it needs is none.
        host.app.startService(intent("CANCEL", null));
        host.deliver();
        // Only now can the writer finish, letting the blocked read return so the worker finds the
        // load cancelled.
        cancelSent.countDown();
        writer.join();
        // Destroyed by its stopSelf(), the manager's worker ends with the load.
        worker.join(10000);
        assertFalse(worker.isAlive());
        // run() with no intents only settles and returns the last broadcast: the cancelled load's
        // ERROR, with CANCELLED_LOADING stored.
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, run());
        assertNull(manager.current.get());

        new Playlist.PlaylistLoader(disc()).save(host.app, "saved.json");
        // The destroyed manager was forgotten by the host, so this load builds a new instance,
        // which loads normally.
        assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH, run(manager.createLoadIntent.apply(host.app, "saved.json")));
    }

    @Test
    public void statusCallsReadTheStoredStatus() {
        // The status is stored under the manager's prefix, as setStatus stores it.
        String preferences = manager.prefix.substring(0, manager.prefix.length() - 1);
        // Before anything is stored, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, manager.status.apply(host.app));
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // commit() writes at once, so the read on the next line sees the value.
            host.app.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, manager.status.apply(host.app));
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, manager.loading.test(host.app));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, manager.saving.test(host.app));
            assertEquals(status == PlaylistStatus.EXPANDING, manager.expanding.test(host.app));
        }
    }
}
