/*
 * Binds a playlist's tracks to rows and, while attached to a RecyclerView, binds to
 * AudioCacheService so that rows can show each track's cache state. The service reference arrives
 * later through the ServiceConnection and causes every row to be rebound, so the calls run in this
 * order: attach binds, connect fills cacheService, detach unbinds and clears it. A row's state
 * text uses the player state for the current track unless it is Stopped, and the download state
 * otherwise. The context menu gets the screen's items first, then addCacheItems appends those its
 * cache and player state allow.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

/**
 * Shows a playlist's tracks, marking the current one with the player's state and the others with
 * their download state. A tap selects a track; a long press opens its context menu, to which the screen
 * adds its items and the adapter adds the cache and player items the track's state allows.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	interface OnTrackSelectedListener
	{
		void onTrackSelected(int position);
	}

	interface OnTrackMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Each constant is passed as the menu group of one action, so the group alone tells which
	 * action was picked.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_DOWNLOAD = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	private final Context context;
	private final OnTrackSelectedListener selectedListener;
	private final OnTrackMenuListener menuListener;
	private final int rowLayoutResId;
	private Playlist playlist;
	/**
	 * Null until the connection arrives and after detaching; cacheItem falls back to
	 * CacheItem.empty() while it is null.
	 */
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder holds only a weak reference, so get() yields null if the service is gone;
			// rows then show the empty cache state.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			// Rows bound before the connection showed the empty cache state; this rebinds them all
			// with real states.
			notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};

	PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackMenuListener menuListener,
			Playlist playlist, int rowLayoutResId)
	{
		this.context = context;
		this.selectedListener = selectedListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/**
	 * Replaces the whole list and rebinds every row; null gives an empty list because getItemCount
	 * returns 0.
	 */
	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	AudioItem getItem(int position)
	{
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount()
	{
		return playlist == null ? 0 : playlist.size();
	}

	/** Reads the cache states while the list is shown. */
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView)
	{
		// BIND_AUTO_CREATE starts the service if needed; the result comes later through
		// cacheConnection.
		context.bindService(new Intent(context, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView)
	{
		// Pairs with the bind made on attach; cacheService is cleared here because
		// onServiceDisconnected is not called for an unbind.
		context.unbindService(cacheConnection);
		cacheService = null;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position)
	{
		AudioItem item = getItem(position);
		CacheItem cached = cacheItem(item);
		boolean current = playlist.isCurrentIndex(position);
		String state = "";
		// Example: a current track whose player is Playing shows "Playing"; a stopped current
		// track falls through to its download state, such as "DOWNLOADED"; a cache state outside
		// isDownloadState leaves the text "".
		if (current && playlist.playerState != AudioService.PlaybackState.Stopped)
		{
			state = playlist.playerState.name();
		}
		else if (isDownloadState(cached.state))
		{
			state = cached.state.name();
		}
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.state.setText(state);
		// Set on every bind, not only for the current row, because a reused holder would otherwise
		// keep a previous row's mark.
		holder.itemView.setActivated(current);
		// Both listeners capture this bind's position and are replaced on each bind, so a reused
		// holder reports its new position.
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectedListener.onTrackSelected(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				menuListener.onCreateTrackContextMenu(menu, position);
				addCacheItems(menu, position);
			}
		});
	}

	/**
	 * Only these five states are shown in a row; PLAYING, STREAMING, PAUSED and any others leave
	 * the state text empty.
	 */
	private static boolean isDownloadState(CacheItem.CacheState state)
	{
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING
				|| state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.CANCELLED
				|| state == CacheItem.CacheState.ERROR;
	}

	private CacheItem cacheItem(AudioItem item)
	{
		return cacheService == null || item == null ? CacheItem.empty() : cacheService.getItem(item.uri);
	}

	/**
	 * Adds the download, play and delete items of groups 11 to 19 as the track's cache and player
	 * states allow; the item id is the position.
	 */
	private void addCacheItems(ContextMenu menu, int position)
	{
		AudioItem item = getItem(position);
		if (item == null)
		{
			return;
		}
		CacheItem cached = cacheItem(item);
		CacheItem.CacheState state = cached.state;
		// The flag alone is not enough: if the file was removed, the track counts as not
		// downloaded and gets download and plain play items again.
		boolean downloaded = cached.downloaded && new File(cached.filePath).exists();
		boolean current = playlist.isCurrentIndex(position);
		// Either the cache state or the player state counts. Example: the current track with
		// player state Paused gives playing false and paused true, so the menu shows Play, Stop
		// and Restart.
		boolean playing = current && (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING
				|| playlist.playerState == AudioService.PlaybackState.Playing);
		boolean paused = current && (state == CacheItem.CacheState.PAUSED
				|| playlist.playerState == AudioService.PlaybackState.Paused);
		if (item.isDownloadable() && !item.source.isLiveStream())
		{
			// While downloading only Cancel is offered; a track that is already downloaded gets no
			// download items here.
			if (state == CacheItem.CacheState.DOWNLOADING)
			{
				add(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, position, R.string.audio_context_menu_cancel_download);
			}
			else if (!downloaded)
			{
				add(menu, CONTEXT_MENU_DOWNLOAD_PLAY, position, R.string.audio_context_menu_download_play);
				add(menu, CONTEXT_MENU_DOWNLOAD, position, R.string.audio_context_menu_download);
			}
		}
		if (!playing)
		{
			// Plays from the downloaded file when it exists, otherwise plain play.
			add(menu, downloaded ? CONTEXT_MENU_PLAY_DOWNLOAD : CONTEXT_MENU_PLAY, position,
					downloaded ? R.string.audio_context_menu_play_download : R.string.audio_context_menu_play);
		}
		else
		{
			add(menu, CONTEXT_MENU_PAUSE, position, R.string.audio_context_menu_pause);
		}
		if (playing || paused)
		{
			add(menu, CONTEXT_MENU_STOP, position, R.string.audio_context_menu_stop);
		}
		// Restart is also offered for tracks that are not current but have saved progress.
		if (playing || paused || cached.progress > 0)
		{
			add(menu, CONTEXT_MENU_RESTART, position, R.string.audio_context_menu_restart);
		}
		if (downloaded)
		{
			add(menu, CONTEXT_MENU_DELETE, position, R.string.audio_context_menu_delete);
		}
	}

	private static void add(ContextMenu menu, int group, int position, int title)
	{
		// Every item gets order 0, so the menu keeps them in the order they were added.
		menu.add(group, position, 0, title);
	}

	/**
	 * The row layout must contain TextViews with the ids row_title, row_description and row_state.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;
		final TextView state;

		ViewHolder(View itemView)
		{
			super(itemView);
			title = (TextView)itemView.findViewById(R.id.row_title);
			description = (TextView)itemView.findViewById(R.id.row_description);
			state = (TextView)itemView.findViewById(R.id.row_state);
		}
	}
}
