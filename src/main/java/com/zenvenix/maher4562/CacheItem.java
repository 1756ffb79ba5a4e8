package com.zenvenix.maher4562;

import java.io.Serializable;

/**
 * One item of an AudioCacheMap: a file or web link, its size, status, whether it is
 * downloaded, and the paths of its downloaded and partial files.
 */
public class CacheItem implements Serializable {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public int size;
    public CacheStatus status = CacheStatus.READY;
    public boolean downloaded;
    public String filePath = "";
    public String partialPath = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
