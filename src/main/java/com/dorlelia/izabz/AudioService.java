/*
 * Plays a playlist's tracks with one MediaPlayer at a time, on the main thread. onStartCommand
 * maps the PLAY, PAUSE, STOP, NEXT and PREVIOUS intents onto play, startTrack and stop. startTrack
 * prepares the track asynchronously, onPrepared starts it, and onCompletion advances through
 * Playlist.moveToNext or stops. Every state change is mirrored onto the playlist and sent as a
 * local broadcast. A PLAY for a playlist that is not loaded fires that playlist's load intent and
 * waits, and the static instance lets onPlaylistLoaded hand the loaded playlist over.
 */
package com.dorlelia.izabz;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, driven by intents and its binder.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.dorlelia.izabz.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.dorlelia.izabz.audio.action.PAUSE";
    static final String ACTION_STOP = "com.dorlelia.izabz.audio.action.STOP";
    static final String ACTION_NEXT = "com.dorlelia.izabz.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.dorlelia.izabz.audio.action.PREVIOUS";
    private static final String BROADCAST = "com.dorlelia.izabz.broadcast.";
    private static final String EXTRA = "com.dorlelia.izabz.extra.";

    /**
     * The running service, so that the playlist manager can hand it a playlist.
     */
    private static AudioService instance;

    /**
     * Position a newly prepared track starts at when a resume is requested.
     */
    public int resumePosition;
    private boolean resumeRequested;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Id of the playlist a PLAY waits for, and the track it asked for.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /**
     * Called on the playlist manager's worker thread with a playlist just loaded fresh.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper, so the pending fields and the playlist are only touched on
        // the thread where onStartCommand runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a playlist whose id matches the waiting PLAY is taken; a load for any other
                // id is ignored.
                if (service != null && loaded != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called with the input playlist of a finished expansion: no loaded playlist will come for it.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && expanded != null
                        && ObjectUtils.equal(service.pendingPlaylistId, expanded.id)) {
                    // Drops the wait without playing anything.
                    service.pendingPlaylistId = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart can deliver a null intent, which then matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Waits for a load only when an id and a load intent are given and the id differs from
            // the current playlist's; otherwise the track is played from the playlist already
            // held.
            if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
                pendingPlaylistId = id;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent means no playlist will arrive, so the wait is
                    // dropped and nothing plays.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing player is paused; during Preparing playback has not started yet.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays the given track, resuming it if it is the paused one. -1 means the current track.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // A current index of -1 (no track yet) becomes 0, so a PLAY with no TRACK_INDEX on a
            // fresh playlist starts the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // A paused player holding the same track resumes from its position instead of preparing
        // the track again.
        if (state == State.Paused && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Releasing first keeps at most one MediaPlayer alive at a time.
        releasePlayer();
        // The index is set before the broadcasts, so receivers that read the playlist see the new
        // track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcastNowPlayingText();
        try {
            if (item.isAsset()) {
                String folder = playlist.assetFolder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs the descriptor once setDataSource has returned.
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            // Preparing is set before prepareAsync, so onPrepared's Playing always follows it.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        broadcastNowPlayingText();
        // stopSelf ends the service; onDestroy then releases the player and clears instance.
        stopSelf();
    }

    private void fail() {
        // Stopping first means receivers get STATE_CHANGED with Stopped before the ERROR
        // broadcast.
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The resume request applies once and is cleared here, so later tracks start at 0. The
        // seek also causes a POSITION_CHANGED broadcast from onSeekComplete.
        if (resumeRequested) {
            mp.seekTo(resumePosition);
            resumeRequested = false;
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playlist.moveToNext decides, given reason COMPLETED, whether playback moves on; if it
        // does not, the service stops.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition());
        broadcast(intent);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so that the playlist also carries the current player state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True from the start of preparing a track until it is stopped.
     */
    public boolean isStarted() {
        return state != State.Stopped;
    }

    /**
     * True when the current track is played from the network.
     */
    public boolean isStreaming() {
        // REMOTE_FILE and LIVE_STREAM items both count as streaming.
        return currentItem != null && currentItem.isRemote();
    }

    public int getCurrentPosition() {
        // Gives -1 outside Playing and Paused, when there is either no player or one that has not
        // finished preparing.
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public void seekTo(int position) {
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(position);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist set, the repeat mode reads OFF and the shuffle mode SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
