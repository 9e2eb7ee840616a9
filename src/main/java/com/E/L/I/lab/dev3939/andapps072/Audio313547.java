/*
 * Shows an audio playlist in a RecyclerView with play, pause, stop, previous, next, shuffle,
 * repeat and seek controls, and drives a bound AudioService by sending it action intents while
 * reading its state directly. The list is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio313547_PlaylistManager; its results come back as
 * broadcasts and are handed to the service while keeping the playing track. onStart binds
 * AudioService and AudioCacheService and registers receivers for service, ringtone and manager
 * broadcasts, and onStop saves, unbinds and unregisters them. A long press on a row offers track
 * info (fetched by async tasks behind a progress dialog), sharing, cache actions, and setting the
 * track as a ringtone, notification or alarm sound after the write-settings and storage permission
 * steps. Shuffle and repeat modes persist in a named preferences file, and the list position and
 * player state in the activity's own preferences.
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
 * Implements the adapter's selection and track-menu callbacks and the click listener for the
 * transport buttons, so taps on rows and on controls all arrive at this one instance.
 */
public class Audio313547 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the playlist index. onCreateTrackContextMenu adds only the track info, ringtone,
     * notification, alarm and share entries, but the dispatch also handles the queue, cache,
     * select, play, pause, stop, restart and delete groups when items with those ids arrive.
     */
    private static final int GROUPID_RINGTONE = 1;
    private static final int GROUPID_NOTIFICATION_SOUND = 2;
    private static final int GROUPID_ALARM_SOUND = 3;
    private static final int GROUPID_SHARE = 4;
    private static final int GROUPID_TRACK_INFO = 6;
    private static final int GROUPID_QUEUE_FOR_PLAY = 11;
    private static final int GROUPID_QUEUE_FOR_CACHING = 12;
    private static final int GROUPID_CACHE = 13;
    private static final int GROUPID_SELECT_TRACK = 14;
    private static final int GROUPID_PLAY = 15;
    private static final int GROUPID_PLAY_PAUSE = 16;
    private static final int GROUPID_STOP = 17;
    private static final int GROUPID_RESTART = 18;
    private static final int GROUPID_DELETE_FILE = 19;

    /**
     * Request codes passed to ActivityCompat.requestPermissions and kept in pendingRequestCode;
     * onRequestPermissionsResult maps each one back to a RingtoneManager type. They must differ
     * from the literal 50 that the write-settings screen uses and that onActivityResult checks.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Ids for the managed dialogs. showDialog builds each one once through onCreateDialog and
     * refills it through onPrepareDialog every time it is shown.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A key must stay
     * identical in both places, or that piece of state is lost when the activity is recreated.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7HTML_URL = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TITLE = "TrackInfoTitle";
    private static final String STATE_ALBUM = "TrackInfoAlbum";
    private static final String STATE_ARTIST = "TrackInfoArtist";
    private static final String STATE_YEAR = "TrackInfoYear";
    private static final String STATE_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in the activity's own getPreferences file. saveListPosition writes all three, and
     * refreshList reads back only the list index to restore scrolling.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Name of the shared preferences file that holds the repeat and shuffle modes, so they outlive
     * this activity. REPEAT_MODE and PLAYLIST_MODE below are its keys, and both store enum names.
     */
    private static final String PREF_FILENAME = "com.E.L.I.lab.dev3939.andapps072.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * with the "material" theme.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Content of the track info dialog. fillTrackInfo sets the strings, onPrepareDialog copies
     * them into views, and onSaveInstanceState keeps them so a recreated activity can show the
     * same dialog again. A null or empty string hides its section.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A live-stream URL equal to this value is not fetched again; onPrepareDialog shows empty
     * station info for it instead. It is declared volatile so a write made on another thread is
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched while the progress dialog is up; non-null means a
     * lookup is pending. It is saved as a parcelable, and onCreate treats its presence the same as
     * an open info dialog.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup, kept so that the progress dialog's cancel listener, cancelTrackInfoLoad
     * and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved. onCreate fills it once from AppInfo, and the share text falls
     * back to the app name it points to.
     */
    int defaultAppNameResId = -1;
    /**
     * The list shown in the RecyclerView. After onServiceConnected it can be the very instance the
     * service plays from, so index and mode changes made here then reach the service as well.
     */
    private Playlist playlist;
    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy. Methods that reach
     * the service check it for null, because broadcasts and taps can arrive before binding
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Bound in each onStart and set to null in onStop. The cache actions in the context menu call
     * it directly when it is present, and otherwise start AudioCacheService with an intent
     * carrying the same request.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background task that reconciles the cache; onStop cancels it and drops the reference.
     */
    private CacheCheckTask cacheCheckTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean cacheBound;
    private CacheRequest audioCacheConnectionRef;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType cacheMode = PlayerType.STREAM;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * The toolbar refresh item, present only while needRefreshAction is true. Expanding its action
     * view shows loading progress, and collapsing it hides the progress.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * A single toast reused by showToast, so quick successive mode changes replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private View trackInfoView;
    private String statusText;
    /**
     * Tint for the transport buttons and the time labels: a partly transparent white until
     * applyToolbarColors replaces it from the theme or the toolbar swatch. indicatorColor is the
     * tint for shuffle and repeat in their off state.
     */
    private int controlColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    private int swatchColor;
    /**
     * serviceStarted is set as soon as bindService is called, and serviceBound only when the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind still in flight is neither repeated nor left bound.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * True only on a fresh launch with no saved state. The first of refreshList or
     * onServiceConnected that sees both a playlist and the service may start track 0 and then
     * clears the flag, so autoplay happens at most once per launch.
     */
    private boolean initialLoadPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * These start false. Each one gates both a context menu entry and its handler, so a disabled
     * action is neither offered nor performed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item, pinned to the toolbar with an
     * icon, or removes it.
     */
    private boolean shareInActionBar = false;
    /**
     * Remembers a request to show refresh progress that was made while refreshMenuItem did not
     * exist yet; onCreateOptionsMenu replays it once the item is found. It is kept across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * restored from saved state on recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * The ringtone kind and playlist index waiting on a permission step; -1 in both means nothing
     * is pending. They last through the trip to the settings screen and the permission prompt, and
     * the paths that end the request reset them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;
    /**
     * Phase flag for progressBlinker. Each tick flips the visibility of the current-time label:
     * starting from false, the first tick hides it, the second shows it, and so on. Callers that
     * stop the blinker force the label visible, so it is not left hidden.
     */
    private boolean blinkOn = false;
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created on the UI thread together with the activity, so Runnables posted from task callbacks
     * run their dialog work on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate; it stays -1 until a display is found.
     */
    private int displayRotation = -1;

    // Playlist manager methods

    private static void adoptPlaylist(Audio313547 audioActivity, Playlist playlist) {
        // Hands a newly loaded playlist to the service while keeping the playing track. If the
        // service holds a list equal to the activity's current one, only the player state is
        // copied over. Otherwise the new list must be the same as the service's, or the method
        // returns and the service keeps its own list. The playing index is the service's current
        // index when that slot still holds the service's current item; if not, the item is looked
        // up in the new list, first as an object and then by uri.
        if (audioActivity.audioService != null && playlist != null) {
            Playlist servicePlaylist = audioActivity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                if (!servicePlaylist.isEqualTo(audioActivity.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Example: a service at index 3 that still holds its current item there keeps
                    // 3. If the service index is -1 and its current item sits at position 5 in the
                    // new list, 5 is used. An index of -1, or one out of range, leaves the new
                    // list's index unchanged.
                    int playingTrackIndex = servicePlaylist.getCurrentIndex();
                    if (playingTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingTrackIndex), audioActivity.audioService.getCurrentItem())) {
                        AudioItem audioItem = audioActivity.audioService.getCurrentItem();
                        if (audioItem != null) {
                            playingTrackIndex = playlist.indexOf(audioItem);
                            if (playingTrackIndex == -1) {
                                playingTrackIndex = playlist.indexOf(audioItem.uri);
                            }
                        } else {
                            playingTrackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(playingTrackIndex)) {
                        playlist.setCurrentIndex(playingTrackIndex);
                    }
                }
                // The new list takes over the service's playback state, so the rows show the right
                // play or pause marker.
                playlist.playerState = audioActivity.audioService.getState();
            }
            // Also reached when the service had no list at all; startIndex is reset to 0 after
            // every hand-over.
            audioActivity.audioService.setPlaylist(playlist);
            audioActivity.audioService.startIndex = 0;
        }
    }

    private static String getBroadcastPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    // Event listeners

    @Override
    public final void onTrackSelected(int index) {
        // Adapter callback for a row tap. Negative indexes are ignored; any other index plays that
        // track at once through playTrackAt.
        if (index >= 0) {
            playTrackAt(index);
            getBroadcastPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's long-press menu. Each entry's item id is the playlist index, which
     * onContextItemSelected reads back to find the track, and the group id selects the action.
     * With an invalid index or no playlist the menu stays empty, and track info is offered only
     * when the item exists.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUPID_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs isPhoneIdle; the notification, alarm and share entries
            // depend on their flag alone.
            if (ringtoneAllowed && isPhoneIdle()) {
                menu.add(GROUPID_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUPID_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUPID_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUPID_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String value = getString(R.string.Audio313547_activity_title);
        return value;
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by requestWriteSettingsFor. If
     * the permission is now held and a request is pending, the flow continues with the storage
     * permission step for the same kind and index; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If they've granted permission to set the ringtone, and they were trying
                // to do so immediately before, reprocess the request.
                if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                    requestStoragePermissionFor(pendingRequestCode, pendingRequestExtra);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators by view id. Playback
     * actions go to the service as startService intents rather than as direct calls.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets the activity's playlist before the play intent, so it plays
                    // what the list shows. The intent carries the playlist's current index (0 when
                    // there is no playlist) and player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.TRACK_INDEX", position);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getBroadcastPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves to the other track
                // itself. Otherwise only the local current index moves and the list is redrawn to
                // mark the new row; playback does not start.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
                // is switched off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF. Each step is saved
                // and announced by a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the action of a long-press menu entry. Every handled group returns true; an unknown
     * group, or an item id of -1, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal;
        // The item id holds the playlist index set in onCreateTrackContextMenu; -1 means the item did not
        // come from that menu.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case GROUPID_TRACK_INFO:
                    // Stores the item and opens the progress dialog. The fetch itself starts in
                    // onPrepareDialog, which reads gettingTrackInfo.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean isHtml = audioItem.source.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case GROUPID_SELECT_TRACK:
                case GROUPID_PLAY:
                    playTrackAt(index);
                    getBroadcastPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case GROUPID_PLAY_PAUSE:
                    // Acts only when the service is on this playlist and the row is its current
                    // track. Auto start is turned off before the pause intent is sent.
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUPID_STOP:
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUPID_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        // For the service's current track, playback seeks to 0 and any cached
                        // progress for the uri is reset. For another track only the cached
                        // progress is reset, which needs a bound cache service. The list is
                        // redrawn only when something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(index);
                                audioCacheService.setProgress(uri, 0);
                            }
                            handled = true;
                        } else {
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(index);
                                audioCacheService.setProgress(uri, 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Ringtone, notification and alarm share one flow: on Android 6.0 and later the
                // write-settings permission comes first, then the storage permission, then
                // setRingtoneFromMenu.
                case GROUPID_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(RINGTONE_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsFor(RINGTONE_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case GROUPID_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(NOTIFICATION_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsFor(NOTIFICATION_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case GROUPID_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(ALARM_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsFor(ALARM_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case GROUPID_SHARE:
                    if (shareAllowed) {
                        // Shares text built from the selected item, falling back to text naming
                        // the app when that is empty. When the playlist or the item is missing, no
                        // intent is started and only a toast appears.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAppNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case GROUPID_CACHE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case GROUPID_QUEUE_FOR_CACHING:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are queued. A bound service is
                            // called directly; otherwise a DOWNLOAD intent starts the cache
                            // service with the uri and AUTOPLAY false, which matches the false
                            // third argument of startDownload.
                            if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, false);
                                } else {
                                    String uri = audioItem.uri;
                                    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", uri);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case GROUPID_QUEUE_FOR_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Works like queuing for caching, except that AUTOPLAY and the third
                            // argument of startDownload are true.
                            if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true);
                                } else {
                                    String uri = audioItem.uri;
                                    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", uri);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getBroadcastPrefix();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case GROUPID_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached file for the uri, either directly or through
                                // a DELETE intent when the cache service is not bound.
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                String uri = audioItem.uri;
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Returns the superclass result at once, skipping the retVal = true that
                    // follows the switch.
                    return super.onContextItemSelected(item);
            }
            retVal = true;
        } else {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    /**
     * Wires up the controls, then gets the playlist in one of three ways: from the playlist
     * manager's saved file when the list is expandable, built synchronously from resource arrays
     * when it is not, or from the manager's current list while it is still loading. Saved state is
     * read first, because the track info flags it restores decide the load age.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setToolbarTitle(R.string.Audio313547_activity_title);
        // The transport controls live in a stub layout. It must be inflated before the
        // findViewById calls below, or the buttons would be null and get no listeners.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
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
        // The recycler view is used without a null check here and in later calls to getAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultAppNameResId == -1) {
            defaultAppNameResId = AppInfo.getAppNameResId(this);
        }
        boolean showingInfo = false;
        if (savedInstance != null) {
            // showingInfo widens the restored flag: a lookup still in progress also counts as
            // showing info.
            showingInfo = showingTrackInfo = savedInstance.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstance.getString(STATE_LAST_BAD7HTML_URL);
            gettingTrackInfo = savedInstance.getParcelable(STATE_GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstance.getString(STATE_TITLE);
            trackInfoAlbum = savedInstance.getString(STATE_ALBUM);
            trackInfoArtist = savedInstance.getString(STATE_ARTIST);
            trackInfoYear = savedInstance.getString(STATE_YEAR);
            trackInfoShoutcast = savedInstance.getString(STATE_SHOUTCAST);
            trackInfoDescription = savedInstance.getString(STATE_DESCRIPTION);
            trackInfoScrollY = savedInstance.getInt(STATE_SCROLL_Y, 0);
            statusText = savedInstance.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstance.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstance.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstance.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // Only a fresh launch may autoplay; refreshList and onServiceConnected read this flag.
        initialLoadPending = (savedInstance == null);
        if (!Audio313547_PlaylistManager.isLoading(this)) {
            // Recomputed here; whenever the manager is idle, the restored value is overwritten.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio313547_track_types, R.array.Audio313547_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: normally 86400000 ms (one day) is passed to the manager as the maximum
                // age; with a track info dialog open or pending, the age is 0.
                long loadIfOlderThanMillisecs = (showingTrackInfo || showingInfo) ? 0L : 86400000L;
                loadPlaylist(loadIfOlderThanMillisecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same key, so both ways of building produce the list
                // under one key.
                builder.key = "Audio313547/playlist_655400_57219_313547";
                builder = builder.fromResources(this, R.array.Audio313547_track_files, R.array.Audio313547_track_titles, R.array.Audio313547_track_descriptions, R.array.Audio313547_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The stored shuffle and repeat modes are applied when the list is built, so a new
                // list starts in the user's last modes.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Until the manager's broadcast arrives, the list shows the playlist it last loaded.
            playlist = Audio313547_PlaylistManager.getPlaylist();
            refreshList();
            if (savedInstance == null) {
                // On a fresh launch these values are computed; on recreation the values restored
                // from the bundle are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio313547_track_types, R.array.Audio313547_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion that is already running shows the refresh progress straight away, or as
            // soon as the menu item exists.
            if (Audio313547_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adView);

        // check for rotation
        WindowManager windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1: take the control colors from the toolbar theme
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Both OK and cancel clear showingTrackInfo, so the next onSaveInstanceState no
                // longer asks a recreated activity to reopen the dialog.
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog builds a fresh one. Nothing happens when no task is set.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When share is pinned to the toolbar it gets the share icon; otherwise the item is
        // removed from the menu.
        if (shareInActionBar) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. A progress request that
        // arrived before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getBroadcastPrefix();
                getActivityTitleForAnalytics();
                retVal = true;
                break;
            case R.id.goto_current_track:
                gotoCurrentTrack();
                retVal = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retVal = true;
                break;
            case R.id.share:
                String text = "";
                // Share text. When the service holds a track, its now-playing text is used unless
                // it is empty or the "no track" string, followed by a space and the uri when the
                // item has a location. Without a service track, the playlist's current item goes
                // through buildNowPlayingText instead.
                if (audioService != null && audioService.hasTrack()) {
                    String audioServiceTitle = audioService.getNowPlayingText();
                    if (audioServiceTitle != null && audioServiceTitle.length() > 0 && !audioServiceTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, audioServiceTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasLocation()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item1.uri;
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem item1 = playlist.getCurrentItem();
                            text = buildNowPlayingText(item1);
                        }
                    }
                }
                // With nothing to share, the text names the app, using the resource resolved in
                // onCreate.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAppNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                retVal = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                } else {
                    retVal = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items return false, so super.onOptionsItemSelected still runs for
                // them after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;
            default:
                retVal = false;
                break;
        }
        return retVal || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showing. For the info dialog it fills every section from the fields, hiding
     * the heading, rule and text of an empty one. For the progress dialog it starts the lookup
     * that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the placeholder string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the newly set text has been laid
                        // out, restoring the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            // The lookup depends on the item's kind: live streams go through HtmlTrackInfoTask,
            // assets through AssetMetadataTask, and other uris through StreamMetadataTask. Each
            // task reports back through a listener that receives this activity and the item.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                boolean isHtml = audioItem.source.isLiveStream();
                if (isHtml) {
                    // A live-stream URL is fetched only when it differs from lastBadHtml; a
                    // repeated URL shows the dialog with empty station info.
                    if (isNewLastBad7Html(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        HtmlTrackInfoTask.DownloadListener callback = new TrackInfoDownloadListener2(this, audioItem);
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfo = audioItem;
                    MetadataCallback callback = new TrackInfoMetadataCallback2(this, audioItem);
                    boolean isFile = audioItem.isAsset();
                    if (isFile) {
                        String uri = audioItem.uri;
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        String url = audioItem.uri;
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{url});
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed in a posted Runnable that runs after the current show has finished.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DLG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemID;
                switch (repeatMode) {
                    case OFF:
                        itemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    default:
                        itemID = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(itemID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio313547_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(STATE_LAST_BAD7HTML_URL, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TITLE, trackInfoTitle);
        outState.putString(STATE_ALBUM, trackInfoAlbum);
        outState.putString(STATE_ARTIST, trackInfoArtist);
        outState.putString(STATE_YEAR, trackInfoYear);
        outState.putString(STATE_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        cacheMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching onStop, which unbinds it
        // unconditionally.
        bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created only when absent. onStop unregisters them and sets them to null,
        // so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps072.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio313547_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        if (serviceBound || serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        unbindService(audioCacheServiceConnection);
        cacheBound = false;
        audioCacheService = null;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next updateSeekBar find them again, and a null
        // trackTitleView also makes it reset the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Private methods

    private String buildNowPlayingText(AudioItem audioItem) {
        // Formats share text as the title, then artist, album and year in parentheses, then the
        // uri when the item has a location. Example: title "Song", artist "A", no album and year
        // "1999" give "Song (A, 1999)". Without a title only the uri is used, whether or not the
        // item has a location, and a null item leaves the text empty. The result is always wrapped
        // in the listening_to format.
        String songText = "";
        if (audioItem != null) {
            String songTitle = audioItem.title;
            if (songTitle != null && songTitle.length() > 0) {
                String songArtist = audioItem.artist;
                String songAlbum = audioItem.album;
                String songYear = audioItem.year;
                boolean haveNotifyArtist = songArtist != null && songArtist.length() > 0;
                boolean haveNotifyAlbum = songAlbum != null && songAlbum.length() > 0;
                boolean haveNotifyYear = songYear != null && songYear.length() > 0;
                // True when at least one of the three extra fields is present, which decides
                // whether parentheses are added.
                boolean haveAllNotification = haveNotifyArtist || haveNotifyAlbum || haveNotifyYear;
                songText = songTitle;
                if (haveAllNotification) {
                    songText = songText + " (";
                    if (haveNotifyArtist) {
                        songText = songText + songArtist;
                        if (haveNotifyAlbum) {
                            songText = songText + ", " + songAlbum;
                        }
                        if (haveNotifyYear) {
                            songText = songText + ", " + songYear;
                        }
                    } else if (haveNotifyAlbum) {
                        songText = songText + songAlbum;
                        if (haveNotifyYear) {
                            songText = songText + ", " + songYear;
                        }
                    } else if (haveNotifyYear) {
                        songText = songText + songYear;
                    }
                    songText = songText + ")";
                }
                if (audioItem.hasLocation()) {
                    if (songText.length() > 0) {
                        songText = songText + " ";
                    }
                    songText = songText + audioItem.uri;
                }
            } else {
                songTitle = audioItem.uri;
                if (songTitle != null && songTitle.length() > 0) {
                    songText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, songText);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no write-settings permission to check, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the list from the resource arrays. The target list,
        // carrying the key and the stored modes, is handed over through the manager's static
        // setter before the service starts, and the intent also asks the manager to save the
        // expanded list. The result arrives later as a PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio313547_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio313547/playlist_655400_57219_313547";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlistObj = builder.build();
        Audio313547_PlaylistManager.setPlaylist(playlistObj);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILES_RES_ID", R.array.Audio313547_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio313547_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio313547_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio313547_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", "Audio313547_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        // Fills the info dialog fields for a live stream. Info counts as real when it is non-null
        // and not the same object as ShoutcastInfo.empty(); the status block then lists online
        // state, listeners, peak, maximum and bitrate on separate lines. Artist, album and year
        // are cleared, so onPrepareDialog hides those sections.
        if (info != null && info != ShoutcastInfo.empty()) {
            String idString = System.getProperty("line.separator");
            // Example: title "Radio" and description "Jazz" give "Radio", two line separators,
            // then "Jazz". An empty description leaves the title alone.
            if (info.getDescription().length() > 0) {
                trackInfoTitle = audioItem.title;
                trackInfoTitle = trackInfoTitle + idString + idString;
                trackInfoTitle = trackInfoTitle + info.getDescription();
            } else {
                trackInfoTitle = audioItem.title;
            }
            String formattedStatusText = "";
            // Any non-zero stream status counts as online.
            if (info.streamStatus != 0) {
                formattedStatusText = getString(R.string.metadata_status_online);
            } else {
                formattedStatusText = getString(R.string.metadata_status_offline);
            }
            formattedStatusText = formattedStatusText + idString;
            String formattedListenerCount = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            formattedStatusText = formattedStatusText + formattedListenerCount + idString;
            formattedStatusText = formattedStatusText + getString(R.string.metadata_peak_listeners, info.peakListeners) + idString;
            formattedStatusText = formattedStatusText + getString(R.string.metadata_max_listeners, info.maxListeners) + idString;
            formattedStatusText = formattedStatusText + getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = formattedStatusText;
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void gotoCurrentTrack() {
        // Only shows the no-current-track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }

    private void hideRefreshItem() {
        // Collapses the progress view and clears any request queued for a menu item that does not
        // exist yet.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    private boolean isNewLastBad7Html(String htmlURL) {
        // True only for a non-null URL that differs from lastBadHtml; a null URL or the same URL
        // gives false.
        boolean isNewBad7Html = false;
        if (htmlURL != null && !htmlURL.equals(lastBadHtml)) {
            isNewBad7Html = true;
        }
        return isNewBad7Html;
    }

    private boolean isPhoneIdle() {
        // Returns true when no telephony service is available or the device reports a phone type
        // other than none. The ringtone menu entry and the ringtone branch of setRingtoneFromMenu
        // depend on it.
        boolean phoneIdle;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneIdle = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phoneIdle;
    }

    private boolean isPlaylistPlaying() {
        // True when the service's playlist is the same as this one, whatever the playback state.
        // It decides whether controls act on the service or only on the local list.
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    private void loadPlaylist(long loadIfOlderThanMillisecs) {
        // Asks the manager to load the saved list file, passing the maximum age as an extra. The
        // answer arrives as one of the manager broadcasts handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.action.LOAD", null, this, Audio313547_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", "Audio313547_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.MAX_AGE_MILLISECS", loadIfOlderThanMillisecs);
        startService(intent);
    }

    private void playTrackAt(int index) {
        // Marks the index as current. Then, when the adapter has an item there and the service is
        // known, it hands the playlist to the service and sends a play intent for that index. If
        // the service is not bound yet, the same intent is used to bind, so the connection
        // callback updates the controls; otherwise the seek bar is refreshed at once.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so that updateSeekBar looks up the title view again and sets the new track's
            // text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void requestStoragePermissionFor(final int requestCode, int index) {
        // The kind and index are stored first, because the permission answer arrives
        // asynchronously. There are three outcomes: a rationale dialog whose OK asks the system, a
        // direct system request, or, when the permission is already held, setting the sound at
        // once and clearing the pending pair.
        pendingRequestCode = requestCode;
        pendingRequestExtra = index;
        // Check if the Storage permission is already available.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Storage permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio313547.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                };
                showPermissionDialog(message, requestListener, cancelListener);
            } else {
                // Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Storage permission has been granted already. Update the ringtone.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtoneFromMenu(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtoneFromMenu(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setRingtoneFromMenu(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    private void requestWriteSettingsFor(final int requestCode, int index) {
        // Explains the need, then on OK opens the system write-settings page for this package with
        // request code 50, and onActivityResult continues from there. The negative button or a
        // cancel drops the pending request.
        pendingRequestCode = requestCode;
        pendingRequestExtra = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps072"));
                        int MANAGE_WRITE_SETTINGS_CODE = 50;
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        };
        showPermissionDialog(message, requestListener, cancelListener);
    }

    private void savePlaylist() {
        // The list is handed to the manager through its static setter before the SAVE intent
        // starts the service.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.action.SAVE", null, this, Audio313547_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", "Audio313547_playlist.json");
        Audio313547_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void saveListPosition() {
        // Stores the first fully visible row, mapping RecyclerView.NO_POSITION (for example on an
        // empty list) to 0, plus the player state name and the current index. commit writes
        // synchronously, so the values are stored before onPause returns.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        preferencesEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        preferencesEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Applies the mode to the service, the local list, the indicator and the preferences file,
        // in that order. A null or empty toast text shows nothing.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The preferences file is the main source and yields OFF when nothing is stored.
        // Enum.valueOf throws rather than returning null, so the fallbacks to the playlist, then
        // the service, then OFF run only if getSharedPreferences returns null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        String val = null;
        if (preferences != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            val = preferences.getString(PREF_REPEAT_MODE, defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(val);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, for the shuffle mode and defaulting to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        String val = null;
        if (preferences != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            val = preferences.getString(PREF_PLAYLIST_MODE, defaultValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(val);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Shuffles the local list when shuffle turns on, and then shuffles the service's list only
        // if its order differs from the local one. When both are the same object or already share
        // one order, the service list is not shuffled a second time.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener requestListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing the dialog with back goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, requestListener).setNegativeButton(android.R.string.cancel, requestListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showRefreshItem() {
        // Expands the refresh item's action view when the item exists; otherwise records the
        // request in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void showToast(String toastText) {
        // Empty text shows nothing. Otherwise the shared toast is created on first use and then
        // only retitled and shown again.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int swatchTitleColor) {
        // With -1, the control color becomes the text color of the toolbar theme when the theme
        // attribute resolves; otherwise the given title color is used. The indicator color starts
        // out equal to it and is then tinted through the theme. Play, pause, previous, next and
        // the title and time labels use the control color, while shuffle and repeat use the
        // indicator color.
        if (swatchTitleColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, theme));
            }
        } else {
            controlColor = swatchTitleColor;
        }
        indicatorColor = controlColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            indicatorColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, theme), controlColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    private void setRingtoneFromMenu(int fileIndex, int ringtoneType) {
        // Checks in turn that external storage is mounted, that there is a playlist, that the item
        // is valid and that its source is not live; each failure ends with a toast naming the
        // problem. When isPhoneIdle is false only the ringtone type is refused, and notification
        // and alarm sounds still go to SetRingtoneService with the item, the playlist folder and
        // the type.
        boolean externalStorageAvailable = false;
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            externalStorageAvailable = true;
        }
        if (externalStorageAvailable) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(fileIndex)) {
                    item = playlist.getItem(fileIndex);
                }
                if (item != null) {
                    if (!item.source.isLiveStream()) {
                        if (!isPhoneIdle()) {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            } else {
                                Intent intent = new Intent(this, SetRingtoneService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.AUDIO_ITEM", item);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                                startService(intent);
                            }
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeCurrent(String timeText) {
        // Looks the view up once and keeps it; onStop does not clear this reference.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTimeTotal(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types used in this class have names; any other value
        // throws IllegalArgumentException.
        String ringtoneTypeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneTypeName;
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so onSaveInstanceState keeps the
        // latest text and onCreate can show it again.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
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

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        // Clears the pending lookup at once, then posts the dialog work to the UI-thread handler,
        // so it can be called from a task callback. The posted step removes the progress dialog
        // before filling and showing the info dialog, which starts scrolled to the top.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewLastBad7Html(audioItem.uri);
                }
            });
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause is shown only when it is asked for and the service is on this playlist. When both
        // buttons are found, exactly one of them is visible afterwards; each is looked up once if
        // it is not cached yet.
        showPause = showPause && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF and unknown modes show the plain repeat icon in the indicator color. ONE_TRACK shows
        // the repeat-one icon and ALL_TRACKS the plain icon, both in the control color, so on and
        // off differ by tint.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call and enabled only while the service plays this
        // playlist; otherwise it is disabled and nothing else changes. With a track, the maximum
        // is the duration, and the position and total-time labels are set, with -1 shown as
        // "0:00".
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view, cleared by playTrackAt and onStop, signals that the title
                    // must be refreshed from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeText = TimeFormatter.format(currentPosition);
                        setTimeCurrent(timeText);
                    } else {
                        seekBar.setProgress(0);
                        String timeText = "0:00";
                        setTimeCurrent(timeText);
                    }
                    int totalDuration = audioService.getDuration();
                    String totalTimeText;
                    if (totalDuration != -1) {
                        totalTimeText = TimeFormatter.format(totalDuration);
                        setTimeTotal(totalTimeText);
                    } else {
                        totalTimeText = "0:00";
                        setTimeTotal(totalTimeText);
                    }
                    // While playing, progressUpdater is scheduled one second later and keeps
                    // rescheduling itself from then on.
                    if (audioService.isPlaying()) {
                        int delayInMillisecs = 1000;
                        seekBar.postDelayed(progressUpdater, delayInMillisecs);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is on this playlist; the
                        // time label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setTimeCurrent(timeText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and unknown modes reset the shuffle icon and use the indicator color. SHUFFLE
        // keeps the current drawable and only switches to the control color.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void refreshList() {
        // The adapter is created once and afterwards only given the new playlist. The saved scroll
        // index from getPreferences is reapplied on every call.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio313547);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // First-launch autoplay: a stopped service plays track 0, and a paused service does so
            // only when its list differs; a playing service is left alone. The flag is cleared
            // only when the service was known, so onServiceConnected can still do the same later.
            if (initialLoadPending && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!sameAsService) {
                        // If the playlist we just loaded is different from the one the service
                        // is currently using, start it from the beginning.
                        playTrackAt(0);
                    }
                }
                initialLoadPending = false;
            }
        }
    }

    // Private Runnables, ServiceConnections, Tasks, and Receivers

    private Runnable progressUpdater = new Runnable() {
        // Moves the seek bar and time label to the service position once per second while playing;
        // a position of -1 shows "0:00" in the label. It stops rescheduling when playback stops or
        // when onStop has cleared seekBar.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeText = TimeFormatter.format(seekPosition);
                        setTimeCurrent(timeText);
                    } else {
                        seekBar.setProgress(seekPosition);
                        String timeText = "0:00";
                        setTimeCurrent(timeText);
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        long delayInMillisecs = 1000;
                        seekBar.postDelayed(progressUpdater, delayInMillisecs);
                    }
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service from the binder's serviceRef. A non-empty service list that is the
            // same as ours replaces the local list, so both share one instance and the adapter
            // shows the service's copy; otherwise the service is given the local list. The
            // indicators are then refreshed from the stored modes.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service starts the blinking time label right away.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A fresh launch that got its playlist before the service bound starts playing
                // track 0 here, as refreshList does: if the service is stopped, or paused on a
                // different playlist.
                if (initialLoadPending) {
                    if (audioService.isStopped()
                            || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    initialLoadPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Keeps the bound cache service and asks it to save under this screen's cache file
            // name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestSave("Audio313547_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheConnectionRef = null;
        }
    };

    /**
     * Background pass that reconciles the cache records with the playlist and the service. It
     * returns true when any record was changed, and onPostExecute then redraws the list. Its loops
     * check isCancelled for each track, so the cancel in onStop ends them early.
     */
    final class CacheCheckTask extends AsyncTask {

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean missingCacheDetected = false;
            // With the service known, each cached track has its file checked, queued downloads
            // resume, stale playing or streaming marks are reset, and the service's current track
            // gets its live state. Without the service only the file check runs.
            if (playlist != null && audioCacheService != null) {
                boolean isCacheEvictionEnabled = CachePrefs.isCachingEnabled();
                boolean isCacheDownloadEnabled = CachePrefs.isStorageAvailable();
                if (audioService != null) {
                    boolean isUsingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentServiceTrack = isUsingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    int i = 0;
                    while (i < trackCount && !isCancelled()) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentServiceTrack);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // A record marked downloaded is checked on disk only when
                                // CachePrefs.isCachingEnabled is true; when it is false,
                                // isFilePresent stays false and the record is marked not
                                // downloaded.
                                boolean isFileMissingFromCache = cacheItem.downloaded;
                                if (isFileMissingFromCache) {
                                    boolean isFilePresent = false;
                                    if (isCacheEvictionEnabled) {
                                        isFilePresent = audioCacheService != null && uri != null && uri.length() > 0 && (new File(audioCacheService.getFilePath(uri))).exists();
                                    }
                                    if (!isFilePresent) {
                                        audioCacheService.setDownloaded(uri, false);
                                        missingCacheDetected = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items resume downloading when storage is available. A
                                // PLAYING or STREAMING mark on any track that is not the service's
                                // current one becomes STOPPED.
                                if (isCacheDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLiveStream()) {
                                        audioCacheService.startDownload(track.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isUsingCurrentPlaylist || !isCurrentTrack) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        missingCacheDetected = true;
                                    }
                                }
                            }
                            // The current track's record is set from the service: STREAMING when
                            // it plays streamed data, PLAYING otherwise, and PAUSED when paused. A
                            // stopped service leaves the record unchanged.
                            if (isUsingCurrentPlaylist && isCurrentTrack) {
                                boolean isPlaying = audioService.isPlaying();
                                if (isPlaying) {
                                    boolean isUsingCachedData = audioService.isStreaming();
                                    if (isUsingCachedData) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        missingCacheDetected = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        missingCacheDetected = true;
                                    }
                                } else {
                                    boolean isPaused = audioService.isPaused();
                                    if (isPaused) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        missingCacheDetected = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    int trackCount = playlist.size();
                    int i = 0;
                    while (i < trackCount && !isCancelled()) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isInCache = audioCacheService.hasItem(uri);
                            if (isInCache) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                boolean isFileMissingFromCache = cacheItem.downloaded;
                                if (isFileMissingFromCache) {
                                    boolean isFilePresent = false;
                                    if (isCacheEvictionEnabled) {
                                        isFilePresent = audioCacheService != null && uri != null && uri.length() > 0 && (new File(audioCacheService.getFilePath(uri))).exists();
                                    }
                                    if (!isFilePresent) {
                                        audioCacheService.setDownloaded(uri, false);
                                        missingCacheDetected = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
            }
            Boolean returnVal = new Boolean(missingCacheDetected);
            return returnVal;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean missingCacheDetected = (Boolean) result;
            if (!isCancelled() && missingCacheDetected && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from service broadcasts. Every event is ignored unless the service is
     * on this playlist, so playback of another list does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastEvent = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.E.L.I.lab.dev3939.andapps072.broadcast.STATE_CHANGED".equals(broadcastEvent)) {
                    String stateStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.STATE");
                    int playerTypeIndex = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps072.extra.PLAYER_TYPE", 0);
                    // The state extra holds an enum name, which valueOf maps back to a
                    // PlaybackState.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Playing refreshes the seek bar, which also restarts progressUpdater,
                        // shows pause, and stops the blink with the label forced visible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing shows the new title, resets the position to 0:00 and already
                        // shows pause.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        // Paused shows play and makes the time label blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        // Stopped resets the position and buttons; the seek bar is looked up again
                        // because onStop may have cleared it.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                int noTime = 0;
                                seekBar.setProgress(noTime);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // Clear the label unless it shows the "No Track" text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change the rows are redrawn, so their state markers match.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.E.L.I.lab.dev3939.andapps072.broadcast.POSITION_CHANGED".equals(broadcastEvent)) {
                    // The position extra defaults to 0 when it is missing.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps072.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String timeText = TimeFormatter.format(seekPosition);
                        setTimeCurrent(timeText);
                    }
                } else if ("com.E.L.I.lab.dev3939.andapps072.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastEvent)) {
                    String notifyNowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.NOW_PLAYING_TEXT");
                    // An empty text shows "no track". A non-empty text while the service is
                    // stopped blanks the label, unless the label currently shows "no track", in
                    // which case the new text is shown.
                    if (notifyNowPlayingText == null || notifyNowPlayingText.length() == 0) {
                        notifyNowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        notifyNowPlayingText = "";
                    }
                    setTrackTitle(notifyNowPlayingText);
                } else if ("com.E.L.I.lab.dev3939.andapps072.broadcast.TRACK_CHANGED".equals(broadcastEvent)) {
                } else if ("com.E.L.I.lab.dev3939.andapps072.broadcast.ERROR".equals(broadcastEvent)) {
                    String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Errors replace the title text; a missing message changes nothing.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastEvent = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.RINGTONE_SET".equals(broadcastEvent)) {
                "com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.ERROR".equals(broadcastEvent);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED replace the local list with the
     * manager's, reapply the stored modes, keep the playing track through adoptPlaylist and
     * redraw. NOT_LOADED starts an expansion from resources, and an ERROR_EXPANDING status hides
     * the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastEvent = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastEvent)) {
                // Worked out before the list is replaced, because it compares the service's list
                // with the old local one: true when the service has no list or plays the old one.
                boolean isUsingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode rememberedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode rememberedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio313547_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever modes the loaded list carried.
                    playlist.repeatMode = rememberedRepeatMode;
                    playlist.shuffleMode = rememberedShuffleMode;
                    adoptPlaylist(Audio313547.this, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is handed back to the manager to be written to its file.
                    savePlaylist();
                    // A service playing the old list, or no list, switches to the new one.
                    if (isUsingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlaybackState audioServiceState = audioService.getState();
                        if (audioServiceState == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastEvent)) {
                // No saved list was loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastEvent)) {
                // Same as the loaded case, except that no save is sent here, since expandPlaylist
                // already asked the manager to save after expanding, and the refresh progress is
                // hidden afterwards.
                boolean isUsingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode rememberedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode rememberedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio313547_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rememberedRepeatMode;
                    playlist.shuffleMode = rememberedShuffleMode;
                    adoptPlaylist(Audio313547.this, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isUsingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastEvent)) {
            } else if ("com.E.L.I.lab.dev3939.andapps072.Audio313547.PlaylistManager.broadcast.ERROR".equals(broadcastEvent)) {
                String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Status names map to PlaylistStatus values; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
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
