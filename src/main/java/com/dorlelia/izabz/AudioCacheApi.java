/*
 * Groups the callback through which clients hear of a URI's cache status changes.
 */
package com.dorlelia.izabz;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheStatus status);
	}
}
