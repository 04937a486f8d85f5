/*
 * Deletes one file on a background thread and reports on the main thread whether it is gone.
 */
package com.teldedor.lagualanwestlife;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and tells the callback on the main thread
 * whether the file is gone.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteChecked(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; calling execute() with no arguments throws here.
        File file = new File(paths[0]);
        file.delete();
        // True when the file is absent afterwards, including when it never existed.
        return !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteChecked(deleted);
    }
}
