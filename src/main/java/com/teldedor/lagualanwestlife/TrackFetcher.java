/*
 * Looks up a file's tags on an AsyncTask background thread and hands the outcome to a
 * TrackCallback on the main thread.
 */
package com.teldedor.lagualanwestlife;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the artist, album and genre tags of the file at the given path in the background. A file
 * that can't be read is reported through onFailure with reason -1; onResult always follows, with
 * null when nothing was read.
 */
class TrackFetcher extends AsyncTask<String, Void, TrackInfo> {

    interface TrackCallback {
        void onResult(TrackInfo trackInfo);

        void onFailure(String description, int reason);
    }

    private final TrackCallback callback;
    /**
     * Null unless the lookup threw. Written on the background thread and read in onPostExecute,
     * which AsyncTask runs afterwards.
     */
    private String failure;

    TrackFetcher(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first path is read, and any further paths are ignored.
            retriever.setDataSource(paths[0]);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // A file that has none of the three tags yields null, like a failure, but without an
            // onFailure call.
            if (artist == null && album == null && genre == null)
                return null;
            return new TrackInfo(artist, album, genre);
        } catch (RuntimeException exception) {
            failure = paths[0] + ": " + exception.getMessage();
            return null;
        } finally {
            // release runs on every path, so the retriever's native resources are freed whether or
            // not reading succeeded.
            try {
                retriever.release();
            } catch (IOException exception) {
                // nothing held
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // onFailure comes first, so a callback can record the error before it handles the null
        // result.
        if (failure != null)
            callback.onFailure(failure, -1);
        callback.onResult(trackInfo);
    }
}
