/*
 * Tests the background track-info lookups: HtmlTrackInfoTask reading a status page from a local
 * HttpServer, and the asset and stream metadata tasks against Robolectric's metadata retriever
 * shadow. Each test runs a task, waits on its get, then idles the main looper so the result
 * callback has run. Results collect in delivered, with errors stored as "url code" strings.
 */
package com.E.L.I.lab.dev3939.andapps072;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	private HttpServer server;
	private final List<Object> delivered = new ArrayList<Object>();

	/**
	 * Both callbacks append to one list, so a test sees errors and results in order; an error
	 * followed by ShoutcastInfo.empty() shows that a failure still delivers an empty result.
	 */
	private final HtmlTrackInfoTask.DownloadListener listener = new HtmlTrackInfoTask.DownloadListener()
	{
		@Override
		public void onResult(ShoutcastInfo info)
		{
			delivered.add(info);
		}

		@Override
		public void onError(String url, int code)
		{
			delivered.add(url + " " + code);
		}
	};

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, which the tests read back through
		// server.getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	private void serve7Html(String body)
	{
		// Only /7.html is served, yet the tasks are given /stream, so the status page must be
		// found from the stream's host and port.
		server.createContext("/7.html", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	private List<Object> lookUp(String uri) throws Exception
	{
		HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
		task.execute(uri).get();
		// get only waits for the background work; the result reaches the listener through the main
		// looper, which this idle drains.
		shadowOf(Looper.getMainLooper()).idle();
		return delivered;
	}

	@Test
	public void aStatusPageGivesEachField() throws Exception
	{
		// The first six numbers fill the fields in order; everything from the seventh on, commas
		// included, forms the description "Artist - Song, Live".
		serve7Html("<HTML><body>12,1,40,100,9,128,Artist - Song, Live</body></html>");
		List<Object> result = lookUp("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
		assertEquals(1, result.size());
		ShoutcastInfo info = (ShoutcastInfo)result.get(0);
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.streamStatus);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, Live", info.getDescription());
	}

	@Test
	public void failuresReportTheirCodeAndTheEmptyResult() throws Exception
	{
		serve7Html("<html><body>Welcome</body></html>");
		String page = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		// The error code depends on the case: a page without the comma list gives -1, a stopped
		// server gives -2, and a string that is no URL gives -3; each error is followed by an
		// empty result.
		assertEquals(List.of(page + " -1", ShoutcastInfo.empty()), lookUp(page));
		delivered.clear();
		server.stop(0);
		assertEquals(List.of(page + " -2", ShoutcastInfo.empty()), lookUp(page));
		delivered.clear();
		assertEquals(List.of("no address -3", ShoutcastInfo.empty()), lookUp("no address"));
	}

	@Test
	public void aCancelledTaskDeliversNothing() throws Exception
	{
		serve7Html("<html><body>1,1,1,1,1,1,Song</body></html>");
		HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
		task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
		// Cancelling right after execute must leave the list empty once the looper drains, so
		// neither callback runs.
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), delivered);
	}

	@Test
	public void anAssetsTagsComeBack() throws Exception
	{
		// The transform keys the asset's descriptor by its offset, so the DataSource registered
		// here matches the one the task builds from a second openFd of the same file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("track1.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		TrackInfo[] result = new TrackInfo[1];
		new AssetMetadataTask(info -> result[0] = info)
				.execute(RuntimeEnvironment.getApplication().getAssets().openFd("track1.wav")).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Artist", result[0].artist);
		assertEquals("Album", result[0].album);
		assertEquals("1999", result[0].year);

		// Seeded with a non-null TrackInfo, so the assertNull proves that an empty stream address
		// delivers null.
		TrackInfo[] missing = {new TrackInfo("", "", "")};
		new StreamMetadataTask(info -> missing[0] = info).execute("").get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(missing[0]);
	}
}
