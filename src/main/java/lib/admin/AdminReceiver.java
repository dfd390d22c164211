/*
 * Device-admin receiver component that AdminHelper names when checking and requesting activation.
 */
package lib.admin;

import android.app.admin.DeviceAdminReceiver;

public class AdminReceiver extends DeviceAdminReceiver
{
}
