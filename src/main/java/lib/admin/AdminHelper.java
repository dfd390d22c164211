/*
 * Checks and requests device-administrator rights for the app's AdminReceiver, and locks the
 * screen once those rights are granted. The application object must implement AdminProvider,
 * because the static entry points cast getApplicationContext() to it and work on the single helper
 * it returns. requestAdmin and isAdminActive store the helper's context and a lazily obtained
 * DevicePolicyManager, and lockScreen relies on both, so one of those two must run before
 * lockScreen does anything. The system's add-device-admin screen does the activation itself,
 * reached from the OK button of a dialog.
 */
package lib.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Помощник в управлении доступа к устройству.
 * Контекст приложения должен реализовывать {@link AdminProvider}.
 * 
 */
public final class AdminHelper
{
	/* Simple fields */
    private                                 Context                 context                 = null;
    /**
     * Obtained lazily on the first request or check and then reused; lockScreen does nothing while
     * it is still null.
     */
    private                                 DevicePolicyManager     devicePolicyManager     = null;

    /* Methods */
    public static boolean requestAdmin(final Activity ownerActivity, final boolean required)
    {
        final AdminProvider provider = (AdminProvider)ownerActivity.getApplicationContext();
        // Returns true only if admin rights were already active; false means a dialog was shown,
        // and the user's later choice is not reported back through this call.
        return provider.getHelper().requestAdminActivation(ownerActivity, required);
    }

    public static boolean isAdminActive(final Context context)
    {
        final AdminProvider provider = (AdminProvider)context.getApplicationContext();
        final ComponentName admin = new ComponentName(context, AdminReceiver.class);
        // Stores the given context on the shared helper so that a later lockScreen can recheck
        // activation with it.
        provider.getHelper().context = context;
        if(provider.getHelper().devicePolicyManager == null)
            provider.getHelper().devicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return provider.getHelper().devicePolicyManager.isAdminActive(admin);
    }

	public void lockScreen()
	{
        // Activation is rechecked on every call because rights can be revoked at any time, and
        // lockNow requires an active admin.
        if(devicePolicyManager == null || !isAdminActive(context))
            return;
        devicePolicyManager.lockNow();
	}

    private boolean requestAdminActivation(final Activity activity, final boolean required)
    {
        boolean result = true;

        context = activity.getApplicationContext();
        if(devicePolicyManager == null)
            devicePolicyManager = (DevicePolicyManager)activity.getSystemService(Context.DEVICE_POLICY_SERVICE);

        final ComponentName admin = new ComponentName(activity, AdminReceiver.class);

        if(!devicePolicyManager.isAdminActive(admin))
        {
            // False only signals that rights are not active yet; the dialog is asynchronous, so
            // callers must check again later, for example with isAdminActive.
            result = false;

            // With required set, the dialog cannot be cancelled, offers only OK and shows the
            // message variant for mandatory rights.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCancelable(false)
				.setMessage(required ? AdminResources.StringIds.admin_grant_msg_req : AdminResources.StringIds.admin_grant_msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface di, final int which)
					{
						final Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
						intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
						// The system activation screen shows this text next to the receiver
						// component it is asked to activate.
						intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(AdminResources.StringIds.desc));
						activity.startActivity(intent);
					}
				});

			// A Cancel button is offered only when rights are optional, so a required request can
			// only lead to the system screen.
			if(!required)
			{
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface di, final int which)
					{
						di.dismiss();
					}
				});
			}

			builder.show();
        }

        return result;
    }
}
