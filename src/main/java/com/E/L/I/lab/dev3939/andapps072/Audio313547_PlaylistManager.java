/*
 * An IntentService that loads, expands and saves one shared Playlist on its worker thread and
 * reports each outcome by broadcast. onHandleIntent dispatches on the action. LOAD reads a file
 * through Playlist.PlaylistFileStore and keeps the result only if it is recent enough. EXPAND
 * rebuilds the held playlist through Playlist.PlaylistBuilder, using tracks from four string-array
 * resources, and may then save it. SAVE writes the held playlist. The result is kept in a static
 * field that other code reads through getPlaylist. setStatus persists every status change to
 * shared preferences, so static helpers such as isLoading can query it. CANCEL is handled in
 * onStartCommand, which flags the active store or builder as cancelled so the worker sees it.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio313547_PlaylistManager extends IntentService {
	
	/**
	 * Broadcast actions sent by this service; each broadcast also gets CATEGORY_DEFAULT, so
	 * receivers match on action and that category.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String  BROADCAST_PLAYLIST_LOADED =
		"com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
		"com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Actions read by onHandleIntent; CANCEL is acted on earlier, in onStartCommand, and ignored
	 * by the worker.
	 */
	public static final String ACTION_LOAD =
			"com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
			"com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 
			"com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 
			"com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = 
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME";
	/**
	 * The *_RES_ID extras carry ids of string-array resources passed to getStringArray; a missing
	 * extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = 
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = 
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Preferences file and key under which setStatus stores the status name and getStatus reads it
	 * back.
	 */
	public static final String PREFS_ID = "com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so the playlist outlives each service instance and stays available between commands
	 * after the service stops.
	 */
	private static Playlist playlist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistFileStore playlistStore = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * In-memory copy of the last status set; broadcastError reports it, and the cancel paths
	 * compare it with SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	
	public Audio313547_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio313547_PlaylistManager");
	}
	
	static Playlist getPlaylist() { 
		return playlist; 
	}
	
	/**
	 * Returns the playlist only when the store finished without cancel or failure and its saved
	 * time is within maxAgeInMillis. Otherwise it returns null, and the status records why: STALE,
	 * NOT_FOUND or ERROR_LOADING. A cancelled load leaves the status unchanged, and onHandleIntent
	 * detects the cancel itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist loadedPlaylist = null;
		// Kept in the field rather than a local, so a CANCEL arriving mid-load can mark this store
		// cancelled.
		playlistStore = new Playlist.PlaylistFileStore();
		if (playlistStore != null) {
			try {
				long loadStartTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Example: a load started at 100000 of a store saved at 40000 gives an age of
					// 60000, which is FRESH under a limit of 86400000. A negative age counts as
					// STALE. A limit of 0 or less turns the age check off.
					long age = loadStartTime - playlistStore.savedTimeMillis;
					if ((maxAgeInMillis <= 0) || ((age >= 0) && (age <= maxAgeInMillis))) {
						loadedPlaylist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}				
				else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Lets callers without a service instance read the persisted status; it is UNKNOWN when the
	 * key has never been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
			PREFS_ID, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setPlaylist(Playlist playlist) {
		Audio313547_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the status is SAVING during the write, then SAVED plus
	 * BROADCAST_PLAYLIST_SAVED carrying the filename. An IOException gives ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy and onStartCommand leave this store's state alone,
		// so the write is not marked cancelled.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistFileStore(playlist);
		if (playlistStore == null) return;
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Uses commit, which writes synchronously, so a getStatus call made right afterwards, from any
	 * context, sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
			PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Reads the status field, so setStatus must run before this; the filename and playlist id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistIdStr) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistIdStr != null) 
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdStr);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, since the expand path can end in savePlaylist.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Unless a save is running, a pending or running store is marked CANCELLED through its
		// state field; a pending or running builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistStore != null) &&
				( (playlistStore.isPending()) || (playlistStore.isRunning()) )) {
					 playlistStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
			}
		}
		if ((playlistExpander != null) &&
				( (playlistExpander.isPending()) || (playlistExpander.isRunning()) )) {
			playlistExpander.cancel();
		}		
		super.onDestroy();		
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
	 * overlap each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename, playlistIdStr;
		Playlist loadedPlaylist, playlistToExpand, expandedPlaylist, playlistToSave;
		Intent broadcastIntent;
		playlistToExpand = null;
		expandedPlaylist = null;
		playlistToSave = null;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// defaults to one day
		    	long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		    	// A missing or empty filename fails before any file access; a null filename is
		    	// then left out of the error broadcast.
		    	if ((filename == null) || ("".equals(filename))) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
		    		return;
		    	}
		    	loadedPlaylist = loadPlaylist(filename, maxAgeInMillis);
		    	// A cancel seen through the flag, the store or the builder overrides the loaded
		    	// result, which is discarded, and CANCELLED_LOADING is broadcast as an error.
		    	if ((cancelled) ||
		    		((playlistStore != null) && (playlistStore.isCancelled())) ||
		    		((playlistExpander != null) && (playlistExpander.isCancelled()))) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
		    		return;
		    	}
		    	if (loadedPlaylist != null) {
		    		if (loadedPlaylist != null) {
		    			broadcastIntent = new Intent();
		    			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The static playlist is replaced before the broadcast is sent, so
		    			// receivers calling getPlaylist get the new one.
		    			Audio313547_PlaylistManager.playlist = loadedPlaylist;
		    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    			sendBroadcast(broadcastIntent);
		    		}
		    	}
		    	else {
		    		broadcastIntent = new Intent();
	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
	    			// receivers can tell an old file from a missing one.
	    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    			sendBroadcast(broadcastIntent);
		    	}
		    }
		    else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Expands whatever playlist is currently held; with none held, the path ends in
		    	// ERROR_EXPANDING and an error with neither filename nor id.
		    	playlistToExpand = playlist;
		    	if (playlistToExpand != null) {
		    	    playlistIdStr = playlistToExpand.id;
		    	    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	    filename = intent.getStringExtra(EXTRA_FILENAME);
		    	    boolean saveAfterExpanding = false;
		    	    // Only an empty filename stops the save flag from being read; with a null
		    	    // filename the flag is read, and savePlaylist then fails with ERROR_SAVING.
		    	    if (!"".equals(filename)) {
		    	    	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    	    }
		    	    if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
		    	    else if (playlistToExpand != null) {
		    	    	Resources resources = getResources();
					    if (resources != null) {
						    // Stored in the field so a CANCEL can reach the builder during
						    // addTracks and build. It copies id, name, description, version,
						    // author and language from the held playlist, and the tracks come from
						    // the four arrays.
						    playlistExpander = new Playlist.PlaylistBuilder(
						    		playlistToExpand.id,
						    		playlistToExpand.name);
						    if (playlistExpander != null) {
							    String[] playlistFiles = resources.getStringArray(filesResId);
							    String[] playlistTitles = resources.getStringArray(titlesResId);
							    String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
							    String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
							    playlistExpander.description = playlistToExpand.description;
							    playlistExpander.version = playlistToExpand.version;
							    playlistExpander.author = playlistToExpand.author;
							    playlistExpander.language = playlistToExpand.language;
							    expandedPlaylist = 
							    	playlistExpander.addTracks(
							    		playlistFiles,
								    	playlistTitles, 
									    playlistDescriptions,
									    playlistTrackTypes).build();
						    }
					    }
				    }
				    // Outcomes are checked in order: a cancel reported before building, then a
				    // cancel during building, then success, or ERROR_EXPANDING when build gave
				    // null.
				    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					    // The cancel was reported above, before the expansion began.
				    }
				    else if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlistIdStr);
				    }
				    else {
					    if (expandedPlaylist != null) {
						    setStatus(PlaylistStatus.EXPANDED);
						    if (expandedPlaylist != null) {
							    broadcastIntent = new Intent();
							    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    Audio313547_PlaylistManager.playlist = expandedPlaylist;
							    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							    sendBroadcast(broadcastIntent);
						    }
						    // The save runs after the EXPANDED broadcast, so receivers see
						    // EXPANDED first and then SAVED or an error.
						    if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					    }
					    else {
						    setStatus(PlaylistStatus.ERROR_EXPANDING);
						    broadcastError(null, playlistIdStr);
					    }
				    }
			    }
			    else {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, null);
			    }
		    }
		    else if (ACTION_SAVE.equals(action)) {
			    // savePlaylist sets its own status again, to SAVING, or to ERROR_SAVING on bad
			    // input.
			    setStatus(PlaylistStatus.SAVING);
			    playlistToSave = playlist;
			    filename = intent.getStringExtra(EXTRA_FILENAME);
			    savePlaylist(playlistToSave, filename);
		    }
		    else if (ACTION_CANCEL.equals(action)) {
			    // handled in onStartCommand
		    }
		}
	}
	
	/**
	 * Runs on the main thread when the intent arrives, so a cancel takes effect even while the
	 * worker is busy with an earlier intent. stopSelf then ends in onDestroy. The super call still
	 * queues the CANCEL intent, which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// As in onDestroy, a save being written is not cancelled.
				if (status != PlaylistStatus.SAVING && playlistStore != null) 
					playlistStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
				if (playlistExpander != null) 
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
