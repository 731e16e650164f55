/*
 * Tests of the audio cache service, driven through the app's own intents and through direct calls,
 * with its broadcasts turned into a readable list of events. Each test builds a fresh AppHost,
 * which creates the service, so host.service returns it at once. A local HTTP server on a free
 * port serves SONG as audio/mpeg. The receiver writes each cache broadcast into events and keeps
 * the last download notification seen during a progress broadcast. Each test starts actions, calls
 * settle to run everything queued, then compares the event list, the files on disk and the
 * service's map.
 */
package com.obdetec.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioCacheService started with the app's actions and bound by the screen; AppHost runs its
 * downloader, saver and loader against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefixes joined to a suffix, as ACTION + "DOWNLOAD" or EXTRA + "FROM_URI", to build the
     * intent actions and extra keys the tests send and read; they must match the strings the app
     * uses.
     */
    private static final String ACTION = "com.obdetec.music.AudioCache.action.";
    private static final String BROADCAST = "com.obdetec.music.AudioCache.broadcast.";
    private static final String EXTRA = "com.obdetec.music.extra.";
    /**
     * 30000 bytes: "track " is six ASCII bytes, repeated 5000 times; the downloaded file and the
     * progress notification are both checked against this length.
     */
    private static final byte[] SONG = "track ".repeat(5000).getBytes(StandardCharsets.UTF_8);

    /**
     * Entries read like "STATUS_CHANGE QUEUED" or "SAVED audio_cache.dat"; tests clear the list
     * between steps so each assertion sees only that step's broadcasts.
     */
    private final List<String> events = new ArrayList<>();
    private AppHost host;
    private AudioCacheService service;
    private HttpServer server;
    private String uri;
    /**
     * Stays null until a progress broadcast arrives while the download notification is the
     * service's foreground one.
     */
    private Notification progress;

    @Before
    public void start() throws Exception
    {
        // Set before AppHost creates the service, so the service sees mounted external storage
        // from its onCreate onward.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The static map registry outlives a test too; the shared file starts unregistered.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // AppHost's constructor creates AudioCacheService to hand its binder to binds, so service
        // is already non-null here, and the same instance receives every intent settle delivers
        // later.
        host = new AppHost();
        service = host.service(AudioCacheService.class);
        // Port 0 lets the system pick a free port; uri is built from the bound address once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/song.mp3", exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A fixed length rather than 0, which HttpServer would take as a chunked body, so the
            // response declares its size of 30000 bytes.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(SONG);
            }
        });
        server.start();
        uri = "http://localhost:" + server.getAddress().getPort() + "/song.mp3";

        // The downloader's PROGRESS action does not start with BROADCAST, so the receiver sends it
        // down the notification branch instead of into events.
        IntentFilter filter = new IntentFilter("com.obdetec.music.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"})
            filter.addAction(BROADCAST + action);
        // An intent that carries a category only matches a filter that lists that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The status extra wins over the file name: a STATUS_CHANGE with status QUEUED
                // gives "STATUS_CHANGE QUEUED", a SAVED with file audio_cache.dat gives "SAVED
                // audio_cache.dat", and a DELETED with neither gives just "DELETED".
                String action = intent.getAction(), status = intent.getStringExtra(EXTRA + "STATUS"), file = intent.getStringExtra(EXTRA + "FILENAME");
                if (action.startsWith(BROADCAST))
                    events.add(action.substring(BROADCAST.length()) + (status != null ? " " + status : file != null ? " " + file : ""));
                // The service has just updated its foreground notification, gone once the download ends.
                else if (shadowOf(service).getLastForegroundNotificationId() == R.id.audio_download_notification)
                    progress = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
            }
        }, filter);
    }

    @After
    public void stop()
    {
        // A delay of 0 closes the socket at once without waiting for exchanges still running.
        server.stop(0);
    }

    /**
     * Sends one action with one string extra and settles, so when it returns the command has run
     * along with any download, save or load it started, and their broadcasts are in events.
     */
    private void start(String action, String extra, String value)
    {
        host.app.startService(new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + extra, value));
        host.settle();
    }

    @Test
    public void downloadsATrackIntoTheCacheOnceAndDeletesIt() throws IOException
    {
        start("DOWNLOAD", "FROM_URI", uri);

        // The entry goes through QUEUED, DOWNLOADING and DOWNLOADED, each status change broadcast
        // just before the matching DOWNLOADING or DOWNLOADED broadcast.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), events);
        // The path the map holds for the entry lies directly in the cache map's directory and
        // holds the served bytes unchanged.
        File file = new File(service.getItemPath(uri));
        assertEquals(service.cacheMap.getDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        // The last progress notification shows the full body, 30000 of 30000, yet no foreground
        // notification remains.
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertNull(shadowOf(service).getLastForegroundNotification());

        // A cached track is not queued again, and nothing is left downloading in the foreground.
        events.clear();
        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events);
        assertNull(shadowOf(service).getLastForegroundNotification());

        events.clear();
        // A delete reports only DELETED, with no status change, and removes both the file and the
        // cached mark.
        start("DELETE", "FROM_URI", uri);
        assertEquals(Arrays.asList("DELETED"), events);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws IOException
    {
        // The screen selects another cache file while a download for the first one runs.
        service.selectFile("other.dat", false);
        // Queued while other.dat is selected, then audio_cache.dat is selected again before settle
        // runs the download.
        service.queueDownload(uri);
        service.selectFile("audio_cache.dat", false);
        host.settle();

        assertTrue(events.toString(), events.contains("DOWNLOADED"));
        // The selected map no longer holds the entry at all; it was written only into the file
        // that was selected at queue time.
        assertFalse(service.hasItem(uri));
        // A separate map read straight from other.dat shows what the service wrote into that file,
        // including a path whose file holds the song.
        AudioCacheMap other = new AudioCacheMap(null);
        try (InputStream in = host.app.openFileInput("other.dat"))
        {
            other.read(in);
        }
        assertTrue(other.isCached(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(other.getPath(uri)).toPath()));
    }

    @Test
    public void theScreenReconcilesCachedTracksWithTheirFiles() throws IOException
    {
        // Two entries marked downloaded: remote points at gone.ogg, which is never written, and
        // live at kept.ogg, which holds the song.
        String remote = "http://localhost:8765/files/remote.ogg", live = "http://localhost:8765/stream";
        File kept = new File(host.app.getFilesDir(), "kept.ogg");
        Files.write(kept.toPath(), SONG);
        AudioCacheMap map = new AudioCacheMap(null);
        for (String key : new String[] {remote, live})
        {
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.setDownloaded(key, true);
        }
        map.setPath(remote, new File(host.app.getFilesDir(), "gone.ogg").getAbsolutePath());
        map.setPath(live, kept.getAbsolutePath());
        // Registered as the shared file's map, so the service works on these entries rather than
        // on the file's contents.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);

        // The sync runs when the cache connects to a screen that has its list: here on the restart.
        ActivityController<Audio594500> screen = Robolectric.buildActivity(Audio594500.class).setup();
        // Settles once after setup, so the cache is bound and the screen's list is loaded before
        // the restart.
        host.settle();
        screen.stop().start();
        host.settle();

        // The entry whose file is missing drops back to NONE, while the one whose file exists
        // keeps its DOWNLOADED state and stays cached.
        assertEquals(CacheItem.CacheState.NONE, service.getItem(remote).state);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(live).state);
        assertTrue(service.isCached(live));
    }

    @Test
    public void theScreenLoadsTheSavedCacheAndMergesItsOwnFile()
    {
        start("DOWNLOAD", "FROM_URI", uri);
        String path = service.getItemPath(uri);
        // Both files are saved with the downloaded entry, so either one on its own could restore
        // it.
        start("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        start("SAVE_CACHE", "FILENAME", "Audio594500_cache.dat");
        assertTrue(events.containsAll(Arrays.asList("SAVED audio_cache.dat", "SAVED Audio594500_cache.dat")));
        // As after a restart, no map is registered for the shared file: only the files hold the entry.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        events.clear();
        // A new screen's setup starts the loads; settle then runs them in order.
        Robolectric.buildActivity(Audio594500.class).setup();
        host.settle();

        // The shared file ends up selected, loaded first, with the screen's file loaded after it
        // and merged in.
        assertEquals("audio_cache.dat", service.currentFilename);
        assertEquals(Arrays.asList("LOADED audio_cache.dat", "LOADED Audio594500_cache.dat"), events);
        assertTrue(service.isCached(uri));
        // The merged entry keeps the path it was downloaded to.
        assertEquals(path, service.getItemPath(uri));
        // The screen's own file is merged once and deleted.
        assertFalse(host.app.getFileStreamPath("Audio594500_cache.dat").exists());
        // Once merged and deleted, the screen's file is reported as not found.
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio594500_cache.dat"));

        // A load asked for while the file's save runs starts only once the save has ended.
        int started = shadowOf(host.app).getAllStartedServices().size();
        // Called directly instead of through startService, so both commands reach the service
        // before settle runs anything; between them exactly one new started intent is recorded.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 0);
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 0);
        assertEquals(started + 1, shadowOf(host.app).getAllStartedServices().size());
        events.clear();
        host.settle();
        // Settling runs the save and then the deferred load, in that order.
        assertEquals(Arrays.asList("SAVED audio_cache.dat", "LOADED audio_cache.dat"), events);
    }
}
