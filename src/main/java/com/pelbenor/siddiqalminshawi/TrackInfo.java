/*
 * An immutable holder for three tags. Each one is null when MediaMetadataRetriever finds no such
 * tag.
 */
package com.pelbenor.siddiqalminshawi;

/**
 * The tags of a downloaded track that the track info dialog shows.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
