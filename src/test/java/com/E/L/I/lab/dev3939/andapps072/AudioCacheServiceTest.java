/*
 * Exercises AudioCacheService directly: the bound instance is taken from its ServiceBinder, two
 * files are served from a local HTTP server on a free port, and the helper services the cache
 * starts are run by hand so downloads, cancellation and saving finish inside the test. Progress is
 * checked through the STATUS_CHANGE broadcasts the cache sends and through its getters.
 */
package com.E.L.I.lab.dev3939.andapps072;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Package prefix used to build the cache's broadcast action and extra names.
	 */
	private static final String P = "com.E.L.I.lab.dev3939.andapps072";

	private Application app;
	private AudioCacheService cache;
	private FileDownloader downloader;
	private HttpServer server;
	private String base;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
		// The tests call the instance that the binder's serviceRef holds.
		cache = ((ServiceBinder<AudioCacheService>)created.onBind(new Intent())).serviceRef.get();
		// A single FileDownloader is kept so the cancel test can send its command to the same
		// instance that is downloading.
		downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/episode.wav", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			// The declared length of 4 matches the four bytes written, which the download test
			// checks as the file size.
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
			exchange.close();
		});
		server.createContext("/slow.wav", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			// Length 0 sends a chunked body: 100 chunks of 8192 bytes with 50 ms pauses take about
			// five seconds, leaving time to cancel midway; writing after the client leaves throws
			// and ends the handler.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				for (int i = 0; i < 100; i++)
				{
					out.write(new byte[8192]);
					out.flush();
					Thread.sleep(50);
				}
			}
			catch (Exception e)
			{
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	/** Runs the helper services AudioCacheService started, as the host would. */
	private void runStartedServices()
	{
		// Idling first lets main-looper callbacks queue their service starts before the queue is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;)
		{
			String name = next.getComponent().getClassName();
			// Intents are matched by class name: loader and saver get a fresh instance each time,
			// the downloader reuses the one from setUp, and any other service is skipped.
			if (name.endsWith("FileDownloader"))
			{
				downloader.onHandleIntent(next);
			}
			else if (name.endsWith("AudioCacheLoader"))
			{
				Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next);
			}
			else if (name.endsWith("AudioCacheSaver"))
			{
				Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next);
			}
			// Idling after each intent delivers its broadcasts and any starts it queued, which the
			// next pass then picks up.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private List<String> statusChanges()
	{
		List<String> states = new ArrayList<String>();
		// Every broadcast since the test began is read, so the list is the full status history in
		// order.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if ((P + ".AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction()))
			{
				states.add(intent.getStringExtra(P + ".extra.STATUS"));
			}
		}
		return states;
	}

	@Test
	public void downloadPutsTheFileInTheCacheAndDeleteRemovesIt() throws Exception
	{
		String uri = base + "/episode.wav";
		assertTrue(cache.startDownload(uri, false, false));
		runStartedServices();
		// A successful download must go QUEUED, then DOWNLOADING, then DOWNLOADED, and the file
		// must sit directly in the cache folder.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
		File file = new File(cache.getFilePath(uri));
		assertEquals(new File(cache.getCacheFolder()), file.getParentFile());
		assertEquals(4, file.length());
		assertTrue(cache.getItem(uri).downloaded);

		assertTrue(cache.deleteItem(uri));
		// Deletion completes asynchronously; this polls up to 100 times at 20 ms, idling the
		// looper each time, until both the file and the downloaded flag are gone.
		for (int i = 0; i < 100 && (file.exists() || cache.isDownloaded(uri)); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(uri));
		assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
	}

	@Test
	public void aMissingFileEndsInError()
	{
		cache.startDownload(base + "/missing.wav", false, false);
		runStartedServices();
		// A 404 goes from QUEUED straight to ERROR and leaves no file behind.
		assertEquals(List.of("QUEUED", "ERROR"), statusChanges());
		assertFalse(new File(cache.getFilePath(base + "/missing.wav")).exists());
	}

	@Test
	public void cancellingASlowDownloadLeavesNoFile() throws Exception
	{
		String uri = base + "/slow.wav";
		cache.startDownload(uri, false, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the first started intent is taken and run on a worker thread, so this thread stays
		// free to cancel.
		Intent download = shadowOf(app).getNextStartedService();
		Thread worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		// Waits up to 200 × 20 ms = 4 s for the transfer to reach DOWNLOADING.
		for (int i = 0; i < 200 && cache.getStatus(uri) != CacheItem.CacheState.DOWNLOADING; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		cache.cancelDownload(uri);
		// cancelDownload queues a start for the downloader; passing it to the same instance with
		// start id 2 lets the running transfer see the cancel.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// join waits at most 10 s; uncancelled, the slow response would take about 5 s.
		worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
	}

	@Test
	public void theCacheMapIsSavedAndLoadedBack()
	{
		// Saves are per file name: after switching to Audio313547_cache.dat the item set under
		// Audio313521 is absent, and switching back restores its downloaded flag, PAUSED state,
		// progress 1500 and path.
		cache.requestSave("Audio313521_cache.dat");
		runStartedServices();
		cache.setFilePath("http://127.0.0.1/a.mp3", "/cache/a.mp3");
		cache.setDownloaded("http://127.0.0.1/a.mp3", true);
		cache.setProgressAndStatus("http://127.0.0.1/a.mp3", 1500, CacheItem.CacheState.PAUSED);

		cache.requestSave("Audio313547_cache.dat");
		runStartedServices();
		assertFalse(cache.hasItem("http://127.0.0.1/a.mp3"));

		cache.requestSave("Audio313521_cache.dat");
		runStartedServices();
		CacheItem item = cache.getItem("http://127.0.0.1/a.mp3");
		assertTrue(item.downloaded);
		assertEquals(CacheItem.CacheState.PAUSED, item.state);
		assertEquals(1500, item.progress);
		assertEquals("/cache/a.mp3", cache.getFilePath("http://127.0.0.1/a.mp3"));
	}
}
