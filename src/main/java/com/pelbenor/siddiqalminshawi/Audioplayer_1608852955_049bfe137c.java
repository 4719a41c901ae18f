/*
 * Reuses the whole base screen and swaps only its sources: its own album array, plus its own
 * PlaylistManager's action prefix, load intent and playlist accessors. The base calls these hooks
 * from onCreate, its receiver and expandAlbum, so the cache file name, the playlist file name and
 * the broadcasts it listens for all follow from them.
 */
package com.pelbenor.siddiqalminshawi;

import android.content.Intent;

/**
 * The audio player screen of its own album, with its own PlaylistManager.
 */
public class Audioplayer_1608852955_049bfe137c extends Audioplayer_1608852955_16d4b42b0a {
    @Override
    protected int albumResource() {
        return R.array.album_049bfe137c;
    }

    @Override
    protected String playlistActionPrefix() {
        return Audioplayer_1608852955_049bfe137c_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1608852955_049bfe137c_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1608852955_049bfe137c_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1608852955_049bfe137c_PlaylistManager.setLoadedPlaylist(playlist);
    }
}
