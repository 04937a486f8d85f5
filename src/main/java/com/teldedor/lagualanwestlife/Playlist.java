/*
 * Holds a named, ordered list of tracks with playback state, plus tasks that build one. Loader
 * reads it from or writes it to an app-private JSON file stamped with the write time. Expander
 * builds one from parallel string arrays. Both keep a volatile state so another thread can cancel:
 * a cancelled task stops at its next check and leaves its result unset.
 */
package com.teldedor.lagualanwestlife;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its playback state.
 */
class Playlist {

    final String id;
    final String name;
    /**
     * currentIndex, shuffle, repeat and position are saved and restored by Loader with the tracks.
     */
    int currentIndex;
    boolean shuffle;
    boolean repeat;
    long position;
    /**
     * Final list in play order; Loader and Expander append to it.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The state of a load, save or expand; another thread may set it to CANCELLED.
     */
    abstract static class Task {
        /**
         * volatile, because another thread may set CANCELLED while the worker polls it. Task
         * borrows Loader.State.
         */
        volatile Loader.State state = Loader.State.PENDING;

        boolean isPending() {
            return state == Loader.State.PENDING;
        }

        boolean isRunning() {
            return state == Loader.State.RUNNING;
        }

        boolean isCancelled() {
            return state == Loader.State.CANCELLED;
        }

        boolean hasFailed() {
            return state == Loader.State.FAILED;
        }
    }

    /**
     * Reads a playlist from, or writes one to, an app's private file, stamped with the time it was
     * written.
     */
    static class Loader extends Task {

        enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * When the file read was written, in milliseconds since the epoch.
         */
        long timestamp;
        private Playlist playlist;

        Loader() {
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that can't be parsed leaves the
         * loader failed.
         */
        void readFile(Context context, String filename) throws IOException {
            // An already cancelled loader returns without reading or changing state.
            if (isCancelled())
                return;
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Cancellation is checked between 8192-byte chunks.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
            } catch (IOException exception) {
                // Failures, including a missing file, mark the loader FAILED before the exception
                // is rethrown.
                state = State.FAILED;
                throw exception;
            }
            // Cancelled mid-read: the state stays CANCELLED and the playlist is not replaced.
            if (isCancelled())
                return;
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // Any missing key or wrong type throws JSONException, which leaves the loader
                // FAILED and the previous playlist in place.
                Playlist read = new Playlist(json.getString("id"), json.getString("name"));
                read.currentIndex = json.getInt("currentIndex");
                read.shuffle = json.getBoolean("shuffle");
                read.repeat = json.getBoolean("repeat");
                read.position = json.getLong("position");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); ++i) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("trackType")));
                }
                // Read before the playlist is stored, so a file without a timestamp yields no
                // playlist.
                timestamp = json.getLong("timestamp");
                playlist = read;
                state = State.DONE;
            } catch (JSONException exception) {
                state = State.FAILED;
            }
        }

        Playlist readPlaylist(Context context) {
            // The playlist read or passed to the constructor; null if neither happened.
            return playlist;
        }

        /**
         * Needs the constructor that takes a playlist; it does not check for cancellation.
         */
        void writeFile(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks)
                    tracks.put(new JSONObject()
                            .put("file", item.file)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("trackType", item.trackType));
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("currentIndex", playlist.currentIndex)
                        .put("shuffle", playlist.shuffle)
                        .put("repeat", playlist.repeat)
                        .put("position", playlist.position)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier content.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.DONE;
            } catch (JSONException exception) {
                state = State.FAILED;
                // Also FAILED, but rethrown as an IOException, unlike readFile.
                throw new IOException(exception);
            }
        }
    }

    /**
     * Builds a playlist of the given id and name with one track per entry of the given arrays and
     * the playback state set on it.
     */
    static class Expander extends Task {

        /**
         * Set by the caller before build, which copies them onto the playlist.
         */
        int currentIndex;
        boolean shuffle;
        boolean repeat;
        long position;
        private final Playlist playlist;

        Expander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        void cancel() {
            // May be called from another thread; withTracks stops at its next check and build
            // returns null.
            state = Loader.State.CANCELLED;
        }

        /**
         * Reads the four arrays in parallel by index, up to files.length, so the others must be at
         * least that long. Three files give three tracks; a further call appends more.
         */
        Expander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel that came first is not overwritten with RUNNING.
            if (!isCancelled())
                state = Loader.State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); ++i)
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /**
         * Null once cancelled.
         */
        Playlist build() {
            if (isCancelled())
                return null;
            playlist.currentIndex = currentIndex;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.position = position;
            state = Loader.State.DONE;
            return playlist;
        }
    }
}
