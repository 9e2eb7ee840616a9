package com.E.L.I.lab.dev3939.andapps072;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the SHOUTcast status page (/7.html) of a live stream's server in the background and
 * delivers it on the UI thread as a ShoutcastInfo; a failure delivers the empty one after onError.
 */
final class HtmlTrackInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask
{
	/** The reply is not a status page; asking again will not help. */
	static final int NOT_A_STATUS_PAGE = -1;
	/** The server could not be reached; it may be later. */
	static final int NO_CONNECTION = -2;
	/** The stream's address is not a URL. */
	static final int MALFORMED_URL = -3;

	interface DownloadListener
	{
		void onResult(ShoutcastInfo info);

		void onError(String url, int code);
	}

	private final DownloadListener listener;
	private String url;
	/**
	 * 0 means no error; onPostExecute calls onError only otherwise.
	 */
	private int error;

	HtmlTrackInfoTask(DownloadListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris)
	{
		url = uris[0];
		try
		{
			// The absolute path replaces the stream's path on the same host and port.
			HttpURLConnection connection = (HttpURLConnection)new URL(new URL(url), "/7.html").openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// The server sends the page only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream())
			{
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// The size is checked before each read, so the page stops at under 64 KiB plus one
				// buffer: at most 65536 + 4095 = 69631 bytes.
				for (int n; page.size() < 65536 && (n = in.read(buffer)) != -1;)
				{
					page.write(buffer, 0, n);
				}
				// ISO-8859-1 maps every byte to a character, so decoding cannot fail.
				return parse(new String(page.toByteArray(), StandardCharsets.ISO_8859_1));
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (MalformedURLException e)
		{
			error = MALFORMED_URL;
		}
		catch (IOException e)
		{
			// HttpURLConnection throws FileNotFoundException for an error status such as 404: the
			// server answered but has no status page.
			error = e instanceof FileNotFoundException ? NOT_A_STATUS_PAGE : NO_CONNECTION;
		}
		return ShoutcastInfo.empty();
	}

	/**
	 * The body holds currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
	 * bitrate,songtitle; the song title may hold commas.
	 */
	private ShoutcastInfo parse(String page)
	{
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		String[] fields = start < 0 || end < start ? new String[0]
				: page.substring(start + "<body>".length(), end).split(",", 7);
		try
		{
			if (fields.length == 7)
			{
				return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
						Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
						Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
			}
		}
		catch (NumberFormatException e)
		{
			// not a status page
		}
		error = NOT_A_STATUS_PAGE;
		return ShoutcastInfo.empty();
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		if (error != 0)
		{
			listener.onError(url, error);
		}
		listener.onResult(info);
	}
}
