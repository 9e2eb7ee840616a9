package com.E.L.I.lab.dev3939.andapps072;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist a screen hands it.
 */
public class AudioService extends Service
{
	public enum PlaybackState
	{
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
