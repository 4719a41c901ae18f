/*
 * A plain holder. The four strings are fixed at construction, while metadata starts null and is
 * set or cleared by the player screen; path is also the key used for cache lookups.
 */
package com.pelbenor.siddiqalminshawi;

/**
 * One track of a playlist: its title, description, address and type, and the metadata the
 * screen read from its downloaded file.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String path;
    public final String type;
    public AudioMetadata metadata;

    public AudioItem(String title, String description, String path, String type) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.type = type;
    }
}
