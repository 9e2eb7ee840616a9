/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent action and reporting each outcome by broadcast. The shared
 * result is the static currentPlaylist: a successful load or expansion replaces it, and expansion
 * and saving read it, so an EXPAND or SAVE needs an earlier load or a call to setCurrentPlaylist.
 * Every step records a PlaylistStatus both in the status field and in private SharedPreferences,
 * so the static getStatus, isLoading, isExpanding and isSaving can answer from any context without
 * binding to the service. A CANCEL intent is handled in onStartCommand on the main thread, where
 * it flags the running tasks and stops the service.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio313521_PlaylistManager extends IntentService
{
    public Audio313521_PlaylistManager ()
    {
        // The name passed to IntentService names its worker thread.
        super ("Audio313521_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives a single service instance and can be read through
     * getCurrentPlaylist by other code in the same process. It is replaced only by a successful
     * load or expansion, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread. Status mirrors the last value that setStatus
     * persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFileStore fileTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Set by a CANCEL intent and checked by LOAD and EXPAND. Once set, it stays true for this
     * service instance.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Loads filename through a new PlaylistFileStore and returns the playlist only when it is
     * fresh. Otherwise it returns null and leaves the reason in the status (STALE, NOT_FOUND or
     * ERROR_LOADING). A cancelled load sets no status and returns null, and onHandleIntent then
     * detects the cancel through isCancelled.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFileStore();

        if (fileTask != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from when the request
                // started rather than from when the read finished.
                long now = System.currentTimeMillis();
                fileTask.load (this, filename);

                if (!fileTask.isCancelled() && !fileTask.hasFailed())
                {
                    long playlistAge = now - fileTask.savedTimeMillis;

                    // A max age of zero or less disables the check. Otherwise the age must lie in
                    // 0..max: with the default of 86,400,000 ms, a file saved 90,000,000 ms ago is
                    // STALE. A saved time later than now gives a negative age, which is also
                    // STALE.
                    if (maxAgeMillisecs <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeMillisecs))                    
                    {
                        playlist = fileTask.readPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);
                    }
                    else                    
                    {
                        setStatus (PlaylistStatus.STALE);
                    }
                }
                else if (fileTask.hasFailed())
                {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e1)
            {
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e2)
            {
                e2.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it works even when the service is not running,
     * and returns UNKNOWN when nothing has been stored. The preferences name must match the one
     * setStatus writes. valueOf needs the stored string to be a constant name, which holds because
     * setStatus stores name().
     */
    static PlaylistStatus getStatus (ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            context.getSharedPreferences (
                "com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains ("STATUS"))
        {
            status = PlaylistStatus.valueOf (prefs.getString (
                "STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Installs the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename and, on success, broadcasts PLAYLIST_SAVED with the filename. A
     * null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING and an
     * error broadcast that carries the filename, which may be null.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && filename.equals("") == false)
        {
            // SAVING is set before writing so that a cancel or onDestroy arriving during the write
            // leaves the file task alone.
            setStatus (PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistFileStore (playlist);

            if (fileTask == null)
            {
                return;
            }

            try
            {
                fileTask.save (this, filename);
                setStatus (PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction ("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory (Intent.CATEGORY_DEFAULT);
                intent.putExtra ("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast (intent);
                // Returning here skips the error status and the error broadcast below.
                return;
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }

        setStatus (PlaylistStatus.ERROR_SAVING);
        broadcastError (filename, null);
    }

    /**
     * Updates the in-memory status and persists it with commit, which writes synchronously, so a
     * getStatus call made afterwards sees the new value. Callers set the status before
     * broadcasting because the broadcasts read it.
     */
    private void setStatus (PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs =
            getSharedPreferences ("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString ("STATUS",
                    status.name());

                editor.commit();
            }
        }
    }

    /**
     * Broadcasts ERROR with the current status name, so callers must call setStatus first. The
     * filename and playlistID extras are added only when they are not null.
     */
    private void broadcastError (String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction ("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            intent.putExtra ("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistID != null)
        {
            intent.putExtra ("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        sendBroadcast (intent);
    }

    /**
     * These three checks read only the persisted status. During EXPANDING all three return true,
     * because isLoading and isSaving also accept that value.
     */
    static boolean isExpanding (ContextWrapper context)
    {
        return getStatus (context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading (ContextWrapper context)
    {
        PlaylistStatus status = getStatus (context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving (ContextWrapper context)
    {
        PlaylistStatus status = getStatus (context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Cancels work that is still pending or running when the service is destroyed. The file task
     * is spared while the status is SAVING, so a write in progress can finish; a load is cancelled
     * by setting its state directly.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && fileTask != null)
        {
            if (fileTask.isPending() || fileTask.isRunning())
            {
                fileTask.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
            }
        }

        if (expandTask != null)
        {
            if (expandTask.isPending() || expandTask.isRunning())
            {
                expandTask.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent and dispatches on the action; a null intent
     * or an unknown action does nothing. CANCEL has no work here because onStartCommand handles it
     * as soon as it arrives.
     */
    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.action.LOAD".equals (action))
            {
                // LOADING is stored first so that isLoading reports true for the whole load.
                setStatus (PlaylistStatus.LOADING);
                String filename = intent.getStringExtra ("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the max age defaults to 86,400,000 ms, which is 24
                // hours.
                long maxAgeMillisecs = intent.getLongExtra (
                    "com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || filename.equals ("") == true)
                {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);

                    // The cancel check comes first, so a cancel wins even when a playlist was
                    // read. It also looks at expandTask, which may be left over from an earlier
                    // EXPAND on this instance.
                    if (cancelled || fileTask != null && fileTask.isCancelled() == true ||
                        expandTask != null && expandTask.isCancelled() == true)
                    {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction ("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            currentPlaylist =  playlist;
                            playlistLoadedIntent.putExtra ("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast (playlistLoadedIntent);
                        }
                    }
                    else
                    {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING, and the STATUS extra
                        // tells receivers which one applied.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction ("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra ("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra ("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast (playlistNotLoadedIntent);
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.action.EXPAND".equals (action))
            {
                // Expansion builds a new playlist that keeps the current playlist's id and name
                // and takes its tracks from string-array resources, then makes the result current.
                setStatus (PlaylistStatus.EXPANDING);
                // The base is read once, so a setCurrentPlaylist call during expansion does not
                // change what is expanded.
                Playlist basePlaylist = currentPlaylist;

                if (basePlaylist != null)
                {
                    Playlist expandedPlaylist = null;
                    String basePlaylistID = basePlaylist.id;

                    // Playlist expansion settings from the intent
                    int expandedNamesResID = intent.getIntExtra (
                        "com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILES_RES_ID", 0);
                    int expandedTitlesResID = intent.getIntExtra (
                        "com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int expandedDescriptionsResID = intent.getIntExtra (
                        "com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int expandedTrackTypesResID = intent.getIntExtra (
                        "com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedPlaylistFilename = intent.getStringExtra (
                        "com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    
                    // A null filename passes this test, so the save flag is still read;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING after the
                    // expansion succeeds. An empty name turns saving off.
                    if ("".equals (expandedPlaylistFilename) == false)
                    {
                        saveAfterExpanding = intent.getBooleanExtra (
                            "com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel that arrived before this point is reported now, and nothing is
                    // built.
                    if (cancelled)
                    {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, basePlaylist.id);
                    }
                    else if (basePlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expandTask = new Playlist.PlaylistBuilder (
                                basePlaylist.id, basePlaylist.name);

                            if (expandTask != null)
                            {
                                // The four IDs default to 0, which names no resource, and
                                // getStringArray throws Resources.NotFoundException for it. The
                                // caller must therefore send all four as string-array resource
                                // IDs.
                                String expandedPlaylistNames[] =
                                    resources.getStringArray (expandedNamesResID);
                                String expandedPlaylistTitles[] =
                                    resources.getStringArray (expandedTitlesResID);
                                String expandedPlaylistDescriptions[] =
                                    resources.getStringArray (expandedDescriptionsResID);
                                String expandedPlaylistTrackTypes[] =
                                    resources.getStringArray (expandedTrackTypesResID);

                                // Copying these settings keeps the expanded playlist's max age and
                                // track type values the same as the base playlist's.
                                expandTask.maxPlaylistAgeMillisecs = basePlaylist.maxPlaylistAgeMillisecs;
                                expandTask.typeAudio = basePlaylist.typeAudio;
                                expandTask.typeVideo = basePlaylist.typeVideo;
                                expandTask.typeComment = basePlaylist.typeComment;

                                expandedPlaylist =
                                    expandTask.addTracks (
                                        expandedPlaylistNames,
                                        expandedPlaylistTitles,
                                        expandedPlaylistDescriptions,
                                        expandedPlaylistTrackTypes).build();
                            }
                        }
                    }

                    // In this handler, CANCELLED_EXPANDING can only come from the early cancel
                    // above, which has already been broadcast, so nothing more is sent.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // The cancel was reported above, before the expansion began.
                    }
                    else if (expandTask != null && expandTask.isCancelled() == true)
                    {
                        // A cancel during building is reported with the base id, even when build
                        // returned a playlist.
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, basePlaylistID);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus (PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction ("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            currentPlaylist =  expandedPlaylist;
                            playlistExpandedIntent.putExtra ("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast (playlistExpandedIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the persisted status moves
                        // on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding == true)
                        {
                            savePlaylist (expandedPlaylist, expandedPlaylistFilename);
                        }
                    }
                    else
                    {
                        // Reached when resources were null or when build returned null.
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, basePlaylistID);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.action.SAVE".equals (action))
            {
                // Writes the current playlist, which may be null; in that case savePlaylist
                // reports ERROR_SAVING.
                setStatus (PlaylistStatus.SAVING);
                String filename = intent.getStringExtra ("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME");
                savePlaylist (currentPlaylist, filename);
            }
            else if ("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.action.CANCEL".equals (action))
            {
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy instead of waiting its turn. The intent is still passed to super, which
     * queues it for the empty CANCEL branch in onHandleIntent.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startID)
    {
        if (intent != null)
        {
            if ("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.action.CANCEL".equals (intent.getAction()))
            {
                // The flag and the task states are all set, since a task may not exist yet when
                // the cancel arrives. As in onDestroy, a save being written is not cancelled.
                cancelled = true;

                if (status != PlaylistStatus.SAVING && fileTask != null)
                {
                    fileTask.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
                }

                if (expandTask != null)
                {
                    expandTask.cancel();
                }

                // stopSelf asks the system to destroy the service, which then runs onDestroy and
                // its cancel steps as well.
                stopSelf();
            }
        }

        return super.onStartCommand (intent, flags, startID);
    }
}
