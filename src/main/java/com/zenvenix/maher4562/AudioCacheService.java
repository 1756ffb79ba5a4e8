package com.zenvenix.maher4562;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.zenvenix.maher4562.CacheItem.CacheStatus;
import com.zenvenix.maher4562.StatusListener.StatusCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheService keeps track of cached audio files.  Downloads are
 * handed to the FileDownloader service, and the cache maps are loaded, saved
 * and updated by the AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * services.  Changes are sent out as local broadcasts.
 */
public class AudioCacheService extends Service implements StatusListener {

    /** Optional listener that is told about status changes of cache items. */
    private StatusCallback statusListener;

    @Override
    public void setStatusListener(StatusCallback callback) {
        statusListener = callback;
    }

    // Default maximum size of the cache.
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * An empty name means no current file. setCurrentFile then merges the current items into the
     * next file's map.
     */
    private String currentFileName = "";        // Current saving or loaded file
    /**
     * Cleared when a load of this file starts.
     */
    private String queuedFileName = "";         // Queued file name to load while saving current cache

    /**
     * token used to allow asynchronous delete operations to broadcast info
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {

        /**
         * Function is called when any item is deleted.  After the
         * item is deleted, broadcast the event to anyone that
         * is interested.
         *
         * @param key       file or web link being deleted
         * @param path      full path to the deleted file
         * @param accepted  true means the file was deleted
         */
        @Override
        public void onDeleted(String key, String path, boolean accepted) {
            if (accepted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Cache map of the current cache file.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Records the time of each status change, broadcasts the change and
     * passes it on to the status listener.
     */
    private StatusCallback statusCallback = new StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            long now = System.currentTimeMillis();

            // Every status change counts as a change to save.
            lastChangeTime = now;

            // Broadcast the status change
            Intent intent = new Intent();
            intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
            intent.putExtra("com.example.audioplayer.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // If a listener is registered, let it know the item was updated
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    // each download updates a notification
    private Set<String> pendingUris;
    private int activeDownloads;
    /**
     * Each call adds one to activeDownloads. The receivers take one off for each pending download
     * that finishes, is cancelled or fails, and leave the foreground once the count reaches zero.
     * Every call uses the same notification id, so repeated calls replace the one download
     * notification rather than adding more.
     */
    private void startForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Keeps track of the last time the cache was changed
    // so we know whether we need to save it or not.
    private long lastChangeTime; // last time the cache was changed
    private long lastSaveTime; // last time the cache was saved

    // Cache maps registered by file name.
    static private Map<String, AudioCacheMap> cacheRegistry;
    /**
     * A null or empty key is ignored, since ConcurrentHashMap takes no null keys. A null cache
     * removes the entry instead of storing it. The registry is static, so registered maps outlive
     * a service instance.
     */
    static public void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cache != null)
                cacheRegistry.put(key, cache);
            else
                cacheRegistry.remove(key);
        }
    }
    /**
     * Returns null for a null or empty key, before anything is registered, or when no map is
     * registered under the key.
     */
    static public AudioCacheMap getCache(String key) {
        return (key != null && key.length() > 0 && cacheRegistry != null
                ? cacheRegistry.get(key)
                : null);
    }

    /**
     * Marks the given file as not found so that loadCache() does not
     * try to merge it again.
     */
    static private void markNotFound(Context context, String key) {
        // The preference name and the "notfound_" prefix must match those read in loadCache.
        // apply() writes in the background.
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the file name goes to AudioCacheSaver, so the map is registered under that name first.
     * While savingFileName matches, a second save of the same file is not started. The name is
     * cleared when the saver reports saved, cancelled or error, and when the saver receiver is
     * registered or unregistered.
     */
    private void startSaving(String fileName, AudioCacheMap map) {

        // do not save a missing file
        if (fileName == null || fileName.length() == 0 || map == null)
            return;

        // Don't start saving if we are already saving this file
        if (fileName.equals(savingFileName))
            return;

        // startForegroundService requires the started service to call startForeground soon after
        // it starts on Android O and later.
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // always register the current file
        registerCache(fileName, map);

        // the file name that is being saved is used to register the
        // cache files so it isn't necessary to pass the entire map.
        intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);

        // used to compare when receiving an event from the saver
        savingFileName = fileName;

        // Runs as separate service
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the given file the current cache.  If no map is registered for
     * it, a new map is used and the file is loaded.
     *
     * @param fileName          name of file to switch to
     * @param keepPreviousMap   true to merge the previous map into the registered one
     */
    private void switchCache(String fileName, boolean keepPreviousMap) {
        // With no registered map, an empty map becomes current at once and is registered before
        // its load starts. The loaded items are applied in AudioCacheLoaderReceiver when LOADED
        // arrives for this file.
        AudioCacheMap newMap = getCache(fileName);
        if (newMap == null) {
            AudioCacheMap previousMap = currentMap;
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentMap.statusCallback = statusCallback;
            if (keepPreviousMap && previousMap != null)
                currentMap.mergeFrom(previousMap);
            registerCache(fileName, currentMap);
            startLoading(fileName);
        }
        else {
            // Callbacks are attached on every switch, so status and delete events from the new map
            // reach this service.
            newMap.deleteCallback = deleteCallback;
            newMap.statusCallback = statusCallback;
            // A map is never merged into itself.
            if (keepPreviousMap && currentMap != null && newMap != currentMap) {
                newMap.mergeFrom(currentMap);
            }
            currentMap = newMap;
        }
        // Set only after the switch, so it always names the file of the new map.
        currentFileName = fileName;
    }

    /**
     * The cache is not saved every time a cache entry is changed.
     * This saves it if it changed since the last save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentMap);
        }
    }

    private void saveCache(String fileName) {
        startSaving(fileName, currentMap);
    }

    /**
     * This is called by the AudioCacheService when it determines that the
     * media item is already in a downloaded state.
     *
     * @param key - uri of the item
     * @param toPath - location of file on the file system
     */
    private void broadcastAlreadyInCache(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        // lastChangeTime moves on every status change and after a load. lastSaveTime moves only
        // when the saver reports SAVED for the file it was given. Both start at 0, so nothing
        // counts as unsaved before the first change.
        return lastChangeTime > lastSaveTime;
    }

    // Builder for the download notification, shared by all downloads.
    private NotificationCompat.Builder notificationBuilder;
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate. setOnlyAlertOnce keeps
            // progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingUri(String key) {
        // Created lazily and set back to null when its last key is removed, so every reader must
        // allow for null.
        if (pendingUris == null)
            pendingUris = new ArraySet<>();
        pendingUris.add(key);
    }

    // file name of the audio cache that is currently loading
    private String loadingFileName;
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;

    LocalBroadcastManager localBroadcastManager;

    final void startLoading(String fileName) {

        // A second load of a file that is already loading is not started. loadingFileName is
        // cleared when the loader reports loaded, cancelled, not found or error for that file.
        if (fileName == null || fileName.length() == 0 || fileName.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);

        // if the queued file is being loaded, clear it
        if (fileName.equals(queuedFileName))
            queuedFileName = "";
    }

    public final void setItemSize(String key, int size) {
        if (currentMap != null)
            currentMap.setSize(key, size);
    }
    public final void setItemSizeAndStatus(String key, int size, CacheStatus status) {
        if (currentMap != null)
            currentMap.setSizeAndStatus(key, size, status);
    }
    public final void setItemStatus(String key, CacheStatus status) {
        if (currentMap != null)
            currentMap.setStatus(key, status);
    }
    public final void setItemFlag(String key, boolean saveFlag) {
        if (currentMap != null)
            currentMap.setFlag(key, saveFlag);
    }

    /**
     * Broadcasts that an item has been downloaded.
     *
     * @param key - uri of the downloaded item
     * @param toPath - path to the downloaded file on the file system
     */
    final void broadcastDownloaded(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called after an item has been deleted.
     *
     * @param key - uri of the downloaded file being deleted
     * @param toPath - path to the downloaded file on the file system
     */
    final void broadcastDeleted(String key, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that belongs to no particular file.
        intent.putExtra("com.example.audioplayer.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.audioplayer.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);

        // Indicate the cache map has been loaded successfully
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);

        // Indicate the cache map operation has been cancelled
        localBroadcastManager.sendBroadcast(intent);
    }

    // True while a download of the given uri is pending.
    final boolean isPending(String key) {
        return pendingUris != null && key != null && pendingUris.contains(key);
    }

    /** Starts downloading an item with the FileDownloader service unless it is
     * already pending or already downloaded.
     *
     * @param key        uri of the item being downloaded
     * @param overwrite true to download even if the file is already in the cache
     * @param autoplay  true to play the item once it is downloaded
     * @param autoplayIntent optional intent that is sent to play the item once it is downloaded
     */
    public final boolean downloadWithAutoplay(String key, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent) {

        // If the item is already in a pending state, it is up to the user to cancel
        // the operation and perform the download again (if possible).
        if (isPending(key))
            return true;

        if (currentMap != null && key != null && key.length() > 0) {
            // If the item is downloaded and its file still exists, it is ready.
            if (!overwrite && currentMap.isDownloaded(key)) {
                String toPath = currentMap.getFilePath(key);
                if (new File(toPath).exists()) {
                    currentMap.setStatus(key, CacheStatus.READY);
                    broadcastAlreadyInCache(key, toPath);
                    return true;
                }
            }

            // If the service can't connect, do not notify the client!
            if (NetworkUtils.isConnected()) {

                // Only a download that starts is counted, so each count is taken off again.
                startForegroundNotification(
                        getNotificationBuilder()
                                .setContentText("")
                                .build());

                // QUEUED is set before the downloader starts, and the downloader's DOWNLOADING
                // broadcast moves it on.
                currentMap.setStatus(key, CacheStatus.QUEUED);

                // Create the cache directory and set the partial path of the item.
                File dir = new File(currentMap.getDirectory());
                // mkdirs() returns false when the directory already exists, so its result does not
                // decide anything here.
                dir.mkdirs();
                String partialPath = currentMap.createPartialPath(key);
                currentMap.setPartialPath(key, partialPath);

                Intent fileDownloadIntent = new Intent(this, FileDownloader.class);
                fileDownloadIntent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
                fileDownloadIntent.putExtra("com.example.audioplayer.extra.TO_PATH", currentMap.getFilePath(key));
                fileDownloadIntent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
                fileDownloadIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this extra with currentFileName to tell
                // downloads of the current file from those of another file.
                fileDownloadIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFileName);
                fileDownloadIntent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());

                // Intent that is sent when the download is done to play the item.
                if (autoplayIntent != null)
                    fileDownloadIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplayIntent);

                fileDownloadIntent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);

                // If the item being downloaded is not acceptable (e.g. HTML source code) do not
                // download it.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                fileDownloadIntent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(fileDownloadIntent);

                // mark the item as pending so that it isn't downloaded twice
                addPendingUri(key);

                return true;
            }
        }
        // Reached with no map, a null or empty key, or no network connection.
        return false;
    }
    public final boolean downloadItem(String key) {
        return downloadWithAutoplay(key, false, false, null);
    }

    /** Cancels a download if the item is queued or downloading.
     *
     * @param key    uri that may be pending download
     */
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled. The pending set and activeDownloads
        // change only when the downloader answers with CANCELLED.
        if (currentMap != null && key != null && key.length() > 0) {
            CacheStatus status = currentMap.getStatus(key);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.example.audioplayer.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
                intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final boolean deleteItem(String key) {
        // Returns false for an empty key, for an item that is not downloaded, or without a network
        // connection. Returns true even when the item has no path.
        if (currentMap != null && key != null && key.length() > 0 && NetworkUtils.isConnected() && currentMap.isDownloaded(key)) {
            final String path = currentMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The file is deleted in the background. The flag and status are reset, and
                    // DELETED is broadcast, only once the delete succeeds.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                currentMap.setFlag(key, false);
                                currentMap.setStatus(key, CacheStatus.READY);
                                broadcastDeleted(key, path);
                            }
                            else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                }
                else {
                    // A missing file only resets the item, and no DELETED broadcast is sent.
                    currentMap.setFlag(key, false);
                    currentMap.setStatus(key, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    // cached getters
    public final CacheItem getItem(String key) {
        // While there is no map, as after onDestroy, the readers return empty values instead of
        // null.
        return (currentMap != null ? currentMap.getItem(key) : CacheItem.empty());
    }
    public final boolean hasItem(String key) {
        return (currentMap != null && currentMap.containsItem(key));
    }
    public final boolean isDownloaded(String key) {
        return (currentMap != null && currentMap.isDownloaded(key));
    }
    /**
     * @return - full path to the cache directory
     */
    public final String getCacheDirectory() {
        return (currentMap != null ? currentMap.getDirectory() : "");
    }
    /** The filePath is the location of the downloaded file in the cache directory. */
    public final String getFilePath(String key) {
        return (currentMap != null ? currentMap.getFilePath(key) : "");
    }
    public final String getPartialPath(String key) {
        return (currentMap != null ? currentMap.getPartialPath(key) : "");
    }

    public final void loadCache(String fileName) {
        // Load and merge the given cache file unless it was marked as not
        // found or is the current file.
        if (fileName.length() > 0) {
            // fileName must not be null. The preference read here is the one markNotFound writes
            // after a merge or after a missing file.
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + fileName, false);

            // MERGE_AND_DELETE tells AudioCacheLoaderReceiver to merge this file into the current
            // cache and delete it, not to make it current. loadingFileName is not set, so this
            // load does not block startLoading.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
                intent.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // Set the name of the current cache file and switch to its map.
    public final void setCurrentFile(String fileName) {

        // fileName must not be null. An empty name is ignored.
        if (fileName.length() > 0) {
            if (currentMap != null) {
                // If file is already the current file, ignore it.
                if (fileName.equals(currentFileName))
                    return;

                // Without a current file, keep the current items in the new map.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // With no current file yet, the items collected so far are kept by merging
                    // them into the new file's map.
                    switchCache(fileName, true);
                    return;
                }

                // Save the previous cache before switching
                registerCache(currentFileName, currentMap);
                // This must run before switchCache, because saveCache writes whatever currentMap
                // holds at that moment.
                saveCache(currentFileName);
            }

            // Use the registered map if there is one, else load it from its file.
            switchCache(fileName, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Create a notification manager and notification channel
        // or else startForeground() will crash the service.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O. There startForeground needs the
        // "audio_cache" channel that getNotificationBuilder uses. IMPORTANCE_LOW shows the
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Fields initialise in textual order, so currentMap is built before statusCallback is
        // assigned. The status callback is therefore attached here.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        currentMap.statusCallback = statusCallback;

        // Register the receivers for the downloader, saver, loader and updater
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Maps stay in the static registry after the service is gone, so their callbacks into this
        // instance are dropped.
        if (currentMap != null) {
            currentMap.statusCallback = null;
            currentMap.deleteCallback = null;
        }
        if (cacheRegistry != null) {
            for (AudioCacheMap map : cacheRegistry.values()) {
                map.statusCallback = null;
                map.deleteCallback = null;
            }
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. With START_NOT_STICKY the system does not
        // restart the service with a null intent.
        String actionCode = intent.getAction();

        if (actionCode.equals("com.example.audioplayer.AudioCache.action.START"))
            ; // only need to start the service
        else if (actionCode.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
                fileName = currentFileName;
            // ONLY_IF_CHANGED skips the save when nothing changed since the last confirmed save.
            // Without it the save always starts.
            if (!intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(fileName);
        }
        else if (actionCode.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
                fileName = currentFileName;
            if (fileName != null && fileName.length() > 0)
                startLoading(fileName);
        }

        else if (actionCode.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }

        else if (actionCode.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
            boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
            String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");

            downloadWithAutoplay(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (actionCode.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            deleteItem(uri);
        }

        // The service is not restarted if it is killed
        return START_NOT_STICKY;
    }

    /**
     * Returns true so that onRebind() is called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * @param rootIntent - intent used to start task that was removed
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionCode = intent.getAction();
            boolean currentItem = false;

            // Check whether the intent is for the current audio cache file
            String fileName = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            // currentItem is true only when the download was started while the same cache file was
            // current.
            if (fileName != null && fileName.equals(currentFileName))
                currentItem = true;

            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(actionCode)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                // A download is handled if it was started for the current cache file, or if the
                // current map already holds the key.
                if (key != null && key.length() > 0 && (currentItem || currentMap.containsItem(key))) {
                    String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                    currentMap.setStatus(key, CacheStatus.DOWNLOADING);
                    addPendingUri(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(actionCode)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentItem || currentMap.containsItem(key)) {

                        String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        boolean wasPending = false;

                        currentMap.setFlag(key, true);
                        currentMap.setStatus(key, CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    // send() throws CanceledException once the creator has
                                    // cancelled the PendingIntent, and the item stays downloaded
                                    // anyway.
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay intent is no longer valid
                                }
                            }
                        }
                        // wasPending must be worked out before the key is removed from pendingUris
                        // below. After the removal isPending(key) is false, and this download
                        // would never be counted off activeDownloads.
                        if (currentItem || isPending(key))
                            wasPending = true;
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        broadcastDownloaded(key, path);
                        if (wasPending) {
                            --activeDownloads;
                            // activeDownloads is held at zero, so a completion that has no
                            // matching start cannot drive it negative. At zero the cache is saved
                            // if it changed, and stopForeground(true) removes the shared download
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file is forwarded to AudioCacheUpdater
                    // so that file's map records it. All original extras go along, plus the file,
                    // key and path. This runs even when the current map also holds the key and has
                    // just been updated above.
                    if (!currentItem) {
                        // The download belongs to another cache file: let the updater record it there.
                        String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 &&
                                key != null && key.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            final Intent requestIntent = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                requestIntent.putExtras(intent.getExtras());
                            requestIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", fileName);
                            requestIntent.putExtra("com.example.audioplayer.extra.KEY", key);
                            requestIntent.putExtra("com.example.audioplayer.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, requestIntent);
                        }
                    }
                }
            }
            else if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(actionCode)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentItem || currentMap.containsItem(key))) {
                    long progress = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);
                    String file = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                    // Only the part after the last '/' is kept, or after the last '\' when there
                    // is no '/'. For example, "/data/cache/track.mp3" shows as "track.mp3", and a
                    // name with no separator is shown whole.
                    int index;

                    // Change large file path to just the file name
                    if (file == null)
                        file = "";
                    else if ((index = file.lastIndexOf('/')) >= 0 || (index = file.lastIndexOf('\\')) >= 0)
                        file = file.substring(index + 1);

                    // Posting under the id that startForeground used updates the foreground
                    // notification in place. The byte counts are narrowed to int for setProgress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(file)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(actionCode)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentItem || currentMap.containsItem(key))) {
                    currentMap.setStatus(key, CacheStatus.CANCELLED);

                    // Remove the pending operation and stop the foreground
                    // notification once no downloads are left.
                    if (currentItem || isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(actionCode)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentItem || currentMap.containsItem(key))) {
                    currentMap.setStatus(key, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.example.audioplayer.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();

                    if (currentItem || isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String actionCode = intent.getAction();

            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(actionCode)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
                    if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay intent is no longer valid
                            }
                        }
                    }

                    // Stop the foreground notification once no downloads are left
                    if (isPending(key)) {
                        // Whichever receiver first sees this key pending counts it off. When
                        // FileDownloaderReceiver has already done so, the key is no longer pending
                        // here and only the DOWNLOADED broadcast is sent, so one download is never
                        // counted twice.
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(actionCode)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUris != null) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty())
                            pendingUris = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(actionCode)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUris != null) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty())
                            pendingUris = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String actionCode = intent.getAction();
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(actionCode)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    // Merge the loaded cache into the current one and delete its file.
                    if (intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // the loaded cache is stored in the registry
                            AudioCacheMap map = getCache(fileName);
                            if (map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusCallback = statusCallback;
                                // The current items are merged into the loaded map, and that
                                // map becomes currentMap. It is registered under the current
                                // file name, not the loaded one, and the entry under the
                                // loaded name is removed further down.
                                if (map != currentMap && currentMap != null) {
                                    map.mergeFrom(currentMap);
                                }
                                currentMap = map;
                                registerCache(currentFileName, currentMap);
                                // File is no longer needed after merging with current local map
                                File fileToRemove = getFileStreamPath(fileName);
                                String filePath = fileToRemove.getAbsolutePath();
                                // The merged file lives in the app's private files directory. It
                                // is deleted in the background and the result is not used.
                                if (fileToRemove.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean accepted) {
                                            // nothing to do
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }

                                // do not attempt to merge this file again
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheRegistry != null)
                                        cacheRegistry.remove(fileName);
                                }

                                merged = true;
                            }
                        }

                        if (merged) {
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // merged items to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    // Only broadcast if the loaded file is the current file name
                    else if (fileName.equals(currentFileName)) {
                        // A plain load is applied only if its file is still current, so a load
                        // that finishes after a switch to another file is dropped. switchCache
                        // picks up the map registered for this file and merges the current items
                        // into it.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        loadingFileName = "";
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(actionCode)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(actionCode)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // For a merge load a missing file is only recorded, so loadCache does not ask for
                // it again. No error is broadcast.
                if (intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(actionCode)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Errors from merge loads are not broadcast.
                if (!intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /** The cache saver notifies its callback when it is finished performing a save.
     *  It should match the last audio map that it was given for a save request.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionCode = intent.getAction();
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(actionCode)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Only the result for the save this service last started is handled. Setting
                // lastSaveTime makes hasUnsavedChanges false until the next change.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast the saved cache file name so other interfaces
                    // can respond to the save event.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";

                    // if a load is queued, start loading the file now that
                    // the save operation is complete...
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(actionCode)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // if a load is queued, start loading the file now that
                    // the save operation is cancelled/complete...
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(actionCode)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // if a load is queued, start loading the file now that
                    // the save operation is cancelled/complete...
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
}
