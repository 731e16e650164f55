/*
 * Keeps one in-memory cache map of audio items and drives the helper services that download files,
 * load cache maps from files, save them, and update the saved caches of other files, talking to
 * all of them through local broadcasts. Requests arrive as direct calls or as start-intent
 * actions; the service starts the matching helper, and one of four inner receivers handles the
 * reply, updates the map and re-broadcasts an AudioCache event. Maps reach helpers through a
 * static filename-keyed registry, since helper intents carry only a filename. Shared state
 * includes the pending URI set, an active-download count that holds the service in the foreground,
 * and timestamps that decide whether the current map still needs saving.
 */
package com.obdetec.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, whose action intents onStartCommand dispatches, and as a bound
 * one, since onBind wraps this instance in a ServiceBinder.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * download() adds one for each download it starts. A terminal reply for the current cache or a
     * pending URI takes one off, and reaching zero clamps it at 0, saves the map if changed and
     * leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Built lazily and reused, so the foreground notification and every progress update come from
     * one builder under one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Set in onCreate; every broadcast sent and every receiver registered here goes through it, so
     * these events stay within the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * URIs with a download in flight. It is null rather than empty when none remain, so every
     * check goes through isPending, which handles null.
     */
    private Set<String> pendingDownloads = null;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Cache file a saver is working on, or "" when idle. startSaver refuses a second save under
     * the same name, and loadFile defers a load of that name.
     */
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Cache file the loader is reading, or "" when idle; loadFile ignores a repeat request for it,
     * and loader replies for other names are dropped.
     */
    private String loadingFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener statusListener;


    /**
     * The map counts as changed while lastActivityMillis is later than lastSavedMillis. Example: a
     * save starts at 1000 and a status change lands at 1200; SAVED sets lastSavedMillis to 1000,
     * which is below 1200, so isChanged stays true.
     */
    private long lastSavedMillis;
    /**
     * Taken just before a saver starts, so the SAVED handler can credit the save only up to that
     * moment.
     */
    private long saveStartedMillis;
    /**
     * Moved by every status change and by completed loads or merges; it is the only input that
     * marks the map as changed.
     */
    private long lastActivityMillis;

    /**
     * Static, so a map can be looked up by filename through getCacheMap from outside this
     * instance. It stays null until the first registration and is a ConcurrentHashMap once
     * created.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Cache file the live map belongs to, "" until selectFile runs. Download intents carry it, so
     * replies can be matched back to this map.
     */
    String currentFilename = "";
    /**
     * A load asked for while that same file was being saved. The saver receiver starts it once
     * that save ends, whether it is saved, cancelled or fails.
     */
    private String queuedLoadFilename = "";

    /**
     * Handed to every map this service adopts, so a deletion done by the map becomes a DELETED
     * broadcast, or an ERROR broadcast naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if(success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Replaced by selectFile and mergeCache, and nulled in onDestroy; onCreate swaps in a fresh
     * map if it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap =  new AudioCacheMap(deleteListener);

    /**
     * Stamps the activity time first, so any status change marks the map for saving, then
     * broadcasts the state name and key, then calls statusListener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            AudioCacheService.this.lastActivityMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.obdetec.music.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obdetec.music.extra.STATUS", status.name());
            intent.putExtra("com.obdetec.music.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if(AudioCacheService.this.statusListener != null)
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * A null or empty filename is ignored. A null map removes the entry, so passing null is how a
     * name is unregistered.
     */
    public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if(filename == null || filename.length() <= 0) return;
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if(cacheMaps == null) return;
        if(audioCacheMap != null)
            cacheMaps.put(filename, audioCacheMap);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Reads the "notfound_" flag that markNotFound writes into this service's private preferences.
     * The filename must not be null, because length() is called before any null check; an empty
     * name gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        if(filename.length() <= 0) return false;
        boolean isNotFound = false;
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if(sp != null)
            isNotFound = sp.getBoolean("notfound_"+filename, isNotFound);
        return isNotFound;
    }

    /**
     * Starts a save of the current file only when isChanged; it runs on destroy and whenever the
     * active-download count drops to zero.
     */
    private void saveCurrentCache() {
        if(this.isChanged()) {
            this.startSaver(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved, so at most one
     * save per filename is running.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if(filename == null || filename.length() <= 0) return;
        if(cacheMap == null) return;
        if(filename.equals(this.savingFilename)) return;

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // Registering before the start means getCacheMap(filename) already returns this map once
        // the saver begins, since the intent carries only the name.
        registerCacheMap(filename, cacheMap);
        saverIntent.putExtra("com.obdetec.music.extra.FILENAME", filename);
        this.savingFilename = filename;
        // Taken before the saver starts, so changes made while it runs stay later than
        // lastSavedMillis after SAVED.
        this.saveStartedMillis = System.currentTimeMillis();
        // Started as a foreground service through ContextCompat, which on Android O and later uses
        // startForegroundService.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename == null || filename.length() <= 0) return null;
        if(cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Writes true asynchronously through apply(); this class never writes false for the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename == null || filename.length() <= 0) return;
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if(sp == null) return;
        SharedPreferences.Editor e = sp.edit();
        if(e == null) return;
        e.putBoolean("notfound_"+filename, true);
        e.apply();
    }

    /**
     * Strict comparison, so equal timestamps count as saved; both start at 0, so a new service
     * starts out unchanged.
     */
    private boolean isChanged() {
        return (this.lastActivityMillis > this.lastSavedMillis);
    }

    // Copy new cache over current cache.
    // Not to be confused with saving.
    private boolean mergeCache(String filename) {
        // Refuses the current file as a source, so the map is never merged onto itself, and a
        // false result keeps the caller from broadcasting LOADED.
        if(filename == null || filename.length() <= 0) return false;
        if(filename.equals(this.currentFilename)) return false;

        // The loaded map has to be registered under filename already; otherwise nothing is merged
        // or deleted and false is returned.
        AudioCacheMap audioCacheMap = getCacheMap(filename);
        if(audioCacheMap == null) return false;
        if(audioCacheMap != null) {
            // The loaded map takes over this service's listeners, so its events reach the service
            // from here on.
            audioCacheMap.deleteListener = this.deleteListener;
            audioCacheMap.statusListener = this.cacheStatusListener;
            // Entries of the current map go into the loaded one through mergeFrom, and then the
            // loaded one becomes the live map.
            if(audioCacheMap != this.cacheMap && this.cacheMap != null)
                audioCacheMap.mergeFrom(this.cacheMap);
            this.cacheMap = audioCacheMap;
            // Re-registers under the current filename, so that name now resolves to the merged map
            // rather than the one it replaces.
            registerCacheMap(this.currentFilename, this.cacheMap);
        }

        // Delete the cache file that has been merged onto the current AudioCacheMap.
        File file = this.getFileStreamPath(filename);
        // Deletion runs asynchronously through FileDeleteTask, and its result is not acted on.
        String path = file.getAbsolutePath();
        if(file.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
                @Override
                public final void onDeleteFinished(boolean success) {
                    // Nothing to do once the merged file is deleted.
                }
            }).execute(path);
        }

        // Flags the merged source so isNotFound reports it, and drops its registry entry, leaving
        // the merged map reachable only under the current filename.
        markNotFound(this, filename);
        if(filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(filename);
        }

        return true;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later; the
     * notification is ongoing, alerts once, and hides its timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this
                    .getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Returns the text after the last '/' or, if none, after the last '\\'. Examples:
     * "/music/a.mp3" gives "a.mp3", "C:\\x\\b.ogg" gives "b.ogg", "song" stays "song", and null
     * gives "".
     */
    private static String fileNameOf(String srcUri) {
        if(srcUri == null) return "";
        int pathIndex = srcUri.lastIndexOf('/');
        if(pathIndex < 0)
            pathIndex = srcUri.lastIndexOf('\\');
        if(pathIndex >= 0)
            srcUri = srcUri.substring(pathIndex + 1);
        return srcUri;
    }

    /**
     * Creates the set on demand; ArraySet keeps one copy of each URI, so adding an already pending
     * URI changes nothing.
     */
    private void addPendingDownload(String srcUri) {
        if(this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<String>();
        this.pendingDownloads.add(srcUri);
    }

    /**
     * ERROR broadcast with an empty FILE and no message, sent when no message text is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.obdetec.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdetec.music.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike saveCurrentCache, this skips the change check; onStartCommand applies ONLY_IF_CHANGED
     * before calling it.
     */
    final void saveCache(String filename) {
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * Both item setters do nothing once onDestroy has nulled the map.
     */
    public final void setItemProgress(String srcUri, int progress) {
        if(cacheMap != null)
            cacheMap.setProgress(srcUri, progress);
    }

    public final void setItemStatus(String srcUri, CacheItem.CacheState status) {
        if(cacheMap != null)
            cacheMap.setStatus(srcUri, status);
    }

    /**
     * Sent by the downloader receiver and by the updater receiver, with the source URI and the
     * local path.
     */
    final void broadcastDownloaded(String srcUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.obdetec.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdetec.music.extra.FROM_URI", srcUri);
        intent.putExtra("com.obdetec.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If a map is registered under filename it is adopted, optionally taking in the current map's
     * entries; otherwise a fresh empty map is registered and a load is started. The LOADED reply
     * calls this again with mergeCaches true, and that call takes the registered branch.
     */
    final void selectFile(String filename, boolean mergeCaches) {
        AudioCacheMap audioCacheMap = getCacheMap(filename);
        if(audioCacheMap == null) {
            // Create new map and load from file.
            this.cacheMap = new AudioCacheMap(deleteListener);
            this.cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(filename, this.cacheMap);
            this.loadFile(filename);
        } else {
            if(audioCacheMap != null) {
                audioCacheMap.deleteListener = this.deleteListener;
                audioCacheMap.statusListener = this.cacheStatusListener;
                if(mergeCaches && cacheMap != null && audioCacheMap != cacheMap)
                    audioCacheMap.mergeFrom(this.cacheMap);
                this.cacheMap = audioCacheMap;
            }
        }

        // Set after the map switch in both branches, so the downloader receiver matches replies
        // against the newly selected file.
        this.currentFilename = filename;
    }

    /**
     * Returns true when the request is already pending, already satisfied from cache, or handed to
     * FileDownloader. It returns false for no map, an empty URI, or storage that is not ready.
     */
    public final boolean download(String srcUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Checked before the null check, which is fine because isPending returns false for null.
        if(isPending(srcUri)) return true; // Already downloading this URI

        if(this.cacheMap == null || srcUri == null || srcUri.length() <= 0)
            return false;

        // A cached entry whose file has gone falls through to a new download, as does any request
        // with overwrite set.
        if(!overwrite && this.cacheMap.isCached(srcUri)) {
            String toPath = this.cacheMap.getPath(srcUri);
            File f = new File(toPath);
            if(f.exists()) {
                this.cacheMap.setStatus(srcUri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.obdetec.music.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.obdetec.music.extra.FROM_URI", srcUri);
                intent.putExtra("com.obdetec.music.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // Nothing is counted or put in the foreground when storage is not ready.
        if(!DownloadSettings.isStorageReady()) return false;

        // Every download reuses one notification id, so concurrent downloads share a single
        // foreground notification; this increment pairs with one decrement in a receiver.
        Notification n = this.getNotificationBuilder().setContentText("").build();
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, n);

        // QUEUED goes through the status listener, so a STATUS_CHANGE broadcast goes out before
        // the download intent is sent.
        this.cacheMap.setStatus(srcUri, CacheItem.CacheState.QUEUED);
        File cacheDir = new File(this.cacheMap.getDirectory());
        cacheDir.mkdirs();
        // The new path is stored in the map and read back for the intent, so the downloader is
        // sent exactly what the map holds.
        String toPath = this.cacheMap.createPath(srcUri);
        this.cacheMap.setPath(srcUri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.obdetec.music.extra.FROM_URI", srcUri);
        intent.putExtra("com.obdetec.music.extra.TO_PATH", this.cacheMap.getPath(srcUri));
        intent.putExtra("com.obdetec.music.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.obdetec.music.extra.AUTOPLAY", autoPlay);
        // The owning cache filename goes with the download, so replies still match the right cache
        // even if another file is selected meanwhile.
        intent.putExtra("com.obdetec.music.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.obdetec.music.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoPlayIntent != null)
            intent.putExtra("com.obdetec.music.extra.AUTOPLAY_INTENT", autoPlayIntent);
        intent.putExtra("com.obdetec.music.extra.OVERWRITE", false);
        ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.obdetec.music.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
        this.startService(intent);
        // Marked pending only after the downloader has been started; true means the request was
        // issued, not that the file has arrived.
        this.addPendingDownload(srcUri);

        return true;
    }

    /**
     * Ignores empty names and a name that is already loading; a name being saved is queued and
     * started by the saver receiver instead.
     */
    final void loadFile(String filename) {
        if(filename == null || filename.length() <= 0) return;
        if(filename.equals(this.loadingFilename)) return;
        // A file still being saved is loaded once AudioCacheSaverReceiver hears the save end.
        if(filename.equals(this.savingFilename)) { this.queuedLoadFilename = filename; return; }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.obdetec.music.extra.FILENAME", filename);
        this.loadingFilename = filename;
        this.startService(intent);
        // Clears the queue entry once its load has actually started, so the saver receiver does
        // not start it a second time.
        if(filename.equals(this.queuedLoadFilename))
            this.queuedLoadFilename = "";
    }

    /**
     * TO_PATH holds the path of the removed file.
     */
    final void broadcastDeleted(String srcUri, String fromPath) {
        Intent intent = new Intent();
        intent.setAction("com.obdetec.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdetec.music.extra.FROM_URI", srcUri);
        intent.putExtra("com.obdetec.music.extra.TO_PATH", fromPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if(cacheMap != null)
            cacheMap.setDownloaded(key, downloaded);
    }

    /**
     * FILE holds the key or name the error is about, and ERROR_MESSAGE holds the text.
     */
    final void broadcastErrorMessage(String fileName, String errMsg) {
        Intent intent = new Intent();
        intent.setAction("com.obdetec.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdetec.music.extra.ERROR_MESSAGE", errMsg);
        intent.putExtra("com.obdetec.music.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String srcUri) {
        return this.pendingDownloads != null && srcUri != null && this.pendingDownloads.contains(srcUri);
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(String srcUri) {
        return this.download(srcUri, false, false, null);
    }

    /**
     * False only for unusable input, storage that is not ready, or an uncached URI. True means
     * nothing was left to delete or an asynchronous delete has begun, whose outcome comes back as
     * a DELETED or ERROR broadcast.
     */
    public final boolean deleteFile(final String srcUri) {
        if(this.cacheMap == null || srcUri == null || srcUri.length() <= 0 || !DownloadSettings.isStorageReady() || !this.cacheMap.isCached(srcUri))
            return false;

        final String toPath = this.cacheMap.getPath(srcUri);
        // An entry with no path is left unchanged and still counts as success.
        if(toPath == null || toPath.length() <= 0) return true; // No error if no path.

        File f = new File(toPath);
        // When the file is already gone, the entry is reset at once (not downloaded, READY) and no
        // DELETED broadcast is sent.
        if(!f.exists()) { // No error if file doesn't exist.
            this.cacheMap.setDownloaded(srcUri, false);
            this.cacheMap.setStatus(srcUri, CacheItem.CacheState.READY);
            return true;
        }

        // The callback reads cacheMap when the task finishes, not when it started, so it updates
        // whichever map is live at that time.
        final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
            @Override
            public final void onDeleteFinished(boolean success) {
                if(success) {
                    AudioCacheService.this.cacheMap.setDownloaded(srcUri, false);
                    AudioCacheService.this.cacheMap.setStatus(srcUri, CacheItem.CacheState.READY);
                    AudioCacheService.this.broadcastDeleted(srcUri, toPath);
                } else
                    AudioCacheService.this.broadcastErrorMessage(srcUri, getString(R.string.unable_to_delete_file, toPath));
            }
        });
        deleteTask.execute(toPath);
        return true;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map.
     */
    public final CacheItem getItem(String key) {
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return this.cacheMap != null && this.cacheMap.hasItem(key);
    }

    public final boolean isCached(String key) {
        return this.cacheMap != null && this.cacheMap.isCached(key);
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getItemPath(String key) {
        return this.cacheMap != null ? this.cacheMap.getPath(key) : "";
    }

    /**
     * Sent after a plain load is adopted or a merge-and-delete load succeeds.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obdetec.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdetec.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations, told apart only by the filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obdetec.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdetec.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder holding this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Creates the low-importance channel on Android O and later, hidden on the lock screen, with
     * no badge, lights or vibration. It then registers each of the four receivers once, guarded by
     * a null check.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // EMPTY is treated like null, so the service always starts with a real map carrying its
        // status listener.
        if(this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        this.cacheMap.statusListener = this.cacheStatusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obdetec.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obdetec.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obdetec.music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obdetec.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obdetec.music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if(this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obdetec.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obdetec.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obdetec.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Starts in the idle state, so the saver and loader name checks compare against
                // "".
                this.savingFilename = "";
            }
        }

        if(this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obdetec.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obdetec.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obdetec.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obdetec.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obdetec.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obdetec.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obdetec.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }

    }

    /**
     * Receivers are unregistered first, so late helper replies no longer reach this instance. The
     * save runs next, while cacheMap is still set, because startSaver needs a map; then listeners
     * are detached and the map is dropped.
     */
    @Override
    public void onDestroy() {
        if(this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if(this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if(this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if(this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveCurrentCache();
        if(this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only calls the superclass; no cache is trimmed here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Expects a non-null intent with an action, since both are dereferenced directly. START and
     * SET_ITEM do nothing here, and START_NOT_STICKY stops the system from restarting the service
     * with a null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.obdetec.music.AudioCache.action.START")) {
        } else if(action.equals("com.obdetec.music.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obdetec.music.extra.FILENAME");
            // An empty FILENAME extra falls back to the current file, for both SAVE_CACHE and
            // LOAD_CACHE.
            if((filename == null || filename.length() == 0) && (this.currentFilename != null && this.currentFilename.length() > 0))
                filename = this.currentFilename;

            // Without ONLY_IF_CHANGED the save always runs. With it, a map where
            // lastActivityMillis 500 equals lastSavedMillis 500 is not saved.
            if(!intent.getBooleanExtra("com.obdetec.music.extra.ONLY_IF_CHANGED", false) || this.isChanged())
                this.saveCache(filename);
        } else if(action.equals("com.obdetec.music.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obdetec.music.extra.FILENAME");
            if((filename == null || filename.length() == 0) && (this.currentFilename != null && this.currentFilename.length() > 0))
                filename = this.currentFilename;
            this.loadFile(filename);
        } else if(action.equals("com.obdetec.music.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.obdetec.music.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false when absent, and a missing AUTOPLAY_INTENT
            // arrives as null.
            this.download(intent.getStringExtra("com.obdetec.music.extra.FROM_URI"),
                          intent.getBooleanExtra("com.obdetec.music.extra.OVERWRITE", false),
                          intent.getBooleanExtra("com.obdetec.music.extra.AUTOPLAY", false),
                          intent.getParcelableExtra("com.obdetec.music.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.obdetec.music.AudioCache.action.DELETE")) {
            this.deleteFile(intent.getStringExtra("com.obdetec.music.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Only calls the superclass; downloads keep running after the task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks Android to call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles FileDownloader replies. A reply counts as current when its cache filename equals
     * currentFilename; otherwise it still updates the live map if that map has the URI. A
     * DOWNLOADED reply for another file also starts AudioCacheUpdater for that file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.obdetec.music.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (filename != null && filename.equals(AudioCacheService.this.currentFilename));
            if ("com.obdetec.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String srcUri = intent.getStringExtra("com.obdetec.music.extra.FROM_URI");
                if (srcUri == null || srcUri.length() <= 0) return;
                // Progress start for a URI the live map does not hold, under another cache file,
                // is ignored.
                if(!isCurrentCache && !AudioCacheService.this.cacheMap.hasItem(srcUri))
                    return;
                String toPath = intent.getStringExtra("com.obdetec.music.extra.TO_PATH");
                AudioCacheService.this.cacheMap.setStatus(srcUri, CacheItem.CacheState.DOWNLOADING);
                // Re-adding marks the URI pending, so a later download() for it returns true
                // without starting another download.
                AudioCacheService.this.addPendingDownload(srcUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.obdetec.music.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.obdetec.music.extra.FROM_URI", srcUri);
                downloadingIntent.putExtra("com.obdetec.music.extra.TO_PATH", toPath);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.obdetec.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String srcUri = intent.getStringExtra("com.obdetec.music.extra.FROM_URI");
                if (srcUri == null || srcUri.length() <= 0) return;
                // didDecrement is computed before the URI is removed from the pending set, since
                // removal would make isPending false.
                boolean didDecrement = false;
                if(isCurrentCache || AudioCacheService.this.cacheMap.hasItem(srcUri)) {
                    String toPath = intent.getStringExtra("com.obdetec.music.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setDownloaded(srcUri, true);
                    AudioCacheService.this.cacheMap.setStatus(srcUri, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.obdetec.music.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.obdetec.music.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Just ignore it.
                            }
                        }
                    }
                    didDecrement = isCurrentCache || AudioCacheService.this.isPending(srcUri);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(srcUri);
                        // An emptied set goes back to null, keeping the null-when-idle rule.
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }
                    AudioCacheService.this.broadcastDownloaded(srcUri, toPath);
                    if (didDecrement) {
                        --AudioCacheService.this.activeDownloads;
                        // Clamped at zero, so extra replies cannot drive the count negative; the
                        // save and stopForeground run whenever it reaches zero.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                // For a download tagged with another cache file, AudioCacheUpdater gets this
                // reply's extras plus filename, key and path, and its answer comes back to
                // AudioCacheUpdaterReceiver. This runs even if the live map was updated above.
                if (!isCurrentCache) {
                    String toPath = intent.getStringExtra("com.obdetec.music.extra.TO_PATH");
                    if (filename == null || filename.length() <= 0 ||
                        srcUri == null || srcUri.length() <= 0 ||
                        toPath == null || toPath.length() <= 0)
                        return;

                    Intent updaterIntent = new Intent("com.obdetec.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                        updaterIntent.putExtras(intent.getExtras());
                    // These puts come after putExtras, so they override any copied extras with the
                    // same keys.
                    updaterIntent.putExtra("com.obdetec.music.extra.AUDIO_CACHE_FILENAME", filename);
                    updaterIntent.putExtra("com.obdetec.music.extra.KEY", srcUri);
                    updaterIntent.putExtra("com.obdetec.music.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }
            // Only the notification changes; the map is not touched. Byte counts are cast to int
            // for setProgress, so values above 2147483647 do not fit. With both counts absent, max
            // and progress are 0, which NotificationCompat treats as no progress bar.
            if ("com.obdetec.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String srcUri = intent.getStringExtra("com.obdetec.music.extra.FROM_URI");
                if (srcUri == null || srcUri.length() <= 0) return;
                if(isCurrentCache || AudioCacheService.this.cacheMap.hasItem(srcUri)) {
                    long progressBytes = intent.getLongExtra("com.obdetec.music.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.obdetec.music.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.obdetec.music.extra.TO_PATH");
                    String contentText = (toPath != null) ? AudioCacheService.fileNameOf(toPath) : "";
                    Notification n = AudioCacheService.this.getNotificationBuilder().setContentText(contentText).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            // Marks the item CANCELLED and does the same pending and count bookkeeping as
            // DOWNLOADED, but sends no download broadcast and does no autoplay.
            if ("com.obdetec.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String srcUri = intent.getStringExtra("com.obdetec.music.extra.FROM_URI");
                if (srcUri == null || srcUri.length() <= 0) return;
                if(isCurrentCache || AudioCacheService.this.cacheMap.hasItem(srcUri)) {
                    AudioCacheService.this.cacheMap.setStatus(srcUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentCache || AudioCacheService.this.isPending(srcUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(srcUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            // Marks the item ERROR and forwards the downloader's message with FILE set to the URI,
            // or sends the generic error when no message came.
            if ("com.obdetec.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String srcUri = intent.getStringExtra("com.obdetec.music.extra.FROM_URI");
                if (srcUri == null || srcUri.length() <= 0) return;
                if(isCurrentCache || AudioCacheService.this.cacheMap.hasItem(srcUri)) {
                    AudioCacheService.this.cacheMap.setStatus(srcUri, CacheItem.CacheState.ERROR);
                    String errMsg = intent.getStringExtra("com.obdetec.music.extra.ERROR_MESSAGE");
                    if (errMsg != null && errMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.obdetec.music.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.obdetec.music.extra.ERROR_MESSAGE", errMsg);
                        errorIntent.putExtra("com.obdetec.music.extra.FILE", srcUri);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else AudioCacheService.this.broadcastError();
                    if (isCurrentCache || AudioCacheService.this.isPending(srcUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(srcUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheUpdater replies for saves into another cache file. Pending and count
     * changes happen only for URIs still pending, so a download already counted down by the
     * downloader receiver is not counted down again.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obdetec.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String srcUri = intent.getStringExtra("com.obdetec.music.extra.KEY");
                if (srcUri == null || srcUri.length() <= 0)
                    return;
                String toPath = intent.getStringExtra("com.obdetec.music.extra.PATH");
                // Autoplay fires on the updater's reply, which carries the original download
                // extras copied into its intent.
                if (intent.getBooleanExtra("com.obdetec.music.extra.AUTOPLAY", false)) {
                    PendingIntent pi = intent.getParcelableExtra("com.obdetec.music.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Just ignore it.
                        }
                    }
                }
                if (AudioCacheService.this.isPending(srcUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(srcUri);
                        if(AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }
                    AudioCacheService.this.broadcastDownloaded(srcUri, toPath);
                    --AudioCacheService.this.activeDownloads;
                    if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                } else {
                    // A URI that is no longer pending still gets its DOWNLOADED broadcast, but the
                    // count is left alone.
                    AudioCacheService.this.broadcastDownloaded(srcUri, toPath);
                }
            } else if("com.obdetec.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String srcUri = intent.getStringExtra("com.obdetec.music.extra.KEY");
                if (srcUri == null || srcUri.length() <= 0)
                    return;
                // Cancellation and error only release the pending entry and the count; neither
                // sends a broadcast.
                if(AudioCacheService.this.isPending(srcUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(srcUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }
                    --AudioCacheService.this.activeDownloads;
                    if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if("com.obdetec.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String srcUri = intent.getStringExtra("com.obdetec.music.extra.KEY");
                if (srcUri == null || srcUri.length() <= 0)
                    return;
                if(AudioCacheService.this.isPending(srcUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(srcUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }
                    --AudioCacheService.this.activeDownloads;
                    if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. MERGE_AND_DELETE loads are merged into the live map; plain
     * loads are adopted only if their file is still current. Replies that fit neither case change
     * nothing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.obdetec.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obdetec.music.extra.FILENAME");
                if(filename == null || filename.length() <= 0)
                    return;
                if(intent.getBooleanExtra("com.obdetec.music.extra.MERGE_AND_DELETE", false)) {
                    // Setting the activity time makes the merged map count as changed, so the next
                    // save includes the merged entries.
                    if(AudioCacheService.this.mergeCache(filename)) {
                        AudioCacheService.this.lastActivityMillis = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                } else if(filename.equals(AudioCacheService.this.currentFilename)) {
                    AudioCacheService.this.selectFile(filename, true);
                    if(filename.equals(AudioCacheService.this.queuedLoadFilename))
                        AudioCacheService.this.queuedLoadFilename = "";
                    // The adopted map has taken in the fresh map's entries, so it is marked
                    // changed.
                    AudioCacheService.this.lastActivityMillis = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if("com.obdetec.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obdetec.music.extra.FILENAME");
                // A cancellation is reported only if it matches the load in progress.
                if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if("com.obdetec.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.obdetec.music.extra.FILENAME");
                // A missing file for a merge-and-delete load is only flagged through markNotFound,
                // so isNotFound reports it later; no error is broadcast.
                if(intent.getBooleanExtra("com.obdetec.music.extra.MERGE_AND_DELETE", false))
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                else if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if("com.obdetec.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obdetec.music.extra.FILENAME");
                // Errors in merge-and-delete loads are silent; a plain load error is reported only
                // for the load in progress.
                if(!intent.getBooleanExtra("com.obdetec.music.extra.MERGE_AND_DELETE", false) && (filename != null && filename.equals(AudioCacheService.this.loadingFilename))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }


    /**
     * Handles AudioCacheSaver replies. Any reply for another filename is ignored, and each handled
     * outcome frees savingFilename and then starts a load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.obdetec.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obdetec.music.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Only a successful save moves lastSavedMillis, to the time it started, so
                    // changes made while it ran stay unsaved. After CANCELLED or ERROR, isChanged
                    // stays true and the next save attempt runs again.
                    AudioCacheService.this.lastSavedMillis = AudioCacheService.this.saveStartedMillis;
                    // Re-broadcasts the save as an AudioCache SAVED event carrying the filename.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.obdetec.music.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.obdetec.music.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the queued load starts, otherwise loadFile would see the name
                    // as still being saved and queue it again.
                    AudioCacheService.this.savingFilename = "";

                    if(AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            } else if("com.obdetec.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obdetec.music.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // The CANCELLED event carries the filename; broadcastCancelled is also used
                    // for loader cancellations.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";

                    if(AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            } else if("com.obdetec.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obdetec.music.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // The saver's own message is not passed on; a generic error with an empty FILE
                    // is broadcast instead.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";

                    if(AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            }
        }
    }

}
