// Stand-in for Google Mobile Ads' LoadAdError: why a load failed. Here every load fails with
// "no fill", since there is no ad service to answer.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public final class LoadAdError {

    private final String message;

    LoadAdError(String message) {
        this.message = message;
    }

    /**
     * Answers a load "no fill", later on the main thread, to the listener held at that time:
     * callers may set it after loading.
     */
    static void reportNoFillLater(final Supplier<AdListener> listener, final String adUnit) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener current = listener.get();
                if (current != null) {
                    current.onAdFailedToLoad(new LoadAdError("No fill for ad unit " + adUnit + "."));
                }
            }
        });
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError: " + message;
    }
}
