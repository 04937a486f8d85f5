/*
 * Drives PlaylistManager's LOAD, SAVE, EXPAND and CANCEL intents through Host and records every
 * result broadcast, in order, in events. Outcomes are checked by action name and the STATUS extra,
 * and by the static current playlist, which load and expand also hand to AudioService.playlist.
 * Status readers backed by shared preferences, and Playlist.Loader and Playlist.Expander used on
 * their own, are covered too.
 */
package com.teldedor.lagualanwestlife;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.teldedor.lagualanwestlife.PlaylistManager.extra.";

    private final Host host = new Host();
    /**
     * Registered right after Host resets LocalBroadcastManager, so the receiver belongs to the
     * fresh instance and sees every result the test causes.
     */
    private final List<Intent> events = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");

    /**
     * Index 1, shuffle on and position 4200 are the values the load and expand tests check for
     * afterwards.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("id", "Mine");
        playlist.currentIndex = 1;
        playlist.shuffle = true;
        playlist.position = 4200;
        playlist.tracks.add(new AudioItem("/a.mp3", "A", "first", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("/b.mp3", "B", "second", "audio/mpeg"));
        return playlist;
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, PlaylistManager.class);
    }

    /**
     * Reads STATUS from the broadcast at that position in arrival order, counting all five actions
     * together.
     */
    private String status(int index) {
        return events.get(index).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadReadsThePlaylistFileAndTellsAudioService() throws Exception {
        // Writing the file directly through Loader keeps the load test independent of SAVE.
        new Playlist.Loader(playlist()).writeFile(host.app, "list");
        host.app.startService(PlaylistManager.createLoadIntent(host.app, "list"));
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), Host.actions(events));
        assertEquals("id", events.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        // Loading makes the playlist current and hands the same object to AudioService.playlist.
        assertSame(loaded, AudioService.playlist);
        assertEquals("B", loaded.tracks.get(1).title);
        assertEquals(1, loaded.currentIndex);
        assertTrue(loaded.shuffle);
        assertEquals(4200, loaded.position);

        // A missing file yields PLAYLIST_NOT_LOADED with NOT_FOUND.
        host.app.startService(PlaylistManager.createLoadIntent(host.app, "missing"));
        Thread.sleep(5);
        // After the 5 ms sleep, the "list" file is older than the 1 ms maximum age, so it is
        // reported STALE.
        host.app.startService(intent("LOAD").putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        // An empty file name produces an ERROR broadcast whose status is ERROR_LOADING.
        host.app.startService(PlaylistManager.createLoadIntent(host.app, ""));
        try (FileOutputStream out = host.app.openFileOutput("broken", 0)) {
            out.write("{\"id\":".getBytes());
        }
        // Truncated JSON is reported as PLAYLIST_NOT_LOADED with ERROR_LOADING, not as an
        // exception.
        host.app.startService(PlaylistManager.createLoadIntent(host.app, "broken"));
        host.run();
        // Results arrive in the order the intents were started, because Host delivers them in
        // sequence.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_NOT_LOADED"), Host.actions(events));
        assertEquals("NOT_FOUND", status(1));
        assertEquals("STALE", status(2));
        assertEquals("ERROR_LOADING", status(3));
        assertEquals("ERROR_LOADING", status(4));
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist());
        // Taken before the save, so the file's timestamp must be at least this value.
        long before = System.currentTimeMillis();
        host.app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved"));
        host.run();
        assertEquals("saved", events.get(0).getStringExtra(EXTRA + "FILENAME"));
        Playlist.Loader loader = new Playlist.Loader();
        loader.readFile(host.app, "saved");
        assertTrue(loader.timestamp >= before);
        assertEquals("A", loader.readPlaylist(host.app).tracks.get(0).title);

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, SAVE fails, and the second broadcast carries ERROR_SAVING.
        host.app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved"));
        host.run();
        assertEquals("ERROR_SAVING", status(1));
    }

    @Test
    public void expandBuildsTracksFromTheArraysKeepingPlaybackState() throws Exception {
        Playlist current = playlist();
        // The tracks are cleared so that the expanded titles can come only from the resource
        // arrays.
        current.tracks.clear();
        PlaylistManager.setCurrentPlaylist(current);
        host.app.startService(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.run();
        // SAVE_AFTER_EXPANDING makes the service save once expansion is done, so EXPANDED comes
        // before SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(events));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("id", expanded.id);
        assertSame(expanded, AudioService.playlist);
        assertEquals(Arrays.asList("Track 1", "Track 2"), Arrays.asList(expanded.tracks.get(0).title, expanded.tracks.get(1).title));
        assertEquals("The second track", expanded.tracks.get(1).description);
        assertEquals(1, expanded.currentIndex);
        assertTrue(expanded.shuffle);
        assertEquals(4200, expanded.position);
        assertTrue(host.app.getFileStreamPath("expanded").exists());

        PlaylistManager.setCurrentPlaylist(null);
        // Without a current playlist or any resource extras, the third broadcast reports
        // ERROR_EXPANDING.
        host.app.startService(intent("EXPAND"));
        host.run();
        assertEquals("ERROR_EXPANDING", status(2));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        new Playlist.Loader(playlist()).writeFile(host.app, "list");
        Playlist current = playlist();
        PlaylistManager.setCurrentPlaylist(current);
        // CANCEL is started first, so the load and the expand that follow report CANCELLED_LOADING
        // and CANCELLED_EXPANDING, and the current playlist stays the same object.
        host.app.startService(intent("CANCEL"));
        host.app.startService(PlaylistManager.createLoadIntent(host.app, "list"));
        host.app.startService(intent("EXPAND"));
        host.run();
        assertEquals("CANCELLED_LOADING", status(0));
        assertEquals("CANCELLED_EXPANDING", status(1));
        assertSame(current, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusReadersReportWhatTheServiceStored() throws Exception {
        // UNKNOWN is what is read before the service has stored any status.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(host.app));
        PlaylistManager.setCurrentPlaylist(playlist());
        host.app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved"));
        host.run();
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(host.app));
        assertFalse(PlaylistManager.isSavingOrExpanding(host.app));

        // Writes EXPANDING into the preferences PlaylistManager reads, bypassing the service. All
        // three predicates then report true.
        host.app.getSharedPreferences("com.teldedor.lagualanwestlife.Audioplayer_1596043518_68b435a015.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(host.app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(PlaylistManager.isSavingOrExpanding(host.app));
    }

    @Test
    public void loaderAndExpanderFailAndCancel() throws Exception {
        try {
            // A missing file makes readFile throw FileNotFoundException rather than mark the
            // loader as failed.
            new Playlist.Loader().readFile(host.app, "none");
            fail();
        } catch (FileNotFoundException expected) {
            // the service reports NOT_FOUND
        }
        try (FileOutputStream out = host.app.openFileOutput("broken", 0)) {
            out.write("{\"id\":".getBytes());
        }
        Playlist.Loader loader = new Playlist.Loader();
        // Broken content does not throw. The loader records the failure instead.
        loader.readFile(host.app, "broken");
        assertTrue(loader.hasFailed());

        Playlist.Loader cancelled = new Playlist.Loader();
        // With the state set to CANCELLED first, the read still goes ahead, but readPlaylist
        // returns null.
        cancelled.state = Playlist.Loader.State.CANCELLED;
        new Playlist.Loader(playlist()).writeFile(host.app, "list");
        cancelled.readFile(host.app, "list");
        assertNull(cancelled.readPlaylist(host.app));

        Playlist.Expander expander = new Playlist.Expander("id", "name");
        // A new Expander is pending. Once cancelled, it builds null even when given tracks.
        assertTrue(expander.isPending());
        expander.cancel();
        assertNull(expander.withTracks(new String[]{"/a"}, new String[]{"A"}, new String[]{""}, new String[]{""}).build());
    }
}
