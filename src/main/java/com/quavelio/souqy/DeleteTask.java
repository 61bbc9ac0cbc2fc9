package com.quavelio.souqy;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and hands the result of File.delete() to
 * the callback on the main thread.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onDeleteResult(boolean result);
    }

    private final Callback callback;

    public DeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        callback.onDeleteResult(result);
    }
}
