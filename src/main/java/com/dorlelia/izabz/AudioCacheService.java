package com.dorlelia.izabz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache map of the current cache file. It starts downloads and the loading and
 * saving of cache files through helper services, and relays their results to clients as local broadcasts.
 */
@SuppressWarnings({"JavaDoc"})
public class AudioCacheService extends Service implements AudioCacheApi {
	public static final String BROADCAST_LOADED            = "com.dorlelia.izabz.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED             = "com.dorlelia.izabz.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_ERROR             = "com.dorlelia.izabz.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED         = "com.dorlelia.izabz.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ALREADY_IN_CACHE  = "com.dorlelia.izabz.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING       = "com.dorlelia.izabz.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED        = "com.dorlelia.izabz.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_STATUS_CHANGE     = "com.dorlelia.izabz.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_DELETED           = "com.dorlelia.izabz.AudioCache.broadcast.DELETED";

	private static final String EXTRA_FROM_URI    = "com.dorlelia.izabz.extra.FROM_URI";
	private static final String EXTRA_TO_PATH     = "com.dorlelia.izabz.extra.TO_PATH";
	private static final String EXTRA_ERROR_MESSAGE = "com.dorlelia.izabz.extra.ERROR_MESSAGE";
	private static final String EXTRA_PATH        = "com.dorlelia.izabz.extra.PATH";
	private static final String EXTRA_FILENAME    = "com.dorlelia.izabz.extra.FILENAME";

	public static final String EXTRA_STATUS      = "com.dorlelia.izabz.extra.STATUS";
	public static final String EXTRA_FILE        = "com.dorlelia.izabz.extra.FILE";

	public static final int DEFAULT_CACHE_SIZE = 1024; // 1024 items

	// Static, so the maps outlive any single service instance and are shared across the process.
	// Created on the first registration with a non-empty file name.
	private static Map<String,AudioCacheMap> cacheRegistry = null;

	private AudioCacheMap.CacheListener cacheListener = (key, name, deleted) -> {
		if (deleted) {
			broadcastDeleted(key, name);
		} else {
			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, name));
		}

	};

	/**
	 * Register the cache map for a cache file name, or remove it when the map is null.
	 * @param filename The filename mapped to this AudioCacheMap
	 * @param cache AudioCacheMap, maps a set of URIs to cache items
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		// Null or empty names are ignored. A null map removes the entry for the name.
		if (filename != null && filename.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cache != null) {
				cacheRegistry.put(filename, cache);
			} else {
				cacheRegistry.remove(filename);
			}
		}
	}

	/**
	 * Marks a cache file as not found
	 * @param filename String file name to mark
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			// The flag is stored in the private preferences file "AudioCacheService" under
			// "notfound_" plus the file name, so "main.cache" becomes "notfound_main.cache".
			// apply() writes to disk asynchronously, but isNotFound sees the value at once.
			SharedPreferences cacheCheck = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (cacheCheck != null) {
				SharedPreferences.Editor editor = cacheCheck.edit();
				if (editor != null) {
					editor.putBoolean("notfound_"+filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Check if a cache file was marked as not found
	 * @param filename String filename to check
	 * @return boolean if it was marked not-found or not
	 */
	static boolean isNotFound(Context context, String filename) {
		// Unlike markNotFound, filename must not be null here. An empty name always gives false.
		if (filename.length() > 0) {
			SharedPreferences cacheCheck = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (cacheCheck != null) {
				return cacheCheck.getBoolean("notfound_"+filename, false);
			}
		}
		return false;
	}

	/**
	 * Static accessor for the map for a particular filename
	 * @param filename    String file for which to retrieve the AudioCacheMap
	 * @return AudioCacheMap or null
	 */
	public static AudioCacheMap getCacheFor(String filename) {
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0
				&& cacheRegistry != null) {

			cache = cacheRegistry.get(filename);
		}
		return cache;
	}

	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	private StatusListener statusListener;

	// Field initializers run in textual order, so cacheListener above is already set here.
	// statusCallback is declared below, so onCreate attaches it.
	AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);

	// Every item status change marks the cache as changed and goes out as BROADCAST_STATUS_CHANGE
	// with the status name and uri. It is then passed to statusListener if one is set.
	private final AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
			// Compared with lastSaveTime in hasChangesSinceSave. A change at 1000 ms and a save
			// started at 1500 ms leave nothing unsaved. Another change at 2000 ms makes the cache
			// count as changed again.
			lastChangeTime = System.currentTimeMillis(); // any item change marks the cache as changed

			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILE, uri);
			broadcastManager.sendBroadcast(broadcastIntent);

			if (statusListener != null) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	};

	final boolean isPending(String url) {
		return (pendingUrls != null && url != null && pendingUrls.contains(url));
	}

	/**
	 * Local broadcasts to clients
	 */
	LocalBroadcastManager broadcastManager;

	String currentFilename = "";
	private String savingFilename;
	private String loadingFilename;
	private String pendingLoadFilename = "";
	private Set<String> pendingUrls;
	private int activeDownloadCount;

	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	// Built once and reused, so progress updates modify the same builder. The "audio_cache"
	// channel is created in onCreate on API 26 and above.
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			final Context appContext = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(appContext, "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void showForeground(Notification notification) {
		// One count per started download. End broadcasts for pending URLs decrement it, and the
		// foreground notification is removed only when it reaches zero.
		activeDownloadCount++;
		// The progress notify calls use the same id, so they replace this foreground notification.
		startForeground(R.id.audio_download_notification, notification);
	}

	private void addPendingUrl(String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	/**
	 * Deletes the downloaded file of a cached item and sets the item back to READY.
	 * @param filename String uri of the item to delete
	 * @return boolean true if the item was cached and the delete was handled
	 */
	@SuppressWarnings("UnusedReturnValue")
	public final boolean deleteItem(final String filename) {
		if (cacheMap != null) {
			if (filename != null && filename.length() > 0) {
				// Returns false without a network even when the item is cached.
				if (NetworkUtil.isAvailable()) {
					if (cacheMap.isCached(filename)) {
						final String path = cacheMap.getPath(filename);

						// A cached item with no path still returns true, with nothing changed.
						if (path != null && path.length() > 0) {
							if (new File(path).exists()) {
								// The delete runs asynchronously and reports after this method
								// returns. A true result means the delete was started, not
								// finished.
								FileDeleteTask deleteTask = new FileDeleteTask(success -> {
									if (success) {
										cacheMap.setFlag(filename,false);
										cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);
										broadcastDeleted(filename, path);
									} else {
										broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
									}
								});

								deleteTask.execute(path);

							} else {
								// The file is already gone, so the item is reset at once, without
								// a DELETED broadcast.
								cacheMap.setFlag(filename,false);
								cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);
							}
						}

						return true;
					}
				}
			}
		}
		return false;
	}

	/** Queues a download without overwriting an already cached file
	 * @param filename String uri to queue download for
	 * @return boolean yes if queued or successful, false if not
	 */
	public final boolean queueDownload(String filename) {
		return download(filename, false, false, null);
	}

	/**
	 * Starts the asynchronous download of a file through the FileDownloader service and returns immediately.
	 * Changes in download status are relayed as broadcasts.
	 * @param filename - String uri to download
	 * @param overwrite boolean download again even if the file is already cached
	 * @param autoplay boolean play the file when downloaded
	 * @param intent PendingIntent sent to start playing, may be null
	 * @return boolean if the item is downloaded or queued for download, otherwise if an error prevented it, false
	 */
	public final boolean download(final String filename, boolean overwrite, boolean autoplay, final PendingIntent intent) {
		// Returning before showForeground keeps a repeated request for a URL already in flight
		// from adding a second count to activeDownloadCount.
		if (isPending(filename)) {
			return true;
		}

		if (cacheMap != null) {
			if (filename != null && filename.length() > 0) {

				// Without overwrite, an item whose cached file still exists is only set back to
				// READY and reported as already in cache.
				if (!overwrite) {
					if (cacheMap.isCached(filename)) {
						final String path = cacheMap.getPath(filename);
						if (new File(path).exists()) {
							cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);
							broadcastAlreadyCached(filename, path);
							return true;
						}
					}
				}

				// When offline, the item keeps its status and false is returned.
				if (NetworkUtil.isAvailable()) {
					cacheMap.setStatus(filename, CacheItem.CacheStatus.QUEUED);

					File cacheDir = new File(cacheMap.getDirectory());
					cacheDir.mkdirs();

					// The unique name is stored first, so getPath below returns the new target
					// path that the downloader writes to.
					final String uniqueFilename = cacheMap.createUniqueFileName(filename);
					cacheMap.setFileName(filename, uniqueFilename);

					Intent task = new Intent(AudioCacheService.this, FileDownloader.class);
					// prep extras
					task.putExtra(EXTRA_FROM_URI, filename);
					task.putExtra(EXTRA_TO_PATH, cacheMap.getPath(filename));
					task.putExtra("com.dorlelia.izabz.extra.ACCEPT_HEADER", "audio/*");
					task.putExtra("com.dorlelia.izabz.extra.AUTOPLAY", autoplay);
					// The download is tagged with the cache file that was current when it started.
					// FileDownloaderReceiver compares this tag with currentFilename to decide
					// whether the result goes into this map or is handed to AudioCacheUpdater for
					// the other file.
					task.putExtra("com.dorlelia.izabz.extra.AUDIO_CACHE_FILENAME", currentFilename);
					task.putExtra("com.dorlelia.izabz.extra.TIMESTAMP", System.currentTimeMillis());
					if (intent != null) {
						task.putExtra("com.dorlelia.izabz.extra.AUTOPLAY_INTENT", intent);
					}
					// The downloader is always told not to overwrite. The overwrite argument only
					// decides whether the cached check above is skipped.
					task.putExtra("com.dorlelia.izabz.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					task.putStringArrayListExtra("com.dorlelia.izabz.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					final Notification notification = getNotificationBuilder()
								.setContentText("").build();
					showForeground(notification);
					startService(task);

					// Added after the downloader is started. From then on isPending blocks
					// duplicate requests until an end broadcast removes the URL.
					addPendingUrl(filename);

					return true;
				}
			}
		}

		return false;
	}

	final void saveCache(String filename) {
		startSaving(filename, cacheMap);
	}

	/**
	 * Registered receiver for file downloader
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.dorlelia.izabz.extra.AUDIO_CACHE_FILENAME");
			// A result belongs to this map if it is tagged with currentFilename or if the map
			// already holds its uri.
			final boolean isForCurrent = (filename != null && filename.equals(currentFilename));

			if ("com.dorlelia.izabz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isForCurrent || cacheMap.hasItem(uri)) {
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

						// This also covers downloads not started through download(), so their end
						// broadcasts are treated as pending.
						addPendingUrl(uri);

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_DOWNLOADING);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
						broadcastIntent.putExtra(EXTRA_TO_PATH, path);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}

			} else if ("com.dorlelia.izabz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isForCurrent || cacheMap.hasItem(uri)) {
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setFlag(uri, true);
						cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

						if (intent.getBooleanExtra("com.dorlelia.izabz.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorlelia.izabz.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {}
							}
						}

						// Read before the uri is removed from pendingUrls below, since isPending
						// would be false afterwards.
						boolean wasPending = isForCurrent || isPending(uri);

						if (pendingUrls != null) {
							pendingUrls.remove(uri);
							if (pendingUrls.isEmpty()) {
								// An empty set is replaced by null. isPending and addPendingUrl
								// both accept null.
								pendingUrls = null;
							}
						}

						// Notify client of completed download
						broadcastDownloaded(uri, path);

						if (wasPending) {
							activeDownloadCount--;
							// Clamped so the count never goes negative when more end broadcasts
							// arrive than downloads were counted.
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;

								// The save is started before the notification is removed, while
								// the service is still in the foreground.
								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// A download for another cache file is recorded in that file by the updater service
					if (!isForCurrent) {
						final String path = intent.getStringExtra(EXTRA_TO_PATH);

						final Context appContext = getApplicationContext();
						if (filename != null && !filename.isEmpty()
								&& uri != null && !uri.isEmpty()
								&& path != null && !path.isEmpty()) {

							// The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are
							// copied first, then the cache file name, KEY and PATH are set. The
							// updater's reply arrives at AudioCacheUpdaterReceiver. A result whose
							// uri is also in this map runs both this branch and the one above.
							final Intent task = new Intent("com.dorlelia.izabz.AudioCacheUpdater.action.SET_DOWNLOADED", null, appContext, AudioCacheUpdater.class);
							if (intent != null) {
								task.putExtras(intent.getExtras());
							}
							task.putExtra("com.dorlelia.izabz.extra.AUDIO_CACHE_FILENAME", filename);
							task.putExtra("com.dorlelia.izabz.extra.KEY", uri);

							task.putExtra(EXTRA_PATH, path);

							ContextCompat.startForegroundService(AudioCacheService.this, task);
						}
					}
				}

			} else if ("com.dorlelia.izabz.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if (uri != null && uri.length() > 0) {
					if (isForCurrent || cacheMap.hasItem(uri)) {
						long progressBytes = intent.getLongExtra("com.dorlelia.izabz.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.dorlelia.izabz.extra.TOTAL_BYTES", 0);
						// only the file name of the target path is shown in the notification
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						// Only the last path segment is shown, so "/x/y/track.mp3" gives
						// "track.mp3". A backslash is used only when no forward slash is present,
						// and a path with neither is shown whole.
						String filenameOnly = "";
						if (toPath != null) {
							int slashIndex = toPath.lastIndexOf('/');
							if (slashIndex < 0) {
								slashIndex = toPath.lastIndexOf('\\');
							}
							if (slashIndex >= 0) {
								filenameOnly = toPath.substring(slashIndex + 1);
							} else {
								filenameOnly = toPath;
							}
						}

						// Update this notification with progress
						final Notification notification = getNotificationBuilder()
								.setContentText(filenameOnly)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}

			} else if ("com.dorlelia.izabz.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isForCurrent || cacheMap.hasItem(uri)) {
						cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

						if (isForCurrent || isPending(uri)) {
							if (pendingUrls != null) {
								pendingUrls.remove(uri);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}

							// Cancel this notification
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.dorlelia.izabz.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isForCurrent || cacheMap.hasItem(uri)) {
						cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);

						// With a message from the downloader, the ERROR broadcast carries it and the
						// failing uri. Otherwise a plain error with an empty file is sent.
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(uri, errorMessage);
						} else {
							broadcastError();
						}

						if (isForCurrent || isPending(uri)) {
							if (pendingUrls != null) {
								pendingUrls.remove(uri);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}

							// Cancel this notification
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}

		}
	}

	final void broadcastLoaded(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(String filename, String message) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastIntent.putExtra(EXTRA_FILE, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastError() {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty EXTRA_FILE marks an error that is not tied to one file.
		broadcastIntent.putExtra(EXTRA_FILE, "");

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String uri, String filepath) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DELETED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, filepath);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastAlreadyCached(String filename, String path) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, filename);
		broadcastIntent.putExtra(EXTRA_TO_PATH, path);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(String uri, String path) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, path);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// Uses the registered map for the file if there is one; otherwise creates a new map and starts loading the file
	final void setCurrentFile(final String file, final boolean mergeProgress) {
		// is there a map for this file?
		AudioCacheMap globalMap = getCacheFor(file);
		// With no registered map, a new empty map is registered now and filled later. The loader's
		// LOADED reply calls setCurrentFile again, which then finds this map.
		if (globalMap == null) {
			// create a new map and load its file
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
			cacheMap.statusListener = statusCallback;
			registerCache(file, cacheMap);

			loadFile(file);

		} else {
			// A registered map gets this service's listeners so its changes reach this instance.
			// With mergeProgress, the items of the previous current map are merged into it.
			globalMap.cacheListener = cacheListener;
			globalMap.statusListener = statusCallback;
			// for the first set cacheMap might be null as well
			if (mergeProgress && cacheMap != null && globalMap != cacheMap) {
				// Merge the items in the current cacheMap into this one. They are its pending items.
				globalMap.merge(cacheMap);
			}
			// assign to cache map
			cacheMap = globalMap;
		}

		// Set after loadFile has started. The LOADED reply arrives later as a broadcast and is
		// accepted only when its file name equals currentFilename.
		currentFilename = file;
	}

	private void startSaving(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			// Only one save per file name runs at a time. A request for the file already being
			// saved is dropped, not queued. Any SAVED, CANCELLED or ERROR reply for that file
			// clears savingFilename.
			if (map != null && !filename.equals(savingFilename)) {
				final Intent task = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				// The saver is given only the file name, so the map is put in the static registry
				// under that name before the saver starts.
				registerCache(filename, map);
				task.putExtra(EXTRA_FILENAME, filename);

				savingFilename = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(AudioCacheService.this, task);
			}
		}
	}

	final void loadFile(String file) {
		// Same rule for loads: a second load of the file already loading is dropped until a reply
		// clears loadingFilename.
		if (file != null && file.length() > 0 && !file.equals(loadingFilename)) {
			final Intent task = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			task.putExtra(EXTRA_FILENAME, file);
			loadingFilename = file;
			startService(task);

			if (file.equals(pendingLoadFilename)) {
				pendingLoadFilename = ""; // this file is now being loaded
			}
		}
	}

	/**
	 * Sets the flag of an item
	 * @param uri String uri key into cache to set flag on
	 * @param flag    boolean state of the flag to set
	 */
	public final void setItemFlag(String uri, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setFlag(uri, flag);
		}
	}

	/**
	 * Sets the item.progress
	 * @param uri String uri key into cache to set flag on
	 * @param progress Integer progress to set
	 */
	public final void setItemProgress(final String uri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(uri, progress);
		}
	}

	// Stores the playback position of an item as its progress
	public final void setItemPosition(String uri, int position) {
		if (cacheMap != null) {
			cacheMap.setProgress(uri, position);
		}
	}

	// The service lets go of the current file and keeps a fresh empty map. The file's map stays registered, so a save
	// started before still finds it.
	final void unloadCache(String filename) {
		if (filename != null && filename.equals(currentFilename)) {
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
			cacheMap.statusListener = statusCallback;
			currentFilename = "";
		}
	}

	static boolean isLoaded(AudioCacheService service, String filename) {
		return filename != null && (filename.equals(service.currentFilename) || getCacheFor(filename) != null);
	}

	/**
	 * Sets item.progress and status
	 * @param uri String url key into cache to set
	 * @param progress Integer progress to set
	 * @param status CacheStatus status to set
	 */
	public final void setItemProgressStatus(final String uri, int progress, CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setProgressAndStatus(uri, progress, status);
		}
	}

	/**
	 * Sets the status of an item
	 * @param uri String uri key into cache to set
	 * @param status CacheStatus status to set
	 */
	public final void setItemStatus(final String uri, CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(uri, status);
		}
	}

	public final String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	public final String getItemPath(String filename) {
		if (cacheMap != null) {
			return cacheMap.getPath(filename);
		}
		return "";
	}

	public final String getItemFileName(String filename) {
		if (cacheMap != null) {
			return cacheMap.getFileName(filename);
		}
		return "";
	}

	public final boolean isCached(String filename) {
		if (cacheMap != null) {
			return cacheMap.isCached(filename);
		}
		return false;
	}

	public final boolean hasItem(String filename) {
		if (cacheMap != null) {
			return cacheMap.hasItem(filename);
		}
		return false;
	}

	public final CacheItem getItem(String filename) {
		if (cacheMap != null) {
			return cacheMap.getItem(filename);
		}
		return CacheItem.empty();
	}

	/**
	 * True if the cache changed since the last save
	 * @return boolean false if lastChangeTime is NOT more recent than lastSaveTime
	 */
	private boolean hasChangesSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Starts saving the current cache if it changed since the last save.
	 */
	private void saveIfChanged() {
		if (hasChangesSinceSave()) {
			startSaving(currentFilename, cacheMap);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A missing map or AudioCacheMap.DEFAULT is replaced by a new map before the listener is
		// attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT) {
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
		}
		// Attached here because statusCallback is not yet set when the field initializer creates
		// cacheMap.
		cacheMap.statusListener = statusCallback;


		if (downloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.dorlelia.izabz.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.dorlelia.izabz.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.dorlelia.izabz.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.dorlelia.izabz.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.dorlelia.izabz.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.dorlelia.izabz.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.dorlelia.izabz.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.dorlelia.izabz.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Cleared on registration so no leftover name blocks the first save.
				// loadingFilename is handled the same way below.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.dorlelia.izabz.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.dorlelia.izabz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.dorlelia.izabz.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.dorlelia.izabz.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.dorlelia.izabz.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.dorlelia.izabz.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.dorlelia.izabz.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// savingFilename is cleared before saveIfChanged below, so a save still marked as in
			// progress cannot make startSaving skip this last one.
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The receivers are already unregistered here, so this instance never sees the result of
		// this save.
		saveIfChanged();

		// The map can stay in the static registry after this service is gone. Detaching the
		// listeners stops it from calling back into the destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.cacheListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.dorlelia.izabz.AudioCache.action.START")) {
			// starting the service is all this action does
		} else if (action.equals("com.dorlelia.izabz.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty file name falls back to the current cache file. The LOAD_CACHE
			// branch below does the same.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			// With ONLY_IF_CHANGED, a save starts only if something changed since the last
			// finished save.
			final boolean changesOnly = intent.getBooleanExtra("com.dorlelia.izabz.extra.ONLY_IF_CHANGED", false);

			if (!changesOnly || hasChangesSinceSave()) {
				saveCache(filename);
			}
		} else if (action.equals("com.dorlelia.izabz.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			loadFile(filename);

		} else if (action.equals("com.dorlelia.izabz.AudioCache.action.SET_ITEM")) {
			// nothing to do for this action
		} else if (action.equals("com.dorlelia.izabz.AudioCache.action.DOWNLOAD")) {

			download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra("com.dorlelia.izabz.extra.OVERWRITE", false), intent.getBooleanExtra("com.dorlelia.izabz.extra.AUTOPLAY", false), intent.getParcelableExtra("com.dorlelia.izabz.extra.AUTOPLAY_INTENT"));

		} else if (action.equals("com.dorlelia.izabz.AudioCache.action.DELETE")) {

			deleteItem(intent.getStringExtra(EXTRA_FROM_URI));

		}

		// The system does not restart the service after killing it unless start intents are still
		// pending.
		return START_NOT_STICKY;
	}

	/**
	 * Registered receiver for download updater
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dorlelia.izabz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String uri = intent.getStringExtra("com.dorlelia.izabz.extra.KEY");
				if (uri != null && uri.length() > 0) {

					final String path = intent.getStringExtra(EXTRA_PATH);

					if (intent.getBooleanExtra("com.dorlelia.izabz.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorlelia.izabz.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}

					// The count is decremented only for URLs still held as pending. Other URLs are
					// only reported.
					if (isPending(uri)) {

						if (pendingUrls != null) {
							pendingUrls.remove(uri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						// Notify client of completed download
						broadcastDownloaded(uri, path);

						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;

							saveIfChanged();

							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uri, path);
					}
				}

			} else if ("com.dorlelia.izabz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.dorlelia.izabz.extra.KEY");
				// Updater CANCELLED and ERROR replies only release the pending URL and the count.
				// Clients get no broadcast.
				if (uri != null && uri.length() > 0
						&& isPending(uri)) {

					if (pendingUrls != null) {
						pendingUrls.remove(uri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}
			} else if ("com.dorlelia.izabz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.dorlelia.izabz.extra.KEY");
				if (uri != null && uri.length() > 0
						 && isPending(uri)) {

					if (pendingUrls != null) {
						pendingUrls.remove(uri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}
			}

		}
	}

	/**
	 * Receiver for AudioCacheLoader broadcasts
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dorlelia.izabz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {

					final boolean merging = intent.getBooleanExtra("com.dorlelia.izabz.extra.MERGE_AND_DELETE", false);

					// Merge mode merges the current map's items into the map registered for the
					// loaded file and makes that map current under currentFilename. The loaded
					// file is then deleted, marked not found and dropped from the registry. If the
					// loaded file is the current one or has no registered map, nothing happens and
					// no LOADED broadcast is sent.
					if (merging) {
						boolean broadcastLoaded = false;

						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							// is there a map for this file?
							AudioCacheMap globalMap = getCacheFor(filename);
							if (globalMap != null) {

								globalMap.cacheListener = cacheListener;
								globalMap.statusListener = statusCallback;
								// for the first set cacheMap might be null as well
								if (globalMap != cacheMap && cacheMap != null) {
									// Merge the items in the current cacheMap into this one. They are its pending items.
									globalMap.merge(cacheMap);
								}
								// assign to cache map
								cacheMap = globalMap;
								registerCache(currentFilename, cacheMap);

								// Cache files are looked up in the app's private files directory.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									// the result of deleting the merged file is not used
									FileDeleteTask deleteTask = new FileDeleteTask((success) -> {
									});
									deleteTask.execute(path);
								}

								// Recorded in shared preferences so isNotFound reports the merged
								// file as gone, even before the delete finishes.
								markNotFound(AudioCacheService.this, filename);

								// The file has been merged and deleted
								if (filename != null && filename.length() > 0 && cacheRegistry != null) {
									cacheRegistry.remove(filename);
								}

								broadcastLoaded = true;
							}
						}

						if (broadcastLoaded) {
							// The merged map differs from what was saved, so the next
							// saveIfChanged writes it.
							lastChangeTime = System.currentTimeMillis(); // any item change marks the cache as changed

							broadcastLoaded(filename);
						}

					} else { // loading current
						// A LOADED reply for a file that is no longer current is ignored.
						if (filename.equals(currentFilename) || (currentFilename.length() == 0 && filename.equals(loadingFilename))) {
							setCurrentFile(filename, true);

							if (filename.equals(pendingLoadFilename)) {
								pendingLoadFilename = "";
							}

							lastChangeTime = System.currentTimeMillis(); // any item change marks the cache as changed

							broadcastLoaded(filename);

							loadingFilename = "";
						}
					}
				}

			} else if ("com.dorlelia.izabz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Replies for any file other than the one loading are ignored.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);

					loadingFilename = "";
				}
			} else if ("com.dorlelia.izabz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				final boolean merging = intent.getBooleanExtra("com.dorlelia.izabz.extra.MERGE_AND_DELETE", false);

				// A missing file in merge mode is only recorded, and clients get no error.
				if (merging) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();

					loadingFilename = "";
				}
			} else if ("com.dorlelia.izabz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				final boolean merging = intent.getBooleanExtra("com.dorlelia.izabz.extra.MERGE_AND_DELETE", false);

				// Load errors in merge mode are not reported to clients.
				if (!merging && filename != null && filename.equals(loadingFilename)) {
					broadcastError();

					loadingFilename = "";
				}
			}

		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dorlelia.izabz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Replies for any file other than the one being saved are ignored.
				if (filename != null && filename.equals(savingFilename)) {
					// The start time is recorded, so a change made between the start and the end of
					// the save, which the file may not hold, still counts as unsaved.
					lastSaveTime = saveStartTime;

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);

					savingFilename = "";

					// A load waiting on a save starts once the save ends, whatever its outcome.
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadFile(pendingLoadFilename);

						pendingLoadFilename = "";
					}
				}

			} else if ("com.dorlelia.izabz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);

					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadFile(pendingLoadFilename);

						pendingLoadFilename = "";
					}
				}
			} else if ("com.dorlelia.izabz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();

					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadFile(pendingLoadFilename);

						pendingLoadFilename = "";
					}
				}

			}

		}
	}
}
