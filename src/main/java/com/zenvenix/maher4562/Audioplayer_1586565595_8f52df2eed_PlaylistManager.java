package com.zenvenix.maher4562;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Utility class for managing a playlist by loading, saving, and expanding.  Use
 * startService(Intent) with an Intent constructed by <code>createLoadIntent</code>
 * to perform an asynchronous operation.  Broadcasts are used to indicate
 * completion of operations like load and save.
 *
 */
public class Audioplayer_1586565595_8f52df2eed_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_LOAD =
        "com.example.player.Audioplayer_1586565595_8f52df2eed.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.example.player.Audioplayer_1586565595_8f52df2eed.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.example.player.Audioplayer_1586565595_8f52df2eed.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.example.player.Audioplayer_1586565595_8f52df2eed.PlaylistManager.action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.example.player.Audioplayer_1586565595_8f52df2eed.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.example.player.Audioplayer_1586565595_8f52df2eed.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.example.player.Audioplayer_1586565595_8f52df2eed.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.example.player.Audioplayer_1586565595_8f52df2eed.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.example.player.Audioplayer_1586565595_8f52df2eed.PlaylistManager.broadcast.ERROR";

    // The default maximum age in milliseconds of the playlist file to consider
    // a cached version fresh and usable as is.  Currently set to 24 hrs.
    private static final long MAX_PLAYLIST_AGE_MILLISECS =
        1000L * 60L * 60L * 24L;

    // Intent extra keys
    private static final String EXTRA_FILENAME =
        "com.example.player.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        "com.example.player.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Name of the shared preferences holding the persisted status
    private static final String PREFS_NAME =
        "com.example.player.Audioplayer_1586565595_8f52df2eed.PlaylistManager";

    // Key for the persisted value representing the status of the async tasks
    private static final String PERSISTED_STATUS_KEY = "STATUS";

    // Broadcast extras
    private static final String EXTRA_PLAYLIST_ID =
        "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        "com.example.player.PlaylistManager.extra.STATUS";

    // The in-memory current playlist, shared with other classes through
    // getCurrentPlaylist()
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread. Broadcasts read it to report the outcome, so setStatus must run before any
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save. onStartCommand and onDestroy cancel through whichever store
     * is current.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a cancel request and read by the worker thread. Nothing here
     * resets it, so once set it affects every later load and expand this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * The IntentService worker thread takes this name.
     */
    public Audioplayer_1586565595_8f52df2eed_PlaylistManager() {
        super("Audioplayer_1586565595_8f52df2eed_PlaylistManager");
    }

    /**
     * This is the shared leading part of the action and broadcast strings above, so a receiver can
     * match on it instead of on each full name.
     */
    public static String getActionPrefix() {
        return "com.example.player.Audioplayer_1586565595_8f52df2eed.PlaylistManager.";
    }

    /**
     * Creates an Intent to load the playlist identified by the specified
     * filename without checking its age.  Suitable for use by
     * <code>Context.startService()</code>.
     *
     * @param context The context to use.
     * @param filename The name of the playlist file to load.
     * @return The newly created intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1586565595_8f52df2eed_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist. An intent without this extra gets the 24
        // hour default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the Playlist instance from the specified file.
     *
     * @param filename The file from which the playlist is to be loaded.
     * @param maxAgeInMillisecs The maximum age of the specified playlist file
     * to be loaded.  Enter 0 to disable age checking.
     * @return The loaded playlist or null if unable to load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        // Stays null when the file is stale, missing or unreadable, or the store was cancelled or
        // failed. The caller tells these apart by status and by its cancel checks.
        Playlist playlist = null;

        // Get a newly created instance of the playlist store and its contents
        playlistStore = new Playlist.PlaylistStore();
        try {
            // Load the playlist from the persisted file if file exists
            long now = System.currentTimeMillis();
            // The time is taken before loading so that a slow load does not add to the file's
            // age.
            playlistStore.load(this, filename);

            // Load the playlist unless an error occurred
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                // Check if the file is too old by comparing the time of
                // this store to now
                long age = now - playlistStore.timestamp;
                // A negative age means a timestamp in the future, and that counts as stale.
                // With the 86,400,000 ms default, a file saved 25 hours ago has an age of
                // 90,000,000 and is STALE. A max age of 0 always accepts.
                if (maxAgeInMillisecs > 0L && (age < 0L ||
                        age > maxAgeInMillisecs)) {
                    // Playlist is too old, so ask for a new one
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Playlist is ok to use
                    playlist = playlistStore.toPlaylist(this);
                    // Status is FRESH before the audio service is told about the playlist.
                    setStatus(PlaylistStatus.FRESH);

                    // Let the audio service know about the loaded playlist
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // This catch must stay before the IOException catch, since FileNotFoundException
            // is a subclass of it. Otherwise a missing file would report ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Saves the current playlist to a file whose name matches the specified
     * filename.
     *
     * @param filename The name of the file to which the current playlist is
     * saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Set only after save returns, so any early exit or exception falls through to the error
        // report below.
        boolean success = false;

        // Check for valid conditions
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            try {
                // Save the contents to the specified file
                playlistStore.save(this, filename);
                // SAVED is persisted before broadcastSaved, so a receiver that calls
                // readStatus sees it.
                setStatus(PlaylistStatus.SAVED);
                success = true;

                // Indicate all is well
                broadcastSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Check for error in saving
        if (!success) {
            // Reached for a null playlist, a null or empty filename, or an IOException. The error
            // broadcast then carries ERROR_SAVING.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status to reflect the current state of the manager.  Also,
     * persists the status for later recall by other activities that need to
     * be aware of the status of this service.
     *
     * @param status The current state of this manager.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so that any broadcast sent after this call carries the new status
        // in EXTRA_STATUS.
        this.status = status;

        // Persist for later recall by other activities
        persistStatus(PERSISTED_STATUS_KEY, status);
    }

    /**
     * Sends a local broadcast message that the specified playlist has been
     * saved.  Activities can register a broadcast receiver using the local
     * broadcast receiver and filtering for the action
     * <code>BROADCAST_PLAYLIST_SAVED</code>.
     *
     * @param filename The name of the file to which the playlist was saved.
     */
    private void broadcastSaved(String filename) {
        // Send a local broadcast message that we are done
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persists the specified playlist status for later recall by other
     * activities that need to monitor the async load/parse of playlists.
     *
     * @param key The playlist status key.
     * @param status The playlist status.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        // Get the map of preferences for this class and add the specified key
        // (and value), if possible
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
            MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Add the status and commit it
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus elsewhere sees the value once this
                // returns. Every setStatus call shown runs on the worker thread, which keeps the
                // blocking write off the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends a local broadcast message that an error occurred during an async
     * operation represented by the specified filename or playlist name.
     *
     * @param filename The name of the file associated with the error.  Null
     * if no filename.
     * @param playlistName The name of the playlist associated with the error.
     * Null if no playlist name.
     */
    private void broadcastError(String filename, String playlistName) {
        // Send a local broadcast message that we are done
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when non-null, so receivers must check that they
        // are present.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistName != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static, so the playlist outlives this service instance and is shared with any caller in the
     * process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Checks the status of an async task saved in the shared preferences during
     * onHandleIntent().
     *
     * @param wrapper The context wrapper of the activity requesting status.
     * @return The status of the async task.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // UNKNOWN is returned when nothing has been persisted yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get the map of preferences for this class and determine status
        SharedPreferences prefs = wrapper.getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PERSISTED_STATUS_KEY)) {
            // Get the persisted status
            status = PlaylistStatus.valueOf(prefs.getString(
                    PERSISTED_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These read the persisted status, so they report the last state written even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // broadcastManager must be set here. Every broadcast method uses it, and onCreate runs
        // before any intent is handled.
        super.onCreate();

        // Get the instance of the local broadcast manager
        broadcastManager =
            android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any async process
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() ||
                playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent may be null when the system restarts the service.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                // Parse the intent extras
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the 24 hour limit. createLoadIntent passes 0 to turn the
                // limit off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_PLAYLIST_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist from a file
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Check if cancelled
                    if (cancelled || (playlistStore != null &&
                            playlistStore.isCancelled()) ||
                            (playlistExpander != null &&
                            playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Load was successful, so broadcast
                        broadcastLoaded(playlist, filename);
                    } else {
                        // Load has failed, so broadcast
                        broadcastNotLoaded(filename);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist serves as the template: its id, name and metadata seed the
                // expander.
                Playlist emptyPlaylist = getCurrentPlaylist();
                if (emptyPlaylist != null) {
                    Playlist playlist = null;
                    // Kept for the error broadcasts below.
                    String playlistId = emptyPlaylist.id;

                    // Parse the intent extras
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                    int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist from embedded resources
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, emptyPlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander =
                                new Playlist.PlaylistExpander(
                                    emptyPlaylist.id, emptyPlaylist.name);
                            String[] files = resources.getStringArray(
                                filesResId);
                            String[] titles = resources.getStringArray(
                                titlesResId);
                            String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(
                                trackTypesResId);

                            // Generate the tracks by calling the expander
                            playlistExpander.description =
                                emptyPlaylist.description;
                            playlistExpander.imageUrl =
                                emptyPlaylist.imageUrl;
                            playlistExpander.author = emptyPlaylist.author;
                            playlistExpander.website =
                                emptyPlaylist.website;

                            // Generate the playlist
                            playlist = playlistExpander.expand(files,
                                titles, descriptions, trackTypes).build();
                        }
                    }

                    // Check if cancelled
                    if (playlistExpander != null &&
                            playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Let the audio service know about the expanded
                        // playlist
                        AudioService.onPlaylistExpanded(playlist);

                        // Expansion was successful so broadcast
                        broadcastExpanded(playlist);

                        // Check if we should save
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so receivers see EXPANDED first
                            // and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. A null current playlist ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Sends a local broadcast message that the specified playlist has been
     * loaded from the specified filename and that it can now be used.
     * Activities can register a broadcast receiver using the local broadcast
     * receiver and filtering for the action
     * <code>BROADCAST_PLAYLIST_LOADED</code>.
     *
     * @param playlist The in-memory playlist representation of what was
     * specified in the playlist file.
     * @param filename The filename from which the playlist was loaded.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            // Send a local broadcast message that we are done
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Store the newly loaded playlist for access by other classes
            // using getCurrentPlaylist()
            setCurrentPlaylist(playlist);

            // The current playlist was replaced above, so a receiver calling getCurrentPlaylist
            // gets the playlist named by this id.
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sends a local broadcast message that the specified playlist was not
     * loaded from the specified filename.  Activities can register a broadcast
     * receiver using the local broadcast receiver and filtering for the action
     * <code>BROADCAST_PLAYLIST_NOT_LOADED</code>.
     *
     * @param filename The filename from which the playlist was not loaded.
     */
    private void broadcastNotLoaded(String filename) {
        // Send a local broadcast message that we are done
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status carries the reason: STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING when
        // the store failed without an exception.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a local broadcast message that the specified playlist has been
     * expanded from the resources for the tracks.  Activities can register a
     * broadcast receiver using the local broadcast receiver and filtering for
     * the action <code>BROADCAST_PLAYLIST_EXPANDED</code>.
     *
     * @param playlist The in-memory playlist representation of what was
     * specified in the playlist file.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            // Send a local broadcast message that we are done
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Store the newly expanded playlist for access by other classes
            // using getCurrentPlaylist()
            setCurrentPlaylist(playlist);

            // The current playlist is already replaced, so getCurrentPlaylist matches this id.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if this is a cancel request
        if (intent != null) {
            String action = intent.getAction();
            // Handled here, not in onHandleIntent, because the worker takes intents one at a time.
            // Queued behind the current load, a cancel would arrive too late.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel any async process
                if (playlistStore != null) {
                    playlistStore.state =
                        Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stops the service only after the cancel flags are set.
                stopSelf();
            }
        }

        // The cancel intent is still queued to the worker, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
