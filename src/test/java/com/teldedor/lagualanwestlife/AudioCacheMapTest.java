/*
 * Exercises AudioCacheMap directly with a capacity-2 map whose eviction listener records "key
 * deleted" strings, so both the eviction order and whether the backing file went can be asserted.
 * It also covers merging another map's entries, deriving a file name and path from a URI, and a
 * save/load round trip through app storage.
 */
package com.teldedor.lagualanwestlife;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final List<String> evicted = new ArrayList<>();
    /**
     * The listener appends the key and the deleted flag, so evicted lists evictions in order, e.g.
     * "b true".
     */
    private final AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> evicted.add(key + " " + deleted));

    @Test
    public void evictsTheLeastRecentlyUsedAndTellsWhetherItsFileWent() {
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("b", CacheItem.Status.READY);
        // isInCache("a") counts as a use of "a", which leaves "b" as the least recently used entry
        // when "c" arrives.
        assertTrue(map.isInCache("a"));
        map.setStatus("c", CacheItem.Status.READY);
        assertEquals(Arrays.asList("b true"), evicted);

        // hasItem is no use: "a" goes next, and its file is a directory that can't be deleted
        assertTrue(new File(new File(map.getDirectory(), "a"), "inside").mkdirs());
        assertTrue(map.hasItem("a"));
        // The child inside the "a" directory makes deleting it fail, so the listener reports false
        // for "a".
        map.setStatus("d", CacheItem.Status.READY);
        assertEquals(Arrays.asList("b true", "a false"), evicted);
    }

    @Test
    public void mergeFromTakesTheOtherMapsEntries() {
        map.setRetained("a", true);
        map.setProgress("b", 10);
        // A null listener is acceptable here because, with capacity 10, this map never evicts.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setProgress("b", 20);
        // Same-keyed entries are replaced, so "b"'s progress becomes 20, while "a", absent from
        // other, keeps its retained flag.
        map.mergeFrom(other);
        assertTrue(map.getItem("a").retained);
        assertEquals(20, map.getItem("b").progress);
    }

    @Test
    public void fileNameAndPathComeFromTheUriAndFileSurvivesSaveAndLoad() throws Exception {
        // The name is the last path segment, percent-decoded, with the query and fragment dropped:
        // "song%20one.ogg?token=1#t" gives "song one.ogg". The file path places that name in the
        // map's directory, and the temp path appends ".tmp".
        String key = "https://host/albums/one/song%20one.ogg?token=1#t";
        assertEquals("song one.ogg", map.getName(key));
        assertEquals(new File(map.getDirectory(), "song one.ogg").getPath(), map.getFilePath(key));
        assertEquals(map.getFilePath(key) + ".tmp", map.createTempPath(key));
        // A URI ending in a slash has no last segment, yet getName still returns a non-empty name.
        assertFalse(map.getName("https://host/").isEmpty());

        map.setProgressAndStatus(key, 5, CacheItem.Status.DOWNLOADING);
        map.setTempPath(key, "/tmp/x");
        // An explicitly set file path overrides the derived one and is persisted with the rest of
        // the entry.
        map.setFilePath("b", "/elsewhere/b.mp3");
        map.save(RuntimeEnvironment.getApplication(), "map");
        AudioCacheMap loaded = AudioCacheMap.load(RuntimeEnvironment.getApplication(), "map");
        CacheItem item = loaded.getItem(key);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(5, item.progress);
        assertEquals("/tmp/x", item.tempPath);
        assertEquals("/elsewhere/b.mp3", loaded.getFilePath("b"));
    }
}
