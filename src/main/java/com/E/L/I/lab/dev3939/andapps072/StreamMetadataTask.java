package com.E.L.I.lab.dev3939.andapps072;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year of a file or a URL in the background and delivers them on the
 * UI thread; null when they cannot be read.
 */
final class StreamMetadataTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask
{
	private final MetadataCallback callback;

	StreamMetadataTask(MetadataCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		String uri = uris[0];
		if (uri == null || uri.isEmpty())
		{
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Network URLs take the form with headers; the one-argument form is for local paths.
			if (uri.startsWith("http://") || uri.startsWith("https://"))
			{
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(uri);
			}
			return read(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	/**
	 * The retriever's artist, album and year, "" for each that is absent.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever)
	{
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return new TrackInfo(artist == null ? "" : artist, album == null ? "" : album, year == null ? "" : year);
	}

	static void release(MediaMetadataRetriever retriever)
	{
		// Failures on release are ignored so they cannot replace the result already returned.
		try
		{
			retriever.release();
		}
		catch (IOException | RuntimeException e)
		{
			// nothing is left to free
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		// Runs on the UI thread; the callback must accept null.
		callback.onMetadata(info);
	}
}
