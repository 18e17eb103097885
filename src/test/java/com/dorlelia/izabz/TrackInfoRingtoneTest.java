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
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import server.StreamHost;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoRingtoneTest {

    private static final String REMOTE = "http://127.0.0.1:8765/remote.wav";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Host host;
    private Audio573292 activity;

    /** The system's media store: keeps inserted files and answers their type. */
    public static class MediaStand extends ContentProvider {
        final Map<Uri, File> files = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            Uri item = ContentUris.withAppendedId(uri, files.size() + 1);
            files.put(item, new File(getContext().getCacheDir(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return item;
        }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(files.get(ContentProvider.getUriWithoutUserId(uri)), ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Assets are stored apart in the resource APK, so the offset names the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        activity = (Audio573292) LaunchTest.launch(host, "Audio573292");
        host.waitFor(() -> activity.pendingItem == null && ReflectionHelpers.getField(activity, "playlist") != null);
    }

    @After
    public void tearDown() throws Exception {
        StreamHost.streamOn = true;
        StreamHost.stop();
        DataSource.reset();
    }

    private void context(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private List<String> infoTexts() {
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        List<String> texts = new ArrayList<>();
        Host.collectTexts(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), texts);
        return texts;
    }

    private static DataSource assetSource(Activity activity, String name) throws Exception {
        try (AssetFileDescriptor file = activity.getAssets().openFd(name)) {
            return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
    }

    @Test
    public void assetTrackInfoShowsItsMetadataAfterTheProgressDialog() throws Exception {
        DataSource source = assetSource(activity, "morning_tone.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        context(6, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(Arrays.asList("Dawn", "Artist", "The Tones", "Year", "2024", "Description",
                "A short rising tone, shipped with the app."), infoTexts());
    }

    @Test
    public void remoteTrackInfoFallsBackToItsTitleWithoutOne() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        context(6, 2);
        assertEquals(Arrays.asList("Remote Tone", "Album", "Remote Album", "Description",
                "A tone file fetched from the stream host."), infoTexts());
    }

    @Test
    public void liveStreamInfoShowsTheStationsFiguresOnlineAndOffline() throws Exception {
        StreamHost.start(8765);
        Socket[] listeners = {listen("127.0.0.1"), listen("127.0.0.1"), listen("127.0.0.2"), listen("127.0.0.1")};
        listeners[3].close();
        for (int i = 0; i < 100 && !new String(read(new URL("http://127.0.0.1:8765/7.html").openStream())).contains(">3,"); i++) {
            Thread.sleep(50);
        }
        context(6, 3);
        List<String> texts = infoTexts();
        String nl = System.getProperty("line.separator");
        assertEquals("Live Tone Radio" + nl + nl + "Stand-in Radio", texts.get(0));
        assertEquals("The stream is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 4" + nl
                + "Max listeners: 32" + nl + "Bitrate: 128 kbps", texts.get(2));
        ShadowDialog.getLatestDialog().dismiss();
        StreamHost.streamOn = false;
        context(6, 3);
        assertTrue(infoTexts().get(2).startsWith("The stream is offline" + nl));
        for (Socket listener : listeners) {
            listener.close();
        }
    }

    /** A listener of the live stream from a loopback address. */
    private static Socket listen(String from) throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), 8765, InetAddress.getByName(from), 0);
        socket.getOutputStream().write("GET /stream HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes("US-ASCII"));
        socket.getInputStream().read();
        return socket;
    }

    @Test
    public void liveStreamInfoWithTheHostDownShowsTitleAndDescriptionOnly() {
        context(6, 3);
        assertEquals(Arrays.asList("Live Tone Radio", "Description",
                "An endless tone stream from the stream host."), infoTexts());
    }

    /** Holds asset metadata reads on the worker thread until the latch opens. */
    private static CountDownLatch blockAssetReads() {
        CountDownLatch release = new CountDownLatch(1);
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
        MetadataTask task = activity.pendingTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.run();
        release.countDown();
        host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void openTrackInfoAndRunningFetchComeBackAfterRecreation() throws Exception {
        context(6, 1);
        List<String> before = infoTexts();
        Audio573292 recreated = recreate();
        assertEquals(before, infoTexts());
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.getOwnerActivity() == recreated);
        restored.cancel();
        host.run();
        assertFalse(recreated.showingTrackInfo);

        CountDownLatch release = blockAssetReads();
        context(6, 0);
        recreate();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing() && progress.getOwnerActivity() == activity);
        release.countDown();
        assertEquals("Morning Tone", infoTexts().get(0));
    }

    private Audio573292 recreate() {
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        controller.recreate();
        activity = (Audio573292) controller.get();
        host.run();
        return activity;
    }

    private MediaStand mediaStore() {
        return Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
    }

    private void assertDefault(MediaStand media, int type, String asset) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        File copy = media.files.get(uri);
        byte[] expected = read(asset != null ? activity.getAssets().open(asset) : new URL(REMOTE).openStream());
        assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughEachPermissionStep() throws Exception {
        MediaStand media = mediaStore();
        canWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        context(1, 0);
        host.run();
        assertDefault(media, RingtoneManager.TYPE_RINGTONE, "morning_tone.wav");

        canWrite(false);
        shadowOf(host.app).denyPermissions(STORAGE);
        context(2, 1);
        click(DialogInterface.BUTTON_POSITIVE);
        canWrite(true);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answer(true);
        assertDefault(media, RingtoneManager.TYPE_NOTIFICATION, "evening_tone.wav");

        StreamHost.start(8765);
        shadowOf(host.app).denyPermissions(STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        context(3, 2);
        clickRationale(DialogInterface.BUTTON_POSITIVE);
        answer(true);
        assertDefault(media, RingtoneManager.TYPE_ALARM, null);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private void canWrite(boolean allowed) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The system's answer to the last permission request, delivered as the platform does. */
    private void answer(boolean granted) {
        if (granted) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1});
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, shadowOf(activity).getLastRequestedPermission().requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, result),
                ClassParameter.from(String.class, "permissions"));
        host.run();
    }

    private void clickRationale(int which) {
        assertEquals(activity.getString(R.string.file_save_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        click(which);
    }

    private void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        host.run();
    }

    @Test
    public void refusedWriteSettingsDeniedOrCancelledStorageSetNothing() {
        MediaStand media = mediaStore();
        canWrite(false);
        context(1, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        canWrite(true);
        shadowOf(host.app).denyPermissions(STORAGE);
        context(2, 0);
        answer(false);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        context(2, 1);
        clickRationale(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(media.files.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void toastsForLiveStreamNoStorageAndNoPhoneRadio() {
        MediaStand media = mediaStore();
        canWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        context(3, 3);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        context(1, 0);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        context(2, 0);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        host.run();
        assertTrue(media.files.isEmpty());
    }
}
