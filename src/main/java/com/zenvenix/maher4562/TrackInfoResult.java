package com.zenvenix.maher4562;

/**
 * The track info that the track info dialog shows beside the track's own title and description.
 */
public class TrackInfoResult {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfoResult(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
