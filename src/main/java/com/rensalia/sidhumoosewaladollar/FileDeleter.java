/*
 * Deletes the given paths on a background thread and passes one combined result to the callback on
 * the main thread.
 */
package com.rensalia.sidhumoosewaladollar;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether every
 * file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onFinished(boolean allSuccess);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allSuccess = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that was already absent counts as deleted. One failure makes the whole result
            // false, but the loop still tries the rest. No paths at all gives true.
            allSuccess &= file.delete() || !file.exists();
        }
        return allSuccess;
    }

    @Override
    protected void onPostExecute(Boolean allSuccess) {
        callback.onFinished(allSuccess);
    }
}
