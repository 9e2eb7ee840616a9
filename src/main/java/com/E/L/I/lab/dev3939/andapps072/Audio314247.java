/*
 * Runs one audio-playlist screen. It builds or loads a playlist, lists it in a RecyclerView, and
 * drives a bound AudioService for playback while showing that service's position, state and
 * now-playing text. A playlist comes straight from resource arrays, or, when it is expandable,
 * from a playlist-manager service that loads, expands and saves it and answers through broadcasts
 * handled by PlaylistManagerReceiver. The player and cache services are bound and the three
 * receivers registered in onStart, and all of them are released in onStop. Shuffle and repeat
 * modes are kept in shared preferences and pushed to both the local and the service playlist,
 * while track-info lookups run through two managed dialogs whose state is carried across
 * recreation in the saved instance bundle.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen controller that acts as click listener for the transport buttons and as the adapter's
 * row-tap and row-long-press callback, so every user action on the list arrives through one of
 * these three interfaces.
 */
public class Audio314247 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
    // constants

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Both preference keys hold an enum's name() in the ACTIVITY_PREFERENCES_KEY file and are read
     * back with valueOf, so a stored value must exactly match a current Playlist.RepeatMode or
     * Playlist.ShuffleMode constant.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    // saved instance state keys

    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Saved-state key for lastBadHtml, the stream URI that isHtmlChanged compares against to
     * decide whether a live stream's HTML lookup should run again.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    /**
     * Saved-state key for the parcelled item whose lookup was in flight, so that after recreation
     * the progress dialog's onPrepareDialog can start the lookup again.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Holds the info dialog's vertical scroll offset, captured in onSaveInstanceState only while
     * the dialog is showing and reapplied by a posted scrollTo in onPrepareDialog.
     */
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Saved-state key for a spinner request that was made before the refresh menu item existed;
     * onCreateOptionsMenu honours it once the item is found.
     */
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    // preferences

    private static final String ACTIVITY_PREFERENCES_KEY = "com.E.L.I.lab.dev3939.andapps072.AudioActivity";
    /**
     * These three keys are written through getPreferences, the activity's own preference file, and
     * not the ACTIVITY_PREFERENCES_KEY file used for the modes; LIST_INDEX_KEY is read back by
     * refreshPlaylistView to restore the scroll position.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";

    // permission request codes

    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    /**
     * The storage request codes double as pendingType values: applyWithStoragePermission passes
     * the type as the request code and onRequestPermissionsResult switches on the same numbers to
     * pick the sound type.
     */
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can tell it from other activity results.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed-dialog ids for showDialog and removeDialog; they share numbers with the permission
     * codes, but the two are separate namespaces that are never compared with each other.
     */
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    private static final int DIALOG_TRACK_INFO_ID = 2;

    private static boolean isFirstRun = true;

    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // data

    int themeColor = -1;
    /**
     * Last text given to setTrackTitle, recorded even when the title view is missing so that it
     * survives in saved state; the Stopped handling compares it with the no_track string.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * pendingType and pendingPosition stay at -1 when no sound assignment is waiting; they are set
     * before a permission flow starts and are consumed or reset by the dialog, result and callback
     * handlers.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences in every onStart, so this initial value holds only until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB tints applied with SRC_IN; applyThemeColor replaces both once the toolbar theme or
     * swatch colour is known.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private boolean retainingInstance;
    /**
     * These flags gate both which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; while false, the matching action does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;
    private boolean blinkVisible = false;
    /**
     * True only when onCreate ran without saved state; whichever of onServiceConnected or
     * refreshPlaylistView sees it first with both playlist and service present may start track 0
     * and then clears it.
     */
    private boolean startupPending;
    /**
     * Whether the playlist is built by the manager service; it decides loading in onCreate,
     * reloading in onRestart and saving in onStop, and it is kept in saved state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; when it is false, the item is
     * removed and refreshItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Set by showRefreshAction when refreshItem is still null, so the spinner can be started once
     * the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Created with the activity and used to post dialog and toast work from lookup callbacks to
     * the thread that owns the views.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation captured at creation from the default display.
     */
    private int lastRotation = -1;
    /**
     * Refresh menu item whose action view is expanded as a busy indicator; it is null when the
     * menu is not built or the refresh item was removed.
     */
    private MenuItem refreshItem;

    // data-track info

    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset restored into the info dialog's ScrollView after layout; showTrackInfo resets
     * it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Item whose info lookup is pending; a non-null value makes onPrepareDialog start a lookup for
     * it, and it is cleared on success, on failure and on cancel.
     */
    AudioItem gettingTrackInfo;
    /**
     * Marked volatile so a write made on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Lookup currently running, kept so that cancelling the progress dialog or destroying the
     * screen can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;

    // cache
    private CacheRequest infoCache;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // views

    protected RecyclerView recyclerView;
    /**
     * Linear layout manager used both to restore the list position and to read the first fully
     * visible row when saving it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Fetched again by setupSeekBar and nulled in onStop, so progressUpdater and the receivers
     * skip their work while the screen is stopped.
     */
    private SeekBar seekBar;
    /**
     * The time, title and button views are looked up lazily on first use and cached; setting
     * trackTitleView to null forces setupSeekBar to refresh the title from the service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // timing

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips currentTimeView between visible and invisible, which makes the elapsed
        // time blink while playback is paused; the tick does nothing while the view is not yet
        // cached.
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The flag is read before it is flipped, so successive ticks alternate: a tick
                // that starts with the flag false hides the view, and the next one shows it.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second for the position and mirrors it on the seek bar and the
     * elapsed-time label; it reschedules itself only while the service reports playing, so the
     * loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int pos;
            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    // A position of -1 means the service has no position yet; the bar is still
                    // handed -1, and the label shows 0:00 instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Posting on the seek bar ties the next tick to that view; once onStop nulls
                    // seekBar, the next tick finds it null and stops rescheduling.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // receivers

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // service bindings

    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    // service connections

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the player service binds: it captures the service, wires the seek bar, resumes
        // blinking if the service is paused, reconciles the service's playlist with the one shown
        // here, and may start the first track on a fresh launch.
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            Playlist newPlaylist;
            PlaylistAdapter adapter;
            // The binder must be a ServiceBinder whose serviceRef still holds the AudioService;
            // the cast and the get() call rely on both.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // setup seek bar
            setupSeekBar();
            // A service that is already paused when the screen binds starts the blink at once,
            // because no Paused broadcast will arrive for a pause that came earlier.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                newPlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist is handed this screen's playlist with
                // start index 0 and auto-start off, so it holds the list without beginning
                // playback.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // make player use the just-loaded playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds the same list, the screen adopts the
                    // service's instance and gives it to the adapter, so current index and state
                    // are read from one shared object.
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                // startupPending is true only on a fresh start (no saved state), so this
                // first-track play happens at most once per launch, and only when the service is
                // stopped or paused on another playlist; it is cleared right away so a rebind does
                // not restart playback.
                if (startupPending) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    startupPending = false;
                }
            }
            // Icons are refreshed after binding because the modes may have been changed while the
            // service was disconnected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Only the flag is cleared; audioService keeps its last reference, and other code
            // tests that reference for null rather than this flag.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service asks it to save to the screen's own cache file as soon as the
     * connection arrives.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestSave("Audio314247_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            // Drops the info cache together with the binding, so nothing keeps using a cache whose
            // service is gone.
            infoCache = null;
        }
    };

    /**
     * Builds the share and "listening to" label for an item: the title, then any of artist, album
     * and year in parentheses, then the item's URI when it has a location, all wrapped in the
     * listening_to string. For example, title "Intro" with artist "Band" and album "Live" gives
     * "Intro (Band, Live)" before wrapping.
     */
    private String formatTrackLabel(AudioItem item) {
        String result;
        String title;
        String artist;
        String album;
        String year;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        // A null item, or one with neither a title nor a URI, leaves this empty, and the empty
        // text is still passed through listening_to.
        result = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                result = title;

                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = (artist != null) && (artist.length() > 0);
                hasAlbum = (album != null) && (album.length() > 0);
                hasYear = (year != null) && (year.length() > 0);

                // The parenthesised part is added only when at least one of the three fields is
                // non-empty; the present fields are joined with ", " in the fixed order artist,
                // album, year.
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                // The URI is appended after a space so the shared text carries a link to the track
                // even when a title was found.
                if (item.hasLocation()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title the URI alone is used, and the metadata fields are not consulted
                // at all.
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Sets a track as ringtone, notification or alarm once storage can be written. The type and
     * position are stored first, because the rationale dialog and the permission callback both run
     * later and read them back from the fields. When permission is already granted, the action
     * runs at once and the pending values are reset.
     */
    private void applyWithStoragePermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the app's own dialog explains
            // the request first, and only its OK button goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingType, which equals type here,
                                        // so onRequestPermissionsResult can map the code back to a
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio314247.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    // Cancel, or any other button, abandons the request by
                                    // resetting both pending values.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // A type outside the three storage codes matches no case, so nothing is set, but the
            // pending values are still cleared below.
            switch (type) {
                case REQUEST_STORAGE_FOR_RINGTONE:
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_STORAGE_FOR_NOTIFICATION:
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_STORAGE_FOR_ALARM:
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist-manager service to load the saved playlist file, accepting a stored copy
     * no older than maxAgeMillis; the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;

        intent = new Intent("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.action.LOAD",
                null,
                this,
                Audio314247_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", "Audio314247_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Drops the running lookup and the pending item, so a late result cannot reopen the dialog.
     */
    void cancelTrackInfoLoad() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * A new lookup starts the dialog at the top; onPrepareDialog fills the views from the fields.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Scrolls the info view back to the top before the dialog is shown again.
     */
    void prepareTrackInfoView() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Completes a lookup: it clears the pending task and item, then on the handler closes the
     * progress dialog, fills the track-info fields from the item and any stream statistics, and
     * shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        gettingTrackInfo = null;
        trackInfoTask = null;

        if (handler != null) {
            // The fields must be filled before showDialog, because showDialog calls
            // onPrepareDialog, which copies these fields into the views.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String newLine = System.getProperty("line.separator");

                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    // ShoutcastInfo.empty() is compared by identity and serves as the "no
                    // statistics" value, so that case falls through to the title-only branch.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getDescription().length() > 0) {
                            // Two line separators place the stream's description below the track
                            // title inside a single title field.
                            trackInfoTitle = item.title + newLine + newLine + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds a multi-line block of online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, one per
                        // line, from the stream info.
                        trackInfoShoutcast =
                                (info.streamStatus != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + newLine +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new lookup opens scrolled to the top rather than at the offset of the
                    // previous dialog.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on only re-tints the current drawable with the active colour, while shuffle off also
     * restores the plain shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button;
        Resources res;
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            res = getResources();
            switch (mode) {
                case SHUFFLE:
                    // active
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    // inactive
                    button.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's playlist, updates the
     * icon, stores the mode in preferences and shows the message if there is one. Turning shuffle
     * on reorders the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list is reshuffled only when its order differs from the local list's
        // order; when there is no local list, it is always reshuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // save the setting
        prefs = getSharedPreferences(ACTIVITY_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so switching the mode from the menu shows no toast, while the
        // indicator button does.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF, ALL_TRACKS and unknown modes use the plain
     * repeat drawable, and only OFF and the default get the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view;
        Resources res;

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            res = getResources();
            switch (mode) {
                case OFF:
                    // inactive
                    view.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // repeat a single track
                    // active
                    view.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    // repeat the whole list
                    // active
                    view.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(
                            this,
                            R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // inactive
                    view.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the local playlist, redraws the indicator and stores
     * the mode in preferences; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // save the setting
        prefs = getSharedPreferences(ACTIVITY_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons, and the handler tells them apart by the which value;
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder dialogBuilder;

        dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);
        dialogBuilder.create().show();
    }

    /**
     * Shows pause instead of play only when the service is playing and playing this screen's
     * playlist. For example, when the service is playing another list, isPlaying is true but
     * canPlayThisPlaylist stays false, so play stays visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean canPlayThisPlaylist = false;

        if (isPlaying) {
            // don't hide playback controls unless we are
            // showing this playlist
            canPlayThisPlaylist = canPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canPlayThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canPlayThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when the URI is non-null and differs from lastBadHtml; a null URI always gives
     * false, and a null lastBadHtml gives true for any non-null URI.
     */
    private boolean isHtmlChanged(String html) {
        boolean hasChanged;

        hasChanged = false;
        if (html != null && !html.equals(lastBadHtml)) {
            hasChanged = true;
        }

        return hasChanged;
    }

    /**
     * Stores the pending request, then on OK opens the system screen for this package's
     * write-settings permission; onActivityResult picks the request up again with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps072"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. It
     * matches the service's current item in the new list, first by object and then by URI, copies
     * the player state over, and then installs the list in the service.
     */
    private void applyPlaylist(Playlist playlist) {
        Playlist servicePlaylist;
        boolean canUseServicePlaylist;

        if (audioService != null && playlist != null) {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.beginComparison is called before the isEqualTo and isSameAs calls that
                // follow.
                Playlist.beginComparison();

                // this.playlist is the field and playlist is the parameter; the callers assign the
                // field before calling, so both usually refer to the same object.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    canUseServicePlaylist = servicePlaylist.isSameAs(playlist);
                    // When the service's list is unrelated to the new one, the method returns at
                    // once and the service keeps playing its own list.
                    if (!canUseServicePlaylist) {
                        return;
                    }
                    int serviceCurrentIndex;
                    AudioItem serviceCurrentItem;
                    serviceCurrentIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when the item at that index is
                    // the item it is actually playing; otherwise the current item is searched for
                    // in the new list.
                    if (serviceCurrentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceCurrentIndex),
                                    audioService.getCurrentItem())) {
                        serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            serviceCurrentIndex = playlist.indexOf(serviceCurrentItem);
                            if (serviceCurrentIndex == -1) {
                                serviceCurrentIndex = playlist.indexOf(serviceCurrentItem.uri);
                            }
                        } else {
                            serviceCurrentIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves the new list's
                    // own current index unchanged.
                    if (playlist.isValidIndex(serviceCurrentIndex)) {
                        playlist.setCurrentIndex(serviceCurrentIndex);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            // The service receives the list even when it had no list of its own.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the Toast is created on first use with empty text and
     * then reused.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Works out the active and inactive control tints and applies them. A colour of -1 means the
     * active colour is taken from the toolbar theme's text colour, and the inactive colour is the
     * theme's tint of the active one. Transport buttons and times get the active colour; the
     * shuffle and repeat indicators get the inactive one.
     */
    private void applyThemeColor(int color) {
        int themeStyleId;
        ImageView imageView;
        TextView textView;
        int tintColor;

        // When -1 is passed and no toolbar_theme attribute resolves, activeColor keeps its
        // previous value.
        if (color == -1) {
            themeStyleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeStyleId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeStyleId));
            }
        } else {
            activeColor = color;
        }

        // The inactive colour equals the active one unless the theme supplies a tint below.
        inactiveColor = activeColor;

        // lighten the tint color
        themeStyleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeStyleId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeStyleId), activeColor);
            inactiveColor = tintColor;
        }

        // update text colors
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Validates a request to use a track as a system sound, then hands the item, the playlist
     * folder and the sound type to SetRingtoneService. Checks run in order: storage mounted,
     * playlist present, item found, not a live stream, and phone service for ringtones; each
     * failure shows its own long toast.
     */
    private void setItemAsSound(int index, int type) {
        AudioItem item;
        Intent intent;
        item = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // A device without telephony cannot take a ringtone, but notification and
                        // alarm sounds are still allowed on it.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // tell the user why we couldn't set the
            // sound
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the view up on first use and leaves the text unchanged when the layout has no
     * total-time view.
     */
    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playing one row. The local playlist's current index is set first, then the row's item
     * is taken from the adapter, and with a bound service the list is handed over and a play
     * intent carries the index. Nothing is sent when the adapter has no item for the index or the
     * service is not bound.
     */
    private void playTrackAt(int index) {
        Intent intent;
        PlaylistAdapter adapter;
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        item = null;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                intent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio314247.this,
                        audioService.getClass());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next setupSeekBar call refresh the
                // title from the service.
                trackTitleView = null;
                // bind to the service
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // setup seek bar
                    setupSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event"; the calls in this class do not use the returned value.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Stores the title in statusText before touching the view, so saved state and the Stopped
     * checks see it even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Dispatches clicks from the transport and mode buttons by view id; clicks from other ids are
     * ignored.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            switch (view.getId()) {
                // Play hands the screen's list to the service and resumes at the local current
                // index, or at 0 when there is no list; it does nothing while the service is
                // unbound.
                case R.id.play:
                    // play
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        intent = new Intent(audioService.getPlayAction(),
                                null,
                                Audio314247.this,
                                audioService.getClass());
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    // pause
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                Audio314247.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    // stop
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(),
                                null,
                                Audio314247.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // previous
                    if (canPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(),
                                null,
                                Audio314247.this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    // next
                    if (canPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getNextAction(),
                                null,
                                Audio314247.this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between the two shuffle modes, using the mode stored in preferences
                    // as the current one.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast naming each new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Handles a long-press menu choice. The item id carries the playlist position and the group id
     * selects the action; unknown groups, and items whose id is -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int index;
        Intent intent;

        index = item.getItemId();
        if (index != -1) {
            result = true;
            switch (item.getGroupId()) {
                case 1:
                    // set as ringtone
                    if (ringtoneAllowed) {
                        // Setting a sound needs both write-settings and storage permission; the
                        // settings grant is sought first, and onActivityResult continues with the
                        // storage step.
                        if (canWriteSettings()) {
                            applyWithStoragePermission(REQUEST_STORAGE_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_STORAGE_FOR_RINGTONE,
                                    index);
                        }
                    }
                    break;

                case 2:
                    // set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(REQUEST_STORAGE_FOR_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_STORAGE_FOR_NOTIFICATION,
                                    index);
                        }
                    }
                    break;

                case 3:
                    // set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(REQUEST_STORAGE_FOR_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_STORAGE_FOR_ALARM,
                                    index);
                        }
                    }
                    break;

                case 4:
                    // share
                    if (shareAllowed) {
                        AudioItem audioItem;
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text;
                                text = formatTrackLabel(
                                        audioItem);
                                // The app-name fallback is used only when the formatted label
                                // comes back empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this,
                                                    themeColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    break;

                case 11:
                    // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            // When the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD intent starts it, with AUTOPLAY true for this entry and
                            // false for download only.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // play
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the list
                        // the service is playing, so a long press on another row cannot interrupt
                        // it.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    Audio314247.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null,
                                    Audio314247.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // reset progress
                    if (audioService != null && playlist != null) {
                        boolean success = false;
                        // For the current track, reset seeks playback to 0 and clears the stored
                        // progress; for any other row only the cache's stored progress is cleared,
                        // and that needs a bound cache service. The list is redrawn only when
                        // something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            success = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                success = true;
                            }
                        }
                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deleting goes through the bound cache service, or through a DELETE
                            // intent when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Continues a storage permission request using the stored pendingPosition; only the first
     * grant result is checked, and the pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_STORAGE_FOR_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Builds the screen: it inflates the control bar, wires the buttons and list, restores saved
     * track-info and menu state, and then gets a playlist from the manager service, from its last
     * loaded copy, or from resource arrays. It ends by attaching ads, noting the display rotation
     * and applying the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub musicControlsStub;
        ImageButton button;
        Display display;
        boolean trackInfoPending;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio314247_activity_title);

        musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            // The control layout is inflated into the stub, and the stub is hidden if inflation
            // yields no view.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // so it can skip remeasuring on adapter updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A lookup counts as pending when an item was mid-lookup or the info dialog was
            // showing; either one forces a fresh load below.
            trackInfoPending = gettingTrackInfo != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }

        // Only a launch without saved state may start playback automatically; recreation after
        // rotation never does.
        startupPending = savedInstanceState == null;

        // When the manager is not already loading, an expandable playlist is loaded through it,
        // and a fixed playlist is built here from resource arrays.
        if (!Audio314247_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio314247_track_types,
                    R.array.Audio314247_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; with a
                // track-info lookup pending it is 0, which asks for the stored file regardless of
                // age.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 1 * 24 * 60 * 60 * 1000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder;
                Playlist.PlaylistBuilder resourceBuilder;

                builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio314247/playlist_655400_57219_314247";
                resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio314247_track_files,
                        R.array.Audio314247_track_titles,
                        R.array.Audio314247_track_descriptions,
                        R.array.Audio314247_track_types);
                // The built list takes its shuffle and repeat modes from preferences and records
                // this class as its owner.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Until the manager's broadcast arrives, the list shows the playlist it last loaded.
            playlist = Audio314247_PlaylistManager.getLoadedPlaylist();
            refreshPlaylistView();
            // On a fresh launch, expandability is computed here because no saved value exists;
            // after recreation the restored value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio314247_track_types,
                        R.array.Audio314247_track_files);
                needRefreshAction = playlistExpandable;
            }
            // When an expansion is already running, the refresh spinner is requested, and it
            // starts once the menu item exists.
            if (Audio314247_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Colours are applied from the theme now and applied again when onToolbarSwatchReady
        // delivers a swatch.
        applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs: an indeterminate progress dialog for a running lookup, and
     * an info dialog built around an inflated view that onPrepareDialog fills each time it is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the task and clears the pending
                        // item so a late result cannot reopen anything; with no task running, the
                        // cancel does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO_ID:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing the dialog by OK or by cancel clears the flag,
                                        // so the dialog is not shown again after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the options menu, keeps share only when shareInMenu is set and refresh only when
     * needRefreshAction is set, and starts the spinner that showRefreshAction deferred before
     * refreshItem existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and the already-inflated menu, so it can
        // add its own items to the same menu.
        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Cancels any lookup and drops the pending item and the service reference so that no callback
     * acts on a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Handles option items. Repeat entries need a playlist, and shuffle entries leave the result
     * false, so the superclass also sees them. Anything not handled here goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        String text;
        Intent intent;
        AudioItem audioItem;

        result = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                result = true;
                // The scroll position is saved first so it survives the list being replaced when
                // the expansion finishes.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                text = "";
                // The service's now-playing text is preferred unless it is empty or equals the
                // no_track string; the playing item's URI is appended after a space when it has a
                // location.
                if (audioService != null && audioService.hasTrack()) {
                    text = audioService.getNowPlayingText();
                    if (text == null || text.length() <= 0 || text.equals(getString(R.string.no_track))) {
                        text = "";
                    } else {
                        text = getString(R.string.listening_to, text);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLocation()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    // Without a track in the service, the local list's current item is formatted
                    // instead, provided the list has a current index.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = formatTrackLabel(
                                playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this,
                                    themeColor));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;

            case R.id.stop:
                result = true;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio314247.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Returning from the write-settings screen retries the pending storage step when permission
     * was granted and both pending values are still set; otherwise it drops the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        applyWithStoragePermission(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;

            default:
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position, player state and current track are saved on every pause, so onCreate and
     * refreshPlaylistView can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Prepares a managed dialog before each showing. For the info dialog it copies the title,
     * artist, album, year, stream statistics and description fields into the view, hiding the
     * heading, line and text of any empty section. For the progress dialog it starts the lookup
     * that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        View artistHeadingView;
        View artistLineView;
        TextView artistTextView;
        View albumHeadingView;
        View albumLineView;
        TextView albumTextView;
        View yearHeadingView;
        View yearLineView;
        TextView yearTextView;
        View shoutcastHeadingView;
        View shoutcastLineView;
        TextView shoutcastTextView;
        View descriptionHeadingView;
        View descriptionLineView;
        TextView descriptionTextView;
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            // Views are filled only while showingTrackInfo is set; otherwise the dialog keeps
            // whatever content it had.
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                artistLineView = trackInfoView.findViewById(R.id.artist_line);
                artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream and description sections follow one rule: a
                // non-empty field shows its heading, separator line and text, and an empty or null
                // field hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                albumLineView = trackInfoView.findViewById(R.id.album_line);
                albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                yearLineView = trackInfoView.findViewById(R.id.year_line);
                yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // restore the saved scroll position of the dialog
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView sv = scrollView;
                            // The scroll is posted so that it runs after the dialog has laid out
                            // its content; scrolling before layout would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams use an HTML lookup, but only when the URI differs from lastBadHtml;
                // otherwise the dialog goes straight to showTrackInfo with the empty info value.
                if (item.source.isLiveStream()) {
                    if (isHtmlChanged(item.uri)) {
                        gettingTrackInfo = item;
                        HtmlTrackInfoTask.DownloadListener htmlTrackInfoListener = new Audio314247$16(this, item);
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(htmlTrackInfoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    MetadataCallback streamTrackInfoListener = new Audio314247$17(this, item);
                    // Bundled assets are read through an asset file descriptor; any other item is
                    // probed by URI with StreamMetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(streamTrackInfoListener);
                        trackInfoTask = task;

                        AssetFileDescriptor assetFileDescriptor = null;
                        try {
                            String file;
                            file = item.uri;
                            // Asset locations are relative to the playlist folder when one is set,
                            // as in "folder/file". A playlist still loading after a recreate has
                            // none yet.
                            if (playlist != null && playlist.folder != null &&
                                    !"".equals(playlist.folder)) {
                                file = playlist.folder + "/" + file;
                            }
                            // openFd throws IOException when no asset exists at the path; the
                            // catch clears the task and item, posts a toast and closes the
                            // progress dialog.
                            assetFileDescriptor = getAssets().openFd(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Audio314247.this,
                                                R.string.error_getting_track_info_from_stream,
                                                Toast.LENGTH_LONG).show();
                                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                        // The task runs only when a descriptor was opened, so after a failure the
                        // lookup does not start.
                        if (assetFileDescriptor != null) {
                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(streamTrackInfoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // The dialog can be prepared with no pending item, for instance when the system
                // restores it without one; it is then closed with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                            Toast.makeText(Audio314247.this,
                                    R.string.error_getting_track_info_from_stream,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Before the menu shows, the checked shuffle and repeat entries are set from the modes stored
     * in preferences; an unrecognised repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
        SubMenu submenu;
        MenuItem item;
        Playlist.RepeatMode repeatMode;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * For an expandable playlist, returning to the screen refreshes ads and follows the manager's
     * last status: EXPANDED leads to another expansion, and SAVED reloads the saved file with a
     * one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio314247_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1 * 24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag tells that the activity is being recreated for a configuration change; onPause
        // clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info lookup and dialog state, the menu flags and the status text so that
     * onCreate can rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when present, so onCreate reads null for the key and
        // treats the lookup as finished.
        if (gettingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfo);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the key is
        // left out, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the player service unless a binding exists or is in progress, always binds the cache
     * service, registers the three receivers once each, and sets up the seek bar from whatever
     * state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent;

            startIntent = new Intent("com.E.L.I.lab.dev3939.andapps072.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is made on every start, matching the unbind onStop makes on every
        // stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            // Listens for the player's state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter audioFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps072.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        // add receiver for ringtones
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // add receiver for playlist loading
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        setupSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache
     * reconciliation, drops both service bindings and all receivers, forgets the cached views and
     * collapses the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio314247_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        // disconnect the receiver
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // disconnect the ringtone receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // disconnect the playlist manager receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these stops progressUpdater and the receivers from touching them, and forces a
        // fresh lookup on the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs this screen's list;
     * transport buttons, broadcasts and the seek bar all depend on it.
     */
    private boolean canPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Writing system settings needs an explicit grant from API level 23; on older releases it is
     * treated as already allowed.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio314247_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A missing TelephonyManager is treated as having phone service, so only a reported
     * PHONE_TYPE_NONE blocks ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the spinner at once when the refresh item exists; otherwise it sets the flag so that
     * onCreateOptionsMenu starts it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * A swatch colour of -1 keeps the control bar's current background, while the text colour is
     * always applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        LinearLayout musicControls;

        if (color != -1) {
            toolbarColor = color;
            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Collapses any spinner and also cancels a deferred request, so a later menu build does not
     * restart it.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Connects the seek bar to the service for this playlist. The bar is enabled, its range is set
     * to the track duration, the position, elapsed and total times are shown, and polling starts
     * while the service is playing. When the service is playing another list or is unbound, the
     * bar is disabled.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && canPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // With no track loaded the bar stays at 0 and the time labels keep their previous
                // text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the cached title view was
                    // cleared, so a title just set by a broadcast is not overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 means it is still unknown, and the total label shows 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only drags by the user seek; programmatic setProgress calls from
                                // polling and broadcasts also fire this callback with fromUser
                                // false and are ignored.
                                if (fromUser && audioService != null) {
                                    // When the service plays another list, the drag moves only the
                                    // label and seeks nothing.
                                    if (canPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }

                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                // The play and pause buttons are corrected each time the bar is set up for this
                // list.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // disable the scrubber
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with playback.
     * Downloaded entries whose file is gone are marked as not downloaded, queued entries are
     * started, and stale playing or streaming marks are stopped. It returns whether any record
     * changed so that onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * owner must be assigned before execute, because every step reads the activity's playlist
         * and services through it.
         */
        Audio314247 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // Both storage flags are read once per run; with caching disabled, no file is
                // found, so every downloaded entry is marked as not downloaded.
                boolean storageReadable = CachePrefs.isCachingEnabled();
                boolean storageWritable = CachePrefs.isStorageAvailable();
                if (owner.audioService != null) {
                    // With the service playing this list, its current item is matched against each
                    // row; otherwise AudioItem.empty() makes every comparison false.
                    boolean sameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item so that no row matches it.
                    AudioItem currentItem = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per row, so a cancel stops the pass at the
                        // next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean urlAndAudioTrackMatch = item.isSameAs(currentItem);
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (storageReadable) {
                                        if (owner.cacheService != null) {
                                            String fileName = url;
                                            if (fileName != null && fileName.length() > 0) {
                                                String cacheFileName = owner.cacheService.getFilePath(fileName);
                                                File cacheFile = new File(cacheFileName);
                                                if (cacheFile.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        // the cached file is gone; mark the item as not downloaded
                                        owner.cacheService.setDownloaded(url, false);
                                        dataChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when storage is writable
                                // and the item is downloadable and not a live stream.
                                if (storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        owner.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming is reset to STOPPED
                                    // unless it is the current item of the service's list.
                                    if (!sameList || !urlAndAudioTrackMatch) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The row the service is playing is marked STREAMING or PLAYING
                            // depending on how it is being played, or PAUSED when paused; a
                            // stopped service leaves the mark as it is.
                            if (sameList) {
                                // update status of currently-playing or streaming file
                                if (urlAndAudioTrackMatch) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            dataChanged = true;
                                        } else {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            dataChanged = true;
                                        }
                                    } else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (storageReadable) {
                                        if (owner.cacheService != null) {
                                            String fileName = url;
                                            if (fileName != null && fileName.length() > 0) {
                                                String cacheFileName = owner.cacheService.getFilePath(fileName);
                                                File cacheFile = new File(cacheFileName);
                                                if (cacheFile.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        // the cached file is gone; mark the item as not downloaded
                                        owner.cacheService.setDownloaded(url, false);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the task's result type is Object; onPostExecute unboxes
            // it.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean dataChanged = (Boolean) result;

            // A cancelled task does not redraw, even when it changed records before the cancel
            // arrived.
            if (!isCancelled() && dataChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Publishes the current playlist to the manager's shared slot before sending SAVE, because the
     * intent carries only the file name and the list itself is taken from that slot.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.action.SAVE",
                null,
                this,
                Audio314247_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", "Audio314247_playlist.json");
        Audio314247_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Row taps with a negative index are ignored; any other index starts that track through
     * playTrackAt.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's long-press menu. Each entry's item id is the row position and its group id is
     * the action number that onContextItemSelected switches on. The ringtone entry also requires
     * phone service, and invalid positions add nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;
        if (playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces the screen's list with the
     * current modes and is synchronised with the service; a failed load starts an expansion; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            boolean useServicePlaylist = false;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;

            action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should receive the new list is decided before playlist is
                // replaced, comparing the service's list with the old one.
                useServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist p = Audio314247_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    // The loaded list takes the modes stored in preferences, which override any
                    // modes saved inside the playlist file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again right away through the manager.
                    savePlaylist();
                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    setupSeekBar();
                    // A service paused on this list resumes the blink, because the screen may have
                    // missed the Paused broadcast while the list was loading.
                    if (audioService != null && canPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved file leads to building the list from scratch with an
                // expansion.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                useServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist p = Audio314247_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped even when the manager's slot was empty.
                hideRefreshAction();
            } else if ("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString;
                PlaylistStatus status;

                // The status extra must be a PlaylistStatus constant name for valueOf; only
                // ERROR_EXPANDING gets any handling.
                statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or gives it the current list, scrolls to the saved row, and
     * on a fresh launch starts the first track when the service is stopped, or paused on another
     * list.
     */
    protected void refreshPlaylistView() {
        int index;
        SharedPreferences prefs;
        boolean useServicePlaylist;
        PlaylistAdapter adapter;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio314247));
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // retrieve stored playlist position
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                index = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Same startup rule as in onServiceConnected; clearing the flag here keeps the later
            // connection from starting playback a second time.
            if (startupPending && playlist != null && audioService != null) {
                useServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !useServicePlaylist)) {
                    playTrackAt(0);
                }
                startupPending = false;
            }
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF. The playlist, service and OFF
     * fallbacks are reached only when no preferences object is returned, and an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs;

        repeatMode = null;
        prefs = getSharedPreferences(ACTIVITY_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as for repeat: a stored name, defaulting to SEQUENTIAL, with fallbacks to the
     * playlist, the service or SEQUENTIAL only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs;

        shuffleMode = null;
        prefs = getSharedPreferences(ACTIVITY_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current index, committing synchronously.
     */
    private void savePlaylistPosition() {
        int index;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // store playlist position
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it when done. An
     * empty list carrying the current modes is placed in the manager's shared slot first; the
     * resource ids and file name travel in the intent, and the spinner starts until
     * PLAYLIST_EXPANDED or an error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent;
        Playlist.PlaylistBuilder builder;

        expandIntent = new Intent("com.E.L.I.lab.dev3939.andapps072.Audio314247.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio314247_PlaylistManager.class);
        builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio314247/playlist_655400_57219_314247";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio314247_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILES_RES_ID", R.array.Audio314247_track_files);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio314247_track_titles);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio314247_track_descriptions);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio314247_track_types);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", "Audio314247_playlist.json");
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshAction();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors the player's broadcasts on this screen. Every broadcast is ignored unless the
     * service is playing this screen's list, so the controls do not react to another list's
     * playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String title;
            int position;
            AudioService.PlaybackState state;

            RecyclerView.Adapter adapter;

            action = intent.getAction();

            if (canPlayingThisPlaylist()) {
                if ("com.E.L.I.lab.dev3939.andapps072.broadcast.STATE_CHANGED".equals(action)) {
                    title = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.STATE");
                    intent.getIntExtra("com.E.L.I.lab.dev3939.andapps072.extra.PLAYER_TYPE", 0);
                    // The state extra must hold a PlaybackState constant name, since valueOf is
                    // called on it directly.
                    state = AudioService.PlaybackState.valueOf(title);
                    switch (state) {
                        // Preparing takes the now-playing title, shows pause, stops the blink with
                        // the time visible and resets the bar and label to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            setupSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused swaps the buttons back and starts the blink of the elapsed time.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Stopped resets the bar and time, stops the blink and blanks the title
                        // unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Rows are redrawn after every state change so that the playing marks follow
                    // the service.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.E.L.I.lab.dev3939.andapps072.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra is read as 0, so the bar jumps to the start.
                        position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps072.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.E.L.I.lab.dev3939.andapps072.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    title = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; non-empty text from a stopped service becomes
                    // blank unless the title already reads no_track.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.E.L.I.lab.dev3939.andapps072.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.E.L.I.lab.dev3939.andapps072.broadcast.ERROR".equals(action)) {
                    // An error broadcast replaces the title with its message when the message
                    // extra is present.
                    title = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.ERROR_MESSAGE");
                    if (title != null) {
                        setTrackTitle(title);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
