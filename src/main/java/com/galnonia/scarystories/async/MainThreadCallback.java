/*
 * Every subclass posts its results through one shared main-looper Handler, so onResult runs on the
 * UI thread.
 */
package com.galnonia.scarystories.async;

import android.os.Handler;
import android.os.Looper;

public abstract class MainThreadCallback<T> extends ResultCallback<T> {

    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected MainThreadCallback() {
        super(mainHandler);
    }
}
