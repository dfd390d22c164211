/*
 * Explains why call log and phone state access are needed and asks for both. Pressing grant or
 * back starts the system permission request and marks it requested; when this activity resumes
 * after the system dialog closes, it finishes itself. The static check opens this screen from any
 * context when either permission is missing.
 */
package com.torlavia.always_on_display.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torlavia.always_on_display.R;

public final class RequestPhonePermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_permission);
        ((TextView)findViewById(R.id.text)).setText(R.string.no_call_permission_message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only after a request: the first resume after creation keeps the screen, and later ones
        // close it whatever the user chose.
        if (requested) {
            finish();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onBackPressed() {
        // Back does not leave directly; it asks for both permissions with request code 6.
        requestPermissions(new String[]{
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE,
                }, 6);
        requested = true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 6) {
            finish();
        }
    }

    public void onGrantClicked(final View view) {
        onBackPressed();
    }

    public static boolean ensurePhonePermissions(final Context context, final boolean silent) {
        // True below Android M or when both permissions are held. If either is missing it returns
        // false and, unless silent, starts this screen in a new task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
            if (!silent) {
                final Intent intent = new Intent(context, RequestPhonePermissionsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return false;
        }
        return true;
    }

    private boolean requested = false;
}
