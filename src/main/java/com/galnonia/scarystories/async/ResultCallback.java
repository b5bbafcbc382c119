/*
 * Holds an onResult hook and a Handler. dispatch is the public entry point and hands the result to
 * that handler's thread, where onResult runs.
 */
package com.galnonia.scarystories.async;

import android.os.Handler;

import java.util.concurrent.ExecutorService;

public abstract class ResultCallback<T> {
    private final Handler handler;
    // Never assigned, so results are always posted through the handler.
    private final ExecutorService executor;

    protected ResultCallback(Handler handler){
        this.handler = handler;
        this.executor = null;
    }
    protected abstract void onResult(T result);

    /**
     * onResult is queued rather than run inside the caller's stack, even when dispatch is called
     * on the handler's own thread.
     */
    public void dispatch(final T result){
        if(executor != null){
            executor.execute(() -> deliverInBackground(result));
        } else {
            handler.post(() -> deliverOnMain(result));
        }
    }

    private void deliverOnMain(T result) {
        onResult(result);
    }

    private void deliverInBackground(T result){
        onResult(result);
    }
}
