package com.E.L.I.lab.dev3939.andapps072;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether none remains.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean result = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A missing file counts as deleted; a failure makes the result false but later paths
			// are still tried.
			result &= !file.exists() || file.delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onResult(result);
	}
}
