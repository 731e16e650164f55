package com.obdetec.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one. Every broadcast carries
 * the request's extras, so AudioCacheUpdaterReceiver gets KEY, PATH and the autoplay extras back.
 * Nothing cancels an update, so CANCELLED is never sent.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so each start is answered at once, as in
     * AudioCacheSaver.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        this.stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(!"com.obdetec.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.obdetec.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.obdetec.music.extra.KEY");
        String path = intent.getStringExtra("com.obdetec.music.extra.PATH");
        if(filename == null || filename.length() <= 0 || key == null || key.length() <= 0) {
            this.broadcast("com.obdetec.music.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }

        try {
            // A map registered for the file is updated in place, so its next save keeps this
            // download instead of writing over it. Otherwise the file is read, and a missing file
            // simply starts empty.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if(map == null) {
                map = new AudioCacheMap(null);
                try(InputStream in = this.openFileInput(filename)) {
                    map.read(in);
                } catch(FileNotFoundException e) {
                    // No cache file yet; this entry is its first.
                }
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try(OutputStream out = this.openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch(IOException e) {
            e.printStackTrace();
            this.broadcast("com.obdetec.music.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }
        this.broadcast("com.obdetec.music.AudioCacheUpdater.broadcast.SAVED", intent);
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(request.getExtras() != null)
            intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
