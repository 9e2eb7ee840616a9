package com.E.L.I.lab.dev3939.andapps072;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache index from the app's files on a worker thread and broadcasts the map as
 * LOADED; a missing file loads as an empty map, an unreadable one ends in ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PACKAGE = "com.E.L.I.lab.dev3939.andapps072";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(PACKAGE + ".extra.FILENAME");
		// The filename is echoed on every broadcast, so a receiver can tell which index the answer
		// is for. An ERROR broadcast carries no map.
		Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
				.putExtra(PACKAGE + ".extra.FILENAME", filename);
		try (DataInputStream in = new DataInputStream(
				new AtomicFile(getFileStreamPath(filename)).openRead()))
		{
			result.putExtra(PACKAGE + ".extra.AUDIO_CACHE", AudioCacheMap.read(in));
			result.setAction(PACKAGE + ".AudioCacheLoader.broadcast.LOADED");
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is caught before the general IOException. A missing index is a
			// first run, not a failure, so it loads as an empty map.
			result.putExtra(PACKAGE + ".extra.AUDIO_CACHE", new AudioCacheMap());
			result.setAction(PACKAGE + ".AudioCacheLoader.broadcast.LOADED");
		}
		catch (IOException | RuntimeException e)
		{
			// RuntimeException also covers a stored state name that valueOf does not know.
			e.printStackTrace();
			result.setAction(PACKAGE + ".AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(result);
	}
}
