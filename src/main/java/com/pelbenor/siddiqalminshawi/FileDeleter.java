/*
 * Deletes files on a worker thread and reports one combined result to the callback on the main
 * thread.
 */
package com.pelbenor.siddiqalminshawi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background; the callback hears on the main thread whether all
 * of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onFinished(boolean success);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result stays true.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already gone counts as deleted. Only a file that exists and refuses
            // deletion makes the result false, and the loop still goes on to the remaining paths.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null, and then the result is dropped.
        if (this.callback != null) {
            this.callback.onFinished(success);
        }
    }
}
