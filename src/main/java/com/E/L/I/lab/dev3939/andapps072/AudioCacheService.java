/*
 * Runs an Android service that holds an in-memory audio cache map, answers CacheRequest calls
 * against it, and coordinates separate services that download files, save the map to disk and load
 * it back. Requests arrive as intent actions through onStartCommand or as direct calls from bound
 * clients. Results come back as broadcasts, which three inner receivers registered in onCreate
 * turn into map updates and re-broadcasts of this service's own actions. The savingFileName and
 * loadingFileName fields keep at most one save and one load per file name in flight, and
 * pendingFileName holds a load that must wait for the current map to be saved first. Every status
 * change in the map is reported both as a broadcast and to the optional in-process listener.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheRequest by delegating each call to the cache field, returning a neutral default
 * (empty item, empty string, false or NONE) when that field is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheRequest {
    /**
     * The receivers stay null until onCreate registers them, and the null checks there and in
     * onDestroy keep each one from being registered or unregistered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The whole map is replaced when the loader returns one, so anything attached to the map, such
     * as the status listener, must be attached again after each load.
     */
    private CacheRequest cache;
    /**
     * Set by setListener and read at the time of each event, so a listener set after onCreate
     * still receives status changes.
     */
    private CacheRequest.Listener listener;
    /**
     * Name of the file whose load or save is in flight, or "" when idle; loadCache and saveCache
     * compare against it to avoid starting a second worker for the same file, and the receivers
     * use it to ignore results for other files.
     */
    private String loadingFileName, savingFileName;
    private boolean loading, saving;
    /**
     * loadedFileName is the file the current map came from, "" until a load succeeds, so onDestroy
     * only writes back a map that was loaded from a file; pendingFileName is a file to load once
     * the running save reports back.
     */
    private String loadedFileName = "", pendingFileName = "";
    private final Handler handler = new Handler();

    /**
     * Creating the map here means delegating calls made before onCreate already find a map rather
     * than the defaults.
     */
    public AudioCacheService() {
        super();
        cache = new AudioCacheMap();
    }



    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // A null map or the EMPTY constant is replaced with a fresh map, so the listener below is
        // never attached to the EMPTY constant.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        // Each status change in the map is first broadcast for other components, then passed to
        // the in-process listener if one is set.
        cache.setListener(new Listener() {
            @Override
            public final void onStatusChanged (String from, CacheItem.CacheState status)
            {
                broadcastStatus(from, status);

                if (listener != null) // notify the listener in this process directly
                    listener.onStatusChanged(from, status);
            }
        });




        // register receiver for downloader events

        if (downloaderReceiver == null)
        {
            // The downloader receiver only accepts the four FileDownloader result actions, which
            // it maps to item statuses in onReceive.
            IntentFilter filter = new IntentFilter(FileDownloaderReceiver.ACTION_DOWNLOADED );
            filter.addAction(FileDownloaderReceiver.ACTION_DOWNLOADING );
            filter.addAction(FileDownloaderReceiver.ACTION_CANCELLED );
            filter.addAction(FileDownloaderReceiver.ACTION_ERROR );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }



        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AudioCacheSaverReceiver.ACTION_SAVED );
            filter.addAction(AudioCacheSaverReceiver.ACTION_CANCELLED );
            filter.addAction(AudioCacheSaverReceiver.ACTION_ERROR );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registering the saver receiver also resets the save state, so no stale file name
            // makes saveCache skip the next save.
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AudioCacheLoaderReceiver.ACTION_LOADED );
            filter.addAction(AudioCacheLoaderReceiver.ACTION_CANCELLED );
            filter.addAction(AudioCacheLoaderReceiver.ACTION_ERROR );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Same reset for the load state when the loader receiver is registered.
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }

    }

    @Override
    public void onDestroy() {


        // Receivers are unregistered first so that no late worker result changes fields that are
        // being cleared below.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver =null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }



        // save the cache
        saveCache(loadedFileName);


        // Detaching the listener stops the map from calling back into this destroyed service; with
        // cache null, every delegating method falls back to its default.
        if (cache != null)
            cache.setListener((CacheRequest.Listener)null);

        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all have unbound.
        return true;
    }

    // receives only broadcasts sent by this application
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 a receiver needs an export flag; not exported keeps other apps from
        // sending these results. Before that, the sender must hold this app's signature
        // permission, which only this app has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter, "com.E.L.I.lab.dev3939.andapps072.permission.APP_BROADCAST", null);
    }



    /**
     * Does nothing for a null or empty name or when there is no map; the map itself travels to
     * AudioCacheSaver as a Parcelable extra. Example: two calls for "a.dat" before SAVED arrives
     * start one save only, while a call for "b.dat" starts another and replaces savingFileName, so
     * a later result for "a.dat" is ignored.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // don't spawn multiple instances for the same file
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FILENAME", filename);

                saving = true;
                savingFileName = filename;

                startService(intent);
            }
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; START, SET_ITEM and any unknown action do nothing beyond
        // returning the start mode.
        String action = intent.getAction();
        if (action.equals("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.START")) {

        }
        else if (action.equals("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to the same default file that LOAD_CACHE uses, so
            // a save and a later load without names refer to one file.
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.E.L.I.lab.dev3939.andapps072_cache.dat";

            saveCache(filename);
        }
        else if (action.equals("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.E.L.I.lab.dev3939.andapps072_cache.dat";

            loadCache(filename);
        }
        else if (action.equals("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI");
            // Both flags default to false when the extra is absent.
            boolean overwrite = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps072.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps072.extra.AUTOPLAY", false);

            startDownload(uri, overwrite, autoplay);
        }
        else if (action.equals("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI");

            deleteItem(uri);
        }

        // START_NOT_STICKY: if the process is killed, the service is not restarted until a new
        // intent is delivered.
        return Service.START_NOT_STICKY;
    }






    /**
     * Inner class so that it reads and resets the service's save state directly; results whose
     * file name differs from savingFileName are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public static final String ACTION_SAVED = "com.E.L.I.lab.dev3939.andapps072.AudioCacheSaver.broadcast.SAVED";

        public static final String
                ACTION_CANCELLED = "com.E.L.I.lab.dev3939.andapps072.AudioCacheSaver.broadcast.CANCELLED";

        public static final String
                ACTION_ERROR = "com.E.L.I.lab.dev3939.andapps072.AudioCacheSaver.broadcast.ERROR";



        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // On a matching result the save state is cleared and any waiting load is started, the
            // order requestSave depends on to save the old map before loading the new one.
            if (ACTION_SAVED.equals(action)) {
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.FILENAME");
                if (filename !=null && filename.equals(savingFileName))
                {
                    broadcastCacheSaved(filename);
                    saving = false;
                    savingFileName ="";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }

            }
            // A cancelled save still goes on to the pending load, as a successful one does.
            if (ACTION_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.FILENAME");
                if (filename !=null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName ="";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }

            }
            // A failed save also releases the pending load, so a save error never leaves the
            // requested file unloaded.
            if (ACTION_ERROR.equals(action)) {
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.FILENAME");
                if (filename !=null && filename.equals(savingFileName))
                {
                    // Sends the general error with an empty FILE extra, since a save failure is
                    // not tied to one cache item.
                    broadcastError();
                    saving = false;
                    savingFileName ="";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }

            }

        }
    }






    /**
     * Starts AudioCacheLoader with only the file name; the loaded map arrives later with the
     * LOADED broadcast and replaces cache in the loader receiver.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {

            // don't spawn multiple instances for the same file
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FILENAME", filename);

                loading = true;
                loadingFileName = filename;

                startService(intent);

                // Clearing the pending name here stops a later save result from loading the same
                // file a second time.
                if (filename.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }



    /**
     * Inner class that swaps in the loaded map; a cancelled or failed load leaves cache and
     * loadedFileName as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public static final String ACTION_LOADED = "com.E.L.I.lab.dev3939.andapps072.AudioCacheLoader.broadcast.LOADED";

        public static final String
                ACTION_CANCELLED = "com.E.L.I.lab.dev3939.andapps072.AudioCacheLoader.broadcast.CANCELLED";

        public static final String
                ACTION_ERROR = "com.E.L.I.lab.dev3939.andapps072.AudioCacheLoader.broadcast.ERROR";



        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_LOADED.equals(action)) {
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.FILENAME");
                if (filename !=null && filename.equals(loadingFileName))
                {
                    loadedFileName = filename;
                    // From here on every delegating method and the next onDestroy save work on the
                    // loaded map and its source file.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps072.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFileName))
                        pendingFileName = "";

                    // attach the status listener to the newly loaded cache
                    cache.setListener(new Listener() {
                        @Override
                        public final void onStatusChanged (String from, CacheItem.CacheState status)
                        {
                            broadcastStatus(from, status);

                            if (listener != null) // notify the listener in this process directly
                                listener.onStatusChanged(from, status);
                        }
                    });

                    // Broadcast after the swap, so a component reacting to LOADED already reads
                    // the new map.
                    broadcastCacheLoaded(filename);
                    loading = false;
                    loadingFileName ="";
                }

            }
            if (ACTION_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.FILENAME");
                if (filename !=null && filename.equals(loadingFileName))
                {
                    // The load result reuses the same CANCELLED action as a cancelled save, with
                    // the file name in FILENAME.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName ="";
                }

            }
            if (ACTION_ERROR.equals(action)) {
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.FILENAME");
                if (filename !=null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loading = false;
                    loadingFileName ="";
                }

            }

        }
    }







    /**
     * Tells other components that a load finished, carrying the loaded file name.
     */
    void broadcastCacheLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps072.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FILENAME", filename);

        this.sendBroadcast(intent);
    }

    /**
     * Tells other components that a save finished, carrying the saved file name.
     */
    void broadcastCacheSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps072.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FILENAME", filename);

        this.sendBroadcast(intent);
    }

    // reports a status change of a cache item
    final void broadcastStatus (String from, CacheItem.CacheState status)
    {
        final Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps072.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status travels as its enum name, which receivers can turn back with
        // CacheState.valueOf.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.STATUS", status.name());

        // return the uri to identify the item it is applied to
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FILE", from);

        this.sendBroadcast(intent);
    }

    /**
     * The empty FILE extra marks an error not tied to any cache item.
     */
    final void broadcastError ()
    {
        final Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps072.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FILE", "");// general error

        this.sendBroadcast(intent);
    }

    /**
     * The downloader receiver calls this with the error message it received, so that message
     * arrives in the FILE extra.
     */
    void broadcastError (String file)
    {
        final Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps072.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FILE", file);

        this.sendBroadcast(intent);
    }


    /**
     * Shared by cancelled saves and loads; the value is sent under FILENAME.
     */
    final void broadcastCancelled(String fromURI)
    {
        final Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps072.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FILENAME", fromURI);

        this.sendBroadcast(intent);
    }

    /**
     * Reports a started download with its source URI and destination path.
     */
    void broadcastDownloading(String from, String to)
    {
        final Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps072.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", from);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.TO_PATH", to);

        this.sendBroadcast(intent);
    }

    /**
     * Reports a finished download; autoplay is passed through unchanged from the original DOWNLOAD
     * request.
     */
    void broadcastDownloaded(String from, String to, boolean autoplay)
    {
        final Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps072.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", from);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.TO_PATH", to);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.AUTOPLAY", autoplay);

        this.sendBroadcast(intent);
    }





    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    @Override
    public final CacheItem getItem(String uri) {


        if (cache != null)
        {
            CacheItem item = cache.getItem(uri);
            return item;
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        if (cache != null)
            return cache.getCacheFolder();

        return "";
    }

    @Override
    public final void setListener (Listener listener)
    {
        this.listener = listener;
    }

    /**
     * The setters below change nothing when there is no map, for example after onDestroy.
     */
    @Override
    public final void setProgress (String from, int progress)
    {
        if (cache != null)
            cache.setProgress(from, progress);
    }

    @Override
    public final void setProgressAndStatus (String from, int progress, final CacheItem.CacheState status)
    {
        if (cache != null)
            cache.setProgressAndStatus(from, progress, status);
    }

    @Override
    public final void setStatus (String from, final CacheItem.CacheState status)
    {
        if (cache != null)
            cache.setStatus(from, status);
    }

    @Override
    public final void setFilePath (String uri, String path) {
        if (cache != null)
            cache.setFilePath(uri, path);
    }

    @Override
    public final void setDownloaded (String uri, boolean value) {
        if (cache != null)
            cache.setDownloaded(uri, value);
    }

    @Override
    public final boolean hasItem (String uri) {
        if (cache != null)
            return cache .hasItem(uri);

        return false;
    }

    @Override
    public final boolean isDownloaded(String uri)
    {
        if (cache != null)
            return cache.isDownloaded(uri);

        return false;
    }

    /**
     * NONE is returned for every URI when there is no map.
     */
    @Override
    public final CacheItem.CacheState getStatus (String uri)
    {
        if (cache != null)
            return cache.getStatus(uri);

        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath (String uri)
    {
        if (cache != null)
            return cache.getFilePath(uri);

        return "";
    }

    @Override
    public final String getTitle (String uri)
    {
        if (cache != null)
            return cache.getTitle(uri);

        return "";
    }

    @Override
    public final String createFilePath (String uri)
    {
        if (cache != null)
            return cache.createFilePath(uri);

        return "";
    }

    /**
     * Returns false when there is no map, the URI is empty or storage is unavailable; true means
     * the file is already present or a download was queued, not that it has finished.
     */
    public final boolean startDownload (String uri, boolean overwrite, boolean autoplay)
    {
        if (cache == null || uri == null || uri.length() == 0) return false;

        // Shortcut only when not overwriting and the map marks the item downloaded; if that file
        // no longer exists, the method goes on to a fresh download. Example: overwrite false with
        // an existing file sets READY and broadcasts ALREADY_IN_CACHE with the stored path.
        if (!overwrite && cache.isDownloaded(uri))
        {
            String dest = cache.getFilePath(uri);
            File file = new File(dest);
            if (file.exists()) {
                // Not downloading again, the file is already there
                cache.setStatus(uri, CacheItem.CacheState.READY);

                final Intent _intent = new Intent();
                _intent.setAction("com.E.L.I.lab.dev3939.andapps072.AudioCache.broadcast.ALREADY_IN_CACHE");
                _intent.addCategory(Intent.CATEGORY_DEFAULT);

                _intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", uri);
                _intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.TO_PATH", dest);
                _intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.AUTOPLAY", autoplay);


                sendBroadcast(_intent);

                return true;
            }
        }

        if (CachePrefs.isStorageAvailable()) {
            // QUEUED is set before the download service starts; cancelDownload leaves an item in
            // this state alone.
            cache.setStatus(uri, CacheItem.CacheState.QUEUED);

            // mkdirs does nothing when the folder already exists, so each call can run it.
            File file = new File(cache.getCacheFolder());
            // Ensure the path exists
            file.mkdirs();
            String dest = cache.createFilePath(uri);
            // Update the item in the map to reflect the destination path
            cache.setFilePath(uri, dest);

            Intent _intent = new Intent(this, FileDownloader.class);
            _intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", uri);
            // The destination is read back from the map, so the downloader receives whatever path
            // the map stored above.
            _intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.TO_PATH", cache.getFilePath(uri));
            _intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.ACCEPT_HEADER", "audio/*");
            _intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.AUTOPLAY", autoplay);

            // The downloader is always told not to overwrite; the overwrite argument only decides
            // whether the shortcut above is skipped.
            _intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.OVERWRITE", false);

            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");

            _intent.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps072.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

            startService(_intent);

            return true;
        }

        return false;
    }


    // Saves the currently loaded cache before the given one is loaded
    public final void requestSave(String filename) {
        // Example: with "a.dat" loaded, a request for "b.dat" stores it as pending and saves
        // "a.dat", and the saver receiver then loads "b.dat"; a request for "a.dat" only clears
        // the pending name; with nothing loaded yet, the file is loaded at once. An empty name
        // does nothing.
        if (filename.length() > 0) {
            if (loadedFileName != null && loadedFileName.length() != 0) {
                if (!filename.equals(loadedFileName)) {
                    pendingFileName = filename;
                    saveCache(loadedFileName);
                }
                else {
                    pendingFileName = "";
                }
            }
            else {
                loadCache(filename);
            }
        }
    }

    public final void cancelDownload(String uri)
    {
        if (cache != null && uri != null && uri.length() > 0)
        {
            CacheItem.CacheState currentstatus = cache.getStatus(uri);

            // Only an item in the DOWNLOADING state gets a cancel request; its status changes
            // later, when the downloader broadcasts CANCELLED.
            if (currentstatus != CacheItem.CacheState.QUEUED) { // a queued download is not cancelled
                if (currentstatus == CacheItem.CacheState.DOWNLOADING) {

                    // An explicit intent to FileDownloader that carries the CANCEL action and the
                    // URI to stop.
                    Intent _intent = new Intent("com.E.L.I.lab.dev3939.andapps072.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    _intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", uri);


                    startService(_intent);
                }
            }
        }
    }


    /**
     * Returns false when there is no map, the URI is empty, storage is unavailable or the item is
     * not marked downloaded; otherwise it returns true at once, while any file deletion finishes
     * later on the task.
     */
    public final boolean deleteItem(final String uri)
    {
        if (cache == null || uri == null || uri.length() == 0 || !CachePrefs.isStorageAvailable() || !cache.isDownloaded(uri))
            return false;

        final String path = cache.getFilePath(uri);
        if (path != null && path.length() > 0) {

            File file = new File(path);
            if (file.exists())
            {

                // The callback runs after the task ends and updates the map only then, so the item
                // stays marked downloaded while the deletion is running.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean result) {
                        // A delete that ends after onDestroy finds no map left to update.
                        if (cache == null) return;

                        if (result) {
                            // After a deletion the item is marked not downloaded and READY, so a
                            // later startDownload fetches it again.
                            cache.setDownloaded(uri, false);
                            cache.setStatus(uri, CacheItem.CacheState.READY);

                            broadcastDeleted(uri, path);
                        }
                        else {
                            // A failed deletion leaves the map unchanged and reports an error
                            // message built from a string resource with the path.
                            broadcastDeleteError(uri, getString(R.string.unable_to_delete_file, path));
                        }

                    }
                });
                task.execute(path);
            }
            else {
                // A file already missing from disk is only unmarked in the map, with no DELETED
                // broadcast.
                cache.setDownloaded(uri, false);
                cache.setStatus(uri, CacheItem.CacheState.READY);

            }
        }

        return true;
    }


    /**
     * Reports a deleted item with its URI and the path that was removed.
     */
    void broadcastDeleted(String from, String to) {

        final Intent _intent = new Intent();
        _intent.setAction("com.E.L.I.lab.dev3939.andapps072.AudioCache.broadcast.DELETED");
        _intent.addCategory(Intent.CATEGORY_DEFAULT);

        _intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", from);
        _intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.TO_PATH", to);

        sendBroadcast(_intent);
    }

    /**
     * Uses the same ERROR action as other errors, adding the message under ERROR_MESSAGE and the
     * item URI under FILE.
     */
    void broadcastDeleteError(String from, String message) {


        final Intent _intent = new Intent();
        _intent.setAction("com.E.L.I.lab.dev3939.andapps072.AudioCache.broadcast.ERROR");
        _intent.addCategory(Intent.CATEGORY_DEFAULT);

        _intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.ERROR_MESSAGE", message);

        _intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FILE", from);

        sendBroadcast(_intent);
    }


    /**
     * Maps FileDownloader results to item states in the map: DOWNLOADING, then DOWNLOADED with the
     * downloaded flag set, or CANCELLED or ERROR; each status change also reaches the map's
     * listener.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public static final String ACTION_DOWNLOADED = "com.E.L.I.lab.dev3939.andapps072.FileDownloader.broadcast.DOWNLOADED";
        public static final String ACTION_DOWNLOADING = "com.E.L.I.lab.dev3939.andapps072.FileDownloader.broadcast.DOWNLOADING";
        public static final String ACTION_CANCELLED = "com.E.L.I.lab.dev3939.andapps072.FileDownloader.broadcast.CANCELLED";
        public static final String ACTION_ERROR = "com.E.L.I.lab.dev3939.andapps072.FileDownloader.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (ACTION_DOWNLOADING.equals(action)) {
                final String from = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI");

                // ignore items that are not in this cache
                if (from == null || from.length() <= 0 || !cache.hasItem(from)) return;
                final String to = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.TO_PATH");


                cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                // Re-broadcast under this service's own action with the destination path.
                broadcastDownloading(from, to);

            }
            if (ACTION_DOWNLOADED.equals(action)) {
                final String from = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI");

                // ignore items that are not in this cache
                if (from == null || from.length() <= 0 || !cache.hasItem(from)) return;
                final String to = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.TO_PATH");


                // The downloaded flag is set before the DOWNLOADED status, so code reacting to
                // that status finds the item marked downloaded.
                cache.setDownloaded(from, true);
                cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                final boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps072.extra.AUTOPLAY", false);

                broadcastDownloaded(from, to, autoplay);

            } else if (ACTION_CANCELLED.equals(action)) {
                final String from = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI");

                // ignore items that are not in this cache
                if (from == null || from.length() <= 0 || !cache.hasItem(from)) return;

                // A cancelled download is reported only through the status change, with no
                // separate broadcast.
                cache.setStatus(from, CacheItem.CacheState.CANCELLED);
            } else if (ACTION_ERROR.equals(action)) {
                final String from = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI");

                // ignore items that are not in this cache
                if (from == null || from.length() <= 0 || !cache.hasItem(from)) return;

                // Update the item status
                cache.setStatus(from, CacheItem.CacheState.ERROR);


                // Check if an error message was passed with the broadcast
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.ERROR_MESSAGE");

                // With a message the error goes out through broadcastError(String); without one,
                // the general error with an empty FILE is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastError(errorMessage);
                }
                else {
                    broadcastError();
                }


            }
        }
    }








}
