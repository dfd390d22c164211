package com.google.android.gms.ads;

/**
 * Stand-in for Google's ad SDK (not served in a registry here): an ad request, which carries
 * nothing.
 */
public final class AdRequest {
}
