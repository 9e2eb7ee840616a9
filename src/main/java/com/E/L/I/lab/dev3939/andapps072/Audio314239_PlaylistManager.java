package com.E.L.I.lab.dev3939.andapps072;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class manages the current {@link com.E.L.I.lab.dev3939.andapps072.Playlist} as a
 * resource shared by application components.
 * The playlist loading and saving tasks are delegated to an internal instance
 * of {@link com.E.L.I.lab.dev3939.andapps072.Playlist.PlaylistFileStore},
 * and the expanding tasks are delegated to an internal instance of the nested
 * {@link com.E.L.I.lab.dev3939.andapps072.Playlist.PlaylistBuilder} class.
 * The action, extra and broadcast string constants used by this service are defined in this class.
 * Other classes wishing to access the current playlist or the load/save status
 * should use the static getters defined in this class, and should expect possibly stale data,
 * since the work is done asynchronously.
 */
public class Audio314239_PlaylistManager extends IntentService {
    // actions that can be requested using startService(Intent)
    public static final String ACTION_LOAD_PLAYLIST = "com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL_ALL_TASKS = "com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.action.CANCEL";

    // extra elements to support the LOAD action
    public static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
            "com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE =
            "com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // extra elements to support the EXPAND action
    public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
            "com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
            "com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
            "com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
            "com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
            "com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // key of the STATUS extra in the ERROR and PLAYLIST_NOT_LOADED broadcasts
    public static final String PLAYLIST_MANAGER_EXTRA_STATUS =
            "com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.STATUS";

    // extra elements for ERROR and PLAYLIST_EXPANDED broadcasts
    public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
            "com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.PLAYLIST_ID";

    // broadcast actions sent by this service
    public static final String PLAYLIST_MANAGER_PLAYLIST_LOADED =
            "com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED =
            "com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_MANAGER_PLAYLIST_SAVED =
            "com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED =
            "com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLIST_MANAGER_PLAYLIST_ERROR =
            "com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    // the current playlist
    private static Playlist currentPlaylist;

    static Playlist currentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Maps the persisted status name back to the enum; returns UNKNOWN when the preferences or the
     * key are absent. A stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFS_STATUS)) {
                String stored = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(stored);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too, so callers waiting for a playlist also wait while one
        // is being expanded.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts here as well, since an expansion can end with a save when
        // SAVE_AFTER_EXPANDING is set.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // instance variables

    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // flag used during loading or expanding to allow an early exit from the service onHandleIntent
    private volatile boolean cancelled;

    public Audio314239_PlaylistManager() {
        super("Audio314239_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // stop any tasks that are still working
        if (status != PlaylistStatus.SAVING) {
            if ((fileStore != null)
                    && (fileStore.isRunning() || fileStore.isPending())) {
                fileStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Missing extra defaults to 86,400,000 ms (24 h). A value of 0 or less turns off
                // the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE, (long) 24 * 60 * 60 * 1000); // 24 hours default value
                Playlist playlist = null;
                // a null or empty filename can't be loaded
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // a cancel request may have arrived while loading
                    if (cancelled || fileStore != null && fileStore.isCancelled() || builder != null && builder.isCancelled()) {
                        // cancelled!
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // setting the playlist will make it available to all clients of this service via a getter or a broadcast receiver
                            if (playlist != null) {
                                // send a broadcast indicating a new playlist is ready
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast is sent, so
                                // receivers reading currentPlaylist() see the new one.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // send a broadcast indicating that no playlist was loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind (STALE, NOT_FOUND,
                            // ERROR_LOADING or LOADING) so receivers can tell why nothing was
                            // loaded.
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // the playlist to be expanded is in currentPlaylist
                Playlist source = currentPlaylist();
                if (source != null) {
                    // grab the playlist id now for the later broadcasts
                    String playlistId = source.id;
                    // A missing resource id defaults to 0, and getStringArray then throws
                    // Resources.NotFoundException on this worker thread.
                    final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist rejects it and broadcasts
                    // ERROR_SAVING.
                    final boolean saveAfterExpandingRequested =
                            !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // we can stop here
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else {
                        // the expansion is run only if no cancel was requested
                        if (source != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // now we're ready to expand the playlist
                                builder = new Playlist.PlaylistBuilder(source.id, source.name);
                                if (builder != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] types = resources.getStringArray(typesResId);
                                    // copy the appropriate source values and set the builder to work
                                    builder.description = source.description;
                                    builder.website = source.website;
                                    builder.author = source.author;
                                    builder.version = source.version;
                                    // build directly, we are already on a background thread
                                    playlist = builder.addTracks(
                                            files,
                                            titles,
                                            descriptions,
                                            types
                                    )
                                            .build();
                                }
                            }
                        }
                    }

                    // observe the cancelled flag or the error status, whichever pertains
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // the cancel was reported above, before the expansion began
                    } else if (builder != null && builder.isCancelled()) {
                        // cancelled!
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // setting the playlist will make it available to all clients of this service via a getter or a broadcast receiver
                        if (playlist != null) {
                            // send a broadcast indicating the expanded playlist is ready
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Publish before broadcasting so receivers get the expanded playlist
                            // from currentPlaylist().
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpandingRequested) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Uses whatever playlist is current at the time this intent is handled, which may
                // differ from the one current when it was queued.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_ALL_TASKS.equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, because onHandleIntent runs requests one at
        // a time and would only reach this intent after the running task ends.
        if (intent != null && ACTION_CANCEL_ALL_TASKS.equals(intent.getAction())) {
            cancelled = true;
            if (status != PlaylistStatus.SAVING && fileStore != null) {
                // mark the file store as cancelled; as in onDestroy, a save being written is not
                // cancelled
                fileStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
            }
            if (builder != null) {
                // ask the expansion task to cancel
                builder.cancel();
            }
            // Stops the service; intents still waiting in the queue are not processed after that.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // attempt to load the playlist from storage
        fileStore = new Playlist.PlaylistFileStore();
        if (fileStore != null) {
            try {
                // reference the stored time to the current time to check the age
                long tNow = System.currentTimeMillis();
                fileStore.load(this, filename);
                // A cancel is reported by the caller; a failure is reported here.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long age = tNow - fileStore.savedTimeMillis;
                    // A negative age means the stored timestamp lies in the future and is treated
                    // as stale. Example: maxAge 86,400,000 and age 90,000,000 gives STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // a stale playlist is not returned, only its status is reported
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // no file, no playlist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // a null playlist can't be saved, and a null or empty filename can't be written to
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFileStore(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast a notice that the playlist has been saved
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_MANAGER_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException ioe) {
                    // The status stays SAVING here, so the check below reports ERROR_SAVING.
                    ioe.printStackTrace();
                }
            }
            // Any path that did not reach SAVED, whether an exception or no file store, ends in
            // one error broadcast.
            if (status != PlaylistStatus.SAVED) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first for this instance's broadcasts; commit() writes synchronously so the
     * static readers in other components see the new value at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the status set just before it, which tells cancel and
        // failure apart.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

}
