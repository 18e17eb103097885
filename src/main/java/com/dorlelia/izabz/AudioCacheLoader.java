/*
 * Runs each request on the IntentService worker thread, one at a time, and reports back through a
 * local broadcast whose action ends in the result.
 */
package com.dorlelia.izabz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file, registers its map with AudioCacheService.registerCache and answers LOADED,
 * FILE_NOT_FOUND (also for a file marked not found) or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.dorlelia.izabz.extra.FILENAME");
		String result = "LOADED";
		// A missing or empty name gives ERROR; the reply then carries a null FILENAME.
		if (filename == null || filename.length() == 0) {
			result = "ERROR";
		} else if (AudioCacheService.isNotFound(this, filename)) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				// AudioCacheMap.load throws FileNotFoundException when the private file does not
				// exist; any other read or parse failure surfaces as IOException.
				AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		final Intent reply = new Intent("com.dorlelia.izabz.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.dorlelia.izabz.extra.FILENAME", filename);
		reply.putExtra("com.dorlelia.izabz.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.dorlelia.izabz.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
