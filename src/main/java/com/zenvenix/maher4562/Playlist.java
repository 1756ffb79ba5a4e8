/*
 * Holds a playlist's ten text details and its list of AudioItem tracks, with two helpers that fill
 * one. PlaylistStore writes a playlist with object streams in a fixed sequence: a save time, a
 * ten-element details array, a track count, then one four-element array per track. load reads the
 * same sequence back, so the two methods must change together. PlaylistExpander appends tracks
 * from parallel arrays, and build then copies its own detail fields in through setDetails. Both
 * helpers keep a volatile state that another thread can change to stop a pass through the tracks.
 */
package com.zenvenix.maher4562;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks.  A PlaylistStore reads and writes it as a file of
 * the app, and a PlaylistExpander builds one from lists of track details.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String imageUrl;
    public String author;
    public String website;
    public String metadata;
    public String options;
    public String settings;
    public String extras;
    /**
     * Final and created with the object, so the store and the expander add to it in place rather
     * than replacing it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static class PlaylistStore {

        public enum StoreState {
            IDLE, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a read. */
        public volatile StoreState state = StoreState.IDLE;
        /** The time the loaded or saved playlist was saved. */
        public long timestamp;
        /**
         * Null until the constructor is given one or a load completes; toPlaylist hands it back as
         * it is.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from the app's file of that name.  A file that can't be parsed
         * leaves the store FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A missing file is the one failure this method throws; every other read error is
            // caught below and only shows in the state.
            if (!context.getFileStreamPath(filename).exists())
                throw new FileNotFoundException(filename);
            state = StoreState.READING;
            // The reads below must follow the order save writes them: time, details array, track
            // count, then one array per track.
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                long savedAt = in.readLong();
                String[] fields = (String[]) in.readObject();
                // A details array of another type or shorter than ten entries throws a runtime
                // exception, and the catch turns that into FAILED.
                Playlist loaded = new Playlist(fields[0], fields[1]);
                loaded.setDetails(fields);
                // The state is checked before each track, so a CANCELLED set from another thread
                // stops the read after the current track; a count of zero or less adds no tracks.
                for (int count = in.readInt(); count > 0 && state == StoreState.READING; count--) {
                    String[] track = (String[]) in.readObject();
                    loaded.tracks.add(new AudioItem(track[0], track[1], track[2], track[3]));
                }
                // Only a read that was not cancelled replaces the held playlist and timestamp, so
                // a cancelled or failed load leaves the earlier ones in place.
                if (state == StoreState.READING) {
                    playlist = loaded;
                    timestamp = savedAt;
                    state = StoreState.DONE;
                }
            } catch (IOException | ClassNotFoundException | RuntimeException e) {
                // A cancel that came first stays CANCELLED instead of being overwritten with
                // FAILED.
                if (state == StoreState.READING)
                    state = StoreState.FAILED;
            }
        }

        /** Writes the playlist to the app's file of that name, with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            // Needs a playlist, from the constructor or a completed load, because every field
            // below is read from it.
            state = StoreState.WRITING;
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                // Taken once the stream is open; this is the value a later load of the file gives
                // back.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                out.writeObject(new String[] {playlist.id, playlist.name, playlist.description,
                        playlist.imageUrl, playlist.author, playlist.website, playlist.metadata,
                        playlist.options, playlist.settings, playlist.extras});
                // The count goes before the tracks so that load knows how many arrays to read.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks)
                    out.writeObject(new String[] {track.file, track.title, track.description, track.trackType});
            } finally {
                // Runs whether writing finished or threw, so the state leaves WRITING either way
                // while any exception still reaches the caller.
                state = StoreState.DONE;
            }
        }

        /**
         * Returns the held playlist, or null before one is given or loaded; the context is not
         * used.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public Playlist createPlaylist(Context context) {
            return toPlaylist(context);
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isLoading() {
            return state == StoreState.READING;
        }

        public boolean isReading() {
            return isLoading();
        }

        public boolean isSaving() {
            return state == StoreState.WRITING;
        }

        public boolean isWriting() {
            return isSaving();
        }
    }

    /**
     * Builds a new playlist from parallel arrays of track details, and applies the detail fields
     * set on it when build is called.
     */
    public static class PlaylistExpander {

        private enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        public String description;
        public String imageUrl;
        public String author;
        public String website;
        public String metadata;
        public String options;
        public String settings;
        public String extras;
        private final Playlist playlist;
        /**
         * Volatile so that a cancel from another thread is seen by the loop in expand.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /** Adds one track for each file, with the title, description and type of the same index. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING; a call made after DONE or CANCELLED
            // fails the loop condition and adds no tracks.
            if (state == State.PENDING)
                state = State.RUNNING;
            // The other three arrays must be at least as long as files, or an index past their end
            // throws; a cancel stops the adding between tracks.
            for (int i = 0; i < files.length && state == State.RUNNING; i++)
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            // A cancelled pass stays CANCELLED rather than becoming DONE.
            if (state == State.RUNNING)
                state = State.DONE;
            return this;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return expand(files, titles, descriptions, trackTypes);
        }

        /**
         * Each call copies the current detail fields over the playlist's and returns the same
         * playlist object, before or after expand.
         */
        public Playlist build() {
            // The id and name fill the first two places so that the details sit at indices 2 to 9,
            // where setDetails reads them.
            playlist.setDetails(new String[] {playlist.id, playlist.name, description, imageUrl,
                    author, website, metadata, options, settings, extras});
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isStarted() {
            return isPending();
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /** Sets the details after the id and name, in the order the store writes them. */
    private void setDetails(String[] fields) {
        // Reads indices 2 to 9, so the array needs at least ten entries; the id and name at 0 and
        // 1 are left to the caller.
        description = fields[2];
        imageUrl = fields[3];
        author = fields[4];
        website = fields[5];
        metadata = fields[6];
        options = fields[7];
        settings = fields[8];
        extras = fields[9];
    }
}
