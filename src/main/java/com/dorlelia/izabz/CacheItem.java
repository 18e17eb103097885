/*
 * A mutable record of one audio URI's cache state, read and written directly by its users.
 */
package com.dorlelia.izabz;

/**
 * The cache state of one audio URI: whether its file is downloaded, its status, the name of its file in the
 * cache directory and its progress (the playback position).
 */
public class CacheItem {
	public enum CacheStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean cached;
	public CacheStatus status = CacheStatus.NONE;
	public String fileName = "";
	public int progress;

	/**
	 * A fresh default: not cached, status NONE, empty fileName, progress 0.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
