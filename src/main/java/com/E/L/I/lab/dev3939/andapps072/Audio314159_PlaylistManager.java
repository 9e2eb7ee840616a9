package com.E.L.I.lab.dev3939.andapps072;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.E.L.I.lab.dev3939.andapps072.Playlist.PlaylistBuilder;
import com.E.L.I.lab.dev3939.andapps072.Playlist.PlaylistFileStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314159_PlaylistManager extends IntentService {

	// IntentService action intent to load playlist data from a file
	public static final String LOAD_ACTION =
			"com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.action.LOAD";
	// IntentService action intent to expand a playlist by generating track list data
	public static final String EXPAND_ACTION =
			"com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.action.EXPAND";
	// IntentService action intent to save playlist data to a file
	public static final String SAVE_ACTION =
			"com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.action.SAVE";
	// IntentService action intent to cancel loading or expanding
	public static final String CANCEL_ACTION =
			"com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.action.CANCEL";
	// IntentService extra containing a file name
	public static final String FILENAME_EXTRA =
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME";
	// IntentService extra containing the maximum age in milliseconds before a stored playlist 
	// is considered stale
	public static final String STALE_TIME_EXTRA = 
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// IntentService extra containing a resource ID for the track list file
	public static final String FILES_RESOURCE_EXTRA = 
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILES_RES_ID";
	// IntentService extra containing a resource ID for the track title list file
	public static final String TITLES_RESOURCE_EXTRA = 
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TITLES_RES_ID";
	// IntentService extra containing a resource ID for the track description list file
	public static final String DESCRIPTIONS_RESOURCE_EXTRA = 
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// IntentService extra containing a resource ID for the track type list file
	public static final String TRACK_TYPES_RESOURCE_EXTRA = 
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// IntentService extra containing the ID of a playlist
	public static final String PLAYLIST_ID_EXTRA =
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.PLAYLIST_ID";
	// IntentService extra containing instructions to write a generated playlist to a file
	public static final String SAVE_AFTER_EXPANDING_EXTRA =
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// IntentService extra containing the service's current status
	public static final String STATUS_EXTRA =
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.STATUS";
	// IntentService broadcasts to report the status or result of operations
	public static final String ERROR_BROADCAST =
			"com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.broadcast.ERROR";
	/**
	 * Sent with FILENAME_EXTRA after a successful load; the playlist itself is passed through
	 * setCurrentPlaylist, not in the intent.
	 */
	public static final String PLAYLIST_LOADED_BROADCAST =
			"com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading neither failed with cancellation nor yielded data; STATUS_EXTRA tells
	 * apart STALE, NOT_FOUND and ERROR_LOADING.
	 */
	public static final String PLAYLIST_NOT_LOADED_BROADCAST =
			"com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST =
			"com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST =
			"com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// IntentService default playlist data expiration period (1 day = 86400000 milliseconds)
	public static final long DEFAULT_MAX_AGE = 86400000l;
	// Shared preferences category name
	public static final String PLAYLIST_MANAGER_PREFS =
			"com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager";
	// Shared preferences key name for status value
	public static final String STATUS_KEY = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set once by a cancel request and never reset, so every later load or expand on this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistFileStore loader;
	private volatile PlaylistBuilder expander;
	
	/**
	 * Static so the playlist outlives a single service instance and can be read by other classes
	 * in the package.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Get the playlist currently held by the service.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}
	
	/**
	 * Set the playlist currently held by the service.
	 * 
	 * @param currentPlaylist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		
		Audio314159_PlaylistManager.currentPlaylist = currentPlaylist;
		
	}
	
	/**
	 * Get the last recorded status of the service from shared preferences.
	 * 
	 * @param channelStorage the application context whose shared preferences will be read
	 * @return the last recorded status of the service
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper channelStorage) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status is kept in shared preferences so callers can query it without binding to the
		// service.
		SharedPreferences prefs = channelStorage.getSharedPreferences(PLAYLIST_MANAGER_PREFS, 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// valueOf throws if the stored name is not a PlaylistStatus constant, for example
			// after a constant is renamed.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
		
	}
	
	/**
	 * Determine whether the service is currently expanding a playlist.
	 * 
	 * @param channelStorage the application context to use to access stored status data
	 * @return true if the playlist manager is currently expanding a playlist, false otherwise
	 */
	static boolean isExpanding(ContextWrapper channelStorage) {
		
		return (getStoredStatus(channelStorage) == PlaylistStatus.EXPANDING);
		
	}
	
	/**
	 * Determine whether the service is currently loading or expanding a playlist.
	 * 
	 * @param channelStorage the application context to use to access stored status data
	 * @return true if the playlist manager is currently loading or expanding a playlist
	 * false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper channelStorage) {
		
		PlaylistStatus status = getStoredStatus(channelStorage);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		
	}
	
	/**
	 * Determine whether the service is currently saving or expanding a playlist.
	 * 
	 * @param channelStorage the application context to use to access stored status data
	 * @return true if the playlist manager is currently saving or expanding a playlist
	 * false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper channelStorage) {
		
		PlaylistStatus status = getStoredStatus(channelStorage);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		
	}
	
	/**
	 * Constructor.  Simply calls the superclass constructor with the current class name as the
	 * thread name.
	 */
	public Audio314159_PlaylistManager() {
		
		super("Audio314159_PlaylistManager");
		
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
	}
	
	@Override
	public void onDestroy() {
		
		// Cancel any running items
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistFileStore.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Set status for the load action
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A missing extra gives one day; zero or a negative value disables the staleness
				// check in loadPlaylist.
				final long maxAge = intent.getLongExtra(STALE_TIME_EXTRA, DEFAULT_MAX_AGE);
				if (filename == null || "".equals(filename)) {
					// Empty filename - game over
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a loaded result, so a playlist read before the cancel
					// arrived is dropped.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Loading or expanding has been cancelled - return no playlist
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Loading failed or did not yield any data - return no playlist
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing loaded.
						notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
						notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
						sendBroadcast(notLoadedIntent);
					} else {
						// Loading was successful - return a playlist
						Intent loadIntent = new Intent();
						loadIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						loadIntent.putExtra(FILENAME_EXTRA, filename);
						sendBroadcast(loadIntent);

					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// A missing resource extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(FILES_RESOURCE_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RESOURCE_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESOURCE_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESOURCE_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					boolean shouldSaveAfterProcessing = false;
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					if (!"".equals(filename)) {
						shouldSaveAfterProcessing = 
								intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
	 				} else if (currentPlaylist != null) {
	 					Resources resources = getResources();
						if (resources != null) {
	 						expander = new PlaylistBuilder(currentPlaylist.id, 
	 								currentPlaylist.name);
	 						if (expander != null) {
	 							String[] trackFiles = resources.getStringArray(filesResId);
	 							String[] trackTitles = resources.getStringArray(titlesResId);
	 							String[] trackDescriptions = resources.getStringArray(descriptionsResId);
	 							String[] trackTypes = resources.getStringArray(trackTypesResId);
	 							expander.sourcePath = currentPlaylist.sourcePath;
	 							expander.folder = currentPlaylist.folder;
	 							expander.description = currentPlaylist.description;
	 							// The expander shares the current playlist's track list rather
	 							// than a copy.
	 							expander.tracks = currentPlaylist.tracks;
	 							playlist = expander.addTracks(trackFiles, trackTitles, 
	 									trackDescriptions, trackTypes)
	 									.build();
	 						}
						}
					}
					// A null expander here means no expansion ran, so playlist is still null and
					// an error is reported, unless the cancel was already reported above.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Expanding was cancelled before it began
					} else if (expander == null || !expander.isCancelled()) {
						if (playlist == null) {
							// No playlist created - error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								// Successful
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								sendBroadcast(expandedIntent);
							}
							if (shouldSaveAfterProcessing) {
								// Saving runs on this worker thread after the expanded broadcast,
								// so receivers may see EXPANDED before SAVED.
								savePlaylist(playlist, filename);
							}
						}
					} else {
						// Expanding has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Saves whatever playlist was last loaded or expanded; with none, ERROR_SAVING is
				// broadcast.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Handled in onStartCommand()
			}
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread at once, while
			// onHandleIntent would only run after queued work finished.
			if (CANCEL_ACTION.equals(action)) {
				// Cancel any running items
				cancelled = true;
				if (status != PlaylistStatus.SAVING && loader != null) {
					// Marking the loader cancelled lets a load in progress stop and makes the LOAD
					// branch report CANCELLED_LOADING. As in onDestroy, a save being written is not
					// cancelled.
					loader.state = PlaylistFileStore.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}
		
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
		
	}
	
	/**
	 * Load a stored playlist data file using PlaylistFileStore.
	 * 
	 * @param filename the file name to attempt to load data from
	 * @param maxAge the maximum age in milliseconds before the playlist is considered stale
	 * @return a Playlist generated from the stored data, null if loading was unsuccessful or
	 * the playlist is stale 
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		loader = new PlaylistFileStore();
		if (loader != null) {
			try {
				// The time is taken before loading so a slow read does not make the file look
				// older.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a default max age of 86400000, a file modified 90000000 ms ago
					// is STALE; a negative age, meaning a modified time in the future, is also
					// treated as stale.
					long playlistAge = timeNow - loader.savedTimeMillis; 
					if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
		
	}
	
	/**
	 * Save a playlist to a file.
	 * 
	 * @param playlist the playlist to save
	 * @param filename the file name to use for the playlist data file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel marks this saving store instead of the
			// earlier loader.
			loader = new PlaylistFileStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(FILENAME_EXTRA, filename);
				sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If we got here, an exception has been thrown or one of the parameters was null.  
		// Either way, it's an error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}
	
	/**
	 * Set the service's status
	 * 
	 * @param status the service's current status
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		SharedPreferences statusStorage = getSharedPreferences(PLAYLIST_MANAGER_PREFS, 
				Context.MODE_PRIVATE);
		if (statusStorage != null) {
			SharedPreferences.Editor statusStorageEdit = statusStorage.edit();
			if (statusStorageEdit != null) {
				statusStorageEdit.putString(STATUS_KEY, status.name());
				// commit writes synchronously so the stored status is up to date before the
				// broadcast that follows.
				statusStorageEdit.commit();
			}
		}
		
	}
	
	/**
	 * Broadcast an error together with the current status.
	 * 
	 * @param filename the file name involved, or null
	 * @param playlistId the ID of the playlist involved, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read the reason from STATUS_EXTRA, so setStatus must be called before this
		// method.
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			errorIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		sendBroadcast(errorIntent);
		
	}

}
