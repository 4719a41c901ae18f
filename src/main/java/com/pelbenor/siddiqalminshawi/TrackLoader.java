/*
 * A one-shot AsyncTask that reads a local audio file's duration and its artist, album and genre
 * tags. doInBackground fills either the result fields or the error fields. onPostExecute then
 * sends them to whichever listener the public constructor set. The fields are written on the
 * worker thread and read in onPostExecute on the main thread, so they are used only after the
 * background work finishes.
 */
package com.pelbenor.siddiqalminshawi;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;

/**
 * Reads a downloaded track's tags in the background and answers on the main thread: a
 * TrackLoadListener gets the metadata or an error, a TrackInfoListener the tags or, when they
 * can't be read, the failure runnable runs.
 */
public class TrackLoader extends AsyncTask<String, Void, Boolean> {
    public interface TrackLoadListener {
        void onLoaded(AudioMetadata metadata);

        void onError(String message, int code);
    }

    /** No file at the path. */
    static final int ERROR_NOT_FOUND = -1;
    /** The file's tags can't be read. */
    static final int ERROR_UNREADABLE = -3;

    private final Context context;
    private final TrackLoadListener loadListener;
    private final TrackInfoListener infoListener;
    private final Runnable onFailure;
    private AudioMetadata metadata;
    private TrackInfo trackInfo;
    private String errorMessage;
    private int errorCode;

    public TrackLoader(Context context, TrackLoadListener listener) {
        this(context, listener, null, null);
    }

    public TrackLoader(Context context, TrackInfoListener listener, Runnable onFailure) {
        this(context, null, listener, onFailure);
    }

    private TrackLoader(Context context, TrackLoadListener loadListener, TrackInfoListener infoListener, Runnable onFailure) {
        // The application context is used only for string resources and keeps no activity alive
        // while the task runs.
        this.context = context.getApplicationContext();
        this.loadListener = loadListener;
        this.infoListener = infoListener;
        this.onFailure = onFailure;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is read and any further paths are ignored.
        String path = paths[0];
        // isFile is false for a directory as well, so a directory also gives ERROR_NOT_FOUND.
        if (!new File(path).isFile()) {
            errorCode = ERROR_NOT_FOUND;
            errorMessage = context.getString(R.string.track_not_found, path);
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration tag gives 0. A duration that is not a number throws
            // NumberFormatException, which the catch turns into ERROR_UNREADABLE.
            metadata = new AudioMetadata(duration != null ? Long.parseLong(duration) : 0);
            trackInfo = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            return true;
        } catch (RuntimeException e) {
            errorCode = ERROR_UNREADABLE;
            errorMessage = context.getString(R.string.track_unreadable, path);
            return false;
        } finally {
            try {
                // Release is attempted on every path, and a failure during release is swallowed so
                // it cannot replace the result.
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // Each public constructor sets exactly one listener, so only one of these two blocks does
        // anything.
        if (loadListener != null) {
            if (ok) {
                loadListener.onLoaded(metadata);
            } else {
                loadListener.onError(errorMessage, errorCode);
            }
        }
        if (infoListener != null) {
            if (ok) {
                infoListener.onTrackInfo(trackInfo);
            } else {
                // On the info path, a failure goes to onFailure instead of the listener, and the
                // error message and code are not passed on.
                onFailure.run();
            }
        }
    }
}
