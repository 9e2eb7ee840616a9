/*
 * Drives one screen's playlist manager service straight through onHandleIntent under Robolectric,
 * and checks each action's exact broadcasts and the playlist it leaves behind. Each test resets
 * the manager's static current playlist and builds its intent with load or expand. handle then
 * reads back only the broadcasts sent during that call, as the action suffix plus the status
 * extra. Expansion needs the local feed server from Host.serve, which tearDown stops. The last
 * test runs one cancel check against every screen's manager.
 */
package com.E.L.I.lab.dev3939.andapps072;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Actions of this screen's manager start with PREFIX, but the extra keys in EXTRA carry no
	 * screen name, so cancelBeforeExpandIsReportedOnce reuses EXTRA for every manager.
	 */
	private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.";
	private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.";
	private static final String FILE = "Audio313521_playlist.json";

	private Application app;
	private Audio313521_PlaylistManager manager;
	private HttpServer server;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		manager = Robolectric.buildService(Audio313521_PlaylistManager.class).create().get();
		// The current playlist is static, so without this reset a playlist left by one test would
		// reach the next.
		Audio313521_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown()
	{
		// Only the expansion test starts a server, so server stays null in the others.
		if (server != null)
		{
			server.stop(0);
		}
	}

	private List<String> handle(String action, Intent intent)
	{
		// Broadcasts pile up on the application for the whole test, so only those past this count
		// belong to this call; with 2 before and 4 after, the last 2 are returned.
		int before = shadowOf(app).getBroadcastIntents().size();
		manager.onHandleIntent(intent.setAction(PREFIX + "action." + action));
		List<String> actions = new ArrayList<String>();
		for (Intent sent : shadowOf(app).getBroadcastIntents().subList(before,
				shadowOf(app).getBroadcastIntents().size()))
		{
			// A missing status extra prints as null through string concatenation, which gives
			// entries such as "broadcast.PLAYLIST_SAVED null".
			actions.add(sent.getAction().substring(PREFIX.length()) + " "
					+ sent.getStringExtra(EXTRA + "STATUS"));
		}
		return actions;
	}

	private Intent load(long maxAge)
	{
		return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand()
	{
		Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
		shell.key = "Audio313521/playlist_655400_57219_313521";
		shell.ownerClassName = "com.E.L.I.lab.dev3939.andapps072.Audio313521";
		// Expand works on the current playlist, which this shell becomes; with
		// SAVE_AFTER_EXPANDING set, the first test expects PLAYLIST_SAVED after PLAYLIST_EXPANDED.
		Audio313521_PlaylistManager.setCurrentPlaylist(shell.build());
		return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio313521_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio313521_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio313521_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio313521_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandPutsTheFeedsEpisodesInPlaceSavesAndLoadsBack() throws Exception
	{
		server = Host.serve();
		assertEquals(List.of("broadcast.PLAYLIST_EXPANDED null", "broadcast.PLAYLIST_SAVED null"),
				handle("EXPAND", expand()));
		Playlist expanded = Audio313521_PlaylistManager.getCurrentPlaylist();
		List<String> titles = new ArrayList<String>();
		for (AudioItem item : expanded.tracks)
		{
			titles.add(item.title);
		}
		// The two episodes from the served feed take indexes 2 and 3, between the bundled tracks
		// and Live Radio; index 2 points at the local server and counts as downloadable.
		assertEquals(List.of("Track One", "Track Two", "Episode One", "Episode Two", "Live Radio"), titles);
		assertEquals("http://127.0.0.1:8089/episode1.wav", expanded.getUri(2));
		assertTrue(expanded.getItem(2).isDownloadable());

		// Clearing the playlist makes LOAD depend only on the file the expansion saved; 86400000
		// ms is one day, so the just-written file reads as FRESH.
		Audio313521_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("broadcast.PLAYLIST_LOADED null"), handle("LOAD", load(86400000L)));
		Playlist loaded = Audio313521_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isEqualTo(expanded));
		assertEquals(PlaylistStatus.FRESH, Audio313521_PlaylistManager.getStatus(manager));
	}

	@Test
	public void expandWithTheFeedUnreachableEndsInError()
	{
		// No server runs here, so expansion fails with a single ERROR broadcast and no
		// PLAYLIST_SAVED.
		assertEquals(List.of("broadcast.ERROR ERROR_EXPANDING"), handle("EXPAND", expand()));
	}

	@Test
	public void loadReportsStaleAndMissingFiles() throws Exception
	{
		assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"), handle("LOAD", load(86400000L)));

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.key = "saved";
		new Playlist.PlaylistFileStore(builder.fromResources(app, R.array.Audio313547_track_files,
				R.array.Audio313547_track_titles, R.array.Audio313547_track_descriptions,
				R.array.Audio313547_track_types).build()).save(app, FILE);
		// The 20 ms pause makes the saved file older than the 5 ms limit, so LOAD reports STALE; a
		// limit of 0 then loads it anyway, as the size of three shows.
		Thread.sleep(20);
		assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED STALE"), handle("LOAD", load(5)));
		assertEquals(List.of("broadcast.PLAYLIST_LOADED null"), handle("LOAD", load(0)));
		assertEquals(3, Audio313521_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void saveWithoutAPlaylistReportsAnError()
	{
		// setUp left no current playlist, so SAVE has nothing to write and must not create the
		// file.
		assertEquals(List.of("broadcast.ERROR ERROR_SAVING"),
				handle("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE)));
		assertTrue(!app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void cancelStopsTheNextLoad()
	{
		// CANCEL arrives through onStartCommand rather than onHandleIntent, and the LOAD handled
		// after it reports CANCELLED_LOADING instead of loading.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		assertEquals(List.of("broadcast.ERROR CANCELLED_LOADING"), handle("LOAD", load(0)));
	}

	/**
	 * A cancel handled before an expand is reported once, as cancelled, whether or not this
	 * manager instance expanded before.
	 */
	private void cancelBeforeExpandIsReportedOnce(Class<? extends IntentService> type, String screen,
			Consumer<Playlist> setCurrentPlaylist) throws Exception
	{
		String prefix = "com.E.L.I.lab.dev3939.andapps072." + screen + ".PlaylistManager.";
		// onHandleIntent is looked up on IntentService and made accessible, so one reflective call
		// serves every manager type; invoke still runs each subclass's override.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// Each pass gets a fresh service; in the second pass an expand has already run on it
		// before the cancel, and either way exactly one CANCELLED_EXPANDING broadcast must follow.
		for (boolean expandedBefore : new boolean[] {false, true})
		{
			IntentService service = Robolectric.buildService(type).create().get();
			Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
			shell.key = screen + "/playlist";
			setCurrentPlaylist.accept(shell.build());
			Intent expand = new Intent(prefix + "action.EXPAND")
					.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio313547_track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio313547_track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio313547_track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio313547_track_types);
			if (expandedBefore)
			{
				handle.invoke(service, expand);
			}
			service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
			int before = shadowOf(app).getBroadcastIntents().size();
			handle.invoke(service, expand);
			List<String> sent = new ArrayList<String>();
			for (Intent intent : shadowOf(app).getBroadcastIntents().subList(before,
					shadowOf(app).getBroadcastIntents().size()))
			{
				sent.add(intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
			}
			assertEquals(screen, List.of("broadcast.ERROR CANCELLED_EXPANDING"), sent);
		}
	}

	@Test
	public void aCancelBeforeAnExpandIsReportedOnceByEveryManager() throws Exception
	{
		// The managers name their playlist setter differently, so each one is passed in as a
		// Consumer.
		cancelBeforeExpandIsReportedOnce(Audio309816_PlaylistManager.class, "Audio309816",
				Audio309816_PlaylistManager::setCurrentPlaylist);
		cancelBeforeExpandIsReportedOnce(Audio313521_PlaylistManager.class, "Audio313521",
				Audio313521_PlaylistManager::setCurrentPlaylist);
		cancelBeforeExpandIsReportedOnce(Audio313547_PlaylistManager.class, "Audio313547",
				Audio313547_PlaylistManager::setPlaylist);
		cancelBeforeExpandIsReportedOnce(Audio314159_PlaylistManager.class, "Audio314159",
				Audio314159_PlaylistManager::setCurrentPlaylist);
		cancelBeforeExpandIsReportedOnce(Audio314239_PlaylistManager.class, "Audio314239",
				Audio314239_PlaylistManager::setCurrentPlaylist);
		cancelBeforeExpandIsReportedOnce(Audio314247_PlaylistManager.class, "Audio314247",
				Audio314247_PlaylistManager::setLoadedPlaylist);
		cancelBeforeExpandIsReportedOnce(Audio317377_PlaylistManager.class, "Audio317377",
				Audio317377_PlaylistManager::setCurrentPlaylist);
	}
}
