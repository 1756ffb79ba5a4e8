/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread, and
 * reports each outcome as a local broadcast. Callers start the service with LOAD, EXPAND, SAVE or
 * CANCEL intents. onHandleIntent dispatches the first three, while CANCEL is caught earlier in
 * onStartCommand so it can flag the job that is already running. A static last-playlist slot links
 * the jobs: a successful load or expansion stores its result there, and expansion and saving read
 * from it, so EXPAND and SAVE need a prior LOAD or setLastPlaylist call. Each status change is
 * also written to private shared preferences, which the static query helpers read back for other
 * components.
 */
package com.zenvenix.maher4562;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1586566083_6779d5dd14_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static helpers. Successful LOAD and EXPAND jobs and
     * setLastPlaylist set it, and EXPAND and SAVE read it as their input.
     */
    private static Playlist lastPlaylist;
    // State of the currently running instance
    private volatile boolean cancelled;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread. broadcastError copies its name into ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The store for the current load or save, replaced on each call. onStartCommand and onDestroy
     * may mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Only EXPAND jobs set this. CANCEL or onDestroy can cancel it from the main thread, and it is
     * checked after the build to choose between EXPANDED and CANCELLED_EXPANDING.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * helper can rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1586566083_6779d5dd14_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1586566083_6779d5dd14_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent aimed at this class, carrying the filename to read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.example.audioplayer.Audioplayer_1586566083_6779d5dd14.PlaylistManager.action.LOAD",
                null,
                context,
                Audioplayer_1586566083_6779d5dd14_PlaylistManager.class);

        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l); // Do not check staleness

        return intent;
    }

    /**
     * Reads the file through a new PlaylistStore and returns a playlist only when the store
     * neither failed nor was cancelled and the data is fresh enough. On cancellation or a
     * non-throwing failure, no status is set here and null is returned, so the caller decides what
     * to broadcast. FileNotFoundException maps to NOT_FOUND and other IOExceptions map to
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename,
            long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Kept in the field rather than a local so a CANCEL arriving on the main thread can reach
        // the store mid-load.
        loader = new Playlist.PlaylistStore();
        // Attempt to load the playlist
        try {
            // Taken before loading starts, so the age is measured from the start of the load.
            long now = System.currentTimeMillis();
            loader.load(this,
                    filename);
            if (!loader.isCancelled() &&
                    (!loader.hasFailed())) {
                long age = (now -
                        loader.timestamp);
                // A limit of zero or less skips this check. Example: with the default limit of
                // 86400000 ms and a timestamp 172800000 ms old, the age exceeds the limit, so
                // STALE is set and null is returned. A timestamp later than now gives a negative
                // age and is also treated as stale.
                if (maxAgeMilliSecs > 0l &&
                        (age < 0l ||
                                age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the latest status of the playlist manager from preferences.
     *
     * @param context the context from which to read the status
     * @return the latest status value
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has ever been saved. The key STATUS matches the
        // label that setStatus writes under.
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        // Uses the same preference file name as saveStatus, so a status written by the service can
        // be read with any context.
        SharedPreferences prefs = context.getSharedPreferences("com.example.audioplayer.Audioplayer_1586566083_6779d5dd14.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                st = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return st;
    }

    /**
     * Action and broadcast names start with this prefix. The extra keys use the shorter
     * com.example.audioplayer.PlaylistManager.extra. prefix instead.
     */
    public static String getPackagePrefix() {
        return "com.example.audioplayer.Audioplayer_1586566083_6779d5dd14.PlaylistManager.";
    }

    /**
     * Sets the last loaded or expanded playlist.
     *
     * @param p the playlist to set
     */
    static void setLastPlaylist(Playlist p) {
        // Lets other code seed the input for a later EXPAND or SAVE without running a LOAD.
        lastPlaylist = p;
    }

    /**
     * Saves a playlist to disk.
     *
     * @param playlist the playlist to save
     * @param saveAs   the filename to save the playlist as
     */
    private void savePlaylist(Playlist playlist,
            String saveAs) {
        // A null playlist, a null name or an empty name skips saving and falls through to
        // ERROR_SAVING.
        if (playlist != null &&
                saveAs != null &&
                !"".equals(saveAs)) {
            setStatus(PlaylistStatus.SAVING);

            // Wraps the playlist in a fresh store kept in the field. onDestroy leaves this store
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            try {
                loader.save(this,
                        saveAs);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveAs);
                // Returning here means the error path below runs only for rejected input or an
                // IOException.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // The status is set before broadcastError because the error broadcast copies the current
        // status name.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveAs, null);
    }

    /**
     * Keeps the field and the persisted copy in step. Every status change in the service goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS",
                status);
    }

    /**
     * Reports a successful save together with the target filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent saveIntent = new Intent();
        saveIntent.setAction("com.example.audioplayer.Audioplayer_1586566083_6779d5dd14.PlaylistManager.broadcast.PLAYLIST_SAVED");
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);

        saveIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(saveIntent);
    }

    private void saveStatus(String label,
            PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.example.audioplayer.Audioplayer_1586566083_6779d5dd14.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stores the enum name, which readStatus turns back into a value with valueOf.
                edit.putString(label,
                        status.name());
                // commit writes synchronously, so a readStatus call made right afterwards sees the
                // new value.
                edit.commit();
            }
        }
    }

    /**
     * Filename and playlist ID are added only when not null, so receivers must treat both extras
     * as optional. The STATUS extra is always present.
     */
    private void broadcastError(String filename,
            String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.audioplayer.Audioplayer_1586566083_6779d5dd14.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Convenience method to get the last loaded or expanded playlist
     *
     * @return the last loaded or expanded playlist
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Convenience method to check for whether the service is currently expanding a playlist
     *
     * @param context the context from which this call is made
     * @return true if the service is currently expanding a playlist; false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than instance state, so callers need no reference to
        // the running service.
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to check for whether the service is currently loading or expanding a playlist
     *
     * @param context the context from which this call is made
     * @return true if the service is currently loading or expanding a playlist; false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // LOADING and EXPANDING are set at the start of those jobs. Finished states such as FRESH
        // or EXPANDED return false.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to check for whether the service is currently saving or expanding a playlist
     *
     * @param context the context from which this call is made
     * @return true if the service is currently saving or expanding a playlist; false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain the local broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a store that is still reading or writing gets marked. A finished store is left as
        // it is.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isReading() ||
                        loader.isWriting())) {
            // Cancel the running loader unless a save is in progress
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if (expander != null &&
                (expander.isStarted() ||
                        expander.isRunning())) {
            // Stops an expansion that has started or is still running when the service is torn
            // down.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE jobs never
        // overlap within the service.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.audioplayer.Audioplayer_1586566083_6779d5dd14.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written first so isLoadingOrExpanding reports the job while it runs.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
                // Intents without this extra use one day as the limit, while createLoadIntent
                // passes 0.
                long maxAgeMilliSecs = intent.getLongExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null ||
                        "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,
                            null);
                } else {
                    Playlist playlist = loadPlaylist(filename,
                            maxAgeMilliSecs);
                    // Cancellation wins over any result, even a loaded playlist, and is reported
                    // as CANCELLED_LOADING through the ERROR broadcast.
                    if (cancelled ||
                            (loader != null &&
                                    loader.isCancelled()) ||
                            (expander != null &&
                                    expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,
                                null);
                    } else if (playlist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction("com.example.audioplayer.Audioplayer_1586566083_6779d5dd14.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast so receivers that call getLastPlaylist see
                        // the new playlist.
                        lastPlaylist = playlist;

                        loadIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
                        loadIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(loadIntent);
                    } else {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and a store that failed without
                        // throwing. The STATUS extra carries whatever status loadPlaylist left,
                        // which lets receivers tell these cases apart.
                        Intent noLoadIntent = new Intent();
                        noLoadIntent.setAction("com.example.audioplayer.Audioplayer_1586566083_6779d5dd14.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        noLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        noLoadIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", status.name());
                        noLoadIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(noLoadIntent);
                    }
                }
            } else if ("com.example.audioplayer.Audioplayer_1586566083_6779d5dd14.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistID = null;

                // EXPAND builds on the last loaded or set playlist. With none, it fails at once
                // with ERROR_EXPANDING and sends neither a filename nor an ID.
                Playlist originalPlaylist = lastPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                            null);

                    return;
                }

                playlistID = originalPlaylist.id;

                // Each of these four extras names a string-array resource that is read below and
                // passed to addTracks together with the others.
                int filesResID = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID",
                        0);
                int titlesResID = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                int descriptionsResID = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                int trackTypesResID = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);
                String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
                // Saving follows only when the flag is set and the filename is not empty.
                // savePlaylist separately rejects a null name with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false));

                // A CANCEL received before this point skips the build entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,
                            originalPlaylist.id);
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Starts a fresh expander with the original playlist's ID and name. It is
                        // stored in the field so a CANCEL can reach it during addTracks and build.
                        this.expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                originalPlaylist.name);

                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);

                        // Carries the original playlist's metadata, options, settings and extras
                        // over to the expanded playlist.
                        this.expander.metadata = originalPlaylist.metadata;
                        this.expander.options = originalPlaylist.options;
                        this.expander.settings = originalPlaylist.settings;
                        this.expander.extras = originalPlaylist.extras;
                        playlist = this.expander.addTracks(files,
                                titles,
                                descriptions,
                                trackTypes).build();
                    }
                }

                // A cancelled expander takes precedence over a built playlist. If getResources
                // returned null, no playlist exists and the final branch reports ERROR_EXPANDING.
                if (expander != null &&
                        expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,
                            playlistID);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    Intent expandIntent = new Intent();
                    expandIntent.setAction("com.example.audioplayer.Audioplayer_1586566083_6779d5dd14.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaces the original, so a later SAVE or EXPAND works on the expanded
                    // playlist.
                    lastPlaylist = playlist;

                    expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(expandIntent);

                    // The save runs after the EXPANDED broadcast and sends its own PLAYLIST_SAVED
                    // or ERROR broadcast, overwriting the EXPANDED status.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist,
                                filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                            playlistID);
                }
            } else if ("com.example.audioplayer.Audioplayer_1586566083_6779d5dd14.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever playlist the last LOAD, EXPAND or setLastPlaylist left.
                // With none, savePlaylist reports ERROR_SAVING.
                Playlist playlist = lastPlaylist;
                String saveAs = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist,
                        saveAs);
            } else if ("com.example.audioplayer.Audioplayer_1586566083_6779d5dd14.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
            int flags,
            int startID) {
        // CANCEL is handled here on the main thread because onHandleIntent processes intents in
        // order, so a queued CANCEL would only arrive after the running job ends.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.audioplayer.Audioplayer_1586566083_6779d5dd14.PlaylistManager.action.CANCEL".equals(action)) {
                // onHandleIntent reads this flag after a load and before an expansion.
                cancelled = true;

                // Cancel the loader
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent,
                flags,
                startID);
    }
}
