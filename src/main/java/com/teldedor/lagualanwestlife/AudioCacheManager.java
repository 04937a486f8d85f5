/*
 * Declares what a bound client can do with the audio cache: look up entries by key, set their
 * retained flag, status and progress, delete them, and start, queue or cancel downloads;
 * StatusListener is the callback for status changes.
 */
package com.teldedor.lagualanwestlife;

import android.app.PendingIntent;

/**
 * What a bound client of {@link AudioCacheService} can ask of the audio cache.
 */
public interface AudioCacheManager {

    interface StatusListener {
        /**
         * Receives the key whose status was set and its new status; AudioCacheMap.setStatus is one
         * caller.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    String getCacheDirectory();

    boolean deleteCache(String key);

    boolean startDownload(String downloadUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromUri);

    void cancelDownload(String downloadUri);

    boolean isInCache(String key);

    boolean hasItem(String key);

    String getCachePath(String key);

    String getCacheName(String key);

    CacheItem getCacheItem(String key);

    void setItemRetained(String key, boolean retained);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    void setItemProgressAndStatus(String key, int progress, CacheItem.Status status);
}
