/*
 * Holds an album's ten text fields and its track list, and converts them to and from JSON.
 * PlaylistLoader reads and writes that JSON as a private app file and tracks PENDING, RUNNING,
 * DONE, ERROR or CANCELLED. PlaylistExpander fills a playlist from parallel arrays and then copies
 * itself into a plain Playlist with build(). Cancelling either one is done from another thread
 * through volatile state.
 */
package com.pelbenor.siddiqalminshawi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An album: its disc's texts and its tracks. PlaylistLoader keeps it in the app's private files;
 * PlaylistExpander builds one from the album's resource arrays.
 */
public class Playlist {
    /**
     * JSON key order must match values() and setValues index for index: 0 is id and 9 is rootPath.
     */
    private static final String[] FIELDS = {"id", "title", "description", "category", "author", "artwork", "subtitle", "folder", "source", "rootPath"};

    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String artwork;
    public String subtitle;
    public String folder;
    public String source;
    public String rootPath;
    public List<AudioItem> tracks = new ArrayList<>();

    String[] values() {
        return new String[]{id, title, description, category, author, artwork, subtitle, folder, source, rootPath};
    }

    private void setValues(String[] values) {
        id = values[0];
        title = values[1];
        description = values[2];
        category = values[3];
        author = values[4];
        artwork = values[5];
        subtitle = values[6];
        folder = values[7];
        source = values[8];
        rootPath = values[9];
    }

    /**
     * Android's JSONObject.put drops the key for a null value, so null fields are left out.
     * fromJson's optString fallback reads them back as null.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        String[] values = values();
        for (int i = 0; i < FIELDS.length; i++) {
            object.put(FIELDS[i], values[i]);
        }
        JSONArray array = new JSONArray();
        for (AudioItem item : tracks) {
            array.put(new JSONObject().put("title", item.title).put("description", item.description).put("path", item.path).put("type", item.type));
        }
        return object.put("tracks", array);
    }

    /**
     * Every track needs a "path". A missing one makes getString throw JSONException, while the
     * other track keys fall back to null.
     */
    private static Playlist fromJson(JSONObject object) throws JSONException {
        Playlist playlist = new Playlist();
        String[] values = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            values[i] = object.optString(FIELDS[i], null);
        }
        playlist.setValues(values);
        JSONArray array = object.getJSONArray("tracks");
        for (int i = 0; i < array.length(); i++) {
            JSONObject track = array.getJSONObject(i);
            playlist.tracks.add(new AudioItem(track.optString("title", null), track.optString("description", null), track.getString("path"), track.optString("type", null)));
        }
        return playlist;
    }

    /**
     * Reads and writes a playlist file. state moves from PENDING to RUNNING to DONE or ERROR; a
     * CANCELLED state set from another thread stops a load before it hands on a playlist.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Volatile so a CANCELLED set from another thread is seen by the loop and checks in load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A loader that is already cancelled does no work. Any other state, including DONE, is set
         * back to RUNNING, so a loader can be reused.
         */
        private boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * CANCELLED is never overwritten.
         */
        private void finish(LoaderState result) {
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // Stops reading as soon as the state becomes CANCELLED, leaving a partial buffer.
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                finish(LoaderState.ERROR);
                throw e;
            }
            try {
                // Decodes as UTF-8, the same charset save writes with.
                Playlist read = fromJson(new JSONObject(bytes.toString("UTF-8")));
                // A load that was cancelled while parsing keeps the old playlist and timestamp.
                if (state != LoaderState.CANCELLED) {
                    playlist = read;
                    timestamp = context.getFileStreamPath(fileName).lastModified();
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.ERROR);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // Throws NullPointerException, which is not caught here, if the loader was made
                // with no playlist and none has been loaded.
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
                finish(LoaderState.DONE);
            } catch (JSONException | IOException e) {
                finish(LoaderState.ERROR);
                // A JSONException is wrapped so that callers only have to handle IOException.
                throw e instanceof IOException ? (IOException)e : new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }
    }

    /**
     * Builds a playlist from a disc's texts, which it holds as a playlist's fields, and the
     * album's arrays; cancel stops expand.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * pending stays true until the first expand, and running is true only while expand loops.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * The other text fields stay null until they are assigned directly.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Appends one track a file, with its title, description and type, to a copy of tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            // Works on a copy and appends after any tracks already present, so the old list object
            // is never changed.
            List<AudioItem> expanded = tracks != null ? new ArrayList<>(tracks) : new ArrayList<AudioItem>();
            // files.length sets the count, so the other three arrays must be at least as long. For
            // example, three files with two titles throws at i = 2. A cancel keeps the tracks
            // already added.
            for (int i = 0; i < files.length && !cancelled; i++) {
                expanded.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            tracks = expanded;
            running = false;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.setValues(values());
            // The new Playlist shares this expander's track list instead of copying it.
            playlist.tracks = tracks != null ? tracks : new ArrayList<AudioItem>();
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
