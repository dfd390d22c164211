package com.google.android.gms.ads;

/**
 * Stand-in for Google's ad SDK (not served in a registry here): the interstitial's callbacks,
 * under the names its callers use.
 */
public abstract class AdListener {
    /** The ad has loaded. */
    public void a() {
    }

    /** The ad failed to load. */
    public void a(int errorCode) {
    }

    /** The ad was closed. */
    public void b() {
    }

    /** The user left the app from the ad. */
    public void c() {
    }

    /** The ad was opened. */
    public void d() {
    }
}
