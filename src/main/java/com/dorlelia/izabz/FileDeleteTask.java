/*
 * Deletes files in the background and reports one combined result to the listener.
 */
package com.dorlelia.izabz;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Listener {
		void onFinished(boolean success);
	}

	private final Listener listener;

	public FileDeleteTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// &= does not short-circuit, so every path is still tried after a failure; one failure
			// makes the result false, and no paths gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onFinished(success);
	}
}
