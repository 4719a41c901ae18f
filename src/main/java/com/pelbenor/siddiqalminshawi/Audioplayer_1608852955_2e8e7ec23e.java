package com.pelbenor.siddiqalminshawi;

import android.content.Intent;

/**
 * The audio player screen of its own album, with its own PlaylistManager and callbacks; its track
 * info shows the track's path.
 */
public class Audioplayer_1608852955_2e8e7ec23e extends Audioplayer_1608852955_16d4b42b0a {
    @Override
    protected int albumResource() {
        return R.array.album_2e8e7ec23e;
    }

    @Override
    protected String playlistActionPrefix() {
        return Audioplayer_1608852955_2e8e7ec23e_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1608852955_2e8e7ec23e_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1608852955_2e8e7ec23e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1608852955_2e8e7ec23e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1608852955_2e8e7ec23e$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1608852955_2e8e7ec23e$17(this, item);
    }

    @Override
    protected Runnable createNoTrackInfo(AudioItem item) {
        return new Audioplayer_1608852955_2e8e7ec23e$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new Audioplayer_1608852955_2e8e7ec23e$19(this);
    }
}
