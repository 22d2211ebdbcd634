package lib.core.util;

import android.os.AsyncTask;

/**
 * The project's background task: work in doInBackground off the UI thread, results in
 * onPostExecute on it.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
