/*
 * Each path passed to execute is deleted on a worker thread, and the combined outcome goes to the
 * callback, if one was given, once doInBackground returns.
 */
package com.mivorio.dev230101.app214421;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then reports the result on the main thread.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeletionComplete(boolean result);
    }

    private final DeleteCallback mCallback;

    FileDeleter(DeleteCallback callback) {
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // delete() comes before && so every path is still tried after a failure; the result
            // stays true only if all deletions succeed, and stays true when no paths are given.
            result = new File(path).delete() && result;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (null != mCallback) {
            mCallback.onDeletionComplete(result);
        }
    }
}
