package com.obrolix.magazinecentral.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.customviews.MCAlertDialog;
import com.obrolix.magazinecentral.customviews.MCProgressDialog;

/**
 * This Class is to detect the network connection status.
 */
public class NetworkConnectionDetector {

    private Context _context;

    public NetworkConnectionDetector(Context context) {
        this._context = context;
    }

    /**
     * This method is for checking network connection.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * This method is to display an alert dialog
     * with description as "not network connection".
     *
     * @param context
     */
    public static void displayNoNetworkError(Context context) {
        if (MCProgressDialog.isProgressDialogShown) {
            MCProgressDialog.hideProgressDialog();
        }
        MCAlertDialog.showAlertDialog(context, context.getResources().getString(R.string.error_no_internet_title), context.getResources().getString(R.string.error_no_internet));
    }

}
