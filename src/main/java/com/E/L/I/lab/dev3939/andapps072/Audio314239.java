/*
 * Shows one fixed audio playlist with transport controls and per-track actions, and keeps its own
 * Playlist in step with the one held by the bound AudioService. The playlist is either built
 * straight from resource arrays or loaded and expanded by the Audio314239_PlaylistManager service,
 * which hands the result back through a static current-playlist slot plus a broadcast that
 * PlaylistManagerReceiver turns into adoptPlaylist and refreshList. Playback runs through intents
 * sent to AudioService, and its state, position and title broadcasts drive the seek bar, buttons
 * and title through AudioServiceReceiver. Shuffle and repeat choices are stored in a shared
 * preference file and written to both this playlist and the service's one. Services are bound and
 * receivers registered in onStart and released in onStop, so code between those calls must allow
 * for null services.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.Manifest;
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
import android.text.format.DateUtils;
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

import com.E.L.I.lab.dev3939.andapps072.AudioService.PlaybackState;
import com.E.L.I.lab.dev3939.andapps072.Playlist.RepeatMode;
import com.E.L.I.lab.dev3939.andapps072.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control bar and the adapter's listener for row taps
 * and row context menus, so every user action on the list arrives through onClick,
 * onTrackSelected, onCreateTrackContextMenu or onContextItemSelected.
 */
public class Audio314239 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * -1 means not yet resolved; onCreate replaces it with AppInfo.getAppNameResId, and the share
     * actions pass it to AppInfo.getAppName for their fallback text.
     */
    int themeId = -1;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent can
     * be reached, passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean initialized = true;

    /**
     * Set from the binder in playerConnection.onServiceConnected and set back to null only in
     * onDestroy, so it can still point at the service after onStop unbinds; most callers check it
     * for null before use.
     */
    private AudioService audioService = null;

    /**
     * Request code of the sound action waiting on a permission step: 1 ringtone, 2 notification
     * sound, 3 alarm sound, or -1 when nothing is pending. It outlives this method call so dialog
     * callbacks, onActivityResult and onRequestPermissionsResult can pick the action up again.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist row position that onContextItemSelected passed as
     * the second argument; it is later handed to setAsRingtoneOrSound as the position. -1 means
     * nothing pending.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, created on first use, so each new message replaces the text
     * of the same toast.
     */
    private Toast toast = null;

    /**
     * Tint for controls and for the shuffle and repeat indicators when their mode is on;
     * applyToolbarColors recomputes it from the toolbar theme or the swatch text color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off, derived in
     * applyToolbarColors from activeColor through the toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Background color of the music control bar, taken from the toolbar swatch when one arrives.
     */
    private int toolbarColor;
    /**
     * True once playerConnection has connected; onServiceDisconnected and onStop clear it.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop; together with serviceBound it stops
     * onStart from binding twice and tells onStop whether an unbind is owed.
     */
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; the ringtone entry also needs hasCellularService.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When true the share action is pinned to the toolbar with an icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareInMenu = false;
    /**
     * Flipped on every progressBlinker tick; the tick shows the time when it is true and hides it
     * when it is false.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; lookup results are moved here before any dialog is touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * True while the track info dialog (id 2) should be visible; it is saved across recreation,
     * guards the view filling in onPrepareDialog, and the dialog's OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Root of the inflated track info layout; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * True only on a fresh creation without a saved bundle. Whichever of refreshList or
     * playerConnection.onServiceConnected first sees both a playlist and a service consumes it,
     * possibly starting track 0, and then clears it.
     */
    private boolean needsInitialRefresh;

    /**
     * Vertical scroll offset of the info dialog; saved in the bundle, reset to 0 for each new
     * result, and applied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being looked up; non-null means a lookup is outstanding. It is
     * saved in the bundle and read by onPrepareDialog for the progress dialog (id 3).
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Lookup now running, kept so dialog cancel, clearTrackInfo and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewBadHtml to decide whether a live stream gets an HTML lookup; volatile
     * so a write from another thread is seen by the UI thread. It is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * These six strings are the contents of the info dialog's sections; showTrackInfo fills them,
     * the bundle preserves them, and an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Built in onCreate; saveListPosition and refreshList use it to store and restore the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Assumed non-null after onCreate; several handlers call getAdapter on it without a null
     * check.
     */
    protected RecyclerView recyclerView;

    /**
     * This activity's own playlist object. It may or may not be the object the service holds, so
     * the two are compared with isSameAs before the UI treats playback as belonging to this list.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
     * restored; the Stopped handling compares it with R.string.no_track.
     */
    private String statusText;
    /**
     * Set when a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true only for playlists that must be
     * expanded by the manager.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist the manager has to expand; it switches
     * loading to the manager, makes onStop save the playlist and lets onRestart reload or
     * re-expand it.
     */
    private boolean playlistExpandable;

    /**
     * View references are looked up lazily and cached; onStop drops seekBar and trackTitleView so
     * they are looked up again, and playTrack drops trackTitleView so updateSeekBar refetches the
     * now-playing text.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh item from the options menu, or null when the menu is not built or has no refresh
     * entry; the animation helpers use it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Each receiver is created and registered in onStart only when its field is null and
     * unregistered in onStop, which nulls the field so the next onStart registers a fresh one.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheBinding;
    /**
     * Connection for AudioCacheService; it is bound in every onStart and unbound in every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; the service instance is read from its
            // serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Asks the cache service to save using this file name as soon as it is connected.
            audioCacheService.requestSave("Audio314239_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flags are cleared here; onStop also nulls audioCacheService.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Null whenever the cache service is unbound, which makes hasCachedFile return false and sends
     * download and delete actions through intents instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop so a sync cannot finish after the services are unbound.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Connection for AudioService; on connect it refreshes the controls and reconciles the
     * service's playlist with this activity's one.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; the service instance is read from its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Now that the service is known the seek bar can be enabled and filled, and its
            // progress updates started if playback runs.
            updateSeekBar();
            // A paused player shows a blinking time, so the blinker starts here when the activity
            // connects to an already paused service.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if(progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // Three cases: a service with no tracks gets this playlist; a service on the same list
            // keeps its own object and this activity adopts it so both share current index and
            // state; a service on some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if(playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio314239.this.playlist);
                    // Playback is not started by handing over the list; only an explicit play
                    // request, such as the initial playTrack below, starts it.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if(Audio314239.this.playlist.isSameAs(playlist)) {
                    // Adopting the service's object means later changes to current index or modes
                    // made through either reference are seen by both.
                    Audio314239.this.playlist = playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    // The adapter was built around the old object, so it is pointed at the adopted
                    // one.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Starting track 0 here only happens on a fresh start that reached this point
                // before refreshList consumed the flag, and as there only when the service is
                // stopped, or paused on some other playlist.
                if (needsInitialRefresh) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !Audio314239.this.playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    needsInitialRefresh = false;
                }
            }
            // Indicators are redrawn from the stored preferences, not from the service, so they
            // match what the menus show.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still refers to the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Each tick toggles the current-time label, making it blink; it is started when playback is
     * paused and stopped, with the label forced visible, on Preparing, Playing and Stopped.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Audio314239.this.currentTimeView != null) {
                if (blinkOn) {
                    Audio314239.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio314239.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time label, then reposts itself after 1000
     * ms as long as the service reports playing, so the chain ends on its own once playback stops
     * or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 is the service's answer when there is no position; the label then shows
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing means a pause ends this update chain until
                    // updateSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

            /**
             * Builds the share text for an item: the title, then a parenthesised list of the
             * non-empty artist, album and year joined by ", ", then a space and the uri if the
             * item has a location. Without a title the uri alone is used, or an empty string. The
             * result is wrapped in R.string.listening_to. Example: title "Song", empty artist,
             * album "LP", year "1999" gives "Song (LP, 1999)" before wrapping.
             */
            private String buildNowPlayingText(AudioItem item) {
                String itemText = "";
                if(item != null) {
                    itemText = item.title;
                    if(itemText != null && itemText.length() > 0) {
                        String artist = item.artist;
                        String album = item.album;
                        String year = item.year;
                        boolean hasartist = (artist != null && artist.length() > 0);
                        boolean hasalbum = (album != null && album.length() > 0);
                        boolean hasyear = (year != null && year.length() > 0);
                        // The parentheses appear only if at least one of the three parts is
                        // non-empty, and missing parts are skipped so no stray commas appear.
                        if (hasartist || hasalbum || hasyear) {
                            itemText += " (";
                            if(hasartist) {
                                itemText += artist;
                                if(hasalbum) {
                                    itemText += ", " + album;
                                }
                                if(hasyear) {
                                    itemText += ", " + year;
                                }
                            } else if (hasalbum) {
                                itemText += album;
                                if(hasyear) {
                                    itemText += ", " + year;
                                }
                            } else if (hasyear) {
                                itemText += year;
                            }
                            itemText += ")";
                        }
                        // Items with a location get their uri appended after a single space.
                        if(item.hasLocation()) {
                            if(itemText.length() > 0) {
                                itemText += " ";
                            }
                            itemText += item.uri;
                        }
                    } else {
                        String uri = item.uri;
                        if (uri != null && uri.length() > 0) {
                            itemText = item.uri;
                        } else {
                            itemText = "";
                        }
                    }
                } else {
                    itemText = "";
                }
                // Every path goes through this format call, including the null item, which is
                // formatted with an empty string.
                itemText = getString(R.string.listening_to, itemText);
                return itemText;
            }

    /**
     * Runs the pending sound action once WRITE_EXTERNAL_STORAGE is granted. If it already is, the
     * action runs now; if not, either a rationale dialog is shown first or the permission is
     * requested directly, and the answer comes back in onRequestPermissionsResult under the same
     * request code 1, 2 or 3.
     */
    private void checkStoragePermissionAndSet(final int requestCode,
                                              final int ringtoneType) {
        // Stored before any branch so the dialog listeners and onRequestPermissionsResult, which
        // run after this method returns, can find the action and row.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // This is true when the user has denied the permission before without choosing not to
            // be asked again, so the reason is explained before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Asks with pendingRequestCode, which holds the same value
                                        // as requestCode unless something else changed it while
                                        // the dialog was open.
                                        ActivityCompat.requestPermissions(Audio314239.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Declining, any other button and cancelling all clear the
                                    // pending action so a later permission result cannot act on
                                    // it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, so the system dialog is shown directly; its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps request code 1, 2 or 3 to the RingtoneManager type; any other code does
            // nothing, and the pending state is cleared either way.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a saved copy no
     * older than maxAge milliseconds. The answer arrives as PLAYLIST_LOADED, which adopts the
     * result, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.action.LOAD", null,
                this, Audio314239_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", "Audio314239_playlist.json");
        // onCreate passes 86400000 ms, one day, or 0 while a track info dialog or lookup is being
        // restored; onRestart passes DateUtils.DAY_IN_MILLIS.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Drops the running lookup and the pending item, so a late result cannot reopen the dialog.
     */
    static void clearTrackInfo(Audio314239 activity) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
        }
        // The fields are reset even when no task exists, so an item restored from the bundle
        // without a running task is also dropped.
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
    }

    /**
     * A new lookup starts the dialog at the top; onPrepareDialog fills the views from the fields.
     */
    static void updateTrackInfoViews(Audio314239 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Scrolls the info view back to the top before the dialog is shown again.
     */
    static void updateTrackInfoLayout(Audio314239 activity) {
        if (activity.trackInfoView != null) {
            activity.trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Takes a finished lookup result, which may arrive off the UI thread, clears the pending
     * lookup at once, then on the handler's thread fills the dialog fields and shows the info
     * dialog. A null info, or one identical to ShoutcastInfo.empty(), shows only the title and
     * description.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        // The post moves all dialog and field work onto the handler's thread, whatever thread the
        // result came from.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog (id 3) so that the next showDialog(3) creates a
                    // fresh one.
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // The comparison with ShoutcastInfo.empty() is by reference.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty stream description follows the title after two line
                        // separators.
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Build the Shoutcast metadata information
                        StringBuilder sb = new StringBuilder();
                        // A streamStatus of 0 reads as offline and any other value as online; the
                        // next lines add current and unique listeners, peak, maximum and bitrate,
                        // one per line, with no separator after the bitrate.
                        sb.append(info.streamStatus != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)).append(newline);
                        sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)).append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners)).append(newline);
                        sb.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners)).append(newline);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are cleared for every result, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result opens at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onCreateDialog only the first time for id 2 and
                    // onPrepareDialog every time, and that is where these fields reach the views.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and tints it active; SEQUENTIAL and any other
     * value reset the shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's one, redraws the
     * indicator, stores the mode under "PLAYLIST_MODE" and shows an optional toast. Passing
     * SHUFFLE reshuffles; switching back to SEQUENTIAL only changes the mode field here.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Reshuffling happens on every call with SHUFFLE, including when shuffle was already
            // on.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only if its order differs from ours or ours is null;
            // when the service holds a list already in our order, for example after adopting our
            // object, it is not shuffled a second time.
            if (shuffleMode == ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // This preference file is shared with getShuffleMode and getRepeatMode; it is a different
        // store from getPreferences, which holds the list position.
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps072.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, ALL_TRACKS the repeat icon with the active tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The primary-color filter is immediately replaced by the SRC_IN filter on the
                // next line, so the active color is what shows.
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, which may be playing some other list, and to this
     * playlist, redraws the indicator, stores it under "REPEAT_MODE" and shows an optional toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps072.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True only while the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service gives for that uri; it is false whenever the cache service is
     * unbound.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Background pass that brings the cache service's per-item flags and states in line with the
     * player and the files on disk, returning whether anything changed so onPostExecute can redraw
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground dereferences it at once.
         */
        Audio314239 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean didstuff;
            // With no playlist or no bound cache service there is nothing to reconcile and the
            // result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // keepfiles decides whether a downloaded flag may stay set; auto lets items in the
                // QUEUED state start downloading during this pass.
                boolean keepfiles = CachePrefs.isCachingEnabled();
                boolean auto = CachePrefs.isStorageAvailable();
                // With a service the pass also reconciles playback states; without one only the
                // downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean playlistmatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item counts only when the service plays this playlist;
                    // otherwise the comparison uses AudioItem.empty().
                    AudioItem activeitem = playlistmatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    didstuff = false;
                    // The loop checks isCancelled before each item, so onStop's cancel ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameitem = item.isSameAs(activeitem);
                            // Only items the cache service already tracks get their flags and
                            // states corrected.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                                // A downloaded item loses the flag when its file is not kept or is missing
                                if (cacheitem.downloaded && !(keepfiles && activity.hasCachedFile(uri))) {
                                    // Example: a downloaded item whose file was deleted, or any
                                    // downloaded item while caching is off, loses the flag here.
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    didstuff = true;
                                }

                                CacheItem.CacheState state = cacheitem.state;
                                // QUEUED items that are downloadable and not live streams start
                                // downloading when auto is on; an item marked PLAYING or STREAMING
                                // that is not the service's current track of this list is set to
                                // STOPPED.
                                if (auto && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLiveStream()) {
                                            activity.audioCacheService.startDownload(item.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistmatch || !sameitem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        didstuff = true;
                                    }
                                }
                            }
                            // The item the service is on gets STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves its state unchanged. This runs
                            // whether or not the cache service tracks the item.
                            if (playlistmatch && sameitem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        didstuff = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        didstuff = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    didstuff = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are corrected, using the same
                    // rule as above.
                    int count = activity.playlist.size();
                    didstuff = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(keepfiles && activity.hasCachedFile(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                didstuff = true;
                            }
                        }
                    }
                }
            } else {
                // No playlist or no cache service: nothing was changed.
                didstuff = false;
            }
            // Boxed because the untyped AsyncTask passes its result as an Object.
            return new Boolean(didstuff);
        }

        /**
         * After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so a cancelled
         * pass never redraws the list.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean didstuff = (Boolean)result;
            // The list is redrawn only when the pass was not cancelled and changed something.
            if(!isCancelled() && didstuff && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; with lastBadHtml null any
     * non-null uri counts as new. A live stream gets an HTML lookup only when this is true.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * The same listener is given to both buttons, so it must tell them apart by the button
     * constant; back or outside-touch reaches cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * The pause button shows only when the service is playing and it is playing this activity's
     * playlist; otherwise play shows. Example: the service playing a list that is not the same as
     * this one leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * From API 23 changing system sound settings needs the user's explicit grant, checked with
     * Settings.System.canWrite; older versions report true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Explains why settings write access is needed and, on OK, opens the system screen for it with
     * request code 50; onActivityResult continues with the storage check. The pending fields carry
     * the action and row across that screen.
     */
    private void showWriteSettingsPermission(final int requestCode,
                                             final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent;
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri limits the settings screen to this app's grant.
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps072"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track the service
     * is on. If the service's list does not equal the activity's playlist and is not the same list
     * as newplaylist, it returns without touching the service. Otherwise the current index is
     * carried over or looked up in newplaylist, the player state is copied, and the service gets
     * newplaylist.
     */
    private void adoptPlaylist(Playlist newplaylist) {
        if (audioService != null && newplaylist != null) {
            Playlist curplaylist = audioService.getPlaylist();
            if (curplaylist != null) {
                Playlist.beginComparison();
                // Both callers set the playlist field to newplaylist before calling, so this
                // compares the service's list with the new one as well.
                if (!curplaylist.isEqualTo(playlist)) {
                    if (!curplaylist.isSameAs(newplaylist)) {
                        return;
                    }
                    // The service's own index is used when it points at the item the service
                    // reports as current; otherwise the current item is searched for in the new
                    // list, first as an item and then by uri.
                    int index = curplaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(curplaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem curitem = audioService.getCurrentItem();
                        if (curitem != null) {
                            if ((index = newplaylist.indexOf(curitem)) == -1) {
                                index = newplaylist.indexOf(curitem.uri);
                            }
                        } else {
                            // No current item means no index to carry over, and -1 is rejected by
                            // isValidIndex below.
                            index = -1;
                        }
                    }
                    // An index that does not fit the new list leaves newplaylist's current index
                    // unchanged.
                    if (newplaylist.isValidIndex(index)) {
                        newplaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state keeps the new list's recorded player state in step with the
                // service; saveListPosition stores it.
                newplaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no list, in which case newplaylist is handed over
            // with no index carried.
            audioService.setPlaylist(newplaylist);
            audioService.startIndex = 0;
        }
    }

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
     * Computes the active and inactive tints and applies them to the control bar. A textcolor of
     * -1 derives the active color from the toolbar theme's text color; otherwise the given color
     * is used. The indicators are set to the inactive tint here, and the indicator update methods
     * switch them to active when their mode is on.
     */
    private void applyToolbarColors(int textcolor) {
        if(textcolor == -1) {
            int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(id != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, id));
            }
        } else {
            activeColor = textcolor;
        }
        // Without a toolbar theme the inactive tint stays equal to the active one.
        inactiveColor = activeColor;
        int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, id), activeColor);
        }
        // Play/Pause button color
        ImageView button = (ImageView)findViewById(R.id.play);
        if(button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if(button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Track title color
        TextView textview = (TextView)findViewById(R.id.track_title);
        if(textview != null) {
            textview.setTextColor(activeColor);
        }
        // Current time text color
        textview = (TextView)findViewById(R.id.time_current);
        if(textview != null) {
            textview.setTextColor(activeColor);
        }
        // Previous button color
        button = (ImageView)findViewById(R.id.prev);
        if(button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Next button color
        button = (ImageView)findViewById(R.id.next);
        if(button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle indicator color
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start from the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator apply the active tint when a mode is on.
        if(button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // Repeat indicator color
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // Total time text color
        textview = (TextView)findViewById(R.id.time_total);
        if(textview != null) {
            textview.setTextColor(activeColor);
        }
    }

            /**
     * Sets the specified track as the ringtone of the specified type.
     *
     * @param position The position of the track in the current list.
     * @param type The RingtoneManager sound type.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        // Writing the sound file needs mounted external storage; any other state shows a toast
        // naming the sound type.
        final String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem audioItem = null;
            if(playlist != null) {
                if(playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams cannot become a sound file, and a ringtone is refused on a
                    // device without a phone radio; notification and alarm sounds are allowed
                    // there.
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The actual work happens in SetRingtoneService, which receives the item,
                        // the playlist folder and the type; its RINGTONE_SET or ERROR broadcast
                        // reaches SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily and does nothing if the layout has no total-time view.
     */
    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes a row the current track and asks the service to play it. The index is set on the
     * playlist even when the service is not available, so a later Play tap starts from that row;
     * the service is only told when both the row's item and the service exist.
     */
    private void playTrack(int queueIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(queueIndex);
        }
        // recyclerView must already exist, which onCreate ensures.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(queueIndex) : null;
        if (audioItem != null && audioService != null) {
            // The service gets this activity's playlist before the play intent, so the TRACK_INDEX
            // in the intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.TRACK_INDEX", queueIndex);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar fetch the now-playing
            // text again.
            trackTitleView = null;
            // If the connection is not up yet, binding with the same intent makes
            // onServiceConnected refresh the controls once it connects.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the view up lazily and does nothing if the layout has no current-time view.
     */
    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased, then "_event" appended.
     */
    private static String getEventPrefix() {
        String prefix = "Audio".toLowerCase();
        return prefix + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * statusText is recorded even when the view is missing, so the title is still saved in the
     * bundle and restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from its resource arrays and save the
     * result to the playlist file, and starts the refresh animation. The answer comes back as
     * PLAYLIST_EXPANDED or as ERROR with status ERROR_EXPANDING, both of which stop the animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio314239_PlaylistManager.class);
        // The builder describes the playlist, its key, load mode, modes and owner class, without
        // tracks; the manager receives it through a static setter rather than the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio314239/playlist_655400_57219_314239";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio314239_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives the four resource array ids in the intent and reads the tracks from
        // them.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio314239_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio314239_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio314239_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio314239_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", "Audio314239_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter the first time and repointing
     * it afterwards, restores the scroll position saved under "listIndex", and on a fresh start
     * may begin playback. It does nothing if the RecyclerView is missing.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist,
                        R.layout.audio_list_row_audio314239));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is private to this activity, separate from the preference file that
            // holds the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listindex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listindex);
                }
            }
            // Example: on a fresh launch with the service already connected and stopped, track 0
            // starts; if the service is paused on this same list nothing starts and the paused
            // track is kept.
            if (needsInitialRefresh && playlist != null && audioService != null) {
                boolean sameplaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameplaylist)) {
                    playTrack(0);
                }
                needsInitialRefresh = false;
            }
        }
    }

            /**
             * Reads the repeat mode from preferences, defaulting to OFF. Enum.valueOf throws
             * IllegalArgumentException for a name that is not a constant, so only names written by
             * setRepeatMode are expected there.
             */
            private Playlist.RepeatMode getRepeatMode() {
                Playlist.RepeatMode repeatMode = null;
                SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps072.AudioActivity", MODE_PRIVATE);
                if(prefs != null) {
                    String modestring =
                            prefs.getString(
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()
                            );
                    repeatMode = Playlist.RepeatMode.valueOf(modestring);
                }
                // valueOf never returns null, so this fallback to the playlist, then the service,
                // then OFF is reached only when getSharedPreferences returned null.
                if(repeatMode == null) {
                    if(playlist != null) {
                        repeatMode = playlist.repeatMode;
                    } else if(audioService != null) {
                        repeatMode = audioService.getRepeatMode();
                    } else {
                        repeatMode = Playlist.RepeatMode.OFF;
                    }
                }
                return repeatMode;
            }

            /**
             * Reads the shuffle mode from preferences, defaulting to SEQUENTIAL; the same valueOf
             * rule as getRepeatMode applies to the stored name.
             */
            private Playlist.ShuffleMode getShuffleMode() {
                Playlist.ShuffleMode shuffleMode = null;
                SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps072.AudioActivity", MODE_PRIVATE);
                if(prefs != null) {
                    String modestring =
                            prefs.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()
                            );
                    shuffleMode = Playlist.ShuffleMode.valueOf(modestring);
                }
                // Reached only when getSharedPreferences returned null, since valueOf never
                // returns null.
                if(shuffleMode == null) {
                    if(playlist != null) {
                        shuffleMode = playlist.shuffleMode;
                    } else if(audioService != null) {
                        shuffleMode = audioService.getShuffleMode();
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    }
                }
                return shuffleMode;
            }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index. It runs in onPause and before a refresh; nothing is saved
     * without a layout manager.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int listindex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listindex == RecyclerView.NO_POSITION) {
                listindex = 0;
            }
            // Same per-activity store that refreshList reads "listIndex" from.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listindex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, this activity has a playlist, and the service's playlist
     * is the same list; many controls act on the service only when this holds.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything but NONE. Example: a
     * device without a phone radio reports PHONE_TYPE_NONE and gets false, which hides and refuses
     * the ringtone action.
     */
    private boolean hasCellularService() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress; before the menu exists the
     * request is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar and time labels from the service. The bar is enabled only while the
     * service plays this activity's playlist; with a track it gets the duration as maximum, the
     * current position and both times, starts the update chain if playing, and installs a listener
     * that seeks on user drags. Otherwise it is disabled.
     */
    private void updateSeekBar() {
        // Looked up on every call rather than cached, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when the cached view reference is null, which is
                    // the case the first time and after playTrack or onStop.
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // getDuration reports -1 when unknown, shown as 0:00.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress updater only if playback is running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser excludes progress set by code such as the updater, so only user
                        // drags seek; the label follows the thumb even when the drag cannot seek.
                        if (fromUser && audioService != null) {
                            if(isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The listener is replaced on every call; the buttons are then matched to the
                // playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // When the service is missing or plays some other list the bar cannot be dragged,
                // but its old progress is left as it was.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist to the playlist file; as with
     * expanding, the playlist itself is passed through the static setter. The PLAYLIST_SAVED
     * answer needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.action.SAVE", null,
                this, Audio314239_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", "Audio314239_playlist.json");
        Audio314239_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions from the adapter are ignored.
        if(position >= 0) {
            playTrack(position);
            String eventPrefix = getEventPrefix();
            String label = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected decodes; the track info entry (group 6) is
     * added only when the row has an item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in
            // setAsRingtoneOrSound.
            if(ringtoneEnabled && hasCellularService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title reported for analytics, taken from the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio314239_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the system write-settings screen. The result code is not used;
     * the grant is checked again, and if it is now held and an action is pending the storage
     * permission step follows, otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (50 == requestCode) {
            if (canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    // Continues the chain started by showWriteSettingsPermission with the same
                    // request code and row.
                    checkStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        // Every result, including 50, is also passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and plays its current
     * index, or 0 with no playlist; pause and stop send the matching service actions; previous and
     * next go to the service only when it plays this list, otherwise they move the playlist's
     * cursor locally and redraw; shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then OFF.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first makes the service use this playlist, so the index below refers to
                    // it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // PLAYER_TYPE 0 is the same value onStart sends when binding.
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventPrefix = getEventPrefix();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on some other list, stepping only moves this playlist's
                // cursor, so a later Play starts at the new row without interrupting the other
                // playback.
                if(isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if(isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes based on the stored preference, not on the
                // playlist's field.
                ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles through the three modes, each step with its own toast.
                RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs a row's context menu action. The group id picks the action and the item id is the row
     * position: 1 to 3 set a sound, 6 shows track info, 11 and 12 download with or without
     * autoplay, 13 cancels a download, 4 shares, 16 and 17 pause or stop, 18 rewinds, 19 deletes
     * the cached copy, 14 and 15 play. Unknown groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Known groups count as handled even when a null playlist or service means nothing was
        // done.
        boolean handled = true;
        // The menu item id carries the row position and the group id carries the action; see
        // onCreateTrackContextMenu.
        int position = item.getItemId();
        // Menus created elsewhere may use -1 as the item id; those go straight to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if(ringtoneEnabled) {
                        // Settings write access is sought first; without it
                        // showWriteSettingsPermission takes over and onActivityResult resumes with
                        // the storage check.
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, position);
                        } else {
                            showWriteSettingsPermission(1, position);
                        }
                    }
                }
                break;
                case 2: {
                    if(notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, position);
                        } else {
                            showWriteSettingsPermission(2, position);
                        }
                    }
                }
                break;
                case 3: {
                    if(alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, position);
                        } else {
                            showWriteSettingsPermission(3, position);
                        }
                    }
                }
                break;
                case 6: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if(item1 != null) {
                            item1.source.isLiveStream();
                            // The item is stored before the dialog so onPrepareDialog(3) knows
                            // which lookup to start.
                            gettingTrackInfoItem = item1;
                            // Showing the progress dialog is what starts the lookup, from
                            // onPrepareDialog.
                            showDialog(3);
                        }
                    }
                }
                break;
                case 11: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        // Only downloadable items that are not live streams can be downloaded.
                        if (item1 != null && item1.isDownloadable() && !item1.source.isLiveStream()) {
                            // The third argument matches the AUTOPLAY extra of the fallback
                            // intent: true in this group, false in group 12.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item1.uri, false, true);
                            } else {
                                // While the cache service is unbound the request is sent as an
                                // intent to AudioCacheService instead.
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            String eventPrefix = getEventPrefix();
                            String label = getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
                case 12: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !item1.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item1.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case 13: {
                    // Cancelling needs the bound cache service; with it unbound nothing is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                }
                break;
                case 4: {
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                // Share text comes from buildNowPlayingText, with the app name as
                                // the fallback for an empty text.
                                String itemText = buildNowPlayingText(item1);
                                if (itemText.length() == 0) {
                                    itemText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;
                case 16: {
                    // Groups 16 and 17 act only when the service plays this list and the row is
                    // its current track; any other row is ignored.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case 17: {
                    if(audioService != null && playlist != null) {
                        if(playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case 18: {
                    if(audioService != null && playlist != null) {
                        // handledstop records whether anything was reset, and only then is the
                        // list redrawn.
                        boolean handledstop = false;
                        // For the playing row the service seeks to 0 and the cached progress is
                        // also zeroed; for any other row only the cached progress is reset, which
                        // needs the cache service.
                        if(playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            handledstop = true;
                        } else {
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                handledstop = true;
                            }
                        }
                        if(handledstop) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            // With the cache service bound the item is deleted directly; otherwise
                            // a DELETE intent is sent to it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item1.uri);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    playTrack(position);
                    String eventPrefix = getEventPrefix();
                    String label = getActivityTitleForAnalytics();
                }
                break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Wires the control bar and list, restores dialog and title state from the bundle, then
     * chooses the playlist source: a manager load for expandable playlists, a direct build from
     * resources otherwise, or the manager's current playlist while it is still loading. It also
     * routes volume keys to music, attaches ads, records the rotation and applies theme colors.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio314239_activity_title);

        // The control bar is a ViewStub inflated with the music_controls layout; the listeners
        // below can only find the buttons after this inflate.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its contents, letting RecyclerView skip relayouts
        // when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; themeId is the app name resource used in share fallbacks.
        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        // Load any saved instance state information
        boolean outstanding = false;
        // The bundle is present only when the activity is being recreated; the keys must match
        // those written in onSaveInstanceState.
        if(bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            // A restored pending item means a lookup was under way when the activity went away;
            // outstanding records this for the load decision below.
            gettingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                outstanding = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // Set only for a first launch, so a recreation, for example after rotation, never starts
        // playback on its own.
        needsInitialRefresh = bundle == null;

        // Load the playlist data and expand it if needed
        if (!Audio314239_PlaylistManager.isLoading(this)) {
            // Expandable playlists go through the manager; the others are built right away from
            // the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio314239_track_types, R.array.Audio314239_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; while an info dialog or lookup is being restored the max
                // age is 0.
                long maxage = !showingTrackInfo && !outstanding ? 86400000L : 0L;
                startPlaylistLoad(maxage);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio314239/playlist_655400_57219_314239";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
                        this,
                        R.array.Audio314239_track_files,
                        R.array.Audio314239_track_titles,
                        R.array.Audio314239_track_descriptions,
                        R.array.Audio314239_track_types
                );
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // The modes come from the stored preferences so the new playlist starts with the
                // user's last choice.
                Playlist tempplaylist = trackBuilder.build();
                playlist = tempplaylist;
                refreshList();
            }
        } else {
            // Until the manager's broadcast arrives, the list shows the playlist it last loaded.
            playlist = Audio314239_PlaylistManager.currentPlaylist();
            refreshList();
            // On a fresh start while the manager is still loading, expandability is worked out
            // here; after recreation it comes from the bundle.
            if(bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio314239_track_types, R.array.Audio314239_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way keeps the refresh animation running in the new
            // instance.
            if(Audio314239_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Assumes the window service is available; only the display may be null.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady may later apply a
        // swatch's colors.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog, built once around trackInfoView with OK and cancel
     * handlers that clear showingTrackInfo; dialog 3 is an indeterminate progress dialog whose
     * cancel stops the lookup. Other ids go to the superclass. Contents are filled later in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept in a field because onPrepareDialog and onSaveInstanceState
                // need it after this method returns.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag stops the dialog from being shown
                                        // again after a recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        );
                dialog = builder.create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the dialog cancels the running track info task
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing more when no task is running.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is pinned with an icon when shareInMenu is set and removed otherwise; the refresh item
     * stays only when needRefreshAction is set, and a deferred animation starts once it is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping the reference lets the animation helpers expand and collapse the item; removing
        // the item nulls it so they do nothing.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass gets the inflater and menu with false as its third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels the lookup so its result cannot reach a destroyed activity, and drops the pending
     * item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar and menu actions; any item not marked handled, including the two shuffle
     * entries, also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Reports that there is no current track, whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first so the refreshed list can scroll back to it.
            case R.id.refresh: {
                // Expand the current playlist
                saveListPosition();
                expandPlaylist();
                final String eventPrefix = getEventPrefix();
                final String label = getActivityTitleForAnalytics();

                handled = true;
            }
            break;
            // The repeat choices apply only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text comes from the service when it has a track, from this playlist's current
            // item otherwise, and falls back to the app name when both give nothing.
            case R.id.share:
                String text = "";
                if(audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The service's text is used unless it is empty or the no_track placeholder;
                    // the current item's uri is appended when it has a location.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text =
                                getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if(item1 != null) {
                        if(item1.hasLocation()) {
                            if(text.length() > 0) {
                                text += " ";
                            }
                            text += item1.uri;
                        }
                    }

                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a playing track the playlist's current item is shared, formatted by
                    // buildNowPlayingText.
                    AudioItem item1 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item1);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // Shuffle menu entries leave handled false, so the superclass also gets them.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // Stop is marked handled even when no service is bound.
            case R.id.stop:
                if(audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position and player state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2, fills the title and shows each of the artist, album, year, shoutcast and
     * description sections, with heading and divider, only when its text is non-empty. For dialog
     * 3, starts the lookup for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled unless the dialog is meant to be visible and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View viewitem = trackInfoView.findViewById(R.id.artist_heading);
                    View viewline = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows the same pattern: non-empty text shows heading, divider
                    // and text; otherwise all three are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (viewitem != null) {
                            viewitem.setVisibility(View.VISIBLE);
                        }
                        if (viewline != null) {
                            viewline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewitem != null) {
                            viewitem.setVisibility(View.GONE);
                        }
                        if (viewline != null) {
                            viewline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    viewitem = trackInfoView.findViewById(R.id.album_heading);
                    viewline = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (viewitem != null) {
                            viewitem.setVisibility(View.VISIBLE);
                        }
                        if (viewline != null) {
                            viewline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewitem != null) {
                            viewitem.setVisibility(View.GONE);
                        }
                        if (viewline != null) {
                            viewline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    viewitem = trackInfoView.findViewById(R.id.year_heading);
                    viewline = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (viewitem != null) {
                            viewitem.setVisibility(View.VISIBLE);
                        }
                        if (viewline != null) {
                            viewline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewitem != null) {
                            viewitem.setVisibility(View.GONE);
                        }
                        if (viewline != null) {
                            viewline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    viewitem = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewline = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (viewitem != null) {
                            viewitem.setVisibility(View.VISIBLE);
                        }
                        if (viewline != null) {
                            viewline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewitem != null) {
                            viewitem.setVisibility(View.GONE);
                        }
                        if (viewline != null) {
                            viewline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    viewitem = trackInfoView.findViewById(R.id.description_heading);
                    viewline = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (viewitem != null) {
                            viewitem.setVisibility(View.VISIBLE);
                        }
                        if (viewline != null) {
                            viewline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Only the description section restores the scroll position, and the
                            // restore is posted so it runs after the new text is laid out.
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (viewitem != null) {
                            viewitem.setVisibility(View.GONE);
                        }
                        if (viewline != null) {
                            viewline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            // Chooses the lookup by item kind: live streams get an HTML lookup unless their uri
            // equals lastBadHtml, in which case the dialog opens with empty stream info; other
            // items get asset metadata through a file descriptor or stream metadata through their
            // uri. Without an item it posts Audio314239$19 with this activity.
            case 3: {
                // The field is read once into a local, since the task callbacks clear it.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            // Audio314239$16 is constructed with this activity and the item, and
                            // the HTML task receives it.
                            Audio314239$16 htmlcallback = new Audio314239$16(this, item);
                            HtmlTrackInfoTask htmltask = new HtmlTrackInfoTask(htmlcallback);
                            trackInfoTask = htmltask;
                            htmltask.execute(new String[]{item.uri});
                        } else {
                            // A uri already recorded in lastBadHtml gets no HTML lookup and opens
                            // the dialog with ShoutcastInfo.empty().
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        final Audio314239$17 callback = new Audio314239$17(this, item);
                        // Assets are read from the APK through a file descriptor; anything else is
                        // read through its uri.
                        if (item.isAsset()) {
                            AssetMetadataTask assettask = new AssetMetadataTask(callback);
                            trackInfoTask = assettask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed. Example: folder "music"
                                // and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assettask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // If the asset cannot be opened the pending lookup is cleared and
                                // Audio314239$18 is posted with this activity and the item.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio314239$18(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask streamtask = new StreamMetadataTask(callback);
                            trackInfoTask = streamtask;
                            streamtask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio314239$19(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Checks the shuffle and repeat menu entries that match the stored preferences each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update previous options menu selections
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItem =
                        submenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Any unexpected mode selects the OFF entry.
                int command = 0;
                switch (repeatMode) {
                    case OFF: command = R.id.repeat_mode_off; break;
                    case ONE_TRACK: command = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: command = R.id.repeat_mode_all; break;
                    default: command = R.id.repeat_mode_off; break;
                }
                menuItem = submenu.findItem(command);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ones checkStoragePermissionAndSet used; a grant runs
     * setAsRingtoneOrSound with the stored row and the matching type, and a denial does nothing
     * more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Applies only to expandable playlists: ads are refreshed, and depending on the manager's last
     * status the playlist is expanded again (EXPANDED) or reloaded with a one-day age limit
     * (SAVED).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio314239_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Records that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back; the keys, including "LastBad7Html", must match those
     * in onCreate exactly.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is written only when a lookup is outstanding, so onCreate's null check
        // tells the two cases apart.
        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only when the info dialog is showing; otherwise the last
        // stored value is written further down... no, it is not written at all, so onCreate's
        // default 0 applies.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if(scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        // The animation, refresh item and expandability flags carry the menu state across
        // recreation.
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player service unless already bound or binding, binds the
     * cache service, registers the three receivers that are not yet registered, and refreshes the
     * seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The two flags stop a second bind when the activity restarts while a bind is still
        // pending.
        if(!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start; onStop unbinds it on every stop, keeping the
        // two calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps072.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.ERROR");
            // Each filter lists every action its receiver's onReceive compares against.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The seek bar may still be disabled here; playerConnection refreshes it again once the
        // service connects.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops the cached views and
     * stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && !Audio314239_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that has not connected yet, which is why serviceBinding is
        // checked too.
        if(serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        // audioCacheService is nulled here, but audioService keeps its reference until onDestroy.
        audioCacheService = null;
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These cached views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A color of -1 keeps the control bar's background; the text color, or -1, is always passed to
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textcolor) {
        if(color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textcolor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The activity's layout, which holds the music_controls stub and the recycler the rest of
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Matches the two SetRingtoneService results; neither changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handled = false;
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.RINGTONE_SET".equals(action)) {
                handled = true;
            } else if ("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.ERROR".equals(action)) {
                handled = true;
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's current
     * playlist, reapply the stored modes, adopt and show it, and point the service at it when the
     * service was on the old list or had none; LOADED also saves and refreshes the seek bar,
     * EXPANDED stops the animation. NOT_LOADED starts an expansion; ERROR with ERROR_EXPANDING
     * stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist field before it is replaced: true when the
                // service has no list or the same list as this activity.
                boolean playlistmatch = false;
                if(audioService != null) {
                    if(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        playlistmatch = true;
                    }
                }
                RepeatMode repeatmode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The result is read from the manager's static slot; a null leaves everything as
                // it was.
                Playlist tempplaylist = Audio314239_PlaylistManager.currentPlaylist();
                if (tempplaylist != null) {
                    playlist = tempplaylist;
                    // The loaded list may carry other modes, so the stored preferences win.
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // playlistmatch can only be true when audioService was non-null, so the calls
                    // here are guarded by it.
                    if(playlistmatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list gets the blinking time again after the reload.
                    if(audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if("com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from its resources.
                expandPlaylist();
            } else if("com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistmatch = false;
                if(audioService != null) {
                    if(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        playlistmatch = true;
                    }
                }
                RepeatMode repeatmode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempplaylist = Audio314239_PlaylistManager.currentPlaylist();
                if (tempplaylist != null) {
                    playlist = tempplaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(playlistmatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if("com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.E.L.I.lab.dev3939.andapps072.Audio314239.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING needs a
                // reaction, ending the refresh animation.
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus enumstatus = PlaylistStatus.valueOf(status);
                    switch(enumstatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives no actions and does nothing with any broadcast it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the audio service's broadcasts, but only while the service plays this activity's
     * playlist; broadcasts about any other list are dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingPlaylist()) {
                return;
            }
            if("com.E.L.I.lab.dev3939.andapps072.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.STATE");
                int player = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps072.extra.PLAYER_TYPE", 0);
                // The STATE extra names a PlaybackState constant.
                PlaybackState state = PlaybackState.valueOf(playerState);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blinking and
                    // resets the position to 0:00.
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    // Playing refreshes the seek bar, which also restarts the progress updater,
                    // and stops the blinking.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if(progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    // Stopped resets the bar and time and shows the play button, and clears the
                    // title unless it already shows the no_track placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if(progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                    break;
                }
                // Rows show the playback state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.E.L.I.lab.dev3939.andapps072.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and label directly, between the updater's
                // ticks.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps072.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.E.L.I.lab.dev3939.andapps072.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track placeholder; a non-empty one is blanked
                // while the service is stopped and the current title is not that placeholder.
                if(trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if("com.E.L.I.lab.dev3939.andapps072.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.E.L.I.lab.dev3939.andapps072.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; a broadcast without a
                // message changes nothing.
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
