/*
 * Runs an audio playlist screen that shows tracks in a RecyclerView, sends playback commands to a
 * bound AudioService and tracks downloads through a bound AudioCacheService. The playlist either
 * comes from resource arrays or from Audio313521_PlaylistManager, which loads, expands and saves
 * it in the background and reports back by broadcast. Broadcast receivers registered in onStart
 * and dropped in onStop keep the seek bar, title, play/pause buttons and list rows in step with
 * the service. Shuffle and repeat modes are stored in shared preferences and pushed to both the
 * local playlist and the service's copy. Track context menus lead to a track-info lookup that runs
 * as a managed dialog pair, and to a ringtone, notification or alarm flow that steps through the
 * write-settings and storage permissions.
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
 * Registers itself as the click listener for the control buttons and as the adapter's listener for
 * row taps and row context menus, so all user input arrives through this one instance.
 */
public class Audio313521 extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener
{
   /**
    * Holds the last live-stream URI whose info lookup gave no usable data; onPrepareDialog
    * compares against it and skips a fresh download for that same URI. It survives a recreate
    * through the "LastBad7Html" key.
    */
   volatile String lastBadHtml;
   private MenuItem refreshItem;
   /**
    * App-name resource id used in share text when no track text exists; -1 means unresolved, and
    * onCreate fills it in from AppInfo.
    */
   int shareSourceId = -1;
   private int toolbarColor;
   /**
    * True while the track-info dialog is open; cleared by its OK button or cancel. It is saved
    * across recreation and decides whether onPrepareDialog fills the dialog's views.
    */
   boolean showingTrackInfo;
   private boolean blinkOn = false;
   private boolean shareActionShown = false;
   /**
    * True only when onCreate ran with no saved state; the first place that has both a playlist and
    * a bound service may auto-start track 0 and then clears it.
    */
   private boolean initialLoad;
   /**
    * Decides whether the options menu keeps the refresh item; set when the playlist is expandable
    * and saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * Set when the activity hands over a non-configuration instance and cleared again in onPause.
    */
   private boolean retainingInstance;
   /**
    * True when the track resources describe a playlist that must be expanded by the playlist
    * manager rather than built directly from resources.
    */
   private boolean playlistExpandable;
   /**
    * These four flags gate the share, alarm, notification and ringtone entries both when the
    * context menu is built and when an entry is handled; all start false.
    */
   private boolean shareAllowed = false;
   /**
    * serviceBound is true between onServiceConnected and unbind or disconnect; serviceStarting
    * covers the gap after bindService so onStart and playTrackAt do not bind the player connection
    * twice.
    */
   private boolean serviceBound = false;
   private boolean serviceStarting = false;
   private boolean alarmAllowed = false;
   private boolean notificationAllowed = false;
   private boolean ringtoneAllowed = false;
   /**
    * Records that the refresh spinner was requested before the options menu existed;
    * onCreateOptionsMenu replays showRefreshAction once refreshItem is found.
    */
   private boolean startProgressWhenReady;
   private boolean cacheBound;

   /**
    * Last text put in the title view, kept so it can be saved and restored and compared against
    * the "no track" string by the service receiver.
    */
   private String statusText;

   /**
    * Starting colours for active and inactive controls until applyThemeColors derives them from
    * the toolbar theme or swatch.
    */
   private int activeTint = -536870913;
   private int inactiveTint = -536870913;
   /**
    * The context-menu position and permission request code waiting on a dialog, system settings
    * screen or permission result; -1 in either means nothing is pending.
    */
   private int pendingPosition = -1;
   /**
    * Display rotation captured in onCreate.
    */
   private int lastRotation = -1;
   private int pendingRequestCode = -1;

   private SeekBar seekBar;

   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;

   /**
    * The running track-info lookup, kept so it can be cancelled from the progress dialog,
    * cancelTrackInfoLoad or onDestroy.
    */
   TrackInfoTask trackInfoTask;

   /**
    * Shared by every instance; the static initializer creates the helper once per class load and
    * isParentReachable asks it whether the parent screen can be reached.
    */
   private static boolean sInitialized;
   private static AndromoActivity.ParentChecker sAndromoHelper;

   private ImageButton playButton;
   private ImageButton pauseButton;

   private SetRingtoneReceiver setRingtoneReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Background pass that reconciles cache entries with the playlist; onStop cancels it if
    * present.
    */
   private CacheStatusTask cacheStatusTask;

   /**
    * The playlist this screen shows; it may be replaced by the service's copy or by the manager's
    * loaded or expanded playlist, and many actions check isSameAs against the service's playlist
    * before acting.
    */
   private Playlist playlist;
   private AudioService audioService;
   private AudioCacheService cacheService;

   private CacheRequest cacheRequest;

   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;

   /**
    * Player type read from PodcastPreferences in every onStart.
    */
   private PlayerType streamType = PlayerType.STREAM;
   /**
    * One Toast reused by showToast, so a new shuffle or repeat message replaces the shown text
    * instead of queuing another toast.
    */
   private Toast toast = null;

   /**
    * Posts dialog and toast work back to the main thread, since the lookup results and the
    * asset-open failure path may arrive from task callbacks.
    */
   private final Handler uiHandler = new Handler();

   /**
    * Item whose info is being fetched; non-null means a lookup is pending. It is saved under
    * "GettingTrackInfo" so a recreated activity knows a lookup was in progress.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied in
    * onPrepareDialog so a rotation keeps the reading position.
    */
   int trackInfoScrollY;
   /**
    * Text shown in the info dialog's sections; an empty or null value hides that section's
    * heading, line and text in onPrepareDialog.
    */
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Content view of the info dialog, inflated in onCreateDialog and queried by onPrepareDialog
    * and onSaveInstanceState.
    */
   private View trackInfoView;

   /**
    * 24 h × 60 min × 60 s × 1000 ms, passed as the maximum playlist age when loading.
    */
   private static final int MILLISECS_IN_DAY = 86400000;

   /**
    * Interval at which progressUpdater re-reads the playback position while the service is
    * playing.
    */
   private static final long UPDATE_INTERVAL_MILLISECS = 1000L;

   /**
    * Context-menu group ids; onCreateTrackContextMenu puts the action in the group id and the row
    * position in the item id, and onContextItemSelected switches on the group.
    */
   private static final int CONTEXT_MENU_RINGTONE = 1;
   private static final int CONTEXT_MENU_NOTIFICATION = 2;
   private static final int CONTEXT_MENU_ALARM = 3;
   private static final int CONTEXT_MENU_SHARE = 4;
   private static final int CONTEXT_MENU_INFO = 6;

   /**
    * Group ids for download and playback actions, handled in onContextItemSelected.
    */
   private static final int CONTEXT_MENU_DOWNLOAD_PLAY = 11;
   private static final int CONTEXT_MENU_DOWNLOAD = 12;
   private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
   private static final int CONTEXT_MENU_PLAY = 14;
   private static final int CONTEXT_MENU_PLAY_DOWNLOAD = 15;
   private static final int CONTEXT_MENU_PAUSE = 16;
   private static final int CONTEXT_MENU_STOP = 17;
   private static final int CONTEXT_MENU_RESTART = 18;
   private static final int CONTEXT_MENU_DELETE = 19;

   /**
    * Ids of the two managed dialogs: the finished info dialog and the indeterminate progress
    * dialog shown while the lookup runs.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Request codes that travel through the permission and settings flow and select the
    * RingtoneManager type once access is granted.
    */
   private static final int PERMISSION_REQUEST_RINGTONE = 1;
   private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
   private static final int PERMISSION_REQUEST_ALARM = 3;

   /**
    * Request code for the system write-settings screen; onActivityResult resumes the pending sound
    * assignment with it.
    */
   private static final int REQUEST_CHECK_SETTINGS = 50;

   /**
    * Runs once when the class loads, before any instance exists, so isParentReachable can always
    * use sAndromoHelper.
    */
   static
   {
      sInitialized = true;
      sAndromoHelper = new AndromoActivity.ParentChecker();
   }

   /**
    * Builds share text as title, then a parenthesised artist, album and year list of whichever are
    * non-empty, then the URI when the item has a location. For example title "Song", artist "A",
    * no album, year "1999" with a location gives "Song (A, 1999) " plus the URI, then wrapped by
    * R.string.listening_to.
    */
   private String describeTrack(AudioItem item)
   {
      // Starts empty so a null item still yields the listening_to string around an empty text.
      String text = "";

      if (item != null)
      {
         text = item.title;

         if (text != null && text.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // The comma rules make sure no leading comma appears: artist and year gives "(A,
            // 1999)", album alone gives "(B)".
            if (hasArtist || hasAlbum || hasYear)
            {
               text += " (";

               if (hasArtist)
               {
                  text += artist;

                  if (hasAlbum)
                  {
                     text += ", " + album;
                  }

                  if (hasYear)
                  {
                     text += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  text += album;

                  if (hasYear)
                  {
                     text += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  text += year;
               }

               text += ")";
            }

            // The length check keeps a space between title text and URI; the text is non-empty
            // here because this branch needs a title.
            if (item.hasLocation())
            {
               if (text.length() > 0)
               {
                  text += " ";
               }

               text += item.uri;
            }
         }
         else
         {
            // A blank title falls back to the bare URI, or to an empty string when the URI is also
            // blank; the location step is not applied in this branch.
            String uri = item.uri;

            if (uri != null && uri.length() > 0)
            {
               text = item.uri;
            }
            else
            {
               text = "";
            }
         }
      }

      // The final text is formatted into the listening_to resource string.
      return getString(R.string.listening_to, text);
   }

   /**
    * First step after write-settings is confirmed: records the request code and row position, then
    * either asks for storage permission or, if it is already granted, assigns the sound at once.
    * The outcome of a request arrives in onRequestPermissionsResult, which reads pendingPosition.
    */
   private void requestStoragePermissionThenSet(int requestCode, int position)
   {
      // Stored before any dialog or request so the asynchronous result handlers can find which row
      // and sound type were meant.
      pendingRequestCode = requestCode;
      pendingPosition = position;

      if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED)
      {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Show an explanation to the user; if they agree, request the
            // permission again.

            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     // Both buttons share this listener; only OK goes on to the request, and every
                     // other outcome clears the pending values so a later result cannot act on a
                     // stale row.
                     switch (which)
                     {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                           pendingRequestCode = -1;
                           pendingPosition = -1;
                           break;
                        }
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           // Uses the stored code rather than the parameter, so the result returns
                           // with the code that the pending fields belong to.
                           ActivityCompat.requestPermissions(Audio313521.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                           break;
                        }
                        default:
                        {
                           pendingRequestCode = -1;
                           pendingPosition = -1;
                           break;
                        }
                     }
                  }
               }, new DialogInterface.OnCancelListener()
            {
               // Back or an outside tap cancels the dialog and drops the pending request the same
               // way as the cancel button.
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingPosition = -1;
               }
            });

            // NOTE The callback method gets the result of the request
         }
         else
         {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestCode);

            // NOTE The callback method gets the result of the request
         }
      }
      else
      {
         // Permission has already been granted
         switch (requestCode)
         {
            // Each request code maps to its RingtoneManager type; an unknown code does nothing but
            // still clears the pending fields below.
            case PERMISSION_REQUEST_RINGTONE:
               setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case PERMISSION_REQUEST_NOTIFICATION:
               setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case PERMISSION_REQUEST_ALARM:
               setItemAsSound(position, RingtoneManager.TYPE_ALARM);
               break;
         }

         // Reset because the request is complete and no result callback will arrive for it.
         pendingRequestCode = -1;
         pendingPosition = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
    * milliseconds; the outcome comes back as a PlaylistManagerReceiver broadcast.
    */
   private void startPlaylistLoad(long maxAgeMillisecs)
   {
      Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.action.LOAD",
         null, this, Audio313521_PlaylistManager.class);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME",
         "Audio313521_playlist.json");
      intent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAgeMillisecs);
      startService(intent);
   }

   /**
    * Receives the lookup result, clears the lookup state at once so the progress dialog's cancel
    * handler finds nothing to cancel, then on the main thread swaps the progress dialog for the
    * info dialog. onPrepareDialog reads the fields set here.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
   {
      trackInfoTask = null;
      pendingTrackInfoItem = null;

      if (uiHandler != null)
      {
         // Posted because the result may be delivered off the main thread, and dialog calls must
         // run on it.
         uiHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // removeDialog, not dismissDialog, so the next lookup gets a fresh progress dialog
               // and a fresh onPrepareDialog pass.
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               // Platform line separator used to stack the status lines in one text view.
               String crlf = System.getProperty("line.separator");

               // ShoutcastInfo.empty() is compared by identity as the "no data" result. Only a real
               // result adds the listener and bitrate block.
               if (result != null && result != ShoutcastInfo.empty())
               {
                  // A non-empty description is appended to the title after a blank line.
                  if (result.getDescription().length() > 0)
                  {
                     trackInfoTitle = item.title + crlf + crlf + result.getDescription();
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }

                  // Builds the stream status block: online or offline, current and unique
                  // listeners, peak, maximum and bitrate, each on its own line from a formatted
                  // resource string.
                  trackInfoShoutcast = "" +
                     (result.streamStatus != 0
                        ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline)) +
                     crlf +
                     getString(R.string.metadata_current_listeners,
                        result.currentListeners, result.uniqueListeners)
                     + crlf +
                     getString(R.string.metadata_peak_listeners, result.peakListeners) +
                     crlf +
                     getString(R.string.metadata_max_listeners, result.maxListeners) +
                     crlf +
                     getString(R.string.metadata_bitrate, result.bitrate);
               }
               else
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }

               // Artist, album and year are always blanked here, so those sections stay hidden in
               // the info dialog whatever the lookup returned.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // A new result always opens at the top; only a recreate restores a saved scroll.
               trackInfoScrollY = 0;

               // Set before showDialog so onPrepareDialog, which checks this flag, fills the
               // views.
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Drops the running lookup and the pending item, so a late result cannot reopen the dialog.
    */
   void cancelTrackInfoLoad()
   {
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
      }

      trackInfoTask = null;
      pendingTrackInfoItem = null;
   }

   /**
    * A new lookup starts the dialog at the top; onPrepareDialog fills the views from the fields.
    */
   void refreshTrackInfoViews()
   {
      trackInfoScrollY = 0;
   }

   /**
    * Scrolls the info view back to the top before the dialog is shown again.
    */
   void prepareTrackInfoView()
   {
      if (trackInfoView != null)
      {
         trackInfoView.scrollTo(0, 0);
      }
   }

   /**
    * Applies a shuffle mode to the local playlist and the service's playlist, updates the
    * indicator, stores the mode in shared preferences and optionally shows a toast. getShuffleMode
    * reads the same preference, so this stored value wins over either playlist's field.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                               String toastText)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            // Switching to SHUFFLE reorders the local list right away.
            playlist.shuffle();
         }
      }

      Playlist serviceList =
         audioService != null ? audioService.getPlaylist() : null;

      if (serviceList != null)
      {
         serviceList.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            // The service copy is shuffled on its own only when there is no local list or the two
            // orders differ by hasSameOrder.
            if (playlist == null || !serviceList.hasSameOrder(playlist))
            {
               serviceList.shuffle();
            }
         }
      }

      updateShuffleIndicator(shuffleMode);

      // Same preferences file and "PLAYLIST_MODE" key that getShuffleMode reads.
      SharedPreferences prefs =
         getSharedPreferences(
            "com.E.L.I.lab.dev3939.andapps072.AudioActivity",
            Context.MODE_PRIVATE);

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            String modeString = shuffleMode.name();

            editor.putString("PLAYLIST_MODE", modeString);
            // commit writes synchronously, so an immediate getShuffleMode call, as in
            // onPrepareOptionsMenu, sees the new value.
            editor.commit();
         }
      }

      // Menu callers pass null and get no toast; the indicator button passes the on or off
      // message.
      if (toastText != null && toastText.length() > 0)
      {
         showToast(toastText);
      }
   }

   /**
    * Shows the shuffle mode on the indicator button through its tint; a missing view is ignored.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (shuffleIndicator != null)
      {
         switch (shuffleMode)
         {
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
            // SHUFFLE only changes the tint and keeps whatever drawable the button already shows.
            case SHUFFLE:
               shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies a repeat mode to the service and the local playlist, updates the indicator and stores
    * the mode under "REPEAT_MODE" in the shared preferences that getRepeatMode reads.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode,
                              String toastText)
   {
      if (audioService != null)
      {
         // The service is told through setRepeatMode, while the local playlist's field is set
         // directly.
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs =
         getSharedPreferences(
            "com.E.L.I.lab.dev3939.andapps072.AudioActivity",
            Context.MODE_PRIVATE);

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            String modeString = repeatMode.name();

            // Stored by enum name so getRepeatMode can rebuild it with valueOf.
            editor.putString("REPEAT_MODE", modeString);
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0)
      {
         showToast(toastText);
      }
   }

   /**
    * Sets the repeat indicator's drawable and tint for the mode: OFF and unknown values use the
    * plain icon with the inactive tint, ONE_TRACK uses the repeat-one icon.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

      if (repeatIndicator != null)
      {
         switch (repeatMode)
         {
            case OFF:
            {
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ONE_TRACK:
            {
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ALL_TRACKS:
            {
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
               break;
            }
            default:
            {
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * True when the URL is non-null and differs from the last one recorded as bad; with no bad URL
    * recorded yet, any non-null URL counts as new.
    */
   private boolean isNewBadHtml(String url)
   {
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * Shows an OK/Cancel alert where both buttons go to the same listener, which tells them apart
    * by the which argument; the cancel listener covers back and outside taps.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener onClickListener,
                                  DialogInterface.OnCancelListener onCancelListener)
   {
      android.app.AlertDialog alertDialog =
         new android.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,
               onClickListener)
            .setNegativeButton(android.R.string.cancel,
               onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();

      alertDialog.show();
   }

   /**
    * Shows exactly one of the play and pause buttons; the buttons are looked up lazily and cached.
    */
   private void updatePlayPauseButtons(boolean playerIsPlaying)
   {
      // The service may be playing some other list, so the pause button only appears when the
      // service's playlist is this one.
      playerIsPlaying = playerIsPlaying && isPlaylistPlaying();

      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null)
      {
         if (playerIsPlaying)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         if (playerIsPlaying)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Explains why system-settings access is needed and, on OK, opens the write-settings screen for
    * this package. The pending fields carry the request through onActivityResult into
    * requestStoragePermissionThenSet.
    */
   private void requestWriteSettingsThenSet(final int requestCode,
                                            final int position)
   {
      pendingRequestCode = requestCode;
      pendingPosition = position;

      // Ask the user to go to the settings and allow modifying system settings.
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_NEGATIVE:
                  {
                     pendingRequestCode = -1;
                     pendingPosition = -1;
                     break;
                  }
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     // The package URI makes the settings screen open directly on this app's
                     // entry.
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps072"));
                     // Result lands in onActivityResult with REQUEST_CHECK_SETTINGS, where
                     // canWriteSettings is checked again.
                     startActivityForResult(intent, REQUEST_CHECK_SETTINGS);
                     break;
                  }
                  default:
                  {
                     pendingRequestCode = -1;
                     pendingPosition = -1;
                     break;
                  }
               }
            }
         }, new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingPosition = -1;
         }
      });
   }

   /**
    * Ignores null or empty messages; otherwise creates the shared toast once and resets its text
    * each time.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Looks the total-time view up only when the cached reference is null, so a later layout change
    * still gets found.
    */
   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null)
      {
         totalTimeView.setText(text);
      }
   }

   /**
    * Derives the active tint and the dimmer inactive tint, then recolours every control in the
    * music bar. A textColor of -1 means no colour was supplied and the toolbar theme's text colour
    * is used instead.
    */
   private void applyThemeColors(int textColor)
   {
      if (textColor == -1)
      {
         int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

         // A theme attribute of 0 means unresolved, in which case activeTint keeps its previous
         // value.
         if (theme != 0)
         {
            activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, theme));
         }
      }
      else
      {
         activeTint = textColor;
      }

      // Inactive starts equal to active and is only replaced when the toolbar theme resolves.
      inactiveTint = activeTint;

      int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

      if (theme != 0)
      {
         inactiveTint = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, theme), activeTint);
      }

      ImageView playImage = (ImageView)findViewById(R.id.play);

      if (playImage != null)
      {
         playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseImage = (ImageView)findViewById(R.id.pause);

      if (pauseImage != null)
      {
         pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView)findViewById(R.id.track_title);

      if (trackTitle != null)
      {
         trackTitle.setTextColor(activeTint);
      }

      TextView currentTime = (TextView)findViewById(R.id.time_current);

      if (currentTime != null)
      {
         currentTime.setTextColor(activeTint);
      }

      ImageView prevImage = (ImageView)findViewById(R.id.prev);

      if (prevImage != null)
      {
         prevImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextImage = (ImageView)findViewById(R.id.next);

      if (nextImage != null)
      {
         nextImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat indicators both start with the inactive tint; the update*Indicator
      // methods switch them to active when a mode is on.
      ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

      if (shuffleImage != null)
      {
         shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

      if (repeatImage != null)
      {
         repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTime = (TextView)findViewById(R.id.time_total);

      if (totalTime != null)
      {
         totalTime.setTextColor(activeTint);
      }
   }

   /**
    * Assigns the playlist item at itemIndex as ringtone, notification or alarm sound by handing it
    * to SetRingtoneService. It requires mounted external storage, a valid index and a non-live
    * source; a ringtone also requires phone service, and each failure shows its own long toast.
    */
   private void setItemAsSound(int itemIndex, int type)
   {
      String status = Environment.getExternalStorageState();

      if (Environment.MEDIA_MOUNTED.equals(status))
      {
         AudioItem item = null;

         if (playlist != null)
         {
            // An invalid index leaves item null and falls to the "could not get selected item"
            // toast.
            if (playlist.isValidIndex(itemIndex))
            {
               item = playlist.getItem(itemIndex);
            }

            if (item != null)
            {
               // A live stream has no fixed file to copy, so the type's name is put into the
               // refusal message.
               if (item.source.isLiveStream())
               {
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
               }
               else if (!hasPhoneService() && type==RingtoneManager.TYPE_RINGTONE)
               {
                  // Devices without phone service can't use a ringtone.
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else
               {
                  // The item, the playlist's asset folder and the sound type go as extras; the
                  // service reports back through broadcasts that SetRingtoneReceiver listens for.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               }
            }
            else
            {
               Toast.makeText(this,
                  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this,
               R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         // Can't write sound file to SD card.
         Toast toast = Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
               getSoundTypeName(type)),
            Toast.LENGTH_LONG);
         toast.show();
      }
   }

   /**
    * Moves the current index to itemIndex and asks the service to play that track with this
    * playlist; binds the player first when not bound, otherwise refreshes the seek bar directly.
    */
   private void playTrackAt(int itemIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(itemIndex);
      }

      @SuppressWarnings("unchecked")
      PlaylistAdapter adapter =
         (PlaylistAdapter) recyclerView.getAdapter();

      // Reads the item through the adapter; a null adapter or item means nothing is sent to the
      // service.
      AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;

      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         // startIndex is reset and autostart turned off so the TRACK_INDEX extra alone decides the
         // track.
         audioService.startIndex = 0;
         audioService.setAutoStart(false);

         Intent intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
         intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.TRACK_INDEX", itemIndex);
         startService(intent);

         // Dropping the cached title view makes the next updateSeekBar call fetch it and write the
         // new now-playing text.
         trackTitleView = null;

         if (!serviceBound)
         {
            serviceStarting = true;
            // onServiceConnected runs updateSeekBar once the binding completes, so progress
            // updates begin there.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

            // NOTE We'll start the seekbar progress updates in
            // playerConnection.onServiceConnected().
         }
         else
         {
            updateSeekBar();
         }
      }
   }

   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   /**
    * Always returns "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Row taps from the adapter; negative positions are ignored.
    */
   @Override
   public final void onTrackSelected(int position)
   {
      if (position >= 0)
      {
         playTrackAt(position);

         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
    * other value.
    */
   private String getSoundTypeName(int type)
   {
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
         case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
      }

      throw new IllegalArgumentException("Invalid type: " + type);
   }

   /**
    * Remembers the text in statusText before showing it, so it can be saved and restored even when
    * the view is not found.
    */
   private void setTrackTitle(String text)
   {
      statusText = text;

      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }

      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }

   /**
    * Hands the manager a fresh playlist shell with this screen's key and the stored modes, then
    * asks it to expand the track resources into a full playlist and save it. The PLAYLIST_EXPANDED
    * broadcast delivers the result, and the refresh spinner runs until then.
    */
   private void expandPlaylist()
   {
      Intent service = new Intent("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Audio313521_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.key = "Audio313521/playlist_655400_57219_313521";
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();

      // Set statically before startService so the service finds the shell when the EXPAND intent
      // is handled.
      Audio313521_PlaylistManager.setCurrentPlaylist(builder.build());

      // The service gets resource ids rather than arrays, so it reads the same files, titles,
      // descriptions and types that onCreate uses for a non-expandable list.
      service.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILES_RES_ID", R.array.Audio313521_track_files);
      service.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio313521_track_titles);
      service.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio313521_track_descriptions);
      service.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio313521_track_types);
      service.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME", "Audio313521_playlist.json");
      service.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(service);

      // Spins the refresh action, or defers that until the menu exists; hideRefreshAction stops it
      // when expanding ends or fails.
      showRefreshAction();
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Handles the music-bar buttons by view id; transport commands go to the service as start
    * intents, and shuffle and repeat are toggled locally.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();

         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // Pressing play points the service at this screen's playlist and sends the
               // playlist's current index, or 0 when there is no playlist.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               Intent intent = new Intent(audioService.getPlayAction(),
                  null, this, audioService.getClass());
               intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.PLAYER_TYPE", 0);
               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.prev)
         {
            // When the service is playing this list, prev asks it to go back; otherwise only the
            // local selection moves and the rows redraw.
            if (isPlaylistPlaying())
            {
               startService(new Intent(audioService.getPreviousAction(),
                  null, this, audioService.getClass()));
            }
            else
            {
               if (playlist != null)
               {
                  playlist.previous();

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this,
                     R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.next)
         {
            if (isPlaylistPlaying())
            {
               startService(new Intent(audioService.getNextAction(),
                  null, this, audioService.getClass()));
            }
            else
            {
               if (playlist != null)
               {
                  // Not playing this list, so the local current index moves forward with reason
                  // MANUAL and nothing reaches the service.
                  playlist.advance(Playlist.AdvanceReason.MANUAL);

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this,
                     R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            Playlist.ShuffleMode newMode;
            String toastText;

            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode rather than a
            // playlist field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               newMode = Playlist.ShuffleMode.SHUFFLE;
               toastText = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
               newMode = Playlist.ShuffleMode.SEQUENTIAL;
               toastText = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(newMode, toastText);
         }
         else if (id == R.id.indicator_repeat)
         {
            Playlist.RepeatMode newMode;
            String toastText;
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unknown mode leaves
            // everything unchanged.
            switch (repeatMode)
            {
               case OFF:
                  newMode = Playlist.RepeatMode.ONE_TRACK;
                  toastText = getString(R.string.repeating_current_song);
                  break;
               case ONE_TRACK:
                  newMode = Playlist.RepeatMode.ALL_TRACKS;
                  toastText = getString(R.string.repeating_all_songs);
                  break;
               case ALL_TRACKS:
                  newMode = Playlist.RepeatMode.OFF;
                  toastText = getString(R.string.repeat_is_off);
                  break;
               default:
                  newMode = null;
                  toastText = null;
                  break;
            }

            if (newMode != null)
            {
               setRepeatMode(newMode, toastText);
            }
         }
      }
   }

   /**
    * Builds the music controls and list, restores track-info and menu state from a saved bundle,
    * and gets a playlist either straight from resources or from the playlist manager. Services and
    * receivers are bound later in onStart.
    */
   @Override
   public void onCreate(Bundle instanceState)
   {
      super.onCreate(instanceState);

      setToolbarTitle(R.string.Audio313521_activity_title);

      // Inflate the music controls.

      ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

      if (musicControls != null)
      {
         // With NO_ID the inflated root keeps the id from its own layout file; if inflation yields
         // nothing the stub is hidden.
         musicControls.setLayoutResource(R.layout.music_controls);
         musicControls.setInflatedId(View.NO_ID);

         View view = musicControls.inflate();

         if (view == null)
         {
            musicControls.setVisibility(View.GONE);
         }
      }

      // Get references to music control buttons.

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton)findViewById(R.id.prev);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.next);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_repeat);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size lets RecyclerView skip re-measuring itself when row data changes.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (shareSourceId == -1)
      {
         shareSourceId = AppInfo.getAppNameResId(this);
      }

      boolean gettingTrackInfo = false;

      if (instanceState != null)
      {
         showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = instanceState.getString("LastBad7Html");

         // A saved pending item means a lookup was running; managed dialog restore will prepare
         // the progress dialog again and restart it.
         pendingTrackInfoItem =
            instanceState.getParcelable("GettingTrackInfo");

         if (pendingTrackInfoItem != null)
         {
            gettingTrackInfo = true;
         }

         trackInfoTitle = instanceState.getString("TrackInfoTitle");
         trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
         trackInfoArtist = instanceState.getString("TrackInfoArtist");
         trackInfoYear = instanceState.getString("TrackInfoYear");
         trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = instanceState.getString("TrackInfoDescription");
         trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);

         // Restoring the title through setTrackTitle shows it before the service reconnects.
         statusText = instanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         startProgressWhenReady =
            instanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction =
            instanceState.getBoolean("NeedRefreshAction");
         playlistExpandable =
            instanceState.getBoolean("PlaylistIsExpandable");
      }

      // A recreate from saved state never counts as an initial load, so a rotation cannot
      // auto-start playback.
      initialLoad = instanceState == null;

      // Process the current playlist.

      if (!Audio313521_PlaylistManager.isLoading(this))
      {
         // Only decided here when the manager is idle; in the loading branch it comes from saved
         // state or is computed only on a fresh start.
         playlistExpandable = Playlist.isExpandable(
            this, R.array.Audio313521_track_types, R.array.Audio313521_track_files);

         if (playlistExpandable)
         {
            needRefreshAction = true;

            // A normal start accepts a saved playlist up to one day old; when track info was open
            // or loading the maximum age passed is zero instead.
            if (!gettingTrackInfo && !showingTrackInfo)
            {
               startPlaylistLoad(MILLISECS_IN_DAY);
            }
            else
            {
               startPlaylistLoad(0);
            }
         }
         else
         {
            // A non-expandable playlist is built synchronously from the four resource arrays with
            // the stored modes, so the list shows at once without a manager round trip.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.key = "Audio313521/playlist_655400_57219_313521";

            builder = builder.fromResources(this, R.array.Audio313521_track_files,
               R.array.Audio313521_track_titles, R.array.Audio313521_track_descriptions,
               R.array.Audio313521_track_types);

            builder.loadMode = Playlist.LoadMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();

            builder.ownerClassName = getClass().getName();

            playlist = builder.build();

            refreshList();
         }
      }
      else
      {
         // This branch runs while the manager is still loading; until its broadcast arrives, the
         // list shows the playlist it last loaded. The expandable flag is recomputed only on a
         // fresh start, since after a recreate it was restored from saved state.
         playlist = Audio313521_PlaylistManager.getCurrentPlaylist();
         refreshList();

         if (instanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(
               this, R.array.Audio313521_track_types, R.array.Audio313521_track_files);
            needRefreshAction = playlistExpandable;
         }

         if (Audio313521_PlaylistManager.isExpanding(this))
         {
            showRefreshAction();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.attach(this, adLayout);

      WindowManager wm =
         (WindowManager) getSystemService(Context.WINDOW_SERVICE);

      Display display = wm.getDefaultDisplay();

      if (display != null)
      {
         lastRotation = display.getRotation();
      }

      // -1 asks applyThemeColors to take the text colour from the toolbar theme;
      // onToolbarSwatchReady may recolour later.
      applyThemeColors(-1);
   }

   /**
    * Creates the two managed dialogs; their contents are filled or their work started in
    * onPrepareDialog, which runs on every showDialog.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         case DIALOG_TRACK_INFO:
            // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
            // reach its children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int which)
                  {
                     // Both closing paths clear showingTrackInfo so a later recreate does not
                     // reopen the dialog.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialogInterface)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         case DIALOG_GETTING_TRACK_INFO:
         {
            // Indeterminate because the lookup reports no progress.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  // Cancelling the progress dialog stops the task and clears the pending item, so
                  // a late result cannot pop up the info dialog.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            break;
         }
         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * Decodes a context-menu choice into an action (group id) and row position (item id) and runs
    * it. Sound entries go through the permission chain; download, cancel, delete and restart go to
    * the cache service, directly when bound or by intent.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean handled = true;

      // The item id holds the playlist position and the group id holds the action, as added in
      // onCreateTrackContextMenu. An id of -1 is passed to the superclass.
      int position = item.getItemId();

      if (position != -1)
      {
         switch (item.getGroupId())
         {
            case CONTEXT_MENU_RINGTONE:
               if (ringtoneAllowed)
               {
                  // Write-settings access is checked first; only with it does the flow move on to
                  // the storage permission step.
                  if (canWriteSettings())
                  {
                     requestStoragePermissionThenSet(
                        PERMISSION_REQUEST_RINGTONE, position);
                  }
                  else
                  {
                     requestWriteSettingsThenSet(PERMISSION_REQUEST_RINGTONE,
                        position);
                  }
               }
               break;
            case CONTEXT_MENU_NOTIFICATION:
            {
               if (notificationAllowed)
               {
                  if (canWriteSettings())
                  {
                     requestStoragePermissionThenSet(
                        PERMISSION_REQUEST_NOTIFICATION, position);
                  }
                  else
                  {
                     requestWriteSettingsThenSet(PERMISSION_REQUEST_NOTIFICATION,
                        position);
                  }
               }
               break;
            }
            case CONTEXT_MENU_ALARM:
            {
               if (alarmAllowed)
               {
                  if (canWriteSettings())
                  {
                     requestStoragePermissionThenSet(
                        PERMISSION_REQUEST_ALARM, position);
                  }
                  else
                  {
                     requestWriteSettingsThenSet(PERMISSION_REQUEST_ALARM,
                        position);
                  }
               }
               break;
            }
            case CONTEXT_MENU_SHARE:
            {
               Intent shareIntent = null;

               if (shareAllowed)
               {
                  if (playlist != null)
                  {
                     AudioItem item2 = playlist.getItem(position);

                     if (item2 != null)
                     {
                        String text = describeTrack(item2);

                        // Guards against an empty description by falling back to the app-name
                        // text.
                        if (text.length() == 0)
                        {
                           text = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                     }
                     else
                     {
                        Toast.makeText(this,
                           R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (shareIntent != null)
                  {
                     startActivity(shareIntent);
                  }
               }
               break;
            }
            case CONTEXT_MENU_INFO:
            {
               if (playlist != null)
               {
                  AudioItem item2 = playlist.getItem(position);

                  if (item2 != null)
                  {
                     item2.source.isLiveStream();

                     pendingTrackInfoItem = item2;

                     // The lookup starts in onPrepareDialog for the progress dialog, which reads
                     // pendingTrackInfoItem.
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;
            }
            case CONTEXT_MENU_DOWNLOAD_PLAY:
            {
               if (playlist != null)
               {
                  AudioItem item2 = playlist.getItem(position);

                  if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream())
                  {
                     // A bound cache service is called directly; otherwise a DOWNLOAD intent
                     // carries the URI with AUTOPLAY true, matching the third startDownload
                     // argument.
                     if (cacheService != null)
                     {
                        cacheService.startDownload(item2.uri, false, true);
                     }
                     else
                     {
                        Intent service = new Intent("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                        service.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", item2.uri);
                        service.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.AUTOPLAY", true);
                        startService(service);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;
            }
            case CONTEXT_MENU_DOWNLOAD:
            {
               if (playlist != null)
               {
                  AudioItem item2 = playlist.getItem(position);

                  if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream())
                  {
                     // Same as download-and-play but with autoplay false in both the direct call
                     // and the intent.
                     if (cacheService != null)
                     {
                        cacheService.startDownload(item2.uri, false, false);
                     }
                     else
                     {
                        Intent service = new Intent("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                        service.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", item2.uri);
                        service.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.AUTOPLAY", false);
                        startService(service);
                     }
                  }
               }
               break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
            {
               // Cancelling needs a bound cache service; unlike download and delete there is no
               // intent fallback.
               if (playlist != null && cacheService != null)
               {
                  AudioItem item2 = playlist.getItem(position);

                  if (item2 != null)
                  {
                     cacheService.cancelDownload(item2.uri);
                  }
               }
               break;
            }
            case CONTEXT_MENU_PLAY:
            {
               playTrackAt(position);

               getEventName();
               getActivityTitleForAnalytics();
               break;
            }
            case CONTEXT_MENU_PLAY_DOWNLOAD:
            {
               playTrackAt(position);

               getEventName();
               getActivityTitleForAnalytics();
               break;
            }
            case CONTEXT_MENU_PAUSE:
            {
               // Pause and stop act only when the service plays this playlist and the chosen row
               // is its current track; otherwise nothing happens.
               if (audioService != null && playlist != null &&
                  playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(position))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);

                  Intent intent = new Intent(audioService.getPauseAction(),
                     null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            case CONTEXT_MENU_STOP:
            {
               if (audioService != null && playlist != null &&
                  playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(position))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);

                  Intent intent = new Intent(audioService.getStopAction(),
                     null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            case CONTEXT_MENU_RESTART:
            {
               if (audioService != null && playlist != null)
               {
                  boolean updateAdapter = false;

                  // For the playing track the service seeks to 0 and the cached progress is reset;
                  // for any other row only the cached progress is reset, and only if the cache
                  // service is bound.
                  if (playlist.isSameAs(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(position))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoStart(false);
                     audioService.seekTo(0);

                     if (cacheService != null)
                     {
                        cacheService.setProgress(
                           playlist.getUri(position), 0);
                     }

                     updateAdapter = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setProgress(
                        playlist.getUri(position), 0);
                     updateAdapter = true;
                  }

                  if (updateAdapter)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();

                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }
            case CONTEXT_MENU_DELETE:
            {
               if (playlist != null)
               {
                  AudioItem item2 = playlist.getItem(position);

                  if (item2 != null)
                  {
                     // Deletion also falls back to a DELETE intent for the cache service when it
                     // is not bound.
                     if (cacheService != null)
                     {
                        cacheService.deleteItem(item2.uri);
                     }
                     else
                     {
                        Intent service = new Intent("com.E.L.I.lab.dev3939.andapps072.AudioCache.action.DELETE",
                           null, getApplicationContext(), AudioCacheService.class);
                        service.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.FROM_URI", item2.uri);
                        startService(service);
                     }
                  }
               }
               break;
            }
            default:
               handled = super.onContextItemSelected(item);
         }
      }
      else
      {
         handled = super.onContextItemSelected(item);
      }

      return handled;
   }

   /**
    * Fills a row's context menu with the action in the group id and the position in the item id,
    * matching onContextItemSelected. Invalid positions get an empty menu.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);

         if (item != null)
         {
            menu.setHeaderTitle(item.title);

            menu.add(CONTEXT_MENU_INFO, position, 0,
               R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs phone service; setItemAsSound repeats that check.
         if (ringtoneAllowed &&  hasPhoneService())
         {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0,
               R.string.audio_context_menu_ringtone);
         }

         if (notificationAllowed)
         {
            menu.add(CONTEXT_MENU_NOTIFICATION, position, 0,
               R.string.audio_context_menu_notification_sound);
         }

         if (alarmAllowed)
         {
            menu.add(CONTEXT_MENU_ALARM, position, 0,
               R.string.audio_context_menu_alarm_sound);
         }

         if (shareAllowed)
         {
            menu.add(CONTEXT_MENU_SHARE, position, 0,
               R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio313521_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      // Passes "material" to the static helper to decide whether up-navigation to a parent is
      // offered.
      return sAndromoHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * After the write-settings screen, continues the pending sound assignment if access is now
    * granted, or drops the pending request if it is still denied.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case REQUEST_CHECK_SETTINGS:
         {
            if (canWriteSettings())
            {
               if (pendingRequestCode != -1 && pendingPosition != -1)
               {
                  requestStoragePermissionThenSet(pendingRequestCode, pendingPosition);
               }
            }
            else
            {
               pendingRequestCode = -1;
               pendingPosition = -1;
            }
            break;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Keeps or removes the share and refresh items according to flags, and replays a deferred
    * refresh spinner once refreshItem exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareActionShown)
      {
         MenuItem shareItem = menu.findItem(R.id.share);

         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // refreshItem is reset to null when refresh is removed so showRefreshAction falls back to
      // setting the deferred flag.
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);

         if (startProgressWhenReady)
         {
            showRefreshAction();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Stops a running lookup and forgets the service so no callback works on a destroyed activity.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingTrackInfoItem = null;

      audioService = null;
   }

   /**
    * Handles the options menu; shuffle items leave handled false, so they are also passed to the
    * superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      int id = item.getItemId();

      switch (id)
      {
         case R.id.share:
         {
            String text = "";

            // While the service has a track, share text uses its now-playing title, unless it is
            // the "no track" placeholder, plus the item URI when the item has a location.
            if (audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();

               if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track)))
               {
                  text = getString(R.string.listening_to, title);
               }

               AudioItem item2 = audioService.getCurrentItem();

               if (item2 != null && item2.hasLocation())
               {
                  if (text.length() > 0)
                  {
                     text += " ";
                  }

                  text += item2.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               // Without a service track, the playlist's current item is described the same way as
               // the context-menu share.
               text = describeTrack(playlist.getCurrentItem());
            }

            // Still empty, so the text falls back to naming the app.
            if (text.length() == 0)
            {
               text = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(shareIntent);

            handled = true;
            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
               startService(intent);
            }

            handled = true;
            break;
         }
         case R.id.refresh:
            // The list position is saved before the expand request replaces the playlist, so
            // refreshList can scroll back to it.
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_off:
            // Repeat items only count as handled when a playlist exists; otherwise they go on to
            // the superclass.
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
      }

      if (!handled)
      {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * Stores the list scroll position and current track whenever the screen leaves the foreground.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      savePlaylistState();

      retainingInstance = false;
   }

   /**
    * Fills the info dialog from the stored fields, or starts the lookup for the progress dialog. A
    * live stream uses HtmlTrackInfoTask, an asset file uses AssetMetadataTask and any other source
    * uses StreamMetadataTask; each result path ends in showTrackInfo.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case DIALOG_TRACK_INFO:
            // Runs only while showingTrackInfo is set, so a dialog prepared after closing keeps
            // its old contents.
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView title =
                  (TextView) trackInfoView.findViewById(R.id.title_text);

               if (title != null)
               {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  {
                     title.setText(trackInfoTitle);
                  }
                  else
                  {
                     title.setText(getString(R.string.track_has_no_title));
                  }
               }

               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

               // Each section shows its heading, divider and text only when its string is
               // non-empty, and hides all three otherwise.
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (artistHeading != null)
                  {
                     artistHeading.setVisibility(View.VISIBLE);
                  }

                  if (artistHeadingLine != null)
                  {
                     artistHeadingLine.setVisibility(View.VISIBLE);
                  }

                  if (artist != null)
                  {
                     artist.setText(trackInfoArtist);
                     artist.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (artistHeading != null)
                  {
                     artistHeading.setVisibility(View.GONE);
                  }

                  if (artistHeadingLine != null)
                  {
                     artistHeadingLine.setVisibility(View.GONE);
                  }

                  if (artist != null)
                  {
                     artist.setVisibility(View.GONE);
                  }
               }

               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
               TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (albumHeading != null)
                  {
                     albumHeading.setVisibility(View.VISIBLE);
                  }

                  if (albumHeadingLine != null)
                  {
                     albumHeadingLine.setVisibility(View.VISIBLE);
                  }

                  if (album != null)
                  {
                     album.setText(trackInfoAlbum);
                     album.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (albumHeading != null)
                  {
                     albumHeading.setVisibility(View.GONE);
                  }

                  if (albumHeadingLine != null)
                  {
                     albumHeadingLine.setVisibility(View.GONE);
                  }

                  if (album != null)
                  {
                     album.setVisibility(View.GONE);
                  }
               }

               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
               TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (yearHeading != null)
                  {
                     yearHeading.setVisibility(View.VISIBLE);
                  }

                  if (yearHeadingLine != null)
                  {
                     yearHeadingLine.setVisibility(View.VISIBLE);
                  }

                  if (year != null)
                  {
                     year.setText(trackInfoYear);
                     year.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (yearHeading != null)
                  {
                     yearHeading.setVisibility(View.GONE);
                  }

                  if (yearHeadingLine != null)
                  {
                     yearHeadingLine.setVisibility(View.GONE);
                  }

                  if (year != null)
                  {
                     year.setVisibility(View.GONE);
                  }
               }

               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (shoutcastHeading != null)
                  {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }

                  if (shoutcastHeadingLine != null)
                  {
                     shoutcastHeadingLine.setVisibility(View.VISIBLE);
                  }

                  if (shoutcast != null)
                  {
                     shoutcast.setText(trackInfoShoutcast);
                     shoutcast.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (shoutcastHeading != null)
                  {
                     shoutcastHeading.setVisibility(View.GONE);
                  }

                  if (shoutcastHeadingLine != null)
                  {
                     shoutcastHeadingLine.setVisibility(View.GONE);
                  }

                  if (shoutcast != null)
                  {
                     shoutcast.setVisibility(View.GONE);
                  }
               }

               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
               final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (descriptionHeading != null)
                  {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }

                  if (descriptionHeadingLine != null)
                  {
                     descriptionHeadingLine.setVisibility(View.VISIBLE);
                  }

                  if (description != null)
                  {
                     description.setText(trackInfoDescription);
                     description.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = (ScrollView)
                        trackInfoView.findViewById(R.id.scrollview);

                     if (scrollView != null)
                     {
                        // Posted so the scroll runs after layout, when the text height is known;
                        // scrolling earlier would be clamped against an unmeasured view.
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (descriptionHeading != null)
                  {
                     descriptionHeading.setVisibility(View.GONE);
                  }

                  if (descriptionHeadingLine != null)
                  {
                     descriptionHeadingLine.setVisibility(View.GONE);
                  }

                  if (description != null)
                  {
                     description.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case DIALOG_GETTING_TRACK_INFO:
         {
            // A null pending item, as after a cancel, falls to the "unable to get info" toast
            // below.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null)
            {
               if (item.source.isLiveStream())
               {
                  // If this is the first or a new bad HTML item, get the
                  // information again.

                  if (isNewBadHtml(item.uri))
                  {
                     // Kept pending so a recreate during the download restarts the same lookup.
                     pendingTrackInfoItem = item;

                     HtmlTrackInfoTask.DownloadListener listener =
                        new HtmlTrackInfoTask.DownloadListener()
                     {
                        // Whatever the result, the info dialog is shown; a missing or empty result
                        // just hides the stream section.
                        @Override
                        public void onResult(ShoutcastInfo result)
                        {
                           // A null result or the ShoutcastInfo.empty() result marks this URI as bad.
                           // The next attempt for the same URI then skips the download.
                           if (result == null || result == ShoutcastInfo.empty())
                           {
                              lastBadHtml = item.uri;
                           }

                           showTrackInfo(item, result);
                        }

                        @Override
                        public void onError(String url, int code)
                        {
                           // Only codes -1 and -3 mark the URL as bad; other error codes leave
                           // lastBadHtml as it was.
                           if (code == -1 || code == -3)
                           {
                              lastBadHtml = url;
                           }
                        }
                     };

                     HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
                     // Stored so cancel and onDestroy can stop it.
                     trackInfoTask = task;

                     task.execute(new String[]{item.uri});
                  }
                  else
                  {
                     // The bad HTML item is the same as the last one, so
                     // we'll give up for now.

                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               }
               else
               {
                  pendingTrackInfoItem = item;

                  // The callback is given this activity and the item.
                  MetadataCallback listener = new TrackInfoMetadataCallback(this, item);

                  if (item.isAsset())
                  {
                     AssetMetadataTask task = new AssetMetadataTask(listener);
                     trackInfoTask = task;

                     try
                     {
                        String uri = item.uri;
                        // Assets inside a playlist folder are opened as folder/uri; an empty or
                        // null folder uses the URI as is.
                        String folder = playlist != null ? playlist.folder : null;

                        if (folder != null && !"".equals(folder))
                        {
                           uri = folder + "/" + uri;
                        }

                        // openFd throws IOException for a missing asset, which leads to the catch
                        // path that clears state and shows a "no info" toast.
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                     }
                     catch (IOException e)
                     {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (uiHandler != null)
                        {
                           uiHandler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);

                                 Toast toast = Toast.makeText(Audio313521.this,
                                    getString(R.string.track_has_no_info, item.title),
                                    Toast.LENGTH_LONG);
                                 toast.show();
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     StreamMetadataTask task = new StreamMetadataTask(listener);
                     trackInfoTask = task;
                     task.execute(new String[]{item.uri});
                  }
               }
            }
            else
            {
               if (uiHandler != null)
               {
                  uiHandler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        Toast toast = Toast.makeText(Audio313521.this,
                           R.string.unable_to_get_info, Toast.LENGTH_LONG);
                        toast.show();
                     }
                  });
               }
            }
            break;
         }
      }
   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);

      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();

         if (subMenu != null)
         {
            // Defaults to the "on" entry, so any mode other than SEQUENTIAL checks shuffle-on.
            int id = R.id.shuffle_mode_on;

            if (getShuffleMode()== Playlist.ShuffleMode.SEQUENTIAL)
            {
               id = R.id.shuffle_mode_off;
            }

            MenuItem item2 = subMenu.findItem(id);

            if (item2 != null)
            {
               item2.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);

      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();

         if (subMenu != null)
         {
            int id = R.id.repeat_mode_off;
            Playlist.RepeatMode repeatMode =
                  getRepeatMode();

            switch (repeatMode)
            {
               case OFF:
                  id = R.id.repeat_mode_off;
               break;
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
               break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
               break;
            }

            MenuItem item2 = subMenu.findItem(id);

            if (item2 != null)
            {
               item2.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Finishes a storage-permission request by assigning the pending row's sound when the first
    * result is granted. Pending values are cleared in every case, granted or not.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case PERMISSION_REQUEST_RINGTONE:
            if (grantResults.length > 0 && grantResults[0]
               == PackageManager.PERMISSION_GRANTED)
            {
               // Permission granted!
               setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case PERMISSION_REQUEST_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0]
               == PackageManager.PERMISSION_GRANTED)
            {
               // Permission granted!
               setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case PERMISSION_REQUEST_ALARM:
            if (grantResults.length > 0 && grantResults[0]
               == PackageManager.PERMISSION_GRANTED)
            {
               // Permission granted!
               setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      pendingRequestCode = -1;
      pendingPosition = -1;
   }

   /**
    * When returning from the background with an expandable playlist, an EXPANDED status triggers a
    * new expand and a SAVED status reloads with the one-day age limit.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status =
            Audio313521_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            startPlaylistLoad(MILLISECS_IN_DAY);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle instanceState)
   {
      super.onRestoreInstanceState(instanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Flags that a non-configuration instance is being retained; onPause clears it.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the lookup, dialog and title state that onCreate restores under the same keys.
    */
   @Override
   public void onSaveInstanceState(Bundle instanceState)
   {
      super.onSaveInstanceState(instanceState);

      if (pendingTrackInfoItem != null)
      {
         instanceState.putParcelable("GettingTrackInfo",
            pendingTrackInfoItem);
      }

      instanceState.putString("LastBad7Html", lastBadHtml);
      instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // Scroll is read from the live view only while the info dialog is open; otherwise the last
      // stored value is written.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      instanceState.putString("TrackInfoTitle", trackInfoTitle);
      instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      instanceState.putString("TrackInfoArtist", trackInfoArtist);
      instanceState.putString("TrackInfoYear", trackInfoYear);
      instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      instanceState.putString("TrackInfoDescription", trackInfoDescription);

      instanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      instanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      instanceState.putString("StatusText", statusText);
   }

   /**
    * Binds the player and cache services and registers the three receivers each time the screen
    * becomes visible; onStop undoes each step.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      streamType = PodcastPreferences.getPlayerType(this);

      // The two flags stop a second bind while one is pending or active.
      if (!serviceBound && !serviceStarting)
      {
         serviceStarting = true;

         Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps072.audio.action.START",
            null, this, AudioService.class);
         intent.putExtra("com.E.L.I.lab.dev3939.andapps072.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      // Receivers are registered only when null; onStop unregisters and nulls them so the next
      // onStart registers fresh ones.
      if (audioServiceReceiver == null)
      {
         IntentFilter filter =
            new IntentFilter("com.E.L.I.lab.dev3939.andapps072.broadcast.STATE_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.POSITION_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.TRACK_CHANGED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps072.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
         {
            registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null)
      {
          IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.RINGTONE_SET");
          filter.addAction("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);

          setRingtoneReceiver = new SetRingtoneReceiver();

          if (setRingtoneReceiver != null)
          {
              registerReceiver(setRingtoneReceiver, filter);
          }
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null)
         {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Refreshes the seek bar right away; if the service is not yet bound it is just disabled
      // until onServiceConnected calls this again.
      updateSeekBar();
   }

   /**
    * Saves an expandable playlist unless a save is already running, then cancels background work,
    * unbinds both services and unregisters receivers while not visible.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistExpandable)
      {
         if (!Audio313521_PlaylistManager.isSaving(this))
         {
            savePlaylistToFile();
         }
      }

      if (cacheStatusTask != null)
      {
         cacheStatusTask.cancel(true);
         cacheStatusTask = null;
      }

      // Unbinds when a bind is pending as well as when connected.
      if (serviceBound || serviceStarting)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceStarting = false;
      }

      unbindService(cacheConnection);
      cacheBound = false;
      cacheService = null;

      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver); 
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
          unregisterReceiver(setRingtoneReceiver);
          setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver  != null)
      {
         unregisterReceiver(playlistManagerReceiver); 
         playlistManagerReceiver = null;
      }

      // Cached views are cleared so they are looked up again after restart.
      trackTitleView = null;
      seekBar = null;

      hideRefreshAction();
   }

   /**
    * Paints the music bar with the toolbar swatch, where -1 means none and the background is left
    * alone, then recolours controls with the supplied text colour.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor)
   {
      if (swatchColor != -1)
      {
         toolbarColor = swatchColor;

         LinearLayout layout =
            (LinearLayout) findViewById(R.id.music_controls);

         if (layout != null)
            layout.setBackgroundColor(toolbarColor);
      }

      applyThemeColors(textColor);
   }

   /**
    * Leaves the superclass hook uncalled.
    */
   @Override
   protected void onUserLeaveHint()
   {
      // Deliberately does not call the superclass implementation.
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * When the player service binds, stores its reference, refreshes progress and blinking,
    * reconciles playlists and may auto-start the first track.
    */
   private ServiceConnection playerConnection =
      new ServiceConnection()
      {
         @Override
         public void onServiceConnected(ComponentName className,
            IBinder service)
         {
            audioService =
               (AudioService)
                  ((ServiceBinder)service).serviceRef.get();
            // Set before updateSeekBar so the seek bar sees a bound service.
            serviceBound = true;

            updateSeekBar();

            // A paused service makes the current-time text start blinking at once.
            if (audioService.getState() ==
               AudioService.PlaybackState.Paused)
            {
               if (blinkTimer != null)
               {
                  blinkTimer.start();
               }
            }

            if (playlist != null && audioService != null)
            {
               Playlist serviceList = audioService.getPlaylist();

               // An empty service gets this playlist without autostart; a service whose list
               // passes isSameAs is adopted as the shared instance so both sides read one index.
               if (serviceList == null || serviceList.size() == 0)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
               }
               else if (playlist.isSameAs(serviceList))
               {
                  // Adopt the service's playlist only when it holds the same
                  // content; otherwise leave both alone.

                  playlist = serviceList;
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);

                  @SuppressWarnings("unchecked")
                  PlaylistAdapter adapter =
                     (PlaylistAdapter) recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.setPlaylist(serviceList);
                  }
               }

               // Only the first bind after a fresh create, not a recreate from saved state, starts
               // track 0, and only as refreshList does: if the service is stopped, or paused on a
               // different list. The flag is then cleared so later binds never restart playback.
               if (initialLoad)
               {
                  if (audioService.isStopped() ||
                     audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                  {
                     playTrackAt(0);
                  }
                  initialLoad = false;
               }
            }

            // Indicators follow the stored modes once the service exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
         }

         // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
         @Override
         public void onServiceDisconnected(ComponentName className)
         {
            serviceBound = false;
         }
      };

   /**
    * Stores the cache service reference when bound and asks it to save to this screen's cache
    * file.
    */
   private ServiceConnection cacheConnection =
      new ServiceConnection()
      {
         @Override
         public void onServiceConnected(ComponentName className,
            IBinder service)
         {
            cacheService =
               (AudioCacheService)
                  ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestSave("Audio313521_cache.dat");
         }

         @Override
         public void onServiceDisconnected(ComponentName className)
         {
            cacheBound = false;
            cacheRequest = null;
         }
      };

   /**
    * Attaches or updates the adapter with the current playlist, scrolls to the saved "listIndex",
    * and on an initial load with a bound service may start track 0.
    */
   private void refreshList()
   {
      if (recyclerView !=  null)
      {
         // The adapter is created once; later calls only swap its playlist.
         if (recyclerView.getAdapter() ==  null)
         {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                  this, playlist, R.layout.audio_list_row_audio313521));
         }
         else
         {
            @SuppressWarnings("unchecked")
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
            }
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         if (prefs != null)
         {
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
               layoutManager.scrollToPosition(itemIndex);
            }
         }

         // Mirrors the check in onServiceConnected; whichever runs first with both a playlist and
         // a service clears initialLoad.
         if (initialLoad && playlist != null && audioService !=null)
         {
            boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
               audioService.isPaused() && !sameAsService)
            {
               playTrackAt(0);
            }

            initialLoad = false;
         }
      }
   }

   /**
    * Reads the repeat mode stored under "REPEAT_MODE", defaulting to OFF. valueOf throws on an
    * unknown stored name rather than returning null, so the fallback chain only runs when prefs is
    * null.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;

      SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps072.AudioActivity", Context.MODE_PRIVATE);

      if (prefs != null)
      {
         String defaultMode = Playlist.RepeatMode.OFF.name();
         String repeatModeString = prefs.getString("REPEAT_MODE", defaultMode);
         repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
      }

      if (repeatMode == null)
      {
         if (playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            repeatMode = audioService.getRepeatMode();
         }
         else
         {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Before API 23 there is no runtime write-settings gate, so access counts as granted.
    */
   private boolean canWriteSettings()
   {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * Reads the shuffle mode stored under "PLAYLIST_MODE", defaulting to SEQUENTIAL; the fallbacks
    * work as in getRepeatMode.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;

      SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps072.AudioActivity", Context.MODE_PRIVATE);

      if (prefs != null)
      {
         String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
      }

      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Saves into activity-private preferences the first fully visible row, which refreshList reads
    * back as "listIndex", plus the playlist's player state name and current index.
    */
   private void savePlaylistState()
   {
      // Save the current playlist state.

      if (layoutManager != null)
      {
         int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

         // NO_POSITION, for example from an empty list, is stored as 0 so scrollToPosition gets a
         // valid value.
         if (itemIndex == RecyclerView.NO_POSITION)
         {
            itemIndex = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
               editor.putInt("listIndex", itemIndex);

               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * True only when both exist and the service's playlist passes isSameAs with this one; transport
    * buttons, the seek bar and the service receiver depend on it.
    */
   private boolean isPlaylistPlaying()
   {
      return audioService != null &&
         playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   private boolean hasPhoneService()
   {
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

      // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules it
      // out.
      return manager == null || TelephonyManager.PHONE_TYPE_NONE != manager.getPhoneType();
   }

   /**
    * Expands the refresh item's action view as a busy indicator, or remembers the request in
    * startProgressWhenReady when the menu has not been created yet.
    */
   private void showRefreshAction()
   {
      if (refreshItem != null)
      {
         refreshItem.expandActionView();
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   private void hideRefreshAction()
   {
      if (refreshItem != null)
      {
         refreshItem.collapseActionView();
      }

      startProgressWhenReady = false;
   }

   // Keeps the service's playback position and state when it plays the same
   // content as the newly loaded playlist, then hands the playlist to it.
   private void updateFromServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist audioPlaylist = audioService.getPlaylist();

         if (audioPlaylist != null)
         {
            // Marks the start of a comparison round in Playlist before the isEqualTo and isSameAs
            // checks.
            Playlist.beginComparison();

            if (!audioPlaylist.isEqualTo(playlist))
            {
               // If the service plays something unrelated to the new playlist, the method returns
               // without handing the new playlist to the service.
               if (!audioPlaylist.isSameAs(newPlaylist))
               {
                  return;
               }

               int audioIndex = audioPlaylist.getCurrentIndex();

               // The service's own index is trusted only when its item matches the service's
               // current item; otherwise the item is searched in the new list by object, then by
               // URI.
               if (audioIndex == -1 || !AudioItem.areSame(
                  audioPlaylist.getItem(audioIndex), audioService.getCurrentItem()))
               {
                  AudioItem item = audioService.getCurrentItem();

                  if (item != null)
                  {
                     audioIndex = newPlaylist.indexOf(item);

                     if (audioIndex == -1)
                     {
                        audioIndex = newPlaylist.indexOf(item.uri);
                     }
                  }
                  else
                  {
                     audioIndex = -1;
                  }
               }

               // An index of -1 or out of range leaves the new playlist's current index as it was.
               if (newPlaylist.isValidIndex(audioIndex))
               {
                  newPlaylist.setCurrentIndex(audioIndex);
               }
            }

            // The service's playback state is copied so rows draw the right state for the current
            // track.
            newPlaylist.playerState = audioService.getState();
         }

         // The service gets the new playlist in every case except the early return.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Each tick flips the current-time view between visible and invisible to show a paused track;
    * stop callers set it visible again so it never stays hidden.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            if (blinkOn)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkOn = !blinkOn;
         }
      }
   });

   /**
    * Re-finds the seek bar and syncs it with the service: disabled unless this playlist is
    * playing, otherwise max, progress and both time labels come from the service. It also installs
    * the drag listener, updates play/pause and starts progressUpdater while playing.
    */
   private void updateSeekBar()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         if (audioService == null || !isPlaylistPlaying())
         {
            seekBar.setEnabled(false);
         }
         else
         {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
               // Max is the duration so positions can be used as progress directly; both are in
               // the same units TimeFormatter.format takes.
               seekBar.setMax(audioService.getDuration());

               // Title is taken from the service only when the view was dropped, as playTrackAt
               // and onStop do.
               if (trackTitleView == null)
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int currentPosition = audioService.getPosition();

               // A position of -1 shows as 0:00.
               if (currentPosition != -1)
               {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText(TimeFormatter.format(currentPosition));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               // Here's your total duration.
               int duration = audioService.getDuration();
               if (duration != -1)
               {
                  setTotalTimeText(TimeFormatter.format(duration));
               }
               else
               {
                  setTotalTimeText("0:00");
               }

               if (audioService.isPlaying())
               {
                  // Starts the once-per-second poll, which keeps rescheduling itself while the
                  // service is playing.
                  seekBar.postDelayed(progressUpdater, UPDATE_INTERVAL_MILLISECS);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only user drags seek, and only while this playlist is playing; the time label
                  // follows the drag in every case.
                  if (fromUser && audioService != null)
                  {
                     if (isPlaylistPlaying())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            // When the seekBar is updated, make sure the button has the
            // right pause/play image!

            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   /**
    * Re-reads the position every UPDATE_INTERVAL_MILLISECS and reschedules itself only while the
    * service is playing, so the loop ends on pause or stop.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int currentPosition = audioService.getPosition();

               if (currentPosition != -1)
               {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText(TimeFormatter.format(currentPosition));
               }
               else
               {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, UPDATE_INTERVAL_MILLISECS);
               }
            }
         }
      }
   };

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
      }
   }

   /**
    * Applies service broadcasts to the controls, ignoring all of them unless the service is
    * playing this screen's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         String action = intent.getAction();

         if (isPlaylistPlaying())
         {
            if ("com.E.L.I.lab.dev3939.andapps072.broadcast.STATE_CHANGED".equals(action))
            {
               String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.STATE");
               intent.getIntExtra("com.E.L.I.lab.dev3939.andapps072.extra.PLAYER_TYPE", 0);

               // valueOf on the state extra throws if the extra is missing or unknown.
               switch (AudioService.PlaybackState.valueOf(stateString))
               {
                  // Preparing resets progress to 0:00, shows the pause button and stops any
                  // blinking.
                  case Preparing:
                     if (audioService != null)
                     {
                        setTrackTitle(audioService.getNowPlayingText());
                     }

                     updatePlayPauseButtons(true);

                     if (blinkTimer != null && currentTimeView != null)
                     {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }

                     setCurrentTimeText("0:00");
                     break;
                  case Stopped:
                     if (seekBar == null)
                     {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                     }

                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }

                     setCurrentTimeText("0:00");
                     updatePlayPauseButtons(false);

                     if (blinkTimer != null && currentTimeView != null)
                     {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     // Stopping clears the title, unless it already shows the "no track"
                     // placeholder.
                     if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                     {
                        setTrackTitle("");
                     }
                     break;
                  case Playing:
                     updateSeekBar();
                     updatePlayPauseButtons(true);

                     if (blinkTimer != null && currentTimeView != null)
                     {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;
                  // Paused shows play and starts blinking the current time.
                  case Paused:
                     updatePlayPauseButtons(false);

                     if (blinkTimer != null)
                     {
                        blinkTimer.start();
                     }
                     break;
                  default:
                     break;
               }

               // Every state change redraws the rows so per-row playback state follows the
               // service.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.E.L.I.lab.dev3939.andapps072.broadcast.POSITION_CHANGED".equals(action))
            {
               if (seekBar != null)
               {
                  int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps072.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
            }
            else if ("com.E.L.I.lab.dev3939.andapps072.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.NOW_PLAYING_TEXT");

               // Empty now-playing text becomes the "no track" string; non-empty text while
               // stopped is blanked, unless the title already shows "no track".
               if (status == null || status.length() == 0)
               {
                  status = getString(R.string.no_track);
               }
               else if (audioService != null &&
                  audioService.getState() == AudioService.PlaybackState.Stopped &&
                  statusText != null &&
                  !statusText.equals(getString(R.string.no_track)))
               {
                  status = "";
               }

               setTrackTitle(status);
            }
            else if ("com.E.L.I.lab.dev3939.andapps072.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps072.broadcast.ERROR".equals(action))
            {
               // A playback error message replaces the title.
               String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.extra.ERROR_MESSAGE");

               if (errorMessage != null)
               {
                  setTrackTitle(errorMessage);
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         String action = intent.getAction();

         if ("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.E.L.I.lab.dev3939.andapps072.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Reacts to playlist manager broadcasts: loaded or expanded playlists replace the local one and
    * are synced to the service, a missing saved playlist triggers an expand, and an expand error
    * stops the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         String action = intent.getAction();

         if ("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Decided before the playlist is replaced, so it compares the service against the old
            // playlist.
            boolean useService = audioService != null &&
               (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSameAs(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist currentPlaylist = Audio313521_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist != null)
            {
               playlist = currentPlaylist;

               // The stored modes override whatever the loaded file held.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               updateFromServicePlaylist(playlist);

               refreshList();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // The loaded playlist is written back through the manager right away.
               savePlaylistToFile();

               if (useService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updateSeekBar();

               // A paused service restarts the blinking time after the seek bar refresh.
               if (audioService != null && isPlaylistPlaying() &&
                  audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (blinkTimer != null)
                  {
                     blinkTimer.start();
                  }
               }
            }
         }
         else if ("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved playlist could be used, so it is rebuilt from resources.
            expandPlaylist();
         }
         else if ("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean useService = audioService != null &&
               (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSameAs(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist currentPlaylist = Audio313521_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist != null)
            {
               playlist = currentPlaylist;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               updateFromServicePlaylist(playlist);

               refreshList();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (useService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // Expanding is over, so the spinner stops even when the manager had no playlist.
            hideRefreshAction();
         }
         else if ("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.STATUS");

            if (statusString != null)
            {
               // valueOf throws for an unknown status string.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);

               switch (status)
               {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Background pass that matches cache entries to the playlist: it clears the downloaded flag
    * when a file check fails, starts queued downloads, and sets the current item's state from the
    * service. onPostExecute redraws rows when anything changed.
    */
   final class CacheStatusTask extends AsyncTask
   {
      /**
       * Must be set before execute, since doInBackground reads the playlist and services through
       * it.
       */
      Audio313521 activity;

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean cacheChanged = false;

         // Without a playlist or cache service there is nothing to check and the result is false.
         if (activity.playlist != null && activity.cacheService != null)
         {
            boolean onWifi = CachePrefs.isCachingEnabled();
            boolean backgroundAllowed = CachePrefs.isStorageAvailable();

            if (activity.audioService != null)
            {
               boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());

               // When the service plays another list, AudioItem.empty() is used as the current
               // item so no row counts as current.
               AudioItem currentItem =
                  isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int itemCount = activity.playlist.size();

               // Checked every item so cancel from onStop ends the loop early.
               for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex)
               {
                  if (isCancelled())
                  {
                     break;
                  }

                  AudioItem item = activity.playlist.getItem(itemIndex);

                  if (item != null)
                  {
                     String uri = item.uri;
                     boolean isCurrentPlaylistItem = item.isSameAs(currentItem);
                     
                     if (activity.cacheService.hasItem(uri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);

                        if (cacheItem.downloaded)
                        {
                           boolean fileExists = false;

                           // The file is checked only when onWifi is true; if it is false,
                           // fileExists stays false and the entry is marked not downloaded.
                           if (onWifi)
                           {
                              if (activity.cacheService != null && uri != null && uri.length() > 0)
                              {
                                 String filepath = activity.cacheService.getFilePath(uri);
                                 File file = new File(filepath);
                                 fileExists = file.exists();
                              }
                           }

                           if (!fileExists)
                           {
                              activity.cacheService.setDownloaded(uri, false);
                              cacheChanged = true;
                           }
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;

                        // Queued entries start downloading only when backgroundAllowed holds and
                        // the item is a downloadable non-live source.
                        if (backgroundAllowed && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isDownloadable() && !item.source.isLiveStream())
                           {
                              activity.cacheService.startDownload(item.uri, false, false);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING ||
                           cacheState == CacheItem.CacheState.STREAMING))
                        {
                           // A PLAYING or STREAMING entry that is no longer the service's current
                           // track is set to STOPPED.
                           if (!isSame || !isCurrentPlaylistItem)
                           {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                              cacheChanged = true;
                           }
                        }
                     }

                     // The current track's entry takes STREAMING, PLAYING or PAUSED from the
                     // service state; a stopped service leaves it unchanged.
                     if (isSame && isCurrentPlaylistItem)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                              cacheChanged = true;
                           }
                           else
                           {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                              cacheChanged = true;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           cacheChanged = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a service only the downloaded-file check runs.
               int itemCount = activity.playlist.size();

               for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex)
               {
                  if (isCancelled())
                  {
                     break;
                  }

                  AudioItem item = activity.playlist.getItem(itemIndex);

                  if (item != null)
                  {
                     String uri = item.uri;

                     if (activity.cacheService.hasItem(uri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);

                        if (cacheItem.downloaded)
                        {
                           boolean fileExists = false;

                           if (onWifi)
                           {
                              if (activity.cacheService != null && uri != null && uri.length() > 0)
                              {
                                 String filepath = activity.cacheService.getFilePath(uri);
                                 File file = new File(filepath);
                                 fileExists = file.exists();
                              }
                           }

                           if (!fileExists)
                           {
                              activity.cacheService.setDownloaded(uri, false);
                              cacheChanged = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         else
         {
            if (activity.playlist != null)
            {
               AudioCacheService service = activity.cacheService;
            }
         }

         return new Boolean(cacheChanged);
      }

      @Override
      protected final void onPostExecute(Object value)
      {
         Boolean cacheChanged = (Boolean) value;

         // Rows redraw only when not cancelled and some entry changed.
         if (!isCancelled() && cacheChanged)
         {
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * Hands the playlist to the manager statically, then starts the SAVE action with this screen's
    * file name.
    */
   private void savePlaylistToFile()
   {
      Intent saveIntent = new Intent("com.E.L.I.lab.dev3939.andapps072.Audio313521.PlaylistManager.action.SAVE",
         null, this, Audio313521_PlaylistManager.class);
      saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps072.PlaylistManager.extra.FILENAME",
         "Audio313521_playlist.json");

      Audio313521_PlaylistManager.setCurrentPlaylist(playlist);

      startService(saveIntent);
   }

}
