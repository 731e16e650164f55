/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports their
 * progress through local broadcasts. onHandleIntent reads the source URI, target path and options
 * from the intent extras and calls downloadFile, which holds a WiFi lock and hands the transfer to
 * DownloadHelper. It then broadcasts DOWNLOADED, CANCELLED or ERROR. Cancel intents are acted on
 * in onStartCommand on the main thread, before they are queued. There they set the shared volatile
 * cancelled flag and the listener's flag, which DownloadProgressListener returns to DownloadHelper
 * from each progress callback.
 */
package com.obdetec.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * URI of the request being handled. It is written on the worker thread and read in
     * onStartCommand to match cancel requests, hence volatile.
     */
    private volatile String fromUri;
    /**
     * Timestamp extra of the current request, or 0 when it had none; onStartCommand compares
     * cancel timestamps against it.
     */
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download in downloadFile; setting its flag is how a running transfer is
     * asked to stop.
     */
    DownloadProgressListener progressListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcast manager used to report the download status
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active listener, so a transfer still running stops at its
        // next progress callback.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its turn in the queue has nothing left to do.
        if ("com.obdetec.music.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        fromUri = intent.getStringExtra("com.obdetec.music.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.obdetec.music.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.obdetec.music.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.obdetec.music.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.obdetec.music.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are replaced unless the caller passes false explicitly.
        final boolean overwrite = intent.getBooleanExtra("com.obdetec.music.extra.OVERWRITE", true);

        // The error broadcast is still sent when fromUri is null, so receivers can get a null
        // source URI.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // The cancel check comes after downloadFile returns because a stopped transfer still
        // returns the file. Checking here sends CANCELLED instead of DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means downloadFile has already broadcast the error.
        if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays true unless the cancel is known to be older than the current request.
        boolean timestampCloseEnough = true;

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.obdetec.music.FileDownloader.action.CANCEL")) {
                final String uri = intent.getStringExtra("com.obdetec.music.extra.FROM_URI");
                final long cancelTimestamp = intent.getLongExtra("com.obdetec.music.extra.TIMESTAMP", 0);

                // Both timestamps must be non-zero to be compared. For example, a cancel stamped
                // 100 while the current request is stamped 200 targets an earlier request and is
                // ignored.
                if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
                    // cancelling a different intent
                    timestampCloseEnough = false;
                }

                // && binds tighter than ||, so a cancel with no URI always applies. Otherwise the
                // URI must be non-empty, equal the current fromUri and pass the timestamp check.
                if (uri == null || uri.length() > 0 && uri.equals(fromUri) && timestampCloseEnough) {
                    // cancelling the same (or unknown) intent
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // Reports the URI of the running download, with the cancel intent's extras
                    // copied in.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Cancel intents are queued too; onHandleIntent skips them when their turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) return null;

        File file = new File(toPath);
        if (file.isDirectory()) {
            // path is a directory - try to determine filename
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, fileName);
        }

        // The existing file is returned without a DOWNLOADING broadcast; onHandleIntent then
        // reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            // Already exists
            return file;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // With reference counting off, the single release in finally frees the lock
                // however it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String absolutePath = file.getAbsolutePath();

            // Let the client know that the download has started.
            Intent localIntent = new Intent();
            localIntent.setAction("com.obdetec.music.FileDownloader.broadcast.DOWNLOADING");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) localIntent.putExtras(intent.getExtras());
            localIntent.putExtra("com.obdetec.music.extra.FROM_URI", fromUri);
            localIntent.putExtra("com.obdetec.music.extra.TO_PATH", absolutePath);

            broadcastManager.sendBroadcast(localIntent);

            // The listener gets a copy of the request, so its progress broadcasts carry the
            // request's extras.
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
            DownloadHelper.downloadToFile(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

            return file;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;

        } finally {
            // Runs on every exit from the try, including the IOException path and exceptions that
            // escape, so the lock is not left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastDownloaded(String fromUri, String toFile, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obdetec.music.FileDownloader.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) localIntent.putExtras(intent.getExtras());
        localIntent.putExtra("com.obdetec.music.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.obdetec.music.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        // Let the client know that the download failed.
        Intent localIntent = new Intent();
        localIntent.setAction("com.obdetec.music.FileDownloader.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) localIntent.putExtras(intent.getExtras());
        localIntent.putExtra("com.obdetec.music.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.obdetec.music.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        // Let the client know that the download was cancelled.
        Intent localIntent = new Intent();
        localIntent.setAction("com.obdetec.music.FileDownloader.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) localIntent.putExtras(intent.getExtras());
        localIntent.putExtra("com.obdetec.music.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(localIntent);
    }

    private final class DownloadProgressListener implements DownloadHelper.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;
        /**
         * Stays 0 until DownloadHelper calls setTotalBytes.
         */
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * For example, 100 MB total gives 5 MB. A 10 MB or unknown (0) total falls back to the 2
         * MB floor.
         */
        @Override
        public final int getChunkSize() {
            // 5% of the total, but at least 2MB
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Returns the cancel flag to DownloadHelper. Once the flag is set, no more progress is
         * broadcast.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                // Report the progress to the client
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    private void broadcastProgress(String fromUri, long value, long maxValue, Intent intent) {
        // Let the client know how far the download has progressed.
        Intent localIntent = new Intent();
        localIntent.setAction("com.obdetec.music.FileDownloader.broadcast.PROGRESS");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) localIntent.putExtras(intent.getExtras());
        localIntent.putExtra("com.obdetec.music.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.obdetec.music.extra.PROGRESS_BYTES", value);
        localIntent.putExtra("com.obdetec.music.extra.TOTAL_BYTES", maxValue);

        broadcastManager.sendBroadcast(localIntent);
    }
}
