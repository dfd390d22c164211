/*
 * Explains the draw-over-other-apps permission and lets the user grant it or exit. Grant opens the
 * system overlay settings for this package with request code 5. On return the permission is
 * checked again, which reopens this screen if it is still missing, and this instance closes. Exit
 * or back stops the overlay service and closes.
 */
package com.torlavia.always_on_display.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.torlavia.always_on_display.AodApplication;
import com.torlavia.always_on_display.R;

public final class RequestOverlayPermissionActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_overlay);
    }

    @Override
    public void onBackPressed() {
        ((AodApplication)getApplication()).stopOverlayService(true);
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 5 matches the code used in onGrantClicked; other results are ignored and the screen
        // stays.
        if (requestCode == 5) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ensureOverlayPermission((AodApplication) getApplicationContext(), false);
            }
            finish();
        }
    }

    public void onExitClicked(final View view) {
        onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void onGrantClicked(final View view) {
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())), 5);
    }

    public static boolean ensureOverlayPermission(final AodApplication application, final boolean silent) {
        // Below Android M no grant is needed, so the result comes straight from
        // application.tryStart(silent). On M and later it is tried only once the permission is
        // held; otherwise it returns false and launches this screen unless silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(application)) {
            if (!silent) {
                final Intent intent = new Intent(application, RequestOverlayPermissionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                application.startActivity(intent);
            }
            return false;
        } else {
            return application.tryStart(silent);
        }
    }
}
