package com.zenvenix.maher4562;

import com.zenvenix.maher4562.CacheItem.CacheStatus;

/**
 * Takes the callback that a bound client wants told of status changes of cache items.
 */
public interface StatusListener {

    interface StatusCallback {
        void onStatusChanged(String key, CacheStatus status);
    }

    void setStatusListener(StatusCallback callback);
}
