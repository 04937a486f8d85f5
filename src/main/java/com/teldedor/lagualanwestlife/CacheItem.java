/*
 * Mutable holder that AudioCacheMap reads, changes and saves; a new item starts READY with
 * progress 0, not retained, and with no file or temporary path.
 */
package com.teldedor.lagualanwestlife;

/**
 * One entry of an {@link AudioCacheMap}: the state of one downloadable file.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    public int progress;
    /**
     * A retained item's file is kept: it was downloaded and not deleted since.
     */
    public boolean retained;
    public String file;
    public String tempPath;

    /**
     * The item of a key that has no entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
