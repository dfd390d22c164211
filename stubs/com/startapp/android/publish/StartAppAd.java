package com.startapp.android.publish;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for StartApp's ad SDK (not served in a registry here): fetches no ad; its
 * placeholder is a toast naming the app id, once the SDK has been started.
 */
public final class StartAppAd {
    public static void showAd(Context context) {
        if (StartAppSDK.appId != null) {
            Toast.makeText(context, "Ad " + StartAppSDK.appId, Toast.LENGTH_SHORT).show();
        }
    }
}
