/*
 * Loads one serialized cache map on a worker thread, hands it to AudioCacheService, and reports
 * the outcome with a local broadcast. The FILENAME extra names both the app file that is read and
 * the key the map is registered under. MERGE_AND_DELETE is not used here and is only copied onto
 * the broadcast for the receiver.
 */
package com.zenvenix.maher4562;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from a file of the app, registers it with the AudioCacheService under the
 * file's name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        // Starts as success. A missing file becomes FILE_NOT_FOUND, and any other read failure
        // becomes ERROR, including a wrong class that readFrom wraps. In either failure case
        // nothing is registered.
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The outcome ends the action, as in ...AudioCacheLoader.broadcast.FILE_NOT_FOUND, so
        // receivers choose outcomes by their intent filter.
        Intent broadcast = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
        broadcast.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
