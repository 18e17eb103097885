/*
 * Holds the cache state per audio URI in an access-ordered LinkedHashMap: every get or put moves
 * an entry to the end, and once a put pushes the size past maxItems, removeEldestEntry evicts from
 * the front and deletes that item's downloaded file. Item reads and writes lock the map, while
 * setStatus notifies statusListener outside the lock. save and load convert the whole map to and
 * from a JSON array of objects with key, cached, status, fileName and progress.
 */
package com.dorlelia.izabz;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps audio URIs to cache items, keeping at most maxItems of them: the least recently used item goes first,
 * and its downloaded file with it. Read and written as JSON in the app's private files.
 */
public class AudioCacheMap {
	public interface CacheListener {
		void onDeleted(String key, String name, boolean deleted);
	}

	public static final AudioCacheMap DEFAULT = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, null);

	/**
	 * Both listeners are read once into a local before each call, so a listener cleared
	 * concurrently is never called through null.
	 */
	public volatile AudioCacheApi.StatusListener statusListener;
	public volatile CacheListener cacheListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxItems, CacheListener listener) {
		cacheListener = listener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each put. With maxItems 2, if a and b are put and getItem("a") moves
				// a to the end, then item("c") evicts b.
				if (size() <= maxItems) {
					return false;
				}
				CacheItem item = eldest.getValue();
				// Only a cached item with a file name has a file to delete; the listener gets the
				// path and whether the delete succeeded, and the entry is removed either way.
				if (item.cached && item.fileName.length() > 0) {
					String path = new File(getDirectory(), item.fileName).getPath();
					boolean deleted = new File(path).delete();
					CacheListener cl = cacheListener;
					if (cl != null) {
						cl.onDeleted(eldest.getKey(), path, deleted);
					}
				}
				return true;
			}
		};
	}

	/** The folder of the downloaded files, on external storage. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dorlelia.izabz/files/audio_cache").getPath();
	}

	/**
	 * Creates the entry on first use, and that put can evict the eldest entry.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/** The item of the key, or an empty item if there is none. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	public synchronized boolean isCached(String key) {
		return getItem(key).cached;
	}

	public synchronized String getFileName(String key) {
		return getItem(key).fileName;
	}

	/**
	 * The path of the downloaded file of a key, or of a bare file name in the cache directory.
	 * Empty if the key's item has no file name.
	 */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		// A key with no entry is itself taken as a file name, so getPath("b.mp3") gives the cache
		// directory plus b.mp3.
		String name = item != null ? item.fileName : key;
		return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
	}

	public synchronized void setFlag(String key, boolean cached) {
		item(key).cached = cached;
	}

	public synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
		synchronized (this) {
			item(key).progress = progress;
		}
		setStatus(key, status);
	}

	/** Sets the status of a key and reports a change to statusListener. */
	public void setStatus(String key, CacheItem.CacheStatus status) {
		synchronized (this) {
			CacheItem item = item(key);
			if (item.status == status) {
				return;
			}
			item.status = status;
		}
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * A file name for the key's download, from the last segment of its URI, that no other item uses and no
	 * file in the cache directory has.
	 */
	public synchronized String createUniqueFileName(String key) {
		String base = AudioItem.getFileName(key).replaceAll("[?#].*", "").replaceAll("[^\\w.-]", "_");
		if (base.length() == 0) {
			base = "audio";
		}
		int dot = base.lastIndexOf('.');
		// dot > 0 keeps a leading dot in the stem, so ".mp3" becomes ".mp3-1" and not "-1.mp3".
		String stem = dot > 0 ? base.substring(0, dot) : base;
		String ext = dot > 0 ? base.substring(dot) : "";
		String name = base;
		for (int i = 1; isTaken(key, name); i++) {
			name = stem + "-" + i + ext;
		}
		return name;
	}

	private boolean isTaken(String key, String name) {
		// Iterating entrySet does not count as access, so this check leaves the eviction order
		// unchanged.
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			if (!e.getKey().equals(key) && name.equals(e.getValue().fileName)) {
				return true;
			}
		}
		return new File(getDirectory(), name).exists();
	}

	/** Adds the items of another map; an item already here stays only if it is cached and the other is not. */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		// Copies the other map under its lock and releases that lock before taking this one, so
		// two merges in opposite directions never hold both locks at once. The item objects end up
		// shared by both maps.
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
				CacheItem mine = items.get(e.getKey());
				// Each put can evict, so merging in more keys than maxItems keeps only the most
				// recently put ones.
				if (mine == null || !mine.cached || e.getValue().cached) {
					items.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	/** Writes the map to the app's private file of that name. */
	public synchronized void save(Context context, String filename) throws IOException {
		try {
			JSONArray array = new JSONArray();
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				array.put(new JSONObject().put("key", e.getKey()).put("cached", item.cached)
						.put("status", item.status.name()).put("fileName", item.fileName).put("progress", item.progress));
			}
			// FileOutputStream truncates, so the file holds only the current map.
			try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
				out.write(array.toString().getBytes("UTF-8"));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Reads a map from the app's private file of that name; FileNotFoundException if there is none. */
	public static AudioCacheMap load(Context context, String filename) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
			byte[] buffer = new byte[8192];
			// A missing file throws FileNotFoundException from FileInputStream, which
			// AudioCacheLoader tells apart from other failures.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
		}
		// Entries are added through item(), so a file with more entries than the default size
		// evicts the earlier ones, and their cached files are deleted.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try {
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				CacheItem item = map.item(o.getString("key"));
				item.cached = o.optBoolean("cached");
				// An unknown status name makes valueOf throw IllegalArgumentException, which is
				// rethrown as IOException, as a missing key is.
				item.status = CacheItem.CacheStatus.valueOf(o.optString("status", "NONE"));
				item.fileName = o.optString("fileName");
				item.progress = o.optInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}
}
