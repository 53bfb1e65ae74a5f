// A stand-in for the ad service's listener, not the real ad library: the ad service is not
// rebuilt here. Its callbacks are a(), b() and c(); InterstitialAd calls c() when an ad closes.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }
}
