// Stand-in for Google Mobile Ads' LoadAdError: why a load failed. Here every load fails with
// "no fill", since there is no ad service to answer.
package com.google.android.gms.ads;

public final class LoadAdError {

    private final String message;

    LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError: " + message;
    }
}
