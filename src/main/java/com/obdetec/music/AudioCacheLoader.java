package com.obdetec.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name before
 * LOADED is sent. AudioCacheLoaderReceiver then finds it with getCacheMap: selectFile replaces the
 * empty map it registered while the load ran, and mergeCache merges it. MERGE_AND_DELETE is echoed
 * in every broadcast, since the receiver handles merge loads differently. Nothing cancels a load,
 * so CANCELLED is never sent.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obdetec.music.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.obdetec.music.extra.MERGE_AND_DELETE", false);
        if(filename == null || filename.length() <= 0) {
            this.broadcast("com.obdetec.music.AudioCacheLoader.broadcast.ERROR", filename, merge);
            return;
        }

        // A new map, not the one selectFile registered, so the worker never fills a map the
        // service is already using.
        AudioCacheMap map = new AudioCacheMap(null);
        try(InputStream in = this.openFileInput(filename)) {
            map.read(in);
        } catch(FileNotFoundException e) {
            this.broadcast("com.obdetec.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, merge);
            return;
        } catch(IOException e) {
            e.printStackTrace();
            this.broadcast("com.obdetec.music.AudioCacheLoader.broadcast.ERROR", filename, merge);
            return;
        }
        AudioCacheService.registerCacheMap(filename, map);
        this.broadcast("com.obdetec.music.AudioCacheLoader.broadcast.LOADED", filename, merge);
    }

    private void broadcast(String action, String filename, boolean merge) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdetec.music.extra.FILENAME", filename);
        intent.putExtra("com.obdetec.music.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
