package com.quavelio.souqy;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track info dialog shows. The screens keep the running
 * task in one field so the progress dialog can cancel it. Results reach the callbacks in
 * onPostExecute, on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
