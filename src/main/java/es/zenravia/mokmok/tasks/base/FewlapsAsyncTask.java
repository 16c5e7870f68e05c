package es.zenravia.mokmok.tasks.base;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks. Subclasses override onPreExecute, doInBackground and
 * onPostExecute, and run with execute(...) or executeOnExecutor(THREAD_POOL_EXECUTOR, ...),
 * both inherited from AsyncTask.
 */
public abstract class FewlapsAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	public FewlapsAsyncTask() {
		super();
	}
}
