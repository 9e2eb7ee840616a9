/*
 * Downloads run one at a time on the IntentService worker thread. Each is written to a .part file
 * beside the target path, and the outcome is broadcast to this app only, always with the source
 * uri as FROM_URI. onStartCommand runs on the main thread before each intent joins the queue, so
 * it records queued uris and turns a cancel into an entry in the cancelled set. The worker and the
 * copy loop check that set. The two synchronized sets and the volatile running field are the state
 * both threads share.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads one file at a time over HTTP into the path it is given and reports DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR by broadcast. A cancel is handled at once, for the running
 * download or a queued one.
 */
public class FileDownloader extends IntentService
{
	private static final String PACKAGE = "com.E.L.I.lab.dev3939.andapps072";
	private static final String EXTRA = PACKAGE + ".extra.";
	private static final String CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";

	/**
	 * Uris accepted but not yet taken up by the worker; a cancel for one of them is kept until the
	 * worker reaches it.
	 */
	private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Pending cancels; each is consumed by remove(), so one cancel ends one download.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	private volatile String running;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Makes the system create the app's external cache folder, which the app itself may not.
		getExternalCacheDir();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String from = intent == null ? null : intent.getStringExtra(EXTRA + "FROM_URI");
		// Handled here because the worker would reach this intent only after the running download
		// ends.
		if (intent != null && CANCEL.equals(intent.getAction()))
		{
			if (from != null && (from.equals(running) || queued.contains(from)))
			{
				cancelled.add(from);
			}
			else
			{
				// A cancel for a uri neither running nor queued is answered at once.
				broadcast("CANCELLED", new Intent().putExtra(EXTRA + "FROM_URI", from));
			}
		}
		else if (from != null)
		{
			queued.add(from);
		}
		// Cancel intents are queued too, and onHandleIntent drops them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || CANCEL.equals(intent.getAction()))
		{
			return;
		}
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		String to = intent.getStringExtra(EXTRA + "TO_PATH");
		Intent result = new Intent().putExtra(EXTRA + "FROM_URI", from);
		// From here a cancel finds the uri through running instead of queued.
		queued.remove(from);
		running = from;
		if (from == null || to == null)
		{
			broadcast("ERROR", result.putExtra(EXTRA + "ERROR_MESSAGE", "no uri or path to download"));
		}
		else if (cancelled.remove(from))
		{
			// A cancel arrived while the uri waited in the queue.
			broadcast("CANCELLED", result);
		}
		else if (new File(to).exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
		{
			// An existing file counts as downloaded unless OVERWRITE is set; AUTOPLAY is passed on
			// with it.
			broadcast("DOWNLOADED", result.putExtra(EXTRA + "TO_PATH", to)
					.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
		}
		else
		{
			download(intent, from, to, result);
		}
		running = null;
	}

	private void download(Intent intent, String from, String to, Intent result)
	{
		// The target path gets the file only by the rename after a full, uncancelled read; for
		// example "a.mp3" is written as "a.mp3.part".
		File part = new File(to + ".part");
		try
		{
			HttpURLConnection connection = open(from, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			try
			{
				String type = connection.getContentType();
				List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				// Only the media type is compared, so "audio/mpeg; charset=x" is checked as
				// "audio/mpeg".
				if (type != null && refused != null && refused.contains(type.split(";")[0].trim()))
				{
					throw new IOException("unacceptable type " + type);
				}
				File folder = part.getParentFile();
				if (folder != null)
				{
					folder.mkdirs();
				}
				broadcast("DOWNLOADING", new Intent(result).putExtra(EXTRA + "TO_PATH", to));
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
				{
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;)
					{
						// Checked once per block of up to 8192 bytes, so a cancel takes effect at
						// the next read.
						if (cancelled.remove(from))
						{
							throw new CancelledException();
						}
						out.write(buffer, 0, n);
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
			// Catches a cancel that came after the last block.
			if (cancelled.remove(from))
			{
				throw new CancelledException();
			}
			if (!part.renameTo(new File(to)))
			{
				throw new IOException("cannot move the download to " + to);
			}
			broadcast("DOWNLOADED", result.putExtra(EXTRA + "TO_PATH", to)
					.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
		}
		catch (CancelledException e)
		{
			part.delete();
			broadcast("CANCELLED", result);
		}
		catch (IOException e)
		{
			part.delete();
			broadcast("ERROR", result.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
	}

	/**
	 * Connects, following redirects, also those between http and https, and fails on an HTTP
	 * error status.
	 */
	private static HttpURLConnection open(String uri, String accept) throws IOException
	{
		URL url = new URL(uri);
		// After five redirects a further 3xx is returned as the connection, since it is below 400.
		for (int redirects = 0; ; redirects++)
		{
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			if (code >= 300 && code < 400 && location != null && redirects < 5)
			{
				connection.disconnect();
				// A relative Location is resolved against the current URL.
				url = new URL(url, location);
			}
			else if (code >= 400)
			{
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + uri);
			}
			else
			{
				return connection;
			}
		}
	}

	private void broadcast(String action, Intent intent)
	{
		sendBroadcast(intent.setAction(PACKAGE + ".FileDownloader.broadcast." + action)
				.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
	}

	/** Ends a download that was cancelled. */
	private static class CancelledException extends IOException
	{
	}
}
