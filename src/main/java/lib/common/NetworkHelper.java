/*
 * Reports whether a network is connected or connecting. When it is not and the caller is not
 * silent, it also shows a non-cancelable dialog whose single OK button runs the given listener.
 */
package lib.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkHelper {

  public static void showErrorDialog(
      Context context, CharSequence message, DialogInterface.OnClickListener onClickListener) {
    new AlertDialog.Builder(context)
        .setMessage(message)
        .setNeutralButton(android.R.string.ok, onClickListener)
        .setCancelable(false)
        .show();
  }

  public static boolean checkNetworkConnected(
      Context context, boolean silent, DialogInterface.OnClickListener onClickListener) {
    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    // A null active network means there is no default network; connecting counts as connected.
    boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
    if (!isConnected && !silent) {
      // The message is looked up by resource name in the app's package at runtime; if the name is
      // absent, getIdentifier returns 0 and getString throws.
      showErrorDialog(
          context,
          context.getString(context.getResources().getIdentifier("common_google_play_services_network_error_title", "string", context.getPackageName())),
          onClickListener);
    }
    return isConnected;
  }
}
