package com.mivorio.tiyarty09.dev786971.app893457;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the listener, on the main thread,
 * whether every one of them is gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onComplete(boolean ok);
    }

    private final Listener listener;

    public DeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete())
                ok = false;
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        listener.onComplete(ok);
    }
}
