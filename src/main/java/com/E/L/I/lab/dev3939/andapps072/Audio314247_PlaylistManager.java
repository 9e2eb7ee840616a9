/*
 * Loads a playlist file, adds tracks from string-array resources to the playlist in memory, and
 * saves it. Each LOAD, EXPAND or SAVE intent is handled one at a time on the IntentService worker
 * thread. The result is kept in the static loadedPlaylist. Each stage is recorded by writeStatus,
 * both in the status field and in private SharedPreferences, so other components can poll it
 * through readStatus, isLoading, isExpanding and isSaving. Outcomes go out as broadcasts that
 * carry a filename, a playlist id or a status name. A CANCEL intent is acted on in onStartCommand
 * on the main thread, where it sets flags that the worker checks after loading and before
 * expanding.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314247_PlaylistManager extends IntentService {

	/** Playlist loaded into memory */
	private static Playlist loadedPlaylist = null;
	
	/** Used to load or save a playlist file. */
	private volatile Playlist.PlaylistFileStore playlistStore = null;
	
	/**
	 * Builder for the current EXPAND request. It is kept in a field so that onStartCommand and
	 * onDestroy, which run on the main thread, can cancel it while the worker is building.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Last status set by writeStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name, so it must be written before they run; onDestroy and onStartCommand compare it
	 * with SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Set to true if this Service should stop */
	private volatile boolean cancelled = false;
	
	public Audio314247_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio314247_PlaylistManager");
	}

	/**
	 * Returns the playlist stored by the last successful LOAD or EXPAND, or by setLoadedPlaylist,
	 * and null before any of these.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/** Loads a playlist from file, if it exists and is not older than maxAgeMillis */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		
		// Each call makes a new store that replaces the previous one, so a cancel from the main
		// thread reaches the load or save that is current.
		playlistStore = new Playlist.PlaylistFileStore();
		if (playlistStore == null) return pl;
		
		try {
			// The time is taken before the load starts, so the age is measured from the start of
			// the load, not its end.
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			
			// A cancelled load sets no status here, and onHandleIntent then replaces LOADING with
			// CANCELLED_LOADING.
			if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
				long elapsed = now - playlistStore.savedTimeMillis;
				
				// A maxAgeMillis of zero or less turns the age check off; otherwise a save time in
				// the future also counts as stale. For example, maxAgeMillis 1000, saved at 5000
				// and now 7000 give elapsed 2000, so the status is STALE and the result is null.
				if ((maxAgeMillis > 0) && ((elapsed < 0) || (elapsed > maxAgeMillis))) {
					this.writeStatus(PlaylistStatus.STALE);
				}
				else {
					pl = playlistStore.readPlaylist(this);
					this.writeStatus(PlaylistStatus.FRESH);
				}
			}
			else if (playlistStore.hasFailed()) {
				this.writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, and its null result leads to a
			// PLAYLIST_NOT_LOADED broadcast rather than an error broadcast.
			this.writeStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			this.writeStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}
	
	/**
	 * Reads the status last committed by any instance through writeStatus, and returns UNKNOWN
	 * when no STATUS key has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus cachedVal = PlaylistStatus.UNKNOWN;
		SharedPreferences pm = contextWrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager", MODE_PRIVATE);
		if ((pm != null) && pm.contains("STATUS")) {
			String statusStr = pm.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			cachedVal = PlaylistStatus.valueOf(statusStr);
		}
		return cachedVal;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio314247_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING; a null
		// filename is left out of the error broadcast.
		if ((pl == null) || (filename == null) || "".equals(filename)) {
			this.writeStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		this.writeStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistFileStore(pl);
		if (playlistStore == null) return;
		
		try {
			playlistStore.save(this, filename);
			
			// SAVED and the PLAYLIST_SAVED broadcast follow only when save returns without an
			// IOException.
			this.writeStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", filename);
			this.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			this.writeStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/** Sets this.status to <code>newStatus</code> and persists to Shared Preferences if possible.
	 * Write is synchronous, so this method blocks until the data is actually written to storage.
	 * @param newStatus
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		// Uses the same preferences file and STATUS key that readStatus reads.
		SharedPreferences pm = this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager", MODE_PRIVATE);
		if (pm == null) return;
		SharedPreferences.Editor prefsEditor = pm.edit();
		
		if (prefsEditor == null) return;
		
		prefsEditor.putString("STATUS", newStatus.name());
		prefsEditor.commit();
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so each caller writes its failure status first;
		// the filename and playlist id extras are added only when they are not null.
		broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(broadcastIntent);
		
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (Audio314247_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving, because an EXPAND may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus cachedStatus = Audio314247_PlaylistManager.readStatus(contextWrapper);
		return ((cachedStatus == PlaylistStatus.LOADING)
				|| (cachedStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus cachedStatus = Audio314247_PlaylistManager.readStatus(contextWrapper);
		
		return ((cachedStatus == PlaylistStatus.SAVING)
				|| (cachedStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// If saving, we don't want to terminate unnecessarily
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				// Only a store that is still pending or running is marked CANCELLED, and this is
				// done by setting its state directly.
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			// The builder is cancelled whatever the status is, including during a save.
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Set only by EXPAND. It is forced to false for an empty filename, but a null filename
		// still reads the flag, and the later save then fails with ERROR_SAVING.
		boolean saveAfterExpanding = false;
		
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.action.LOAD".equals(action)) {
            	// LOADING is committed before the filename is checked, so pollers see the request
            	// as started even if it fails at once.
            	this.writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is one day; a value of zero or
                // less accepts a file of any age.
                final long maxAgeMillis = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.MAX_AGE_MILLISECS",
                		86400000L);
            	
            	if ((filename != null) && !"".equals(filename)) {
	                Playlist pl = this.loadPlaylist(filename, maxAgeMillis);
	                // Cancellation is checked first, so a load interrupted by CANCEL is reported
	                // as CANCELLED_LOADING even if a playlist came back.
	                if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
	                	this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
	                	this.broadcastError(filename, null);
	                } else if (pl == null) {
	            		// The status sent is the one loadPlaylist left, such as NOT_FOUND, STALE
	            		// or ERROR_LOADING.
	            		Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.STATUS", status.name());
	            		broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", filename);
	            		this.sendBroadcast(broadcastIntent);
	                } else {
	                	if (pl != null) {
		            		Intent broadcastIntent = new Intent();
		            		broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.broadcast.PLAYLIST_LOADED");
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// The static playlist is replaced before the broadcast, so receivers
		        			// can already read it with getLoadedPlaylist.
		        			loadedPlaylist = pl;
		            		broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", filename);
		            		this.sendBroadcast(broadcastIntent);
	                	}
	                }
            	} else {
            		this.writeStatus(PlaylistStatus.ERROR_LOADING);
            		this.broadcastError(filename, null);
            	}
            } else if ("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.action.EXPAND".equals(action)) {
            	this.writeStatus(PlaylistStatus.EXPANDING);
            	Playlist pl = null;
            	// Expansion starts from the playlist in memory. With none loaded, the request
            	// fails with ERROR_EXPANDING and an error broadcast that has no filename or id.
            	final Playlist origPlaylist = loadedPlaylist;
            	if (origPlaylist != null) {
		            final String playlistId = origPlaylist.id;
		            final int filesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILES_RES_ID", 0);
		            final int titlesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TITLES_RES_ID", 0);
		            final int descsResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            final int trackTypesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME");
		            saveAfterExpanding = (("".equals(filename)) ? false : 
		            		intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	            	
	            	// A CANCEL that arrived before this point skips the build and is reported here
	            	// with the original playlist id.
	            	if (this.cancelled) {
	            		pl = null;
	                	this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	this.broadcastError(null, origPlaylist.id);
	            	} else if (origPlaylist == null) {
	            		pl = null;
	            	} else {
	            		Resources r = this.getResources();
	            		if (r == null) {
	            			pl = null;
	            		} else {
	                		// The new playlist takes the original's id, name, author, description,
	                		// website and artwork, and gets its tracks from the four string
	                		// arrays.
	                		expander = new Playlist.PlaylistBuilder(
	                				origPlaylist.id, origPlaylist.name);
	                		if (expander == null) {
	                			pl = null;
	                		} else {
	                			String[] mediaFiles = r.getStringArray(filesResId);
	                			String[] mediaTitles = r.getStringArray(titlesResId);
	                			String[] mediaDescs = r.getStringArray(descsResId);
	                			String[] mediaTypes = r.getStringArray(trackTypesResId);
	                			expander.author = origPlaylist.author;
	                			expander.description = origPlaylist.description;
	                			expander.website = origPlaylist.website;
	                			expander.artwork = origPlaylist.artwork;
	                			pl = expander.addTracks(mediaFiles, mediaTitles, mediaDescs, mediaTypes).build();
	                		}
	                	}
	            	}
                	if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                		// the cancel was reported above, before the expansion began
                	} else if ((expander != null) && expander.isCancelled()) {
	                	this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	this.broadcastError(null, playlistId);
                	} else if (pl == null) {
	                	this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
		            	this.broadcastError(null, playlistId);
                	} else {
                		this.writeStatus(PlaylistStatus.EXPANDED);
		            	if (pl != null) {
		            		Intent broadcastIntent = new Intent();
		            		broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// As with LOAD, the static playlist is replaced before
		            		// PLAYLIST_EXPANDED is sent, and this same playlist is the one saved
		            		// when saving was requested.
		            		loadedPlaylist = pl;
		            		broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.PLAYLIST_ID", pl.id);
		            		this.sendBroadcast(broadcastIntent);
		            	}
		            	
		            	if (saveAfterExpanding) {
		            		this.savePlaylist(pl, filename);
		            	}
                	}
                } else {
                	this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
	            	this.broadcastError(null, null);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.action.SAVE".equals(action)) {
            	this.writeStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME");

                // SAVE writes whatever loadedPlaylist holds; with nothing loaded, savePlaylist
                // reports ERROR_SAVING.
                this.savePlaylist(loadedPlaylist, filename);
            } else if ("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancelling is implemented in onStartCommand instead
            }
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so CANCEL takes
            // effect while an earlier intent is still being handled on the worker thread.
            if ("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.action.CANCEL".equals(action)) {
            	// The volatile flag is read by the worker after loading and before expanding.
            	this.cancelled = true;
            	if (this.status != PlaylistStatus.SAVING && playlistStore != null) {
            		// Sets the store state directly so a read running on the worker thread can see
            		// the cancellation; as in onDestroy, a save being written is not cancelled.
            		playlistStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
                // stopSelf() without a start id stops the service even while intents are still
                // queued.
                this.stopSelf();
            }
        }

        // The default behaviour is to create a Handler and call onHandleIntent
        return super.onStartCommand(intent, flags, startId);
    }
}
