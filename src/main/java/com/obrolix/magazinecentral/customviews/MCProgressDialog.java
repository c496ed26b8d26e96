package com.obrolix.magazinecentral.customviews;

import android.app.ProgressDialog;
import android.content.Context;

import com.obrolix.magazinecentral.R;

/**
 * The app's one progress dialog: a spinner and a message that the user cannot cancel. Showing a
 * new one closes the one already shown.
 */
public class MCProgressDialog {

    public static boolean isProgressDialogShown = false;
    private static ProgressDialog progressDialog = null;

    public static void showProgressDialog(Context context, String message) {
        hideProgressDialog();
        progressDialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
        isProgressDialogShown = true;
    }

    /**
     * Safe to call when none is shown.
     */
    public static void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        isProgressDialogShown = false;
    }
}
