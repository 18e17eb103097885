/*
 * Takes the KEY, PATH and AUDIO_CACHE_FILENAME extras, records the download in that file's map and
 * writes the map back. The reply carries all of the request's extras so that receivers can match
 * it to the request.
 */
package com.dorlelia.izabz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file other than the current one: in its registered map,
 * else in the map read from the file (or a new one), then saves that file. Answers SAVED or ERROR with the
 * extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.showForeground(this, R.id.audio_cache_updater_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.dorlelia.izabz.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.dorlelia.izabz.extra.KEY");
		final String path = intent.getStringExtra("com.dorlelia.izabz.extra.PATH");
		String result = "SAVED";
		try {
			// A registered map is changed in place, so its in-memory users also see the download.
			// A map read from disk or made new lives only for this save.
			AudioCacheMap map = AudioCacheService.getCacheFor(filename);
			if (map == null) {
				map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename)
						: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			// Only the last segment of PATH is stored, because full paths are rebuilt from
			// getDirectory.
			map.setFileName(key, new File(path).getName());
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			// The item is marked cached with status DOWNLOADED before saving; setStatus can notify
			// only a registered map's statusListener, because a loaded or new map has none set.
			map.save(this, filename);
		} catch (IOException e) {
			result = "ERROR";
		}
		final Intent reply = new Intent("com.dorlelia.izabz.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
