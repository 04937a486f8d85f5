/*
 * Saves one registered cache map to disk as a foreground service. It shows an ongoing notification
 * first, looks up the map by the FILENAME extra in AudioCacheService, writes it with
 * AudioCacheMap.save, broadcasts the outcome with the file name, and removes the notification.
 * AudioCacheUpdater shares savingNotification.
 */
package com.teldedor.lagualanwestlife;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED, or ERROR when there is no such map or the file can't be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, the saver and the updater show this while they write.
     */
    static Notification savingNotification(Context context) {
        // Posted on the "audio_cache" channel and marked ongoing, so the user can't swipe it away
        // while the write runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first, because a service started with startForegroundService must promptly enter
        // the foreground or the system stops it.
        startForeground(R.id.audio_save_notification, savingNotification(this));
        String fileName = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
        String result = "ERROR";
        // With no registered map, nothing is written and the result stays ERROR.
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.teldedor.lagualanwestlife.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.teldedor.lagualanwestlife.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        // true also removes the notification.
        stopForeground(true);
    }
}
