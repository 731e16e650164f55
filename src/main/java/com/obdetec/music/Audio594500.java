package com.obdetec.music;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and its own track click and
 * context menu listener for the list; refreshAdapter passes it to AudioTrackAdapter in all of
 * these roles.
 */
public class Audio594500 extends AndromoActivity implements View.OnClickListener,
        AudioTrackAdapter.OnTrackClickListener, AudioTrackAdapter.OnTrackContextMenuListener
{
    //region Life cycle
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen and decides where the playlist comes from. It wires the controls, restores
     * the track info dialog state and flags from the bundle, and reads any AutoPlayTrack extra. It
     * then asks the playlist manager to load an expandable playlist, or builds a static playlist
     * from resources right away. If the manager is already loading or expanding, no new request is
     * started and only the flags and the refresh spinner are restored, because the running job
     * will broadcast its result to the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio594500_activity_title);

        // The controls live in a ViewStub. A null stub means the layout has no stub at this id,
        // and then the later lookups for the controls' views return null and are skipped.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps whatever id the music_controls layout gives its
            // own root instead of taking one from the stub. onToolbarSwatchReady later looks the
            // controls up by that id.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // playButton and pauseButton are cached in fields because updatePlayPauseButtons looks
        // them up the same lazy way and toggles their visibility on every state change.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton buttonBack = findViewById(R.id.prev);
        if (buttonBack != null)
            buttonBack.setOnClickListener(this);

        ImageButton buttonFwd = findViewById(R.id.next);
        if (buttonFwd != null)
            buttonFwd.setOnClickListener(this);

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // recyclerView is used without a null check here and in many later methods, so audio_main
        // must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize the activity index
        if (activityIndex == -1)
        {
            // Finds this activity's position in activity_000_classes by comparing its full class
            // name with the package name, a dot and each entry. For example, package "p" and entry
            // "Audio594500" give "p.Audio594500", which matches if that is getClass().getName().
            // With no match the index stays -1. StackActivityTitles.getTitle uses the index to
            // build share text.
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            int index = -1;
            String className = getClass().getName();
            String packageName = getPackageName();
            packageName += ".";
            for (int i = 0, length = activities.length; i < length; i++)
            {
                if (className.equals(packageName + activities[i]))
                {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Fetch saved state
        boolean needTrackInfo = false;
        // Every key read here is written under the same name in onSaveInstanceState. needTrackInfo
        // becomes true when the info dialog was open or a track info request was still pending (a
        // saved GettingTrackInfo item). That in turn sets the load age to zero below.
        if (savedInstanceState != null)
        {
            // The chained assignment restores showingTrackInfo and also seeds needTrackInfo from
            // the same saved value.
            needTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                needTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title shown. setTrackTitle also writes statusText again and caches
            // the title view.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no auto-play. Any other value is a track index that refreshAdapter or
            // onServiceConnected plays once the playlist and the service are both ready, and then
            // clears to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Only starts a new load or builds a playlist when the manager is idle. Otherwise the
        // result of the running job will reach PlaylistManagerReceiver.
        if (!Audio594500_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            // The maximum age is DAY_IN_MILLIS (86,400,000 ms) on a normal start. It is 0 when the
            // info dialog was open or being fetched. The value only travels to the manager as the
            // MAX_AGE_MILLISECS extra in loadPlaylist.
            long maxAge = !showingTrackInfo && !needTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
            if (playlistExpandable)
            {
                // needRefreshAction keeps the refresh item in the options menu (see
                // onCreateOptionsMenu). It is set only on the expandable path, so a static
                // playlist gets no refresh action.
                needRefreshAction = true;
                loadPlaylist(maxAge);
            }
            else
            {
                // The static path builds the playlist at once. It uses the same key string that
                // expandPlaylist uses, so both paths produce a playlist with the same key, and it
                // marks the expander state as STATIC. The shuffle and repeat modes come from the
                // stored preferences.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio594500/playlist_1034206_872899_594500";
                builder.state = Playlist.Builder.ExpanderState.STATIC;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio594500_track_files);
                String[] titles = resources.getStringArray(R.array.Audio594500_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio594500_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio594500_track_types);
                // The four arrays are handed to setTracks together, so entries at the same
                // position describe the same track.
                builder.setTracks(files, titles, descriptions, trackTypes);
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                // refreshAdapter attaches the list adapter, scrolls to the saved position and may
                // start a pending auto-play. At this point the service is normally not bound yet,
                // so auto-play usually waits for onServiceConnected.
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are worked out again from Playlist.isExpandable. After a
            // restart the values just restored from the bundle are kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // Shows the refresh spinner while an expansion is in progress. PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status in PlaylistManagerReceiver stops it.
            if (Audio594500_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout rootLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, rootLayout);

        // Remember the display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to read the accent color from the toolbar theme.
        // onToolbarSwatchReady later calls it again with the real toolbar foreground color.
        applyThemeColors(-1);
    }

    /**
     * Connects the activity to its services and broadcasts each time it becomes visible. The
     * bindings are asynchronous, so audioService and audioCacheService stay null until the
     * ServiceConnection callbacks run. The receivers are created only when their field is null,
     * and onStop sets each field back to null, so each start registers every receiver once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The streaming mode preference is read again on every start, so a change made on another
        // screen takes effect when the user comes back.
        streamingMode = PodcastPreferences.getStreamingMode(this);

        // Bind to AudioService if it's not already bound
        if (!serviceBound && !serviceBinding)
        {
            // Cleared again in onStop, which unbinds a pending or disconnected bind too.
            serviceBinding = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running. serviceBound becomes true only in
            // audioServiceConnection.onServiceConnected.
            Intent i = new Intent("com.obdetec.music.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.obdetec.music.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBinding marks a bind in flight. onStop uses it to unbind even if onServiceConnected
        // has not run yet.
        if (!cacheBound)
        {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up to receive player status updates
        String[] actions =
        {
            "com.obdetec.music.broadcast.STATE_CHANGED",
            "com.obdetec.music.broadcast.NOW_PLAYING_TEXT_CHANGED",
            "com.obdetec.music.broadcast.POSITION_CHANGED",
            "com.obdetec.music.broadcast.TRACK_CHANGED",
            "com.obdetec.music.broadcast.ERROR"
        };

        // The filter is built from the actions array: the first entry goes to the constructor and
        // the rest are added in the loop, along with the default category. LocalBroadcastManager
        // delivers only broadcasts sent inside this process.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter_music = new IntentFilter(actions[0]);
            for (int i = 1, l = actions.length; i < l; i++)
            {
                filter_music.addAction(actions[i]);
            }
            filter_music.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter_music);
        }

        if (setRingtoneReceiver == null)
        {
            String[] setRingtoneReceiverActions =
            {
                "com.obdetec.music.SetRingtoneService.RINGTONE_SET",
                "com.obdetec.music.SetRingtoneService.ERROR"
            };

            IntentFilter filter = new IntentFilter(setRingtoneReceiverActions[0]);
            for (int i = 1, l = setRingtoneReceiverActions.length; i < l; i++)
            {
                filter.addAction(setRingtoneReceiverActions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Listens for the five result broadcasts of this activity's playlist manager.
        // PlaylistManagerReceiver handles them.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obdetec.music.Audio594500.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obdetec.music.Audio594500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obdetec.music.Audio594500.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obdetec.music.Audio594500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obdetec.music.Audio594500.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls right away. The service is usually not bound yet, so the first
        // pass normally shows the "no track" state, and onServiceConnected runs this again with
        // real data.
        updateNowPlayingUi();
    }

    /**
     * Loads the ad into contentAdLayout again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Only for expandable playlists. After a restart it asks the manager for its status: EXPANDED
     * starts a fresh expansion, and SAVED reloads the saved file, accepting it if it is at most a
     * day old. Other statuses leave the current playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Audio594500_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list scroll position and the player state each time the activity leaves the
     * foreground. retainingInstance is cleared because onRetainCustomNonConfigurationInstance sets
     * it only for a configuration-change restart.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Undoes everything onStart set up, and saves an expandable playlist first unless the manager
     * is already saving or expanding it. The sync task is cancelled because its loop reads the
     * activity's service fields and checks isCancelled() on each pass. Unbinding also covers binds
     * that never connected, because it checks the binding flags too.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist state if applicable
        if (playlistExpandable && !Audio594500_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancels with interruption and drops the task. A new CacheSyncTask is created each time
        // the cache service connects.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from AudioService
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Disconnect from receivers
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Disconnect from SetRingtoneService receiver
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Disconnect from PlaylistManagerReceiver
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Get rid of references to allow for GC
        trackTitleView = null;
        // Both views are found again lazily: seekBar by updateNowPlayingUi and trackTitleView by
        // setTrackTitle. Receivers that touch the seek bar skip it while the field is null.
        seekBar = null;

        // Make sure refresh progress is not active
        stopRefreshProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the track info dialog state and UI flags under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending info item is saved only when a fetch is pending. onCreate treats its
        // presence as a reason to load the playlist with a maximum age of zero.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog is
        // showing. Otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            // Save the scroll position of the track info dialog
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels any track metadata task still running and drops the references to the pending item
     * and the service before the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being kept across a configuration change. onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * -1 as the background means no toolbar color is available, so the controls keep their
     * background. The foreground color is always passed on, and applyThemeColors treats -1 as "use
     * the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int toolbarForeground)
    {
        if (toolbarBackground != -1)
        {
            toolbarColor = toolbarBackground;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(toolbarForeground);
    }
    //endregion Life cycle

    //region Classes
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is dropped unless the service's playlist is sameAs this activity's
         * playlist. That keeps another screen's playback from changing these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // isServicePlaying checks ownership of the playlist, not whether audio is playing, so
            // Stopped and Paused broadcasts for this playlist still get through.
            if (!isServicePlaying())
                return;

            if ("com.obdetec.music.broadcast.STATE_CHANGED".equals(action))
            {
                String extra = intent.getStringExtra("com.obdetec.music.extra.STATE");
                intent.getIntExtra("com.obdetec.music.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlayerState constant. Enum.valueOf
                // throws on a missing or unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(extra);
                switch (state)
                {
                    // A new track is being prepared. The code shows its title, switches to the
                    // pause button, stops the paused blink and resets the elapsed time to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            String title = audioService.getTrackTitle();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // The seek bar may have been cleared in onStop, so it is looked up again
                    // before it is reset.
                    case Stopped:
                    {
                        // The title is blanked only when it holds something other than the "no
                        // track" text. A title that is null or already "no track" is left alone.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Blank the track title if the user stops the audio
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    }
                    // updateNowPlayingUi reads the duration and position again and starts the
                    // one-second progress polling.
                    case Playing:
                    {
                        isNowPlayingRefreshEnabled();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    }
                    // While paused, the elapsed time blinks. Preparing, Stopped and Playing all
                    // stop the blink again.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws the whole list so each row can show the new play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obdetec.music.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position uses the same units as the seek bar's maximum, which
                // updateNowPlayingUi sets from getDuration. TimeFormat turns it into the
                // elapsed-time text.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.obdetec.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                    isDebugLoggingEnabled();
            }
            else if ("com.obdetec.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A null or empty title is shown as the "no track" string. If the service has
                // stopped and a real title is on screen, the title becomes blank instead, as in
                // the Stopped branch above.
                isNowPlayingTextEnabled();
                String title = intent.getStringExtra("com.obdetec.music.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                {
                    if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
                        title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.obdetec.music.broadcast.TRACK_CHANGED".equals(action)) { }
            else if ("com.obdetec.music.broadcast.ERROR".equals(action))
            {
                // Player errors are shown in the title view, and that also makes the message the
                // current statusText.
                String message = intent.getStringExtra("com.obdetec.music.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoPlayEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.obdetec.music.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.obdetec.music.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the results of the playlist manager service. LOADED and EXPANDED both adopt the
     * manager's current playlist, apply the stored repeat and shuffle modes to it, sync it with
     * the player and rebuild the list. NOT_LOADED falls back to a full expansion. An error status
     * stops the refresh spinner only when the error happened while expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.obdetec.music.Audio594500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the playlist that was shown until now. It is true when the service has no
                // playlist or is playing the old one, and in that case the service is pointed at
                // the new object below.
                boolean sameAsBefore = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)));

                // May need to update repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                // The new playlist is read from the manager's static slot rather than from the
                // intent. A null slot makes this broadcast do nothing.
                Playlist newPlaylist = Audio594500_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The stored preferences override whatever repeat and shuffle modes the loaded
                    // playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // The field already points at the new playlist here, so
                    // syncPlaylistWithService compares the service's playlist against this new
                    // one.
                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    // A loaded playlist is written back through the manager at once. The expand
                    // path does not save here, because expandPlaylist asks the manager to save
                    // after expanding.
                    savePlaylist();

                    if (sameAsBefore)
                    {
                        // audioService cannot be null here, because sameAsBefore requires it to be
                        // set.
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    isNowPlayingRefreshEnabled();
                    updateNowPlayingUi();
                    isDebugLoggingEnabled();

                    // Restores the blinking elapsed time when the service already holds this
                    // playlist and is paused.
                    if (audioService != null && isServicePlaying()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
            }
            else if ("com.obdetec.music.Audio594500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When there is no usable saved playlist, a new one is built from the resource
                // arrays through the manager.
                expandPlaylist();
            }
            else if ("com.obdetec.music.Audio594500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same order as the LOADED branch: compare with the old playlist, adopt the new
                // one, apply the stored modes, sync and rebuild. The difference is that no save is
                // requested.
                boolean sameAsBefore = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)));

                // May need to update repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist newPlaylist = Audio594500_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    if (sameAsBefore)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    isAutoPlayEnabled();
                }

                // Runs even when the manager had no playlist, so the spinner always stops after an
                // expansion result.
                stopRefreshProgress();
            }
            else if ("com.obdetec.music.Audio594500.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here
            }
            else if ("com.obdetec.music.Audio594500.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING has a visible effect, which is stopping the spinner.
                String extra = intent.getStringExtra("com.obdetec.music.PlaylistManager.extra.STATUS");
                if (extra != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Compares every track's cache entry with external storage and with the player, on a
     * background thread. The activity field must be set before execute, as the cache connection
     * does, because doInBackground reads the playlist and both services through it. The result is
     * a Boolean that tells onPostExecute whether any entry changed and the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio594500 activity = null;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Stays false unless some cache entry is updated. Only then is the list redrawn.
            boolean didChangeFileState = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean sdCardAvailable = false;
                // Storage counts as available when it is mounted read-write or read-only. In any
                // other state every cached file is treated as missing.
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                    sdCardAvailable = true;

                // With auto-download on, entries still in the QUEUED state are handed to the cache
                // service's download queue again during this pass.
                boolean autoDownload = DownloadSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // The current item is compared only when the service holds this playlist.
                    // Otherwise AudioItem.empty() stands in for it, so no track counts as the
                    // current one.
                    boolean sameAsServicePlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    AudioItem item;
                    if (sameAsServicePlaylist)
                        item = activity.audioService.getCurrentItem();
                    else
                        item = AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem noteItem = activity.playlist.getItem(i);
                        if (noteItem != null)
                        {
                            String uri = noteItem.uri;
                            // Two tracks match when the normalizeUri forms of their URIs are
                            // equal, ignoring case. A null URI on either side never matches.
                            boolean isItemCurrent = item != null && noteItem.uri != null && item.uri != null
                                    && AudioItem.normalizeUri(noteItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(item.uri));

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry whose file cannot be found (or whose storage is
                                // not available) is marked as not downloaded. A pinned entry whose
                                // file exists is left unchanged.
                                if (cacheItem.pinned)
                                {
                                    if (!(sdCardAvailable && activity.cachedFileExists(cacheItem.filePath)))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        didChangeFileState = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned DOWNLOADED entry is confirmed as downloaded if
                                    // its file exists, or reset to NONE if not. Both cases count
                                    // as a change.
                                    if (sdCardAvailable && activity.cachedFileExists(cacheItem.filePath))
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    didChangeFileState = true;
                                }

                                // The state is read from the CacheItem fetched above. QUEUED
                                // entries are queued again only when auto-download is on, the
                                // track is cacheable and it is not a live stream.
                                CacheItem.CacheState st = cacheItem.state;
                                if (autoDownload && st == CacheItem.CacheState.QUEUED)
                                {
                                    if (noteItem.isCacheable() && !noteItem.stream.isLive())
                                    {
                                        activity.audioCacheService.queueDownload(noteItem.uri);
                                    }
                                }
                                // Items no longer playing in the service are marked as stopped
                                else if ((st == CacheItem.CacheState.PLAYING || st == CacheItem.CacheState.STREAMING)
                                        && (!sameAsServicePlaylist || !isItemCurrent))
                                {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // no longer playing is turned into STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    didChangeFileState = true;
                                }
                            }

                            // Mirror the service's player state on the current item
                            if (sameAsServicePlaylist && isItemCurrent)
                            {
                                // Copies the player's state onto the current track's entry:
                                // STREAMING or PLAYING while playing, PAUSED while paused. In any
                                // other player state, continue skips the entry without counting a
                                // change.
                                if (activity.audioService.isPlaying())
                                    activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                else if (activity.audioService.isPaused())
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                else
                                    continue;

                                didChangeFileState = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file checks run. No play states are touched,
                    // because there is no current track to compare against.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem noteItem = activity.playlist.getItem(i);
                        if (noteItem != null)
                        {
                            String uri = noteItem.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry whose file exists needs no change and is skipped.
                                // Otherwise it is marked as not downloaded.
                                if (cacheItem.pinned)
                                {
                                    if (sdCardAvailable && activity.cachedFileExists(cacheItem.filePath))
                                        continue;
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else
                                {
                                    // Only unpinned entries in the DOWNLOADED state are checked
                                    // again. For example, a NONE or QUEUED entry is skipped and
                                    // does not count as a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (sdCardAvailable && activity.cachedFileExists(cacheItem.filePath))
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                didChangeFileState = true;
                            }
                        }
                    }
                }
            }

            // Wraps the flag for the raw AsyncTask result type. onPostExecute casts it back.
            return new Boolean(didChangeFileState);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Nothing is redrawn if the task was cancelled or if no cache entry changed.
            Boolean didChange = (Boolean)result;
            if (!isCancelled())
            {
                if (didChange && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
    //endregion Classes

    //region Members
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the legacy showDialog API. The progress dialog's onPrepareDialog starts the
     * metadata fetch, and the info dialog shows its result.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Inflated in onCreateDialog and kept so that onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The metadata task currently running. It is cancelled in onDestroy and when the progress
     * dialog is cancelled, and set to null when a result is delivered.
     */
    TrackInfoTask infoTask;
    /**
     * Texts for the info dialog rows. A null or empty value hides that row's heading, divider and
     * text.
     */
    String trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoTitle, trackInfoDescription, trackInfoShoutcast;
    /**
     * The track whose info is being fetched. It is non-null only while a fetch is pending and is
     * saved across restarts.
     */
    AudioItem trackInfoItem;
    /**
     * A live stream whose URI equals this value skips the info fetch and shows empty stream info
     * instead. The value is restored and saved with the instance state.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo; // true while the track info dialog is shown
    /**
     * Mirrors the text last put in the title view. Several checks compare it with the "no track"
     * string to decide whether to overwrite or blank the title.
     */
    private String statusText;

    /**
     * Set only in onServiceConnected from the binder. It is null until the first connection and
     * after onDestroy.
     */
    private AudioService audioService;

    /**
     * serviceBound is true once connected. serviceBinding is set when a bind is requested and
     * cleared only in onStop, which is why onStop unbinds when either flag is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private TextView trackTitleView;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager broadcastManager;

    private static boolean defaultEnabled = true;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The same pair of flags for the cache service binding. cacheBound is set on connect and
     * cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * When the player connects, the code refreshes the UI, then makes the activity and the service
     * agree on one playlist, and finally runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service instance is taken from the binder's serviceRef. Every later use below
            // checks audioService for null first.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            isDebugLoggingEnabled();
            if (audioService != null && isServicePlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }
            // If the service already holds a non-empty playlist that is sameAs this one, the
            // activity takes the service's object so both share one state. If the service holds
            // nothing or an empty list, it is given the activity's playlist. A different non-empty
            // playlist in the service is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // In the shared case the adapter is switched to the service's object too, so
                    // the rows show the service's current index and states.
                    if (playlist.sameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        AudioTrackAdapter adapter = (AudioTrackAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // startOffset is reset to 0 every time a playlist is handed to the service,
                    // here and in every other handoff in this activity.
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // An explicit track from the launch intent takes priority and is played once, then
                // cleared. A pending auto-play without a track starts at index 0.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators always follow the stored preferences, whatever playlist the service
            // holds.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared. audioService keeps its last value, and
            // serviceBinding stays true so onStop still unbinds.
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects, the code selects the shared cache file, merges any
     * per-activity cache file into it, and then starts a CacheSyncTask over the playlist.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service instance is taken from the binder. The code below uses it without
            // a null check.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Load the cache.
            AudioCacheService cacheService = audioCacheService;
            if ("audio_cache.dat".length() > 0)
            {
                // If a cache map is already loaded under a different, non-empty file name, that
                // map is registered and saved under its own name before audio_cache.dat is
                // selected, so its entries are not lost. The boolean passed to selectFile differs
                // between the branches and is interpreted by AudioCacheService.
                if (cacheService.cacheMap != null)
                {
                    // Nothing is reselected when the shared file is already current.
                    if (!"audio_cache.dat".equals(cacheService.currentFilename))
                    {
                        // An empty or null current name has nothing to save, so audio_cache.dat is
                        // selected directly.
                        if (cacheService.currentFilename != null && cacheService.currentFilename.length() > 0)
                        {
                            AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.selectFile("audio_cache.dat", false);
                        }
                        else
                            cacheService.selectFile("audio_cache.dat", true);
                    }
                }
                else
                    cacheService.selectFile("audio_cache.dat", false);
            }

            // If a separate cache file for this activity exists and is not the current one,
            // AudioCacheLoader is started with MERGE_AND_DELETE to fold it in. Both the file name
            // and the flag travel as intent extras.
            if ("Audio594500_cache.dat".length() > 0 && !AudioCacheService.isNotFound(cacheService, "Audio594500_cache.dat")
                    && !"Audio594500_cache.dat".equals(cacheService.currentFilename))
            {
                Intent i = new Intent(cacheService, AudioCacheLoader.class);
                i.putExtra("com.obdetec.music.extra.FILENAME", "Audio594500_cache.dat");
                i.putExtra("com.obdetec.music.extra.MERGE_AND_DELETE", true);
                cacheService.startService(i);
            }
            // A fresh task is created on each connect. Its activity field must be set before
            // execute, because doInBackground reads this activity's playlist and services through
            // it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio594500.this;
            cacheSyncTask.execute();
            isAutoPlayEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // On disconnect the bound flag and queuedTask are cleared. audioCacheService keeps its
            // reference.
            queuedTask = null;
            isAutoPlayEnabled();
        }
    };
    /**
     * Each run either shows or hides the elapsed-time view and then flips blinkVisible, so
     * consecutive runs alternate. startBlinking posts the runnable using the timer's interval, and
     * stopBlinking removes it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Updates the seek bar and elapsed time from the service once per second. It posts itself
     * again only while the service is playing, so polling stops by itself on pause or stop. It
     * also stops once onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position. The bar is then given -1,
                    // which the progress bar shows at its lowest value, and the time reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The next tick is posted on the seek bar, so it runs on the main thread.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
                    return;
                }
                isDebugLoggingEnabled();
            }
        }
    };

    /**
     * This activity's position in activity_000_classes, or -1 if it is not listed. onCreate works
     * it out once.
     */
    int activityIndex = -1;

    /**
     * The playlist the activity shows. It may be the same object the service holds (see
     * onServiceConnected) or a separate one that only sameAs matches.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioCacheTask queuedTask;

    /**
     * True when the playlist is produced by the manager service. This selects loading on create,
     * the reload in onRestart, the save in onStop and the refresh menu item.
     */
    private boolean playlistExpandable;

    /**
     * Requests that track 0 start as soon as the service and the playlist are both ready. onCreate
     * clears it and the auto-play paths clear it again.
     */
    private boolean autoPlayPending;
    /**
     * One toast is reused, so a new mode message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast statusToast = null;

    /**
     * Overwritten by applyThemeColors, which onCreate calls. The starting value stays only if no
     * toolbar theme resolves.
     */
    private int accentColor = -536870913;
    private int indicatorColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private StreamingMode streamingMode = StreamingMode.STREAM;
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    /**
     * Each flag controls one context menu entry and its handler in onContextItemSelected. The
     * share action flag controls the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The running cache sync task, if any. onStop cancels it and sets the field to null.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean retainingInstance;

    /**
     * Set when the spinner is requested before the refresh menu item exists. onCreateOptionsMenu
     * starts the spinner once the item is available.
     */
    private boolean startProgressWhenReady;

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set. While it is null, the
     * spinner start is deferred through startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Created with the activity on its thread, so the Runnables posted from task listeners run
     * there when they update dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Saved and restored with the instance state, so a rotated activity keeps or drops the refresh
     * item as before.
     */
    private boolean needRefreshAction;
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    // For use with checkSelfPermission and requestPermissions
    private int permissionRequestCode = -1;
    /**
     * pendingTrackIndex stores the track whose set-as-sound operation is waiting on a permission.
     * It goes with permissionRequestCode, which holds 1, 2 or 3 for ringtone, notification or
     * alarm, and both are -1 when nothing is waiting.
     */
    private int pendingTrackIndex = -1;
    //endregion Members

    //region Methods
    private void applyThemeColors(int toolbarPrimary)
    {
        // -1 means the accent color comes from the toolbar theme attribute. If that attribute does
        // not resolve (id 0), the previous accent is kept. Any other value is used directly as the
        // accent.
        if (toolbarPrimary == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                accentColor = ThemeUtils.readColor(ThemeUtils.themeForRes(this, toolbarThemeResId));
            }
        }
        else
            accentColor = toolbarPrimary;

        // The shuffle and repeat indicators use a blend of the toolbar theme and the accent, but
        // fall back to the plain accent when the theme is missing.
        indicatorColor = accentColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            indicatorColor = ThemeUtils.blendColor(ThemeUtils.themeForRes(this, toolbarThemeResId), accentColor);
        }

        // Every control is tinted by looking it up again, so views that are missing from the
        // layout are simply skipped. updateShuffleIndicator and updateRepeatIndicator later change
        // the indicator tint to match the current mode.
        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);

        TextView time = findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(accentColor);

        ImageView previous = findViewById(R.id.prev);
        if (previous != null)
            previous.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView next = findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(accentColor);
    }

    /**
     * Before Android M the write-settings permission is granted at install, so this returns true.
     * From M on, the user must allow it, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony. A missing
     * manager counts as telephony being present.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The repeat and shuffle modes live in this named preference file. The list position and
     * player state use getPreferences, which is private to this activity.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.obdetec.music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name and defaults to OFF when none is stored. Enum.valueOf throws if
     * the stored text is not a RepeatMode name. The fallback through the playlist, then the
     * service, then OFF is used only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            mode = null;

        if (mode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Works like getRepeatMode with the PLAYLIST_MODE key, defaulting to SEQUENTIAL when nothing
     * is stored.
     */
    private Playlist.PlaybackOrder getShuffleMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.PlaybackOrder order;
        if (prefs != null)
            order = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        else
            order = null;

        if (order == null)
        {
            if (playlist != null)
                return playlist.playbackOrder;
            if (audioService != null)
                return audioService.getPlaybackOrder();
            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Applies the new order to the activity's playlist and to the service's playlist, reshuffling
     * for SHUFFLE. It then updates the indicator, stores the mode with a synchronous commit and
     * shows the message if one is given. The service playlist is looked up separately because it
     * may be a different object from the activity's.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String message)
    {
        if (playlist != null)
        {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        // For SHUFFLE the service's playlist gets a copy of the activity's shuffle order when the
        // sizes match or the service has no items, so both follow the same random order. For
        // example, 10 activity tracks and 10 service items means the order is copied, while 10
        // against 12 makes the service shuffle its own list.
        if (servicePlaylist != null)
        {
            servicePlaylist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE)
            {
                boolean copied = false;
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                {
                    // Share the activity's shuffle order with the service playlist
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                // The service playlist shuffles by itself only when the activity's order could not
                // be copied.
                if (!copied)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(order);

        // commit writes synchronously, so getShuffleMode called right after this already returns
        // the new value.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showStatusToast(message);
    }

    /**
     * Pushes the mode to the service and the playlist, updates the indicator and stores the name
     * under REPEAT_MODE. The message is optional, and the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showStatusToast(message);
    }

    /**
     * An empty or null message does nothing. The toast is created once with empty text and then
     * reused with setText.
     */
    private void showStatusToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to build the playlist again from the resource arrays. Before that
     * it publishes an empty playlist with this activity's key, owner class and current modes as
     * the manager's current playlist. The intent carries only resource ids and the file name, and
     * the manager reports back with PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.obdetec.music.Audio594500.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594500_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio594500/playlist_1034206_872899_594500";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The manager's current playlist slot is static and shared. A later savePlaylist or load
        // result replaces it.
        Audio594500_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.obdetec.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594500_track_files);
        intent.putExtra("com.obdetec.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594500_track_titles);
        intent.putExtra("com.obdetec.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594500_track_descriptions);
        intent.putExtra("com.obdetec.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594500_track_types);
        intent.putExtra("com.obdetec.music.PlaylistManager.extra.FILENAME", "Audio594500_playlist.json");

        // Asks the manager to save after expanding. That is why the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("com.obdetec.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshProgress();
    }

    /**
     * Asks the manager to read the saved playlist file, passing the maximum age in milliseconds.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an
     * expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.obdetec.music.Audio594500.PlaylistManager.action.LOAD", null, this, Audio594500_PlaylistManager.class);
        intent.putExtra("com.obdetec.music.PlaylistManager.extra.FILENAME", "Audio594500_playlist.json");
        intent.putExtra("com.obdetec.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to save is published to the manager's
     * static slot before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.obdetec.music.Audio594500.PlaylistManager.action.SAVE", null, this, Audio594500_PlaylistManager.class);
        intent.putExtra("com.obdetec.music.PlaylistManager.extra.FILENAME", "Audio594500_playlist.json");
        Audio594500_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Hands the playlist to the service but tries to keep the service's current track. Without
        // a service or a playlist it does nothing. When the service has no playlist, the new one
        // is handed over directly. At both shown call sites the playlist field already points at
        // newPlaylist, so current below is normally the new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                Playlist current = playlist;
                boolean same = true;
                // The service's playlist counts as the same when it is the same object or every
                // listed field, including the items and the shuffle order, is equal.
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        if (!EqualityUtils.equal(servicePlaylist.key, current.key)
                                || !EqualityUtils.equal(servicePlaylist.id, current.id)
                                || !EqualityUtils.equal(servicePlaylist.ownerClass, current.ownerClass)
                                || !EqualityUtils.equal(servicePlaylist.folder, current.folder)
                                || !EqualityUtils.equal(servicePlaylist.playbackOrder, current.playbackOrder)
                                || !EqualityUtils.equal(servicePlaylist.creationMode, current.creationMode)
                                || !EqualityUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualityUtils.equal(servicePlaylist.expanderState, current.expanderState)
                                || !EqualityUtils.equal(servicePlaylist.items, current.items)
                                || !EqualityUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
                        {
                            same = false;
                        }
                    }
                    else
                        same = false;
                }

                // When they differ, a service playlist that is not sameAs the new one is left
                // alone and the method returns without handing anything over.
                if (!same)
                {
                    if (!servicePlaylist.sameAs(newPlaylist))
                        return;

                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise the current item is searched for in the new playlist's
                    // items, first by equals and then by URI ignoring case.
                    int serviceTrackIndex = servicePlaylist.currentIndex();
                    if (serviceTrackIndex == -1 || !AudioItem.sameItem(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        serviceTrackIndex = -1;
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        serviceTrackIndex = i;
                                        break;
                                    }
                                }
                            }
                            // For example, if the current item's URI is "x.mp3" and the new items
                            // hold "a.mp3" and "X.MP3" that are not equals to it, the URI search
                            // picks index 1.
                            if (serviceTrackIndex == -1)
                            {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null)
                                {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            serviceTrackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1 or an out-of-range index leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(serviceTrackIndex))
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                }

                // The new playlist takes over the service's player state, so the rows and
                // savePlaybackState see the real state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Reached both after the sync steps and when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Stores the scroll position, the player state name and the current track index in this
     * activity's private preferences. refreshAdapter reads listIndex back and scrolls the list to
     * it.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            // getPreferences is private to this activity, so these keys do not mix with the named
            // audio preferences file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE); // activity-specific preferences
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        int index = playlist.currentIndex();
                        editor.putInt("currentTrack", index);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Request code 50 is the one requestWriteSettings uses for the system write-settings screen.
     * If the permission is now granted and an operation is waiting, the flow continues with the
     * storage permission check. Otherwise the waiting operation is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not checked. The permission itself is checked again with canWriteSettings.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // If they denied the request for WRITE_SETTINGS,
                // clear the deferred operation info
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types that setSoundWithPermission passes as request
     * codes. A grant sets the waiting track as a ringtone, notification sound or alarm sound. A
     * denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The waiting operation is cleared after every result, granted or not, including codes
        // passed on to super.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the operation and asks the user for confirmation. OK opens the system screen for
     * managing write settings for a package: URI, and the answer comes back in onActivityResult
     * with code 50. Cancel, the negative button or dismissing the dialog clears the waiting
     * operation.
     */
    private void requestWriteSettings(final int ringtoneType, final int index)
    {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = index;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int buttonId)
            {
                switch (buttonId)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.obdetec.music");
                        intent.setData(uri);
                        // Code 50 must match the check in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        // If canceled, clear the deferred operation info
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface arg0)
            {
                // If canceled, clear the deferred operation info
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The view is looked up once and cached. A layout without time_total makes this do nothing.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * statusText is updated even when the title view is missing, because the receivers and
     * updateNowPlayingUi decide things from statusText.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Exactly one of play and pause is visible. For example, a Playing broadcast while the service
     * holds another playlist still shows the play button, because isServicePlaying is false.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Only show the pause button when the service is playing this playlist
        playing = playing && isServicePlaying();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up time_current lazily. stopBlinking and the blink runnable act only once this field
     * has been set.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by button id. Dismissing the dialog
     * with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        // The cancel button shares the listener
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the waiting operation first, because the permission flow may finish in
     * onRequestPermissionsResult. Without WRITE_EXTERNAL_STORAGE it either shows the rationale
     * dialog and then requests the permission, or requests it directly, using the sound type as
     * the request code, and returns. With the permission already granted it sets the sound at once
     * and clears the waiting state.
     */
    private void setSoundWithPermission(final int ringtoneType, final int index)
    {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = index;

        // This check comes after the write-settings step in onContextItemSelected, so both
        // permissions are in place before setItemAsSound runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            boolean needsRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (needsRationale)
            {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int buttonId)
                    {
                        String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        switch (buttonId)
                        {
                        case Dialog.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio594500.this, new String[] { permissionName }, permissionRequestCode);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            // If canceled, clear the deferred operation data.
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        // If canceled, clear the deferred operation data.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // The request code is the sound type (1, 2 or 3), which is how
                // onRequestPermissionsResult knows which sound to set.
                ActivityCompat.requestPermissions(this, new String[] { permissionName }, ringtoneType);
            }
            return;
        }

        // Maps this activity's codes to RingtoneManager types: 1 is ringtone, 2 is notification
        // and 3 is alarm. Any other code sets nothing.
        switch (ringtoneType)
        {
        case 1:
            setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setItemAsSound(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        // Cleared after the immediate path as well, so no waiting operation is left over.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True when the service is bound and holds a playlist sameAs this one, whether or not audio is
     * actually playing. Many handlers use it to decide whether the service or the activity's local
     * cursor acts.
     */
    private boolean isServicePlaying()
    {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Relative cache paths are mapped to real files by the cache service. Without the service, or
     * with a null or empty path, the file counts as missing.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Moves the playlist to the index and, if the adapter's playlist has a track there and the
     * service exists, hands the playlist to the service with auto-play off and starts the play
     * action for that index. A missing track or service leaves only the index changed.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The track is looked up in the adapter's playlist, so a track the adapter does not show
        // is never started.
        AudioTrackAdapter adapter = (AudioTrackAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obdetec.music.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so that the next setTrackTitle looks up the title view again.
            trackTitleView = null;
            // Without a bound service, the play intent is also used to bind. onServiceConnected
            // then refreshes the UI, so this method returns early.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Redraws the controls from the service. If the service holds this playlist, the seek bar is
     * enabled, its range and position come from the service and user drags seek the track.
     * Otherwise everything is reset to the "no track" state. The seek bar is looked up again each
     * time because onStop clears it.
     */
    private void updateNowPlayingUi()
    {
        // Restores the seekBar field after onStop set it to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServicePlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the displayed one only when nothing real is
                    // shown: no cached view, no statusText, or the "no track" text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());

                    int position = audioService.getPosition();
                    String timeText;
                    // A position of -1 means none is known, and the display falls back to 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows the total as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Polling starts only while the service is playing. progressRunnable then
                    // posts itself again every second.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                }
                else
                    seekBar.setProgress(0);

                // Only changes made by the user seek. setProgress calls from polling and
                // broadcasts report fromUser as false, so they never trigger a seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                // The buttons follow the service's actual playing state here, not the playlist
                // ownership alone.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // The "no track" state: disabled seek bar, zero times, play button shown, blink
            // stopped and list redrawn so no row looks active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The running flag keeps a second start from posting the runnable twice.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            if (!blinkTimer.running)
            {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.intervalMillis);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * The blink is stopped only once the elapsed-time view has been looked up. The view is made
     * visible again so it does not stay hidden at the end of a blink.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Fills the info dialog fields for a live stream. With real stream info, the title gains the
     * current song after a blank line and a five-line status block is built from the listener
     * counts and the bitrate. With null info or the ShoutcastInfo.empty() instance, only the track
     * title is shown.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        // The empty instance is detected by identity, so a different empty-looking info object
        // still takes the full path.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // For example, title "T" and current song "S" give "T", two line separators, then "S".
            // An empty current song leaves just "T".
            trackInfoTitle = info.getCurrentSong().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getCurrentSong()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so onPrepareDialog hides those rows for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from task listeners. The dialog work is posted to the handler so it runs on the
     * activity's thread. infoTask and trackInfoItem are cleared first so the state no longer shows
     * a fetch as pending.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        trackInfoItem = null;
        // Replaces the progress dialog with the info dialog. showingTrackInfo is set before
        // showDialog because onPrepareDialog skips filling the view while it is false.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    private static boolean isNowPlayingRefreshEnabled()
    {
        return true;
    }

    private static boolean isDebugLoggingEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isAutoPlayEnabled()
    {
        return false;
    }
    //endregion Methods

    //region Overrides
    @Override
    public void onClick(View view)
    {
        // Dispatches the control buttons by view id. Play, pause and stop go to the service as
        // action intents and need a bound service. Previous and next act on the service when it
        // holds this playlist and otherwise move the local cursor. The shuffle and repeat
        // indicators cycle modes and show a toast.
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the current playlist to the service and starts at its current index, or
            // at 0 if there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obdetec.music.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.obdetec.music.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service holds the playlist, it handles the move. Otherwise only the local
            // index changes and the list is redrawn, without starting playback. With no playlist
            // at all, an error toast is shown.
            if (isServicePlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isServicePlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, and confirms with a
            // toast.
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles the stored mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored. Anything else starts that track through
     * playTrackAt.
     */
    @Override
    public final void onTrackClick(int index)
    {
        if (index < 0)
            return;
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id is the track index.
     * onContextItemSelected uses those two values. An invalid index builds an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem track = playlist.getItem(index);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                // Track info is offered only when the track exists. Without it, the header falls
                // back to a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs telephony, which matches the check in setItemAsSound.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Inflates the options menu, pins the share item as an action when enabled, and keeps the
     * refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing disabled, the share item is removed altogether instead of being hidden.
        if (shareActionEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // Once the refresh item exists, a spinner that was requested earlier through
        // startProgressWhenReady is started on it.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Item ids carry the track index and group ids carry the action, as in
     * onCreateTrackContextMenu. Items with id -1 and unknown groups go to super. Handled groups
     * return true, and the actions that change playback also call the analytics helpers.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;

        int itemId = item.getItemId();
        // -1 is not a track index, so such items are not treated as track actions.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean beginStateChanging = false;
        switch (item.getGroupId())
        {
            // The sound entries first check the write-settings permission. If it is missing,
            // requestWriteSettings asks for it and resumes through onActivityResult. Otherwise
            // setSoundWithPermission checks the storage permission.
            case 1: // ringtone
            {
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(1, itemId);
                    else
                        requestWriteSettings(1, itemId);
                }
                break;
            }
            case 2: // notification sound
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, itemId);
                    else
                        requestWriteSettings(2, itemId);
                }
                break;
            }
            case 3: // alarm sound
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(3, itemId);
                    else
                        requestWriteSettings(3, itemId);
                }
                break;
            }
            // Records the track and shows the progress dialog. onPrepareDialog starts the actual
            // metadata fetch.
            case 6: // track info
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        track.stream.isLive();
                        trackInfoItem = track;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            // Shares a text description of the track through the system chooser. If describeItem
            // produced nothing, the text falls back to "listening to" with the activity title.
            case 4: // share
            {
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            String description = describeItem(track);
                            if (description.length() == 0)
                                description = getString(R.string.listening_to, StackActivityTitles.getTitle(this, activityIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            // Cancels only a track that is QUEUED or DOWNLOADING in the current cache map. The
            // request goes to FileDownloader with the URI, a timestamp and the cache file name.
            // The inner break leaves the switch.
            case 13: // cancel download
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        AudioCacheService cs = audioCacheService;
                        String uri = track.uri;
                        if (cs.cacheMap != null && uri != null && uri.length() > 0)
                        {
                            // A null cache map or an empty URI skips the cancel.
                            CacheItem.CacheState state = cs.cacheMap.getState(uri);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                            {
                                // Cancel the queued or running download
                                Intent i = new Intent("com.obdetec.music.FileDownloader.action.CANCEL", null, cs.getApplicationContext(), FileDownloader.class);
                                i.putExtra("com.obdetec.music.extra.FROM_URI", uri);
                                i.putExtra("com.obdetec.music.extra.TIMESTAMP", System.currentTimeMillis());
                                i.putExtra("com.obdetec.music.extra.AUDIO_CACHE_FILENAME", cs.currentFilename);

                                cs.startService(i);
                                break;
                            }
                        }
                    }
                }
                break;
            }
            // Live streams and tracks that cannot be cached are never downloaded. The bound cache
            // service is called directly; without it, a DOWNLOAD intent starts the service with
            // auto-play off.
            case 12: // download
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.stream.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(track.uri);
                        }
                        else
                        {
                            intent = new Intent("com.obdetec.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obdetec.music.extra.FROM_URI", track.uri);
                            intent.putExtra("com.obdetec.music.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Downloads the track and plays it when it is done. The play request is wrapped in a
            // PendingIntent to AudioService carrying the index, playlist id, manager prefix, title
            // and a nested PendingIntent that loads this playlist file, so it can run later
            // without this activity.
            case 11: // download and play
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.stream.isLive())
                    {
                        // The play intent and the nested load intent each take their own
                        // RequestCodes value, because PendingIntents that differ only in their
                        // extras would otherwise collide.
                        int requestCode = RequestCodes.next();

                        // Build a PendingIntent that plays this track once it is downloaded
                        String trackTitle = track.title;

                        Intent playIntent = new Intent("com.obdetec.music.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.obdetec.music.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.obdetec.music.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.obdetec.music.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.obdetec.music.extra.PLAYLIST_MANAGER_PREFIX", Audio594500_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.obdetec.music.extra.TITLE", trackTitle);
                        // The nested load intent lets the service read the saved playlist file
                        // before it plays the track.
                        Intent loadIntent = Audio594500_PlaylistManager.createLoadIntent(this, "Audio594500_playlist.json");
                        playIntent.putExtra("com.obdetec.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Without a PendingIntent, a toast reports the failure and the method
                        // returns before the analytics helpers run.
                        PendingIntent clickIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (clickIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(track.uri, false, true, clickIntent);
                            }
                            else
                            {
                                intent = new Intent("com.obdetec.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obdetec.music.extra.FROM_URI", track.uri);
                                intent.putExtra("com.obdetec.music.extra.AUTOPLAY", true);
                                intent.putExtra("com.obdetec.music.extra.AUTOPLAY_INTENT", clickIntent);
                                startService(intent);
                            }
                            beginStateChanging = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: // delete download
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(track.uri);
                        }
                        else
                        {
                            intent = new Intent("com.obdetec.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obdetec.music.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: // play
            {
                playTrackAt(itemId);
                beginStateChanging = true;
                break;
            }
            // Pause and stop act only when the service holds this playlist and the index is
            // selectable. Auto-play is turned off before the action is sent.
            case 16: // pause
            {
                if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist())
                        && playlist.isSelectable(itemId))
                {
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: // stop
            {
                if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist())
                        && playlist.isSelectable(itemId))
                {
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // When the service holds this playlist and the track is selectable, the player seeks
            // to 0 and the track's cached progress is reset. Otherwise only the cached progress is
            // reset. The list is redrawn only when something changed.
            case 18: // reset progress
            {
                if (audioService != null && playlist != null)
                {
                    boolean playlistChanged = false;
                    // Both branches reset the cached progress through playlist.uriAt, which needs
                    // the cache service.
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isSelectable(itemId))
                    {
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        // Reset the cached progress if this is the current item
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.uriAt(itemId), 0);
                        }
                        playlistChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.uriAt(itemId), 0);
                        playlistChanged = true;
                    }

                    if (playlistChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        if (beginStateChanging)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens. An unexpected repeat mode falls back to the "off" item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null)
            {
                Playlist.PlaybackOrder order = getShuffleMode();
                int id = order == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu items. Any item not marked processed goes on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
        // Refresh saves the list position and player state first, then asks the manager to rebuild
        // the playlist, which brings up the spinner.
        case R.id.refresh:
            // Save the list position and playback state
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            processed = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                // Updates the indicator icons
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                // Updates the indicator icons
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                // Updates the indicator icons
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;
        case R.id.stop:
            processed = true;
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        // The share text prefers the service's current title, plus its URI for remote items.
        // Without a service track, it describes the playlist's current item. If both give nothing,
        // it falls back to "listening to" with the activity title.
        case R.id.share:
            String description = "";
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    description = getString(R.string.listening_to, title);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (description.length() > 0)
                        description += " ";
                    description += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.currentIndex() != -1)
                description = describeItem(playlist.currentItem());
            if (description.length() == 0)
                description = getString(R.string.listening_to, StackActivityTitles.getTitle(this, activityIndex));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);
            processed = true;
            break;
        // The shuffle items apply the mode without a toast. processed stays false, so the item is
        // also passed to super.
        case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            }
            break;
        case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
            }
            break;
        default:
            break;
        }

        if (!processed)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Creates the two dialogs once. After that, showDialog reuses them until removeDialog drops
     * them.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        // The info dialog wraps the inflated trackInfoView. OK and cancel both clear
        // showingTrackInfo, so a later restart does not reopen it.
        case DIALOG_TRACK_INFO:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            };

            return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(onCancelListener).create();
        }
        // An indeterminate progress dialog. Cancelling it stops a running task, forgets the
        // pending item and removes the dialog, but only when a task exists.
        case DIALOG_TRACK_INFO_PROGRESS:
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        Audio594500.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            };
            dialog.setOnCancelListener(onCancelListener);

            return dialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on each showDialog. For the info dialog it fills the rows from the track info fields.
     * For the progress dialog it starts fetching metadata for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            // The info dialog is filled only while showingTrackInfo is true. The code paths that
            // show it set the flag before calling showDialog.
            if (!showingTrackInfo)
                return;

            if (trackInfoView != null)
            {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each of the artist, album, year, stream and description sections shows its
                // heading, divider and text only when the text is non-empty, and hides all three
                // otherwise.
                View lineView, labelView;
                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view has been laid out
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known. trackInfoScrollY is restored from the instance
                            // state, or reset to 0 for a new dialog.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        break;
                    }
                }
                else
                {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;
        }
        case DIALOG_TRACK_INFO_PROGRESS:
        {
            // A live stream fetches stream info unless its URI matches lastBadHtml, in which case
            // empty info is shown. Other tracks fetch metadata from the bundled file for assets,
            // or from the URI otherwise.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // isLive decides between stream info and file metadata. Both routes end in showing
                // the info dialog.
                if (item.stream.isLive())
                {
                    if (differsFromLastBad(item.uri))
                    {
                        trackInfoItem = item;

                        ShoutcastInfoTask.Listener taskListener = new ShoutcastInfoTask.Listener()
                        {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        };
                        // The listener calls showTrackInfo, which posts to the handler, so the
                        // task may call it from any thread.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(taskListener);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                        showTrackInfo(item, ShoutcastInfo.empty());
                }
                else
                {
                    // Both metadata routes deliver through one listener. It falls back to the
                    // item's title when the metadata has none, clears the stream text and shows
                    // the info dialog on the handler thread.
                    trackInfoItem = item;

                    final TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(final MetadataReceiver metadata)
                        {
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0
                                                ? metadata.title : item.title;
                                        trackInfoArtist = metadata != null ? metadata.artist : null;
                                        trackInfoAlbum = metadata != null ? metadata.album : null;
                                        trackInfoYear = metadata != null ? metadata.year : null;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                        }
                    };

                    // Asset tracks are opened from the APK assets and read by LocalTrackInfoTask.
                    // Other tracks go to RemoteTrackInfoTask with their URI.
                    if (item.isAsset())
                    {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(metadataListener);
                        infoTask = task;

                        AssetFileDescriptor assetFileDescriptor = null;
                        try
                        {
                            String pathName = null;

                            String itemUri = item.uri;
                            String folder = playlist.folder;
                            // An empty or null folder uses the URI as the asset path. For example,
                            // folder "music" and URI "a.mp3" give "music/a.mp3".
                            if (folder == null || ("".equals(folder)))
                                pathName = itemUri;
                            else
                                pathName = folder + "/" + itemUri;
                            assetFileDescriptor = getAssets().openFd(pathName);
                            task.execute(assetFileDescriptor);
                        }
                        catch (IOException ex)
                        {
                            // If the asset cannot be opened, the code still leaves the progress
                            // state and shows the info dialog with the track's own title and
                            // description.
                            ex.printStackTrace();

                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                        }
                    }
                    else
                    {
                        // The task is kept in infoTask so that cancelling the progress dialog or
                        // onDestroy can stop it.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(metadataListener);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // With no pending item there is nothing to fetch, so the progress dialog
                        // is removed on the next pass of the handler's queue.
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            break;
        }
        default:
            break;
        }
    }

    /**
     * Uses the same activity_000_classes array as the activityIndex lookup in onCreate.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Passes the "material" string to the shared static NavigationHelper.
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    //endregion Overrides

    //region Sound helpers
    private String describeItem(AudioItem item)
    {
        // Builds "title (artist, album, year)" and leaves out empty parts. For example, title "T",
        // no artist, album "B" and year "Y" give "T (B, Y)". Remote items add their URI after a
        // space. Without a title, the URI alone is used. The result is always wrapped in the
        // "listening to" string.
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showArtist || showAlbum || showYear)
                {
                    // title (artist, album, year)
                    title += " (";
                    if (showArtist)
                    {
                        title += artist;
                        if (showAlbum)
                            title += ", " + album;
                        if (showYear)
                            title += ", " + year;
                    }
                    else if (showAlbum)
                    {
                        title += album;
                        if (showYear)
                            title += ", " + year;
                    }
                    else if (showYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items add their URI so the shared text points at the source.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                description = title;
            }
            else
            {
                // With no title and no URI, the description stays empty before it is wrapped.
                String reference = item.uri;
                if (reference != null && reference.length() > 0)
                    description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Sets a playlist track as a ringtone, notification or alarm sound through SetRingtoneService.
     * External storage must be mounted read-write, the index must be valid and the track must not
     * be a live stream. Ringtones also need telephony. Each failed check shows a toast, and those
     * toasts name the sound type.
     */
    private void setItemAsSound(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        // A read-only mount fails this check, unlike in CacheSyncTask.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem currentItem = null;
                if (playlist.isValidIndex(index))
                    currentItem = playlist.getItem(index);
                if (currentItem != null)
                {
                    if (currentItem.stream.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the ringtone type needs telephony. Notification and alarm sounds
                        // work without it.
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The service gets the track, the playlist folder and the
                            // RingtoneManager type, and does the actual work. Its broadcasts go to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obdetec.music.SetRingtoneService.AUDIO_ITEM", currentItem);
                            intent.putExtra("com.obdetec.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.obdetec.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the display name for one of the three RingtoneManager types. Callers in this
     * activity pass only those three, and any other value throws.
     */
    private String getSoundTypeName(int type)
    {
        String name = "";
        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    //endregion Sound helpers

    //region Helpers
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio594500_activity_title);
    }

    /**
     * Always returns "audio_event", built from the activity type text.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * If the refresh item exists, its action view becomes the spinner at once. Otherwise
     * startProgressWhenReady makes onCreateOptionsMenu start it later.
     */
    private void startRefreshProgress()
    {
        boolean startProgress = true;

        // The flag is cleared when the spinner starts immediately, so onCreateOptionsMenu does not
        // start it a second time.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgress = false;
        }

        startProgressWhenReady = startProgress;
    }

    /**
     * Clears both the spinner and the deferred request, so a later menu rebuild does not bring it
     * back.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        startProgressWhenReady = false;
    }

    /**
     * SEQUENTIAL resets the icon and tints it with the muted indicator color. SHUFFLE keeps the
     * icon and tints it with the accent, so only the color shows that shuffle is on.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat-one gets its own icon. OFF and ALL_TRACKS share the plain repeat icon, and the accent
     * tint tells them apart. The last setColorFilter sets the tint that is shown.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Attaches the adapter on first use, or gives the existing one the current playlist, and
     * scrolls to the saved list position. When the service is bound, it then runs a pending
     * auto-play. A service that is started plays at once. A paused service plays only if it holds
     * a different playlist, so a paused track of this playlist is not restarted.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        // The activity is passed as context, click listener and context menu listener.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioTrackAdapter(this, this, this, playlist));
        }
        else
        {
            AudioTrackAdapter adapter = (AudioTrackAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState. Without a saved value the list scrolls to row
        // 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                // An explicit launch track is consumed in this path even if neither service state
                // allowed it to play.
                if (autoPlayTrack >= 0)
                {
                    boolean needReload = !playlist.sameAs(audioService.getPlaylist());
                    if (audioService.isStarted())
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    else if (audioService.isPaused())
                    {
                        if (needReload)
                            playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (!autoPlayPending)
                {
                    // With nothing pending, the method returns without touching the flag.
                    return;
                }
                else
                {
                    boolean needReload = !playlist.sameAs(audioService.getPlaylist());
                    if (audioService.isStarted())
                    {
                        playTrackAt(0);
                    }
                    else if (audioService.isPaused())
                    {
                        if (needReload)
                            playTrackAt(0);
                    }
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * A null URI never counts as different, so callers treat it like the stored URI and skip the
     * fetch.
     */
    private boolean differsFromLastBad(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }
    //endregion Helpers
}
