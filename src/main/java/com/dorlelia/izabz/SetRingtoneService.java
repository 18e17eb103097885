/*
 * Handles one request per intent on the worker thread: it picks the folder from the ringtone type,
 * creates a media store entry flagged for that type, copies the audio into it and sets the entry
 * as the default. From API level Q the media store supplies the output stream; before it a file is
 * written directly. Exactly one broadcast goes out per request.
 */
package com.dorlelia.izabz;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, or a remote file over HTTP) into the public folder of a ringtone type
 * (Ringtones, Notifications, Alarms) through the media store, and makes it that type's default
 * sound. Reports by the local broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.dorlelia.izabz.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays ERROR unless the copy finished and an entry exists.
        String result = "ERROR";
        Uri uri = null;
        try {
            // A missing AUDIO_ITEM leaves item null, and the NullPointerException that follows is
            // caught as a failure.
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // Alarm and notification types have their own folders; any other value, including the
            // default, uses Ringtones.
            String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = AudioItem.getFileName(item.url);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one of the three flags is true for the three known types.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the public folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(folderName);
                // The result of mkdirs is not checked; a missing folder shows up as an IOException
                // when the file is opened.
                directory.mkdirs();
                File file = new File(directory, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The entry refers to the written file by its absolute path through DATA.
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                out = new FileOutputStream(file);
            }
            // Both streams are resources, so the output is closed even if opening the input fails.
            // An asset is looked up under AUDIO_FOLDER when one is given, as folder + "/" + url.
            try (OutputStream output = out; InputStream input = item.isAsset()
                    ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, count);
                }
            }
            // Without an entry there is nothing to set as default, so the result stays ERROR.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException error) {
            error.printStackTrace();
            // A copy that failed leaves no media entry behind.
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
        }
        // The broadcast carries only the result in its action, with no extras.
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
