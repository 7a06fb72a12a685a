package com.elvaren.base.helper;

import android.os.AsyncTask;

/**
 * Base of the views' background jobs: doInBackground runs off the main thread, onPreExecute and
 * onPostExecute on it.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
