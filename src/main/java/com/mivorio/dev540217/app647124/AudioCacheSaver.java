/*
 * Runs on the IntentService worker thread, one request at a time: it takes the filename and cache
 * map from the intent, writes the map's JSON text into the app's files folder, then broadcasts the
 * outcome with the filename so receivers can tell which file it concerns.
 */
package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the audio cache map given in EXTRA_AUDIO_CACHE as JSON to the file EXTRA_FILENAME in the
 * app's files folder, and reports SAVED or ERROR with that filename.
 */
public class AudioCacheSaver extends IntentService {

    public static final String ACTION_SAVED = "com.mivorio.dev540217.app647124.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev540217.app647124.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // Starts as success. Any exception from opening, serializing or writing switches it to
        // ACTION_ERROR, including one from a missing map.
        String action = ACTION_SAVED;
        try {
            OutputStream out = new FileOutputStream(new File(getFilesDir(), filename));
            try {
                out.write(cache.toJson().toString().getBytes("UTF-8"));
            } finally {
                // Closing in finally releases the file even when the write fails. An exception
                // from close also reaches the catch.
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            action = ACTION_ERROR;
        }

        Intent broadcast = new Intent(action);
        // A receiver's intent filter must list CATEGORY_DEFAULT to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
