package com.zenvenix.maher4562;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that the AudioCacheService registered under a file name to that file of
 * the app, as a foreground service, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null)
                throw new IOException("No cache is registered for " + fileName);
            map.writeTo(this, fileName);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.audioplayer.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
