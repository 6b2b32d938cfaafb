/*
 * Plain mutable holder of one audio file's text tags, each field public and set directly.
 */
package com.mivorio.dev130378.app295281;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
    /** MediaMetadataRetriever has no key for a comment, so the tasks leave this null. */
    public String description;
}
