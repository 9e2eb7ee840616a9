/*
 * Handles one intent per call on the IntentService worker thread. It reads the track, asset folder
 * and sound type from extras, opens the bytes from assets or over HTTP, stores them through the
 * media store and sets them as the default sound. Whether or not that worked, it posts a toast to
 * the main thread and broadcasts the outcome to its own package.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to shared storage, registers it with the media store and makes it the default
 * ringtone, notification or alarm sound, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Prefix of the extra keys read here and of the result actions broadcast.
	 */
	private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// The default 0 matches none of the three types, so a missing extra ends in the ERROR
		// broadcast.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
		boolean set = false;
		// Any other type is refused before anything is opened, so label(type) below runs only with
		// one of the three types.
		if (item != null && !item.source.isLiveStream() && (type == RingtoneManager.TYPE_RINGTONE
				|| type == RingtoneManager.TYPE_NOTIFICATION || type == RingtoneManager.TYPE_ALARM))
		{
			// The stream is closed whether store succeeds or throws; only an IOException is
			// caught, leaving set false.
			try (InputStream in = open(item, folder))
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, type, in));
				set = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		final String message = set ? getString(R.string.sound_set, getString(label(type)))
				: getString(R.string.unable_to_set_sound);
		// onHandleIntent runs off the main thread, and a Toast needs a looper, so it is posted to
		// the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
		Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Limits delivery of the result to receivers in this app.
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}

	private static int label(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return R.string.ringtone;
		case RingtoneManager.TYPE_NOTIFICATION:
			return R.string.notification_sound;
		case RingtoneManager.TYPE_ALARM:
			return R.string.alarm_sound;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * The track's bytes: an asset under the folder, or a download of an audio file.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// Example: folder "sounds" and uri "bell.mp3" open "sounds/bell.mp3"; a null or empty
			// folder opens the uri as the asset path.
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		}
		HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
		connection.setRequestProperty("Accept", "audio/*");
		// Reading the content type connects; a response typed text/html, such as a web page, is
		// refused before its body is read.
		String contentType = connection.getContentType();
		if (contentType != null && contentType.startsWith("text/html"))
		{
			connection.disconnect();
			throw new IOException("not an audio file: " + item.uri);
		}
		return connection.getInputStream();
	}

	/**
	 * Writes the track as a public sound of the type and returns its media store uri.
	 */
	private Uri store(AudioItem item, int type, InputStream in) throws IOException
	{
		// Any type other than ringtone or notification maps to Alarms; onHandleIntent only passes
		// the three valid types.
		String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
						: Environment.DIRECTORY_ALARMS;
		// The display and file name is the uri's last path segment, e.g. ".../ep1.mp3" gives
		// "ep1.mp3".
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri uri;
		// From API 29 the row is inserted as pending, written through the resolver, then made
		// visible by clearing IS_PENDING.
		if (Build.VERSION.SDK_INT >= 29)
		{
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
			{
				throw new IOException("the media store refused " + name);
			}
			try (OutputStream out = getContentResolver().openOutputStream(uri))
			{
				copy(in, out);
			}
			// Cleared so the update changes only IS_PENDING.
			values.clear();
			values.put(MediaStore.MediaColumns.IS_PENDING, 0);
			getContentResolver().update(uri, values, null, null);
		}
		else
		{
			// Before API 29 the file is written straight into the public directory, where a file
			// of the same name is overwritten, and then registered by its path.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			File file = new File(dir, name);
			if (!dir.isDirectory() && !dir.mkdirs())
			{
				throw new IOException("cannot make " + dir);
			}
			try (OutputStream out = new FileOutputStream(file))
			{
				copy(in, out);
			}
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
					values);
			if (uri == null)
			{
				throw new IOException("the media store refused " + name);
			}
		}
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		// read returns -1 at end of stream and may fill less than the buffer, so only n bytes are
		// written; the callers close both streams.
		for (int n; (n = in.read(buffer)) != -1;)
		{
			out.write(buffer, 0, n);
		}
	}
}
