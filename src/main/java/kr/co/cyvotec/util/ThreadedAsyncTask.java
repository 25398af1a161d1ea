package kr.co.cyvotec.util;

import android.os.AsyncTask;

/**
 * AsyncTask that runs on the shared thread pool, so several tasks (downloads, uploads, loaders)
 * run side by side instead of queuing on the serial executor.
 */
public abstract class ThreadedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final ThreadedAsyncTask<Params, Progress, Result> executeTask(Params... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return this;
    }

    /** publishProgress for callbacks outside the task (CallbackDispatcher). */
    @SafeVarargs
    public final void publishProgressValues(Progress... values) {
        publishProgress(values);
    }
}
