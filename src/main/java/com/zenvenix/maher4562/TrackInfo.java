package com.zenvenix.maher4562;

/**
 * The details of a track that its file's ID3 tag gives.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String comment;

    public TrackInfo(String title, String artist, String album, String year, String comment) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.comment = comment;
    }
}
