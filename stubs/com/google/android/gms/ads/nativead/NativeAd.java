// Stand-in for Google Mobile Ads' NativeAd: the app only declares a field of this type, and no
// native ad is ever loaded here.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
}
