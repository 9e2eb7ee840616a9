package com.E.L.I.lab.dev3939.andapps072;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for loading, expanding and saving a playlist
 */
public class Audio317377_PlaylistManager extends IntentService {

	/**
	 * A PlaylistFileStore object that we use to save or load the playlist to a
	 * file
	 */
	private volatile Playlist.PlaylistFileStore store;
	/**
	 * A PlaylistBuilder object to "expand" the current Playlist object with
	 * track data from string array resources
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * This is set by a CANCEL in onStartCommand and read by the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * This in-memory copy of the status is what broadcastError and the NOT_LOADED broadcast
	 * report. setStatus keeps it matched with the stored value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The playlist is static, so it outlives each service instance, which is destroyed once its
	 * queue is empty. LOAD and EXPAND replace it, and SAVE reads it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Constructors
	 */
	public Audio317377_PlaylistManager() {
		// The simple class name is used to name the IntentService worker thread.
		super(Audio317377_PlaylistManager.class.getSimpleName());
	}

	// --------------------------------------------------------------------------------------
	// Package-Private Getters
	// --------------------------------------------------------------------------------------

	/**
	 * Returns the current Playlist managed by this service
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the most recently stored PlaylistManager status from the shared
	 * preferences store
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps072.Audio317377.PlaylistManager",
				MODE_PRIVATE);
		// With no stored value the status is UNKNOWN. valueOf throws if the stored string matches
		// no PlaylistStatus name.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus
					.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
							.name()));
		}
		return status;
	}

	/**
	 * Sets the current Playlist to the specified objet
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// --------------------------------------------------------------------------------------
	// Operational Methods
	// --------------------------------------------------------------------------------------
	/**
	 * Loads a playlist from a file
	 * 
	 * @param filename
	 *            the name of the file to load
	 * @param maxDeltaTimeInMilliseconds
	 *            the maximum allowed age of the file, in MILLISECONDS
	 * @return a Playlist object if successful, null if failed
	 */
	private Playlist loadPlaylist(String filename, long maxDeltaTimeInMilliseconds) {
		Playlist loadedPlaylist = null;
		store = new Playlist.PlaylistFileStore();
		if (store != null) {
			try {
				// The time is taken before load, so the time spent reading does not count
				// toward the file's age.
				long nowTime = System.currentTimeMillis();
				store.load(this, filename);
				if (!(store.isCancelled() || store.hasFailed())) {
					// deltaT is negative when the file's timestamp is later than nowTime, and such
					// a file counts as stale too. A maxDeltaTimeInMilliseconds of zero or less
					// turns off the age check, so any readable file is loaded.
					long deltaT = (nowTime - store.savedTimeMillis);
					// A stale file is never turned into a Playlist, so loadPlaylist returns null
					// and the LOAD handler sends PLAYLIST_NOT_LOADED with status STALE.
					if (maxDeltaTimeInMilliseconds > 0
							&& (deltaT < 0 || deltaT > maxDeltaTimeInMilliseconds)) {
						// warn that the playlist may be stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// turn the file contents into a Playlist object
						loadedPlaylist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Saves the given playlist to a file
	 * 
	 * @param pl
	 *            the Playlist object to save
	 * @param filename
	 *            the name of the file to write
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or an empty filename skips the write and goes straight to the
		// ERROR_SAVING path below.
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistFileStore(pl);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				// notify caller of completion by setting status and
				// sending broadcast, then return
				setStatus(PlaylistStatus.SAVED);

				Intent savedIntent = new Intent();
				savedIntent
						.setAction("com.E.L.I.lab.dev3939.andapps072.Audio317377.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent
						.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(
						"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(savedIntent);
				// The early return keeps a successful save from falling through to the error
				// broadcast.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// notify caller of error by setting status and sending broadcast
		setStatus(PlaylistStatus.ERROR_SAVING);
		// There is no playlist id at this point, so the error broadcast carries only STATUS and,
		// when it is non-null, FILENAME.
		broadcastError(filename, null);
	}

	/**
	 * Stores the specified status for later retrieval by caller
	 * 
	 * @param newStatus
	 *            the status to store in memory and in shared preferences
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// store status value
		status = newStatus;
		// store status value in shared preferences
		SharedPreferences prefs = getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps072.Audio317377.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is on disk before other processes or
				// the next handler step call readStatus.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts status data when an error occurs
	 * 
	 * @param filename
	 *            the file that the error occurred
	 * @param playlistId
	 *            the id of the playlist concerned
	 */
	private void broadcastError(String filename, String playlistId) {
		// prepare notification of error
		Intent errorIntent = new Intent();
		errorIntent
				.setAction("com.E.L.I.lab.dev3939.andapps072.Audio317377.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// add custom data: STATUS, FILENAME and PLAYLIST_ID
		errorIntent
				.putExtra(
						"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.STATUS",
						status.name());
		// Optional extras are added only when present, so receivers must check for them.
		if (filename != null) {
			errorIntent
					.putExtra(
							"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistId != null) {
			errorIntent
					.putExtra(
							"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		sendBroadcast(errorIntent);
	}

	// ---------------------------------------------------------------------------------------
	// Status & Error Message Methods
	// ---------------------------------------------------------------------------------------
	/**
	 * Returns true if EXPANDING is the current status
	 * 
	 * @param ctx
	 *            a context used to read the shared preferences
	 * @return true if EXPANDING
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// These checks read the stored status instead of the field, so they work from any context
		// without a service instance.
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if LOADING or EXPANDING is the current status
	 * 
	 * @param ctx
	 *            a context used to read the shared preferences
	 * @return true if LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if SAVING or EXPANDING is the current status
	 * 
	 * @param ctx
	 *            a context used to read the shared preferences
	 * @return true if SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save already in progress is allowed to finish when the service is destroyed. Loads and
		// pending expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			// cancel any pending file operation before dying, but not if
			// saving
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// --------------------------------------------------------------------------------------
	// Overriden Operational Methods
	// --------------------------------------------------------------------------------------
	/**
	 * Performs functions according to the input Intent argument's action
	 */
	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			String action = i.getAction();
			if ("com.E.L.I.lab.dev3939.andapps072.Audio317377.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// nothing to do here, cancelling is handled in onStartCommand
			} else if ("com.E.L.I.lab.dev3939.andapps072.Audio317377.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOAD: get parms & load the playlist; handle errors along the way
				setStatus(PlaylistStatus.LOADING);
				String filename = i
						.getStringExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME");
				long validDeltaTimeInMillisecs = i
						.getLongExtra(
								"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000);
				if (filename == null || "".equals(filename)) {
					// notify caller of error by setting status and sending
					// broadcast, then return
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// attempt to load the file, which may or may not succeed
				Playlist playlist = loadPlaylist(filename,
						validDeltaTimeInMillisecs);
				// check for cancellation
				if (cancelled
						|| (store != null && store.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// handle potential loading error or broadcast new Playlist
				// object
				if (playlist != null) {
					// broadcast success and save playlist in PlaylistManager's
					// static variable
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent
								.setAction("com.E.L.I.lab.dev3939.andapps072.Audio317377.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent
								.putExtra(
										"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(loadedIntent);
					}
				} else {
					// broadcast failure
					Intent loadFailedIntent = new Intent();
					loadFailedIntent
							.setAction("com.E.L.I.lab.dev3939.andapps072.Audio317377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// add status & filename
					loadFailedIntent
							.putExtra(
									"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.STATUS",
									status.name());
					loadFailedIntent
							.putExtra(
									"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME",
									filename);
					sendBroadcast(loadFailedIntent);
				}
			} else if ("com.E.L.I.lab.dev3939.andapps072.Audio317377.PlaylistManager.action.SAVE"
					.equals(action)) {
				// SAVE: get parms & save the playlist
				setStatus(PlaylistStatus.SAVING);
				String filename = i
						.getStringExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.E.L.I.lab.dev3939.andapps072.Audio317377.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// EXPAND: get parms & expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist toBeExpanded = currentPlaylist;
				boolean save = false;
				String id = null;
				if (toBeExpanded != null) {
					id = toBeExpanded.id;
					// expand the playlist: get parms & attempt to expand
					int filesResId = 0;
					// Each resource id defaults to 0 when the extra is absent, and that value is
					// passed straight to getStringArray.
					filesResId = i
							.getIntExtra(
									"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = 0;
					titlesResId = i
							.getIntExtra(
									"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = 0;
					descriptionsResId = i
							.getIntExtra(
									"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = 0;
					trackTypesResId = i
							.getIntExtra(
									"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = i
							.getStringExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. In that case savePlaylist then reports
					// ERROR_SAVING instead of skipping the save.
					save = (!("".equals(filename)) && i
							.getBooleanExtra(
									"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					Playlist expanded = null;
					// The flag check comes before the expander exists, so a CANCEL that arrived
					// before expansion started is still honoured.
					if (cancelled) {
						// this is to check for cancellation immediately after
						// START, before the expander class is status-checkable
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toBeExpanded.id);
					} else if (toBeExpanded != null) {
						Resources res = getResources();
						if (res != null) {
							// create the expander for the current playlist
							expander = new Playlist.PlaylistBuilder(
									toBeExpanded.id, toBeExpanded.name);
							if (expander != null) {
								String[] filesArray = res
										.getStringArray(filesResId);
								String[] titlesArray = res
										.getStringArray(titlesResId);
								String[] descriptionsArray = res
										.getStringArray(descriptionsResId);
								String[] trackTypesArray = res
										.getStringArray(trackTypesResId);
								// copy values of previous playlist
								expander.author = toBeExpanded.author;
								expander.description = toBeExpanded.description;
								expander.genre = toBeExpanded.genre;
								expander.artwork = toBeExpanded.artwork;
								// now call the expander with the array
								// arguments
								expanded = expander
										.addTracks(
												filesArray, titlesArray,
												descriptionsArray,
												trackTypesArray).build();
							}
						}
					}
					// if we were cancelled, skip further processing
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// the cancel was reported above, before the expansion began
					} else if (expander != null && expander.isCancelled()) {
						// notify caller of cancellation by setting status and
						// sending broadcast
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toBeExpanded.id);
					} else if (expanded != null) {
						// make the expanded playlist the current one and report
						// success
						setStatus(PlaylistStatus.EXPANDED);
						// also broadcast the good news
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent
									.setAction("com.E.L.I.lab.dev3939.andapps072.Audio317377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// is sent, so receivers that call getCurrentPlaylist see the new one.
							currentPlaylist = expanded;
							expandedIntent
									.putExtra(
											"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.PLAYLIST_ID",
											expanded.id);
							sendBroadcast(expandedIntent);
						}
						if (save) {
							// The save runs after EXPANDED is broadcast, so the status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						// expansion failed
						// notify caller of error by setting status and sending
						// broadcast
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, toBeExpanded.id);
					}
				} else {
					// expansion failed because there's no current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// This branch is reached only when toBeExpanded is null, so id is still null
					// and the broadcast carries no PLAYLIST_ID.
					broadcastError(null, id);
				}
			}
		}
	}

	/**
	 * Handles the CANCEL action as soon as it arrives, before the queued
	 * intents are processed
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// check Intent for CANCEL action
		if (i != null) {
			String action = i.getAction();
			if ("com.E.L.I.lab.dev3939.andapps072.Audio317377.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// flag is checked by the LOAD and EXPAND handlers in
				// onHandleIntent
				cancelled = true;
				// cancel the file store and the expander; as in onDestroy, a save being written is
				// not cancelled
				if (status != PlaylistStatus.SAVING && store != null) {
					store.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf ends the service, and intents still queued behind the running one are
				// not handled. The flag is never reset, because a new start creates a new
				// instance.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on, so it is queued for onHandleIntent, which ignores
		// it there.
		return super.onStartCommand(i, flags, startId);
	}
}
