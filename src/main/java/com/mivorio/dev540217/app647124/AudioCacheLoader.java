package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Loads the audio cache map saved by AudioCacheSaver in the file EXTRA_FILENAME of the app's files
 * folder and reports it with LOADED (a file not saved yet gives an empty map), or ERROR when the
 * file cannot be read.
 */
public class AudioCacheLoader extends IntentService {

    public static final String ACTION_LOADED = "com.mivorio.dev540217.app647124.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_ERROR = "com.mivorio.dev540217.app647124.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent broadcast = new Intent(ACTION_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        try {
            File file = new File(getFilesDir(), filename);
            AudioCacheMap cache = new AudioCacheMap();
            if (file.exists()) {
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                cache = AudioCacheMap.fromJson(new JSONArray(new String(data, "UTF-8")));
            }
            broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        } catch (Exception e) {
            e.printStackTrace();
            broadcast.setAction(ACTION_ERROR);
        }
        sendBroadcast(broadcast);
    }
}
