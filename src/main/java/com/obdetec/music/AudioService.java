package com.obdetec.music;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of one playlist with a MediaPlayer. The screen binds to it to read the player
 * state and hand over playlists, and sends it the play, pause, stop, previous and next actions
 * through startService. Every change is reported with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.obdetec.music.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.obdetec.music.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.obdetec.music.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.obdetec.music.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.obdetec.music.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.obdetec.music.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.obdetec.music.extra.PLAYER_TYPE";

    // The running instance, for the playlist manager's static calls from its worker thread.
    private static volatile AudioService instance;

    // Where the next track starts, in ms. Used by one start only, so the track after it starts
    // from the beginning.
    public int startOffset;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem playerItem;   // the item the player is on; null while stopped
    private PlayerState state = PlayerState.Stopped;
    private boolean autoPlay;
    private WifiManager.WifiLock wifiLock;
    private LocalBroadcastManager broadcastManager;

    //region Life cycle
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind, whatever its action, gets the same local binder.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            if (playlist != null)
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.currentIndex()));
        }
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null && playlist.moveToPrevious())
                startItem(playlist.currentItem());
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
                startItem(playlist.currentItem());
        }
        // Nothing is replayed after the process is killed; the screen starts playback again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (instance == this)
            instance = null;
        stop();
        super.onDestroy();
    }
    //endregion Life cycle

    //region Actions
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
    //endregion Actions

    //region Playlist
    public Playlist getPlaylist()
    {
        return playlist;
    }

    // Replaces the playlist without touching the player: the item being played keeps playing,
    // and the next advance follows the new playlist's cursor.
    public void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
        if (playlist == null)
            return;
        playlist.playerState = state;

        // Auto play is used once, so a later hand-over (a reload or an expand) does not restart a
        // player the user stopped.
        if (autoPlay && state == PlayerState.Stopped)
        {
            autoPlay = false;
            AudioItem item = playlist.currentItem();
            if (item != null)
                startItem(item);
        }
    }

    public void setAutoPlay(boolean enabled)
    {
        autoPlay = enabled;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // The playlist applies the mode when it advances, so that is where it is kept.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.PlaybackOrder getPlaybackOrder()
    {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    // The playlist manager calls these two from its worker thread.
    public static void onPlaylistLoaded(Playlist loaded)
    {
        adoptIfIdle(loaded);
    }

    public static void onPlaylistExpanded(Playlist base)
    {
        adoptIfIdle(base);
    }

    // A service without a playlist takes this one. A service that has one keeps it; the screen
    // hands over the new list itself when it gets the manager's broadcast.
    private static void adoptIfIdle(final Playlist newPlaylist)
    {
        final AudioService service = instance;
        if (service == null || newPlaylist == null)
            return;

        // The service's fields belong to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (instance == service && service.playlist == null)
                    service.setPlaylist(newPlaylist);
            }
        });
    }
    //endregion Playlist

    //region Player state
    // The item being played or prepared, otherwise the playlist's current item.
    public AudioItem getCurrentItem()
    {
        if (playerItem != null)
            return playerItem;
        return playlist != null ? playlist.currentItem() : null;
    }

    public String getTrackTitle()
    {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    public PlayerState getPlayerState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStarted()
    {
        return state == PlayerState.Preparing || state == PlayerState.Playing;
    }

    public boolean isStreaming()
    {
        return player != null && playerItem != null && (playerItem.stream.isLive() || playerItem.isRemote());
    }

    // A prepared player is on an item, so position and duration are known.
    public boolean hasTrack()
    {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    public int getPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        // A live stream has no end, whatever the player reports.
        if (!hasTrack() || playerItem.stream.isLive())
            return -1;
        return player.getDuration();
    }

    public void seekTo(int ms)
    {
        // Seeking is only valid on a prepared player. The screen may ask while stopped or
        // preparing, for example when it resets a track's progress.
        if (!hasTrack())
            return;
        player.seekTo(ms);
        broadcastPosition(ms);
    }
    //endregion Player state

    //region Playback
    private void play(int index)
    {
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        playlist.setCurrentIndex(index);

        // The same item is resumed when paused and left alone when already started, so a second
        // play request (auto play, then the screen's own intent) does not restart it.
        if (player != null && AudioItem.sameItem(item, playerItem))
        {
            if (state == PlayerState.Paused)
            {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startItem(item);
    }

    private void pause()
    {
        // A preparing player cannot be paused; only a playing one is.
        if (state == PlayerState.Playing && player != null)
        {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        playerItem = null;
        setState(PlayerState.Stopped);
    }

    private void startItem(AudioItem item)
    {
        if (item == null)
        {
            stop();
            return;
        }
        boolean trackChanged = !AudioItem.sameItem(item, playerItem);

        releasePlayer();
        playerItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                AssetFileDescriptor fd = getAssets().openFd(assetPath(item));
                try
                {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally
                {
                    // The player keeps its own duplicate of the descriptor.
                    fd.close();
                }
            }
            else
                player.setDataSource(item.uri);
        }
        catch (IOException | IllegalArgumentException e)
        {
            // IllegalArgumentException is what MediaPlayer throws for a URI it cannot use.
            fail(item, e.getMessage());
            return;
        }

        // Keeps Wi-Fi awake while the audio comes over the network.
        if (item.isRemote())
            acquireWifiLock();

        setState(PlayerState.Preparing);
        if (trackChanged)
            broadcast(new Intent("com.obdetec.music.broadcast.TRACK_CHANGED"));
        Intent text = new Intent("com.obdetec.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.obdetec.music.extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcast(text);

        player.prepareAsync();
    }

    // Asset items are relative to the playlist's folder; no folder means the assets root.
    private String assetPath(AudioItem item)
    {
        String folder = playlist != null ? playlist.folder : null;
        if (folder == null || folder.length() == 0)
            return item.uri;
        return folder + "/" + item.uri;
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
    }

    private void acquireWifiLock()
    {
        if (wifiLock == null)
        {
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null)
                return;
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
            // One release in releasePlayer must free it however many tracks acquired it.
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    // Stops, then reports the failure. In this order the screen blanks the title for the stop
    // first and then shows the message in its place.
    private void fail(AudioItem item, String detail)
    {
        String message = getString(R.string.error_unable_to_play, item != null && item.title != null ? item.title : getString(R.string.this_track));
        if (detail != null && detail.length() != 0)
            message += ": " + detail;
        stop();
        Intent intent = new Intent("com.obdetec.music.broadcast.ERROR");
        intent.putExtra("com.obdetec.music.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }
    //endregion Playback

    //region MediaPlayer callbacks
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A released player may still deliver a queued callback.
        if (mp != player)
            return;

        int offset = startOffset;
        startOffset = 0;
        if (offset > 0)
            mp.seekTo(offset);
        mp.start();
        setState(PlayerState.Playing);
        if (offset > 0)
            broadcastPosition(offset);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player)
            return;

        // The playlist decides what follows: repeat one, repeat all, shuffle order, or the end.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED))
            startItem(playlist.currentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning true keeps MediaPlayer from also calling onCompletion.
        if (mp != player)
            return true;
        fail(playerItem, "error " + what + " (" + extra + ")");
        return true;
    }
    //endregion MediaPlayer callbacks

    //region Broadcasts
    private void setState(PlayerState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;

        Intent intent = new Intent("com.obdetec.music.broadcast.STATE_CHANGED");
        intent.putExtra("com.obdetec.music.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void broadcastPosition(int ms)
    {
        Intent intent = new Intent("com.obdetec.music.broadcast.POSITION_CHANGED");
        intent.putExtra("com.obdetec.music.extra.SEEK_POSITION", ms);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
    //endregion Broadcasts
}
