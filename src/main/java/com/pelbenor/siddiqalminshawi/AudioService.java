/*
 * A static holder only. Both callbacks overwrite the one volatile field, so the last playlist
 * loaded or expanded wins and is visible across threads.
 */
package com.pelbenor.siddiqalminshawi;

/**
 * Where the PlaylistManagers hand the playlists they load and expand. This part of the app
 * holds no playback: the playlist is kept for it, no more.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
