/*
 * Robolectric tests that drive the Audio594500 screen through its lifecycle with an
 * ActivityController and check what the playlist manager reports back. After each start, stop or
 * menu action, AppHost.settle lets the queued manager work finish. The tests then compare the
 * recorded broadcasts, the stored status, the saved playlist file and the recycler's row count.
 * Setup registers one local receiver that records each broadcast as text, and open clears that
 * record before building a screen, so each check sees only what one step produced.
 */
package com.obdetec.music;

import static com.obdetec.music.Audio594500_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen's expandable playlist: loaded or expanded through the playlist manager, refreshed
 * from the options menu, saved on stop and reloaded on restart.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest
{
    private AppHost host;
    /**
     * Set by open and left null in a test that never opens a screen; close relies on that null
     * check.
     */
    private ActivityController<Audio594500> controller;
    /**
     * The file the screen saves to; tests check that it exists and delete it to prove a later stop
     * writes it again.
     */
    private File file;
    // The manager's broadcasts as "ACTION STATUS", in the order they arrived.
    private final List<String> events = new ArrayList<>();

    @Before
    public void listen()
    {
        host = new AppHost();
        file = new File(host.app.getFilesDir(), "Audio594500_playlist.json");
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions are recorded; any other action the manager sends is
        // ignored by this receiver.
        for (String name : asList("PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"))
            filter.addAction(getActionPrefix() + "broadcast." + name);
        // A filter rejects an intent carrying a category it does not list, so the default category
        // is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(EXTRA_STATUS);
                // Keeps only the text after the action's last dot, plus the status extra when
                // present; a not-loaded broadcast with status NOT_FOUND is stored as
                // "PLAYLIST_NOT_LOADED NOT_FOUND", and a bare expanded broadcast as
                // "PLAYLIST_EXPANDED".
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void close()
    {
        // The broadcast manager outlives the test; a stopped screen leaves no receiver behind.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /**
     * Clears the record first, runs the activity up to resumed with setup, then settles, so the
     * returned screen has finished its first load or expand.
     */
    private Audio594500 open()
    {
        events.clear();
        controller = Robolectric.buildActivity(Audio594500.class).setup();
        host.settle();
        return controller.get();
    }

    /**
     * Counts the adapter's items rather than the laid-out views, so no measure or layout pass is
     * needed.
     */
    private static int rows(Audio594500 activity)
    {
        return ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /**
     * The refresh item lives on the toolbar's menu; while work runs it carries an action view, and
     * afterwards it has none.
     */
    private static MenuItem refreshItem(Audio594500 activity)
    {
        return ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void firstStartExpandsAndSavesThenASecondStartLoads()
    {
        Audio594500 first = open();
        // With no saved file the load reports NOT_FOUND, and the screen then expands and saves by
        // itself.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(PlaylistStatus.SAVED, getStatus(first));
        assertTrue(file.exists());
        assertEquals(6, rows(first));
        controller.pause().stop().destroy();
        // Settling after destroy lets the work queued by the stop finish before the second screen
        // starts.
        host.settle();

        // The saved list is fresh, so the next screen loads it and does not expand.
        Audio594500 second = open();
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals(6, rows(second));
    }

    @Test
    public void refreshShowsProgressStopSavesAndRestartReloads()
    {
        Audio594500 activity = open();
        MenuItem refresh = refreshItem(activity);
        assertNull(refresh.getActionView());
        // Clears what the first start produced, so only the refresh's broadcasts are compared.
        events.clear();
        assertTrue(activity.onOptionsItemSelected(refresh));
        // The progress view appears as soon as refresh is chosen, before any queued work has run.
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);

        // Deleting the file first means its return can only come from the save made on stop.
        assertTrue(file.delete());
        events.clear();
        controller.pause().stop();
        host.settle();
        assertEquals(asList("PLAYLIST_SAVED"), events);
        assertTrue(file.exists());

        // Saved before the stop: the restart loads the file.
        events.clear();
        controller.restart().resume();
        host.settle();
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);

        // Another caller's expand without saving leaves EXPANDED: the restart expands again.
        controller.pause().stop();
        host.settle();
        // This request has no file name and no save flag, so the manager expands and stores
        // EXPANDED without writing anything.
        host.app.startService(new Intent(getActionPrefix() + "action.EXPAND", null, host.app, Audio594500_PlaylistManager.class)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio594500_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio594500_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio594500_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio594500_track_types));
        host.settle();
        assertEquals(PlaylistStatus.EXPANDED, getStatus(activity));
        events.clear();
        controller.restart().resume();
        // Restarting from EXPANDED shows progress at once, since the screen expands again instead
        // of loading.
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(6, rows(activity));
    }
}
