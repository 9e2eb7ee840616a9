/*
 * Runs a playlist screen for audio tracks: a RecyclerView of tracks above a panel of play, pause,
 * previous, next, shuffle and repeat controls. Playback belongs to AudioService and download state
 * to AudioCacheService; the activity binds to both in onStart, unbinds in onStop, and learns their
 * changes through broadcasts caught by the receivers it registers in onStart. The playlist is
 * either built at once from resource arrays or loaded, saved and expanded by
 * Audio314159_PlaylistManager, whose broadcasts then replace the field and refresh the list.
 * Shuffle and repeat modes persist in shared preferences. Per-track context menu actions include
 * ringtone, download, share and info, and the ringtone actions pass through a chain of permission
 * prompts.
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
 * The activity is its own click listener for the control buttons. It is also the track-selected
 * and track-menu listener handed to the PlaylistAdapter that refreshList creates, so list taps
 * arrive in onTrackSelected and long presses in onCreateTrackContextMenu.
 */
public class Audio314159 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
  @Override
  protected String getActivityTitleForAnalytics() { return getString(R.string.Audio314159_activity_title); }
  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }
  @Override
  public String[] getParentClassNamesArray() { return this.getResources().getStringArray(R.array.activity_000_classes); }
  @Override
  protected boolean isDetailActivity() { return false; }
  @Override
  protected boolean isToolbarEnabled() { return true; }
  @Override
  protected void setContentView() { setContentView(R.layout.audio_main); }
  @Override
  protected boolean isParentReachable() { return helper.isReachable(this, "material"); }
  ///////////////////////////////////////////////////////////////////////////////
  String infoTitle;
  /**
   * Text fields of the track info dialog. fillShoutcastInfo or the metadata callback fills them,
   * onPrepareDialog reads them, and they survive recreation through the saved bundle. A null or
   * empty value hides that section of the dialog.
   */
  String infoArtist;
  String infoAlbum;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it only
   * while the dialog is showing. onPrepareDialog reapplies it, and each new lookup resets it to 0.
   */
  int infoScrollY;
  private View infoView;
  /**
   * True while the info dialog is open; the OK button and cancel clear it. onCreate reads the
   * saved value, both to know the dialog was up and to choose an immediate playlist load over a
   * deferred one.
   */
  boolean showingTrackInfo;
  /**
   * Holds the uri of the last live stream whose info lookup gave no data or failed with code -1 or
   * -3, so isNewHtml can skip fetching that stream again. It is volatile, so a write made by a
   * callback on another thread is visible to the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * pendingItem is the track whose info is being looked up and pendingTask the running lookup.
   * pendingItem is saved as a parcelable and restored in onCreate, so the loading dialog's
   * onPrepareDialog can start the lookup again. Both are cleared when a result is shown, when the
   * loading dialog is cancelled, and in onDestroy.
   */
  AudioItem pendingItem;  TrackInfoTask pendingTask;

  ///////////////////////////////////////////////////////////////////////////////
  private boolean cachedFileExists(String fileUri) {
    // Returns false when the cache service is not bound or the uri is null or empty; otherwise it
    // asks the service for the file path and checks that path on disk. CacheSyncTask uses it to
    // drop the downloaded flag of a track whose file has gone.
    return cacheService != null && fileUri != null && fileUri.length() > 0
      && new File(cacheService.getFilePath(fileUri)).exists();
  }
  ///////////////////////////////////////////////////////////////////////////////
  private boolean cacheBound;
  private AudioCacheService cacheService;
  /**
   * The binder must be a ServiceBinder; the service object comes from its serviceRef, and the cast
   * fails if the binder is of any other type.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // load the cache from storage
      cacheService.requestSave(CACHE_NAME);
    }
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // Losing the cache service also drops cacheStateHolder, so no request state outlives the
      // connection it came from.
      cacheStateHolder = null;
    }
  };
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  ///////////////////////////////////////////////////////////////////////////////
  private AudioService audioService;
  private AudioServiceReceiver serviceReceiver;
  /**
   * appNameId starts at -1, meaning not yet looked up; onCreate resolves it once through AppInfo.
   * statusText mirrors the title view's text, so the broadcast handlers can tell a real title from
   * the no_track message.
   */
  private int appNameId = -1;       private String statusText;
  /**
   * Both flags guard bindService: onStart and playTrack bind only when neither is set, and onStop
   * unbinds only when one is set, so bind and unbind calls stay paired.
   */
  private boolean serviceBound = false;   private boolean serviceStarted = false; // True if bound or starting
  /**
   * Runs once per bind. It stores the service, syncs the seek bar, starts blinking if playback is
   * paused, reconciles the activity's playlist with the service's, may auto-play, and finally
   * refreshes the shuffle and repeat icons from the stored modes.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      /* Cast the IBinder and get the AudioService instance */
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      // A paused player makes the elapsed-time label blink, matching the Paused branch of the
      // broadcast receiver.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) blinkTimer.start();
      }
      // Reconciliation needs both a playlist and a service. If the playlist has not arrived yet,
      // this step is skipped and PlaylistManagerReceiver or refreshList does the work later.
      if (playlist != null && audioService != null) {
        Playlist current = audioService.getPlaylist();
        if (current != null && current.size() != 0) {
          // When the service already holds an equivalent list, the activity adopts the service's
          // instance. Both sides then share one object, so the adapter shows the service's current
          // index and state. A different non-empty list in the service is left alone, and
          // isPlayingPlaylist stays false for this screen.
          if (playlist.isSameAs(current)) {
            playlist = current;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(current);
          }
        } else {
          // An empty or absent service playlist is replaced by this activity's list without
          // starting playback (auto-start off).
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        // Auto-play the first track once, on a fresh start, after the service is bound, as
        // refreshList does: if the service is stopped, or paused on a different playlist.
        if (initialLoad) {
          // Example: a service paused on another screen's list makes this screen start its track
          // 0, while one paused on this same list stays paused. The flag is cleared either way, so
          // this happens at most once per fresh creation, whichever of this callback or
          // refreshList runs first with both pieces in place.
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
            playTrack(0);
          }
          initialLoad = false;
        }
      }
      // The icons come from the stored preferences, not from the service, so they match what the
      // options menu will show as checked.
      updateShuffleIcon(loadShuffleMode());
      updateRepeatIcon(loadRepeatMode());
    }
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };
  /**
   * Every broadcast is ignored unless the service is playing this activity's playlist. Events from
   * another screen's list therefore never touch these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (Audio314159.this.isPlayingPlaylist()) {
        if ("com.E.L.I.lab.dev3939.andapps072.broadcast.STATE_CHANGED".equals(action)) {
          final String state = intent
            .getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.STATE");
          intent.getIntExtra("com.E.L.I.lab.dev3939.andapps072.extra.PLAYER_TYPE", 0);
          // valueOf throws on a null or unknown name, so a STATE_CHANGED broadcast must carry the
          // name of a PlaybackState constant.
          switch (AudioService.PlaybackState.valueOf(state)) {
            // Preparing is shown as playing: pause button visible, blinking stopped with the time
            // label forced visible, and the bar and elapsed time reset to 0:00 for the new track.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              if (seekBar != null) seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              break;
            // The seek bar may have been released in onStop, so it is looked up again before being
            // reset.
            case Stopped:
              if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
              if (seekBar != null) seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              // The title is blanked only when it holds a real title; the no_track message is left
              // in place.
              if (statusText != null && !statusText.equals(Audio314159.this.getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            // Entering Playing re-reads duration and position and starts the once-a-second
            // progress updates through updateSeekBar.
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              break;
            // Paused shows the play button and makes the elapsed-time label blink until the next
            // state change stops it.
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) blinkTimer.start();
              break;
            default:
              break;
          }
          // Rows display per-track playback state, so the whole list is redrawn after each state
          // change.
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();

        } else if ("com.E.L.I.lab.dev3939.andapps072.broadcast.POSITION_CHANGED".equals(action)) {
          // The position is in the same unit as getDuration, which updateSeekBar uses as the bar's
          // maximum, so it can be set as progress directly.
          if (seekBar != null) {
            int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps072.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }

        } else if ("com.E.L.I.lab.dev3939.andapps072.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // An empty text becomes the no_track message. A non-empty text that arrives while the
          // service is stopped blanks a real title, following the same rule as the Stopped branch.
          String playingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.NOW_PLAYING_TEXT");
          if (playingText == null || playingText.length() == 0) {
            playingText = Audio314159.this.getString(R.string.no_track);
          } else {
            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(Audio314159.this.getString(R.string.no_track))) {
                playingText = "";
              }
            }
          }
          setTrackTitle(playingText);

        } else if (!"com.E.L.I.lab.dev3939.andapps072.broadcast.TRACK_CHANGED".equals(action)
          && "com.E.L.I.lab.dev3939.andapps072.broadcast.ERROR".equals(action)) {
          // Only ERROR reaches this branch; TRACK_CHANGED is registered in onStart but matches
          // none of these branches. A null message leaves the title unchanged.
          final String data = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.ERROR_MESSAGE");
          if (data != null) {
            setTrackTitle(data);
          }
        }
      }
    }
  }

  private static boolean firstRun = true;
  /**
   * primaryColor and secondaryColor start with a fixed default and are replaced by applyTheme,
   * which onCreate and onToolbarSwatchReady call. toolbarColor is set only from a toolbar swatch.
   */
  private int primaryColor = 0xdfffffff, toolbarColor, secondaryColor = 0xdfffffff;            private Playlist playlist;
  private PlayerType playerType = PlayerType.STREAM;
  private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
  ///////////////////////////////////////////////////////////////////////////////
  void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageButton = (ImageButton) Audio314159.this.findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(Audio314159.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageButton.setImageDrawable(Audio314159.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  /**
   * Applies the mode to both the activity's list and the service's list, then updates the icon,
   * persists the mode and shows the optional toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }
    Playlist current = (audioService != null ? audioService.getPlaylist() : null);
    if (current != null) {
      current.shuffleMode = shuffleMode;
      // When both fields point to one object, as after onServiceConnected adopts the service's
      // list, the first shuffle already leaves hasSameOrder true, so the list is not shuffled a
      // second time.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !current.hasSameOrder(playlist))) current.shuffle();
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, shuffleMode.name());
        // commit writes synchronously, so a loadShuffleMode call right after, such as the next
        // button tap or onPrepareOptionsMenu, reads the new value.
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
  ///////////////////////////////////////////////////////////////////////////////
  void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) Audio314159.this.findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    // The service receives the mode directly, unlike shuffle, which is set on its playlist object;
    // the activity's list and the stored preference follow.
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.repeatMode = repeatMode;
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
  ///////////////////////////////////////////////////////////////////////////////
  private void showConfirmDialog(String msg,
    DialogInterface.OnClickListener clickListener,
    DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by its which argument; Back or a tap
    // outside goes to the cancel listener.
    new AlertDialog.Builder(this)
      .setMessage(msg)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }
  ///////////////////////////////////////////////////////////////////////////////
  private static String getEventPrefix() {
    // Produces "audio_event": "Audio" lower-cased to "audio", plus the suffix.
    return "Audio".toLowerCase() + "_event";
  }
  ///////////////////////////////////////////////////////////////////////////////
  private boolean isNewHtml(String html) {
    // A null value counts as not new. Otherwise the value is new unless it equals the last stream
    // recorded as having no info.
    return (html != null && !html.equals(lastBadHtml));
  }
  ///////////////////////////////////////////////////////////////////////////////
  private void startRefreshAnimation() {
    // Before the options menu exists there is no refresh item, so the request is remembered in
    // startProgressPending and replayed by onCreateOptionsMenu.
    if (refreshItem != null) {
      refreshItem.expandActionView();
      startProgressPending = false;
    } else {
      startProgressPending = true;
    }
  }
  ///////////////////////////////////////////////////////////////////////////////
  private void stopRefreshAnimation() {
    // Clearing the pending flag also keeps a later menu creation from starting an animation that
    // was meant to have ended.
    if (refreshItem != null) {
      refreshItem.collapseActionView();
    }
    startProgressPending = false;
  }
  ///////////////////////////////////////////////////////////////////////////////
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  /**
   * Only a telephony manager that reports PHONE_TYPE_NONE makes this false; a missing manager
   * counts as a phone. It gates both the ringtone menu entry and the ringtone action.
   */
  private boolean isPhone() {
    boolean result = true;
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) result = false;
    return result;
  }
  /**
   * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
   * any other value, so callers must pass one of those three.
   */
  private String getTypeLabel(int type) {
    String result;
    switch (type) {
      case android.media.RingtoneManager.TYPE_RINGTONE:
        result = getString(R.string.ringtone);
        break;
      case android.media.RingtoneManager.TYPE_NOTIFICATION:
        result = getString(R.string.notification_sound);
        break;
      case android.media.RingtoneManager.TYPE_ALARM:
        result = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return result;
  }
  ///////////////////////////////////////////////////////////////////////////////
  void setTotalTimeText(String text) {
    // The text views are found lazily and cached; onStop and playTrack null titleView so it is
    // looked up again and the title is refreshed.
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(text);
  }
  void setCurrentTimeText(String text) {
    if (Audio314159.this.currentTimeView == null)
      Audio314159.this.currentTimeView = (TextView) Audio314159.this.findViewById(R.id.time_current);
    if (Audio314159.this.currentTimeView != null) Audio314159.this.currentTimeView.setText(text);
  }
  /**
   * statusText is kept before the view is touched, so the value is saved and compared even when
   * the title view cannot be found.
   */
  void setTrackTitle(String text) {
    statusText = text;
    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) titleView.setText(text);
  }
  /**
   * blinkState flips on each tick, so the elapsed-time label alternates between visible and
   * invisible while paused.
   */
  private TextView totalTimeView, currentTimeView;  private boolean blinkState = false;
  /**
   * The timer runs this toggle; it is started on Paused and stopped on Preparing, Playing and
   * Stopped, where the label is forced back to visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (Audio314159.this.currentTimeView != null) {
        if (Audio314159.this.blinkState)
          Audio314159.this.currentTimeView.setVisibility(View.VISIBLE);
        else
          Audio314159.this.currentTimeView.setVisibility(View.INVISIBLE);
        Audio314159.this.blinkState = !Audio314159.this.blinkState;
      }
    }
  });
  /**
   * Created with the activity on the main thread, so runnables posted here run on that thread
   * after the current callback returns. pauseButton and playButton are found lazily and their
   * visibility is swapped by updatePlayPauseButtons.
   */
  private final Handler handler = new Handler();        private ImageButton pauseButton, playButton;
  
  /**
   * One Toast is reused, so quick taps on shuffle or repeat replace the message instead of
   * queueing several toasts.
   */
  private Toast toast = null;
  private void showToast(String s) {
    if (s != null && s.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(s);
        toast.show();
      }
    }
  }
  /**
   * From API 23 changing system settings needs the user's grant, checked with
   * Settings.System.canWrite; older versions are treated as granted.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
  }
  /**
   * They carry the chosen action (a permission code) and track position across the settings screen
   * and the permission dialogs; -1 means nothing pending, and each exit path resets both.
   */
  private int pendingRequestCode = -1, pendingPosition = -1;
  /**
   * Stores the action, asks for confirmation, and on OK opens the system screen for this package's
   * write-settings permission. The answer comes back in onActivityResult under
   * REQUEST_CODE_WRITE_SETTINGS.
   */
  private void requestWriteSettingsPermission(final int type, final int position) {
    this.pendingRequestCode = type;
    this.pendingPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps072"));
              // The settings screen returns to onActivityResult, which checks canWriteSettings
              // again and continues with requestStoragePermission.
              Audio314159.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              Audio314159.this.pendingRequestCode = -1;
              Audio314159.this.pendingPosition = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          Audio314159.this.pendingRequestCode = -1;
          Audio314159.this.pendingPosition = -1;
        }
      });
  }
  /**
   * Three outcomes: if storage access is already granted the ringtone action runs at once; if a
   * rationale is due, a confirmation dialog comes first; otherwise the system request is sent with
   * the permission code as request code, to be answered in onRequestPermissionsResult.
   */
  private void requestStoragePermission(final int type, final int position) {
    this.pendingRequestCode = type;
    this.pendingPosition = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // pendingRequestCode still holds the code stored above, so the request code
                  // matches one of the cases in onRequestPermissionsResult.
                  ActivityCompat.requestPermissions(Audio314159.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio314159.this.pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  Audio314159.this.pendingRequestCode = -1;
                  Audio314159.this.pendingPosition = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              Audio314159.this.pendingRequestCode = -1;
              Audio314159.this.pendingPosition = -1;
            }
          });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // The stored code selects the ringtone type; with an unknown code the default branch does
      // nothing and the pending state is simply cleared.
      switch (this.pendingRequestCode) {
        case PERMISSION_CODE_RINGTONE:
          setAsRingtoneType(this.pendingPosition, android.media.RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_CODE_NOTIFICATION:
          setAsRingtoneType(this.pendingPosition, android.media.RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_CODE_ALARM:
          setAsRingtoneType(this.pendingPosition, android.media.RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      this.pendingRequestCode = -1;
      this.pendingPosition = -1;
    }
  }
  /**
   * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
   * for ringtone type a phone. Each failed check shows its own long toast; when all pass, item,
   * folder and type go to SetRingtoneService.
   */
  private void setAsRingtoneType(int position, int type) {
    boolean storageAvailable = "mounted".equals(Environment.getExternalStorageState());
    if (storageAvailable) {
      if (playlist != null) {
        // An out-of-range position yields a null item and the error_could_not_get_selected_item
        // toast instead of an exception.
        AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
        if (item != null) {
          if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
          } else if (!isPhone() && type == android.media.RingtoneManager.TYPE_RINGTONE) {
            // Devices that report no phone type cannot take a ringtone; notification and alarm
            // sounds are still allowed.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_CODE_RINGTONE:
        // An empty grantResults array, as when the request is interrupted, counts as a denial and
        // nothing runs.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneType(this.pendingPosition, android.media.RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case PERMISSION_CODE_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneType(this.pendingPosition, android.media.RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PERMISSION_CODE_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneType(this.pendingPosition, android.media.RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending state is cleared after every result, including codes passed to super, so a later
    // grant cannot act on an old selection.
    this.pendingRequestCode = -1;
    this.pendingPosition = -1;
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS:
        // The result code is not used; canWriteSettings is checked again, so only an actual grant
        // continues the chain to the storage permission.
        if (canWriteSettings()) {
          // Both values must still be set, since a dialog cancel or a denial may already have
          // cleared them.
          if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
            requestStoragePermission(this.pendingRequestCode, this.pendingPosition);
          }
        } else {
          this.pendingRequestCode = -1;
          this.pendingPosition = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio314159_activity_title);
    // The control panel is inflated before any findViewById below, since the buttons, seek bar and
    // labels live in that layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with the id given in its own layout, since no inflated id
      // is assigned to replace it.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) stub.setVisibility(View.GONE);        // could not inflate; hide the stub
    }
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) repeatButton.setOnClickListener(this);
    // recycler must exist in audio_main: it is used without a null check here and in refreshList,
    // playTrack and the click handlers.
    recycler = (RecyclerView) findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);
    // Resolved once and kept, since share text uses the app name whenever no track title is
    // available.
    if (appNameId == -1) appNameId = AppInfo.getAppNameResId(this);
    boolean trackInfoPending = false;

    // Restores track-info, title and refresh-action state; the keys must match the ones written in
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) trackInfoPending = true;
      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Writing the saved title back through setTrackTitle also puts statusText and the title view
      // back in step.
      if (statusText != null) setTrackTitle(statusText);
      startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Only a fresh creation may auto-play; recreation after rotation must not restart playback.
    initialLoad = (savedInstanceState == null);
    // While the manager is already loading or expanding, no second request is started; the else
    // branch shows its last playlist and waits for its broadcast.
    if (!Audio314159_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
        Playlist.isExpandable(this, R.array.Audio314159_track_types, R.array.Audio314159_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Example: on a fresh start nothing is pending, so the load gets a maximum age of
        // 86,400,000 ms (24 × 60 × 60 × 1000, one day). After recreation with the info dialog open
        // or pending, it gets 0.
        boolean deferred = !(showingTrackInfo || trackInfoPending);
        loadPlaylist(deferred ? 24 * 60 * 60 * 1000L : 0L);
      } else {
        // A playlist that is not expandable is built directly from the four resource arrays with
        // the stored modes, and shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same key is given to the builder in expandPlaylist; both places must use one value.
        builder.key = "Audio314159/playlist_655400_57219_314159";
        builder = builder.fromResources(this, R.array.Audio314159_track_files, R.array.Audio314159_track_titles, R.array.Audio314159_track_descriptions, R.array.Audio314159_track_types);
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = Audio314159.this.getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else {
      // Until the manager's broadcast arrives, the list shows the playlist it last loaded.
      playlist = Audio314159_PlaylistManager.getCurrentPlaylist();
      refreshList();
      // On recreation the saved expandable flag restored above is kept; only a fresh start checks
      // the resource arrays again.
      if (savedInstanceState == null) {
        playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio314159_track_types, R.array.Audio314159_track_files);
        needRefreshAction = playlistExpandable;
      }
      // An expansion already in progress shows the refresh animation, which is replayed once the
      // menu exists if needed.
      if (Audio314159_PlaylistManager.isExpanding(this)) startRefreshAnimation();
    }
    // The hardware volume keys then change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // main content advertising
    AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    final Display defaultDisplay = ((WindowManager) Audio314159.this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) rotation = defaultDisplay.getRotation();
    // -1 asks applyTheme to take its colors from the toolbar theme.
    applyTheme(-1);
  }
  private int rotation = -1;
  protected LinearLayoutManager layoutManager;
  @Override
  protected void onUserLeaveHint() {
  }
  /**
   * A color of -1 means resolve the primary color from the toolbar theme's text color. An opaque
   * white argument, whose int value is -1, takes that path too.
   */
  private void applyTheme(int color) {
    if (color == -1) {
      int toolbarLayout = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarLayout != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarLayout));
      }
    } else {
      primaryColor = color;
    }
    // The secondary color falls back to the primary one when the theme has no toolbar style;
    // otherwise it is the theme's tint derived from the primary color.
    secondaryColor = primaryColor;
    int toolbarLayout = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarLayout != 0) secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarLayout), primaryColor);
    ImageView v = (ImageView) findViewById(R.id.play);
    if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    v = (ImageView) findViewById(R.id.pause);
    if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    TextView t = (TextView) findViewById(R.id.track_title);
    if (t != null) t.setTextColor(primaryColor);
    t = (TextView) findViewById(R.id.time_current);
    if (t != null) t.setTextColor(primaryColor);
    v = (ImageView) findViewById(R.id.prev);
    if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    v = (ImageView) findViewById(R.id.next);
    if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    v = (ImageView) findViewById(R.id.indicator_shuffle);
    if (v != null) v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    v = (ImageView) findViewById(R.id.indicator_repeat);
    if (v != null) v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    t = (TextView) findViewById(R.id.time_total);
    if (t != null) t.setTextColor(primaryColor);
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }
  /**
   * A primary of -1 means no swatch color, so the control panel background is left as it is; the
   * text color is applied either way.
   */
  @Override
  protected void onToolbarSwatchReady(int primary, int text) {
    if (primary != -1) {
      toolbarColor = primary;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyTheme(text);
  }
  /**
   * The pause button shows only while the service is playing this activity's list. For example,
   * while another screen's list plays, this screen shows the play button.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean busy = (isPlaying && isPlayingPlaylist());
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setVisibility((busy ? View.GONE : View.VISIBLE));
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setVisibility((busy ? View.VISIBLE : View.GONE));
  }
  private boolean isPlayingPlaylist() {
    // True when the service is bound and its list isSameAs this one, whatever the playback state;
    // the broadcast receiver, seek bar and prev/next handling all depend on it.
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }
  // Syncs the cache state of each playlist track with the cached files and the player state.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set before execute; doInBackground reads the activity's fields from the background thread.
     */
    Audio314159 activity;
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean dataChanged = false;
      // Both the playlist and the cache service are needed; otherwise the task reports no change
      // and the list is not redrawn.
      if (activity.playlist != null && activity.cacheService != null) {
        // Downloaded flags survive only while caching is enabled. Queued items are started only
        // when CachePrefs.isStorageAvailable is true.
        final boolean cachingEnabled = CachePrefs.isCachingEnabled();
        final boolean autoDownload = CachePrefs.isStorageAvailable();
        if (activity.audioService != null) {  // verify playing tracks
          final boolean tracksMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the lists differ, an empty item stands in. Every later use of isCurrentSong also
          // needs tracksMatch, so no track is treated as current.
          AudioItem playingItem = (tracksMatch ? activity.audioService.getCurrentItem() : AudioItem.empty());
          final int maxTracks = activity.playlist.size();
          for (int i = 0; i < maxTracks && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            // Null items are skipped so one gap in the list does not stop the sync of the rest.
            if (item == null) continue;
            final String uri = item.uri;
            final boolean isCurrentSong = item.isSameAs(playingItem);
            if (activity.cacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.cacheService.getItem(uri);
              if (cacheItem.downloaded) {
                // A downloaded mark is dropped when caching is off or its file is missing, and the
                // row is redrawn afterwards.
                if (!cachingEnabled || !activity.cachedFileExists(uri)) {
                  activity.cacheService.setDownloaded(uri, false);
                  dataChanged = true;
                }
              }
              CacheItem.CacheState status = cacheItem.state;
              // A queued, downloadable, non-live track starts downloading, with the same flags as
              // the context menu's download-only action.
              if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.source.isLiveStream()) {
                  activity.cacheService.startDownload(item.uri, false, false);
                }
              } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)) {
                // A leftover PLAYING or STREAMING mark on a track that is no longer current is
                // reset to STOPPED.
                if (!tracksMatch || !isCurrentSong) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  dataChanged = true;
                }
              }
            }
            // The current track's mark follows the service: STREAMING or PLAYING while playing,
            // PAUSED while paused. A stopped service leaves the mark unchanged.
            if (tracksMatch && isCurrentSong) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                }
                dataChanged = true;
              } else if (activity.audioService.isPaused()) {
                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                dataChanged = true;
              }
            }
          }
        } else {
          // Without a playback service only the downloaded flags are checked; playing marks are
          // left as they are.
          final int maxTracks = activity.playlist.size();
          for (int i = 0; i < maxTracks && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;
            final String uri = item.uri;
            if (activity.cacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.cacheService.getItem(uri);
              if (cacheItem.downloaded) {
                if (!cachingEnabled || !activity.cachedFileExists(uri)) {
                  activity.cacheService.setDownloaded(uri, false);
                  dataChanged = true;
                }
              }
            }
          }
        }
      }
      // The boxed flag is unboxed in onPostExecute to decide whether the list is redrawn.
      return new Boolean(dataChanged);
    }

    @Override
    protected final void onCancelled() { }
    @Override
    protected final void onPostExecute(Object result) {
      Boolean refreshList = (Boolean) result;
      // A cancelled task never redraws the list, even when it already found changes.
      if (!isCancelled() && refreshList && activity.recycler != null) {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }
  ///////////////////////////////////////////////////////////////////////////////
  private void saveListPosition() {
    // The first fully visible row is stored so refreshList can scroll back to it after the list is
    // rebuilt.
    if (layoutManager != null) {
      int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      // `findFirstCompletelyVisibleItemPosition` returns NO_POSITION when no row is fully visible.
      // Position 0 is stored instead.
      if (listPosition == RecyclerView.NO_POSITION) listPosition = 0;
      // getPreferences is private to this activity, unlike the PREFS_NAME file that holds the
      // shuffle and repeat modes.
      SharedPreferences preferences = Audio314159.this.getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          // listIndex is what refreshList reads back; the player state and current index are
          // stored beside it.
          editor.putInt("listIndex", listPosition);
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
   * loadTask holds the running CacheSyncTask so onStop can cancel it.
   */
  private CacheRequest cacheStateHolder;   private CacheSyncTask loadTask;
  ///////////////////////////////////////////////////////////////////////////////
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu is shaped by flags: the share item is shown as an action or removed, and the
    // refresh item is kept only when the playlist can be expanded.
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuShown) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      // refreshItem is kept so the refresh animation can be started and stopped; a start requested
      // before the menu existed is replayed here.
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressPending) startRefreshAnimation();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // These are managed dialogs: each is created once per id and cached, and onPrepareDialog runs
    // before every show.
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // infoView is created once with the dialog and filled again by onPrepareDialog, which also
        // reads it in onSaveInstanceState.
        infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(infoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).create();
        break;
      // The loading dialog only shows a spinner; the lookup itself is started in onPrepareDialog
      // when the dialog is shown.
      case DIALOG_LOADING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling stops the lookup and removes the cached dialog, so the next show creates
            // it anew and starts a fresh lookup.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_LOADING_TRACK_INFO);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Each section below follows one rule: heading, divider line and text are shown for
      // non-empty data and hidden otherwise.
      if (showingTrackInfo && infoView != null) {
        TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title still fills the row, with the track_has_no_title text.
          if (infoTitle != null && infoTitle.length() > 0)
            titleText.setText(infoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        }
        View heading = infoView.findViewById(R.id.artist_heading);
        View line = infoView.findViewById(R.id.artist_line);
        TextView text = (TextView) infoView.findViewById(R.id.artist_text);
        if (infoArtist != null && infoArtist.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(infoArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
        heading = infoView.findViewById(R.id.album_heading);
        line = infoView.findViewById(R.id.album_line);
        text = (TextView) infoView.findViewById(R.id.album_text);
        if (infoAlbum != null && infoAlbum.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(infoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
        heading = infoView.findViewById(R.id.year_heading);
        line = infoView.findViewById(R.id.year_line);
        text = (TextView) infoView.findViewById(R.id.year_text);
        if (infoYear != null && infoYear.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(infoYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
        heading = infoView.findViewById(R.id.shoutcast_heading);
        line = infoView.findViewById(R.id.shoutcast_line);
        text = (TextView) infoView.findViewById(R.id.shoutcast_text);
        if (infoShoutcast != null && infoShoutcast.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(infoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
        heading = infoView.findViewById(R.id.description_heading);
        line = infoView.findViewById(R.id.description_line);
        text = (TextView) infoView.findViewById(R.id.description_text);
        if (infoDescription != null && infoDescription.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(infoDescription);
            text.setVisibility(View.VISIBLE);
            // The scroll position is posted to run after the dialog's views are laid out; a scroll
            // before layout would have no content height to scroll into.
            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
            if (scrollView != null) scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, infoScrollY);
              }
            });
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_LOADING_TRACK_INFO) {
      // Showing this dialog is what starts a lookup; the track comes from pendingItem, set by the
      // context menu or restored after recreation.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.source.isLiveStream()) {
          // A stream already recorded as having no info skips the fetch and shows the dialog at
          // once with the title and description only.
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            HtmlTrackInfoTask.DownloadListener infoCallback = new HtmlTrackInfoTask.DownloadListener() {
              @Override
              public void onResult(ShoutcastInfo info) {
                // An empty result is compared by identity with ShoutcastInfo.empty(); either way
                // the dialog is shown.
                if (info == null || info == ShoutcastInfo.empty()) {
                  // remember the stream so its info is not fetched again
                  lastBadHtml = item.uri;
                }
                showShoutcastInfo(item, info);
              }
              @Override
              public void onError(String url, int code) {
                // Codes -1 and -3 also mark the url as bad; other error codes leave it open to a
                // later fetch.
                if (code == -1 || code == -3) lastBadHtml = url;
              }
            };
            HtmlTrackInfoTask task = new HtmlTrackInfoTask(infoCallback);
            pendingTask = task;
            task.execute(new String[]{item.uri});
          } else {
            showShoutcastInfo(item, ShoutcastInfo.empty());
          }
        } else {
          pendingItem = item;
          // Non-live tracks go through a metadata callback built from this activity and the item.
          MetadataCallback infoCallback = new Audio314159$17(this, item);
          if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(infoCallback);
            pendingTask = task;
            try {
              String fileName = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
              // leaves "a.mp3".
              String path = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
              // When the asset cannot be opened as a file descriptor, the dialog falls back to the
              // title and description with the other fields empty.
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              // Posted so the dialog swap runs after this onPrepareDialog call returns.
              if (handler != null) handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_LOADING_TRACK_INFO);
                  infoTitle = item.title;
                  infoArtist = "";
                  infoAlbum = "";
                  infoYear = "";
                  infoShoutcast = "";
                  infoDescription = item.description;
                  infoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
          } else {
            StreamMetadataTask task = new StreamMetadataTask(infoCallback);
            pendingTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      } else {
        // With nothing pending there is no lookup to run, so the spinner is removed right after it
        // appears.
        if (handler != null) handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_LOADING_TRACK_INFO);
          }
        });
      }
    }
  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        // The checks come from the stored preferences, the same source the icons use, so menu and
        // icons agree.
        item = sub.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) item.setChecked(true);
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        int resId;
        switch (repeatMode) {
          case OFF:
            resId = R.id.repeat_mode_off;
            break;
          case ALL_TRACKS:
            resId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            resId = R.id.repeat_mode_single;
            break;
          default:
            resId = R.id.repeat_mode_off;
            break;
        }
        item = sub.findItem(resId);
        if (item != null) item.setChecked(true);
      }
    }
    // Any value other than the three named modes checks the OFF entry.
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Shuffle selections leave handled false, so super.onOptionsItemSelected also receives them.
    boolean handled = false;
    switch (item.getItemId()) {
      // This option only shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.share:
        // The share text prefers the service: its now-playing title, if it is a real title, plus
        // the item uri when the item has a location. Otherwise titleFor describes the list's
        // current item, and the app name is the last fallback.
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          final String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.hasLocation()) {
            if (text.length() > 0) text += " ";
            text += item2.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem item2 = playlist.getCurrentItem();
          text = titleFor(item2);
        }
        // Example: with no service track and no current index, the text is the listening_to
        // message with the app name.
        if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getAppName(Audio314159.this, appNameId));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved first so that refreshList, run by the EXPANDED broadcast, can
        // scroll back to it.
        saveListPosition();
        expandPlaylist();
        getEventPrefix();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_all:
        // The repeat choices need a playlist; without one they fall through to super.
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
      case R.id.stop:
        // Stopping goes to the service as a start intent carrying its stop action, not through a
        // direct call.
        if (audioService != null) {
          Intent broadcastIntent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
          startService(broadcastIntent);
        }
        handled = true;
        break;
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The rules here match onCreateTrackContextMenu: the item id is the track position and the
    // group id is the action.
    int position = item.getItemId();
    // Context menu items carry the track position as their item id and the action as their group
    // id (see `onCreateTrackContextMenu`). An id of -1 means the item has no track.
    final boolean valid = (position != -1);
    if (valid) {
      // Groups 1–4 and 6 match the entries added in onCreateTrackContextMenu; the others are
      // download (11 with autoplay, 12 without), cancel (13), play (14, 15), pause (16), stop
      // (17), rewind (18) and delete (19).
      switch (item.getGroupId()) {   // execute action:
        case 1:
          if (ringtoneEnabled) {
            // The write-settings grant is checked first, then storage. Without write access, the
            // settings screen comes first and onActivityResult carries on to
            // requestStoragePermission.
            if (canWriteSettings()) {
              requestStoragePermission(PERMISSION_CODE_RINGTONE, position);
            } else {
              requestWriteSettingsPermission(PERMISSION_CODE_RINGTONE, position);
            }
          }
          // The item counts as handled even when the action is disabled, so it never reaches
          // super.
          return true;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(PERMISSION_CODE_NOTIFICATION, position);
            } else {
              requestWriteSettingsPermission(PERMISSION_CODE_NOTIFICATION, position);
            }
          }
          return true;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(PERMISSION_CODE_ALARM, position);
            } else {
              requestWriteSettingsPermission(PERMISSION_CODE_ALARM, position);
            }
          }
          return true;
        case 4:
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem item2 = playlist.getItem(position);
              if (item2 != null) {
                String text = titleFor(item2);
                if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getAppName(Audio314159.this, appNameId));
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
          return true;
        case 6:
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null) {
              item2.source.isLiveStream();
              // Setting pendingItem before showDialog matters: onPrepareDialog of the loading
              // dialog reads it to start the lookup.
              pendingItem = item2;
              showDialog(DIALOG_LOADING_TRACK_INFO);
            }
          }
          return true;
        case 11:
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
              // A bound cache service is called directly; otherwise a DOWNLOAD intent starts
              // AudioCacheService with the uri and an autoplay flag.
              if (cacheService != null) {
                cacheService.startDownload(item2.uri, false, true);
              } else {
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", item2.uri);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventPrefix();
              getActivityTitleForAnalytics();
            }
          }
          return true;
        // Same as the download action above, but with autoplay off.
        case 12:
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
              if (cacheService != null) {
                cacheService.startDownload(item2.uri, false, false);
              } else {
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", item2.uri);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          return true;
        case 13:
          if (playlist != null && cacheService != null) {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null) {
              cacheService.cancelDownload(item2.uri);
            }
          }
          return true;
        case 14:
        case 15:
          // Both play groups behave alike: make the position current and play it through
          // playTrack.
          playTrack(position);
          getEventPrefix();
          getActivityTitleForAnalytics();
          return true;
        case 16:
          if (audioService != null && playlist != null) {
            // Pause acts only on the track that is current in the service's copy of this list; for
            // any other row it does nothing.
            boolean isSelected = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
            if (isSelected) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          return true;
        case 17:
          if (audioService != null && playlist != null) {
            boolean isSelected = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
            if (isSelected) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          return true;
        // Rewinding the current track seeks the player to 0 and clears its cached progress. For
        // any other track only the cached progress is cleared, which needs the cache service.
        case 18:
          if (audioService != null && playlist != null) {
            boolean changed = false;
            boolean isSelected = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
            if (isSelected) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(position), 0);
              changed = true;
            }
            // The list is redrawn only when progress was actually reset.
            if (changed) {
              RecyclerView.Adapter adapter = recycler.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
          return true;
        case 19:
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null) {
              if (cacheService != null) {
                cacheService.deleteItem(item2.uri);
              } else {
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", item2.uri);
                startService(intent);
              }
            }
          }
          return true;
      }
    }
    // A position of -1 and any unknown group go to super.
    return super.onContextItemSelected(item);
  }
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      Intent broadcastIntent;
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands this list to the service and starts at its current index, or 0 when there
          // is no playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          broadcastIntent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
          int trackNumber = (playlist != null ? playlist.getCurrentIndex() : 0);
          broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.TRACK_INDEX", trackNumber);
          broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.PLAYER_TYPE", 0);
          startService(broadcastIntent);
          getEventPrefix();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service plays this list it changes track itself. Otherwise only the playlist's
        // cursor moves and the list redraws, with no playback.
        if (isPlayingPlaylist()) {
          broadcastIntent = new Intent(audioService.getPreviousAction(),
            null, this, audioService.getClass());
          startService(broadcastIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          broadcastIntent = new Intent(audioService.getNextAction(),
            null, this, audioService.getClass());
          startService(broadcastIntent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // The toggle reads the stored mode, not the playlist's, so it agrees with the icon and the
        // menu.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // Each tap moves one step through the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, with a
        // toast naming the new mode.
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
  @Override
  public final void onTrackSelected(int position) {  // Play the selected track from the list.
    // Negative positions, such as a row no longer bound to the adapter, are ignored.
    if (position >= 0) {
      playTrack(position);
      getEventPrefix();
      getActivityTitleForAnalytics();
    }
  }
  private void playTrack(int position) {
    // The cursor moves even when nothing can play, so the list still shows the selection.
    if (playlist != null) playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    // The item comes from the adapter, so nothing plays until refreshList has set one up; the same
    // holds while the service is not bound.
    AudioItem item = (adapter != null ? adapter.getItem(position) : null);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent broadcastIntent = new Intent(audioService.getPlayAction(),
        null, this, audioService.getClass());
      broadcastIntent
        .putExtra("com.E.L.I.lab.dev3939.andapps072.extra.TRACK_INDEX", position);
      // The play request goes out as a start intent carrying the track index; auto-start is turned
      // off first so the service does not begin on its own.
      startService(broadcastIntent);
      // Nulling titleView makes updateSeekBar fetch the title again from the service's now-playing
      // text.
      titleView = null;
      // If the service is not bound yet, binding with the same intent lets onServiceConnected
      // finish the setup; when bound, the seek bar is refreshed now.
      if (!serviceBound) {
        serviceStarted = true;
        bindService(broadcastIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving in onPause keeps the scroll row even when the activity is then destroyed without
    // onStop handling.
    saveListPosition();
    retainedInstance = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The running lookup is cancelled so its result cannot post dialogs to a destroyed activity.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    // When state is saved, it is saved before onDestroy, so clearing pendingItem here does not
    // lose a lookup that should be restored.
    pendingItem = null;
    audioService = null;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are reloaded on return. A stored EXPANDED status triggers a new
    // expansion, and SAVED a load with a one-day maximum age.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio314159_PlaylistManager.getStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  private boolean retainedInstance;
  /**
   * retainedInstance is set here and cleared again in onPause.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The item is written only when a lookup is pending, so restoring leaves pendingItem null
    // otherwise.
    if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);  // save pending item
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is saved only while the dialog is showing; otherwise the key is absent and
    // restore uses 0.
    if (showingTrackInfo && infoView != null) {
      View scrollView = infoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        infoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    outState.putString("TrackInfoShoutcast", infoShoutcast);
    outState.putString("TrackInfoDescription", infoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // read the player type from the podcast preferences
    this.playerType = PodcastPreferences.getPlayerType(this);
    // The flag is set before binding, so a second onStart or a playTrack call before the
    // connection completes does not bind again.
    if (!this.serviceBound && !this.serviceStarted) {
      this.serviceStarted = true;
      // The binding intent carries a START action and a player type of 0.
      Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on each start without a flag, matching the unconditional unbind
    // in onStop.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    // register playback service receiver
    if (this.serviceReceiver == null) {
      // Only the five playback broadcasts are registered; each receiver is created once per start
      // and released in onStop.
      IntentFilter filter = new IntentFilter(
        "com.E.L.I.lab.dev3939.andapps072.broadcast.STATE_CHANGED");
      filter
        .addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter
        .addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.POSITION_CHANGED");
      filter
        .addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.TRACK_CHANGED");
      filter
        .addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.serviceReceiver = new AudioServiceReceiver();
      if (this.serviceReceiver != null) {
        registerReceiver(serviceReceiver, filter);
      }
    }
    // register set ringtone service receiver
    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.RINGTONE_SET");
      filter
        .addAction("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    // register playlist manager receiver
    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    // Refreshes the seek bar from the service if it is still bound from before; otherwise it is
    // disabled until onServiceConnected.
    updateSeekBar();
  }
  @Override
  protected void onStop() {
    super.onStop();
    // An expandable list is saved when the screen leaves view, unless the manager is already
    // saving or expanding.
    if (playlistExpandable && !Audio314159_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
    // The sync task is cancelled before the cache service is nulled below, since it reads that
    // field on its worker thread.
    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    // unbind the playback service:
    if (serviceBound || serviceStarted) {
      // Either flag means bindService was called, so unbinding is valid even if the connection has
      // not completed yet.
      unbindService(playbackConnection);
      serviceBound = false;
      serviceStarted = false;
    }
    unbindService(cacheConnection);
    cacheBound = false;
    cacheService = null;
    if (serviceReceiver != null) {
      unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The cached views are dropped so they are looked up fresh on return. A null seekBar also ends
    // the progressUpdater chain.
    titleView = null;
    seekBar = null;
    // The animation is stopped because a broadcast that would stop it later cannot arrive once the
    // receivers are unregistered.
    stopRefreshAnimation();
  }
  /**
   * initialLoad allows one auto-play after a fresh creation. startProgressPending holds an
   * animation request made before the menu existed, and needRefreshAction keeps the refresh item
   * in the menu.
   */
  boolean playlistExpandable, initialLoad;                 boolean startProgressPending;  boolean needRefreshAction;

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // LOADED and EXPANDED both replace the playlist and restore the stored modes; LOADED also
      // saves, and EXPANDED stops the refresh animation.
      String action = intent.getAction();
      // updates the current playlist and calls refreshList()
      if ("com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced: the service takes the new list only if it had
        // none or was playing the old list of this screen.
        boolean updateService = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // The stored modes win over any modes carried by the loaded list.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist list = Audio314159_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Carries the service's current track and state into the new list before it is shown and
          // handed over.
          updateSetCurrent(playlist);
          refreshList();
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());
          // Only a load is saved here; expandPlaylist already asks the manager to save after
          // expanding.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // A paused service on this list makes the time label blink, as in onServiceConnected.
          if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) blinkTimer.start();
          }
        }
      } else if ("com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed load falls back to building the list anew through expansion.
        expandPlaylist();
      } else if ("com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist list = Audio314159_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateSetCurrent(playlist);
          refreshList();
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
      } else if ("com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.broadcast.ERROR".equals(action)) {
        String errorData = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.STATUS");
        if (errorData != null) {
          // valueOf throws on an unknown name. Only ERROR_EXPANDING has an effect: it stops the
          // refresh animation.
          PlaylistStatus error = PlaylistStatus.valueOf(errorData);
          switch (error) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  protected RecyclerView recycler;  private MenuItem refreshItem;

  /**
   * These static helpers give outside callbacks access to the activity's private track-info state.
   */
  static void showTrackInfo(Audio314159 activity, AudioItem item, ShoutcastInfo info) {
    activity.showShoutcastInfo(item, info);
  }
  /** Drops the running lookup and the pending item, and clears the info fields. */
  static void clearTrackInfo(Audio314159 activity) {
    if (activity.pendingTask != null) activity.pendingTask.cancel(true);
    activity.pendingTask = null;
    activity.pendingItem = null;
    // The fields are emptied, not nulled, and onPrepareDialog treats both the same: an empty
    // section is hidden.
    activity.infoTitle = activity.infoArtist = activity.infoAlbum = activity.infoYear = "";
    activity.infoShoutcast = activity.infoDescription = "";
  }
  /** A new lookup starts the dialog at the top; onPrepareDialog fills the views from the fields. */
  static void refreshInfoViews(Audio314159 activity) {
    activity.infoScrollY = 0;
  }
  /** Scrolls the info view back to the top before the dialog is shown again. */
  static void updateInfoLayout(Audio314159 activity) {
    if (activity.infoView != null) activity.infoView.scrollTo(0, 0);
  }
  private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
    // Pending state is cleared at once, so a save made before the posted runnable runs does not
    // restart a finished lookup.
    pendingTask = null;
    pendingItem = null;
    // The dialog work is posted to the main-thread handler, whatever thread delivered the result.
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_LOADING_TRACK_INFO);
          fillShoutcastInfo(item, info);
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
    // An empty result is recognised by identity and shows only the title with an empty stream
    // section.
    if (info != null && info != ShoutcastInfo.empty()) {
      final String separator = System.getProperty("line.separator");
      // Example: title "Radio" with description "Jazz" becomes "Radio", two line separators, then
      // "Jazz".
      if (info.getDescription().length() > 0) {
        infoTitle = item.title + separator + separator + info.getDescription();
      } else {
        infoTitle = item.title;
      }
      // The stream section has five lines: online or offline (any non-zero streamStatus counts as
      // online), current and unique listeners, peak listeners, maximum listeners and bitrate.
      infoShoutcast =
        (info.streamStatus != 0 ? getString(R.string.metadata_status_online) :
          getString(R.string.metadata_status_offline)) + separator
        + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator
        + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator
        + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator
        + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
    } else {
      infoTitle = item.title;
      infoShoutcast = "";
    }
    // Artist, album and year are always cleared here, so those sections stay hidden for stream
    // info; the description comes from the item.
    infoArtist = "";
    infoAlbum = "";
    infoYear = "";
    infoDescription = item.description;
  }

  /**
   * Builds a one-line description wrapped in the listening_to message; a null item wraps an empty
   * string.
   */
  private String titleFor(AudioItem item) {
    String title = "";
    if (item != null) {
      title = item.title;
      // With no title the uri alone is used, with no parenthesis or second uri.
      if (title == null || title.length() == 0) {
        title = (item.uri != null && item.uri.length() > 0 ? item.uri : "");
      } else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; album
        // "B" alone gives "Song (B)".
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) title += ", " + album;
            if (hasYear) title += ", " + year;
          } else if (hasAlbum) {
            title += album;
            if (hasYear) title += ", " + year;
          } else {
            title += year;
          }
          title += ")";
        }
        // Items with a location get their uri appended after a space, as the share action does.
        if (item.hasLocation()) {
          if (title.length() > 0) title += " ";
          title += item.uri;
        }
      }
    }
    String message = getString(R.string.listening_to, title);
    return message;
  }

  private TextView titleView;   private SeekBar seekBar;

  /**
   * These flags start false. While they stay false, onCreateTrackContextMenu adds none of these
   * entries and the matching actions in onContextItemSelected do nothing.
   */
  private boolean ringtoneEnabled = false;  private boolean notificationEnabled = false;
  /**
   * shareMenuShown decides whether onCreateOptionsMenu keeps the share item as an always-visible
   * action or removes it.
   */
  private boolean alarmEnabled = false;               private boolean shareEnabled = false;           private boolean shareMenuShown = false;

  /**
   * Makes a freshly loaded list carry the service's current track and state, then hands it to the
   * service.
   */
  private void updateSetCurrent(Playlist current) {
    if (this.audioService != null && current != null) {
      Playlist updated = this.audioService.getPlaylist();
      if (updated != null) {
        // Starts a comparison in Playlist before the isEqualTo and isSameAs checks below.
        Playlist.beginComparison();
        if (!updated.isEqualTo(playlist)) {
          // If the service plays a different list, nothing changes and the list is not handed
          // over, so the other playback goes on.
          if (!updated.isSameAs(current)) {
            return;
          }
          int currentIndex = updated.getCurrentIndex();
          // The service list's index is trusted only if its item matches the item actually
          // playing. Otherwise the playing item is searched for in the new list, first as an item
          // and then by uri.
          if (currentIndex == -1 || !AudioItem.areSame(updated.getItem(currentIndex), this.audioService.getCurrentItem())) {
            AudioItem audioItem = this.audioService.getCurrentItem();
            if (audioItem != null) {
              currentIndex = current.indexOf(audioItem);
              if (currentIndex == -1) {
                currentIndex = current.indexOf(audioItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          // An index of -1 or out of range leaves the new list's own current index as it is.
          if (current.isValidIndex(currentIndex)) current.setCurrentIndex(currentIndex);
        }
        current.playerState = this.audioService.getState();
      }
      // Reached when the service had no list, when its list is equal to this one, or when the
      // match succeeded.
      this.audioService.setPlaylist(current);
      this.audioService.startIndex = 0;
    }
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Invalid positions get no menu at all, since every entry needs a track.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem trackItem = playlist.getItem(position);
      if (trackItem != null) {
        menu.setHeaderTitle(trackItem.title);
        // The item id carries the position and the group id the action, as onContextItemSelected
        // expects.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs isPhone, the same check setAsRingtoneType applies.
      if (ringtoneEnabled && isPhone()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }
  private void expandPlaylist() {
    Intent broadcastIntent = new Intent("com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio314159_PlaylistManager.class);
    // The manager first gets an empty list built with the same key and stored modes, then the
    // resource arrays to expand it from.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Audio314159/playlist_655400_57219_314159";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.ownerClassName = Audio314159.this.getClass().getName();
    Audio314159_PlaylistManager.setCurrentPlaylist(builder.build());
    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILES_RES_ID", R.array.Audio314159_track_files);
    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio314159_track_titles);
    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio314159_track_descriptions);
    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio314159_track_types);
    // The same file name is used for loading and saving.
    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", Audio314159.PLAYLIST_FILENAME);
    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(broadcastIntent);
    // The animation is stopped by the EXPANDED broadcast, an ERROR_EXPANDING error, or onStop.
    startRefreshAnimation();
  }
  private void refreshList() {
    if (recycler != null) {
      // The adapter is created once, with this activity as all three listeners; later calls only
      // swap its playlist.
      if (recycler.getAdapter() == null) {
        recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio314159));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) adapter.setPlaylist(playlist);
      }
      SharedPreferences preferences = Audio314159.this.getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        // Without a saved position the list scrolls to row 0.
        int listPosition = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) this.layoutManager.scrollToPosition(listPosition);
      }
      // Same one-time auto-play rule as onServiceConnected; whichever runs first with both a
      // playlist and a service clears initialLoad.
      if (this.initialLoad && playlist != null && audioService != null) {
        boolean same = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !same)) {
          playTrack(0);
        }
        initialLoad = false;
      }
    }
  }
  /**
   * Shared-preferences file for the shuffle and repeat modes, separate from the activity-private
   * preferences that hold the list position.
   */
  static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps072.AudioActivity";
  static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  static final String REPEAT_MODE = "REPEAT_MODE";
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      // Defaults to OFF when nothing is stored. valueOf throws for a stored name that is not a
      // RepeatMode constant.
      String name = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(name);
    }
    // The fallback chain of playlist, then service, then OFF is used only when no preferences
    // object is available.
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
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      // Defaults to SEQUENTIAL, with the same rules as loadRepeatMode.
      String name = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(name);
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

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  /**
   * File name the cache service is given on connect.
   */
  private static final String CACHE_NAME = "Audio314159_cache.dat";

  private void updateSeekBar() {
    // Looked up on every call, since onStop nulls the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is enabled only while the service plays this activity's list; otherwise it is
      // greyed out and unchanged.
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The duration becomes the maximum, so positions from the service and from
          // POSITION_CHANGED broadcasts map straight onto the bar.
          seekBar.setMax(audioService.getDuration());
          if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
          int currentPosition = audioService.getPosition();
          // A position of -1 means none is known and shows as 0:00, as does a duration of -1.
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int total = audioService.getDuration();
          if (total != -1) {
            setTotalTimeText(TimeFormatter.format(total));
          } else {
            setTotalTimeText("0:00");
          }
          // Progress updates start only while playing; each run of progressUpdater schedules the
          // next one second later.
          if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater,
            1000L);
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
            // Only user drags seek, and only while the service still plays this list; the label
            // follows the drag either way.
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) audioService.seekTo(seekPosition);
              setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
          }
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // Keeps the play and pause buttons in step with the service on every refresh.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // On -1 the label shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // The chain ends when playback stops, the service is gone, or onStop nulls seekBar.
          if (audioService.isPlaying()) seekBar.postDelayed(
            progressUpdater, 1000L);
        }
      }
    }
  };
  private void loadPlaylist(long refreshMillis) {
    Intent broadcastIntent = new Intent("com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.action.LOAD", null, this, Audio314159_PlaylistManager.class);
    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The maximum age goes to the manager; PlaylistManagerReceiver handles the LOADED and
    // NOT_LOADED answers.
    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshMillis);
    startService(broadcastIntent);
  }
  private void savePlaylist() {
    Intent broadcastIntent = new Intent("com.E.L.I.lab.dev3939.andapps072.Audio314159.PlaylistManager.action.SAVE", null, this, Audio314159_PlaylistManager.class);
    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager is handed this list before the request, so the save writes what the screen
    // shows.
    Audio314159_PlaylistManager.setCurrentPlaylist(playlist);
    startService(broadcastIntent);
  }
  /**
   * File name shared by the load, save and expand requests.
   */
  static final String PLAYLIST_FILENAME = "Audio314159_playlist.json";
  /**
   * The permission codes 1, 2 and 3 serve three roles. They are the permission request codes, the
   * values kept in `pendingRequestCode`, and the cases in `requestStoragePermission`'s switch.
   * Keep all three in step. The dialog ids 2 and 3 are a separate space used only by `showDialog`.
   */
  static final int REQUEST_CODE_WRITE_SETTINGS = 50;   static final int PERMISSION_CODE_RINGTONE = 1;   static final int PERMISSION_CODE_NOTIFICATION = 2;   static final int PERMISSION_CODE_ALARM = 3;    static final int DIALOG_TRACK_INFO = 2;      static final int DIALOG_LOADING_TRACK_INFO = 3;
}
