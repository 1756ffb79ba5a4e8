/*
 * Marks one key as downloaded in a named cache map and writes that map back to its file. When
 * AudioCacheService has the map registered, that live map is changed in place. Otherwise the map
 * is read from the file. Intents with any other action are ignored and send no broadcast.
 */
package com.zenvenix.maher4562;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvenix.maher4562.CacheItem.CacheStatus;

import java.io.IOException;

/**
 * Records a download in the map of another cache file than the current one and saves that
 * file, as a foreground service; broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
        String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null)
                map = AudioCacheMap.readFrom(this, fileName);
            // setFlag creates the item first, so getItem returns the stored item and the new path
            // stays. setStatus runs last, so its listener sees the flag and path already set.
            map.setFlag(key, true);
            map.getItem(key).filePath = path;
            map.setStatus(key, CacheStatus.DOWNLOADED);
            // The map is written even when it was read from the file, because that copy is
            // registered nowhere and would otherwise be lost.
            map.writeTo(this, fileName);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Key, path and autoplay extras are copied back so the receiver can act on the saved file.
        // On ERROR they describe the request that failed.
        broadcast.putExtra("com.example.audioplayer.extra.KEY", key);
        broadcast.putExtra("com.example.audioplayer.extra.PATH", path);
        broadcast.putExtra("com.example.audioplayer.extra.AUTOPLAY",
                intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false));
        broadcast.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
