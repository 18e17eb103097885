/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a playlist file. EXPAND
 * rebuilds the current playlist from four string-array resources and can then save it. SAVE writes
 * the current playlist. The playlist being worked on lives in the static loadedPlaylist, so EXPAND
 * and SAVE rely on an earlier LOAD or setLoadedPlaylist. Each step records a Status both in a
 * field and in private SharedPreferences, which the static helpers read from other components.
 * Results go out as local broadcasts carrying the filename, playlist id or status, while CANCEL is
 * caught on the main thread in onStartCommand.
 */
package com.dorlelia.izabz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// The system asynchronously runs requests, in order, on a single thread

public class Audio573292_PlaylistManager extends IntentService  {

	/**
	 * Shared by every instance and by callers through getLoadedPlaylist and setLoadedPlaylist.
	 * LOAD and EXPAND replace it on success, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;

	/**
	 * Set when a CANCEL arrives. LOAD checks it after loading, and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Created in onCreate, so it exists before any onHandleIntent sends a broadcast.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio573292_PlaylistManager() {
		super( "Audio573292_PlaylistManager" );
	}

	static Intent createLoadIntent(Context inputContext, String inputFileName) {
		final Intent intent = new Intent(
				"com.dorlelia.izabz.Audio573292.PlaylistManager.action.LOAD", null, inputContext, Audio573292_PlaylistManager.class );
		intent.putExtra( "com.dorlelia.izabz.PlaylistManager.extra.FILENAME", inputFileName );
		// A max age of 0 makes load skip its freshness check. An intent without this extra is held
		// to 86,400,000 ms, which is 24 hours.
		intent.putExtra("com.dorlelia.izabz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	private Playlist load(String inputFileName, long inputMaxAgeMilliseconds) {

		Playlist freshPlaylist = null;

		// Stored in the field rather than a local so a CANCEL or onDestroy can mark it CANCELLED
		// mid-load.
		loader = new Playlist.Loader();
		if (loader != null) {

			try {

				// Taken before loading, so the age is measured from when the request started.
				final long currentTimeMilliseconds = System.currentTimeMillis();

				loader.load( this, inputFileName );

				// A cancelled load returns null and leaves the status to the caller. A file that is
				// not a playlist is reported as ERROR_LOADING.
				if ( loader.isFinished() || loader.state == Playlist.Loader.State.ERROR ) {
					// Failure
					if ( loader.state == Playlist.Loader.State.ERROR )
						setStatus( Status.ERROR_LOADING );
					return freshPlaylist;
				}

				// For example, a max age of 86,400,000 and a timestamp 90,000,000 ms old gives
				// STALE. A timestamp in the future gives a negative age and is also STALE, and a
				// max age of 0 or less turns the check off.
				final long ageMilliSeconds = currentTimeMilliseconds - loader.timestamp;
				if ( inputMaxAgeMilliseconds > 0 && ( ageMilliSeconds < 0 || ageMilliSeconds > inputMaxAgeMilliseconds ) ) {
					setStatus( Status.STALE );
					return freshPlaylist;
				}

				// FRESH is recorded and AudioService is told before onHandleIntent decides whether
				// a cancellation overrides the result.
				freshPlaylist = new Playlist( loader, this );
				setStatus( Status.FRESH );

				AudioService.onPlaylistLoaded( freshPlaylist );

				// Failure
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass. The
				// status later travels in the PLAYLIST_NOT_LOADED broadcast.
				setStatus( Status.NOT_FOUND );
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( Status.ERROR_LOADING );
			}
		}

		return freshPlaylist;
	}

	static Status readStatus(ContextWrapper inputContextWrapper) {
		Status status = Status.UNKNOWN;
		// Same file and key that saveStatus writes. A missing key yields UNKNOWN.
		SharedPreferences prefs = inputContextWrapper.getSharedPreferences( "com.dorlelia.izabz.Audio573292.PlaylistManager", Context.MODE_PRIVATE );
		if (prefs != null && prefs.contains( "STATUS" ))
			status = Status.valueOf( prefs.getString( "STATUS", Status.UNKNOWN.name() ) );
		return status;
	}

	/**
	 * Matches the start of every action and broadcast name used here. Extra keys use a different
	 * prefix that lacks the Audio573292 part.
	 */
	public static String getActionPrefix() {
		return "com.dorlelia.izabz.Audio573292.PlaylistManager.";
	}

	static void setLoadedPlaylist( Playlist inputPlaylist ) { loadedPlaylist = inputPlaylist; }

	private void save(Playlist inputPlaylist, String inputFilename) {

		// A missing playlist or filename fails at once with ERROR_SAVING and an ERROR broadcast,
		// and the loader is not touched.
		if (inputPlaylist == null || inputFilename == null || "".equals( inputFilename )) {
			setStatus( Status.ERROR_SAVING );
			broadcastError( inputFilename, null );
			return;
		}

		setStatus( Status.SAVING );

		// Kept in the field, but onDestroy leaves it alone while status is SAVING.
		loader = new Playlist.Loader( inputPlaylist );
		try {

			loader.save( this, inputFilename );

			setStatus( Status.SAVED );
			broadcastPlaylistSaved(inputFilename);
			return;

		} catch (IOException e) {
			e.printStackTrace();
			setStatus( Status.ERROR_SAVING );
		}

		// Failure
		broadcastError( inputFilename, null );
	}

	/**
	 * Keeps the field and the persisted copy in step. commit writes synchronously, so a readStatus
	 * right afterwards sees the new value.
	 */
	private void setStatus( Status inputStatus ) { status = inputStatus; saveStatus( "STATUS", inputStatus ); }

	private void broadcastPlaylistSaved( String inputFilename ) {

		Intent intent = new Intent();
		intent.setAction( "com.dorlelia.izabz.Audio573292.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.dorlelia.izabz.PlaylistManager.extra.FILENAME", inputFilename );
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus( String inputKey, Status inputStatus ) {
		final SharedPreferences prefs = getSharedPreferences( "com.dorlelia.izabz.Audio573292.PlaylistManager", Context.MODE_PRIVATE );
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( inputKey, inputStatus.name() );
				editor.commit();
			}
		}
	}

	private volatile Status status = Status.UNKNOWN;

	private void broadcastError( String inputFilename, String inputPlaylistId ) {
		final Intent intent = new Intent();
		intent.setAction( "com.dorlelia.izabz.Audio573292.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// Taken from the field, so callers must set the failure status before calling this.
		intent.putExtra( "com.dorlelia.izabz.PlaylistManager.extra.STATUS", status.name() );
		if (inputFilename != null)
			intent.putExtra( "com.dorlelia.izabz.PlaylistManager.extra.FILENAME", inputFilename );
		if (inputPlaylistId != null)
			intent.putExtra( "com.dorlelia.izabz.PlaylistManager.extra.PLAYLIST_ID", inputPlaylistId );
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	/**
	 * These read the persisted status rather than the field, so any component holding a
	 * ContextWrapper can ask.
	 */
	static boolean isExpanding(ContextWrapper inputContextWrapper) {
		return readStatus( inputContextWrapper ) == Status.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper inputContextWrapper) {
		final Status status = readStatus( inputContextWrapper );
		return status == Status.LOADING || status == Status.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper inputContextWrapper) {
		final Status status = readStatus( inputContextWrapper );
		return status == Status.SAVING || status == Status.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted, but a pending or running load is marked CANCELLED
		// and an active expander is cancelled.
		if (status != Status.SAVING && loader != null && ( loader.state == Playlist.Loader.State.PENDING || loader.state == Playlist.Loader.State.RUNNING ))
			loader.state = Playlist.Loader.State.CANCELLED;
		if (expander != null && ( expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING ))
			expander.cancel();
		super.onDestroy();
	}

	// onHandleIntent() executes on the background thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		// Loads and, if needed, expands and saves playlists
		final String action = intent.getAction();

		if ("com.dorlelia.izabz.Audio573292.PlaylistManager.action.LOAD".equals( action )) {

			// Persisted first so isLoadingOrExpanding reports true for the whole job.
			setStatus( Status.LOADING );
			final String filename = intent.getStringExtra( "com.dorlelia.izabz.PlaylistManager.extra.FILENAME" );
			final long maxAgeMilliseconds = intent.getLongExtra( "com.dorlelia.izabz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );

			if (filename == null || "".equals(filename)) {
				setStatus( Status.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}

				final Playlist playlist = load( filename, maxAgeMilliseconds );

				// Checked before the result, so a CANCEL received during load turns even a loaded
				// playlist into CANCELLED_LOADING, overwriting FRESH.
				if (cancelled || loader != null && loader.isFinished() || expander != null && expander.isFinished()) {
					setStatus( Status.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;

				} else if (playlist != null) {

					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.dorlelia.izabz.Audio573292.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before sending, so receivers that call getLoadedPlaylist see the
					// new playlist.
					loadedPlaylist = playlist;
					loadedIntent.putExtra("com.dorlelia.izabz.PlaylistManager.extra.FILENAME", filename);
					loadedIntent.putExtra("com.dorlelia.izabz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);

				} else {
					// playlist == null
					Intent endedIntent = new Intent();
					endedIntent.setAction("com.dorlelia.izabz.Audio573292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					endedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status load left behind, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					endedIntent.putExtra("com.dorlelia.izabz.PlaylistManager.extra.STATUS", status.name());
					endedIntent.putExtra("com.dorlelia.izabz.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(endedIntent);
				}

		} else if ("com.dorlelia.izabz.Audio573292.PlaylistManager.action.EXPAND".equals( action )) {

			setStatus( Status.EXPANDING );
			String filename = null;
			String playlistId = null;
			Playlist expandedPlaylist = null;

			// Read once into a local, so later reassignments of the static do not change this
			// job's input.
			final Playlist playlistInput = loadedPlaylist;

			if (playlistInput != null)
				playlistId = playlistInput.id;
			else {
				setStatus( Status.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}

			// Each extra must name a string-array resource. An absent extra reads as 0.
			final int filesResId = intent.getIntExtra( "com.dorlelia.izabz.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra( "com.dorlelia.izabz.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra( "com.dorlelia.izabz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra( "com.dorlelia.izabz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			filename = intent.getStringExtra( "com.dorlelia.izabz.PlaylistManager.extra.FILENAME" );
			// An empty filename turns saving off. A null one still passes this check, and save
			// then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra( "com.dorlelia.izabz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

				if (cancelled) {
					setStatus( Status.CANCELLED_EXPANDING );
					broadcastError( null, playlistInput.id );
					return;

				} else if (playlistInput != null) {

					Resources resources = getResources();

					if (resources != null) {

						// Kept in the field so a CANCEL can call cancel() on it while expand runs.
						expander = new Playlist.Expander( playlistInput.id, playlistInput.fileName );
						if (expander != null) {

							final String[] files = resources.getStringArray( filesResId );
							final String[] titles = resources.getStringArray( titlesResId );
							final String[] descriptions = resources.getStringArray( descriptionsResId );
							final String[] trackTypes = resources.getStringArray( trackTypesResId );

							// The expander inherits these attributes from the loaded playlist
							expander.title = playlistInput.title;
							expander.description = playlistInput.description;
							expander.author = playlistInput.author;
							expander.language = playlistInput.language;
							expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
						}
					}
				}

				// An expander reporting isFinished is treated as cancelled, even if a playlist was
				// built.
				if (expander != null && expander.isFinished()) {
					setStatus( Status.CANCELLED_EXPANDING );

					broadcastError( null, playlistId );

				} else if (expandedPlaylist != null) {
					setStatus( Status.EXPANDED );

					AudioService.onPlaylistExpanded(playlistInput);

					if (expandedPlaylist != null) {

						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.dorlelia.izabz.Audio573292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Swapped in before broadcasting, so receivers see the expanded version.
						loadedPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.dorlelia.izabz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);

					}

					// Status then moves on from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						save(expandedPlaylist, filename);
						return;
					}

					// Failed
				} else {
					setStatus( Status.ERROR_EXPANDING );

					broadcastError( null, playlistId );
				}


		} else if ("com.dorlelia.izabz.Audio573292.PlaylistManager.action.SAVE".equals( action )) {
			setStatus( Status.SAVING );
			// A null loadedPlaylist or a missing filename ends in ERROR_SAVING and an ERROR
			// broadcast.
			save(loadedPlaylist, intent.getStringExtra( "com.dorlelia.izabz.PlaylistManager.extra.FILENAME" ));

		} else if ("com.dorlelia.izabz.Audio573292.PlaylistManager.action.CANCEL".equals( action )) {
			// Handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Runs on the main thread as the intent is delivered, so a CANCEL can reach a job already
		// running in onHandleIntent.
		if (intent != null && "com.dorlelia.izabz.Audio573292.PlaylistManager.action.CANCEL".equals( intent.getAction() )) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.Loader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			this.stopSelf();
		}
		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand( intent, flags, startId );
	}
}
