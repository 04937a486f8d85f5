/*
 * Keeps a cache map of downloaded audio files keyed by download URI, and runs downloads, saves and
 * loads of that map by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services and reacting to their local broadcasts. Requests come from bound
 * clients through the AudioCacheManager methods or from intents handled in onStartCommand, and
 * outcomes go back out as AudioCache broadcasts. The live map is `cache`, named by
 * currentFileName, and every map is also kept in a static registry keyed by file name, so
 * switching files can reuse a map that is already in memory. onCreate must run first, because it
 * sets up the broadcast manager, the notification channel and the receivers that every later step
 * relies on. A counter of started downloads keeps the service in the foreground, and when it drops
 * to zero the map is saved if it changed since the last confirmed save.
 */
package com.teldedor.lagualanwestlife;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves bound clients, since onBind returns a ServiceBinder built on this instance, and also
 * intent-started commands, which onStartCommand routes to the same public methods.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Static, so registered maps outlive one service instance and can be picked up again by the
     * next one in the same process. It is created lazily by registerCache. ConcurrentHashMap
     * rejects null keys and values, which is why registerCache removes the entry instead of
     * storing a null map.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground-notification requests not yet finished. startDownload raises it for
     * each download it starts. Finish, cancel and error broadcasts lower it, and it is clamped at
     * zero.
     */
    private int foregroundCount;
    /**
     * Empty until a file is selected. It is written into each download and cancel intent, so the
     * downloader broadcasts carry it back and FileDownloaderReceiver can tell whether they belong
     * to the live map.
     */
    private String currentFileName = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * URIs whose downloads this instance is tracking. Every removal path sets the set back to null
     * once it is empty, so each reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Set from System.currentTimeMillis by every status change and every applied load.
     * hasUnsavedChanges compares it with lastSaveTime: a change at 1000 ms and a save at 1200 ms
     * counts as saved, while a later change at 1300 ms counts as unsaved again.
     */
    private long lastChangeTime;
    /**
     * Only set when a SAVED broadcast arrives for the name in saveFileName, that is, once the save
     * is confirmed and not when it starts.
     */
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in flight. startSaver refuses a second save for the same name while it is
     * set, and any SAVED, CANCELLED or ERROR broadcast for that name clears it.
     */
    private String saveFileName;
    /**
     * Name of the load in flight. startLoader skips a load for this name, and the loader's outcome
     * broadcasts clear it.
     */
    private String loadFileName;
    /**
     * Any non-empty value is loaded once the save in flight reports back, and startLoader clears
     * it when that file's load begins.
     */
    private String pendingLoadFileName = "";
    /**
     * Reports the outcome of each AudioCacheMap eviction: a DELETED broadcast when the file went
     * away, or an ERROR broadcast whose text comes from the unable_to_delete_file string formatted
     * with the path.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else {
                String msg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, msg);
            }
        }
    };
    /**
     * Built when the instance is created, so `cache` already holds a map before onCreate runs.
     * onCreate only swaps it when it is null or the shared empty instance.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
    /**
     * Stamps lastChangeTime before anything else, because that stamp is what makes
     * hasUnsavedChanges true and gets the map saved later. It then broadcasts STATUS_CHANGE with
     * the status name and key and forwards the change to the optional listener.
     */
    private AudioCacheManager.StatusListener cacheListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.teldedor.lagualanwestlife.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.teldedor.lagualanwestlife.extra.STATUS", status.name());
            intent.putExtra("com.teldedor.lagualanwestlife.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };
    /**
     * Optional extra observer. While it is null, cacheListener skips the forwarding step.
     */
    private AudioCacheManager.StatusListener listener;

    /**
     * Each call raises the counter, but all calls use the same notification id, so a second
     * download replaces the one ongoing notification instead of adding another.
     */
    private void showForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Capacity argument for every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Null or empty names are ignored. A null map removes the name, and a later getRegisteredCache
     * for that name then returns null, which makes switchCurrentFile start a load.
     */
    public static void registerCache(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps == null)
                audioCacheMaps = new ConcurrentHashMap<>();
            if (audioCacheMap != null) {
                audioCacheMaps.put(fileName, audioCacheMap);
            } else {
                audioCacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, when nothing has ever been registered, or when the
     * name is unknown. switchCurrentFile treats that null as "not in memory".
     */
    public static AudioCacheMap getRegisteredCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(fileName);
        } else
            return null;
    }

    /**
     * Sets the "notfound_" + fileName flag in this service's private preferences, which is the
     * same key loadAndMerge reads to skip that file later. apply writes asynchronously, and null
     * or empty names are ignored.
     */
    private static void markFileNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder built on this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public final String getCacheDirectory() {
        // Returns an empty string when there is no map, as after onDestroy.
        String path = "";
        if (cache != null)
            path = cache.getDirectory();
        return path;
    }

    @Override
    public final boolean deleteCache(final String key) {
        // Requires a non-empty key that is in the map. Returns true for any key in the map, even
        // when no file path is known, and false otherwise.
        if (cache != null && key != null && key.length() > 0) {
            if (cache.isInCache(key)) {
                final String path = cache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // Captures the map in use now, so the delete result is applied to that map
                        // even if `cache` has switched to another file before FileDeleter calls
                        // back.
                        final AudioCacheMap map = cache;
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteChecked(boolean deleted) {
                                if (deleted) {
                                    map.setRetained(key, false);
                                    map.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    String msg = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(key, msg);
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so the entry is reset at once without a
                        // deleter and without a DELETED broadcast.
                        cache.setRetained(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean startDownload(String downloadUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending returns true without starting a second download and
        // without raising the foreground counter.
        if (isPendingDownload(downloadUri))
            return true;
        else {
            if (cache != null && downloadUri != null && downloadUri.length() > 0) {
                // Downloads when overwrite is set, when the map has no entry, or when the entry's
                // file is missing from disk. A cached entry whose file exists, with overwrite
                // false, falls to the else branch, which marks it READY and broadcasts
                // ALREADY_IN_CACHE.
                if (overwrite || !cache.isInCache(downloadUri) || !new File(cache.getFilePath(downloadUri)).exists()) {
                    // With no network nothing changes: no notification, no status and no pending
                    // entry, and the method falls through to return false.
                    if (NetworkUtils.isNetworkAvailable()) {
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // Raises foregroundCount. From here on, one of the finish, cancel or error
                        // paths in the receivers has to lower it again.
                        showForegroundNotification(notification);
                        // Goes through cacheListener, so this stamps lastChangeTime and broadcasts
                        // STATUS_CHANGE.
                        cache.setStatus(downloadUri, CacheItem.Status.QUEUED);
                        String dirPath = cache.getDirectory();
                        File dir = new File(dirPath);
                        // The mkdirs result is ignored, because it also returns false when the
                        // directory already exists.
                        dir.mkdirs();
                        // The temporary path is stored in the map, while the downloader is given
                        // the final path from getFilePath.
                        String tempPath = cache.createTempPath(downloadUri);
                        cache.setTempPath(downloadUri, tempPath);

                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.teldedor.lagualanwestlife.extra.FROM_URI", downloadUri);
                        downloadIntent.putExtra("com.teldedor.lagualanwestlife.extra.TO_PATH", cache.getFilePath(downloadUri));
                        downloadIntent.putExtra("com.teldedor.lagualanwestlife.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.teldedor.lagualanwestlife.extra.AUTOPLAY", autoplay);
                        // Tags the download with the file that was current at start. The
                        // DOWNLOADED handler uses this tag to route downloads that finish after a
                        // file switch to AudioCacheUpdater.
                        downloadIntent.putExtra("com.teldedor.lagualanwestlife.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                        downloadIntent.putExtra("com.teldedor.lagualanwestlife.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                            downloadIntent.putExtra("com.teldedor.lagualanwestlife.extra.AUTOPLAY_INTENT", autoplayIntent);
                        downloadIntent.putExtra("com.teldedor.lagualanwestlife.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.teldedor.lagualanwestlife.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                        startService(downloadIntent);

                        // Recorded only after the downloader has been started, so a repeat call
                        // for this URI returns early at the isPendingDownload check.
                        addPendingDownload(downloadUri);

                        return true;
                    }
                } else {
                    // Marks the entry READY, and the broadcast after it carries the existing path.
                    cache.setStatus(downloadUri, CacheItem.Status.READY);
                    String path = cache.getFilePath(downloadUri);
                    broadcastAlreadyInCache(downloadUri, path);
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public final boolean queueDownload(String fromUri) {
        // Same as startDownload with no overwrite, no autoplay and no autoplay intent.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The "audio_cache" id must match the one
        // getNotificationBuilder uses. Low importance, no lights, vibration or badge, and hidden
        // on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel for Audio Download notifications
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map, or the shared AudioCacheMap.emptyCache instance, so the status
        // listener attached next is never set on that shared object.
        if (cache == null || cache == AudioCacheMap.emptyCache)
            this.cache = new AudioCacheMap(defaultCacheSize(), evictionListener);

        if (this.cache != null)
            this.cache.statusListener = cacheListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field. LocalBroadcastManager delivers only within this process.
        if (this.downloaderReceiver == null) {
            IntentFilter inf = new IntentFilter("com.teldedor.lagualanwestlife.FileDownloader.broadcast.DOWNLOADED");
            inf.addAction("com.teldedor.lagualanwestlife.FileDownloader.broadcast.DOWNLOADING");
            inf.addAction("com.teldedor.lagualanwestlife.FileDownloader.broadcast.PROGRESS");
            inf.addAction("com.teldedor.lagualanwestlife.FileDownloader.broadcast.CANCELLED");
            inf.addAction("com.teldedor.lagualanwestlife.FileDownloader.broadcast.ERROR");
            inf.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(this.downloaderReceiver, inf);
        }

        if (this.saverReceiver == null) {
            IntentFilter inf = new IntentFilter("com.teldedor.lagualanwestlife.AudioCacheSaver.broadcast.SAVED");
            inf.addAction("com.teldedor.lagualanwestlife.AudioCacheSaver.broadcast.CANCELLED");
            inf.addAction("com.teldedor.lagualanwestlife.AudioCacheSaver.broadcast.ERROR");
            inf.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(this.saverReceiver, inf);
            // No save is in flight for a new receiver, so startSaver accepts any name.
            saveFileName = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter inf = new IntentFilter("com.teldedor.lagualanwestlife.AudioCacheLoader.broadcast.LOADED");
            inf.addAction("com.teldedor.lagualanwestlife.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            inf.addAction("com.teldedor.lagualanwestlife.AudioCacheLoader.broadcast.CANCELLED");
            inf.addAction("com.teldedor.lagualanwestlife.AudioCacheLoader.broadcast.ERROR");
            inf.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(this.loaderReceiver, inf);
            // No load is in flight either, so startLoader accepts any name.
            loadFileName = "";
        }

        if (this.updaterReceiver == null) {
            IntentFilter inf = new IntentFilter("com.teldedor.lagualanwestlife.AudioCacheUpdater.broadcast.SAVED");
            inf.addAction("com.teldedor.lagualanwestlife.AudioCacheUpdater.broadcast.CANCELLED");
            inf.addAction("com.teldedor.lagualanwestlife.AudioCacheUpdater.broadcast.ERROR");
            inf.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(this.updaterReceiver, inf);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service, and an unknown action falls
        // through to the return.
        if (action.equals("com.teldedor.lagualanwestlife.AudioCache.action.START")) {
        } else if (action.equals("com.teldedor.lagualanwestlife.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A blank FILENAME falls back to the current file. If both are blank, startSaver
                // ignores the save.
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }
            boolean onChange = intent.getBooleanExtra("com.teldedor.lagualanwestlife.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when a change is newer than the last
            // confirmed save. Otherwise it always saves.
            if (!onChange || hasUnsavedChanges())
                saveCache(fileName);
        } else if (action.equals("com.teldedor.lagualanwestlife.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }
            // startLoader ignores a blank name and a name that is already loading.
            startLoader(fileName);
        } else if (action.equals("com.teldedor.lagualanwestlife.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.teldedor.lagualanwestlife.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.teldedor.lagualanwestlife.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.teldedor.lagualanwestlife.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.teldedor.lagualanwestlife.extra.AUTOPLAY_INTENT");
            // Missing extras default to no overwrite, no autoplay and a null autoplay intent, and
            // a null URI makes startDownload return false.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.teldedor.lagualanwestlife.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // Not sticky, so after the system kills the service it stays stopped until something
        // starts or binds it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before `cache` is cleared below, so no late broadcast reaches
        // a handler that reads the map.
        if (this.downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saveFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // The final save is started while `cache` still points at the map. startSaver also
        // registers that map under currentFileName, so it stays reachable from the static registry
        // after this instance is gone.
        if (cache != null && hasUnsavedChanges())
            saveCache(this.currentFileName);
        if (cache != null) {
            // Listeners are detached because the map stays in the registry, and a later instance
            // reattaches its own listeners in switchCurrentFile or the merge path.
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    private void saveCache(String fromFile) {
        // Always saves the live map, under whatever name is passed in.
        startSaver(fromFile, cache);
    }

    final void startLoader(String fromFile) {
        // Skips a null or empty name and a name already loading. loadFileName is set before
        // startService, so a repeated LOAD_CACHE for the same file is ignored until a loader
        // broadcast clears it.
        if (fromFile != null && fromFile.length() > 0 && !fromFile.equals(this.loadFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.teldedor.lagualanwestlife.extra.FILENAME", fromFile);
            loadFileName = fromFile;
            startService(loadIntent);
            if (fromFile.equals(this.pendingLoadFileName))
                this.pendingLoadFileName = "";
        }
    }

    public final void selectFile(String fromFile) {
        // Non-empty names only. Selecting the current file again does nothing.
        if (fromFile.length() > 0) {
            if (this.cache != null) {
                if (fromFile.equals(this.currentFileName))
                    return;
                // With no current file there is nothing to save, and switching with loading set
                // keeps the in-memory map and registers it under the new name instead of
                // discarding it.
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    switchCurrentFile(fromFile, true);
                    return;
                }
                // The outgoing map is registered and saved under its old name before the switch.
                // For example, going from "a" to an unregistered "b" saves a's map, creates a
                // fresh map for "b", registers it and starts b's load.
                registerCache(this.currentFileName, this.cache);
                saveCache(this.currentFileName);
            }
            // Also reached when there is no map at all, in which case the save is skipped.
            switchCurrentFile(fromFile, false);
        }
    }

    /**
     * If fromFile has no registered map, a load is started and the map registered under fromFile
     * becomes current at once: the in-memory one when loading, else a fresh empty one. The LOADED
     * broadcast for the current file calls this again with loading set. When loading, the
     * outgoing map's entries are merged into the incoming map if they differ.
     */
    private void switchCurrentFile(String fromFile, boolean loading) {
        AudioCacheMap newCache = getRegisteredCache(fromFile);
        if (newCache == null) {
            // Keeps the current map when loading, so entries added before the load arrives are not
            // lost.
            if (!loading || this.cache == null)
                this.cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
            // Set on every path, because a map taken from the registry may have had its listeners
            // cleared by an earlier onDestroy.
            this.cache.statusListener = cacheListener;
            registerCache(fromFile, cache);
            startLoader(fromFile);
        } else {
            // Same reason for a map that was already registered: it may come from a destroyed
            // instance whose listeners were nulled.
            newCache.evictionListener = evictionListener;
            newCache.statusListener = cacheListener;
            if (loading && this.cache != null && newCache != this.cache)
                newCache.mergeFrom(this.cache);
            this.cache = newCache;
        }
        // Updated only after `cache` has been chosen, because the download receiver compares
        // broadcast tags with this name.
        this.currentFileName = fromFile;
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater, so a change stamped in the same millisecond as the confirmed save
        // counts as saved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Uses correctTag for broadcasts tagged with the current file. For other broadcasts it acts
     * only when the live map holds the URI or the URI is pending, and it lowers the foreground
     * counter only for downloads it counts as its own.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String fileName = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.AUDIO_CACHE_FILENAME");
            // A null tag never matches, so untagged broadcasts depend on the map or pending
            // checks.
            boolean correctTag = (fileName != null && fileName.equals(currentFileName));

            if ("com.teldedor.lagualanwestlife.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (correctTag || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Also adds URIs first seen through this broadcast. The set ignores
                    // duplicates, so a download already recorded by startDownload is not counted
                    // twice.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.teldedor.lagualanwestlife.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.teldedor.lagualanwestlife.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.teldedor.lagualanwestlife.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.teldedor.lagualanwestlife.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean finish = false;
                    if (correctTag || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.TO_PATH");
                        // Retained and marked DOWNLOADED. The status change stamps lastChangeTime,
                        // so the map is saved once the counter reaches zero.
                        cache.setRetained(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.teldedor.lagualanwestlife.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.teldedor.lagualanwestlife.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // no-op
                                }
                            }
                        }
                        // Computed before the URI is removed from the pending set, because
                        // isPendingDownload would return false afterwards.
                        finish = correctTag || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (finish) {
                            --foregroundCount;
                            // Clamped at zero. The last finishing download saves the map if it
                            // changed and removes the foreground notification, since true is
                            // passed to stopForeground.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another file is handed to AudioCacheUpdater with all
                    // its original extras plus KEY and PATH. This runs even when the block above
                    // has already updated the live map because it also held the URI.
                    if (!correctTag) {
                        String toPath = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.TO_PATH");
                        if (fileName != null
                                && fileName.length() > 0
                                && fromUri != null
                                && fromUri.length() > 0
                                && toPath != null
                                && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.teldedor.lagualanwestlife.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.teldedor.lagualanwestlife.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.teldedor.lagualanwestlife.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.teldedor.lagualanwestlife.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.teldedor.lagualanwestlife.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (correctTag || cache.hasItem(fromUri))) {
                    long downloaded = intent.getLongExtra("com.teldedor.lagualanwestlife.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.teldedor.lagualanwestlife.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.TO_PATH");
                    String displayName = "";
                    if (toPath != null) {
                        displayName = toPath;
                        // The display name is the part after the last '/', or after the last
                        // backslash if there is no '/'. "/music/song.mp3" gives "song.mp3", and a
                        // path with neither shows in full.
                        int lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0)
                            lastSlash = toPath.lastIndexOf('\\');
                        if (lastSlash >= 0) {
                            ++lastSlash;
                            displayName = toPath.substring(lastSlash);
                        }
                    }
                    // The shared builder is changed in place, so this progress stays on it for
                    // later builds until something overwrites it.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) total, (int) downloaded, false)
                            .build();
                    // Reuses the foreground notification's id, which updates that notification
                    // rather than posting a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.teldedor.lagualanwestlife.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (correctTag || cache.hasItem(fromUri) || isPendingDownload(fromUri))) {
                    // The status is set only when this map owns the URI, while the counter is
                    // lowered only when this instance counted the download. A pending URI that is
                    // missing from a switched map still frees the foreground slot.
                    if (correctTag || cache.hasItem(fromUri))
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (correctTag || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.teldedor.lagualanwestlife.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (correctTag || cache.hasItem(fromUri) || isPendingDownload(fromUri))) {
                    if (correctTag || cache.hasItem(fromUri))
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.ERROR_MESSAGE");
                    // A non-empty message goes out with the URI as FILE. Otherwise the generic
                    // error carries an empty FILE and no message.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.teldedor.lagualanwestlife.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.teldedor.lagualanwestlife.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.teldedor.lagualanwestlife.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Same counter handling as the cancel path, so a failed download never leaves
                    // the service in the foreground.
                    if (correctTag || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on the name in saveFileName, so outcomes of superseded saves are ignored. All
     * three outcomes clear saveFileName and then start any load that was waiting for the save to
     * end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldedor.lagualanwestlife.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    // Only SAVED stamps lastSaveTime. After a cancelled or failed save,
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.teldedor.lagualanwestlife.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.teldedor.lagualanwestlife.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    saveFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.teldedor.lagualanwestlife.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastCancelled(fileName);
                    saveFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.teldedor.lagualanwestlife.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE loads come from loadAndMerge and fold another file into the live map. Plain
     * loads apply only to the current file and clear loadFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldedor.lagualanwestlife.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.teldedor.lagualanwestlife.extra.MERGE_AND_DELETE", false)) {
                        boolean deleteFile = false;
                        // Merging applies only to other files, and only when a map is registered
                        // under that name. Otherwise deleteFile stays false and nothing is
                        // broadcast.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap mapToBeDeleted = getRegisteredCache(fileName);
                            if (mapToBeDeleted != null) {
                                mapToBeDeleted.evictionListener = evictionListener;
                                mapToBeDeleted.statusListener = cacheListener;
                                // The other file's map becomes live, with the current entries
                                // merged into it, and is re-registered under the current name, so
                                // the current file now holds both sets of entries.
                                if (mapToBeDeleted != cache && cache != null)
                                    mapToBeDeleted.mergeFrom(cache);
                                cache = mapToBeDeleted;
                                registerCache(currentFileName, cache);
                                // The source file is deleted from the app's private files
                                // directory. The result is ignored, and the file is marked not
                                // found so loadAndMerge does not ask for it again.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteChecked(boolean deleted) {
                                        }
                                    }).execute(path);
                                }
                                markFileNotFound(AudioCacheService.this, fileName);
                                if (audioCacheMaps != null)
                                    audioCacheMaps.remove(fileName);
                                deleteFile = true;
                            }
                        }
                        if (deleteFile) {
                            // Stamping a change here makes the merged map count as unsaved, so the
                            // next saveIfChanged or ONLY_IF_CHANGED save writes it under the
                            // current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(currentFileName)) {
                            // With loading set, switchCurrentFile takes the registered map and
                            // merges the in-memory map into it when they differ.
                            switchCurrentFile(fileName, true);
                            if (fileName.equals(pendingLoadFileName))
                                pendingLoadFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadFileName = "";
                        }
                    }
                }
            } else if ("com.teldedor.lagualanwestlife.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FILENAME");
                if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastCancelled(fileName);
                    loadFileName = "";
                }
            } else if ("com.teldedor.lagualanwestlife.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FILENAME");
                // A missing merge source is only flagged, so loadAndMerge skips it from now on,
                // and no error is broadcast for it.
                if (intent.getBooleanExtra("com.teldedor.lagualanwestlife.extra.MERGE_AND_DELETE", false)) {
                    markFileNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            } else if ("com.teldedor.lagualanwestlife.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FILENAME");
                // Errors from merge loads are dropped. Only an error for the load in flight is
                // reported, and it clears loadFileName.
                if (!intent.getBooleanExtra("com.teldedor.lagualanwestlife.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads that AudioCacheUpdater wrote into another file's saved map.
     * Only URIs still pending lower the foreground counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldedor.lagualanwestlife.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.PATH");
                    if (intent.getBooleanExtra("com.teldedor.lagualanwestlife.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.teldedor.lagualanwestlife.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // no-op
                            }
                        }
                    }
                    // A URI that is not pending is still broadcast as downloaded, but the counter
                    // is not touched.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.teldedor.lagualanwestlife.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.KEY");
                // Cancel and error outcomes of an update change nothing unless the URI is pending,
                // in which case they free its foreground slot.
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.teldedor.lagualanwestlife.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    final boolean isPendingDownload(String uri) {
        // Null-safe both for the lazily created set and for the URI.
        return (this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri));
    }

    @Override
    public final void cancelDownload(String downloadUri) {
        // Only QUEUED or DOWNLOADING entries are cancelled. The map's status is not changed here,
        // and it becomes CANCELLED when the downloader's CANCELLED broadcast comes back.
        if (cache != null && downloadUri != null && downloadUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(downloadUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent downloaderIntent = new Intent("com.teldedor.lagualanwestlife.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("com.teldedor.lagualanwestlife.extra.FROM_URI", downloadUri);
                downloaderIntent.putExtra("com.teldedor.lagualanwestlife.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("com.teldedor.lagualanwestlife.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startService(downloaderIntent);
            }
        }
    }

    @Override
    public final boolean isInCache(String key) {
        // Each of these delegates returns a neutral value when there is no map, as after
        // onDestroy: false, an empty string, or CacheItem.empty().
        if (this.cache != null)
            return this.cache.isInCache(key);
        else
            return false;
    }

    @Override
    public final boolean hasItem(String key) {
        if (this.cache != null)
            return this.cache.hasItem(key);
        else
            return false;
    }

    @Override
    public final String getCachePath(String key) {
        String path = "";
        if (this.cache != null)
            path = this.cache.getFilePath(key);
        return path;
    }

    @Override
    public final String getCacheName(String key) {
        String name = "";
        if (this.cache != null)
            name = this.cache.getName(key);
        return name;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        CacheItem item;
        if (this.cache != null)
            item = this.cache.getItem(key);
        else
            item = CacheItem.empty();
        return item;
    }

    @Override
    public final void setItemRetained(String key, boolean retained) {
        // Setters do nothing without a map. With a map, status changes still go through
        // cacheListener.
        if (this.cache != null)
            this.cache.setRetained(key, retained);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.cache != null)
            this.cache.setStatus(key, status);
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (this.cache != null)
            this.cache.setProgress(key, progress);
    }

    @Override
    public final void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (this.cache != null)
            this.cache.setProgressAndStatus(key, progress, status);
    }

    public final void loadAndMerge(String fileName) {
        // Skips files flagged as not found and the current file. No loadFileName is set, so a
        // merge load never blocks a regular load of another file.
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && !fileName.equals(this.currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.teldedor.lagualanwestlife.extra.FILENAME", fileName);
                // The flag sends the loader's LOADED, FILE_NOT_FOUND and ERROR results into the
                // merge branches of AudioCacheLoaderReceiver.
                loaderIntent.putExtra("com.teldedor.lagualanwestlife.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    private void saveIfChanged() {
        // Used when the last tracked download ends, and saves under the current file name only if
        // something changed since the last confirmed save.
        if (hasUnsavedChanges())
            saveCache(this.currentFileName);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and then changed in place by each caller, so fields such as progress stay
        // until they are overwritten. The "audio_cache" channel id matches the channel created in
        // onCreate.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    final void broadcastLoaded(String fromFile) {
        // Every outgoing broadcast adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list
        // that category too, or the intent will not match it.
        Intent intent = new Intent();
        intent.setAction("com.teldedor.lagualanwestlife.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.lagualanwestlife.extra.FILENAME", fromFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent when startDownload finds the file already on disk, in place of DOWNLOADED.
        Intent intent = new Intent();
        intent.setAction("com.teldedor.lagualanwestlife.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.lagualanwestlife.extra.FROM_URI", fromUri);
        intent.putExtra("com.teldedor.lagualanwestlife.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.teldedor.lagualanwestlife.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.lagualanwestlife.extra.FROM_URI", fromUri);
        intent.putExtra("com.teldedor.lagualanwestlife.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.teldedor.lagualanwestlife.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.lagualanwestlife.extra.FROM_URI", fromUri);
        intent.putExtra("com.teldedor.lagualanwestlife.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fromFile) {
        Intent intent = new Intent();
        intent.setAction("com.teldedor.lagualanwestlife.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.lagualanwestlife.extra.FILENAME", fromFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromFile, String errorMessage) {
        // The key goes in FILE, while the name-based broadcasts use FILENAME.
        Intent intent = new Intent();
        intent.setAction("com.teldedor.lagualanwestlife.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.lagualanwestlife.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.teldedor.lagualanwestlife.extra.FILE", fromFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Has no ERROR_MESSAGE and an empty FILE, unlike broadcastErrorMessage.
        Intent intent = new Intent();
        intent.setAction("com.teldedor.lagualanwestlife.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldedor.lagualanwestlife.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    private void addPendingDownload(String downloadUri) {
        // ArraySet collapses a repeated URI into one entry. The set is created lazily and set back
        // to null when it empties.
        if (this.pendingDownloads == null)
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        this.pendingDownloads.add(downloadUri);
    }

    private void startSaver(String fromFile, AudioCacheMap map) {
        // A save for the name already in flight is ignored, while a different name starts another
        // save and replaces saveFileName, so the saver receiver matches only the latest save's
        // broadcasts.
        if (fromFile != null && fromFile.length() > 0 && map != null && !fromFile.equals(this.saveFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, so the registry holds
            // the map being saved under that name.
            registerCache(fromFile, map);
            saveIntent.putExtra("com.teldedor.lagualanwestlife.extra.FILENAME", fromFile);
            this.saveFileName = fromFile;
            // ContextCompat starts a foreground service on Android O and later, and a plain
            // service on earlier versions.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }
}
