package com.torlavia.always_on_display.services;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;

import com.torlavia.always_on_display.AodApplication;
import com.torlavia.always_on_display.ui.RequestPhonePermissionsActivity;

/**
 * Watches the call log and pushes the count of new missed calls to the application on every
 * change.
 */
public final class CallLogObserver extends ContentObserver {

    public CallLogObserver(AodApplication application) {
        // A Handler built without a looper uses the constructing thread's looper, so onChange is
        // delivered on that thread.
        super(new Handler());
        this.application = application;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Passes false, so a change without the permissions brings up the permission screen.
        application.setMissedCalls(countMissedCalls(false));
    }

    public void register() {
        // Descendants are included so changes to single call entries also notify.
        application.getContentResolver().registerContentObserver(
                CallLog.Calls.CONTENT_URI, true, this);
    }

    public void unregister() {
        application.getContentResolver().unregisterContentObserver(this);
    }

    /**
     * Counts rows of missed type still flagged new. Returns 0 when permissions are missing, the
     * query yields no cursor, or a SecurityException is thrown. Unless silent, a missing
     * permission opens the request screen.
     */
    public int countMissedCalls(boolean silent) {
        int callCount = 0;
        if (RequestPhonePermissionsActivity.ensurePhonePermissions(application, silent)) {
            try {
                final Cursor c = application.getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                                             CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?",
                                             new String[]{
                                                     Integer.toString(CallLog.Calls.MISSED_TYPE),
                                                     "1"
                                             },
                                             CallLog.Calls.DEFAULT_SORT_ORDER + " ");
                if (c != null) {
                    callCount = c.getCount();
                    c.close();
                }
            } catch (SecurityException e) {
                // Permission may have been revoked after the check; ask again
                RequestPhonePermissionsActivity.ensurePhonePermissions(application, silent);
            }
        }
        return callCount;
    }

    private final AodApplication application;
}
