// Stand-in for Google Mobile Ads' InitializationStatus: the value handed to the completion
// listener; the app only passes it through, so it carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
