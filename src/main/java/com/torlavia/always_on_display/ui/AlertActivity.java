/*
 * Shows a one-message screen whose text and exit behaviour come from the launching intent built by
 * show(). Back or OK closes it; when launched with exit set, closing also stops the overlay
 * service first.
 */
package com.torlavia.always_on_display.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torlavia.always_on_display.AodApplication;
import com.torlavia.always_on_display.R;

public final class AlertActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert);
        final Intent intent = getIntent();
        exitOnBack = intent.getBooleanExtra("exit", false);
        ((TextView)findViewById(R.id.text)).setText(intent.getStringExtra("text"));
    }

    @Override
    public void onBackPressed() {
        if (exitOnBack) {
            ((AodApplication)getApplication()).stopOverlayService(true);
        }
        finish();
    }

    public void onOkClicked(final View view) {
        onBackPressed();
    }

    public static void show(final Context context, final String text, final boolean exit) {
        Intent intent = new Intent(context, AlertActivity.class);
        intent.putExtra("text", text);
        intent.putExtra("exit", exit);
        // Needed because the caller may pass a non-activity context, such as the application,
        // which cannot start an activity without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private boolean exitOnBack = false;
}
