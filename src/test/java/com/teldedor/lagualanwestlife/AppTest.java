/*
 * Drives AudioPlayerActivity under Robolectric through Host, so the services the activity starts
 * run before anything is checked. The first test covers a cold start: the built-in playlist from
 * resources is expanded, saved to PLAYLIST_FILE, shown in the tracks list and the "playlist"
 * fragment, and the cache service is created. Clearing the static current playlist then makes the
 * next start read that saved file. The second test seeds shadow metadata per file path and clicks
 * list items to check the info dialog, the "track" fragment, the activity's track fields and the
 * toast shown when reading metadata throws.
 */
package com.teldedor.lagualanwestlife;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Host host = new Host();

    /**
     * setupActivity only runs the lifecycle. host.run() then delivers the intents the activity
     * started and drains the loopers, so the list is filled before the caller looks at it.
     */
    private AudioPlayerActivity start() throws Exception {
        AudioPlayerActivity activity = Robolectric.setupActivity(AudioPlayerActivity.class);
        host.run();
        return activity;
    }

    /**
     * Reads items through the ListView's adapter and casts each to String, which holds only while
     * the adapter is backed by track titles.
     */
    private static List<String> listed(AudioPlayerActivity activity) {
        ListView list = activity.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); ++i)
            titles.add((String) list.getItemAtPosition(i));
        return titles;
    }

    @Test
    public void firstStartExpandsAndSavesTheBuiltInPlaylistAndListsIt() throws Exception {
        AudioPlayerActivity activity = start();
        assertEquals(Arrays.asList("Track 1", "Track 2"), listed(activity));
        assertTrue(host.app.getFileStreamPath(AudioPlayerActivity.PLAYLIST_FILE).exists());
        assertTrue(host.service(AudioCacheService.class) != null);
        assertEquals(host.app.getString(R.string.app_name),
                ((TextView) activity.getFragmentManager().findFragmentByTag("playlist").getView()).getText().toString());

        // The next start loads the saved file
        PlaylistManager.setCurrentPlaylist(null);
        // Without the reset above, the second start would reuse the static playlist and never read
        // the file. A status of FRESH afterwards shows the file was actually loaded.
        assertEquals(Arrays.asList("Track 1", "Track 2"), listed(start()));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
    }

    @Test
    public void tappingATrackShowsItsInfo() throws Exception {
        // The metadata is keyed by the exact data-source path, so these paths must match the files
        // in the built-in playlist. track2 gets only an artist.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/track1.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/track1.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/track1.mp3", MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/track2.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Other");
        AudioPlayerActivity activity = start();
        ListView list = activity.findViewById(R.id.tracks);

        shadowOf(list).performItemClick(0);
        host.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(activity.hasTrackPopup);
        String message = shadowOf(dialog).getMessage().toString();
        // Only the prefix is compared, so text the dialog adds after the track titles does not
        // fail the test. The empty Comment line shows that a missing tag is rendered as an empty
        // value.
        assertTrue(message, message.startsWith("Artist: Artist\nAlbum: Album\nGenre: Folk\nComment: \n\nThe first track\n\nTracks:\nTrack 1\nTrack 2"));
        assertEquals("Track 1\nArtist\nAlbum\nFolk",
                ((TextView) activity.getFragmentManager().findFragmentByTag("track").getView()).getText().toString());
        dialog.dismiss();
        host.run();
        assertFalse(activity.hasTrackPopup);

        // No album tag: the fields are cleared (Robolectric prepares a dialog only when it creates it)
        shadowOf(list).performItemClick(1);
        host.run();
        assertEquals(Arrays.asList("Track 2", "", "", "The second track"),
                Arrays.asList(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackDescription));
        assertTrue(activity.hasTrackPopup);
        dialog.dismiss();

        // A file that can't be read: the toast
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/track1.mp3"), new IllegalArgumentException("unreadable"));
        // addException makes the retriever throw for track1's data source. This click therefore
        // takes the error path: a toast with the fixed string, and the exception message kept in
        // trackInfoError.
        shadowOf(list).performItemClick(0);
        host.run();
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.trackInfoError.contains("unreadable"));
    }
}
