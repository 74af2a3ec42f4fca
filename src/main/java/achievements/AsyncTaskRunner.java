package achievements;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs doInBackground on a worker thread, in the order tasks are started, and hands the result
 * to onPostExecute on the main thread; onPostExecute passes it on to onResult. A cancelled task
 * delivers nothing.
 */
public abstract class AsyncTaskRunner<Params, Result>
{
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile boolean cancelled;
    private Future<?> future;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute()
    {
    }

    protected void onPostExecute(Result result)
    {
        onResult(result);
    }

    public void onResult(Result result)
    {
    }

    @SafeVarargs
    public final AsyncTaskRunner<Params, Result> execute(final Params... params)
    {
        onPreExecute();
        future = EXECUTOR.submit(() -> {
            final Result result = doInBackground(params);
            MAIN.post(() -> {
                if (!cancelled) onPostExecute(result);
            });
        });
        return this;
    }

    public boolean cancel(boolean mayInterrupt)
    {
        cancelled = true;
        return future != null && future.cancel(mayInterrupt);
    }

    public boolean cancel()
    {
        return cancel(false);
    }

    /** Drops the task: its result is no longer delivered. */
    public void dispose()
    {
        cancel(true);
    }

    public boolean isCancelled()
    {
        return cancelled;
    }
}
