/*
 * Tests of the player screen used as a user would: rows are tapped, buttons clicked and menu items
 * chosen, and after each action host.settle() runs whatever services and tasks it started before
 * the views, the AudioService and the preferences are checked. AppHost gives every MediaPlayer
 * source a length of 2000 ms, so the "0:02" totals, the seek bar's maximum and trackEnds all
 * follow from TRACK_MILLIS. idle and trackEnds move the main looper's clock forward and then
 * settle, which lets blinking, position updates and track completion happen.
 */
package com.obdetec.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The screen as a user runs it: opened through the launcher, its services run by AppHost, its
 * managed dialogs by the framework.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest
{
    private AppHost host;
    private ActivityController<Audio594500> controller;
    private Audio594500 activity;

    @Before
    public void open()
    {
        // Built before the activity, so the binds the screen makes during setup find the services
        // AppHost registered.
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio594500.class).setup();
        activity = controller.get();
        // Settles once, so the services bound during setup have run and the list is loaded before
        // any test starts.
        host.settle();
    }

    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private RecyclerView list()
    {
        // A 720 by 1280 layout makes the RecyclerView create view holders; before a layout
        // findViewHolderForAdapterPosition returns null.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private AudioService service()
    {
        return host.service(AudioService.class);
    }

    private void tapRow(int index)
    {
        list().findViewHolderForAdapterPosition(index).itemView.performClick();
        host.settle();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id)
    {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private void idle(long millis)
    {
        // idleFor moves the looper's clock forward and runs every delayed message that falls due
        // in that time, such as ticks and completions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    // A track left to play runs out a little after its length.
    private void trackEnds()
    {
        // 2100 ms from the start of a 2000 ms track.
        idle(AppHost.TRACK_MILLIS + 100);
    }

    private DataSource asset(String path) throws IOException
    {
        // AppHost's transform names an asset source after its offset, so the DataSource built here
        // equals the one the player opens for that asset, letting a test attach metadata,
        // exceptions or errors to one track.
        AssetFileDescriptor afd = host.app.getAssets().openFd(path);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Test
    public void opensWithTheExpandedListAndIdleControls()
    {
        // The action bar shows "Music" at first.
        assertEquals("Music", activity.getSupportActionBar().getTitle().toString());
        // Four direct entries and the two entries of the playlist file.
        assertEquals(6, list().getAdapter().getItemCount());
        // The playlist reports itself saved right after setup.
        assertEquals(PlaylistStatus.SAVED, Audio594500_PlaylistManager.getStatus(activity));
        // Nothing plays yet: "No track" and zero times.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void tappingARowPlaysIt()
    {
        // Done without tapRow, so this test reads the service afresh rather than through
        // service().
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Evening", text(R.id.track_title));
        // 2000 ms is 2 seconds, shown as 0 minutes and "02"; the seek bar keeps milliseconds, so
        // its maximum is 2000.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar)activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Only the playing row shows the indicator.
        assertEquals(View.VISIBLE, list().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.playing_indicator).getVisibility());
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void transportButtonsDriveTheService()
    {
        tapRow(0);

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service().getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // The paused time blinks: every tick flips it.
        View time = activity.findViewById(R.id.time_current);
        // The first tick makes the time invisible if it was shown, and the second shows it again.
        int shown = time.getVisibility();
        idle(500);
        assertTrue(time.getVisibility() != shown);
        idle(500);
        assertEquals(shown, time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
        // Playing again ends the blinking with the time shown.
        assertEquals(View.VISIBLE, time.getVisibility());

        // From row 0, next moves to "Evening" and prev back to "Morning", in both the service and
        // the title view.
        click(R.id.next);
        assertEquals("Evening", service().getTrackTitle());
        assertEquals("Evening", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
        assertEquals("Morning", service().getTrackTitle());
        assertEquals("Morning", text(R.id.track_title));

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        // A stopped player leaves an empty title, not "No track".
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void seekingMovesThePlayerAndATrackEndMovesOn()
    {
        tapRow(0);

        SeekBar bar = activity.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag by the user; a seek to 1000 ms moves the service to 1000
        // and shows "0:01".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        host.settle();
        assertEquals(1000, service().getPosition());
        assertEquals("0:01", text(R.id.time_current));

        // The remaining 1000 ms play out within the 2100 ms idle; sequential order then moves to
        // index 1.
        trackEnds();
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
        assertEquals(1, service().getPlaylist().currentIndex());
        assertEquals("Evening", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatSwitchTheModesAndTheServiceFollows()
    {
        // The screen keeps its modes in the preferences file com.obdetec.music.AudioActivity.
        SharedPreferences prefs = activity.getSharedPreferences("com.obdetec.music.AudioActivity", Context.MODE_PRIVATE);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service().getPlaybackOrder());
        // Compared as a set, since the shuffle order is random: it must hold each of the six
        // indices.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(service().getPlaylist().shuffleOrder));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service().getPlaybackOrder());

        // Repeat one replays the track that ended.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // The repeat button's icon changes to the repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageButton)activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        tapRow(1);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // Under ONE_TRACK the ended track at index 1 plays again.
        trackEnds();
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
        assertEquals(1, service().getPlaylist().currentIndex());

        // Repeat all wraps from the last track to the first.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // Row 5 is the last of the six, so its end wraps the index to 0.
        tapRow(5);
        trackEnds();
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
        assertEquals(0, service().getPlaylist().currentIndex());
        assertEquals("Morning", text(R.id.track_title));

        // The options menu sets each mode directly rather than cycling it, and the service
        // follows.
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service().getPlaybackOrder());
    }

    @Test
    public void pauseSavesTheStateAndTrackInfoSurvivesARecreate() throws IOException
    {
        tapRow(1);
        controller.pause();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // Pausing writes the screen's own preferences: list 0, the player's state by name, and
        // track 1.
        assertEquals(0, prefs.getInt("listIndex", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
        assertEquals(1, prefs.getInt("currentTrack", -1));
        controller.resume();

        // Metadata is attached to morning.ogg's source, so the info task reads "Dawn chorus" as
        // the title.
        ShadowMediaMetadataRetriever.addMetadata(asset("audio/morning.ogg"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn chorus");
        // A hand-built item is passed to onContextItemSelected, standing in for a choice from the
        // context menu.
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        // Settle runs the info task before the dialog is checked.
        host.settle();
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(before.isShowing());
        assertEquals("Dawn chorus", ((TextView)before.findViewById(R.id.title_text)).getText().toString());

        // The activity is reassigned, since text and the other helpers read the field.
        controller.recreate();
        activity = controller.get();
        host.settle();
        // The new screen's own dialog, restored by the framework.
        Dialog after = ShadowDialog.getLatestDialog();
        // The restored dialog belongs to the new activity, still shows, and keeps the title read
        // before the recreate.
        assertSame(activity, after.getOwnerActivity());
        assertTrue(after.isShowing());
        assertEquals("Dawn chorus", ((TextView)after.findViewById(R.id.title_text)).getText().toString());
        // The playing track's title comes back after the recreate.
        assertEquals("Evening", text(R.id.track_title));
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackAndStopsAPausedPlayer()
    {
        menu(R.id.goto_current_track);
        // With nothing played yet, the menu answers with a toast.
        assertEquals("There's no current track", ShadowToast.getTextOfLatestToast());

        tapRow(0);
        click(R.id.pause);
        // Stop works from the paused state too, leaving play visible.
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Stopping ends the blinking and leaves the time shown.
        idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // After two ticks' time the position is visible and back at "0:00", so no blink is left
        // running.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aPlayerFailureStopsAndShowsTheMessageAsTheTitle() throws IOException
    {
        // A source that cannot be opened.
        ShadowMediaPlayer.addException(asset("audio/morning.ogg"), new IOException("unreadable"));
        // A source that fails while it plays.
        final DataSource evening = asset("audio/evening.ogg");
        // Replaces AppHost's provider while keeping the 2000 ms length, so every track but
        // evening.ogg behaves as before.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
        {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
            // The sources compare equal because AppHost names each asset source after its offset.
            if (source.equals(evening))
                info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });

        tapRow(0);
        // The open fails, so the player stops at once and the exception's message ends up in the
        // title.
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertEquals("Unable to play Morning: unreadable", text(R.id.track_title));

        tapRow(1);
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
        // 600 ms passes the error scheduled at 500 ms.
        idle(600);
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        // The text holds the error's what and extra: MEDIA_ERROR_UNKNOWN is 1 and MEDIA_ERROR_IO
        // is -1004.
        assertEquals("Unable to play Evening: error 1 (-1004)", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }
}
