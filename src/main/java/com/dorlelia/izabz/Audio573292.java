/*
 * Shows a playlist of audio tracks in a RecyclerView under a bar of playback controls, and drives
 * playback by binding to AudioService and sending it action intents, while AudioCacheService
 * tracks downloaded copies of the tracks. onStart binds both services and registers four local
 * broadcast receivers; onStop saves an expandable playlist, unbinds both services and unregisters
 * the receivers, and audioService stays null until a binding completes. The playlist is either
 * built here from four parallel resource arrays or produced by Audio573292_PlaylistManager, which
 * loads, expands and saves it in a file and hands it over through a static slot; the activity then
 * syncs it into the service and the cache. Shuffle and repeat modes persist in shared preferences
 * and are mirrored into both the activity's and the service's playlists. Track context menu
 * choices set ringtones after permission checks, share text, show a metadata dialog filled by
 * background tasks, or control cache downloads.
 */
package com.dorlelia.izabz;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.util.ArrayList;

/**
 * Lists the tracks of a playlist and controls their playback through
 * {@link AudioService AudioService}.
 */
public class Audio573292 extends AndromoActivity implements View.OnClickListener,
        AudioItemAdapter.OnTrackClickListener, AudioItemAdapter.OnTrackContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * activity can be reached, passing the "material" key.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved in
     * onSaveInstanceState and compared against the no_track string to decide whether the title may
     * be overwritten or cleared.
     */
    private String statusText;
    /**
     * Background color taken from the toolbar swatch and applied to the music_controls layout in
     * onToolbarSwatchReady; it stays 0 until a swatch with a color other than -1 arrives.
     */
    private int swatchColor;
    /**
     * Music controls.
     */
    private TextView titleView;
    /**
     * The view fields are looked up lazily by their setters and may stay null when the layout
     * lacks the view. onStop nulls titleView and seekBar, and playTrack nulls titleView, so the
     * next update looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Only one of the two is visible at a time: updatePlayPauseButtons switches them between
     * VISIBLE and GONE, and onCreate makes this activity their click listener.
     */
    private ImageButton playButton, pauseButton;

    /**
     * Content view of the Track Info dialog, inflated in onCreateDialog and kept so
     * onPrepareDialog can fill its rows and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Reused by showToast, so a new message replaces the text of the toast on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. It is null before the
     * first bind completes, so the methods that use it check it first.
     */
    private AudioService audioService;
    /**
     * This activity's own cache file; when the cache service connects it is merged into the shared
     * cache and then deleted by AudioCacheLoader.
     */
    private static final String AUDIO_CACHE_FILENAME = "Audio573292_cache.dat";
    /**
     * The cache file that AudioCacheService is made to hold as its current file whenever this
     * activity binds to it.
     */
    private static final String SHARED_AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * File that the playlist manager loads from and saves to, for LOAD, SAVE and EXPAND requests
     * alike.
     */
    private static final String PLAYLIST_FILENAME = "Audio573292_playlist.json";
    /**
     * Path handed to Playlist.Expander both when the fixed playlist is built in onCreate and when
     * an expansion is requested.
     */
    private static final String PLAYLIST_PATH = "Audio573292/playlist_0";
    /**
     * Maximum age of a saved playlist before it is reloaded.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Track progress bar update delay.
     */
    private static final long PROGRESS_UPDATE_DELAY = 1000L;
    /**
     * The identifier for each preference value.
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The shuffle mode is stored under the key PLAYLIST_MODE, so renaming either the constant's
     * value or the key would lose choices already saved on devices.
     */
    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
    // Filesystem access requests.
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Request codes 1 to 3 go to requestPermissions and come back in onRequestPermissionsResult,
     * which maps each one to a RingtoneManager type.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code of the write-settings screen started from requestWriteSettingsPermission;
     * onActivityResult matches it before resuming the saved sound request.
     */
    private static final int REQUEST_OPEN_APPLICATION_SETTINGS = 50;
    // Dialog identifiers.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids are passed to showDialog and removeDialog and are separate from the request codes
     * above, even where the numbers coincide.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * -1 means not loaded yet; onCreate fills it from AppInfo, and the share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Color of the controls and of the active shuffle and repeat indicators.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Color of the inactive shuffle and repeat indicators.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Controls the permission requested.
     */
    private int permissionRequestCode = -1;
    /**
     * With permissionRequestCode it holds a pending sound request across the permission dialog and
     * the settings screen; both are reset to -1 once the request completes, is denied or is
     * cancelled.
     */
    private int permissionTrackIndex = -1;
    /**
     * Controls whether or not to show the Set As Ringtone context menu option.
     */
    private boolean ringtoneEnabled = true;
    /**
     * Controls whether or not to show the Set As Notification Sound context
     * menu option.
     */
    private boolean notificationEnabled = true;
    /**
     * Controls whether or not to show the Set As Alarm Sound context menu
     * option.
     */
    private boolean alarmEnabled = true;
    /**
     * Controls whether or not to show the Share context menu option.
     */
    private boolean shareEnabled = true;
    /**
     * Controls whether or not to show the Share action bar option.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Receiver used to get feedback from {@link AudioService AudioService}.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receiver used to get feedback from {@link SetRingtoneService
     * SetRingtoneService}.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receiver used to get feedback from the playlist manager.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receiver used to get feedback from {@link AudioCacheService AudioCacheService}.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Registers and unregisters broadcast receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Controls whether or not the {@link AudioService AudioService} service is bound.
     */
    private boolean serviceBound = false;
    /**
     * Controls whether or not the {@link AudioService
     * AudioService} service is currently being bound.
     */
    private boolean serviceBinding = false;
    /**
     * Connection used to connect to {@link AudioService AudioService}.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs when a bind from onStart or playTrack completes. It stores the service, redraws the
        // controls, then reconciles playlists: if the service already holds the same playlist, the
        // activity adopts the service's object so both share one instance; if the service has
        // none, the activity's playlist is handed over. Pending auto-play runs only after that,
        // and only when the activity has a playlist.
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder binder) {
            // The binder carries a reference to the service instance; the checks below still test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // See if we need to update the UI once again.
            refreshPlaybackUi();

            // See if we need to engage the progress blinker.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            // Match the playlist to the service's playlist if needed.
            if (playlist != null && audioService != null) {
                // This local shadows the field; Audio573292.this.playlist names the activity's
                // copy in the comparisons that follow.
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // isSame decides whether the two objects describe the same list. When it
                    // holds, the service's object replaces the activity's, so shuffle order and
                    // current index changed by the service are read here directly from the shared
                    // object.
                    if (Audio573292.this.playlist.isSame(playlist)) {
                        Audio573292.this.playlist = playlist;

                        // Reset state.
                        audioService.resumePosition = 0;
                        audioService.setResumeRequested(false);

                        // Update the UI.
                        AudioItemAdapter adapter = (AudioItemAdapter) recycler
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // Update the audio service's playlist.
                    audioService.setPlaylist(Audio573292.this.playlist);
                    // Clears the resume position and request so the handed-over list is not
                    // resumed at an old offset.
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                }

                // autoPlayTrack from the launching intent takes priority over autoPlayPending,
                // which starts track 0. Both are one-shot and cleared once used; refreshAdapter
                // runs the same check when the playlist arrives after the bind.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1; // Once we play something it's time to stop autoplaying.
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed last because getShuffleMode and getRepeatMode can fall back
            // to the service that has just been bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared here; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Set from the return value of bindService in onStart, so it is true while the bind is pending
     * as well as after connection; cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection completes; the context menu download and delete actions fall
     * back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * On connect it makes the shared cache file the service's current file, saving and unloading
     * any other current file first, then merges this activity's own cache file in and starts a
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Make sure the AudioCacheService has the shared audio cache
            // loaded, saving any other cache that is currently loaded.
            // The constant is non-empty, so this block always runs. It leaves the service holding
            // the shared cache file.
            if (SHARED_AUDIO_CACHE_FILENAME.length() > 0) {
                // Three cases decide the switch: with no map loaded, setCurrentFile gets false;
                // with a map but no current file name, it gets true; with a map that belongs to
                // another file, that file is saved and unloaded first and then false is passed.
                if (audioCacheService.cacheMap != null) {
                    if (!SHARED_AUDIO_CACHE_FILENAME.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.setCurrentFile(SHARED_AUDIO_CACHE_FILENAME, true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.unloadCache(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile(SHARED_AUDIO_CACHE_FILENAME, false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile(SHARED_AUDIO_CACHE_FILENAME, false);
                }
            }
            // Merge this activity's own cache file into the loaded cache.
            // This activity's own cache file is merged into the loaded cache by AudioCacheLoader,
            // which is also told to delete it afterwards. The merge is skipped when that file is
            // already loaded or is the service's current file.
            if (AUDIO_CACHE_FILENAME.length() > 0 && !AudioCacheService.isLoaded(audioCacheService, AUDIO_CACHE_FILENAME)
                    && !AUDIO_CACHE_FILENAME.equals(audioCacheService.currentFilename)) {
                // The merge runs as a separate AudioCacheLoader service started from the cache
                // service's context; AudioCacheServiceReceiver resyncs whenever a BROADCAST_LOADED
                // broadcast arrives.
                Intent mergeIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.dorlelia.izabz.extra.FILENAME", AUDIO_CACHE_FILENAME);
                mergeIntent.putExtra("com.dorlelia.izabz.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(mergeIntent);
            }
            // Syncs at once with whatever the cache holds now, without waiting for the merge
            // started above.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingCacheItem is cleared along with the flag, but audioCacheService itself is not
            // nulled here.
            cacheBound = false;
            pendingCacheItem = null;
        }
    };
    /**
     * Latest sync task only: syncCache replaces it without cancelling an earlier one, and onStop
     * cancels just this one.
     */
    private CacheSyncTask cacheTask;
    /**
     * Asks for track 0 to start once both the service and the playlist are available; onCreate
     * sets it false, and onServiceConnected or refreshAdapter clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Blinks the current time view as needed.
     */
    private Blinker progressBlinker = new Blinker(
            new Runnable() {
                // Each tick shows the time view when blinkVisible is set and hides it otherwise,
                // then flips the flag, so the view alternates between visible and invisible on
                // every tick.
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Controls the visibility of the blinking text field.
     */
    private boolean blinkVisible = false;
    /**
     * Handler used to update the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the track progress bar while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Polls the service rather than waiting for broadcasts: it reads the position, writes it
        // to the seek bar and the time view, and reposts itself after PROGRESS_UPDATE_DELAY only
        // while the service reports playing, so the loop ends by itself once playback pauses or
        // stops.
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int progress = audioService.getCurrentPosition();
            // -1 means the service has no position; the text then shows 0:00, and the seek bar
            // clamps the -1 to its minimum.
            if (progress != -1) {
                seekBar.setProgress(progress);
                String timeString = TimeFormat.format(progress);
                setCurrentTimeText(timeString);
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Posted on the seek bar, so the next run happens on the UI thread one second
                // later.
                seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
            }
        }
    };
    /**
     * Rotation of the default display when the activity was created.
     */
    private int displayRotation = -1;
    /**
     * Set while the activity is retained for a configuration change.
     */
    private boolean retainingConfig;
    /**
     * Created in onCreate; the receivers, playTrack and refreshPlaybackUi call getAdapter on it
     * directly without a null check.
     */
    protected RecyclerView recycler;
    /**
     * Used to save and restore the first fully visible row across pauses and playlist reloads.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Index of the track to play automatically, taken from the launching intent.
     */
    private int autoPlayTrack = -1;
    /**
     * The Refresh menu item, null until onCreateOptionsMenu runs or whenever refreshing is
     * unavailable; showRefreshAction sets refreshPending instead while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * shows it then. Saved across recreation under StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu removes the Refresh item when it
     * is false.
     */
    private boolean refreshNeeded;
    /**
     * Controls the visibility of the Track Info dialog.
     */
    boolean showingTrackInfo;
    /**
     * Strings used for the Track Info dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the Track Info dialog, captured in onSaveInstanceState and applied again
     * when the dialog is prepared; reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched. Non-null means the progress dialog is in flight: it is
     * saved to the bundle and onCreate then counts a dialog as pending.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when its result arrives.
     */
    MetadataTask pendingTask;
    /**
     * Compared against a stream's URL before fetching its metadata.
     */
    volatile String lastBadUrl;
    /**
     * Controls if the playlist can be expanded.
     */
    private boolean playlistExpandable;
    /**
     * The collection of audio items to use.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheItem;

    /**
     * Extracts artist, album, and/or detail information from a file to generate
     * a meaningful string of what the user is listening to.
     *
     * @param item The item to extract info from.
     * @return A string representation of the item's name.
     */
    private String buildTrackText(AudioItem item) {
        // Builds the share and status text. With no title it falls back to the URL, or to an empty
        // string; otherwise it uses the title followed by the non-empty album, artist and detail
        // joined by ", " in parentheses, and for a remote item the URL after a space. Example:
        // title "Song", artist "Band", no album or detail, remote URL "u" gives "Song (Band) u"
        // inside the listening_to format.
        String text = "";
        if (item == null || item.title == null || item.title.length()
                == 0) {
            // A missing title with a URL shows the URL alone, without the detail group and without
            // a second copy of the URL.
            if (item != null && item.url != null
                    && item.url.length() > 0) {
                text = item.url;
            }
        } else {
            text = item.title;
            String album = item.album;
            String artist = item.artist;
            String detail = item.detail;
            // Only non-empty fields count, so null and "" are treated alike.
            boolean includeAlbum = album != null && album.length() > 0;
            boolean includeArtist = artist != null && artist.length() > 0;
            boolean includeDetail = detail != null && detail.length() > 0;
            if (includeAlbum || includeArtist || includeDetail) {
                // Add detail info if it's okay to do so.
                text += " (";
                // Album leads when present; the chained branches keep the order album, artist,
                // detail and never put a comma right after the opening parenthesis.
                if (includeAlbum) {
                    text += album;
                    if (includeArtist) {
                        text += ", " + artist;
                    }
                    if (includeDetail) {
                        text += ", " + detail;
                    }
                } else if (includeArtist) {
                    text += artist;
                    if (includeDetail) {
                        text += ", " + detail;
                    }
                } else if (includeDetail) {
                    text += detail;
                }
                text += ")";
            }
            // Remote items also carry their URL, so shared text points to the stream; local items
            // do not.
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.url;
            }
        }
        // The result is always wrapped in the listening_to format, even when text stayed empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks for WRITE_EXTERNAL_STORAGE permission, and sets the track as a
     * sound if it is granted.
     *
     * @param requestCode The request type.
     * @param track       The track index to write out.
     */
    private void setAsSound(int requestCode, int track) {
        // Remember the request so it can be completed when the dialog completes.
        permissionRequestCode = requestCode;
        permissionTrackIndex = track;
        // Without WRITE_EXTERNAL_STORAGE the request goes either through a rationale dialog or
        // straight to requestPermissions; the answer arrives in onRequestPermissionsResult, which
        // reads permissionTrackIndex saved above rather than the track argument.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial; the OK button
            // then forwards permissionRequestCode as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain what we're about to do.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                // The negative button shares this listener through
                                // showConfirmDialog and lands in default, which drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(Audio573292.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                        break;
                                    default:
                                        // Cancel requesting permission.
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                // Cancel requesting permission.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode); // Go ahead and ask the user.
            }
        } else {
            // We have permission! Now do the same work from
            // onRequestPermissionsResult.
            switch (requestCode) {
                // Maps each request code to its RingtoneManager type; an unknown code does nothing
                // here but still clears the pending request below.
                case REQUEST_RINGTONE:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset the flags.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing staleness as the
     * maximum age. onCreate passes 0 while a dialog is being restored and
     * PLAYLIST_MAX_AGE_MILLISECS (86400000 ms, one day) otherwise; onRestart passes one day.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED result, the
     * latter starting expandPlaylist.
     */
    private void loadPlaylistIfStale(long staleness) {
        Intent loadIntent = new Intent(
                "com.dorlelia.izabz.Audio573292.PlaylistManager.action.LOAD",
                null, this, Audio573292_PlaylistManager.class);
        loadIntent
                .putExtra(
                        "com.dorlelia.izabz.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        loadIntent
                .putExtra(
                        "com.dorlelia.izabz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        staleness);
        startService(loadIntent);
    }

    /**
     * Shows a dialog box with stream information about the requested track.
     *
     * @param item The item to find information about.
     * @param r    An object that contains the information.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo r) {
        // Clears the pending fetch first, so cancelling the progress dialog afterwards finds no
        // task to cancel and onSaveInstanceState stores no item. The dialog work is posted through
        // handler so it runs on the UI thread whichever thread the listener calls from.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String description;
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object or
                    // null skips the station section.
                    if (r == null || r == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        description = "";
                    } else {
                        // Set the dialog title.
                        String separator = System.getProperty("line.separator");
                        String station = r.getStationName();
                        // A station name goes two line separators below the item title: title "T"
                        // and station "S" give "T", a blank line, then "S".
                        if (station.length() > 0) {
                            trackInfoTitle = item.title + separator
                                    + separator + station;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Set the dialog contents.
                        description = getString(r.status == 0 ? R.string.metadata_status_offline
                                : R.string.metadata_status_online)
                                + separator
                                + getString(
                                R.string.metadata_current_listeners,
                                r.currentListeners,
                                r.uniqueListeners)
                                + separator
                                + getString(
                                R.string.metadata_peak_listeners,
                                r.peakListeners)
                                + separator
                                + getString(
                                R.string.metadata_max_listeners,
                                r.maxListeners)
                                + separator
                                + getString(
                                R.string.metadata_bitrate,
                                r.bitrate);
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Sets the total time view to the appropriate setting specified by the
     * parameter.
     *
     * @param toText A string containing the total time string.
     */
    private void setTotalTimeText(String toText) {
        // Looked up lazily so the call works before or after the view field is set; a layout
        // without the view is ignored.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(toText);
        }
    }

    /**
     * Tells the audio service to start playing the specified item.
     *
     * @param index Item to play.
     */
    private void playTrack(int index) {
        // The current index is set before any early return, so the playlist's current index moves
        // even when playback cannot start below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItemAdapter adapter = (AudioItemAdapter) recycler
                .getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter rather than the playlist; an index the adapter
            // cannot resolve stops here.
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        // Update the service.
        audioService.setPlaylist(playlist);
        // Clears the resume position and request before the play action is sent, so the chosen
        // track is not resumed at an old offset.
        audioService.resumePosition = 0;
        audioService.setResumeRequested(false);
        // The action string comes from the service itself; TRACK_INDEX tells it which track to
        // start.
        Intent intent = new Intent(audioService.getActionPlay(),
                null, this, audioService.getClass());
        intent.putExtra(
                "com.dorlelia.izabz.extra.TRACK_INDEX", index);
        startService(intent);
        // titleView is dropped so the next setTitleText looks the view up again.
        titleView = null;
        // audioService can be non-null while serviceBound is false, because onServiceDisconnected
        // clears only the flag. Binding with the play intent restores the connection, and
        // onServiceConnected then redraws; when already bound the UI is refreshed now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // The state changed and we need it reflected onscreen.
            refreshPlaybackUi();
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param mode The repeat mode to set.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The mode goes to three places, service, activity playlist and preferences, so
        // getRepeatMode, which reads preferences first, agrees with what the service does.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                // commit writes synchronously on the calling thread before the toast appears.
                editor.commit();
            }
        }
        // Show the toast, if any.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Retrieves the SharedPreferences instance used to save and restore the
     * shuffle and repeat modes.
     *
     * @return The shared preferences instance.
     */
    private SharedPreferences getPrefs() {
        // Holds REPEAT_MODE and PLAYLIST_MODE; the scroll position uses getPreferences instead,
        // which is private to this activity class.
        return getSharedPreferences("com.dorlelia.izabz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Updates the UI based on the specified shuffle mode.
     *
     * @param mode Shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the icon and tints it inactive; SHUFFLE only re-tints with activeColor
        // and keeps the drawable already set. Any other value falls through the switch to the
        // inactive look.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the shuffle mode to the specified mode, and changes the fields
     * and UI as needed.
     *
     * @param mode      The shuffle mode to set
     * @param toastText The toast message to show
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Turning shuffle on reshuffles the activity's playlist every time, even if it was
        // shuffled already.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist may be the same object as the activity's, since
        // onServiceConnected can adopt it; the writes below then repeat the ones above on the same
        // object.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean synced = false;
                // playlist and this.playlist name the same field here. The shuffled order is
                // copied only when the service list is empty or the sizes agree, so both lists
                // advance in one order: a 10-entry order is copied into a 10-item service list,
                // but 10 against 12 makes the service shuffle on its own.
                if (playlist != null && this.playlist != null && this.playlist.shuffleOrder != null) {
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        // A fresh ArrayList, so a later reshuffle of either list leaves the
                        // other's order untouched.
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        synced = true;
                    }
                }
                // Shuffle the service's playlist separately if its order couldn't be copied.
                if (!synced) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the in-app indicator for the specified repeat mode.
     *
     * @param mode Repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor,
        // ALL_TRACKS the plain icon in activeColor; a value outside the switch falls back to the
        // OFF look.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Displays a OK/Cancel dialog.
     *
     * @param message        The message to display.
     * @param okListener     The callback to use for both buttons.
     * @param cancelListener The callback to use when the dialog is cancelled.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to okListener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); back presses and outside taps go to
        // cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(
                        cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Updates the Play and Pause buttons.
     *
     * @param playing True if the audio service is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // playing alone is not enough: Pause shows only when the service plays this activity's
        // playlist, so another list playing leaves Play visible here.
        boolean playbackButtonPressed =
                playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playbackButtonPressed) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playbackButtonPressed) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the given URL differs from the last bad URL.
     */
    private boolean isNewUrl(String url) {
        // A null URL is never new. While lastBadUrl is null, any non-null URL is new.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Asks the user to grant the WriteSettings permission.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int track) {
        // Remember the request so it can be completed when the dialog completes.
        permissionRequestCode = requestCode;
        // Since Android 6.0, writing Settings.System needs a special-access grant that
        // requestPermissions cannot ask for, so the user is sent to ACTION_MANAGE_WRITE_SETTINGS
        // and the outcome is checked in onActivityResult.
        permissionTrackIndex = track;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send the user to the system settings page for this app.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names this app, so the settings screen opens on
                                // its own entry.
                                Uri uri = Uri
                                        .parse("package:com.dorlelia.izabz");
                                intent.setData(uri);
                                startActivityForResult(intent,
                                        REQUEST_OPEN_APPLICATION_SETTINGS);
                                break;
                            default:
                                // Cancel requesting permission.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel requesting permission.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows a toast with the specified text.
     *
     * @param text The text to display.
     */
    private void showToast(String text) {
        // Null and empty texts show nothing. The single Toast is created with empty text and then
        // given each new text, so rapid calls update one toast instead of stacking several.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the active and inactive colors to the music controls.
     *
     * @param defaultColor The color to use. If -1, the color is taken from the
     *                     toolbar theme.
     */
    private void applyThemeColors(int defaultColor) {
        // -1 means use the text color of the toolbar theme; if that theme attribute resolves to 0,
        // activeColor keeps its previous value. inactiveColor then becomes the theme's secondary
        // text color derived from activeColor, falling back to activeColor itself.
        if (defaultColor == -1) {
            int attributeId = ThemeUtils.getResourceId(this,
                    R.attr.toolbar_theme);
            if (attributeId != 0) {
                int themeId = ThemeUtils.getThemeResource(this, attributeId);
                defaultColor = ThemeUtils
                        .getTextColor(themeId);
                activeColor = defaultColor;
            }
        } else {
            activeColor = defaultColor;
        }
        inactiveColor = activeColor; // Fallback.
        int attributeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (attributeId != 0) {
            int themeId = ThemeUtils.getThemeResource(this, attributeId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(themeId,
                    activeColor);
        }
        // Play, pause, prev, next and the time and title texts use activeColor; the shuffle and
        // repeat icons start inactive and are re-tinted by the indicator methods once the modes
        // are known.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Sets the specified track as the device's ringtone, notification sound, or
     * alarm sound, depending on the specified type. If the device has no phone
     * radio, no ringtone is set. Live streams can't be set. If external
     * storage isn't mounted, no sound is set and an error is reported.
     *
     * @param index The index of the track to set to the specified type.
     * @param type  One of RingtoneManager.TYPE_RINGTONE,
     *              RingtoneManager.TYPE_NOTIFICATION, or
     *              RingtoneManager.TYPE_ALARM.
     */
    private void setAsRingtone(int index, int type) {
        // Checks run in a fixed order, each failure ending with a long toast: storage mounted,
        // playlist present, valid index, not a live stream, and for ringtones a phone radio. Only
        // when all pass is SetRingtoneService started with the item, the playlist's asset folder
        // and the type; its broadcasts reach SetRingtoneReceiver.
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // If we're not using a phone service, don't try to set a ringtone.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Set the sound.
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The AudioItem travels as a Parcelable extra, the same way onSaveInstanceState stores
        // pendingItem.
        intent.putExtra("com.dorlelia.izabz.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dorlelia.izabz.SetRingtoneService.AUDIO_FOLDER",
                playlist.assetFolder);
        intent.putExtra(
                "com.dorlelia.izabz.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Sets the current time view to the appropriate setting specified by the
     * parameter.
     *
     * @param toText A string containing the current time string.
     */
    private void setCurrentTimeText(String toText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(toText);
        }
    }

    /**
     * Resets the seek bar and the current time view.
     */
    private void resetSeekBar() {
        // Also used for the Stopped state, so both the bar and the time text return to zero
        // together.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the class names of the parent activities for the base activity from a resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the string used to identify events of this activity for analytics.
     */
    private static String getAnalyticsEventName() {
        return "audio_event";
    }

    /**
     * Gets the string constant used to identify this activity for analytics.
     *
     * @return The constant value.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gets the title used to identify this activity for analytics.
     *
     * @return The activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio573292_activity_title);
    }

    /**
     * Gets the name of the ringtone type as a localized string.
     *
     * @param type One of {@link RingtoneManager RingtoneManager}'s type
     *             constants.
     * @return A localized string.
     * @throws IllegalArgumentException If the specified int is not a valid ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        // setAsRingtone passes only the three RingtoneManager types; any other value reaches the
        // throw below.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Sets the status text.
     *
     * @param text The text to display.
     */
    private void setTitleText(String text) {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // state and the later comparisons with no_track.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds a playlist shell carrying the path, the current modes and this class name, puts it in
     * the manager's static slot, and starts the EXPAND action with the resource ids of the four
     * parallel track arrays. SAVE_AFTER_EXPANDING asks for the result to be written to
     * PLAYLIST_FILENAME; the spinner shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        // Start playlist expansion.
        Intent expandIntent = new Intent(
                "com.dorlelia.izabz.Audio573292.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio573292_PlaylistManager.class);
        // Give the service relevant library data.
        Playlist.Expander expander = new Playlist.Expander(
                this);
        expander.path = PLAYLIST_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist expandedPlaylist = expander.build();
        // setLoadedPlaylist runs before startService, since the shell is passed through the static
        // slot and not inside the intent.
        Audio573292_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
        expandIntent
                .putExtra(
                        "com.dorlelia.izabz.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio573292_track_files);
        expandIntent
                .putExtra(
                        "com.dorlelia.izabz.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio573292_track_titles);
        expandIntent
                .putExtra(
                        "com.dorlelia.izabz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio573292_track_descriptions);
        expandIntent
                .putExtra(
                        "com.dorlelia.izabz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio573292_track_types);

        expandIntent
                .putExtra(
                        "com.dorlelia.izabz.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        expandIntent
                .putExtra(
                        "com.dorlelia.izabz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(expandIntent);
        // Sets refreshPending instead when the menu has not been built yet.
        showRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(
            int backgroundColor, int textColor) {
        // -1 means no swatch: the controls keep their background, but the text color is still
        // applied, and it is itself -1 when the theme's color should be used.
        if (backgroundColor != -1) {
            // Swatch found! Set the color!
            swatchColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Refreshes the UI based on the current playlist.
     */
    private void refreshAdapter() {
        // The adapter is created once, with this activity as its click and context-menu listener,
        // and afterwards only its playlist is swapped.
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioItemAdapter(this, this,
                    this, playlist));
        } else {
            AudioItemAdapter adapter = (AudioItemAdapter) recycler
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position is restored even with a null playlist, from the listIndex saved in
        // onPause.
        restoreScrollPosition();
        if (playlist == null) {
            return;
        }
        // Start playing a track if we need to.
        if (audioService != null) {
            // Auto-play only starts when it won't interrupt: the service is stopped, or paused on
            // a different playlist. autoPlayTrack is consumed whether or not it played. Nothing
            // here runs before the service is bound, so onServiceConnected repeats the check.
            if (autoPlayTrack >= 0) {
                boolean listIsPlaying = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !listIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1; // Only play the first time.
            } else if (autoPlayPending) {
                boolean listIsPlaying = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !listIsPlaying)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, it returns before touching autoPlayPending.
                return;
            }
            autoPlayPending = false; // Only check the first time.
        }
    }

    /**
     * Gets the repeat mode from the shared preferences, the playlist or the
     * service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Preferences take priority; the playlist and then the service are consulted only when
        // loadRepeatMode returns null, which happens only if getPrefs returns null. With neither
        // available, OFF is the default.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Gets the shuffle mode from the shared preferences, the playlist or the
     * service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the last default.
        Playlist.ShuffleMode order = loadShuffleMode();
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Loads the repeat mode from the app's shared preferences, or returns null
     * if they can't be retrieved.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Loads the shuffle mode from the app's shared preferences, or returns null
     * if they can't be retrieved.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PREFS_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Uses scrollToPosition and the scroll position saved with
     * saveScrollPosition to restore the scroll position.
     */
    private void restoreScrollPosition() {
        // These preferences are private to this activity class and separate from getPrefs; a
        // missing listIndex means row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the scroll position of the current RecyclerView.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved so the list reopens on the same item;
            // NO_POSITION comes back with an empty list or when no row is fully on screen.
            int index = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0; // If no items are visible, save the first item.
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Save the player state so we can restore the UI if needed.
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
     * Checks to see if the service is playing tracks from the current
     * playlist.
     *
     * @return True if it is.
     */
    private boolean isPlayingPlaylist() {
        // True only when both exist and isSame matches; every AudioServiceReceiver broadcast and
        // the seek and prev/next handling are filtered through this.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean allow = true;
        // Before Android 6.0 no runtime grant gates system settings writes, so true is returned
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allow = Settings.System.canWrite(this);
        }
        return allow;
    }

    /**
     * Checks if the user's device has a phone radio.
     *
     * @return True if there is no telephony manager or the device has a phone type.
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service, keeping the ringtone option;
        // only PHONE_TYPE_NONE, as on devices without a phone radio, turns it off.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks if external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only storage fails here, whereas CacheSyncTask also
        // accepts MEDIA_MOUNTED_READ_ONLY because it only reads.
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Shows the refresh progress, or flags it to be shown once the menu exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem == null) {
            refreshPending = true;
        } else {
            // The action view swaps the icon for the refresh_progress layout until
            // hideRefreshAction sets it back to null.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        }
    }

    /**
     * Removes the refresh progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat
                    .setActionView(refreshMenuItem, null);
        }
        // Also forget the pending request.
        refreshPending = false;
    }

    /**
     * Updates the UI so it fits the current playback state.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up anew on every call, replacing any cached one; with no seek bar
        // in the layout nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // When the service is missing or plays another list, everything returns to the idle look
        // and the rows are redrawn so none shows as playing.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            // Update the time view.
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            // Update the title.
            setTitleText(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recycler
                    .getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // Only a started service is asked for duration and position; otherwise the bar is just
        // reset to 0. The duration becomes the bar's maximum, so progress and max share the unit
        // that TimeFormat formats.
        if (audioService.isStarted()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when nothing or no_track is shown, so an error text or
            // newer text set by a broadcast is not overwritten.
            if (titleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTitleText(audioService.getNowPlayingText());
            }
            int progress = audioService.getCurrentPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                String timeString = TimeFormat.format(progress);
                setCurrentTimeText(timeString);
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            // A -1 duration shows 0:00 in the total time view.
            int max = audioService.getDuration();
            if (max != -1) {
                String timeString = TimeFormat.format(max);
                setTotalTimeText(timeString);
            } else {
                setTotalTimeText("0:00");
            }
            // Starts the progressUpdater polling loop, which stops by itself once playback is no
            // longer playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater,
                        PROGRESS_UPDATE_DELAY);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener replaces the old one on every refresh. Only user drags seek, and only
        // while this list is playing; otherwise the time text follows the thumb without moving
        // playback.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                if (!fromUser || audioService == null) {
                    return;
                }
                if (isPlayingPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormat.format(progress));
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist reaches the manager through the static slot, not the intent, so
     * setLoadedPlaylist runs before startService; expandPlaylist and the manager's loads use the
     * same slot, so the last writer wins.
     */
    private void savePlaylist() {
        Intent serializeIntent = new Intent(
                "com.dorlelia.izabz.Audio573292.PlaylistManager.action.SAVE", null,
                this, Audio573292_PlaylistManager.class);
        serializeIntent
                .putExtra(
                        "com.dorlelia.izabz.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        // The playlist is passed to the service through the playlist manager.
        Audio573292_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serializeIntent);
    }

    /**
     * Stops the blinking of the current time view.
     */
    private void resetBlink() {
        // The view is made visible after stopping because the blinker may stop in its hidden
        // phase; before currentTimeView is looked up, the blinker is not stopped at all.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the current time view if it isn't blinking yet.
     */
    private void startBlink() {
        // Reaches into the Blinker's fields directly: the first tick is posted after one interval,
        // and the running flag keeps a second call from posting a duplicate chain.
        if (progressBlinker != null) {
            Blinker blinker = progressBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's
     * current track selected in it.
     *
     * @param newPlaylist The playlist to use.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Decides which track of newPlaylist the service is on. If the service's list equals the
        // activity's current list field by field, the service's index is copied. Otherwise, when
        // the service's list is the same playlist as the new one by isSame, the index is found
        // from the service's current item, first by equals and then by case-insensitive URL; an
        // unrelated list leaves the service untouched. The new list then takes the service state
        // and is installed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean equal = true;
                // Reference equality short-cuts the ten-field comparison; a null activity playlist
                // counts as different.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.path, current.path)
                                || !ObjectUtils.equal(servicePlaylist.assetFolder, current.assetFolder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.className, current.className)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                }
                if (!equal) {
                    // Returning here skips both the state copy and setPlaylist, so a service on an
                    // unrelated list keeps its list.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item the
                    // service is playing.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    // Example: the service plays item b and the new list is
                                    // ordered [c, a, b], so equals finds index 2. If the item
                                    // differs in other fields but its URL matches ignoring case,
                                    // such as "B.MP3" and "b.mp3", the URL pass below still finds
                                    // it.
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If neither search matched, index stays -1 and the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } else {
                    newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
                }
                // Copied even when no index could be matched.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, in which case the new list is
            // installed without any index or state copy.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Group ids encode the action and item ids carry the track index, so onContextItemSelected
        // reads both back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track info
        // is offered only for an existing item, and the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Managed dialogs: showDialog creates a dialog here once and onPrepareDialog fills it on every
     * show; removeDialog drops it so the next showDialog creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog attaches it; kept in
                // trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setTitle(builder.getContext().getText(
                        R.string.track_info_dialog_title));
                AlertDialog alertDialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                                              int which) {
                                        // OK and cancel both clear showingTrackInfo so a recreated
                                        // activity does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                dialog = alertDialog;
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(
                        this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the spinner cancels the metadata task and forgets the
                                // item, so it is not saved with the instance state.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                dialog = progressDialog;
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
        // Each of the artist, album, year, shoutcast and description sections shows only when its
        // text is non-empty, hiding heading, divider line and text together; a missing title shows
        // track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            // When showingTrackInfo is false the dialog is left with whatever values its views
            // last held.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Showing the spinner starts the fetch: live streams get Shoutcast data, assets are
            // read through an AssetFileDescriptor, and other items go through RemoteMetadataTask.
            // Each path ends by removing the spinner and showing DIALOG_TRACK_INFO.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, Shoutcast data is fetched only when isNewUrl accepts its
                // URL. Otherwise the dialog shows without station data.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.url)) {
                        pendingItem = item;
                        ShoutcastMetadataTask.Listener shoutcastListener = new ShoutcastMetadataTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(shoutcastListener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(item.url);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                // pendingItem is what onSaveInstanceState stores while the spinner is up.
                pendingItem = item;
                MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadata(final String title, final String album, final String artist,
                                           final String year) {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    // A metadata title replaces the playlist title only when
                                    // non-empty; album, artist and year are used as returned, and
                                    // a null or empty one hides its row.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    pendingTask = assetTask;
                    try {
                        String fileName = item.url;
                        String folder = playlist != null ? playlist.assetFolder : null;
                        // The asset path is folder/url when the playlist has a non-empty asset
                        // folder, else the URL alone: folder "audio" and URL "a.mp3" give
                        // "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException for a missing asset or one stored compressed
                        // in the APK; the catch below then shows the dialog without metadata.
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException error) {
                        error.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // Show what is known about the track without its metadata.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither assets nor live streams are fetched by URL.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                pendingTask = remoteTask;
                remoteTask.execute(item.url);
                return;
            }
            // With no pending item, for example after its fetch was cancelled, the spinner is
            // removed right away.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if the grant now holds, setAsSound resumes the
        // saved request and may still ask for storage permission; otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_OPEN_APPLICATION_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setAsSound(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads into contentAdLayout after the base class's delayed-load step; onCreate also loads
        // into it once.
        super.onDelayedAdLoad();
        // Load the ad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed decides whether the base class sees the item as well. Repeat choices are
        // skipped without a playlist; shuffle choices always run but leave processed false, so the
        // base class also receives them.
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                // 1. Save the scroll position of the RecyclerView.
                saveScrollPosition();
                // 2. Begin expanding the playlist.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            // Always shows the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                processed = true;
                break;
            case R.id.share:
                // The share text comes from the service's now-playing text plus a remote item's
                // URL, else from the playlist's current item, else a generic listening_to line
                // with the app name.
                String url = "";
                if (audioService != null && audioService.isStarted()) {
                    String text = audioService.getNowPlayingText();
                    // no_track is a placeholder rather than a track name, so it is never shared.
                    if (text != null
                            && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, text);
                    }
                    // Include the link of a remote item.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (url.length() > 0) {
                            url += " ";
                        }
                        url += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    url = buildTrackText(playlist.getCurrentItem());
                }
                if (url.length() == 0) {
                    url = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(
                        Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(shareIntent);
                processed = true;
                break;
        }
        return processed
                || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                // Play hands the activity's playlist to the service and starts from its current
                // index, or 0 without a playlist; PLAYER_TYPE 0 matches the value sent when
                // binding in onStart.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getActionPlay(),
                            null, this, audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent
                            .putExtra(
                                    "com.dorlelia.izabz.extra.TRACK_INDEX",
                                    track);
                    playIntent
                            .putExtra(
                                    "com.dorlelia.izabz.extra.PLAYER_TYPE",
                                    0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getActionPause(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // When another list, or none, is playing, prev and next only move this playlist's
                // current index and redraw the rows; nothing starts playing.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getActionPrevious(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist == null) {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                } else {
                    playlist.moveToPrevious();
                    // Update the UI.
                    RecyclerView.Adapter adapter = recycler
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getActionNext(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist == null) {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                } else {
                    playlist
                            .moveToNext(Playlist.AdvanceReason.MANUAL);
                    // Update the UI.
                    RecyclerView.Adapter adapter = recycler
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles from the effective mode: SEQUENTIAL turns shuffle on, and any
                // other mode turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        // Turn shuffle on.
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        break;
                    default:
                        // Turn shuffle off.
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // Repeat one track.
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Repeat all tracks.
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Turn repeat off.
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item ids carry the track index, so -1 means no track and the base class handles the
        // item.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info sets pendingItem before showDialog, so onPrepareDialog finds the item to
        // fetch.
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }
        // Groups 1 to 3 first need system-settings write access; with it, setAsSound goes on to
        // the storage permission, and without it the user is sent to the settings screen and
        // onActivityResult resumes the request.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_RINGTONE, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_NOTIFICATION_SOUND, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemId);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_ALARM_SOUND, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(REQUEST_ALARM_SOUND, itemId);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildTrackText(selected);
                            // Falls back to the app name when the built text is empty.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to,
                                    AppInfo.getAppName(this, accentColor)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and play, for cacheable non-stream items only. A PendingIntent that plays
            // this track in AudioService is handed to the download with autoplay set, carrying the
            // playlist id, the manager's action prefix, the title and a second PendingIntent that
            // loads PLAYLIST_FILENAME through the playlist manager.
            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // because with flags 0 a request for a matching intent and code returns
                        // the existing PendingIntent, whose extras would not be replaced.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.dorlelia.izabz.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dorlelia.izabz.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dorlelia.izabz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dorlelia.izabz.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dorlelia.izabz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio573292_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorlelia.izabz.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio573292_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.dorlelia.izabz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent,
                                0);
                        if (autoplayIntent != null) {
                            // The bound service is called directly; otherwise the same download is
                            // requested through a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dorlelia.izabz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorlelia.izabz.extra.FROM_URI",
                                        selected.url);
                                downloadIntent.putExtra("com.dorlelia.izabz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dorlelia.izabz.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: queued directly on the bound service, or through a DOWNLOAD intent
            // with AUTOPLAY false while unbound.
            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.dorlelia.izabz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorlelia.izabz.extra.FROM_URI",
                                    selected.url);
                            downloadIntent.putExtra("com.dorlelia.izabz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(selected.url);
                        }
                    }
                }
                break;
            case 13:
                // Cancel a queued or running download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        AudioCacheService service = audioCacheService;
                        String url = selected.url;
                        // Cancels only when the cache map reports QUEUED or DOWNLOADING;
                        // FileDownloader receives the URL, a timestamp and the service's current
                        // cache file name.
                        if (service.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.CacheStatus status = service.cacheMap.getStatus(url);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.dorlelia.izabz.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra("com.dorlelia.izabz.extra.FROM_URI",
                                        url);
                                cancelIntent.putExtra("com.dorlelia.izabz.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.dorlelia.izabz.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Groups 14 and 15 both just play the track.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service plays; other rows do nothing.
            case 16:
                // Pause the current track.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the current track.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                break;
            // Rewind: for the playing track it seeks to 0 and resets the cached position; for any
            // other row it only resets the cached position, which needs the bound cache service.
            // Rows are redrawn when anything changed.
            case 18:
                // Rewind the track to its start.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes to the bound service, or through a DELETE intent while unbound.
            case 19:
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.dorlelia.izabz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dorlelia.izabz.extra.FROM_URI",
                                    selected.url);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(selected.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Order matters: the controls stub is inflated before the buttons are looked up, and the
        // recycler and layout manager exist before refreshAdapter can run further down.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio573292_activity_title);
        // With NO_ID the inflated view keeps the id from the music_controls layout itself;
        // onToolbarSwatchReady later finds R.id.music_controls as a LinearLayout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean dialogPending;
        // Restores dialog and title state; dialogPending is true when the info dialog was showing
        // or a metadata fetch was in flight.
        if (bundle != null) {
            dialogPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = dialogPending;
            // Read with the same key string that onSaveInstanceState writes.
            lastBadUrl = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                dialogPending = true;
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
                setTitleText(statusText);
            }
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            dialogPending = false;
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreating the activity does not restart the
        // track.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, only flags are set and the playlist is
        // left to arrive through PlaylistManagerReceiver. Otherwise an expandable playlist is
        // requested from its file, and a fixed one is built right here from the resource arrays.
        if (!Audio573292_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylistIfStale(!showingTrackInfo && !dialogPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Build the playlist from the track resources.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.path = PLAYLIST_PATH;
                expander.state = Playlist.Expander.State.RUNNING;
                Resources resources = getResources();
                // The four arrays are parallel, entry i of each describing track i; any length
                // mismatch leaves items null instead of building a partial list.
                String[] files = resources.getStringArray(R.array.Audio573292_track_files);
                String[] titles = resources.getStringArray(R.array.Audio573292_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio573292_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio573292_track_types);
                expander.items = null;
                expander.state = Playlist.Expander.State.RUNNING;
                boolean cancelled = false;
                if (files != null && titles != null && descriptions != null && types != null
                        && files.length == titles.length && files.length == descriptions.length
                        && files.length == types.length) {
                    expander.items = new ArrayList<>(files.length);
                    int length = files.length;
                    for (int i = 0; i < length; i++) {
                        if (expander.state == Playlist.Expander.State.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        String file = files[i];
                        // An entry in track_types that is not an AudioItem.Type name makes valueOf
                        // throw IllegalArgumentException.
                        AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.url = file;
                        builder.title = titles[i];
                        builder.description = descriptions[i];
                        builder.type = type;
                        AudioItem audioItem = builder.build();
                        expander.items.add(audioItem);
                    }
                }
                if (!cancelled) {
                    // The timestamp records when the items were built.
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.Expander.State.DONE;
                }
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // The built playlist goes straight to the adapter; auto-play then waits in
                // refreshAdapter or onServiceConnected until the service is bound.
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (bundle == null) {
                // A restored instance keeps its saved flags; a fresh start asks Playlist again.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio573292_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Applies theme colors now; onToolbarSwatchReady can apply them again with a swatch text
        // color later.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is always shown as an action with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // When refreshing is unavailable the item is removed and refreshMenuItem cleared, so
        // showRefreshAction only sets the pending flag.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // Cancels the metadata fetch and drops the service reference; unbinding already happened
        // in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshAdapter can restore it after any
        // playlist reload.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item for the effective mode each time the menu opens; RepeatMode OFF
        // and any unlisted value keep the repeat_mode_off fallback.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleOption = subMenu
                        .findItem(shuffleModeResId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeResId = R.id.repeat_mode_off; // Fallback.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatOption = subMenu.findItem(repeatModeResId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // Only the first grant result is checked, since one permission was requested. The
                // pending fields are cleared below in every case, including denial and an empty
                // result array from an interrupted request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status expands again, and
        // a SAVED one is reloaded if older than one day.
        if (playlistExpandable) {
            AdManager.reset();
            Status status = Audio573292_PlaylistManager.readStatus(this);
            if (status == Status.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == Status.SAVED) {
                loadPlaylistIfStale(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared on the next onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The key names must match the reads in onCreate; the dialog's current scroll offset is
        // captured only while it is showing.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds AudioService with a START action and PLAYER_TYPE 0 unless a bind is done or in
        // flight, binds the cache service, registers the four receivers with the local broadcast
        // manager, then redraws the controls from whatever is known now.
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dorlelia.izabz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorlelia.izabz.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so it is true as soon as the bind is
            // requested.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only if missing, so repeated onStart calls never register
        // twice; onStop unregisters and nulls all four.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorlelia.izabz.broadcast.STATE_CHANGED");
            filter.addAction("com.dorlelia.izabz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorlelia.izabz.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorlelia.izabz.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorlelia.izabz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorlelia.izabz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorlelia.izabz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorlelia.izabz.Audio573292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorlelia.izabz.Audio573292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorlelia.izabz.Audio573292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorlelia.izabz.Audio573292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorlelia.izabz.Audio573292.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio573292_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whether connected or still binding, since bindService was called in both cases;
        // audioService keeps its reference until onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and the spinner is
        // hidden because no receiver is registered to see the expansion end.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Brings the rows in line with the cache once it is bound, its file loaded or the playlist
     * there. CacheSyncTask does nothing while either is missing.
     */
    private void syncCache() {
        // owner is set before execute because doInBackground reads the activity's fields through
        // it on a worker thread.
        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    public class AudioCacheServiceReceiver extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            // The cache file has loaded (or merged) into the service's map.
            syncCache();
        }
    }

    /**
     * Updates the controls from AudioService broadcasts; every action is ignored unless the
     * service is on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only broadcasts about the current playlist matter here.
            if (!isPlayingPlaylist()) {
                return;
            }
            // The state changed.
            if ("com.dorlelia.izabz.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.dorlelia.izabz.extra.STATE");
                intent.getIntExtra(
                        "com.dorlelia.izabz.extra.PLAYER_TYPE",
                        0);
                // A missing STATE extra gives null, for which valueOf throws NullPointerException;
                // an unknown name throws IllegalArgumentException.
                AudioService.State state = AudioService.State
                        .valueOf(stateName);
                switch (state) {
                    // Preparing shows Pause at once and zeroes the time; Stopped resets the bar
                    // and clears a real title; Playing does a full refresh, which also restarts
                    // progress polling; Paused shows Play and starts blinking the time.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                }
                // Rows are redrawn on every state change so the current row's indicator follows
                // playback.
                RecyclerView.Adapter adapter = recycler
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            // The position of the current file changed.
            else if ("com.dorlelia.izabz.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // SEEK_POSITION defaults to 0 when the extra is absent.
                if (seekBar != null) {
                    // Update the SeekBar.
                    int timeMs = intent.getIntExtra(
                            "com.dorlelia.izabz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timeMs);
                    // Update the current time view.
                    String timeString = TimeFormat.format(timeMs);
                    setCurrentTimeText(timeString);
                }
            }
            // The now playing text changed.
            else if ("com.dorlelia.izabz.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.dorlelia.izabz.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes no_track; a real text is blanked when playback
                // is stopped and the title is not already no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(
                            getString(R.string.no_track))) {
                        // Playback is stopped, so clear the title.
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
            }
            // The current position in the playlist changed.
            else if ("com.dorlelia.izabz.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            }
            // An error occurred.
            else if ("com.dorlelia.izabz.broadcast.ERROR".equals(action)) {
                String text = intent
                        .getStringExtra("com.dorlelia.izabz.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the files on
     * storage and with the playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by syncCache before execute; the task reads the activity's fields through it from
         * the worker thread.
         */
        Audio573292 owner;

        /**
         * Runs off the UI thread and returns whether any cache entry changed. With the audio
         * service known, each item's cached flag is checked against its file, queued items are
         * queued again when online, stale PLAYING or STREAMING marks become STOPPED, and the
         * current song gets PLAYING, STREAMING or PAUSED. Without the service only the file checks
         * run.
         */
        @Override
        protected final Boolean doInBackground(Void... args) {
            Playlist currentPlaylist = owner.playlist;
            boolean dataChanged = false;
            // Both the playlist and the cache service must exist; otherwise it returns false and
            // the rows are not redrawn.
            if (currentPlaylist != null && owner.audioCacheService != null) {
                String externalStorageState = Environment
                        .getExternalStorageState();
                // Read-only storage also counts, since the existence checks below only read.
                boolean externalStorageReadable = Environment.MEDIA_MOUNTED
                        .equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY
                        .equals(externalStorageState);
                boolean connected = NetworkUtil.isConnected();
                if (owner.audioService != null) {
                    boolean isPlayingPlaylist = owner.playlist.isSame(owner.audioService.getPlaylist());
                    // Get the paused or playing item.
                    AudioItem pauseItem;
                    if (isPlayingPlaylist) {
                        pauseItem = owner.audioService.getCurrentItem();
                    } else {
                        pauseItem = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String from = playlistItem.url;
                            boolean currentSong = false;
                            if (pauseItem != null && playlistItem.url != null && pauseItem.url != null) {
                                // The current song is matched by comparing AudioItem.getFileName
                                // of both URLs, ignoring case.
                                String playlistName = AudioItem.getFileName(playlistItem.url);
                                String pauseName = AudioItem.getFileName(pauseItem.url);
                                currentSong = playlistName
                                        .equalsIgnoreCase(pauseName);
                            }
                            if (owner.audioCacheService.hasItem(from)) {
                                CacheItem item = owner.audioCacheService
                                        .getItem(from);
                                // cached with a missing file clears the flag; DOWNLOADED with a
                                // missing file becomes NONE, and with the file present gets the
                                // cached flag set.
                                if (item.cached) {
                                    // Make sure the file exists. If it doesn't,
                                    // clear the flag.
                                    boolean canResolve = externalStorageReadable
                                            && owner.audioCacheService != null && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(
                                            owner.audioCacheService
                                                    .getItemPath(item.fileName))
                                            .exists();
                                    if (!canResolve) {
                                        owner.audioCacheService
                                                .setItemFlag(from, false);
                                        dataChanged = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Make sure the file exists. If it doesn't,
                                    // set its status to NONE.
                                    boolean canResolve = externalStorageReadable
                                            && owner.audioCacheService != null && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(
                                            owner.audioCacheService
                                                    .getItemPath(item.fileName))
                                            .exists();
                                    if (!canResolve) {
                                        owner.audioCacheService
                                                .setItemStatus(from,
                                                        CacheItem.CacheStatus.NONE);
                                    } else {
                                        owner.audioCacheService.setItemFlag(from, true);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheStatus status = item.status;
                                // Only while connected are QUEUED items queued again, and only
                                // cacheable non-stream ones.
                                if (connected && status == CacheItem.CacheStatus.QUEUED) {
                                    boolean canDownload = playlistItem.isCacheable() && !playlistItem.type.isLiveStream();
                                    if (canDownload) {
                                        owner.audioCacheService.queueDownload(playlistItem.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingPlaylist || !currentSong)) {
                                    owner.audioCacheService
                                            .setItemStatus(from,
                                                    CacheItem.CacheStatus.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current song's status follows the live service state; a state
                            // that is neither playing nor paused, such as preparing, leaves the
                            // entry as it is.
                            if (isPlayingPlaylist && currentSong) {
                                // The current item is either playing or paused.
                                CacheItem.CacheStatus cacheStatus;
                                if (owner.audioService.isPlaying()) {
                                    if (!owner.audioService.isStreaming()) {
                                        cacheStatus = CacheItem.CacheStatus.PLAYING;
                                    } else {
                                        cacheStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    continue; // Skip over indeterminate states.
                                }
                                owner.audioCacheService
                                        .setItemStatus(from, cacheStatus);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only file existence is reconciled; continue skips
                    // marking dataChanged when nothing was changed.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem item = owner.audioCacheService
                                        .getItem(url);
                                if (item.cached) {
                                    // Make sure the file exists. If it doesn't,
                                    // clear the flag.
                                    boolean canResolve = externalStorageReadable
                                            && owner.audioCacheService != null && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(
                                            owner.audioCacheService
                                                    .getItemPath(item.fileName))
                                            .exists();
                                    if (!canResolve) {
                                        owner.audioCacheService
                                                .setItemFlag(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Make sure the file exists. If it doesn't,
                                    // set its status to NONE.
                                    boolean canResolve = externalStorageReadable
                                            && owner.audioCacheService != null && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(
                                            owner.audioCacheService
                                                    .getItemPath(item.fileName))
                                            .exists();
                                    if (!canResolve) {
                                        owner.audioCacheService
                                                .setItemStatus(url,
                                                        CacheItem.CacheStatus.NONE);
                                    } else {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    }
                                } else {
                                    continue;
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean dataChanged) {
            // Redraws only for a run that was not cancelled and changed something; onPostExecute
            // runs on the UI thread.
            if (!isCancelled() && dataChanged && owner.recycler != null) {
                RecyclerView.Adapter adapter = owner.recycler
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes results from the playlist manager: LOADED and EXPANDED install the new playlist,
     * NOT_LOADED starts an expansion, and ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorlelia.izabz.Audio573292.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Read before playlist is replaced: the service should follow the new list only if
                // it has none or was playing the old one.
                boolean serviceTakesNewPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                // Store state for repeat and shuffle.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read before the swap, so the preference values, or failing them the
                // old playlist's, carry over to the new list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the playlist.
                Playlist newPlaylist = Audio573292_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Restore repeat and shuffle modes.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Update the audio service.
                    syncServicePlaylist(playlist);
                    // Update the UI.
                    refreshAdapter();
                    syncCache();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save the playlist.
                    savePlaylist();
                    // syncServicePlaylist returns early when the service's list is unrelated to
                    // the new one; this step still installs the new list when the service had none
                    // or was on the old list.
                    if (serviceTakesNewPlaylist) {
                        // Make sure the service is using the current playlist.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // See if we need to update the UI once again.
                    refreshPlaybackUi();
                    // See if we need to engage the progress blinker.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.dorlelia.izabz.Audio573292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A NOT_LOADED result starts a fresh expansion, which is saved afterwards because
                // expandPlaylist sets SAVE_AFTER_EXPANDING.
                expandPlaylist();
            } else if ("com.dorlelia.izabz.Audio573292.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same order rule applies here: serviceTakesNewPlaylist must be read before playlist
                // is replaced.
                boolean serviceTakesNewPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                // Store state for repeat and shuffle.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the playlist.
                Playlist newPlaylist = Audio573292_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Restore repeat and shuffle modes.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Update the audio service.
                    syncServicePlaylist(playlist);
                    // Update the UI.
                    refreshAdapter();
                    syncCache();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceTakesNewPlaylist) {
                        // Make sure the service is using the current playlist.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Hidden whether or not a playlist came back.
                hideRefreshAction();
            } else if ("com.dorlelia.izabz.Audio573292.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.dorlelia.izabz.Audio573292.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent
                        .getStringExtra("com.dorlelia.izabz.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A STATUS name outside Status makes valueOf throw IllegalArgumentException.
                    Status status = Status.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorlelia.izabz.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.dorlelia.izabz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
