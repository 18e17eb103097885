/*
 * Drives the audio screen and AudioService together: it taps rows, presses buttons, picks toolbar
 * menu items and moves the main looper's clock, then checks the service state and the screen text.
 * Each helper acts and then calls host.run(), so every assertion reads the state after that
 * action. The service is taken from host in setUp, before any screen exists, and activity is set
 * only when a test launches one. Tracks last three seconds, as the "0:03" total shows, so idling
 * 3100 ms carries playback past a track's end.
 */
package com.dorlelia.izabz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PlaybackTest {

    /**
     * Source whose media info one test replaces with a long duration to check hour-long time
     * formatting.
     */
    private static final String LIVE = "http://127.0.0.1:8765/stream";

    private Host host;
    private Activity activity;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        service = host.service(AudioService.class);
    }

    private void launch() throws Exception {
        activity = LaunchTest.launch(host, "Audio573292");
    }

    /**
     * row is an adapter position in the screen's recycler; performClick goes through the row's own
     * click handling.
     */
    private void tap(int row) {
        Host.row((RecyclerView) activity.findViewById(R.id.recycler), row).performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * Calls onOptionsItemSelected directly with the toolbar's item rather than dispatching a
     * click. The toolbar menu must already be inflated, so use this only after the screen is
     * launched.
     */
    private void menu(int id) {
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
        host.run();
    }

    /**
     * Moves the main looper's clock forward by ms and runs the tasks that fall due, so position
     * updates, blinking and end-of-track handling happen as if that time had passed.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Takes the next started activity off the shadow's queue. Each call consumes one intent, so
     * calls must follow the share actions in the same order.
     */
    private String shared() {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysItAndPlayPlaysTheCurrentTrack() throws Exception {
        launch();
        tap(1);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // At 1500 ms the current time reads "0:01", because whole seconds are shown and the
        // fraction is dropped. The seek bar's progress is in milliseconds, so it is at least 1000.
        idle(1500);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);

        // After a stop, play restarts the same current track instead of clearing it.
        menu(R.id.stop);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals("Evening Tone", text(R.id.track_title));
    }

    @Test
    public void pauseBlinksPlayResumesAndStopResets() throws Exception {
        launch();
        tap(0);
        idle(1200);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        int position = service.getCurrentPosition();
        // While paused the current time blinks: it is hidden 500 ms after the pause and shown
        // again 500 ms later, and the service position does not move.
        idle(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertTrue(shown(R.id.time_current));
        assertEquals(position, service.getCurrentPosition());

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Play resumes from the paused position, not from zero.
        assertTrue(service.getCurrentPosition() >= position);
        assertTrue(shown(R.id.pause));
        idle(1000);
        assertTrue(shown(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void tappingAnotherRowWhilePausedStartsItFromTheBeginning() throws Exception {
        launch();
        tap(0);
        idle(1200);
        click(R.id.pause);
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getCurrentItem().title);
        // A different row started during a pause begins again, so its position is under one
        // second.
        assertTrue(service.getCurrentPosition() < 1000);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceAndTheSeekBarSeeks() throws Exception {
        // The live source reports 3725000 ms, which is 1 h 2 min 5 s and appears as "1:02:05".
        // Every other source reports Host.TRACK_MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource(LIVE)) ? 3725000 : Host.TRACK_MILLIS, 0));
        launch();
        // Row 3 is the last row, so next wraps to row 0 ("Morning Tone") and prev wraps back to
        // row 3.
        tap(3);
        click(R.id.next);
        assertEquals("Morning Tone", service.getCurrentItem().title);
        assertEquals("Morning Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Live Tone Radio", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals("1:02:05", text(R.id.time_total));

        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Layout gives the bar a real width; without it the touch x computed below would be
        // meaningless.
        Host.layout(activity.getWindow().getDecorView());
        // x sits two thirds of the way across the bar's track between its paddings. Two thirds of
        // 3725000 ms is 2483333 ms, which is 41:23.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 2 / 3f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same x, 5 px into the bar, make one tap that seeks there.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 5, 0));
        host.run();
        // The 37000 ms tolerance, about 1% of the length, covers pixel rounding of the touch. At
        // its low end, 2446333 ms reads 40:46, which is why the text may start with 40 or 41.
        assertEquals(2483333, service.getCurrentPosition(), 37000);
        assertTrue(text(R.id.time_current).matches("4[01]:\\d\\d"));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatAndShuffleModes() throws Exception {
        launch();
        tap(3);
        // With repeat off, the end of the last row stops playback rather than wrapping.
        idle(3100);
        assertTrue(service.isStopped());

        // Single repeat restarts the same track, so index 2 stays current after it ends.
        menu(R.id.repeat_mode_single);
        tap(2);
        idle(3100);
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // Repeat all wraps from the last row back to row 0.
        menu(R.id.repeat_mode_all);
        tap(3);
        idle(3100);
        assertEquals("Morning Tone", service.getCurrentItem().title);

        // shuffleOrder maps play positions to item indices. The test taps the item at shuffle
        // position 3, so the following tracks are the items at positions 0 and then 1.
        menu(R.id.shuffle_mode_on);
        Playlist list = service.getPlaylist();
        // Row taps use item indices, which is why the shuffle position has to be looked up first.
        tap(list.shuffleOrder.get(3));
        idle(3100);
        assertEquals(list.getItem(list.shuffleOrder.get(0)), service.getCurrentItem());
        idle(3000);
        assertEquals(list.getItem(list.shuffleOrder.get(1)), service.getCurrentItem());
    }

    @Test
    public void shareNamesTheTrackOrTheAppAndGoToShowsItsToast() throws Exception {
        launch();
        menu(R.id.share);
        // With no current track, the share text names the app.
        assertEquals("Listening to Izabz", shared());
        tap(2);
        menu(R.id.share);
        assertEquals("Listening to Remote Tone http://127.0.0.1:8765/remote.wav", shared());
        tap(0);
        // After a stop, share still names the stopped track, while go-to reports that there is no
        // current track.
        menu(R.id.stop);
        menu(R.id.share);
        assertEquals("Listening to Morning Tone", shared());

        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackPlaysOnceAcrossAConfigurationChange() throws Exception {
        // AutoPlayTrack 1 starts row 1 when the screen starts.
        Intent intent = new Intent(host.app, Audio573292.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio573292> controller = Robolectric.buildActivity(Audio573292.class, intent).setup();
        host.run();
        activity = controller.get();
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getCurrentItem().title);
        menu(R.id.stop);

        // recreate reuses the same intent, yet the track must not start again: the stop must hold
        // across the configuration change.
        controller.recreate();
        host.run();
        activity = controller.get();
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void aScreenStoppedBeforeItsServicesConnectLeavesNoBindingOnceDestroyed() {
        // The screen is created, started and stopped without ever resuming. host.run() then gives
        // its bindings a chance to complete before destroy, and no connection may remain bound
        // afterwards.
        ActivityController<Audio573292> controller =
                Robolectric.buildActivity(Audio573292.class, new Intent(host.app, Audio573292.class)).create().start().stop();
        host.run();
        controller.destroy();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aPlayNamingAnotherPlaylistLoadsItAndTheScreenThenOnlyMovesItsSelection() throws Exception {
        // Builds a second playlist with id "other" from two asset tracks, A and B, and saves it as
        // other.json. The play intent names that id and index 1, and carries a load intent for the
        // file.
        Playlist.Expander expander = new Playlist.Expander("other", "other.json");
        expander.expand(new String[]{"evening_tone.wav", "morning_tone.wav"}, new String[]{"A", "B"},
                new String[]{"", ""}, new String[]{"ASSET", "ASSET"});
        new Playlist.Loader(expander.build()).save(host.app, "other.json");
        PendingIntent load = PendingIntent.getService(host.app, RequestCodes.next(),
                Audio573292_PlaylistManager.createLoadIntent(host.app, "other.json"), PendingIntent.FLAG_IMMUTABLE);
        host.start(new Intent(service.getActionPlay(), null, host.app, AudioService.class)
                .putExtra("com.dorlelia.izabz.extra.TRACK_INDEX", 1)
                .putExtra("com.dorlelia.izabz.extra.PLAYLIST_ID", "other")
                .putExtra("com.dorlelia.izabz.extra.PLAYLIST_LOAD_INTENT", load));
        host.run();
        // The service loads the named playlist and plays B.
        assertEquals("other", service.getPlaylist().id);
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        launch();
        // Prev on the screen does not change the service's playlist; the service keeps playing B.
        // The screen moves only its own bold selection, which lands on row 2, and its title still
        // reads "No track".
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("B", service.getCurrentItem().title);
        TextView row = (TextView) Host.row((RecyclerView) activity.findViewById(R.id.recycler), 2)
                .findViewById(R.id.item_title);
        assertEquals(Typeface.DEFAULT_BOLD, row.getTypeface());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void aPlayWhoseLoadFindsNoPlaylistPlaysNothingAndLeavesTheScreenFree() throws Exception {
        // The load intent points at a file that does not exist, so no playlist is loaded and
        // nothing plays. The screen can still play its own rows afterwards.
        PendingIntent load = PendingIntent.getService(host.app, RequestCodes.next(),
                Audio573292_PlaylistManager.createLoadIntent(host.app, "missing.json"), PendingIntent.FLAG_IMMUTABLE);
        host.start(new Intent(service.getActionPlay(), null, host.app, AudioService.class)
                .putExtra("com.dorlelia.izabz.extra.TRACK_INDEX", 1)
                .putExtra("com.dorlelia.izabz.extra.PLAYLIST_ID", "other")
                .putExtra("com.dorlelia.izabz.extra.PLAYLIST_LOAD_INTENT", load));
        host.run();
        assertTrue(service.isStopped());
        assertNull(service.getPlaylist());

        launch();
        tap(0);
        assertEquals("Morning Tone", service.getCurrentItem().title);
        assertEquals("Morning Tone", text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheErrorAndStops() throws Exception {
        // Makes opening the remote track fail with an IOException. Tapping row 2 then leaves no
        // current item and shows the error text as the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/remote.wav"), new IOException());
        launch();
        tap(2);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals("Unable to play this track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }
}
