/*
 * Binds the shared audio player screen to one album. It names the album's resource array, sends
 * playlist storage and load intents to static methods of this album's PlaylistManager, and builds
 * the callbacks that TrackLoader results arrive through. Each callback holds the activity and the
 * item it was made for. MetadataCallback forwards metadata or records an error message.
 * TrackInfoCallback and NoTrackInfo fill the activity's info fields and open dialog 2.
 * TrackInfoFailure only closes dialog 3 and shows a toast.
 */
package com.pelbenor.siddiqalminshawi;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio player screen of its own album, with its own PlaylistManager and callbacks; its track
 * info shows the track's path.
 */
public class Audioplayer_1608852955_2e8e7ec23e extends Audioplayer_1608852955_16d4b42b0a {
    @Override
    protected int albumResource() {
        // Selects which album resource array this screen works from.
        return R.array.album_2e8e7ec23e;
    }

    @Override
    protected String playlistActionPrefix() {
        // Playlist actions, load intents and the current playlist all go through static methods of
        // this album's PlaylistManager rather than through fields of the activity instance.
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
        // A new callback is made per item, so a result always lands on the item whose load
        // produced it, even if another item is chosen meanwhile.
        return new MetadataCallback(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createNoTrackInfo(AudioItem item) {
        return new NoTrackInfo(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    /**
     * Passes metadata for the stored item back to the activity, and keeps the message for status codes
     * ERROR_UNREADABLE and ERROR_NOT_FOUND.
     */
    private static final class MetadataCallback
        implements TrackLoader.TrackLoadListener
    {
        /**
         * The activity whose fields the result is written into; item is fixed when the callback is
         * made.
         */
        final Audioplayer_1608852955_2e8e7ec23e activity;
        final AudioItem item;

        MetadataCallback(Audioplayer_1608852955_2e8e7ec23e activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(AudioMetadata metadata)
        {
            Audioplayer_1608852955_2e8e7ec23e.showMetadata(this.activity, this.item, metadata);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Any other code leaves lastTrackError unchanged.
            if ((code == TrackLoader.ERROR_UNREADABLE) || (code == TrackLoader.ERROR_NOT_FOUND))
                this.activity.lastTrackError = message;
        }
    }

    /**
     * Fills the info fields from a TrackInfo and opens dialog 2. The title and path always come
     * from the item and never from the tags.
     */
    private static final class TrackInfoCallback
        implements TrackInfoListener
    {
        final Audioplayer_1608852955_2e8e7ec23e activity;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1608852955_2e8e7ec23e activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * A null info still opens the dialog. Album, artist and genre are blanked so that no values from
         * an earlier item show.
         */
        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Dialog 3 is closed before dialog 2 is opened, the same first step as in NoTrackInfo
            // and TrackInfoFailure.
            this.activity.removeDialog(3);
            Audioplayer_1608852955_2e8e7ec23e.clearTrackInfo(this.activity);
            this.activity.infoTitle = this.item.title;
            if (info != null)
            {
                this.activity.infoAlbum = info.album;
                this.activity.infoArtist = info.artist;
                this.activity.infoGenre = info.genre;
            }
            else
            {
                this.activity.infoAlbum = "";
                this.activity.infoArtist = "";
                this.activity.infoGenre = "";
            }
            // TrackInfo carries no comment tag, so this field is always blank on this path.
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            Audioplayer_1608852955_2e8e7ec23e.removeInfoDialog(this.activity);
            // Every info field is assigned before showDialog(2), so none keeps a previous item's value.
            this.activity.showingTrackInfo = true;
            Audioplayer_1608852955_2e8e7ec23e.clearTrackError(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Gives the same end state as TrackInfoCallback with a null info. The only difference is that
     * the error is cleared before the fields are set rather than just before the dialog opens.
     */
    private static final class NoTrackInfo
        implements Runnable
    {
        final Audioplayer_1608852955_2e8e7ec23e activity;
        final AudioItem item;

        NoTrackInfo(Audioplayer_1608852955_2e8e7ec23e activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // The item's track info was not available here. Title and path come from the item, and every
            // other field is cleared before showDialog(2).
            this.activity.removeDialog(3);
            Audioplayer_1608852955_2e8e7ec23e.clearTrackInfo(this.activity);
            Audioplayer_1608852955_2e8e7ec23e.clearTrackError(this.activity);
            this.activity.infoTitle = this.item.title;
            this.activity.infoAlbum = "";
            this.activity.infoArtist = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            Audioplayer_1608852955_2e8e7ec23e.removeInfoDialog(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Fits TrackLoader's onFailure slot. It opens no info dialog and leaves the info fields as
     * they are.
     */
    private static final class TrackInfoFailure
        implements Runnable
    {
        final Audioplayer_1608852955_2e8e7ec23e activity;

        TrackInfoFailure(Audioplayer_1608852955_2e8e7ec23e activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            // The toast appears after dialog 3 is removed.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
