package com.obdetec.music;

import static com.obdetec.music.Audio594500_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio594500_PlaylistManager driven by its intents, run by AppHost, and seen through its
 * broadcasts and its stored status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String FILE = "Audio594500_playlist.json";

    private AppHost host;
    private Application app;
    // The manager's broadcasts as "ACTION STATUS", in the order they arrived.
    private final List<String> events = new ArrayList<>();

    @Before
    public void listen()
    {
        host = new AppHost();
        app = host.app;
        // The current playlist is static and would carry over from an earlier test.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"))
            filter.addAction(getActionPrefix() + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(EXTRA_STATUS);
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent action(String name)
    {
        return new Intent(getActionPrefix() + "action." + name, null, app, Audio594500_PlaylistManager.class);
    }

    private Intent load(String filename)
    {
        return action("LOAD").putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
    }

    // As the screen asks for it: the app's four track arrays, saved afterwards.
    private Intent expand()
    {
        return action("EXPAND").putExtra(EXTRA_FILES_RES_ID, R.array.Audio594500_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio594500_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio594500_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio594500_track_types)
                .putExtra(EXTRA_FILENAME, FILE)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    // The base list the screen hands over before expanding: only its key is set.
    private void setBasePlaylist()
    {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Audio594500/playlist_1034206_872899_594500";
        setCurrentPlaylist(builder.build());
    }

    private List<String> run(Intent... intents)
    {
        events.clear();
        for (Intent intent : intents)
            app.startService(intent);
        host.settle();
        return new ArrayList<>(events);
    }

    private void writeFile(byte[] bytes) throws Exception
    {
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE))
        {
            out.write(bytes);
        }
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception
    {
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(FILE)));
        assertEquals(PlaylistStatus.NOT_FOUND, getStatus(app));

        // Saved by the store two days ago, older than the one day allowed.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore(new Playlist.Builder(app).setTracks(new String[] { "audio/morning.ogg" }, null, null, null).build());
        store.write(new DataOutputStream(new ByteArrayOutputStream()));
        store.json.put("timestamp", store.timestamp - 2 * DateUtils.DAY_IN_MILLIS);
        writeFile(store.json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(load(FILE)));
        assertEquals(PlaylistStatus.STALE, getStatus(app));

        // A load that ended must not leave LOADING behind: a screen opened later would wait for it.
        writeFile("not a playlist".getBytes(StandardCharsets.UTF_8));
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(FILE)));

        assertEquals(asList("ERROR ERROR_LOADING"), run(load("")));
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(app));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandSavesAListThatLoadsBack()
    {
        // Nothing to expand or save without a current playlist.
        assertEquals(asList("ERROR ERROR_EXPANDING"), run(expand()));
        assertEquals(asList("ERROR ERROR_SAVING"), run(action("SAVE").putExtra(EXTRA_FILENAME, FILE)));

        setBasePlaylist();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
        Playlist expanded = getCurrentPlaylist();
        assertEquals(6, expanded.size());

        assertEquals(asList("PLAYLIST_LOADED"), run(load(FILE)));
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
        Playlist loaded = getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.sameAs(expanded));
        assertEquals(expanded.items, loaded.items);
    }

    @Test
    public void cancelStopsTheWorkAskedBeforeIt()
    {
        setBasePlaylist();
        // CANCEL is handled as it arrives; the load and expand queued behind it are cancelled.
        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), run(action("CANCEL"), load(FILE), expand()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app));
        assertFalse(new File(app.getFilesDir(), FILE).exists());

        // The cancelled instance stopped; the next request gets a new one that works.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
    }
}
