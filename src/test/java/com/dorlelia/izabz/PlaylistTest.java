/*
 * Exercises the playlist manager service: loading from the file, expanding from the resource
 * arrays, saving, staleness, errors and cancel, and how the audio screen follows it. The
 * constructor registers a local broadcast receiver that records each manager broadcast in events
 * as "NAME STATUS", so a test can assert the exact sequence. start and stop run a screen through a
 * full lifecycle and clear events between runs. writePlaylist and write put chosen contents into
 * the same file the manager reads, including aged, future-dated, oversized or broken ones. Screen
 * checks read rows, bold titles, indicator color filters, menu check states and the stored
 * preferences.
 */
package com.dorlelia.izabz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PlaylistTest {

    /**
     * File in the app's files directory that both the screen and the manager use.
     */
    private static final String FILE = "Audio573292_playlist.json";
    /**
     * Prefix for the manager's actions and broadcasts: broadcasts are PRE + "broadcast." + name,
     * and actions are PRE + "action." + name.
     */
    private static final String PRE = "com.dorlelia.izabz.Audio573292.PlaylistManager.";
    private static final String EXTRA = "com.dorlelia.izabz.PlaylistManager.extra.";
    private static final long DAY = 86400000L;

    /**
     * JUnit builds a new instance for each test, so every test gets its own Host, receiver and
     * event list.
     */
    private final Host host = new Host();
    private final List<String> events = new ArrayList<>();

    public PlaylistTest() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PRE + "broadcast." + b);
        }
        // A filter only matches intents whose categories it all lists, so this also accepts
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The extra 10 characters skip "broadcast.". For example, the PLAYLIST_NOT_LOADED
                // broadcast with STATUS NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND",
                // and a broadcast without a STATUS is recorded by name alone.
                events.add(intent.getAction().substring(PRE.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    /**
     * First checks that the package's first launcher entry is Audio573292, then starts it with
     * that launcher intent.
     */
    private ActivityController<Audio573292> start() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        assertEquals(Audio573292.class.getName(), host.app.getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name);
        main.setClassName(host.app, Audio573292.class.getName());
        ActivityController<Audio573292> controller = Robolectric.buildActivity(Audio573292.class, main).setup();
        host.run();
        return controller;
    }

    /**
     * Tears the screen down completely, then clears events so the next start's broadcasts stand
     * alone.
     */
    private void stop(ActivityController<Audio573292> controller) {
        controller.pause().stop().destroy();
        host.run();
        events.clear();
    }

    private File file() {
        return new File(host.app.getFilesDir(), FILE);
    }

    /**
     * Reads the "timestamp" field from the saved JSON.
     */
    private long savedTimestamp() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8)).getLong("timestamp");
    }

    private void write(String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file())) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Repeats each of the four resource arrays copies times, in order, before expanding. With the
     * four resource tracks, copies 20000 gives 80000 entries. The timestamp is set age ms in the
     * past, so a negative age dates the file in the future.
     */
    private void writePlaylist(long age, int copies) throws Exception {
        Resources res = host.app.getResources();
        Playlist.Expander expander = new Playlist.Expander(Audio573292.class.getName(), FILE);
        String[][] arrays = new String[4][];
        int[] ids = {R.array.Audio573292_track_files, R.array.Audio573292_track_titles,
                R.array.Audio573292_track_descriptions, R.array.Audio573292_track_types};
        for (int a = 0; a < 4; a++) {
            String[] one = res.getStringArray(ids[a]);
            arrays[a] = new String[one.length * copies];
            for (int c = 0; c < copies; c++) {
                // Block c starts at c * one.length, so all four arrays stay aligned item by item.
                System.arraycopy(one, 0, arrays[a], c * one.length, one.length);
            }
        }
        Playlist playlist = expander.expand(arrays[0], arrays[1], arrays[2], arrays[3]).build();
        playlist.timestamp = System.currentTimeMillis() - age;
        new Playlist.Loader(playlist).save(host.app, FILE);
    }

    /**
     * Rows must match the resource titles and descriptions in both count and order.
     */
    private void assertRows(Audio573292 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio573292_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio573292_track_descriptions);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View row = Host.row(recycler, i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.item_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row.findViewById(R.id.item_description)).getText().toString());
        }
    }

    private boolean bold(Audio573292 activity, int index) {
        View row = Host.row((RecyclerView) activity.findViewById(R.id.recycler), index);
        TextView title = (TextView) row.findViewById(R.id.item_title);
        // A null typeface counts as not bold.
        return title.getTypeface() != null && title.getTypeface().isBold();
    }

    /**
     * Explicit intent to the manager, carrying the file name to act on.
     */
    private Intent action(String name, String fileName) {
        return new Intent(PRE + "action." + name, null, host.app, Audio573292_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    /**
     * Invalidates the menu and runs so the toolbar menu is rebuilt and its check states reflect
     * the current modes.
     */
    private Menu menu(Audio573292 activity) {
        activity.invalidateOptionsMenu();
        host.run();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void firstStartExpandsAndSavesLaterStartsLoadUntilTheFileIsStale() throws Exception {
        ActivityController<Audio573292> first = start();
        // With no file, the first start reports NOT_FOUND, then expands from resources and saves.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertRows(first.get());
        assertTrue(Math.abs(System.currentTimeMillis() - savedTimestamp()) < 60000);
        stop(first);

        ActivityController<Audio573292> second = start();
        // The second start loads the saved file and does not expand.
        assertEquals("PLAYLIST_LOADED", events.get(0));
        assertFalse(events.contains("PLAYLIST_EXPANDED"));
        assertRows(second.get());
        stop(second);

        // A file two days old counts as STALE, so the screen expands and saves a fresh one.
        writePlaylist(2 * DAY, 1);
        ActivityController<Audio573292> third = start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertRows(third.get());
        assertTrue(System.currentTimeMillis() - savedTimestamp() < 60000);
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModeWithToastIndicatorAndKeepIt() throws Exception {
        ActivityController<Audio573292> controller = start();
        Audio573292 activity = controller.get();
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // The color filters in the off state, kept for comparing later states against.
        Object shuffleOff = shuffle.getColorFilter();
        Object repeatOff = repeat.getColorFilter();
        SharedPreferences prefs = host.app.getSharedPreferences("com.dorlelia.izabz.AudioActivity", 0);

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(shuffleOff, shuffle.getColorFilter());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // Each repeat click moves ONE_TRACK, then ALL_TRACKS, then OFF; the indicator is tinted
        // only in the first two.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(i < 2, !repeatOff.equals(repeat.getColorFilter()));
        }
        // Leaves shuffle on and repeat at ONE_TRACK, which the next start must restore on the
        // indicators and in the menu.
        shuffle.performClick();
        repeat.performClick();
        stop(controller);

        Audio573292 next = start().get();
        assertNotEquals(shuffleOff, ((ImageView) next.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertNotEquals(repeatOff, ((ImageView) next.findViewById(R.id.indicator_repeat)).getColorFilter());
        Menu menu = menu(next);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void menuItemsShowTheCurrentModeAndSetTheOneChosen() throws Exception {
        Audio573292 activity = start().get();
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        menu = menu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        menu = menu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // The menu choice also reaches the service's repeat mode.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void refreshExpandsAgainWithProgressUntilExpandedAndSaves() throws Exception {
        Audio573292 activity = start().get();
        // Rewrites the saved timestamp to 1 and then taps row 2, so the refresh below starts with
        // row 2 current.
        write(new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8))
                .put("timestamp", 1L).toString());
        Host.row((RecyclerView) activity.findViewById(R.id.recycler), 2).performClick();
        host.run();
        events.clear();
        MenuItem refresh = menu(activity).findItem(R.id.refresh);
        // The refresh item shows an action view only while its expansion runs.
        assertNull(refresh.getActionView());

        assertTrue(activity.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        host.run();
        // Refresh expands again and saves without loading first; afterwards the progress view is
        // gone and the file carries a fresh timestamp.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertNull(refresh.getActionView());
        assertTrue(System.currentTimeMillis() - savedTimestamp() < 60000);
        assertRows(activity);
        // Row 2 stays selected and current in the service through the refresh.
        assertTrue(bold(activity, 2));
        assertEquals(2, host.service(AudioService.class).getPlaylist().getCurrentIndex());
    }

    @Test
    public void managerAnswersEachActionWithItsBroadcastAndStatus() throws Exception {
        // The events line up with the starts in order. No file gives NOT_FOUND. A half-day-old
        // file loads, with four items. A file one day and one minute old is STALE. The
        // createLoadIntent start then reports LOADED for that same file.
        host.start(action("LOAD", FILE));
        writePlaylist(DAY / 2, 1);
        host.start(action("LOAD", FILE));
        host.run();
        assertEquals(4, Audio573292_PlaylistManager.getLoadedPlaylist().size());
        writePlaylist(DAY + 60000, 1);
        host.start(action("LOAD", FILE));
        host.start(Audio573292_PlaylistManager.createLoadIntent(host.app, FILE));
        // A timestamp one day in the future also reports STALE.
        writePlaylist(-DAY, 1);
        host.start(action("LOAD", FILE));
        // Text that is not a playlist gives NOT_LOADED ERROR_LOADING, and an empty file name gives
        // ERROR ERROR_LOADING, which is also the status left behind.
        write("not a playlist");
        host.start(action("LOAD", FILE));
        host.start(action("LOAD", ""));
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), events);
        assertEquals(Status.ERROR_LOADING, Audio573292_PlaylistManager.readStatus(host.app));

        events.clear();
        file().delete();
        // SAVE writes the playlist the manager already holds, even after the file was deleted.
        host.start(action("SAVE", FILE));
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), events);
        assertEquals(Status.SAVED, Audio573292_PlaylistManager.readStatus(host.app));
        assertTrue(savedTimestamp() > 0);

        events.clear();
        // With no loaded playlist, both EXPAND and SAVE answer with errors.
        Audio573292_PlaylistManager.setLoadedPlaylist(null);
        host.start(action("EXPAND", FILE));
        host.start(action("SAVE", FILE));
        host.run();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), events);
    }

    @Test
    public void cancelEndsALoadOrAnExpansionAsCancelledOnce() throws Exception {
        // 80000 entries make the load long enough to be cancelled while it runs.
        writePlaylist(0, 20000);
        Audio573292_PlaylistManager manager = host.service(Audio573292_PlaylistManager.class);
        // Called directly so the load starts now; the loop then waits up to 10 s for the LOADING
        // status, so the cancel arrives mid-load.
        manager.onStartCommand(action("LOAD", FILE), 0, 1);
        long end = System.currentTimeMillis() + 10000;
        while (Audio573292_PlaylistManager.readStatus(host.app) != Status.LOADING && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        host.start(new Intent(PRE + "action.CANCEL", null, host.app, Audio573292_PlaylistManager.class));
        host.run();
        // The cancelled load answers once, with CANCELLED_LOADING and no LOADED broadcast.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), events);
        assertEquals(Status.CANCELLED_LOADING, Audio573292_PlaylistManager.readStatus(host.app));

        // A cancel that has reached the manager before an EXPAND that asks to save: one answer, nothing saved.
        events.clear();
        file().delete();
        // An empty built playlist gives the manager something to expand.
        Audio573292_PlaylistManager.setLoadedPlaylist(new Playlist.Expander(Audio573292.class.getName(), FILE).build());
        manager = host.service(Audio573292_PlaylistManager.class);
        manager.onStartCommand(new Intent(PRE + "action.CANCEL", null, host.app, Audio573292_PlaylistManager.class), 0, 1);
        host.start(action("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.run();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), events);
        assertEquals(Status.CANCELLED_EXPANDING, Audio573292_PlaylistManager.readStatus(host.app));
        // The cancel also blocks the save that EXPAND asked for.
        assertFalse(file().exists());
    }

    @Test
    public void statusTextSurvivesAConfigurationChange() throws Exception {
        ActivityController<Audio573292> controller = start();
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        Host.row(recycler, 1).performClick();
        host.run();
        TextView title = (TextView) controller.get().findViewById(R.id.track_title);
        assertEquals("Evening Tone", title.getText().toString());
        assertTrue(bold(controller.get(), 1));
        assertFalse(bold(controller.get(), 0));

        // The title text and the bold row both come back after recreate.
        controller.recreate();
        host.run();
        assertEquals("Evening Tone", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
        assertTrue(bold(controller.get(), 1));
    }
}
