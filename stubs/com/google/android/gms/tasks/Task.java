// Stand-in for Google Play services tasks: Task, a result that completes once; listeners run on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public abstract class Task<TResult> {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public synchronized boolean isComplete() { return complete; }
    public synchronized boolean isSuccessful() { return complete && exception == null; }
    public synchronized Exception getException() { return exception; }

    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeExecutionException(exception);
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> l) { return when(() -> l.onComplete(this)); }
    /**
     * The activity is ignored in this stub, so the listener is never removed when the activity
     * stops, unlike Play services, which removes activity-scoped listeners in onStop.
     */
    public Task<TResult> addOnCompleteListener(Activity a, OnCompleteListener<TResult> l) { return addOnCompleteListener(l); }
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> l) { return when(() -> { if (isSuccessful()) l.onSuccess(result); }); }
    public Task<TResult> addOnFailureListener(OnFailureListener l) { return when(() -> { if (exception != null) l.onFailure(exception); }); }

    private Task<TResult> when(Runnable r) {
        synchronized (this) { if (!complete) { pending.add(r); return this; } }
        post(r);
        return this;
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    boolean finish(TResult value, Exception e) {
        List<Runnable> run;
        synchronized (this) {
            if (complete) return false;
            complete = true; result = value; exception = e;
            run = new ArrayList<>(pending); pending.clear();
        }
        for (Runnable r : run) post(r);
        return true;
    }
}
