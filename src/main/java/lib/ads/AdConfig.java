package lib.ads;

import com.google.android.gms.ads.AdRequest;

/**
 * Ad settings shared by the ad activities.
 */
public final class AdConfig {
    /**
     * The request every interstitial loads.
     */
    public static final AdRequest adRequest = new AdRequest();
}
