/*
 * Tests AudioService as a bound service under Robolectric, with the shadow MediaPlayer giving
 * every source a length of 1000 ms and the cache service bound for it. Commands go through
 * onStartCommand as the app's intents would, and send idles the main looper and returns the
 * broadcasts they caused as short strings, so tests check both player state and the order of
 * notifications. Most tests use a playlist from the Audio313547 resource arrays whose first titles
 * are Track One, Two and Three.
 */
package com.E.L.I.lab.dev3939.andapps072;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String PACKAGE = "com.E.L.I.lab.dev3939.andapps072";

	private Application app;
	private AudioService service;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioCacheService cache;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Every bundled track plays as a one-second file, as a device would play it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Keeps the most recently created MediaPlayer, so completion and error events are fired on
		// the one in use.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		// The service binds the audio cache as on a device.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Binding to AudioCacheService returns this cache's binder, so the service and the test
		// share one cache.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				cache.onBind(new Intent()));
		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		// The tests call the instance the binder's serviceRef holds.
		service = ((ServiceBinder<AudioService>)created.onBind(
				new Intent(PACKAGE + ".audio.action.START"))).serviceRef.get();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.key = "Audio313547/playlist_655400_57219_313547";
		playlist = builder.fromResources(app, R.array.Audio313547_track_files, R.array.Audio313547_track_titles,
				R.array.Audio313547_track_descriptions, R.array.Audio313547_track_types).build();
	}

	private List<String> send(String action, int index)
	{
		// The broadcast count before the command marks where this command's broadcasts begin.
		int before = shadowOf(app).getBroadcastIntents().size();
		// Every command carries TRACK_INDEX; the tests pass -1 for commands that do not choose a
		// track.
		service.onStartCommand(new Intent(action).putExtra(PACKAGE + ".extra.TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return broadcastsSince(before);
	}

	private List<String> broadcastsSince(int before)
	{
		List<String> sent = new ArrayList<String>();
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		for (Intent intent : all.subList(before, all.size()))
		{
			// Only actions under this package's .broadcast. prefix are kept.
			if (!intent.getAction().startsWith(PACKAGE + ".broadcast."))
			{
				continue;
			}
			String state = intent.getStringExtra(PACKAGE + ".extra.STATE");
			String error = intent.getStringExtra(PACKAGE + ".extra.ERROR_MESSAGE");
			// For example, PACKAGE.broadcast.STATE_CHANGED with STATE Playing becomes
			// "STATE_CHANGED Playing"; an ERROR_MESSAGE extra is appended the same way.
			sent.add(intent.getAction().substring(PACKAGE.length() + ".broadcast.".length())
					+ (state != null ? " " + state : "") + (error != null ? " " + error : ""));
		}
		return sent;
	}

	private void completeTrack()
	{
		shadowOf(player).invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsTheTappedTrackAndAdvancesAtItsEnd()
	{
		service.setPlaylist(playlist);
		// Order matters: Preparing, then the text change, the track change, and finally Playing.
		assertEquals(List.of("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED",
				"STATE_CHANGED Playing"), send(service.getPlayAction(), 0));
		assertEquals("Track One", service.getNowPlayingText());
		// The 1000 ms length comes from the media info provider set in setUp.
		assertEquals(1000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

		completeTrack();
		assertTrue(service.isPlaying());
		assertEquals("Track Two", service.getCurrentItem().title);

		// ONE_TRACK replays Track Two; with repeat OFF, finishing Two plays Three and finishing
		// Three stops with the no-track text.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		completeTrack();
		assertTrue(service.isPlaying());
		assertEquals("Track Two", service.getCurrentItem().title);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		completeTrack();
		completeTrack();
		assertTrue(service.isStopped());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void pauseStopNextAndPreviousChangeStateAndBroadcast()
	{
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		assertEquals(List.of("STATE_CHANGED Paused"), send(service.getPauseAction(), -1));
		assertEquals(List.of("STATE_CHANGED Playing"), send(service.getPlayAction(), -1));
		// From Track Two, previous gives One and two nexts give Three; stop then broadcasts
		// Stopped before the text change, and duration reads -1 once stopped.
		send(service.getPreviousAction(), -1);
		assertEquals("Track One", service.getNowPlayingText());
		send(service.getNextAction(), -1);
		send(service.getNextAction(), -1);
		assertEquals("Track Three", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		assertEquals(List.of("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED"),
				send(service.getStopAction(), -1));
		assertEquals(-1, service.getDuration());
	}

	@Test
	public void aMediaErrorStopsAndReportsIt()
	{
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		// The error is fired on the player outside send, so the broadcasts are counted here; the
		// service must report Stopped, then the playing error.
		int before = shadowOf(app).getBroadcastIntents().size();
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(List.of("STATE_CHANGED Stopped", "ERROR " + app.getString(R.string.error_playing_track)),
				broadcastsSince(before));
	}

	@Test
	public void aTrackDownloadedToPlayPlaysFromTheCache() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String uri = "http://127.0.0.1:8089/episode1.wav";
		// Needs mounted storage; an empty file at the path the cache itself chooses is marked
		// downloaded, so the URL counts as cached.
		File file = new File(cache.createFilePath(uri));
		file.getParentFile().mkdirs();
		file.createNewFile();
		cache.setFilePath(uri, file.getPath());
		cache.setDownloaded(uri, true);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.key = "feed";
		builder.tracks.add(new AudioItem(uri, "Episode One", "", AudioItem.TrackType.FILE));
		service.setPlaylist(builder.build());

		// Sends the cache's DOWNLOADED broadcast with AUTOPLAY; the service must then play the
		// cached file instead of streaming it, and the cache marks the item PLAYING.
		app.sendBroadcast(new Intent(PACKAGE + ".AudioCache.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(PACKAGE + ".extra.FROM_URI", uri)
				.putExtra(PACKAGE + ".extra.AUTOPLAY", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		assertTrue(!service.isStreaming());
		assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus(uri));
	}

	@Test
	public void playWithoutAPlaylistReportsIt()
	{
		// With no playlist set, play reports Stopped and then the no-playlist error.
		assertEquals(List.of("STATE_CHANGED Stopped", "ERROR " + app.getString(R.string.error_no_playlist)),
				send(service.getPlayAction(), 0));
	}
}
