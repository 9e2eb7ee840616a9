package com.E.L.I.lab.dev3939.andapps072;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a play order and the shuffle and repeat modes
 * that move through it.
 */
class Playlist
{
	enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	enum LoadMode
	{
		AUTOMATIC
	}

	enum AdvanceReason
	{
		/** The user asked for the next track; it always moves on. */
		MANUAL,
		/** The current track ended; under ONE_TRACK it stays. */
		AUTOMATIC
	}

	String id;
	String name;
	String folder = "";
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	LoadMode loadMode = LoadMode.AUTOMATIC;
	/** The service's state while it plays this list; not saved. */
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** The current track as an item index, or -1. */
	int position = -1;
	List<AudioItem> tracks = new ArrayList<AudioItem>();
	String description;
	String author;
	String version;
	String website;
	String artwork;
	String sourcePath;
	String language;
	String genre;
	String settings;
	String options;
	String extras;
	long maxPlaylistAgeMillisecs;
	String typeAudio;
	String typeVideo;
	String typeComment;
	/** The play order: item indexes, in the order they are played. */
	private List<Integer> order = new ArrayList<Integer>();

	/**
	 * True when any entry of the type array stands for a list of tracks to fetch.
	 */
	static boolean isExpandable(Context c, int typesResId, int filesResId)
	{
		for (String type : c.getResources().getStringArray(typesResId))
		{
			// valueOf throws IllegalArgumentException for a name that is not a TrackType constant.
			if (AudioItem.TrackType.valueOf(type).isExpandable())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before two playlists are compared; nothing needs resetting.
	 */
	static void beginComparison()
	{
	}

	int size()
	{
		return tracks.size();
	}

	AudioItem getItem(int i)
	{
		// Null for an index outside the list, so getCurrentItem is null with no current track.
		return isValidIndex(i) ? tracks.get(i) : null;
	}

	boolean isValidIndex(int i)
	{
		return i >= 0 && i < tracks.size();
	}

	int getCurrentIndex()
	{
		return position;
	}

	AudioItem getCurrentItem()
	{
		return getItem(position);
	}

	void setCurrentIndex(int itemIndex)
	{
		// An out-of-range index clears the current track rather than keeping the old one.
		position = isValidIndex(itemIndex) ? itemIndex : -1;
	}

	boolean isCurrentIndex(int i)
	{
		return i == position;
	}

	String getUri(int i)
	{
		return isValidIndex(i) ? tracks.get(i).uri : "";
	}

	int indexOf(AudioItem item)
	{
		return item == null ? -1 : tracks.indexOf(item);
	}

	int indexOf(String uri)
	{
		for (int i = 0; i < tracks.size(); i++)
		{
			// Returns the first match; a track with a null uri never matches.
			if (tracks.get(i).uri != null && tracks.get(i).uri.equals(uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves one step forward in play order. An automatic advance under ONE_TRACK stays on the
	 * track; at the end of the list ALL_TRACKS wraps to the start and the other modes stay on the
	 * last track. With no current track the first in play order becomes current.
	 */
	void advance(AdvanceReason reason)
	{
		// && binds before ||: leave on an empty list, or on an automatic advance under ONE_TRACK
		// when a track is current.
		if (tracks.isEmpty() || reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
				&& position != -1)
		{
			return;
		}
		// A position not in the order gives -1 + 1 = 0, the first track in play order. With order
		// [2, 0, 1] and position 0, step 2 makes item 1 current; from item 1, step 3 is past the
		// end and becomes 0 (item 2) under ALL_TRACKS or stays 2 (item 1) otherwise.
		int step = order.indexOf(position) + 1;
		if (step >= order.size())
		{
			step = repeatMode == RepeatMode.ALL_TRACKS ? 0 : order.size() - 1;
		}
		position = order.get(step);
	}

	/**
	 * Moves one step back in play order; at the start ALL_TRACKS wraps to the end and the other
	 * modes stay on the first track.
	 */
	void previous()
	{
		if (tracks.isEmpty())
		{
			return;
		}
		// With no current track, -1 - 1 = -2 also takes the start branch: the last track under
		// ALL_TRACKS, else the first.
		int step = order.indexOf(position) - 1;
		if (step < 0)
		{
			step = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
		}
		position = order.get(step);
	}

	/**
	 * Makes a new random play order of the same tracks; the current track stays current.
	 */
	void shuffle()
	{
		// Only the order changes; position is an item index, so it still names the same track.
		Collections.shuffle(order);
	}

	boolean hasSameOrder(Playlist other)
	{
		return other == this || other != null && tracks.equals(other.tracks) && order.equals(other.order);
	}

	/**
	 * Equal content: every field the playlist file stores is equal.
	 */
	boolean isEqualTo(Object o)
	{
		try
		{
			// Compares the stored form: playerState is ignored, position and order count.
			return o instanceof Playlist
					&& toJson(this).toString().equals(toJson((Playlist)o).toString());
		}
		catch (JSONException e)
		{
			return false;
		}
	}

	/**
	 * The same playlist: equal, non-null ids.
	 */
	boolean isSameAs(Playlist p)
	{
		// A null id matches nothing, not even the same instance.
		return p != null && id != null && id.equals(p.id);
	}

	private void resetOrder()
	{
		order.clear();
		for (int i = 0; i < tracks.size(); i++)
		{
			order.add(i);
		}
	}

	/**
	 * Null strings become JSON null, which string() turns back into null rather than the text
	 * "null".
	 */
	private static JSONObject toJson(Playlist p) throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("id", wrap(p.id)).put("name", wrap(p.name)).put("folder", wrap(p.folder));
		// Enums are stored by name; renaming a constant leaves saved files with a value valueOf
		// cannot read.
		json.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name());
		json.put("loadMode", p.loadMode.name()).put("position", p.position);
		json.put("order", new JSONArray(p.order));
		json.put("description", wrap(p.description)).put("author", wrap(p.author));
		json.put("version", wrap(p.version)).put("website", wrap(p.website));
		json.put("artwork", wrap(p.artwork)).put("sourcePath", wrap(p.sourcePath));
		json.put("language", wrap(p.language)).put("genre", wrap(p.genre));
		json.put("settings", wrap(p.settings)).put("options", wrap(p.options));
		json.put("extras", wrap(p.extras)).put("maxPlaylistAgeMillisecs", p.maxPlaylistAgeMillisecs);
		json.put("typeAudio", wrap(p.typeAudio)).put("typeVideo", wrap(p.typeVideo));
		json.put("typeComment", wrap(p.typeComment));
		JSONArray tracks = new JSONArray();
		for (AudioItem item : p.tracks)
		{
			tracks.put(new JSONObject().put("uri", wrap(item.uri)).put("title", wrap(item.title))
					.put("description", wrap(item.description)).put("artist", wrap(item.artist))
					.put("album", wrap(item.album)).put("year", wrap(item.year))
					.put("source", item.source.name()));
		}
		return json.put("tracks", tracks);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException
	{
		Playlist p = new Playlist();
		p.id = string(json, "id");
		p.name = string(json, "name");
		p.folder = string(json, "folder");
		p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
		// position and order are restored as saved, without rebuilding them.
		p.position = json.getInt("position");
		p.description = string(json, "description");
		p.author = string(json, "author");
		p.version = string(json, "version");
		p.website = string(json, "website");
		p.artwork = string(json, "artwork");
		p.sourcePath = string(json, "sourcePath");
		p.language = string(json, "language");
		p.genre = string(json, "genre");
		p.settings = string(json, "settings");
		p.options = string(json, "options");
		p.extras = string(json, "extras");
		p.maxPlaylistAgeMillisecs = json.getLong("maxPlaylistAgeMillisecs");
		p.typeAudio = string(json, "typeAudio");
		p.typeVideo = string(json, "typeVideo");
		p.typeComment = string(json, "typeComment");
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++)
		{
			JSONObject t = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(string(t, "uri"), string(t, "title"),
					string(t, "description"), AudioItem.TrackType.valueOf(t.getString("source")));
			item.artist = string(t, "artist");
			item.album = string(t, "album");
			item.year = string(t, "year");
			p.tracks.add(item);
		}
		JSONArray order = json.getJSONArray("order");
		for (int i = 0; i < order.length(); i++)
		{
			p.order.add(order.getInt(i));
		}
		return p;
	}

	private static Object wrap(String s)
	{
		return s == null ? JSONObject.NULL : s;
	}

	private static String string(JSONObject json, String key) throws JSONException
	{
		return json.isNull(key) ? null : json.getString(key);
	}

	/**
	 * Makes a playlist from a screen's resource arrays, or from a base playlist whose feed entries
	 * it expands into the tracks they list.
	 */
	static class PlaylistBuilder
	{
		String key;
		String ownerClassName;
		String folder = "";
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		LoadMode loadMode = LoadMode.AUTOMATIC;
		int position = -1;
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		String description;
		String author;
		String version;
		String website;
		String artwork;
		String sourcePath;
		String language;
		String genre;
		String settings;
		String options;
		String extras;
		long maxPlaylistAgeMillisecs;
		String typeAudio;
		String typeVideo;
		String typeComment;
		/**
		 * Written by cancel on one thread and read by addTracks on another, hence volatile.
		 */
		private volatile PlaylistFileStore.LoadState state = PlaylistFileStore.LoadState.PENDING;

		PlaylistBuilder(Context c)
		{
		}

		PlaylistBuilder(String id, String name)
		{
			key = id;
			ownerClassName = name;
		}

		/**
		 * Adds one track for each index of the four arrays; no entry is fetched.
		 */
		PlaylistBuilder fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes)
		{
			String[] files = c.getResources().getStringArray(filesRes);
			String[] titles = c.getResources().getStringArray(titlesRes);
			String[] descriptions = c.getResources().getStringArray(descriptionsRes);
			String[] types = c.getResources().getStringArray(typesRes);
			// titles, descriptions and types must each have at least as many entries as files.
			for (int i = 0; i < files.length; i++)
			{
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
						AudioItem.TrackType.valueOf(types[i])));
			}
			return this;
		}

		/**
		 * Adds the tracks of the four arrays, fetching each feed entry over HTTP and putting the
		 * files it lists in its place. Runs on a worker thread; a failed fetch makes build()
		 * return null.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = PlaylistFileStore.LoadState.RUNNING;
			try
			{
				// A cancel stops before the next entry; the entry being fetched still finishes
				// unless readFeed sees it.
				for (int i = 0; i < files.length && !isCancelled(); i++)
				{
					AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
					if (type.isExpandable())
					{
						// A feed entry's own title and description are dropped; its items supply
						// their own.
						readFeed(files[i]);
					}
					else
					{
						tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
				// A cancel made during the run keeps the state CANCELLED.
				if (!isCancelled())
				{
					state = PlaylistFileStore.LoadState.FINISHED;
				}
			}
			catch (IOException | XmlPullParserException e)
			{
				// Tracks added before the failure stay, but build returns null.
				e.printStackTrace();
				if (!isCancelled())
				{
					state = PlaylistFileStore.LoadState.FAILED;
				}
			}
			return this;
		}

		/**
		 * Adds a file track for each RSS item with an audio enclosure.
		 */
		private void readFeed(String url) throws IOException, XmlPullParserException
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try (InputStream in = connection.getInputStream())
			{
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser detect it from the document.
				parser.setInput(in, null);
				String title = null;
				String description = null;
				String enclosure = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
						&& !isCancelled(); event = parser.next())
				{
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag))
					{
						inItem = true;
						// Reset at each item so a value from an earlier item or the channel never
						// carries over.
						title = description = enclosure = null;
					}
					else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag))
					{
						title = parser.nextText();
					}
					else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag))
					{
						description = parser.nextText();
					}
					else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag))
					{
						String type = parser.getAttributeValue(null, "type");
						// An enclosure without a type is taken as audio; the last audio enclosure
						// in an item wins.
						if (type == null || type.startsWith("audio/"))
						{
							enclosure = parser.getAttributeValue(null, "url");
						}
					}
					else if (event == XmlPullParser.END_TAG && "item".equals(tag))
					{
						inItem = false;
						// An item without an audio enclosure adds no track.
						if (enclosure != null)
						{
							tracks.add(new AudioItem(enclosure, title, description,
									AudioItem.TrackType.FILE));
						}
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		/**
		 * The playlist, or null when the expansion failed.
		 */
		Playlist build()
		{
			if (state == PlaylistFileStore.LoadState.FAILED)
			{
				// Only FAILED yields null; a cancelled builder still builds from what it had.
				return null;
			}
			Playlist p = new Playlist();
			p.id = key;
			p.name = ownerClassName;
			p.folder = folder;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.loadMode = loadMode;
			// Copied so later changes to the builder do not reach the playlist.
			p.tracks = new ArrayList<AudioItem>(tracks);
			p.position = p.isValidIndex(position) ? position : -1;
			p.description = description;
			p.author = author;
			p.version = version;
			p.website = website;
			p.artwork = artwork;
			p.sourcePath = sourcePath;
			p.language = language;
			p.genre = genre;
			p.settings = settings;
			p.options = options;
			p.extras = extras;
			p.maxPlaylistAgeMillisecs = maxPlaylistAgeMillisecs;
			p.typeAudio = typeAudio;
			p.typeVideo = typeVideo;
			p.typeComment = typeComment;
			// The order is rebuilt after tracks are set, then shuffled for SHUFFLE; position keeps
			// the item it named.
			p.resetOrder();
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				p.shuffle();
			}
			return p;
		}

		void cancel()
		{
			state = PlaylistFileStore.LoadState.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == PlaylistFileStore.LoadState.CANCELLED;
		}

		boolean isPending()
		{
			return state == PlaylistFileStore.LoadState.PENDING;
		}

		boolean isRunning()
		{
			return state == PlaylistFileStore.LoadState.RUNNING;
		}
	}

	/**
	 * Saves a playlist to a private JSON file of the app, and reads it back with the time it was
	 * saved. The file is written through an AtomicFile, so it is never left cut short.
	 */
	static class PlaylistFileStore
	{
		enum LoadState
		{
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		volatile LoadState state = LoadState.PENDING;
		long savedTimeMillis;
		private JSONObject data;

		PlaylistFileStore()
		{
		}

		PlaylistFileStore(Playlist p)
		{
			try
			{
				data = toJson(p);
			}
			catch (JSONException e)
			{
				// A playlist that cannot be turned into JSON marks the store FAILED, so save
				// throws.
				state = LoadState.FAILED;
			}
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException.
		 */
		void load(Context c, String filename) throws IOException
		{
			if (isCancelled())
			{
				return;
			}
			state = LoadState.RUNNING;
			// The file holds {"savedTimeMillis": n, "playlist": {...}}; save writes the same
			// shape.
			byte[] bytes = new AtomicFile(c.getFileStreamPath(filename)).readFully();
			try
			{
				JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
				savedTimeMillis = json.getLong("savedTimeMillis");
				data = json.getJSONObject("playlist");
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
				// JSON errors are passed on as IOException so callers handle one exception type.
				throw new IOException(e);
			}
			if (!isCancelled())
			{
				state = LoadState.FINISHED;
			}
		}

		Playlist readPlaylist(Context c)
		{
			try
			{
				return fromJson(data);
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
				return null;
			}
		}

		void save(Context c, String filename) throws IOException
		{
			if (isCancelled())
			{
				return;
			}
			if (hasFailed())
			{
				throw new IOException("the playlist could not be stored");
			}
			state = LoadState.RUNNING;
			AtomicFile file = new AtomicFile(c.getFileStreamPath(filename));
			FileOutputStream out = file.startWrite();
			try
			{
				// The time is taken just before the write, so it is the time this copy was made.
				savedTimeMillis = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("savedTimeMillis", savedTimeMillis)
						.put("playlist", data);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				file.finishWrite(out);
			}
			catch (IOException | JSONException e)
			{
				// failWrite drops the new data and leaves the previous file as it was.
				file.failWrite(out);
				state = LoadState.FAILED;
				throw e instanceof IOException ? (IOException)e : new IOException(e);
			}
			// A cancel that came during the write keeps CANCELLED, though the file is already
			// written.
			if (!isCancelled())
			{
				state = LoadState.FINISHED;
			}
		}

		boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		boolean isPending()
		{
			return state == LoadState.PENDING;
		}

		boolean isRunning()
		{
			return state == LoadState.RUNNING;
		}
	}
}
