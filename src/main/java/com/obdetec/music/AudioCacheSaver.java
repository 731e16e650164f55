package com.obdetec.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name. Nothing cancels
 * a save, so it reports SAVED or ERROR; AudioCacheSaverReceiver also listens for CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this with startForegroundService, so every start is answered here,
     * on the main thread, before its work waits in the queue behind another save.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The service stops itself once the queue is empty, so the notification goes with the last
     * save rather than between queued ones.
     */
    @Override
    public void onDestroy() {
        this.stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obdetec.music.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if(map == null) {
            this.broadcast("com.obdetec.music.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        try(OutputStream out = this.openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
        } catch(IOException e) {
            e.printStackTrace();
            this.broadcast("com.obdetec.music.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        this.broadcast("com.obdetec.music.AudioCacheSaver.broadcast.SAVED", filename);
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdetec.music.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The foreground notification of the cache's background writers, shared with
     * AudioCacheUpdater. Both are started only by AudioCacheService, whose onCreate has made the
     * "audio_cache" channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true).setShowWhen(false)
                .build();
    }
}
