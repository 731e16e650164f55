/*
 * Robolectric tests of Playlist used directly, with no service in between. One test checks how the
 * cursor moves under each repeat mode and playback order. The other checks that expanding the
 * app's four track arrays replaces playlist-file entries with the tracks they list. That covers an
 * m3u asset and a remote m3u served by a local HTTP server.
 */
package com.obdetec.music;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The playlist rules the screen, the service and the manager rest on: the cursor under the repeat
 * and shuffle modes, and expanding playlist file entries.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * The plain Robolectric application is enough here, since no intent or service is involved.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Three tracks, a.ogg, b.ogg and c.ogg, with null titles, descriptions and types; repeat and
     * order are set on the builder before build.
     */
    private Playlist list(Playlist.RepeatMode repeat, Playlist.PlaybackOrder order)
    {
        Playlist.Builder builder = new Playlist.Builder(app).setTracks(new String[] { "a.ogg", "b.ogg", "c.ogg" }, null, null, null);
        builder.repeatMode = repeat;
        builder.playbackOrder = order;
        return builder.build();
    }

    @Test
    public void theCursorFollowsRepeatAndShuffle()
    {
        Playlist off = list(Playlist.RepeatMode.OFF, Playlist.PlaybackOrder.SEQUENTIAL);
        // From no current track, next lands on index 0 and reports a move.
        assertTrue(off.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.currentIndex());
        assertFalse(off.moveToPrevious());
        assertEquals(0, off.currentIndex());
        off.setCurrentIndex(2);
        // At the last index with repeat off, next reports no move and the cursor stays on 2.
        assertFalse(off.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.currentIndex());

        Playlist all = list(Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaybackOrder.SEQUENTIAL);
        // With no current track, previous wraps to the last one.
        assertTrue(all.moveToPrevious());
        assertEquals(2, all.currentIndex());
        // From the last index, next wraps to 0 under repeat-all.
        assertTrue(all.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.currentIndex());

        // Only a track that ends is repeated; the user still moves on, and not past the end.
        Playlist one = list(Playlist.RepeatMode.ONE_TRACK, Playlist.PlaybackOrder.SEQUENTIAL);
        one.setCurrentIndex(1);
        assertTrue(one.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.currentIndex());
        assertTrue(one.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.currentIndex());
        assertFalse(one.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.currentIndex());

        Playlist shuffled = list(Playlist.RepeatMode.OFF, Playlist.PlaybackOrder.SHUFFLE);
        List<Integer> visited = new ArrayList<>();
        // The loop stops when next reports no move; the cap of 6 ends it even if that never
        // happens, so with three tracks and repeat off, visited holds at most three indexes.
        for (int i = 0; i < 6 && shuffled.moveToNext(Playlist.AdvanceReason.TRACK_ENDED); i++)
            visited.add(shuffled.currentIndex());
        // The visit order matches shuffleOrder, and the set check proves each of the three indexes
        // is visited once.
        assertEquals(shuffled.shuffleOrder, visited);
        assertEquals(new HashSet<>(asList(0, 1, 2)), new HashSet<>(visited));
    }

    @Test
    public void expandReplacesPlaylistEntriesByTheirTracks() throws Exception
    {
        assertTrue(Playlist.isExpandable(app));
        Resources res = app.getResources();
        Playlist expanded = new Playlist.Builder(app).expand(res.getStringArray(R.array.Audio594500_track_files), res.getStringArray(R.array.Audio594500_track_titles),
                res.getStringArray(R.array.Audio594500_track_descriptions), res.getStringArray(R.array.Audio594500_track_types)).build();
        // Entries expand to six tracks in all; index 3 is a live stream.
        assertEquals(6, expanded.size());
        assertEquals(AudioItem.Stream.LIVE, expanded.getItem(3).stream);
        // The entries of assets/playlists/more.m3u, titled by #EXTINF, keep the entry's description.
        assertEquals(asList(new AudioItem("audio/rain.ogg", "Rain", "Tracks from a playlist file", AudioItem.Stream.FILE),
                new AudioItem("audio/bells.ogg", "Bells", "Tracks from a playlist file", AudioItem.Stream.FILE)), expanded.items.subList(4, 6));

        // A remote file: relative entries resolve against its URL, and only the -1 entry is live.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lists/radio.m3u", exchange ->
        {
            // The -1 duration marks "stream" as live and titles it Radio; "clip.ogg" has no EXTINF
            // line, so it is titled by its own name, and both take the entry's description "Live".
            byte[] body = "#EXTM3U\n#EXTINF:-1,Radio\nstream\nclip.ogg\n".getBytes(StandardCharsets.UTF_8);
            // The content length equals the body's byte count, so the response ends exactly after
            // the body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            String base = "http://localhost:" + server.getAddress().getPort() + "/lists/";
            Playlist remote = new Playlist.Builder(app).expand(new String[] { base + "radio.m3u" }, new String[] { "Radio list" },
                    new String[] { "Live" }, new String[] { "playlist" }).build();
            assertEquals(asList(new AudioItem(base + "stream", "Radio", "Live", AudioItem.Stream.LIVE),
                    new AudioItem(base + "clip.ogg", "clip.ogg", "Live", AudioItem.Stream.FILE)), remote.items);
            assertTrue(remote.shoutcasts);
        }
        finally
        {
            // Stopping in finally releases the port even when an assertion above fails.
            server.stop(0);
        }
    }
}
