/*
 * Starts Audioplayer_1608852955_16d4b42b0a after copying the files kept in target/app-data into
 * the app's files directory. It then prints the screen title, one line per track row with its
 * title and state, and the playlist status. Finally it copies the files back, so the next run
 * starts from what this run saved.
 */
package com.pelbenor.siddiqalminshawi;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the launcher screen as a device would, and prints the rows its track list shows. The
 * app's private files are kept in target/app-data between starts, as a device keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws IOException {
        AppHost host = new AppHost();
        File kept = new File("target/app-data");
        // The copy must come before setupActivity so the screen finds the saved files when it is
        // created.
        copyFiles(kept, host.app.getFilesDir());
        Audioplayer_1608852955_16d4b42b0a screen = Robolectric.setupActivity(Audioplayer_1608852955_16d4b42b0a.class);
        host.settle();
        RecyclerView list = screen.findViewById(R.id.track_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        System.out.println(screen.getTitle());
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is bound for every position rather than reading the list's children,
            // so rows that were never laid out still print.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            System.out.println((i + 1) + ". " + ((TextView)holder.itemView.findViewById(R.id.track_title)).getText()
                    + " [" + ((TextView)holder.itemView.findViewById(R.id.track_state)).getText() + "]");
        }
        // SAVED after the album was expanded and saved, FRESH when the saved playlist was loaded
        System.out.println("Playlist: " + Audioplayer_1608852955_16d4b42b0a_PlaylistManager.readStatus(host.app));
        // Copying back only after the run keeps whatever the screen wrote during it.
        copyFiles(host.app.getFilesDir(), kept);
    }

    /**
     * Copies only the top-level entries of from, overwriting same-named files; a subdirectory
     * comes over as an empty directory.
     */
    private static void copyFiles(File from, File to) throws IOException {
        to.mkdirs();
        File[] files = from.listFiles();
        // listFiles gives null when from does not exist, as on a first run, so nothing is copied
        // then.
        for (File file : files != null ? files : new File[0]) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
