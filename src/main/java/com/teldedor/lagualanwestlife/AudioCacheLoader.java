/*
 * Runs each request on the IntentService worker thread, one at a time. It reads a saved cache map
 * from the app's private storage with AudioCacheMap.load, hands it to
 * AudioCacheService.registerCache under the same file name, and reports the outcome as a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.teldedor.lagualanwestlife;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a map, registers it under that name and broadcasts
 * LOADED; FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FILENAME");
        // Stays ERROR unless both the load and the registration finish; any other IOException is
        // only logged.
        String result = "ERROR";
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent resultIntent = new Intent("com.teldedor.lagualanwestlife.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.teldedor.lagualanwestlife.extra.FILENAME", fileName);
        // Passed back as the request set it, false when absent.
        resultIntent.putExtra("com.teldedor.lagualanwestlife.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.teldedor.lagualanwestlife.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
