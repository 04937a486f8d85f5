/*
 * Runs AudioCacheService against a local JDK HttpServer on a free port. It feeds the service start
 * intents built by action name and watches its local broadcasts through Host.listen. The tests
 * cover downloads, cancelling, deleting, eviction, and saving, loading, selecting and merging
 * named cache files, as well as the service's direct methods and its binder. setUp takes the
 * single service instance from Host before the server starts. Every step that queues work is
 * followed by host.run(), so background tasks and broadcasts finish before the assertions.
 */
package com.teldedor.lagualanwestlife;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Intents here are built by hand, so these prefixes must match the action and extra names the
     * service uses.
     */
    private static final String EXTRA = "com.teldedor.lagualanwestlife.extra.";
    private static final String CACHE = "com.teldedor.lagualanwestlife.AudioCache.";

    private final Host host = new Host();
    private AudioCacheService service;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        service = host.service(AudioCacheService.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 100,000 bytes of audio; a slow one that sends a chunk every 100 ms; and a web page
        server.createContext("/audio/", exchange -> serve(exchange, "audio/mpeg", 0));
        // Ten chunks with a 100 ms pause after each make this download last about a second, which
        // leaves room to cancel it.
        server.createContext("/slow/", exchange -> serve(exchange, "audio/mpeg", 100));
        // Same body as the audio handler but with an HTML content type, which the service must
        // refuse.
        server.createContext("/page/", exchange -> serve(exchange, "text/html; charset=utf-8", 0));
        server.start();
        // Port 0 lets the system pick a free port, so the actual port is read back after start.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Always declares 100000 bytes and writes them as ten 10000-byte zero chunks, sleeping pause
     * ms after each. An IOException from the client closing early, or an interrupt, ends the loop
     * quietly.
     */
    private static void serve(com.sun.net.httpserver.HttpExchange exchange, String type, long pause) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, 100000);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < 10; ++i) {
                out.write(new byte[10000]);
                out.flush();
                Thread.sleep(pause);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    @After
    public void tearDown() {
        // A zero delay closes the server without waiting, so a slow handler still writing does not
        // hold up the next test.
        server.stop(0);
    }

    @Test
    public void downloadFetchesTrackIntoCacheAndSendsAutoplay() throws Exception {
        // Listeners must be registered before the service starts, because local broadcasts sent
        // earlier are not replayed.
        List<Intent> events = host.listen(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR");
        String uri = base + "/audio/song.mp3";
        // With AUTOPLAY set, the service sends this PendingIntent once the download finishes. It
        // appears as the first broadcast on the application shadow, not among the local ones.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.run();

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), Host.actions(events));
        // The file's length equals the 100000 bytes the server sent, so the whole body was written
        // to the cache path.
        assertEquals(100000, new File(service.getCachePath(uri)).length());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        // A download requested with autoplay leaves its item retained.
        assertTrue(service.getCacheItem(uri).retained);
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // On disk already: no request
        assertTrue(service.queueDownload(uri));
        host.run();
        // The second request finds the file on disk, so it broadcasts ALREADY_IN_CACHE third, sets
        // status READY rather than DOWNLOADED, and leaves foreground once the queue is empty.
        assertEquals("ALREADY_IN_CACHE", Host.actions(events).get(2));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());

        // A web page in place of audio is refused
        String page = base + "/page/web.mp3";
        // queueDownload accepts the URI. The HTML response then sets status ERROR and leaves no
        // file at the cache path.
        assertTrue(service.queueDownload(page));
        host.run();
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        assertFalse(new File(service.getCachePath(page)).exists());
        // An empty URI is rejected at once, and queueDownload returns false.
        assertFalse(service.queueDownload(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsItAndRemovesThePartialFile() throws Exception {
        String uri = base + "/slow/long.mp3";
        assertTrue(service.queueDownload(uri));
        // The cancel is issued before host.run. Afterwards, neither the final file nor its ".tmp"
        // partial may exist.
        service.cancelDownload(uri);
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getCachePath(uri)).exists());
        assertFalse(new File(service.getCachePath(uri) + ".tmp").exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        List<Intent> events = host.listen(CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR");
        String key = base + "/audio/kept.mp3";
        // Retaining the key creates its entry so getCachePath can resolve it. The file is created
        // by hand, so no download is involved.
        service.setItemRetained(key, true);
        File file = new File(service.getCachePath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        host.app.startService(new Intent(CACHE + "action.DELETE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", key));
        host.run();
        assertFalse(file.exists());
        // After the delete, the item goes back to READY, loses retained, and the DELETED broadcast
        // carries the key in FROM_URI.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(key).status);
        assertFalse(service.getCacheItem(key).retained);
        assertEquals(key, events.get(0).getStringExtra(EXTRA + "FROM_URI"));

        // A directory with a file in it can't go
        String stuck = base + "/audio/stuck";
        // DOWNLOADED status makes deleteCache accept the key. The directory below has a child, so
        // File.delete cannot remove it.
        service.setItemStatus(stuck, CacheItem.Status.DOWNLOADED);
        File dir = new File(service.getCachePath(stuck));
        assertTrue(new File(dir, "inside").mkdirs());
        assertTrue(service.deleteCache(stuck));
        host.run();
        assertTrue(dir.exists());
        assertEquals("ERROR", Host.actions(events).get(1));
        // The error message is the unable_to_delete_file resource formatted with the directory's
        // path.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, dir.getPath()), events.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A key the map has never seen returns false and queues nothing.
        assertFalse(service.deleteCache(base + "/audio/unknown.mp3"));

        // The service goes before the deleter reports
        assertTrue(file.createNewFile());
        service.setItemRetained(key, true);
        assertTrue(service.deleteCache(key));
        // onDestroy runs before host.run, yet the queued delete still removes the file and DELETED
        // still arrives as the third event.
        service.onDestroy();
        host.run();
        assertFalse(file.exists());
        assertEquals("DELETED", Host.actions(events).get(2));
    }

    @Test
    public void saveCacheWritesTheMapToTheNamedFile() throws Exception {
        List<Intent> events = host.listen(CACHE + "broadcast.SAVED");
        service.setItemStatus("http://host/a.mp3", CacheItem.Status.QUEUED);
        // With ONLY_IF_CHANGED, the first request saves because the QUEUED item is a change, and
        // SAVED names the file.
        Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.app.startService(save);
        host.run();
        assertEquals("saved", events.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(host.app, "saved").getItem("http://host/a.mp3").status);

        // Nothing changed since: no save
        Thread.sleep(2);
        // Nothing has changed since the last save, so this request sends no SAVED and events keeps
        // one entry.
        host.app.startService(save);
        host.run();
        assertEquals(1, events.size());
    }

    @Test
    public void loadCacheMakesTheFileCurrentWithInMemoryChangesMergedIn() throws Exception {
        // The map is written straight to the file "loaded", with no service involved.
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setRetained("http://host/stored.mp3", true);
        stored.save(host.app, "loaded");
        List<Intent> events = host.listen(CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");

        service.setItemRetained("http://host/before.mp3", true);
        // The selection is issued before host.run. Entries set before and after it stay in memory
        // and are merged into the file's entries when the load completes, giving a single LOADED.
        service.selectFile("loaded");
        service.setItemStatus("http://host/new.mp3", CacheItem.Status.QUEUED);
        host.run();
        assertEquals(Arrays.asList("LOADED"), Host.actions(events));
        assertTrue(service.getCacheItem("http://host/stored.mp3").retained);
        assertTrue(service.hasItem("http://host/new.mp3"));
        assertTrue(service.getCacheItem("http://host/before.mp3").retained);

        // Loading a file that does not exist broadcasts ERROR.
        host.app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "missing"));
        host.run();
        assertEquals("ERROR", Host.actions(events).get(1));
    }

    @Test
    public void selectFileSavesTheOutgoingMapAndTakesTheIncomingOne() throws Exception {
        service.selectFile("first");
        host.run();
        service.setItemRetained("http://host/first.mp3", true);
        // Switching saves the outgoing map to "first" and makes "second" current, so first.mp3 is
        // gone from memory but present in the file.
        service.selectFile("second");
        host.run();
        assertFalse(service.hasItem("http://host/first.mp3"));
        assertTrue(AudioCacheMap.load(host.app, "first").getItem("http://host/first.mp3").retained);

        // Reselecting "first" takes effect without host.run. getRegisteredCache returns the same
        // object for the same name, so maps are kept per file name.
        service.selectFile("first");
        assertSame(AudioCacheService.getRegisteredCache("first"), AudioCacheService.getRegisteredCache("first"));
        assertTrue(service.hasItem("http://host/first.mp3"));
    }

    @Test
    public void loadAndMergeTakesTheOtherFileInAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setRetained("http://host/other.mp3", true);
        other.save(host.app, "other");
        service.selectFile("current");
        host.run();
        service.setItemRetained("http://host/current.mp3", true);

        // The other file's entries join the current map, the current map's own entries stay, and
        // the file "other" is deleted.
        service.loadAndMerge("other");
        host.run();
        assertTrue(service.getCacheItem("http://host/other.mp3").retained);
        assertTrue(service.getCacheItem("http://host/current.mp3").retained);
        assertFalse(host.app.getFileStreamPath("other").exists());

        // Marked not found: not asked for again
        service.loadAndMerge("other");
        // The second merge starts no service, because "other" is now recorded as not found.
        assertEquals(null, shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        List<Intent> events = host.listen(CACHE + "broadcast.DOWNLOADED");
        // An empty map is saved first so that selecting "elsewhere" has a file to load.
        new AudioCacheMap(10, null).save(host.app, "elsewhere");
        service.selectFile("elsewhere");
        host.run();
        String uri = base + "/audio/elsewhere.mp3";
        assertTrue(service.queueDownload(uri));
        // The download was queued while "elsewhere" was current. Switching to "here" before
        // host.run still records the result in the "elsewhere" file: DOWNLOADED, retained, and the
        // file on disk. The map for "here" gets no entry.
        service.selectFile("here");
        host.run();

        CacheItem item = AudioCacheMap.load(host.app, "elsewhere").getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.retained);
        assertTrue(new File(item.file).exists());
        assertFalse(service.hasItem(uri));
        assertEquals(Arrays.asList("DOWNLOADED"), Host.actions(events));

        // A download that fails after a switch still gives back its request
        String page = base + "/page/elsewhere.mp3";
        // This request is queued while "here" is current. After switching back, "elsewhere" has no
        // entry for the page, and the stopped foreground shows the service finished its queue
        // despite the failure.
        assertTrue(service.queueDownload(page));
        service.selectFile("elsewhere");
        host.run();
        assertFalse(service.hasItem(page));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void binderHandsOutTheServiceAndStatusChangesAreBroadcast() throws Exception {
        List<Intent> events = host.listen(CACHE + "broadcast.STATUS_CHANGE");
        @SuppressWarnings("unchecked")
        AudioCacheManager manager = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String key = "http://host/music/track.mp3?x=1";
        assertFalse(manager.hasItem(key));
        // A status change is broadcast as STATUS_CHANGE with the status name in STATUS and the key
        // in FILE, and it arrives after host.run.
        manager.setItemProgressAndStatus(key, 40, CacheItem.Status.DOWNLOADING);
        host.run();
        assertEquals("DOWNLOADING", events.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, events.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(manager.isInCache(key));
        assertEquals(40, manager.getCacheItem(key).progress);
        // The query "?x=1" is dropped from the name, leaving "track.mp3".
        assertEquals("track.mp3", manager.getCacheName(key));
        assertEquals(new File(manager.getCacheDirectory(), "track.mp3").getPath(), manager.getCachePath(key));
        // The cache directory is Music under the application's external files directory.
        assertTrue(manager.getCacheDirectory().endsWith("Android/data/com.teldedor.lagualanwestlife/files/Music"));
    }

    @Test
    public void evictionPastCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
        List<Intent> events = host.listen(CACHE + "broadcast.DELETED");
        String oldest = "http://host/oldest.mp3";
        service.setItemRetained(oldest, true);
        File file = new File(service.getCachePath(oldest));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Adding defaultCacheSize new entries after "oldest" pushes the map past capacity.
        // "oldest", as the least recently used, is evicted, its file is deleted, and DELETED
        // carries its key.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); ++i)
            service.setItemProgress("http://host/" + i + ".mp3", 0);
        host.run();
        assertFalse(service.hasItem(oldest));
        assertFalse(file.exists());
        assertEquals(oldest, events.get(0).getStringExtra(EXTRA + "FROM_URI"));
        // A new entry gets a derived file path even though nothing was downloaded.
        assertNotNull(service.getCacheItem("http://host/0.mp3").file);
    }
}
