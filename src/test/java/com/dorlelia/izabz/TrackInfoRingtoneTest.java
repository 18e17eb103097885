/*
 * Robolectric tests of the audio screen's track-info dialog and its set-as-ringtone, notification
 * and alarm actions. Each test launches Audio573292 through LaunchTest on a fresh Host and waits
 * for its playlist. It then picks context-menu items, where the group id chooses the action and
 * the item id chooses the track. Group 6 is track info, and groups 1, 2 and 3 set the ringtone,
 * notification and alarm, as assertDefault's types show. Tracks 0 and 1 are assets, track 2 is the
 * remote file on the local StreamHost at port 8765, and track 3 is the live stream. Permission
 * steps come from the write-settings app-op mode, granted or denied storage permission, and
 * answer(), which delivers the system's result.
 */
package com.dorlelia.izabz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import server.StreamHost;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoRingtoneTest {

    /**
     * Matches StreamHost's /remote.wav on the port the tests start it on; assertDefault downloads
     * it to compare against the copied remote track.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/remote.wav";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Host host;
    /**
     * Replaced by recreate(), so helpers and assertions always read the current instance through
     * this field.
     */
    private Audio573292 activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        activity = (Audio573292) LaunchTest.launch(host, "Audio573292");
        // Tests begin only once no item is pending and the playlist field is set, so menu picks
        // refer to loaded tracks.
        host.waitFor(() -> activity.pendingItem == null && ReflectionHelpers.getField(activity, "playlist") != null);
    }

    @After
    public void tearDown() throws Exception {
        // streamOn is static and one test turns it off, so it is restored before stopping; stop()
        // does nothing when no server was started, and DataSource.reset drops any transform that
        // blockAssetReads installed.
        StreamHost.streamOn = true;
        StreamHost.stop();
        DataSource.reset();
    }

    private void context(int group, int track) {
        // The item id is the track's index in the playlist and the group id is the action, for
        // example (6, 2) is track info for the remote track.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private List<String> infoTexts() {
        // ProgressDialog is a platform AlertDialog, not the support one, so this waits past the
        // progress step until the info dialog is up.
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        List<String> texts = new ArrayList<>();
        // Texts come in view order: the title, then label and value pairs such as "Artist", "Sine
        // Quartet".
        Host.collectTexts(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), texts);
        return texts;
    }

    @Test
    public void assetAndRemoteTrackInfoShowTheFilesOwnTagsAfterTheProgressDialog() throws Exception {
        context(6, 0);
        // The progress dialog is already the latest dialog right after the pick, before the tags
        // are read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(Arrays.asList("Dawn Chime", "Artist", "Sine Quartet", "Album", "Daybreak Sounds", "Year", "2023",
                "Description", "A short rising tone, shipped with the app."), infoTexts());
        ShadowDialog.getLatestDialog().dismiss();
        // The server starts only now, so the remote track's tags are fetched from the loopback
        // host.
        StreamHost.start(8765);
        context(6, 2);
        assertEquals(Arrays.asList("Loopback Chime", "Artist", "Stand-in Radio Band", "Album", "Served Sounds",
                "Year", "2025", "Description", "A tone file fetched from the stream host."), infoTexts());
    }

    @Test
    public void liveStreamInfoShowsTheStationsFiguresOnlineAndOffline() throws Exception {
        StreamHost.start(8765);
        Socket[] listeners = {listen("127.0.0.1"), listen("127.0.0.1"), listen("127.0.0.2"), listen("127.0.0.1")};
        listeners[3].close();
        // The server notices the closed socket only when its next write fails, up to 100 ms later,
        // so this polls the stats page up to 100 times at 50 ms until the current count reads 3.
        for (int i = 0; i < 100 && !new String(read(new URL("http://127.0.0.1:8765/7.html").openStream())).contains(">3,"); i++) {
            Thread.sleep(50);
        }
        context(6, 3);
        List<String> texts = infoTexts();
        String nl = System.getProperty("line.separator");
        // The first text is the title, a blank line and the icy-name station; the third holds the
        // stats, with the bitrate 8000 * 16 / 1000 = 128.
        assertEquals("Live Tone Radio" + nl + nl + "Stand-in Radio", texts.get(0));
        assertEquals("The stream is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 4" + nl
                + "Max listeners: 32" + nl + "Bitrate: 128 kbps", texts.get(2));
        ShadowDialog.getLatestDialog().dismiss();
        // With streamOn false the stats report status 0, so a fresh info request shows the offline
        // text.
        StreamHost.streamOn = false;
        context(6, 3);
        assertTrue(infoTexts().get(2).startsWith("The stream is offline" + nl));
        for (Socket listener : listeners) {
            listener.close();
        }
    }

    /** A listener of the live stream from a loopback address. */
    private static Socket listen(String from) throws Exception {
        // Binds the local end to the given loopback address on a free port, so the server sees
        // distinct addresses.
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), 8765, InetAddress.getByName(from), 0);
        socket.getOutputStream().write("GET /stream HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes("US-ASCII"));
        // Reading the first byte waits for the response, and the server counts the listener before
        // it sends one, so the count is up when this returns.
        socket.getInputStream().read();
        return socket;
    }

    @Test
    public void liveStreamInfoWithTheHostDownShowsTitleAndDescriptionOnly() {
        // StreamHost is not started here, so there are no station figures; only the title and
        // description appear.
        context(6, 3);
        assertEquals(Arrays.asList("Live Tone Radio", "Description",
                "An endless tone stream from the stream host."), infoTexts());
    }

    /** Holds asset metadata reads on the worker thread until the latch opens. */
    private static CountDownLatch blockAssetReads() {
        CountDownLatch release = new CountDownLatch(1);
        // Every asset descriptor read blocks on the latch and then yields the key "asset@" plus
        // the offset, so the metadata worker hangs until countDown; each caller must release it.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            return "asset@" + offset;
        });
        return release;
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        CountDownLatch release = blockAssetReads();
        context(6, 1);
        // The task is captured before cancelling, because its status is checked after the screen
        // has dropped it.
        MetadataTask task = activity.pendingTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.run();
        // Releasing the blocked read lets the background work return, so the task can reach
        // FINISHED.
        release.countDown();
        host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        // The latest dialog is still the cancelled progress one, so no info dialog followed the
        // cancelled fetch.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void openTrackInfoAndRunningFetchComeBackAfterRecreation() throws Exception {
        context(6, 1);
        List<String> before = infoTexts();
        assertEquals(Arrays.asList("Dusk Chime", "Artist", "Square Trio", "Album", "Nightfall Sounds", "Year", "2024"),
                before.subList(0, 7));
        Audio573292 recreated = recreate();
        assertEquals(before, infoTexts());
        Dialog restored = ShadowDialog.getLatestDialog();
        // The reshown dialog belongs to the new activity instance.
        assertTrue(restored.getOwnerActivity() == recreated);
        restored.cancel();
        host.run();
        assertFalse(recreated.showingTrackInfo);

        // The second half recreates while the fetch is still blocked, so the progress dialog must
        // come back on the new instance and the info dialog must follow once the read is released.
        CountDownLatch release = blockAssetReads();
        context(6, 0);
        recreate();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing() && progress.getOwnerActivity() == activity);
        release.countDown();
        assertEquals("Dawn Chime", infoTexts().get(0));
    }

    private Audio573292 recreate() {
        // The test did not build the activity itself, so the controller is taken from the shadow's
        // private field to recreate it.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        controller.recreate();
        activity = (Audio573292) controller.get();
        host.run();
        return activity;
    }

    private void assertDefault(int type, String asset) throws Exception {
        // Resolves the type's default URI, maps it through host.media.files to the copied file and
        // compares its bytes with the asset or with a fresh download; a null asset needs
        // StreamHost running.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        File copy = host.media.files.get(uri);
        byte[] expected = read(asset != null ? activity.getAssets().open(asset) : new URL(REMOTE).openStream());
        assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughEachPermissionStep() throws Exception {
        // Step one: write-settings and storage are both allowed, so the ringtone is set at once.
        canWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        context(1, 0);
        host.run();
        assertDefault(RingtoneManager.TYPE_RINGTONE, "morning_tone.wav");

        // Step two: neither is allowed; the positive button opens the write-settings screen, the
        // app-op is allowed before the result returns, and then storage is granted through
        // answer().
        canWrite(false);
        shadowOf(host.app).denyPermissions(STORAGE);
        context(2, 1);
        click(DialogInterface.BUTTON_POSITIVE);
        canWrite(true);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answer(true);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "evening_tone.wav");

        // Step three: storage is denied with a rationale due, so the rationale dialog comes first;
        // the alarm takes the remote track, hence the server.
        StreamHost.start(8765);
        shadowOf(host.app).denyPermissions(STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        context(3, 2);
        clickRationale(DialogInterface.BUTTON_POSITIVE);
        answer(true);
        assertDefault(RingtoneManager.TYPE_ALARM, null);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            // Copies to end of stream; try-with-resources closes the stream even when a read
            // fails.
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private void canWrite(boolean allowed) {
        // MODE_ERRORED stands for a refused write-settings permission and MODE_ALLOWED for a
        // granted one, for this process's uid and package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The system's answer to the last permission request, delivered as the platform does. */
    private void answer(boolean granted) {
        // Grants before dispatching so a permission check made while handling the result matches
        // the answer.
        if (granted) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        // Result codes 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED; the extras carry the
        // names and results the activity reads.
        Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1});
        // The "@android:requestPermissions:" target makes Activity route the result to
        // onRequestPermissionsResult with the last request's code.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, shadowOf(activity).getLastRequestedPermission().requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, result),
                ClassParameter.from(String.class, "permissions"));
        host.run();
    }

    private void clickRationale(int which) {
        // Checks that the latest dialog is the storage rationale before pressing its button.
        assertEquals(activity.getString(R.string.file_save_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        click(which);
    }

    private void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        host.run();
    }

    @Test
    public void refusedWriteSettingsDeniedOrCancelledStorageOrAFailedCopySetNothing() {
        List<String> answers = new ArrayList<>();
        // Collects the service's error broadcasts; the filter needs the default category to match
        // the intents sent.
        IntentFilter filter = new IntentFilter("com.dorlelia.izabz.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        canWrite(false);
        context(1, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        // Cancelling the write-settings screen must end the flow before any storage request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        canWrite(true);
        shadowOf(host.app).denyPermissions(STORAGE);
        context(2, 0);
        // A denied storage answer, and a declined rationale below, must both end quietly with no
        // error broadcast.
        answer(false);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        context(2, 1);
        clickRationale(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(answers.isEmpty());
        // The remote track with the stream host down: the copy fails.
        shadowOf(host.app).grantPermissions(STORAGE);
        // The server is down, so copying the remote track fails and exactly one error is
        // broadcast.
        context(3, 2);
        host.run();
        assertEquals(1, answers.size());
        assertTrue(host.media.files.isEmpty());
        // Neither earlier flow nor the failed copy set a default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void toastsForLiveStreamNoStorageAndNoPhoneRadio() {
        canWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Group 3 with track 3 asks for the live stream as the alarm, which is refused with a
        // toast.
        context(3, 3);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // A phone type of NONE makes the ringtone action refuse.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        context(1, 0);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        context(2, 0);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        // Running pending work after the unmounted-storage refusal still copies nothing.
        host.run();
        assertTrue(host.media.files.isEmpty());
    }
}
