/*
 * Takes a parcelled AudioCacheMap and a file name from the intent and writes the map through
 * AtomicFile, so a failed write leaves the previous index in place. It always broadcasts the
 * outcome with the file name echoed back.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an audio cache index to the app's files on a worker thread, never leaving it cut short,
 * and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String PACKAGE = "com.E.L.I.lab.dev3939.andapps072";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioCacheMap map = intent.getParcelableExtra(PACKAGE + ".extra.AUDIO_CACHE");
		String filename = intent.getStringExtra(PACKAGE + ".extra.FILENAME");
		// Stays ERROR when the map or name is missing or the write throws.
		String action = "ERROR";
		if (map != null && filename != null && !filename.isEmpty())
		{
			AtomicFile file = new AtomicFile(getFileStreamPath(filename));
			FileOutputStream out = null;
			try
			{
				out = file.startWrite();
				DataOutputStream data = new DataOutputStream(out);
				map.write(data);
				// Flushed before finishWrite, which syncs and commits the new file in place of the
				// old one.
				data.flush();
				file.finishWrite(out);
				action = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Drops the partial new file, leaving the previous index as it was.
				file.failWrite(out);
			}
		}
		sendBroadcast(new Intent(PACKAGE + ".AudioCacheSaver.broadcast." + action)
				.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
				.putExtra(PACKAGE + ".extra.FILENAME", filename));
	}
}
