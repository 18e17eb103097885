/*
 * Exercises the audio cache service end to end under Robolectric. StreamHost serves the tracks
 * locally, and Host hands every recorded start to its service and idles the loopers. A local
 * broadcast receiver records the last name segment of each cache broadcast so tests can check
 * order. Actions are started directly or through the Audio573292 screen's context menu, where the
 * group id picks the operation and the item id the track; in these tests item 2 is REMOTE and item
 * 3 is STREAM. Results are checked on cache items, files in the cache directory and cache maps
 * saved to disk.
 */
package com.dorlelia.izabz;

import static com.dorlelia.izabz.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import server.StreamHost;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    static final String REMOTE = "http://127.0.0.1:8765/remote.wav";
    static final String STREAM = "http://127.0.0.1:8765/stream";
    /**
     * SHARED is the cache file the bound service ends up on. OLD is merged into it and then
     * removed, as bindingLoadsSharedCacheAndMergesOldOne shows.
     */
    static final String SHARED = "audio_cache.dat";
    static final String OLD = "Audio573292_cache.dat";
    static final String X = "com.dorlelia.izabz.";

    private Host host;
    private AudioCacheService cache;
    /**
     * Holds only the text after the last dot of each action, e.g. X +
     * "AudioCache.broadcast.DOWNLOADED" is recorded as "DOWNLOADED".
     */
    private final List<String> got = new ArrayList<>();
    private final List<String> shown = new ArrayList<>();
    /**
     * Both are set from the most recent ERROR broadcast.
     */
    private String error;
    private String errorFile;

    @Before
    public void setUp() throws Exception {
        try {
            // A server already listening on the port is reused.
            StreamHost.start(StreamHost.PORT);
        } catch (BindException e) {
            // another test run already serves the port
        }
        host = new Host();
        // The same instance Host binds for the app, so tests read and set the service's state
        // directly.
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        for (String a : new String[] {"LOADED", "SAVED", "ERROR", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED"}) {
            filter.addAction(X + "AudioCache.broadcast." + a);
        }
        // An intent that carries the default category only matches a filter that lists it; intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                got.add(action.substring(action.lastIndexOf('.') + 1));
                if (action.contains("PROGRESS")) {
                    // Read at each progress broadcast, so shown records the notification text as
                    // it was at that moment.
                    Notification n = shadowOf(host.app.getSystemService(NotificationManager.class))
                            .getNotification(R.id.audio_download_notification);
                    shown.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
                } else if (action.endsWith("ERROR")) {
                    error = intent.getStringExtra(X + "extra.ERROR_MESSAGE");
                    errorFile = intent.getStringExtra(AudioCacheService.EXTRA_FILE);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Stopped after every test; setUp starts it again.
        StreamHost.stop();
    }

    /**
     * Builds an explicit start, e.g. action("DOWNLOAD", "FROM_URI", REMOTE) carries action X +
     * "AudioCache.action.DOWNLOAD" and extra X + "extra.FROM_URI".
     */
    private Intent action(String name, String extra, String value) {
        return new Intent(X + "AudioCache.action." + name, null, host.app, AudioCacheService.class)
                .putExtra(X + "extra." + extra, value);
    }

    private Audio573292 launch() throws Exception {
        return (Audio573292) LaunchTest.launch(host, "Audio573292");
    }

    private void choose(Audio573292 activity, int group, int track) {
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(group);
        item.setItemId(track);
        // Fails the test if the screen does not handle the chosen menu item.
        assertTrue(activity.onContextItemSelected(item));
    }

    /**
     * Creates an empty file in the cache directory, making its folders, to stand for a finished
     * download.
     */
    private File cachedFile(String name) throws Exception {
        File file = new File(cache.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    private static AudioCacheMap map(String key, boolean cached, CacheItem.CacheStatus status, String fileName) {
        // Builds a one-entry map whose flag, status and file name are set by key; the tests merge
        // several of these.
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setFlag(key, cached);
        map.setStatus(key, status);
        map.setFileName(key, fileName);
        return map;
    }

    @Test
    public void downloadFetchesTrackIntoCacheThenAnswersAlreadyInCache() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.start(action("DOWNLOAD", "FROM_URI", REMOTE));
        host.waitFor(() -> got.contains("DOWNLOADED"));
        assertTrue(got.containsAll(Arrays.asList("DOWNLOADING", "PROGRESS")));
        // DOWNLOADED must be the last broadcast, after DOWNLOADING and the progress updates. The
        // progress notification text is the file name.
        assertEquals("DOWNLOADED", got.get(got.size() - 1));
        assertEquals("remote.wav", shown.get(0));
        File file = new File(cache.getItemPath(REMOTE));
        assertEquals(new File(cache.getCacheDirectory(), "remote.wav"), file);
        // The full size StreamHost serves for REMOTE, so the whole file was written.
        assertEquals(32144, file.length());
        assertTrue(cache.isCached(REMOTE));
        assertEquals(DOWNLOADED, cache.getItem(REMOTE).status);
        // No foreground notification is left once the download ends.
        assertNull(shadowOf(cache).getLastForegroundNotification());

        got.clear();
        host.start(action("DOWNLOAD", "FROM_URI", REMOTE));
        host.run();
        // A repeat download of a cached file answers only ALREADY_IN_CACHE, resets the item to
        // READY and starts nothing further.
        assertEquals("[ALREADY_IN_CACHE]", got.toString());
        assertEquals(READY, cache.getItem(REMOTE).status);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void downloadOfMissingFileAnswersError() {
        String missing = "http://127.0.0.1:8765/missing.wav";
        host.start(action("DOWNLOAD", "FROM_URI", missing));
        host.waitFor(() -> got.contains("ERROR"));
        // The message starts with the HTTP status code.
        assertTrue(error, error.startsWith("404"));
        assertEquals(ERROR, cache.getItem(missing).status);
        assertFalse(cache.isCached(missing));
        assertFalse(new File(cache.getCacheDirectory(), "missing.wav").exists());

        String page = "http://127.0.0.1:8765/7.html";
        host.start(action("DOWNLOAD", "FROM_URI", page));
        host.waitFor(() -> cache.getItem(page).status == ERROR);
        // An HTML page is refused by its content type and leaves no file behind.
        assertTrue(error, error.startsWith("Unacceptable content type text/html"));
        assertFalse(new File(cache.getCacheDirectory(), "7.html").exists());
    }

    @Test
    public void downloadAndPlayMenuPlaysTrackOnceDownloaded() throws Exception {
        Audio573292 activity = launch();
        AudioService audio = host.service(AudioService.class);
        choose(activity, 11, 2);
        // Download-and-play first queues REMOTE; playback begins only once the download finishes.
        assertEquals(QUEUED, cache.getItem(REMOTE).status);
        host.waitFor(() -> audio.isPlaying());
        assertEquals(REMOTE, audio.getCurrentItem().url);
        assertTrue(cache.isCached(REMOTE));
        assertTrue(got.contains("DOWNLOADED"));
    }

    @Test
    public void downloadMenuCachesTrackAndSavesSharedCache() throws Exception {
        Audio573292 activity = launch();
        choose(activity, 12, 3);
        choose(activity, 11, 3);
        // Neither download choice on STREAM creates a cache item.
        assertFalse(cache.hasItem(STREAM));
        choose(activity, 12, 2);
        choose(activity, 12, 2);
        Intent download = shadowOf(host.app).getNextStartedService();
        // Choosing download twice records just one service start.
        assertNull(shadowOf(host.app).getNextStartedService());
        host.start(download);
        host.waitFor(() -> got.contains("SAVED"));
        // The shared cache is saved after the download completes.
        assertTrue(got.indexOf("DOWNLOADED") < got.indexOf("SAVED"));
        assertTrue(cache.isCached(REMOTE));
        assertTrue(new File(cache.getItemPath(REMOTE)).exists());
        // Reloaded from disk to prove the shared file was written.
        assertTrue(AudioCacheMap.load(host.app, SHARED).isCached(REMOTE));
    }

    @Test
    public void cancelMenuStopsQueuedAndRunningDownloads() throws Exception {
        Audio573292 activity = launch();
        cache.download(STREAM, false, false, null);
        // Left running on the worker, so the menu acts while STREAM is mid-download.
        host.startNoWait();
        host.waitFor(() -> cache.getItem(STREAM).status == DOWNLOADING);
        choose(activity, 12, 2);
        host.startNoWait();
        // Cancels REMOTE while it waits behind STREAM; the next choice cancels the running STREAM
        // download.
        choose(activity, 13, 2);
        host.startNoWait();
        choose(activity, 13, 3);
        host.waitFor(() -> cache.getItem(STREAM).status == CANCELLED && cache.getItem(REMOTE).status == CANCELLED);
        // Neither cancelled download leaves a file.
        assertFalse(new File(cache.getCacheDirectory(), "stream").exists());
        assertFalse(new File(cache.getCacheDirectory(), "remote.wav").exists());
        assertFalse(cache.isCached(REMOTE));
        choose(activity, 13, 2);
        // A second cancel starts no service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void playPauseAndStopMenusDriveThePlayer() throws Exception {
        Audio573292 activity = launch();
        AudioService audio = host.service(AudioService.class);
        choose(activity, 14, 0);
        host.run();
        assertTrue(audio.isPlaying());
        choose(activity, 16, 1);
        host.run();
        // Group 16 with item 1 leaves playback running; with item 0 it pauses.
        assertTrue(audio.isPlaying());
        choose(activity, 16, 0);
        host.run();
        assertTrue(audio.isPaused());
        choose(activity, 15, 0);
        host.run();
        assertTrue(audio.isPlaying());
        choose(activity, 17, 0);
        host.run();
        assertTrue(audio.isStopped());
    }

    @Test
    public void rewindMenuSeeksCurrentTrackAndResetsCachedPositions() throws Exception {
        Audio573292 activity = launch();
        AudioService audio = host.service(AudioService.class);
        choose(activity, 14, 0);
        host.run();
        // Advances the clock so the current track has a position to rewind from.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        String asset = "morning_tone.wav";
        cache.setItemPosition(asset, 1500);
        cache.setItemPosition(REMOTE, 700);
        choose(activity, 18, 0);
        host.run();
        // Rewinding the current track seeks near zero and clears the asset's stored progress,
        // leaving REMOTE's 700 untouched.
        assertTrue(audio.getCurrentPosition() < 100);
        assertEquals(0, cache.getItem(asset).progress);
        assertEquals(700, cache.getItem(REMOTE).progress);
        choose(activity, 18, 2);
        // Rewind on track 2 resets REMOTE's stored progress without stopping playback.
        assertEquals(0, cache.getItem(REMOTE).progress);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void deleteMenuRemovesDownloadedFile() throws Exception {
        Audio573292 activity = launch();
        File file = cachedFile("remote.wav");
        cache.cacheMap.setFileName(REMOTE, "remote.wav");
        cache.setItemFlag(REMOTE, true);
        // Fakes a completed download of REMOTE.
        cache.setItemStatus(REMOTE, DOWNLOADED);
        choose(activity, 19, 2);
        host.waitFor(() -> got.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(REMOTE));
        // Delete removes the file, clears the cached flag and returns the item to READY.
        assertEquals(READY, cache.getItem(REMOTE).status);

        got.clear();
        cache.cacheMap.setFileName(STREAM, "stream");
        cache.setItemFlag(STREAM, true);
        choose(activity, 19, 3);
        assertFalse(cache.isCached(STREAM));
        // STREAM is reset at once even with no file on disk, and no DELETED broadcast follows.
        assertEquals(READY, cache.getItem(STREAM).status);
        host.run();
        assertFalse(got.contains("DELETED"));
    }

    @Test
    public void savedCacheLoadsIntoNewServiceAndMissingFileIsAnError() throws Exception {
        cache.setItemProgressStatus(REMOTE, 1200, PAUSED);
        cache.setItemFlag(REMOTE, true);
        host.start(action("SAVE_CACHE", "FILENAME", "mine.dat"));
        // SAVE_CACHE writes into the app's files directory.
        host.waitFor(() -> got.contains("SAVED"));
        assertTrue(host.app.getFileStreamPath("mine.dat").exists());
        got.clear();
        host.start(action("SAVE_CACHE", "FILENAME", "mine.dat").putExtra(X + "extra.ONLY_IF_CHANGED", true));
        // An ONLY_IF_CHANGED save with nothing changed leads to no further service start.
        assertNull(shadowOf(host.app).getNextStartedService());

        // Built outside Host so it has its own map instead of the bound service's.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.onStartCommand(action("LOAD_CACHE", "FILENAME", "mine.dat"), 0, 1);
        host.waitFor(() -> got.contains("LOADED"));
        assertNotSame(cache.cacheMap, fresh.cacheMap);
        CacheItem item = fresh.getItem(REMOTE);
        assertTrue(item.cached);
        assertEquals(1200, item.progress);
        assertEquals(PAUSED, item.status);

        fresh.onStartCommand(action("LOAD_CACHE", "FILENAME", "none.dat"), 0, 2);
        host.waitFor(() -> got.contains("ERROR"));
        // Loading a missing file answers ERROR with an empty file extra.
        assertEquals("", errorFile);
    }

    @Test
    public void bindingLoadsSharedCacheAndMergesOldOne() throws Exception {
        String a = "http://127.0.0.1:8765/a.wav";
        String b = "http://127.0.0.1:8765/b.wav";
        map(a, true, DOWNLOADED, "a.wav").save(host.app, SHARED);
        // REMOTE is not involved: SHARED holds a and OLD holds b.
        map(b, false, PAUSED, "").save(host.app, OLD);
        launch();
        // Waits until both entries are merged and the OLD file is gone.
        host.waitFor(() -> cache.hasItem(a) && cache.hasItem(b) && !host.app.getFileStreamPath(OLD).exists());
        assertEquals(SHARED, cache.currentFilename);
        assertTrue(cache.isCached(a));
        assertEquals(PAUSED, cache.getItem(b).status);
        assertSame(cache.cacheMap, AudioCacheService.getCacheFor(SHARED));
        // Only the shared map stays registered after the merge.
        assertNull(AudioCacheService.getCacheFor(OLD));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        cache.setCurrentFile("other.dat", false);
        // Switches the service to other.dat before the download starts.
        host.run();
        host.start(action("DOWNLOAD", "FROM_URI", REMOTE));
        // Launching binds and moves the service back to SHARED while the download is still
        // running.
        launch();
        host.waitFor(() -> got.contains("DOWNLOADED"));
        assertEquals(SHARED, cache.currentFilename);
        assertFalse(cache.isCached(REMOTE));
        AudioCacheMap other = AudioCacheMap.load(host.app, "other.dat");
        // The finished download is recorded in the file that was current when it started, not in
        // SHARED.
        assertTrue(other.isCached(REMOTE));
        assertEquals(DOWNLOADED, other.getStatus(REMOTE));
        assertTrue(new File(other.getPath(REMOTE)).exists());
    }

    @Test
    public void cacheSyncOnAFirstStartKeepsPresentFilesAndResetsMissingOnes() throws Exception {
        cachedFile("remote.wav");
        AudioCacheMap map = map(REMOTE, false, DOWNLOADED, "remote.wav");
        map.merge(map(STREAM, false, DOWNLOADED, "stream"));
        map.merge(map("morning_tone.wav", true, NONE, "morning_tone.wav"));
        // REMOTE's file exists and STREAM's does not; the asset is flagged cached with status
        // NONE.
        map.save(host.app, SHARED);
        launch();
        // The sync resets STREAM, whose file is missing, to NONE and clears the asset's flag.
        // REMOTE, whose file exists, stays cached and DOWNLOADED.
        host.waitFor(() -> cache.getItem(STREAM).status == NONE && !cache.isCached("morning_tone.wav"));
        assertTrue(cache.isCached(REMOTE));
        assertEquals(DOWNLOADED, cache.getItem(REMOTE).status);
    }
}
