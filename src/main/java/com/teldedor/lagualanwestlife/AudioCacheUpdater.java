/*
 * Records a finished download in a cache map and writes that map to disk as a foreground service.
 * It prefers the map registered in AudioCacheService and otherwise reads the saved file, then sets
 * the key's path, retained flag and DOWNLOADED status and saves. It broadcasts SAVED or ERROR with
 * a copy of all of the request's extras.
 */
package com.teldedor.lagualanwestlife;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded and retained at PATH in the map of the cache file
 * AUDIO_CACHE_FILENAME (the registered map, else the one read from its file), saves that map and
 * broadcasts SAVED with the request's extras; ERROR otherwise.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_save_notification, AudioCacheSaver.savingNotification(this));
        String result = "ERROR";
        // Any other action skips all changes and reports ERROR.
        if ("com.teldedor.lagualanwestlife.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.KEY");
            String path = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.PATH");
            try {
                AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
                // A map read here is not registered, so the change reaches only the file; a
                // missing file ends in ERROR.
                if (map == null)
                    map = AudioCacheMap.load(this, fileName);
                // Path and retained are set before the status, so a status listener on a
                // registered map sees the full entry.
                map.setFilePath(key, path);
                map.setRetained(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.teldedor.lagualanwestlife.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME back.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }
}
