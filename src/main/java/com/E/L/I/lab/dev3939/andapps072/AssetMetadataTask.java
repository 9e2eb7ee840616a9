package com.E.L.I.lab.dev3939.andapps072;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the artist, album and year of a bundled asset in the background and delivers them on the
 * UI thread; null when they cannot be read.
 */
final class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask
{
	private final MetadataCallback callback;

	AssetMetadataTask(MetadataCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return StreamMetadataTask.read(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			StreamMetadataTask.release(retriever);
			try
			{
				afd.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		callback.onMetadata(info);
	}
}
