package com.E.L.I.lab.dev3939.andapps072;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream, with its texts.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kind of a track, named by the values of the screens' track type arrays.
	 */
	public enum TrackType
	{
		/** A file bundled in the app's assets, under the playlist's folder. */
		ASSET,
		/** A remote audio file, which may be downloaded into the cache. */
		FILE,
		/** A live stream, which is only played. */
		LIVE_STREAM,
		/** A podcast feed, expanded into the files it lists. */
		FEED;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		boolean isExpandable()
		{
			return this == FEED;
		}
	}

	/**
	 * EMPTY has an empty uri, so isSameAs never matches it, not even with itself.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Arguments are read left to right, in written order: uri, title, description, source
			// name, then artist, album, year. This must match writeToParcel.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	public String uri;
	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType source;

	public AudioItem(String uri, String title, String description, TrackType source)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/**
	 * The shared "no track" item.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// A null first item gives false. Two empty-uri items are never the same.
		return a != null && a.isSameAs(b);
	}

	public boolean isAsset()
	{
		return source == TrackType.ASSET;
	}

	public boolean isDownloadable()
	{
		return source == TrackType.FILE;
	}

	/**
	 * True when the uri is a web address.
	 */
	public boolean hasLocation()
	{
		// This is true for FILE, LIVE_STREAM and FEED.
		return source != TrackType.ASSET;
	}

	/**
	 * The same track: an equal, non-empty uri.
	 */
	public boolean isSameAs(AudioItem o)
	{
		// Only the uri is compared, unlike equals, so the same track with changed texts still
		// matches.
		return o != null && uri != null && !uri.isEmpty() && uri.equals(o.uri);
	}

	/**
	 * equals compares every field, and hashCode must hash the same ones. The fields are public, so
	 * changing one alters the hash of an item already kept in a hash set.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AudioItem))
		{
			return false;
		}
		AudioItem other = (AudioItem)o;
		return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
				&& Objects.equals(description, other.description)
				&& Objects.equals(artist, other.artist)
				&& Objects.equals(album, other.album)
				&& Objects.equals(year, other.year) && source == other.source;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(uri, title, description, artist, album, year, source);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// source must not be null here. The source name is written fourth, as CREATOR reads it.
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}
}
