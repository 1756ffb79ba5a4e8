/*
 * Holds the download state of each key for one cache file and persists it with Java serialization.
 * An access-ordered LinkedHashMap keeps the least recently used key first, so trim evicts from the
 * front, and every get or put moves a key to the end. Getters never add a key, while setters
 * create it through item(), which may evict others. Both callbacks are transient, so a map read
 * back from a file has none until they are set again.
 */
package com.zenvenix.maher4562;

import android.content.Context;

import com.zenvenix.maher4562.CacheItem.CacheStatus;
import com.zenvenix.maher4562.StatusListener.StatusCallback;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, by key (a web link or a file), in order of last use.
 * Past maxSize items the least recently used one is dropped and its downloaded file deleted.
 */
public class AudioCacheMap implements Serializable {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean accepted);
    }

    /**
     * With maxSize 0, trim evicts any item that item() adds straight away, so this map stays
     * empty.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    transient StatusCallback statusCallback;
    transient DeleteCallback deleteCallback;

    private final int maxSize;
    /**
     * The third argument true selects access order, so get and put move a key to the end and
     * iteration starts at the least recently used key. containsKey does not change the order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /** Reads a map written by writeTo from the app's file of that name. */
    static AudioCacheMap readFrom(Context context, String fileName) throws IOException {
        // openFileInput throws FileNotFoundException for an absent file, and it passes through so
        // callers can tell it apart from other failures.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            // A stream that holds an unknown class or some other object is reported like any other
            // read failure.
            throw new IOException(e);
        }
    }

    /**
     * Synchronized so that no setter changes the items while they are serialized. MODE_PRIVATE
     * replaces any earlier file of that name.
     */
    synchronized void writeTo(Context context, String fileName) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        }
    }

    /**
     * A missing key gets a fresh item that is not stored, so callers read status READY and
     * downloaded false without adding the key. Changes to that returned item do not reach the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The callback runs after the lock is released. The field is read once into a local, so a
     * listener cleared between the test and the call cannot cause a null call.
     */
    public void setStatus(String key, CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        StatusCallback callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(key, status);
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    /**
     * An unknown key gets the path it would be given, computed without adding the item.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.filePath : createFilePath(key));
    }

    public synchronized String getPartialPath(String key) {
        return getItem(key).partialPath;
    }

    /**
     * Nothing is stored here: for a file path ending in <digest>.mp3 this returns
     * <digest>.mp3.part, and setPartialPath records it.
     */
    public synchronized String createPartialPath(String key) {
        return getFilePath(key) + ".part";
    }

    public synchronized void setPartialPath(String key, String partialPath) {
        item(key).partialPath = partialPath;
    }

    /** The cache folder: java.io.tmpdir is the app's cache folder on Android. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** Takes the other map's items into this one, in place of items with the same key. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock and then added under this one, so the two
        // locks are never held together. Only the map is copied, and both maps share the CacheItem
        // objects. putAll makes the merged keys the most recent, so trim may then evict this map's
        // older items and delete their files.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
        trim();
    }

    /** One file per key in the cache folder, named by a digest of the key and its extension. */
    private String createFilePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = (dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "");
        try {
            StringBuilder digest = new StringBuilder();
            // SHA-1 gives 20 bytes, each written as two lower-case hex digits, so a name has 40
            // characters plus the extension, and the same key always gives the same file.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8)))
                digest.append(String.format("%02x", b));
            return new File(getDirectory(), digest + extension).getPath();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform requires every implementation to support SHA-1, so this is not
            // expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every caller holds the lock. A new item gets its file path straight away, and trim runs
     * after the put, so a full map keeps the new key and evicts the eldest one (unless maxSize is
     * 0).
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.filePath = createFilePath(key);
            items.put(key, item);
            trim();
        }
        return item;
    }

    /** Drops the least recently used items past maxSize, deleting their downloaded files. */
    private synchronized void trim() {
        // The iterator starts at the least recently used entry, and removing through it keeps it
        // valid for the next step. Only downloaded items have a file to delete, and the callback
        // learns whether the delete succeeded. For example, with maxSize 2, adding a third key
        // evicts the oldest one, and the callback runs while the lock is held.
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > maxSize) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            CacheItem item = entry.getValue();
            if (item.downloaded) {
                boolean accepted = new File(item.filePath).delete();
                if (deleteCallback != null)
                    deleteCallback.onDeleted(entry.getKey(), item.filePath, accepted);
            }
        }
    }
}
