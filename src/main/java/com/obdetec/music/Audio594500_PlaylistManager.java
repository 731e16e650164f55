/*
 * Background worker that loads a playlist from a private file, expands the current playlist with
 * four string-array resources, and saves the current playlist. Each job is requested by an intent
 * action and reported through local broadcasts. IntentService runs onHandleIntent for one intent
 * at a time on a worker thread. onStartCommand runs on the main thread before the intent is
 * queued, so a cancel intent can flag the running store or builder at once. Progress is kept in
 * the status field and in a shared preference file, which lets static helpers query it from any
 * context. Expand and save read the static currentPlaylist, and load and expand replace it.
 */
package com.obdetec.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.obdetec.music.Playlist.Builder;
import com.obdetec.music.Playlist.PlaylistStore;
import com.obdetec.music.Playlist.PlaylistStore.StoreState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio594500_PlaylistManager extends IntentService {
	public Audio594500_PlaylistManager() {
		super("Audio594500_PlaylistManager");
		// Status starts UNKNOWN but reaches the preference file only through setStatus, so until
		// then getStatus returns whatever an earlier instance last stored.
		status = PlaylistStatus.UNKNOWN;
	}
	
	// Last playlist that was loaded, expanded or set.
	private static Playlist currentPlaylist;
	
	// Kept so that loading or expanding can be cancelled.
	private volatile PlaylistStore playlistStore;
	/**
	 * volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Builder playlistExpander;
	
	// Status of loading, expanding or saving.
	private volatile PlaylistStatus status;
	
	/**
	 * Set only by a cancel intent and never cleared in this class, so once set it makes every
	 * later load or expand on this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate; every broadcast here goes through it, so receivers must register with
	 * LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Name of the shared preference file that holds the status.
	private static final String PREFERENCES_NAME = "com.obdetec.music.Audio594500.PlaylistManager";
	
	// Actions.
	private static final String ACTION_PREFIX = "com.obdetec.music.Audio594500.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";	// Loads a playlist from a file.
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";	// Creates a playlist by expanding the currently loaded base playlist. Raises a Broadcast when done.
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	// Saves the current playlist to a file.
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";	// Cancels a current playlist loading or expanding process.

	// Broadcasts.
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	// Extras.
	public static final String EXTRA_PREFIX = "com.obdetec.music.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";	// Maximum age of the playlist file to load.
	
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio594500_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so a file of any age is accepted. An
		// intent lacking this extra gets the one-day default in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Returns a playlist only when the store finished without cancellation or failure and the file
	 * is young enough. Every other path returns null, with the reason left in status; a successful
	 * load also notifies AudioService before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		playlistStore = new PlaylistStore();
		if (playlistStore != null) {
			try {
				// now is taken before reading, so the time the read takes is not counted in the
				// file's age.
				long now = System.currentTimeMillis();
				// A cancel from onStartCommand can set the store to CANCELLED during this call.
				// That case, and a FAILED state without an exception, returns null and leaves
				// status as it was.
				playlistStore.load(this, filename);
				// Deserialized object only valid if the process above completed normally.
				if (!playlistStore.isCancelled() && playlistStore.state != StoreState.FAILED) {
					long age = now - playlistStore.timestamp;
					// Example: a one-day limit and a timestamp two hours ago pass. A future
					// timestamp gives a negative age and is STALE unless the limit is zero or
					// less.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						// Useable.
						playlist = new Playlist(playlistStore, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// Too old.
						setStatus(PlaylistStatus.STALE);	
					}
				}
			} catch (FileNotFoundException nf_ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus preferenceFileStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The value comes from the preference file, not a field, so it reflects the last setStatus
		// of any instance. valueOf throws IllegalArgumentException if the stored text is not a
		// PlaylistStatus name.
		if (settings != null && settings.contains("STATUS")) preferenceFileStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return preferenceFileStatus;
	}
	
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	
	// Saves the playlist to a private file. Status is saved in a shared preference file.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty argument is reported as ERROR_SAVING with an error broadcast, and
		// nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Incomplete parameters.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		playlistStore = new PlaylistStore(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.state = StoreState.SAVING;
			DataOutputStream outputStream = null;
			// The inner catch only marks the store FAILED and rethrows. The outer catch logs the
			// error, and control falls through to ERROR_SAVING and the error broadcast; the
			// success path returns before them.
			try {
				outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				playlistStore.write(outputStream);
				playlistStore.state = StoreState.DONE;
			} catch (IOException ex) {
				playlistStore.state = StoreState.FAILED;
				throw ex;
			}
			finally {
				// close runs even when flush throws, and an exception from either reaches the
				// outer catch.
				if (outputStream != null) { try { outputStream.flush(); } finally { outputStream.close(); } }
			}
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);	// Broadcast Action.
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	// Save status to Shared Preference file.
	private void setStatus(PlaylistStatus s) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// a getStatus call right after sees the new value.
		status = s;
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);	// Broadcast Action.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the kind of failure from this name, so callers set the status before
		// calling.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static boolean isExpanding(ContextWrapper context) { return (getStatus(context) == PlaylistStatus.EXPANDING); }
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus preferenceFileStatus = getStatus(context);
		return (preferenceFileStatus == PlaylistStatus.LOADING || preferenceFileStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus preferenceFileStatus = getStatus(context);
		return (preferenceFileStatus == PlaylistStatus.SAVING || preferenceFileStatus == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate always runs before onHandleIntent, so the manager exists for every broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// Don't interrupt ongoing saving.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.state == StoreState.LOADING || playlistStore.state == StoreState.SAVING)) {
			playlistStore.state = StoreState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.state == Builder.ExpanderState.PENDING || playlistExpander.state == Builder.ExpanderState.EXPANDING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load a playlist from the given file.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only to intents lacking the extra; createLoadIntent
				// always sets it to 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist result = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the load because a cancel can arrive while it
				// runs. A cancelled load is reported as an error broadcast, not as NOT_LOADED.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (result == null) {
					// Carries the status, so receivers can tell not found, stale and read errors
					// apart.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);	// Broadcast Action.
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				else {
					if (result != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);	// Broadcast Action.
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = result;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expand the currently loaded playlist using the four given string array resources.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				Playlist playlist = null;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// Kept so error broadcasts can name the base playlist after building.
					String basePlaylistId = oldPlaylist.id;
					// Parameters.
					int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);	// Used if Playlist is to be saved after Expanding.
					// An empty filename turns off saving after expanding. A missing one does not,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else {
						if (oldPlaylist != null) {
							Resources res = this.getResources();
							if (res != null) {
								playlistExpander = new Builder(oldPlaylist.id, oldPlaylist.title);
								if (playlistExpander != null) {
									// A missing resource extra defaults to 0. getStringArray
									// throws Resources.NotFoundException for an id it cannot find,
									// so callers must supply all four ids.
									final String[] aFiles = res.getStringArray(filesResourceID);
									final String[] aTitles = res.getStringArray(titlesResourceID);
									final String[] aDescriptions = res.getStringArray(descriptionsResourceID);
									final String[] aTrackTypes = res.getStringArray(trackTypesResourceID);
									// The builder starts from the base playlist's id, title and
									// these settings. expand receives the four arrays, and build
									// produces the new playlist.
									playlistExpander.priority = oldPlaylist.priority;
									playlistExpander.openPositionMax = oldPlaylist.openPositionMax;
									playlistExpander.shoutcasts = oldPlaylist.shoutcasts;
									playlistExpander.subfolderNames = oldPlaylist.subfolderNames;
									playlist = playlistExpander.expand(aFiles, aTitles, aDescriptions, aTrackTypes).build();
								}
							}
						}
					}
					// Cancellation is tested before the null result, so a cancelled build reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					}
					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the base playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);	// Broadcast Action.
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving runs on this same worker thread after the EXPANDED broadcast, so
						// its SAVING and later statuses replace EXPANDED.
						if (saveAfterExpanding) this.savePlaylist(playlist, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here, onStartCommand will handle it.
			}
		}
	}
	

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the intent is queued, so these flags reach a
				// job already running in onHandleIntent.
				cancelled = true;
				if (playlistStore != null) playlistStore.state = StoreState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
