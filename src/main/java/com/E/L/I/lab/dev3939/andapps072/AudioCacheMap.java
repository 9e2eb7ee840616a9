/*
 * Keeps per-uri cache entries in insertion order, with two serial forms of the same field
 * sequence: DataInput/DataOutput for the index file that AudioCacheLoader reads and
 * AudioCacheSaver writes, and Parcel for passing the map through intents. Each setter reads the
 * current entry through getItem, builds a new CacheItem with one or two fields changed, and stores
 * it through put. put compares the old and new state and calls the listener outside the lock. All
 * access to items happens under the map's monitor.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by track uri. Every setter adds a missing entry, and every change of
 * state goes to the listener. Thread-safe; parcelled whole to the loader and saver services.
 */
public final class AudioCacheMap implements CacheRequest, Parcelable
{
	/** A shared empty map that nothing writes into. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			// The count comes first, then each entry's fields in the order writeToParcel emits
			// them; Java evaluates arguments left to right, so the key is read before the item's
			// fields.
			for (int n = in.readInt(); n > 0; n--)
			{
				map.items.put(in.readString(), new CacheItem(in.readInt() != 0,
						CacheItem.CacheState.valueOf(in.readString()), in.readInt(), in.readString()));
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};

	/**
	 * LinkedHashMap keeps insertion order, so write and writeToParcel emit entries in the order
	 * they were first stored.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private Listener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * Reads a map written by write().
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		for (int n = in.readInt(); n > 0; n--)
		{
			// Field order must match write(); an unknown state name makes valueOf throw
			// IllegalArgumentException, which AudioCacheLoader catches as a RuntimeException and
			// reports as ERROR.
			map.items.put(in.readUTF(), new CacheItem(in.readBoolean(),
					CacheItem.CacheState.valueOf(in.readUTF()), in.readInt(), in.readUTF()));
		}
		return map;
	}

	synchronized void write(DataOutputStream out) throws IOException
	{
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			out.writeUTF(item.filePath);
		}
	}

	@Override
	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = uri == null ? null : items.get(uri);
		// A null or unknown uri yields the CacheItem.empty() fallback, which the setters then copy
		// as the base of a new entry.
		return item == null ? CacheItem.empty() : item;
	}

	/**
	 * The app's external cache folder.
	 */
	@Override
	public String getCacheFolder()
	{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.E.L.I.lab.dev3939.andapps072/cache").getAbsolutePath();
	}

	@Override
	public synchronized void setListener(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setProgress(String from, int progress)
	{
		CacheItem item = getItem(from);
		// Keeps the other three fields of the current entry, or of the fallback when the uri has
		// none yet.
		put(from, new CacheItem(item.downloaded, item.state, progress, item.filePath));
	}

	@Override
	public void setProgressAndStatus(String from, int progress, CacheItem.CacheState status)
	{
		CacheItem item = getItem(from);
		put(from, new CacheItem(item.downloaded, status, progress, item.filePath));
	}

	@Override
	public void setStatus(String from, CacheItem.CacheState status)
	{
		CacheItem item = getItem(from);
		put(from, new CacheItem(item.downloaded, status, item.progress, item.filePath));
	}

	@Override
	public void setFilePath(String uri, String path)
	{
		CacheItem item = getItem(uri);
		put(uri, new CacheItem(item.downloaded, item.state, item.progress, path));
	}

	@Override
	public void setDownloaded(String uri, boolean value)
	{
		CacheItem item = getItem(uri);
		put(uri, new CacheItem(value, item.state, item.progress, item.filePath));
	}

	/**
	 * Stores the item, then tells the listener if its state changed; EMPTY and empty uris keep
	 * nothing.
	 */
	private void put(String uri, CacheItem item)
	{
		Listener told;
		synchronized (this)
		{
			if (this == EMPTY || uri == null || uri.isEmpty())
			{
				return;
			}
			CacheItem old = items.put(uri, item);
			// A missing entry counts as NONE, so storing a first item whose state is NONE, or
			// changing only progress, path or downloaded, calls nobody.
			told = (old == null ? CacheItem.CacheState.NONE : old.state) == item.state ? null : listener;
		}
		// The listener is called after the lock is released, so its code runs without holding the
		// map's monitor.
		if (told != null)
		{
			told.onStatusChanged(uri, item.state);
		}
	}

	@Override
	public synchronized boolean hasItem(String uri)
	{
		return uri != null && items.containsKey(uri);
	}

	@Override
	public boolean isDownloaded(String uri)
	{
		return getItem(uri).downloaded;
	}

	@Override
	public CacheItem.CacheState getStatus(String uri)
	{
		return getItem(uri).state;
	}

	@Override
	public String getFilePath(String uri)
	{
		return getItem(uri).filePath;
	}

	@Override
	public String getTitle(String uri)
	{
		String path = getFilePath(uri);
		// Only the name part of the stored path, e.g. "/x/cache/1_song.mp3" gives "1_song.mp3".
		return path.isEmpty() ? "" : new File(path).getName();
	}

	/**
	 * The uri's last path segment, made safe for a file name, with a number in front when a file
	 * or another entry already has that name.
	 */
	@Override
	public synchronized String createFilePath(String uri)
	{
		String segment = Uri.parse(uri).getLastPathSegment();
		// Characters other than letters, digits, dot, underscore and hyphen become underscores; a
		// uri with no path segment uses "audio".
		String name = segment == null ? "audio" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
		File file = new File(getCacheFolder(), name);
		// Tries name, then 1_name, 2_name and so on until neither a file on disk nor another
		// entry's path matches; e.g. "a b.mp3" becomes "a_b.mp3", then "1_a_b.mp3" if that is
		// taken.
		for (int i = 1; file.exists() || isUsed(file.getAbsolutePath()); i++)
		{
			file = new File(getCacheFolder(), i + "_" + name);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Scans every entry; callers must hold the map's lock, as createFilePath does.
	 */
	private boolean isUsed(String path)
	{
		for (CacheItem item : items.values())
		{
			if (item.filePath.equals(path))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags)
	{
		// Same field order as the CREATOR reads; downloaded goes as an int, 1 or 0.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.state.name());
			out.writeInt(item.progress);
			out.writeString(item.filePath);
		}
	}
}
