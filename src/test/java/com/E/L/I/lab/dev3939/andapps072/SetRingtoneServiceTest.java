/*
 * Runs the ringtone service on an asset track under Robolectric, and checks both the broadcast it
 * ends with and whether a default notification sound was set.
 */
package com.E.L.I.lab.dev3939.andapps072;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.";

	/**
	 * Feeds an ASSET item with an empty folder and TYPE_NOTIFICATION, then returns the last
	 * broadcast action without the service prefix, such as RINGTONE_SET or ERROR.
	 */
	private String setNotificationSound(String asset)
	{
		Application app = RuntimeEnvironment.getApplication();
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
		service.onHandleIntent(new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, "Track", "", AudioItem.TrackType.ASSET))
				.putExtra(PREFIX + "AUDIO_FOLDER", "")
				.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction().substring(PREFIX.length());
	}

	@Test
	public void anAssetTrackBecomesTheNotificationSound()
	{
		assertEquals("RINGTONE_SET", setNotificationSound("track1.wav"));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(),
				RingtoneManager.TYPE_NOTIFICATION));
	}

	/**
	 * For missing.wav the service reports ERROR and leaves the default notification sound unset.
	 */
	@Test
	public void aMissingFileEndsInError()
	{
		assertEquals("ERROR", setNotificationSound("missing.wav"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(),
				RingtoneManager.TYPE_NOTIFICATION));
	}
}
