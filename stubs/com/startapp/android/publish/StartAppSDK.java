package com.startapp.android.publish;

import android.content.Context;

/**
 * Stand-in for StartApp's ad SDK (not served in a registry here): keeps the app id it is
 * started with.
 */
public final class StartAppSDK {
    static String appId = null;

    public static void init(Context context, String appId, boolean returnAds) {
        StartAppSDK.appId = appId;
    }
}
