/*
 * Shows the playlist's tracks as a two-column grid and keeps it in step with the playlist manager
 * through local broadcasts. A saved playlist is loaded first; if none is found, one is expanded
 * from resources and the grid is refilled. Long-pressing a track asks the bound cache service to
 * download it. Tapping a track either reads the ID3 tag of its downloaded file on a
 * TrackInfoLoader thread, behind progress dialog 3, or shows its title and description at once.
 * The tag result comes back on that thread and is handed to the UI thread, where the track info
 * fields, the joined text and dialog 2 are rebuilt in that order.
 */
package com.zenvenix.maher4562;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: the tracks of the playlist in a grid.  Tapping a track shows its track
 * info, and long-pressing it downloads it into the cache.
 */
public class Audioplayer_1586566083_6779d5dd14 extends Activity {

    /**
     * The file name the bound cache service is told to use as its current file.
     */
    static final String CACHE_FILE = "audio_cache";
    /**
     * The playlist manager loads from and, after expanding, saves to this name, and the fresh
     * Playlist is created under it.
     */
    static final String PLAYLIST_FILE = "playlist";

    /**
     * These six fields are filled on the UI thread by TrackInfoDialogCallback or
     * PlainTrackInfoTask and then joined by updateTrackInfoText.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoDescription;
    /** The message of the last track info error that is shown as a toast. */
    volatile String trackInfoError;
    /**
     * True from the moment dialog 2 is shown until it is dismissed.
     */
    boolean showingTrackInfo;
    /**
     * onCreateDialog(2) reads this text, so it must be set before showDialog(2) builds a new
     * dialog.
     */
    private String trackInfoText;
    private TrackInfoLoader trackInfoLoader;

    /**
     * Null until onServiceConnected runs and again after a disconnect, so each use checks for null
     * first.
     */
    AudioCacheService cacheService;
    /**
     * The adapter's backing list; the receiver clears and refills it in place, so the adapter
     * keeps the same list object.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // This cast holds only if AudioCacheService's onBind returns a ServiceBinder.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No saved playlist was found, so one is built from resources; LOADED and EXPANDED
            // both take the else branch.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                tracks.clear();
                // This depends on the playlist manager having set its last playlist before it
                // sends the broadcast.
                tracks.addAll(Audioplayer_1586566083_6779d5dd14_PlaylistManager.getLastPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView cell = new TextView(parent.getContext());
                cell.setPadding(24, 48, 24, 48);
                cell.setTextSize(18);
                return new RecyclerView.ViewHolder(cell) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The item is captured by both listeners, and each rebind of a recycled cell
                // replaces them.
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTrackInfo(item);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Returning false while unbound leaves the long press unconsumed; once
                        // bound, downloadItem's result decides.
                        return cacheService != null && cacheService.downloadItem(item.file);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        grid.setAdapter(adapter);
        setContentView(grid);

        // The receiver is registered before the load service is started, because a local broadcast
        // reaches only receivers that are already registered.
        String prefix = Audioplayer_1586566083_6779d5dd14_PlaylistManager.getPackagePrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        Intent cacheIntent = new Intent("com.example.audioplayer.AudioCache.action.START", null, this, AudioCacheService.class);
        // startService keeps the cache service running apart from the binding, and bindService
        // connects asynchronously, so cacheService stays null for a while.
        startService(cacheIntent);
        bindService(cacheIntent, connection, BIND_AUTO_CREATE);
        startService(Audioplayer_1586566083_6779d5dd14_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    /** Builds the playlist from the app's track resources and saves it. */
    private void expandPlaylist() {
        // An empty playlist titled with the app name becomes the last playlist before the expand
        // request is sent.
        Audioplayer_1586566083_6779d5dd14_PlaylistManager.setLastPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
        // The extra keys use this fixed prefix, while the action uses getPackagePrefix.
        String extra = "com.example.audioplayer.PlaylistManager.extra.";
        Intent intent = new Intent(Audioplayer_1586566083_6779d5dd14_PlaylistManager.getPackagePrefix() + "action.EXPAND",
                null, this, Audioplayer_1586566083_6779d5dd14_PlaylistManager.class);
        intent.putExtra(extra + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(extra + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(extra + "FILENAME", PLAYLIST_FILE);
        // Asks the manager to save the expanded playlist under PLAYLIST_FILE, so a later load can
        // find it.
        intent.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** Reads the tag of a downloaded track on a worker thread; a track not downloaded shows at once. */
    void showTrackInfo(AudioItem item) {
        // An unbound service or a track that is not downloaded skips the progress dialog and shows
        // the plain dialog on this thread.
        if (cacheService != null && cacheService.isDownloaded(item.file)) {
            // Cleared so that an error from an earlier read cannot turn this read into a toast;
            // the field is volatile because the loader thread reads it.
            trackInfoError = null;
            // Progress dialog 3 stays up until one of the three result tasks removes it.
            showDialog(3);
            trackInfoLoader = new TrackInfoLoader(cacheService.getFilePath(item.file),
                    new TrackInfoLoadListener(this, item));
            trackInfoLoader.start();
        } else {
            new PlainTrackInfoTask(this, item).run();
        }
    }

    /** Hands the track info to the dialog on the UI thread, or tells why there is none. */
    static void handleTrackInfo(final Audioplayer_1586566083_6779d5dd14 owner, final AudioItem item, TrackInfo info) {
        // This runs on the loader thread, so every branch posts its work with runOnUiThread.
        if (info != null) {
            // Only artist, album and year are kept; the dialog takes the title from the item, and
            // the tag's title and comment are dropped.
            final TrackInfoResult result = new TrackInfoResult(info.artist, info.album, info.year);
            owner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TrackInfoDialogCallback(owner, item).onResult(result);
                }
            });
        } else if (owner.trackInfoError != null) {
            owner.runOnUiThread(new TrackInfoErrorTask(owner));
        } else {
            owner.runOnUiThread(new PlainTrackInfoTask(owner, item));
        }
    }

    /** Sets the text of the track info dialog from the track info fields. */
    static void updateTrackInfoText(Audioplayer_1586566083_6779d5dd14 owner) {
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum,
                owner.trackInfoYear, owner.trackInfoComment, owner.trackInfoDescription}) {
            // Empty and null fields are skipped and the rest are joined by newlines; for example,
            // title "A", artist "" and album "B" give "A\nB".
            if (field != null && field.length() > 0)
                text.append(text.length() > 0 ? "\n" : "").append(field);
        }
        owner.trackInfoText = text.toString();
    }

    /** Forgets the finished track info loader. */
    static void clearTrackInfoLoader(Audioplayer_1586566083_6779d5dd14 owner) {
        owner.trackInfoLoader = null;
    }

    /** Drops the old track info dialog, so that the next one is built with the new text. */
    static void removeTrackInfoDialog(Audioplayer_1586566083_6779d5dd14 owner) {
        // The activity caches a managed dialog after its first showDialog, so without this call
        // dialog 2 would keep its old message.
        owner.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the progress dialog shown while a tag is read; id 2 is the track info dialog.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clears the flag that the result tasks set just before showDialog(2).
                    showingTrackInfo = false;
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered and the service unbound before super.onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Called on the loader thread: onError first, when there is an error, and then onTrackInfo,
     * with null after any error.
     */
    static final class TrackInfoLoadListener
        implements TrackInfoLoader.TrackInfoListener {

        final AudioItem item;

        TrackInfoLoadListener(Audioplayer_1586566083_6779d5dd14 owner,
                AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            handleTrackInfo(owner, item, info);
        }

        @Override
        public final void onError(String exMsg, int exCode) {
            // Only keep the message for error codes -3 and -1
            if (exCode == -3 || exCode == -1) {
                // Code -2 is not kept, so a missing tag falls through to the plain dialog instead
                // of a toast.
                owner.trackInfoError = exMsg;
            }
        }

        final Audioplayer_1586566083_6779d5dd14 owner;
    }

    /**
     * Displays track details in a dialog.
     *
     */
    static final class TrackInfoDialogCallback implements TrackInfoCallback {
        TrackInfoDialogCallback(Audioplayer_1586566083_6779d5dd14 owner,
                AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfoResult result) {
            // Dismisses the progress dialog and forgets the finished loader before the fields are
            // refilled.
            owner.removeDialog(3);
            clearTrackInfoLoader(owner);
            owner.trackInfoTitle = item.title;
            // A null result blanks artist, album and year, giving the same text as the plain
            // dialog.
            if (result != null) {
                owner.trackInfoArtist = result.artist;
                owner.trackInfoAlbum = result.album;
                owner.trackInfoYear = result.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoComment = "";
            owner.trackInfoDescription = item.description;

            // Display in a popup
            updateTrackInfoText(owner);
            owner.showingTrackInfo = true;
            // The text was set above, so the rebuilt dialog 2 shows the new fields.
            removeTrackInfoDialog(owner);
            owner.showDialog(2);
        }

        final Audioplayer_1586566083_6779d5dd14 owner;
        final AudioItem item;
    }

    /**
     * Displays the track details of the item in a dialog without any extra
     * information.
     *
     */
    static final class PlainTrackInfoTask implements Runnable {
        PlainTrackInfoTask(Audioplayer_1586566083_6779d5dd14 owner,
                AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // This task also runs straight from showTrackInfo, when no progress dialog was shown
            // and no loader was started.
            owner.removeDialog(3);
            clearTrackInfoLoader(owner);
            removeTrackInfoDialog(owner);
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoComment = "";
            owner.trackInfoDescription = item.description;

            // Display in a popup
            updateTrackInfoText(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

        final Audioplayer_1586566083_6779d5dd14 owner;
        final AudioItem item;
    }

    /**
     * Tells the user that the track info could not be retrieved.
     *
     */
    static final class TrackInfoErrorTask implements Runnable {
        TrackInfoErrorTask(Audioplayer_1586566083_6779d5dd14 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Only the progress dialog is removed; the loader reference and the fields from the
            // last shown info are left as they were.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1586566083_6779d5dd14 owner;
    }
}
