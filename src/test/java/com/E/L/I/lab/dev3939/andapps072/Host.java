package com.E.L.I.lab.dev3939.andapps072;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Plays the device's part for the screens: the player and the cache run as bound services, every
 * bundled or served track plays as a one-second file, and the services the app starts are run.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	final AudioCacheService cache;
	final AudioService player;
	private final FileDownloader downloader;

	Host()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent bindCache = new Intent(app, AudioCacheService.class);
		// The binder is mapped per intent, so only an intent equal to bindCache gets it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
				cache.onBind(bindCache));
		player = Robolectric.buildService(AudioService.class).create().get();
		// The player is bound both with START and with the play action, and each intent needs its
		// own mapping.
		for (String action : new String[] {"com.E.L.I.lab.dev3939.andapps072.audio.action.START",
				player.getPlayAction()})
		{
			Intent bindPlayer = new Intent(action, null, app, AudioService.class);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer, bindPlayer.getComponent(),
					player.onBind(bindPlayer));
		}
		downloader = Robolectric.buildService(FileDownloader.class).create().get();
	}

	/**
	 * Runs the main looper and every service the app started, until nothing is left to do; a
	 * binding shows up as a start without an action, which the bound instance already serves.
	 */
	void run() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;)
		{
			Class<?> type = Class.forName(next.getComponent().getClassName());
			if (type == AudioService.class)
			{
				player.onStartCommand(next, 0, 1);
			}
			else if (type == AudioCacheService.class && next.getAction() != null)
			{
				cache.onStartCommand(next, 0, 1);
			}
			else if (type == FileDownloader.class && next.getAction() != null)
			{
				downloader.onStartCommand(next, 0, 1);
			}
			else if (IntentService.class.isAssignableFrom(type))
			{
				// The downloader always reuses the one instance that also receives its action
				// starts.
				Service service = type == FileDownloader.class ? downloader
						: Robolectric.buildService(type.asSubclass(Service.class), next).create().get();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, next);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Serves stubs/server on the port the playlist's feed entry names. */
	static HttpServer serve() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/", exchange -> {
			File file = new File("stubs/server", exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// -1 means no body: a missing file answers 404 with none, and an empty file answers
			// 200 with none.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Waits for background tasks, running the host meanwhile, until the condition holds. */
	void await(java.util.function.BooleanSupplier condition) throws Exception
	{
		// Polls up to 250 times at 20 ms, about 5 s, then returns without failing; callers assert
		// afterwards.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			run();
		}
	}
}
