/*
 * Downloads one URL to one file per request on the IntentService worker thread, broadcasting each
 * step locally with the request's extras attached so receivers can match it. CANCEL intents are
 * recorded in cancels on the main thread as they arrive, and the worker checks that map before,
 * during and after a transfer.
 */
package com.dorlelia.izabz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras. CANCEL marks a URI so that its
 * downloads requested before the cancel end with CANCELLED.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.dorlelia.izabz.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.dorlelia.izabz.extra.FROM_URI";
	private static final String EXTRA_TIMESTAMP = "com.dorlelia.izabz.extra.TIMESTAMP";

	/** Cancelled URIs and the time of their cancel. */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, while a download runs on the worker thread.
		if (intent != null && "com.dorlelia.izabz.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			if (uri != null) {
				// A cancel without TIMESTAMP counts from its arrival, so it stops the running
				// download and the queued ones for that URI.
				cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
			}
		}
		// CANCEL is also queued, and onHandleIntent drops it because it has an action.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String uri, long requested) {
		Long cancelled = cancels.get(uri);
		// Example: a request stamped 1000 and a cancel stamped 1200 give true, while a request
		// stamped 1300 runs. A request without TIMESTAMP reads 0, so any cancel of its URI stops
		// it.
		return cancelled != null && cancelled >= requested;
	}

	private void broadcast(String name, Intent request, long progress, long total) {
		final Intent intent = new Intent(PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		if ("PROGRESS".equals(name)) {
			intent.putExtra("com.dorlelia.izabz.extra.PROGRESS_BYTES", progress);
			intent.putExtra("com.dorlelia.izabz.extra.TOTAL_BYTES", total);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void error(Intent request, String message) {
		// The message is put on the request itself, so it travels in the extras copied into the
		// ERROR broadcast.
		request.putExtra("com.dorlelia.izabz.extra.ERROR_MESSAGE", message);
		broadcast("ERROR", request, 0, 0);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null || request.getAction() != null) {
			return; // CANCEL is handled in onStartCommand
		}
		final String uri = request.getStringExtra(EXTRA_FROM_URI);
		final String path = request.getStringExtra("com.dorlelia.izabz.extra.TO_PATH");
		final long requested = request.getLongExtra(EXTRA_TIMESTAMP, 0);
		if (isCancelled(uri, requested)) {
			broadcast("CANCELLED", request, 0, 0);
			return;
		}
		final File file = new File(path);
		// Without OVERWRITE an existing file counts as downloaded; this return comes before the
		// try, so that file is kept.
		if (!request.getBooleanExtra("com.dorlelia.izabz.extra.OVERWRITE", false) && file.exists()) {
			broadcast("DOWNLOADED", request, 0, 0);
			return;
		}
		broadcast("DOWNLOADING", request, 0, 0);
		HttpURLConnection connection = null;
		boolean done = false;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			final String accept = request.getStringExtra("com.dorlelia.izabz.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Any status but 200 ends as ERROR, with a message made of the code, the reason
				// and the URI.
				error(request, code + " " + connection.getResponseMessage() + ": " + uri);
				return;
			}
			final String type = connection.getContentType();
			final ArrayList<String> refused = request.getStringArrayListExtra("com.dorlelia.izabz.extra.UNACCEPTABLE_MIME_TYPES");
			// Example: "audio/mpeg; charset=x" is compared as "audio/mpeg"; only the received type
			// is lower-cased, so list entries must be lower case to match.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
				error(request, "Unacceptable content type " + type + ": " + uri);
				return;
			}
			// An unknown length (-1) is reported as total 0.
			final long total = Math.max(0, connection.getContentLength());
			long progress = 0;
			// Starting at 0 makes the first chunk report at once; after that PROGRESS comes at
			// most every 500 ms, with none forced before DOWNLOADED.
			long lastReport = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (isCancelled(uri, requested)) {
						break;
					}
					out.write(buffer, 0, n);
					progress += n;
					final long now = System.currentTimeMillis();
					if (now - lastReport >= 500) {
						lastReport = now;
						broadcast("PROGRESS", request, progress, total);
					}
				}
			}
			// Checked again after the loop, so a cancel arriving after the last chunk still gives
			// CANCELLED.
			if (isCancelled(uri, requested)) {
				broadcast("CANCELLED", request, 0, 0);
			} else {
				done = true;
				broadcast("DOWNLOADED", request, 0, 0);
			}
		} catch (IOException e) {
			error(request, String.valueOf(e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Every outcome after the existence check except DOWNLOADED deletes the file,
			// including one that OVERWRITE was replacing.
			if (!done) {
				file.delete();
			}
		}
	}
}
