package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google's interstitial ad SDK (not served in a registry here): fetches and draws
 * no ad. Loading with a unit id reports loaded, and showing a loaded ad reports it closed.
 */
public final class InterstitialAd {
    /** Error code of a load without a unit id. */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private String adUnitId = null;
    private AdListener listener = new AdListener() {
    };
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Sets the listener. */
    public void a(AdListener listener) {
        this.listener = listener;
    }

    /** Loads an ad for the request. */
    public void a(AdRequest request) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            listener.a(ERROR_CODE_INVALID_REQUEST);
        } else {
            loaded = true;
            listener.a();
        }
    }

    /** Shows the loaded ad, which the user closes at once. */
    public void a() {
        if (loaded) {
            loaded = false;
            listener.b();
        }
    }
}
