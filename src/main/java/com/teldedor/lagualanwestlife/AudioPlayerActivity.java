/*
 * On create it starts the audio cache service, registers for the playlist service's local
 * broadcasts and asks that service to load the saved playlist file. A PLAYLIST_NOT_LOADED reply
 * makes it request expansion of the built-in playlist from string-array resources, with saving
 * under the same file name; any other reply lists the current playlist's titles. Tapping a title
 * shows progress dialog 3 and passes the track's file to a TrackFetcher, whose callback ends in
 * postInfo. The track fields feed the text of dialog 2 and the info fragment.
 */
package com.teldedor.lagualanwestlife;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The launcher activity: lists the tracks of the current playlist and shows a tapped track's info.
 */
public class AudioPlayerActivity extends Activity {

    /**
     * Used for both the load request and the expand-and-save request.
     */
    static final String PLAYLIST_FILE = "playlist";

    /**
     * Empty rather than null, so infoText and the dialog message never print "null" before a track
     * is shown.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackDescription = "";
    String trackList = "";
    /**
     * The description of the last failure TrackFetcher reported.
     */
    String trackInfoError;
    /**
     * True while dialog 2 shows a track.
     */
    boolean hasTrackPopup;
    /**
     * Filled in playlist order, so a list position is also an index into the current playlist's
     * tracks.
     */
    private ArrayAdapter<String> tracks;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both PLAYLIST_LOADED and PLAYLIST_EXPANDED fall through to showing the playlist.
            if ((PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
                expandBuiltInPlaylist();
            else
                showPlaylist();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        tracks = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(tracks);
        list.setOnItemClickListener((parent, view, position, id) -> showTrackInfo(position));

        // Explicit intent: the action is set, but the component is AudioCacheService.
        startService(new Intent("com.teldedor.lagualanwestlife.AudioCache.action.START", null, this, AudioCacheService.class));

        IntentFilter filter = new IntentFilter();
        filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // A broadcast carrying a category only matches a filter that lists it, and the senders add
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is requested, so the reply can't arrive while no receiver is
        // listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * First run: the built-in playlist, from the string arrays, is expanded and saved.
     */
    private void expandBuiltInPlaylist() {
        // An empty playlist named after the app becomes current before its tracks exist.
        PlaylistManager.setCurrentPlaylist(new Playlist("builtin", getString(R.string.app_name)));
        Intent intent = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, PlaylistManager.class);
        // Resource ids are sent, not the arrays; all four arrays are read by index together.
        intent.putExtra("com.teldedor.lagualanwestlife.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
        intent.putExtra("com.teldedor.lagualanwestlife.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra("com.teldedor.lagualanwestlife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra("com.teldedor.lagualanwestlife.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra("com.teldedor.lagualanwestlife.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.teldedor.lagualanwestlife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist() {
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // Cleared first, so repeated broadcasts don't add the titles twice.
        tracks.clear();
        if (playlist != null)
            for (AudioItem item : playlist.tracks)
                tracks.add(item.title);
        showFragment("playlist");
    }

    private void showTrackInfo(int position) {
        // Relies on the adapter still matching the current playlist; position 0 is the first
        // track.
        AudioItem item = PlaylistManager.getCurrentPlaylist().tracks.get(position);
        // The progress dialog shows while TrackFetcher works on item.file.
        showDialog(3);
        new TrackFetcher(new TrackInfoCallback(this, item)).execute(item.file);
    }

    /**
     * No info goes to ShowTrackInfoFailure, info without an album tag to ShowTrackInfoWithoutTags,
     * the rest to ShowTrackInfo.
     */
    void postInfo(final AudioItem item, final TrackInfo trackInfo) {
        // May be reached off the main thread, so each branch hands its work to runOnUiThread,
        // which runs at once when already on the main thread.
        if (trackInfo == null) {
            runOnUiThread(new ShowTrackInfoFailure(this));
        } else if (trackInfo.album == null) {
            runOnUiThread(new ShowTrackInfoWithoutTags(this, item));
        } else {
            // Built here, on the caller's thread; the lambda only delivers the info.
            final DialogListener listener = new ShowTrackInfo(this, item);
            runOnUiThread(() -> listener.onInfoLoaded(trackInfo));
        }
    }

    /**
     * The titles of the current playlist, one a line.
     */
    void setTrackList() {
        // Titles "A" and "B" give "A\nB\n", with a trailing newline.
        StringBuilder titles = new StringBuilder();
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
            for (AudioItem item : playlist.tracks)
                titles.append(item.title).append('\n');
        trackList = titles.toString();
    }

    void removePlaylistInfoFragment() {
        Fragment fragment = getFragmentManager().findFragmentByTag("playlist");
        if (fragment != null)
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    void showTrackInfoFragment() {
        showFragment("track");
    }

    private void showFragment(String tag) {
        // Replaces whatever fragment is in R.id.info; the tag alone decides which text
        // InfoFragment shows.
        getFragmentManager().beginTransaction().replace(R.id.info, new InfoFragment(), tag).commitAllowingStateLoss();
    }

    /**
     * What the screen's info part shows: the track's fields, or the playlist's name.
     */
    String infoText(String tag) {
        if ("track".equals(tag))
            return trackTitle + "\n" + trackArtist + "\n" + trackAlbum + "\n" + trackGenre;
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // Empty when no playlist is current yet.
        return playlist != null ? playlist.name : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused, so the per-track text is set in
        // onPrepareDialog, not here.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage("")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Closing the track dialog clears hasTrackPopup and switches the info part back to the
            // playlist name.
            dialog.setOnDismissListener(d -> {
                hasTrackPopup = false;
                showFragment("playlist");
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            AlertDialog alert = (AlertDialog) dialog;
            alert.setTitle(trackTitle);
            // The six format arguments go to R.string.track_info in this order, with the whole
            // title list last.
            alert.setMessage(getString(R.string.track_info, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription, trackList));
        }
    }

    /**
     * The screen's info part; its tag says whether it shows the track or the playlist.
     */
    public static class InfoFragment extends Fragment {
        /**
         * A public static class with the default constructor, so the system can recreate it after
         * a configuration change.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView view = new TextView(getActivity());
            // The cast holds only when the fragment is hosted by AudioPlayerActivity.
            view.setText(((AudioPlayerActivity) getActivity()).infoText(getTag()));
            return view;
        }
    }
}
