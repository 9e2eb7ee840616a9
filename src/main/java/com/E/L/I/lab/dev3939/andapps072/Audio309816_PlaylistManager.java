/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist file and checks its age, EXPAND builds a playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. The result is held in
 * the static currentPlaylist and announced by broadcasts: loaded, not loaded, expanded, saved or
 * error. Each step writes a PlaylistStatus to a field and to SharedPreferences, so other
 * components can poll it through readStatus. CANCEL is caught in onStartCommand on the main thread
 * and sets flags that the worker checks.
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

public class Audio309816_PlaylistManager extends IntentService
{
	/**
	 * Last status written by writeStatus; volatile because onStartCommand and onDestroy read it on
	 * the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Set by a CANCEL intent and never cleared on this instance; LOAD checks it after reading the
	 * file, and EXPAND checks it before building.
	 */
	private volatile boolean cancelled;

	/**
	 * The store used by the current load or save, kept in a field so that a cancel from the main
	 * thread can mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistFileStore loader;

	/**
	 * The builder of the current expand, kept in a field so that onStartCommand and onDestroy can
	 * cancel it.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Shared across the process: LOAD and EXPAND replace it on success, EXPAND and SAVE read it,
	 * and setCurrentPlaylist lets other classes provide it before an EXPAND.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return Audio309816_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio309816_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reads the status from the app's private preferences file, where writeStatus stores the enum
	 * name; returns UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps072.Audio309816.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null)
				&& prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == Audio309816_PlaylistManager.readStatus(
				context);
	}

	/**
	 * LOADING and EXPANDING both count as busy here; EXPANDING also appears in isSavingOrExpanding
	 * because an expand may end with a save.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		switch (Audio309816_PlaylistManager.readStatus(context))
		{
			case LOADING:
			case EXPANDING:
				return true;
			default:
				return false;
		}
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		switch (Audio309816_PlaylistManager.readStatus(context))
		{
			case SAVING:
			case EXPANDING:
				return true;
			default:
				return false;
		}
	}

	public Audio309816_PlaylistManager()
	{
		super("Audio309816_PlaylistManager");
		// The name passed to super labels the worker thread.
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// When the service is destroyed mid-work, a pending or running load or expand is marked
		// cancelled, but a save in progress is left alone.
		if (this.status != PlaylistStatus.SAVING
				&& this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning()))
		{
			this.loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps072.Audio309816.PlaylistManager.action.LOAD".equals(action))
			{
				Playlist loadedPlaylist = null;
				this.writeStatus(PlaylistStatus.LOADING);

				// The file name is required, while the maximum age defaults to 86,400,000 ms, one
				// day.
				final String filename = intent.getStringExtra(
						"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliseconds = intent.getLongExtra(
						"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A missing or empty name fails at once with ERROR_LOADING and an error broadcast.
				if (filename == null || "".equals(filename))
				{
					this.writeStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					loadedPlaylist = this.loadPlaylist(
							filename,
							maxAgeMilliseconds);
					// Cancellation is checked before the result. A playlist read just before a
					// CANCEL is dropped, and CANCELLED_LOADING replaces whatever status
					// loadPlaylist wrote.
					if (this.cancelled
							|| (this.loader != null
									&& this.loader.isCancelled())
									|| (this.expander != null
											&& this.expander.isCancelled()))
					{
						this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else
					{
						if (loadedPlaylist != null)
						{
							if (loadedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(
										"com.E.L.I.lab.dev3939.andapps072.Audio309816.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(
										Intent.CATEGORY_DEFAULT);

								// currentPlaylist is set before the broadcast goes out, so
								// receivers can read it through getCurrentPlaylist.
								Audio309816_PlaylistManager.currentPlaylist = loadedPlaylist;

								broadcastIntent.putExtra(
										"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME",
										filename);

								this.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// The STATUS extra carries what loadPlaylist last wrote, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(
									"com.E.L.I.lab.dev3939.andapps072.Audio309816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);

							broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.STATUS",
									this.status.name());

							broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME",
									filename);

							this.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps072.Audio309816.PlaylistManager.action.EXPAND".equals(action))
			{
				// EXPANDING is written first, so readers see the expand as busy even when it fails
				// at once.
				this.writeStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;

				final Playlist playlist = Audio309816_PlaylistManager.currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;

					// Each extra names a string-array resource, and the four arrays are handed
					// together to addTracks.
					final int filesResId = intent.getIntExtra(
							"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId= intent.getIntExtra(
							"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra(
							"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME");
					// Saving needs both the extra flag and a name that is not empty; a null name
					// passes this test, and savePlaylist then ends with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra(
									"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

					if (this.cancelled)
					{
						this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,
								playlist.id);
					}
					else if (playlist != null)
					{
						final Resources res = this.getResources();
						if (res != null)
						{
							this.expander = new Playlist.PlaylistBuilder(playlist.id,
									playlist.name);
							if (this.expander != null)
							{
								final String files[] = res.getStringArray(filesResId);
								final String titles[] = res.getStringArray(titlesResId);
								final String descriptions[] = res.getStringArray(descriptionsResId);
								final String trackTypes[] = res.getStringArray(trackTypesResId);

								// The new builder takes settings, options, position and extras
								// from the current playlist, so only the tracks come from the
								// resources.
								final Playlist.PlaylistBuilder builder = this.expander;
								builder.settings = playlist.settings;
								builder.options = playlist.options;
								builder.position = playlist.position;
								builder.extras = playlist.extras;

								expandedPlaylist = builder.addTracks(
										files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}

					if (this.status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// The cancel was reported above, before the expansion began.
					}
					else if (this.expander != null
							&& this.expander.isCancelled())
					{
						this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// On success currentPlaylist is replaced before the EXPANDED broadcast. An
						// optional save then runs on the same worker thread and moves the status
						// on to SAVED or ERROR_SAVING.
						this.writeStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(
									"com.E.L.I.lab.dev3939.andapps072.Audio309816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);

							Audio309816_PlaylistManager.currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(
									"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);

							this.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						// A null result without a cancel, for example when getResources returned
						// null, is reported as ERROR_EXPANDING.
						this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so a LOAD or
					// setCurrentPlaylist has to come first.
					this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps072.Audio309816.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist reports ERROR_SAVING when no playlist is loaded or no file name was
				// given.
				this.writeStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio309816_PlaylistManager.currentPlaylist,
						intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.E.L.I.lab.dev3939.andapps072.Audio309816.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist and writes FRESH only when the file loads and is young enough.
	 * Otherwise it returns null after writing STALE, NOT_FOUND or ERROR_LOADING, or after writing
	 * nothing when the load was cancelled. The age is measured from a time taken before the read,
	 * so the read's own duration does not count.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistFileStore();

		if (this.loader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				this.loader.load(this,
						filename);
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
				{
					final long ageMilliseconds = now
							- this.loader.savedTimeMillis;
					// A maximum age of 0 or less turns the check off, and a saved time in the
					// future, which gives a negative age, counts as stale. Example: a maximum of
					// 86,400,000 and a file saved 90,000,000 ms ago give STALE.
					if ((maxAgeMilliseconds > 0)
							&& ((ageMilliseconds < 0) || (ageMilliseconds >
							maxAgeMilliseconds)))
					{
						playlist = null;
						this.writeStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = this.loader.readPlaylist(
								this);
						this.writeStatus(PlaylistStatus.FRESH);
					}
				}
				else
				{
					playlist = null;
					// A cancel is reported by the caller; a failure is reported here.
					if (this.loader.hasFailed())
					{
						this.writeStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				this.writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				this.writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves only a non-null playlist to a name that is not empty. Every other path falls through
	 * to ERROR_SAVING and an error broadcast, including an IOException from save.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename)
	{
		if ((playlist != null)
				&& (filename != null) && !"".equals(filename))
		{
			this.writeStatus(PlaylistStatus.SAVING);
			// The loader field now holds the save store, which is why the cancel paths skip it
			// while the status is SAVING.
			this.loader = new Playlist.PlaylistFileStore(playlist);

			if (this.loader == null)
			{
				return;
			}

			try
			{
				this.loader.save(this, filename);

				this.writeStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(
						"com.E.L.I.lab.dev3939.andapps072.Audio309816.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(
						Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra(
						"com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME",
						filename);

				this.sendBroadcast(broadcastIntent);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		this.writeStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * The field is set before the preferences write, so broadcastError, which reads the field,
	 * reports the latest status; commit blocks the worker until the value is stored.
	 */
	private void writeStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps072.Audio309816.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every error broadcast carries the current status. The file name and playlist id are added
	 * only when non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(final String filename,
			final String playlistId)
	{
		final Intent intent = new Intent();

		intent.setAction("com.E.L.I.lab.dev3939.andapps072.Audio309816.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.STATUS",
				this.status.name());

		if (filename != null)
		{
			intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME",
					filename);
		}

		if (playlistId != null)
		{
			intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		this.sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread when an intent arrives, before it is queued for onHandleIntent,
	 * which is how a CANCEL reaches work that is already running.
	 */
	@Override
	public int onStartCommand(final Intent intent,
			final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps072.Audio309816.PlaylistManager.action.CANCEL".equals(action))
			{
				// The flag is checked by the worker after its step finishes, and stopSelf ends the
				// service once that request returns. As in onDestroy, a save being written is not
				// cancelled.
				this.cancelled = true;
				if (this.status != PlaylistStatus.SAVING
						&& this.loader != null)
				{
					this.loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}

				this.stopSelf();
			}
		}
		// Each intent, CANCEL included, still goes to IntentService to be queued; the CANCEL
		// branch in onHandleIntent then does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
