package com.weldero.ynwmelly;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener, on the main thread, whether every one
 * is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteListener
    {
        void onResult(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            if (!file.delete() && file.exists())
            {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        listener.onResult(success);
    }
}
