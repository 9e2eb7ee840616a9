/*
 * Builds each screen activity under Robolectric against the local server from Host.serve, calling
 * host.run after each step and host.await where a condition must come true. Row lookup, clicks and
 * text reads come from Audio313521Test's static helpers, so every screen goes through the same
 * checks in listsPlaysAndShowsInfo.
 */
package com.E.L.I.lab.dev3939.andapps072;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Each screen lists its playlist, plays a tapped track through the service, keeps it playing when
 * launched again and shows a bundled track's tags in its track-info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	private static final List<String> THREE_TRACKS = List.of("Track One", "Track Two", "Track Three");

	private HttpServer server;
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		server = Host.serve();
		host = new Host();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	/**
	 * Shared by every screen test; it returns the first activity so that a caller such as
	 * audio314159 can go on to check its track-info fields.
	 */
	private AndromoActivity listsPlaysAndShowsInfo(Class<? extends AndromoActivity> type, List<String> titles)
			throws Exception
	{
		AndromoActivity screen = Robolectric.buildActivity(type).setup().get();
		host.run();
		assertEquals(titles, Audio313521Test.titles(screen));

		// Row 1 is the second track, so the player must then report Track Two.
		Audio313521Test.rows(screen).getChildAt(1).performClick();
		host.run();
		assertTrue(host.player.isPlaying());
		assertEquals("Track Two", host.player.getCurrentItem().title);
		// a fresh launch while the track plays leaves it playing
		Robolectric.buildActivity(type).setup();
		host.run();
		assertTrue(host.player.isPlaying());
		assertEquals("Track Two", host.player.getCurrentItem().title);

		// Registering tags for track1.wav lets the first row's info dialog show Artist and Album;
		// the await holds until that dialog exists and contains artist_text.
		Audio313521Test.registerTags(screen, "track1.wav");
		assertTrue(Audio313521Test.pick(screen, 0, 6));
		host.await(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
		host.run();
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Track One", Audio313521Test.text(info, R.id.title_text));
		assertEquals("Artist", Audio313521Test.text(info, R.id.artist_text));
		assertEquals("Album", Audio313521Test.text(info, R.id.album_text));
		return screen;
	}

	@Test
	public void audio309816() throws Exception
	{
		listsPlaysAndShowsInfo(Audio309816.class, THREE_TRACKS);
	}

	@Test
	public void audio313547() throws Exception
	{
		listsPlaysAndShowsInfo(Audio313547.class, THREE_TRACKS);
	}

	@Test
	public void audio314159() throws Exception
	{
		// This screen's list adds feed episodes and a live radio entry, so its titles differ from
		// THREE_TRACKS.
		Audio314159 screen = (Audio314159)listsPlaysAndShowsInfo(Audio314159.class,
				List.of("Track One", "Track Two", "Episode One", "Episode Two", "Live Radio"));
		// The first dialog is dismissed before the live radio row, index 4, is picked;
		// infoShoutcast, filled by the lookup, then makes infoTitle end with the served song.
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(Audio313521Test.pick(screen, 4, 6));
		host.await(() -> screen.infoShoutcast != null && !screen.infoShoutcast.isEmpty());
		assertTrue(screen.infoTitle.endsWith("Sample Artist - Sample Song"));
	}

	@Test
	public void audio314239() throws Exception
	{
		listsPlaysAndShowsInfo(Audio314239.class, THREE_TRACKS);
	}

	@Test
	public void audio314247() throws Exception
	{
		listsPlaysAndShowsInfo(Audio314247.class, THREE_TRACKS);
	}

	@Test
	public void audio317377() throws Exception
	{
		listsPlaysAndShowsInfo(Audio317377.class, THREE_TRACKS);
	}
}
