package com.prinetra.pj;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result on the main
 * thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Gets the result of the deletion on the main thread.
     */
    interface DeleteResultCallback {
        void onResult(boolean result);
    }

    private final DeleteResultCallback callback;

    FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false when the file is absent or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread; the result is never null, as doInBackground always returns a
        // boolean.
        callback.onResult(result);
    }
}
