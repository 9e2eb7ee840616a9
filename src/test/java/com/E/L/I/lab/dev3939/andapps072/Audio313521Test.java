/*
 * Drives the Audio313521 screen end to end under Robolectric: each test starts a local HTTP server
 * on port 8089 and a Host that binds the player and cache services, then clicks views, menu items
 * and context menu entries as a user would. After each action host.run() drains the main looper
 * and the started services, so assertions see settled state, while host.await polls for work that
 * ends on background threads. The static helpers read playlist rows from the RecyclerView and are
 * reused by LauncherTest.
 */
package com.E.L.I.lab.dev3939.andapps072;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio313521Test
{
	/**
	 * URL of the episode at row 2; the cache keys its entries by this string.
	 */
	static final String EPISODE = "http://127.0.0.1:8089/episode1.wav";

	private HttpServer server;
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		// The server starts before the Host and the screen, because the playlist is fetched from
		// it when the activity starts; Host.serve binds a fixed port, so tearDown has to stop it
		// before the next test can bind it again.
		server = Host.serve();
		host = new Host();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	static ViewGroup rows(AndromoActivity screen)
	{
		// The RecyclerView's first child is taken as the container whose children are the rows;
		// titles, pick and the row assertions all rely on this.
		return (ViewGroup)((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	static List<String> titles(AndromoActivity screen)
	{
		List<String> titles = new ArrayList<String>();
		// rows() is looked up on each pass, so the current view tree is read; an empty playlist
		// gives an empty list.
		for (int i = 0; i < rows(screen).getChildCount(); i++)
		{
			titles.add(text(rows(screen).getChildAt(i), R.id.row_title));
		}
		return titles;
	}

	static String text(View view, int id)
	{
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks the context menu item of the group, as a user would. */
	static boolean pick(AndromoActivity screen, int row, int group)
	{
		// The row's own createContextMenu fills this builder, giving the same items a long press
		// would show.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		rows(screen).getChildAt(row).createContextMenu(menu);
		// Only the first item with the group id is selected; false means either no item had that
		// group or the activity did not handle it.
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group)
			{
				return screen.onContextItemSelected(item);
			}
		}
		return false;
	}

	static void registerTags(Context context, String asset) throws Exception
	{
		// The shadow retriever matches metadata by data source, so file-descriptor sources are
		// turned into a string built from the offset; the source registered here then matches the
		// one the app builds for the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor afd = context.getAssets().openFd(asset);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// Registers the artist, album and year that the track info tests read back.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		afd.close();
	}

	private Audio313521 start() throws Exception
	{
		// setup() runs create, start and resume; host.run() then lets the playlist load and any
		// started service finish before the screen is used.
		Audio313521 screen = Robolectric.buildActivity(Audio313521.class).setup().get();
		host.run();
		return screen;
	}

	@Test
	public void listsItsPlaylist() throws Exception
	{
		// All five titles, in this order, are expected once start() has let loading finish.
		assertEquals(List.of("Track One", "Track Two", "Episode One", "Episode Two", "Live Radio"), titles(start()));
	}

	@Test
	public void tappingARowPlaysThatTrack() throws Exception
	{
		Audio313521 screen = start();
		// Clicking row 1 plays that track through the service; the title label and that row's
		// state label follow only after host.run().
		rows(screen).getChildAt(1).performClick();
		host.run();
		assertTrue(host.player.isPlaying());
		assertEquals("Track Two", host.player.getCurrentItem().title);
		assertEquals("Track Two", ((TextView)screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals("Playing", text(rows(screen).getChildAt(1), R.id.row_state));
	}

	@Test
	public void theControlsDriveTheService() throws Exception
	{
		Audio313521 screen = start();
		// Every control goes through the service, so host.run() is needed after each click before
		// reading the player's state; stop comes from the options menu.
		screen.findViewById(R.id.play).performClick();
		host.run();
		assertEquals("Track One", host.player.getCurrentItem().title);
		assertTrue(host.player.isPlaying());
		screen.findViewById(R.id.pause).performClick();
		host.run();
		assertTrue(host.player.isPaused());
		screen.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(host.player.isPlaying());
		screen.findViewById(R.id.next).performClick();
		host.run();
		assertEquals("Track Two", host.player.getCurrentItem().title);
		screen.findViewById(R.id.prev).performClick();
		host.run();
		assertEquals("Track One", host.player.getCurrentItem().title);
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertTrue(host.player.isStopped());
	}

	@Test
	public void shuffleAndRepeatButtonsChangeTheModeAndKeepIt() throws Exception
	{
		Audio313521 screen = start();
		// One shuffle tap and two repeat taps must end in SHUFFLE and ALL_TRACKS, both in the
		// preferences file named after AudioActivity and in the player, and the last repeat tap
		// shows the repeating-all toast.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		android.content.SharedPreferences prefs = screen.getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps072.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
		assertEquals(ShadowToast.getTextOfLatestToast(), screen.getString(R.string.repeating_all_songs));
	}

	@Test
	public void shareAndSoundItemsStayOff() throws Exception
	{
		Audio313521 screen = start();
		MenuBuilder menu = new MenuBuilder(screen);
		// The options menu has refresh but no share item; on row 1 the context menu groups 1 to 4
		// are not handled, while group 14 makes Track Two current.
		assertTrue(screen.onCreateOptionsMenu(menu));
		assertEquals(null, menu.findItem(R.id.share));
		assertTrue(menu.findItem(R.id.refresh) != null);
		for (int group = 1; group <= 4; group++)
		{
			assertFalse(pick(screen, 1, group));
		}
		assertTrue(pick(screen, 1, 14));
		host.run();
		assertEquals("Track Two", host.player.getCurrentItem().title);
	}

	@Test
	public void trackInfoShowsTheAssetsTagsAndTheStreamsStatus() throws Exception
	{
		Audio313521 screen = start();
		// Tags are registered before the pick so they are present when the lookup reads the asset.
		registerTags(screen, "track1.wav");
		assertTrue(pick(screen, 0, 6));
		// The dialog appears only after a background lookup, so the test waits until it is showing
		// and holds the artist field.
		host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Artist", text(dialog.findViewById(R.id.scrollview), R.id.artist_text));
		assertEquals("1999", text(dialog.findViewById(R.id.scrollview), R.id.year_text));
		dialog.dismiss();

		// Row 4's details come from the served stream, read from the screen's trackInfoShoutcast
		// and trackInfoTitle fields, with the listener text expected to be formatted from 12 and
		// 9.
		assertTrue(pick(screen, 4, 6));
		host.await(() -> screen.trackInfoShoutcast != null && !screen.trackInfoShoutcast.isEmpty());
		assertTrue(screen.trackInfoShoutcast.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(screen.trackInfoTitle.endsWith("Sample Artist - Sample Song"));
	}

	@Test
	public void rotatingWhileAnAssetsTagsAreReadShowsThemOnceTheListIsBack() throws Exception
	{
		// The activity is recreated while the tag lookup for row 0 is in flight; the new instance
		// must still show the tags once shown, and the list must hold all five rows again.
		ActivityController<Audio313521> controller = Robolectric.buildActivity(Audio313521.class).setup();
		host.run();
		registerTags(controller.get(), "track1.wav");
		assertTrue(pick(controller.get(), 0, 6));
		controller.recreate();
		Audio313521 screen = controller.get();
		// the device shows the saved progress dialog again; Robolectric's managed dialogs do not
		screen.showDialog(3);
		host.await(() -> screen.showingTrackInfo);
		host.run();
		assertEquals("Artist", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.artist_text));
		assertEquals(5, titles(screen).size());
	}

	@Test
	public void aTrackWithoutTagsShowsNoTagSections() throws Exception
	{
		Audio313521 screen = start();
		// Row 1 has no registered tags, so the artist heading is hidden while the title is still
		// filled in.
		assertTrue(pick(screen, 1, 6));
		host.await(() -> screen.showingTrackInfo);
		host.run();
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
		assertEquals("Track Two", text(info, R.id.title_text));
	}

	@Test
	public void refreshExpandsThePlaylistFromItsFeed() throws Exception
	{
		// With the server down before start, the list is empty and next shows the no-playlist
		// toast; restarting on the same fixed port and choosing refresh then loads all five rows.
		server.stop(0);
		Audio313521 screen = start();
		assertEquals(List.of(), titles(screen));
		screen.findViewById(R.id.next).performClick();
		assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

		server = Host.serve();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.run();
		assertEquals(5, titles(screen).size());
	}

	@Test
	public void downloadingAnEpisodeFromTheContextMenuPutsItInTheCache() throws Exception
	{
		Audio313521 screen = start();
		// Group 12 on row 2 downloads the episode into the cache as a file; group 19 deletes it,
		// which finishes asynchronously, so the test awaits the flag before checking the file is
		// gone.
		assertTrue(pick(screen, 2, 12));
		host.run();
		assertTrue(host.cache.isDownloaded(EPISODE));
		assertTrue(new File(host.cache.getFilePath(EPISODE)).isFile());
		assertTrue(pick(screen, 2, 19));
		host.await(() -> !host.cache.isDownloaded(EPISODE));
		assertFalse(new File(host.cache.getFilePath(EPISODE)).exists());
	}
}
