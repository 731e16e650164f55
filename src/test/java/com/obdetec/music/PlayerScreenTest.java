package com.obdetec.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The screen as a user runs it: opened through the launcher, its services run by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest
{
    private AppHost host;
    private Audio594500 activity;

    @Before
    public void open()
    {
        host = new AppHost();
        activity = Robolectric.buildActivity(Audio594500.class).setup().get();
        host.settle();
    }

    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private RecyclerView list()
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    @Test
    public void opensWithTheExpandedListAndIdleControls()
    {
        assertEquals("Music", activity.getSupportActionBar().getTitle().toString());
        // Four direct entries and the two entries of the playlist file.
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio594500_PlaylistManager.getStatus(activity));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void tappingARowPlaysIt()
    {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Evening", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar)activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, list().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.playing_indicator).getVisibility());
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
    }
}
