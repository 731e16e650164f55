/*
 * Drives the screen's row action the way a user does and checks the dialog it ends in. Tag-reading
 * tests register metadata with Robolectric's retriever shadow for the exact data source the app
 * will open. Stream tests serve pages over local HTTP and point a saved playlist at them before
 * the screen starts. Each test calls open or openWithStream first, since the activity and AppHost
 * fields are set there.
 */
package com.obdetec.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * The row's "Track info" shows a progress dialog, then the info dialog filled from the file's tags
 * or from the live stream's statistics page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest
{
    /**
     * Expected multi-line texts are joined with this, so they match only where the dialog joins
     * its lines the same way.
     */
    private static final String NL = System.lineSeparator();
    /**
     * Served by htmlServer for every path except /missing; the -1 error case hands this page back
     * unchanged.
     */
    private static final String HTML = "<html><body><h1>Welcome</h1></body></html>";

    private AppHost host;
    private Audio594500 activity;
    private HttpServer server;
    private HttpURLConnection listener;

    /**
     * Runs after each test; the listener is dropped before the server stops, and stop(0) does not
     * wait for open exchanges.
     */
    @After
    public void stopServer()
    {
        if (listener != null)
            listener.disconnect();
        if (server != null)
            server.stop(0);
    }

    /**
     * AppHost is made before the activity is built and settled after setup, so work started while
     * the screen loads has finished before a test acts.
     */
    private void open()
    {
        host = new AppHost();
        activity = Robolectric.buildActivity(Audio594500.class).setup().get();
        host.settle();
    }

    /** Opens the screen on a saved list holding one live stream, as the screen's start loads it. */
    private void openWithStream(String url) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Audio594500/playlist_1034206_872899_594500";
        // Four parallel one-item arrays; the title and description given here come back in the
        // stream tests' dialogs.
        builder.setTracks(new String[] { url }, new String[] { "Test stream" }, new String[] { "On air" }, new String[] { "live" });
        // Written before open(), because the screen reads its saved list while starting; mode 0 is
        // MODE_PRIVATE and replaces any earlier file.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio594500_playlist.json", 0)))
        {
            new Playlist.PlaylistStore(builder.build()).write(out);
        }
        open();
    }

    /** Long-press "Track info" on a row: the progress dialog first, the info dialog once settled. */
    private Dialog trackInfo(int row)
    {
        // The item id is the row index, and group 6 is the group the asserts below expect to open
        // the progress dialog.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Settling runs the lookup; the progress dialog must then be gone and the newest dialog
        // must be the info one.
        host.settle();
        assertFalse(progress.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        return info;
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        // Null means hidden, whether GONE or INVISIBLE, so assertNull on this checks that a field
        // is not shown; an id missing from the dialog throws instead.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void tag(DataSource source, String title, String artist, String album, String year)
    {
        // Keyed by the data source, so the app's retriever must be set to an equal source for
        // these values to come back.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static void assertTags(Dialog info, String title, String artist, String album, String year)
    {
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(artist, text(info, R.id.artist_text));
        assertEquals(album, text(info, R.id.album_text));
        assertEquals(year, text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception
    {
        open();
        AssetFileDescriptor afd = host.app.getAssets().openFd("audio/morning.ogg");
        // The source is the asset's descriptor plus its start offset and length, matching how an
        // asset opened through openFd is addressed.
        tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), "Dawn", "Birds", "Sunrise", "2001");
        afd.close();

        Dialog info = trackInfo(0);
        assertTags(info, "Dawn", "Birds", "Sunrise", "2001");
        assertEquals("A short chime in the morning", text(info, R.id.description_text));
    }

    @Test
    public void remoteFileShowsItsTags()
    {
        open();
        // No server runs in this test: the retriever shadow answers for this URL with empty
        // headers, so row 2 must carry exactly this URL.
        tag(DataSource.toDataSource("http://localhost:8765/files/remote.ogg", Collections.emptyMap()), "Far", "Band", "Away", "1999");

        assertTags(trackInfo(2), "Far", "Band", "Away", "1999");
    }

    @Test
    public void liveStreamShowsTheServersStatistics() throws Exception
    {
        // Port 0 picks a free port; 128 kbps, 32 maximum listeners and the song title reappear in
        // the statistics asserted below.
        server = stubs.ShoutcastServer.start(0, Paths.get("stubs/media/stream.ogg"), Paths.get("stubs/media"), 128, 32, "Artist - Song, Live");
        String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
        openWithStream(url);
        // One listener on the stream, so the counts are not all zero.
        listener = (HttpURLConnection)new URL(url).openConnection();
        // The stream handler counts a listener before it sends headers, so once this first byte
        // arrives the count is already 1.
        assertTrue(listener.getInputStream().read() >= 0);

        Dialog info = trackInfo(0);
        // The item's title, a blank line, then the song title from the statistics.
        assertEquals("Test stream" + NL + NL + "Artist - Song, Live", text(info, R.id.title_text));
        // The page carries 1,1,1,32,1,128,Artist - Song, Live: current 1, peak 1, max 32, unique
        // 1, 128 kbps; the title keeps its own comma, so it is everything after the sixth
        // separator.
        assertEquals("Stream is online" + NL + "1 listeners, 1 unique" + NL + "Peak listeners: 1" + NL + "Max listeners: 32" + NL + "128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("On air", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void liveStreamWithoutStatisticsStillShowsTheItem() throws Exception
    {
        // Every path, the statistics page included, gets plain HTML, so no statistics line can be
        // parsed.
        server = htmlServer();
        openWithStream("http://localhost:" + server.getAddress().getPort() + "/stream");

        Dialog info = trackInfo(0);
        // Without statistics the title is the item's alone, with no blank line or song title after
        // it.
        assertEquals("Test stream", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("On air", text(info, R.id.description_text));
    }

    @Test
    public void fetchReportsWhyThereAreNoStatistics() throws Exception
    {
        server = htmlServer();
        String base = "http://localhost:" + server.getAddress().getPort();
        // An array so the anonymous callback can write to it; the asserts read it right after
        // fetch returns, so the callback must have run by then.
        final Object[] seen = new Object[2];
        ShoutcastInfoManager.ResultCallback callback = new ShoutcastInfoManager.ResultCallback()
        {
            @Override
            public void onResult(ShoutcastInfo result)
            {
                seen[0] = result;
            }

            @Override
            public void onError(String result, int errorCode)
            {
                seen[0] = result;
                seen[1] = errorCode;
            }
        };

        // A page instead of the statistics line: -1 with the page.
        ShoutcastInfoManager.fetch(base + "/stream", callback);
        assertEquals(HTML, seen[0]);
        assertEquals(-1, seen[1]);
        // An HTTP error: -3 with the error body.
        ShoutcastInfoManager.fetch(base + "/missing", callback);
        // Any path fetch requests under /missing reaches the 404 context, since HttpServer picks
        // the longest matching context path.
        assertEquals("Gone", seen[0]);
        assertEquals(-3, seen[1]);
    }

    /** Answers every path with an ordinary HTML page, except /missing with a 404. */
    private static HttpServer htmlServer() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> reply(exchange, 200, HTML));
        server.createContext("/missing", exchange -> reply(exchange, 404, "Gone"));
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        // The length is in bytes, not characters, and is sent before the body; closing the body
        // stream below ends the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
