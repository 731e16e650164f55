/*
 * Tests of FileDownloader started with intents shaped like its callers' ones, against a local
 * server whose one handler records each Accept header and answers an HTML page or SONG. Broadcasts
 * are kept in arrival order, and actions() picks those of one URL. The cancel tests rely on two
 * latches shared by the server's thread and the test thread: requested opens when a request
 * arrives, and release holds the answer until the cancel intent has been read, so the cancel lands
 * while the download runs.
 */
package com.obdetec.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * FileDownloader run by AppHost with its callers' intents, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    private static final String EXTRA = "com.obdetec.music.extra.";
    private static final String BROADCAST = "com.obdetec.music.FileDownloader.broadcast.";
    /**
     * 20000 bytes: "song " is five ASCII bytes, repeated 4000 times.
     */
    private static final byte[] SONG = "song ".repeat(4000).getBytes(StandardCharsets.UTF_8);

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Synchronized because serve adds to it on the server's threads while the test reads it on its
     * own.
     */
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<>());
    /**
     * One count: each cancel test holds a single request, and the cancel waits for that one.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    // Holds the server's answers until a cancel test's cancel has been taken.
    private volatile CountDownLatch release = new CountDownLatch(0);
    private AppHost host;
    private HttpServer server;

    @Before
    public void start() throws IOException
    {
        host = new AppHost();
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The root context handles every path, so each name served goes through serve.
        server.createContext("/", this::serve);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : "DOWNLOADING PROGRESS DOWNLOADED ERROR CANCELLED".split(" "))
            filter.addAction(BROADCAST + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        // Recorded before the wait, so even a held request shows in accepts.
        accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
        requested.countDown();
        // With the default latch of count 0 this returns at once; a cancel test's latch of 1
        // blocks the handler thread until the cancel is read.
        await(release);
        // Only paths ending in .html get the page and its text/html type; every other name gets
        // the song.
        boolean page = exchange.getRequestURI().getPath().endsWith(".html");
        byte[] body = page ? "<html></html>".getBytes(StandardCharsets.UTF_8) : SONG;
        exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
        // A fixed length rather than 0, so the body is not chunked and the declared total is 20000
        // bytes.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static void await(CountDownLatch latch)
    {
        try
        {
            // Ten seconds bound the wait, so a latch that never opens fails the test with "timed
            // out" rather than hanging it.
            assertTrue("timed out", latch.await(10, TimeUnit.SECONDS));
        }
        catch (InterruptedException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    private String url(String name)
    {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    private File file(String name)
    {
        return new File(host.app.getFilesDir(), name);
    }

    /** AudioCacheService's request, overwrite left at its default. */
    private Intent download(String name, long timestamp)
    {
        // No action is set, so this is a plain download; its TIMESTAMP is what a cancel is
        // compared with: a cancel at 2500 stops a download at 2000, one at 1500 does not.
        return new Intent(host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url(name))
                .putExtra(EXTRA + "TO_PATH", file(name).getPath())
                .putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putExtra(EXTRA + "TIMESTAMP", timestamp)
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    /**
     * The screen's cancel, taken while the download runs: AppHost delivers intents back to back, so
     * this one waits until the server holds the request, which is answered once the cancel is taken.
     */
    private Intent cancelWhileRunning(String name, long timestamp)
    {
        // getAction may be called more than once; later calls find requested already open, and a
        // second countDown on a latch at zero does nothing.
        Intent cancel = new Intent("com.obdetec.music.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
        {
            @Override
            public String getAction()
            {
                await(requested);
                // Posted to the main looper rather than counted down here, so the server answers
                // only after the cancel's handling on that thread has finished and settle idles
                // the looper.
                new Handler(Looper.getMainLooper()).post(release::countDown);
                return super.getAction();
            }
        };
        return cancel.putExtra(EXTRA + "FROM_URI", url(name)).putExtra(EXTRA + "TIMESTAMP", timestamp);
    }

    private List<String> actions(String name)
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (url(name).equals(intent.getStringExtra(EXTRA + "FROM_URI")))
                actions.add(intent.getAction().substring(BROADCAST.length()));
        return actions;
    }

    @Test
    public void downloadsAFileOnceAndRefusesAPage() throws IOException
    {
        host.app.startService(download("song.mp3", 1000));
        host.settle();

        // One PROGRESS for the whole body; the list holds only this download's broadcasts, so
        // index 1 is that PROGRESS, reporting 20000 of 20000 bytes.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions("song.mp3"));
        assertEquals(Arrays.asList("audio/*"), accepts);
        assertEquals(SONG.length, broadcasts.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(SONG.length, broadcasts.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertArrayEquals(SONG, Files.readAllBytes(file("song.mp3").toPath()));

        // Asked not to overwrite, the downloader counts the existing file as downloaded.
        broadcasts.clear();
        // A later timestamp with OVERWRITE false: the file already exists, so a lone DOWNLOADED
        // comes back and no second request reaches the server.
        host.app.startService(download("song.mp3", 2000).putExtra(EXTRA + "OVERWRITE", false));
        host.settle();
        assertEquals(Arrays.asList("DOWNLOADED"), actions("song.mp3"));
        assertEquals(1, accepts.size());

        // Given a folder, the downloader names the file after the URL.
        host.app.startService(download("tune.mp3", 2500).putExtra(EXTRA + "TO_PATH", host.app.getFilesDir().getPath()));
        host.settle();
        assertArrayEquals(SONG, Files.readAllBytes(file("tune.mp3").toPath()));

        // The server answers text/html, which the request lists as unacceptable, so the download
        // ends in ERROR and leaves no file behind.
        host.app.startService(download("page.html", 3000));
        host.settle();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions("page.html"));
        assertFalse(file("page.html").exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws IOException
    {
        // A latch of 1 makes the server hold the song until the cancel has been read.
        release = new CountDownLatch(1);
        host.app.startService(download("song.mp3", 2000));
        // Both intents are queued before settle, which delivers them back to back; the cancel's
        // timestamp, 2500, is later than the download's 2000.
        host.app.startService(cancelWhileRunning("song.mp3", 2500));
        host.settle();

        List<String> song = actions("song.mp3");
        assertTrue(song.toString(), song.contains("CANCELLED"));
        assertFalse(song.toString(), song.contains("DOWNLOADED") || song.contains("ERROR"));
        // A cancelled download leaves no partial file.
        assertFalse(file("song.mp3").exists());
    }

    @Test
    public void olderCancelIsIgnored() throws IOException
    {
        release = new CountDownLatch(1);
        host.app.startService(download("song.mp3", 2000));
        // The cancel's 1500 is earlier than the download's 2000, so it is ignored; the hook still
        // releases the server, and the download completes.
        host.app.startService(cancelWhileRunning("song.mp3", 1500));
        host.settle();

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions("song.mp3"));
        assertArrayEquals(SONG, Files.readAllBytes(file("song.mp3").toPath()));
    }
}
