/*
 * Handles save requests one at a time on the IntentService worker thread and reports the result by
 * local broadcast, echoing FILENAME. It holds a foreground notification while it runs.
 */
package com.dorlelia.izabz;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered for a file name (AudioCacheService.getCacheFor) to that private file and
 * answers SAVED, CANCELLED (no map is registered for it) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The foreground notification of a cache helper started with startForegroundService. */
	static void showForeground(Service service, int id) {
		// After startForegroundService, startForeground must be called promptly or the system
		// stops the app. The saver and the updater both call this in onCreate, before any intent
		// is handled.
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		showForeground(this, R.id.audio_cache_saver_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.dorlelia.izabz.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheFor(filename);
		String result = "SAVED";
		// With no registered map there is no current state to write, so the file is left as it is.
		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				map.save(this, filename);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		final Intent reply = new Intent("com.dorlelia.izabz.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.dorlelia.izabz.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
