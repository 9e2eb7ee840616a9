package com.E.L.I.lab.dev3939.andapps072;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands it with a MediaPlayer, moves through it as its repeat and
 * shuffle modes say, and reports each change by broadcast. Screens bind it to reach the getters
 * and start it with the play, pause, stop, next and previous actions. A track the audio cache holds
 * is played from its file, the cache is told whether it plays, and a track downloaded to be played
 * starts once it is there.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	/**
	 * Every action, broadcast and extra name is built from this; senders and receivers must use
	 * the same string.
	 */
	private static final String PACKAGE = "com.E.L.I.lab.dev3939.andapps072";
	private static final String ACTION = PACKAGE + ".audio.action.";
	private static final String BROADCAST = PACKAGE + ".broadcast.";
	private static final String EXTRA = PACKAGE + ".extra.";

	/** The track setPlaylist starts from when auto-start is on. */
	public int startIndex;
	private boolean autoStart;
	private int playerType;
	private MediaPlayer player;
	/**
	 * Set by a pause that arrives while preparing, so onPrepared leaves the player paused; play
	 * and release clear it.
	 */
	private boolean pauseWhenPrepared;
	// Read from the screens' background tasks too.
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile Playlist playlist;
	private volatile AudioItem currentItem = AudioItem.empty();
	private volatile boolean streaming;
	private volatile boolean prepared;
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Until this runs, and after a disconnect, cacheService is null and startItem looks up
			// no cached file.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};

	/** Plays a track that was downloaded with autoplay, if it is in the held playlist. */
	private final BroadcastReceiver autoplayReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			// DOWNLOADED and ALREADY_IN_CACHE both land here; only an autoplay request for a uri
			// in the held list plays, the rest are ignored.
			if (intent.getBooleanExtra(EXTRA + "AUTOPLAY", false) && playlist != null
					&& playlist.indexOf(uri) != -1)
			{
				play(playlist.indexOf(uri));
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Bound early so startItem can find cached files; the connection arrives later,
		// asynchronously.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter(PACKAGE + ".AudioCache.broadcast.DOWNLOADED");
		filter.addAction(PACKAGE + ".AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(autoplayReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unknown action does nothing.
		String action = intent == null ? null : intent.getAction();
		if (getPlayAction().equals(action))
		{
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			// Without TRACK_INDEX, -1 makes play use the current track, or the first when there is
			// none.
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		}
		else if (getPauseAction().equals(action))
		{
			pause();
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getNextAction().equals(action) && playlist != null)
		{
			int before = playlist.getCurrentIndex();
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			moved(before);
		}
		else if (getPreviousAction().equals(action) && playlist != null)
		{
			int before = playlist.getCurrentIndex();
			playlist.previous();
			moved(before);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		release();
		state = PlaybackState.Stopped;
		unregisterReceiver(autoplayReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	public PlaybackState getState()
	{
		return state;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Holds the given playlist. Another list stops the player first; the same list only swaps the
	 * instance and keeps playing.
	 */
	public void setPlaylist(Playlist p)
	{
		// A null list counts as another list.
		if (p == null || !p.isSameAs(playlist))
		{
			if (state != PlaybackState.Stopped)
			{
				stop();
			}
		}
		playlist = p;
		if (autoStart && p != null)
		{
			// A startIndex outside the list plays the list's current track, or its first.
			play(startIndex);
		}
	}

	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public boolean hasTrack()
	{
		// A pause during preparing gives Paused with prepared false, which counts as no track, so
		// the getters never ask an unprepared player.
		return prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	public int getDuration()
	{
		return hasTrack() ? player.getDuration() : -1;
	}

	public int getPosition()
	{
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/**
	 * The current track's title, or the "no track" text when there is none.
	 */
	public String getNowPlayingText()
	{
		if (currentItem == AudioItem.empty())
		{
			return getString(R.string.no_track);
		}
		// A null or empty title shows the uri instead.
		return currentItem.title == null || currentItem.title.isEmpty() ? currentItem.uri : currentItem.title;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/**
	 * True when the current track is read from the network, not from an asset or the cache.
	 */
	public boolean isStreaming()
	{
		return streaming;
	}

	public void seekTo(int ms)
	{
		if (hasTrack())
		{
			player.seekTo(ms);
			// The broadcast reports the requested position, not one read back from the player.
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	/**
	 * Plays the track at the index, or the playlist's current one when the index is not in the
	 * list; a paused track resumes and a playing one goes on.
	 */
	private void play(int index)
	{
		// No list or an empty one: report an error and stay stopped.
		if (playlist == null || playlist.size() == 0)
		{
			setState(PlaybackState.Stopped);
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		if (playlist.isValidIndex(index))
		{
			playlist.setCurrentIndex(index);
		}
		else if (playlist.getCurrentIndex() == -1)
		{
			// An invalid index with no current track falls back to the first item.
			playlist.setCurrentIndex(0);
		}
		AudioItem item = playlist.getCurrentItem();
		// A different item, or any item while stopped, starts afresh; the same item while playing
		// or preparing is left alone.
		if (!item.equals(currentItem) || state == PlaybackState.Stopped)
		{
			startItem(item);
		}
		else if (state == PlaybackState.Paused)
		{
			pauseWhenPrepared = false;
			if (prepared)
			{
				player.start();
				setState(PlaybackState.Playing);
			}
			else
			{
				// Paused before it was prepared: go back to Preparing and let onPrepared start it,
				// as the flag is now clear.
				setState(PlaybackState.Preparing);
			}
		}
	}

	private void pause()
	{
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
		else if (state == PlaybackState.Preparing)
		{
			// No player call yet: onPrepared sees the flag and does not start.
			pauseWhenPrepared = true;
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		if (state != PlaybackState.Stopped)
		{
			release();
			setState(PlaybackState.Stopped);
			// Cleared after setState, so the cache is told STOPPED for the track that was playing.
			currentItem = AudioItem.empty();
			send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
					.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		}
	}

	/**
	 * After next or previous: plays the new current track if the player was busy, and stops when
	 * the list had no track to move to.
	 */
	private void moved(int before)
	{
		// The index did not move and ALL_TRACKS is off: there was no track that way, so playback
		// stops. Under ALL_TRACKS an unmoved index goes on to the else branch.
		if (playlist.getCurrentIndex() == before && playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS)
		{
			stop();
		}
		else if (state != PlaybackState.Stopped)
		{
			// A stopped player only moves the index; the track plays on the next play action.
			startItem(playlist.getCurrentItem());
		}
	}

	/**
	 * Sets the item as the player's source and prepares it; it starts once prepared.
	 */
	private void startItem(AudioItem item)
	{
		// Release first: it resets streaming and prepared, which the following lines set anew.
		release();
		// Taken before currentItem is replaced; decides whether the track-change broadcasts go
		// out.
		boolean changed = !item.equals(currentItem);
		currentItem = item;
		String cached = cacheService != null && cacheService.isDownloaded(item.uri)
				? cacheService.getFilePath(item.uri) : "";
		// Streaming means neither an asset nor a cached file that exists on disk.
		streaming = !item.isAsset() && !new File(cached).exists();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				String folder = playlist.folder;
				// Assets lie under the playlist's folder when it has one: folder "a" and uri
				// "b.mp3" give "a/b.mp3".
				AssetFileDescriptor fd = getAssets().openFd(
						folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The caller owns the descriptor and may close it once setDataSource returns.
				fd.close();
			}
			else
			{
				player.setDataSource(streaming ? item.uri : cached);
			}
		}
		catch (IOException e)
		{
			// A source that cannot be opened goes the same way as a player error: stopped, item
			// cleared, ERROR broadcast.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return;
		}
		// Preparing is not passed to the cache; listeners see it before the track-change
		// broadcasts.
		setState(PlaybackState.Preparing);
		if (changed)
		{
			send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
					.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
			send(new Intent(BROADCAST + "TRACK_CHANGED"));
		}
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Set even when paused, so a later play can start the prepared player directly.
		prepared = true;
		if (!pauseWhenPrepared)
		{
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	/**
	 * At a track's end: ONE_TRACK plays it again, otherwise the next track in play order plays,
	 * and the end of the list stops unless ALL_TRACKS wraps it.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		int before = playlist.getCurrentIndex();
		playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
		// Under ONE_TRACK the index stays and the track replays; under OFF an unmoved index means
		// the end of the list.
		if (playlist.getCurrentIndex() != before || playlist.repeatMode != Playlist.RepeatMode.OFF)
		{
			startItem(playlist.getCurrentItem());
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		release();
		setState(PlaybackState.Stopped);
		currentItem = AudioItem.empty();
		sendError(getString(R.string.error_playing_track));
		// True marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void release()
	{
		// Cleared on every release so hasTrack never points at a released or missing player.
		prepared = false;
		pauseWhenPrepared = false;
		streaming = false;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.playerState = newState;
		}
		// Paused, Stopped and Playing map to PAUSED, STOPPED and STREAMING or PLAYING; Preparing
		// and the empty item are never reported.
		if (cacheService != null && newState != PlaybackState.Preparing && currentItem != AudioItem.empty())
		{
			cacheService.setStatus(currentItem.uri, newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
					: newState == PlaybackState.Stopped ? CacheItem.CacheState.STOPPED
							: streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
		}
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void sendError(String message)
	{
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void send(Intent intent)
	{
		// DEFAULT matches the receivers' filters; the package keeps the broadcast inside this app.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
